/*
 * Builds and shows a blocking expiry reminder for a vehicle's insurance or SIM card, choosing the
 * message from the reminder type and sort and deciding whether the dialog offers a renewal. When
 * renewal is still possible, confirm opens RenewActivity and a cancel button is added; otherwise
 * confirm only closes the dialog.
 */
package com.galsazo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.galsazo.activity.RenewActivity;

public class AlertDialogs {

/**
 * reminderType 0 means insurance, 1 the SIM card, 2 SIM remote control; unknown values show an
 * empty message with only a confirm button.
 */
public static void showExpiryWarning(final Context context,
			final int reminderType, int reminderSort) {
		String remindedType = "";
		String remindContent = "";
		// Starts true and is cleared for each case with no renewal offer: insurance sort 2 or
		// unknown, SIM sort 4 or unknown, type 2, and any unknown type.
		boolean showRenew = true;
		if (reminderType == 0) {// 保险到期提醒
			remindedType = "保险";
			switch (reminderSort) {
			case 1:// 即将到期
				remindContent = "您的" + remindedType + "即将到期，为了给爱车更好的保障，请尽快续保";
				break;
			case 2: // 已脱保
				remindContent = "您的" + remindedType + "已脱保，无法进行续费，请联系客服人员400-0000000";
				showRenew = false;
				break;
			default:
				showRenew = false;
				break;
			}
		} else if (reminderType == 1) {
			// sim卡到期提醒
			remindedType = "sim卡";
			switch (reminderSort) {
			case 1:
				remindContent = "您的车辆" + remindedType + "即将到期，避免车辆无法启动，请尽快续费";
				break;
			case 2:
				remindContent = "您的" + remindedType + "已到期，避免车辆无法启动，请尽快在24小时内续费";
				break;
			case 3:// 过期提醒
				remindContent = "您的" + remindedType + "已到期，避免车辆无法启动，请尽快续费";
				break;
			case 4:// 停机
				remindContent = "你的" + remindedType + "停机已超6个月，无法续费，请联系客服400-0000000";
				showRenew = false;
				break;
			default:
				showRenew = false;
				break;
			}
		} else if(reminderType == 2) {
			remindContent = "车辆SIM卡已到期，无法进行车辆远程操作";
			showRenew = false;
		} else {
			showRenew = false;
		}
		// 使用弹出框（dialog）进行用户提醒
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		// Not cancelable, so back or a touch outside does not close it; only a button does.
		alert.setCancelable(false);
		alert.setMessage(remindContent);
		alert.setTitle("提示");
		// The anonymous listener can capture only an effectively final local, so the flag is
		// copied after its last change.
		final boolean finalShowRenew = showRenew;
		alert.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (finalShowRenew) {
					openRenewActivity(reminderType, context);
				}
				dialog.dismiss();
			}
		});
		// A cancel button appears only alongside a renewal offer; without one the single confirm
		// button closes the dialog.
		if (showRenew)
			alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		alert.create().show();
	}

	private static void openRenewActivity(int remindType, Context context) {
		// 跳转到续费页面
		context.startActivity(new Intent(context, RenewActivity.class));
	}
}

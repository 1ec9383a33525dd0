/*
 * Starts GuardService whenever a broadcast reaches this receiver, whatever its action; a null
 * context does nothing, and any exception from the start is printed and swallowed.
 */
package com.galsazo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(context != null){

            try{

                Intent i = new Intent();

                i.setClass(context, GuardService.class);

                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startService(i);

            }catch(Exception e){

                e.printStackTrace();
            }
        }
    }
}

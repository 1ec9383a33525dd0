/*
 * Plays raw resource sounds through one reused MediaPlayer, either singly or as a queue that the
 * completion callback advances.
 */
package com.galsazo.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.galsazo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoundPlayer implements MediaPlayer.OnCompletionListener {
	private List<Integer> queue = new ArrayList<Integer>();
	int mode = 1;
	int queueSize = 0;
	Context context;
	private MediaPlayer player;
	private Vibrator vibrator;
	private final String resourcePrefix;

	public SoundPlayer(Context context) {
		this.context = context;
		player = new MediaPlayer();
		player.setOnCompletionListener(this);

		resourcePrefix = "android.resource://" + context.getPackageName() + "/";
	}

	/**
	 * 播放指定资源的声音
	 * 
	 * @param resourceId
	 * @return 播放时长（至少1000毫秒）
	 */
	public int playResource(int resourceId) {
		// Reset returns the shared player to its idle state, so setDataSource can be called again.
		stopPlayback();

		String uriName = resourcePrefix + resourceId;

		try {
			player.setDataSource(context, Uri.parse(uriName));

			// Prepared synchronously on the calling thread, before start.
			player.prepare();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int duration = player.getDuration();
		// Short clips still report 1000 ms; for example, 400 becomes 1000.
		if (duration < 1000) {
			duration = 1000;
		}
		player.start();
		return duration;
	}

	public void playWelcome() {
		playResource(R.raw.welcome);
	}

	public void playQueue(List<Integer> queueList) {
		// The caller's list is kept, not copied, and is cleared when the queue ends; an empty list
		// makes get(0) throw.
		queue = queueList;
		queueSize = queue.size();
		playResource(queue.get(0));
	}

	public void stopPlayback() {
		if (player.isPlaying()) {
			player.stop();
		}
		player.reset();
		cancelVibration();
	}

	public void cancelVibration() {
		if (vibrator != null)
			vibrator.cancel();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// After index 0 the queue counts down from the end: for [a, b, c] the order is a, c, b,
		// and then the list is cleared. playResource does not reset queueSize, so a sound played
		// mid-queue is followed by the rest of the queue.
		if (queueSize > 1) {
			playResource(queue.get(--queueSize));
		} else {
			queue.clear();
		}
	}

}

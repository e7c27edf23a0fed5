/*
 * Records, in arrival order, each local broadcast whose action was named at construction.
 * Registration happens in the constructor, so only later broadcasts are seen. Readers use
 * actions() or last(), which first idle the main looper so queued deliveries land in received.
 */
package com.peldeRa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * records the local broadcasts of the given actions
 */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<>();

	Broadcasts(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/**
	 * the actions received so far, after delivering what is posted
	 */
	List<String> actions() {
		// LocalBroadcastManager delivers sendBroadcast through the main looper, so without idling,
		// recent broadcasts would be missing.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) actions.add(intent.getAction());
		return actions;
	}

	Intent last(String action) {
		actions();
		// Searches from the newest entry and returns null if the action never arrived.
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).getAction().equals(action)) return received.get(i);
		}
		return null;
	}
}

// Stand-in for the Android Support Library's LocalBroadcastManager (not served by any reachable
// registry): in-process broadcasts, delivered on the main looper to every receiver whose
// IntentFilter matches the intent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Registration> registrations = new ArrayList<>();

	private static final class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Unlike the support library, which creates one instance for the life of the process, this
	 * stub replaces its instance whenever the caller's application context differs, which drops
	 * every earlier registration.
	 */
	public static synchronized LocalBroadcastManager getInstance(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new LocalBroadcastManager(context);
		}
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (registrations) {
			registrations.add(new Registration(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (registrations) {
			registrations.removeIf(r -> r.receiver == receiver);
		}
	}

	public boolean sendBroadcast(Intent intent) {
		final List<BroadcastReceiver> matches = new ArrayList<>();
		synchronized (registrations) {
			for (Registration r : registrations) {
				int match = r.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
						intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager");
				if (match >= 0) matches.add(r.receiver);
			}
		}
		if (matches.isEmpty()) return false;
		mainHandler.post(() -> {
			for (BroadcastReceiver receiver : matches) {
				boolean stillRegistered;
				synchronized (registrations) {
					stillRegistered = registrations.stream().anyMatch(r -> r.receiver == receiver);
				}
				if (stillRegistered) receiver.onReceive(appContext, intent);
			}
		});
		return true;
	}
}

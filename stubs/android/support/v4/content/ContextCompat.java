// Stand-in for the Android Support Library's ContextCompat (not served by any reachable registry):
// the two calls the app makes, answered by the framework.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
	}

	public static void startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
}

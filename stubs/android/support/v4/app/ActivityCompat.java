// Stand-in for the Android Support Library's ActivityCompat (not served by any reachable registry):
// runtime permission requests, handed to the framework's Activity.
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class ActivityCompat {
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(permissions, requestCode);
		} else {
			int[] results = new int[permissions.length];
			for (int i = 0; i < permissions.length; i++) {
				results[i] = activity.checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED
						? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			}
			activity.onRequestPermissionsResult(requestCode, permissions, results);
		}
	}
}

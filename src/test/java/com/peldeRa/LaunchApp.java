/*
 * Opens one launcher screen of the app through a Host, prints its name, its title and every
 * visible non-empty text, and saves the rendered window as a PNG under target/. The screen comes
 * from the launcher activities of the app's own package. The first entry is the default, and any
 * entry whose class name ends with the screen system property replaces it. Native graphics mode
 * lets the decor view draw into a real bitmap.
 */
package com.peldeRa;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * the start: opens a screen of the app as its launcher entry would (-Dscreen=Audio584882, or the first
 * launcher entry), prints its title and every text it shows, and saves a picture of it under target/
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		String screen = System.getProperty("screen", "");
		// This needs at least one launcher entry, and a later match overrides an earlier one.
		String className = entries.get(0).activityInfo.name;
		for (ResolveInfo entry : entries) {
			if (entry.activityInfo.name.endsWith("." + screen)) className = entry.activityInfo.name;
		}
		Host host = new Host();
		Activity activity = host.open(Class.forName(className).asSubclass(Activity.class)).get();
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + className.substring(className.lastIndexOf('.') + 1));
		System.out.println("Title: " + activity.getTitle());
		printTexts(root);

		// The bitmap is sized to the laid-out decor view, so the window must have a non-zero size
		// once opened.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		String file = "target/" + className.substring(className.lastIndexOf('.') + 1) + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file);
	}

	private static void printTexts(View view) {
		// An invisible view hides its whole subtree, and the remaining texts are printed
		// depth-first in child order.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}

package com.peldeRa;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * base of the app's screens: lays out the content, sets up the title bar and its colours, and loads the ad
 */
public abstract class AndromoActivity extends Activity {
	private static final long AD_LOAD_DELAY_MILLISECS = 1000L;

	private boolean adLoadScheduled;

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	/**
	 * sets the screen's layout
	 */
	protected abstract void setContentView();

	/**
	 * the title bar's colour and the colour that stands out on it are known
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int primaryColor);

	/**
	 * class names of the screens this one may go up to
	 */
	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
		onToolbarSwatchReady(toolbarColor, ThemeUtils.getForegroundColor(toolbarColor));
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!adLoadScheduled) {
			adLoadScheduled = true;
			getWindow().getDecorView().postDelayed(this::onDelayedAdLoad, AD_LOAD_DELAY_MILLISECS);
		}
	}

	/**
	 * the screen is shown and settled: time to (re)load its ad
	 */
	public void onDelayedAdLoad() {
		adLoadScheduled = false;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	/**
	 * what a screen keeps across a configuration change
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/**
	 * finds whether one of a screen's parent screens exists in this app
	 */
	static class ParentChecker {
		boolean isReachable(AndromoActivity activity, String style) {
			for (String className : activity.getParentClassNamesArray()) {
				try {
					Class<?> parent = Class.forName(className);
					if (activity.getPackageManager().resolveActivity(new Intent(activity, parent), 0) != null) return true;
				} catch (ClassNotFoundException e) {
					// not a screen of this app
				}
			}
			return false;
		}
	}
}

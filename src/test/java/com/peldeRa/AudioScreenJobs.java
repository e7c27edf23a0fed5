/*
 * Shared Robolectric tests that drive an audio screen through its own views, options menu and row
 * context menus, then check the screen, the AudioService held by a Host, and the system sound
 * settings. A subclass names the screen, the titles its list shows, and which rows hold a bundled
 * asset, a remote track and a live stream, and every test here runs against those answers. Before
 * each test a TestServer with sample content is started and the screen is opened through a Host,
 * and the server is closed afterwards. Each helper that acts on the screen ends by letting the
 * Host deliver any services the action started, so assertions see the finished result.
 */
package com.peldeRa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * the jobs every audio screen does from its own UI, each screen being separate code
 */
public abstract class AudioScreenJobs<T extends Activity> {
	/**
	 * These are the group ids of the row context menu items that rowMenu looks for. RINGTONE is
	 * also passed back as the request code when the storage permission result is handed to the
	 * screen.
	 */
	static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

	/**
	 * the screen under test
	 */
	abstract Class<T> screen();

	/**
	 * the titles its list shows once open
	 */
	abstract String[] titles();

	/**
	 * rows of a bundled asset, a remote file or episode, and a live stream
	 */
	abstract int assetRow();

	abstract int remoteRow();

	abstract int streamRow();

	/**
	 * The Host creates the bound AudioService, and tests read playback state from
	 * host.audioService.
	 */
	Host host;
	/**
	 * This is the sample content server that the live stream's track info is looked up from.
	 * aFailedLookupStillShowsTitleAndDescription closes it early so the lookup fails.
	 */
	TestServer stations;
	/**
	 * It is kept so shuffleAndRepeatAreSetAndRemembered can pause, stop and destroy the screen
	 * before opening a fresh one.
	 */
	ActivityController<T> controller;
	T activity;

	@Before
	public void openScreen() throws Exception {
		stations = TestServer.sampleContent();
		host = new Host();
		controller = host.open(screen());
		activity = controller.get();
	}

	@After
	public void closeStations() {
		stations.close();
	}

	List<View> rows() {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The recycler's first child is taken as the group that holds the row views, so positions
		// here are child positions inside that group.
		ViewGroup rows = (ViewGroup) list.getChildAt(0);
		List<View> result = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) result.add(rows.getChildAt(i));
		return result;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(int id) {
		// click, tapRow and menu all run started services afterwards, so any service intent the
		// action queued is handled before the test asserts.
		activity.findViewById(id).performClick();
		host.runStartedServices();
	}

	void tapRow(int position) {
		rows().get(position).performClick();
		host.runStartedServices();
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.runStartedServices();
	}

	/**
	 * long-presses a row and chooses the context menu's item of the group
	 */
	void rowMenu(int position, int group) {
		// Builds a real context menu and lets the row fill it, as a long press would. The first
		// item whose group matches is handed to the activity.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		rows().get(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				activity.onContextItemSelected(item);
				host.runStartedServices();
				return;
			}
		}
		// Reached only when no item of that group exists, which fails the test.
		fail("no item of group " + group + " in the menu of row " + position);
	}

	/**
	 * the listener's answer on the system settings page that lets the app change system settings
	 */
	void allowWriteSettings(boolean allowed) {
		AppOpsManager appOps = (AppOpsManager) activity.getSystemService(android.content.Context.APP_OPS_SERVICE);
		// Sets the write-settings app-op for this app's own uid and package. False gives
		// MODE_ERRORED.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	String sharedText() {
		// Takes the next started activity, so each share must be read exactly once and in order.
		// It must be an ACTION_SEND, and its text extra is returned.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	String trackInfoTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
	}

	String trackInfoText(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden view reads as empty text, so an absent section of the dialog counts as no text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/**
	 * the track-info dialog once its lookup is done
	 */
	void awaitTrackInfo() throws InterruptedException {
		// Polls up to 500 times with 10 ms sleeps, about five seconds, running posted work and
		// started services each round. The dialog counts as ready once it shows and contains the
		// title view.
		for (int i = 0; i < 500; i++) {
			host.runStartedServices();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) return;
			Thread.sleep(10);
		}
		fail("no track info shown");
	}

	@Test
	public void opensWithItsPlaylist() {
		// Before anything plays, the title shows no_track. There must be exactly one row per
		// expected title, in the same order.
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		List<View> rows = rows();
		assertEquals(titles().length, rows.size());
		for (int i = 0; i < rows.size(); i++) {
			assertEquals(titles()[i], ((TextView) rows.get(i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void aTappedRowPlays() {
		// The Host gives every media source a 180000 ms duration, so the total reads 3:00 (180 s)
		// and the seek bar max is 180000. The pause button shows, and the row gets its now-playing
		// marker.
		tapRow(remoteRow());
		assertTrue(host.audioService.isPlaying());
		assertEquals(titles()[remoteRow()], text(R.id.track_title));
		assertEquals("3:00", text(R.id.time_total));
		assertEquals(180000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, rows().get(remoteRow()).findViewById(R.id.row_now_playing).getVisibility());
	}

	@Test
	public void pausesAndPlaysAgain() {
		tapRow(assetRow());
		// Pausing and then playing must resume the same asset track, as the service's now-playing
		// text shows.
		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		assertEquals(titles()[assetRow()], host.audioService.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList() {
		// From row 0, next shows row 1's title, and prev returns to row 0 and keeps playing. This
		// needs at least two titles.
		tapRow(0);
		click(R.id.next);
		assertEquals(titles()[1], text(R.id.track_title));
		click(R.id.prev);
		assertEquals(titles()[0], host.audioService.getNowPlayingText());
		assertTrue(host.audioService.isPlaying());
	}

	@Test
	public void seeksWithTheSeekBar() {
		tapRow(remoteRow());
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the listener directly as a user drag (fromUser true) to 65000 ms. It then idles
		// the main looper so posted work runs; 65000 ms is 65 s, shown as 1:05.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(65000, host.audioService.getPosition());
		assertEquals("1:05", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreSetAndRemembered() {
		// Two taps on the repeat indicator step from repeating the current song to repeating all
		// songs, each announced by a toast. The mode is checked on the service only after a row
		// plays.
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		tapRow(0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		// The options menu then overrides the mode set by the indicator. Shuffle goes on, off and
		// on again, so the last choice is on.
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
		menu(R.id.shuffle_mode_on);

		// The first screen is torn down and a new one is opened on the same Host. Its prepared
		// options menu must show shuffle on and repeat single checked, with repeat all unchecked,
		// so the choices outlive the screen.
		controller.pause().stop().destroy();
		activity = host.open(screen()).get();
		android.view.Menu options = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
		assertFalse(options.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void stopsAndGoesToTheCurrentTrackFromTheMenu() {
		tapRow(remoteRow());
		// After stopping, play shows again, and asking for the current track toasts
		// no_current_track.
		menu(R.id.stop);
		assertTrue(host.audioService.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesWhatPlaysAndATracksRow() {
		// With nothing played, the share text is listening_to filled with the app name. A playing
		// remote track adds its uri after the title, while the asset row's menu shares only the
		// title.
		menu(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), sharedText());
		tapRow(remoteRow());
		menu(R.id.share);
		String uri = host.audioService.getCurrentItem().uri;
		assertEquals("Listening to " + titles()[remoteRow()] + " " + uri, sharedText());
		rowMenu(assetRow(), SHARE);
		assertEquals("Listening to " + titles()[assetRow()], sharedText());
	}

	@Test
	public void showsTheStatusOfALiveStream() throws Exception {
		// The live stream's info title starts with the row title and ends with the station and
		// show names from the sample content, and the status text reports online.
		rowMenu(streamRow(), TRACK_INFO);
		awaitTrackInfo();
		assertTrue(trackInfoTitle().startsWith(titles()[streamRow()]));
		assertTrue(trackInfoTitle().endsWith("Sample Station - The Live Hour"));
		assertTrue(trackInfoText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_status_online)));
	}

	@Test
	public void aFailedLookupStillShowsTitleAndDescription() throws Exception {
		// The server is closed before the lookup, yet the dialog must still show exactly the row
		// title and a non-empty description.
		stations.close();
		int row = streamRow();
		rowMenu(row, TRACK_INFO);
		awaitTrackInfo();
		assertEquals(titles()[row], trackInfoTitle());
		assertTrue(trackInfoText(R.id.description_text).length() > 0);
	}

	@Test
	public void setsARingtoneOnceAllowed() {
		// With storage mounted and the write-settings op refused, the first ringtone choice shows
		// a confirm dialog. Its positive button opens ACTION_MANAGE_WRITE_SETTINGS for a result.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(false);
		rowMenu(assetRow(), RINGTONE);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Once the op is allowed and the settings result comes back, the screen asks for
		// WRITE_EXTERNAL_STORAGE. Granting it with request code RINGTONE and running started
		// services sets the default ringtone.
		allowWriteSettings(true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		host.runStartedServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

		// With both permissions now in place, the notification and alarm sounds are set with no
		// further prompts.
		rowMenu(assetRow(), NOTIFICATION);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		rowMenu(assetRow(), ALARM);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamIsNoRingtone() {
		// Every permission is given up front, so the only refusal left is the live stream itself.
		// A toast names the alarm sound, and the alarm uri stays unset.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(true);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		rowMenu(streamRow(), ALARM);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}
}

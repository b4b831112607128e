/*
 * Robolectric tests that drive the settings screen as a user would: open it from the home screen's
 * menu, tap a preference to get its dialog, type into the fields and press buttons, then check the
 * default shared preferences and the screens that read them. openSettings must run before
 * openDialog, because each dialog comes from the preference screen of the activity that
 * openSettings built. openDialog and press idle the main looper, so posted click handlers and
 * dialog showing have run before any assertion. longPress acts as the user in the file browser,
 * and the browser's result is then handed back to the settings activity by hand.
 */
package uk.co.solvalia.scorehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.solvalia.scorehelper.measureinfo.MeasureInfo;
import uk.co.solvalia.scorehelper.usb.USBUtils;

/**
 * The settings screen, reached from the home screen's menu: the secondary directory dialog, the
 * page dialog and the debug switches.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Home screen, menu Settings: the settings screen that the home screen starts. */
	static ScoreHelperPreferencesActivity openSettings(HomeActivity home) {
		// Robolectric does not start activities on its own, so the click only records the intent;
		// the settings activity is then built from that same intent so it gets the same extras.
		shadowOf(home).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ScoreHelperPreferencesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ScoreHelperPreferencesActivity.class, intent).setup().get();
	}

	/** Taps the preference at this position and returns the dialog it opens. */
	static AlertDialog openDialog(ScoreHelperPreferencesActivity settings, int position) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Preferences are taken by position on the screen: these tests use 0 for the secondary
		// directory dialog, 1 for the page dialog, and 2 and 3 for the debug switches, so
		// reordering the screen changes which preference each test gets.
		screen.getPreference(position).performClick(screen);
		shadowOf(Looper.getMainLooper()).idle();
		// The cast holds only while the tapped preference shows an AlertDialog; getLatestDialog
		// returns whichever dialog was shown last.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(AlertDialog dialog, int button) {
		// The idle runs whatever the button posts, such as storing values or dismissing, before
		// the caller reads preferences.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(AlertDialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	static void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/**
	 * The dialogs store into the application's default shared preferences, which start empty in
	 * each test, so an absent key reads back as the given default.
	 */
	static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void secondaryDirectoryDialogResetsBrowsesAndStoresOnOkOnly() throws Exception {
		HomeActivity home = UserPath.startHome().get();
		ScoreHelperPreferencesActivity settings = openSettings(home);

		AlertDialog dialog = openDialog(settings, 0);
		// With nothing stored, the dialog shows the default path built from "/sdcard" and the
		// default button name.
		assertEquals(DropboxPreference.getDropboxPath("/sdcard"), text(dialog, R.id.secondary_dir));
		assertEquals("Browse Dropbox", text(dialog, R.id.secondary_dir_button));

		// Browse from a directory that exists; a long press on its folder puts that path in the field.
		File storage = Environment.getExternalStorageDirectory();
		// The folder is created so the browser has a "Scores" entry to long-press.
		File folder = new File(storage, "Scores");
		folder.mkdirs();
		type(dialog, R.id.secondary_dir, storage.getPath());
		type(dialog, R.id.secondary_dir_button, "Band");
		dialog.findViewById(R.id.button_browse).performClick();
		// peek leaves the started intent in place; the browser is built from it, and directory
		// mode must be on for a long press to pick a folder.
		Intent browse = shadowOf(settings).peekNextStartedActivityForResult().intent;
		assertTrue(browse.getBooleanExtra(FileBrowserActivity.DIRECTORY_MODE_KEY, false));
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
		longPress(browser, "Scores");
		assertTrue(browser.isFinishing());
		// The finished browser's result code and data are delivered to the settings activity as
		// its activity result, which puts the folder's canonical path into the dialog field.
		shadowOf(settings).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		assertEquals(folder.getCanonicalPath(), text(dialog, R.id.secondary_dir));

		// Cancel stores nothing, even though the fields were changed: both keys are still absent.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(null, settings().getString("pref_dropbox_dir", null));
		assertEquals(null, settings().getString("pref_dropbox_button_name", null));

		dialog = openDialog(settings, 0);
		type(dialog, R.id.secondary_dir, folder.getPath());
		type(dialog, R.id.secondary_dir_button, "Band");
		// OK stores the path and the button name exactly as typed.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(folder.getPath(), settings().getString("pref_dropbox_dir", null));
		assertEquals("Band", settings().getString("pref_dropbox_button_name", null));

		dialog = openDialog(settings, 0);
		assertEquals(folder.getPath(), text(dialog, R.id.secondary_dir));
		assertEquals("Band", text(dialog, R.id.secondary_dir_button));
		// Reset sets the fields back to the defaults; it does this while the stored values are
		// still in place.
		dialog.findViewById(R.id.button_dropbox_reset).performClick();
		assertEquals(DropboxPreference.getDropboxPath("/sdcard"), text(dialog, R.id.secondary_dir));
		assertEquals("Browse Dropbox", text(dialog, R.id.secondary_dir_button));
	}

	@Test
	public void pageDialogStoresWidthAndZoomThatTheNextScoreUses() throws Exception {
		HomeActivity home = UserPath.startHome().get();
		ScoreHelperPreferencesActivity settings = openSettings(home);

		AlertDialog dialog = openDialog(settings, 1);
		assertEquals("1200", text(dialog, R.id.page_width));
		assertEquals("1.0", text(dialog, R.id.page_zoom));
		type(dialog, R.id.page_width, "800");
		type(dialog, R.id.page_zoom, "3");
		// Reset discards the typed 800 and 3 and shows the defaults again.
		dialog.findViewById(R.id.button_page_reset).performClick();
		assertEquals("1200", text(dialog, R.id.page_width));
		assertEquals("1.0", text(dialog, R.id.page_zoom));
		// The width is stored as an integer, so "1000.5" is saved as "1000", while the zoom keeps
		// its decimal.
		type(dialog, R.id.page_width, "1000.5");
		type(dialog, R.id.page_zoom, "1.5");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("1000", settings().getString("pref_page_width", null));
		assertEquals("1.5", settings().getString("pref_page_zoom", null));

		ScoreHelperActivity score = UserPath.open(home, "duet.xml").get();
		ScoreView view = score.findViewById(R.id.scoreView);
		int lineWidth = 0;
		// The widths of the first line's measures add up to exactly the stored page width of 1000,
		// so the layout fills each line to that width.
		for (MeasureInfo measure : view.getMeasureLines().get(0)) {
			lineWidth += measure.getRequiredWidth();
		}
		assertEquals(1000, lineWidth);
		// 75 is the text size that the stored zoom of 1.5 gives the BLACK paint.
		assertEquals(75f, ScoreView.BLACK.getTextSize(), 0.01f);

		// Zoom in, then Zoom default goes back to the stored zoom.
		view.zoomIn();
		shadowOf(score).clickMenuItem(R.id.menu_zoom_default);
		// Drawing makes the view apply its current zoom to the paint, so the text size is checked
		// only after a draw.
		view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(75f, ScoreView.BLACK.getTextSize(), 0.01f);
	}

	/**
	 * With both debug switches on and a keyboard plugged in, Sight read shows USBUtils' toasts, and
	 * once the keyboard is allowed the SightReader's (the untitled score starts with a rest).
	 */
	@Test
	public void debugSwitchesReachUsbUtilsAndTheSightReader() throws Exception {
		HomeActivity home = UserPath.startHome().get();
		ScoreHelperPreferencesActivity settings = openSettings(home);
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Each click toggles a debug switch from off to on.
		screen.getPreference(2).performClick(screen);
		screen.getPreference(3).performClick(screen);

		UsbDevice keyboard = SightReadingTest.plugKeyboard();
		ActivityController<ScoreHelperActivity> controller = UserPath.open(home, "home_untitled.xml");
		SightReadingTest.startReading(controller, keyboard, 0, false);
		assertTrue(ShadowToast.showedToast("USB device count[1]."));
		assertTrue(ShadowToast.showedToast("All notes rests."));
		controller.pause();
	}

	/**
	 * Each row is built from the adapter, and its child 1 holds the entry's name; the long-click
	 * listener is then called directly with the position as both position and id, and no match
	 * throws an AssertionError.
	 */
	static void longPress(FileBrowserActivity browser, String name) {
		ListView list = browser.findViewById(R.id.fileList);
		for (int i = 0; i < list.getCount(); i++) {
			LinearLayout row = (LinearLayout) list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.getChildAt(1)).getText().toString())) {
				list.getOnItemLongClickListener().onItemLongClick(list, row, i, i);
				return;
			}
		}
		throw new AssertionError("No entry " + name);
	}
}

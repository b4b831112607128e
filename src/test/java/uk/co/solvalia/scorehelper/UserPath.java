package uk.co.solvalia.scorehelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Walks the app as a user does: the home screen, Browse music, a tap on the score in the file
 * browser, and the score screen that the home screen then starts.
 */
public class UserPath {

	/** Copies a score from the test resources (scores/NAME) into the external Music folder. */
	public static File putInMusic(String name) throws Exception {
		return putInMusic(name, name);
	}

	/** Copies scores/NAME into the external Music folder under the name AS. */
	public static File putInMusic(String name, String as) throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		File file = new File(music, as);
		try (InputStream in = UserPath.class.getResourceAsStream("/scores/" + name)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	public static ActivityController<HomeActivity> startHome() {
		return Robolectric.buildActivity(HomeActivity.class).setup();
	}

	/** Taps the entry with this name in the browser's list. */
	public static void tap(Activity browser, String name) {
		ListView list = browser.findViewById(R.id.fileList);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) ((android.view.ViewGroup) row).getChildAt(1)).getText().toString())) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("No entry " + name);
	}

	/** Presses Back on the score screen and hands its result to the home screen. */
	public static void back(HomeActivity home, ScoreHelperActivity score) {
		Intent started = shadowOf(home).peekNextStartedActivityForResult().intent;
		score.onBackPressed();
		shadowOf(home).receiveResult(started, shadowOf(score).getResultCode(), shadowOf(score).getResultIntent());
	}

	/** Opens the score through Browse music and returns the score screen. */
	public static ActivityController<ScoreHelperActivity> open(HomeActivity home, String name) throws Exception {
		return open(home, name, name);
	}

	/** Opens a copy of scores/NAME saved in the Music folder as AS. */
	public static ActivityController<ScoreHelperActivity> open(HomeActivity home, String name, String as) throws Exception {
		putInMusic(name, as);
		return browse(home, as);
	}

	/** Browse music, a tap on the score named (already in the Music folder), and the score screen that the home screen starts. */
	public static ActivityController<ScoreHelperActivity> browse(HomeActivity home, String name) {
		home.findViewById(R.id.buttonBrowseMusic).performClick();
		Intent browse = shadowOf(home).peekNextStartedActivityForResult().intent;
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
		tap(browser, name);
		shadowOf(home).receiveResult(browse, browser.isFinishing() ? shadowOf(browser).getResultCode() : Activity.RESULT_CANCELED,
				shadowOf(browser).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		Intent score = shadowOf(home).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ScoreHelperActivity.class, score).setup();
	}

	/** Opens the score through a fresh home screen. */
	public static ActivityController<ScoreHelperActivity> open(String name) throws Exception {
		return open(startHome().get(), name);
	}
}

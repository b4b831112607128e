/*
 * Drives the app through Robolectric as a user would. It checks that the launcher intent resolves
 * to HomeActivity. It then fills the external Music folder with a score, a subfolder and a text
 * file, and opens the file browser from the home screen. After checking the listing, icons and
 * navigation, it picks the score, hands the browser's result back to the home screen, and builds
 * the score screen from the intent the home screen starts. The home shadow records each activity
 * started for result, and both tests read it with peek, which leaves the record in place.
 */
package uk.co.solvalia.scorehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAndBrowseTest {

	@Test
	public void launcherShowsTheHomeScreen() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("uk.co.solvalia.scorehelper");
		List<android.content.pm.ResolveInfo> found = org.robolectric.RuntimeEnvironment.getApplication()
				.getPackageManager().queryIntentActivities(launch, 0);
		// get(0) needs at least one match from the manifest; with none the test fails with an
		// exception rather than an assertion message.
		assertEquals(HomeActivity.class.getName(), found.get(0).activityInfo.name);

		HomeActivity home = UserPath.startHome().get();
		assertEquals("Browse music", ((Button) home.findViewById(R.id.buttonBrowseMusic)).getText().toString());
	}

	@Test
	public void browseListsScoresAndFoldersAndOpensThePick() throws Exception {
		File score = UserPath.putInMusic("duet.xml");
		File music = score.getParentFile();
		new File(music, "Folder").mkdir();
		new File(music, "Folder/Inner.xml").createNewFile();
		// notes.txt is left out of the expected listing below, so the browser shows only folders
		// and .xml files, after the ".." entry.
		new File(music, "notes.txt").createNewFile();

		HomeActivity home = UserPath.startHome().get();
		home.findViewById(R.id.buttonBrowseMusic).performClick();
		// Peeking does not remove the started intent, so the next line reads the same record for
		// its request code.
		Intent browse = shadowOf(home).peekNextStartedActivityForResult().intent;
		assertEquals(ScoreHelperActivity.MUSIC_FILE_BROWSE_ACTIVITY, shadowOf(home).peekNextStartedActivityForResult().requestCode);
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
		assertEquals(List.of("..", "Folder", "duet.xml"), names(browser));
		ListView list = browser.findViewById(R.id.fileList);
		// Each row is a group whose child 0 is the icon and child 1 the name; row 1 is "Folder".
		ImageView folderIcon = (ImageView) ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0);
		assertEquals(R.drawable.ic_folder, shadowOf(folderIcon.getDrawable()).getCreatedFromResId());

		UserPath.tap(browser, "Folder");
		assertEquals(List.of("..", "Inner.xml"), names(browser));
		// The first ".." returns from Folder to Music and the second goes up to Music's parent,
		// where the list offers no further "..".
		UserPath.tap(browser, "..");
		UserPath.tap(browser, "..");
		assertTrue("the root has no ..", !names(browser).contains(".."));
		UserPath.tap(browser, Environment.DIRECTORY_MUSIC);
		UserPath.tap(browser, "duet.xml");
		// Picking a file finishes the browser, and the result code and intent it set are read from
		// its shadow below.
		assertTrue(browser.isFinishing());

		// Delivering the result lets the home screen start the score screen for result, which the
		// next line peeks.
		shadowOf(home).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		Intent opened = shadowOf(home).peekNextStartedActivityForResult().intent;
		// The path must match the canonical form, so a relative or non-canonical path to the same
		// file would fail.
		assertEquals(score.getCanonicalPath(), opened.getStringExtra(PlayerActivity.SELECTED_FILENAME_KEY));
		assertTrue(opened.getBooleanExtra(ScoreHelperActivity.DEMO_MODE_KEY, false));
		ScoreHelperActivity screen = Robolectric.buildActivity(ScoreHelperActivity.class, opened).setup().get();
		assertEquals("Little Duet", ((ScoreView) screen.findViewById(R.id.scoreView)).getTitle().getText());
	}

	/**
	 * Builds a fresh row for each position with getView(i, null, list) and reads child 1, the same
	 * way UserPath.tap finds an entry.
	 */
	private static List<String> names(FileBrowserActivity browser) {
		ListView list = browser.findViewById(R.id.fileList);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.getChildAt(1)).getText().toString());
		}
		return names;
	}
}

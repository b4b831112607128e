package uk.co.solvalia.scorehelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen: the secondary-directory button, recently played and favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** The rows that a list shows. */
	static List<String> shown(HomeActivity home, int listId) {
		ListView list = home.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	/** Opens scores/NAME (saved as AS), leaves it with Back, after Add to favourites if asked. */
	static ScoreHelperActivity play(HomeActivity home, String name, String as, boolean favourite) throws Exception {
		ScoreHelperActivity score = UserPath.open(home, name, as).get();
		if (favourite) {
			shadowOf(score).clickMenuItem(R.id.menu_add_to_favourites);
		}
		UserPath.back(home, score);
		return score;
	}

	@Test
	public void secondaryDirectoryButtonShowsTheStoredNameAndBrowsesTheStoredDirectory() throws Exception {
		ActivityController<HomeActivity> controller = UserPath.startHome();
		HomeActivity home = controller.get();
		assertEquals("Browse Dropbox", ((Button) home.findViewById(R.id.buttonBrowseDropbox)).getText().toString());

		File music = UserPath.putInMusic("duet.xml").getParentFile();
		AlertDialog dialog = SettingsTest.openDialog(SettingsTest.openSettings(home), 0);
		SettingsTest.type(dialog, R.id.secondary_dir, music.getPath());
		SettingsTest.type(dialog, R.id.secondary_dir_button, "Band");
		SettingsTest.press(dialog, AlertDialog.BUTTON_POSITIVE);
		controller.pause().resume();
		assertEquals("Band", ((Button) home.findViewById(R.id.buttonBrowseDropbox)).getText().toString());

		home.findViewById(R.id.buttonBrowseDropbox).performClick();
		Intent browse = shadowOf(home).peekNextStartedActivityForResult().intent;
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
		UserPath.tap(browser, "duet.xml");
		shadowOf(home).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		Intent open = shadowOf(home).peekNextStartedActivityForResult().intent;
		ScoreHelperActivity score = Robolectric.buildActivity(ScoreHelperActivity.class, open).setup().get();
		assertEquals("Little Duet", ((ScoreView) score.findViewById(R.id.scoreView)).getTitle().getText());
	}

	@Test
	public void playedAndFavouriteScoresAreListedSurviveARestartAndOpenAgain() throws Exception {
		HomeActivity home = UserPath.startHome().get();
		play(home, "duet.xml", "duet.xml", false);
		assertEquals(Arrays.asList("Little Duet"), shown(home, R.id.recentlyPlayedList));
		play(home, "duet.xml", "duet.xml", true);
		assertEquals(Arrays.asList("Little Duet"), shown(home, R.id.favouritesList));

		home = UserPath.startHome().get();
		assertEquals(Arrays.asList("Little Duet"), shown(home, R.id.recentlyPlayedList));
		assertEquals(Arrays.asList("Little Duet"), shown(home, R.id.favouritesList));
		ListView favourites = home.findViewById(R.id.favouritesList);
		favourites.performItemClick(favourites.getAdapter().getView(0, null, favourites), 0, 0);
		Intent open = shadowOf(home).peekNextStartedActivityForResult().intent;
		ScoreHelperActivity score = Robolectric.buildActivity(ScoreHelperActivity.class, open).setup().get();
		assertEquals("Little Duet", ((ScoreView) score.findViewById(R.id.scoreView)).getTitle().getText());
	}

	/** Ten favourites, added in reverse order, are sorted by title; an eleventh is refused. */
	@Test
	public void favouritesAreSortedByTitleAndHoldTen() throws Exception {
		HomeActivity home = UserPath.startHome().get();
		List<String> names = new ArrayList<String>();
		for (int i = 9; i >= 0; i--) {
			play(home, "home_untitled.xml", i + ".xml", true);
			names.add(0, i + ".xml");
		}
		assertEquals(names, shown(home, R.id.favouritesList));

		play(home, "duet.xml", "duet.xml", true);
		assertEquals(home.getString(R.string.favouritesFull), ShadowToast.getTextOfLatestToast());
		assertEquals(names, shown(home, R.id.favouritesList));
	}

	/**
	 * A score with no title is listed under its file name. Recently played keeps the newest ten,
	 * newest first; playing one again moves it to the top.
	 */
	@Test
	public void recentlyPlayedShowsUntitledScoresByFileNameNewestFirstAndOnce() throws Exception {
		HomeActivity home = UserPath.startHome().get();
		play(home, "home_untitled.xml", "0.xml", false);
		assertEquals(Arrays.asList("0.xml"), shown(home, R.id.recentlyPlayedList));
		play(home, "home_untitled.xml", "1.xml", false);
		play(home, "home_untitled.xml", "2.xml", false);
		assertEquals(Arrays.asList("2.xml", "1.xml", "0.xml"), shown(home, R.id.recentlyPlayedList));

		play(home, "home_untitled.xml", "1.xml", false);
		assertEquals(Arrays.asList("1.xml", "2.xml", "0.xml"), shown(home, R.id.recentlyPlayedList));
	}
}

package uk.co.solvalia.scorehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import uk.co.solvalia.scorehelper.measureinfo.MeasureInfo;
import uk.co.solvalia.scorehelper.measureinfo.NoteInfo;

/**
 * The score screen, opened from the home screen as a user does, and what it draws. Runs under
 * Robolectric's legacy graphics, which record each drawText call with its position.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreViewingTest {

	private static final String G_CLEF = "\uE050";
	private static final String SHARP = "\uE262";
	private static final String NOTEHEAD_BLACK = "\uE0A4";
	private static final String NOTEHEAD_HALF = "\uE0A3";
	private static final String NOTEHEAD_WHOLE = "\uE0A2";
	private static final String TUPLET_3 = "\uE883";
	private static final String REPEAT_DOTS = "\uE043";
	private static final String TRILL = "\uE566";
	private static final String TURN = "\uE567";
	private static final String MORDENT = "\uE56D";

	private static ScoreView view(ScoreHelperActivity score) {
		return score.findViewById(R.id.scoreView);
	}

	/** Draws the score view and returns each text drawn as "x,y text". */
	private static List<String> draw(ScoreHelperActivity score) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1300, 800, Bitmap.Config.ARGB_8888));
		view(score).draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			ShadowCanvas.TextHistoryEvent event = drawn.getDrawnTextEvent(i);
			texts.add(event.x + "," + event.y + " " + event.text);
		}
		return texts;
	}

	private static List<String> find(List<String> texts, String glyph) {
		List<String> found = new ArrayList<>();
		for (String text : texts) {
			if (text.endsWith(" " + glyph)) {
				found.add(text.substring(0, text.indexOf(' ')));
			}
		}
		return found;
	}

	private static AlertDialog latestDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void partwiseScoreOpensLaysOutAndDrawsItsNotes() throws Exception {
		ScoreHelperActivity score = UserPath.open("duet.xml").get();

		assertEquals("Little Duet", view(score).getTitle().getText());
		assertEquals(1, view(score).getMeasureLines().size());
		assertEquals(2, view(score).getMeasureLines().get(0).size());
		List<String> texts = draw(score);
		// Seven black notes, and the black head of the metronome mark.
		assertEquals(8, find(texts, NOTEHEAD_BLACK).size());
		assertEquals(7, find(texts, NOTEHEAD_HALF).size());
		assertEquals(1, find(texts, TUPLET_3).size());
		assertEquals(2, find(texts, REPEAT_DOTS).size());
	}

	@Test
	public void timewiseScoreDrawsAsItsPartwiseTwin() throws Exception {
		HomeActivity home = UserPath.startHome().get();
		List<String> partwise = draw(UserPath.open(home, "duet.xml").get());

		assertEquals(partwise, draw(UserPath.open(home, "view_timewise.xml").get()));
	}

	@Test
	public void compressedScoreOpensThroughItsContainer() throws Exception {
		HomeActivity home = UserPath.startHome().get();
		File xml = UserPath.putInMusic("duet.xml");
		List<String> partwise = draw(UserPath.browse(home, "duet.xml").get());
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(xml.getParentFile(), "view.mxl").toPath()))) {
			zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
			zip.write(("<?xml version=\"1.0\"?><container><rootfiles>"
					+ "<rootfile full-path=\"music/duet.xml\"/></rootfiles></container>").getBytes("UTF-8"));
			zip.putNextEntry(new ZipEntry("music/duet.xml"));
			zip.write(Files.readAllBytes(xml.toPath()));
		}

		assertEquals(partwise, draw(UserPath.browse(home, "view.mxl").get()));

		// Without its container the archive holds no score that can be found.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(xml.getParentFile(), "bare.mxl").toPath()))) {
			zip.putNextEntry(new ZipEntry("music/duet.xml"));
			zip.write(Files.readAllBytes(xml.toPath()));
		}
		UserPath.browse(home, "bare.mxl");
		assertTrue(message(latestDialog()).endsWith("bare.mxl " + home.getString(R.string.not_musicxml_error2)));
	}

	@Test
	public void fileThatIsNotXmlShowsErrorAndOkCloses() throws Exception {
		File file = UserPath.putInMusic("view_notxml.xml");
		ScoreHelperActivity score = UserPath.browse(UserPath.startHome().get(), file.getName()).get();

		AlertDialog dialog = latestDialog();
		assertEquals("The file " + file.getPath() + " is not a valid XML file.", message(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(score.isFinishing());
	}

	/** A recently played score whose file has since gone shows why it can't be read. */
	@Test
	public void scoreThatIsGoneShowsTheReadErrorAndOkCloses() throws Exception {
		HomeActivity home = UserPath.startHome().get();
		HomeTest.play(home, "duet.xml", "gone.xml", false);
		File gone = UserPath.putInMusic("duet.xml", "gone.xml");
		assertTrue(gone.delete());
		ListView recent = home.findViewById(R.id.recentlyPlayedList);
		recent.performItemClick(recent.getAdapter().getView(0, null, recent), 0, 0);
		Intent open = shadowOf(home).peekNextStartedActivityForResult().intent;
		ScoreHelperActivity score = Robolectric.buildActivity(ScoreHelperActivity.class, open).setup().get();

		AlertDialog dialog = latestDialog();
		assertEquals(gone.getPath() + " (No such file or directory)", message(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(score.isFinishing());
	}

	@Test
	public void xmlThatIsNotAScoreShowsErrorAndOkCloses() throws Exception {
		ScoreHelperActivity score = UserPath.open("view_notscore.xml").get();

		AlertDialog dialog = latestDialog();
		assertTrue(message(dialog).endsWith(score.getString(R.string.not_musicxml_error2)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(score.isFinishing());
	}

	/**
	 * A rest that fills its bar, a half rest in two-four, is centred in the measure; a crotchet
	 * rest in four-four keeps its place beside the other part's crotchet.
	 */
	@Test
	public void restsAreCentredOnlyWhenTheyFillTheBar() throws Exception {
		ScoreHelperActivity score = UserPath.open("view_rests.xml").get();
		List<NoteInfo> flute = SightReadingTest.notes(score, 0);
		List<NoteInfo> piano = SightReadingTest.notes(score, 1);
		MeasureInfo twoFour = view(score).getMeasureLines().get(0).get(0);

		assertEquals(piano.get(0).getX() + twoFour.getRequiredWidth() / 2, flute.get(0).getX());
		assertEquals(piano.get(1).getX(), flute.get(1).getX());
	}

	/**
	 * A delayed turn is drawn after the note; the trill and mordent that follow it stack above the
	 * note, the mordent one staff space over the trill.
	 */
	@Test
	public void ornamentsAfterADelayedTurnStackAboveTheNote() throws Exception {
		List<String> texts = draw(UserPath.open("view_ornaments.xml").get());
		String[] note = find(texts, NOTEHEAD_WHOLE).get(0).split(",");
		String[] trill = find(texts, TRILL).get(0).split(",");
		String[] mordent = find(texts, MORDENT).get(0).split(",");

		assertEquals(Float.parseFloat(note[0]) + 47, Float.parseFloat(find(texts, TURN).get(0).split(",")[0]), 0f);
		assertEquals(note[0], trill[0]);
		assertEquals(note[0], mordent[0]);
		assertEquals(Float.parseFloat(trill[1]) - 12, Float.parseFloat(mordent[1]), 0f);
	}

	private static MotionEvent touch(long down, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void dragScrollsTheScore() throws Exception {
		ScoreHelperActivity score = UserPath.open("duet.xml").get();
		assertEquals("95.0,130.0", find(draw(score), G_CLEF).get(0));

		long down = SystemClock.uptimeMillis();
		view(score).dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 400, 400));
		view(score).dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 300, 360));
		view(score).dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 300, 360));

		assertEquals("-5.0,90.0", find(draw(score), G_CLEF).get(0));
	}

	private static float staffWidth(ScoreHelperActivity score) {
		List<String> texts = draw(score);
		float clefX = Float.parseFloat(find(texts, G_CLEF).get(0).split(",")[0]);
		List<String> dots = find(texts, REPEAT_DOTS);
		return Float.parseFloat(dots.get(0).split(",")[0]) - clefX;
	}

	@Test
	public void pinchZoomsTheScore() throws Exception {
		ScoreHelperActivity score = UserPath.open("duet.xml").get();
		float before = staffWidth(score);

		long down = SystemClock.uptimeMillis();
		int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		view(score).dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 300, 300));
		view(score).dispatchTouchEvent(touch(down, second, 300, 300, 400, 300));
		view(score).dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 250, 300, 450, 300));
		view(score).dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 200, 300, 500, 300));
		view(score).dispatchTouchEvent(touch(down, secondUp, 200, 300, 500, 300));
		view(score).dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 200, 300));

		assertEquals(1.5f, staffWidth(score) / before, 0.01f);
	}

	@Test
	public void zoomDefaultTakesTheScaleFromSettings() throws Exception {
		ScoreHelperActivity score = UserPath.open("duet.xml").get();
		PreferenceManager.getDefaultSharedPreferences(score).edit()
				.putString(score.getString(R.string.pref_page_zoom_key), "2.0").commit();

		shadowOf(score).clickMenuItem(R.id.menu_zoom_default);

		assertEquals("190.0,260.0", find(draw(score), G_CLEF).get(0));
	}

	private static String indicator(ScoreHelperActivity score) {
		shadowOf(Looper.getMainLooper()).idle();
		return score.getOptionsMenu().findItem(R.id.menu_concert_pitch_ind).getTitle().toString();
	}

	@Test
	public void transposingScoreTogglesConcertPitchAndTheIndicatorFollows() throws Exception {
		ScoreHelperActivity score = UserPath.open("view_clarinet.xml").get();
		List<String> written = draw(score);
		assertEquals(score.getString(R.string.concert_pitch_off), indicator(score));

		shadowOf(score).clickMenuItem(R.id.menu_toggle_concert_pitch);

		assertEquals(score.getString(R.string.concert_pitch_on), indicator(score));
		List<String> concert = draw(score);
		assertEquals(2, find(written, SHARP).size());
		assertEquals(0, find(concert, SHARP).size());
		float writtenY = Float.parseFloat(find(written, NOTEHEAD_WHOLE).get(0).split(",")[1]);
		float concertY = Float.parseFloat(find(concert, NOTEHEAD_WHOLE).get(0).split(",")[1]);
		assertEquals(6f, concertY - writtenY, 0f);

		shadowOf(score).clickMenuItem(R.id.menu_toggle_concert_pitch);
		assertEquals(score.getString(R.string.concert_pitch_off), indicator(score));
	}

	/**
	 * Toggled there and back after a drawing, the score is laid out from its first key again, not
	 * from the last key change, where the drawing ended.
	 */
	@Test
	public void concertPitchTogglesLayTheScoreOutFromItsStart() throws Exception {
		ScoreHelperActivity score = UserPath.open("view_keys.xml").get();
		List<String> written = draw(score);

		shadowOf(score).clickMenuItem(R.id.menu_toggle_concert_pitch);
		draw(score);
		shadowOf(score).clickMenuItem(R.id.menu_toggle_concert_pitch);

		assertEquals(written, draw(score));
	}

	@Test
	public void scoresThatCannotShowConcertPitchSayWhy() throws Exception {
		HomeActivity home = UserPath.startHome().get();
		ScoreHelperActivity plain = UserPath.open(home, "duet.xml").get();
		shadowOf(plain).clickMenuItem(R.id.menu_toggle_concert_pitch);
		assertEquals(plain.getString(R.string.concert_pitch_no_transpose), message(latestDialog()));
		assertFalse(view(plain).isConcertPitch());

		ScoreHelperActivity chromatic = UserPath.open(home, "view_chromatic.xml").get();
		shadowOf(chromatic).clickMenuItem(R.id.menu_toggle_concert_pitch);
		assertEquals(chromatic.getString(R.string.concert_pitch_not_viewable), message(latestDialog()));
		assertFalse(view(chromatic).isConcertPitch());
	}
}

package uk.co.solvalia.scorehelper;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.solvalia.scorehelper.measureinfo.CreditWordsInfo;
import uk.co.solvalia.scorehelper.measureinfo.MeasureInfo;

/**
 * Starts the app in its host, as the README says: the home screen, then, given a MusicXML file
 * (-Dscore=FILE), Browse music, a tap on the file and the score screen it opens. Prints what the
 * screens show. An example, not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		String score = System.getProperty("score");
		File music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
		if (score != null) {
			music.mkdirs();
			Files.copy(new File(score).toPath(), new File(music, new File(score).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		HomeActivity home = UserPath.startHome().get();
		System.out.println("Home screen: [" + ((Button) home.findViewById(R.id.buttonBrowseMusic)).getText() + "] ["
				+ ((Button) home.findViewById(R.id.buttonBrowseDropbox)).getText() + "]");
		if (score == null) {
			return;
		}
		ScoreHelperActivity screen = UserPath.browse(home, new File(score).getName()).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("Dialog: " + Shadows.shadowOf(dialog).getMessage());
		}
		ScoreView view = (ScoreView) screen.findViewById(R.id.scoreView);
		CreditWordsInfo title = view.getTitle();
		System.out.println("Title: " + (title == null ? "(none)" : title.getText()));
		System.out.println("Status: " + ((TextView) screen.findViewById(R.id.statusView)).getText());
		List<List<MeasureInfo>> lines = view.getMeasureLines();
		for (int i = 0; lines != null && i < lines.size(); i++) {
			StringBuilder measures = new StringBuilder();
			for (MeasureInfo measure : lines.get(i)) {
				measures.append(' ').append(measure.getMeasureNum());
			}
			System.out.println("Line " + (i + 1) + ": measures" + measures);
		}
	}
}

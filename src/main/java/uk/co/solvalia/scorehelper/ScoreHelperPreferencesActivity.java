package uk.co.solvalia.scorehelper;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.io.File;

/**
 * The settings screen. The directory browser that DropboxPreference starts (request code 1)
 * returns here, and the picked directory goes into that preference's dialog.
 */
public class ScoreHelperPreferencesActivity extends PreferenceActivity {
	
	private static final int DIRECTORY_BROWSE_ACTIVITY = 1;
	
	/**
	 * The most recently created DropboxPreference, which hands itself over when it is created.
	 */
	private static DropboxPreference dropboxPreference = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
	
	public static void setDropboxPreference(DropboxPreference preference) {
		dropboxPreference = preference;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The browser's data is the canonical path of the directory long pressed.
		if ((requestCode == DIRECTORY_BROWSE_ACTIVITY) && (resultCode == RESULT_OK) && (dropboxPreference != null)) {
			File dir = new File(data.getDataString());
			dropboxPreference.setBrowseParams(dir.getParent(), dir.getName());
		}
	}
}

/*
 * A settings dialog for a working directory path and a button label, both stored as strings in the
 * app's default shared preferences. Opening the dialog fills both fields from stored values or
 * from defaults; the default directory is worked out by getDropboxPath. A reset button restores
 * the defaults, and a browse button starts FileBrowserActivity in directory mode. setBrowseParams
 * writes a picked directory into the field. Closing with OK saves both fields and sets a changed
 * flag.
 */
package uk.co.solvalia.scorehelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.Serializable;

public class DropboxPreference extends DialogPreference implements View.OnClickListener {
	public static final String SD_CARD_DIR = "/sdcard";
	public static final String ROOT_DIR = "/";
	public static final String DROPBOX_DIR_CHANGED_KEY = "DropboxChanged";
	public static final String LOG_TAG = "ScoreHelper";
	
/**
 * Holds the dialog view inflated last. onClick, onDialogClosed and setBrowseParams all reach the
 * fields through it, so they need onCreateDialogView to have run first. Being static, it is shared
 * by every instance.
 */
private static View view;
	
	/**
	 * The directory last taken from the field, from a reset or from a browse pick. It is rewritten
	 * on each of these rather than kept in step with typing.
	 */
	private String currentDropboxDir = null;

	public DropboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DropboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	protected void init() {
		setDialogLayoutResource(R.layout.dropbox_preference);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
        
        Context context = getContext();
        // When the hosting context is the preferences activity, that activity is handed a
        // reference to this preference. Any other context skips this step.
        if (context instanceof ScoreHelperPreferencesActivity) {
        	((ScoreHelperPreferencesActivity)context).setDropboxPreference(this);
        }
	}

	@Override
	protected View onCreateDialogView() {
		Log.d(LOG_TAG, "DropboxPreference.onCreateDialogView().");
		
		View result = super.onCreateDialogView();
		view = result;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(result.getContext().getApplicationContext());
		
		Context context = result.getContext();
		// The stored directory wins. Only when none is stored is the resource default root passed
		// through getDropboxPath to search for a working folder.
		String dir = settings.getString(context.getString(R.string.pref_dropbox_dir_key),
				getDropboxPath(result.getContext().getString(R.string.pref_dropbox_dir_default)));
		String buttonName = settings.getString(context.getString(R.string.pref_dropbox_button_name_key),
				context.getString(R.string.pref_dropbox_button_name_default));
		
		EditText editDir = (EditText)result.findViewById(R.id.secondary_dir);
		EditText editButton = (EditText)result.findViewById(R.id.secondary_dir_button);
		
		editDir.setText(dir);
		editButton.setText(buttonName);
		
    	Button reset = (Button)result.findViewById(R.id.button_dropbox_reset);
		reset.setOnClickListener(this);
		Button browse = (Button)result.findViewById(R.id.button_browse);
		browse.setOnClickListener(this);
		
		Log.d(LOG_TAG, "DropboxPreference.onCreateDialogView() : END.");
		
		return result;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			EditText dir = (EditText)view.findViewById(R.id.secondary_dir);
			EditText button = (EditText)view.findViewById(R.id.secondary_dir_button);
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(view.getContext().getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			
			Log.d(LOG_TAG, "DropboxPrefernce [" + dir.getText().toString() + "].");
			
			editor.putString(view.getContext().getString(R.string.pref_dropbox_dir_key), dir.getText().toString());
			editor.putString(view.getContext().getString(R.string.pref_dropbox_button_name_key), button.getText().toString());
			// The changed flag is set to true on every OK, even when neither field was edited.
			editor.putBoolean(DROPBOX_DIR_CHANGED_KEY, true);
			
			editor.commit();
		}
	}

	@Override
	public void onClick(View clickedView) {
		Context context = view.getContext();
		
		if (clickedView.getId() == R.id.button_dropbox_reset) {
			Log.d(LOG_TAG, "DropboxPreference.onClick() : Reset clicked.");
			EditText editDir = (EditText)view.findViewById(R.id.secondary_dir);
			EditText editButton = (EditText)view.findViewById(R.id.secondary_dir_button);
			
			if (editDir == null) {
				Log.d(LOG_TAG, "DropboxPreference.onClick() : Null editDir.");
			}
			if (editButton == null) {
				Log.d(LOG_TAG, "DropboxPreference.onClick() : Null editButton.");
			}
			if (context == null) {
				Log.d(LOG_TAG, "DropboxPreference.onClick() : Null context.");
			}
			
			// Reset works the path out again from the default root, so the result depends on which
			// folders exist at that moment.
			String dropboxPath = getDropboxPath(context.getString(R.string.pref_dropbox_dir_default));
			
			editDir.setText(dropboxPath);
			editButton.setText(context.getString(R.string.pref_dropbox_button_name_default));
			
			// Store the current dropbox directory so that it can be used if / when the user
			// clicks the browse button.
			currentDropboxDir = dropboxPath;
		}
		else if (clickedView.getId() == R.id.button_browse) {
			Intent intent = new Intent(context, FileBrowserActivity.class);

			EditText editDir = (EditText)view.findViewById(R.id.secondary_dir);
			
			currentDropboxDir = editDir.getText().toString();

			File file = new File(currentDropboxDir);

			// For example, text "/" or a path that does not exist makes the browser open at
			// "/sdcard" instead. The browsing root passed below is "/sdcard" in every case.
			if (ROOT_DIR.equals(currentDropboxDir) || !file.exists()) {
				currentDropboxDir = SD_CARD_DIR;
			}
			
			intent.putExtra(FileBrowserActivity.ROOT_DIRECTORY_KEY, SD_CARD_DIR);
			intent.putExtra(FileBrowserActivity.INITIAL_DIRECTORY_KEY, currentDropboxDir);
			// No extension list is sent. In directory mode the browser lists folders only, so
			// extensions do not apply.
			intent.putExtra(FileBrowserActivity.FILE_EXTENSIONS_KEY, (Serializable)null);
			intent.putExtra(FileBrowserActivity.DIRECTORY_MODE_KEY, true);
			
			Log.d(LOG_TAG, "DropboxPreference.onClick() : ContextClass[" + getContext().getClass().getName() + "].");
			
			((Activity)getContext()).startActivityForResult(intent, 1);
		} else {
			super.onClick();
		}
	}
	
	public void setBrowseParams(String currentDir, String selectedFile) {
		// Joins with a slash: "/sdcard" and "music" give "/sdcard/music".
		currentDropboxDir = currentDir + "/" + selectedFile;
		
		EditText editDir = (EditText)view.findViewById(R.id.secondary_dir);
		editDir.setText(currentDropboxDir);
	}

	/**
	 * Tries rootPath + "/scratch" first. If that is missing and rootPath is a directory, it checks
	 * children whose names start with "u" in either case, in listFiles order, and returns the
	 * first child/scratch that exists. Otherwise it returns rootPath itself. Example: with no
	 * "/r/scratch" but an existing "/r/u0/scratch", root "/r" yields "/r/u0/scratch"; with
	 * neither, it yields "/r".
	 */
	public static String getDropboxPath(String rootPath) {
		String dropboxPath = rootPath + "/scratch";
		
		// This check is for a Nexus 7
		File nexus7Test = new File(dropboxPath);
		if (!nexus7Test.exists()) {
			// Check if this is for a Nokia 3 (has an extra u component)
			String nokia3Path = rootPath;
			File nokia3Dir = new File(nokia3Path);
			if (nokia3Dir.exists() && nokia3Dir.isDirectory()) {
				File[] nokia3Users = nokia3Dir.listFiles();
				// listFiles gives null for a directory that can't be listed, such as one that
				// storage permission doesn't cover yet: no subdirectory is tried then.
				for (File dir : (nokia3Users == null) ? new File[0] : nokia3Users) {
					if (dir.isDirectory() && dir.getName().toLowerCase().startsWith("u")) {
						nokia3Path = rootPath + "/" + dir.getName() + "/scratch";
						File testFile = new File(nokia3Path);
						if (testFile.exists()) {
							dropboxPath = nokia3Path;
							return dropboxPath;
						}
					}
				}
			}
			
			dropboxPath = rootPath;
		}
		
		return dropboxPath;
	}
}

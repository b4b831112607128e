/*
 * Lists the folders and files of one directory and returns the chosen path to whichever activity
 * started it. The starting intent gives the browsing root, the first directory, optional file
 * extensions and whether only directories are shown. onCreate reads these and calls
 * populateBrowser, which sorts the entries, adds a ".." row below the root and fills the list. A
 * tap on a folder moves into it and lists again. A tap on a file, or in directory mode a long tap
 * on any row, returns an ACTION_PICK result carrying the canonical path and finishes.
 */
package uk.co.solvalia.scorehelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

public class FileBrowserActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public static final String ROOT_DIRECTORY_KEY = "RootDirectory";
	public static final String INITIAL_DIRECTORY_KEY = "InitialDirectory";
	public static final String FILE_EXTENSIONS_KEY = "FileExtensions";
	public static final String DIRECTORY_MODE_KEY = "DirectoryMode";
	
	public static final String LOG_TAG = "FileBrowser";
	
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	
	private String rootDirString;
	private String currentDirString;
	private Collection<String> fileExtensions;
	private boolean directoryMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_browser);
		
		Bundle extras = getIntent().getExtras();
		// With no extras at all, nothing is listed and the screen stays empty.
		if (extras != null) {
			this.rootDirString = extras.getString(ROOT_DIRECTORY_KEY);
			this.currentDirString = extras.getString(INITIAL_DIRECTORY_KEY);
			
			// A missing or empty initial directory falls back to the root.
			if ((currentDirString == null) || (currentDirString.length() == 0)) {
				currentDirString = rootDirString;
			}
			
			// A null collection makes MusicFileFilter accept every file.
			this.fileExtensions = (Collection<String>)extras.getSerializable(FILE_EXTENSIONS_KEY);
			this.directoryMode = extras.getBoolean(DIRECTORY_MODE_KEY, false);
			
			populateBrowser(rootDirString, currentDirString, fileExtensions);
			
			if (directoryMode) {
				TextView label = (TextView)findViewById(R.id.textChooseFile);
				label.setText(R.string.chooseDirectory);
			}
		}
	}
	
	public void populateBrowser(String rootDirString, String dirString, Collection<String> fileExtensions) {
		File currentDir = new File(dirString);
		
		// The toast only warns. listFiles then returns null, so the branch below also ends the
		// activity.
		if (!currentDir.exists()) {
			Toast.makeText(this, "The directory[" + dirString + "] does not exist.", Toast.LENGTH_LONG).show();
		}
		
		File[] files;
		
		if (directoryMode) {
			files = currentDir.listFiles(new DirectoryFileFilter());
		}
		else {
			files = currentDir.listFiles(new MusicFileFilter(fileExtensions));
		}

		if (files == null) {
			Toast.makeText(this, "There are no files to browse.", Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			// Directories sort before files, and each group sorts by case-sensitive name.
			Arrays.sort(files, new FileComparator());
			
			int counter = 0;
			
			File rootDir = new File(rootDirString);
			
			boolean atRoot = false;
			
			try {
				Log.d(LOG_TAG, "Root[" + rootDir.getCanonicalPath() + "] current[" + currentDir.getCanonicalPath() + "].");
				
				// Canonical paths are compared so that different spellings of one folder match. If
				// either lookup throws, atRoot stays false and a ".." row is added.
				if (rootDir.getCanonicalPath().equals(currentDir.getCanonicalPath())) {
					atRoot = true;
				}
			} catch (IOException e) {
			}

			FileBrowserLine[] data;
			if (atRoot) {
				data = new FileBrowserLine[files.length];
			}
			else {
				// One extra slot holds "..": three files below the root give four rows, with ".."
				// at index 0.
				data = new FileBrowserLine[files.length + 1];
				data[counter++] = new FileBrowserLine(R.drawable.ic_folder, "..");
			}
			
			for (File file : files) {
				if (file.isDirectory()) {
					data[counter] = new FileBrowserLine(R.drawable.ic_folder, file.getName());
				}
				else {
					data[counter] = new FileBrowserLine(R.drawable.ic_music, file.getName());
				}
				
				counter++;
			}
			
			ListView listView = (ListView)findViewById(R.id.fileList);
			DirectoryAdapter adapter = new DirectoryAdapter(this, R.layout.file_browser_item_layout, data);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			
			if (directoryMode) {
				listView.setOnItemLongClickListener(this);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LinearLayout itemLayout = (LinearLayout)view;
		
		// The name is read from the row's second child, so this depends on the item layout's child
		// order. A ".." row becomes current + "/.." and canonicalises to the parent folder.
		TextView textView = (TextView)itemLayout.getChildAt(1);
		String selectedFile = textView.getText().toString();
		
		File clicked = new File(currentDirString + FILE_SEPARATOR + selectedFile);
		
		try {
			if (clicked.isDirectory()) {
				currentDirString = clicked.getCanonicalPath();
				populateBrowser(rootDirString, currentDirString, fileExtensions);
			}
			else {
				// The result URI is the canonical path as it stands. If canonicalising throws, the
				// click does nothing.
				Uri selectedFileUri = Uri.parse(clicked.getCanonicalPath());
				Intent result = new Intent(Intent.ACTION_PICK, selectedFileUri);
				setResult(RESULT_OK, result);
			
				finish();
			}
		} catch (IOException e) {
		}
	}

	// Only in directory mode
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean result = false;
		
		LinearLayout itemLayout = (LinearLayout)view;
		
		TextView textView = (TextView)itemLayout.getChildAt(1);
		String selectedFile = textView.getText().toString();
		
		// This runs for any row, including "..", which returns the parent directory.
		File clicked = new File(currentDirString + FILE_SEPARATOR + selectedFile);

		try {
			Uri selectedFileUri = Uri.parse(clicked.getCanonicalPath());
			Intent resultIntent = new Intent(Intent.ACTION_PICK, selectedFileUri);
			setResult(RESULT_OK, resultIntent);

			finish();

			result = true;
		} catch (IOException e) {
		}
		
		return result;
	}

}

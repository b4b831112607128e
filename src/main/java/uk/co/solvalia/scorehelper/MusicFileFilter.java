/*
 * A FileFilter that always accepts directories, so browsing can descend into them. It accepts a
 * file when its upper-cased name ends with one of the given extensions, or every file when the
 * list is null or empty.
 */
package uk.co.solvalia.scorehelper;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;

class MusicFileFilter implements FileFilter {
	
	private Collection<String> fileExtensions;
	
	public MusicFileFilter(Collection<String> fileExtensions) {
		this.fileExtensions = fileExtensions;
	}

	@Override
	public boolean accept(File pathname) {
		boolean result = false;
		
		if (pathname.isDirectory()) {
			result = true;
		}
		else {
			String filename = pathname.getName().toUpperCase();
			
			result = accept(filename);
		}
		
		return result;
	}

	/**
	 * The name arrives upper-cased, so extensions must be upper case to match: ".MP3" matches
	 * "song.mp3", but ".mp3" matches nothing.
	 */
	protected boolean accept(String upperFilename) {
		boolean result = false;
		
		// If no file extensions have been passed, accept all
		if (fileExtensions != null && fileExtensions.size() != 0) {
				for (String extension : fileExtensions) {
					if (upperFilename.endsWith(extension)) {
						result = true;
						break;
					}
				}
		}
		else {
			result = true;
		}
		
		return result;
	}
	
}

/*
 * A FileFilter that accepts only directories, so a listing yields subfolders alone.
 */
package uk.co.solvalia.scorehelper;

import java.io.File;
import java.io.FileFilter;

class DirectoryFileFilter implements FileFilter {
	
	public DirectoryFileFilter() {
		super();
	}

	@Override
	public boolean accept(File pathname) {
		return pathname.isDirectory();
	}

}

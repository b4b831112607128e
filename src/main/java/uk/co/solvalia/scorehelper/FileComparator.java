/*
 * Orders files with directories before plain files, and within each group by name through
 * case-sensitive String.compareTo, so "B" sorts before "a".
 */
package uk.co.solvalia.scorehelper;

import java.io.File;
import java.util.Comparator;

class FileComparator implements Comparator<File> {

	@Override
	public int compare(File leftFile, File rightFile) {
		int result = 0;
		
		if (leftFile.isDirectory() && !rightFile.isDirectory()) {
			result = -1;
		}
		else if (!leftFile.isDirectory() && rightFile.isDirectory()) {
			result = 1;
		}
		else {
			result = leftFile.getName().compareTo(rightFile.getName());
		}
		
		return result;
	}

}

/*
 * Holds a track's filename and display title. Converting it to a string gives the title.
 */
package uk.co.solvalia.scorehelper;

public class BaseTrackInfo {
	private String filename;
	private String title;
	
	public BaseTrackInfo(String filename, String title) {
		this.filename = filename;
		this.title = title;
	}

	public String getFilename() {
		return filename;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public int hashCode() {
		return filename.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if ((o != null) && (o instanceof BaseTrackInfo)) {
			BaseTrackInfo other = (BaseTrackInfo)o;
			// Equality and the hash both use only the filename, so two entries for one file with
			// different titles count as equal.
			result = filename.equals(other.filename);
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		return title;
	}
}

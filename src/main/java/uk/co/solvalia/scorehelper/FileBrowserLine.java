package uk.co.solvalia.scorehelper;

/**
 * One line of the file browser: the icon's drawable resource id and the entry's name.
 */
class FileBrowserLine {
	final int icon;
	final String name;
	
	public FileBrowserLine(int icon, String name) {
		this.icon = icon;
		this.name = name;
	}
}

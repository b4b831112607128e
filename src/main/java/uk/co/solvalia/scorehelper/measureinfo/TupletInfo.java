package uk.co.solvalia.scorehelper.measureinfo;

/**
 * One tuplet notation of a note. Type 1 starts the tuplet, 2 stops it and 0 is neither.
 */
public class TupletInfo {
	
	private int number;
	private int type;
	
	public TupletInfo(int number, int type) {
		this.number = number;
		this.type = type;
	}
	
	public int getType() { return type; }
}

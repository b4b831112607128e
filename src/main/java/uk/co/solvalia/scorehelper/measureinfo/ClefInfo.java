/*
 * Holds a clef's number, symbol, sign, staff line and octave change as given at construction, and
 * uses 1 when no clef number is given. Only the number and the symbol have getters; sign and line
 * show up only in toString.
 */
package uk.co.solvalia.scorehelper.measureinfo;

/**
 * Encapsulates the rendering info specified for a clef.
 */
public class ClefInfo {
	
	private int clefNumber;
	private SymbolInfo symbol;
	private int clefOctaveChange;
	private String sign;
	private Integer line;
	
	public ClefInfo(Integer clefNumber, SymbolInfo symbol, String sign, Integer line, 
			int clefOctaveChange) {
		if (clefNumber == null) {
			this.clefNumber = 1;
		} else {
			this.clefNumber = clefNumber.intValue();
		}
		this.symbol = symbol;
		this.sign = sign;
		this.line = line;
		this.clefOctaveChange = clefOctaveChange;
	}
	
	public int getClefNumber() { return clefNumber; }
	
	public SymbolInfo getSymbol() { return symbol; }
	
	public String toString() {
		return "CI ClefNumber["+clefNumber+"] sign["+sign+"] line["+line+"].";
	}
}

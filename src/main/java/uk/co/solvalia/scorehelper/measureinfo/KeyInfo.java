/*
 * Holds a key signature's fifths count, its optional cancel count, its mode and its staff. The
 * second constructor builds a transposed copy by shifting both counts by the same amount.
 */
package uk.co.solvalia.scorehelper.measureinfo;

/**
 * Encapsulates the rendering items specified for a key signature.
 */
public class KeyInfo {
	
	private Integer staffNum;
	private Integer cancelFifths;
	private int fifths;
	private String mode;
	
	public KeyInfo(Integer staffNum, Integer cancelFifths, int fifths, String mode) {
		this.staffNum = staffNum;
		this.cancelFifths = cancelFifths;
		this.fifths = fifths;
		this.mode = mode;
	}
	
	/**
	 * Creates a new KeyInfo instance for transposing
	 */
	public KeyInfo(KeyInfo keyInfo, int sharpsToAdd) {
		this.staffNum = keyInfo.getStaffNum();
		// A null cancel count stays null. Otherwise both counts shift with no bounds check, so
		// fifths 6 with sharpsToAdd 3 gives 9, and fifths 2 with -3 gives -1.
		if (keyInfo.cancelFifths != null) {
			this.cancelFifths = keyInfo.getCancelFifths() + sharpsToAdd;
		}
		this.fifths = keyInfo.getFifths() + sharpsToAdd;
		this.mode = keyInfo.getMode();
	}
	
	public Integer getCancelFifths() {  return cancelFifths; }
	
	public int getFifths() {  return fifths; }
	
	public String getMode() {  return mode; }
	
	public Integer getStaffNum() { return staffNum; }
	
	public String toString() {
		return "KI StaffNumber["+staffNum+"] cancelFifths["+cancelFifths+"] " +
				"fifths["+fifths+"] mode["+mode+"].";
	}
}

package uk.co.solvalia.scorehelper.measureinfo;

public class OrnamentInfo  {
	/**
	 * Types start at 1, so 0 is not a type.
	 */
	public static final int DELAYED_INVERTED_TURN = 1;
	public static final int DELAYED_TURN = 2;
	public static final int INVERTED_MORDENT = 3;
	public static final int INVERTED_TURN = 4;
	public static final int MORDENT = 5;
	public static final int SHAKE = 6;
	public static final int TRILL_MARK = 7;
	public static final int TURN = 8;
	public static final int VERTICAL_TURN = 9;
	
	private int ornamentType;
	/**
	 * These stay null until set, meaning there is no accidental above or below.
	 */
	private Integer accidentalAbove = null;
	private Integer accidentalBelow = null;
	
	/**
	 * Constructor: Sets the ornament type only.
	 * @param ornamentType
	 */
	public OrnamentInfo(int ornamentType) {
		this.ornamentType = ornamentType;
	}
	
	/**
	 * Constructor: Sets the type, the above accidental and the below accidental.
	 * @param ornamentType
	 * @param accidentalAbove
	 * @param accidentalBelow
	 */
	public OrnamentInfo(int ornamentType, Integer accidentalAbove, Integer accidentalBelow) {
		this.ornamentType = ornamentType;
		this.accidentalAbove = accidentalAbove;
		this.accidentalBelow = accidentalBelow;
	}
	
	public int getOrnamentType() {
		return ornamentType;
	}
	
	public Integer getAccidentalAbove() {
		return accidentalAbove;
	}

	public Integer getAccidentalBelow() {
		return accidentalBelow;
	}
	
	/**
	 * Method: Test the placement of the accidental and store the parsed accidental above or below.
	 * 
	 * @param accidental String representation of the accidental type.
	 * @param placement String representation of the above or below position.
	 */
	public void setAccidental(String accidental, String placement) {
		// A null placement counts as above. Any value other than "above", not only "below", stores
		// the accidental below.
		if ((null==placement) || ("above".equals(placement))) {
			accidentalAbove = parseAccidental(accidental);
		} else {
			accidentalBelow = parseAccidental(accidental);
		}
	}
	
	/**
	 * This maps accidental names to the NoteInfo accidental constants. An unrecognised or null
	 * name gives -100, which matches none of them, so that value is stored instead of null.
	 */
	protected static int parseAccidental(String accidental) {
		int accidentalInt = -100;
		if ("sharp".equals(accidental)) {
			accidentalInt = NoteInfo.SHARP;
		} else if ("flat".equals(accidental)) {
			accidentalInt = NoteInfo.FLAT;
		} else if ("natural".equals(accidental)) {
			accidentalInt = NoteInfo.NATURAL;
		} else if ("double-sharp".equals(accidental)) {
			accidentalInt = NoteInfo.DOUBLE_SHARP;
		} else if ("flat-flat".equals(accidental)) {
			accidentalInt = NoteInfo.DOUBLE_FLAT;
		}
		
		return accidentalInt;
	}
	
}

/*
 * Holds one parsed note or rest taken from a DOM node. It stores the pitch (step, octave, alter
 * and the displayed accidental), the rhythm (duration, type, dots and tuplet ratio), the stem,
 * notehead, beam and tuplet layout data, ties, articulations, ornaments and grace or cue flags.
 * The full constructor is the main entry point, and the enharmonic copy constructor reuses it with
 * a new pitch, then copies the positions worked out at layout time. getLine turns the pitch into a
 * vertical staff position for a given clef and octave shift, optionally converting to concert
 * pitch through TransposeHelper first. Equality and hashing look only at pitch, and all rests
 * count as equal to each other.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import android.graphics.Color;
import android.util.Log;

import java.util.List;
import java.util.Map;

public class NoteInfo extends NodeInfo {
	public static final String LOG_TAG = "ScoreHelper";
	
	/**
	 * Accidentals are signed counts of sharps or flats, from -2 (double flat) to +2 (double
	 * sharp); toShortString maps exactly these five values to text.
	 */
	public static final int NATURAL = 0;
	public static final int SHARP = +1;
	public static final int FLAT = -1;
	public static final int DOUBLE_SHARP = +2;
	public static final int DOUBLE_FLAT = -2;

	/**
	 * Note type codes: longa and breve are positive, semibreve is 0, and shorter values are the
	 * negative of their divisor, from MINIM -2 down to HEMI_DEMI_SEMI_QUAVER -64.
	 */
	public static final int LONGA = +2;
	public static final int BREVE = +1;
	public static final int SEMI_BREVE = 0;
	public static final int MINIM = -2;
	public static final int CROTCHET = -4;
	public static final int QUAVER = -8;
	public static final int SEMI_QUAVER = -16;
	public static final int DEMI_SEMI_QUAVER = -32;
	public static final int HEMI_DEMI_SEMI_QUAVER = -64;
	
	/**
	 * Notehead shape codes stored in the notehead field; no method here branches on them.
	 */
	public static final int NOTEHEAD_STANDARD = 0;
	public static final int NOTEHEAD_X = 1;
	public static final int NOTEHEAD_TRIANGLE = 2;
	public static final int NOTEHEAD_DIAMOND = 3;
	public static final int NOTEHEAD_SLASH = 4;
	public static final int NOTEHEAD_SQUARE = 5;
	public static final int NOTEHEAD_CROSS = 6;
	public static final int NOTEHEAD_CIRCLE_X = 7;
	public static final int NOTEHEAD_INVERTED_TRIANGLE = 8;
	public static final int NOTEHEAD_SLASHED = 9;
	public static final int NOTEHEAD_BACK_SLASHED = 10;
	public static final int NOTEHEAD_CIRCLE_DOT = 11;
	public static final int NOTEHEAD_LEFT_TRIANGLE = 12;
	public static final int NOTEHEAD_RECTANGLE = 13;

	/**
	 * Stem direction codes; STEM_DOUBLE sits outside the -1..+1 up/down range.
	 */
	public static final int STEM_DOWN = -1;
	public static final int STEM_UP = +1;
	public static final int NO_STEM = 0;
	public static final int STEM_DOUBLE = 2;
	
	// Bow position enums
	public static final int BOW_DOWN = -1;
	public static final int BOW_NONE = 0;
	public static final int BOW_UP = 1;

	/**
	 * getStepLine places each of the seven steps half a line apart, so one octave spans 7 × 0.5 =
	 * 3.5 lines.
	 */
	public static final float STAFF_LINES_PER_OCTAVE = 3.5f;
	
	// Template fields
	private int partNum;
	private int measureNum;
	private String step;
	private int octave;
	private float alter;
	private int duration;
	private String instrumentID;
	private int voiceNum;
	private int type;
	
	/**
	 * Boxed so they can hold null; the copy constructor passes them on unchanged, null included.
	 */
	private Integer actualNotes;
	private Integer normalNotes;
	
	private int stem;
	private int notehead;
	private boolean chord;
	private int dots;
	private boolean rest = false;
	private boolean unpitched = false; // For percussion parts.
	/**
	 * Boxed so null is possible; with null, toShortString adds no accidental text and
	 * getConcertPitchAccidental may return null.
	 */
	private Integer accidental;
	private boolean tieStart;
	private boolean tieContinue;
	private boolean tieStop;

	private boolean staccato = false;
	private boolean tenuto = false;
	private boolean accent = false;
	private boolean staccatissimo = false;
	private boolean breathMark = false;
	private boolean strongAccent = false;
	private boolean fermata = false;
	private int arpeggiated;
	private int bowMark = BOW_NONE;
	private boolean graceNote = false;
	private boolean slashedGraceNote = false;
	private boolean cueNote = false;
	
	/**
	 * No constructor sets colour, so every new instance starts black, including an enharmonic copy
	 * of a recoloured note.
	 */
	private int colour = Color.BLACK;
	
	private List<OrnamentInfo> ornaments;
	private Map<Integer, Integer> beamMap;
	private Map<Integer, TupletInfo> tupletMap;
	private int staffNum;
	/**
	 * Not a constructor argument; the copy constructor copies it explicitly after construction.
	 */
	private int stemEndY;	// Runtime field: set once the stem end y has been calculated.
	
	public NoteInfo(org.w3c.dom.Node node, int partNum, int staffNum, int voice,
			int measureNum, boolean isUnpitched, String step,
			int octave, float alter, Integer accidental, int duration,
			String instrument, int type, Integer actualNotes,
			Integer normalNotes, int stem, int notehead, boolean isChord,
			boolean isRest, int dots, Map<Integer, Integer> beamMap,
			Map<Integer, TupletInfo> tupletMap, boolean tieStart, boolean tieContinue,
			boolean tieStop, boolean isStaccato, boolean isTenuto, boolean isAccent,
			boolean isStaccatissimo, boolean isBreathMark, boolean isStrongAccent,
			List<OrnamentInfo> ornaments, boolean isFermata, int arpeggiated,
			int bowPosition, boolean isGraceNote, boolean isSlashedGraceNote, boolean isCueNote) {
		super(node);
		
		this.partNum = partNum;
		this.step = step;
		this.octave = octave;
		this.alter = alter;
		this.duration = duration;
		instrumentID = instrument;
		this.voiceNum = voice;
		this.measureNum = measureNum;
		this.unpitched = isUnpitched;
		this.type = type;
		this.actualNotes = actualNotes;
		this.normalNotes = normalNotes;
		
		this.stem = stem;
		this.notehead = notehead;
		this.staffNum = staffNum;
		
		chord = isChord;
		rest = isRest;
		this.dots = dots;
		this.accidental = accidental;
		this.beamMap = beamMap;
		this.tupletMap = tupletMap;
		this.tieStart = tieStart;
		this.tieContinue = tieContinue;
		this.tieStop = tieStop;
		
		staccato = isStaccato;
		tenuto = isTenuto;
		accent = isAccent;
		staccatissimo = isStaccatissimo;
		breathMark = isBreathMark;
		strongAccent = isStrongAccent;
		this.ornaments = ornaments;
		fermata = isFermata;
		this.arpeggiated = arpeggiated;
		// Stored under the name bowMark and expected to be one of the BOW_ constants; BOW_NONE is
		// only a field default, because this constructor always overwrites it.
		this.bowMark = bowPosition;
		graceNote = isGraceNote;
		slashedGraceNote = isSlashedGraceNote;
		cueNote = isCueNote;
	}

	/**
	 * Constructor: Minimal NoteInfo holding only the pitch fields.
	 * 
	 * @param node
	 * @param step
	 * @param octave
	 * @param alter
	 * @param accidental
	 */
	public NoteInfo(org.w3c.dom.Node node, String step, int octave, float alter, Integer accidental) {
		// Every field not listed keeps its Java or field default: part, staff and voice 0, rest
		// false, null maps and ornaments, bowMark BOW_NONE and colour black.
		super(node);

		this.step = step;
		this.octave = octave;
		this.alter = alter;
		this.accidental = accidental;
	}
	
	/**
	 * Constructor: Enharmonic shallow copy constructor.
	 * 
	 * @param origNote This is the note that the new NoteInfo object is to start as a copy of. 
	 * @param step
	 * @param octave
	 * @param alter
	 * @param accidental
	 */	
	public NoteInfo(NoteInfo origNote, String step, int octave, float alter, Integer accidental) {
		// The beam map, tuplet map and ornament list are passed by reference, so the copy and the
		// original share them and a change made through either one shows in both.
		this(origNote.getNode(), origNote.getPartNum(), origNote.getStaffNum(), origNote.getVoiceNum(), origNote.getMeasureNum(),
				origNote.isUnpitched(), step, octave, alter, accidental, origNote.getDuration(), origNote.getInstrumentID(),
				origNote.getType(), origNote.getActualNotes(), origNote.getNormalNotes(), origNote.getStem(), origNote.getNotehead(), origNote.isChord(),
				origNote.isRest(), origNote.getDots(), origNote.getBeamMap(), origNote.getTupletMap(),
				origNote.isTieStart(), origNote.isTieContinue(), origNote.isTieStop(),
				origNote.isStaccato(), origNote.isTenuto(), origNote.isAccent(), origNote.isStaccatissimo(), origNote.isBreathMark(),
				origNote.isStrongAccent(), origNote.getOrnaments(), origNote.isFermata(), origNote.getArpeggiated(), origNote.getBowMark(),
				origNote.isGraceNote(), origNote.isSlashedGraceNote(), origNote.isCueNote());
		
		// Runtime fields
		this.setX(origNote.getX());
		// Together with setX above, this copies the layout-time values that the delegated
		// constructor cannot take, so the copy keeps the original's drawn position and tick.
		this.setY(origNote.getY());
		this.setStemEndY(origNote.getStemEndY());
		this.setMeasureTick(origNote.getMeasureTick());
	}
	
	public int getPartNum() {
		return partNum;
	}

	public int getMeasureNum() {
		return measureNum;
	}	
	
	public boolean isUnpitched() {
		return unpitched;
	}
	
	public String getStep() {
		return step;
	}

	public int getOctave() {
		return octave;
	}

	public float getAlter() {
		return alter;
	}
	
	public int getDuration() {
		return duration;
	}

	public String getInstrumentID() {
		return instrumentID;
	}
	
	public int getVoiceNum() {
		return voiceNum;
	}

	public int getType() {
		return type;
	}

	public Integer getActualNotes() {
		return actualNotes;
	}

	public Integer getNormalNotes() {
		return normalNotes;
	}

	public int getStem() {
		return stem;
	}
	
	public int getNotehead() {
		return notehead;
	}

	public int getStaffNum() {
		return staffNum;
	}
	
	public boolean isChord() {
		return chord;
	}
	
	public boolean isRest() {
		return rest;
	}
	
	public int getDots() {
		return dots;
	}
	
	public Integer getAccidental() {
		return accidental;
	}

	/**
	 * Converts only when concertPitch is true and transposeInfo is non-null; in every other case
	 * the notated accidental is returned as is, and it may be null.
	 */
	public Integer getConcertPitchAccidental(TransposeInfo transposeInfo, boolean concertPitch) {
		Integer concertPitchAccidental;
		if (concertPitch && (transposeInfo != null)) {
			NoteInfo concertPitchNote = TransposeHelper.getConcertPitchNote(this, transposeInfo);
			concertPitchAccidental = concertPitchNote.getAccidental();
		} else {
			concertPitchAccidental = accidental;
		}
	
		return concertPitchAccidental;
	}

	public Map<Integer, Integer> getBeamMap() {
		return beamMap;
	}

	public Map<Integer, TupletInfo> getTupletMap() {
		return tupletMap;
	}

	public int getStemEndY() {
		return stemEndY;
	}

	public void setStemEndY(int stemEndY) {
		this.stemEndY = stemEndY;
	}

	public boolean isTieStart() {
		return tieStart;
	}

	public boolean isTieContinue() {
		return tieContinue;
	}

	public boolean isTieStop() {
		return tieStop;
	}

	public boolean isStaccato() {
		return staccato;
	}

	public boolean isTenuto() {
		return tenuto;
	}

	public boolean isAccent() {
		return accent;
	}

	public boolean isStaccatissimo() {
		return staccatissimo;
	}

	public boolean isBreathMark() {
		return breathMark;
	}

	public boolean isStrongAccent() {
		return strongAccent;
	}

	public List<OrnamentInfo> getOrnaments() {
		return ornaments;
	}

	public boolean isFermata() {
		return fermata;
	}
	
	public int getArpeggiated() {
		return arpeggiated;
	}
	
	/**
	 * 
	 * @return Returns <code>true</code> if any of the note <b>articulation</b> attributes are set.
	 */
	public boolean isArticulated() {
		// Fermata, ornaments, bow marks and arpeggiation do not count towards this result.
		return (staccato || tenuto || accent || staccatissimo || breathMark || strongAccent);
	}

	public int getBowMark() {
		return bowMark;
	}
	
	public boolean isGraceNote() {
		return graceNote;
	}

	public boolean isSlashedGraceNote() {
		return slashedGraceNote;
	}
	
	public boolean isCueNote() {
		return cueNote;
	}
	
	public int getColour() {
		return colour;
	}
	
	public void setColour(int colour) {
		this.colour = colour;
	}
	
	/**
	 * Returns the staff line position of the note, measured in lines from C4,
	 * shifted for the clef and any octave shift.
	 * 
	 * @param clefType
	 * @param octaveShift
	 * @param transposeInfo
	 * @param concertPitch Selection switch to return concert pitch or notated pitch coordinates.
	 * @return
	 */
	public float getLine(int clefType, Integer octaveShift, TransposeInfo transposeInfo, boolean concertPitch) {
		// Calculate the line relative to C4
		float line;
		// The concert pitch note from TransposeHelper supplies both octave and step, so the line
		// reflects the sounding pitch rather than the written one.
		if (concertPitch && (transposeInfo != null)) {
			NoteInfo concertPitchNote = TransposeHelper.getConcertPitchNote(this, transposeInfo);
			
			line = (concertPitchNote.getOctave() - 4) * STAFF_LINES_PER_OCTAVE + getStepLine(concertPitchNote.getStep());
		} else {
			// Example: E5 gives (5 - 4) × 3.5 + 1 = 4.5. In the default clef case E4 gives 1 and
			// F5 gives 5.
			line = (octave - 4) * STAFF_LINES_PER_OCTAVE + getStepLine(step);
		}

		// Shift to correct clef
		switch (clefType) {
		case SymbolInfo.TREBLE8VA_OCTAVE_TOP_CLEF:
			line -= STAFF_LINES_PER_OCTAVE;
			break;
		case SymbolInfo.ALTO_CLEF:
			line += 3f;
			break;
		case SymbolInfo.TENOR_CLEF:
			line += 4f;
			break;
		case SymbolInfo.BASS_CLEF:
			line += 6f;
			break;
		case SymbolInfo.TREBLE8VB_OCTAVE_BOTTOM_CLEF:
			line += STAFF_LINES_PER_OCTAVE;
			break;
		case SymbolInfo.BASS8VA_OCTAVE_TOP_CLEF:
			line = line + 6f - STAFF_LINES_PER_OCTAVE;
			break;
		case SymbolInfo.BASS8VB_OCTAVE_BOTTOM_CLEF:
			line = line + 6f + STAFF_LINES_PER_OCTAVE;
			break;
		default:
			break;
		}

		// Shift for any octave changes
		if (null != octaveShift) {
			switch (octaveShift) {
			case DirectionInfo.OCTAVE_SHIFT_15MA:
				line -= 2f * STAFF_LINES_PER_OCTAVE;
				break;
			case DirectionInfo.OCTAVE_SHIFT_8VA:
				line -= STAFF_LINES_PER_OCTAVE;
				break;
			case DirectionInfo.OCTAVE_SHIFT_8VB:
				line += STAFF_LINES_PER_OCTAVE;
				break;
			case DirectionInfo.OCTAVE_SHIFT_15MB:
				line += 2f * STAFF_LINES_PER_OCTAVE;
				break;
			default:
				break;
			}
		}

		return line;
	}

	/**
	 * Steps are matched case-sensitively against upper-case letters. A null or unknown step logs
	 * an error and returns 0, which places it exactly like C.
	 */
	private float getStepLine(String step) {
		float stepLine = 0f;

		if ("A".equals(step)) {
			stepLine = 2.5f;
		} else if ("B".equals(step)) {
			stepLine = 3f;
		} else if ("C".equals(step)) {
			stepLine = 0f;
		} else if ("D".equals(step)) {
			stepLine = 0.5f;
		} else if ("E".equals(step)) {
			stepLine = 1f;
		} else if ("F".equals(step)) {
			stepLine = 1.5f;
		} else if ("G".equals(step)) {
			stepLine = 2f;
		} else {
			Log.e(LOG_TAG, "NoteInfo.getStepLine() : No line for step["
					+ step + "].");
		}

		return stepLine;
	}

	/**
	 * Uses the same three fields that equals compares, so equal notes always hash alike; the
	 * accidental is ignored, so two notes that differ only in displayed accidental are equal.
	 */
	@Override
	public int hashCode() {
		// All rests are equal, so they share one hash code.
		if (rest) {
			return 0;
		}
		// Example: C4 with alter 1.0 builds "4_C_1.0", because the float alter is appended with
		// its decimal part.
		StringBuilder sb = new StringBuilder(10);

		sb.append(octave);
		sb.append("_");
		sb.append(step);
		sb.append("_");
		sb.append(alter);

		return sb.toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (null != obj) {
			if (obj instanceof NoteInfo) {
				NoteInfo otherNote = (NoteInfo) obj;

				// Two rests are always equal whatever their pitch fields, and a rest never equals
				// a non-rest, which matches hashCode returning 0 for every rest.
				if (otherNote.isRest() && this.rest) {
					result = true;
				} else if (otherNote.isRest() && !this.rest) {
					result = false;
				} else if (!otherNote.isRest() && this.rest) {
					result = false;
				} else {
					// Alter is compared with float ==, so 1.0 and 1.0f match, but values that
					// differ only in low-order bits do not.
					result = ((otherNote.getOctave() == this.octave)
							&& otherNote.getStep().equals(step) && (otherNote
							.getAlter() == alter));
				}
			}
		}

		return result;
	}

	@Override
	public void printInfo() {
		Log.d(LOG_TAG, this.toString());
	}
	
	@Override
	public String toString() {
		// Covers only identification, pitch, duration and chord fields; alter, type, ties and
		// articulations are left out.
		StringBuffer sb = new StringBuffer(200);

		// Template fields
		sb.append("PartNum[");
		sb.append(partNum);
		sb.append("]");
		sb.append(" staffNum[");
		sb.append(staffNum);
		sb.append("]");
		sb.append(" voice[");
		sb.append(voiceNum);
		sb.append("]");
		sb.append(" tick[");
		sb.append(this.getMeasureTick());
		sb.append("]");
		sb.append(" isRest[");
		sb.append(rest);
		sb.append("]");
		
		sb.append(" step[");
		sb.append(step);
		sb.append("]");
		sb.append(" octave[");
		sb.append(octave);
		sb.append("]");
		sb.append(" accidental[");
		sb.append(accidental);
		sb.append("]");

		sb.append(" duration[");
		sb.append(duration);
		sb.append("]");

		sb.append(" dots[");
		sb.append(dots);
		sb.append("]");

		sb.append(" isChord[");
		sb.append(chord);
		sb.append("]");

		return sb.toString();
	}
	
	/**
	 * Returns a string representation of the note.
	 * 
	 * @return Note string.
	 */
	public String toShortString() {
		// Produces step, octave, accidental text, then ":" and alter. Example: F4 with accidental
		// SHARP and alter 1.0 gives "F4#:1.0".
		StringBuffer sb = new StringBuffer(200);

		sb.append(step);
		sb.append(octave);
		if (null != accidental) {
			// Values outside the five known constants, such as the -100 that
			// OrnamentInfo.parseAccidental returns for unknown text, match no case and add
			// nothing.
			switch (accidental) {
			case(NATURAL):
				sb.append('n');
				break;
			case(FLAT):
				sb.append('b');
				break;
			case(SHARP):
				sb.append('#');
				break;
			case(DOUBLE_FLAT):
				sb.append("bb");
				break;
			case(DOUBLE_SHARP):
				sb.append("##");
				break;
			}
		}
		sb.append(":");
		sb.append(alter);

		return sb.toString();
	}	
}

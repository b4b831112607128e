package uk.co.solvalia.scorehelper.measureinfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The notes of one chord: a note and the chord notes that follow it. What a chord shares (stem,
 * type, duration, part, staff, voice, beams, tuplets, rest, grace and cue) is read from its first
 * note. Articulations, fermatas, accidentals, ornaments, bow marks and arpeggios count when any
 * note has them. The chord must hold at least one note before any of these is asked.
 */
public class ChordInfo implements Iterable<NoteInfo> {
	
	/**
	 * Steps in order up the octave, so each index is a step's height within it.
	 */
	private static final String STEPS = "CDEFGAB";
	
	private List<NoteInfo> notes = new ArrayList<NoteInfo>();
	
	/**
	 * 0 for the only voice on a staff, 1 for the first of several and 2 for the others. Rests are
	 * moved up for 1 and down for 2.
	 */
	private int voiceFlag = 0;
	/**
	 * 0 for a main chord. Grace chords are numbered from 1 in order.
	 */
	private int graceNoteOrder = 0;
	
	public void add(NoteInfo note) {
		notes.add(note);
	}
	
	public NoteInfo get(int index) {
		return notes.get(index);
	}
	
	public int size() {
		return notes.size();
	}
	
	@Override
	public Iterator<NoteInfo> iterator() {
		return notes.iterator();
	}
	
	/**
	 * The note highest on the staff: by octave and step, then by alter.
	 */
	public NoteInfo getHighestNote() {
		NoteInfo highest = notes.get(0);
		for (int i = 1; i < notes.size(); i++) {
			if (compareHeight(notes.get(i), highest) > 0) {
				highest = notes.get(i);
			}
		}
		return highest;
	}
	
	/**
	 * The note lowest on the staff: by octave and step, then by alter.
	 */
	public NoteInfo getLowestNote() {
		NoteInfo lowest = notes.get(0);
		for (int i = 1; i < notes.size(); i++) {
			if (compareHeight(notes.get(i), lowest) < 0) {
				lowest = notes.get(i);
			}
		}
		return lowest;
	}
	
	private static int compareHeight(NoteInfo note1, NoteInfo note2) {
		int height1 = note1.getOctave() * STEPS.length() + STEPS.indexOf(note1.getStep());
		int height2 = note2.getOctave() * STEPS.length() + STEPS.indexOf(note2.getStep());
		return (height1 != height2) ? (height1 - height2) : Float.compare(note1.getAlter(), note2.getAlter());
	}
	
	public int getStem() { return notes.get(0).getStem(); }
	
	public int getType() { return notes.get(0).getType(); }
	
	public int getDuration() { return notes.get(0).getDuration(); }
	
	public int getPartNum() { return notes.get(0).getPartNum(); }
	
	public int getStaffNum() { return notes.get(0).getStaffNum(); }
	
	public int getVoiceNum() { return notes.get(0).getVoiceNum(); }
	
	public int getX() { return notes.get(0).getX(); }
	
	public int getMeasureTick() { return notes.get(0).getMeasureTick(); }
	
	public int getVoiceFlag() { return voiceFlag; }
	
	public void setVoiceFlag(int voiceFlag) { this.voiceFlag = voiceFlag; }
	
	public int getGraceNoteOrder() { return graceNoteOrder; }
	
	public void setGraceNoteOrder(int graceNoteOrder) { this.graceNoteOrder = graceNoteOrder; }
	
	public Map<Integer, Integer> getBeamMap() { return notes.get(0).getBeamMap(); }
	
	public Map<Integer, TupletInfo> getTupletMap() { return notes.get(0).getTupletMap(); }
	
	public boolean isRest() { return notes.get(0).isRest(); }
	
	public boolean isGraceNote() { return notes.get(0).isGraceNote(); }
	
	public boolean isSlashedGraceNote() { return notes.get(0).isSlashedGraceNote(); }
	
	public boolean isCueNote() { return notes.get(0).isCueNote(); }
	
	/**
	 * The ornaments of all the notes, in note order.
	 */
	public List<OrnamentInfo> getOrnaments() {
		List<OrnamentInfo> ornaments = new ArrayList<OrnamentInfo>();
		for (NoteInfo note : notes) {
			if (note.getOrnaments() != null) {
				ornaments.addAll(note.getOrnaments());
			}
		}
		return ornaments;
	}
	
	/**
	 * The first bow mark that a note gives, or NoteInfo.BOW_NONE.
	 */
	public int getBowMark() {
		for (NoteInfo note : notes) {
			if (note.getBowMark() != NoteInfo.BOW_NONE) {
				return note.getBowMark();
			}
		}
		return NoteInfo.BOW_NONE;
	}
	
	/**
	 * The first arpeggio direction that a note gives (1 up, -1 down), or 0.
	 */
	public int getArpeggiated() {
		for (NoteInfo note : notes) {
			if (note.getArpeggiated() != 0) {
				return note.getArpeggiated();
			}
		}
		return 0;
	}
	
	/**
	 * True if any note has an accidental.
	 */
	public boolean isAccidental() {
		for (NoteInfo note : notes) {
			if (note.getAccidental() != null) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isArticulated() {
		for (NoteInfo note : notes) {
			if (note.isArticulated()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isAccent() {
		for (NoteInfo note : notes) {
			if (note.isAccent()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isStrongAccent() {
		for (NoteInfo note : notes) {
			if (note.isStrongAccent()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isStaccato() {
		for (NoteInfo note : notes) {
			if (note.isStaccato()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isStaccatissimo() {
		for (NoteInfo note : notes) {
			if (note.isStaccatissimo()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isTenuto() {
		for (NoteInfo note : notes) {
			if (note.isTenuto()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isFermata() {
		for (NoteInfo note : notes) {
			if (note.isFermata()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isBreathMark() {
		for (NoteInfo note : notes) {
			if (note.isBreathMark()) {
				return true;
			}
		}
		return false;
	}
}

package uk.co.solvalia.scorehelper.measureinfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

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
	public boolean isAccidental() { return anyNote(note -> note.getAccidental() != null); }
	
	public boolean isArticulated() { return anyNote(NoteInfo::isArticulated); }
	
	public boolean isAccent() { return anyNote(NoteInfo::isAccent); }
	
	public boolean isStrongAccent() { return anyNote(NoteInfo::isStrongAccent); }
	
	public boolean isStaccato() { return anyNote(NoteInfo::isStaccato); }
	
	public boolean isStaccatissimo() { return anyNote(NoteInfo::isStaccatissimo); }
	
	public boolean isTenuto() { return anyNote(NoteInfo::isTenuto); }
	
	public boolean isFermata() { return anyNote(NoteInfo::isFermata); }
	
	public boolean isBreathMark() { return anyNote(NoteInfo::isBreathMark); }
	
	private boolean anyNote(Predicate<NoteInfo> test) {
		for (NoteInfo note : notes) {
			if (test.test(note)) {
				return true;
			}
		}
		return false;
	}
}

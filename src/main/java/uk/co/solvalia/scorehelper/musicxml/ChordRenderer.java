package uk.co.solvalia.scorehelper.musicxml;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.solvalia.scorehelper.font.SmuflCharMap;
import uk.co.solvalia.scorehelper.measureinfo.ChordInfo;
import uk.co.solvalia.scorehelper.measureinfo.ClefInfo;
import uk.co.solvalia.scorehelper.measureinfo.NoteInfo;
import uk.co.solvalia.scorehelper.measureinfo.TransposeInfo;
import uk.co.solvalia.scorehelper.symbols.SymbolRenderer;

/**
 * Class to hold data and assist rendering of a chord (one or more notes happening at the same time).
 * 
 * Data relating to beams of notes are stored in a map within the renderer. Beams must be drawn after 
 * collecting all relevant data (X and Y coordinates of notes, stem directions, and number of beams) 
 * has completed.
 *
 */
public class ChordRenderer {

	/** Log tag for this class. */
	public static final String LOG_TAG = "ScoreHelper";
	public static final int MAX_BEAMS = 8;
	/**
	 * Maps each beam key (beam, part, staff, voice) to the chords collected so far. It persists
	 * across drawChord calls, so a beam group can span measures. Chords must reach this renderer
	 * in score order within each phase.
	 */
	private Map<String,List<ChordInfo>> beamMap = new HashMap<String,List<ChordInfo>>();
	/**
	 * Maps each tie key (part, staff, voice, pitch) to the note where the open tie starts. It
	 * persists across calls, so ties can cross measures and lines.
	 */
	private Map<String, NoteInfo> tieMap = new HashMap<String, NoteInfo>();
 
	public ChordRenderer() {
	}
	
	/**
	 * Single method to draw all phases of drawing a chord. Each phase should run for all parts before the next 
	 * phase is run.
	 * 
	 * @param canvas
	 * @param x X pos of the head.
	 * @param y Y pos of the staff line for this phase.
	 * @param sr
	 * @param firstMeasureInLine
	 * @param lastMeasureInLine
	 * @param currentClefs List per part of the ClefInfo of each staff.
	 * @param chord
	 * @param clefType What kind of clef currently in use?
	 * @param octaveShift
	 * @param transpositions
	 * @param concertPitch
	 * @param charMap
	 * @param phase 1 = measure widths, 2 = store stem ends and beam data, 3 = draw.
	 * @param paint 
	 * @return Max width of the notes in the chord (scaled by the grace note multiplier).
	 */
	public int drawChord(Canvas canvas, int x, int y, 
			SymbolRenderer sr, boolean firstMeasureInLine, boolean lastMeasureInLine, List<List<ClefInfo>> currentClefs, ChordInfo chord, 
			int clefType, Integer octaveShift, List<TransposeInfo> transpositions, boolean concertPitch, 
			SmuflCharMap charMap, int phase, Paint paint) {
		
		int maxNoteWidth = 0;
		int stemLength = 42; // 3.5 spaces
		boolean stemUp = (chord.getStem()==1);
		// Canvas Y grows downwards, so an up stem (stem 1) ends at a smaller Y. 42 units is 3.5
		// spaces.
		float stemDirection = stemUp? -stemLength: stemLength;
		boolean singleMeasure = (chord.getVoiceFlag()==0); 
				
		// Get the top Y pos offset of current part and staff.
		int partY = SymbolRenderer.getUnscaledYOffset(currentClefs, chord.getPartNum(), chord.getStaffNum()-1);
		
		int arpeggiatedFlag = chord.getArpeggiated();
		if (phase == MusicXMLRenderer.DRAW_PHASE && arpeggiatedFlag != 0) {
			String arpeggioSymbol = arpeggiatedFlag==1? charMap.getUnicode("arpeggiatoUp"):
			                                            charMap.getUnicode("arpeggiatoDown");
			// The arpeggio sits 18 units left of the notehead. It moves a further 18 units left
			// when the chord has an accidental.
			int arpeggiatoX = (int) (x - 18.0);
			int arpeggiatoY = (int) (sr.getUnscaledHeight(arpeggioSymbol, paint)/2 + 24.0f);
			if (chord.isAccidental()) { 
				// Move arpeggio to the left to make room for the accidental
				float offset = 6.0f + 12.0f;
				arpeggiatoX = (int) (arpeggiatoX - offset);
			}
			sr.drawSymbol(canvas, arpeggiatoX, y + partY + arpeggiatoY, arpeggioSymbol, paint);
		}

		// Grace and cue notes are drawn, and measured, at three quarters of the normal size.
		float noteSizeMultiplier = (chord.isGraceNote() || chord.isCueNote())? 
				  0.75f: 1.0f;
		for (NoteInfo note : chord) {
			NoteInfo adjNote = note;
			float noteLine = adjNote.getLine(clefType, octaveShift, transpositions.get(adjNote.getPartNum()), 
					concertPitch);
			if (note.getType()==NoteInfo.QUAVER) {
				Log.d(LOG_TAG, "ChordRenderer.drawChord() : Phase[" + phase + "] Note[" + adjNote.getStep() + adjNote.getOctave() + 
						"] clefType[" + clefType + "] octaveShift[" + octaveShift + "] noteLine[" + noteLine + "].");
			}
			// Starting point is top of staff = 5 lines. Include partY to add any parts appearing higher up the page.
			int noteY = (int) (partY + (12.0f * (5.0f - noteLine)));
			adjNote.setX(x);
			adjNote.setY(y + noteY);
			int noteWidth = 0;

			String symbolUnicode = getNoteheadUnicode(note, charMap);

			switch (adjNote.getType()) {
			case -2: // Half
			case -4: // Quarter
				if (phase == MusicXMLRenderer.LAYOUT_PHASE) {
					// Save stem data for use later in drawStem();
					adjNote.setStemEndY((int) (y + noteY + stemDirection));
				} else if (phase == MusicXMLRenderer.DRAW_PHASE) {
					drawStem(canvas, sr, chord, charMap, noteSizeMultiplier, paint);
				}
				break;
			case 0: // Whole
				if (phase == MusicXMLRenderer.LAYOUT_PHASE) {
					// Save stem data for use later in drawStem();
					adjNote.setStemEndY((int) (y + noteY + stemDirection));
				}
				break;
			case 1: // Breve
				if (phase == MusicXMLRenderer.LAYOUT_PHASE) {
					// Save stem data for use later in drawStem();
					adjNote.setStemEndY((int) (y + noteY + stemDirection));
				}
				break;
			// This is a provisional stem end. For beamed groups, setStemEndYs overwrites it when
			// the group's End chord is processed.
			default: // Eighth or shorter, save stem length.
				if (phase == MusicXMLRenderer.LAYOUT_PHASE) {
					// Save stem data for use later in drawBeam();
					adjNote.setStemEndY((int) (y + noteY + stemDirection));
					Log.d(LOG_TAG, "ChordRederer.drawChord() : Note[" + adjNote.toShortString() + "] y[" +
							adjNote.getY() + "] stemEndY[" + adjNote.getStemEndY() + "].");
				} 
				break;
			} // End of switch(note.getType());

			// Phases 1 and 2 measure the same widths, so drawChord returns a consistent value
			// whichever phase runs.
			if (phase == MusicXMLRenderer.MEASUREMENT_PHASE) {
				// Get X pos correct before drawing anything
				noteWidth += sr.getUnscaledWidth(symbolUnicode, paint) * noteSizeMultiplier;
			} else if (phase == MusicXMLRenderer.LAYOUT_PHASE) {
				noteWidth += sr.getUnscaledWidth(symbolUnicode, paint) * noteSizeMultiplier;
			} else if (phase == MusicXMLRenderer.DRAW_PHASE) {
				// Draw all note content except beams
				sr.drawLegerLines(canvas, x, y + partY, noteLine, 
						sr.getUnscaledWidth(symbolUnicode, paint), paint);
				if (adjNote.getAccidental()!=null) {
					Integer concertPitchAccidental = adjNote.getConcertPitchAccidental(
							transpositions.get(adjNote.getPartNum()), concertPitch);
					String accidentalSymbol = getAccidentalUnicode(concertPitchAccidental, charMap, paint);
					int accidentalWidth = 
							(int) (sr.getUnscaledWidth(accidentalSymbol, paint) * noteSizeMultiplier);
					sr.drawSymbol(canvas, (int) (x - accidentalWidth - 6f), y + noteY, accidentalSymbol, 
							noteSizeMultiplier, paint);
				}
				// Paint is shared with everything drawn afterwards, so the colour is reset to
				// black even if drawing throws.
				try {
					if (note.getColour()!=Color.BLACK)
						paint.setColor(note.getColour());
					noteWidth += sr.drawSymbol(canvas, x, y + noteY, symbolUnicode, noteSizeMultiplier, paint);
				} finally {
					paint.setColor(Color.BLACK);
				}
	
				sr.drawAugmentationDots(canvas, x + noteWidth,  y + noteY, charMap.getUnicode("augmentationDot"), 
						adjNote.getDots(), (noteLine == (int) noteLine), paint);
			}
			maxNoteWidth = Math.max(maxNoteWidth, noteWidth);
		} // End of for (... : chord);

		
		// Types are negative note values, so −8 or lower covers eighths and shorter, the only
		// notes with beams or flags.
		if (phase == MusicXMLRenderer.LAYOUT_PHASE && chord.getType()<=NoteInfo.QUAVER ) {
			processBeam(y, sr, chord);
		}
		if (phase == MusicXMLRenderer.DRAW_PHASE && chord.getType()<=NoteInfo.QUAVER ) {
			drawBeamsAndHooks(canvas, sr, chord, charMap, noteSizeMultiplier, paint);
		}
		
		// Ties, articulations and ornaments.
		if (phase == MusicXMLRenderer.DRAW_PHASE) {
			processAndDrawTie(canvas, sr, firstMeasureInLine, lastMeasureInLine, chord, charMap, paint);
			// Ornaments are positioned from the value the articulations return, so articulations
			// must be drawn first.
			int ornamentsStart = sr.drawArticulations(canvas, x, y + partY, sr, 
					chord, stemUp, singleMeasure, clefType, transpositions.get(chord.getPartNum()), 
					concertPitch, charMap, phase, paint);
			sr.drawOrnaments(canvas, x, y + partY, ornamentsStart, sr, chord, stemUp, 
					singleMeasure, charMap, phase, paint);
		}
		
		return maxNoteWidth;
	} // End of method drawChord();

	private String getNoteheadUnicode(NoteInfo note, SmuflCharMap charMap) {
		String symbolUnicode;
		
		// Unpitched notes choose their head by notehead code and ignore duration. Any unlisted
		// code falls back to a normal black head.
		if (note.isUnpitched()) {
			// Unpitched percussion
			switch (note.getNotehead()) {
			case 3: // Diamond
				symbolUnicode = charMap.getUnicode("noteheadDiamondBlack");
				break;
			case 13: // Rectangle
				symbolUnicode = charMap.getUnicode("noteheadRectangularClusterBlackBottom");
				break;
			case 5: // Square
				symbolUnicode = charMap.getUnicode("noteheadSquareBlack");
				break;
			case 1: // X
				symbolUnicode = charMap.getUnicode("noteheadXBlack");
				break;
			case 7: // Circle X
				symbolUnicode = charMap.getUnicode("noteheadCircleX");
				break;
			case 6: // Plus
				symbolUnicode = charMap.getUnicode("noteheadPlusBlack");
				break;
			case 2: // Triangle up
				symbolUnicode = charMap.getUnicode("noteheadTriangleUpBlack");
				break;
			case 8: // Triangle down
				symbolUnicode = charMap.getUnicode("noteheadTriangleDownBlack");
				break;
			case 9: // Slashed
				symbolUnicode = charMap.getUnicode("noteheadSlashedBlack1");
				break;	
			case 10: // Back slashed
				symbolUnicode = charMap.getUnicode("noteheadSlashedBlack2");
				break;
			case 12: // Left-right
				symbolUnicode = charMap.getUnicode("noteheadTriangleRightBlack");
				break;
			case 4: // Slash with vertical ends
				symbolUnicode = charMap.getUnicode("noteheadSlashVerticalEnds");
				break;
			case 11: // Circle with dot
				symbolUnicode = charMap.getUnicode("noteheadRoundWhiteWithDot");
				break;
			default: // Normal
				symbolUnicode = charMap.getUnicode("noteheadBlack");
				break;
			}
		} else {
		// Normal, non percussion
			switch (note.getType()) {
			case -4 : // Quarter
			case -8 : // Eighth
			case -16 : // 16th
			case -32 : // 32nd
			case -64 : // 64th
				symbolUnicode = charMap.getUnicode("noteheadBlack");
				break;
			case -2 : // Half
				symbolUnicode = charMap.getUnicode("noteheadHalf");
				break;
			case 1 : // Breve (double whole note)
				symbolUnicode = charMap.getUnicode("noteheadDoubleWhole");
				break;
			case 0 : // Whole
				symbolUnicode = charMap.getUnicode("noteheadWhole");
				break;
			default: // Default to a black notehead
				symbolUnicode = charMap.getUnicode("noteheadBlack");
				break;
			}
		}
		return symbolUnicode;
	}

	/**
	 * Get Unicode accidental string.
	 * 
	 * @param accidental
	 * @param charMap
	 * @param paint
	 * @return String or null.
	 */
	private String getAccidentalUnicode(Integer accidental, SmuflCharMap charMap, Paint paint) {
		String accidentalSymbol = null;
		// Returns null for a null accidental and for any value outside −2..2.
		if (accidental != null) {
			switch (accidental) {
			case 0:
				accidentalSymbol = charMap.getUnicode("accidentalNatural");
				break;
			case 1:
				accidentalSymbol = charMap.getUnicode("accidentalSharp");
				break;
			case -2:
				accidentalSymbol = charMap.getUnicode("accidentalDoubleFlat");
				break;
			case 2:
				accidentalSymbol = charMap.getUnicode("accidentalDoubleSharp");
				break;
			case -1:
				accidentalSymbol = charMap.getUnicode("accidentalFlat");
				break;
			default: break;
			}
		}
		return accidentalSymbol;
	}

	/**
	 * Store beam data and set beamed stem ends Y pos. Uses only beam 1 data because that determines the rest.
	 * 
	 * @param staffTopY
	 * @param sr
	 * @param chord
	 */
	protected void processBeam(int staffTopY, SymbolRenderer sr, ChordInfo chord) {
		Map<Integer,Integer> chordBeams = chord.getBeamMap();
		// A chord with no beam entries is unbeamed, and gets its stem and flag in phase 3.
		if (chordBeams == null || chordBeams.keySet().size()==0) {
			// Unbeamed chord, its stem and flag are drawn in phase 3.
			int stemLength = 42; // 3.5 spaces
			int stemTop = staffTopY-stemLength;
			for (NoteInfo note : chord) {
			}
		} else {
			int beamNum = 1;
			Integer chordBeamType = chordBeams.get(beamNum);
			if (chordBeamType != null) {
				String key = getBeamMapKey(beamNum, chord);
				List<ChordInfo> beamList = beamMap.get(key);
				if (beamList == null) {
					beamList = new ArrayList<ChordInfo>();
					beamMap.put(key, beamList);
				}
				// Only beam 1 is tracked in phase 2, because its ends fix every stem in the group.
				// A Start clears the list left over from any earlier group under the same key. The
				// End chord triggers stem calculation for the whole group.
				switch (chordBeamType) {
				case 1: // Start
					beamList.clear();
					beamList.add(chord);
					break;
				case 2: // Continue
					beamList.add(chord);
					break;
				case 3: // End
					beamList.add(chord);
					// 1st beam determines stem length of the rest.
					setStemEndYs(sr, beamList);
					break;
				case 4: // Forward hook
				case 5: // Back hook
					break;
				default: break;
				}
			}
		}
	}

	/**
	 * Draw beams joining notes shorter than a quarter note: 1 beam for 8th, 2 for 16th and so on, plus hooks and 
	 * beamed stems. Stem end Y positions were stored in each NoteInfo in phase 2.
	 * 
	 * @param canvas
	 * @param sr
	 * @param chord
	 * @param charMap
	 * @param noteSizeMultiplier
	 * @param paint
	 */
	protected void drawBeamsAndHooks(Canvas canvas, SymbolRenderer sr, ChordInfo chord, SmuflCharMap charMap, 
			float noteSizeMultiplier, Paint paint){
		Map<Integer,Integer> chordBeams = chord.getBeamMap();
		// An unbeamed eighth or shorter gets a plain stem and flag here instead of beams.
		if (chordBeams == null || chordBeams.keySet().size()==0) {
			// Fallback draws a single stem and flag with no beams.
			drawStem(canvas, sr, chord, charMap, noteSizeMultiplier, paint);
		} else {
			// Beams must be numbered contiguously from 1, because the first missing number ends
			// the loop. Each beam number keeps its own list, so a 16th beam can start and end
			// inside a longer 8th beam.
			for (int beamNum=1; beamNum<=MAX_BEAMS; beamNum++){
				Integer chordBeamType = chordBeams.get(beamNum);
				if (chordBeamType == null) {
					break;
				}
				String key = getBeamMapKey(beamNum, chord);
				List<ChordInfo> beamList = beamMap.get(key);
				if (beamList == null) {
					beamList = new ArrayList<ChordInfo>();
					beamMap.put(key, beamList);
				}
				switch (chordBeamType) {
				case 1: // Start
					beamList.clear();
					beamList.add(chord);
					break;
				case 2: // Continue
					beamList.add(chord);
					break;
				case 3: // End
				{
					beamList.add(chord);
					float bottomSlope = drawBeam(canvas, sr, beamNum, beamList, noteSizeMultiplier, paint);
					// Hooks and stems belong to the whole group, so they are drawn once, when beam
					// 1 ends and every chord is known. The slope passed on comes from beam 1.
					if (beamNum == 1) {
						drawHooks( canvas,  sr, beamList, bottomSlope, paint);
						drawBeamedStems(canvas, sr, beamList, noteSizeMultiplier, paint);
					}
					break;
				}
				case 4: // Forward hook
				case 5: // Back hook
					break;
				default: break;
				}
			}		
		}				
	}
	
	private void processAndDrawTie(Canvas canvas, SymbolRenderer sr, boolean firstMeasureInLine,
			boolean lastMeasureInLine, ChordInfo chord, SmuflCharMap charMap, Paint paint) {
		for (NoteInfo note : chord) {
			String key = getTieMapKey(note);
			// A continue note both ends the tie stored under its key and starts the next one. So
			// the drawing here must come before the remove and put below, or the note would be
			// tied to itself. A stop with no stored start draws nothing.
			if (note.isTieContinue() || note.isTieStop()) {
				Log.d(LOG_TAG, "ChordRenderer.processAndDrawTie() : Continue or stop.");
				NoteInfo start = tieMap.get(key);
				NoteInfo stop = note;
				if (start != null && stop != null) {
					// A tie whose notes are in different measures, with the stop in the first
					// measure of a line, crosses a line break. It is drawn as two halves: one
					// trailing off after the start note and one leading into the stop note.
					if (firstMeasureInLine && start.getMeasureNum()!=stop.getMeasureNum()) {
						drawTie(canvas, sr, start, null, charMap, paint);
						drawTie(canvas, sr, null, stop, charMap, paint);
					} else {
						drawTie(canvas, sr, start, stop, charMap, paint);
					}
				}
			}
			if (note.isTieStop()) {
				tieMap.remove(key);
			}
			if (note.isTieContinue()) {
				Log.d(LOG_TAG, "ChordRenderer.processAndDrawTie() : Continue.");
				tieMap.put(key, note);
			} 
			if (note.isTieStart()) {
				Log.d(LOG_TAG, "ChordRenderer.processAndDrawTie() : Start.");
				tieMap.put(key, note);
			}
		}
	}

	/**
	 * Draw a standard tie, or the start or end part of a tie broken across lines.
	 * 
	 * @param canvas
	 * @param sr
	 * @param start Tie start note, or null to draw only the end part of the tie.
	 * @param stop Tie stop note, or null to draw only the start part of the tie.
	 * @param charMap
	 * @param paint
	 */
	private void drawTie(Canvas canvas, SymbolRenderer sr, NoteInfo start, NoteInfo stop, SmuflCharMap charMap, Paint paint) {
		final float TYPICAL_TIE_WIDTH = 18.25f;
		Log.d(LOG_TAG, "ChordRenderer.drawTie() : UnscaledStaffLineSpacing[12.0].");
		boolean above = true;
		// A tie is drawn above the notes unless either end note has an up stem (stem 1), in which
		// case it goes below.
		if ((start != null && start.getStem()==1 ) || (stop != null && stop.getStem()==1 )) {
			above = false;
		}
		float startX, endX;
		int y;
		if (start == null) {
			Log.d(LOG_TAG, "ChordRenderer.drawTie() : FirstMeasureInLine[" + "].");
			startX = stop.getX() - TYPICAL_TIE_WIDTH;
			y = stop.getY();
		} else {
			startX = start.getX() + sr.getRenderingNoteWidth();
			y = start.getY();
		}
		if (stop == null) {
			Log.d(LOG_TAG, "ChordRenderer.drawTie() : LastMeasureInLine[" + "].");
			// The x pos is only an 'estimate' because the next note is in the next line. 
			endX = start.getX() + sr.getRenderingNoteWidth() + TYPICAL_TIE_WIDTH;
		} else {
			endX = stop.getX();
		}
		int yFactor = 1;
		if (above) {
			// Moves the tie one staff space (12 units) off the notehead, on the side where it is
			// drawn.
			y -= 12.0f;
			yFactor = -1;
		} else {
			y += 12.0f;
		}
		Path path = new Path();
		float scaleX = 1;
		// Only a full tie is stretched to the gap between its notes. For example, startX 110 and
		// endX 146.5 give scaleX 2. A half tie keeps the typical width.
		if (start != null && stop != null) {
			scaleX = (endX - startX) / TYPICAL_TIE_WIDTH;
		} 
		// Tie outline, TYPICAL_TIE_WIDTH units wide, stretched to the tie length and flipped for ties above.
		path.moveTo(TYPICAL_TIE_WIDTH * scaleX, 0 * yFactor);
		path.cubicTo(16.65625f * scaleX, 4.75f * yFactor, 12.75f * scaleX, 7.15625f * yFactor, 8.90625f * scaleX, 7.15625f * yFactor);
		path.cubicTo(5.15625f * scaleX, 7.15625f * yFactor, 1.453125f * scaleX, 4.8125f * yFactor, 0 * scaleX, 0 * yFactor);
		path.lineTo(0.203125f * scaleX, 0 * yFactor);
		path.cubicTo(1.703125f * scaleX, 3.0625f * yFactor, 5.296875f * scaleX, 4.609375f * yFactor, 8.953125f * scaleX, 4.609375f * yFactor);
		path.cubicTo(12.59375f * scaleX, 4.609375f * yFactor, 16.296875f * scaleX, 3.0625f * yFactor, 18.046875f * scaleX, 0 * yFactor);
		path.close();
		sr.drawPath(canvas, (int) startX, y, path, paint);
	}	

	/**
	 * Calculate as if a single note on each end of the beam set, but store corrected data in all of the chords.
	 * 
	 * @param sr
	 * @param beamList
	 */
	protected void setStemEndYs(SymbolRenderer sr, List<ChordInfo> beamList) {

		ChordInfo firstChord = beamList.get(0);
		ChordInfo lastChord = beamList.get(beamList.size()-1);
		float firstChordX = firstChord.getX();
		float beam1XLength = lastChord.getX() - firstChordX;
		boolean stemUp = (firstChord.getStem()==1);
		float firstStemEndY, lastStemEndY;
		if (stemUp) {
			firstStemEndY = firstChord.getHighestNote().getY()-42;
			lastStemEndY  = lastChord.getHighestNote().getY()-42;
		} else {
			firstStemEndY = firstChord.getLowestNote().getY()+42;
			lastStemEndY  = lastChord.getLowestNote().getY()+42;
		}
		Log.d(LOG_TAG, "ChordRenderer.setStemEndYs() : StemUp[" + stemUp + "] FirstStemEndY[" + firstStemEndY + "] lastStemEndY[" + lastStemEndY + "].");
		float beam1Slope = (lastStemEndY - firstStemEndY) / beam1XLength;
		for (ChordInfo chord : beamList) {
			// Stems are placed on a straight line from the first chord's stem end to the last
			// chord's. For example, ends at (100, 60) and (200, 80) give a slope of 0.2, so a
			// chord at x 150 gets a stem end at 70. Every note in a chord gets the same stem end,
			// which is why drawHook and drawBeamedStems can read it from note 0.
			float stemEndY = firstStemEndY + (chord.getX() - firstChordX) * beam1Slope;
			for (NoteInfo note : chord) {
				Log.d(LOG_TAG, "ChordRenderer.setStemEndYs() 1 : Note[" + note.getStep() + note.getOctave() + "] y[" + note.getY() + "] stemEndY[" + (int) stemEndY + "].");
				note.setStemEndY((int) stemEndY);
			}
		}
		
		// Correct stem length for minimum stem length.
		int minStemLength = Integer.MAX_VALUE;
		float stemLengthAdjustment = 0;
		for (ChordInfo chord : beamList) {
			if (stemUp) {
				NoteInfo highestNote = chord.getHighestNote();
				int stemLength = highestNote.getY()-highestNote.getStemEndY();
				minStemLength = Math.min(minStemLength, stemLength);
			} else {
				NoteInfo lowestNote = chord.getLowestNote();
				int stemLength = lowestNote.getStemEndY() - lowestNote.getY();
				minStemLength = Math.min(minStemLength, stemLength);
			}
		}
		// The sloped line can leave a middle stem too short, so all stems in the group are
		// lengthened by the same amount to give at least 36 units (3 spaces). This keeps the beam
		// slope unchanged. For example, a shortest stem of 30 moves every stem end 6 units further
		// from the notes.
		if (minStemLength<36.0f) {
			stemLengthAdjustment = (int) (36.0f - minStemLength);
		}
		
		// Starts at 1 (breve) so that Math.min finds the most negative type, which is the shortest
		// note in the group. Only 32nds and 64ths lengthen stems, by the depth of 2 or 3 beams.
		// Shorter types get no extra length.
		int shortestNoteType = 1;
		for (ChordInfo chord : beamList) {
			int noteType = chord.getType();
			shortestNoteType = Math.min(shortestNoteType, noteType);
		}
		// Lengthen stems for extra beams.
		float beamedStemLengthAdjustment = 0;
		switch (shortestNoteType) {
        case -32 : // 32nd
            beamedStemLengthAdjustment = getBeamBottomOffset(sr, 2);
            break;
        case -64 : // 64th
            beamedStemLengthAdjustment = getBeamBottomOffset(sr, 3);
            break;
        default: break;
		}
		if (stemLengthAdjustment != 0 || beamedStemLengthAdjustment != 0) {
			for (ChordInfo chord : beamList) {
				for (NoteInfo note : chord) {
					if (stemUp) {
						Log.d(LOG_TAG, "ChordRenderer.setStemEndYs() : StemUp Note[" + note.getStep() + note.getOctave() + "] y[" + note.getY() + 
								"] stemEndY[" + note.getStemEndY() + "] adj[" + stemLengthAdjustment + "] beamsAdj[" + beamedStemLengthAdjustment + "].");
						note.setStemEndY((int) (note.getStemEndY() - stemLengthAdjustment - beamedStemLengthAdjustment));
					} else {
						Log.d(LOG_TAG, "ChordRenderer.setStemEndYs() : StemDown Note[" + note.getStep() + note.getOctave() + "] y[" + note.getY() + 
								"] stemEndY[" + note.getStemEndY() + "] adj[" + stemLengthAdjustment + "] beamsAdj[" + beamedStemLengthAdjustment + "].");
						note.setStemEndY((int) (note.getStemEndY() + stemLengthAdjustment + beamedStemLengthAdjustment));
					}
				}
			}
		}
	}
	
	
	/**
	 * Draw a beam.
	 * 
	 * If stem is up, the beam starts at the stem X, which is one noteWidth to the right of the notehead pos.
	 * 
	 * @param beamList
	 * @return Gradient of beam.
	 */
	protected float drawBeam(Canvas canvas, SymbolRenderer sr, int beamNumber, List<ChordInfo> beamList, float noteSizeMultiplier, Paint paint) {
		// Get first and last notes and their X pos
		boolean stemUp = (beamList.get(0).getStem()==1);
		NoteInfo startNote = getBeamNote(beamList.get(0), stemUp);
		NoteInfo endNote = getBeamNote(beamList.get(beamList.size()-1), stemUp);
		float noteWidth = sr.getRenderingNoteWidth() * noteSizeMultiplier;
		float drawBeamAtX1 = startNote.getX();
		float drawBeamAtX2 = endNote.getX();
		float drawBeamAtY1Top = startNote.getStemEndY();
		float drawBeamAtY2Top = endNote.getStemEndY();
		float drawBeamAtY1Bottom = startNote.getStemEndY();
		float drawBeamAtY2Bottom = endNote.getStemEndY();
		// Up-stem beams start one notehead width right of the head, at the stem. Each further beam
		// is offset toward the noteheads: +Y for stems up, −Y for stems down. Both edges get the
		// same offset, so the beam keeps the slope of the stem ends.
		if (stemUp) {
			drawBeamAtX1 += noteWidth;
			drawBeamAtX2 += noteWidth;
			int topOffset = getBeamTopOffset(sr,beamNumber);
			drawBeamAtY1Top += topOffset;
			drawBeamAtY2Top += topOffset;
			int bottomOffset = getBeamBottomOffset(sr, beamNumber);
			drawBeamAtY1Bottom += bottomOffset;
			drawBeamAtY2Bottom += bottomOffset;
		} else {
			int topOffset = getBeamTopOffset(sr,beamNumber);
			drawBeamAtY1Top -= topOffset;
			drawBeamAtY2Top -= topOffset;
			int bottomOffset = getBeamBottomOffset(sr, beamNumber);
			drawBeamAtY1Bottom -= bottomOffset;
			drawBeamAtY2Bottom -= bottomOffset;
		}
		Path beamPath = new Path(); 
		beamPath.moveTo(drawBeamAtX1,drawBeamAtY1Top);
		beamPath.lineTo(drawBeamAtX2, drawBeamAtY2Top);
		beamPath.lineTo(drawBeamAtX2, drawBeamAtY2Bottom);
		beamPath.lineTo(drawBeamAtX1, drawBeamAtY1Bottom);
		beamPath.lineTo(drawBeamAtX1, drawBeamAtY1Top);
		beamPath.close();
		sr.drawPath(canvas, 0, 0, beamPath, paint);
		// This is the gradient (dY per unit X) of the beam's top edge. It equals that of the
		// bottom edge, since both are parallel.
		float bottomSlope = (drawBeamAtY2Top-drawBeamAtY1Top) / (drawBeamAtX2-drawBeamAtX1);
		return bottomSlope;
	}

	/**
	 * Draw backward facing and forward facing hooks.
	 *
	 * @param bottomSlope
	 */
	protected void drawHooks(Canvas canvas, SymbolRenderer sr,
			List<ChordInfo> beamList, float bottomSlope, Paint paint) {
        for (ChordInfo beamChord : beamList) {
            Map<Integer,Integer> chordBeams = beamChord.getBeamMap();
            for (int beamNumber=1; beamNumber<MAX_BEAMS; beamNumber++) {
                Integer beamType = chordBeams.get(beamNumber);
                if (beamType == null) {
                    break;
                } else if (beamType == 4 || beamType == 5) {
                	drawHook(canvas, sr, beamNumber, beamChord, bottomSlope, paint);
                }
            }
        }			
	}

	/**
	 * Draw a single hook as a parallelogram following the slope of the beam. Nothing is drawn for beam 1.
	 * 
	 * @param beamNumber
	 * @param beamChord
	 * @param bottomSlope
	 */
	protected void drawHook(Canvas canvas, SymbolRenderer sr, int beamNumber, ChordInfo beamChord, float bottomSlope, Paint paint) {
		// Beam 1 always spans the whole group, so it never needs a hook.
		if (beamNumber!=1) {
			float noteWidth = sr.getRenderingNoteWidth();
			boolean stemUp = (beamChord.getStem()==1);
			float chordStemEndY = beamChord.get(0).getStemEndY();
			// Horizontal length of the hook.
			final float HOOK_LENGTH = 30.0f;
			
			float hookEndX = 0;
			float hookEndTopY = 0;
			float hookEndBottomY = 0;
			// The hook is a parallelogram HOOK_LENGTH wide that follows the beam's slope. A
			// forward hook runs right from the stem. A backward hook ends at the stem, so its left
			// end is shifted by −hookSlopeDeltaY so that its right end meets the stem at the
			// beam's height.
			float hookSlopeDeltaY = HOOK_LENGTH * bottomSlope;
			Path hookPath = new Path(); 
			float beamTopOffset = 0f;
			float beamBottomOffset = 0f;
			// Only types 4 and 5 reach here, because drawHooks filters for them.
			switch (beamChord.getBeamMap().get(beamNumber)) {
			case 4: // Forward hook
				if (stemUp) {
					hookEndX = beamChord.getX() + noteWidth;
					beamTopOffset = getBeamTopOffset(sr,beamNumber);
					hookEndTopY = chordStemEndY + beamTopOffset;
					beamBottomOffset = getBeamBottomOffset(sr,beamNumber);
					hookEndBottomY = chordStemEndY + beamBottomOffset;
					hookEndX += HOOK_LENGTH;
				} else {
					hookEndX = beamChord.getX() + HOOK_LENGTH;
					beamTopOffset = getBeamTopOffset(sr,beamNumber);
					hookEndTopY = chordStemEndY - beamTopOffset;
					beamBottomOffset = getBeamBottomOffset(sr,beamNumber);
					hookEndBottomY = chordStemEndY - beamBottomOffset;
				}
				break;
			case 5: // Backward hook
				if (stemUp) {
					hookEndX = beamChord.getX() + noteWidth;
					beamTopOffset = getBeamTopOffset(sr,beamNumber);
					hookEndTopY = chordStemEndY + beamTopOffset - hookSlopeDeltaY;
					beamBottomOffset = getBeamBottomOffset(sr,beamNumber);
					hookEndBottomY = chordStemEndY + beamBottomOffset - hookSlopeDeltaY;
				} else {
					hookEndX = beamChord.getX();
					beamTopOffset = getBeamTopOffset(sr,beamNumber);
					hookEndTopY = chordStemEndY - beamTopOffset - hookSlopeDeltaY;
					beamBottomOffset = getBeamBottomOffset(sr,beamNumber);
					hookEndBottomY = chordStemEndY - beamBottomOffset - hookSlopeDeltaY;
				}
				break;
			}
			hookPath.moveTo(hookEndX - HOOK_LENGTH,hookEndTopY);
			hookPath.lineTo(hookEndX, hookEndTopY + hookSlopeDeltaY);
			hookPath.lineTo(hookEndX, hookEndBottomY + hookSlopeDeltaY);
			hookPath.lineTo(hookEndX - HOOK_LENGTH, hookEndBottomY);
			hookPath.lineTo(hookEndX - HOOK_LENGTH, hookEndTopY);
			hookPath.close();
			sr.drawPath(canvas, 0, 0, hookPath, paint);
		}
	}


	/**
	 * Draw stems of all non-rest chords in a group of beamed notes, ending at the stem end Y pos stored in phase 2. 
	 * 
	 * @param beamList
	 * @param paint 
	 */
	protected void drawBeamedStems(Canvas canvas, SymbolRenderer sr, List<ChordInfo> beamList,
			float noteSizeMultiplier, Paint paint) {
		boolean stemUp = (beamList.get(0).getStem()==1);
		for (ChordInfo beamChord : beamList) {
			// Rests in a beam group get no stem, but still count for the beam's ends and slope.
			if (beamChord.isRest()) {
				continue;
			}
			// All notes in a chord share one stem end, so reading it from note 0 is enough.
			NoteInfo startNote = beamChord.get(0); // All notes in the chord should have the same beam properties. 
			int noteX = beamChord.getX();
			float noteWidth = sr.getRenderingNoteWidth() * noteSizeMultiplier;
			int noteY;
			if (stemUp) {
				noteX = (int) (noteX + noteWidth);
				noteY = beamChord.getLowestNote().getY();
			} else {
				noteY = beamChord.getHighestNote().getY();
			}
			// Measured from the note farthest from the beam, so the stem spans every note in the
			// chord. It is positive for up stems and negative for down stems.
			int stemLength = noteY - startNote.getStemEndY(); // Includes all the offsets
			sr.drawStem(canvas, noteX, noteY, stemLength, paint);

			if (beamChord.isSlashedGraceNote()) {
				float stemMidPointY = (beamChord.get(0).getStemEndY() + noteY)/2;
				drawSlash(canvas, sr, noteX, (int) stemMidPointY, noteSizeMultiplier, paint);
			}
		}
	}

	/**
	 * Draw a single stem and flag for an unbeamed chord.
	 * 
	 * @param canvas
	 * @param sr
	 * @param chord
	 * @param charMap
	 * @param noteSizeMultiplier
	 * @param paint 
	 */
	protected void drawStem(Canvas canvas, SymbolRenderer sr, ChordInfo chord, SmuflCharMap charMap, 
			float noteSizeMultiplier, Paint paint) {
		NoteInfo bottomNote = chord.getLowestNote();
		NoteInfo topNote = chord.getHighestNote();
		// An unbeamed stem spans the whole chord plus 3.5 spaces past the outermost note. Up stems
		// are on the right of the head, and down stems on the left, at the head's X.
		int stemLength = (int) (bottomNote.getY()-topNote.getY()+42.0f);
		float noteWidth = sr.getRenderingNoteWidth() * noteSizeMultiplier;
		String upFlagSymbol;
		String downFlagSymbol;
		boolean isDotted = (bottomNote.getDots()!=0);
		float stemMidPointY;
		int stemX;
		if (chord.getStem()==1) {
			// Up stem
			float stemEndY = bottomNote.getY() + stemLength;
			stemMidPointY = bottomNote.getY() - stemLength/2;
			stemX = (int) (bottomNote.getX() + noteWidth);
			sr.drawStem(canvas, stemX, bottomNote.getY(), stemLength, paint);
			upFlagSymbol   = getFlagUnicode(chord, isDotted, charMap);
			// The flag starts at the stem's end, 42 units beyond the outermost note.
			sr.drawSymbol(canvas, stemX, (int) (topNote.getY() - 42.0f), 
					upFlagSymbol, noteSizeMultiplier, paint);
		} else {
			// Down stem
			float stemEndY = topNote.getY() - stemLength;
			stemMidPointY = topNote.getY() + stemLength/2;
			stemX = topNote.getX();
			sr.drawStem(canvas, stemX, topNote.getY(), -stemLength, paint);
			downFlagSymbol = getFlagUnicode(chord, isDotted, charMap);
			sr.drawSymbol(canvas, stemX, (int) (bottomNote.getY() + 42.0f), downFlagSymbol, noteSizeMultiplier, paint);
		}
		if (chord.isSlashedGraceNote()) {
			drawSlash(canvas, sr, stemX, (int) stemMidPointY, noteSizeMultiplier, paint);
		}
	}
	
	private void drawSlash(Canvas canvas, SymbolRenderer sr, int stemX, int stemMidPointY, float noteSizeMultiplier, Paint paint) {
		// stemThickness is in staff spaces and is converted to units at 12 per space. It is kept
		// at least 2 so the slash stays visible at small sizes.
		int slashThickness = (int) (sr.getMusicFontMetrics().getEngravingDefaults("stemThickness") * 12.0f);
		// Stops the slash disappearing at small sizes.
		if (slashThickness<2) { slashThickness=2; } 
		// The slash is a diagonal one notehead wide (scaled), centred on the stem.
		float adjustment = sr.getRenderingNoteWidth() * noteSizeMultiplier / 2;

		Path path = new Path();
		path.moveTo(stemX - adjustment, stemMidPointY + adjustment);
		path.lineTo(stemX + adjustment, stemMidPointY - adjustment);
		path.lineTo(stemX + adjustment, stemMidPointY - adjustment + slashThickness);
		path.lineTo(stemX - adjustment, stemMidPointY + adjustment + slashThickness);
		path.lineTo(stemX - adjustment, stemMidPointY + adjustment);
		path.close();
		sr.drawPath(canvas, 0, 0, path, paint);
	}

	/**
	 * Uses the chord's first note, so the chord must not be empty. For example, beam 1 of part 0,
	 * staff 1, voice 1 gives "1_0_1_1".
	 */
	protected String getBeamMapKey(int beamNum, ChordInfo chord) {
		NoteInfo firstNote = chord.get(0);
		return getBeamMapKey(beamNum, firstNote.getPartNum(), firstNote.getStaffNum(), firstNote.getVoiceNum());
	}

	/*
	 * Create a string key for the beam map.
	 */
	protected String getBeamMapKey(int beamNum, int partNum, int staffNum, int voiceNum) {
		StringBuilder sb = new StringBuilder(15);
		sb.append(beamNum);
		sb.append("_");
		sb.append(partNum);
		sb.append("_");
		sb.append(staffNum);
		sb.append("_");
		sb.append(voiceNum);
		return sb.toString();
	}
	
	protected String getTieMapKey(NoteInfo note) {
		return getTieMapKey(note.getPartNum(), note.getStaffNum(), note.getVoiceNum(), note.getOctave(), 
				note.getStep(), note.getAlter());
	}
	
	/**
	 * The key includes octave, step and alter, so a tie only links notes of the same spelled pitch
	 * in the same voice. For example, 0, 1, 1, 4, "C", 0 gives "0_1_1_4_C_0.0".
	 */
	protected String getTieMapKey(int partNum, int staffNum, int voiceNum, int octave, String step, float alter) {
		StringBuilder sb = new StringBuilder(15);
		sb.append(partNum);
		sb.append("_");
		sb.append(staffNum);
		sb.append("_");
		sb.append(voiceNum);
		sb.append("_");
		sb.append(octave);
		sb.append("_");
		sb.append(step);
		sb.append("_");
		sb.append(alter);
		return sb.toString();
	}
	
	/**
	 * Return flag unicode according to passed in params.
	 * 
	 * @param chord Note types up to 64th.
	 * @param isDotted
	 * @return Flag unicode, or an empty string.
	 */
	public static String getFlagUnicode(ChordInfo chord, boolean isDotted, SmuflCharMap charMap) {
		boolean stemUp = (chord.getStem()==1);
		return getFlagUnicode(chord.getType(), stemUp, isDotted, charMap);
	}

	public static String getFlagUnicode(NoteInfo note, boolean isDotted, SmuflCharMap charMap) {
		boolean stemUp = (note.getStem()==1);
		return getFlagUnicode(note.getType(), stemUp, isDotted, charMap);
	}
	
	/**
	 * Returns an empty string for any type other than eighth to 64th. Dots choose the short flag
	 * only for up stems, and down flags are unaffected.
	 */
	public static String getFlagUnicode(int noteType, boolean stemUp, boolean isDotted, SmuflCharMap charMap) {
		String symbolUnicode = "";
		switch (noteType) {
		case NoteInfo.HEMI_DEMI_SEMI_QUAVER: 
			if (stemUp) { 
				symbolUnicode = isDotted? charMap.getUnicode("flag64thUpShort"): 
										  charMap.getUnicode("flag64thUp"); 
			}
			else { 
				symbolUnicode = charMap.getUnicode("flag64thDown"); 
			}
			break;
		case NoteInfo.DEMI_SEMI_QUAVER: 
			if (stemUp) { 
				symbolUnicode = isDotted? charMap.getUnicode("flag32ndUpShort"): 
										  charMap.getUnicode("flag32ndUp"); 
			}
			else { 
				symbolUnicode = charMap.getUnicode("flag32ndDown"); }
			break;
		case NoteInfo.SEMI_QUAVER: 
			if (stemUp) { 
				symbolUnicode = isDotted? charMap.getUnicode("flag16thUpShort"): 
										  charMap.getUnicode("flag16thUp"); 
			}
			else { 
				symbolUnicode = charMap.getUnicode("flag16thDown"); 
			}
			break;
		case NoteInfo.QUAVER:
			if (stemUp) { 
				symbolUnicode = isDotted? charMap.getUnicode("flag8thUpShort"): 
										  charMap.getUnicode("flag8thUp"); 
			}
			else { 
				symbolUnicode = charMap.getUnicode("flag8thDown"); 
			}
			break;
		default: break;
		}
		return symbolUnicode;
	}
	
	/**
	 * Get note at the beamed end of the chord's stem.
	 * @param chord
	 * @return Highest or lowest note in the chord.
	 */
	protected NoteInfo getBeamNote(ChordInfo chord, boolean stemUp) {
		return stemUp? chord.getHighestNote(): chord.getLowestNote();
	}

	/**
	 * Offset from beamed note stem end y pos of this beam's top y pos.
	 * @param beamNumber 1st beam is 1 etc.
	 * @return
	 */
	protected int getBeamTopOffset(SymbolRenderer sr, int beamNumber) {
		float engravingUnscaledThickness = sr.getMusicFontMetrics().getEngravingDefaults("beamThickness") * 12.0f;
		float engravingSpacingMin = sr.getMusicFontMetrics().getEngravingDefaults("beamSpacing") * 12.0f;

		// Beam n's top sits (n−1) beam thicknesses and gaps from the stem end. For example, with
		// beamThickness 0.5 and beamSpacing 0.25 spaces (6 and 3 units), beam 2's top is at 9.
		return (int) ((beamNumber-1)  * (engravingUnscaledThickness+engravingSpacingMin));
	}

	/**
	 * Offset from beamed note stem end y pos of this beam's bottom y pos.
	 * @param beamNumber 1st beam is 1 etc.
	 * @return
	 */
	protected int getBeamBottomOffset(SymbolRenderer sr, int beamNumber) {
		float engravingUnscaledThickness = sr.getMusicFontMetrics().getEngravingDefaults("beamThickness") * 12.0f;
		float engravingSpacingMin = sr.getMusicFontMetrics().getEngravingDefaults("beamSpacing") * 12.0f;

		// Beam n's bottom sits n thicknesses plus (n−1) gaps from the stem end. With the same 6
		// and 3 units, beam 2's bottom is at 15, so the beam is 6 units thick.
		return (int) (beamNumber  * engravingUnscaledThickness + (beamNumber-1) * engravingSpacingMin);
	}

}

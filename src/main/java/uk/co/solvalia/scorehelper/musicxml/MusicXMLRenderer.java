package uk.co.solvalia.scorehelper.musicxml;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import uk.co.solvalia.scorehelper.font.SmuflCharMap;
import uk.co.solvalia.scorehelper.measureinfo.AttributeInfo;
import uk.co.solvalia.scorehelper.measureinfo.BarlineInfo;
import uk.co.solvalia.scorehelper.measureinfo.ChordInfo;
import uk.co.solvalia.scorehelper.measureinfo.ClefInfo;
import uk.co.solvalia.scorehelper.measureinfo.KeyInfo;
import uk.co.solvalia.scorehelper.measureinfo.MeasureInfo;
import uk.co.solvalia.scorehelper.measureinfo.NoteInfo;
import uk.co.solvalia.scorehelper.measureinfo.PartHelper;
import uk.co.solvalia.scorehelper.measureinfo.PartInfo;
import uk.co.solvalia.scorehelper.measureinfo.TimeInfo;
import uk.co.solvalia.scorehelper.measureinfo.TransposeInfo;
import uk.co.solvalia.scorehelper.symbols.SymbolRenderer;
import uk.co.solvalia.scorehelper.util.ChordHelper;

/*
 * Draw the component symbols of a MusicXML file on a canvas
 *
 */
public class MusicXMLRenderer {
	/**
	 * The renderer keeps state between calls: the current clefs, keys, times and volta status
	 * carry from one measure to the next. Measures must therefore be fed in score order, or reset
	 * with resetClefsKeysTimes() before a pass is repeated.
	 */
	public static final String LOG_TAG = "ScoreHelper";
	public static final float GRACE_MULTIPLIER = 0.75f;		// Fixed scaling multiplier for grace notes.
	public static final int MEASUREMENT_PHASE  = 1;		// Measure for width.
	public static final int LAYOUT_PHASE       = 2;		// Calculate positions of notes.
	public static final int DRAW_PHASE         = 3;		// Draw parts on a canvas.
	/**
	 * One static paint is shared by every renderer. Any method that changes its text size restores
	 * it in a finally block, so callers always get it back at the size draw() set.
	 */
	public static final Paint BLACK;					// Black paint for musical symbols that are part of the music.
	static {
		Paint temp = new Paint();
		temp.setStyle(Paint.Style.FILL_AND_STROKE);
		temp.setColor(Color.BLACK);

		BLACK = temp;
	}

	/**
	 * These are static, so the last constructed renderer's typeface applies to all instances. The
	 * character map is built only once, by the first constructor call.
	 */
	private static Typeface musicFont = null;			// Typeface for music symbols
	private static SmuflCharMap charMap = null;			// Character map for musicFont

	private List<List<ClefInfo>> initClefs = null;		// Initial clef for each staff
	private List<List<KeyInfo>> initKeySignatures = null;
	private List<List<TimeInfo>> initTimeSignatures = null;
	private List<TransposeInfo> initTranspositions = null;

	private List<List<ClefInfo>> currentClefs = null;	// Current clef for each staff.
	private List<List<KeyInfo>> currentKeySignatures  = null;
	private List<List<TimeInfo>> currentTimeSignatures = null;
	private boolean inVolta = false;					// Currently processing repeat bracket in a measure.
	private int voltaStartX = 0;						// Start x position of current volta.

	private boolean inWedge = false; 					// Currently processing hairpin in a measure.

	/**
	 * Constructor
	 */
	public MusicXMLRenderer(Resources resources, Typeface musicFont) {
		if (charMap == null)
			charMap = new SmuflCharMap(resources);

		MusicXMLRenderer.musicFont = musicFont;
	}

	/**
	 * Measure the width of the measure.
	 * @param partInfos 			The current parts.
	 * @param measureNum 			The measure number.
	 * @param parts 				Parsed XML.
	 * @param firstMeasureInScore Whether this is the very first measure in the score (not just on the line).
	 * @param firstMeasureInLine Whether this is the first measure on the current line.
	 * @param concertPitch Whether to concert pitch.
	 * @return The measure.
	 */
	public MeasureInfo getMeasureInfo(SymbolRenderer sr, List<PartInfo> partInfos, int measureNum, List<PartHelper> parts,
			boolean firstMeasureInScore, boolean firstMeasureInLine, boolean concertPitch) {

		// Initial state is read from the parts only on the first call after construction or
		// clearClefsKeysTimes(). Later measures reuse and update the current copies.
		if (initClefs == null) {
			initClefs = getInitClefs(parts);
			currentClefs = copyClefs(initClefs);
		}

		if (initKeySignatures == null) {
			initKeySignatures = getInitKeySignatures(parts);
			currentKeySignatures = copyKeySignatures(initKeySignatures);
		}

		if (initTimeSignatures == null) {
			initTimeSignatures = getInitTimeSignatures(parts);
			currentTimeSignatures = copyTimeSignatures(initTimeSignatures);
		}

		if (initTranspositions == null)
			initTranspositions = getInitTranspositions(parts);

		// Calculate the width.
		MeasureInfo measure = new MeasureInfo(measureNum, parts);
		// Measurement runs with a null canvas and records the natural width and the total unscaled
		// spacer width on the measure. Layout and draw phases later stretch the spacers to fill
		// the required width.
		draw(null, 0, 0, sr, partInfos, measure, firstMeasureInScore, firstMeasureInLine, false, concertPitch, MEASUREMENT_PHASE);
		Log.d(LOG_TAG, "MusicXMLRenderer.getMeasureInfo() : MeasuredWidth[" + measure.getMeasuredWidth() + "] spacersWidth[" + measure.getSpacersWidth() + "].");
		return measure;
	}

	/**
	 * Clear the initial clefs, keys and times and reset.
	 */
	public void clearClefsKeysTimes() {
		// Nulling the initial lists makes the next getMeasureInfo() call re-read everything from
		// the parts.
		initClefs = null;
		initKeySignatures = null;
		initTimeSignatures = null;

		currentClefs = null;
		currentKeySignatures = null;
		currentTimeSignatures = null;

		initTranspositions = null;
	}

	/**
	 * Reset the keys/times/clefs to the initial measure values.
	 */
	public void resetClefsKeysTimes() {
		// The lists are fresh, so set() on the current lists never alters the initial ones. The
		// ClefInfo, KeyInfo and TimeInfo objects themselves are shared.
		currentClefs = copyClefs(initClefs);
		currentKeySignatures = copyKeySignatures(initKeySignatures);
		currentTimeSignatures = copyTimeSignatures(initTimeSignatures);
	}

	/**
	 * Get the initial clefs for all parts.
	 * @param parts All parts in the score.
	 * @return The initial clefs for the parts.
	 */
	protected List<List<ClefInfo>> getInitClefs(List<PartHelper> parts) {
		List<List<ClefInfo>> results = new ArrayList<>(parts.size());
		boolean foundClefs = false;

		for (PartHelper part : parts) {
			List<ClefInfo> clefs = part.getClefs();

			if (clefs != null && clefs.size() > 0)
				foundClefs = true;

			results.add(clefs);
		}

		// Null here means no part declared any clef, which makes draw() return 0 without drawing.
		if (foundClefs == false)
			results = null;

		return results;
	}

	/**
	 * Get the initial key signatures for all parts.
	 * @param parts All parts in the score.
	 * @return The initial key signatures for the parts.
	 */
	protected List<List<KeyInfo>> getInitKeySignatures(List<PartHelper> parts) {
		List<List<KeyInfo>> results = new ArrayList<>(parts.size());
		int partCounter = 0;
		boolean foundKeys = false;

		for (PartHelper part : parts) {
			List<KeyInfo> keys = part.getInitKeySignatures();

			if (keys != null && keys.size() > 0)
				foundKeys = true;

			results.add(keys);
			partCounter++;
		}

		// A null result still gives an empty, non-null current list, because copyKeySignatures()
		// turns null into an empty list.
		if (foundKeys == false)
			results = null;

		return results;
	}

	/**
	 * Get the initial time signatures for all parts.
	 * @param parts All parts in the score.
	 * @return The initial time signatures for the parts.
	 */
	protected List<List<TimeInfo>> getInitTimeSignatures(List<PartHelper> parts) {
		List<List<TimeInfo>> results = new ArrayList<>(parts.size());
		int partCounter = 0;
		boolean foundTimes = false;

		for (PartHelper part : parts) {
			List<TimeInfo> times = part.getInitTimeSignatures();

			if (times != null && times.size() > 0)
				foundTimes = true;

			results.add(times);
			partCounter++;
		}

		if (foundTimes == false)
			results = null;

		return results;
	}

	/**
	 * Get the initial transposition intervals for all parts.
	 * @param parts All parts in the score.
	 * @return The initial transposition intervals for the parts.
	 */
	protected List<TransposeInfo> getInitTranspositions(List<PartHelper> parts) {
		List<TransposeInfo> results = new ArrayList<>(parts.size());
		int partCounter = 0;

		for (PartHelper part : parts) {
			TransposeInfo transposition = part.getInitTransposition();
			results.add(transposition);
			partCounter++;
		}

		return results;
	}

	/**
	 * Get the initial transposition intervals for all parts.
	 * @return The initial transposition intervals for the parts.
	 */
	public List<TransposeInfo> getInitTranspositions() {
		return initTranspositions;
	}

	/**
	 * Draw all symbols for the measure.
	 * @param canvas Canvas to draw on or null for position calculation only.
	 * @param x x position of measure.
	 * @param y y position of measure.
	 * @param sr Symbol renderer.
	 * @param partInfos The current parts.
	 * @param measure The measure.
	 * @param lastMeasureInLine Current measure is the last on this line.
	 * @param firstMeasureInLine Current measure is the first on this line.
	 * @param concertPitch Draw notes for concert pitch or transposed.
	 * @param phase MEASUREMENT_PHASE, LAYOUT_PHASE or DRAW_PHASE.
	 * @return The updated width of the measure.
	 */
	public int draw(Canvas canvas, int x, int y, SymbolRenderer sr, List<PartInfo> partInfos, MeasureInfo measure,
			boolean firstMeasureInScore, boolean firstMeasureInLine, boolean lastMeasureInLine, boolean concertPitch,
			int phase) {

		Log.d(LOG_TAG, "MusicXMLRenderer.draw() : Phase[" + phase + "]...");
		// Render variables are cleared at the start of every phase, so each phase rebuilds
		// positions from scratch.
		measure.resetRenderVars();

		int relativeX = 0;

		// There's nothing to draw.
		if (currentClefs == null) {
			Log.w(LOG_TAG, "MusicXMLRenderer.draw() : Null currentClefs.");
			return relativeX;
		}

		int measureNum = measure.getMeasureNum();

		// Set black paint to same text size as symbol renderer.
		BLACK.setTypeface(musicFont);
		// The symbol size scales with the renderer, for example 50 × 1.5 = 75 at a scale of 1.5.
		BLACK.setTextSize(50 * sr.getScale());

		// Composite spacing width.
		int spacersWidth = 0;

		List<PartHelper> parts = measure.getParts();
		boolean drawInstrumentName = parts.size() > 1 && (firstMeasureInScore || firstMeasureInLine);
		boolean drawStavesBraces = false;

		for (List<ClefInfo> clefList : currentClefs) {
			if (clefList.size() > 1) {
				if (firstMeasureInScore || firstMeasureInLine)
					drawStavesBraces = true;
				else
					drawStavesBraces = false;
			}
		}

		// Clefs and keys are repeated at the start of every line, but the time signature is drawn
		// here only on the score's first measure. Later time changes come through processAttrs().
		boolean drawClefs = (firstMeasureInScore || firstMeasureInLine);
		boolean drawKeySignature = (firstMeasureInScore || firstMeasureInLine);
		boolean drawTimeSignature = firstMeasureInScore;

		if (drawInstrumentName)
			relativeX += drawInstrumentNames(canvas, x + relativeX, y, sr, partInfos, currentClefs, firstMeasureInScore, phase);

		if (drawStavesBraces) {
			relativeX += drawStavesBraces(canvas, x + relativeX, y, sr, currentClefs, phase);
			relativeX += 6;			// Space between braces and stave lines.
		}

		// Draw the stave lines and barline at start of measure.
		if (firstMeasureInLine && phase == DRAW_PHASE) {
			sr.drawThinBarLine(canvas, x + relativeX, y, getTotalMeasureHeight(currentClefs), BLACK);

			// The measure number sits 24 px above the top staff at size 24. It is shown on every
			// line except the first.
			if (!firstMeasureInScore)
				sr.drawText(canvas, x + relativeX, y - 2 * 12, 2 * 12, "" + measure.getMeasureNum(), BLACK);
		}

		// Get clefs if redrawing entire line.
		if (drawClefs)
			updateCurrentClefs(parts);

		// This is passed the start x and the offset separately, because the staff lines run from x
		// + relativeX to the measure's required width.
		relativeX += drawStavesAndClefs(canvas, x, relativeX, y, sr, measure, drawClefs, phase);

		if (drawKeySignature) {
			updateCurrentKeySignatures(parts);

			// At 12 px per staff space this adds 9 px between the clef and the key.
			relativeX += 0.75f * 12;		// Increase spacing between clef and key.
			relativeX += drawKeySignature(canvas, x + relativeX, y, sr, measure, concertPitch, phase);
		}

		// Loop through all parts for all chords and rests.
		int maxChordWidth = 0;					// Max chord width for all voices.
		int currentGraceNoteOrder = 0;
		int chordGraceNoteOrder = 0;

		// Draw attributes at start of measure.
		relativeX += processAttrs(canvas, x + relativeX, y, sr, parts, 0, firstMeasureInLine, measureNum, initTranspositions,
				concertPitch, phase);

		// Save current x position to handle last volta end when currently in a volta.
		voltaStartX = relativeX;

		// Draw any repeats at start of the bar. Also process volta endings.
		int barWidth = drawRepeats(canvas, x + relativeX, y, firstMeasureInLine, sr,
				parts, currentClefs, measure.getRequiredWidth(), -1, charMap, phase, BLACK);
		relativeX += barWidth;

		relativeX += 36;			// Space after repeat.

		// Process directions at start of measure.
		sr.drawDirections(canvas, x + relativeX, y, firstMeasureInLine, lastMeasureInLine, true, false, parts,
				0, currentClefs, charMap, phase, BLACK);

		// Loop through all chords.
		while (true) {
			// Each pass returns every chord at the lowest remaining tick across all parts. Null
			// ends the loop once all parts are used up.
			List<List<ChordInfo>> chordsList = getNextChords(parts);

			if (chordsList == null || chordsList.size() == 0)
				break;

			List<ChordInfo> chords = ChordHelper.sortChords(chordsList);

			// Get max width for all chords.
			int chordWidth = 0;
			int currentMeasureTick = chords.get(0).getMeasureTick();

			// Draw attrs and directions mid measure.
			if (currentMeasureTick > 0) {
				relativeX += processAttrs(canvas, x + relativeX, y, sr, parts, currentMeasureTick, firstMeasureInLine,
						measureNum, initTranspositions, concertPitch, phase);

				// Process directions mid measures.
				sr.drawDirections(canvas, x + relativeX, y, firstMeasureInLine, lastMeasureInLine, false, true, parts,
						currentMeasureTick, currentClefs, charMap, phase, BLACK);
			}

			boolean first = true;

			// Draw the notes of all chords for all voices.
			for (ChordInfo chord : chords) {
				// A null or empty chord ends this tick's group and keeps the last seen grace
				// order.
				if (chord == null || chord.size() == 0) {
					currentGraceNoteOrder = chordGraceNoteOrder;
					break;
				}

				// Add spacing for grace notes following a non-grace note.
				chordGraceNoteOrder = chord.getGraceNoteOrder();

				// Get the note duration.
				chord.getDuration();

				// Add spacing and reset max chord width if changing from normal to grace notes.
				if (chordGraceNoteOrder != currentGraceNoteOrder) {
					// A change between grace and normal notes within one tick group adds a
					// narrower gap: 60 × 0.75 = 45 px unscaled. The first chord of the group gets
					// no extra gap.
					if (!first) {
						float graceMultiplier = GRACE_MULTIPLIER;

						// During measurement, or when no spacers were recorded, spacing stays
						// unscaled. Otherwise it is stretched by the measure's spacer scale.
						if (phase == MEASUREMENT_PHASE || measure.getSpacersWidth() == 0)
							relativeX += (60 * graceMultiplier);
						else
							relativeX += (60 * graceMultiplier * measure.getSpacersScale());

						spacersWidth += (60 * graceMultiplier);
					}

					first = false;
					currentGraceNoteOrder = chordGraceNoteOrder;
					maxChordWidth = 0;
				}

				if (chord.isRest()) {
					// Get required time signature in case rest is not centred on a semi breve:
					// the rest's staff's current one, else three-four.
					int timeSigNumerator = 3;
					int timeSigDenominator = 4;
					TimeInfo time = getTimeSignature(chord);
					if (time != null && time.getBeats() != null && time.getBeatType() != null) {
						timeSigNumerator = time.getBeats();
						timeSigDenominator = time.getBeatType();
					}
					chordWidth += drawRest(canvas, x + relativeX, y, sr, measure.getRequiredWidth(), timeSigNumerator, timeSigDenominator, chord, phase);
				}
				else
					chordWidth += sr.drawChord(canvas, x + relativeX, y, firstMeasureInLine, lastMeasureInLine, currentClefs,
							chord, getClef(chord), initTranspositions, concertPitch, charMap, phase, BLACK);

				// Draw any tuplet for the chord.
				if (phase == DRAW_PHASE)
					sr.drawTuplet(canvas, maxChordWidth, y, chord, charMap, BLACK);
			}

			// Add the spacing.
			if (phase == MEASUREMENT_PHASE  || measure.getSpacersWidth() == 0)
				relativeX += 60;
			else
				relativeX += 60 * measure.getSpacersScale();

			// The spacer total always accumulates unscaled widths, so the scale can later be
			// derived from it.
			spacersWidth += 60;
			maxChordWidth = Math.max(maxChordWidth, chordWidth);
		}

		// Subtract the spacing.
		if (phase != MEASUREMENT_PHASE && measure.getSpacersWidth() != 0)
			relativeX -= 60 * measure.getSpacersScale();
		else
			relativeX -= 60;

		spacersWidth -= 60;
		// Only the widest chord of the last group adds its own width. Earlier groups are accounted
		// for by the spacing.
		relativeX += maxChordWidth;

		relativeX += 36;			// Space between last note and directions.

		// Position attributes and directions after notes before end barline.
		int endOfMeasureTick = measure.getEndOfMeasureTick();

		relativeX += processAttrs(canvas, x + relativeX, y, sr, parts, endOfMeasureTick, firstMeasureInLine, measureNum,
				initTranspositions, concertPitch, phase);

		// Process directions at end of measure.
		sr.drawDirections(canvas, x + relativeX, y, firstMeasureInLine, lastMeasureInLine, false, false, parts,
				endOfMeasureTick, currentClefs, charMap, phase, BLACK);

		// Right align the repeat symbols.
		barWidth = drawRepeats(canvas, x + measure.getRequiredWidth(), y, firstMeasureInLine, sr,
				parts, currentClefs, measure.getRequiredWidth(), 1, charMap, phase, BLACK);
		relativeX += barWidth;

		if (phase ==  DRAW_PHASE)
			sr.drawBarLines(canvas, x + measure.getRequiredWidth(), y, currentClefs, BLACK);

		// Update measured width and spacers width.
		if (phase ==  MEASUREMENT_PHASE) {
			// Only the measurement phase stores widths. Layout and draw always report the required
			// width.
			measure.setMeasuredWidth(relativeX);
			measure.setSpacersWidth(spacersWidth);
			return relativeX;
		}
		else
			return measure.getRequiredWidth();
	}

	/**
	 * Get the latest clefs.
	 */
	private void updateCurrentClefs(List<PartHelper> parts) {
		int partCount = 0;

		for (PartHelper part : parts) {
			// Only attributes at tick 0 are applied. Clef numbers are 1-based staff indices into
			// the part's clef list.
			List<AttributeInfo> attrs = sortAttrs(part.getNextAttrs(0));

			for (AttributeInfo attr : attrs) {
				List<ClefInfo> clefs = attr.getClefs();

				if (clefs != null && clefs.size() > 0) {
					for (ClefInfo clef : clefs)
						currentClefs.get(partCount).set(clef.getClefNumber() - 1, clef);
				}
			}

			partCount++;
		}
	}

	/**
	 * Get the latest key signatures.
	 */
	private void updateCurrentKeySignatures(List<PartHelper> parts) {
		int partCount = 0;

		for (PartHelper part : parts) {
			// Parts beyond the stored key lists are skipped, not extended.
			if (partCount >= currentKeySignatures.size())
				break;

			List<AttributeInfo> attrs = sortAttrs(part.getNextAttrs(0));

			List<KeyInfo> currentPartKeySigs = currentKeySignatures.get(partCount);
			List<KeyInfo> newMultiStaffKeySigs = new ArrayList<>();

			for (AttributeInfo attr : attrs) {
				List<KeyInfo> keySignatures = attr.getKeySignatures();

				if (keySignatures != null && keySignatures.size() > 0) {
					Log.d(LOG_TAG, "MusicXMLRenderer.updateCurrentKeySignatures() : Key signature change. Part[" + partCount + "].");
					for (KeyInfo newKey : keySignatures) {
						// A key with no staff number applies to the whole part. It is copied onto
						// every staff, keeping each staff's own number, and replaces the part's
						// list after all attributes are read.
						if (newKey.getStaffNum() == null) {
							int staffCount = 0;
							for (KeyInfo oldKey : currentPartKeySigs) {
								Log.d(LOG_TAG, "MusicXMLRenderer.updateCurrentKeySignatures() : Key signature change global. Part[" + partCount +
										"] clef[" + oldKey.getStaffNum() + "] partKeys[" + currentPartKeySigs.size() + "].");

								KeyInfo compositeNewKey = new KeyInfo(oldKey.getStaffNum(), newKey.getCancelFifths(), newKey.getFifths(), newKey.getMode());
								newMultiStaffKeySigs.add(compositeNewKey);
								staffCount++;
							}
						} else {
							Log.d(LOG_TAG, "MusicXMLRenderer.updateCurrentKeySignatures() : Key signature change. Part[" + partCount +
									"] clef[" + newKey.getStaffNum() + "] partKeys[" + currentPartKeySigs.size() + "].");
							ClefInfo info = currentClefs.get(partCount).get(newKey.getStaffNum() - 1);

							// Staff numbers are 1-based, so staff 2 updates index 1.
							currentKeySignatures.get(partCount).set(newKey.getStaffNum() - 1, newKey);
						}
					}
				}
			}

			if (!newMultiStaffKeySigs.isEmpty()) {
				currentPartKeySigs.clear();
				currentPartKeySigs.addAll(newMultiStaffKeySigs);
			}

			partCount++;
		}
	}

	/**
	 * Draw the forward or backward repeat symbol.
	 * @param partClefs Clef for each staff.
	 * @param requiredWidth Required width of the measure.
	 * @param location Draw forward or backward repeat.
	 * @param symbolCharMap Character map of music symbols.
	 * @param phase MEASUREMENT_PHASE, LAYOUT_PHASE or DRAW_PHASE.
	 * @param paint The paint.
	 * @return The width in px.
	 */
	private int drawRepeats(Canvas canvas, int x, int y, boolean firstMeasureInLine,
			SymbolRenderer sr, List<PartHelper> parts, List<List<ClefInfo>> partClefs,
			int requiredWidth, int location, SmuflCharMap symbolCharMap, int phase, Paint paint) {

		// Update volta status. Use first part since volta is not specific to a part.
		List<BarlineInfo> barlines = parts.get(0).getBarlines(location);

		// Only the first part's barlines set the volta status. Location -1 means the start of the
		// measure, and 1 means the end.
		for (BarlineInfo barline : barlines) {
			switch (barline.getEndingType()) {
			case 1:
				inVolta = true;
				break;

			case 2:
				inVolta = false;
				break;
			}
		}

		int width = sr.drawRepeats(canvas, x, y, firstMeasureInLine, voltaStartX, parts, currentClefs, inVolta,
				requiredWidth, location, charMap, phase, paint);

		// Ending type 3 closes the volta only after drawing, so that ending's bracket is still
		// drawn in this measure.
		for (BarlineInfo barline : barlines) {
			if (barline.getEndingType() == 3)
				inVolta = false;
		}

		return width;
	}

	/**
	 * Draw the instrument names at the start of each line.
	 * @param canvas Canvas to draw on or null to calculate the width needed for the part names.
	 * @param x Start x position.
	 * @param y Start y position.
	 * @param firstMeasureInScore True|False for full name or abbreviated.
	 * @param partInfos The parts.
	 * @param phase MEASUREMENT_PHASE, LAYOUT_PHASE or DRAW_PHASE.
	 * @return The width needed to draw all the names in px.
	 */
	private int drawInstrumentNames(Canvas canvas, int x, float y, SymbolRenderer sr, List<PartInfo> partInfos, List<List<ClefInfo>> currentClefs,
			boolean firstMeasureInScore, int phase) {
		int maxWidth = 0;
		int partCounter = 0;
		float textSize = BLACK.getTextSize();

		try {
			// Names use a fixed size of 24. The measured width is then scaled to match the
			// symbols.
			BLACK.setTextSize(24);

			for (PartInfo partInfo : partInfos) {
				String text;

				// The full part name is used on the score's first measure, and the abbreviation on
				// later lines.
				if (firstMeasureInScore)
					text = partInfo.getPartName();
				else
					text = partInfo.getPartAbbreviation();

				maxWidth = Math.max(maxWidth, (int) (sr.getUnscaledWidth(text, BLACK) * sr.getScale()));

				// Vertically centre the instrument name within all staves of the part.
				if (phase == DRAW_PHASE) {
					// Each extra staff in the part adds 126 px to the height below the 48 px first
					// staff. For example, 2 staves give 48 + 126 = 174 px, centred at 87 px below
					// the part's top.
					float subsequentClefIncSpacing = 6.0f * 21;
					float centreY = SymbolRenderer.getUnscaledYOffset(currentClefs, partCounter, 0);
					float partHeight = 48 + (currentClefs.get(partCounter).size() - 1) * subsequentClefIncSpacing;
					centreY += partHeight / 2;
					float stringHeight = sr.getUnscaledHeight(text, BLACK);
					Log.d(LOG_TAG, "MusicXMLRenderer.drawInstrumentNames() : Part[" + partCounter + "] text[" + text + "] partHeight[" + partHeight +
							"] centreY[" + centreY + "] stringHeight[" + stringHeight + "].");

					sr.drawText(canvas, x, (int) (y + centreY + (stringHeight / 2)), 24, text, BLACK);
				}

				partCounter++;
			}
		} finally {
			BLACK.setTextSize(textSize);
		}

		// 36 px of padding separates the names from the braces or staves.
		return maxWidth + 36;
	}

	/**
	 * Get the height of a measure.
	 * @param currentClefs The clefs.
	 * @return The height of the measure.
	 */
	private int getTotalMeasureHeight(List<List<ClefInfo>> currentClefs) {
		// The height runs to the bottom of the last staff of the last part: its y offset plus one
		// 48 px staff. Both lists must be non-empty.
		int numberOfStavesInLastPart = currentClefs.get(currentClefs.size() - 1).size();
		int height = SymbolRenderer.getUnscaledYOffset(currentClefs, currentClefs.size() - 1, numberOfStavesInLastPart - 1) + 48;

		return height;
	}

	/**
	 * Draw braces to link all staves in the same part.
	 * @param canvas Canvas to draw on or null to test for rendering the staves.
	 * @param x x position to start drawing.
	 * @param y y position to start drawing.
	 * @param sr Symbol renderer.
	 * @param currentClefs Clefs for all parts of all staves.
	 * @param phase MEASUREMENT_PHASE, LAYOUT_PHASE or DRAW_PHASE.
	 * @return The width of the braces.
	 */
	private int drawStavesBraces(Canvas canvas, int x, int y, SymbolRenderer sr, List<List<ClefInfo>> currentClefs, int phase) {
		float normalTextSize = BLACK.getTextSize();
		int maxBraceWidth = 0;

		try {
			// The brace glyph is drawn at 3.625 times the current symbol size, so it spans the
			// part's staves.
			float scaleFactor = 3.625f;		// Adjusted for display.
			BLACK.setTextSize(normalTextSize * (scaleFactor));
			int partCount = 0;

			for (List<ClefInfo> clefList : currentClefs) {
				// Only parts with more than one staff get a brace.
				if (clefList.size() > 1) {
					String symbolUnicode = charMap.getUnicode("brace");
					int width;

					if (phase == DRAW_PHASE)
						width = sr.drawSymbol(canvas, x, y + SymbolRenderer.getUnscaledYOffset(currentClefs, partCount, 0) + 174, symbolUnicode, BLACK);
					else
						width = sr.getUnscaledWidth(symbolUnicode, BLACK);

					maxBraceWidth = Math.max(maxBraceWidth, width);
				}

				partCount++;
			}
		} finally {
			BLACK.setTextSize(normalTextSize);
		}

		return maxBraceWidth;
	}

	/**
	 * Draw staves and clefs.
	 * @param canvas Canvas to draw on or null for measuring the width.
	 * @param measure Measure to check for clef changes at start of the line. Ignore during measurement.
	 * @param x x position.
	 * @param y y position.
	 * @param phase MEASUREMENT_PHASE, LAYOUT_PHASE or DRAW_PHASE.
	 * @return The maximum clef width.
	 */
	protected int drawStavesAndClefs(Canvas canvas, int x, int relativeX, int y, SymbolRenderer sr,
			MeasureInfo measure, boolean drawClefs, int phase) {
		int partCount = 0;
		int maxClefWidth = 0;

		for (List<ClefInfo> clefList : currentClefs) {
			int staveCount = 0;

			for (ClefInfo clef : clefList) {
				// Offsets come from the current clef layout, so a change in staff count moves
				// every later staff.
				int yStaffClefOffset = SymbolRenderer.getUnscaledYOffset(currentClefs, partCount, staveCount);

				if (phase == DRAW_PHASE)
					sr.drawStaffLines(canvas, x + relativeX, y + yStaffClefOffset, measure.getRequiredWidth() - relativeX, BLACK);

				if (drawClefs && currentClefs != null) {
					int width = drawClef(canvas, x + relativeX, y + yStaffClefOffset, sr, clef, false, phase);
					maxClefWidth = Math.max(maxClefWidth, width);
				}

				staveCount++;
			}

			partCount++;
		}

		return maxClefWidth;
	}

	/**
	 * Draw a clef.
	 * @param canvas Canvas to draw on.
	 * @param x x position.
	 * @param y y position.
	 * @param sr Symbol renderer.
	 * @param clef Clef information.
	 * @param changeClef If a clef change, drawn at a smaller size.
	 * @param phase MEASUREMENT_PHASE, LAYOUT_PHASE or DRAW_PHASE.
	 * @return The width of the symbol.
	 */
	protected int drawClef(Canvas canvas, int x, int y, SymbolRenderer sr, ClefInfo clef, boolean changeClef, int phase) {
		// Each step of linesDown lowers the glyph by one 12 px staff space from the staff's top
		// line.
		int linesDown = 0;
		String symbolUnicode = null;

		switch (clef.getSymbol().getSymbolType()) {
			case 0: {
				symbolUnicode = charMap.getUnicode("gClef8va");
				linesDown = 3;
				break;
			}

			case 1: {
				symbolUnicode = charMap.getUnicode("gClef");
				linesDown = 3;
				break;
			}

			case 2: {
				symbolUnicode = charMap.getUnicode("cClef");
				linesDown = 2;
				break;
			}

			case 3: {
				symbolUnicode = charMap.getUnicode("cClef");
				linesDown = 1;
				break;
			}

			case 4: {
				symbolUnicode = charMap.getUnicode("fClef");
				linesDown = 1;
				break;
			}

			case 5: {
				symbolUnicode = charMap.getUnicode("gClef8vb");
				linesDown = 3;
				break;
			}

			case 6: {
				symbolUnicode = charMap.getUnicode("fClef8va");
				linesDown = 1;
				break;
			}

			case 7: {
				symbolUnicode = charMap.getUnicode("fClef8vb");
				linesDown = 1;
				break;
			}

			case 8: {
				symbolUnicode = charMap.getUnicode("unpitchedPercussionClef1");
				linesDown = 2;
				break;
			}

			case 9: {
				symbolUnicode = charMap.getUnicode("6stringTabClef");
				linesDown = 2;
				break;
			}
		}

		float textSize = BLACK.getTextSize();

		try {
			// A mid-line clef change is drawn at three quarters of the normal size.
			if (changeClef)
				BLACK.setTextSize(3 * textSize / 4);

			if (phase == DRAW_PHASE)
				return sr.drawSymbol(canvas, x + 9, y + linesDown * 12, symbolUnicode, BLACK);
			else
				return sr.getUnscaledWidth(symbolUnicode, BLACK);
		} finally {
			BLACK.setTextSize(textSize);
		}
	}

	/**
	 * Draw the key signature.
	 * @param measure Measure info.
	 * @param canvas Canvas to draw on or null to calculate the key signature width.
	 * @param x The x position.
	 * @param y The y position.
	 * @param concertPitch Display at concert pitch or transposed.
	 * @param phase MEASUREMENT_PHASE, LAYOUT_PHASE or DRAW_PHASE.
	 */
	protected int drawKeySignature(Canvas canvas, int x, int y, SymbolRenderer sr, MeasureInfo measure, boolean concertPitch, int phase) {
		return KeySignatureRenderer.drawKeySignatures(canvas, x, y, sr, currentClefs, currentKeySignatures,
				initTranspositions, concertPitch, charMap, phase, BLACK);
	}

	/**
	 * Get the chords at the lowest measure tick available across all parts.
	 * @param parts The parts.
	 * @return The chords at the lowest tick, or null if none remain.
	 */
	protected List<List<ChordInfo>> getNextChords(List<PartHelper> parts) {
		int lowestTick = -1;
		PartHelper lowestPart = null;
		List<List<ChordInfo>> lowestChords = null;

		// Loop over parts for lowest rhythm value chord available.
		for (PartHelper part : parts) {
			// This assumes a non-null result holds at least one chord, and that its first chord
			// holds at least one entry.
			List<List<ChordInfo>> chords = part.getNextChords();

			if (chords != null) {
				int tick = chords.get(0).get(0).getMeasureTick() ;

				// Ties at the lowest tick merge chords from several parts into one group.
				if (lowestPart == null || tick < lowestTick) {
					lowestPart = part;
					lowestTick = tick;
					lowestChords = new ArrayList<>();
					lowestChords.addAll(chords);
				}
				else if (tick == lowestTick)
					lowestChords.addAll(chords);
			}
		}

		// Increment the indices for the next note in each part.
		if (lowestTick > -1) {
			// Every part is told the tick, so each part with chords at that tick moves past them.
			for (PartHelper part : parts)
				part.incUnusedIndex(lowestTick);
		}

		return lowestChords;
	}

	/**
	 * The current time signature of the chord's staff, or null if there is none.
	 */
	protected TimeInfo getTimeSignature(ChordInfo chord) {
		NoteInfo note = chord.get(0);

		if (currentTimeSignatures == null || currentTimeSignatures.get(note.getPartNum()) == null)
			return null;

		try {
			return currentTimeSignatures.get(note.getPartNum()).get(note.getStaffNum() - 1);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Get the clef for the voice/staff of the given chord.
	 * @param chord The given chord.
	 * @return The clef.
	 */
	protected int getClef(ChordInfo chord) {
		if (currentClefs == null)
			Log.w(LOG_TAG, "MusicXMLRenderer.getClef() : Null currentClefs.");

		NoteInfo note = chord.get(0);

		if (note == null) {
			Log.w(LOG_TAG, "MusicXMLRenderer.getClef() : Null note.");
		}

		List<ClefInfo> clefs = currentClefs.get(note.getPartNum());

		try {
			// A staff number outside the part's clef list falls back to clef type 1.
			return clefs.get(note.getStaffNum() - 1).getSymbol().getSymbolType();
		} catch (IndexOutOfBoundsException e) {
			// Default to the G clef.
			return 1;
		}
	}

	/**
	 * Get the rest symbol and draw it.
	 * @param canvas Canvas to draw on.
	 * @param x x position.
	 * @param y y position.
	 * @param sr Symbol renderer.
	 * @param measureRequiredWidth The required width of the measure in px.
	 * @param timeSigNumerator First number in time signature.
	 * @param timeSigDenominator Second number in time signature.
	 * @param chord The rest chord.
	 * @param phase MEASUREMENT_PHASE, LAYOUT_PHASE or DRAW_PHASE.
	 * @return The width of the symbol.
	 */
	protected int drawRest(Canvas canvas, int x, int y, SymbolRenderer sr, int measureRequiredWidth,
			int timeSigNumerator, int timeSigDenominator, ChordInfo chord, int phase) {
		NoteInfo note = chord.get(0);
		int yOffset = SymbolRenderer.getUnscaledYOffset(currentClefs, note.getPartNum(), note.getStaffNum() - 1);
		// Augmentation dots sit two staff spaces below the top of the rest's staff.
		int yDotOffset = yOffset + 12 * 2;
		String symbolUnicode;

		switch (note.getType()) {
			// Negative types are the shorter rests. Each case shifts the glyph by one or two staff
			// spaces.
			case -64: {
				symbolUnicode = charMap.getUnicode("rest64th");
				yOffset += 12;
				break;
			}

			case -32: {
				symbolUnicode = charMap.getUnicode("rest32nd");
				yOffset += 24;
				break;
			}

			case -16: {
				symbolUnicode = charMap.getUnicode("rest16th");
				yOffset += 12;
				break;
			}

			case -8: {
				symbolUnicode = charMap.getUnicode("rest8th");
				yOffset += 24;
				break;
			}

			case -4: {
				symbolUnicode = charMap.getUnicode("restQuarter");
				yOffset += 24;
				break;
			}

			case -2: {
				symbolUnicode = charMap.getUnicode("restHalf");
				yOffset += 24;
				break;
			}

			case 0: {
				symbolUnicode = charMap.getUnicode("restWhole");
				yOffset += 12;
				break;
			}

			case 1: {
				symbolUnicode = charMap.getUnicode("restDoubleWhole");
				yOffset += 24;
				break;
			}

			case 2: {
				symbolUnicode = charMap.getUnicode("restLonga");
				yOffset += 24;
				break;
			}

			default: {
				Log.w(LOG_TAG, "MusicXMLRenderer.drawRest() : No rest.");
				return 0;
			}
		}

		// Adjust vertical position of two voices on a single staff.
		switch (chord.getVoiceFlag()) {
		case 1:
			yOffset -= 12;
			yDotOffset -= 12;
			break;

		case 2:
			yOffset += 12;
			yDotOffset += 12;
			break;
		}

		// Positions are stored only in the layout phase. A rest centred in the bar is shifted
		// right by half the required width.
		if (phase == LAYOUT_PHASE) {
			note.setX(x);
			note.setY(y + yOffset);

			// Centre rests held for full bar.
			if (getCentreRest(note.getType(), timeSigNumerator, timeSigDenominator))
				note.setX(note.getX() + measureRequiredWidth / 2);
		}

		int width;

		if (phase == DRAW_PHASE) {
			width = sr.drawSymbol(canvas, x, y + yOffset, symbolUnicode, BLACK);
			sr.drawAugmentationDots(canvas, x + width, y + yDotOffset, charMap.getUnicode("augmentationDot"), note.getDots(), true, BLACK);
		}
		else
			width = sr.getUnscaledWidth(symbolUnicode, BLACK);

		Log.w(LOG_TAG, "MusicXMLRenderer.drawRest() : Returning width[" + width + "].");
		return width;
	}

	/**
	 * Position the attributes at the start of the measure.
	 * @param canvas Canvas to draw on.
	 * @param x x position
	 * @param y y position
	 * @param sr Symbol renderer.
	 * @param parts Parsed XML.
	 * @param firstMeasureInLine Whether this is the first measure on the current line.
	 * @param measureNum The current measure number.
	 * @param transpositions Transposition between written and concert pitch.
	 * @param concertPitch Display at concert pitch if true.
	 * @param phase MEASUREMENT_PHASE, LAYOUT_PHASE or DRAW_PHASE.
	 * @return The width from x.
	 */
	private int processAttrs(Canvas canvas, int x, int y, SymbolRenderer sr, List<PartHelper> parts,
			int measureTick, boolean firstMeasureInLine, int measureNum, List<TransposeInfo> transpositions,
			boolean concertPitch, int phase) {
		// At the start of a line, clefs and keys at tick 0 are already drawn by
		// drawStavesAndClefs() and drawKeySignature(). Time changes are still processed here.
		boolean startOfLine = firstMeasureInLine && (measureTick == 0);
		int maxClefWidth = 0;
		int maxKeyWidth = 0;
		int maxTimeWidth = 0;
		int relativeX = 0;

		int partCount = 0;

		if (!startOfLine) {
			for (PartHelper partHelper : parts) {
				List<AttributeInfo> attrs = sortAttrs(partHelper.getNextAttrs(measureTick));

				for (AttributeInfo attr : attrs) {
					List<ClefInfo> clefs = attr.getClefs();

					if (clefs != null && clefs.size() > 0) {
						for (ClefInfo clef : clefs) {
							int yStaffClefOffset = SymbolRenderer.getUnscaledYOffset(currentClefs, partCount, clef.getClefNumber() - 1);
							int width = drawClef(canvas, x, y + yStaffClefOffset, sr, clef, true, phase);
							// 12 px of space follows a clef change.
							width += 12;
							maxClefWidth = Math.max(maxClefWidth, width);
							// The clef is updated after its offset is read, so later keys and
							// times on this staff use the new clef.
							currentClefs.get(partCount).set(clef.getClefNumber() - 1, clef);
						}
					}
				}

				partCount++;
			}

			relativeX += maxClefWidth;
		}

		if (!startOfLine) {
			relativeX += 9;											// Space before key signatures.

			partCount = 0;

			for (PartHelper partHelper : parts) {
				List<AttributeInfo> attrs = sortAttrs(partHelper.getNextAttrs(measureTick));

				List<KeyInfo> currentPartKeySigs;

				if (partCount < currentKeySignatures.size())
					currentPartKeySigs = currentKeySignatures.get(partCount);
				else
					currentPartKeySigs = new ArrayList<>();

				List<KeyInfo> newMultiStaffKeySigs = new ArrayList<>();

				for (AttributeInfo attr : attrs) {
					List<KeyInfo> keySignatures = attr.getKeySignatures();

					if (keySignatures != null && keySignatures.size() > 0) {
						for (KeyInfo newKey : keySignatures) {
							if (newKey.getStaffNum() == null) {
								int staffCount = 0;
								for (KeyInfo oldKey : currentPartKeySigs) {
									int yStaffClefOffset = SymbolRenderer.getUnscaledYOffset(currentClefs, partCount, staffCount);
									ClefInfo clef = currentClefs.get(partCount).get(staffCount);
									int width = KeySignatureRenderer.drawKeySignature(canvas, x + relativeX, y + yStaffClefOffset, sr,
											clef, oldKey, newKey, transpositions.get(partCount), concertPitch, charMap, phase, BLACK);

									// Apply the part-wide key to each staff of the part.
									KeyInfo compositeNewKey = new KeyInfo(oldKey.getStaffNum(), newKey.getCancelFifths(), newKey.getFifths(), newKey.getMode());
									newMultiStaffKeySigs.add(compositeNewKey);

									maxKeyWidth = Math.max(maxKeyWidth, width);
									staffCount++;
								}
							}
							else {
								int yStaffClefOffset = SymbolRenderer.getUnscaledYOffset(currentClefs, partCount, newKey.getStaffNum() - 1);
								ClefInfo clef = currentClefs.get(partCount).get(newKey.getStaffNum() - 1);
								KeyInfo oldKey = currentKeySignatures.get(partCount).get(newKey.getStaffNum() - 1);

								int width = KeySignatureRenderer.drawKeySignature(canvas, x + relativeX, y + yStaffClefOffset, sr,
										clef, oldKey, newKey, transpositions.get(partCount), concertPitch, charMap, phase, BLACK);
								maxKeyWidth = Math.max(maxKeyWidth, width);
								currentKeySignatures.get(partCount).set(newKey.getStaffNum() - 1, newKey);
							}
						}
					}
				}

				if (!newMultiStaffKeySigs.isEmpty()) {
					currentPartKeySigs.clear();
					currentPartKeySigs.addAll(newMultiStaffKeySigs);
				}

				partCount++;
			}

			// The 9 px gap counts in the returned width only when a key was drawn. Otherwise the
			// provisional gap is taken back.
			if (maxKeyWidth > 0) {
				relativeX += maxKeyWidth;
				maxKeyWidth += 9;
			}
			else
				relativeX -= 9;		// Previous offset removed.
		}

		relativeX += 9;			// Space before time signatures.

		partCount = 0;

		for (PartHelper partHelper : parts) {
			List<AttributeInfo> attrs = sortAttrs(partHelper.getNextAttrs(measureTick));

			for (AttributeInfo info : attrs) {
				List<TimeInfo> timeInfos = info.getTimeSignatures();

				if (timeInfos != null && timeInfos.size() > 0) {
					for (TimeInfo newTime : timeInfos) {
						// A time signature with no clef number applies to every staff of the part.
						// It replaces the whole list immediately, keeping each staff's number.
						if (newTime.getClefNum() == null) {
							int staffCount = 0;
							List<TimeInfo> currentPartTimeSigs = currentTimeSignatures.get(partCount);
							List<TimeInfo> newPartTimeSigs = new ArrayList<>();

							for (TimeInfo timeInfo : currentPartTimeSigs) {
								int yStaffClefOffset = SymbolRenderer.getUnscaledYOffset(currentClefs, partCount, staffCount);
								int width = TimeSignatureRenderer.drawTimeSignature(canvas, x + relativeX,
										y + yStaffClefOffset, sr, newTime, charMap, phase, BLACK);

								newPartTimeSigs.add(new TimeInfo(timeInfo.getClefNum(), newTime.getTimeSymbol(), newTime.getBeats(), newTime.getBeatType()));

								maxTimeWidth = Math.max(maxTimeWidth, width);
								staffCount++;
							}

							currentPartTimeSigs.clear();
							currentPartTimeSigs.addAll(newPartTimeSigs);
						}
						else {
							int yStaffClefOffset = SymbolRenderer.getUnscaledYOffset(currentClefs, partCount, newTime.getClefNum() - 1);
							int width = TimeSignatureRenderer.drawTimeSignature(canvas, x + relativeX, y + yStaffClefOffset, sr, newTime, charMap, phase, BLACK);
							maxTimeWidth = Math.max(maxTimeWidth, width);
							currentTimeSignatures.get(partCount).set(newTime.getClefNum() - 1, newTime);
						}
					}
				}
			}

			partCount++;
		}

		if (maxTimeWidth > 0) {
			relativeX += maxTimeWidth;
			maxTimeWidth += 9;
		}
		else
			relativeX -= 9;			// Previous offset removed.

		// The sum is of the widest clef plus 12, key plus 9 and time plus 9, counting only those
		// present. For example, a 30 px clef with a 20 px time and no key gives 42 + 0 + 29 = 71.
		return maxClefWidth + maxKeyWidth + maxTimeWidth;
	}

	/**
	 * Sort attributes by type: first clef, then key sigs and then time sigs.
	 * @return All attributes sorted by type.
	 */
	protected List<AttributeInfo> sortAttrs(Collection<AttributeInfo> sourceAttrs) {
		// An attribute holding several kinds appears once per kind it holds. Attributes holding
		// none are dropped. The order is always clefs, then keys, then times.
		List<AttributeInfo> sorted = new ArrayList<>();

		for (AttributeInfo attr : sourceAttrs) {
			if (attr.getClefs() != null && attr.getClefs().size() > 0)
				sorted.add(attr);
		}

		for (AttributeInfo attr : sourceAttrs) {
			if (attr.getKeySignatures() != null && attr.getKeySignatures().size() > 0)
				sorted.add(attr);
		}

		for (AttributeInfo attr : sourceAttrs) {
			if (attr.getTimeSignatures() != null && attr.getTimeSignatures().size() > 0)
				sorted.add(attr);
		}

		return sorted;
	}

	/**
	 * Whether a rest should be centred in the measure.
	 * @param noteType Note type and duration.
	 * @param timeSigNumerator The numerator.
	 * @param timeSigDenominator the denominator.
	 * @return The true if rest is for full measure otherwise false to left align position.
	 */
	protected boolean getCentreRest(int noteType, float timeSigNumerator, float timeSigDenominator) {
		// The comparison is of rest length in quarter notes against the bar in quarter notes, 4 ×
		// numerator ÷ denominator. For example, 3 and 4 give 3, so whole rests and longer return
		// true, while halves and shorter return false.
		float bar = 4 * timeSigNumerator / timeSigDenominator;				// Can be a decimal.
		float rest;

		switch (noteType) {
			case 2:
				rest = 16;
				break;

			case 1:
				rest = 8;
				break;

			case 0:
				rest = 4;
				break;

			case -2:
				rest = 2;
				break;

			case -4:
				rest = 1;
				break;

			default:
				return false;
		}

		if (rest >= bar)
			return true;

		return false;
	}

	/**
	 * Get the line offset so that symbols are positioned relative to the currently selected clef.
	 * @return The line offset
	 */
	public int getUnscaledYLineOffset() {
		return SymbolRenderer.getUnscaledYLineOffset(currentClefs);
	}

	/**
	 * Create a new list of clefs in each part.
	 * @param sourceParts Source parts to copy.
	 * @return The copy
	 */
	private List<List<ClefInfo>> copyClefs(List<List<ClefInfo>> sourceParts) {
		List<List<ClefInfo>> resultParts;

		// A null source stays null here, unlike the key and time copies, which return an empty
		// list.
		if (sourceParts == null)
			resultParts = null;
		else {
			resultParts = new ArrayList<>();

			for (List<ClefInfo> sourceClefs : sourceParts) {
				List<ClefInfo> resultClefs = new ArrayList<>();

				for (ClefInfo sourceClef : sourceClefs)
					resultClefs.add(sourceClef);

				resultParts.add(resultClefs);
			}
		}

		return resultParts;
	}

	/**
	 * Copy time signatures.
	 * @param sourceParts The source collection to copy.
	 * @return The time signatures
	 */
	private List<List<TimeInfo>> copyTimeSignatures(List<List<TimeInfo>> sourceParts) {
		List<List<TimeInfo>> resultParts = new ArrayList<>();

		if (sourceParts != null) {
			for (List<TimeInfo> sourceTimes : sourceParts) {
				List<TimeInfo> resultTimes = new ArrayList<>();

				for (TimeInfo sourceTime : sourceTimes)
					resultTimes.add(sourceTime);

				resultParts.add(resultTimes);
			}
		}

		return resultParts;
	}

	/**
	 * Copy key signatures.
	 * @param sourceParts The source collection to copy.
	 * @return The key signatures
	 */
	private List<List<KeyInfo>> copyKeySignatures(List<List<KeyInfo>> sourceParts) {
		List<List<KeyInfo>> resultParts = new ArrayList<>();

		if (sourceParts != null) {
			for (List<KeyInfo> sourceKeys : sourceParts) {
				List<KeyInfo> resultKeys = new ArrayList<>();

				for (KeyInfo sourceKey : sourceKeys)
					resultKeys.add(sourceKey);

				resultParts.add(resultKeys);
			}
		}

		return resultParts;
	}

	/**
	 * Get the initial time signatures for each part.
	 * @return The initial time signatures for each part.
	 */
	public List<List<TimeInfo>> getInitTimeSignatures() {
		return initTimeSignatures;
	}

}

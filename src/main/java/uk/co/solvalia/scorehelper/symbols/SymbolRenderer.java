/*
 * Draws music notation onto an Android Canvas. Positions are given in unscaled units, where one
 * staff line gap is 12, and are turned into screen pixels by a shared scale plus x and y scroll
 * offsets. Primitives draw font glyphs, staff lines, stems, bar lines, leger lines and paths.
 * Higher-level methods combine them into repeats, directions, articulations, ornaments, credits
 * and tuplet brackets, and hand chords, tuplets, hairpins, octave shifts and pedals to helper
 * renderers that call back into this object. Many methods take a phase and only add up widths
 * unless it equals the draw phase, and each non-empty glyph drawn raises the furthest-rendered
 * point that multiplyScale uses when zooming.
 */
package uk.co.solvalia.scorehelper.symbols;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import java.util.List;

import uk.co.solvalia.scorehelper.font.MusicFontMetrics;
import uk.co.solvalia.scorehelper.font.SmuflCharMap;
import uk.co.solvalia.scorehelper.measureinfo.BarlineInfo;
import uk.co.solvalia.scorehelper.measureinfo.ChordInfo;
import uk.co.solvalia.scorehelper.measureinfo.ClefInfo;
import uk.co.solvalia.scorehelper.measureinfo.CreditWordsInfo;
import uk.co.solvalia.scorehelper.measureinfo.DirectionInfo;
import uk.co.solvalia.scorehelper.measureinfo.MetronomeInfo;
import uk.co.solvalia.scorehelper.measureinfo.NoteInfo;
import uk.co.solvalia.scorehelper.measureinfo.OrnamentInfo;
import uk.co.solvalia.scorehelper.measureinfo.PartHelper;
import uk.co.solvalia.scorehelper.measureinfo.TransposeInfo;
import uk.co.solvalia.scorehelper.musicxml.ChordRenderer;
import uk.co.solvalia.scorehelper.musicxml.HairpinRenderer;
import uk.co.solvalia.scorehelper.musicxml.MusicXMLRenderer;
import uk.co.solvalia.scorehelper.musicxml.OctaveShiftRenderer;
import uk.co.solvalia.scorehelper.musicxml.PedalRenderer;
import uk.co.solvalia.scorehelper.musicxml.TupletRenderer;

public class SymbolRenderer {
	/**
	 * Offset from a part's top staff down to where pedal marks and below-staff octave text are
	 * placed; 84 units is seven staff gaps.
	 */
	public static final float UNSCALED_LINE_BELOW_HEIGHT = 84;
	/**
	 * Base unit of the logical space: the gap between two adjacent staff lines. Every spacing
	 * here, and every engraving default read from the font metrics (which are in staff gaps), is
	 * multiplied by it.
	 */
	public static final float UNSCALED_STAFF_LINE_SPACING = 12;
	/**
	 * 42 units, three and a half gaps; the boolean drawStem overload uses it for every default
	 * stem, and drawMetronomeInfo puts flags this far above the head.
	 */
	public static final float UNSCALED_STEM_LENGTH = UNSCALED_STAFF_LINE_SPACING * 3.5f;
	public static final float UNSCALED_MIN_STEM_LENGTH = UNSCALED_STAFF_LINE_SPACING * 3;	
	/**
	 * 78 units of space between the bottom line of one staff and the top line of the next staff in
	 * the same part; STAFF_SPACING_MULT is a compile-time constant, so referring to it before its
	 * declaration is legal.
	 */
	public static final float UNSCALED_STAFF_SPACING = UNSCALED_STAFF_LINE_SPACING * SymbolRenderer.STAFF_SPACING_MULT;
	/**
	 * Extra gap between the last staff of one part and the first staff of the next, also 78 units.
	 */
	public static final float UNSCALED_PART_SPACING = UNSCALED_STAFF_SPACING;
	public static final float UNSCALED_BEFORE_CLEF_SPACING = UNSCALED_STAFF_LINE_SPACING * 0.75f;
	public static final float UNSCALED_KEY_SIG_SPACING = UNSCALED_STAFF_LINE_SPACING * 0.3f;
	public static final float UNSCALED_AFTER_ACCIDENTAL_SPACING = UNSCALED_STAFF_LINE_SPACING * 0.5f;
	public static final float UNSCALED_BEFORE_FIRST_NOTE_SPACING = UNSCALED_STAFF_LINE_SPACING * 3;
	public static final float UNSCALED_NOTE_SPACING = UNSCALED_STAFF_LINE_SPACING * 5;
	public static final float UNSCALED_AFTER_LAST_NOTE_SPACING = UNSCALED_STAFF_LINE_SPACING * 3;
	public static final float UNSCALED_BEFORE_TIME_SIG_SPACING = UNSCALED_STAFF_LINE_SPACING * 0.75f;
	public static final float UNSCALED_AFTER_CLEF_CHANGE_SPACE = UNSCALED_STAFF_LINE_SPACING;
	public static final float UNSCALED_BEFORE_FIRST_AUGMENTATION_DOT_SPACING = UNSCALED_STAFF_LINE_SPACING * 0.5f;
	public static final float UNSCALED_BEFORE_SUBSEQUENT_AUGMENTATION_DOT_SPACING = UNSCALED_STAFF_LINE_SPACING * 0.2f;
	public static final float UNSCALED_AFTER_CREDIT_SPACING = UNSCALED_STAFF_LINE_SPACING * 2;
	public static final float UNSCALED_AFTER_INSTRUMENT_SPACING = UNSCALED_STAFF_LINE_SPACING * 3;
	public static final float UNSCALED_HAIRPIN_HEIGHT = UNSCALED_STAFF_LINE_SPACING;
	public static final float UNSCALED_INSTRUMENT_SIZE = UNSCALED_STAFF_LINE_SPACING * 2;
	public static final float UNSCALED_MEASURE_LINE_SPACING = UNSCALED_STAFF_LINE_SPACING * 10;
	public static final float UNSCALED_MEASURE_NUM_SIZE = UNSCALED_STAFF_LINE_SPACING * 2;
	public static final float UNSCALED_DIRECTIONS_SIZE = UNSCALED_STAFF_LINE_SPACING * 2;
	public static final float UNSCALED_REPEAT_NUM_SIZE = UNSCALED_STAFF_LINE_SPACING * 1.3333333333333f;
	/**
	 * 17.184 units; getRenderingNoteWidth subtracts the stem thickness from it, and up stems and
	 * staccato marks are placed relative to it.
	 */
	public static final float UNSCALED_NOTE_WIDTH = UNSCALED_STAFF_LINE_SPACING * 1.432f;
	public static final float UNSCALED_TIE_WIDTH = 18.25f;
	public static final float UNSCALED_BELOW_TUPLET_SPACING = UNSCALED_STAFF_LINE_SPACING;
	public static final float UNSCALED_AFTER_BRACE_SPACING = UNSCALED_STAFF_LINE_SPACING * 0.5f;
	public static final int PIXELS_PER_POINT = 1;
	public static final int DEFAULT_FONT_SIZE = 50;
	public static final float STAFF_SPACING_MULT = 6.5f;
	public static final float PART_SPACING_MULT = 6.5f;
	public final static String LOG_TAG = "ScoreHelper";

	// Values that can change during rendering.
	private int xScroll = 0;
	/**
	 * Pixel offsets, together with xScroll, added after scaling in getTransformedX and
	 * getTransformedY; the setters clamp both to zero or below, while the constructor stores them
	 * as given.
	 */
	private int yScroll = 0;
	/**
	 * Pixels per unscaled unit; setScale keeps it within minScale and maxScale, but the
	 * constructor assigns it without that clamp.
	 */
	private float scale = 1;
	private float minScale = 0.1f;
	private float maxScale = 10.0f;
	/**
	 * Largest unscaled x and y passed to drawSymbol since the last resetMaxRendered; multiplyScale
	 * transforms them to screen space to bound the point it zooms about.
	 */
	private int maxXRendered = 0;
	private int maxYRendered = 0;
	
	/**
	 * Source of every engraving default used here; each value is in staff gaps and is multiplied
	 * by UNSCALED_STAFF_LINE_SPACING to get units.
	 */
	private MusicFontMetrics musicFontMetrics;
	private ChordRenderer chordRenderer;
	/**
	 * One helper instance each, kept for the life of this renderer; they receive this object so
	 * they draw through the same transform, and the octave shift held by octaveShiftRenderer is
	 * read again by drawChord and drawArticulations.
	 */
	private TupletRenderer tupletRenderer = new TupletRenderer();
	private HairpinRenderer hairpinRenderer = new HairpinRenderer();
	private OctaveShiftRenderer octaveShiftRenderer = new OctaveShiftRenderer();
	private PedalRenderer pedalRenderer = new PedalRenderer();
	
	/**
	 * Stores the font metrics, scroll, scale bounds and scale directly; none of them pass through
	 * the clamping setters.
	 */
	public SymbolRenderer(MusicFontMetrics musicFontMetrics, int xScroll, int yScroll, 
			float minScale, float maxScale, float scale) {
		this.musicFontMetrics = musicFontMetrics;
		this.xScroll = xScroll;
		this.yScroll = yScroll;
		this.minScale = minScale;
		this.maxScale = maxScale;
		this.scale = scale;
		chordRenderer = new ChordRenderer();
	}
	
	/**
	 * Draws a glyph at the paint's current text size; the width it returns is described on the
	 * overload below.
	 */
	public int drawSymbol(Canvas canvas, int x, int y, String symbolUnicode, Paint paint) {
		return drawSymbol(canvas, x, y, symbolUnicode, 1f, paint);
	}
	
	/**
	 * Draws the string where Canvas.drawText puts it at the transformed point, with y as the
	 * baseline, and returns its width in unscaled units, or 0 when the string is null or empty.
	 * The scale argument multiplies the paint's text size only for this call, and finally puts the
	 * old size back. The width is measured while that size is still applied, and pixels are
	 * divided by the view scale: 30 pixels at scale 1.5 gives 20 units.
	 */
	public int drawSymbol(Canvas canvas, int x, int y, String symbolUnicode, float scale, Paint paint) {
		int unscaledWidth = 0;
		if (canvas == null) {
			Log.e(LOG_TAG, "SymbolRenderer.drawSymbol() : Null canvas.");
		}
		if (symbolUnicode == null) {
			Log.e(LOG_TAG, "SymbolRenderer.drawSymbol() : Null symbolUnicode.");
		}				
		if (paint == null) {
			Log.e(LOG_TAG, "SymbolRenderer.drawSymbol() : Null paint.");			
		}
		if (symbolUnicode != null && symbolUnicode.length() == 0) {
			Log.e(LOG_TAG, "SymbolRenderer.drawSymbol() : Empty symbolUnicode.");
		}
		if (symbolUnicode != null && symbolUnicode.length() != 0) {
			float textSize = paint.getTextSize();
			try {
				if(scale != 1f) {
					paint.setTextSize(textSize*scale);
				}
				canvas.drawText(symbolUnicode, getTransformedX(x), 
					getTransformedY(y), paint);
				// Records the unscaled anchor point, not the glyph's far edge, as the furthest
				// point drawn.
				updateMaxRendered(x, y);
			    Rect bounds = new Rect();
			    paint.getTextBounds(symbolUnicode, 0, symbolUnicode.length(), bounds);
			    unscaledWidth = (int)(bounds.width() / getScale());
			}
			finally {
				paint.setTextSize(textSize);
			}
		}
	
		return unscaledWidth;	    
	}
	
	/**
	 * Fills localBounds in pixels at the paint's current size; unlike getUnscaledWidth it does not
	 * divide by the scale.
	 */
	public void getBounds(Paint paint, String symbolUnicode, int start, int end, Rect localBounds) {
		paint.getTextBounds(symbolUnicode, start, end, localBounds);
	}
	
	/**
	 * Measures at the paint's current text size and divides the pixel width by the view scale,
	 * truncating; null or empty input logs a warning and returns 0.
	 */
	public int getUnscaledWidth(String symbolUnicode, Paint paint) {
		int rval = 0;
		if (symbolUnicode == null || symbolUnicode.length() == 0) {
			Log.w(LOG_TAG, "SymbolRenderer.getUnscaledWidth() : Empty unicode.");
		}
		else {
			Rect bounds = new Rect();
		    paint.getTextBounds(symbolUnicode, 0, symbolUnicode.length(), bounds);
		    rval = (int)(bounds.width() / getScale());
		}
		return rval;
	}	

	/**
	 * Same conversion as getUnscaledWidth but for the bounds height, so the text must already be
	 * at the size it will be drawn with.
	 */
	public int getUnscaledHeight(String symbolUnicode, Paint paint) {
		int rval = 0;
		if (symbolUnicode == null || symbolUnicode.length() == 0) {
			Log.w(LOG_TAG, "SymbolRenderer.getUnscaledHeight() : Empty unicode.");
		}
		else {
			Rect bounds = new Rect();
		    paint.getTextBounds(symbolUnicode, 0, symbolUnicode.length(), bounds);
		    rval = (int)(bounds.height() / getScale());
		}
		return rval;
	}	
	
	/**
	 * Draw a stem of the standard length, up or down from the note at x, y.
	 */
	public void drawStem(Canvas canvas, int x, int y, boolean stemUp, Paint paint) {
		// For an up stem, x moves from the notehead's left edge to its right edge less two stem
		// widths. With a stem width of 1.2, x 100 becomes (int)(100 + 17.184) - 2.4 = 114.6,
		// truncated to 114. A down stem stays at the left edge, and its length is negated so it
		// hangs below y.
		float unscaledStemLength = UNSCALED_STEM_LENGTH;
		if(stemUp) {
			x = (int)((int)(x + UNSCALED_NOTE_WIDTH) - 2*getUnscaledStemWidth());
		}
		else {
			unscaledStemLength = -unscaledStemLength;
		}
		
		drawStem(canvas, x, y, (int)unscaledStemLength, paint);
	}
	
	/**
	 * Draw a stem. The stemLength, which can be negative, is in unscaled units.
	 */
	public void drawStem(Canvas canvas, int x, int y, int unscaledStemLength, Paint paint) {
		if(musicFontMetrics == null) {
			Log.e(LOG_TAG, "SymbolRenderer.drawStem() : Null musicFontMetrics.");
		}
		try {
			// Anti-aliasing is turned off so the rectangle snaps to whole pixels, and finally
			// turns it back on whatever it was before.
			paint.setAntiAlias(false);
			int left;
			int right;
			
			// Stem thickness in pixels: the font value in gaps times 12 times scale. It is in
			// pixels because it is added to an x that has already been transformed.
			float width = UNSCALED_STAFF_LINE_SPACING*musicFontMetrics.getEngravingDefaults("stemThickness")*scale;
			
			left=(int)(getTransformedX(x));
			right=(int)(getTransformedX(x)+width);
			// Keeps a stem at least one pixel wide when scaling would make it thinner.
			if(right -left < 1) {
				right++;
			}
			
			// The rectangle spans from y - length to y in units, so a positive length makes the
			// stem rise above y and a negative one makes the first edge the lower one.
			canvas.drawRect(left, getTransformedY(y-unscaledStemLength), right, getTransformedY(y), paint);
		}
		finally {
			paint.setAntiAlias(true);
		}
	}
	
	public void drawStaffLines(Canvas canvas, int x, int y, int width, Paint paint) {
	// Staff line thickness in units; it is scaled to pixels below because it is applied to y
	// values that have already been transformed.
	float staffThickness = UNSCALED_STAFF_LINE_SPACING*musicFontMetrics.getEngravingDefaults("staffLineThickness");
	float scale = getScale();
		
		try {
			staffThickness *= scale;
			paint.setAntiAlias(false);
			for (int lineNum = 0 ; lineNum < 5 ; lineNum++) {

				int top=(int)(getTransformedY(y+lineNum*UNSCALED_STAFF_LINE_SPACING)-staffThickness/2f);
				int bottom=(int)(getTransformedY(y+lineNum*UNSCALED_STAFF_LINE_SPACING)+staffThickness/2f);			
				if(bottom - top < 1) {
					bottom++;
				}
				canvas.drawRect(getTransformedX(x), top, getTransformedX(x+width), bottom, paint);
			}
		}
		finally {
			paint.setAntiAlias(true);
		}
	}
	
	/**
	 * Vertical rectangle from y to y + barlineHeight units with its left edge at x; the thickness
	 * is converted to pixels and forced to at least one pixel.
	 */
	public void drawBarLine(Canvas canvas, int x, int y, int barlineHeight, float unscaledLineWidth, Paint paint) {
		try {
			paint.setAntiAlias(false);
			float lineWidth = unscaledLineWidth * scale;
			int left=(int)(getTransformedX(x));
			int right=(int)(getTransformedX(x)+lineWidth);
			if(right -left < 1) {
				right++;
			}
			canvas.drawRect(left, getTransformedY(y), right, getTransformedY(y+barlineHeight), paint);
		}
		finally {
			paint.setAntiAlias(true);
		}
	}
	
	public void drawHorizontalLine(Canvas canvas, int x, int y, int width, float unscaledLineThickness, Paint paint) {
		try {
			paint.setAntiAlias(false);
			
			float scaledLineThickness = unscaledLineThickness * scale;			
			
			// The bottom edge sits on y and the thickness extends upward; when it rounds below a
			// pixel, the top moves up one pixel so the line still stays above y.
			int bottom=(int)(getTransformedY(y));
			int top = (int)(getTransformedY(y) - scaledLineThickness);
			if(bottom - top < 1) {
				top--;
			}
			
			canvas.drawRect(getTransformedX(x), top, getTransformedX(x+width), bottom, paint);
		}
		finally {
			paint.setAntiAlias(true);
		}
	}
	
	public void drawDashedHorizontalLine(Canvas canvas, int x, int y, int width, float unscaledLineThickness, Paint paint) {
		float oldLineThickness = paint.getStrokeWidth();
		
		try {
			paint.setAntiAlias(false);
						
			// Dash and gap are each one staff gap in pixels, for example 24 pixels apiece at scale
			// 2; the stroke is centred on y and at least one pixel wide.
			paint.setPathEffect(new DashPathEffect(new float[]{UNSCALED_STAFF_LINE_SPACING * scale, UNSCALED_STAFF_LINE_SPACING * scale}, 0));

			float scaledLineThickness = unscaledLineThickness * scale;
			if(scaledLineThickness < 1) {
				scaledLineThickness = 1;
			}		

			paint.setStrokeWidth(scaledLineThickness);
			
			canvas.drawLine(getTransformedX(x), getTransformedY(y), getTransformedX(x+width), 
					getTransformedY(y), paint);
		}
		finally {
			paint.setAntiAlias(true);
			// Clearing the dash effect and restoring the stroke width keeps later stroked drawing
			// with this paint unaffected.
			paint.setPathEffect(null);	
			paint.setStrokeWidth(oldLineThickness);	
		}
	}	
	
	public void drawThinBarLine(Canvas canvas, int x, int y, int barlineHeight, Paint paint) {
		if (musicFontMetrics == null) {
			Log.e(LOG_TAG, "SymbolRenderer.drawBarline() : Null musicFontMetrics.");
		}
		// Thin bar line thickness converted from gaps to units here, and to pixels inside
		// drawBarLine.
		float lineWidth = UNSCALED_STAFF_LINE_SPACING*musicFontMetrics.getEngravingDefaults("thinBarlineThickness");	

		drawBarLine(canvas, x, y, barlineHeight, lineWidth, paint);
	}
	
	
	/**
	 * Draws one line per part at x, starting at that part's top staff and reaching the bottom line
	 * of its last staff, so separate parts are not joined. For a part with n staves the height is
	 * (n-1)*126 + 48 units, giving 174 for two staves.
	 */
	public void drawBarLines(Canvas canvas, int x, int y, List<List<ClefInfo>> currentClefs, float unscaledLineThickness, Paint paint) {
		// Draw a separate line for each part, spanning all of its staves.
		int partNum = 0;
		for (List<ClefInfo> part : currentClefs) {
			int staveY = y + getUnscaledYOffset(currentClefs, partNum, 0);
			int barlineHeight = (part.size() -1) * (int)(UNSCALED_STAFF_SPACING + UNSCALED_STAFF_LINE_SPACING*4) + (int)(UNSCALED_STAFF_LINE_SPACING*4);
			drawBarLine(canvas, x, staveY, barlineHeight, unscaledLineThickness, paint);
			partNum++;
		}
	}
	
	/**
	 * Same per-part span as the overload above, but each line uses the font's thin bar line
	 * thickness.
	 */
	public void drawBarLines(Canvas canvas, int x, int y, List<List<ClefInfo>> currentClefs, Paint paint) {
		// Draw a separate line for each part, spanning all of its staves.
		int partNum = 0;
		for (List<ClefInfo> part : currentClefs) {
			int staveY = y + getUnscaledYOffset(currentClefs, partNum, 0);
			int barlineHeight = (part.size() -1) * (int)(UNSCALED_STAFF_SPACING + UNSCALED_STAFF_LINE_SPACING*4) + (int)(UNSCALED_STAFF_LINE_SPACING*4);
			drawThinBarLine(canvas, x, staveY, barlineHeight, paint);
			partNum++;
		}
	}	
	
	/**
	 * Draw any repeat barlines, endings, fermatas, segnos and codas at a barline location.
	 * 
	 * @return The extra width of the repeat. Relative to the bar width.
	 */
	public int drawRepeats(Canvas canvas, int x, int y, boolean firstMeasureInLine, int startX, List<PartHelper> parts, List<List<ClefInfo>> currentClefs, boolean inVolta, int width,
			int location, SmuflCharMap charMap, int phase, Paint paint) {
		// Widest extra width over all barlines at this location, in units; every phase computes it
		// the same way so measured layout and painting agree.
		float extraWidth = 0;
		float thinLineThickness = musicFontMetrics.getEngravingDefaults("thinBarlineThickness");
		float thickLineThickness = musicFontMetrics.getEngravingDefaults("thickBarlineThickness");
		float barlineSeparation = musicFontMetrics.getEngravingDefaults("barlineSeparation");
		float endingLineThickness = musicFontMetrics.getEngravingDefaults("repeatEndingLineThickness");
		// The four font values are in staff gaps; these multiplications turn them into units.
		thinLineThickness *= UNSCALED_STAFF_LINE_SPACING;
		thickLineThickness *=UNSCALED_STAFF_LINE_SPACING;
		barlineSeparation *= UNSCALED_STAFF_LINE_SPACING;
		endingLineThickness *= UNSCALED_STAFF_LINE_SPACING;
		// Only the first part's barlines are read; the lines they produce are then drawn across
		// every part by drawBarLines.
		List<BarlineInfo> barlines = parts.get(0).getBarlines(location);
		// Running height above the top staff line for stacking ending text, ticks, fermatas,
		// segnos and codas; it carries across barlines, so each barline's marks sit above the
		// previous one's.
		int endingVerticalOffset = 0;
		boolean endingStop = false;
		String dotUnicode = charMap.getUnicode("repeatDots");
		for (BarlineInfo barline : barlines) {
			float extraBarWidth = 0;
			// Case 5 adds one thin line a separation to the right of x. Case 6 builds leftward
			// from x: thick line, then thin line, then optional dots. Case 7 builds rightward:
			// thick line at x, thin line after a separation, then optional dots after another
			// separation. Other styles add no width.
			switch (barline.getBarStyle()) {
			case 5:
				if(phase == MusicXMLRenderer.DRAW_PHASE) {
					extraBarWidth += barlineSeparation;
					drawBarLines(canvas, (int)(x+extraBarWidth), y, currentClefs, thinLineThickness, paint);
					extraBarWidth += thinLineThickness;
				}
				else {
					extraBarWidth += barlineSeparation + thinLineThickness;
				}
				break;
			case 6:
				if(phase == MusicXMLRenderer.DRAW_PHASE) {
					extraBarWidth += thickLineThickness;
					// Subtracting the growing width pushes each line further left; with a 6-unit
					// thick line and a 5-unit separation, the thick line starts at x-6 and the
					// thin one at x-11.
					drawBarLines(canvas, (int)(x - extraBarWidth), y, currentClefs, thickLineThickness, paint);
					extraBarWidth += barlineSeparation;
					drawBarLines(canvas, (int)(x - extraBarWidth), y, currentClefs, thinLineThickness, paint);
					if(barline.getRepeat() != 0) {
						extraBarWidth += barlineSeparation;						
						// The dot glyph's own width is also subtracted, so the dots end a
						// separation to the left of the thin line.
						drawRepeatDots(canvas, (int)(x - extraBarWidth - getUnscaledWidth(dotUnicode, paint)), y, currentClefs, charMap, paint);
					}					
				}
				else {
					// Measuring adds the same amounts as drawing, so the width does not depend on
					// the phase.
					extraBarWidth += thickLineThickness + barlineSeparation;
					if(barline.getRepeat() != 0) {
						extraBarWidth += barlineSeparation;
					}
				}
				break;
			case 7:
				if(phase == MusicXMLRenderer.DRAW_PHASE) {
					drawBarLines(canvas, (int)(x+extraBarWidth), y, currentClefs, thickLineThickness, paint);
					extraBarWidth += thickLineThickness + barlineSeparation;
					drawBarLines(canvas, (int)(x+extraBarWidth), y, currentClefs, thinLineThickness, paint);
					
					if(barline.getRepeat() != 0) {
						extraBarWidth += barlineSeparation;						
						drawRepeatDots(canvas, (int)(x + extraBarWidth), y, currentClefs, charMap, paint);
					}										
				}
				else {
					extraBarWidth += thickLineThickness + barlineSeparation;
					if(barline.getRepeat() != 0) {
						extraBarWidth += barlineSeparation;					
					}					
				}				
				break;
			}	
			
			
			// Barlines at one location share the same space, so the widest one counts rather than
			// their sum.
			extraWidth = Math.max(extraWidth, extraBarWidth);
			
			if(phase == MusicXMLRenderer.DRAW_PHASE) {
				// Each barline's decorations start one more gap above the stack built so far.
				endingVerticalOffset -= UNSCALED_STAFF_LINE_SPACING;
				// Ending type 1 writes the ending text one gap right of x and a one-gap vertical
				// tick at x, then raises the stack.
				if(barline.getEndingType() == 1) {
					drawText(canvas, (int)(x + UNSCALED_STAFF_LINE_SPACING), (int)(y + endingVerticalOffset + UNSCALED_STAFF_LINE_SPACING/4f), 
							UNSCALED_REPEAT_NUM_SIZE, barline.getEndingText(), paint);
					endingVerticalOffset -= UNSCALED_STAFF_LINE_SPACING;
					drawBarLine(canvas, x, y + endingVerticalOffset, (int)(UNSCALED_STAFF_LINE_SPACING), endingLineThickness, paint);				
					endingVerticalOffset -= UNSCALED_STAFF_LINE_SPACING;					
				}
				// Ending type 2 draws the ending's top line back across the measure, from its
				// start (or from startX on the first measure of a line) to half a gap before x. It
				// adds a closing tick there and records endingStop so the volta continuation line
				// below is skipped.
				if(barline.getEndingType() == 2) {
					endingVerticalOffset -= UNSCALED_STAFF_LINE_SPACING;
					if(firstMeasureInLine) {
						drawHorizontalLine(canvas, x - width + startX, y + endingVerticalOffset, (int)(width - startX - UNSCALED_STAFF_LINE_SPACING/2f), 
								endingLineThickness, paint);
					}
					else {
						drawHorizontalLine(canvas, x - width, y + endingVerticalOffset, 
								(int)(width - UNSCALED_STAFF_LINE_SPACING/2f), 
								endingLineThickness, paint);					
					}
					drawBarLine(canvas, (int)(x - UNSCALED_STAFF_LINE_SPACING/2f), y + endingVerticalOffset, 
							(int)(UNSCALED_STAFF_LINE_SPACING), endingLineThickness, paint);				
					endingVerticalOffset -= UNSCALED_STAFF_LINE_SPACING;
					endingStop = true;
				}
				// Fermata, segno and coda glyphs are each centred on x, and each raises the stack
				// by its own height plus one gap.
				if(barline.isFermata()) {
					String fermataUnicode = charMap.getUnicode("fermataAbove");
					drawSymbol(canvas, x - getUnscaledWidth(fermataUnicode, paint)/2, 
							y + endingVerticalOffset, fermataUnicode, paint);	  //todo work out proper x
					endingVerticalOffset -= getUnscaledHeight(fermataUnicode, paint);
					endingVerticalOffset -= UNSCALED_STAFF_LINE_SPACING;					
				}
				if(barline.isSegno()) {
					String unicode = charMap.getUnicode("segno");
					drawSymbol(canvas, x - getUnscaledWidth(unicode, paint)/2, 
							y + endingVerticalOffset, unicode, paint);	  //todo work out proper x
					endingVerticalOffset -= getUnscaledHeight(unicode, paint);
					endingVerticalOffset -= UNSCALED_STAFF_LINE_SPACING;					
				}				
				if(barline.isCoda()) {
					String unicode = charMap.getUnicode("coda");
					drawSymbol(canvas, x - getUnscaledWidth(unicode, paint)/2, 
							y + endingVerticalOffset, unicode, paint);	  //todo work out proper x
					endingVerticalOffset -= getUnscaledHeight(unicode, paint);
					endingVerticalOffset -= UNSCALED_STAFF_LINE_SPACING;					
				}				
			}
		}
				
		// Inside a volta with no ending stopping here, location 1 draws the volta's top line
		// across the whole measure two gaps above the staff, trimmed by startX on the first
		// measure of a line.
		if(inVolta && !endingStop && location == 1 && phase == MusicXMLRenderer.DRAW_PHASE) {
			if(firstMeasureInLine) {
				drawHorizontalLine(canvas, x - width + startX, (int)(y - UNSCALED_STAFF_LINE_SPACING*2f), 
						width - startX, endingLineThickness, paint);
			}
			else {
				drawHorizontalLine(canvas, x - width, (int)(y - UNSCALED_STAFF_LINE_SPACING*2f), 
						width, endingLineThickness, paint);						
			}
		}
		
		Log.d(LOG_TAG, "SymbolRenderer.drawRepeats() : Returning[" + extraWidth + "].");
		// Truncated to whole units for the caller's layout.
		return (int)extraWidth;
	}
	
	private void drawRepeatDots(Canvas canvas, int x, int y, List<List<ClefInfo>> currentClefs, SmuflCharMap charMap, Paint paint) {
		// The glyph baseline goes on each staff's bottom line, four gaps below that staff's top,
		// for every staff of every part.
		int repeatDotsY = (int)(y + 4*UNSCALED_STAFF_LINE_SPACING);
		String dotUnicode = charMap.getUnicode("repeatDots");
		int partNum = 0;
		for (List<ClefInfo> part : currentClefs) {
			int staffNum = 0;
			for (ClefInfo staff : part) {
				int dotsY = repeatDotsY + getUnscaledYOffset(currentClefs, partNum, staffNum);  
				drawSymbol(canvas, x, dotsY, dotUnicode, paint);	
				staffNum++;
			}
			partNum++;
		}
	}
	
	public void drawDirections(Canvas canvas, int x, int y, boolean firstMeasureInLine, 
			boolean lastMeasureInLine, boolean startOfBar, boolean endOfBar, 
			List<PartHelper> parts, int tick, List<List<ClefInfo>> currentClefs, SmuflCharMap charMap, int phase, Paint paint) {
		// Nothing happens in the measurement phase; octave shifts are processed in every other
		// phase, while all other drawing happens only in the draw phase.
		if(phase != MusicXMLRenderer.MEASUREMENT_PHASE) {		
			// Text stacks upward from three gaps above the staff; offset is shared by all parts at
			// this tick rather than reset for each part.
			float offset = -UNSCALED_STAFF_LINE_SPACING*3;
			int partNum = 0;
			for (PartHelper part : parts) {
				// All these positions are offsets from y: firstStaffY is the part's top staff, and
				// lastStaffY is its last staff plus 84 units, which is where pedals are drawn.
				float firstStaffY = getUnscaledYOffset(currentClefs, partNum, 0);
				float lastStaffY = getUnscaledYOffset(currentClefs, partNum, currentClefs.get(partNum).size() - 1);
				lastStaffY += UNSCALED_LINE_BELOW_HEIGHT;
				boolean processedHairpin = false;
				boolean processedPedal = false;
				boolean multiStaff = currentClefs.get(partNum).size() > 1;
				float dynamicsY = 0;
				// Multi-staff parts put dynamics between their first two staves: the mean of their
				// tops plus four gaps, lowered by half the forte glyph height. For a part starting
				// at 0 that is (0+126)/2 + 48 = 111 units plus that half height. A single staff
				// puts them 78 units below its bottom line.
				if(multiStaff) {
					dynamicsY = (getUnscaledYOffset(currentClefs, partNum, 1) + firstStaffY)/2f 
								+ UNSCALED_STAFF_LINE_SPACING*4;
					dynamicsY += getUnscaledHeight(charMap.getUnicode("dynamicForte"), paint)/2;
				}
				else {
					dynamicsY = firstStaffY;
					dynamicsY += UNSCALED_STAFF_LINE_SPACING*4 + UNSCALED_PART_SPACING;
				}
				// Each direction's words rise by their measured height plus one gap, so several
				// words at one tick never overlap.
				for (DirectionInfo direction : part.getDirections(tick)) {	
					if(phase == MusicXMLRenderer.DRAW_PHASE) {	
						for (String words : direction.getWords()) {
							drawText(canvas, x, (int)(y + offset), UNSCALED_DIRECTIONS_SIZE, words, paint);							
							offset -= getUnscaledHeight(words, paint) + UNSCALED_STAFF_LINE_SPACING;
							Log.d(LOG_TAG, "SymbolRenderer.drawDirections() : Wrote[" + words + "].");
						}
						
						if(direction.isSegno()) {
							String unicode = charMap.getUnicode("segno");
							drawSymbol(canvas, x - getUnscaledWidth(unicode, paint)/2, (int)(y+offset), unicode , paint);
						}
						
						if(direction.isCoda()) {
							String unicode = charMap.getUnicode("coda");
							drawSymbol(canvas, x - getUnscaledWidth(unicode, paint)/2, (int)(y+offset), unicode , paint);
						}
						
						if(direction.isEyeglasses()) {
							String unicode = charMap.getUnicode("miscEyeglasses");
							drawSymbol(canvas, x - getUnscaledWidth(unicode, paint)/2, (int)(y+offset), unicode , paint);
						}						
											
						if(direction.getDynamics() != null) {			
							for (String dynamic : direction.getDynamics()) {	
								// The key comes from getSmuflKeyForDynamic, which yields null for
								// any string it does not recognise.
								String dynamicUnicode = charMap.getUnicode(getSmuflKeyForDynamic(dynamic));
								// Dynamics use offset plus dynamicsY, so words already stacked at
								// this tick lift them too.
								drawSymbol(canvas, x , (int)(y+offset+dynamicsY), dynamicUnicode , paint);  							
							}
						}
											
						if(direction.getMetronomeInfo() != null) {
							drawMetronomeInfo(canvas, x, (int)(y+firstStaffY), direction.getMetronomeInfo(), charMap, paint);
						}
						
						if(direction.getRehearsal() != null) {
							drawRehearsal(canvas, x, (int)(y+firstStaffY), direction.getRehearsal(), paint);
						}
						
						// The wedge type is passed as given, possibly null, together with this
						// renderer for the actual drawing.
						hairpinRenderer.processHairpin(canvas, x, (int)(y+offset + dynamicsY), partNum, firstMeasureInLine, 
								lastMeasureInLine, endOfBar, this, direction.getWedgeType(), paint);
						// Marks the part so the null-type hairpin call after the loop only runs
						// for parts with no direction at this tick.
						processedHairpin = true;	
						
						pedalRenderer.processPedal(canvas, x, (int)(y+lastStaffY), 
								partNum, firstMeasureInLine, lastMeasureInLine, startOfBar, endOfBar, 
								this, direction.getPedalType(), direction.isPedalLine(), charMap, paint);						
					}
					
					// getStaffNum is one-based, hence the minus one; the shift is positioned
					// relative to that staff's top.
					int octaveShiftY = getUnscaledYOffset(currentClefs, partNum, direction.getStaffNum() -1);					
					octaveShiftRenderer.processOctaveShift(canvas, x, (int)(y + offset + octaveShiftY), 
							(int)(y + firstStaffY + UNSCALED_LINE_BELOW_HEIGHT), 
							partNum, direction.getStaffNum(), firstMeasureInLine, lastMeasureInLine, startOfBar, endOfBar, 
							this, direction.getOctaveShift(), charMap, phase, paint);
				}
				
				// Parts with no direction at this tick still get one hairpin call with a null
				// type.
				if(!processedHairpin && phase == MusicXMLRenderer.DRAW_PHASE) {
					hairpinRenderer.processHairpin(canvas, x, (int)(y + offset + dynamicsY), partNum, firstMeasureInLine, 
						lastMeasureInLine, endOfBar, this, null, paint);
				}
				
				// Runs for every part in every phase except measurement, and is given the part's
				// staff count and the clef lists.
				octaveShiftRenderer.processNullOctaveShift(canvas, x, (int)(y + offset), 
							(int)(y + UNSCALED_LINE_BELOW_HEIGHT), partNum, firstMeasureInLine, lastMeasureInLine, startOfBar, endOfBar,
							currentClefs.get(partNum).size(), this, null, currentClefs, charMap, phase, paint);				
				// Runs in the draw phase for each part after any per-direction pedal calls, with a
				// null pedal type and no line.
				if(!processedPedal && phase == MusicXMLRenderer.DRAW_PHASE) {
					pedalRenderer.processPedal(canvas, x, (int)(y+lastStaffY), partNum, 
							firstMeasureInLine, lastMeasureInLine, startOfBar, endOfBar, this, null, false, charMap, paint);					
				}
				
				partNum++;
			}	
		}
	}
	
	private void drawMetronomeInfo(Canvas canvas, int x, int y, MetronomeInfo metronomeInfo, SmuflCharMap charMap, Paint paint) {
		//todo Make this method entirely in units rather than partly in pixels.
		int offset = (int)(y-2*UNSCALED_STAFF_LINE_SPACING);
		float maxWidth = 0;
		String noteHeadUnicode = null;
		String flagUnicode = null;
		boolean stem = true;
		// Whole and double-whole beats get a stemless head, half and quarter beats get a stemmed
		// head, and any other beat unit gets a black head plus a flag from ChordRenderer, which is
		// also told whether the beat is dotted.
		switch (metronomeInfo.getMetronomeBeatUnit()) {
			case NoteInfo.SEMI_BREVE:
				noteHeadUnicode = charMap.getUnicode("noteheadWhole");
				stem = false;
				break;
			case NoteInfo.BREVE:
				noteHeadUnicode = charMap.getUnicode("noteheadDoubleWhole");
				stem = false;
				break;
			case NoteInfo.MINIM:
				noteHeadUnicode = charMap.getUnicode("noteheadHalf");
				break;
			case NoteInfo.CROTCHET:
				noteHeadUnicode = charMap.getUnicode("noteheadBlack");
				break;
			default :
				noteHeadUnicode = charMap.getUnicode("noteheadBlack");
				flagUnicode = ChordRenderer.getFlagUnicode(metronomeInfo.getMetronomeBeatUnit(), true, metronomeInfo.isMetronomeDotted(), charMap);
		}
		// Glyphs use three quarters of the current text size and the tempo text uses half; finally
		// restores the original size even if drawing throws.
		float oldTextSize = paint.getTextSize();
		try {
			paint.setTextSize(oldTextSize *0.75f);			
			drawSymbol(canvas, x, offset, noteHeadUnicode, paint);
			// maxWidth is the running x advance in units: the head advances by the rendered note
			// width, and a note with no flag adds half a gap instead.
			maxWidth += getRenderingNoteWidth();

			if(stem) {
				drawStem(canvas, x, offset, true, paint);
			}
			
			if(flagUnicode == null) {
				maxWidth += UNSCALED_STAFF_LINE_SPACING*0.5f;
			}
			else {
				// The flag hangs from the top of the up stem, one stem length above the head.
				drawSymbol(canvas, (int)(x+maxWidth), 
						(int)(offset - UNSCALED_STEM_LENGTH), flagUnicode, paint);
				maxWidth += getUnscaledWidth(flagUnicode, paint);
			}
			
			if(metronomeInfo.isMetronomeDotted()) {
				String dotUnicode = charMap.getUnicode("augmentationDot");
				drawSymbol(canvas, (int)(x+maxWidth), offset, dotUnicode, paint);
				maxWidth += getUnscaledWidth(dotUnicode, paint);
			}
			
			paint.setTextSize(oldTextSize / 2);
			
			String text = " = ";
			drawSymbol(canvas, (int)(x+maxWidth), offset, text, paint);
			// Measured at half size and divided by the scale; the tempo figure then starts one gap
			// after the equals sign.
			maxWidth += getUnscaledWidth(text, paint) + UNSCALED_STAFF_LINE_SPACING*1;
			
			text = metronomeInfo.getMetronomePerMinute();
			drawSymbol(canvas, (int)(x+maxWidth), offset, text, paint);			
		}
		finally {
			paint.setTextSize(oldTextSize);
		}
	}
	
	private void drawRehearsal(Canvas canvas, int x, int y, String rehearsal, Paint paint) {
		//todo Make this method entirely in units rather than partly in pixels.
		int offset = (int)(y-3*UNSCALED_STAFF_LINE_SPACING);
		// Draws the text three gaps above y and frames it. The top and bottom lines reach one gap
		// beyond each side of the text. The sides are bar lines with negative height rising from
		// one gap below the baseline; with text 20 units tall the frame spans from textY+12 up to
		// textY-32.
		int textX = x;
		int textY = offset;
		int width = getUnscaledWidth(rehearsal, paint);
		int height = getUnscaledHeight(rehearsal, paint);
		float lineThickness = UNSCALED_STAFF_LINE_SPACING/5f;				
		drawSymbol(canvas, textX, textY, rehearsal, paint);

		drawHorizontalLine(canvas, (int)(textX - UNSCALED_STAFF_LINE_SPACING), 
				(int)(textY - UNSCALED_STAFF_LINE_SPACING - height), 
				(int)(width + UNSCALED_STAFF_LINE_SPACING*2), lineThickness, paint);
		drawHorizontalLine(canvas, (int)(textX - UNSCALED_STAFF_LINE_SPACING), 
				(int)(textY + UNSCALED_STAFF_LINE_SPACING), 
				(int)(width + UNSCALED_STAFF_LINE_SPACING*2), lineThickness, paint);
		
		drawBarLine(canvas, (int)(textX - UNSCALED_STAFF_LINE_SPACING), 
				(int)(textY + UNSCALED_STAFF_LINE_SPACING), 				
				(int)(- height - UNSCALED_STAFF_LINE_SPACING*2), lineThickness, paint);		

		drawBarLine(canvas, (int)(textX + UNSCALED_STAFF_LINE_SPACING + width), 
				(int)(textY + UNSCALED_STAFF_LINE_SPACING), 				
				(int)(- height - UNSCALED_STAFF_LINE_SPACING*2), lineThickness, paint);						
	}	
	
	
	public void drawHairpin(Canvas canvas, int startX, int y, int endX, boolean cresc, Paint paint) {
		Log.d(LOG_TAG, "SymbolRenderer.drawHairpin() : StartX[" + startX + "] y[" + y + "] endx[" + endX + "] cresc[" + cresc + "].");
		
		// Builds the shape in unscaled units and lets drawPath apply scale and scroll. With cresc,
		// both wedges start at (startX, y) and open to half a gap above and below y at endX;
		// otherwise they start half a gap above and below at startX and meet at y at endX. Each
		// wedge is a closed four-sided band hairpinThickness tall, drawn with the paint's current
		// style.
		float lineThickness = getMusicFontMetrics().getEngravingDefaults("hairpinThickness")*UNSCALED_STAFF_LINE_SPACING;
		if(cresc) {
			Path path = new Path();
			path.moveTo(startX, y);
			path.lineTo(endX, y - UNSCALED_STAFF_LINE_SPACING/2);
			path.lineTo(endX, y - UNSCALED_STAFF_LINE_SPACING/2 - lineThickness);
			path.lineTo(startX, y - lineThickness);
			path.lineTo(startX, y);
			path.close();
			drawPath(canvas, 0, 0, path, paint);
			
			Path path2 = new Path();
			path2.moveTo(startX, y);
			path2.lineTo(endX, y + UNSCALED_STAFF_LINE_SPACING/2);
			path2.lineTo(endX, y + UNSCALED_STAFF_LINE_SPACING/2 - lineThickness);
			path2.lineTo(startX, y - lineThickness);
			path2.lineTo(startX, y);
			path2.close();
			drawPath(canvas, 0, 0, path2, paint);
		}
		else {
			Path path3 = new Path();
			path3.moveTo(startX, y - UNSCALED_STAFF_LINE_SPACING/2);
			path3.lineTo(endX, y);
			path3.lineTo(endX, y - lineThickness);
			path3.lineTo(startX, y - UNSCALED_STAFF_LINE_SPACING/2 - lineThickness);
			path3.lineTo(startX, y - UNSCALED_STAFF_LINE_SPACING/2);
			path3.close();
			drawPath(canvas, 0, 0, path3, paint);
			
			Path path4 = new Path();
			path4.moveTo(startX, y + UNSCALED_STAFF_LINE_SPACING/2);
			path4.lineTo(endX, y);
			path4.lineTo(endX, y - lineThickness);
			path4.lineTo(startX, y + UNSCALED_STAFF_LINE_SPACING/2 - lineThickness);
			path4.lineTo(startX, y + UNSCALED_STAFF_LINE_SPACING/2);
			path4.close();
			drawPath(canvas, 0, 0, path4, paint);
		}	

	}	
	

	public void drawOctaveShift(Canvas canvas, int startX, int yAbove, int yBelow, int endX, Integer octaveShift, 
			boolean drawEndTick, boolean lineContinuation, SmuflCharMap charMap, Paint paint) {
		float lineThickness = getMusicFontMetrics().getEngravingDefaults("octaveLineThickness");
		lineThickness *= UNSCALED_STAFF_LINE_SPACING;		
		String unicode = "";
		int width = 0;
		boolean endTickUp = false;
		int y = yAbove;
		// -8 and -15 use above-staff glyphs at yAbove; 8 and 15 use below-staff glyphs at yBelow
		// and flip the end tick upward; any other value keeps yAbove. A continuation wraps the
		// glyph in the parenthesis glyphs.
		if(octaveShift != null) {
			if(lineContinuation) {
				unicode += charMap.getUnicode("octaveParensLeft");
			}
			switch (octaveShift) {
				case -8:
					unicode += charMap.getUnicode("ottavaAlta");
					y = yAbove;
					break;
				case -15:
					unicode += charMap.getUnicode("quindicesimaAlta");
					y = yAbove;
					break;
				case 8:
					unicode += charMap.getUnicode("ottavaBassa");
					y = yBelow;	
					endTickUp = true;
					break;
				case 15:
					unicode += charMap.getUnicode("quindicesimaBassa");
					y = yBelow;	
					endTickUp = true;
					break;
			}
			
			if(lineContinuation) {
				unicode += charMap.getUnicode("octaveParensRight");
			}			
			
			width = getUnscaledWidth(unicode, paint);
		
			// The text baseline is one gap below the line height, so the dashed line that follows
			// runs at the text's top region.
			drawSymbol(canvas, startX, (int)(y+UNSCALED_STAFF_LINE_SPACING) , unicode, paint);
		}
		// With a null shift the width stays 0, so only the line is drawn, starting one gap after
		// startX and ending at endX.
		drawDashedHorizontalLine(canvas, (int)(startX + width + UNSCALED_STAFF_LINE_SPACING), y, 
				(int)(endX - startX - width - UNSCALED_STAFF_LINE_SPACING), lineThickness, paint);

		// The end tick is one gap long, pointing down from y for shifts above the staff and up for
		// shifts below it.
		if(drawEndTick) {
			drawBarLine(canvas, endX, y , 
					(int)(UNSCALED_STAFF_LINE_SPACING* (endTickUp ? -1 : 1)), lineThickness, paint);		
		}					
	}	
	
	public void drawPedal(Canvas canvas, int startX, int y, int endX, 
			Integer pedalType, boolean pedalLine, boolean drawEndTick, boolean lineContinuation, SmuflCharMap charMap, Paint paint) {
		float lineThickness = getMusicFontMetrics().getEngravingDefaults("pedalLineThickness");
		lineThickness *= UNSCALED_STAFF_LINE_SPACING;		
		String unicode = "";
		if(pedalType != null) {
			int x = startX;
			float offset = 0;
			// Type 1 draws the start glyph one gap lower at startX, type 0 without a line draws
			// the release glyph one gap lower at endX, and type 2 draws the notch glyph at startX
			// on y. Other values, and type 0 with a line, draw an empty string.
			switch (pedalType) {
				case 1:
					unicode += charMap.getUnicode("keyboardPedalPed");
					offset = UNSCALED_STAFF_LINE_SPACING;
					break;
				case 0:
					if(!pedalLine) {
						unicode += charMap.getUnicode("keyboardPedalUp");
						offset = UNSCALED_STAFF_LINE_SPACING;
						x = endX;
					}
					break;
				case 2:
					Log.d(LOG_TAG, "SymbolRenderer.drawPedal() : Pedal change.");
					unicode += charMap.getUnicode("keyboardPedalUpNotch");
					break;
			}
			drawSymbol(canvas, x, (int)(y + offset), unicode, paint);
		}
		
		if(pedalLine) {
			int pedalWidth = 0;
			// A new line leaves room for the start glyph's width plus a gap; a continuation from
			// the previous line starts just one gap after startX.
			if(!lineContinuation) {
				pedalWidth = getUnscaledWidth(charMap.getUnicode("keyboardPedalPed"), paint);
			};
			drawHorizontalLine(canvas, (int)(startX + pedalWidth + UNSCALED_STAFF_LINE_SPACING), y, 
					(int)(endX - startX - pedalWidth - UNSCALED_STAFF_LINE_SPACING), lineThickness, paint);
			
			if(drawEndTick) {
				// The negative height makes the closing tick rise one gap from the line.
				drawBarLine(canvas, endX, y, (int)(-UNSCALED_STAFF_LINE_SPACING), lineThickness, paint);		
			}			
		}
	}	
	/**
	 * Maps a dynamic string as it appears in the direction to a SMuFL glyph key; matching is exact
	 * and case-sensitive, and any other string is logged and returns null.
	 */
	private String getSmuflKeyForDynamic(String dynamic) {
		String rval = null;
		if("f".equals(dynamic)) {
			rval = "dynamicForte";
		}
		else if("ff".equals(dynamic)) {
			rval = "dynamicFF";
		}
		else if("fff".equals(dynamic)) {
			rval = "dynamicFFF";
		}
		else if("fp".equals(dynamic)) {
			rval = "dynamicFortePiano";
		}
		else if("fz".equals(dynamic)) {
			rval = "dynamicForzando";
		}
		else if("mf".equals(dynamic)) {
			rval = "dynamicMF";
		}
		else if("mp".equals(dynamic)) {
			rval = "dynamicMP";
		}
		else if("p".equals(dynamic)) {
			rval = "dynamicPiano";
		}
		else if("pp".equals(dynamic)) {
			rval = "dynamicPP";
		}
		else if("ppp".equals(dynamic)) {
			rval = "dynamicPPP";
		}
		else if("rf".equals(dynamic)) {
			rval = "dynamicRinforzando1";
		}
		else if("rfz".equals(dynamic)) {
			rval = "dynamicRinforzando2";
		}
		else if("sf".equals(dynamic)) {
			rval = "dynamicSforzando1";
		}
		else if("sffz".equals(dynamic)) {
			rval = "dynamicSforzatoFF";
		}
		else if("sfp".equals(dynamic)) {
			rval = "dynamicSforzandoPiano";
		}
		else if("sfpp".equals(dynamic)) {
			rval = "dynamicSforzandoPianissimo";
		}
		else if("sfz".equals(dynamic)) {
			rval = "dynamicSforzato";
		}
		else {
			Log.e(LOG_TAG, "SymbolRenderer.getSmuflKeyForDynamic() : Dynamic[" + dynamic + "].");
		}
		return rval;		
	}
	
	/**
	 * Delegates to ChordRenderer and passes it the octave shift that octaveShiftRenderer currently
	 * holds for this chord's part and staff.
	 */
	public int drawChord(Canvas canvas, int x, int y, boolean firstMeasureInLine, 
			boolean lastMeasureInLine, List<List<ClefInfo>> currentClefs, 
			ChordInfo chord, int currentClef, List<TransposeInfo> transpositions, boolean concertPitch, 
			SmuflCharMap charMap, int phase, Paint paint) {
		return chordRenderer.drawChord(canvas, x, y, this, firstMeasureInLine, lastMeasureInLine, 
				currentClefs, chord, 
				currentClef, octaveShiftRenderer.getOctaveShift(chord.getPartNum(), chord.getStaffNum()), transpositions, concertPitch,
				charMap, phase, paint);
	}
	
	/**
	 * Hands the chord to the shared TupletRenderer with this renderer for drawing; that helper
	 * decides when to call drawTupletBracket.
	 */
	public void drawTuplet(Canvas canvas, int x, int y, ChordInfo chord, SmuflCharMap charMap, Paint paint) {
		tupletRenderer.processTuplet(canvas, x, y, this, chord, charMap, paint);
	}
	
	/**
	 * Works directly in pixels: both end points are transformed first and every path is built in
	 * screen coordinates, so no further transform is applied when drawing.
	 */
	public void drawTupletBracket(Canvas canvas, boolean stemUp, float x1, float y1, float x2, float y2, float tupletWidth, float tupletHeight, Paint paint) {
		try {
			paint.setAntiAlias(true);		
			float transformedX1 = getTransformedX(x1);
			float transformedY1 = getTransformedY(y1);
			float transformedX2 = getTransformedX(x2);
			float transformedY2 = getTransformedY(y2);
			
			float lineWidth = getMusicFontMetrics().getEngravingDefaults("tupletBracketThickness")*UNSCALED_STAFF_LINE_SPACING;
			float transformedLineWidth = lineWidth * scale;
			if (transformedLineWidth < 1) {
				transformedLineWidth = 1;
			}
			
			// With stemUp the end hooks extend downward (positive screen y) by half the tuplet
			// height; otherwise they extend upward.
			float halfTransformedTupletHeight = (tupletHeight / 2) * scale;
			// Slope of the bracket in unscaled units; x1 and x2 must differ or the slope is not
			// finite.
			float m = (y2 - y1) / (x2 - x1);	
			
			Path path = new Path();			
			path.moveTo(transformedX1, transformedY1);
			path.lineTo(transformedX1 + transformedLineWidth, transformedY1);
			if(stemUp) {
				path.lineTo(transformedX1 + transformedLineWidth, transformedY1 + halfTransformedTupletHeight);
				path.lineTo(transformedX1, transformedY1 + halfTransformedTupletHeight);	
			}
			else {
				path.lineTo(transformedX1 + transformedLineWidth, transformedY1 - halfTransformedTupletHeight);
				path.lineTo(transformedX1, transformedY1 - halfTransformedTupletHeight);					
			}
			path.close();
			
 			canvas.drawPath(path, paint);
 			
 			path = new Path();
			path.moveTo(transformedX2, transformedY2);

			path.lineTo(transformedX2 + transformedLineWidth, transformedY2);
			if(stemUp) {
				path.lineTo(transformedX2 + transformedLineWidth, transformedY2 + halfTransformedTupletHeight);
				path.lineTo(transformedX2, transformedY2 + halfTransformedTupletHeight);	
			}
			else {
				path.lineTo(transformedX2 + transformedLineWidth, transformedY2 - halfTransformedTupletHeight);
				path.lineTo(transformedX2, transformedY2 - halfTransformedTupletHeight);					
			}
			path.close();			 			
 			canvas.drawPath(path, paint);
			
			// The central gap leaves tupletWidth on each side of the midpoint, so x1 100, x2 200
			// and tupletWidth 10 give a gap from 140 to 160. The y at each gap edge follows the
			// line from (x1,y1) through the slope m.
			float untransformedCentralGapStartX = ((x2 - x1) / 2) + x1 - tupletWidth;	
			float centralGapStartX = getTransformedX(untransformedCentralGapStartX);
			float centralGapStartY = getTransformedY(((untransformedCentralGapStartX - x1) * m) + y1);			
			
			path = new Path();
			path.moveTo(transformedX1, transformedY1);
			path.lineTo(centralGapStartX, centralGapStartY);
			path.lineTo(centralGapStartX, centralGapStartY + transformedLineWidth);
			path.lineTo(transformedX1, transformedY1 + transformedLineWidth);			
			path.lineTo(transformedX1, transformedY1);
			path.close();	

 			canvas.drawPath(path, paint);
			
			// Mirror of the gap start: the midpoint plus tupletWidth, with y measured from (x2,y2)
			// using the same slope.
			float untransformedCentralGapEndX = (x2 - ((x2 - x1) / 2))  + tupletWidth;	
			float centralGapEndX = getTransformedX(untransformedCentralGapEndX);
			float centralGapEndY = getTransformedY(((untransformedCentralGapEndX - x2) * m) + y2);
						
			path = new Path();
			path.moveTo(transformedX2, transformedY2);
			path.lineTo(centralGapEndX, centralGapEndY);

			path.lineTo(centralGapEndX, centralGapEndY + transformedLineWidth);
			path.lineTo(transformedX2, transformedY2 + transformedLineWidth);
			path.lineTo(transformedX2, transformedY2);
			path.close(); 			
 			canvas.drawPath(path, paint);				
		}
		finally {
			paint.setAntiAlias(true);
		}
	}
	
	/**
	 * Draws a transformed copy of the path, shifted by x,y and then scaled and scrolled, leaving
	 * the caller's path unchanged so it can be reused.
	 */
	public void drawPath(Canvas canvas, int x, int y, Path path, Paint paint) {
		Path transformedPath = new Path();
		Matrix transformMatrix = getTransformMatrix(x, y);
		path.transform(transformMatrix, transformedPath);
		canvas.drawPath(transformedPath, paint);
	}
	
	public void drawLegerLines(Canvas canvas, int x, int y, 
			float noteLine, int widthBeforeLine, Paint paint) {
		if (noteLine > 0 && noteLine < 6) {
			return;
		}
		
		try {
			paint.setAntiAlias(false);
			
			int firstStaffLine = 5;
			
			// Draw seperate line for each.
			float extraLineExtension = musicFontMetrics.getEngravingDefaults("legerLineExtension");
			// Each leger line extends legerLineExtension gaps beyond the notehead on both sides.
			float left = x - (UNSCALED_STAFF_LINE_SPACING*extraLineExtension);
			float right = x + widthBeforeLine + (UNSCALED_STAFF_LINE_SPACING*extraLineExtension);		
			float legerLineThickness = musicFontMetrics.getEngravingDefaults("legerLineThickness");
			float top;
			float bottom;
			
			// Handle notes below the stave.
			if(noteLine <= 0) {
				// Draws every line from the note's line up to 0; the int cast truncates toward
				// zero, so -1.5 draws lines -1 and 0 at y+72 and y+60.
				for (int line = (int)noteLine; line <= 0; line ++) {
										
					top = getTransformedY(y + ((firstStaffLine - line)*UNSCALED_STAFF_LINE_SPACING) - (UNSCALED_STAFF_LINE_SPACING*legerLineThickness/2));
					bottom = getTransformedY(y + ((firstStaffLine - line)*UNSCALED_STAFF_LINE_SPACING) + (UNSCALED_STAFF_LINE_SPACING*legerLineThickness/2));
					if(bottom - top < 1) {
						bottom ++;
					}					
					canvas.drawRect(getTransformedX(left), top, getTransformedX(right), bottom, paint);
				}
			}
			
			// Handle notes above the stave.
			else if (noteLine >= 6) {
				for (int line = (int)noteLine; line >=6 ; line --) {
					
					top = getTransformedY(y + ((firstStaffLine - line)*UNSCALED_STAFF_LINE_SPACING) - (UNSCALED_STAFF_LINE_SPACING*legerLineThickness/2));
					bottom = getTransformedY(y + ((firstStaffLine - line)*UNSCALED_STAFF_LINE_SPACING) + (UNSCALED_STAFF_LINE_SPACING*legerLineThickness/2));
					if(bottom - top < 1) {
						bottom ++;
					}
					canvas.drawRect(getTransformedX(left), top, getTransformedX(right), bottom, paint);
				}
			}	
		}
		finally {
			paint.setAntiAlias(true);		
		}				
	}	
	
	/**
	 * Returns the total advance of the dots in units, or 0 when numDots is zero or negative.
	 */
	public int drawAugmentationDots(Canvas canvas, int x, int y, 
			String dotUnicode, int numDots, boolean noteOnLine, Paint paint) {
		
		int width = 0;
		
		if(numDots > 0) {	
			// A note on a line has its dots raised half a gap so they sit in the space above.
			if(noteOnLine) {
				y -= UNSCALED_STAFF_LINE_SPACING /2f;
			}
			boolean first = true;
			// The first dot is preceded by 6 units and each later one by 2.4, each truncated by
			// the int sum. With 5-unit dots the advances are 6, 11, 13 and 18.
			for (int dotNum = 0 ; dotNum < numDots ; dotNum ++) {						
				if(first) {
					width += UNSCALED_BEFORE_FIRST_AUGMENTATION_DOT_SPACING;
				}
				else {
					width += UNSCALED_BEFORE_SUBSEQUENT_AUGMENTATION_DOT_SPACING;
				}
				first = false;
				width += drawSymbol(canvas, x + width, y, dotUnicode, paint);
			}	
		}	
		return width;
	}	
	
	public int drawArticulations(Canvas canvas, int x, int y, 
			SymbolRenderer sr, ChordInfo chord, boolean stemUp, 
			boolean singleVoice, int currentClef, TransposeInfo transpositionInfo, boolean concertPitch, SmuflCharMap charMap, 
			int phase, Paint paint) {
						
		// Unarticulated chords return y unchanged, so ornaments start from the caller's y.
		if (chord.isArticulated()) {
			float x1;
			float y1;
			// False means the mark goes below: single-voice stem-up and multi-voice stem-down
			// chords put marks below, and the other two cases put them above.
			boolean directionUp = getArticulationOrnamentDirection(singleVoice, stemUp);
			NoteInfo note;
			// A single voice anchors on the notehead away from the stem; multiple voices anchor on
			// the stem end, so marks sit outside the stems.
			if(singleVoice) {
				if(stemUp) {
					note = chord.getLowestNote();
					y1 = note.getY();				
				}
				else {
					note = chord.getHighestNote();
					y1 = note.getY();				
				}
			}
			else {
				if(stemUp) {
					note = chord.getHighestNote();
					y1 = note.getStemEndY();				
				}
				else {
					note = chord.getLowestNote();
					y1 = note.getStemEndY();				
				}				
			}
			x1 = note.getX();	
			Log.d(LOG_TAG, "SymbolRenderer.drawArticulations() : Note[" + note.getStep() + "] duration[" + note.getDuration() + "] measure[" + note.getMeasureNum() + "] y[" + note.getY() + "] stemEndY[" + note.getStemEndY() + "] articY[" + y1 + "] singleVoice[" + singleVoice + "] stemUp[" + stemUp + "]");
			
			// The mark moves one gap away from the anchor, and another half gap if the note sits
			// on a line, so it lands in a space.
			if(directionUp) {
				y1 -= UNSCALED_STAFF_LINE_SPACING;
			}
			else {
				y1 += UNSCALED_STAFF_LINE_SPACING;			
			}		

			float noteLine = note.getLine(currentClef, 
					octaveShiftRenderer.getOctaveShift(chord.getPartNum(), chord.getStaffNum()), 
					transpositionInfo, concertPitch);
			boolean noteOnLine = noteLine == (int)noteLine;
			if(noteOnLine) {
				if(directionUp) {
					y1 -= UNSCALED_STAFF_LINE_SPACING/2f;
				}
				else {
					y1 += UNSCALED_STAFF_LINE_SPACING/2f;			
				}			
			}			
		
			boolean staccato = chord.isStaccato();
			boolean tenuto = chord.isTenuto();
			boolean accent = chord.isAccent();
			boolean staccatissimo = chord.isStaccatissimo();
	
			
			String markUnicode = null;
			
			boolean breathMark = chord.isBreathMark();
			boolean strongAccent = chord.isStrongAccent();
			
			// Only one mark is drawn, picked in this order: staccato with accent, staccato with
			// tenuto, staccato, tenuto with accent, tenuto, accent, strong accent, staccatissimo.
			if (staccato) {
				if (accent) {
					if(directionUp) {
						markUnicode = charMap.getUnicode("articAccentStaccatoAbove");
					}
					else {
						markUnicode = charMap.getUnicode("articAccentStaccatoBelow");
					}		
				}
				else {
					if (tenuto) {
						if(directionUp) {
							markUnicode = charMap.getUnicode("articTenutoStaccatoAbove");
						}
						else {
							markUnicode = charMap.getUnicode("articTenutoStaccatoBelow");
						}								
					}
					else {
						if(directionUp) {
							markUnicode = charMap.getUnicode("articStaccatoAbove");
						}
						else {
							markUnicode = charMap.getUnicode("articStaccatoBelow");
						}												
					
						// Plain staccato is centred on a single-voice notehead; in multiple voices
						// it moves a full note width right only when the stem is up.
						if(singleVoice) {
							x1 += (getRenderingNoteWidth()/2f);
						}
						else {
							if(stemUp) {
								x1 += getRenderingNoteWidth();
							}
						}
					}
				}
			}
			else {
				if (tenuto) {
					if (accent) {
						if(directionUp) {
							markUnicode = charMap.getUnicode("articTenutoAccentAbove");
						}
						else {
							markUnicode = charMap.getUnicode("articTenutoAccentBelow");
						}													
					}
					else {
						if(directionUp) {
							markUnicode = charMap.getUnicode("articTenutoAbove");
						}
						else {
							markUnicode = charMap.getUnicode("articTenutoBelow");
						}								
					}
				}
				else {
					if (accent) {
						if(directionUp) {
							markUnicode = charMap.getUnicode("articAccentAbove");
						}
						else {
							markUnicode = charMap.getUnicode("articAccentBelow");
						}									
					}
					else {
						if(strongAccent) {
							if(directionUp) {
								markUnicode = charMap.getUnicode("articMarcatoAbove");
							}
							else {
								markUnicode = charMap.getUnicode("articMarcatoBelow");
							}										
						}
						else {
							if(staccatissimo) {
								if(directionUp) {
									markUnicode = charMap.getUnicode("articStaccatissimoAbove");
								}
								else {
									markUnicode = charMap.getUnicode("articStaccatissimoBelow");
								}	
								
								if(singleVoice) {
									x1 += (getRenderingNoteWidth()/2f);
								}
								else {
									if(stemUp) {
										x1 += getRenderingNoteWidth();
									}
								}
							}
						}
					}
				}				
			}
		
			if (markUnicode == null) {
				Log.e(LOG_TAG, "SymbolRenderer.drawArticulations() : Null unicode. Note[" + note.getStep() + "] duration[" + note.getDuration() + "] measure[" + note.getMeasureNum() + "] staccato[" + note.isStaccato() + "] tenuto[" + note.isTenuto() + "] accent[" + note.isAccent() + "] staccatissimo[" + note.isStaccatissimo() + "].");
			}
			else {
				if(directionUp) {
					drawSymbol(canvas, (int)x1, (int)y1, markUnicode, paint);	
				}
				else {
					
					drawSymbol(canvas, (int)x1, (int)y1, markUnicode, paint);	
				}
			}
			
			// The breath mark goes two and a half gaps plus a note width right of the mark's x,
			// one gap above y.
			if(breathMark) {
				drawSymbol(canvas, (int)(x1+ UNSCALED_STAFF_LINE_SPACING*2.5f + UNSCALED_NOTE_WIDTH), (int)(y - UNSCALED_STAFF_LINE_SPACING), charMap.getUnicode("breathMarkComma"), paint);
			}
			
			// Returns the higher (smaller) of y and half a gap above the mark, so ornaments can
			// stack from there.
			y = (int)Math.min(y, y1 - UNSCALED_STAFF_LINE_SPACING*0.5f);
		}		
		return y;
	}	
	
	public void drawOrnaments(Canvas canvas, int x, int y, int ornamentsY, 
			SymbolRenderer sr, ChordInfo chord, boolean stemUp, boolean singleVoice, SmuflCharMap charMap, 
			int phase, Paint paint) {
		boolean delayed = false;
		NoteInfo note = chord.getHighestNote();		

		// Ornaments start at least half a gap above the stem end for an up stem, or above the top
		// notehead otherwise, and higher if ornamentsY already is.
		if (stemUp) {
			ornamentsY = (int)(Math.min(ornamentsY, note.getStemEndY() - UNSCALED_STAFF_LINE_SPACING * 0.5f));
		}
		else {
			ornamentsY = (int)(Math.min(ornamentsY, note.getY() - UNSCALED_STAFF_LINE_SPACING * 0.5f));
		}
					
		for(OrnamentInfo ornament : chord.getOrnaments()) {
			String unicode = null;
			int xOffset = 0;	
			delayed = false;
			switch (ornament.getOrnamentType()) {
				case 1:
					// Types 1 and 2 are drawn 47 units right of x, one gap above y, and do not
					// raise the stack; every other type rises one gap per ornament at x.
					xOffset = 47;
					unicode = charMap.getUnicode("ornamentTurnInverted");
					delayed = true;
					break;
				case 2:
					xOffset = 47;
					unicode = charMap.getUnicode("ornamentTurn");
					delayed = true;
					break;
				case 3:
					unicode = charMap.getUnicode("ornamentMordentInverted");
					break;					
				case 4:
					unicode = charMap.getUnicode("ornamentTurnInverted");
					break;
				case 5:
					unicode = charMap.getUnicode("ornamentMordent");
					break;
				case 6:
					unicode = charMap.getUnicode("ornamentMordentInverted");
					break;
				case 7:
					unicode = charMap.getUnicode("ornamentTrill");
					break;	
				case 8:
					unicode = charMap.getUnicode("ornamentTurn");
					break;	
				case 9:
					unicode = charMap.getUnicode("ornamentTurnUp");
					break;																																			
				default :
					Log.e(LOG_TAG, "SymbolRenderer.drawOrnaments() : OrnamentType[" + ornament.getOrnamentType() + "].");
			}
			if(delayed) {
				drawSymbol(canvas, x+xOffset, (int)(y - UNSCALED_STAFF_LINE_SPACING), unicode, paint); //todo Use offset here	
			}
			else {
				ornamentsY -= UNSCALED_STAFF_LINE_SPACING;
				drawSymbol(canvas, x, ornamentsY, unicode, paint); //todo Use offset here			
			}
		}
		// A fermata goes one gap above the ornament stack, centred over the rendered notehead
		// width.
		if(chord.isFermata()) {
			ornamentsY -= UNSCALED_STAFF_LINE_SPACING;
			String fermataUnicode = charMap.getUnicode("fermataAbove");
			drawSymbol(canvas, x + (int)(getRenderingNoteWidth()/2f -
					getUnscaledWidth(fermataUnicode, paint)/2), 
					ornamentsY,
					fermataUnicode, paint); 
		}
		
		// A bow mark of -1 or 1 goes one more gap above the stack, centred the same way; other
		// values draw nothing.
		int bowMark = chord.getBowMark();
		if (bowMark == -1) {
			String unicode = charMap.getUnicode("stringsDownBow");
			drawSymbol(canvas, x + (int)(getRenderingNoteWidth()/2f -
					getUnscaledWidth(unicode, paint)/2), 
					(int)(ornamentsY - UNSCALED_STAFF_LINE_SPACING),
					unicode, paint);						
		}
		else if (bowMark == 1) {
			String unicode = charMap.getUnicode("stringsUpBow");
			drawSymbol(canvas, x + (int)(getRenderingNoteWidth()/2f -
					getUnscaledWidth(unicode, paint)/2), 
					(int)(ornamentsY - UNSCALED_STAFF_LINE_SPACING),
					unicode, paint);								
		}
	}
	
	protected boolean getArticulationOrnamentDirection(boolean singleVoice, boolean stemUp) {		
		// Marks go below only for single-voice stem-up or multi-voice stem-down chords, and above
		// in the other two cases.
		return ((singleVoice && stemUp) || (!singleVoice && !stemUp)) ? false : true;
	}	

	/**
	 * Stacks each credit line downward from y and returns the total height in units; an empty list
	 * returns 0, and outside the draw phase lines are only measured.
	 */
	public int drawCredits(Canvas canvas, int pageWidth, int y, List<CreditWordsInfo> credits, int phase, Paint paint) {
		int rval = 0;
		
		if(credits.size() == 0) {
			rval = 0;
		}
		else {
			float dryY = 0;
			float originalSize = paint.getTextSize();
			try {			
				for (CreditWordsInfo creditWords : credits) {
					// Text size is the credit's font size times scale, so dividing the measured
					// width by scale gives units.
					paint.setTextSize(creditWords.getFontSize() * scale);
					int dryWidth = getUnscaledWidth(creditWords.getText(), paint);
					if(creditWords.getText() == null) {
						Log.e(LOG_TAG, "SymbolRenderer.drawCredits() : Null text.");
					}
					if(phase == MusicXMLRenderer.DRAW_PHASE) {
						// Centres the line on the page: on a 600-unit page a 200-unit line starts
						// at 200.
						dryWidth = (pageWidth - dryWidth) / 2;					
						canvas.drawText(creditWords.getText(), getTransformedX(dryWidth), getTransformedY(y + dryY), paint);
					}
					// Each line is followed by two gaps of space before the next one.
					dryY += getUnscaledHeight(creditWords.getText(), paint) + UNSCALED_AFTER_CREDIT_SPACING;	
				}
			}
			finally {
				paint.setTextSize(originalSize);
			}
			rval = (int)dryY;
		}

		return rval;
	}	
	
	/**
	 * Draws the text at paintSize times scale and returns its height in units; null text draws
	 * nothing and returns 0, and the paint's size is restored afterwards.
	 */
	public int drawText(Canvas canvas, int x, int y, float paintSize, String text, Paint paint) {
		int dryHeight = 0;
		if(text != null) {
			float dryY = 0;
			float originalSize = paint.getTextSize();
			try {			
					paint.setTextSize(paintSize*scale);
					canvas.drawText(text, getTransformedX(x), getTransformedY(y + dryY), paint);
					dryHeight = getUnscaledHeight(text, paint);	
			}
			finally {
				paint.setTextSize(originalSize);
			}
			dryY += dryHeight;	
			dryHeight = (int)dryY;

		}
		return dryHeight;
	}		
	
	/**
	 * Sums the height of each part before the requested one, four gaps plus the part spacing plus
	 * 126 units per extra staff, then adds 126 per staff inside the requested part. For parts of
	 * two and one staves, part 1 staff 0 lies at 126 + 126 = 252 units. An index past the list end
	 * returns the height of all parts.
	 */
	public static int getUnscaledYOffset(List<? extends List<? extends Object>> clefs, int part, int staff) {
		int y = 0;
		int partNum = 0;
		// Distance from one staff of a part to the next staff of the same part.
		float subsequentClefIncSpacing = UNSCALED_STAFF_SPACING + UNSCALED_STAFF_LINE_SPACING*4;
		for(List<?> partClefs : clefs) {
			if(partNum >= part) {
				y += staff * subsequentClefIncSpacing;
				break;
			}
			else {
				y += UNSCALED_STAFF_LINE_SPACING*4 + UNSCALED_PART_SPACING;
				y += (partClefs.size() -1) * subsequentClefIncSpacing;				
			}
			partNum++;
		}
		return y;
	}	
	
	/**
	 * Total height from the first top line to the last bottom line: four gaps and 126 per extra
	 * staff for each part, plus 78 between parts. Two single-staff parts give 48 + 126 = 174.
	 */
	public static int getUnscaledYLineOffset(List<? extends List<? extends Object>> clefs) {
		int y = 0;
		boolean first = true;
		// Distance from one staff of a part to the next staff of the same part.
		float subsequentClefIncSpacing = UNSCALED_STAFF_SPACING + UNSCALED_STAFF_LINE_SPACING*4;
		for(List<?> partClefs : clefs) {
			y += UNSCALED_STAFF_LINE_SPACING*4;
			y += (partClefs.size() -1) * subsequentClefIncSpacing;				
			
			if(!first) {
				y += UNSCALED_PART_SPACING;
			}
			first = false;
		}
		return y;
	}		
	
	public float getUnscaledStemWidth() {
		// Stem thickness in units from the font's staff-gap value.
		return musicFontMetrics.getEngravingDefaults("stemThickness") * UNSCALED_STAFF_LINE_SPACING;
	}
	
	/**
	 * Notehead width minus one stem width, used to centre marks and advance past heads.
	 */
	public float getRenderingNoteWidth() {
		return UNSCALED_NOTE_WIDTH - getUnscaledStemWidth();
	}
	
	/**
	 * Screen x = logical x times scale plus scroll; at scale 2 with xScroll -100, logical 60 maps
	 * to 20.
	 */
	protected float getTransformedX(float logicalX) {
		// todo update x to take into account the width of the object being drawn.
		return logicalX*scale +  xScroll;
	}
	
	protected float getTransformedY(float logicalY) {
		return logicalY*scale + yScroll;
	}

	/**
	 * Inverse of getTransformedX, mapping a screen pixel back to units; a zero scale would divide
	 * by zero.
	 */
	protected float getUntransformedX(float transformedX) {
		return (transformedX - xScroll) / scale;
	}
	
	protected float getUntransformedY(float transformedY) {
		return (transformedY - yScroll) / scale;
	}	
	
	/**
	 * Translates by x,y in units, then scales, then adds the pixel scroll, matching
	 * getTransformedX and getTransformedY.
	 */
	protected Matrix getTransformMatrix(float x, float y) {
		Matrix transform = new Matrix ();
		transform.setTranslate(x, y);
		transform.postScale(scale, scale);
		transform.postTranslate(xScroll, yScroll);
		return transform;
	}
	
	/**
	 * Goes through the setter, so the zero-or-below clamp also applies to increments.
	 */
	public void incrementXScroll(int x) {
		setXScroll(xScroll + x);
	}

	public void incrementYScroll(int y) {
		setYScroll(yScroll + y);
	}
	
	/**
	 * Zooms about a screen point while keeping that point fixed on screen. The point is first
	 * capped at the furthest rendered content, the scale changes (and may be clamped), then each
	 * scroll becomes point + (newScale/oldScale)*(scroll - point). From 200 with scroll -100 and
	 * scale 1 to 2, the scroll becomes -400, and logical 300 still shows at 200.
	 */
	public void multiplyScale(float fromX, float fromY, float factor) {
		float oldScale = scale;
		
		// The screen point to zoom about.
		float newFromX = fromX;
		float newFromY = fromY;
		
		// The furthest rendered point on screen. If the user is zooming beyond it, zoom about that point instead.
		float maxXTransformed = getTransformedX(maxXRendered);
		float maxYTransformed = getTransformedY(maxYRendered);
		if (newFromX > maxXTransformed) {
			newFromX = maxXTransformed;
		}		
		
		if (newFromY > maxYTransformed) {
			newFromY = maxYTransformed;
		}
		
		// The scale changes only now, so the furthest point above is where the screen shows it.
		setScale(scale * factor);
		
		setXScroll((int)(newFromX + (scale/oldScale)*(xScroll - newFromX)));
		setYScroll((int)(newFromY + (scale/oldScale)*(yScroll - newFromY)));
	}
	
	/**
	 * Positive values are clamped to 0, so the logical origin never appears right of the screen's
	 * left edge.
	 */
	public void setXScroll(int x) {
		this.xScroll = x;
		if(xScroll > 0) {
			xScroll = 0;
		}
		System.out.println("XScroll[" + xScroll + "].");
	}

	/**
	 * Same clamp as setXScroll, keeping the logical top at or above the screen top.
	 */
	public void setYScroll(int y) {
		this.yScroll = y;
		if(yScroll > 0) {
			yScroll = 0;
		}
	}

	/**
	 * The value is printed before clamping, so the output can show a scale outside the range
	 * actually stored.
	 */
	public void setScale(float scale) {
		this.scale = scale;
		System.out.println("Scale[" + this.scale + "].");
		if (this.scale < minScale) {
			this.scale = minScale;
		}
		if (this.scale > maxScale) {
			this.scale = maxScale;
		}
	}

	public float getScale() {
		return scale;
	}
	
	public MusicFontMetrics getMusicFontMetrics() {
		return musicFontMetrics;
	}
	
	/**
	 * Keeps the largest unscaled x and y ever drawn; since both start at 0, negative positions
	 * never change them.
	 */
	protected void updateMaxRendered(int x, int y) {
		if (x > maxXRendered) {
			maxXRendered = x;
		}
		if (y > maxYRendered) {
			maxYRendered = y;
		}
	}
	
	/**
	 * Clears the furthest-rendered point before a new layout, since updateMaxRendered only ever
	 * raises it.
	 */
	public void resetMaxRendered() {
		maxXRendered = 0;
		maxYRendered = 0;		
	}
}

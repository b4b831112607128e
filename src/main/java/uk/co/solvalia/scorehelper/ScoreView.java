package uk.co.solvalia.scorehelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.solvalia.scorehelper.font.BravuraFontMetrics;
import uk.co.solvalia.scorehelper.font.MusicFontMetrics;
import uk.co.solvalia.scorehelper.measureinfo.CreditWordsInfo;
import uk.co.solvalia.scorehelper.measureinfo.MeasureInfo;
import uk.co.solvalia.scorehelper.measureinfo.PartHelper;
import uk.co.solvalia.scorehelper.measureinfo.PartInfo;
import uk.co.solvalia.scorehelper.midi.MidiRenderer;
import uk.co.solvalia.scorehelper.musicxml.MusicXMLFormatException;
import uk.co.solvalia.scorehelper.musicxml.MusicXMLParseException;
import uk.co.solvalia.scorehelper.musicxml.MusicXMLParser;
import uk.co.solvalia.scorehelper.musicxml.MusicXMLRenderer;
import uk.co.solvalia.scorehelper.symbols.SymbolRenderer;
import uk.co.solvalia.scorehelper.view.MultiGestureDetector;
import uk.co.solvalia.sound.midi.InvalidMidiDataException;
import uk.co.solvalia.sound.midi.MidiSystem;
import uk.co.solvalia.sound.midi.Sequence;

/**
 * Android View that allows viewing a window onto a piece of music in MusicXML
 * form. Allows scrolling, zooming, pinch-zooming, playing etc. and is controlled
 * through a parent activity.
 * @see android.view.View
 */
public class ScoreView extends View implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener
{
	/** For logging */
	public static final String LOG_TAG = "ScoreHelper";
	
	/** Minimum allowed value for the scale at which the score is displayed. */
	public static final float MIN_SCALE = 0.1f;
	/** Maximum allowed value for the scale at which the score is displayed. */
	public static final float MAX_SCALE = 10.0f;
	
	/** Music font object used to draw the score */
	private static Typeface musicFont = null;
	/** Knows how big the glyphs in the musicFont are */
	private static MusicFontMetrics musicFontMetrics = null;
	/** Draws the symbols of the musicFont */
	private static SymbolRenderer sr;
	
	/** Where status messages are shown (OK, error status etc.) */
	private TextView statusView = null;
	
	/** Score parser object */
	private MusicXMLParser parser;
	/** Score draw object */
	private static MusicXMLRenderer renderer = null;
	
	/** List of {@link org.w3c.dom.Element Element}s containing the parts (instruments) of the music. */
	private NodeList parts; 
	/** Maps of measures by part stored by measure number */
	private List<Map<Integer, Node>> partMeasures;
	/** Credit data of the score */
	private List<CreditWordsInfo> credits;
	/** Information about the parts (instruments) of the music */
	private List<PartInfo> partInfos;
	/** Whether or not the music has any transpositions */
	private static int transposableStatus;
	
	/** Which filename to open */
	private String scoreFilename;
	
	/** Whether to transpose to concert pitch [true] or leave at instrument write pitch [false] */
	private boolean concertPitch = false;
	
	/** What file to write MIDI data to for interpretation by the media player */
	private String outFilename = "_DonsMusicXMLPlayerTemp.mid";
	
	private static MediaPlayer mediaPlayer = null;
	
	/** Color to draw the music symbols in */
	public static final Paint BLACK; 
	static {
		// BLACK is shared, and every measure, layout and draw pass changes its text size.
		BLACK = new Paint();
		BLACK.setStyle(Paint.Style.FILL_AND_STROKE);
		BLACK.setColor(Color.BLACK);
	}
	
	/** Used to detect multi-touch screen gestures */
	private ScaleGestureDetector scaleGestureDetector;
	/** Used to detect single-touch screen gestures */
	private GestureDetector gestureDetector;
	/** Used to merge multi-touch screen gestures */
	private MultiGestureDetector multiGestureDetector;
	
	/** Maximum page width. */
	private int unscaledPageWidth = 1200;
	/** List of lists of {@link uk.co.solvalia.scorehelper.measureinfo.MeasureInfo MeasureInfo}. Nested list. */
	private static List<List<MeasureInfo>> measureLines;
	
	/** Toast used to report running out of memory */
	private Toast outOfMemory = null;
	
	/**
	 * Constructor for creating with code that needs a context.
	 * 
	 * @param context
	 */
	public ScoreView(Context context) 
	{
		super(context);
		initialise();
	}
	
	/**
	 * Constructor for creating by inflation from a layout XML.
	 * 
	 * @param context
	 * @param attrs
	 */
	public ScoreView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialise();
	}
	
	/**
	 * Constructor for creating by inflation from a layout XML (with style).
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ScoreView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initialise();
	}
	
	/**
	 * Called by the constructors to initialise.
	 * 
	 * On first view loading loads the music font and font metrics.
	 * 
     * @see SymbolRenderer
     * @see MusicXMLRenderer
     * @see #musicFont
     * @see #musicFontMetrics
     * @see #sr
     * @see #renderer
	 */
	protected void initialise() 
	{
		outOfMemory = Toast.makeText(getContext(), "Out of memory. Closing...", Toast.LENGTH_LONG);
		
		/* Set up the gesture detectors */
		scaleGestureDetector = new ScaleGestureDetector(getContext(), this);
		gestureDetector = new GestureDetector(getContext(), this);
		multiGestureDetector = new MultiGestureDetector(gestureDetector, scaleGestureDetector);
		
		// Font, metrics, symbol renderer and score renderer are static. The first ScoreView
		// creates them and every later one shares them, including zoom and scroll held in sr.
		if (musicFont == null) musicFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Bravura.otf");
		if (musicFontMetrics == null) musicFontMetrics = new BravuraFontMetrics(getResources());
		if (sr == null) sr = new SymbolRenderer(musicFontMetrics, 0, 0, MIN_SCALE, MAX_SCALE, 1.0f);
		if (renderer == null) renderer = new MusicXMLRenderer(this.getResources(), musicFont); 
	}
	
	/**
	 * Sets the TextView used for outputting status messages.
	 * 
	 * @param textView
	 */
	public void setStatusView(TextView textView)
	{
		statusView = textView;
	}
	
	/**
	 * Sets the filename of the score to view and track.
	 * 
	 * @param scoreFilename
	 * @throws SAXException
	 * @throws MusicXMLParseException
	 * @see #setScoreFilename(String, boolean)
	 */
	public void setScoreFilename(String scoreFilename) 
			throws SAXException, MusicXMLParseException
	{
		setScoreFilename(scoreFilename, false);
	}
	
	/**
	 * Sets the filename of the score to view and track.
	 * Sets the value of keepDisplayParams to false to clear the scroll and zoom to defaults.
	 * If keepDisplayParams is true keeps the previous scroll and zoom.
	 * @param scoreFilename
	 * @param keepDisplayParams true = keep zoom and scroll or false = reset these to defaults
	 * @throws SAXException
	 * @throws MusicXMLParseException
	 */
	public void setScoreFilename(String scoreFilename, boolean keepDisplayParams) 
			throws SAXException, MusicXMLParseException
	{
		this.scoreFilename = scoreFilename;
		
		parser = new MusicXMLParser(this.getResources(), scoreFilename);
		
		/* The parts (typically instruments) in order of display */
		parts = parser.getParts();
		partMeasures = parser.getPartMeasures();
		
		/* Credits */
		credits = parser.getCredits();
		
		/* Data structure holding information about the piece of music. */
		partInfos = parser.getPartInfos();
		
		transposableStatus = parser.getTransposableStatus();
		
		// A fresh score resets zoom, scroll and concert pitch and rereads page width and zoom from
		// preferences. Otherwise the current values are kept.
		if (! keepDisplayParams)
		{
			/* Clear display scale and window position */
			sr.setScale(1.0f);
			sr.setXScroll(0);
			sr.setYScroll(0);
			concertPitch = false;
			
			/* Get options */
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
			String widthString = settings.getString(getContext().getString(R.string.pref_page_width_key), getContext().getString(R.string.pref_page_width_default));
			String zoomString = settings.getString(getContext().getString(R.string.pref_page_zoom_key), getContext().getString(R.string.pref_page_zoom_default));
			
			try
			{
				unscaledPageWidth = Integer.parseInt(widthString);
			}
			catch (NumberFormatException e)
			{
				// An unparsable page width falls back to the default resource value.
				unscaledPageWidth = Integer.parseInt(getContext().getString(R.string.pref_page_width_default));
			}
			
			sr.setScale(Float.parseFloat(zoomString));
		}
	
		// Measuring runs between clearClefsKeysTimes and resetClefsKeysTimes so that the clefs,
		// keys and times the renderer remembers do not carry from the measuring pass into layout
		// and drawing.
		renderer.clearClefsKeysTimes();
		measureLines = getLines();
		renderer.resetClefsKeysTimes();
		layoutLines();
		
		this.invalidate();
	}
	
	/**
	 * Get the measures to be displayed in each line.
	 * Each "line" consists of a list of the measures that will fit in the interval boundaries given.
	 * 
	 * Updates "renderer" data structure.
	 * 
	 * @return Lines of measures, or null if no score has been parsed.
	 * 
	 * @see #parts
	 * @see #partMeasures
	 * @see #getLine(int, int, boolean, MusicXMLRenderer, int)
	 * @see #layoutLines()
	 * 
	 */
	public List<List<MeasureInfo>> getLines()
	{
		List<List<MeasureInfo>> measureLines = null;
		
		if (parser != null)
		{
			measureLines = new ArrayList<>();
			
			sr.resetMaxRendered();
			
			int y = 20;
			/* Phase 1: measure widths */
			y += sr.drawCredits(null, unscaledPageWidth, y,
					credits, MusicXMLRenderer.MEASUREMENT_PHASE, BLACK
					) + 50;
			
			int measureNum = 0;
			
			// Text size follows the current scale, so the measured widths depend on the zoom at
			// the time of the call.
			BLACK.setTextSize(50.0f * sr.getScale()); // Multiply by scale factor
			
			boolean firstMeasureInScore = true;
			
			while (true)
			{
				Log.d(LOG_TAG, "OnDraw() : -- Measure["+measureNum+"] ------------------------------------------");
					
				List<MeasureInfo> line = getLine(parts.getLength(), measureNum, 
						firstMeasureInScore, renderer, unscaledPageWidth);

				// Null marks the end of the score. An empty list arises only when measure 0 is
				// missing, and that measure is skipped.
				if (line == null)
					break;
				else if (line.size() == 0)
					measureNum++;
				else
				{
					// Advance past exactly the measures used. The one that overflowed starts the
					// next line.
					measureNum += line.size();
					
					setRequiredWidths(line, unscaledPageWidth);
					measureLines.add(line);
					
					y = y + renderer.getUnscaledYLineOffset() + 120;	
					
					// Only the very first line gets first-in-score treatment.
					firstMeasureInScore = false;
				}
			}
		}
		
		return measureLines;
	}
	
	protected void layoutLines()
	{
		int y = 20;
		/* Phase 2: layout */
		y += sr.drawCredits(null, unscaledPageWidth, y,
				credits, MusicXMLRenderer.LAYOUT_PHASE, BLACK
				) + 50;
		
		int lineStartX = 50;
		// The 20 top margin, the credits block and the 50 gap are the same as in getLines and
		// onDraw, so all three phases agree on where the first line starts.
		int lineStartY = y;
		
		BLACK.setTextSize(50.0f * sr.getScale()); // Multiply by scale factor
		
		boolean firstMeasureInScore = true;
		
		for (List<MeasureInfo> line : measureLines)
		{
			layoutLine(null, lineStartX, lineStartY, renderer, sr, partInfos, 
					 line, firstMeasureInScore, concertPitch);
			 
			firstMeasureInScore = false;
			lineStartY += renderer.getUnscaledYLineOffset() + 120;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		if ((parser != null) && (measureLines != null))
		{
			try
			{
				sr.resetMaxRendered();
				// The renderer carries clefs, keys and times from line to line, so its state is
				// reset before every frame. Otherwise a redraw would start with the state left by
				// the last line.
				renderer.resetClefsKeysTimes();
				
				int y;
					
				y = 20;
		
				/* Phase 3: draw */
				y += sr.drawCredits(canvas, unscaledPageWidth, y,
						credits, MusicXMLRenderer.DRAW_PHASE, BLACK
						) + 50;
				
				int lineStartX = 50;
				int lineStartY = y;
				
				BLACK.setTextSize(50.0f * sr.getScale()); // Multiply by scale factor
					
				int lineCount = 0;
				boolean firstMeasureInScore = true;
					
				for (List<MeasureInfo> line : measureLines)
				{
					Log.d(LOG_TAG, "OnDraw() : -- Measure["+lineCount+"] ------------------------------------------");
					
					drawLine(canvas, lineStartX, lineStartY, renderer, sr, partInfos, 
							 line, firstMeasureInScore, concertPitch);
					
					firstMeasureInScore = false;
					
					// The line step (line offset + 120) must match layoutLines and getLines, so
					// measures are drawn where they were laid out.
					lineStartY = lineStartY + renderer.getUnscaledYLineOffset() + 120;
				} // End for lines
			}
			catch (OutOfMemoryError oome)
			{
				// finish() sits in finally, so the activity closes even if logging or the toast
				// fails. The cast requires the view's context to be an Activity.
				try
				{
					Log.e(LOG_TAG, "ScoreView.onDraw() : Out of memory!");
					
					// Clearing parser and measureLines makes any further onDraw draw nothing while
					// the activity closes.
					parser = null;
					measureLines = null;
					System.gc();
					
					if (outOfMemory != null) outOfMemory.show();
				}
				finally
				{
					((Activity)getContext()).finish();
				}
			}
		} // End if there is data to draw
	} // End onDraw()

	/**
	 * Lay out a line of measures.
	 * The renderer keeps track of the last key, time and clef changes so need a reference to one persistent renderer for each score.
	 *
	 * @param canvas The Canvas to draw into. Can be null.
	 * @param leftHandIndent Horizontal coordinate at which the line starts.
	 * @param lineStartY Vertical coordinate of the line.
	 * @param renderer Used to remember things like key signature across lines of music (i.e. across calls to this function).
	 * @param sr The SymbolRenderer used to draw to the Canvas.
	 * @param partInfos Object representing the parts (instruments) in this score.
	 * @param measureLine One line of measures.
	 * @param firstMeasureInScore
	 * @param concertPitch
	 * 
	 * @see #getLine(int, int, boolean, MusicXMLRenderer, int)
	 * @see #setRequiredWidths(List, float)
	 */
	protected void layoutLine(Canvas canvas, int leftHandIndent, int lineStartY, MusicXMLRenderer renderer, SymbolRenderer sr,
			List<PartInfo> partInfos, List<MeasureInfo> measureLine, boolean firstMeasureInScore, boolean concertPitch)
	{
		boolean firstMeasureInLine = true;
		int rXOffset = 0; 
		int measureInLineNum = 1;
		
		for (MeasureInfo measureInfo : measureLine)
		{
			boolean lastMeasureInLine = (measureInLineNum == measureLine.size());
			
			int measureWidth = renderer.draw(canvas, leftHandIndent + rXOffset, lineStartY, 
					sr, partInfos, measureInfo, firstMeasureInScore, firstMeasureInLine, 
					lastMeasureInLine, concertPitch, MusicXMLRenderer.LAYOUT_PHASE);
			
			Log.d(LOG_TAG, "ScoreView.layoutLine() : Measure phase measureWidth["+measureWidth+"].");
			
			// The offset uses the required width set by setRequiredWidths, not the width returned
			// by draw, so measures sit where drawLine will put them.
			rXOffset += measureInfo.getRequiredWidth();
			firstMeasureInScore = false;
			firstMeasureInLine = false;
			measureInLineNum++;
		}
	}
	
	/**
	 * Draw a line of measures.
	 * The renderer keeps track of the last key, time and clef changes so need a reference to one persistent renderer for each score.
	 *
	 * @param canvas The Canvas to draw into. Can be null.
	 * @param leftHandIndent Horizontal coordinate at which the line starts.
	 * @param lineStartY Vertical coordinate of the line.
	 * @param renderer Used to remember things like key signature across lines of music (i.e. across calls to this function).
	 * @param sr The SymbolRenderer used to draw to the Canvas.
	 * @param partInfos Object representing the parts (instruments) in this score.
	 * @param measureLine One line of measures.
	 * @param firstMeasureInScore
	 * @param concertPitch
	 * 
	 * @see #getLine(int, int, boolean, MusicXMLRenderer, int)
	 * @see #setRequiredWidths(List, float)
	 */
	protected void drawLine(Canvas canvas, int leftHandIndent, int lineStartY, MusicXMLRenderer renderer, SymbolRenderer sr,
			List<PartInfo> partInfos, List<MeasureInfo> measureLine, boolean firstMeasureInScore, boolean concertPitch)
	{
		boolean firstMeasureInLine = true;
		int rXOffset = 0; 
		int measureInLineNum = 1;
		
		for (MeasureInfo measureInfo : measureLine)
		{
			boolean lastMeasureInLine = (measureInLineNum == measureLine.size());
			
			Log.d(LOG_TAG, "ScoreView.drawLine() : Draw phase.");
			
			renderer.draw(canvas, leftHandIndent + rXOffset, lineStartY, 
					sr, partInfos, measureInfo, firstMeasureInScore, firstMeasureInLine, 
					lastMeasureInLine, concertPitch, MusicXMLRenderer.DRAW_PHASE);		
			
			// Same advance as layoutLine, so drawn measures line up with their layout.
			rXOffset += measureInfo.getRequiredWidth();
			firstMeasureInScore = false;
			firstMeasureInLine = false;
			measureInLineNum++;
		}
		
	}
	
	protected List<MeasureInfo> getLine(int nParts, int measureNum, boolean firstMeasureInScore,
			MusicXMLRenderer renderer, int widthBoundary
			) 
	{
		boolean firstMeasureInLine = true;
		int lineWidth = 0;
		List<MeasureInfo> measureLine = new ArrayList<>();
		
		while (lineWidth <= widthBoundary)
		{
			Node[] measureNodes = getMeasure(nParts, measureNum);
			

			// A missing measure 0 yields an empty list rather than null, so getLines steps on to
			// measure 1 instead of treating the score as ended.
			if ((measureNodes == null) && (measureNum == 0))
			{
				break;
			}
			else if (measureNodes == null)
			{
				// Any other missing measure number ends the line. Null is returned only when the
				// line is still empty, and getLines takes that as the end of the score.
				if (measureLine.size() == 0) measureLine = null;
				break;
			}
			else
			{
				List<PartHelper> measureParts = parser.getMeasureInfo(measureNum, measureNodes);
				
				MeasureInfo measureInfo = renderer.getMeasureInfo(sr, partInfos, measureNum, 
						measureParts, firstMeasureInScore, firstMeasureInLine, concertPitch);
				
				lineWidth += measureInfo.getMeasuredWidth();
				
				// The first measure of a line is always kept, even if it is wider than the boundary
				if ((!firstMeasureInLine) && (lineWidth > widthBoundary)) break;
				
				// A measure that overflows the boundary is neither added nor counted, so it
				// becomes the first measure of the next line.
				measureLine.add(measureInfo);
				firstMeasureInLine = false;
				firstMeasureInScore = false;			

				measureNum++;
			}
		}
		
		return measureLine;
	}
	
	protected Node[] getMeasure(
			int nParts, int measureNum
			) {
		
		int i;
		Node[] measureNodes = new Node[nParts];
		boolean measureFound = false;
		
		for (i=0; i < nParts; i++)
		{
			measureNodes[i] = null;
			// Measure maps are indexed in the same order as parts. A part without this measure
			// number leaves a null entry.
			Node measureNode = partMeasures.get(i).get(measureNum);
			measureNodes[i] = measureNode;
			if (measureNode != null) measureFound = true;
		}
				
		// Null only when no part has the measure, so a measure present in just some parts is still
		// laid out.
		if(! measureFound) measureNodes = null;
		
		return measureNodes;
	}
	
	protected void setRequiredWidths(List<MeasureInfo> measureLine, float boundaryWidth)
	{
		if (measureLine.size() == 1)
		{
			Log.d(LOG_TAG, "ScoreView.setRequiredWidths() : Single measure.");
			// A lone measure is given exactly the boundary width, even when getLine kept it
			// because it was wider than the boundary.
			measureLine.get(0).setRequiredWidth((int)boundaryWidth);
		}
		else
		{
			float totalWidth = 0;
			float totalSpaces = 0;
			
			for (MeasureInfo measureInfo : measureLine)
			{
				totalWidth += measureInfo.getMeasuredWidth();
				totalSpaces += measureInfo.getSpacersWidth();
			}
			
			float excessWidth = boundaryWidth - totalWidth;
			
			if (totalSpaces == 0)
			{
				// With no spacers the excess is shared equally, e.g. 100 spare pixels over 4
				// measures adds 25 to each.
				for (MeasureInfo measureInfo : measureLine)
				{
					int reqWidth = (int)((excessWidth / measureLine.size()) + measureInfo.getMeasuredWidth());
					Log.d(LOG_TAG, "ScoreView.setRequiredWidths() : Zero total space. RequiredWidth["+reqWidth+"].");
					measureInfo.setRequiredWidth(reqWidth);
				}
			}
			else
			{
				float reqTotalWidth = 0;
				// Spacers absorb all the excess width. E.g. boundary 1200, measured widths 500 and
				// 600 (total 1100), spacers 100 and 150 (total 250): excess is 100 and ratio
				// 350/250 = 1.4, giving 400+140 = 540 and 450+210 = 660, exactly 1200. getLine
				// keeps a multi-measure line within the boundary, so excess is never negative here
				// and the ratio is at least 1.
				float ratio = (excessWidth + totalSpaces) / totalSpaces;
				int reqWidth;
				
				for (MeasureInfo measureInfo : measureLine)
				{
					reqWidth = (int)(
							(measureInfo.getMeasuredWidth() - measureInfo.getSpacersWidth())
							+ (measureInfo.getSpacersWidth() * ratio));
					measureInfo.setRequiredWidth(reqWidth);
					reqTotalWidth += reqWidth;
					Log.d(LOG_TAG, "ScoreView.setRequiredWidths() : " +
							"MaxWidth["+boundaryWidth+"]" +
							" totalWidth["+totalWidth+"]" +
							" extraSpace["+excessWidth+"]" +
							" spacesScaleFactor["+ratio+"]" +
							" measured["+measureInfo.getMeasuredWidth()+"]" +
							" inc spacers["+measureInfo.getSpacersWidth()+"]" +
							" required["+measureInfo.getRequiredWidth()+"]" +
							" measureSpacersScale["+measureInfo.getSpacersScale()+"]."
							);
				}
				
				// Truncating each width to int can leave the line a few pixels short, so the last
				// measure takes the remainder and the line ends on the boundary.
				if (reqTotalWidth < boundaryWidth)
				{
					MeasureInfo measureInfo = measureLine.get(measureLine.size() - 1);
					
					measureInfo.setRequiredWidth((int)(measureInfo.getRequiredWidth()
							+ boundaryWidth - reqTotalWidth));
				}
			}
		}
	}
	
	public CreditWordsInfo getTitle() 
	{
		if (parser == null)
		{
			Log.w(LOG_TAG, "ScoreView.getTitle() : Null parser.");
			return null;
		}
		else
		{
			return getTitle(parser.getCredits()); 
		}
	}
	
	public static CreditWordsInfo getTitle(List<CreditWordsInfo> credits)
	{
		int topIndex = 0;
		int topSize = 0;
		
		if ((credits == null) || (credits.size() == 0))
		{
			Log.w(LOG_TAG, "ScoreView.getTitle() : No credits.");
			return null;
		}
		
		// First look for title element.
		for (CreditWordsInfo credit : credits)
		{
			// A credit typed as title wins outright. Otherwise the largest font size wins, the
			// first one on ties, and the first credit if no size is above 0.
			if (CreditWordsInfo.TITLE.equals(credit.getType()))
			{
				return credit;
			}
		}
		
		// If there isn't one, find biggest one.
		int i = 0;
		for (CreditWordsInfo credit : credits)
		{
			int fontSize = credit.getFontSize();
			if (fontSize > topSize)
			{
				topSize = fontSize;
				topIndex = i;
			}
			i++;
		}
		
		return credits.get(topIndex);
	}
	
	public List<PartInfo> getPartInfos()
	{
		return partInfos;
	}
	
	public void toggleConcertPitch()
	{
		concertPitch = !concertPitch;
	}
	
	public void toggleConcertPitchAndRedraw()
	{
		toggleConcertPitch();
		
		// Concert pitch is read by getMeasureInfo, so the lines are measured and laid out again
		// before the redraw, from the score's first clefs, keys and times as setScoreFilename
		// does, not from those that the last drawing left.
		renderer.clearClefsKeysTimes();
		measureLines = getLines();
		renderer.resetClefsKeysTimes();
		layoutLines();
		
		invalidate();
	}

	public void setConcertPitch(boolean concertPitch) {
		this.concertPitch = concertPitch;
	}
	
	public boolean isConcertPitch()
	{
		return concertPitch;
	}
	
	public List<List<MeasureInfo>> getMeasureLines() 
	{
		return measureLines;
	}
	
	public int getTransposableStatus()
	{
		return transposableStatus;
	}
	
	public void play(boolean swung, boolean playCueNotes, int transposeSemitones, float speedFactor, int repeats)
			throws MusicXMLFormatException, IOException
	{
		Log.d(LOG_TAG, "ScoreView.play() : Swung["+swung+"].");
		// The player is static, so any previous one is stopped and released before a new one is
		// created.
		stop();
		
		MidiRenderer midiRenderer = new MidiRenderer();
		
		try 
		{
			Sequence seq = midiRenderer.createMidiSequence(partInfos, renderer.getInitTranspositions(), 
					renderer.getInitTimeSignatures(), measureLines, 
					swung, playCueNotes, transposeSemitones,
					speedFactor, repeats);
			// The sequence is written to a file in app storage and played back from that file.
			MidiSystem.write(seq, 1, new File(getContext().getFilesDir()+"/"+outFilename));
			
			mediaPlayer = new MediaPlayer();
			File tmpOutFile = new File(getContext().getFilesDir()+"/"+outFilename);
			if (tmpOutFile.exists())
			{
				// The player keeps its own copy of the descriptor, so the stream is closed once
				// the player has started, or has failed.
				try (FileInputStream fis = new FileInputStream(tmpOutFile))
				{
					FileDescriptor fd = fis.getFD();
					mediaPlayer.setDataSource(fd);
					mediaPlayer.prepare();
					mediaPlayer.start();
				}
			}
		} 
		catch (InvalidMidiDataException e) 
		{
			Log.e(LOG_TAG, "ScoreView.play() : IMDE : "+e.toString());
		} 
		catch (IOException e) 
		{
			// The caller shows the error, since nothing plays.
			e.printStackTrace();
			throw e;
		}
	}
	
	public void stop()
	{
		if(mediaPlayer != null)
		{
			try
			{
				mediaPlayer.stop();
			}
			catch (IllegalStateException e)
			{
				// Ignore: a player that never got prepared can't stop, but is released all the same.
			}
			finally
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	
	/**
	 * Increase the scale factor (zoom).
	 */
	public void zoomIn()
	{
		float scale = sr.getScale() + 0.2f;
		// Steps of 0.2 are clamped to MIN_SCALE..MAX_SCALE, e.g. 9.9 + 0.2 becomes 10.0.
		if (scale > MAX_SCALE) scale = MAX_SCALE;
		sr.setScale(scale);
		this.invalidate();
	}
	
	/**
	 * Decrease the scale factor (zoom).
	 */
	public void zoomOut()
	{
		float scale = sr.getScale() - 0.2f;
		if (scale < MIN_SCALE) scale = MIN_SCALE;
		sr.setScale(scale);
		this.invalidate();
	}
	
	/**
	 * Set scale factor (zoom) to 100%.
	 */
	public void zoom100()
	{
		sr.setScale(1.0f);
		this.invalidate();
	}
	
	/**
	 * Set scale factor (zoom) to 200%.
	 */
	public void zoom200()
	{
		sr.setScale(2.0f);
		this.invalidate();
	}
	
	/**
	 * Set scale factor (zoom) to default set in settings.
	 * This is normally user modifiable.
	 */
	public void zoomDefault()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
		Log.d(LOG_TAG, "ScoreView.zoomDefault() : Zoom["+settings.getString(getContext().getString(R.string.pref_page_zoom_key), null)+"].");
		String zoomString = settings.getString(getContext().getString(R.string.pref_page_zoom_key), getContext().getString(R.string.pref_page_zoom_default));
		sr.setScale(Float.parseFloat(zoomString));
		this.invalidate();
	}
	
	/** Intercepts the onTouchEvent(). Allows screen input to be trapped. */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		return multiGestureDetector.onTouchEvent(event);
	}

	/** @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent) */
	@Override
	public boolean onDown(MotionEvent e) 
	{
		return true;
	}

	/** @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float) */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		return false;
	}

	/** @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent) */
	@Override
	public void onLongPress(MotionEvent e) 
	{
	}

	/** @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float) */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) 
	{
		// GestureDetector reports distance as previous minus current position, so it is negated to
		// move the score with the finger.
		sr.incrementXScroll((int)-distanceX);
		sr.incrementYScroll((int)-distanceY);

		this.invalidate();
		
		return true;
	}

	/** @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent) */
	@Override
	public void onShowPress(MotionEvent e) 
	{
	}

	
	/** @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent) */
	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}

	/** @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScale(android.view.ScaleGestureDetector) */
	@Override
	public boolean onScale(ScaleGestureDetector detector) 
	{
		// Scales about the pinch focus point.
		sr.multiplyScale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
		
		this.invalidate();
		
		return true;
	}

	/** @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleBegin(android.view.ScaleGestureDetector) */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning true lets the ScaleGestureDetector go on to deliver onScale events for this
		// gesture.
		return true;
	}

	/** @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleEnd(android.view.ScaleGestureDetector) */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

}

package uk.co.solvalia.scorehelper.musicxml;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.co.solvalia.scorehelper.font.SmuflCharMap;
import uk.co.solvalia.scorehelper.measureinfo.ClefInfo;
import uk.co.solvalia.scorehelper.symbols.SymbolRenderer;

/**
 * Provides methods to keep track of and draw octave shifts for place / draw order reasons.
 * <p/>
 */
public class OctaveShiftRenderer
{
	public static final String LOG_TAG = "ScoreHelper";
	
	/**
	 * Map of Part -> Staff -> octave shift info -- Note: is this per staff or per voice?
	 */
	private Map<String, OctaveShiftInfo> octaveShiftMap = new HashMap<String, OctaveShiftInfo>();
	
	/**
	 * Per part, the staff numbers already handled in this pass, so processNullOctaveShift skips
	 * staves that had an explicit call.
	 */
	private Map<Integer, Set<Integer>> processedStavesMap = new HashMap<Integer, Set<Integer>>();
	
	/*--------------------------------------------------------------------------------------------*/
	
	
	/**
	 * Add or Remove or draw octave shift
	 *
	 * @param canvas            - Canvas to draw
	 * @param x                 - x coordinate
	 * @param yAbove            - y coordinate if above the stave
	 * @param yBelow            - y coordinate if below the stave
	 * @param partNum           - part number
	 * @param staffNum          - staff number
	 * @param firstMeasureInLine- boolean true if measure is the first of 0 or more on the line
	 * @param lastMeasureInLine - boolean true if measure is the last of 0 or more on the line
	 * @param startOfBar        - boolean true if at start of bar (ie after barline or before, depending on place in line)
	 * @param endOfBar          - boolean true if at end of bar (ie after barline or before, depending on place in line)
	 * @param sr                - SymbolRenderer class to draw new octave shift
	 * @param octaveShift       - type of octave shift 8ava, 8vb etc
	 * @param charMap
	 * @param phase
	 * @param paint
	 */
	public void processOctaveShift(Canvas canvas, int x, int yAbove, int yBelow, int partNum, int staffNum, boolean firstMeasureInLine,
					  boolean lastMeasureInLine, boolean startOfBar, boolean endOfBar, SymbolRenderer sr, Integer octaveShift,
					  SmuflCharMap charMap, int phase,
										Paint paint)
	{
		
		
		// Every call records its staff, including calls made from processNullOctaveShift.
		Set<Integer> processedStaves = processedStavesMap.get(partNum);
		if (processedStaves == null)
		{
			processedStaves = new HashSet<Integer>();
			processedStavesMap.put(partNum, processedStaves);
		}
		processedStaves.add(staffNum);
		
		// Shifts are tracked per part and staff: part 2 staff 1 is "2_1". The separator keeps
		// "1_12" and "11_2" apart.
		String key = getKey(partNum, staffNum);
		
		OctaveShiftInfo octaveShiftInfo = octaveShiftMap.get(key);
		
		// State changes run in every phase; only phase 3 draws.
		if (octaveShift == null) //ie continue the line
		{
			// A new line needs both the first measure and the start of the bar; the segment then
			// restarts at x and is drawn as a continuation.
			if (octaveShiftInfo != null && firstMeasureInLine && startOfBar)
			{
				octaveShiftInfo.setStartX(x);
				octaveShiftInfo.setLineContinuation(true);
			}
			// At the end of a line the segment is drawn without its end mark, and the entry stays
			// open for the next line.
			if (octaveShiftInfo != null && lastMeasureInLine && endOfBar && phase == MusicXMLRenderer.DRAW_PHASE)
			{
				
				sr.drawOctaveShift(canvas, octaveShiftInfo.getStartX(), yAbove, yBelow, x, octaveShiftInfo.getOctaveShift(), false,
						  octaveShiftInfo.isLineContinuation(), charMap, paint);
			}
		}
		else
		{
			
			switch (octaveShift)
			{
			// A stop in a phase other than 3 removes the entry without drawing.
			case 0: //0 is stop line
				if (phase == MusicXMLRenderer.DRAW_PHASE && octaveShiftInfo != null)
				{
					sr.drawOctaveShift(canvas, octaveShiftInfo.getStartX(), yAbove, yBelow, x, octaveShiftInfo.getOctaveShift(), true,
							  octaveShiftInfo.isLineContinuation(), charMap, paint);
				}
				
				//remove octave shift
				octaveShiftMap.remove(key);
				break;
			// Any non-zero value starts a shift, replacing an open one on the same staff without
			// drawing it.
			default:
				octaveShiftMap.put(key, new OctaveShiftInfo(true, octaveShift, x));
				
			}
			
		}
	}
	
	/**
	 * Applies octaveShift to every staff 1 to numStaffs of the part that was not already handled
	 * explicitly.
	 */
	public void processNullOctaveShift(Canvas canvas, int x, int yAbove, int yBelow, int partNum,
												   boolean firstMeasureInLine,
												   boolean lastMeasureInLine, boolean startOfBar,
												   boolean endOfBar, int numStaffs,
												   SymbolRenderer sr, Integer octaveShift,
												   List<List<ClefInfo>> currentClefs,
												   SmuflCharMap charMap, int phase,
												   Paint paint)
	{
		Set<Integer> processedStaves = processedStavesMap.get(partNum);

		for (int i = 1; i <= numStaffs; i++)
		{
			// Staff numbers are 1-based; the y offset lookup is 0-based.
			int octaveShiftY = SymbolRenderer.getUnscaledYOffset(currentClefs, partNum, i-1); //i-1: 1->0

			if (isProcessed(processedStaves, i))
			{
				continue;
			}

			processOctaveShift(canvas, x, yAbove+octaveShiftY, yBelow+octaveShiftY, partNum, i, firstMeasureInLine, lastMeasureInLine, startOfBar, endOfBar, sr, octaveShift, charMap, phase, paint);
		}
		// processOctaveShift makes the part's set on its first call, so it is fetched again to be
		// cleared for the next pass.
		processedStaves = processedStavesMap.get(partNum);
		if(processedStaves != null)
		{
			processedStaves.clear();
		}
	}
	
	private boolean isProcessed(Set<Integer> processedStaves, int staffNum)
	{
		if (processedStaves == null) return false;
		return processedStaves.contains(staffNum);
	}
	
	/**
	 * Checks to see if octaveShift is active for a particular part and staff number
	 *
	 * @param partNum  the part to check
	 * @param clefNum number to check
	 * @return the octaveShift of null
	 */
	public Integer getOctaveShift(int partNum, int clefNum)
	{
		// clefNum is the staff number used in the key; null when no shift is open there.
		OctaveShiftInfo osi = octaveShiftMap.get(getKey(partNum, clefNum));
		return osi == null ? null : osi.getOctaveShift();
	}
	
	/**
	 * Gets the key for the map
	 *
	 * @param partNum  to check
	 * @param clefNum for this part to check
	 * @return the key to the map
	 */
	private String getKey(int partNum, int clefNum)
	{
		return partNum + "_" + clefNum;
	}
	
	/*--------------------------------------------------------------------------------------------*/
	
	/**
	 * Nested class contains octave shift info per part/staff
	 */
	private class OctaveShiftInfo
	{
		/**
		 * If we're in a octaveShift section or not
		 */
		private boolean inOctaveShift = false;
		
		/**
		 * The type of octave shift.
		 */
		private Integer octaveShift = null;
		
		/**
		 * True if this is a continuation of a preceding line.
		 */
		private boolean lineContinuation = false;
		
		
		/**
		 * The x coordinate of the start of the octave shift.
		 */
		private int startX = 0;
		
		/**
		 * Constructor called when processOctaveShift starts an octave shift
		 *
		 * @param inOctaveShift - boolean
		 * @param octaveShift - Integer
		 * @param startX - int
		 */
		public OctaveShiftInfo(boolean inOctaveShift, Integer octaveShift, int startX)
		{
			super();
			this.inOctaveShift = inOctaveShift;
			this.octaveShift = octaveShift;
			this.startX = startX;
		}
		
		public Integer getOctaveShift()
		{
			return octaveShift;
		}
		
		public int getStartX()
		{
			return startX;
		}
		
		public void setStartX(int startX)
		{
			this.startX = startX;
		}
		
		public boolean isLineContinuation()
		{
			return lineContinuation;
		}
		
		public void setLineContinuation(boolean lineContinuation)
		{
			this.lineContinuation = lineContinuation;
		}

	}
}

package uk.co.solvalia.scorehelper.musicxml;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

import uk.co.solvalia.scorehelper.font.SmuflCharMap;
import uk.co.solvalia.scorehelper.symbols.SymbolRenderer;

/**
 * Provides methods to keep track of and draw pedals for load/draw order reasons.
 * <p/>
 */
public class PedalRenderer
{
	public static final String LOG_TAG = "ScoreHelper";
	
	/**
	 * Map of Part -> pedal Info -- Note: is this per staff or per voice?
	 */
	private Map<Integer, PedalInfo> pedalMap = new HashMap<Integer, PedalInfo>();
	
	/*--------------------------------------------------------------------------------------------*/
	
	
	/**
	 * Add or Remove or draw pedal
	 *
	 * @param canvas            - Canvas to draw
	 * @param x                 - x coordinate
	 * @param y                 - y coordinate
	 * @param partNum           - part number
	 * @param firstMeasureInLine- boolean true if measure is the first of 0 or more on the line
	 * @param lastMeasureInLine - boolean true if measure is the last of 0 or more on the line
	 * @param startOfBar        - boolean true if at start of bar (ie after barline or before, depending on place in line)
	 * @param endOfBar          - boolean true if at end of bar (ie after barline or before, depending on place in line)
	 * @param sr                - SymbolRenderer class to draw new pedal
	 * @param pedalType         - Integer whether: start, stop or continue line
	 * @param pedalLine         - draw line or pedal text depending on line=yes in xml
	 * @param charMap           - for getting the unicode to render the pedals
	 * @param paint
	 */
	public void processPedal(Canvas canvas, int x, int y, int partNum, boolean firstMeasureInLine,
					  boolean lastMeasureInLine, boolean startOfBar, boolean endOfBar, SymbolRenderer sr,
								 Integer pedalType, boolean pedalLine, SmuflCharMap charMap, Paint paint)
	{
		
		// Pedals are tracked per part only, so a part has at most one open pedal.
		PedalInfo pedalInfo = pedalMap.get(partNum);
		
		// A null type continues an open pedal. Moving to a new line needs both the first measure
		// and the start of the bar.
		if (pedalType == null) //ie continue the line
		{
			if (pedalInfo != null && firstMeasureInLine && startOfBar)
			{
				pedalInfo.setStartX(x);
				pedalInfo.setLineContinuation(true);
			}
			// Draws the segment ending on this line without an end mark; pedalType is null here
			// and the entry stays open.
			if (pedalInfo != null && lastMeasureInLine && endOfBar)
			{
				
				sr.drawPedal(canvas, pedalInfo.getStartX(), y, x, pedalType, pedalInfo.isPedalLine(), false,
						  pedalInfo.isLineContinuation(), charMap, paint);
			}
		}
		else
		{
			
			// 1 starts a pedal and draws its start at x; 2 draws a mark at x without touching
			// state; other values are ignored.
			switch (pedalType)
			{
			case 0: //0 is stop line
				// A stop with no open pedal draws nothing and leaves the map as it is. The stop
				// uses this call's pedalLine, while line-end segments use the stored one.
				if (pedalInfo != null)
				{
					sr.drawPedal(canvas, pedalInfo.getStartX(), y, x, pedalType, pedalLine, true,
							  pedalInfo.isLineContinuation(), charMap, paint);
					
					//remove pedal
					pedalMap.remove(Integer.valueOf(partNum));
				}
				break;
			case 1:
				// Replaces any open pedal on this part without drawing it.
				pedalMap.put(partNum, new PedalInfo(pedalLine, x));
				sr.drawPedal(canvas, x, y, x, pedalType, false, false, false, charMap, paint);
				break;
			case 2:
				sr.drawPedal(canvas, x, y, x, pedalType, false, false, false, charMap, paint);
				break;
			}
		}
	}
	
	/*--------------------------------------------------------------------------------------------*/
	
	/**
	 * Nested class contains pedal info per part
	 */
	private class PedalInfo
	{
		
		/**
		 * If this should be drawn as a line or symbol
		 */
		private boolean pedalLine = false;
		
		
		/**
		 * The x coordinate of the start of the pedal.
		 */
		private int startX = 0;
		
		/**
		 * True if this is a continuation of preceding line
		 */
		private boolean lineContinuation = false;
		
		/**
		 * Constructor called when processPedal gets pedalType==1 //start pedal
		 *
		 * @param pedalLine
		 * @param startX    - int
		 */
		public PedalInfo(boolean pedalLine, int startX)
		{
			super();
			this.pedalLine = pedalLine;
			this.startX = startX;
		}
		
		
		public boolean isPedalLine()
		{
			return pedalLine;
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

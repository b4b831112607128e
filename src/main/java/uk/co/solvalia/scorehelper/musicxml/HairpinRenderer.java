package uk.co.solvalia.scorehelper.musicxml;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

import uk.co.solvalia.scorehelper.symbols.SymbolRenderer;

/**
 * Provides methods to keep track of and draw hairpins for load/draw order reasons.
 * <p/>
 * //TODO put LOG_TAG in one place
 */
public class HairpinRenderer
{
	public static final String LOG_TAG = "ScoreHelper";
	
	/**
	 * Map of Part -> hairpin Info -- Note: is this per staff or per voice?
	 */
	private Map<Integer, WedgeInfo> hairpinMap = new HashMap<Integer, WedgeInfo>();
	
	/*--------------------------------------------------------------------------------------------*/
	
	
	/**
	 * Add or Remove or draw hairpin
	 *
	 * @param canvas            - Canvas to draw
	 * @param x                 - x coordinate
	 * @param y                 - y coordinate
	 * @param partNum           - part number
	 * @param firstMeasureInLine- boolean true if measure is the first of 0 or more on the line
	 * @param lastMeasureInLine - boolean true if measure is the last of 0 or more on the line
	 * @param endOfBar          - boolean true if at end of bar (ie after barline or before, depending on place in line)
	 * @param sr                - SymbolRenderer class to draw new hairpin
	 * @param wedgeType         - Integer whether: start, stop or continue wedge
	 * @param paint
	 */
	public void processHairpin(Canvas canvas, int x, int y, int partNum, boolean firstMeasureInLine,
										boolean lastMeasureInLine, boolean endOfBar, SymbolRenderer sr, Integer wedgeType,
										Paint paint)
	{
		// Hairpins are tracked per part only, so a part holds at most one open hairpin whatever
		// its staves or voices.
		WedgeInfo wedgeInfo = hairpinMap.get(Integer.valueOf(partNum));
		
		if(wedgeType == null) //ie continue the wedge
		{
			// When a hairpin carries onto a new line, its start moves to this first measure so the
			// next segment begins on the new line.
			if(wedgeInfo != null && wedgeInfo.isInWedge() && firstMeasureInLine)
			{
				wedgeInfo.setStartX(x);
			}
			// On the last bar of a line the open segment is drawn now, ending 12 before x, and the
			// entry stays in the map for the next line.
			if(wedgeInfo != null && wedgeInfo.isInWedge() && lastMeasureInLine && endOfBar)
			{
				//end the hairpin slightly before x at the end of the line
				sr.drawHairpin(canvas, wedgeInfo.getStartX(), y, x - 12, wedgeInfo.isCresc(), paint);
			}
		}
		else
		{
			// Values other than -1, 0 and 1 are ignored. A start while a hairpin is open replaces
			// it without drawing the old one.
			switch(wedgeType)
			{
			case -1:
				//-1 is start diminuendo
				hairpinMap.put(Integer.valueOf(partNum), new WedgeInfo(true, false, x));
				break;
			case 0:
				//0 is stop
				if(wedgeInfo != null)
				{
					// A stop with no open hairpin draws nothing but still clears the part.
					sr.drawHairpin(canvas, wedgeInfo.getStartX(), y, x, wedgeInfo.isCresc(), paint);
				}
				
				//remove hairpin
				hairpinMap.remove(Integer.valueOf(partNum));
				break;
			case 1:
				//1 is crescendo
				hairpinMap.put(Integer.valueOf(partNum), new WedgeInfo(true, true, x));
				break;
			default:
				break;
			}
		}
	}
	
	/*--------------------------------------------------------------------------------------------*/
	
	/**
	 * Nested class contains hairpin info per voice/staff?
	 */
	private class WedgeInfo
	{
		/**
		 * If we're in a hairpin section or not
		 */
		private boolean inWedge = false;
		
		/**
		 * If this should swell (true) or diminuendo (false) the sound.
		 */
		private boolean cresc = false;
		
		/**
		 * The x coordinate of the start of the hairpin.
		 */
		private int startX = 0;
		
		/**
		 * Constructor called when processHairpin gets wedgeType==-1 //diminuendo
		 * or wedgeType==1 //crescendo 
		 * 
		 * @param inWedge - boolean
		 * @param cresc - boolean
		 * @param startX - int
		 */
		public WedgeInfo(boolean inWedge, boolean cresc, int startX)
		{
			super();
			this.inWedge = inWedge;
			this.cresc = cresc;
			this.startX = startX;
		}
		
		public boolean isInWedge()
		{
			return inWedge;
		}
		
		public boolean isCresc()
		{
			return cresc;
		}
		
		public int getStartX()
		{
			return startX;
		}
		
		public void setStartX(int startX)
		{
			this.startX = startX;
		}
	}
}

package uk.co.solvalia.scorehelper.musicxml;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

import uk.co.solvalia.scorehelper.font.SmuflCharMap;
import uk.co.solvalia.scorehelper.measureinfo.MeasureInfo;
import uk.co.solvalia.scorehelper.measureinfo.TimeInfo;
import uk.co.solvalia.scorehelper.symbols.SymbolRenderer;

/**
 * To draw the time signatures
 * <p/>
 */
public class TimeSignatureRenderer
{
	public static String LOG_TAG = "ScoreHelper";
	
	
	/**
	 * @param canvas             - canvas to draw
	 * @param x                  - the x co-ordinate
	 * @param y                  - the y co-ordinate
	 * @param sr                 - Symbol Renderer to draw
	 * @param currentTimes       - keeps track of times
	 * @param measure            - MeasureInfo - for the parts
	 * @param charMap            - character map
	 * @param phase              - Needed to draw symbols
	 * @param paint              - paint to size the symbols
	 */
	public static int drawTimeSignatures(Canvas canvas, int x, int y, SymbolRenderer sr,
													 List<List<TimeInfo>> currentTimes,
													 MeasureInfo measure, SmuflCharMap charMap,
													 int phase, Paint paint)
	{
		int maxWidth = 0;
		int partCount = 0;
		// Returns the widest signature over all staves so they share one column.
		for (List<TimeInfo> times : currentTimes)
		{
			int clefCount = 0;
			for (TimeInfo timeInfo : times)
			{
				//used for multiple staffs
				int yStaffClefOffset = SymbolRenderer.getUnscaledYOffset(currentTimes, partCount, clefCount);
				
				int width = drawTimeSignature(canvas, x, (y + yStaffClefOffset), sr, timeInfo, charMap, phase, paint);
				maxWidth = Math.max(maxWidth, width);
				clefCount++;
			}
			partCount++;
		}
		
		return maxWidth;
		
	}
	
	/**
	 * Creates 1 or 2 digit SMuFL Unicode characters from an integer
	 *
	 * @param charMap     - to get the numbers as unicode
	 * @param number - for which to calculate the unicode
	 * @return String containing SMuFL Unicode composited for 1 or 2 digits
	 */
	protected static String getSmuflUnicode(SmuflCharMap charMap, int number)
	{
		// Builds digit glyph names: 12 gives timeSig1 then timeSig2, 6 gives only timeSig6 and 0
		// gives timeSig0. Meant for 0 to 99.
		int tens = number / 10;
		int units = number % 10;
		StringBuilder sb = new StringBuilder();
		if (tens > 0)
		{
			sb.append(charMap.getUnicode("timeSig" + tens));
		}
		sb.append(charMap.getUnicode("timeSig" + units));
		return sb.toString();
	}
	
	/**
	 *
	 * @param canvas  - canvas to draw
	 * @param x       - the x co-ordinate
	 * @param y       - the y co-ordinate
	 * @param sr      - Symbol Renderer to draw
	 * @param timeInfo  - stores the time signature info
	 * @param charMap - character map
	 * @param phase   - Needed to draw symbols
	 * @param paint
	 * @return the width of the time signature
	 */
	public static int drawTimeSignature(Canvas canvas, int x, int y,
													SymbolRenderer sr, TimeInfo timeInfo,
													SmuflCharMap charMap, int phase,
													Paint paint)
	{
		int width = 0;
		
		String timeSymbol = timeInfo.getTimeSymbol();
		
		if (timeSymbol == null)
		{
			String beatsUnicode = getSmuflUnicode(charMap, timeInfo.getBeats());
			int beatsWidth = sr.getUnscaledWidth(beatsUnicode, paint);
			
			String beatTypeUnicode = getSmuflUnicode(charMap, timeInfo.getBeatType());
			int beatTypeWidth = sr.getUnscaledWidth(beatTypeUnicode, paint);
			// Both numbers are centred on the wider: beats 20 wide over a beat type 10 wide gives
			// width 20 and a beat type offset of 5.
			width = Math.max(beatsWidth, beatTypeWidth);
			
			int beatsX = (width - beatsWidth) / 2;
			int beatTypeX = (width - beatTypeWidth) / 2;
			
			// The width is worked out in every phase; only phase 3 draws, with beats 12 and beat
			// type 36 below y.
			if (phase == MusicXMLRenderer.DRAW_PHASE)
			{
				sr.drawSymbol(canvas, x + beatsX, (int)(y + 12.0f), beatsUnicode, paint);
				sr.drawSymbol(canvas, x + beatTypeX, (int)(y + 36.0f), beatTypeUnicode, paint);
			}
		}
		else
		{
			
			String symbolUnicode = "";
			// Only "common" and "cut" have glyphs; any other symbol text matches neither branch.
			if ("common".equals(timeSymbol))
			{
				symbolUnicode = charMap.getUnicode("timeSigCommon");
			}
			else if ("cut".equals(timeSymbol))
			{
				symbolUnicode = charMap.getUnicode("timeSigCutCommon");
			}
			
			if (phase == MusicXMLRenderer.DRAW_PHASE)
			{
				// Here the width comes from drawSymbol; other phases measure the same glyph.
				width = sr.drawSymbol(canvas, x, (int)(y + 24.0f), symbolUnicode, paint);
			}
			else
			{
				width = sr.getUnscaledWidth(symbolUnicode, paint);
			}
		}
		return width;
	}
}

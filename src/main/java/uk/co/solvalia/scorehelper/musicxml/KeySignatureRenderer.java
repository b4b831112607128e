package uk.co.solvalia.scorehelper.musicxml;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

import uk.co.solvalia.scorehelper.font.SmuflCharMap;
import uk.co.solvalia.scorehelper.measureinfo.ClefInfo;
import uk.co.solvalia.scorehelper.measureinfo.KeyInfo;
import uk.co.solvalia.scorehelper.measureinfo.TransposeHelper;
import uk.co.solvalia.scorehelper.measureinfo.TransposeInfo;
import uk.co.solvalia.scorehelper.symbols.SymbolRenderer;

public class KeySignatureRenderer
{
	public static final String LOG_TAG = "ScoreHelper";
	
	public static final float KEY_SIGNATURE_SPACING = 1.2f;
	
	/**
	 * Renders the key signatures for multiple parts and/or staffs
	 *
	 * @param canvas            - canvas to draw
	 * @param x                 - the x co-ordinate of the staves
	 * @param y                 - the y co-ordinate
	 * @param sr                - Symbol Renderer to draw
	 * @param clefs             - List of Clefs by part
	 * @param keys              - List of Keys by part
	 * @param transpositions    - List of Transposition Info by part
	 * @param concertPitch      - display as Concert Pitch or not
	 * @param charMap           - character map
	 * @param phase             - draw phase
	 * @param paint             - Paint for sizing symbols
	 * @return the width
	 */
	public static int drawKeySignatures(Canvas canvas, int x, int y, SymbolRenderer sr,
													List<List<ClefInfo>> clefs, List<List<KeyInfo>> keys,
													List<TransposeInfo> transpositions,
													boolean concertPitch, SmuflCharMap charMap, int phase,
													Paint paint)
	{
		int partCount = 0;
		int maxKeySigWidth = 0;
		// Walks every staff of every part; keys and transpositions are indexed by the same part
		// position as clefs. The widest result is returned so all staves share one column.
		for (List<ClefInfo> clefList : clefs)
		{
			int staveCount = 0;
			for (ClefInfo ci : clefList)
			{
				
				KeyInfo keyInfo = null;
				KeyInfo staffKeyInfo = null;
				if (partCount < keys.size()) //shouldn't this be for each key in part?
				{
					// Of a part's keys, the last one with no staff number is the part key, and the
					// last one whose staff number equals this 1-based staff is the staff key.
					for(KeyInfo entry: keys.get(partCount))
					{
						if(entry.getStaffNum() == null)
						{
							keyInfo = entry;
						}
						else
						{
							if(entry.getStaffNum() == staveCount+1)
							{
								staffKeyInfo = entry;
							}
						}
					}
					
					//A staff-specific key takes precedence over the part key
					if (staffKeyInfo != null)
					{
						keyInfo = staffKeyInfo;
					}
				}
				
				// transpositions needs an entry for every part in clefs; a null entry means no
				// transposition.
				TransposeInfo transposeInfo = transpositions.get(partCount);
				
				// For concert pitch the written key is shifted by the part's transposition; a
				// missing diatonic or chromatic value counts as 0.
				if (concertPitch && transposeInfo != null && keyInfo != null)
				{
					int diatonic = 0;
					int chromatic = 0;
					
					if (transposeInfo.getDiatonic() != null)
					{
						diatonic = transposeInfo.getDiatonic();
					}
					if (transposeInfo.getChromatic() != null)
					{
						chromatic = transposeInfo.getChromatic();
					}
					int sharpsToAdd = TransposeHelper.getSharpsToAddForConcertPitch(diatonic, chromatic);
					keyInfo = new KeyInfo(keyInfo, sharpsToAdd);
				}
				
				ClefInfo clef = clefs.get(partCount).get(staveCount);
				
				//used for multi-staffs
				int yStaffClefOffset = SymbolRenderer.getUnscaledYOffset(keys, partCount, staveCount);
				
				int width = drawKeySignature(canvas, x, (y + yStaffClefOffset), sr, clef, keyInfo, false, charMap, phase, paint);
				staveCount++;
				maxKeySigWidth = Math.max(maxKeySigWidth, width);
			}
			
			partCount++;
		}
		
		return maxKeySigWidth;
	}
	
	
	/**
	 * Renders the key signature difference between oldKey and newKey for one staff
	 *
	 * @param canvas            - canvas to draw
	 * @param x                 - the x co-ordinate of the staves
	 * @param y                 - the y co-ordinate of the top of the staves
	 * @param sr                - Symbol Renderer to draw
	 * @param clef              - Clef used for vertical position
	 * @param oldKey            - oldKey to cancel down to -- can be null
	 * @param newKey            - newKey to set
	 * @param transposeInfo     - Tranposition info used to display Concert Pitch
	 * @param concertPitch      - sets whether to show tranposed or concert pitch
	 * @param charMap           - Character map
	 * @param phase             - Needed to draw symbols
	 * @param paint             - paint to size symbols
	 * @return the width of the key signature drawn
	 */
	public static int drawKeySignature(Canvas canvas, int x, int y, SymbolRenderer sr,
												   ClefInfo clef, KeyInfo oldKey, KeyInfo newKey,
												   TransposeInfo transposeInfo,
												   boolean concertPitch, SmuflCharMap charMap,
												   int phase,
												   Paint paint)
	{
		KeyInfo adjOldKey = oldKey;
		KeyInfo adjNewKey = newKey;
		
		int width = 0;
		if (concertPitch && transposeInfo != null && adjNewKey != null)
		{
			int sharpsToAdd = TransposeHelper.getSharpsToAddForConcertPitch(
					transposeInfo.getDiatonic() == null ? 0 : transposeInfo.getDiatonic(),
					transposeInfo.getChromatic() == null ? 0 : transposeInfo.getChromatic());
			adjNewKey = new KeyInfo(adjNewKey, sharpsToAdd);
		}
		// With no new key, or one without sharps or flats, the old key is cancelled with naturals
		// placed as the old accidentals were. Otherwise only the new key is drawn, with no
		// naturals for the old one. The old key is shifted the same way so the naturals sit where
		// the displayed accidentals were.
		if (oldKey != null && (adjNewKey == null || adjNewKey.getFifths() == 0))
		{
			if (concertPitch && transposeInfo != null && adjOldKey != null)
			{
				int sharpsToAdd = TransposeHelper.getSharpsToAddForConcertPitch(
						transposeInfo.getDiatonic() == null ? 0 : transposeInfo.getDiatonic(),
						transposeInfo.getChromatic() == null ? 0 : transposeInfo.getChromatic());
				adjOldKey = new KeyInfo(adjOldKey, sharpsToAdd);
				
			}
			width = drawKeySignature(canvas, x, y, sr, clef, adjOldKey, true, charMap, phase, paint);
		}
		else
		{
			// With both keys null nothing is drawn and the width is 0.
			width = drawKeySignature(canvas, x, y, sr, clef, adjNewKey, false, charMap, phase, paint);
		}
		return width;
	}
	
	/**
	 *
	 * @param canvas           - canvas to draw
	 * @param x                - the x co-ordinate of the staves
	 * @param y                - the y co-ordinate of the top of the staves
	 * @param clef             - Clef used for vertical position
	 * @param keyInfo          - Key Signature to draw
	 * @param cancel           - whether to draw as a cancellation
	 * @param charMap          - Character map
	 * @param phase            - Needed to draw symbols
	 * @param paint              - paint to size symbols
	 * @return the width of the key signature drawn
	 */
	protected static int drawKeySignature(Canvas canvas, int x, int y, SymbolRenderer sr,
														ClefInfo clef, KeyInfo keyInfo, boolean cancel,
														SmuflCharMap charMap, int phase, Paint paint)
	{
		int relativeX = 0;
		
		if (keyInfo != null)
		{
			
			boolean sharps = (keyInfo.getFifths() > 0);
			
			String symbolUnicode;
			if (cancel)
			{
				symbolUnicode = charMap.getUnicode("accidentalNatural");
			}
			else
			{
				if (sharps)
				{
					symbolUnicode = charMap.getUnicode("accidentalSharp");
				}
				else
				{
					symbolUnicode = charMap.getUnicode("accidentalFlat");
				}
			}
			
			boolean first = true;
			
			int accidentalNum = 0;
			// One symbol per fifth. The sign of fifths picks sharp or flat positions even for
			// naturals, so accidentalNum runs 1 to 7 or -1 to -7.
			for (int i = 0; i < Math.abs(keyInfo.getFifths()); i++)
			{
				if (sharps)
				{
					accidentalNum = accidentalNum + 1;
				}
				else
				{
					accidentalNum = accidentalNum - 1;
				}
				
				if (!first)
				{
					// Gap before every accidental but the first. int += float truncates: 0 + 3.6
					// gives 3.
					relativeX += KEY_SIGNATURE_SPACING * 3;
				}
				first = false;
				
				// Only phase 3 draws; other phases only measure the same glyphs, so both give the
				// same width.
				if (phase == MusicXMLRenderer.DRAW_PHASE)
				{
					// Lines become pixels at 12 per line: three flats on a type 2 clef sit 2.5, 1
					// and 3 lines down, so at y+30, y+12 and y+36.
					float linesDown = getLinesDown(clef, accidentalNum);
					relativeX += sr.drawSymbol(canvas, x + relativeX, (int)(y + linesDown * 12.0f), symbolUnicode, paint);
					
				}
				else
				{
					relativeX += sr.getUnscaledWidth(symbolUnicode, paint);
				}
			}
		}
		return relativeX;
	}
	
	/**
	 * Based on clef and accidental number provide distance in lines.
	 *
	 * @param clef          the relating clef
	 * @param accidentalNum position of the accidental in the key signature, positive for sharps, negative for flats
	 * @return distance in lines from top of the stave
	 */
	public static float getLinesDown(ClefInfo clef, int accidentalNum)
	{
		//clef type 3 has its own positions for sharps
		if (clef.getSymbol().getSymbolType() == 3 && accidentalNum > 0)
		{
			switch (accidentalNum)
			{
			case 1:
				return 3f;
			case 2:
				return 1f;
			case 3:
				return 2.5f;
			case 4:
				return 0.5f;
			case 5:
				return 2f;
			case 6:
				return 0f;
			case 7:
				return 1.5f;
			default:
				break;
			}
		}
		
		// Shared positions in lines from the top of the stave; a negative value is above it. 0,
		// and numbers outside -7 to 7, give 0.
		float linesDown = 0f;
		switch (accidentalNum)
		{
		case -7:
			linesDown = 3.5f;
			break;
		case -6:
			linesDown = 1.5f;
			break;
		case -5:
			linesDown = 3f;
			break;
		case -4:
			linesDown = 1f;
			break;
		case -3:
			linesDown = 2.5f;
			break;
		case -2:
			linesDown = 0.5f;
			break;
		case -1:
			linesDown = 2f;
			break;
		case 1:
			linesDown = 0f;
			break;
		case 2:
			linesDown = 1.5f;
			break;
		case 3:
			linesDown = -0.5f;
			break;
		case 4:
			linesDown = 1f;
			break;
		case 5:
			linesDown = 2.5f;
			break;
		case 6:
			linesDown = 0.5f;
			break;
		case 7:
			linesDown = 2f;
			break;
		default:
			linesDown = 0f;
			break;
		}
		// An unknown clef type puts every accidental at 0, the top of the stave.
		switch (clef.getSymbol().getSymbolType())
		{
		case 0:
		case 1:
		case 5:
			break;
		case 2:
			linesDown += 0.5f;
			break;
		case 3:
			linesDown -= 0.5f;
			break;
		case 4:
		case 6:
		case 7:
			linesDown += 1f;
			break;
		default:
			linesDown = 0f;
			break;
		}
		return linesDown;
	}
}

/*
 * Maps glyph names to the Java strings that render them, using a glyph-names JSON raw resource
 * parsed once at construction. Each top-level key in that JSON is read as a glyph name whose
 * object is expected to hold a codepoint and optionally an alternate codepoint, written as two
 * prefix characters followed by hex digits. getUnicode and getAlternateUnicode look the name up
 * there and convert the hex to a string. Names absent from the JSON fall back to a small built-in
 * map, and the public constants are the glyph names callers pass in.
 */
package uk.co.solvalia.scorehelper.font;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.solvalia.scorehelper.R;

@SuppressWarnings("unused")
public class SmuflCharMap
{
    ////////// Constants. ////////////
    public static final String LOG_TAG = "ScoreHelper";
    
    /**
     * Field names read from each glyph's JSON object: getUnicode uses the first and
     * getAlternateUnicode the second.
     */
    public static final String CODEPOINT = "codepoint";
    public static final String ALTERNATE_CODEPOINT = "alternateCodepoint";
    
    /**
     * TIME_SIG_0 to TIME_SIG_9 are this string followed by a single digit, and TIME_SIG_COMMON and
     * TIME_SIG_CUT_COMMON extend it with words, so the name for digit d equals TIME_SIG_BASE + d,
     * e.g. 7 gives timeSig7.
     */
    public static final String TIME_SIG_BASE = "timeSig";
    public static final String TIME_SIG_0 = "timeSig0";
    public static final String TIME_SIG_1 = "timeSig1";
    public static final String TIME_SIG_2 = "timeSig2";
    public static final String TIME_SIG_3 = "timeSig3";
    public static final String TIME_SIG_4 = "timeSig4";
    public static final String TIME_SIG_5 = "timeSig5";
    public static final String TIME_SIG_6 = "timeSig6";
    public static final String TIME_SIG_7 = "timeSig7";
    public static final String TIME_SIG_8 = "timeSig8";
    public static final String TIME_SIG_9 = "timeSig9";
    public static final String TIME_SIG_COMMON = "timeSigCommon";
    public static final String TIME_SIG_CUT_COMMON = "timeSigCutCommon";
    public static final String F_CLEF = "fClef";
    public static final String G_CLEF = "gClef";
    public static final String C_CLEF = "cClef";
    public static final String F_CLEF_8VA = "fClef8va";
    public static final String G_CLEF_8VA = "gClef8va";
    public static final String G_CLEF_8VB = "gClef8vb";
    public static final String F_CLEF_8VB = "fClef8vb";
    public static final String UNPITCHED_PERCUSSION_CLEF_1 = "unpitchedPercussionClef1";
    public static final String SIX_STRING_TAB_CLEF = "6stringTabClef";
    /**
     * These clef aliases reuse the generic clef names, so BASS_CLEF resolves exactly like F_CLEF
     * and TREBLE_CLEF like G_CLEF, while TENOR_CLEF and ALTO_CLEF both resolve to the same C clef
     * glyph; this lookup cannot tell them apart.
     */
    public static final String BASS_CLEF = "fClef";
    public static final String TREBLE_CLEF = "gClef";
    public static final String TENOR_CLEF = "cClef";
    public static final String ALTO_CLEF = "cClef";
    public static final String OTTAVA_ALTA = "ottavaAlta";
    public static final String QUINDICESIMA_ALTA = "quindicesimaAlta";
    public static final String OTTAVA_BASSA = "ottavaBassa";
    public static final String QUINDICESIMA_BASSA = "quindicesimaBassa";
    public static final String CODA = "coda";
    public static final String SEGNO = "segno";
    public static final String ACCIDENTAL_FLAT = "accidentalFlat";
    public static final String ACCIDENTAL_NATURAL = "accidentalNatural";
    public static final String ACCIDENTAL_SHARP = "accidentalSharp";
    public static final String ACCIDENTAL_DOUBLE_FLAT = "accidentalDoubleFlat";
    public static final String ACCIDENTAL_DOUBLE_SHARP = "accidentalDoubleSharp";

    public static final String OCTAVE_PARENS_LEFT = "octaveParensLeft";
    public static final String OCTAVE_PARENS_RIGHT = "octaveParensRight";
    public static final String ORNAMENT_TRILL = "ornamentTrill";
    public static final String ORNAMENT_TURN = "ornamentTurn";
    public static final String ORNAMENT_TURN_INVERTED = "ornamentTurnInverted";
    public static final String ORNAMENT_MORDENT = "ornamentMordent";
    /**
     * The constant name and its string differ: this looks up the glyph stored under
     * ornamentTurnUp.
     */
    public static final String ORNAMENT_VERTICAL_TURN = "ornamentTurnUp";
    public static final String ORNAMENT_MORDENT_INVERTED = "ornamentMordentInverted";
    /**
     * Same string as ORNAMENT_TRILL, so both constants return identical results from either
     * lookup.
     */
    public static final String ORNAMENT_TRILL_MARK = "ornamentTrill";
    public static final String STRINGS_UP_BOW = "stringsUpBow";
    public static final String STRINGS_DOWN_BOW = "stringsDownBow";

    public static final String KEYBOARD_PEDAL_PED = "keyboardPedalPed";
    public static final String KEYBOARD_PEDAL_UP_NOTCH = "keyboardPedalUpNotch";
    public static final String KEYBOARD_PEDAL_UP = "keyboardPedalUp";
    public static final String ARPEGGIATO_DOWN = "arpeggiatoDown";
    public static final String ARPEGGIATO_UP = "arpeggiatoUp";
    public static final String MISC_EYEGLASSES = "miscEyeglasses";
    public static final String BREATH_MARK_COMMA = "breathMarkComma";
    public static final String BRACE = "brace";
    public static final String REPEAT_DOTS = "repeatDots";
    public static final String NOTEHEAD_DOUBLE_WHOLE = "noteheadDoubleWhole";
    public static final String NOTEHEAD_WHOLE = "noteheadWhole";
    public static final String NOTEHEAD_HALF = "noteheadHalf";
    public static final String NOTEHEAD_BLACK = "noteheadBlack";
    public static final String NOTEHEAD_X_BLACK = "noteheadXBlack";
    public static final String NOTEHEAD_CIRCLE_X = "noteheadCircleX";
    public static final String NOTEHEAD_ROUND_WHITE_WITH_DOT = "noteheadRoundWhiteWithDot";
    public static final String NOTEHEAD_TRIANGLE_UP_BLACK = "noteheadTriangleUpBlack";
    public static final String NOTEHEAD_TRIANGLE_LEFT_BLACK = "noteheadTriangleLeftBlack";
    public static final String NOTEHEAD_TRIANGLE_RIGHT_BLACK = "noteheadTriangleRightBlack";
    public static final String NOTEHEAD_TRIANGLE_DOWN_BLACK = "noteheadTriangleDownBlack";
    public static final String NOTEHEAD_SLASHED_BLACK_1 = "noteheadSlashedBlack1";
    public static final String NOTEHEAD_RECTANGULAR_CLUSTER_BLACK_BOTTOM = "noteheadRectangularClusterBlackBottom";
    public static final String NOTEHEAD_PLUS_BLACK = "noteheadPlusBlack";
    public static final String NOTEHEAD_SLASH_VERTICAL_ENDS = "noteheadSlashVerticalEnds";
    public static final String NOTEHEAD_SLASHED_BLACK_2 = "noteheadSlashedBlack2";
    public static final String NOTEHEAD_SQUARE_BLACK = "noteheadSquareBlack";
    public static final String NOTEHEAD_DIAMOND_BLACK = "noteheadDiamondBlack";
    public static final String AUGMENTATION_DOT = "augmentationDot";
    public static final String TUPLET_BASE = "tuplet";
    public static final String ARTIC_ACCENT_ABOVE = "articAccentAbove";
    public static final String ARTIC_ACCENT_BELOW = "articAccentBelow";
    public static final String ARTIC_STACCATO_ABOVE = "articStaccatoAbove";
    public static final String ARTIC_STACCATO_BELOW = "articStaccatoBelow";
    public static final String ARTIC_STACCATISSIMO_ABOVE = "articStaccatissimoAbove";
    public static final String ARTIC_STACCATISSIMO_BELOW = "articStaccatissimoBelow";
    public static final String ARTIC_TENUTO_ABOVE = "articTenutoAbove";
    public static final String ARTIC_TENUTO_BELOW = "articTenutoBelow";
    public static final String ARTIC_MARCATO_ABOVE = "articMarcatoAbove";
    public static final String ARTIC_MARCATO_BELOW = "articMarcatoBelow";
    public static final String ARTIC_ACCENT_STACCATO_ABOVE = "articAccentStaccatoAbove";
    public static final String ARTIC_ACCENT_STACCATO_BELOW = "articAccentStaccatoBelow";
    public static final String ARTIC_TENUTO_ACCENT_ABOVE = "articTenutoAccentAbove";
    public static final String ARTIC_TENUTO_ACCENT_BELOW = "articTenutoAccentBelow";
    public static final String ARTIC_TENUTO_STACCATO_ABOVE = "articTenutoStaccatoAbove";
    public static final String ARTIC_TENUTO_STACCATO_BELOW = "articTenutoStaccatoBelow";
    public static final String FERMATA_ABOVE = "fermataAbove";
    public static final String DYNAMIC_PIANO = "dynamicPiano";
    public static final String DYNAMIC_MP = "dynamicMP";
    public static final String DYNAMIC_FORTE = "dynamicForte";
    public static final String DYNAMIC_RINFORZANDO1 = "dynamicRinforzando1";
    public static final String DYNAMIC_RINFORZANDO2 = "dynamicRinforzando2";
    public static final String DYNAMIC_SFORZANDO1 = "dynamicSforzando1";
    public static final String DYNAMIC_SFORZATO = "dynamicSforzato";
    public static final String DYNAMIC_PP = "dynamicPP";
    public static final String DYNAMIC_PPP = "dynamicPPP";
    public static final String DYNAMIC_MF = "dynamicMF";
    public static final String DYNAMIC_SFORZANDO_PIANISSIMO = "dynamicSforzandoPianissimo";
    public static final String DYNAMIC_SFORZANDO_PIANO = "dynamicSforzandoPiano";
    public static final String DYNAMIC_FORZANDO = "dynamicForzando";
    public static final String DYNAMIC_FORTE_PIANO = "dynamicFortePiano";
    public static final String DYNAMIC_SFORZATO_FF = "dynamicSforzatoFF";
    public static final String DYNAMIC_FF = "dynamicFF";
    public static final String DYNAMIC_FFF = "dynamicFFF";

    public static final String REST_LONGA = "restLonga";
    public static final String REST_DOUBLE_WHOLE = "restDoubleWhole";
    public static final String REST_QUARTER = "restQuarter";
    public static final String REST_8TH = "rest8th";
    public static final String REST_16TH = "rest16th";
    public static final String REST_32ND = "rest32nd";
    public static final String REST_64TH = "rest64th";
    public static final String REST_WHOLE = "restWhole";
    public static final String REST_HALF = "restHalf";
    public static final String FLAG_8TH_UP = "flag8thUp";
    public static final String FLAG_8TH_DOWN = "flag8thDown";
    public static final String FLAG_16TH_UP = "flag16thUp";
    public static final String FLAG_16TH_DOWN = "flag16thDown";
    public static final String FLAG_32ND_UP = "flag32ndUp";
    public static final String FLAG_32ND_DOWN = "flag32ndDown";
    public static final String FLAG_64TH_UP = "flag64thUp";
    public static final String FLAG_64TH_DOWN = "flag64thDown";
    public static final String FLAG_128TH_UP = "flag128thUp";
    public static final String FLAG_128TH_DOWN = "flag128thDown";
    public static final String FLAG_256TH_UP = "flag256thUp";
    public static final String FLAG_256TH_DOWN = "flag256thDown";
    public static final String FLAG_512TH_UP = "flag512thUp";
    public static final String FLAG_512TH_DOWN = "flag512thDown";
    public static final String FLAG_1024TH_UP = "flag1024thUp";
    public static final String FLAG_1024TH_DOWN = "flag1024thDown";
    /**
     * These eight short up-flag names are the only entries in DEFAULT_FONT_MAP below, so they
     * still resolve when the glyph-names JSON lacks them.
     */
    public static final String FLAG_8TH_UP_SHORT = "flag8thUpShort";
    public static final String FLAG_16TH_UP_SHORT = "flag16thUpShort";
    public static final String FLAG_32ND_UP_SHORT = "flag32ndUpShort";
    public static final String FLAG_64TH_UP_SHORT = "flag64thUpShort";
    public static final String FLAG_128TH_UP_SHORT = "flag128thUpShort";
    public static final String FLAG_256TH_UP_SHORT = "flag256thUpShort";
    public static final String FLAG_512TH_UP_SHORT = "flag512thUpShort";
    public static final String FLAG_1024TH_UP_SHORT = "flag1024thUpShort";
    
    /**
     * Fallback name-to-string table used when a name is not a key of the parsed JSON. It is
     * wrapped as unmodifiable, so a put on it throws UnsupportedOperationException, and any name
     * outside its eight entries gets null from it.
     */
    private static final Map<String, String> DEFAULT_FONT_MAP;
    static
    {
        // Built in a mutable HashMap first because the unmodifiable wrapper is created only after
        // all entries are added; each value is already the final one-character string, not hex
        // text, so no parsing is applied to it.
        final Map<String, String> temp = new HashMap<String, String>();
        temp.put(FLAG_8TH_UP_SHORT, "\uF410");
        temp.put(FLAG_16TH_UP_SHORT, "\uF413");
        temp.put(FLAG_32ND_UP_SHORT, "\uF416");
        temp.put(FLAG_64TH_UP_SHORT, "\uF419");
        temp.put(FLAG_128TH_UP_SHORT, "\uF41C");
        temp.put(FLAG_256TH_UP_SHORT, "\uF41F");
        temp.put(FLAG_512TH_UP_SHORT, "\uF422");
        temp.put(FLAG_1024TH_UP_SHORT, "\uF425");
        DEFAULT_FONT_MAP = Collections.unmodifiableMap(temp);
    }
    
    ////////// Members. ////////////
    private JSONObject fontMap;
    
    
    ////////// Initialisation ////////////
    public SmuflCharMap(final Resources resources)
    {
        // try-with-resources closes the raw stream when reading ends or any exception is thrown.
        try (InputStream rawResource = resources.openRawResource(R.raw.glyphnames))
        {
            // InputStreamReader without a charset decodes with the platform default.
            final InputStreamReader inputReader = new InputStreamReader(rawResource);
            final BufferedReader bufferedReader = new BufferedReader(inputReader);
            // Starting capacity only; the buffer grows if the file is longer.
            final StringBuffer strBuff = new StringBuffer(50000);
            while (true)
            {
                final String line = bufferedReader.readLine();
                if (line == null)
                {
                    break;
                }
                // readLine strips line terminators, so lines are joined with nothing between them;
                // JSON needs no whitespace between tokens, so line breaks that fall between tokens
                // leave the parsed structure unchanged.
                strBuff.append(line);
            }
            // The whole text is parsed in one step, so an object is stored only if the entire file
            // is valid JSON.
            fontMap = new JSONObject(strBuff.toString());
        }
        catch (android.content.res.Resources.NotFoundException e)
        {
            // Each failure is logged with a stack trace and the constructor returns with fontMap
            // unset; no exception reaches the caller.
            Log.e(LOG_TAG, "SmuflCharMap() : Glyphnames file not found.");
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "SmuflCharMap() : IOE reading glyphnames file.");
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "SmuflCharMap() : JSONE reading glyphnames file.");
            e.printStackTrace();
        }
    }

    
    ////////// Public Methods ////////////
    public String getUnicode(final String symbol)
    {
        // Stays null when the name is absent from both the JSON and the default map.
        String symbolUnicode = null;
        // Only a name that is a top-level key of the parsed JSON is resolved from it; such a name
        // never consults DEFAULT_FONT_MAP, even if its codepoint field is missing.
        if (fontMap.has(symbol))
        {
            final String codepoint = fontMap.optJSONObject(symbol).optString(CODEPOINT);
            if (codepoint == null)
            {
                Log.e(LOG_TAG, "SmuflCharMap.getUnicode() : No codepoint for key[" + symbol + "].");
            }
            else
            {
                // Drops the first two characters, parses the rest as hex and converts that code
                // point to a string; for example "U+0041" gives 0x41 = 65 and the string "A", and
                // a value above 0xFFFF becomes a two-char surrogate pair. Non-hex text makes
                // Integer.parseInt throw NumberFormatException, which is not caught here.
                symbolUnicode = String.valueOf(Character.toChars(Integer.parseInt(codepoint.substring(2), 16)));
            }
        }
        else
        {
            // Glyphs missing from the glyph names file fall back to the default map.
            symbolUnicode = DEFAULT_FONT_MAP.get(symbol);
            // A null result is logged and returned as is, so callers must handle null for unknown
            // names.
            if (symbolUnicode == null)
            {
                Log.e(LOG_TAG, "SmuflCharMap.getUnicode() : No default codepoint for key[" + symbol + "].");
            }
        }
        
        return symbolUnicode;
    }

    public String getAlternateUnicode(final String symbol)
    {
        String symbolUnicode = null;
        if (fontMap.has(symbol))
        {
            // The null default makes a missing alternateCodepoint field yield null here, which is
            // logged and returned; the default map is not consulted for names the JSON does
            // contain.
            final String codepoint = fontMap.optJSONObject(symbol).optString(ALTERNATE_CODEPOINT, null);
            if (codepoint == null)
            {
                Log.e(LOG_TAG, "SmuflCharMap.getAlternateUnicode() : No codepoint for key[" + symbol + "].");
            }
            else
            {
                // Same conversion as in getUnicode: two prefix characters skipped, the rest parsed
                // as hex and turned into a code point string.
                symbolUnicode = String.valueOf(Character.toChars(Integer.parseInt(codepoint.substring(2), 16)));
            }
        }
        else
        {
            // Glyphs missing from the glyph names file fall back to the default map.
            symbolUnicode = DEFAULT_FONT_MAP.get(symbol);
            // For names absent from the JSON the fallback returns the same string getUnicode
            // would, since DEFAULT_FONT_MAP holds a single value per name with no separate
            // alternate.
            if (symbolUnicode == null)
            {
                Log.e(LOG_TAG, "SmuflCharMap.getAlternateUnicode() : No default codepoint for key[" + symbol + "].");
            }
        }
        
        return symbolUnicode;
    }

}

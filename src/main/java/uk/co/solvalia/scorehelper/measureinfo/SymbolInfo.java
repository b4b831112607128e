/*
 * Pairs a symbol's Unicode text with a numeric type and defines numbered codes for clefs.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import android.graphics.RectF;

public class SymbolInfo {
    /**
     * Codes 0 to 7 cover treble, alto, tenor and bass clefs, including the octave-shifted forms; 8
     * and 9 cover percussion and tab.
     */
    public static final int TREBLE8VA_OCTAVE_TOP_CLEF = 0;
    public static final int TREBLE_CLEF = 1;
    public static final int ALTO_CLEF = 2;
    public static final int TENOR_CLEF = 3;
    public static final int BASS_CLEF = 4;
    public static final int TREBLE8VB_OCTAVE_BOTTOM_CLEF = 5;
    public static final int BASS8VA_OCTAVE_TOP_CLEF = 6;
    public static final int BASS8VB_OCTAVE_BOTTOM_CLEF = 7;

    public static final int PERCUSSION_CLEF = 8;
    public static final int TAB_CLEF = 9;

    private RectF boundingRect;
    private String symbolUnicode;
    private int xOffset, yOffset;
    private int symbolType;

    /**
     * The constructor sets only the text and type; the rectangle and offsets keep their defaults.
     */
    public SymbolInfo(String symbolUnicode, int symbolType) {
        this.symbolUnicode = symbolUnicode;
        this.symbolType = symbolType;
    }

    public String getSymbolUnicode() {
        return symbolUnicode;
    }

    public int getSymbolType() {
        return symbolType;
    }

    public int getYOffset() {
        return yOffset;
    }
}

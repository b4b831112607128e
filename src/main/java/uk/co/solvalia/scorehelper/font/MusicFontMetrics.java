package uk.co.solvalia.scorehelper.font;

import android.graphics.Point;

/**
 * The constants below are key names inside the engravingDefaults object of the font metadata and
 * are passed as the index to getEngravingDefaults. Each value must match the metadata key exactly,
 * case included, or the lookup finds nothing and yields the default.
 */
public interface MusicFontMetrics
{
    ////////// ENGRAVING DEFAULTS ////////////
    
    ////////// Constants. ////////////
    public static final String ENGRAVING_DEFAULTS_TAG = "engravingDefaults";

    // stem (vertical line) thickness
    public static final String STEM_THICKNESS = "stemThickness";
    // beam thickness
    public static final String BEAM_THICKNESS = "beamThickness";
    // separation between beams
    public static final String BEAM_SPACING = "beamSpacing";
    // arrow shaft thickness
    public static final String ARROW_SHAFT_THICKNESS = "arrowShaftThickness";
    // bracket thickness
    public static final String BRACKET_THICKNESS = "bracketThickness";
    /**
     * Like the other keys here, this is looked up verbatim, so the string value is what matters
     * and not the constant's name.
     */
    public static final String SUB_BRACKET_THICKNESS = "subBracketThickness";
    // tuplet bracket thickness
    public static final String TUPLET_BRACKET_THICKNESS = "tupletBracketThickness";
    // hairpin (wedge) line thickness
    public static final String HAIRPIN_THICKNESS = "hairpinThickness";
    // lyric line thickness
    public static final String LYRIC_LINE_THICKNESS = "lyricLineThickness";
    // staff line thickness
    public static final String STAFF_LINE_THICKNESS = "staffLineThickness";
    // pedal line thickness
    public static final String PEDAL_LINE_THICKNESS = "pedalLineThickness";
    // ledger/leger lines
    public static final String LEGER_LINE_THICKNESS = "legerLineThickness";
    // leger line extension
    public static final String LEGER_LINE_EXTENSION = "legerLineExtension";
    // midpoint of slurs
    public static final String SLUR_MIDPOINT_THICKNESS = "slurMidpointThickness";
    // end of slurs
    public static final String SLUR_ENDPOINT_THICKNESS = "slurEndpointThickness";
    // midpoint of ties
    public static final String TIE_MIDPOINT_THICKNESS = "tieMidpointThickness";
    // dashed barline dash length
    public static final String DASHED_BARLINE_DASH_LENGTH = "dashedBarlineDashLength";
    // dashed barline gap length
    public static final String DASHED_BARLINE_GAP_LENGTH = "dashedBarlineGapLength";
    // end of ties
    public static final String TIE_ENDPOINT_THICKNESS = "tieEndpointThickness";
    // dashed barline thickness
    public static final String DASHED_BARLINE_THICKNESS = "dashedBarlineThickness";
    // separation between adjacent barlines
    public static final String BARLINE_SEPARATION = "barlineSeparation";
    // thin barline thickness
    public static final String THIN_BARLINE_THICKNESS = "thinBarlineThickness";
    // thick barline thickness
    public static final String THICK_BARLINE_THICKNESS = "thickBarlineThickness";
    /**
     * These three keys have no descriptive comment, but they follow the same exact-match rule as
     * the keys above.
     */
    public static final String TEXT_ENCLOSURE_THICKNESS = "textEnclosureThickness";
    public static final String REPEAT_ENDING_LINE_THICKNESS = "repeatEndingLineThickness";
    public static final String OCTAVE_LINE_THICKNESS = "octaveLineThickness";

    ///////// Methods ////////////
    public float getEngravingDefaults(String index);
    /**
     * Callers must handle a null result, because BravuraFontMetrics returns null for every glyph
     * and key.
     */
    public Point getGlyphDefault(String glyph, String key);
}

/*
 * Converts written notes for transposing instruments to concert pitch, and names an instrument's
 * transposition key from its diatonic and chromatic shift. A step is handled as a position in a
 * fixed step array centred on C. The natural semitone distance between two steps comes from a
 * table keyed "FROM_TO". The written alter is then corrected so the concert note keeps the full
 * chromatic shift. getInstrumentTransposition feeds getSharpsToAddForConcertPitch, which turns
 * that key name into a signed sharp count; the tables are built once and all methods are static.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class TransposeHelper  {

    public static final String LOG_TAG = "ScoreHelper" ;

    private static final String[] CIRCLE_OF_MAJOR_FIFTHS =
            { "Gb", "Db", "Ab", "Eb", "Bb", "F", "C", "G", "D", "A", "E", "B", "F#" };

    /**
     * Steps running from the D below C to the B above it, with C at C_STEP_INDEX.
     */
    private static final char[] STEPS =
            { 'D', 'E', 'F', 'G', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'A', 'B' } ;
    /**
     * Subtracting this from a step letter and adding C_STEP_INDEX gives the STEPS index: 'C' gives
     * 6 and 'G' gives 10, while 'A' and 'B' land below C at 4 and 5.
     */
    private static final int ASCII_C = (int)'C' ;
    /**
     * Octave numbers change at C, so a move across this index in either direction is what shifts
     * the octave in getConcertPitchNote.
     */
    private static final int C_STEP_INDEX = 6 ;

    /**
     * Semitone offsets between two steps, keyed as "FROM_TO".
     */
    private static final Map<String, Integer> SEMITONE_MAP ;
    static {

        // Each entry counts downward from the first step to the second within one octave, so every
        // value is 0 or negative: C_B is -1, G_C is -7, D_E is -10.
        Map<String, Integer> temp = new HashMap<>() ;

        temp.put( "A_A", 0 ) ;
        temp.put( "A_G", -2 ) ;
        temp.put( "A_F", -4 ) ;
        temp.put( "A_E", -5 ) ;
        temp.put( "A_D", -7 ) ;
        temp.put( "A_C", -9 ) ;
        temp.put( "A_B", -10 ) ;

        temp.put( "B_A", -2 ) ;
        temp.put( "B_G", -4 ) ;
        temp.put( "B_F", -6 ) ;
        temp.put( "B_E", -7 ) ;
        temp.put( "B_D", -9 ) ;
        temp.put( "B_C", -11 ) ;
        temp.put( "B_B", 0 ) ;

        temp.put( "C_A", -3 ) ;
        temp.put( "C_G", -5 ) ;
        temp.put( "C_F", -7 ) ;
        temp.put( "C_E", -8 ) ;
        temp.put( "C_D", -10 ) ;
        temp.put( "C_C", 0 ) ;
        temp.put( "C_B", -1 ) ;

        temp.put( "D_A", -5 ) ;
        temp.put( "D_G", -7 ) ;
        temp.put( "D_F", -9 ) ;
        temp.put( "D_E", -10 ) ;
        temp.put( "D_D", 0 ) ;
        temp.put( "D_C", -2 ) ;
        temp.put( "D_B", -3 ) ;

        temp.put( "E_A", -7 ) ;
        temp.put( "E_G", -9 ) ;
        temp.put( "E_F", -11 ) ;
        temp.put( "E_E", 0 ) ;
        temp.put( "E_D", -2 ) ;
        temp.put( "E_C", -4 ) ;
        temp.put( "E_B", -5 ) ;

        temp.put( "F_A", -8 ) ;
        temp.put( "F_G", -10 ) ;
        temp.put( "F_F", 0 ) ;
        temp.put( "F_E", -1 ) ;
        temp.put( "F_D", -3 ) ;
        temp.put( "F_C", -5 ) ;
        temp.put( "F_B", -6 ) ;

        temp.put( "G_A", -10 ) ;
        temp.put( "G_G", 0 ) ;
        temp.put( "G_F", -2 ) ;
        temp.put( "G_E", -3 ) ;
        temp.put( "G_D", -5 ) ;
        temp.put( "G_C", -7 ) ;
        temp.put( "G_B", -8 ) ;

        SEMITONE_MAP = Collections.unmodifiableMap( temp ) ;
    }

    /**
     * Key signature change per transposition key, with positive counts as sharps and negative as
     * flats: Bb gives -2 and A gives 3.
     */
    private static final Map<String, Integer> SHARPS_TO_ADD_MAP ;
    static {
        Map<String, Integer> temp = new HashMap<>() ;
        temp.put( "Gb", -6 ) ;
        temp.put( "Db", -5 ) ;
        temp.put( "Ab", -4 ) ;
        temp.put( "Eb", -3 ) ;
        temp.put( "Bb", -2 ) ;

        temp.put( "F", -1 ) ;
        temp.put( "C", 0 ) ;
        temp.put( "G", 1 ) ;
        temp.put( "D", 2 ) ;

        temp.put( "A", 3 ) ;
        temp.put( "E", 4 ) ;
        temp.put( "B", 5 ) ;
        temp.put( "F#", 6 ) ;

        SHARPS_TO_ADD_MAP = Collections.unmodifiableMap( temp ) ;
    }


    /**
     * "Bb Clarinet", "A Clarinet", "F Horn", "Eb Cornet", ...
     */
    public static int getSharpsToAddForConcertPitch( TransposeInfo transposeInfo ) {
        // A null transposition means no change; otherwise both diatonic and chromatic must be
        // non-null, since they are unboxed with intValue.
        return transposeInfo == null ?
                0 :
                getSharpsToAddForConcertPitch( transposeInfo.getDiatonic().intValue(), transposeInfo.getChromatic().intValue() )  ;

    }

    /**
     * "Bb Clarinet", "A Clarinet", "F Horn", "Eb Cornet", ...
     */
    public static int getSharpsToAddForConcertPitch( int diatonic, int chromatic ) {

        // Names missing from the table, such as any sharp key other than F#, yield 0. Example: Bb
        // clarinet (-1, -2) names "Bb", which maps to -2.
        String transposition = getInstrumentTransposition( diatonic, chromatic ) ;
        Integer sharpsToAdd = SHARPS_TO_ADD_MAP.get( transposition ) ;
        return sharpsToAdd == null ? 0 : sharpsToAdd ;

    }

    /**
     * "Bb Clarinet", "A Clarinet", "F Horn", "Eb Cornet", ...
     */
    public static String getInstrumentTransposition( TransposeInfo transposeInfo ) {
        // A null transposition is treated as concert pitch, "C".
        return transposeInfo == null ? "C" : getInstrumentTransposition( transposeInfo.getDiatonic().intValue(), transposeInfo.getChromatic().intValue() ) ;
    }

    /**
     * "Bb Clarinet", "A Clarinet", "F Horn", "Eb Cornet", ...
     */
    public static String getInstrumentTransposition( int diatonic, int chromatic ) {

        String transpositionName ;
        // diatonic must lie between -6 and 6 to index STEPS: -1 picks B, -2 picks A and -4 picks
        // F.
        char diatonicStep = STEPS[diatonic + C_STEP_INDEX] ;
        if ( diatonic > 0 ) {

            // E_C counts down from E to C, so it is compared with the chromatic interval negated.
            // Eb (2, 3): the step is E, E_C is -4, and -4 < -3 names it "Eb". D (1, 2): D_C is -2,
            // an exact match, so "D".
            Integer semitones = SEMITONE_MAP.get( diatonicStep + "_C" ) ;
            if ( semitones == -chromatic ) {

                transpositionName = "" + diatonicStep ;

            }
            else if ( semitones < -chromatic ) {

                transpositionName = diatonicStep + "b" ;

            }
            else {

                transpositionName = diatonicStep + "#" ;

            }

        }
        else {

            // "C_step" counts down from C, matching a downward or zero chromatic shift. Bb (-1,
            // -2): C_B is -1, greater than -2, so the step is lowered to "Bb". F (-4, -7): C_F is
            // -7, an exact match, so "F". (0, 0) gives "C".
            Integer semitones = SEMITONE_MAP.get( "C_" + diatonicStep ) ;
            if ( semitones == chromatic ) {

                transpositionName = "" + diatonicStep ;

            }
            else if ( semitones > chromatic ) {

                transpositionName = diatonicStep + "b" ;

            }
            else {

                transpositionName = diatonicStep + "#" ;

            }

        }

        return transpositionName ;

    }

    /**
     * Returns the concertPitch equivalent of the noteIn passed in, using the specified transposition.
     */
    public static NoteInfo getConcertPitchNote( NoteInfo noteIn, TransposeInfo transposeInfo ) {

        NoteInfo noteOut = null ;
        // With no transposition the written note object itself is returned.
        if ( transposeInfo == null ) {

            noteOut = noteIn ;

        }
        else {

            // noteIn must be non-null with a step letter from A to G; the index follows the
            // ASCII_C mapping, e.g. 'D' gives 7.
            int noteInStepIndex = noteIn.getStep().charAt( 0 ) - ASCII_C + C_STEP_INDEX ;

            Log.d( LOG_TAG, "TransposeHelper.getConcertPitchNote() : NoteInStepIndex[" + noteInStepIndex +
                    "] diatonic[" + transposeInfo.getDiatonic() +
                    "] chromatic[" + transposeInfo.getChromatic() +
                    "] octave[" + transposeInfo.getOctaveChange() + "]." ) ;

            // If either shift is missing, the written note is returned unchanged.
            if ( transposeInfo.getDiatonic() != null && transposeInfo.getChromatic() != null ) {

                int concertPitchStepIndex = noteInStepIndex + transposeInfo.getDiatonic() ;
                int octaveWrap = 0 ;
                // Only A or B shifted down far can fall below 0. Adding an octave of steps keeps
                // the index in range, and octaveWrap takes that octave back later. A4 with
                // diatonic -5: 4 - 5 = -1 becomes 6 ('C'), the crossing check adds one and the
                // wrap subtracts one, giving C4.
                if ( concertPitchStepIndex < 0 ) {

                    concertPitchStepIndex += TransposeInfo.DIATONIC_PER_OCTAVE ;
                    octaveWrap = -1 ;

                }

                char concertPitchStep = STEPS[concertPitchStepIndex] ;
                int concertPitchOctave = noteIn.getOctave() ;

                // C4 down one step (Bb) moves from 6 to 5, giving B3; B4 up two steps (Eb) moves
                // from 5 to 7, giving D5.
                if ( noteInStepIndex >= C_STEP_INDEX && concertPitchStepIndex < C_STEP_INDEX ) {

                    concertPitchOctave-- ;

                }
                else if ( noteInStepIndex < C_STEP_INDEX && concertPitchStepIndex >= C_STEP_INDEX ) {

                    concertPitchOctave++ ;

                }

                // Adds the transposition's own whole-octave shift, such as -1 for the tenor sax
                // constant.
                if ( transposeInfo.getOctaveChange() != null ) {

                    Log.d( LOG_TAG, "TransposeHelper.getConcertPitchNote() : " +
                            "ConcertPitchOctave[" + concertPitchOctave + "] T[" + transposeInfo.getOctaveChange() + "]."  ) ;
                    concertPitchOctave += transposeInfo.getOctaveChange() ;

                }

                concertPitchOctave += octaveWrap ;

                // Semitones between the written step and the concert pitch step
                int semitones = 0 ;
                // Both branches give the signed natural distance from written to concert step,
                // positive upward and negative downward. Upward, D_B is -3, so B to D is +3.
                // Downward, C_B gives -1.
                if ( transposeInfo.getDiatonic() > 0 ) {

                    semitones = -SEMITONE_MAP.get( concertPitchStep + "_" + noteIn.getStep() ) ;

                }
                else {

                    semitones = SEMITONE_MAP.get( noteIn.getStep() + "_" + concertPitchStep ) ;

                }

                // Strip old alter to calc new...
                semitones -= noteIn.getAlter() ;

                // Now transpose...
                int semitonesForConcertPitch = transposeInfo.getChromatic().intValue() - semitones ;

                // The new alter is chromatic minus the natural distance plus the old alter. Cb4 in
                // Bb: distance -1, minus alter -1 gives 0, and -2 - 0 = -2, a double-flat B3.
                Integer noteInAccidental = noteIn.getAccidental() ;

                // Without a written accidental the new alter is passed on with no accidental. With
                // one, the alter is matched to an accidental constant below.
                if ( noteInAccidental == null ) {

                    noteOut = new NoteInfo( noteIn, "" + concertPitchStep, concertPitchOctave, semitonesForConcertPitch, null ) ;

                }
                else {

                    // Only alters from -2 to 2 have an accidental. D#4 in F: D_G is -7, minus
                    // alter 1 gives -8, and -7 - (-8) = 1, so G#3 with SHARP.
                    switch ( semitonesForConcertPitch ) {

                        case 2 :
                            noteOut = new NoteInfo( noteIn, "" + concertPitchStep, concertPitchOctave, semitonesForConcertPitch, NoteInfo.DOUBLE_SHARP ) ;
                            break ;

                        case 1 :
                            noteOut = new NoteInfo( noteIn, "" + concertPitchStep, concertPitchOctave, semitonesForConcertPitch, NoteInfo.SHARP ) ;
                            break ;

                        case 0 :
                            noteOut = new NoteInfo( noteIn, "" + concertPitchStep, concertPitchOctave, semitonesForConcertPitch, NoteInfo.NATURAL ) ;
                            break ;

                        case -1 :
                            noteOut = new NoteInfo( noteIn, "" + concertPitchStep, concertPitchOctave, semitonesForConcertPitch, NoteInfo.FLAT ) ;
                            break ;

                        case -2 :
                            noteOut = new NoteInfo( noteIn, "" + concertPitchStep, concertPitchOctave, semitonesForConcertPitch, NoteInfo.DOUBLE_FLAT ) ;
                            break ;

                        // An alter beyond a double sharp or double flat is logged and the written
                        // note is returned unchanged.
                        default :
                            Log.e( LOG_TAG, "TransposeHelper.getConcertPitchNote() : FAILED " +
                                    "noteIn step[" + noteIn.getStep() + "] octave[" + noteIn.getOctave() + "] accidental[" + noteIn.getAccidental() + "] " +
                                    "transpose[" + transposeInfo + "] semitones[" + semitones + "]." ) ;
                            noteOut = noteIn ;
                            break ;

                    }

                }

            }
            else {

                Log.d( LOG_TAG, "TransposeHelper.getConcertPitchNote() : Insufficient transpose info." ) ;
                noteOut = noteIn ;

            }

        }

        return noteOut ;

    }

    /**
     * Each line prints the computed result in brackets followed by the expected text, for checking
     * by eye; the notes are built with a null Node.
     */
    public static void main( String[] argv ) {

        System.out.println( "***** Testing *****" ) ;

        System.out.println( "Bb Clarinet [" + getInstrumentTransposition( -1, -2 ) + "] sharpsToAddForConcertPitch[" + getSharpsToAddForConcertPitch( -1, -2 ) + "]." ) ;
        System.out.println( "A Clarinet [" + getInstrumentTransposition( -2, -3 ) + "] sharpsToAddForConcertPitch[" + getSharpsToAddForConcertPitch( -2, -3 ) + "]." ) ;
        System.out.println( "F Horn [" + getInstrumentTransposition( -4, -7 ) + "] sharpsToAddForConcertPitch[" + getSharpsToAddForConcertPitch( -4, -7 ) + "]." ) ;
        System.out.println( "Eb Cornet [" + getInstrumentTransposition( 2, 3 ) + "] sharpsToAddForConcertPitch[" + getSharpsToAddForConcertPitch( 2, 3 ) + "]." ) ;
        System.out.println( "--------------------" ) ;

        //Bb
        System.out.println( "C4 + Bb [" + getConcertPitchNote( new NoteInfo( (Node)null, "C", 4, 0, null ), TransposeInfo.Bb ).toShortString() + "] B3:-1." ) ;
        System.out.println( "--" ) ;

        System.out.println( "Cb4 + Bb [" + getConcertPitchNote( new NoteInfo( (Node)null, "C", 4, -1, -1 ), TransposeInfo.Bb ).toShortString() + "] B3bb:-2." ) ;
        System.out.println( "--" ) ;

        System.out.println( "D4 + Bb [" + getConcertPitchNote( new NoteInfo( (Node)null, "D", 4, 0, null ), TransposeInfo.Bb ).toShortString() + "] C4:0." ) ;
        System.out.println( "--" ) ;

        System.out.println( "B4 + Eb [" + getConcertPitchNote( new NoteInfo( (Node)null, "B", 4, 0, null ), TransposeInfo.Eb ).toShortString() + "] D5:0." ) ;
        System.out.println( "--" ) ;

        System.out.println( "D#4 + F [" + getConcertPitchNote( new NoteInfo( (Node)null, "D", 4, 1, 1 ), TransposeInfo.F ).toShortString() + "] G#3." ) ;
        System.out.println( "--" ) ;

        System.out.println( "F# + F [" + getConcertPitchNote( new NoteInfo( (Node)null, "F", 4, 1, 1 ), TransposeInfo.F ).toShortString() + "] Bn3:0." ) ;
        System.out.println( "--" ) ;

        System.out.println( "Gn + F [" + getConcertPitchNote( new NoteInfo( (Node)null, "G", 4, 0, 0 ), TransposeInfo.F ).toShortString() + "] Cn4:0." ) ;
        System.out.println( "--" ) ;

        System.out.println( "G + F [" + getConcertPitchNote( new NoteInfo( (Node)null, "G", 4, 0, null ), TransposeInfo.F ).toShortString() + "] C4:0." ) ;
        System.out.println( "C + Eb [" + getConcertPitchNote( new NoteInfo( (Node)null, "C", 4, 0, 0 ), TransposeInfo.Eb ).toShortString() + "] Eb4:-1." ) ;
        System.out.println( "D# + Eb [" + getConcertPitchNote( new NoteInfo( (Node)null, "D", 4, 1, 1 ), TransposeInfo.Eb ).toShortString() + "] F#4:1." ) ;

    }

}

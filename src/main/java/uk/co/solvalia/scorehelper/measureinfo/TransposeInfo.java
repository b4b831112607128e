/*
 * Holds an instrument transposition as a diatonic step shift, a chromatic semitone shift kept as a
 * BigDecimal, and an octave change, attached to a NodeInfo node. Prebuilt constants with no node
 * cover common instruments. The constructor folds whole octaves into octaveChange, so
 * TransposeHelper receives shifts within one octave and reads them through the getters.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import android.util.Log;

import java.math.BigDecimal;
import java.math.MathContext;

import org.w3c.dom.Node;

public class TransposeInfo extends NodeInfo {

    public static final String LOG_TAG = "ScoreHelper" ;

    public static final int DIATONIC_PER_OCTAVE = 7 ;

    public static final BigDecimal CHROMATIC_PER_OCTAVE = new BigDecimal( 12 ) ;

    /**
     * Shared instances built once at class load; TransposeHelper's test main uses Bb, F and Eb.
     */
    public static TransposeInfo Bb = new TransposeInfo( null, -1, new BigDecimal( -2 ), 0 ) ;

    public static TransposeInfo F = new TransposeInfo( null, -4, new BigDecimal( -7 ), 0 ) ;

    public static TransposeInfo A = new TransposeInfo( null, -2, new BigDecimal( -3 ), 0 ) ;

    public static TransposeInfo Eb = new TransposeInfo( null, 2, new BigDecimal( 3 ), 0 ) ;

    /**
     * Five steps and nine semitones down; the baritone constant below adds an octaveChange of -1.
     */
    public static TransposeInfo ALTO_SAX_Eb = new TransposeInfo(null, -5, new BigDecimal( -9 ), 0 );

    public static TransposeInfo TENOR_SAX_Bb = new TransposeInfo( null, -1, new BigDecimal( -2 ), -1 ) ;

    public static TransposeInfo BARITONE_SAX_Eb = new TransposeInfo(null, -5, new BigDecimal( -9 ), -1 );

    /**
     * A null diatonic or chromatic makes TransposeHelper return notes untransposed.
     */
    private Integer diatonic = null ;

    private BigDecimal chromatic = null ;

    private Integer octaveChange = null ;

    public TransposeInfo(Node node, Integer diatonicIn, BigDecimal chromaticIn, Integer octaveChangeIn ) {
        super(node);

        diatonic = diatonicIn ;
        chromatic = chromaticIn ;
        octaveChange = octaveChangeIn ;

        // Fold whole octaves of the transposition into the octave change
        boolean normalise = false ;
        // Integer division is above 0 only when |diatonic| is 7 or more.
        if ( diatonicIn != null && Math.abs( diatonicIn ) / DIATONIC_PER_OCTAVE  > 0 ) {

            normalise = true ;

        }
        // The DECIMAL32 quotient is positive for any nonzero chromatic, so this sets the flag
        // whenever chromatic is nonzero. For shifts within one octave the folding below finds 0
        // octaves and keeps the given values (-2 stays -2).
        if ( chromaticIn != null && chromaticIn.abs().divide( CHROMATIC_PER_OCTAVE, MathContext.DECIMAL32 ).compareTo( BigDecimal.ZERO ) > 0 ) {

            normalise = true ;

        }

        if ( normalise ) {

            int octaves ;
            if ( diatonicIn == null ) {

                // Without a diatonic, octaves come from the chromatic value: -14 gives quotient -1
                // and remainder -2.
                BigDecimal[] chr = chromaticIn.divideAndRemainder( CHROMATIC_PER_OCTAVE ) ;
                octaves = chr[0].intValue() ;
                chromatic = chr[1] ;

                Log.d( LOG_TAG, "TransposeInfo() : Used chromatic. Octaves[" + octaves + "].") ;

            }
            else {

                // Java truncates toward zero, so signs are kept: -8 gives -1 octave and diatonic
                // -1. The chromatic quotient is dropped and only its remainder is kept, so (-8,
                // -14, 0) becomes (-1, -2, -1).
                octaves = diatonicIn / DIATONIC_PER_OCTAVE ;
                diatonic = diatonicIn % DIATONIC_PER_OCTAVE ;

                // Fix the chromatic...
                if ( chromatic != null ) {

                    BigDecimal[] chr = chromaticIn.divideAndRemainder( CHROMATIC_PER_OCTAVE ) ;
                    chromatic = chr[1] ;

                }

                Log.d( LOG_TAG, "TransposeInfo() : Used diatonic. Octaves[" + octaves + "].") ;

            }

            // A missing octave change takes the folded octaves alone.
            if ( octaveChange == null ) {

                octaveChange = octaves ;

            }
            else {

                octaveChange += octaves ;

            }


            Log.d( LOG_TAG, "TransposeInfo() : " +
                    "DiatonicIn[" + diatonicIn + "] " +
                    "chromaticIn[" + chromaticIn + "] " +
                    "octaveChangeIn[" + octaveChangeIn + "] " +
                    "diatonic[" + diatonic + "] " +
                    "chromatic[" + chromatic + "] " +
                    "octaveChange[" + octaveChange + "]." ) ;

        }



    }

    public Integer getDiatonic() {
        return diatonic;
    }

    public Integer getChromatic() {
        // intValue drops any fractional part of the chromatic value.
        return chromatic == null ? null : chromatic.intValue();
    }

    public Integer getOctaveChange() {
        return octaveChange;
    }

    @Override
    public void printInfo() {

    }

    @Override
    public String toString() {

        return "TransposeInfo diatonic[" + diatonic + "] chromatic[" + chromatic + "] octaveChange[" + octaveChange + "]." ;

    }

}

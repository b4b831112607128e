/*
 * Walks a chord list in batches of equal measure tick with its own cursor, using the same logic as
 * VoiceHelper, so a pass can read a voice without moving VoiceHelper's index. getNextChords peeks
 * at the next batch, incUnusedChordIndex consumes it and reset rewinds.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VoiceIterator {

    public static String LOG_TAG = "ScoreHelper";

    private List<ChordInfo> chords ;

    private int unusedIndex = 0 ;

    public VoiceIterator( List<ChordInfo> chords ) {

        // Keeps the list passed in rather than a copy.
        this.chords = chords ;

    }

    /**
     * Returns null once exhausted. Grace-note orders are written onto the shared ChordInfo
     * objects, so they also show through VoiceHelper.
     */
    public List<ChordInfo> getNextChords() {

//        Logic:
//        Take the first note in the unused list, take its tick.
//        Add all others (and grace notes) as long as they are at the same tick.

        List<ChordInfo> results = null ;

        if ( unusedIndex < chords.size() ) {

            results = new ArrayList<>() ;

            ChordInfo chord = chords.get( unusedIndex ) ;
            int tick = chord.getMeasureTick() ;
            int graceNoteOrder = 1 ;

            for (int i = unusedIndex ; i < chords.size() ; i++ ) {

                ChordInfo chordInfo = chords.get( i ) ;
                if ( chordInfo.getMeasureTick() > tick ) {

                    break ;

                }

                if ( chordInfo.isGraceNote() ) {

                    chordInfo.setGraceNoteOrder( graceNoteOrder++ );

                }

                results.add( chordInfo ) ;

            }

            Log.d( LOG_TAG, "VoiceHelper.getNextChords() : Tick[" + tick + "] results[" + results.size() + "] unusedIndex[" + unusedIndex +"]." ) ;

        }

        return results ;

    }

    public void reset() {

        unusedIndex = 0 ;

    }


    /**
     * Skips each consecutive chord whose tick is at most the given tick, normally the tick of the
     * batch just returned by getNextChords.
     */
    public void incUnusedChordIndex( int tick ) {

        if ( unusedIndex < chords.size() ) {

            ChordInfo chord = chords.get( unusedIndex ) ;

            for (int i = unusedIndex; i < chords.size(); i++) {

                ChordInfo chordInfo = chords.get( i ) ;
                if (chordInfo.getMeasureTick() > tick) {

                    // No increment
                    break;

                }

                unusedIndex++ ;

            }

        }

    }

}

/*
 * Groups the notes of one voice into chords in arrival order and hands them out in batches that
 * share a measure tick. addNode starts a new chord for each non-chord note and appends chord notes
 * to the last chord. getNextChords reads from unusedIndex without moving it, and incUnusedIndex
 * advances it past a tick, so a render pass alternates the two. resetRenderVars restarts the pass,
 * and iterator gives a separate cursor over the same list.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VoiceHelper {

    public static final String LOG_TAG = "ScoreHelper" ;

    /**
     * Chords in the order added. Grouping stops at the first later tick, so it expects ticks in
     * non-decreasing order.
     */
    private List<ChordInfo> chords = new ArrayList<>() ;

    /**
     * Position of the first chord not yet consumed; only incUnusedIndex and resetRenderVars change
     * it.
     */
    private int unusedIndex = 0 ;

    /**
     * We are expecting notes to be added one-by-one...
     */
    public void addNode( int tick, NodeInfo node ) {

        // Nodes that are not NoteInfo are ignored.
        if ( node instanceof NoteInfo ) {

            node.setMeasureTick( tick ) ;

            // A chord note needs an earlier chord: if the first note added is a chord note,
            // get(-1) throws IndexOutOfBoundsException.
            if ( ((NoteInfo) node).isChord() ) {

                // Add to preceeding chord...
                chords.get( chords.size() - 1 ).add( (NoteInfo) node ) ;

            }
            else {

                ChordInfo chord = new ChordInfo() ;
                chord.add( (NoteInfo) node ) ;

                chords.add( chord ) ;

            }

        }

    }

    /**
     * Applies one flag to every chord in the voice.
     */
    public void setRestVoiceFlags( int voiceFlag )  {

        for ( ChordInfo chord : chords ) {

            chord.setVoiceFlag( voiceFlag ) ;

        }

    }

    /**
     * Returns null once all chords are consumed. Example: with ticks 0, 0, 480 it returns the
     * first two chords and leaves the index at 0.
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
                // Only a later tick ends the batch, so a following chord with an equal or earlier
                // tick is included.
                if ( chordInfo.getMeasureTick() > tick ) {

                    break ;

                }

                if ( chordInfo.isGraceNote() ) {

                    // Grace-note numbering restarts at 1 on each call and overwrites earlier
                    // orders on the same chords.
                    chordInfo.setGraceNoteOrder( graceNoteOrder++ );

                }

                results.add( chordInfo ) ;


            }

            Log.d( LOG_TAG, "VoiceHelper.getNextChords() : Tick[" + tick + "] results[" + results.size() + "] unusedIndex[" + unusedIndex +"]." ) ;

        }

        return results ;

    }

    public void resetRenderVars() {

        unusedIndex = 0 ;

    }


    /**
     * With ticks 0, 0, 480, 960, incUnusedIndex(0) from index 0 moves to 2, and then
     * incUnusedIndex(480) moves to 3. A tick below the next chord's tick leaves the index
     * unchanged.
     */
    public void incUnusedIndex( int tick ) {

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

    public void printInfo() {

        for ( ChordInfo chord : chords ) {

            for ( NodeInfo note : chord ) {

                note.printInfo() ;

            }

        }

    }

    /**
     * The iterator shares this chord list, so chords added later are visible to it, while its
     * cursor stays separate from unusedIndex.
     */
    public VoiceIterator iterator() {

        return new VoiceIterator( this.chords ) ;

    }



}

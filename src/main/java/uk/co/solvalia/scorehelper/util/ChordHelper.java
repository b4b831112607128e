package uk.co.solvalia.scorehelper.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.solvalia.scorehelper.measureinfo.ChordInfo;
import uk.co.solvalia.scorehelper.measureinfo.NoteInfo;

/**
 * Groups chords by grace-note order so that notes sounding at the same point can be handed on
 * together.
 */
public class ChordHelper
{
    public static final String LOG_TAG = "ScoreHelper";

    private static final Comparator<ChordInfo> GRACE_NOTE_COMPARATOR = new GraceNoteComparator();

    /** Sort the list of lists by the GraceNote Order so then the lists can be merged after.
     * */
    public static List<ChordInfo> sortChords(List<List<ChordInfo>> chordsList)
    {
        // Starts at -1 so that an empty chordsList ends up at -2 below and takes the no-grace-note
        // branch, which returns an empty list.
        int highestGraceNoteOrder = -1;

        // Firstly work out how many grace note there are in the biggest group so that we can address initial ordering.
        for (List<ChordInfo> chords : chordsList)
        {
            int size = chords.size();

            // Every inner list must hold at least one chord. The first chord is read here for
            // logging only.
            ChordInfo chord = chords.get(0);

            Log.d(LOG_TAG, "ChordHelper.sortChords() Part[" + chord.getPartNum() + "] clef[" + chord.getStaffNum() + "] voice[" + chord.getVoiceNum() + "] size[" + size + "].");

            if (size > highestGraceNoteOrder)
                highestGraceNoteOrder = size;
        }

        List<ChordInfo> sortedChords;

        // Once decremented this is the largest grace-note count in any group. If it is 0 or less,
        // the chords are simply joined in input order and their orders are left as they were.
        if (--highestGraceNoteOrder <= 0)  // MinusOne so that each list has to have at least a 0 base.
        {
            // No grace notes
            sortedChords = new ArrayList<>();

            for (List<ChordInfo> chords : chordsList)
            {
                sortedChords.addAll(chords);
            }
        }
        else
        {
            // We need to set the initial base for each graceNoteOrder.
            sortedChords = new ArrayList<>();

            for (List<ChordInfo> chords : chordsList)
            {
                int numGraceNotes = chords.size() - 1;  // Minus one as one of them isn't a GraceNote but the main note.
                // Shifts shorter groups so that they line up at the end of the longest one. For
                // example, if the biggest group has 4 chords (3 grace notes), a group of 2 chords
                // has a base of 2 and each of its grace orders rises by 2.
                int graceNoteBase = highestGraceNoteOrder - numGraceNotes;

                for (ChordInfo chord : chords)
                {
                    if (chord.isGraceNote())
                    {
                        Log.d(LOG_TAG, "ChordHelper.sortChords() Part[" + chord.getPartNum() + "] clef[" + chord.getStaffNum() + "] voice[" + chord.getVoiceNum() + "] graceNoteOrder[" + chord.getGraceNoteOrder() + "] base[" + graceNoteBase + "].");
                        // This changes the caller's ChordInfo objects in place, so sorting the
                        // same lists again shifts them a second time.
                        chord.setGraceNoteOrder(chord.getGraceNoteOrder() + graceNoteBase);
                    }

                    sortedChords.add(chord);
                }
            }

            // Sorting into the correct chord order (mainly so that grace notes are time order within a measure)
            Collections.sort(sortedChords, GRACE_NOTE_COMPARATOR);

            // Debug
            for (ChordInfo chord : sortedChords)
            {
                Log.d(LOG_TAG, "ChordHelper.sortChords() Sorted. Part[" + chord.getPartNum() + "] clef[" + chord.getStaffNum() + "] voice[" + chord.getVoiceNum() + "] graceNoteOrder[" + chord.getGraceNoteOrder() + "] note[" + chord.get(0).toShortString() + "].");
            }
        }

        // Collections.sort is stable, so main notes, and grace notes with equal order, keep their
        // input order.
        return sortedChords;
    }


    /** Merges the chords into lists of list of notes.
     * 1) Sort the chords by the grace note order.
     * 2) Merge the notes from each chord into a new array list.
     * */
    public static List<Collection<NoteInfo>> mergeChords(List<List<ChordInfo>> chordsList)
    {
        List<ChordInfo> sortedChords = sortChords(chordsList);

        return mergeSortedChords(sortedChords);
    }


    /** NOTE: Input list must have already been sorted correctly to merge.
     * */
    private static List<Collection<NoteInfo>> mergeSortedChords(List<ChordInfo> chords)
    {
        // A new group starts whenever a chord's grace order differs from the previous chord's, so
        // only adjacent chords with equal order are merged.
        List<Collection<NoteInfo>> results = new ArrayList<>();

        int currentGraceNoteNumber = -1;

        Collection<NoteInfo> currentNotes = null;

        for (ChordInfo chord : chords)
        {
            int chordGraceNoteNumber = chord.getGraceNoteOrder();

            // The null test makes the first chord always open a group, even if its order happens
            // to equal the -1 start value.
            if (currentNotes == null || chordGraceNoteNumber != currentGraceNoteNumber)
            {
                currentNotes = new ArrayList<>();
                results.add(currentNotes);
                currentGraceNoteNumber = chordGraceNoteNumber;
            }

            for (NoteInfo note : chord)
            {
                // Add the notes to the correct grace note group.
                currentNotes.add(note);
            }
        }

        Log.d(LOG_TAG, "ChordHelper.mergeSortedChords(List<ChordInfo>) : Size[" + results.size() + "].");

        return results;
    }


    /** Compares Chords so that all grace notes are before the main note.
     * */
    private static class GraceNoteComparator implements Comparator<ChordInfo>
    {
        @Override
        public int compare(ChordInfo chord0, ChordInfo chord1)
        {
            // Every grace note sorts before every main note. Main notes compare as equal to each
            // other, so they stay in input order.
            return (!chord0.isGraceNote() && !chord1.isGraceNote()) ? 0 :           // Both not grace notes so 0 compare.
                    (chord0.isGraceNote() && !chord1.isGraceNote()) ? -1 :         // Chord 0 is grace note but not chord 1 so chord 0 goes first.
                            (!chord0.isGraceNote() && chord1.isGraceNote()) ? 1 :           // Chord 1 is grace note but not chord 0 so chord 1 goes first.
                                    (chord0.getGraceNoteOrder() - chord1.getGraceNoteOrder());       // Both are grace notes so need to do actual grace order.
        }
    }
}

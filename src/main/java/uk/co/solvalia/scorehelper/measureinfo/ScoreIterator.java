/*
 * Steps through a whole score by combining part iterators. Each chord query takes the earliest
 * chords across all parts, and index moves and resets are sent to every part.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import java.util.ArrayList;
import java.util.List;

public class ScoreIterator {

    private List<PartIterator> partIterators;

    public ScoreIterator(List<PartIterator> partIterators) {
        this.partIterators = partIterators;
    }

    /**
     * Only null is checked before reading the first chord, because PartIterator returns either
     * null or a non-empty list; parts that tie at the lowest tick are merged in list order.
     */
    protected List<List<ChordInfo>> getNextChords() {
        int lowestTick = -1;
        PartIterator lowestPart = null;
        List<List<ChordInfo>> lowestChords = null;
        for (PartIterator part : partIterators) {
            List<List<ChordInfo>> chords = part.getNextChords();
            if (chords != null) {
                int tick = chords.get(0).get(0).getMeasureTick();
                if (lowestPart == null || tick < lowestTick) {
                    lowestPart = part;
                    lowestTick = tick;
                    lowestChords = new ArrayList<>();
                    lowestChords.addAll(chords);
                } else if (tick == lowestTick) {
                    lowestChords.addAll(chords);
                }
            }
        }
        return lowestChords;
    }

    public void incUnusedChordIndex(int tick) {
        for (PartIterator partIterator : partIterators) {
            partIterator.incUnusedChordIndex(tick);
        }
    }

    public void reset() {
        for (PartIterator partIterator : partIterators) {
            partIterator.reset();
        }
    }

}

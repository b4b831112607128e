/*
 * Moves one ClefIterator per staff number together through a part. getNextChords picks the
 * earliest chords across all staves, while incUnusedChordIndex and reset are forwarded to every
 * staff.
 */
package uk.co.solvalia.scorehelper.measureinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PartIterator {
    private Map<Integer, ClefIterator> clefIteratorsMap;

    public PartIterator(Map<Integer, ClefIterator> clefIteratorsMap) {
        this.clefIteratorsMap = clefIteratorsMap;
    }

    /**
     * Keeps the chord lists of every staff that starts at the lowest tick, merging ties in map
     * order; returns null when no staff has chords, so a non-null result is never empty.
     */
    public List<List<ChordInfo>> getNextChords() {
        int lowestTick = -1;
        ClefIterator lowestClef = null;
        List<List<ChordInfo>> lowestChords = null;
        for (Integer key : clefIteratorsMap.keySet()) {
            ClefIterator clef = clefIteratorsMap.get(key);
            List<List<ChordInfo>> chords = clef.getNextChords();
            if (chords != null && chords.size() > 0) {
                int tick = chords.get(0).get(0).getMeasureTick();
                if (lowestClef == null || tick < lowestTick) {
                    lowestClef = clef;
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
        for (ClefIterator clefIterator : clefIteratorsMap.values()) {
            clefIterator.incUnusedChordIndex(tick);
        }
    }

    public void reset() {
        for (ClefIterator clefIterator : clefIteratorsMap.values()) {
            clefIterator.reset();
        }
    }
}

/*
 * Marks a point in the score by line index, measure index within that line, and tick within that
 * measure. The compare methods order points line first, then measure, then tick.
 */
package uk.co.solvalia.scorehelper.midi;

class ScoreLocation {
    private int lineIndex;
    private int measureIndex;
    private int measureTick;
    public ScoreLocation(int lineIndex, int measureIndex, int measureTick) {
        super();
        this.lineIndex = lineIndex;
        this.measureIndex = measureIndex;
        this.measureTick = measureTick;
    }
    public int getLineIndex() {
        return lineIndex;
    }
    public int getMeasureIndex() {
        return measureIndex;
    }
    public int getMeasureTick() {
        return measureTick;
    }
    /**
     * Returns 1 if this location lies after the given one, 0 if they are the same, -1 if it lies
     * before.
     */
    public int compareTo(int lineIndex, int measureIndex, int measureTick) {
        return compareTo(this.lineIndex, this.measureIndex, this.measureTick, lineIndex, measureIndex, measureTick);
    }

    /**
     * Lexicographic order, for example (1, 2, 30) against (1, 3, 0): lines tie, measure 2 < 3, so
     * -1 and the tick is never consulted.
     */
    public static int compareTo(int l1, int ms1, int mt1, int l2, int ms2, int mt2) {
        if (l1 > l2 || l1 == l2 && ms1 > ms2 || l1 == l2 && ms1 == ms2 && mt1 > mt2) {
            return 1;
        }
        if (l1 == l2 && ms1 == ms2 && mt1 == mt2) {
            return 0;
        }
        return -1;
    }
}

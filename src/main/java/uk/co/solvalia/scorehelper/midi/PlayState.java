/*
 * Holds a playback position as a cumulative MIDI tick, together with a stop reason code, a repeat
 * counter and a repeat flag. The constructor fixes these four values, and they are exposed only
 * through getters, with no setters.
 */
package uk.co.solvalia.scorehelper.midi;

class PlayState {
    private int repeatVelocityMap;
    private int repeatMidiTick;
    private int repeatLine;
    private int repeatMeasureNum;
    private int segnoVelocityMap;
    private int cumulativeMidiTick;
    private int stopReason;
    private int repeatCounter;
    private boolean repeatFlag;
    /**
     * The stop reason is an int code that is stored and returned unchanged.
     */
    public PlayState(int cumulativeMidiTick, int stopReason, int repeatCounter, boolean repeatFlag) {
        super();
        this.cumulativeMidiTick = cumulativeMidiTick;
        this.stopReason = stopReason;
        this.repeatCounter = repeatCounter;
        this.repeatFlag = repeatFlag;
    }
    public int getCumulativeMidiTick() {
        return cumulativeMidiTick;
    }
    public int getStopReason() {
        return stopReason;
    }
    public int getRepeatCounter() {
        return repeatCounter;
    }
    public boolean getRepeatFlag() {
        return repeatFlag;
    }
}

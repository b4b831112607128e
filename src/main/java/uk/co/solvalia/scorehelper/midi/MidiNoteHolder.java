/*
 * Pairs a score note with the MIDI channel and note number it sounds on, a tie flag and an end
 * tick. The constructor sets all of these; afterwards only the end tick and the tie flag can be
 * changed, and the note, channel and note number are read through getters.
 */
package uk.co.solvalia.scorehelper.midi;

import uk.co.solvalia.scorehelper.measureinfo.NoteInfo;

 class MidiNoteHolder {
    private int startTick;
    private NoteInfo note;
    private int midiChannel;
    private int midiNoteNumber;
    /**
     * The false default never survives, since the only constructor overwrites it with its inTie
     * argument.
     */
    private boolean inTie = false;

    private int multipliedEndTick;
    public MidiNoteHolder(NoteInfo note, int midiChannel, int midiNoteNumber, boolean inTie, int multipliedEndTick) {
        super();
        this.note = note;
        this.midiChannel = midiChannel;
        this.midiNoteNumber = midiNoteNumber;
        this.inTie = inTie;
        this.multipliedEndTick = multipliedEndTick;
    }
    public NoteInfo getNote() {
        return note;
    }
    public int getMidiChannel() {
        return midiChannel;
    }
    public int getMidiNoteNumber() {
        return midiNoteNumber;
    }
    public int getMultipliedEndTick() {
        return multipliedEndTick;
    }
    /**
     * Replaces the end tick given to the constructor.
     */
    public void setMultipliedEndTick(int multipliedEndTick) {
        this.multipliedEndTick = multipliedEndTick;
    }
    public boolean isInTie() {
        return inTie;
    }
    public void setInTie(boolean inTie) {
        this.inTie = inTie;
    }


}

package uk.co.solvalia.sound.midi;

/**
 * What a MidiFileReader tells of a MIDI file: its type (0, 1 or 2), division type and
 * resolution as in Sequence, its length in bytes and its duration in microseconds.
 */
public class MidiFileFormat
{
    protected int type;
    protected float divisionType;
    protected int resolution;
    protected int byteLength;
    protected long microsecondLength;

    public MidiFileFormat(int type, float divisionType, int resolution, int bytes, long microseconds)
    {
        this.type = type;
        this.divisionType = divisionType;
        this.resolution = resolution;
        this.byteLength = bytes;
        this.microsecondLength = microseconds;
    }
}

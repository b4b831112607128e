package uk.co.solvalia.sound.midi;

/**
 * A message and the tick at which it happens.
 */
public class MidiEvent
{
    private final MidiMessage message;
    private long tick;

    public MidiEvent(MidiMessage message, long tick)
    {
        this.message = message;
        this.tick = tick;
    }

    public MidiMessage getMessage()
    {
        return message;
    }

    public long getTick()
    {
        return tick;
    }

    public void setTick(long tick)
    {
        this.tick = tick;
    }
}

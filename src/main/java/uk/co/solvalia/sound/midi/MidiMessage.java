package uk.co.solvalia.sound.midi;

/**
 * A MIDI message as the bytes that carry it: the status byte first, then its data.
 */
public abstract class MidiMessage
{
    protected byte[] data;

    /**
     * How many bytes of data make the message; the array may be longer.
     */
    protected int length;

    protected MidiMessage(byte[] data)
    {
        this.data = data;
        this.length = data.length;
    }

    /**
     * A copy of the message's bytes, as they go into a MIDI file.
     */
    public byte[] getMessage()
    {
        byte[] message = new byte[length];
        System.arraycopy(data, 0, message, 0, length);
        return message;
    }

    public int getStatus()
    {
        return data[0] & 0xFF;
    }
}

package uk.co.solvalia.sound.midi;

/**
 * A channel or system message: a status byte and at most two data bytes.
 */
public class ShortMessage extends MidiMessage
{
    /**
     * A note-on of middle C, channel 1, until setMessage gives it another.
     */
    public ShortMessage()
    {
        super(new byte[] {(byte) 0x90, 60, 64});
    }

    /**
     * Takes as many data bytes as the status calls for and ignores the rest. A status that no
     * message has (a data byte, 0xF0, 0xF4, 0xF5) or a data byte outside 0 to 127 throws
     * InvalidMidiDataException.
     */
    public void setMessage(int status, int data1, int data2) throws InvalidMidiDataException
    {
        int dataLength = getDataLength(status);
        if((dataLength > 0) && ((data1 < 0) || (data1 > 127)))
        {
            throw new InvalidMidiDataException("data1 out of range: " + data1);
        }
        if((dataLength > 1) && ((data2 < 0) || (data2 > 127)))
        {
            throw new InvalidMidiDataException("data2 out of range: " + data2);
        }

        length = dataLength + 1;
        data[0] = (byte) status;
        data[1] = (byte) data1;
        data[2] = (byte) data2;
    }

    /**
     * The status without its channel, e.g. 0x90 for a note-on on any channel. System messages
     * give 0xF0.
     */
    public int getCommand()
    {
        return getStatus() & 0xF0;
    }

    public int getChannel()
    {
        return getStatus() & 0x0F;
    }

    /**
     * 0 when the message has no such byte.
     */
    public int getData1()
    {
        return (length > 1) ? (data[1] & 0xFF) : 0;
    }

    public int getData2()
    {
        return (length > 2) ? (data[2] & 0xFF) : 0;
    }

    private static int getDataLength(int status) throws InvalidMidiDataException
    {
        switch(status)
        {
            case 0xF6: // Tune request
            case 0xF7: // End of exclusive
            case 0xF8: // Timing clock
            case 0xF9:
            case 0xFA: // Start
            case 0xFB: // Continue
            case 0xFC: // Stop
            case 0xFD:
            case 0xFE: // Active sensing
            case 0xFF: // Reset
                return 0;
            case 0xF1: // Time code quarter frame
            case 0xF3: // Song select
                return 1;
            case 0xF2: // Song position
                return 2;
        }

        switch(status & 0xF0)
        {
            case 0x80: // Note off
            case 0x90: // Note on
            case 0xA0: // Key pressure
            case 0xB0: // Control change
            case 0xE0: // Pitch bend
                return 2;
            case 0xC0: // Program change
            case 0xD0: // Channel pressure
                return 1;
            default:
                throw new InvalidMidiDataException("Invalid status byte: " + status);
        }
    }
}

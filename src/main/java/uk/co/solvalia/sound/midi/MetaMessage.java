package uk.co.solvalia.sound.midi;

import java.io.ByteArrayOutputStream;

/**
 * A meta event of a MIDI file, held as it is written there: 0xFF, the type, the data length as a
 * variable-length quantity, then the data.
 */
public class MetaMessage extends MidiMessage
{
    /**
     * Type 0 with no data, until setMessage gives it another.
     */
    public MetaMessage()
    {
        super(new byte[] {(byte) 0xFF, 0, 0});
    }

    /**
     * Takes the first length bytes of data, e.g. type 0x51 (Set Tempo) with 3 bytes.
     */
    public void setMessage(int type, byte[] data, int length)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(0xFF);
        bytes.write(type);
        StandardMidiFileWriter.writeVariableLengthQuantity(bytes, length);
        bytes.write(data, 0, length);

        this.data = bytes.toByteArray();
        this.length = this.data.length;
    }
}

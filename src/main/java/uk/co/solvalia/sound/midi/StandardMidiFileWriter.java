package uk.co.solvalia.sound.midi;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import uk.co.solvalia.sound.midi.spi.MidiFileWriter;

/**
 * Writes a Sequence as a Standard MIDI File: an MThd header chunk, then an MTrk chunk for each
 * track holding its events, each after its delta time from the event before.
 */
class StandardMidiFileWriter extends MidiFileWriter
{
    private static final int[] TYPES = {0, 1};
    private static final int[] TYPE_1 = {1};

    @Override
    public int[] getMidiFileTypes()
    {
        return TYPES.clone();
    }

    /**
     * Type 0 holds a single track, so a sequence of more tracks can only be type 1.
     */
    @Override
    public int[] getMidiFileTypes(Sequence sequence)
    {
        if(sequence.getTracks().length == 1)
        {
            return TYPES.clone();
        }
        return TYPE_1.clone();
    }

    @Override
    public int write(Sequence sequence, int fileType, File file) throws IOException
    {
        OutputStream outputStream = new FileOutputStream(file);
        try
        {
            return write(sequence, fileType, outputStream);
        }
        finally
        {
            outputStream.close();
        }
    }

    /**
     * Returns the number of bytes written. The stream is flushed but left open.
     */
    @Override
    public int write(Sequence sequence, int fileType, OutputStream outputStream) throws IOException
    {
        if(!isFileTypeSupported(fileType, sequence))
        {
            throw new IllegalArgumentException("Can't write MIDI file type " + fileType + " for this sequence");
        }

        Track[] tracks = sequence.getTracks();
        DataOutputStream out = new DataOutputStream(outputStream);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(fileType);
        out.writeShort(tracks.length);
        if(sequence.getDivisionType() == Sequence.PPQ)
        {
            out.writeShort(sequence.getResolution());
        }
        else
        {
            // SMPTE: the negative frames per second, then the ticks per frame.
            out.writeByte(-(int) sequence.getDivisionType());
            out.writeByte(sequence.getResolution());
        }

        for(Track track : tracks)
        {
            byte[] trackBytes = getTrackBytes(track);
            out.writeBytes("MTrk");
            out.writeInt(trackBytes.length);
            out.write(trackBytes);
        }
        out.flush();
        return out.size();
    }

    /**
     * A channel message whose status is that of the message just before it leaves the status out
     * (running status). Meta events and system messages end running status.
     */
    private static byte[] getTrackBytes(Track track)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long lastTick = 0;
        int runningStatus = -1;

        for(int i = 0; i < track.size(); ++i)
        {
            MidiEvent event = track.get(i);
            writeVariableLengthQuantity(bytes, event.getTick() - lastTick);
            lastTick = event.getTick();

            MidiMessage message = event.getMessage();
            byte[] messageBytes = message.getMessage();
            int status = message.getStatus();
            if((message instanceof ShortMessage) && (status == runningStatus))
            {
                bytes.write(messageBytes, 1, messageBytes.length - 1);
            }
            else
            {
                bytes.write(messageBytes, 0, messageBytes.length);
            }

            if((message instanceof ShortMessage) && (status < 0xF0))
            {
                runningStatus = status;
            }
            else
            {
                runningStatus = -1;
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Seven bits a byte, most significant first, with the top bit set on every byte but the
     * last. Example: 0 is 00, 127 is 7F, 128 is 81 00 and 480 is 83 60.
     */
    static void writeVariableLengthQuantity(ByteArrayOutputStream bytes, long value)
    {
        int shift = 0;
        while((value >> (shift + 7)) > 0)
        {
            shift += 7;
        }
        for(; shift > 0; shift -= 7)
        {
            bytes.write((int) (((value >> shift) & 0x7F) | 0x80));
        }
        bytes.write((int) (value & 0x7F));
    }
}

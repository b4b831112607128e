package uk.co.solvalia.sound.midi;

import java.io.File;
import java.io.IOException;

/**
 * Writes MIDI files.
 */
public class MidiSystem
{
    /**
     * Writes the sequence to the file as a Standard MIDI File of type 0 or 1 and returns the
     * number of bytes written. A type that the sequence can't be written as (0 with more than one
     * track, or 2) throws IllegalArgumentException.
     */
    public static int write(Sequence in, int fileType, File out) throws IOException
    {
        return new StandardMidiFileWriter().write(in, fileType, out);
    }
}

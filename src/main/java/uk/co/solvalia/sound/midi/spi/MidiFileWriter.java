/*
 * Abstract writer contract: subclasses list the integer file types they can write, either in
 * general or for a given Sequence, and write a Sequence to a File or an OutputStream, returning an
 * int. The two isFileTypeSupported helpers only scan those lists.
 */
package uk.co.solvalia.sound.midi.spi;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import uk.co.solvalia.sound.midi.Sequence;

public abstract class MidiFileWriter
{
    /**
     * A linear scan of the general list: an empty array gives false, and duplicate entries change
     * nothing.
     */
    public boolean isFileTypeSupported(int fileType)
    {
        int[] typesSupported = getMidiFileTypes();

        for(int i = 0; i < typesSupported.length; ++i)
        {
            if(fileType == typesSupported[i])
            {
                return true;
            }
        }

        return false;
    }

    public abstract int[] getMidiFileTypes();

    public abstract int write(Sequence sequence, int fileType, File file) throws IOException;

    public abstract int write(Sequence sequence, int fileType, OutputStream outputStream) throws IOException;

    public abstract int[] getMidiFileTypes(Sequence sequence);

    /**
     * The same scan, but over the types offered for this particular sequence.
     */
    public boolean isFileTypeSupported(int fileType, Sequence sequence)
    {
        int[] typesSupported = getMidiFileTypes(sequence);

        for(int i = 0; i < typesSupported.length; ++i)
        {
            if(fileType == typesSupported[i])
            {
                return true;
            }
        }

        return false;
    }
}

/*
 * Abstract reader contract with no state of its own: each subclass must produce either a
 * MidiFileFormat or a whole Sequence from a File, an InputStream or a URL. Every method declares
 * both InvalidMidiDataException and IOException, so callers must handle both. Because there are no
 * fields, the format and sequence calls may come in any order.
 */
package uk.co.solvalia.sound.midi.spi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import uk.co.solvalia.sound.midi.InvalidMidiDataException;
import uk.co.solvalia.sound.midi.MidiFileFormat;
import uk.co.solvalia.sound.midi.Sequence;

public abstract class MidiFileReader
{
    public abstract MidiFileFormat getMidiFileFormat(File file) throws InvalidMidiDataException, IOException;

    public abstract MidiFileFormat getMidiFileFormat(InputStream inputStream) throws InvalidMidiDataException, IOException;

    public abstract MidiFileFormat getMidiFileFormat(URL url) throws InvalidMidiDataException, IOException;

    public abstract Sequence getSequence(File file) throws InvalidMidiDataException, IOException;

    public abstract Sequence getSequence(InputStream inputStream) throws InvalidMidiDataException, IOException;

    public abstract Sequence getSequence(URL url) throws InvalidMidiDataException, IOException;
}

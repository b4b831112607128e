/*
 * Checked exception that can be created with or without a reason, which MidiFileReader methods
 * declare.
 */
package uk.co.solvalia.sound.midi;

public class InvalidMidiDataException extends Exception
{
    public InvalidMidiDataException()
    {
    }

    public InvalidMidiDataException(String reason)
    {
        super(reason);
    }
}

/*
 * Checked exception that can be created with or without a detail message.
 */
package uk.co.solvalia.sound.midi;

public class MidiUnavailableException extends Exception
{
    public MidiUnavailableException()
    {
    }

    public MidiUnavailableException(String message)
    {
        super(message);
    }
}

package uk.co.solvalia.scorehelper.usb;

/**
 * Used by the USB MIDI receiver to send bytes that and then could eventually turn into MIDI
 * events or just be logged as raw bytes for MIDI instructions.
 */
public interface MidiCallbackReceiver {
    /**
     * This may be called from a background thread, with one three-byte message per call.
     */
    void sendMidiBytes(byte[] bytes);
}

/*
 * Plays back a fixed script of MIDI note-on messages to the callback instead of reading the USB
 * connection. start launches one background thread that sends a three-byte message, then sleeps 4
 * seconds, until the script ends. stop sets a flag under the thread's own monitor, and the thread
 * checks it before each send. So after stop, at most the current sleep finishes before it exits.
 * run plays the ties script.
 */
package uk.co.solvalia.scorehelper.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A fake MIDI receiver that just sends some simple MIDI bytes to demo functionality
 */
public class DummyUSBMidiReceiver extends USBMidiReceiver {

    /**
     * A note-on with velocity 0 counts as a note-off in MIDI, so each OFF message releases the
     * key.
     */
    private static final byte OFF = 0x00;
    private static final byte VELOCITY = 0x40;

    // With channel 1 middle C is 0x90 then 0x3C
    public static final byte C4 = 0x3C;
    public static final byte G4 = 0x43;
    public static final byte E4 = 0x40;
    public static final byte C5 = 0x48;
    public static final byte F4 = 0x41;
    public static final byte A2 = 0x2D;
    public static final byte A4 = 0x45;
    public static final byte Eb4 = 0x3f;
    public static final byte A3 = 0x39;
    public static final byte Eb5 = 0x4B;

    /**
     * One thread object per receiver, so a second start() call throws IllegalThreadStateException.
     */
    private final DummyUSBMidiReceiver.WaiterThread receiverThread = new DummyUSBMidiReceiver.WaiterThread();

    private final MidiCallbackReceiver midiCallbackReceiver;

    public DummyUSBMidiReceiver(
            MidiCallbackReceiver midiCallbackReceiver,
            UsbDeviceConnection connection,
            UsbInterface intf) {
        // The connection and interface go only to the superclass; the playback here never reads
        // them.
        super(midiCallbackReceiver, connection, intf);
        this.midiCallbackReceiver = midiCallbackReceiver;
    }

    @Override
    public void start() {
        Log.d("ScoreHelper", "DummyUSBMidiReceiver.start() : Starting MIDI receiver.");
        receiverThread.start();
    }

    @Override
    public void stop() {
        // Locks the same monitor that run() takes with synchronized (this), so the flag write is
        // seen by the thread.
        synchronized (receiverThread) {
            receiverThread.stopFlag = true;
        }
    }

    private class WaiterThread extends Thread {
        public boolean stopFlag;

        @Override
        public void run() {
            List<byte[]> midiMessages = getMessagesForSightReadTies();

            int msgCounter = 0;
            // Each pass checks stop, sends the next message, exits after the last, then sleeps.
            // The 18-message ties script takes 17 sleeps, about 68 seconds.
            while (true) {
                synchronized (this) {
                    if (stopFlag) {
                        Log.d("ScoreHelper", "DummyUSBMidiReceiver.run() : Stopping.");
                        return;
                    }
                }
                // Send MIDI.
                midiCallbackReceiver.sendMidiBytes(midiMessages.get(msgCounter++));

                // Finished.
                if (msgCounter >= midiMessages.size()) {
                    // Returns straight after the last send, with no trailing sleep.
                    return;
                }

                try {
                    // An interrupt only ends this sleep early; the loop keeps going until stop or
                    // the script end.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Builds status byte 0x90, then the note number, then the velocity.
         */
        private byte[] createMidiNoteBytes(byte midiNote, byte velocity) {
            // Note on, channel 1.
            return new byte[] {(byte) 0x90, midiNote, velocity};
        }

        private List<byte[]> getMessagesForSightRead() {
            List<byte[]> midiMessages = new ArrayList<byte[]>();

            midiMessages.add(createMidiNoteBytes(C4, VELOCITY)); // C4
            midiMessages.add(createMidiNoteBytes(C4, OFF));
            midiMessages.add(createMidiNoteBytes(F4, VELOCITY)); // F4
            midiMessages.add(createMidiNoteBytes(F4, OFF));
            midiMessages.add(createMidiNoteBytes(G4, VELOCITY)); // G4
            midiMessages.add(createMidiNoteBytes(G4, OFF));
            midiMessages.add(createMidiNoteBytes(C5, VELOCITY)); // C5.
            midiMessages.add(createMidiNoteBytes(C5, OFF));
            midiMessages.add(createMidiNoteBytes(C5, VELOCITY)); // C5.
            midiMessages.add(createMidiNoteBytes(C5, OFF));
            // A2 is held down while Eb5, A4 and Eb4 sound, and it is released last.
            midiMessages.add(createMidiNoteBytes(A2, VELOCITY)); // A2
            midiMessages.add(createMidiNoteBytes(Eb5, VELOCITY)); // Eb5
            midiMessages.add(createMidiNoteBytes(A4, VELOCITY)); // A4.
            midiMessages.add(createMidiNoteBytes(Eb5, OFF));
            midiMessages.add(createMidiNoteBytes(A4, OFF));
            midiMessages.add(createMidiNoteBytes(Eb4, VELOCITY)); // Eb4.
            midiMessages.add(createMidiNoteBytes(Eb4, OFF));
            midiMessages.add(createMidiNoteBytes(A2, OFF));

            return midiMessages;
        }

        private List<byte[]> getMessagesForSightReadTies() {
            List<byte[]> midiMessages = new ArrayList<byte[]>();

            midiMessages.add(createMidiNoteBytes(C5, VELOCITY)); // C5.
            midiMessages.add(createMidiNoteBytes(C5, OFF));
            midiMessages.add(createMidiNoteBytes(C4, VELOCITY)); // C4.
            midiMessages.add(createMidiNoteBytes(C4, OFF));
            midiMessages.add(createMidiNoteBytes(G4, VELOCITY)); // G4.
            midiMessages.add(createMidiNoteBytes(G4, OFF));
            midiMessages.add(createMidiNoteBytes(C4, VELOCITY)); // C4.
            midiMessages.add(createMidiNoteBytes(A3, VELOCITY)); // A3.
            midiMessages.add(createMidiNoteBytes(C4, OFF));
            midiMessages.add(createMidiNoteBytes(A3, OFF));
            // G4 stays held from here until the final message while E4 is struck three times.
            midiMessages.add(createMidiNoteBytes(G4, VELOCITY)); // G4.
            midiMessages.add(createMidiNoteBytes(E4, VELOCITY)); // E4.
            midiMessages.add(createMidiNoteBytes(E4, OFF));
            midiMessages.add(createMidiNoteBytes(E4, VELOCITY)); // E4.
            midiMessages.add(createMidiNoteBytes(E4, OFF));
            midiMessages.add(createMidiNoteBytes(E4, VELOCITY)); // E4.
            midiMessages.add(createMidiNoteBytes(E4, OFF));
            midiMessages.add(createMidiNoteBytes(G4, OFF));

            return midiMessages;
        }
    }
}

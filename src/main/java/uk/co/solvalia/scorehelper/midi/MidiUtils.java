package uk.co.solvalia.scorehelper.midi;

import android.util.Log;

import uk.co.solvalia.sound.midi.InvalidMidiDataException;
import uk.co.solvalia.sound.midi.MidiEvent;
import uk.co.solvalia.sound.midi.MidiMessage;
import uk.co.solvalia.sound.midi.Sequence;
import uk.co.solvalia.sound.midi.ShortMessage;
import uk.co.solvalia.sound.midi.Track;

/**
 * Tempo conversions, messages from keyboard bytes and debug output for MIDI.
 */
public class MidiUtils {

    public static final String LOG_TAG = "ScoreHelper";

    private static final int MICROSECONDS_PER_MINUTE = 60000000;

    /**
     * Microseconds per crotchet, the unit of a Set Tempo event. Example: 120 bpm gives 500000.
     */
    public static float bpmToMidiTempo(float bpm) {
        return MICROSECONDS_PER_MINUTE / bpm;
    }

    /**
     * As above, cut to whole microseconds.
     */
    public static int bpmToMidiTempo(int bpm) {
        return MICROSECONDS_PER_MINUTE / bpm;
    }

    /**
     * The three bytes of a Set Tempo event, most significant first. Example: 500000 gives 07 A1 20.
     */
    public static byte[] midiTempoToByteArray(int midiTempo) {
        byte[] bytes = new byte[3];
        bytes[0] = (byte) (midiTempo >> 16);
        bytes[1] = (byte) (midiTempo >> 8);
        bytes[2] = (byte) midiTempo;
        return bytes;
    }

    /**
     * The first byte is the status and up to two data bytes follow, e.g. 0x90 0x3C 0x40 is a
     * note-on of middle C on channel 1. Bytes that make no message throw InvalidMidiDataException.
     */
    public static MidiMessage createMidiMessage(byte[] bytes) throws InvalidMidiDataException {
        int data1 = (bytes.length > 1) ? (bytes[1] & 0xFF) : 0;
        int data2 = (bytes.length > 2) ? (bytes[2] & 0xFF) : 0;
        ShortMessage msg = new ShortMessage();
        msg.setMessage(bytes[0] & 0xFF, data1, data2);
        return msg;
    }

    public static String getMessageAsString(ShortMessage msg) {
        return "Command[" + msg.getCommand() + "] channel[" + msg.getChannel() + "] data1[" + msg.getData1() + "] data2[" + msg.getData2() + "].";
    }

    /**
     * Logs every event of every track: its tick and its bytes in hex.
     */
    public static void printSequence(Sequence sequence) {
        Track[] tracks = sequence.getTracks();
        Log.d(LOG_TAG, "MidiUtils.printSequence() : Tracks[" + tracks.length + "] divisionType[" + sequence.getDivisionType() + "] resolution[" + sequence.getResolution() + "].");
        for (int i = 0; i < tracks.length; i++) {
            for (int j = 0; j < tracks[i].size(); j++) {
                MidiEvent event = tracks[i].get(j);
                StringBuilder sb = new StringBuilder();
                for (byte b : event.getMessage().getMessage()) {
                    sb.append(String.format(" %02X", b & 0xFF));
                }
                Log.d(LOG_TAG, "MidiUtils.printSequence() : Track[" + i + "] tick[" + event.getTick() + "] bytes[" + sb.toString().trim() + "].");
            }
        }
    }
}

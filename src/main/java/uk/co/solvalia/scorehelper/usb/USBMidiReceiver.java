package uk.co.solvalia.scorehelper.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads the bulk IN endpoint of a USB MIDI-streaming interface on its own thread, and hands the
 * MIDI bytes of each USB-MIDI event packet to the callback, one message per call, until stopped.
 */
public class USBMidiReceiver {
    public static final String LOG_TAG = "ScoreHelper";

    /**
     * A USB-MIDI event packet is four bytes: cable number and code index number (CIN), then up to
     * three MIDI bytes.
     */
    private static final int PACKET_SIZE = 4;

    /**
     * The number of MIDI bytes that each CIN carries. CINs 0 and 1 are reserved and carry none,
     * so padding packets of zeros are skipped.
     */
    private static final int[] MIDI_SIZES = {0, 0, 2, 3, 3, 1, 2, 3, 3, 3, 3, 3, 2, 2, 3, 1};

    private final MidiCallbackReceiver midiCallbackReceiver;
    private final UsbDeviceConnection connection;
    private final UsbInterface intf;
    private UsbRequest request;
    private volatile boolean stopped = false;

    public USBMidiReceiver(MidiCallbackReceiver midiCallbackReceiver, UsbDeviceConnection connection, UsbInterface intf) {
        this.midiCallbackReceiver = midiCallbackReceiver;
        this.connection = connection;
        this.intf = intf;
    }

    public void start() {
        UsbEndpoint endpoint = null;
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint candidate = intf.getEndpoint(i);
            if ((candidate.getDirection() == UsbConstants.USB_DIR_IN)
                    && (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)) {
                endpoint = candidate;
                break;
            }
        }
        if (endpoint == null) {
            Log.e(LOG_TAG, "USBMidiReceiver.start() : No bulk IN endpoint.");
            return;
        }
        request = new UsbRequest();
        request.initialize(connection, endpoint);
        final int size = endpoint.getMaxPacketSize();
        new Thread() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(size);
                while (!stopped) {
                    buffer.clear();
                    // queue returns false once the request is closed, which ends the thread.
                    if (!request.queue(buffer, size) || (connection.requestWait() != request) || stopped) {
                        break;
                    }
                    byte[] bytes = buffer.array();
                    for (int i = 0; (i + PACKET_SIZE <= buffer.position()) && !stopped; i += PACKET_SIZE) {
                        int midiSize = MIDI_SIZES[bytes[i] & 0x0F];
                        if (midiSize > 0) {
                            midiCallbackReceiver.sendMidiBytes(Arrays.copyOfRange(bytes, i + 1, i + 1 + midiSize));
                        }
                    }
                }
                Log.d(LOG_TAG, "USBMidiReceiver.run() : Stopped.");
            }
        }.start();
    }

    public void stop() {
        stopped = true;
        if (request != null) {
            request.cancel();
            request.close();
        }
    }
}

/*
 * Finds attached USB devices that expose an audio-class MIDI streaming interface. getMidiKeyboards
 * asks UsbManager for the attached devices and keeps each one for which getMidiInterface finds
 * such an interface, logging as it goes and optionally showing toasts. getMidiKeyboardsAsStrings
 * turns that result into device names in the same order.
 */
package uk.co.solvalia.scorehelper.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stores USB utility methods for scanning USB bus.
 */
public class USBUtils {
    public static final String LOG_TAG = "ScoreHelper";

    /**
     * Interface subclass codes within the USB audio class; only SUBCLASS_MIDISTREAMING is compared
     * here.
     */
    public static final int SUBCLASS_UNDEFINED = 0;
    public static final int SUBCLASS_AUDIOCONTROL = 1;
    public static final int SUBCLASS_AUDIOSTREAMING = 2;
    public static final int SUBCLASS_MIDISTREAMING = 3;

    /**
     * Returns an empty list when nothing matches. With debugMode true it shows one toast for the
     * device count plus one per device.
     */
    public static List<UsbDevice> getMidiKeyboards(Context context, boolean debugMode) {
        List<UsbDevice> keyboards = new ArrayList<UsbDevice>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();

        Log.d(LOG_TAG, "USBUtils.getMidiKeyboards() : USB device count[" + deviceList.size() + "].");
        debug(context, debugMode, "USB device count[" + deviceList.size() + "].");

        for (UsbDevice usbDevice : deviceList.values()) {
            Log.d(LOG_TAG, "USBUtils.getMidiKeyboards() : Device[" + usbDevice.toString() + "] interfaceCount[" + usbDevice.getInterfaceCount() + "].");
            debug(context, debugMode, "Device[" + usbDevice.toString() + "] interfaceCount[" + usbDevice.getInterfaceCount() + "].");

            UsbInterface iface = getMidiInterface(usbDevice);
            if (iface != null) {
                keyboards.add(usbDevice);
            }
        }

        return keyboards;
    }

    public static UsbInterface getMidiInterface(UsbDevice usbDevice) {
        // A device may have more than one interface.
        int interfaceCount = usbDevice.getInterfaceCount();
        // Returns the first matching interface by index, or null when none matches or the device
        // has no interfaces.
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            if ((intf.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) &&
                    (intf.getInterfaceSubclass() == USBUtils.SUBCLASS_MIDISTREAMING)) {
                return intf;
            }
        }
        return null;
    }

    /**
     * Toasts appear only in debug mode; log lines are written either way.
     */
    private static void debug(Context context, boolean debugMode, String msg) {
        if (debugMode) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static String[] getMidiKeyboardsAsStrings(List<UsbDevice> usbDevices) {
        // The array is sized and filled in list order, so index i names usbDevices.get(i).
        String[] names = new String[usbDevices.size()];

        int counter = 0;

        for (UsbDevice usbDevice : usbDevices) {
            names[counter++] = usbDevice.getDeviceName();
        }

        return names;
    }
}

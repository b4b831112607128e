/*
 * Robolectric tests of sight-reading. plugKeyboard registers a fake USB MIDI keyboard with the
 * shadow UsbManager. startReading fills in the sight-read dialog, presses OK and answers the USB
 * permission request through a proxy of the system USB service. After that, play writes USB-MIDI
 * packets into the shadow connection for the screen's reader to pick up. Reading runs on another
 * thread, so assertions wait in await, which idles the main looper and polls until a note's colour
 * or the latest dialog message changes. notes walks a part's notes so each note's colour can be
 * checked as the reader moves on, and the last two tests drive USBMidiReceiver directly on an
 * opened connection.
 */
package uk.co.solvalia.scorehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.solvalia.scorehelper.measureinfo.ChordInfo;
import uk.co.solvalia.scorehelper.measureinfo.MeasureInfo;
import uk.co.solvalia.scorehelper.measureinfo.NoteInfo;
import uk.co.solvalia.scorehelper.measureinfo.PartIterator;
import uk.co.solvalia.scorehelper.midi.SightReader;
import uk.co.solvalia.scorehelper.usb.USBMidiReceiver;
import uk.co.solvalia.scorehelper.usb.USBUtils;

/**
 * Sight-reading from the score screen, with Robolectric's USB shadows standing in for a USB MIDI
 * keyboard whose connection is fed USB-MIDI event packets.
 */
@RunWith(RobolectricTestRunner.class)
public class SightReadingTest {

	/**
	 * The sight-read dialog lists the keyboard by this device name.
	 */
	private static final String KEYBOARD = "/dev/bus/usb/001/002";
	/** Bytes per read of the keyboard's bulk IN endpoint: four USB-MIDI packets. */
	private static final int PACKET_BYTES = 16;
	/**
	 * MIDI note numbers with middle C, 60, as C4; so C3 is 48 and C5 is 72.
	 */
	private static final int G2 = 43, B2 = 47, C3 = 48, D3 = 50, E3 = 52, G4 = 67, A4 = 69, B4 = 71, C5 = 72;
	/**
	 * The colour a note gets while its key is held down.
	 */
	private static final int PLAYING = 0xFF0080FF;

	static UsbDevice plugKeyboard() {
		// A USB audio interface with subclass 3 (MIDI streaming) and a bulk OUT endpoint 0x02 and
		// a bulk IN endpoint 0x81, where the 0x80 bit marks the IN direction; the control
		// interface, with no endpoints, comes first in the configuration.
		UsbInterface midi = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
		midi.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_BYTES, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_BYTES, 0) });
		UsbInterface control = new UsbInterface(0, 0, "Control", UsbConstants.USB_CLASS_AUDIO, 1, 0);
		control.setEndpoints(new UsbEndpoint[0]);
		UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
		config.setInterfaces(new UsbInterface[] { control, midi });
		UsbDevice device = new UsbDevice.Builder(KEYBOARD, 0x0582, 0x0001, 0, 0, 0, "Maker", "Keys", "1.0",
				new UsbConfiguration[] { config }, null, false, false, true, false, false).build(new IUsbSerialReader.Default());
		// This registers the device as attached, so the sight-read dialog lists it.
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
		return device;
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** Idles the main looper until done holds, for at most five seconds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// The deadline uses wall-clock time because the reader threads run in real time; the 10 ms
		// sleep between polls gives them time to run.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private static AlertDialog openSightReadDialog(ScoreHelperActivity score) {
		shadowOf(score).clickMenuItem(R.id.menu_sight_read);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void chooseKeyboard(AlertDialog dialog) {
		ListView keyboards = dialog.findViewById(R.id.midi_keyboards);
		// Picking the one listed keyboard is what enables the dialog's OK button.
		keyboards.performItemClick(keyboards.getAdapter().getView(0, null, keyboards), 0, 0);
	}

	/**
	 * Chooses the part and the keyboard in the sight-read dialog, presses OK and answers the USB
	 * permission request as the system does; returns the connection that the screen opened.
	 */
	static UsbDeviceConnection startReading(ActivityController<ScoreHelperActivity> screen, UsbDevice device,
			int part, boolean strict) {
		// Reading starts from measure "0".
		return startReading(screen, device, part, strict, "0");
	}

	/** As above, from the start measure given. */
	static UsbDeviceConnection startReading(ActivityController<ScoreHelperActivity> screen, UsbDevice device,
			int part, boolean strict, String startMeasure) {
		ScoreHelperActivity score = screen.get();
		AlertDialog dialog = openSightReadDialog(score);
		((EditText) dialog.findViewById(R.id.editStartMeasure)).setText(startMeasure);
		((Spinner) dialog.findViewById(R.id.part_spinner)).setSelection(part);
		((CheckBox) dialog.findViewById(R.id.checkBoxStrict)).setChecked(strict);
		chooseKeyboard(dialog);
		// The system's USB service, which gets the request and later sends its PendingIntent.
		PendingIntent[] asked = new PendingIntent[1];
		// The UsbManager's mService is replaced with a proxy of IUsbManager that records the
		// PendingIntent passed as the third argument of requestDevicePermission for this device;
		// every call to the proxy returns null.
		ReflectionHelpers.setField(score.getSystemService(Context.USB_SERVICE), "mService", Proxy.newProxyInstance(
				IUsbManager.class.getClassLoader(), new Class<?>[] { IUsbManager.class }, (proxy, method, args) -> {
					if (method.getName().equals("requestDevicePermission") && args[0].equals(device)) {
						asked[0] = (PendingIntent) args[2];
					}
					return null;
				}));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK must have asked for permission; without that there is no PendingIntent to answer
		// with.
		assertNotNull("no USB permission asked", asked[0]);
		// The system's permission dialog pauses the screen until the user answers.
		screen.pause().resume();
		Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		try {
			// Sending the recorded PendingIntent with EXTRA_PERMISSION_GRANTED set to true acts as
			// the grant; idling then lets the screen open the device, and the connection is read
			// from its usbMidiConnection field.
			asked[0].send(score, 0, answer);
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		UsbDeviceConnection connection = ReflectionHelpers.getField(score, "usbMidiConnection");
		assertNotNull(connection);
		return connection;
	}

	/** The keyboard sends these MIDI messages (status, note, velocity) in one bulk transfer. */
	private static void play(UsbDeviceConnection connection, int... messages) {
		// Each (status, note, velocity) triple becomes one 4-byte USB-MIDI packet, with a header
		// of cable 0 and the status's high nibble; for example, 0x90, C3, 64 gives 0x09 0x90 0x30
		// 0x40. With 16 bytes there is room for at most four messages, and unused packets stay all
		// zero.
		byte[] packets = new byte[PACKET_BYTES];
		for (int i = 0; i < messages.length; i += 3) {
			int at = (i / 3) * 4;
			packets[at] = (byte) (messages[i] >> 4);
			packets[at + 1] = (byte) messages[i];
			packets[at + 2] = (byte) messages[i + 1];
			packets[at + 3] = (byte) messages[i + 2];
		}
		// assertClosed depends on this write throwing IllegalStateException once the connection is
		// closed.
		shadowOf(connection).writeIncomingData(packets);
	}

	private static void assertClosed(UsbDeviceConnection connection) {
		try {
			play(connection, 0x90, C3, 64);
			fail("keyboard still open");
		} catch (IllegalStateException expected) {
		}
	}

	/** The notes of a part in score order, as a fresh iterator walks them. */
	static List<NoteInfo> notes(ScoreHelperActivity score, int part) {
		List<NoteInfo> notes = new ArrayList<NoteInfo>();
		for (List<MeasureInfo> line : ((ScoreView) score.findViewById(R.id.scoreView)).getMeasureLines()) {
			for (MeasureInfo measure : line) {
				// Each measure's part yields columns of chords; incUnusedChordIndex, given the
				// first chord's measure tick, moves the iterator past the column just read so that
				// the next getNextChords returns the following column.
				PartIterator it = measure.getParts().get(part).iterator();
				for (List<List<ChordInfo>> column = it.getNextChords(); column != null; column = it.getNextChords()) {
					for (List<ChordInfo> chords : column) {
						for (ChordInfo chord : chords) {
							for (NoteInfo note : chord) {
								notes.add(note);
							}
						}
					}
					it.incUnusedChordIndex(column.get(0).get(0).getMeasureTick());
				}
			}
		}
		return notes;
	}

	private static String latestMessage() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The result is null when no alert dialog has been shown yet.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void noKeyboardShowsTheWarning() throws Exception {
		ScoreHelperActivity score = UserPath.open("duet.xml").get();
		openSightReadDialog(score);
		assertEquals(score.getString(R.string.no_keyboards_warning), latestMessage());
	}

	@Test
	public void dialogListsPartsAndKeyboardAndChecksTheStartMeasure() throws Exception {
		plugKeyboard();
		ScoreHelperActivity score = UserPath.open("duet.xml").get();
		AlertDialog dialog = openSightReadDialog(score);
		Spinner parts = dialog.findViewById(R.id.part_spinner);
		assertEquals(2, parts.getAdapter().getCount());
		assertEquals("Flute", parts.getAdapter().getItem(0));
		assertEquals("Piano", parts.getAdapter().getItem(1));
		ListView keyboards = dialog.findViewById(R.id.midi_keyboards);
		assertEquals(1, keyboards.getAdapter().getCount());
		assertEquals(KEYBOARD, keyboards.getAdapter().getItem(0));
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// OK stays disabled until a keyboard is chosen.
		assertFalse(ok.isEnabled());
		chooseKeyboard(dialog);
		assertTrue(ok.isEnabled());
		// SafeParser reads words as 0: only a number beyond int's range fails.
		((EditText) dialog.findViewById(R.id.editStartMeasure)).setText("12345678901");
		// The start measure is checked when OK is pressed, and a bad value shows a toast.
		ok.performClick();
		assertEquals("Start measure must be an integer", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keyboardNotesMoveTheReaderThroughThePartUntilItFinishes() throws Exception {
		UsbDevice device = plugKeyboard();
		ActivityController<ScoreHelperActivity> controller = UserPath.open("duet.xml");
		ScoreHelperActivity score = controller.get();
		UsbDeviceConnection keys = startReading(controller, device, 1, true);
		List<NoteInfo> piano = notes(score, 1);
		NoteInfo g2 = piano.get(0), d3 = piano.get(1), c3 = piano.get(2);
		// The piano part opens with the chord G2 with D3, so both are required; C3, which comes
		// next, is still normal.
		assertEquals(SightReader.REQUIRED_COLOUR, g2.getColour());
		assertEquals(SightReader.REQUIRED_COLOUR, d3.getColour());
		assertEquals(SightReader.NORMAL_COLOUR, c3.getColour());

		// Strict: the chord with an extra B2 held is not taken.
		play(keys, 0x90, B2, 64, 0x90, G2, 64, 0x90, D3, 64);
		// Held keys turn their notes to PLAYING. Because the strict reader rejects the extra B2,
		// releasing the keys leaves the chord required and C3 normal.
		await(() -> d3.getColour() == PLAYING);
		assertEquals(PLAYING, g2.getColour());
		play(keys, 0x80, G2, 0, 0x80, B2, 0, 0x80, D3, 0);
		await(() -> d3.getColour() == SightReader.REQUIRED_COLOUR);
		assertEquals(SightReader.NORMAL_COLOUR, c3.getColour());

		// The chord alone is taken, then the rest of the part.
		play(keys, 0x90, G2, 64, 0x90, D3, 64, 0x80, G2, 0, 0x80, D3, 0);
		// The reader takes the chord once it is pressed and released on its own: C3 becomes
		// required and G2 goes back to normal.
		await(() -> c3.getColour() == SightReader.REQUIRED_COLOUR);
		assertEquals(SightReader.NORMAL_COLOUR, g2.getColour());
		// A note-on with velocity 0 releases a key just as a note-off does. D3 is the part's last
		// note, so playing it makes the reader finish, show its message and close the connection.
		play(keys, 0x90, C3, 64, 0x90, E3, 64, 0x90, C3, 0, 0x90, E3, 0);
		play(keys, 0x90, D3, 64, 0x80, D3, 0);
		await(() -> "Sight Reader has finished.".equals(latestMessage()));
		assertClosed(keys);
	}

	/**
	 * Started where only a rest is left, or past the last measure, the reader finishes on the
	 * first key played and released, and closes the keyboard.
	 */
	@Test
	public void readerWithNothingLeftToPlayFinishesOnTheNextKey() throws Exception {
		UsbDevice device = plugKeyboard();
		ActivityController<ScoreHelperActivity> controller = UserPath.open("sightread_ties.xml");
		// The reader starts at measure "2", where only a rest is left.
		UsbDeviceConnection keys = startReading(controller, device, 0, true, "2");
		play(keys, 0x90, C5, 64, 0x80, C5, 0);
		await(() -> "Sight Reader has finished.".equals(latestMessage()));
		assertClosed(keys);

		// Reading again, now past the last measure and not strict; the reader finishes on the key
		// and clears the screen's usbMidiConnection.
		UsbDeviceConnection past = startReading(controller, device, 0, false, "9");
		play(past, 0x90, C5, 64, 0x80, C5, 0);
		await(() -> ReflectionHelpers.getField(controller.get(), "usbMidiConnection") == null);
		assertClosed(past);
	}

	@Test
	public void demoModeStopsTheReaderAfterItsMessageLimit() throws Exception {
		UsbDevice device = plugKeyboard();
		ActivityController<ScoreHelperActivity> controller = UserPath.open("duet.xml");
		ScoreHelperActivity score = controller.get();
		UsbDeviceConnection keys = startReading(controller, device, 1, false);
		// Each play sends four messages, so the loop sends MAX_MIDI_MESSAGES in all. C5 is not the
		// piano part's first note, so the reader never moves on, and that first note is still
		// required when the limit stops it.
		for (int i = 0; i < SightReader.MAX_MIDI_MESSAGES / 4; i++) {
			play(keys, 0x90, C5, 64, 0x80, C5, 0, 0x90, C5, 64, 0x80, C5, 0);
		}
		await(() -> "Sight Reader has finished.".equals(latestMessage()));
		assertEquals(SightReader.REQUIRED_COLOUR, notes(score, 1).get(0).getColour());
		assertClosed(keys);
	}

	@Test
	public void unpluggingTheKeyboardClosesIt() throws Exception {
		UsbDevice device = plugKeyboard();
		UsbDeviceConnection keys = startReading(UserPath.open("duet.xml"), device, 0, false);
		// The detach broadcast names this device, so the screen shows its toast and closes the
		// connection.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Keyboard unplugged.", ShadowToast.getTextOfLatestToast());
		assertClosed(keys);
	}

	@Test
	public void sightReadTestReadsTheDummyKeyboardsNotes() throws Exception {
		ActivityController<ScoreHelperActivity> controller = UserPath.open("sightread_ties.xml");
		ScoreHelperActivity score = controller.get();
		NoteInfo c5 = notes(score, 0).get(0);
		assertEquals(SightReader.NORMAL_COLOUR, c5.getColour());
		score.sightReadTest();
		// Its first message, C5 pressed, comes at once; the next ones four seconds apart.
		await(() -> c5.getColour() == PLAYING);
		controller.pause();
	}

	@Test
	public void relaxedReaderTakesExtraKeysAndSkipsTheTiedNote() throws Exception {
		UsbDevice device = plugKeyboard();
		ActivityController<ScoreHelperActivity> controller = UserPath.open("duet.xml");
		ScoreHelperActivity score = controller.get();
		UsbDeviceConnection keys = startReading(controller, device, 0, false);
		List<NoteInfo> flute = notes(score, 0);
		// Indexes are into the flute part's notes in score order; the fourth note is the tied C5
		// that ends the tie across the barline.
		NoteInfo a4 = flute.get(1), c5Tied = flute.get(4), b4 = flute.get(5);
		// The relaxed reader takes the first flute note even though an extra C3 is held with it,
		// so A4 becomes the required note.
		play(keys, 0x90, C3, 64, 0x90, G4, 64, 0x80, G4, 0, 0x80, C3, 0);
		await(() -> a4.getColour() == SightReader.REQUIRED_COLOUR);
		play(keys, 0x90, A4, 64, 0x80, A4, 0, 0x90, B4, 64, 0x80, B4, 0);
		play(keys, 0x90, C5, 64, 0x80, C5, 0);
		// The C5 that ends the tie over the barline is not played again: B4 is next.
		await(() -> b4.getColour() == SightReader.REQUIRED_COLOUR);
		assertEquals(SightReader.NORMAL_COLOUR, c5Tied.getColour());
		controller.pause();
	}

	@Test
	public void receiverHandsOnTheMidiBytesOfEachPacket() throws Exception {
		UsbDevice device = plugKeyboard();
		UsbDeviceConnection connection = usbManager().openDevice(device);
		// The list is synchronized because the callback runs on the receiver's thread while await
		// reads the list on the test thread.
		List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
		USBMidiReceiver receiver = new USBMidiReceiver(received::add, connection, USBUtils.getMidiInterface(device));
		receiver.start();
		// Cable 1 note-on, program change (two bytes), timing clock (one byte), padding.
		shadowOf(connection).writeIncomingData(new byte[] { 0x19, (byte) 0x90, 60, 64, 0x0C, (byte) 0xC0, 5, 0,
				0x0F, (byte) 0xF8, 0, 0, 0, 0, 0, 0 });
		// The low nibble of each packet header sets the message length: 0x9 gives three bytes, 0xC
		// two and 0xF one, and the all-zero padding packet gives nothing; the cable number in the
		// high nibble of 0x19 has no effect on the output.
		await(() -> received.size() >= 3);
		receiver.stop();
		assertEquals(3, received.size());
		assertTrue(Arrays.equals(new byte[] { (byte) 0x90, 60, 64 }, received.get(0)));
		assertTrue(Arrays.equals(new byte[] { (byte) 0xC0, 5 }, received.get(1)));
		assertTrue(Arrays.equals(new byte[] { (byte) 0xF8 }, received.get(2)));
		// Stopping the receiver also closes the connection.
		assertClosed(connection);
	}

	@Test
	public void receiverHandsOnNoPacketAfterItIsStopped() throws Exception {
		UsbDevice device = plugKeyboard();
		UsbDeviceConnection connection = usbManager().openDevice(device);
		List<byte[]> received = new ArrayList<byte[]>();
		Thread[] reader = new Thread[1];
		USBMidiReceiver[] receiver = new USBMidiReceiver[1];
		// Like the finished reader, the callback stops the receiver on its own thread.
		receiver[0] = new USBMidiReceiver(bytes -> {
			received.add(bytes);
			reader[0] = Thread.currentThread();
			receiver[0].stop();
		}, connection, USBUtils.getMidiInterface(device));
		receiver[0].start();
		play(connection, 0x90, C5, 64, 0x80, C5, 0);
		await(() -> reader[0] != null);
		// The join checks that stopping from the callback lets the reader thread end instead of
		// reading again.
		reader[0].join(5000);
		assertFalse(reader[0].isAlive());
		assertEquals(1, received.size());
	}
}

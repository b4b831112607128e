/*
 * Displays a MusicXML score in a ScoreView and runs playback and sight-reading from it. onCreate
 * loads the file named in the launching intent and restores display preferences. From API 12 it
 * also builds the USB permission and detach receivers. Playback runs play(), then the play dialog,
 * then onClick, then play(...), then ScoreView.play. Sight-reading runs sightRead(), then the
 * sight-read dialog, then onClick, which stores the part, start measure and strictness and
 * requests USB permission; the permission broadcast then calls startMidiReader, which builds a
 * SightReader and opens the keyboard so a USBMidiReceiver feeds it messages. The connection fields
 * are shared state that closeMidiInterface, onPause, an unplug and onFinished all reset together.
 */
package uk.co.solvalia.scorehelper;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

import uk.co.solvalia.scorehelper.measureinfo.CreditWordsInfo;
import uk.co.solvalia.scorehelper.measureinfo.PartInfo;
import uk.co.solvalia.scorehelper.midi.SightReader;
import uk.co.solvalia.scorehelper.midi.SightReaderFinishedListener;
import uk.co.solvalia.scorehelper.musicxml.MusicXMLFormatException;
import uk.co.solvalia.scorehelper.musicxml.MusicXMLParseException;
import uk.co.solvalia.scorehelper.musicxml.MusicXMLParser;
import uk.co.solvalia.scorehelper.usb.DummyUSBMidiReceiver;
import uk.co.solvalia.scorehelper.usb.MidiCallbackReceiver;
import uk.co.solvalia.scorehelper.usb.USBMidiReceiver;
import uk.co.solvalia.scorehelper.usb.USBUtils;
import uk.co.solvalia.scorehelper.util.IDGenerator;
import uk.co.solvalia.util.SafeParser;

/**
 * The activity is also the click listener for both dialogs' OK buttons and the listener told when
 * the sight reader ends.
 */
public class ScoreHelperActivity extends PlayerActivity implements View.OnClickListener, SightReaderFinishedListener {
	/**
	 * Action of the broadcast that carries the user's answer to a USB permission request.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	
	/**
	 * Preference key for whether the score is shown at concert pitch. onPause stores it, onCreate
	 * reads it back, and a pause after Back removes it.
	 */
	public static final String CONCERT_PITCH_KEY = "ConcertPitch";
	
	/**
	 * Preference key that every pause not caused by Back sets to true. onCreate passes it to
	 * setScoreFilename, so a recreated activity asks the view to keep its display parameters.
	 */
	public static final String KEEP_DISPLAY_PARAMS_KEY = "KeepDisplayParams";
	
	/**
	 * Intent extra read in onCreate. Missing extras and a missing key both mean demo mode.
	 */
	public static final String DEMO_MODE_KEY = "DemoModeKey";
	
	public static final String LOG_TAG = "ScoreHelper";
	
	public static final int MUSIC_FILE_BROWSE_ACTIVITY = 1;
	
	public static final int DROPBOX_FILE_BROWSE_ACTIVITY = 2;
	
	public static final int TRANSPOSE_DOWN = -1;
	
	public static final int TRANSPOSE_UP = 1;
	
	/**
	 * Set to {@code true} if starting in demo mode.
	 */
	private static boolean demoMode = true;

	/**
	 * Built in onCreate only when the score loads. It stays null when loading fails or no extras
	 * were given, and getTrackInfo returns it as it is.
	 */
	private BaseTrackInfo trackInfo = null;
	
	/**
	 * Set by onBackPressed so the onPause that follows clears the saved display keys instead of
	 * storing them. That onPause resets it.
	 */
	private boolean backPressed = false;
	
	private boolean keepDisplayParams = false;
	
	/**
	 * View id given to the play dialog's OK button each time the dialog is shown. onClick compares
	 * clicked view ids against it, and it is -1 until the first show.
	 */
	private int playDialogOKButtonID = -1;
	
	/**
	 * Holds the play dialog while it is open. onClick's OK branch and onPause dismiss it and set
	 * this back to null.
	 */
	private AlertDialog playDialog = null;
	
	/**
	 * Same role as playDialogOKButtonID, for the sight-read dialog's OK button.
	 */
	private int sightReadDialogOKButtonID = -1;
	
	private AlertDialog sightReadDialog = null;
	
	/**
	 * Parts taken from the score when the sight-read dialog opens. The part spinner lists them in
	 * this order, so the spinner position indexes this list.
	 */
	private List<PartInfo> partInfos = null;
	
	/**
	 * Keyboards found by sightRead. The dialog's keyboard list shows them in the same order, so
	 * onClick picks the device by the checked row position.
	 */
	private List<UsbDevice> midiKeyboards = null;
	
	/**
	 * The current {@link SightReader}, if any.
	 */
	private SightReader sightReader = null;
	
	/**
	 * Position of the part to sight-read, as selected in the sight-read dialog.
	 */
	private int sightReadPart = -1;
	
	/**
	 * Set if strict sight-reading is selected in the sight-read dialog.
	 */
	private boolean strictSightRead = false;
	
	/**
	 * Measure to start sight-reading from.
	 */
	private int startMeasure = -1;

	/**
	 * Created once in onCreate and shown by each catch of OutOfMemoryError.
	 */
	private Toast outOfMemory = null;

	/**
	 * The PendingIntent to ask for permission to open a Midi keyboard.
	 */
	private PendingIntent usbPermissionIntent;
	
	/**
	 * The interface to the Midi keyboard.
	 */
	private UsbInterface usbMidiInterface;

	/**
	 * The name of the device connected to the Midi keyboard.
	 */
	private String usbMidiDeviceName;
	
	/**
	 * The connection to the Midi keyboard.
	 */
	private UsbDeviceConnection usbMidiConnection;
	
	/**
	 * The receiver of Midi events from the Midi keyboard.
	 */
	private USBMidiReceiver usbMidiReceiver;
	
	/**
	 * Receives grant/deny permission from the user to open a Midi keyboard.
	 */
	private BroadcastReceiver usbPermissionReceiver;

	/**
	 * Receives messages when a USB device is detached.
	 */
	private BroadcastReceiver usbDetachReceiver;
	
	/**
	 * Every USB field and receiver is set up here, so later methods see null when there were no
	 * extras, when the platform is older than API 12, or when loading threw.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_score_helper);
	    
	    // Setup the text view to receive status messages.
	    TextView textView = (TextView) findViewById(R.id.statusView);
	    ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
	    scoreView.setStatusView(textView);
	    
	    outOfMemory = Toast.makeText(this, "Out of memory. Closing...", Toast.LENGTH_LONG);
	    
	    // Restore preferences
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
	    	keepDisplayParams = prefs.getBoolean(KEEP_DISPLAY_PARAMS_KEY, false);
	    	boolean concertPitch = prefs.getBoolean(CONCERT_PITCH_KEY, false);
	    	scoreView.setConcertPitch(concertPitch);
	    }
	    
	    // Without extras no score is loaded, and trackInfo, both receivers and the permission
	    // intent all stay null.
	    Bundle extras = getIntent().getExtras();
	    if (extras == null) {
	    	demoMode = true;
    	} else {
		    String filename = extras.getString("SelectedFilename");
		    demoMode = extras.getBoolean(DEMO_MODE_KEY, true);

		    try {
			    // Parsing happens here. A failure jumps to the catch blocks below and skips the
			    // receiver setup.
			    scoreView.setScoreFilename(filename, keepDisplayParams);

	    		// The title stays null when the score has no title credit.
	    		String title = null;
		    	CreditWordsInfo cwi = scoreView.getTitle();
		    	if (cwi != null) {
		    		title = cwi.getText();
		    	}
		    	
		    	trackInfo = new BaseTrackInfo(filename, title);
		    	
		    	// USB host support is only used from API 12 on. Below it the receivers stay null,
		    	// and sightRead shows a warning instead.
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					usbPermissionReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							String action = intent.getAction();
							if (ACTION_USB_PERMISSION.equals(action)) {
								// This locks the anonymous receiver object, not the activity.
								synchronized (this) {
									UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
									boolean permit = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
									// Reading starts only when permission was granted and a device
									// came with it. The part, start measure and strictness the
									// reader uses were stored by onClick before the request was
									// made.
									if (permit) {
										if (device != null) {
											startMidiReader(device);
										}
									} else {
										Log.d(LOG_TAG, "Permission denied for device [" + device + "].");
									}
								}
							}
						}
					};
		    		
	    			// The permission result comes back as a broadcast with this action, which the
	    			// receiver above listens for once onResume registers it.
	    			usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);

	    			// startMidiReader registers this receiver only after it tries to open a
	    			// keyboard.
	    			usbDetachReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							String action = intent.getAction();
							if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					            String deviceName = device.getDeviceName();
					            // Devices are matched by name, so unplugging anything other than
					            // the open keyboard is ignored. Closing also clears the name, so a
					            // second detach does nothing.
					            if (usbMidiDeviceName != null && usbMidiDeviceName.equals(deviceName)) {
					            	Toast.makeText(context, "Keyboard unplugged.", Toast.LENGTH_LONG).show();
					            	closeMidiInterface();
					            	sightReader = null;
					            }
					        }
						}
	    			};
	    		}
		    } catch (SAXException se) {
				// The message is built as not_xml_error1, then the filename, a space, and
				// not_xml_error2.
				StringBuilder builder = new StringBuilder(100);
				builder.append(getString(R.string.not_xml_error1));
				builder.append(filename);
				builder.append(" ");
				builder.append(getString(R.string.not_xml_error2));
				// Passing true makes OK finish the activity, because there is no score to show.
				showError(builder.toString(), true);
		    } catch (MusicXMLParseException mxmlpe) {
		    	final String message = mxmlpe.getMessage();
		    	// Messages are matched by exact text. Any other message is that of the error that
		    	// kept the file from being read, and is shown as it is.
		    	if ("Not MusicXML".equals(message)) {
					StringBuilder builder = new StringBuilder(100);
					builder.append(getString(R.string.not_xml_error1));
					builder.append(filename);
					builder.append(" ");
					builder.append(getString(R.string.not_musicxml_error2));
					showError(builder.toString(), true);
		    	} else if ("Failed XSLT".equals(message)) {
					StringBuilder builder = new StringBuilder(100);
					builder.append(getString(R.string.not_xml_error1));
					builder.append(filename);
					builder.append(" ");
					builder.append(getString(R.string.not_xslt_error2));
					showError(builder.toString(), true);
		    	} else {
					showError(message, true);
		    	}
		    }
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each pause unregisters the permission receiver, and the system's permission dialog
		// pauses this screen, so the receiver is registered again on every resume.
		if (usbPermissionReceiver != null) {
			registerReceiver(usbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
		}
	}

	/**
	 * Runs for every pause, including the one caused by the system's USB permission dialog.
	 * onResume registers the permission receiver again afterwards.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
	    // Both dialogs are dismissed and nulled, so onClick's null checks ignore their buttons
	    // from here on.
	    if (playDialog != null) {
	    	playDialog.dismiss();
	    	playDialog = null;
	    }
	    if (sightReadDialog != null) {
	    	sightReadDialog.dismiss();
	    	sightReadDialog = null;
	    }

	    // Save preferences.
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
	    	// Back means the score is being left, so both keys are removed and the next onCreate
	    	// reads the defaults of false. Any other pause stores keep-display as true and the
	    	// current concert-pitch state.
	    	if (backPressed) {
	    		SharedPreferences.Editor ed = prefs.edit();
		    	ed.remove(KEEP_DISPLAY_PARAMS_KEY);
		    	ed.remove(CONCERT_PITCH_KEY);
				ed.commit();
				backPressed = false;
	    	} else {
		    	SharedPreferences.Editor ed = prefs.edit();
		    	ed.putBoolean(KEEP_DISPLAY_PARAMS_KEY, true);
		    	ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
		    	// With no score view, concert pitch is saved as off.
		    	if (scoreView == null) {
		    		ed.putBoolean(CONCERT_PITCH_KEY, false);
		    	} else {
		    		ed.putBoolean(CONCERT_PITCH_KEY, scoreView.isConcertPitch());
		    	}
				ed.commit();
	    	}
	    }

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, e.g. the detach receiver when no keyboard was opened. The catch logs it.
			try {
				unregisterReceiver(usbPermissionReceiver);
				unregisterReceiver(usbDetachReceiver);
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ScoreHelperActivity.onPause() : IAE : " + e);
			}
			
			// The keyboard is released on every pause, so a connection never outlives the visible
			// screen. The sight reader is dropped with it.
			closeMidiInterface();
			sightReader = null;
		}
	}

	/**
	 * Playback stops before leaving, and the flag makes the next onPause clear the saved keys.
	 */
	@Override
	public void onBackPressed() {
		backPressed = true;
		ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
		if (scoreView != null) {
			scoreView.stop();
		}
		super.onBackPressed();
	}

	@Override
	protected BaseTrackInfo getTrackInfo() {
		return trackInfo;
	}
	
	@Override
	protected void doStop() {
	}

	/**
	 * Show an error dialog.
	 * 
	 * @param msg
	 *            the message to show in the error dialog.
	 * 
	 * @param finish
	 *            {@code true} if the activity is to finish when the user presses OK,
	 *            {@code false} if no action
	 */
	protected void showError(String msg, boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error_title);
		StringBuilder errorBuilder = new StringBuilder(100);
		errorBuilder.append(msg);
		builder.setMessage(errorBuilder.toString());
		if (finish) {
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			builder.setPositiveButton(R.string.ok, null);
		}

		AlertDialog dialog = builder.create();
		if (finish) {
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.show();
    }


	/**
	 * Returns false when there is no score view.
	 */
	@Override
	protected boolean isConcertPitch() {
    	ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
    	if (scoreView != null) {
    		return scoreView.isConcertPitch();
    	}
    	return false;
	}


	@Override
	protected void toggleConcertPitch() {
		try {
	    	ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
	    	if (scoreView != null) {
				// The status decides the outcome. TRANSPOSE_NONE and the two NOT_VIEWABLE statuses
				// each show their own message, and every other status toggles.
				int result = scoreView.getTransposableStatus();
				if (result == MusicXMLParser.TRANSPOSE_NONE) {
					// Not transposable.
					AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
					builder1.setTitle(R.string.concert_pitch_title);
					builder1.setMessage(R.string.concert_pitch_no_transpose);
					builder1.setPositiveButton(R.string.ok, null);
					
					AlertDialog dialog1 = builder1.create();
					dialog1.show();
				} else if (result != MusicXMLParser.TRANSPOSE_NOT_VIEWABLE && result != MusicXMLParser.TRANSPOSE_NOT_VIEWABLE_OR_PLAYABLE) {
			    	// After a toggle the menu is rebuilt so that it shows the new state.
			    	scoreView.toggleConcertPitchAndRedraw();
					updateActionbar();
				} else {
					// Score cannot be shown at concert pitch.
					AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
					builder2.setTitle(R.string.concert_pitch_title);
					builder2.setMessage(R.string.concert_pitch_not_viewable);
					builder2.setPositiveButton(R.string.ok, null);
					
					AlertDialog dialog2 = builder2.create();
					dialog2.show();
				}
	    	}
		} catch (OutOfMemoryError oome) {
			if (outOfMemory != null) {
				outOfMemory.show();
			}
		}
	}

	/**
	 * From API 11 the menu is invalidated and the system rebuilds it. On earlier versions the
	 * cached menu is cleared and refilled through onCreateOptionsMenu, and nothing happens if no
	 * menu exists yet.
	 */
	protected void updateActionbar() {
		final Menu menu = getOptionsMenu();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		} else {
			if (menu != null) {
				menu.clear();
				onCreateOptionsMenu(menu);
			}
		}
	}

	@Override
	protected void play() {
    	ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
    	int result = 0;
    	if (scoreView != null) {
			result = scoreView.getTransposableStatus();
    	}
    	// Only TRANSPOSE_NOT_VIEWABLE_OR_PLAYABLE blocks playback. A score that cannot be shown at
    	// concert pitch can still be played.
    	if (result == MusicXMLParser.TRANSPOSE_NOT_VIEWABLE_OR_PLAYABLE) {
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(R.string.play_title);
			builder2.setMessage(R.string.concert_pitch_not_playable);
			builder2.setPositiveButton(R.string.ok, null);
			
			AlertDialog dialog2 = builder2.create();
			dialog2.show();
    	} else {
			try {
				// The dialog is stored before show() because its onShow listener finds its views
				// through playDialog, not through its own reference.
				playDialog = createPlayDialog("");
				playDialog.show();
			} catch (OutOfMemoryError oome) {
				if (outOfMemory != null) {
					outOfMemory.show();
				}
			}
    	}
	}

	/**
	 * Called from the play dialog's OK branch with values already checked there. Format and I/O
	 * errors show a non-finishing error, so the score stays open.
	 */
	protected void play(final boolean swung, final boolean cueNotes, final int transposeSemitones,
			final float speed, final int repeatWhich) {
		try {
			ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
			if (scoreView != null) {
				scoreView.play(swung, cueNotes, transposeSemitones, speed, repeatWhich);
			}
		} catch (MusicXMLFormatException mxmlfe) {
		    showError(mxmlfe.getMessage(), false);
		} catch (IOException ioe) {
			showError(ioe.getMessage(), false);
		} catch (OutOfMemoryError oome) {
			if (outOfMemory != null) {
				outOfMemory.show();
			}
		}
	}

	@Override
	protected void stop() {
		ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
		if (scoreView != null) {
			scoreView.stop();
		}
	}

	@Override
	protected void sightRead() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.sight_read_title);
			builder.setMessage(getString(R.string.honeycomb_warning));
			builder.setPositiveButton(R.string.ok, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			// These flags come from the app-wide default preferences, while onCreate and onPause
			// use the activity's private preferences.
			boolean debugMidiUSBConnections = false;
			boolean debugMidiMessages = false;

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			debugMidiUSBConnections = settings.getBoolean(getString(R.string.pref_debug_midi_connections_key), false);
			debugMidiMessages = settings.getBoolean(getString(R.string.pref_debug_midi_messages_key), false);

			Log.d(LOG_TAG, "ScoreHelper.sightRead() : debugConnections[" + debugMidiUSBConnections + "] debugMessages[" + debugMidiMessages + "].");
			
			// Find the MIDI keyboard(s).
			midiKeyboards = USBUtils.getMidiKeyboards(getBaseContext(), debugMidiUSBConnections);
			// With no keyboard only a warning is shown. Otherwise the list stays in midiKeyboards
			// so onClick can map the checked row back to a device.
			if (midiKeyboards.size() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.sight_read_title);
				builder.setMessage(getString(R.string.no_keyboards_warning));
				builder.setPositiveButton(R.string.ok, null);
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
				// The parts are kept as well, because onClick only keeps the spinner position, and
				// that position indexes this same list.
				partInfos = scoreView.getPartInfos();
				sightReadDialog = createSightReadDialog(partInfos, USBUtils.getMidiKeyboardsAsStrings(midiKeyboards));
				sightReadDialog.show();
			}
		}
	}

	/**
	 * Runs sight-reading through a DummyUSBMidiReceiver. There is no dialog, no permission request
	 * and no USB device.
	 */
	@Override
	protected void sightReadTest() {
		startDummyMidiReader();
	}

	/**
	 * Each zoom method passes straight through to the score view and does nothing when the view is
	 * missing.
	 */
	@Override
	protected void zoomIn() {
		ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
		if (scoreView != null) {
			scoreView.zoomIn();
		}
	}

	@Override
	protected void zoomOut() {
		ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
		if (scoreView != null) {
			scoreView.zoomOut();
		}
	}

	@Override
	protected void zoom100() {
		ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
		if (scoreView != null) {
			scoreView.zoom100();
		}
	}

	@Override
	protected void zoom200() {
		ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
		if (scoreView != null) {
			scoreView.zoom200();
		}
	}

	@Override
	protected void zoomDefault() {
		ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
		if (scoreView != null) {
			scoreView.zoomDefault();
		}
	}

	/**
	 * Start the Midi reader. Currently only doing sight-reading.
	 * 
	 * @param usbMidiDevice the device to read from.
	 */
	public void startMidiReader(UsbDevice usbMidiDevice) {
		// Any earlier connection is closed first, so only one receiver feeds a sight reader at a
		// time.
		closeMidiInterface();
		ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
		
		boolean debugMidiMessages = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		debugMidiMessages = settings.getBoolean(getString(R.string.pref_debug_midi_messages_key), false);

		// In demo mode the SightReader is told so through its last argument, and the toast warns
		// the user of the limit.
		if (demoMode) {
    		Toast.makeText(this, "This is the ad-supported version, so you are limited to around 10 notes.", Toast.LENGTH_LONG).show();
        }

		Log.d(LOG_TAG, "ScoreHelper.startMidiReader() : debugMessages[" + debugMidiMessages + "].");
		// sightReadPart, startMeasure and strictSightRead hold the values from the last OK in the
		// sight-read dialog. The activity itself fills three argument positions.
		sightReader = new SightReader(scoreView, sightReadPart, startMeasure,
				strictSightRead, this, this, this, debugMidiMessages, demoMode);
		
		// The sight reader is the callback, so each MIDI message the receiver reads goes to it.
		openMidiInterface(usbMidiDevice, sightReader);

		// The detach receiver is registered only here, so the receiver created in onCreate is
		// unused until a keyboard is opened. onPause unregisters it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			IntentFilter filter = new IntentFilter();
	        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
	        registerReceiver(usbDetachReceiver, filter);
		}
	}

	/**
	 * Start a dummy Midi reader.
	 */
	public void startDummyMidiReader() {
		closeMidiInterface();
		ScoreView scoreView = ((ScoreView) findViewById(R.id.scoreView));
		
		boolean debugMidiMessages = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Every stored setting is logged, one line per key.
		Map<String, ?> allSettings = settings.getAll();
		for (Map.Entry<String,?> item : allSettings.entrySet()) {
			Log.d(LOG_TAG, "Settings key[" + item.getKey() + "] value[" + item.getValue() + "].");
		}
		
		debugMidiMessages = settings.getBoolean(getString(R.string.pref_debug_midi_messages_key), false);

		if (demoMode) {
    		Toast.makeText(this, "This is the ad-supported version, so you are limited to around 10 notes.", Toast.LENGTH_LONG).show();
        }

		Log.d(LOG_TAG, "ScoreHelper.startDummyMidiReader() : debugMessages[" + debugMidiMessages + "].");
		// Part 0 is always used here, whatever the sight-read dialog last chose.
		sightReader = new SightReader(scoreView, 0, startMeasure,
				strictSightRead, this, this, this, debugMidiMessages, demoMode);
		
		openDummyMidiInterface(sightReader);
	}

	/**
	 * Open a connection to the Midi keyboard and start receiving its Midi messages.
	 * 
	 * @param usbMidiDevice
	 *            the USB connected Midi keyboard device (obtained with
	 *            {@link USBUtils#getMidiKeyboards(Context, boolean)}).
	 * 
	 * @param callback
	 *            the function(s) that are called on receipt of a Midi message from the keyboard.
	 */
	private void openMidiInterface(UsbDevice usbMidiDevice, MidiCallbackReceiver callback) {
		// Each failure shows a non-finishing error and returns without a reader. The device name,
		// connection and receiver are stored only after the claim succeeds, so after a failure the
		// detach receiver matches nothing.
		if (usbMidiDevice == null) {
			showError("Midi keyboard device is null.", false);
		} else {
			usbMidiInterface = USBUtils.getMidiInterface(usbMidiDevice);
			if (usbMidiInterface == null) {
				showError("Interface from Midi keyboard is null.", false);
			} else {
				// Obtain UsbManager using getSystemService.
				UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
				UsbDeviceConnection connection = usbManager.openDevice(usbMidiDevice);
				if (connection == null) {
					showError("Failed to open Midi keyboard.", false);
				} else {
					// Passing true as force lets Android detach a kernel driver that holds the
					// interface.
					if (connection.claimInterface(usbMidiInterface, true)) {
						usbMidiDeviceName = usbMidiDevice.getDeviceName();
						usbMidiConnection = connection;

						// The receiver reads from the claimed interface and passes each message to
						// the callback until stop() is called.
						usbMidiReceiver = new USBMidiReceiver(callback, usbMidiConnection, usbMidiInterface);
						usbMidiReceiver.start();

						Log.d(LOG_TAG, "USBReaderActivity.openMidiInterface() : DeviceName[" + usbMidiDeviceName + "].");
					} else {
						showError("Failed to claim Midi keyboard.", false);
						// A connection whose claim failed is closed at once, so the device is not
						// left open.
						connection.close();
					}
				}
			}
		}
	}

	/**
	 * Start a dummy Midi receiver with no USB device behind it.
	 * 
	 * @param callback
	 *            the function(s) that are called on receipt of a Midi message.
	 */
	private void openDummyMidiInterface(MidiCallbackReceiver callback) {

		// No connection or interface is stored, so closeMidiInterface only has to stop this
		// receiver.
		usbMidiReceiver = new DummyUSBMidiReceiver(callback, null, null);
		usbMidiReceiver.start();
	}

	/**
	 * Close the connection to the Midi keyboard.
	 */
	private void closeMidiInterface() {
		// Each step is skipped when its field is null, and all four fields end up null. A second
		// call therefore does nothing, which lets onPause, onFinished, the detach receiver and
		// both start methods call it freely.
		if (usbMidiReceiver != null) {
			usbMidiReceiver.stop();
		}
		// The receiver stops reading before the interface is released, and the interface is
		// released while the connection is still open.
		if (usbMidiInterface != null && usbMidiConnection != null) {
			usbMidiConnection.releaseInterface(usbMidiInterface);
		}
		if (usbMidiConnection != null) {
			usbMidiConnection.close();
		}
		usbMidiInterface = null;
		usbMidiReceiver = null;
		usbMidiDeviceName = null;
		usbMidiConnection = null;
	}

	/**
	 * The OK button exists only once the dialog is shown. So onShow gives it a fresh view id and
	 * sends its clicks to onClick, which tells the two dialogs apart by that id.
	 */
	protected AlertDialog createPlayDialog(final String initialAbc) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.play_title);
		builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.cancel, null);

		View layout = LayoutInflater.from(getBaseContext()).inflate(R.layout.play_dialog, null);
		builder.setView(layout);
		
		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				playDialogOKButtonID = IDGenerator.generateViewId();
				button.setId(playDialogOKButtonID);
				button.setOnClickListener(ScoreHelperActivity.this);

				EditText speedEdit = (EditText) playDialog.findViewById(R.id.editSpeed);
				// The speed starts at 1. onClick accepts values from 0.5 to 2.
				speedEdit.setText("1");
				
				Spinner transpose = (Spinner) playDialog.findViewById(R.id.transpose_spinner);
				// The spinner entries come from semitones_array as strings. onClick parses the
				// selected entry as an integer.
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getBaseContext(), R.array.semitones_array,
						android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				transpose.setAdapter(adapter);
			}
		});

		return alertDialog;
	}

	/**
	 * You must register this activity as a listener of the button, or else it
	 * won't notify you of onClick events.
	 */
	public void onClick(View v) {
		// Each branch dismisses its dialog in its finally block, so even rejected input closes the
		// dialog after the toast, and the user reopens it from the menu.
		if ((playDialog != null) && (v.getId() == playDialogOKButtonID)) {
			try {
				CheckBox swung = (CheckBox) playDialog.findViewById(R.id.checkBoxSwung);
				boolean s = swung.isChecked();
				CheckBox cueNotes = (CheckBox) playDialog.findViewById(R.id.checkBoxCueNotes);
				boolean cn = cueNotes.isChecked();
				EditText speed = (EditText) playDialog.findViewById(R.id.editSpeed);
				String speedStr = speed.getText().toString();
				float tempo = 1.0f;
				try {
					tempo = Float.parseFloat(speedStr);
				} catch (NumberFormatException nfe) {
					Toast.makeText(this, "Speed must be between 0.5 and 2",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Both ends of the range are accepted. For example, "1.5" plays, while "2.5" or
				// "fast" shows the toast and returns.
				if ((tempo < 0.5) || (tempo > 2.0f)) {
					Toast.makeText(this, "Speed must be between 0.5 and 2",
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				int transposeSemitones = 0;
				Spinner transpose = (Spinner) playDialog.findViewById(R.id.transpose_spinner);
				String selected = (String) transpose.getSelectedItem();
				try {
					transposeSemitones = SafeParser.parseInt(selected);
				} catch (NumberFormatException nfe) {
					Toast.makeText(this, "Transpose semitones must be between 0 and 12",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Only 0 to 12 is accepted. The direction is applied separately below.
				if ((transposeSemitones < 0) || (transposeSemitones > 12)) {
					Toast.makeText(this, "Transpose semitones must be between 0 and 12",
							Toast.LENGTH_SHORT).show();
					return;
				}
				RadioButton upButton = (RadioButton) playDialog.findViewById(R.id.transposeUp);
				boolean up = upButton.isChecked();
				// For example, 3 semitones with Up unchecked gives -3, which is passed to play as
				// a downward shift.
				int transposeAmount = up ? transposeSemitones : -transposeSemitones;
				
				RadioGroup radioGroup = (RadioGroup) playDialog.findViewById(R.id.repeatRadioGroup);
				int selectedRadioButtonId = radioGroup.getCheckedRadioButtonId();
				RadioButton radioButton =    (RadioButton) playDialog.findViewById(R.id.repeatAll);
				// 0 = all repeats, 1 = first, 2 = second.
				int repeatWhich = 0;
				// A checked id matching none of the cases, including -1 when nothing is checked,
				// falls to the default and plays all repeats.
				switch (selectedRadioButtonId) {
					case R.id.repeatAll:
					default:
						repeatWhich = 0;
						break;
					case R.id.repeatFirst:
						repeatWhich = 1;
						break;
					case R.id.repeatSecond:
						repeatWhich = 2;
						break;
				}

				play(s, cn, transposeAmount, tempo, repeatWhich);
			} finally {
				playDialog.dismiss();
				playDialog = null;
			}
		} else if ((sightReadDialog != null) && (v.getId() == sightReadDialogOKButtonID)) {
			try {
				EditText startEdit = (EditText) sightReadDialog.findViewById(R.id.editStartMeasure);
				String startStr = startEdit.getText().toString();
				try {
					// An input that cannot be parsed rejects the click. Any parsed value is stored
					// without a range check, and the dialog pre-fills 0.
					startMeasure = SafeParser.parseInt(startStr);
				} catch (NumberFormatException nfe) {
					Toast.makeText(this, "Start measure must be an integer", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Spinner part = (Spinner) sightReadDialog.findViewById(R.id.part_spinner);
				// The position indexes partInfos, because the spinner was filled from that list in
				// order.
				sightReadPart = part.getSelectedItemPosition();
				
				ListView selectedKeyboardsView = (ListView) sightReadDialog.findViewById(R.id.midi_keyboards);
				Log.d(LOG_TAG, "ScoreHelper.onClick() : Selected index[" + selectedKeyboardsView.getCheckedItemPosition() + "].");
				// OK is enabled only after a row is clicked, and the rows follow midiKeyboards, so
				// the checked position selects the device.
				UsbDevice device = midiKeyboards.get(selectedKeyboardsView.getCheckedItemPosition());
		    	
		    	CheckBox strict = (CheckBox) sightReadDialog.findViewById(R.id.checkBoxStrict);
		    	strictSightRead = strict.isChecked();

		    	// Nothing starts here. The user's answer arrives as the ACTION_USB_PERMISSION
		    	// broadcast, whose receiver calls startMidiReader with the values stored above.
		    	UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		    	// Obtain a callback when the user has authorised access to the Midi keyboard.
		    	usbManager.requestPermission(device, usbPermissionIntent);
			} finally {
				sightReadDialog.dismiss();
				sightReadDialog = null;
			}
		}
	}

	/**
	 * As with the play dialog, OK is wired up in onShow. It starts disabled, and a click on any
	 * keyboard row enables it.
	 */
	protected AlertDialog createSightReadDialog(final List<PartInfo> parts, final String[] keyboards) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sight_read_title);
		builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.cancel, null);

		View layout = LayoutInflater.from(getBaseContext()).inflate(R.layout.sight_read_dialog, null);
		builder.setView(layout);
		
		final AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				EditText startEdit = (EditText) alertDialog.findViewById(R.id.editStartMeasure);
				startEdit.setText("0");
				Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				// Disable the OK button since we have no keyboard selected.
				button.setEnabled(false);
				sightReadDialogOKButtonID = IDGenerator.generateViewId();
				button.setId(sightReadDialogOKButtonID);
				button.setOnClickListener(ScoreHelperActivity.this);
				
				Spinner partsSpinner = (Spinner) alertDialog.findViewById(R.id.part_spinner);
				List<String> partNames = new ArrayList<String>();
				// Part names are added in list order, so spinner positions line up with partInfos.
				for (PartInfo partInfo : parts) {
					partNames.add(partInfo.getPartName());
				}
				ArrayAdapter<String> partsAdapter = new ArrayAdapter<String>(getBaseContext(),
						android.R.layout.simple_spinner_item, partNames);
				partsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				partsSpinner.setAdapter(partsAdapter);

				ListView midiKeyboardsList = (ListView) alertDialog.findViewById(R.id.midi_keyboards);
				ArrayAdapter<String> keyboardsAdapter = new ArrayAdapter<String>(getBaseContext(),
						android.R.layout.simple_list_item_single_choice, keyboards);
				midiKeyboardsList.setAdapter(keyboardsAdapter);
				midiKeyboardsList.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
						button.setEnabled(true);
					}
				});
			}
		});

		return alertDialog;
	}

	/**
	 * Called when the sight reader ends. The keyboard connection is released, while the
	 * sightReader field keeps its last value.
	 */
	@Override
	public void onFinished() {
		closeMidiInterface();
		showMessageAsync("Info", "Sight Reader has finished.");
	}
}

/*
 * Base for player screens. Subclasses supply playback, stopping, zoom, sight-reading, concert
 * pitch and the current track, while this class handles the options menu, the favourites choice
 * and the result sent back to the caller. The starting intent says whether favourites have room
 * and may give a play time in seconds. The favourites choice is kept across pauses in the
 * activity's private preferences and is cleared when the user leaves with Back. On Back, the track
 * title is returned with a prefix marking it as most recent or as a favourite.
 */
package uk.co.solvalia.scorehelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import uk.co.solvalia.scorehelper.util.ShowAsynchMessageActivity;

public abstract class PlayerActivity extends ShowAsynchMessageActivity {
	
	public static final String LOG_TAG = "PlayerActivity";
	
	public static final String SELECTED_FILENAME_KEY = "SelectedFilename";
	public static final String MOST_RECENT_PREFIX = "MR:";
	public static final String FAVOURITES_PREFIX = "AF:";
	/**
	 * Both prefixes are three characters long, so one length serves either.
	 */
	public static final int PREFIX_LEN = FAVOURITES_PREFIX.length();

	// The space in favourites key is sent to the activity when it's started and will contain TRUE
	// if the user can add another favourite.
	// The add to favourites key will be TRUE or FALSE depending on whether the user selected
	// the add to favourites option from the option menu. If this is TRUE, then the
	// Intent back to the caller will contain the add to favourites prefix.
	public static final String SPACE_IN_FAVOURITES_KEY = "FavouritesSpace";
	public static final String ADD_TO_FAVOURITES_KEY = "AddToFavourites";
	
	public static final String PLAY_SECONDS_KEY = "PlaySecondsKey";
	
	public static final int ONE_SECOND = 1000;
	
	/**
	 * Static, so the value from the last started player is seen by every instance. The value -1
	 * means no time limit.
	 */
	protected static int playSeconds = -1;
	
	private Menu optionsMenu;
	
	protected boolean spaceInFavourites = false;
	protected boolean addToFavourites = false;
	private boolean backPressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			spaceInFavourites = extras.getBoolean(SPACE_IN_FAVOURITES_KEY);
			
			playSeconds = extras.getInt(PLAY_SECONDS_KEY, -1);
			Log.d(LOG_TAG, "onCreate() : PlaySeconds[" + playSeconds + "].");
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the choice saved by onPause. This is skipped when the intent carries no
				// extras.
				addToFavourites = prefs.getBoolean(ADD_TO_FAVOURITES_KEY, false);
			}
			
			if (playSeconds < 0) {
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.player, menu);
		
		optionsMenu = menu;
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the label follows the current pitch state.
        MenuItem concertPitchItem = menu.findItem(R.id.menu_concert_pitch_ind);
        if (isConcertPitch()) {
        	concertPitchItem.setTitle(getString(R.string.concert_pitch_on));
        }
        else {
        	concertPitchItem.setTitle(getString(R.string.concert_pitch_off));
        }

		super.onPrepareOptionsMenu(menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch(item.getItemId()) {
		case R.id.menu_add_to_favourites:
			// The flag only changes here. The choice reaches the caller later, through the return
			// intent's prefix.
			if (spaceInFavourites) {
				addToFavourites = true;
				Toast.makeText(this, getString(R.string.addToFavourites), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(this, getString(R.string.favouritesFull), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_toggle_concert_pitch:
			toggleConcertPitch();
			break;
		case R.id.menu_play:
			Log.d(LOG_TAG, "PlayerActivity.onOptionItemSelected() : Play.");
			play();
			break;
		case R.id.menu_stop:
			stop();
			break;
		case R.id.menu_sight_read:
			sightRead();
			break;
		case R.id.menu_zoom_default:
			zoomDefault();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	protected Menu getOptionsMenu() {
		return optionsMenu;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// After Back the saved choice is removed, so the next start reads the default of
			// false. Any other pause saves the current flag for the next onCreate.
			if (backPressed) {
				SharedPreferences.Editor ed = prefs.edit();
		        ed.remove(ADD_TO_FAVOURITES_KEY);
		        ed.commit();
		        backPressed = false;
			}
			else {
				SharedPreferences.Editor ed = prefs.edit();
		        ed.putBoolean(ADD_TO_FAVOURITES_KEY, addToFavourites);
		        ed.commit();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The flag must be set before super.onBackPressed, because finishing leads to onPause. The
		// result is also set first, so it is in place when the activity finishes.
		backPressed = true;
		setReturnIntent(getTrackInfo());
		super.onBackPressed();
	}

	/**
	 * Builds an ACTION_PICK result whose URI is prefix plus title. For a title "Sonata", that
	 * gives "MR:Sonata", or "AF:Sonata" when added to favourites. A null title sends the bare
	 * prefix, and a null track sets no result.
	 */
	protected void setReturnIntent(BaseTrackInfo trackInfo) {
		if (trackInfo != null) {
			String prefix = MOST_RECENT_PREFIX;
			
			if (addToFavourites) {
				prefix = FAVOURITES_PREFIX;
			}
			Uri selectedFileUri;
			if (trackInfo.getTitle() == null) {
				selectedFileUri = Uri.parse(prefix);
			}
			else {
				selectedFileUri = Uri.parse(prefix + trackInfo.getTitle());
			}
			Intent result = new Intent(Intent.ACTION_PICK, selectedFileUri);
			
			setResult(RESULT_OK, result);
		}
		
		return;
	}
	
	protected void doPlay() {
		// Zero or the default -1 means playback runs with no timer.
		if (playSeconds > 0) {
			setupDemoMode(playSeconds);
		}
	}
	
	protected void setupDemoMode(int playSeconds) {
		Log.d(LOG_TAG, "Demo mode.");
		
		// The tick interval equals the whole duration, so only onFinish does any work: 30 seconds
		// gives 30000 ms, then doStop. The product is int arithmetic, exact up to 2147483 seconds.
		new CountDownTimer(playSeconds * ONE_SECOND, playSeconds * ONE_SECOND) {
			@Override
			public void onTick(long millisUntilFinished) {
				return;
			}
			@Override
			public void onFinish() {
				Log.d(LOG_TAG, "Demo mode - finished.");
				doStop();
			}
		}
		.start();
	}
	
	// Abstract methods
	protected abstract void play();
	protected abstract void doStop();
	protected abstract void stop();
	protected abstract void zoomDefault();
	protected abstract void zoom100();
	protected abstract void zoomIn();
	protected abstract void zoomOut();
	protected abstract void zoom200();
	protected abstract void sightRead();
	protected abstract void sightReadTest();
	protected abstract void toggleConcertPitch();
	protected abstract boolean isConcertPitch();
	protected abstract BaseTrackInfo getTrackInfo();

}

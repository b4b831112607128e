package uk.co.solvalia.scorehelper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import uk.co.solvalia.scorehelper.R;

/**
 * An activity that other threads, such as the MIDI receiver's, can ask to show a message. Each
 * message is shown on the UI thread.
 */
public class ShowAsynchMessageActivity extends Activity implements ShowAsyncMessage
{
    @Override
    public void showMessageAsync(final String title, final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShowAsynchMessageActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
            }
        });
    }

    @Override
    public void toastAsync(final String message, final int toastLength)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShowAsynchMessageActivity.this, message, toastLength).show();
            }
        });
    }
}

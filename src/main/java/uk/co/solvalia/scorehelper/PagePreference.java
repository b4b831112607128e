/*
 * A settings dialog for a page width and a zoom value, both kept as strings in the app's default
 * shared preferences. Opening the dialog inflates its layout, fills the two fields from stored
 * values or resource defaults, and wires a reset button. Reset only refills the fields. Nothing is
 * stored until the dialog closes with OK, which writes both fields back.
 */
package uk.co.solvalia.scorehelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PagePreference extends DialogPreference implements View.OnClickListener {
	
	public static final String LOG_TAG = "ScoreHelper";
	
	/**
	 * Holds the dialog view inflated last. onDialogClosed and onClick read the fields through it,
	 * so they rely on onCreateDialogView having run first. Being static, it is shared by every
	 * instance.
	 */
	private static View view;

	public PagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	protected void init() {
		setDialogLayoutResource(R.layout.page_preference);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
	}

	@Override
	protected View onCreateDialogView() {
		View result = super.onCreateDialogView();
		view = result;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(result.getContext().getApplicationContext());
		
		Context context = result.getContext();
		
		// A stored value wins; the resource default fills in only when the key has never been
		// saved.
		String width = settings.getString(context.getString(R.string.pref_page_width_key),
				context.getString(R.string.pref_page_width_default));
		String zoom = settings.getString(context.getString(R.string.pref_page_zoom_key),
				context.getString(R.string.pref_page_zoom_default));
		
		EditText editWidth = (EditText)result.findViewById(R.id.page_width);
		EditText editZoom = (EditText)result.findViewById(R.id.page_zoom);
		
		editWidth.setText(width);
		editZoom.setText(zoom);
		
		Button reset = (Button)result.findViewById(R.id.button_page_reset);
		reset.setOnClickListener(this);
		
		return result;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			EditText editWidth = (EditText)view.findViewById(R.id.page_width);
			EditText editZoom = (EditText)view.findViewById(R.id.page_zoom);
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(view.getContext().getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			
			String pageWidth = editWidth.getText().toString();
			// Drops any fractional part of the width before saving: "12.5" becomes "12". A leading
			// dot, as in ".5", gives index 0, which the check skips, so that text is stored
			// unchanged. Zoom is saved exactly as typed.
			int dotIndex = pageWidth.indexOf(".");
			if (dotIndex > 0) {
				pageWidth = pageWidth.substring(0, dotIndex);
			}
			
			editor.putString(view.getContext().getString(R.string.pref_page_width_key), pageWidth);
			editor.putString(view.getContext().getString(R.string.pref_page_zoom_key), editZoom.getText().toString());
			
			editor.commit();
		}
	}

	@Override
	public void onClick(View clickedView) {
		Context context = view.getContext();
		
		if (clickedView.getId() == R.id.button_page_reset) {
			EditText editWidth = (EditText)view.findViewById(R.id.page_width);
			EditText editZoom = (EditText)view.findViewById(R.id.page_zoom);
			
			editWidth.setText(context.getString(R.string.pref_page_width_default));
			editZoom.setText(context.getString(R.string.pref_page_zoom_default));
		} else {
			// Any other clicked view falls through to the preference's own click handling.
			super.onClick();
		}
	}
}

/*
 * Edits one integer preference through a NumberPicker dialog, with the title, default and allowed
 * range chosen by the preference's key. On each click, configure sets those fields and onClick
 * pulls the stored value into range before opening the dialog. The save and reset listeners read
 * the same fields to write either the picked value or the default.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktkol.R;

public class NumberPickerPreference extends CustomPreference {
	
	private int titleRes;
	private int defaultValue;
	/**
	 * The two font-size keys keep this 8 to 40 range because they set no bounds of their own;
	 * every other known key overwrites both bounds.
	 */
	private int minValue = 8;
	private int maxValue = 40;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Returns false only for an unrecognised key, and in that case onClick shows nothing.
	 */
	private boolean configure() {
		boolean result = true;
		String key = getKey();
		if (key.equals("napp_fontsz")) {
			titleRes = R.string.app_fontsz;
			defaultValue = 16;
		} else if (key.equals("nfont_size")) {
			titleRes = R.string.font_size;
			defaultValue = 14;
		} else if (key.equals("update_freq")) {
			titleRes = R.string.update_freq;
			defaultValue = 1;
			minValue = 1;
			maxValue = 30;
		} else if (key.equals("buffer_size")) {
			titleRes = R.string.buffer_size;
			defaultValue = 10;
			minValue = 1;
			maxValue = 30;
		} else if (key.equals("clear_preview")) {
			titleRes = R.string.clear_preview;
			defaultValue = 7;
			minValue = 1;
			maxValue = 30;
        } else if (key.equals("aicon_size")) {
			titleRes = R.string.aicon_size;
			defaultValue = 108;
			minValue = 50;
			maxValue = 250;
		}  else return false;
		return result;
	}

	@Override
	protected void onClick() {
        if (configure()) {
			Context ctx = getContext();
        	String key = getKey();
        	NumberPicker picker = new NumberPicker(ctx);
        	int savedValue = getSharedPreferences().getInt(key, defaultValue);
			// reset a stored value that lies outside the allowed range
			if ((savedValue > maxValue) || (savedValue < minValue)) {
				// The reset is committed before the dialog opens, so even Cancel leaves the
				// default stored. For example, nfont_size saved as 45 against a maximum of 40
				// becomes 14.
				SharedPreferences.Editor ed = getSharedPreferences().edit();
				ed.putInt(key, defaultValue);
				ed.commit();
				savedValue = defaultValue;
			}
        	// The bounds are set before the value, so setValue is checked against the key's range
        	// rather than the picker's initial one.
        	picker.setMinValue(minValue);
        	picker.setMaxValue(maxValue);
        	picker.setValue(savedValue);
        	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        	builder.setView(picker);
        	builder.setTitle(titleRes);
        	builder.setNegativeButton(R.string.cancel, null);
        	builder.setPositiveButton(R.string.save, new NumberSaveListener(picker, key));
        	builder.setNeutralButton(R.string.search_reset, new NumberResetListener(key));
        	builder.create().show();
		}
	}
	
	class NumberSaveListener implements AlertDialog.OnClickListener {
		
		private final NumberPicker picker;
		private final String key;
		
		NumberSaveListener(NumberPicker picker, String key) {
			this.picker = picker;
			this.key = key;
		}
    	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int newValue = picker.getValue();
                // Repeats the range check on the picked value and falls back to the default if it
                // fails.
                if ((newValue < minValue) || (newValue > maxValue)) newValue = defaultValue;
				SharedPreferences.Editor ed = getSharedPreferences().edit();
				ed.putInt(key, newValue);
				ed.commit();
			}
	}
	
	class NumberResetListener implements AlertDialog.OnClickListener {
		
		private final String key;
		
		NumberResetListener(String key) {
			this.key = key;
		}
    	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor ed = getSharedPreferences().edit();
				// Writes the key's default whatever the picker currently shows.
				ed.putInt(key, defaultValue);
				ed.commit();
			}
	}
}

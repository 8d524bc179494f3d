/*
 * Shows a multi-choice dialog in which each row maps to its own boolean preference, with the set
 * of rows chosen by this preference's key. On each click, loadSettings fills the title, labels,
 * keys and default fields, and onClick reads the current booleans into one array. The three
 * listeners share that array and the keys field: the choice listener edits the array, Save writes
 * it back, and Reset writes the defaults. Nothing is stored until Save or Reset is pressed.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktkol.R;

public class MultiPreference extends CustomPreference {
	
	private String[] entries;
	private String[] keys;
	private int titleRes = 0;
	private boolean defaultChecked = false;
	
	public MultiPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Sets the title, labels, preference keys and default for the three known keys. Returns false
	 * for any other key, or when the label and key arrays differ in length, so onClick never
	 * indexes past either array.
	 */
	private boolean loadSettings(Context ctx) {
		boolean result = false;
		String key = getKey();
		if (key.equals("checksum_format")) {
			defaultChecked = false;
			titleRes = R.string.checksum_format;
			entries = ctx.getResources().getStringArray(R.array.checksum_names);
			keys = ctx.getResources().getStringArray(R.array.checksum_keys);
			result = (entries.length == keys.length);
		} else if (key.equals("tooltips")) {
			defaultChecked = true;
			titleRes = R.string.tooltips;
			entries = ctx.getResources().getStringArray(R.array.tooltips_names);
			keys = ctx.getResources().getStringArray(R.array.tooltips_keys);
			result = (entries.length == keys.length);
        } else if (key.equals("jadx_settings")) {
			defaultChecked = false;
			titleRes = R.string.jadx_settings;
			entries = ctx.getResources().getStringArray(R.array.jadx_sets);
			keys = ctx.getResources().getStringArray(R.array.jadx_sets_keys);
			result = (entries.length == keys.length);
		}
		return result;
	}
	
    @Override
    protected void onClick() {
    	Context ctx = getContext();
		if (loadSettings(ctx)) {
        	String key = getKey();
			SharedPreferences prefs = getSharedPreferences();
			// Holds one slot per preference key, and the same array goes to the dialog and to both
			// listeners, so the toggles made in the dialog are exactly what Save writes.
			boolean[] checked = new boolean[keys.length];
			for (int i = 0; i < keys.length; i++) {
				// for jadx only the last option is enabled by default
				if (key.equals("jadx_settings")) {
					checked[i] = prefs.getBoolean(keys[i], (i == (keys.length - 1)));
				} else checked[i] = prefs.getBoolean(keys[i], defaultChecked);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(titleRes);
			builder.setMultiChoiceItems(entries, checked, new MultiChoiceListener(checked));
			builder.setPositiveButton(R.string.save, new MultiSaveListener(prefs, checked));
			builder.setNegativeButton(R.string.cancel, null);
			// Reset commits the defaults at once without touching the checked array, so reopening
			// the dialog shows them.
			builder.setNeutralButton(R.string.search_reset, new MultiResetListener(prefs, key));
			builder.create().show();
		}
	}
	
	class MultiChoiceListener implements AlertDialog.OnMultiChoiceClickListener {
		
		private final boolean[] checked;
		
		MultiChoiceListener(boolean[] checked) {
			this.checked = checked;
		}
    	
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
	}
	
	class MultiSaveListener implements AlertDialog.OnClickListener {
		
		private final boolean[] checked;
		private final SharedPreferences prefs;
		
		MultiSaveListener(SharedPreferences prefs, boolean[] checked) {
			this.prefs = prefs;
			this.checked = checked;
		}
    	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor ed = prefs.edit();
				// Reads the outer keys field set by the latest loadSettings, which has the same
				// length as checked because both come from the same click.
				for (int i = 0; i < keys.length; i++) {
					ed.putBoolean(keys[i], checked[i]);
				}
				// commit writes synchronously before the dialog closes.
				ed.commit();
			}
	}
	
	class MultiResetListener implements AlertDialog.OnClickListener {
		
		private final String key;
		private final SharedPreferences prefs;
		
		MultiResetListener(SharedPreferences prefs, String key) {
			this.prefs = prefs;
			this.key = key;
		}
    	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor ed = prefs.edit();
				for (int i = 0; i < keys.length; i++) {
					if (key.equals("jadx_settings")) {
						// Applies the same default rule as the read in onClick, so a reset matches
						// what an unset preference shows.
						ed.putBoolean(keys[i], (i == (keys.length - 1)));
					} else ed.putBoolean(keys[i], defaultChecked);
				}
				ed.commit();
			}
	}
}

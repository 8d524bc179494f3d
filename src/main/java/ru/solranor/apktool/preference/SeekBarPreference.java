/*
 * Shows a percentage slider dialog for a preference whose key has a known range and writes the
 * chosen integer to the preference's SharedPreferences. onClick first calls configureForKey to
 * fill the range fields; only the "drawer_width" key is handled, and for any other key the click
 * does nothing. The SeekBar works in offsets from minValue, so every listener adds minValue back
 * when showing or saving a value. A long press on the label opens a number entry dialog that moves
 * the slider. Save stores the slider value, and the neutral button removes the key so the default
 * applies next time.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktkol.R;

public class SeekBarPreference extends CustomPreference {

	/**
	 * These hold the range and title for the current key. They stay 0 until configureForKey sets
	 * them, and the inner listeners read them live.
	 */
	private int defaultValue = 0, minValue = 0, maxValue = 0, titleRes = 0;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean configureForKey() {
		if (getKey().equals("drawer_width")) {
			titleRes = R.string.drawer_width;
			defaultValue = 80;
			minValue = 50;
			maxValue = 100;
			return true;
		}
		return false;
	}

	@Override
	protected void onClick() {
		if (configureForKey()) {
			Context context = getContext();
			String settingName = getKey();
			SharedPreferences sharedPreferences = getSharedPreferences();

			// A stored value outside the range, e.g. 120 for drawer_width, is shown as the default
			// 80 instead.
			int value = sharedPreferences.getInt(settingName, defaultValue);

			if (value < minValue || value > maxValue) {
				value = defaultValue;
			}

			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.seekbar, null);

			TextView textView = layout.findViewById(R.id.seekbarTextView1);
			textView.setText(value + "%");

			SeekBar seekBar = layout.findViewById(R.id.seekbarSeekBar1);
			// The bar runs from 0 to max minus min, which for drawer_width is 0..50, so a stored
			// 80 becomes progress 30.
			seekBar.setMax(maxValue - minValue);
			seekBar.setProgress(value - minValue);
			seekBar.setOnSeekBarChangeListener(new ProgressListener(textView));

			textView.setOnLongClickListener(new LongClickListener(context, seekBar));

			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setView(layout);
			dialog.setTitle(titleRes);
			dialog.setNegativeButton(R.string.cancel, null);
			// Cancel passes no listener, so leaving the dialog that way keeps the stored value
			// untouched.
			dialog.setPositiveButton(R.string.save, new SaveListener(seekBar, settingName));

			dialog.setNeutralButton(R.string.search_reset, new ResetListener(settingName));

			dialog.create().show();
		}
	}

	// Listeners

	class LongClickListener implements View.OnLongClickListener {

		private final Context context;

		private final SeekBar bar;

		@Override
		public boolean onLongClick(View view) {

			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.rename_one, null);

			LinearLayout hide = layout.findViewById(R.id.renameoneLinearLayout1);
			hide.setVisibility(View.GONE);

			final EditText input = layout.findViewById(R.id.renameoneEditText1);
			// Progress is captured when the entry dialog opens; it is the fallback for
			// out-of-range input and fixes the initial cursor position.
			int progress = bar.getProgress();

			input.setSingleLine(true);
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			input.setText(String.valueOf(minValue + progress));
			input.setHint(String.valueOf(minValue + progress));

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(layout);
			builder.setTitle(minValue + " - " + maxValue + " (%)");
			builder.setPositiveButton(R.string.ok, new InputConfirmListener(input, progress, bar));
			builder.setNegativeButton(R.string.cancel, null);

			final AlertDialog dialog = builder.create();
			// Requests the soft keyboard together with the dialog so the number can be typed at
			// once.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.setOnShowListener(new DialogShowListener(input, progress));
			dialog.show();

			return true;

		}

		LongClickListener(Context context, SeekBar bar) {
			this.context = context;
			this.bar = bar;
		}

		class InputConfirmListener implements DialogInterface.OnClickListener {

			private final EditText input;

			private final int progress;

			private final SeekBar bar;

			@Override
			public void onClick(DialogInterface dialog, int which) {

				try {
					// The sign is dropped, so -70 reads as 70. A value outside min..max, e.g. 40,
					// restores the captured progress. Text that is not an integer, e.g. 75.5 or an
					// empty field, throws and is ignored, leaving the bar where it was.
					int val = Math.abs(Integer.parseInt(input.getText().toString()));
					if (val > maxValue || val < minValue)
						val = minValue + progress;
					// Setting progress fires ProgressListener, which updates the percent label;
					// nothing is saved until Save in the outer dialog.
					bar.setProgress(val - minValue);
				} catch (Exception e) {}

				dialog.dismiss();
			}

			InputConfirmListener(EditText input, int progress, SeekBar bar) {
				this.input = input;
				this.progress = progress;
				this.bar = bar;
			}

		}

		class DialogShowListener implements DialogInterface.OnShowListener {

			private final EditText input;

			private final int progress;

			@Override
			public void onShow(DialogInterface arg0) {
				input.requestFocus();
				// Places the cursor after the prefilled number, e.g. at index 2 for 80, once the
				// dialog is shown and the field can take focus.
				input.setSelection(String.valueOf(minValue + progress).length());
			}

			DialogShowListener(EditText input, int progress) {
				this.input = input;
				this.progress = progress;
			}

		}

	}

	class ProgressListener implements SeekBar.OnSeekBarChangeListener {

		private final TextView text;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Turns the offset back into a percentage, e.g. progress 30 shows 80%.
			text.setText((minValue + progress) + "%");
		}

		@Override
		public void onStartTrackingTouch(android.widget.SeekBar p1) {}

		@Override
		public void onStopTrackingTouch(android.widget.SeekBar p1) {}

		ProgressListener(TextView text) {
			this.text = text;
		}
	}

	class ResetListener implements DialogInterface.OnClickListener {

		private final String settingName;

		@Override
		public void onClick(DialogInterface p1, int p2) {
			SharedPreferences pref = getSharedPreferences();
			SharedPreferences.Editor editor = pref.edit();
			// Removing the key instead of writing the default makes the next open fall back to
			// defaultValue through getInt.
			editor.remove(settingName);
			editor.commit();
		}

		ResetListener(String settingName) {
			this.settingName = settingName;
		}

	}

	class SaveListener implements DialogInterface.OnClickListener {

		private final SeekBar bar;

		private final String settingName;

		@Override
		public void onClick(DialogInterface p1, int p2) {
			int value = bar.getProgress();

			SharedPreferences pref = getSharedPreferences();
			SharedPreferences.Editor editor = pref.edit();
			// commit writes synchronously, and the stored value is the offset plus minValue, e.g.
			// progress 30 saves 80.
			editor.putInt(settingName, minValue + value);
			editor.commit();
		}

		SaveListener(SeekBar bar, String settingName) {
			this.bar = bar;
			this.settingName = settingName;
		}

	}

}

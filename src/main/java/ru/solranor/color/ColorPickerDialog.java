package ru.solranor.color;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

/**
 * An ARGB colour picker: a preview, the colour as "#aarrggbb" text that can be typed, and one
 * slider per channel. OK hands the hex text to the callback.
 */
public class ColorPickerDialog {

	public interface Callback {
		void onColorSelected(String hexColor);
		void onColorChanged(int color);
		void onColorPreview(String hexColor);
		void onCancel();
	}

	private final Context context;
	private int color = Color.BLACK;
	private String title;
	private Callback callback;
	private final SeekBar[] bars = new SeekBar[4];
	private View preview;
	private EditText hexEdit;
	private boolean updating;

	public ColorPickerDialog(Context context) {
		this.context = context;
	}

	public ColorPickerDialog setColor(int color) {
		this.color = color;
		return this;
	}

	public ColorPickerDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	public ColorPickerDialog setCallback(Callback callback) {
		this.callback = callback;
		return this;
	}

	private static String toHex(int color) {
		return String.format(Locale.US, "#%08x", color);
	}

	public void show() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, 0);
		preview = new View(context);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));
		hexEdit = new EditText(context);
		hexEdit.setSingleLine(true);
		layout.addView(hexEdit);
		String[] labels = {"A", "R", "G", "B"};
		for (int i = 0; i < 4; i++) {
			LinearLayout row = new LinearLayout(context);
			TextView label = new TextView(context);
			label.setText(labels[i]);
			row.addView(label);
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			row.addView(bars[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			layout.addView(row);
			bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (updating) return;
					showColor(Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress()), true);
					if (callback != null) callback.onColorChanged(color);
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});
		}
		hexEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (updating) return;
				try {
					showColor(Color.parseColor(s.toString().trim()), false);
					if (callback != null) callback.onColorPreview(toHex(color));
				} catch (IllegalArgumentException e) {
					// not a colour (yet): keep the last one
				}
			}
		});
		showColor(color, true);
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, (d, which) -> {
				if (callback != null) callback.onColorSelected(toHex(color));
			})
			.setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
			.setOnCancelListener(d -> {
				if (callback != null) callback.onCancel();
			})
			.create();
		dialog.show();
	}

	/** Shows the colour in the preview and the sliders, and in the text when setText. */
	private void showColor(int newColor, boolean setText) {
		color = newColor;
		updating = true;
		preview.setBackgroundColor(color);
		bars[0].setProgress(Color.alpha(color));
		bars[1].setProgress(Color.red(color));
		bars[2].setProgress(Color.green(color));
		bars[3].setProgress(Color.blue(color));
		if (setText) hexEdit.setText(toHex(color));
		updating = false;
	}
}

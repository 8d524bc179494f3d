/*
 * Shows candidate strings as checkable rows, with the checks in a boolean array matched to the
 * entry list by index; every change runs update, which sets the Add button from getSelected and
 * redraws the list.
 */
package ru.solranor.apktool.util.translate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.TranslateActivity;

/**
 * The rows offered by "add from another folder": name and value with a check box; a tap toggles
 * the row, and the Add button is enabled while any row is checked.
 */
public class AddStringsAdapter extends BaseAdapter {

	private final TranslateActivity activity;
	private final List<ResourceString> entries;
	/**
	 * Sized once from the list, so the list must keep its size while the adapter uses it.
	 */
	private final boolean[] checked;
	private Button addButton;

	public AddStringsAdapter(TranslateActivity activity, List<ResourceString> entries) {
		this.activity = activity;
		this.entries = entries;
		this.checked = new boolean[entries.size()];
	}

	public void setAddButton(Button button) {
		this.addButton = button;
		// Running update at once sets the button's first state: disabled, since nothing is checked
		// yet.
		update();
	}

	public List<ResourceString> getSelected() {
		List<ResourceString> selected = new ArrayList<>();
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) selected.add(entries.get(i));
		}
		return selected;
	}

	public void invertSelection() {
		// Flips every row: with rows 1 and 3 of three checked, only row 2 ends up checked.
		for (int i = 0; i < checked.length; i++) checked[i] = !checked[i];
		update();
	}

	public void selectAll() {
		for (int i = 0; i < checked.length; i++) checked[i] = true;
		update();
	}

	private void update() {
		if (addButton != null) addButton.setEnabled(!getSelected().isEmpty());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			// Recycled views are reused; text, check and click listener are set again on each
			// bind, so a reused row acts for its new position.
			view = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
		}
		CheckedTextView row = (CheckedTextView) view;
		ResourceString entry = entries.get(position);
		row.setText(entry.getName() + "\n" + entry.getValue());
		row.setChecked(checked[position]);
		row.setOnClickListener(v -> {
			checked[position] = !checked[position];
			update();
		});
		return view;
	}
}

/*
 * Keeps one field's past inputs as a JSON array string in private preferences: getItems parses it,
 * add puts a text at the front and saves, clear drops the key, and showPopup lists the items for
 * picking.
 */
package ru.solranor.apktool.util.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The past inputs of one field (search, template ...), newest first, kept under the field's key in
 * the "input_history" preferences.
 */
public class InputHistory {
    private final SharedPreferences prefs;
    private final String key;

    public InputHistory(Context context, String key) {
        prefs = context.getSharedPreferences("input_history", Context.MODE_PRIVATE);
        this.key = key;
    }

    public List<String> getItems() {
        List<String> items = new ArrayList<String>();
        try {
            // A key never saved reads as "[]", an empty list.
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) items.add(array.getString(i));
        } catch (JSONException e) {
            // a damaged entry reads as an empty history
        }
        return items;
    }

    /** Puts the text first (once); true when the history has something to show. */
    public boolean add(String text) {
        // Empty text changes nothing; the result still tells whether there is history to show.
        if (text.isEmpty()) return !getItems().isEmpty();
        List<String> items = getItems();
        // Removing first keeps each text once: with ["b", "a"], adding "a" gives ["a", "b"].
        items.remove(text);
        items.add(0, text);
        // apply writes to disk in the background, but the new value is already visible to getItems
        // in this process.
        prefs.edit().putString(key, new JSONArray(items).toString()).apply();
        return true;
    }

    public void clear() {
        prefs.edit().remove(key).apply();
    }

    /** A popup of the past inputs under the anchor; picking one puts it into the field. */
    public void showPopup(View anchor, final EditText target) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        for (final String item : getItems()) {
            popup.getMenu().add(item).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    target.setText(item);
                    // The cursor goes to the end of the picked text.
                    target.setSelection(item.length());
                    return true;
                }
            });
        }
        popup.show();
    }
}

/*
 * Keeps no copy in memory: every read parses the JSON string from the preferences again. add
 * reads, checks for a duplicate, appends and writes the whole array back.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.fragment.errors.FileSelection;

/**
 * The favourite paths, kept as a JSON array in the "favorites" preferences under getKey().
 */
public class FavoritesStore {
    private static final String KEY = "favorites";
    private final SharedPreferences prefs;

    public FavoritesStore(Context context, FileSelection navigator) {
        prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
    }

    public String getKey() {
        return KEY;
    }

    public List<String> getItems() {
        List<String> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) items.add(array.getString(i));
        } catch (JSONException e) {
            // a damaged list reads as empty
        }
        return items;
    }

    public boolean isEmpty() {
        return getItems().isEmpty();
    }

    /**
     * Adds the path unless it is a favourite already.
     */
    public void add(String path) {
        List<String> items = getItems();
        // The match is on the exact string, so the same folder written with and without a trailing
        // slash counts twice.
        if (items.contains(path)) return;
        items.add(path);
        // apply updates the in-memory preferences at once, so the next getItems already sees the
        // path, and writes to disk in the background.
        prefs.edit().putString(KEY, new JSONArray(items).toString()).apply();
    }
}

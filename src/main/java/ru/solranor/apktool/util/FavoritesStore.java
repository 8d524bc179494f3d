package ru.solranor.apktool.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.solranor.apktool.fragment.errors.FileSelection;

/**
 * The favourite folders, kept as one string set in the default preferences under getKey().
 */
public class FavoritesStore {
    private final SharedPreferences prefs;

    public FavoritesStore(Context context, FileSelection selection) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getKey() {
        return "favorites";
    }

    public List<String> getItems() {
        List<String> items = new ArrayList<String>(prefs.getStringSet(getKey(), new HashSet<String>()));
        Collections.sort(items);
        return items;
    }

    public boolean isEmpty() {
        return getItems().isEmpty();
    }

    public void add(String path) {
        Set<String> items = new HashSet<String>(getItems());
        items.add(path);
        prefs.edit().putStringSet(getKey(), items).apply();
    }
}

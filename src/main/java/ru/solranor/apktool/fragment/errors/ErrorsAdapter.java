/*
 * Collects task errors in a static map shared by every adapter, keyed by task name in the order
 * the tasks first reported. It flattens the map into list rows: each task at level 0, followed by
 * its messages at level 1. add works without an adapter; refresh rebuilds the rows from the map
 * and redraws the list.
 */
package ru.solranor.apktool.fragment.errors;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of the errors page: each task that reported errors, with its messages under it.
 */
public class ErrorsAdapter extends BaseAdapter {
    /**
     * Nothing in this class removes an entry, so errors build up for as long as the map lives.
     */
    private static final Map<String, List<String>> errors = new LinkedHashMap<>();
    private final List<ErrorsItem> rows = new ArrayList<>();

    /**
     * Records an error a task reported.
     */
    public static synchronized void add(String task, String message) {
        List<String> list = errors.get(task);
        // A task's first error creates its list and fixes its place in the order; later ones are
        // appended.
        if (list == null) errors.put(task, list = new ArrayList<>());
        list.add(message);
    }

    public synchronized void load() {
        rows.clear();
        for (Map.Entry<String, List<String>> entry : errors.entrySet()) {
            rows.add(new ErrorsItem(entry.getKey(), 0));
            for (String message : entry.getValue()) rows.add(new ErrorsItem(message, 1));
        }
    }

    public void refresh() {
        load();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public ErrorsItem getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ErrorsItem item = rows.get(position);
        TextView text = (TextView) view;
        text.setText(item.text);
        // The indent grows with the level: 16 px for a task row, 16 + 48 = 64 px for a message.
        text.setPadding(16 + item.level * 48, 0, 16, 0);
        return view;
    }
}

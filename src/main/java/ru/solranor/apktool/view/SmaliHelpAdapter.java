package ru.solranor.apktool.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.solranor.apktool.util.SmaliEntry;

/**
 * The navigator's list: the class, fields and methods of the editor's file, or its const-strings,
 * narrowed by a filter. Tapping an entry selects its line in the editor and closes the dialog.
 */
public class SmaliHelpAdapter extends BaseAdapter {
    private final Context context;
    private final Editor editor;
    private final List<SmaliEntry> entries;
    private final List<SmaliEntry> shown = new ArrayList<SmaliEntry>();
    private boolean strings;
    private String filter = "";
    private int currentLine;
    private AlertDialog dialog;

    public SmaliHelpAdapter(Context context, Editor editor, List<SmaliEntry> entries) {
        this.context = context;
        this.editor = editor;
        this.entries = entries;
        update();
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /** The caret's line (1-based): the entry at or above it is the current one. */
    public void setCurrentLine(int line) {
        currentLine = line;
    }

    /** The row of the current entry, -1 when none is at or above the caret's line. */
    public int getCurrentPosition() {
        int position = -1;
        for (int i = 0; i < shown.size(); i++) if (shown.get(i).getLine() <= currentLine) position = i;
        return position;
    }

    /** Switches between members and strings; true when strings are listed now. */
    public boolean toggleMode() {
        strings = !strings;
        update();
        return strings;
    }

    public void filter(String text) {
        filter = text.toLowerCase(Locale.ROOT);
        update();
    }

    private void update() {
        shown.clear();
        for (SmaliEntry entry : entries) {
            if ((entry.getKind() == SmaliEntry.STRING) == strings
                    && entry.getTitle().toLowerCase(Locale.ROOT).contains(filter)) shown.add(entry);
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        return shown.size();
    }

    public SmaliEntry getItem(int position) {
        return shown.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        final SmaliEntry entry = shown.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry.getTitle());
        ((TextView) view.findViewById(android.R.id.text2)).setText(entry.getDetails());
        view.setActivated(position == getCurrentPosition());
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editor.selectLines(entry.getLine(), 1);
                editor.requestFocus();
                if (dialog != null) dialog.dismiss();
            }
        });
        return view;
    }
}

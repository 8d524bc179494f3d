/*
 * Shows recent file paths as a ListView that sits inside an AlertDialog. A tap opens the file's
 * parent folder in the FileSelection navigator, adds the file's name there and closes the dialog.
 * A long press drops the path from both the FileHistory and the list. setHistory and setDialog
 * must be called before the first tap or long press, since the listeners read those fields.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.List;

import ru.solranor.apktool.fragment.errors.FileSelection;

/**
 * The list of the recent-files dialog: a tap shows the file in the tab, a long press removes it
 * from the history.
 */
public class HistoryView extends ListView {
    private final FileSelection navigator;
    private final List<String> paths;
    private FileHistory history;
    private AlertDialog dialog;

    public HistoryView(Context context, FileSelection navigator, List<String> paths) {
        super(context);
        this.navigator = navigator;
        this.paths = paths;
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, paths);
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> {
            File file = new File(paths.get(position));
            // The parent folder is opened first and the name is added after it, both through the
            // navigator the view was built with.
            navigator.openDirectory(file.getParentFile());
            navigator.addNames(file.getName());
            dialog.dismiss();
        });
        setOnItemLongClickListener((parent, view, position, id) -> {
            // The history entry goes before the adapter's. The adapter works on the same paths
            // list, so its removal shifts the entry at this position.
            history.removePath(paths.get(position));
            adapter.remove(paths.get(position));
            return true;
        });
    }

    public void setHistory(FileHistory history) {
        this.history = history;
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }
}

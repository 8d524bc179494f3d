/*
 * Builds the info page view once. On reload it fills the text with the current tab folder's path,
 * how many folders and files it holds, and the usable and total space of its storage. The fragment
 * must be attached before reload shows anything; clear empties the text and refresh does the same
 * as reload.
 */
package ru.solranor.apktool.fragment.errors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.ErrorsFragment;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.SizeFormat;

/**
 * The info page of the main pager: what the folder of the file tab on screen holds and the free
 * space of its storage.
 */
public class InfoPage {
    private final Context context;
    private final View view;
    private final TextView text;
    private ErrorsFragment fragment;

    public InfoPage(Context context) {
        this.context = context;
        this.view = LayoutInflater.from(context).inflate(R.layout.info_page, null);
        this.text = view.findViewById(R.id.info_text);
    }

    public void attach(ErrorsFragment fragment) {
        this.fragment = fragment;
    }

    public View getView() {
        return view;
    }

    public CharSequence getTitle() {
        return context.getText(R.string.info);
    }

    /**
     * Counts the folders and files of the current tab's folder again.
     */
    public void reload() {
        // There is nothing to read until a fragment that has a view is attached.
        if (fragment == null || fragment.getView() == null) return;
        File dir = new File(fragment.getPath());
        int dirs = 0, files = 0;
        // listFiles gives null for a folder that cannot be read, which leaves both counts at zero.
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) dirs++;
                else files++;
            }
        }
        text.setText(context.getString(R.string.info_text, dir.getPath(), dirs, files,
                SizeFormat.format(dir.getUsableSpace(), Settings.sizeFormat),
                SizeFormat.format(dir.getTotalSpace(), Settings.sizeFormat)));
    }

    public void clear() {
        text.setText(null);
    }

    public void refresh() {
        reload();
    }
}

package ru.solranor.apktool.fragment.errors;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.ErrorsFragment;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.SizeFormat;

/**
 * A row of a file tab: one file or folder.
 */
public class FileItem implements ListItem {
    public static final int KIND_FOLDER = 0;
    public static final int KIND_FILE = 1;

    private final File file;
    private TabContent content;
    private String details;

    public FileItem(File file) {
        this.file = file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public void bind(View view, ImageView icon, TextView name, TextView kind, FileSelection fileSelection) {
        name.setText(file.getName());
        icon.setImageResource(file.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_file);
        if (details == null) refresh();
        kind.setText(details);
        view.setActivated(fileSelection.isSelected(file.getName()));
    }

    /**
     * A folder opens in the tab, a file in the app that views its type.
     */
    @Override
    public boolean open(ErrorsFragment fragment) {
        if (file.isDirectory()) content.setFile(file);
        else FileUtils.openFile(fragment.requireContext(), file);
        return true;
    }

    @Override
    public boolean onClick(View v, FileSelection fileSelection) {
        if (fileSelection.isSelectionMode()) {
            fileSelection.toggle(file.getName());
            return true;
        }
        return open(fileSelection.getFragment());
    }

    /**
     * Adds this row to the selection and shows the actions for the selection.
     */
    @Override
    public boolean onLongClick(View v, FileSelection fileSelection) {
        fileSelection.select(file.getName());
        FileActions.show(v.getContext(), fileSelection);
        return true;
    }

    @Override
    public boolean isSelected() {
        return content.isSelected(file.getName());
    }

    @Override
    public int getKind() {
        return file.isDirectory() ? KIND_FOLDER : KIND_FILE;
    }

    @Override
    public void refresh() {
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(file.lastModified()));
        details = file.isDirectory() ? date : SizeFormat.format(file.length(), Settings.sizeFormat) + ", " + date;
    }

    @Override
    public void reset() {
        details = null;
    }

    @Override
    public void attach(TabContent content) {
        this.content = content;
    }

    /**
     * Folders first, then by name regardless of case.
     */
    @Override
    public int compareTo(Object o) {
        ListItem other = (ListItem) o;
        if (getKind() != other.getKind()) return getKind() - other.getKind();
        return getName().compareToIgnoreCase(other.getName());
    }
}

/*
 * Represents one entry of a tab's list, or the " .." row that leads to the parent folder, and
 * draws it into a recycled row view. The owning TabContent attaches itself before rows are bound
 * or opened. bind shows the name and icon, starts background icon and detail loads, and keeps the
 * detail view so refresh and reset can restart or cancel the detail load. A click either toggles
 * the selection or opens the entry, and compareTo sets the list order.
 */
package ru.solranor.apktool.fragment.errors;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.ErrorsFragment;
import ru.solranor.apktool.task.FileInfoTask;
import ru.solranor.apktool.task.IconLoadTask;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.FileHistory;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.IconCache;
import ru.solranor.apktool.util.IconResolver;
import ru.solranor.apktool.util.MimeTypes;
import ru.solranor.apktool.util.Settings;

/**
 * A row of a file tab: one file or folder.
 */
public class FileItem implements ListItem {
    /**
     * The kind values are ordered so that subtracting them in compareTo puts folders (0) before
     * files (1).
     */
    public static final int KIND_FOLDER = 0;
    public static final int KIND_FILE = 1;

    private final File file;
    /** The " .." row, as the folder picker has it: file is the parent folder it opens. */
    private final boolean up;
    /**
     * Set by attach. open and isSelected dereference it, so a row must be attached before it is
     * used.
     */
    private TabContent content;
    /**
     * The detail view of the last bind, or null for the " .." row, which never gets a detail load.
     */
    private TextView kind;
    /**
     * The running detail load, kept so reset can cancel it when the row is rebound or the list
     * stops.
     */
    private FileInfoTask infoTask;

    public FileItem(File file) {
        this(file, false);
    }

    FileItem(File file, boolean up) {
        this.file = file;
        this.up = up;
    }

    @Override
    public String getName() {
        return up ? " .." : file.getName();
    }

    @Override
    public void bind(View view, ImageView icon, TextView name, TextView kind, FileSelection fileSelection) {
        name.setText(getName());
        // as in the folder picker: the generic icon first, then images, vectors, videos, APKs and folders get a drawn one
        String lower = file.getName().toLowerCase(Locale.US);
        // generic holds a drawable id at 0 and a colour at 1, the same order as the folder branch,
        // which passes colour then drawable to getIcon. The id is also compared with the APK icon
        // below.
        int[] generic = IconResolver.resolve(icon.getContext(), lower);
        IconCache cache = new IconCache(icon.getContext());
        cache.setMode(Settings.iconMode);
        icon.setImageBitmap(file.isDirectory()
            ? cache.getIcon(ColorUtils.getColor(icon.getContext(), Settings.darkTheme ? R.color.colorFolderLight : R.color.colorFolderDark), R.drawable.ic_folder)
            : cache.getIcon(generic[1], generic[0]));
        // The icon and detail views carry the path of the file they now show, set before the
        // background loads start.
        icon.setTag(file.getPath());
        // Only these types start a background icon load; all other files keep the generic icon.
        if (file.isDirectory() || MimeTypes.isImage(lower) || MimeTypes.isVideo(lower) || generic[0] == R.drawable.ic_apk) {
            new IconLoadTask(icon.getContext(), icon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {file});
        }
        kind.setTag(file.getPath());
        // the " .." row shows the parent's path instead of its details
        this.kind = up ? null : kind;
        // refresh first cancels any load left from this view's previous row, then starts a new one
        // only when kind is not null.
        refresh();
        if (up) kind.setText(file.getAbsolutePath());
        // Activation marks a selected row by its name, the same key the selection stores.
        view.setActivated(fileSelection.isSelected(getName()));
    }

    /**
     * A folder opens in the tab, a text file in the code editor, another file in the app that views its type.
     */
    @Override
    public boolean open(ErrorsFragment fragment) {
        if (file.isDirectory()) {
            content.setFile(file);
        } else {
            // Every opened file goes into the history, whichever app then shows it.
            new FileHistory(fragment.requireContext(), content).addFile(file);
            // Matched on the lowercased name, so "Main.SMALI" goes to the editor while "logo.png"
            // goes to openFile.
            if (file.getName().toLowerCase(Locale.US).matches(".*\\.(xml|smali|java|json|txt)"))
                ((MainActivity) fragment.requireActivity()).openEditor(file);
            else
                FileUtils.openFile(fragment.requireContext(), file);
        }
        return true;
    }

    @Override
    public boolean onClick(View v, FileSelection fileSelection) {
        // In selection mode a tap toggles the entry. The " .." row is never toggled and always
        // opens its parent folder.
        if (fileSelection.isSelectionMode() && !up) {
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
        // The " .." row consumes the long click but is never selected.
        if (up) return true;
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

    /**
     * Reads the details of the bound row again: date, size, APK version, counts.
     */
    @Override
    public void refresh() {
        reset();
        if (kind == null) return;
        infoTask = new FileInfoTask(kind.getContext(), kind, false);
        infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {file});
    }

    /**
     * Stops reading the details.
     */
    @Override
    public void reset() {
        if (infoTask != null) infoTask.cancel(false);
        infoTask = null;
    }

    @Override
    public void attach(TabContent content) {
        this.content = content;
    }

    /**
     * The " .." row first, then folders, then by name regardless of case.
     */
    @Override
    public int compareTo(Object o) {
        ListItem other = (ListItem) o;
        // Any comparison involving the " .." row puts it first: it returns -1 when this row is
        // that row and 1 when the other one is.
        if (up || other instanceof FileItem && ((FileItem) other).up) return up ? -1 : 1;
        // Folder minus file is 0 - 1 = -1, so folders come before files.
        if (getKind() != other.getKind()) return getKind() - other.getKind();
        return getName().compareToIgnoreCase(other.getName());
    }
}

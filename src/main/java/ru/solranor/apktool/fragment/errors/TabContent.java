/*
 * Holds the rows of one folder and the names selected among them, and serves both as the list
 * adapter and as the FileSelection that rows and actions use. setFile rebuilds the rows, attaches
 * each one, sorts them and tells the owning PageTab. Every selection change notifies the adapter
 * so rows redraw their activated state. Selection is kept by entry name, so it only holds names
 * listed in the current folder, and getFiles turns those names back into files under that folder.
 */
package ru.solranor.apktool.fragment.errors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.ErrorsFragment;
import ru.solranor.apktool.util.FileUtils;

/**
 * The list model of a file tab: the entries of its folder and the selection among them.
 */
public class TabContent extends BaseAdapter implements FileSelection {
    private final Context context;
    private final PageTab tab;
    private final List<ListItem> items = new ArrayList<>();
    /**
     * Insertion order is kept and duplicates are dropped, so getNames and getFiles return entries
     * in the order they were selected.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private ErrorsFragment fragment;
    /**
     * Starts at the root until PageTab.init opens the tab's folder.
     */
    private File dir = new File("/");
    private boolean selectionMode;

    public TabContent(Context context, PageTab tab) {
        this.context = context;
        this.tab = tab;
    }

    void setFragment(ErrorsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public ErrorsFragment getFragment() {
        return fragment;
    }

    /**
     * Lists the folder, folders first, under a " .." row to its parent unless it is a storage root
     * (as the folder picker does); the selection is dropped.
     */
    @Override
    public void setFile(File file) {
        dir = file;
        selected.clear();
        selectionMode = false;
        items.clear();
        // Storage roots are matched by absolute path string. Every other folder gets the " .."
        // row, which holds its parent.
        if (!Arrays.asList(FileUtils.getStorageRoots(context)).contains(file.getAbsolutePath())) items.add(new FileItem(file.getAbsoluteFile().getParentFile(), true));
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) items.add(new FileItem(f));
        }
        // Rows are attached before sorting and binding, since opening a row or checking its
        // selection reads the content.
        for (ListItem item : items) item.attach(this);
        Collections.sort(items);
        notifyDataSetChanged();
        // The tab callback comes last so it sees the new folder and its rows.
        tab.onFolderChanged();
    }

    @Override
    public void openDirectory(File dir) {
        setFile(dir);
    }

    @Override
    /**
     * Lists the folder again, keeping the selected entries that are still there.
     */
    public void refresh() {
        // The names are copied before setFile clears them. select then drops any name that is no
        // longer listed.
        List<String> names = getNames();
        setFile(dir);
        for (String name : names) select(name);
    }

    @Override
    public void selectFiles(List<String> paths) {
        for (String path : paths) {
            File file = new File(path);
            // A relative path is taken by name alone, and an absolute one only if its parent is
            // this folder. With dir /sdcard, "/sdcard/a.apk" selects "a.apk", "/sdcard/x/b" is
            // skipped and "b.txt" selects "b.txt".
            if (!file.isAbsolute() || dir.equals(file.getParentFile())) select(file.getName());
        }
    }

    @Override
    public File getFile() {
        return dir;
    }

    public void addFile(File file) {
        // An entry already listed under that name is left as it is.
        if (contains(file.getName())) return;
        ListItem item = new FileItem(file);
        item.attach(this);
        items.add(item);
        Collections.sort(items);
        notifyDataSetChanged();
    }

    /**
     * Stops the work the rows started.
     */
    public void stop() {
        for (ListItem item : items) item.reset();
    }

    int indexOf(String name) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getName().equals(name)) return i;
        }
        return -1;
    }

    @Override
    public boolean contains(String name) {
        return indexOf(name) >= 0;
    }

    @Override
    public void open(String name) {
        int i = indexOf(name);
        if (i >= 0) items.get(i).open(fragment);
    }

    @Override
    public void remove(String name) {
        int i = indexOf(name);
        if (i >= 0) items.remove(i);
        selected.remove(name);
        notifyDataSetChanged();
    }

    @Override
    public void setSelectionMode(boolean b) {
        selectionMode = b;
        if (!b) selected.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean isSelectionMode() {
        return selectionMode;
    }

    @Override
    public void addFiles(File... files) {
        for (File file : files) {
            // Files in this folder get a row first. For files elsewhere, the name is selected only
            // if an entry of that name is already listed.
            if (dir.equals(file.getParentFile())) addFile(file);
            addNames(file.getName());
        }
    }

    @Override
    public void addNames(String... names) {
        for (String name : names) select(name);
    }

    @Override
    public void setNames(List<String> names) {
        selected.clear();
        for (String name : names) select(name);
        notifyDataSetChanged();
    }

    @Override
    public void select(String name) {
        // Unlisted names are ignored, which keeps the selection a subset of the rows. Any accepted
        // name turns selection mode on.
        if (!contains(name)) return;
        selected.add(name);
        selectionMode = true;
        notifyDataSetChanged();
    }

    @Override
    public void deselect(String name) {
        selected.remove(name);
        // Removing the last selected name leaves selection mode.
        if (selected.isEmpty()) selectionMode = false;
        notifyDataSetChanged();
    }

    @Override
    public boolean toggle(String name) {
        if (selected.contains(name)) deselect(name);
        else select(name);
        // Returns the state after the toggle: true if the name is now selected.
        return selected.contains(name);
    }

    @Override
    public boolean isSelected(String name) {
        return selected.contains(name);
    }

    @Override
    public List<String> getNames() {
        return new ArrayList<>(selected);
    }

    @Override
    public File[] getFiles() {
        File[] files = new File[selected.size()];
        int i = 0;
        for (String name : selected) files[i++] = new File(dir, name);
        return files;
    }

    @Override
    public void clear() {
        setSelectionMode(false);
    }

    @Override
    public boolean hasSelection() {
        return !selected.isEmpty();
    }

    @Override
    public boolean isSingleSelection() {
        return selected.size() == 1;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean canCopy() {
        return hasSelection();
    }

    @Override
    public boolean canMove() {
        // Moving and deleting also need a writable folder; copying only needs a selection.
        return hasSelection() && dir.canWrite();
    }

    @Override
    public boolean canDelete() {
        return canMove();
    }

    @Override
    public boolean canRename() {
        return isSingleSelection() && dir.canWrite();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row view is reused and fully rebound by its item.
        if (view == null) view = LayoutInflater.from(context).inflate(R.layout.file_item, parent, false);
        ImageView icon = view.findViewById(R.id.item_icon);
        TextView name = view.findViewById(R.id.item_name);
        TextView kind = view.findViewById(R.id.item_kind);
        items.get(position).bind(view, icon, name, kind, this);
        return view;
    }
}

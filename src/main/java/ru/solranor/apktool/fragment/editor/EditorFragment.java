/*
 * Keeps the open files as EditorTab objects and a strip of title views in the same order, so a
 * title's index in the strip is its tab's index in the list. open reuses or adds a tab, select
 * puts that tab's editor in the single editor area, and close saves a tab and removes it. Each
 * edit-state change rewrites the titles and invalidates the menu, whose items then follow the
 * current tab.
 */
package ru.solranor.apktool.fragment.editor;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.view.Editor;

/**
 * The code editor: one EditorTab per open file, a strip of their titles with close buttons, and
 * the editor menu. A file changed on disk is looked at again when the editor comes back.
 */
public class EditorFragment extends Fragment implements Editor.OnEditStateChangedListener {
    /**
     * Kept in the order of tabStrip's children; every add and remove touches both at the same
     * index.
     */
    private final List<EditorTab> tabs = new ArrayList<EditorTab>();
    private LinearLayout tabStrip;
    private ViewGroup editorView;
    /**
     * Null once every tab is closed, which hides the menu group and makes item clicks return
     * false.
     */
    private EditorTab current;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.editor, container, false);
        tabStrip = view.findViewById(R.id.editor_tabs);
        editorView = view.findViewById(R.id.editor_view);
        return view;
    }

    /** Shows the file in its tab, opening one when it has none; a file that can't be written opens read-only. */
    public EditorTab open(Uri uri) {
        for (EditorTab tab : tabs) {
            // An open URI only selects its tab and reloads it, so a file never gets two tabs.
            if (tab.isSameUri(uri)) {
                select(tab);
                tab.reload(false);
                return tab;
            }
        }
        // Only file: URIs map to a File. For any other scheme file stays null, the write test is
        // skipped and the tab is not read-only.
        File file = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
        EditorTab tab = new EditorTab(requireContext().getContentResolver(), uri, requireContext(), true,
                file != null && !file.canWrite(), 0, this);
        tabs.add(tab);
        View title = LayoutInflater.from(requireContext()).inflate(R.layout.editor_tab, tabStrip, false);
        // The index is looked up at click time, not captured now, because closing earlier tabs
        // shifts positions.
        title.setOnClickListener(v -> select(tabs.get(tabStrip.indexOfChild(v))));
        ImageView close = title.findViewById(R.id.editor_tab_close);
        close.setImageResource(Settings.darkTheme ? R.drawable.ic_close : R.drawable.ic_close_dark);
        close.setOnClickListener(v -> close(tabs.get(tabStrip.indexOfChild(title))));
        tabStrip.addView(title);
        select(tab);
        return tab;
    }

    private void select(EditorTab tab) {
        current = tab;
        editorView.removeAllViews();
        editorView.addView(tab.getEditor());
        for (int i = 0; i < tabs.size(); i++) tabStrip.getChildAt(i).setActivated(tabs.get(i) == tab);
        tab.focusEditor();
        // Brings the titles and the menu in line with the newly selected tab.
        onEditStateChanged();
    }

    /** Closes the tab, saving its edits first; the last one closed goes back to the file tabs. */
    private void close(EditorTab tab) {
        if (tab.canSave()) tab.saveFile();
        int index = tabs.indexOf(tab);
        // The index is taken before removal so the same position leaves both the list and the
        // strip.
        tabs.remove(index);
        tabStrip.removeViewAt(index);
        if (tabs.isEmpty()) {
            current = null;
            editorView.removeAllViews();
            // Popping undoes the swap that MainActivity.openEditor put on the back stack, which
            // shows the file tabs again.
            getParentFragmentManager().popBackStack();
        } else if (tab == current) {
            // The left neighbour is chosen, or the new first tab. Closing index 2 of three selects
            // index 1; closing index 0 selects the former index 1, now at 0. Closing a tab that
            // isn't shown keeps the current one.
            select(tabs.get(Math.max(0, index - 1)));
        }
    }

    /** The titles show which files have unsaved edits. */
    @Override
    public void onEditStateChanged() {
        // Example: Main.smali with unsaved edits reads *Main.smali until canSave turns false.
        for (int i = 0; i < tabs.size(); i++) {
            EditorTab tab = tabs.get(i);
            ((TextView) tabStrip.getChildAt(i).findViewById(R.id.editor_tab_title))
                    .setText(tab.canSave() ? "*" + tab.getFileName() : tab.getFileName());
        }
        // Makes onPrepareOptionsMenu run again so save, undo and redo follow the new state.
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        for (EditorTab tab : tabs) tab.reload(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.editor, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.setGroupVisible(R.id.editor_menu, current != null);
        if (current == null) return;
        menu.findItem(R.id.editor_save).setEnabled(current.canSave());
        menu.findItem(R.id.editor_undo).setEnabled(current.canUndo());
        menu.findItem(R.id.editor_redo).setEnabled(current.canRedo());
        current.updateTranslateItem(menu.findItem(R.id.list_methods));
        current.updateTranslateItem(menu.findItem(R.id.translate));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (current == null) return false;
        if (id == R.id.editor_save) current.saveFile();
        else if (id == R.id.editor_undo) current.undo();
        else if (id == R.id.editor_redo) current.redo();
        else if (id == R.id.list_methods) current.showSmaliHelp(item);
        else if (id == R.id.translate) current.toggleTranslate(item);
        else return false;
        return true;
    }
}

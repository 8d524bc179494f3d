/*
 * Joins one list view to its TabContent model and keeps the tab's folder path. Taps and long taps
 * on a row go to that row's item, with the content as the selection. When the content opens a
 * folder it calls back onFolderChanged, which updates the path line, scrolls to the top and tells
 * the pager. init must run before the tab is used, because it sets the fragment and the first
 * folder; saveState, release and onStop store the path under the tab's own key.
 */
package ru.solranor.apktool.fragment.errors;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.ErrorsFragment;
import ru.solranor.apktool.util.Settings;

/**
 * One file-browser tab of the main pager: the folder's path and its list of entries.
 */
public class PageTab {
    private final Context context;
    private final ErrorsPagerAdapter pager;
    private final String pathKey;
    private final View view;
    private final TextView pathView;
    private final ListView list;
    private final TabContent content;

    public PageTab(Context context, ErrorsPagerAdapter pager, int index) {
        this.context = context;
        this.pager = pager;
        // One key per tab index, used both in the saved Bundle and in the persistent settings; for
        // example, index 2 gives "tab_path_2".
        this.pathKey = "tab_path_" + index;
        this.view = LayoutInflater.from(context).inflate(R.layout.file_tab, null);
        this.pathView = view.findViewById(R.id.tab_path);
        this.list = view.findViewById(R.id.tab_list);
        this.content = new TabContent(context, this);
        list.setAdapter(content);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                content.getItem(position).onClick(row, content);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
                return content.getItem(position).onLongClick(row, content);
            }
        });
    }

    /**
     * Opens the saved folder of this tab: from the saved state, else the last one used, else the
     * storage root.
     */
    public void init(Bundle savedInstanceState, ErrorsFragment fragment) {
        // The fragment is set before the folder is listed so that rows opened later can reach it.
        content.setFragment(fragment);
        String path = savedInstanceState == null ? null : savedInstanceState.getString(pathKey);
        if (path == null) {
            path = Settings.getString(context, pathKey, Environment.getExternalStorageDirectory().getPath());
        }
        content.setFile(new File(path));
    }

    public String getPath() {
        return content.getFile().getPath();
    }

    /**
     * Opens the folder path and selects the entry name in it.
     */
    public void setInfo(String name, String path) {
        // setFile scrolls to the top through onFolderChanged, so the scroll to the entry must come
        // after it. A name that is not in the folder is not selected and gives -1, which leaves
        // the list at the top.
        content.setFile(new File(path));
        content.addNames(name);
        int position = content.indexOf(name);
        if (position >= 0) list.setSelection(position);
    }

    public void saveState(Bundle outState) {
        outState.putString(pathKey, getPath());
    }

    public void release() {
        // Writing the path to settings lets the next init without saved state reopen this folder.
        Settings.putString(context, pathKey, getPath());
    }

    public TabContent getContent() {
        return content;
    }

    public View getView() {
        return view;
    }

    public CharSequence getTitle() {
        String name = content.getFile().getName();
        // The root "/" has an empty name, so it is shown as "/".
        return name.isEmpty() ? "/" : name;
    }

    public void onStop() {
        release();
    }

    public void refresh() {
        content.refresh();
    }

    /**
     * Storage access was answered: list the folder again.
     */
    public void onRequestPermissions(String[] permissions) {
        refresh();
    }

    /**
     * The content opened another folder.
     */
    void onFolderChanged() {
        pathView.setText(getPath());
        list.setSelection(0);
        // The tab's title follows its folder name, so the pager is told its pages changed.
        pager.notifyDataSetChanged();
    }
}

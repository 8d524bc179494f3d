/*
 * Hosts the pager of file tabs and passes the adapter the saved state, the stop, the view teardown
 * and permission results. The page listener keeps currentTab on the last file tab shown, position
 * 0 or 1, and refreshes any later page when it comes on screen. Creating the view also puts this
 * fragment in FragmentHolder for the tasks that refresh the lists.
 */
package ru.solranor.apktool.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.editor.FragmentHolder;
import ru.solranor.apktool.fragment.errors.ErrorsAdapter;
import ru.solranor.apktool.fragment.errors.ErrorsPagerAdapter;
import ru.solranor.apktool.fragment.errors.FileSelection;

/**
 * The main files fragment: a pager with two file tabs, the info page and, when enabled, the
 * errors page.
 */
public class ErrorsFragment extends Fragment {
    private ErrorsPagerAdapter adapter;
    private ViewPager pager;
    private ErrorsAdapter errorsAdapter;
    /**
     * Only 0 or 1 is ever stored, starting at 0.
     */
    private int currentTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.files, container, false);
        pager = view.findViewById(R.id.pager);
        adapter = new ErrorsPagerAdapter(requireContext());
        adapter.init(savedInstanceState, this);
        pager.setAdapter(adapter);
        FragmentHolder.filesFragment = this;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Example: going from tab 1 to page 2 leaves currentTab at 1, so the menu and
                // getSelection still act on tab 1.
                if (position < 2) currentTab = position;
                else adapter.refreshTab(position);
            }
        });
        return view;
    }

    public void setErrorsAdapter(ErrorsAdapter errorsAdapter) {
        this.errorsAdapter = errorsAdapter;
    }

    /**
     * The file tab on screen, or the one last shown while another page is.
     */
    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * The selection of the current file tab.
     */
    public FileSelection getSelection() {
        return adapter.tabAt(currentTab).getContent();
    }

    public String getPath() {
        return adapter.getPath(currentTab);
    }

    public void showFile(File file) {
        int index = getCurrentTab();
        // The tab opens the file's parent folder; setCurrentItem then brings that tab back if
        // another page was showing.
        adapter.setInfo(file.getName(), file.getParent(), index);
        pager.setCurrentItem(index);
    }

    /**
     * Lists the folders of both file tabs again (a Move changes the other tab's folder too).
     */
    public void update() {
        adapter.refreshTab(0);
        adapter.refreshTab(1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // super runs first, then the adapter adds its state to the same bundle, which comes back
        // to init on the next onCreateView.
        adapter.saveState(outState);
    }

    @Override
    public void onStop() {
        adapter.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        adapter.release();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        adapter.onRequestPermissions(requestCode, permissions);
    }
}

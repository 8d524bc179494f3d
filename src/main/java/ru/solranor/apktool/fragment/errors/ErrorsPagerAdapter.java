/*
 * Feeds a ViewPager with up to four pages: two PageTab file tabs at positions 0 and 1, an InfoPage
 * at 2, and an ErrorsPage at 3 when Settings.showErrorsTab is set at construction. Lifecycle calls
 * reach the pages in turn. init wires the tabs and attaches the info and errors pages to the
 * fragment, saveState and release touch only the two tabs, and onStop stops the tabs and resets
 * the other pages. Index-based methods pick the page with a switch on the position.
 */
package ru.solranor.apktool.fragment.errors;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;

import ru.solranor.apktool.fragment.ErrorsFragment;
import ru.solranor.apktool.util.Settings;

public class ErrorsPagerAdapter extends PagerAdapter {
    private Context context;
    private PageTab firstTab, secondTab;
    private int pageCount;
    private InfoPage infoPage;
    private ErrorsPage errorsPage;

    public ErrorsPagerAdapter(Context context) {
        this.context = context;
        this.firstTab = new PageTab(this.context, this, 0);
        this.secondTab = new PageTab(this.context, this, 1);
        this.infoPage = new InfoPage(this.context);
        // The flag is read once here to fix pageCount. The errors page exists only when it was
        // true, and getCount reports 4 or 3 accordingly.
        if (Settings.showErrorsTab) {
            this.errorsPage = new ErrorsPage(this.context);
            pageCount = 4;
        } else {
            this.errorsPage = null;
            pageCount = 3;
        }
    }

    public String getPath(int index) {
        return tabAt(index).getPath();
    }

    public void setInfo(String name, String path, int index) {
        tabAt(index).setInfo(name, path);
    }

    public void saveState(Bundle outState) {
        firstTab.saveState(outState);
        secondTab.saveState(outState);
    }

    public void release() {
        firstTab.release();
        secondTab.release();
    }

    public void init(Bundle savedInstanceState, ErrorsFragment fragment) {
        firstTab.init(savedInstanceState, fragment);
        secondTab.init(savedInstanceState, fragment);
        infoPage.attach(fragment);
        if (Settings.showErrorsTab)errorsPage.attach(fragment);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * Only 0 and 1 name a tab; any other index, such as 2 or -1, returns firstTab rather than
     * null.
     */
    public PageTab tabAt(int index) {
        PageTab page = firstTab;
        switch (index) {
            case 0: page = firstTab; break;
            case 1: page = secondTab; break;
        }
        return page;
    }

    /**
     * Index 1 adds to the second tab; every other index adds to the first.
     */
    public void addFile(String path, int index) {
        File file = new File(path);
        if (index == 1) {
            secondTab.getContent().addFile(file);
        } else firstTab.getContent().addFile(file);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int index) {
        View view = null;
        switch (index) {
            case 0: view = firstTab.getView(); break;
            case 1: view = secondTab.getView(); break;
            case 2: view = infoPage.getView(); break;
            case 3: if (Settings.showErrorsTab)view = errorsPage.getView(); break;
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int index, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int index) {
        // The base PagerAdapter returns null, and that is kept for indices outside 0 to 3.
        // Position 3 is only asked for when getCount is 4, that is when errorsPage exists.
        CharSequence title = super.getPageTitle(index);
        switch (index) {
            case 0: title = firstTab.getTitle(); break;
            case 1: title = secondTab.getTitle(); break;
            case 2: title = infoPage.getTitle(); break;
            case 3: title = errorsPage.getTitle(); break;
        }
        return title;
    }

    public void onStop() {
        if (firstTab != null) {
            firstTab.onStop();
            TabContent tab = firstTab.getContent();
            if (tab != null) tab.stop();
        }
        if (secondTab != null) {
            secondTab.onStop();
            TabContent tab = secondTab.getContent();
            if (tab != null) tab.stop();
        }
        // The info page is reloaded and then cleared, and errorsPage.reattach rebuilds its adapter
        // against the remembered fragment.
        if (infoPage != null) {
            infoPage.reload();
            infoPage.clear();
        }
        if (errorsPage != null)errorsPage.reattach();
    }

    /**
     * The index is the page position. For the errors page, refresh refreshes its adapter.
     * Out-of-range indices are ignored.
     */
    public void refreshTab(int index) {
        switch (index) {
            case 0: if (firstTab != null) firstTab.refresh();
            break;
            case 1: if (secondTab != null) secondTab.refresh();
            break;
            case 2: if (infoPage != null) infoPage.refresh();
            break;
            case 3: if (errorsPage != null) errorsPage.refresh();
            break;
        }
    }

    /**
     * The request code doubles as the tab index: 0 or 1 forward the permissions to that tab, and
     * other codes are dropped.
     */
    public void onRequestPermissions(int requestCode, String[] permissions) {
        switch (requestCode) {
            case 0: firstTab.onRequestPermissions(permissions); break;
            case 1: secondTab.onRequestPermissions(permissions); break;
        }
    }

}

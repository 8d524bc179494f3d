/*
 * Builds the errors page view and ties it to an ErrorsFragment. The constructor inflates the
 * layout, looks up the tree and swipe container, hides one linear layout and turns
 * swipe-to-refresh off. attach then creates and loads an ErrorsAdapter, shows it in the tree and
 * hands the same adapter to the fragment. The fragment is remembered so reattach can repeat this,
 * and refresh does nothing until attach has run.
 */
package ru.solranor.apktool.fragment.errors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.ErrorsFragment;
import ru.solranor.apktool.view.TreeView;

public class ErrorsPage {
    private final Context context;
    private final CharSequence title;
    private final View view;
    private TreeView<ErrorsItem> tree;
    private ErrorsFragment fragment;
    private SwipeRefreshLayout swipeRefresh;
    private ErrorsAdapter adapter;

    public ErrorsPage(Context context) {
        this.context = context;
        this.view = LayoutInflater.from(this.context).inflate(R.layout.errors, null);
        this.title = context.getText(R.string.errors);
        this.tree = this.view.findViewById(R.id.errors);
        this.swipeRefresh = this.view.findViewById(R.id.swipe_container);
        ((LinearLayout) this.view.findViewById(R.id.errorsLinearLayout1)).setVisibility(View.GONE);
        this.swipeRefresh.setEnabled(false);
    }

    public void attach(ErrorsFragment fragment) {
        this.fragment = fragment;
        this.adapter = new ErrorsAdapter();
        this.adapter.load();
        this.tree.setAdapter(adapter);
        this.fragment.setErrorsAdapter(this.adapter);
    }

    public CharSequence getTitle() {
        return title;
    }

    public View getView() {
        return view;
    }

    /**
     * Builds a fresh adapter each time it runs, and does nothing before the first attach.
     */
    protected void reattach() {
        if (this.fragment != null) this.attach(fragment);
    }

    public void refresh() {
        if (this.adapter != null) this.adapter.refresh();
    }

}

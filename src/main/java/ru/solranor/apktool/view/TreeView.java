package ru.solranor.apktool.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list of tree nodes of type T, each drawn indented by its level by the adapter.
 */
public class TreeView<T> extends ListView {

    public TreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

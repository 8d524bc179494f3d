/*
 * Contract for an entry in a tab's list. It binds its name, icon and kind into row views, reacts
 * to clicks and long clicks through a FileSelection, and can be opened, attached, refreshed, reset
 * and sorted.
 */
package ru.solranor.apktool.fragment.errors;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.solranor.apktool.fragment.ErrorsFragment;

public interface ListItem extends Comparable {
    String getName();
    void bind(View view, ImageView icon, TextView name, TextView kind, FileSelection fileSelection);
    boolean open(ErrorsFragment fragment);
    boolean onClick(View v, FileSelection fileSelection);
    boolean onLongClick(View v, FileSelection fileSelection);
    boolean isSelected();
    int getKind();
    void refresh();
    void reset();
    void attach(TabContent content);
}

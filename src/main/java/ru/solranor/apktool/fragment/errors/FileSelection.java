package ru.solranor.apktool.fragment.errors;

import java.io.File;
import java.util.List;

import ru.solranor.apktool.fragment.ErrorsFragment;

/**
 * Selection state keyed by entry name, shared by list items. The can* queries let callers decide
 * which copy, move, delete and rename actions to offer for the current selection.
 */
public interface FileSelection {
    void setSelectionMode(boolean b);
    ErrorsFragment getFragment();
    void addFiles(File... files);
    void addNames(String... names);
    void setNames(List<String> names);
    void setFile(File file);
    boolean isSelected(String name);
    boolean toggle(String name);
    List<String> getNames();
    boolean isSelectionMode();
    void select(String name);
    void deselect(String name);
    void open(String name);
    void remove(String name);
    void clear();
    boolean hasSelection();
    boolean isSingleSelection();
    boolean isEmpty();
    boolean canCopy();
    boolean canMove();
    boolean canDelete();
    boolean canRename();
    boolean contains(String name);
    File getFile();
    File[] getFiles();
    /** Lists the folder in the tab. */
    void openDirectory(File dir);
    /** Lists the tab's folder again. */
    void refresh();
    /** Selects the produced files (paths) that stand in the tab's folder. */
    void selectFiles(List<String> paths);
}

/*
 * The launcher keeps a static handle to its live instance, so other code can reach its files
 * fragment, open files and refresh the lists. On creation it reuses a files fragment restored into
 * main_container or adds one, then may start a silent update check. Opening a file lazily adds one
 * hidden EditorFragment and swaps it in for the files on the back stack. The paused and closing
 * flags tell callers whether the screen is in the foreground or finishing.
 */
package ru.solranor.apktool;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.ErrorsFragment;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.fragment.editor.EditorFragment;
import ru.solranor.apktool.fragment.editor.EditorTab;
import ru.solranor.apktool.util.FileHistory;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.updates.ChangelogTask;
import ru.solranor.apktool.util.updates.UpdateChecker;

/**
 * The launcher: hosts the file manager (ErrorsFragment) with its two file tabs.
 */
public class MainActivity extends BaseActivity {
    /**
     * Cleared in onDestroy only while it still points to this screen, so an old screen destroyed
     * after a new one is created can't wipe the new handle.
     */
    private static MainActivity instance;
    private ErrorsFragment filesFragment;
    private boolean paused;
    private boolean closing;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void initActivity(Bundle savedInstanceState) {
        instance = this;
        setContentView(R.layout.main);
        filesFragment = (ErrorsFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        // After a configuration change the fragment manager restores the fragment itself, and
        // adding another would stack a second copy.
        if (filesFragment == null) {
            filesFragment = new ErrorsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, filesFragment).commitNow();
        }
        // The silent update check, once "update_freq" days have passed since the last answer
        if (System.currentTimeMillis() - Settings.getLong(this, "update_last_time", 0) >= Settings.getInt(this, "update_freq", 1) * 86400000L)
            new UpdateChecker(this, AppUtils.getBuild(this), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.recent_files) {
            new FileHistory(this, filesFragment.getSelection()).showDialog();
        } else if (id == R.id.settings) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.check_update) {
            new UpdateChecker(this, AppUtils.getBuild(this), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (id == R.id.changelog) {
            new ChangelogTask(this, AppUtils.getBuild(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public ErrorsFragment getFilesFragment() {
        return filesFragment;
    }

    /**
     * Opens the file's folder in the current tab and selects it; null just reloads the list.
     */
    public void showFile(File file) {
        if (file == null) refreshFileList();
        else filesFragment.showFile(file);
    }

    /**
     * Opens the file in a code editor tab, shown over the file tabs (Back goes back to them).
     */
    public EditorTab openEditor(File file) {
        FragmentManager manager = getSupportFragmentManager();
        // One EditorFragment serves all files; each file becomes a tab in it.
        EditorFragment editor = (EditorFragment) manager.findFragmentById(R.id.editor_container);
        if (editor == null) {
            editor = new EditorFragment();
            // Added hidden so the file tabs stay on screen until the swap below; commitNow makes
            // it findable at once.
            manager.beginTransaction().add(R.id.editor_container, editor).hide(editor).commitNow();
        }
        // The swap goes on the back stack only when the editor isn't already showing, so opening a
        // second file adds no entry that Back would have to undo.
        if (editor.isHidden()) {
            manager.beginTransaction().hide(filesFragment).show(editor).addToBackStack(null).commit();
            // Applies the queued swap before the file is opened in the editor.
            manager.executePendingTransactions();
        }
        return editor.open(Uri.fromFile(file));
    }

    public void refreshFileList() {
        filesFragment.update();
    }

    public void onFileSaved() {
        refreshFileList();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isClosing() {
        return closing;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        // paused turns true before super.onPause and false only after super.onResume, so isPaused
        // reads true through the whole transition.
        paused = true;
        super.onPause();
    }

    @Override
    public void finish() {
        closing = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}

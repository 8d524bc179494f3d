/*
 * Robolectric test of the output-folder picker on the compiler settings page. It seeds a temporary
 * tree, opens that page straight away, and taps the output_directory row so the picker dialog
 * appears. It then enters a folder with a click and picks a subfolder with a long click. The pick
 * must reach Settings.outputDir and the stored preference of the same key, and it must close the
 * dialog. The row helper is also used by SettingActivityTest to reach picker rows.
 */
package ru.solranor.apktool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.PreferenceCompilerFragment;
import ru.solranor.apktool.util.FilePickerView;
import ru.solranor.apktool.util.Settings;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void outputFolderIsPickedByWalkingIntoAFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = tmp.getRoot();
        // The subfolder b is what gets picked later; file.txt sits beside it, so folder a lists
        // more than one row.
        new File(root, "a/b").mkdirs();
        new File(root, "a/file.txt").createNewFile();
        // The picker opens at the path stored under picker_path_output, so its first listing is
        // the temporary root, which holds folder a.
        Settings.putString(app, "picker_path_output", root.getPath());
        // EXTRA_SHOW_FRAGMENT together with EXTRA_NO_HEADERS opens the compiler page directly
        // instead of the header list.
        Intent intent = new Intent(app, SettingActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceCompilerFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager().getFragments().get(0)).getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        // Rows are matched by preference key rather than position, so reordering the page keeps
        // the test valid; onItemClick is the path a real tap on the row takes.
        for (int i = 0; i < rows.getCount(); i++) {
            if ("output_directory".equals(((android.preference.Preference) rows.getItem(i)).getKey())) screen.onItemClick(null, null, i, 0);
        }
        // The dialog is shown through the main looper, so it exists only after idling.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        FilePickerView picker = MainScreenTest.find(dialog.getWindow().getDecorView(), FilePickerView.class);

        // A plain click enters the folder, and the idle lets the new listing settle before the
        // path is compared.
        row(picker, "a").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(new File(root, "a").getPath(), picker.getPath());
        // A long click picks the folder on that row without entering it.
        row(picker, "b").performLongClick();

        assertEquals(new File(root, "a/b").getPath(), Settings.outputDir);
        assertEquals(Settings.outputDir, Settings.getString(app, "output_directory", null));
        assertFalse(dialog.isShowing());
    }

    /** The picker's row that shows the name. */
    static View row(FilePickerView picker, String name) {
        // Measuring and laying out at a fixed 480 by 800 gives the picker its child rows; without
        // it getChildCount may stay zero and no row is found.
        picker.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 480, 800);
        for (int i = 0; i < picker.getChildCount(); i++) {
            View row = picker.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
        }
        // Naming the missing row makes the failure readable in the report.
        throw new AssertionError("no row " + name);
    }
}

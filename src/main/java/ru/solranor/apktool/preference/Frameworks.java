/*
 * Lets the user delete framework files kept in a "framework" folder under the app's private files
 * directory, either one by one or all at once. onClick lists the folder and opens a dialog with
 * one checkbox per file. A show listener keeps the delete button disabled until at least one item
 * is checked. The delete-selected handler reads the checked rows back from the dialog's list. The
 * reset handler removes the whole folder and calls Settings.reset.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import core.util.DirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

/**
 * Preference for managing installed framework files
 */
public class Frameworks extends CustomPreference {

    /**
     * Set on each click and used by the inner listeners to show toasts.
     */
    private Context context;

    public Frameworks(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        context = getContext();
        final File frame = new File(context.getFilesDir(), "framework");
        if (!frame.isDirectory()) {
            Toaster.showToast(context, R.string.not_found);
            return;
        }
        // File.list returns null if the directory cannot be read, so the null case is handled
        // together with the empty one below.
        String[] frameworks = frame.list();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.man_frame);
        dialog.setPositiveButton(R.string.close_cur, null);
        // Delete-all is offered even when the folder is empty or unreadable, and it acts on the
        // folder itself rather than the listed names.
        dialog.setNeutralButton(R.string.search_reset, new DeleteAllListener(frame));
        if (frameworks == null || frameworks.length == 0) {
            dialog.setMessage(R.string.not_found);
        } else {
            // No initial checks and no listener are passed. Checked state is kept by the ListView
            // and read back when delete is pressed.
            dialog.setMultiChoiceItems(frameworks, null, null);
            dialog.setNegativeButton(R.string.delete, new DeleteSelectedListener(frameworks, frame));
        }
        AlertDialog alert = dialog.create();
        // The show listener is needed because dialog buttons only exist once the dialog has been
        // created.
        alert.setOnShowListener(new ButtonStateListener(frameworks, alert));
        alert.show();
    }

    class DeleteAllListener implements DialogInterface.OnClickListener {

        private final File frame;

        DeleteAllListener(File frame) {
            this.frame = frame;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Deletes the folder and its contents, then resets settings.
            DirUtils.deleteRecursive(frame);
            Settings.reset();
            Toaster.showToast(context, R.string.complete);
            dialog.dismiss();
        }

    }

    class DeleteSelectedListener implements DialogInterface.OnClickListener {

        private final File frame;

        private final String[] frameworks;

        DeleteSelectedListener(String[] frameworks, File frame) {
            this.frameworks = frameworks;
            this.frame = frame;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            List<File> selected = new ArrayList<File>();
            ListView lv = ((AlertDialog) dialog).getListView();
            // Maps each checked row back to a file name by comparing it with the row's item text,
            // for example a checked row "1.apk" selects frame/1.apk.
            for (int i = 0; i < lv.getCount(); i ++) {
                if (lv.isItemChecked(i)) {
                    for (int k = 0; k < frameworks.length; k ++) {
                        if (frameworks[k].equals(lv.getItemAtPosition(i))) {
                            selected.add(new File(frame, frameworks[k]));
                        }
                    }
                }
            }
            if (!selected.isEmpty()) {
                // The result of each delete is not checked. The toast appears whenever something
                // was selected.
                for (File file: selected) file.delete();
                Toaster.showToast(context, R.string.complete);
                dialog.dismiss();
            } else dialog.dismiss();
        }

    }

    class ButtonStateListener implements DialogInterface.OnShowListener {

        private final String[] frameworks;

        private final AlertDialog dialog;

        ButtonStateListener(String[] frameworks, AlertDialog dialog) {
            this.frameworks = frameworks;
            this.dialog = dialog;
        }

        @Override
        public void onShow(DialogInterface p1) {
            // With no files there is no negative button, so there is nothing to enable or track.
            if (frameworks != null && frameworks.length != 0) {
                // The delete button stays disabled until at least one item is checked
                final Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setEnabled(false);
                ListView lv = dialog.getListView();
                lv.setOnItemClickListener(new ItemClickListener(lv, button));
            }
        }

        class ItemClickListener implements AdapterView.OnItemClickListener {

            private final ListView list;

            private final Button button;

            ItemClickListener(ListView list, Button button) {
                this.list = list;
                this.button = button;
            }

            @Override
            public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4) {
                // Rescans every row on each tap, so unchecking the last checked item disables the
                // button again.
                for (int i = 0; i < list.getCount(); i ++) {
                    if (list.isItemChecked(i)) {
                        button.setEnabled(true);
                        return;
                    }
                }
                button.setEnabled(false);
            }

        }

    }

}

/*
 * Lets the user edit the APK name template stored under apk_name_tpl, through a dialog opened by a
 * click on the preference. The dialog holds a text field preset to the stored value, a button that
 * opens a popup menu of Toaster.templateTags to insert into the field, and a history button backed
 * by InputHistory for the apk_name list. Save stores the text and adds it to the history, the
 * neutral button restores the default template, and Cancel leaves everything as is. Each nested
 * listener gets the views and objects it needs through its constructor.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.history.InputHistory;

public class EditTempPreference extends CustomPreference {

    public EditTempPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isTemplateEnabled() {
        return true;
    }

    protected void onClick() {
        if (!this.isTemplateEnabled()) return;
        Context context = this.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Reads the stored template, or the default when none is saved. The same default is the
        // hint and the value ResetTemplateClick writes.
        String value = Settings.getString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
        View view = inflater.inflate(R.layout.aname_tpl, null);
        EditText input = view.findViewById(R.id.anametplEditText1);
        input.setText(value);
        input.setHint("{LABEL}_v{VERSION}({CODE})");
        InputHistory history = new InputHistory(context, "apk_name");
        ImageView open = view.findViewById(R.id.anametplImageView1);
        open.setClickable(true);
        // The icon variant is picked against the theme: ic_collapse on a dark theme,
        // ic_collapse_dark on a light one.
        if (Settings.darkTheme) {
            open.setImageResource(R.drawable.ic_collapse);
        } else {
            open.setImageResource(R.drawable.ic_collapse_dark);
        }
        // An empty history hides the button, and ClearHistoryTask hides it the same way after
        // clearing.
        if (history.getItems().isEmpty())open.setVisibility(View.GONE);
        open.setOnClickListener(new HistoryClick(history, open, input));
        open.setOnLongClickListener(new HistoryClearListener(history, open, context));
        Button button = view.findViewById(R.id.anametplButton1);
        button.setOnClickListener(new TemplateMenuClick(context, input));
        AlertDialog dialog = new AlertDialog.Builder(context).setView(view).setTitle(R.string.apk_template).setPositiveButton(R.string.save, new SaveClick(input, context, history)).setNeutralButton(R.string.search_reset, new ResetTemplateClick(context)).setNegativeButton(R.string.cancel, null).create();
        // Asks for the soft keyboard to be shown with the dialog, and ShowFocusListener then
        // focuses the field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new ShowFocusListener(input));
        dialog.show();
    }

    class ShowFocusListener implements DialogInterface.OnShowListener {
        private final EditText input;

        public void onShow(DialogInterface dialog) {
            // Selecting all the text lets typing replace the whole template at once.
            input.requestFocus();
            input.selectAll();
        }

        ShowFocusListener(EditText input) {
            this.input = input;
        }
    }


    class ResetTemplateClick implements DialogInterface.OnClickListener {
        private final Context context;

        public void onClick(DialogInterface dialog, int which) {
            // Only the stored template changes; the history is left untouched, and the dialog is
            // closed.
            Settings.putString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
            dialog.dismiss();
        }

        ResetTemplateClick(Context context) {
            this.context = context;
        }
    }

    class SaveClick implements DialogInterface.OnClickListener {
        private final EditText input;
        private final Context context;
        private final InputHistory history;

        public void onClick(DialogInterface dialog, int which) {
            // The text is stored as typed, with no check, so an empty field stores an empty
            // template and is also passed to history.add.
            String text = input.getText().toString();
            Settings.putString(context, "apk_name_tpl", text);
            history.add(text);
            dialog.dismiss();
        }

        SaveClick(EditText input, Context context, InputHistory history) {
            this.input = input;
            this.context = context;
            this.history = history;
        }
    }

    class TemplateMenuClick implements View.OnClickListener {
        private final Context context;
        private final EditText input;

        public void onClick(View view) {
            PopupMenu popupMenu = new PopupMenu(this.context, view);
            // A stored menu_position of "0" anchors the menu to the left; any other value,
            // including the default "1", anchors it to the right.
            String selected = Settings.getString(this.context, "menu_position", "1");
            int gravity = selected.equals("0") ? Gravity.LEFT : Gravity.RIGHT;
            popupMenu.setGravity(gravity);
            for (int i = 0; i < Toaster.templateTags.length; i++) {
                // Item ids run from 1100 upward, for example 1100, 1101 and 1102 for three tags.
                // The picker does not use them and reads the item title instead.
                popupMenu.getMenu().add(0, 1100 + i, 0, Toaster.templateTags[i]).setOnMenuItemClickListener(new MenuItemPick(this.input));
            }
            popupMenu.show();
        }

        TemplateMenuClick(Context context, EditText input) {
            this.context = context;
            this.input = input;
        }

        class MenuItemPick implements MenuItem.OnMenuItemClickListener {
            private final EditText input;

            public boolean onMenuItemClick(MenuItem item) {
                // The title is the tag text itself, handed to Toaster.insertText together with the
                // field.
                String text = item.getTitle().toString();
                Toaster.insertText(this.input, text);
                return true;
            }

            MenuItemPick(EditText input) {
                this.input = input;
            }
        }
    }

    class HistoryClearListener implements View.OnLongClickListener {
        private final InputHistory history;
        private final ImageView open;
        private final Context context;

        public boolean onLongClick(View view) {
            // Clearing runs only when the confirmation's positive button is pressed. Returning
            // true keeps the long press from also counting as a click.
            ClearHistoryTask task = new ClearHistoryTask(history, open);
            new DialogHelper(context).setMessage(R.string.clear_history).setPositiveButton(R.string.yes, task).setNegativeButton(R.string.cancel).show();
            return true;
        }
        
        HistoryClearListener(InputHistory history, ImageView open, Context context) {
            this.history = history;
            this.open = open;
            this.context = context;
        }
        class ClearHistoryTask implements Runnable {
            private final InputHistory history;
            private final ImageView open;

            public void run() {
                history.clear();
                open.setVisibility(View.GONE);
            }

            ClearHistoryTask(InputHistory history, ImageView open) {
                this.history = history;
                this.open = open;
            }
        }

    }

    class HistoryClick implements View.OnClickListener {
        private final InputHistory history;
        private final ImageView open;
        private final EditText input;

        public void onClick(View view) {
            // The popup is anchored on the history button and given the field to work with.
            history.showPopup(open, input);
        }

        HistoryClick(InputHistory history, ImageView open, EditText input) {
            this.history = history;
            this.open = open;
            this.input = input;
        }
    }
    
}

/*
 * Shows a text-editing dialog for a handful of preference keys and writes the edited text back to
 * shared preferences. When the preference is clicked, configureForKey fills the instance fields
 * with the hint, default value and line layout for the current key, and onClick builds the dialog
 * from them. SaveListener reads the same fields when saving. The quick panel symbol list is stored
 * as a JSON array string but edited as one symbol per line. The other keys are stored as plain
 * text.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.BufferSizes;

public class EditTextPreference extends CustomPreference {

    /**
     * The fields below are rewritten by configureForKey on every click and read later by onClick
     * and SaveListener, so they always reflect the key last configured.
     */
    private boolean singleLine = true;

    /**
     * True stores the text as typed, false stores it as a JSON array with one entry per line.
     */
    private boolean plainText = false;

    /**
     * Fallback for plain-text keys when nothing is stored. It stays null for the symbol key, which
     * uses symbols instead.
     */
    private String defaultValue;

    private int lineCount = 1;

    private int hintResId = 0;

    /**
     * Built only for the symbol key; it is the fallback and reset value for the JSON-stored list.
     */
    private JSONArray symbols;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Sets up the editor options for the current key; returns false for keys this preference does not handle.
    private boolean configureForKey() {
        String key = getKey();
        // The symbol key gets a fresh JSON array of the default symbols on each call, shown in a
        // seven-line multi-line editor.
        if (key.equals("quick_panel_symbols")) {
            plainText = false;
            hintResId = R.string.quick_panel_sym;
            symbols = new JSONArray();
            for (int i = 0; i < BufferSizes.defaultSymbols.length; i++) {
                String arrsymbol = BufferSizes.defaultSymbols[i];
                symbols.put(arrsymbol);
            }
            singleLine = false;
            lineCount = 7;
            return true;
        } else if (key.equals("v1_cert_name")) {
            plainText = true;
            hintResId = R.string.v1_cert_name;
            defaultValue = "CERT";
            singleLine = true;
            lineCount = 1;
            return true;
        } else if (key.equals("created_cert_name")) {
            plainText = true;
            hintResId = R.string.created_cert_name;
            defaultValue = "Apktool M";
            singleLine = true;
            lineCount = 1;
            return true;
        } else if (key.equals("suffix_apk")) {
            plainText = true;
            hintResId = R.string.suffix;
            defaultValue = "_src";
            singleLine = true;
            lineCount = 1;
            return true;
        }
        // Unknown keys leave the fields untouched, and onClick then opens no dialog.
        return false;
    }

    @Override
    protected void onClick() {
        // Configuration must run first, because every field used below depends on the key.
        if (configureForKey()) {
            Context context = getContext();
            final String key = getKey();
            LayoutInflater li = LayoutInflater.from(context);
            View view = li.inflate(R.layout.mdialog, null);
            TextView textview = view.findViewById(R.id.mdialogTextView1);
            final EditText editText = view.findViewById(R.id.mdialogEditText1);
            editText.setSingleLine(singleLine);
            editText.setMinLines(lineCount);
            editText.setMaxLines(lineCount);
            editText.setHint(hintResId);
            // Only the v1 certificate name shows the info text. For the other keys the text view
            // is hidden.
            if (key.equals("v1_cert_name")) {
                textview.setText(R.string.v1_cert_name_info);
            } else textview.setVisibility(View.GONE);
            if (plainText) {
                editText.setText(getSharedPreferences().getString(key, defaultValue));
            } else {
                // A missing value falls back to the default array. A stored empty string is
                // replaced with the defaults and committed right away, so the list is never empty
                // in storage.
                String st = getSharedPreferences().getString(key, symbols.toString());
                if (st.equals("")) {
                    SharedPreferences.Editor editor = getSharedPreferences().edit();
                    editor.putString(key, symbols.toString());
                    editor.commit();
                    st = symbols.toString();
                }
                try {
                    // Converts the JSON array to one entry per line, for example ["a","b"] becomes
                    // "a\nb".
                    JSONArray arr = new JSONArray(st);
                    st = "";
                    for (int i = 0; i < arr.length(); i++) {
                        if (i > 0) st += "\n";
                        st += arr.get(i);
                    }
                    editText.setText(st);
                } catch (Exception e) {
                    // Stored text that is not a valid JSON array gives an empty editor instead of
                    // a crash.
                    editText.setText("");
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(view);
            builder.setTitle(hintResId);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.save, new SaveListener(editText, key));
            // Reset removes the key rather than writing a value, so the next open falls back to
            // the defaults.
            builder.setNeutralButton(R.string.search_reset, new ResetListener(key));
            AlertDialog dialog = builder.create();
            // Resizing keeps the multi-line editor visible above the soft keyboard.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.setOnShowListener(new FocusListener(editText));
            dialog.show();
        }
    }

    /**
     * Saves the editor text under the key given at dialog creation, using the plainText mode set
     * when the dialog was built.
     */
    class SaveListener implements DialogInterface.OnClickListener {

        private final EditText input;

        private final String key;

        SaveListener(EditText input, String key) {
            this.input = input;
            this.key = key;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String st = input.getText().toString();
            // Each line becomes one array entry. String.split drops trailing empty strings, so
            // "a\nb\n" is saved as ["a","b"].
            if (!plainText) {
                JSONArray arr = new JSONArray();
                String[] x = st.split("\n");
                for (int i = 0; i < x.length; i++) {
                    arr.put(x[i]);
                }
                st = arr.toString();
            } else if (key.equals("v1_cert_name")) st = st.toUpperCase().replaceAll("[^A-Z0-9-_]", "_");
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(key, st);
            editor.commit();
        }

    }

    /**
     * Deletes the stored value, so later reads return the per-key default.
     */
    class ResetListener implements DialogInterface.OnClickListener {

        private final String key;

        ResetListener(String key) {
            this.key = key;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.remove(key);
            editor.commit();
        }

    }

    /**
     * Once the dialog is shown, moves focus to the editor and puts the cursor after the existing
     * text.
     */
    class FocusListener implements DialogInterface.OnShowListener {

        private final EditText input;

        FocusListener(EditText input) {
            this.input = input;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            input.requestFocus();
            input.setSelection(input.getText().length());
        }

    }

}

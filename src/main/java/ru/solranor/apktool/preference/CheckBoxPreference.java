/*
 * Switch preference whose row text is enlarged and may wrap, and which also reacts to a long press
 * for three keys. onCreateView puts a forwarder on the parent ListView that passes a long press to
 * the adapter item at that position if it implements View.OnLongClickListener, which this class
 * does. onLongClick then opens a dialog chosen by the key, and the dialog's listeners write each
 * choice to Settings as soon as it is tapped.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

public class CheckBoxPreference extends SwitchPreference implements View.OnLongClickListener {
    /**
     * Only these preference keys open a dialog on long press, and showDialog must handle each of
     * them.
     */
    private final String[] keys = new String[]{"perm_description", "copyOriginalFiles", "floating_button"};
    private Context context;

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

	public CheckBoxPreference(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Title and summary get medium and small text appearances, unlimited lines, and sizes in sp
     * taken from Settings.
     */
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        if (title != null) {
            Toaster.setTextAppearance(context, title, android.R.style.TextAppearance_Medium);
            title.setSingleLine(false);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.textSize);
        }
        TextView summary = view.findViewById(android.R.id.summary);
        if (summary != null) {
            Toaster.setTextAppearance(context, summary, android.R.style.TextAppearance_Small);
            summary.setSingleLine(false);
            summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.summarySize());
        }
    }

    protected View onCreateView(ViewGroup parent) {
        ((ListView) parent).setOnItemLongClickListener(new ItemLongClickForwarder());
        return super.onCreateView(parent);
    }

    /**
     * Returns false for any other key, so the long press is not consumed.
     */
    public boolean onLongClick(View view) {
        String key = getKey();
        for (int i = 0; i < keys.length; i++) {
            String k =  keys[i];
            if (k.equals(key)) {
                return showDialog(k);
            }
        }
        return false;
    }
    
    private boolean showDialog(String key) {
        if (key.equals("perm_description")) {
            // Index 0 is the short form. A stored true preselects 0, otherwise 1; for example,
            // false preselects the long item.
            boolean checked = Settings.getBoolean(context, "short_perm_description", false);
            new AlertDialog.Builder(context).setTitle(R.string.description_type).setSingleChoiceItems(
                new String[]{context.getString(R.string.mshort), context.getString(R.string.mlong)}, checked ? 0 : 1, new PermDescriptionClick()
            ).setPositiveButton(R.string.close_cur, null).create().show();
        } else if (key.equals("copyOriginalFiles")) {
            // Both options default to checked. The array order, signature then manifest, matches
            // the indices CopyOriginalClick switches on.
            boolean[] checked = new boolean[]{Settings.getBoolean(context, "copy_original_sign", true), Settings.getBoolean(context, "copy_original_mf", true)};
            new AlertDialog.Builder(context).setTitle(R.string.copyOriginalFiles).setMultiChoiceItems(new String[]{context.getString(R.string.signature), "AndroidManifest.xml"}, checked, new CopyOriginalClick()).setPositiveButton(R.string.close_cur, null).create().show();
        } else if (key.equals("floating_button")) {
            new AlertDialog.Builder(context).setTitle(R.string.floating_button).setMessage(R.string.reset_fab).setPositiveButton(R.string.yes, new FloatingButtonClick()).setNegativeButton(R.string.no, null).create().show();
        }
        return true;
    }

    class ItemLongClickForwarder implements AdapterView.OnItemLongClickListener {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ListAdapter adapter = ((ListView) parent).getAdapter();
            Object item = adapter.getItem(position);
            // Items that do not take long clicks, or null, leave the event unhandled.
            if (item == null || !(item instanceof View.OnLongClickListener)) return false;
            return ((View.OnLongClickListener) item).onLongClick(view);
        }
    }

    class FloatingButtonClick implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Drops the stored position key and raises the shared Settings.fabPositionReset flag
            // before confirming with a toast.
            Settings.remove(context, "floating_button_position");
            Settings.fabPositionReset = true;
            Toaster.showToast(context, R.string.success);
            dialog.cancel();
        }
    }

    class PermDescriptionClick implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Stores true only for the first item, the short one.
            Settings.putBoolean(context, "short_perm_description", which == 0);
        }
    }

    class CopyOriginalClick implements DialogInterface.OnMultiChoiceClickListener {
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            switch (which) {
                case 0: Settings.putBoolean(context, "copy_original_sign", isChecked); break;
                case 1: Settings.putBoolean(context, "copy_original_mf", isChecked); break;
            }
        }
    }
}

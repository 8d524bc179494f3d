/*
 * Switch preference whose row has two tap targets, split by a thin vertical divider. Tapping the
 * body of the row opens a dialog for the perm_description or copyOriginalFiles key and does
 * nothing for others. Tapping the switch, or the frame around it, flips the switch and writes the
 * new value straight to shared preferences. onBindView sets this up on each bind: it styles the
 * text, finds the switch, syncs it from storage, inserts the divider once and installs the click
 * listeners.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

public class DualPreference extends SwitchPreference {
    /**
     * Fixed id used to tell whether the divider is already in a row view, so rebinding a reused
     * view does not add a second one.
     */
    private final int dividerId = 777;
    private Context context;
    
    public DualPreference(Context context) {
        super(context);
        this.context = context;
    }

    public DualPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public DualPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Searches depth-first in child order and returns the first Switch met, or null when none is
     * under current.
     */
    private Switch findSwitch(View current) {
        Switch found;
        if (current instanceof Switch) {
            found = (Switch) current;
        } else if (current instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) current;
            for (int i = 0; i < group.getChildCount(); i++) {
                View view = group.getChildAt(i);
                if (view instanceof ViewGroup && (found = findSwitch(view)) != null) {
                     return found;
                }
                if (view instanceof Switch) {
                    return (Switch) view;
                }
            }
            found = null;
        } else found = null;
        return found;
    }

    /**
     * Adding at the frame's index shifts the frame one place on, so the divider sits just before
     * it. Skipped once a view with dividerId exists.
     */
    private void insertDivider(View view, View preferenceFrame) {
        if (view.findViewById(dividerId) == null && view instanceof ViewGroup) { // divider not added yet
            ViewGroup rootLayout = (ViewGroup) view;
            // If the frame is not a direct child, the index is -1, and addView with -1 appends the
            // divider at the end instead.
            int switchViewIndex = rootLayout.indexOfChild(preferenceFrame);
            rootLayout.addView(createDivider(), switchViewIndex);
        }
    }

   private View createDivider() {
        // The divider is 1dp wide and as tall as the row, with 5dp side margins and 10dp top and
        // bottom margins.
        int px5 = AppUtils.dpToPx(context, 5);
        int px1 = AppUtils.dpToPx(context, 1);
        ViewGroup.MarginLayoutParams dividerParams =
                new ViewGroup.MarginLayoutParams(px1, ViewGroup.LayoutParams.MATCH_PARENT);
        dividerParams.setMargins(px5, px5 * 2, px5, px5 * 2);
        TypedValue attrValue = new TypedValue();
        // The theme's dividerVertical attribute gives the drawable, so the line follows the
        // current theme.
        context.getTheme().resolveAttribute(android.R.attr.dividerVertical, attrValue, true);
        View dividerView = new View(context);
        dividerView.setId(dividerId);
        dividerView.setBackgroundResource(attrValue.resourceId);
        dividerView.setLayoutParams(dividerParams);
        return dividerView;
    }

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
        // Resolves the theme's selectableItemBackground once. The same resource is set on the
        // switch frame and on the row, so both show touch feedback.
        TypedArray attrs = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        int backResource = attrs.getResourceId(0, 0);
        attrs.recycle();
        Switch switchView = findSwitch(view);
        if (switchView != null) {
            switchView.setOnClickListener(new SwitchClick());
            // The shown state comes from shared preferences under the key, default false, which is
            // the same store SwitchClick writes to.
            switchView.setChecked(getSharedPreferences().getBoolean(getKey(), false));
            switchView.setFocusable(true);
            switchView.setEnabled(true);
            // widget_frame is the standard container holding the switch; without it, no divider or
            // frame listener is added.
            View preferenceFrame = view.findViewById(android.R.id.widget_frame);
            if (preferenceFrame != null) {
                insertDivider(view, preferenceFrame);
                preferenceFrame.setBackgroundResource(backResource);
                // Taps on the frame are forwarded as a click on the switch, which toggles it and
                // runs SwitchClick.
                preferenceFrame.setOnClickListener(new SwitchFrameClick(switchView));
            }
        }
        view.setBackgroundResource(backResource);
        // A row tap shows the dialog for the key; keys without a dialog do nothing.
        view.setOnClickListener(new RowClick());
    }

    /**
     * Shows the same dialogs as CheckBoxPreference for these two keys, and each choice is written
     * to Settings as soon as it is tapped.
     */
    private void showDialog(String key) {
        if (key.equals("perm_description")) {
            boolean checked = Settings.getBoolean(context, "short_perm_description", false);
            new AlertDialog.Builder(context).setTitle(R.string.description_type).setSingleChoiceItems(
                new String[]{context.getString(R.string.mshort), context.getString(R.string.mlong)}, checked ? 0 : 1, new PermDescriptionClick()
            ).setPositiveButton(R.string.close_cur, null).create().show();
        } else if (key.equals("copyOriginalFiles")) {
            boolean[] checked = new boolean[]{Settings.getBoolean(context, "copy_original_sign", true), Settings.getBoolean(context, "copy_original_mf", true)};
            new AlertDialog.Builder(context).setTitle(R.string.copyOriginalFiles).setMultiChoiceItems(new String[]{context.getString(R.string.signature), "AndroidManifest.xml"}, checked, new CopyOriginalClick()).setPositiveButton(R.string.close_cur, null).create().show();
        }
    }

    class RowClick implements View.OnClickListener {
        public void onClick(View setView) {
            showDialog(getKey());
        }
    }

    class SwitchFrameClick implements View.OnClickListener {
        private final Switch switchView;
        public void onClick(View view) {
            switchView.performClick();
        }
        SwitchFrameClick(Switch switchView) {
            this.switchView = switchView;
        }
    }

    class SwitchClick implements View.OnClickListener {
        public void onClick(View switchView) {
            // commit writes the value synchronously and returns once it is stored.
            getSharedPreferences().edit().putBoolean(getKey(), ((Switch) switchView).isChecked()).commit();
        }
    }

    class PermDescriptionClick implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Index 0, the short form, stores true; index 1 stores false.
            Settings.putBoolean(context, "short_perm_description", which == 0);
        }
    }

    class CopyOriginalClick implements DialogInterface.OnMultiChoiceClickListener {
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // Index 0 is the signature option and 1 the manifest, as ordered in the dialog's item
            // array.
            switch (which) {
                case 0: Settings.putBoolean(context, "copy_original_sign", isChecked); break;
                case 1: Settings.putBoolean(context, "copy_original_mf", isChecked); break;
            }
        }
    }
}

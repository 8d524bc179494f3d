/*
 * Plain preference whose bound row shows a medium, wrapping title and a small, wrapping summary,
 * sized in sp from Settings.textSize and Settings.summarySize(). Text appearance is applied before
 * the size, so the explicit size overrides the one from the style.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

public class CustomPreference extends Preference {

    public CustomPreference(Context context) {
        // Passes null attributes and a zero default style attribute, meaning no default style is
        // taken from the theme.
        this(context, null, 0);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        if (title != null) {
            // Uses the row view's context, as this class stores none.
            Toaster.setTextAppearance(view.getContext(), title, android.R.style.TextAppearance_Medium);
            title.setSingleLine(false);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.textSize);
        }
        TextView summary = view.findViewById(android.R.id.summary);
        if (summary != null) {
            Toaster.setTextAppearance(view.getContext(), summary, android.R.style.TextAppearance_Small);
            summary.setSingleLine(false);
            summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.summarySize());
        }
    }

}

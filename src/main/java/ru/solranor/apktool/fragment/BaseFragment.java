package ru.solranor.apktool.fragment;

import android.preference.PreferenceFragment;

/**
 * A page of the settings screen; SettingActivity shows its title while it is open.
 */
public abstract class BaseFragment extends PreferenceFragment {

    /** The page's title string, 0 for none. */
    public abstract int getTitleRes();
}

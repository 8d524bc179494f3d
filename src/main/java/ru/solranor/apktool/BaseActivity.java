/*
 * Every screen's setup starts here. Settings load first because the theme index is read from them,
 * and the theme is set before super.onCreate so the views are built with it.
 */
package ru.solranor.apktool;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.Settings;

/**
 * Base of the app's screens: loads the settings, applies the app theme they name, then hands the
 * saved state to the screen's own init hook.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Settings.load(this);
        int theme = AppUtils.getThemeIndex(this);
        // Any index but 1 or 2 gives AppThemeLight.
        setTheme(theme == 1 ? R.style.AppTheme : theme == 2 ? R.style.AppThemeBlack : R.style.AppThemeLight);
        super.onCreate(savedInstanceState);
        initActivity(savedInstanceState);
    }

    protected abstract void initActivity(Bundle savedInstanceState);
}

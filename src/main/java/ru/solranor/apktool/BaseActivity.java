package ru.solranor.apktool;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.solranor.apktool.util.Settings;

/**
 * Base of the app's screens: loads the settings, then hands the saved state to the screen's own
 * init hook.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Settings.load(this);
        super.onCreate(savedInstanceState);
        initActivity(savedInstanceState);
    }

    protected abstract void initActivity(Bundle savedInstanceState);
}

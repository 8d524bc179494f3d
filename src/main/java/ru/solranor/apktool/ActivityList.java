/*
 * Shows the component names the activity detector's notification passes in. Opened without them,
 * it starts the detector through ActivityDetectingService and shows an empty list. That fresh
 * start also asks for the notification permission from Android 13, and it offers the accessibility
 * settings until the not_remind button is pressed. The menu's one Reset item tells the service to
 * reset and empties the list on screen.
 */
package ru.solranor.apktool;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.service.ActivityDetectingService;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.Settings;

/**
 * The current-activity detector's history: the components its notification hands on in the extra
 * "activity_list". Opened without that extra, it starts the detector.
 */
public class ActivityList extends BaseActivity {
    /**
     * The adapter wraps this same list, so clearing it and notifying the adapter empties the
     * screen.
     */
    private ArrayList<String> history;
    private ArrayAdapter<String> adapter;

    @Override
    protected void initActivity(Bundle savedInstanceState) {
        history = getIntent().getStringArrayListExtra("activity_list");
        // Only the path without the extra starts the detector and shows the prompts; opening from
        // the notification does neither.
        if (history == null) {
            history = new ArrayList<String>();
            sendCommand("START");
            // From Android 13 the detector's notification shows only once the person allows it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
            // The flag is written only by the neutral button, so closing the dialog any other way
            // shows it again next time.
            if (!Settings.getBoolean(this, "accessibility_info", false)) {
                new DialogHelper(this).setMessage(R.string.accessibility_info)
                        .setPositiveButton(R.string.accessibility_settings, new Runnable() {
                            public void run() {
                                startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
                            }
                        })
                        .setNeutralButton(R.string.not_remind, new Runnable() {
                            public void run() {
                                Settings.putBoolean(ActivityList.this, "accessibility_info", true);
                            }
                        }).show();
            }
        }
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, history);
        list.setAdapter(adapter);
        setContentView(list);
    }

    private void sendCommand(String command) {
        // The command is appended to a fixed prefix, so START sends the action
        // ru.solranor.apktool.AccessibilityService.START.
        startService(new Intent(this, ActivityDetectingService.class).setAction("ru.solranor.apktool.AccessibilityService." + command));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.activity_reset);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 1 is the Reset item added in onCreateOptionsMenu.
        if (item.getItemId() != 1) return super.onOptionsItemSelected(item);
        sendCommand("RESET");
        history.clear();
        adapter.notifyDataSetChanged();
        return true;
    }
}

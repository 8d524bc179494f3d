package ru.solranor.apktool.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.fragment.errors.TabContent;
import ru.solranor.apktool.util.Settings;

/** The file jobs, each created as the main screen creates it on the first tab's selection. */
@RunWith(RobolectricTestRunner.class)
public class FileTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    private TabContent open(File dir, String... selected) {
        Settings.putString(RuntimeEnvironment.getApplication(), "tab_path_0", dir.getPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabContent tab = (TabContent) ((ListView) activity.findViewById(R.id.tab_list)).getAdapter();
        for (String name : selected) tab.select(name);
        return tab;
    }

    /** Idles the main looper until the task's result handler ran. */
    static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("task timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    @Test
    public void deleteRemovesSelectedTree() throws Exception {
        File root = tmp.getRoot();
        write(new File(root, "tree/a/b.txt"), "b");
        write(new File(root, "x.txt"), "x");
        write(new File(root, "keep.txt"), "k");
        TabContent tab = open(root, "tree", "x.txt");

        DeleteTask task = new DeleteTask(activity, tab);
        task.execute(tab.getFiles());
        finish(task);

        assertFalse(new File(root, "tree").exists());
        assertFalse(new File(root, "x.txt").exists());
        assertTrue(new File(root, "keep.txt").exists());
        assertEquals(1, tab.getCount());
    }
}

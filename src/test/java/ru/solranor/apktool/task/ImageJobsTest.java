package ru.solranor.apktool.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.TestUtil;
import ru.solranor.apktool.fragment.errors.TabContent;
import ru.solranor.apktool.util.Settings;

/** The image jobs on images and vector drawables the tests make, started as the main screen starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    static final String VECTOR = "<vector xmlns:android=\"http://schemas.android.com/apk/res/android\""
        + " android:width=\"24dp\" android:height=\"12dp\" android:viewportWidth=\"24\" android:viewportHeight=\"12\">"
        + "<path android:pathData=\"M0,0h24v12h-24z\" android:fillColor=\"@color/accent\"/></vector>";

    private TabContent open(File dir, String... selected) {
        Settings.putString(RuntimeEnvironment.getApplication(), "tab_path_0", dir.getPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabContent tab = (TabContent) ((ListView) activity.findViewById(R.id.tab_list)).getAdapter();
        for (String name : selected) tab.select(name);
        return tab;
    }

    /** A w x h PNG of one colour. */
    static File png(File file, int w, int h, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static File vector(File res) throws IOException {
        FileTasksTest.write(new File(res, "values/colors.xml"), "<resources><color name=\"accent\">#FF00FF00</color></resources>");
        return FileTasksTest.write(new File(res, "drawable/shape.xml"), VECTOR);
    }

    private static Bitmap rowIcon(ListView list, int row) {
        ImageView icon = list.getChildAt(row).findViewById(R.id.item_icon);
        Drawable d = icon.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void rowsShowThumbnailsOfImagesAndVectors() throws Exception {
        File root = tmp.newFolder("project");
        png(new File(root, "a.png"), 4, 4, 0xFFFF0000);
        vector(new File(root, "res"));
        FileTasksTest.write(new File(root, "b.xml"), VECTOR);
        open(root);
        ListView list = activity.findViewById(R.id.tab_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // rows: res (folder), a.png, b.xml
        TestUtil.waitFor(() -> rowIcon(list, 1) != null && rowIcon(list, 1).getWidth() == 48 && rowIcon(list, 2) != null);
        assertEquals(0xFFFF0000, rowIcon(list, 1).getPixel(24, 24));
        Bitmap vectorIcon = rowIcon(list, 2);
        assertEquals(48, vectorIcon.getWidth());
        assertEquals(0xFF000000, vectorIcon.getPixel(24, 24));
    }
}

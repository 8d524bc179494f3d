/*
 * Runs the image jobs and the list's thumbnails on real pixels, with Robolectric's native
 * graphics, on images and vector drawables the tests create. Each test writes a PNG or a vector
 * with its colour resource, opens a tab on it as the main screen does, and starts a job from the
 * actions menu or the actions dialog. Jobs report their end with a toast, so run waits for one and
 * then decodes the written files. Settings switch on backups or output to a separate folder. The
 * after-hook waits for the shared AsyncTask pool to go idle, so background icon drawing ends
 * before the next test starts.
 */
package ru.solranor.apktool.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.TestUtil;
import ru.solranor.apktool.fragment.errors.FileActions;
import ru.solranor.apktool.fragment.errors.TabContent;
import ru.solranor.apktool.util.DrawableIconReader;
import ru.solranor.apktool.util.Settings;

/** The image jobs on images and vector drawables the tests make, started as the main screen starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    /**
     * A 24 by 12 viewport filled entirely with the project's accent colour. The colour only
     * resolves when a values file declares it, which vector() writes.
     */
    static final String VECTOR = "<vector xmlns:android=\"http://schemas.android.com/apk/res/android\""
        + " android:width=\"24dp\" android:height=\"12dp\" android:viewportWidth=\"24\" android:viewportHeight=\"12\">"
        + "<path android:pathData=\"M0,0h24v12h-24z\" android:fillColor=\"@color/accent\"/></vector>";

    @Before
    public void prime() {
        // Native graphics are set up before each test, ahead of any bitmap work.
        TestUtil.primeNativeGraphics();
    }

    /** The rows' icon tasks draw natively: let them end before the next test resets the app. */
    @After
    public void drain() throws InterruptedException {
        // The list's icon loaders run on this pool; the loop polls every 10 ms until no task runs
        // and none is queued.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) Thread.sleep(10);
    }

    private TabContent open(File dir, String... selected) {
        TabContent tab = TestUtil.openTab(dir, selected);
        activity = MainActivity.getInstance();
        return tab;
    }

    /** A w x h PNG of one colour. */
    static File png(File file, int w, int h, int color) throws IOException {
        // ARGB_8888 keeps exact 8-bit channels, so the tests can compare pixels with exact values.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Picks the entry from the selection's actions menu and waits for the job's result toast. */
    private void run(TabContent tab, int title) {
        TestUtil.pickAction(tab, title);
        // A toast left over from an earlier job would end the wait at once, so tests running
        // several jobs reset the toasts first.
        TestUtil.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    private static Bitmap decode(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    static File vector(File res) throws IOException {
        // Defines accent as opaque green, which the SVG export and the preview must carry through.
        FileTasksTest.write(new File(res, "values/colors.xml"), "<resources><color name=\"accent\">#FF00FF00</color></resources>");
        return FileTasksTest.write(new File(res, "drawable/shape.xml"), VECTOR);
    }

    private static Bitmap rowIcon(ListView list, int row) {
        // Reads the row's icon view; null until the row's icon task has set a bitmap.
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
        FileTasksTest.write(new File(root, "c.txt"), "text");
        open(root);
        ListView list = activity.findViewById(R.id.tab_list);
        // A ListView creates its row views only when laid out, so measure and layout are needed
        // before getChildAt can find rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // rows: .., res (folder), a.png, b.xml, c.txt
        TestUtil.waitFor(() -> rowIcon(list, 2) != null && rowIcon(list, 2).getWidth() == 48 && rowIcon(list, 3) != null);
        assertEquals(0xFFFF0000, rowIcon(list, 2).getPixel(24, 24));
        Bitmap vectorIcon = rowIcon(list, 3);
        assertEquals(48, vectorIcon.getWidth());
        // b.xml lies beside res rather than inside it, and its thumbnail is expected black at the
        // centre rather than the accent green.
        assertEquals(0xFF000000, vectorIcon.getPixel(24, 24));
        assertEquals(activity.getColor(R.color.colorText), rowIcon(list, 4).getPixel(24, 24)); // generic text icon
    }

    @Test
    public void invertTurnsEachPixelToItsComplement() throws Exception {
        File root = tmp.getRoot();
        File image = png(new File(root, "a.png"), 2, 2, 0xFF102030);
        TabContent tab = open(root, "a.png");
        run(tab, R.string.invert_color);
        Bitmap result = decode(image);
        assertEquals(2, result.getWidth());
        // Each colour channel becomes 255 minus itself, with alpha kept: 0x10, 0x20, 0x30 give
        // 0xEF, 0xDF, 0xCF.
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) assertEquals(0xFFEFDFCF, result.getPixel(x, y));
    }

    @Test
    public void monochromeOfAFolderKeepsBackupsWhenAsked() throws Exception {
        File root = tmp.getRoot();
        File image = png(new File(root, "img/b.png"), 2, 2, 0xFFFF0000);
        // With backups on, each image is first copied to a name with "_orig" before its extension.
        Settings.putBoolean(RuntimeEnvironment.getApplication(), "imgs_backup", true);
        TabContent tab = open(root, "img");
        run(tab, R.string.monochrome);
        assertEquals(0xFFFF0000, decode(new File(root, "img/b_orig.png")).getPixel(0, 0));
        // A folder selection reaches the PNG inside it. Pure red becomes grey 0x4C, that is 76 =
        // 0.299 × 255 rounded down.
        assertEquals(0xFF4C4C4C, decode(image).getPixel(1, 1));
    }

    @Test
    public void pngCompressWritesAPaletteImageOfTheSameSize() throws Exception {
        File root = tmp.getRoot();
        Bitmap gradient = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Red runs 0 to 234 across and green 0 to 232 down, with blue fixed at 77, so the image
        // has too many colours to survive quantising unchanged.
        for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) gradient.setPixel(x, y, 0xFF000000 | (x * 6 << 16) | (y * 8 << 8) | 77);
        File image = new File(root, "g.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            gradient.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TabContent tab = open(root, "g.png");
        run(tab, R.string.pngquant);
        try (RandomAccessFile f = new RandomAccessFile(image, "r")) {
            // Byte 25 of a PNG is the IHDR colour type: 8 signature bytes, the chunk's length and
            // type, width, height, then bit depth.
            f.seek(25);
            assertEquals(3, f.read()); // colour type 3: indexed
        }
        Bitmap result = decode(image);
        assertEquals(40, result.getWidth());
        assertEquals(30, result.getHeight());
        int p = result.getPixel(20, 15);
        // At (20, 15) the source was red 120 and green 120; the palette may shift each by at most
        // 12.
        assertTrue(Math.abs(((p >> 16) & 0xFF) - 120) <= 12 && Math.abs(((p >> 8) & 0xFF) - 120) <= 12);
    }

    @Test
    public void aBackupThatCannotBeWrittenLeavesTheOriginal() throws Exception {
        File root = tmp.getRoot();
        // a file name of 254 characters: with "_orig" its backup's name is too long to be written
        File image = png(new File(root, new String(new char[250]).replace('\0', 'a') + ".png"), 2, 2, 0xFF102030);
        byte[] original = Files.readAllBytes(image.toPath());
        Settings.putBoolean(RuntimeEnvironment.getApplication(), "imgs_backup", true);
        TabContent tab = open(root);
        // Each job is run on the same image in turn; toasts are reset and the file is selected
        // again before every run.
        for (int job : new int[] {R.string.pngquant, R.string.invert_color, R.string.monochrome, R.string.dummy_file}) {
            ShadowToast.reset();
            tab.select(image.getName());
            run(tab, job);
            // The job's title is the assertion message, so a failure names the job that changed
            // the file.
            assertArrayEquals(activity.getString(job), original, Files.readAllBytes(image.toPath()));
        }
    }

    @Test
    public void replaceWritesThePlaceholderOfTheType() throws Exception {
        File root = tmp.getRoot();
        png(new File(root, "c.png"), 3, 3, 0xFF00FF00);
        png(new File(root, "btn.9.png"), 3, 3, 0xFF00FF00);
        TabContent tab = open(root, "c.png", "btn.9.png");
        run(tab, R.string.dummy_file);
        // Each file is replaced by the placeholder asset matching its type: plain PNG or
        // nine-patch.
        assertArrayEquals(asset("dummy/dummy.png"), Files.readAllBytes(new File(root, "c.png").toPath()));
        assertArrayEquals(asset("dummy/dummy.9.png"), Files.readAllBytes(new File(root, "btn.9.png").toPath()));
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = activity.getAssets().open(name)) {
            return org.apache.commons.io.IOUtils.toByteArray(in);
        }
    }

    @Test
    public void batchExportWritesSvgWithTheProjectColours() throws Exception {
        File res = tmp.newFolder("res");
        vector(res);
        TabContent tab = open(new File(res, "drawable"), "shape.xml");
        FileActions.show(activity, tab);
        // The batch export entry opens a second list, in which the format is chosen by its label.
        pick(R.string.batch_export);
        pick("SVG");
        TestUtil.waitFor(() -> ShadowToast.getLatestToast() != null);
        String svg = new String(Files.readAllBytes(new File(res, "drawable/shape.svg").toPath()), "UTF-8");
        // The SVG keeps the viewport as its viewBox and resolves the accent colour to #00FF00, its
        // alpha dropped.
        assertTrue(svg, svg.startsWith("<!-- Created by") && svg.contains("viewBox=\"0 0 24 12\"") && svg.contains("fill=\"#00FF00\""));
    }

    @Test
    public void previewSavesAPngOfTheAskedSize() throws Exception {
        File res = tmp.newFolder("res");
        File xml = vector(res);
        TabContent tab = open(new File(res, "drawable"), "shape.xml");
        FileActions.show(activity, tab);
        pick(R.string.vector_preview);
        // The preview loads in the background. Each poll advances the main looper by 200 ms until
        // the preview dialog shows with its neutral button labelled as the background switch.
        TestUtil.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            return d.isShowing() && d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString().equals(activity.getString(R.string.background));
        });
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button opens a popup of save formats. Idling lets the popup and then the
        // size dialog appear.
        preview.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.performItemClick(popup.getChildAt(0), 0, 0); // PNG
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog size = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(R.id.mdialogEditText1)).setText("96");
        ShadowToast.reset();
        size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor(() -> ShadowToast.getLatestToast() != null);
        File png = new File(xml.getParentFile(), "shape.png");
        Bitmap saved = decode(png);
        assertEquals(96, saved.getWidth());
        // Asking for 96 pixels keeps the vector's 24:12 ratio, so the height is 48; the centre
        // pixel is the accent green.
        assertEquals(48, saved.getHeight());
        assertEquals(0xFF00FF00, saved.getPixel(48, 24));
    }

    private void pick(Object label) {
        // Idles first so the dialog opened by the last click is shown and is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A label is either a string resource id, resolved on the screen, or the item's literal
        // text.
        String text = label instanceof Integer ? activity.getString((Integer) label) : (String) label;
        int i = 0;
        while (!items.getAdapter().getItem(i).toString().equals(text)) i++;
        items.performItemClick(null, i, i);
    }

    @Test
    public void invertWithAllToOutputFolderLeavesTheSourceAndOffersTheFolder() throws Exception {
        File root = tmp.newFolder("in");
        File out = tmp.newFolder("out");
        File image = png(new File(root, "a.png"), 2, 2, 0xFF000000);
        // With all output sent to the output folder, the source must stay black and the inverted
        // copy, white, appears in out.
        Settings.putBoolean(RuntimeEnvironment.getApplication(), "all_to_out_dir", true);
        Settings.putString(RuntimeEnvironment.getApplication(), "output_directory", out.getPath());
        TabContent tab = open(root, "a.png");
        run(tab, R.string.invert_color);
        assertEquals(0xFF000000, decode(image).getPixel(0, 0));
        assertEquals(0xFFFFFFFF, decode(new File(out, "a.png")).getPixel(1, 1));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // The closing dialog's positive button offers to go to the output folder.
        assertEquals(activity.getString(R.string.go_to), done.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void gradientsAndGroupsBecomeSvgThatDrawsThem() throws Exception {
        String xml = "<vector xmlns:android=\"http://schemas.android.com/apk/res/android\" xmlns:aapt=\"http://schemas.android.com/aapt\""
            + " android:width=\"10dp\" android:height=\"10dp\" android:viewportWidth=\"10\" android:viewportHeight=\"10\">"
            + "<group android:translateX=\"5\"><path android:pathData=\"M0,0h5v10h-5z\"><aapt:attr name=\"android:fillColor\">"
            + "<gradient android:startX=\"0\" android:startY=\"0\" android:endX=\"0\" android:endY=\"10\""
            + " android:startColor=\"#FFFF0000\" android:endColor=\"#FF0000FF\"/></aapt:attr></path></group></vector>";
        // The reader is built directly from the XML bytes, without a screen.
        DrawableIconReader reader = new DrawableIconReader(RuntimeEnvironment.getApplication(), xml.getBytes("UTF-8"));
        assertTrue(reader.isVector() && reader.hasGradients());
        assertTrue(reader.getSvgContent(), reader.getSvgContent().contains("<linearGradient"));
        Bitmap image = reader.getImage();
        // The group moves the path 5 units right, so the left half stays fully transparent.
        assertEquals(0, image.getPixel(2, 5)); // left half: outside the moved group
        int top = image.getPixel(7, 0), bottom = image.getPixel(7, 9);
        // The gradient runs from top to bottom in the right half: red dominates at y 0 and blue at
        // y 9.
        assertTrue(Integer.toHexString(top), ((top >> 16) & 0xFF) > 200 && (top & 0xFF) < 60);
        assertTrue(Integer.toHexString(bottom), (bottom & 0xFF) > 200 && ((bottom >> 16) & 0xFF) < 60);
    }
}

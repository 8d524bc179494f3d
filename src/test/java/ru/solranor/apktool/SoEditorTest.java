/*
 * Drives the shared-library string editor through Robolectric on ELF images the test builds byte
 * by byte. It checks what the editor lists, how it limits and decodes edits, and what it writes
 * back to a plain file or into an APK. elf() assembles a minimal 64-bit image, and strings() reads
 * a section back through the app's own reader to check saved bytes. fromMainScreen, open, edit and
 * replace follow the path a user takes: file row, actions entry, editor, row dialog, positive
 * button. open() sets editor and list, so it must run before edit() or replace().
 */
package ru.solranor.apktool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.apksig.ApkVerifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.Settings;

@RunWith(RobolectricTestRunner.class)
public class SoEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SoEditor editor;
    private ListView list;

    /** A 64-bit little-endian ELF file with the sections .dynstr, .rodata and .shstrtab. */
    static byte[] elf() {
        // The default .rodata is four NULs and then two strings, so the rodata list holds just
        // those two rows, as the section-switch test waits for.
        return elf("\0\0\0\0Hello world\0%s failed\0");
    }

    /**
     * Lays the three sections out back to back after the 64-byte ELF header and puts the section
     * header table right after them. With the default .rodata the sections take 22, 26 and 27
     * bytes at offsets 64, 86 and 112, so shoff is 139.
     */
    static byte[] elf(String rodata) {
        byte[][] data = {"\0libc.so\0puts\0my_func\0".getBytes(StandardCharsets.UTF_8),
                rodata.getBytes(StandardCharsets.UTF_8),
                "\0.dynstr\0.rodata\0.shstrtab\0".getBytes(StandardCharsets.UTF_8)};
        // These are offsets of each name inside the .shstrtab bytes. After the leading NUL,
        // ".dynstr" plus its NUL takes 8 bytes, giving 1 and then 9 for ".rodata", and 8 more give
        // 17 for ".shstrtab".
        int[] names = {1, 9, 17};
        // These are ELF section types: 3 is SHT_STRTAB for the two string tables and 1 is
        // SHT_PROGBITS for .rodata.
        int[] types = {3, 1, 3};
        // 1024 bytes is enough room for the header, data and table; the result is cut to the real
        // length at the end.
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        // This is e_ident: the magic, ELFCLASS64 (2), little-endian data (1) and version 1, with
        // the rest of the 16 bytes left zero.
        b.put(new byte[] {0x7f, 'E', 'L', 'F', 2, 1, 1});
        // Section data starts after the 64-byte ELF64 header, which is filled in by absolute puts
        // once shoff is known.
        b.position(64);
        long[] offsets = new long[3];
        for (int i = 0; i < 3; i++) {
            offsets[i] = b.position();
            b.put(data[i]);
        }
        int shoff = b.position();
        // These are ELF64 header fields at their standard offsets: e_type 3 (shared object) at 16,
        // e_version 1 at 20, e_shoff at 0x28 and e_ehsize 64 at 0x34.
        b.putShort(16, (short) 3).putInt(20, 1).putLong(0x28, shoff).putShort(0x34, (short) 64);
        // e_shentsize is 64 and e_shnum is 4, the null section plus three. e_shstrndx 3 makes the
        // last section the name table.
        b.putShort(0x3a, (short) 64).putShort(0x3c, (short) 4).putShort(0x3e, (short) 3);
        for (int i = 0; i < 3; i++) {
            // Header i + 1 describes section i, and header 0 at shoff stays all zero as the null
            // section.
            int h = shoff + 64 * (i + 1);
            // Only sh_name, sh_type, sh_offset (at 24) and sh_size (at 32) are set; addresses,
            // flags and alignment stay zero.
            b.putInt(h, names[i]).putInt(h + 4, types[i]).putLong(h + 24, offsets[i]).putLong(h + 32, data[i].length);
        }
        // Drops the unused tail of the buffer: 139 + 4 * 64 = 395 bytes for the default contents.
        return Arrays.copyOf(b.array(), shoff + 4 * 64);
    }

    /** The strings of the section in the ELF file, read back by the app's reader. */
    static List<String> strings(byte[] file, String section) throws Exception {
        List<String> found = new ArrayList<>();
        // The callback keeps entry.c for every entry whose b equals the section name, so the list
        // follows the order in which entries arrive.
        new g.a.a.a_2(new ByteArrayInputStream(file), entry -> {
            if (entry.b.equals(section)) found.add(entry.c);
        });
        return found;
    }

    /** Starts the editor item the main screen's actions menu offers for the file at that row. */
    private Intent fromMainScreen(int row) {
        // The main screen's first tab opens on the temporary folder, where the test's file sits at
        // the given row.
        Settings.putString(RuntimeEnvironment.getApplication(), "tab_path_0", tmp.getRoot().getPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView files = main.findViewById(R.id.tab_list);
        // A long press on the row opens the actions dialog, and the entry is matched by its
        // English label.
        files.getOnItemLongClickListener().onItemLongClick(files, files.getChildAt(row), row, row);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = actions.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals("Edit library strings")) actions.getListView().performItemClick(null, i, i);
        }
        // For a plain library this is the editor's intent. For an APK the click opens a library
        // picker instead, so the APK test reads the intent elsewhere.
        return shadowOf(main).getNextStartedActivity();
    }

    private void open(Intent intent) {
        // setup() runs the full create-start-resume cycle. The rows arrive through the main
        // looper, so the wait pumps it until the adapter has any.
        editor = Robolectric.buildActivity(SoEditor.class, intent).setup().get();
        list = editor.findViewById(R.id.translateListView1);
        TestUtil.waitFor(() -> list.getAdapter().getCount() > 0);
    }

    /** Opens the row's edit dialog and returns its translation field. */
    private EditText edit(String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by their original text, so a row is still found by that text after
            // it got a translation, as the edit-back test needs.
            if (adapter.getItem(i).equals(text)) adapter.getView(i, null, list).performClick();
        }
        // Running the looper lets the row click show its dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.translatedialogEditText2);
    }

    private void replace(String text, String replacement) {
        // setText passes through the field's own limit, so a too-long replacement is already cut
        // when the positive button takes it.
        edit(text).setText(replacement);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's result reach the row before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheDynstrStringsAndSavesAShorterReplacementInPlace() throws Exception {
        File lib = tmp.newFile("libx.so");
        Files.write(lib.toPath(), elf());
        open(fromMainScreen(1));
        Spinner sections = editor.findViewById(R.id.translateSpinner1);
        assertEquals("dynstr", sections.getSelectedItem());
        // This checks the reader itself on the unsaved image, so a later mismatch points at the
        // save.
        assertEquals(Arrays.asList("libc.so", "puts", "my_func"), strings(elf(), "dynstr"));
        assertEquals(3, list.getAdapter().getCount());

        replace("my_func", "my_fn");
        shadowOf(editor).clickMenuItem(R.id.save);
        // The save runs off the main thread, and the editor finishes once the file is written.
        TestUtil.waitFor(() -> lib.length() > 0 && editor.isFinishing());
        byte[] saved = Files.readAllBytes(lib.toPath());
        assertEquals(Arrays.asList("libc.so", "puts", "my_fn"), strings(saved, "dynstr"));
        // "my_fn" (5 bytes) replaces "my_func" (7 bytes) inside the same table, so the file keeps
        // its 395 bytes.
        assertEquals(elf().length, saved.length);
        // The untouched image is kept beside the file with .bak appended.
        assertArrayEquals(elf(), Files.readAllBytes(new File(lib.getPath() + ".bak").toPath()));
    }

    @Test
    public void aReplacementLongerInBytesThanTheOriginalIsCut() throws Exception {
        File lib = tmp.newFile("libx.so");
        Files.write(lib.toPath(), elf());
        open(new Intent().putExtra("data", lib.getPath()));
        // "puts" has 4 bytes and "printf" has 6. The field holds no more than the original's byte
        // length.
        EditText field = edit("puts");
        field.setText("printf");
        assertTrue(field.getText().toString().getBytes().length <= 4);
    }

    @Test
    public void aBase64TextIsDecodedFromItsMenu() throws Exception {
        File lib = tmp.newFile("libx.so");
        // A .rodata with a single string between two NULs gives the rodata list one row.
        Files.write(lib.toPath(), elf("\0SGVsbG8gd29ybGQ=\0"));
        open(new Intent().putExtra("data", lib.getPath()));
        ((Spinner) editor.findViewById(R.id.translateSpinner1)).setSelection(1);
        TestUtil.waitFor(() -> list.getAdapter().getCount() == 1);
        // The long press opens a popup menu in its own window, taken as the newest window; entry 1
        // is its decode action.
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView menu = MainScreenTest.find(windows.get(windows.size() - 1), ListView.class);
        assertEquals("Base64 decode", ((MenuItem) menu.getAdapter().getItem(1)).getTitle());
        menu.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Hello world", message.getText().toString());
    }

    @Test
    public void aFileThatIsNoElfClosesTheEditor() throws Exception {
        File lib = tmp.newFile("libx.so");
        Files.write(lib.toPath(), "not a library".getBytes(StandardCharsets.UTF_8));
        // The activity is built directly because open() waits for rows, which never come for a
        // file that fails to parse.
        editor = Robolectric.buildActivity(SoEditor.class, new Intent().putExtra("data", lib.getPath())).setup().get();
        TestUtil.waitFor(() -> editor.isFinishing());
    }

    @Test
    public void editsOfBothSectionsAreSavedAfterSwitchingSection() throws Exception {
        File lib = tmp.newFile("libx.so");
        Files.write(lib.toPath(), elf());
        open(new Intent().putExtra("data", lib.getPath()));
        // "putc" keeps the 4-byte length of "puts".
        replace("puts", "putc");
        Spinner sections = editor.findViewById(R.id.translateSpinner1);
        // Switching to rodata must keep the pending dynstr edit, because a single save writes
        // both.
        sections.setSelection(1);
        TestUtil.waitFor(() -> list.getAdapter().getCount() == 2);
        // "Hey there" has 9 bytes against 11 for "Hello world", so it fits in place.
        replace("Hello world", "Hey there");
        shadowOf(editor).clickMenuItem(R.id.save);
        TestUtil.waitFor(() -> editor.isFinishing());
        byte[] saved = Files.readAllBytes(lib.toPath());
        assertEquals(Arrays.asList("libc.so", "putc", "my_func"), strings(saved, "dynstr"));
        assertEquals(Arrays.asList("Hey there", "%s failed"), strings(saved, "rodata"));
    }

    @Test
    public void aLibraryInsideAnApkIsSavedIntoTheRebuiltSignedApk() throws Exception {
        File dir = tmp.newFolder("src");
        // An APK is built with aapt from a bare manifest plus one library. This needs aapt on the
        // PATH and framework-res.apk at that path.
        Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.so\"><uses-sdk android:minSdkVersion=\"21\"/></manifest>").getBytes(StandardCharsets.UTF_8));
        new File(dir, "lib/arm64-v8a").mkdirs();
        Files.write(new File(dir, "lib/arm64-v8a/libx.so").toPath(), elf());
        File apk = new File(tmp.getRoot(), "app.apk");
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", "AndroidManifest.xml", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).directory(dir).start().waitFor());
        // The -0 so option stores .so entries uncompressed.
        assertEquals(0, new ProcessBuilder("aapt", "add", "-0", "so", apk.getPath(), "lib/arm64-v8a/libx.so")
                .directory(dir).start().waitFor());
        // Removing the source folder leaves app.apk as the only file under the temporary root.
        org.apache.commons.io.FileUtils.deleteDirectory(dir);
        fromMainScreen(1);
        // For an APK, the actions entry lists the libraries inside it by their entry path.
        AlertDialog libs = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("lib/arm64-v8a/libx.so", libs.getListView().getAdapter().getItem(0));
        libs.getListView().performItemClick(null, 0, 0);
        // The picker starts the editor from the application, so the intent is read from the
        // application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // apk_path names the archive, and the library's path inside it travels as data, as the
        // failed-save test also sets up.
        assertEquals(apk.getPath(), intent.getStringExtra("apk_path"));
        open(intent);

        replace("my_func", "my_fn");
        shadowOf(editor).clickMenuItem(R.id.save);
        TestUtil.waitFor(() -> editor.isFinishing());
        try (ZipFile zip = new ZipFile(apk)) {
            byte[] saved = zip.getInputStream(zip.getEntry("lib/arm64-v8a/libx.so")).readAllBytes();
            assertEquals(Arrays.asList("libc.so", "puts", "my_fn"), strings(saved, "dynstr"));
        }
        // The rewritten archive must carry a signature that apksig verifies, and the old archive
        // is kept with .bak appended.
        assertTrue(new ApkVerifier.Builder(apk).build().verify().isVerified());
        assertTrue(new File(apk.getPath() + ".bak").isFile());
    }

    @Test
    public void aTranslationEditedBackToTheOriginalIsNotSaved() throws Exception {
        File lib = tmp.newFile("libx.so");
        Files.write(lib.toPath(), elf());
        open(new Intent().putExtra("data", lib.getPath()));
        replace("puts", "putc");
        // Typing the original text back must drop the row's change, so the save leaves the table
        // as it was.
        replace("puts", "puts");
        shadowOf(editor).clickMenuItem(R.id.save);
        TestUtil.waitFor(() -> editor.isFinishing());
        assertEquals(Arrays.asList("libc.so", "puts", "my_func"), strings(Files.readAllBytes(lib.toPath()), "dynstr"));
    }

    @Test
    public void aSaveThatCannotMakeTheBakCopyShowsTheErrorAndKeepsTheFile() throws Exception {
        File lib = tmp.newFile("libx.so");
        Files.write(lib.toPath(), elf());
        // A folder already named libx.so.bak stops the backup copy from being written.
        tmp.newFolder("libx.so.bak");
        open(new Intent().putExtra("data", lib.getPath()));
        replace("puts", "putc");
        shadowOf(editor).clickMenuItem(R.id.save);
        TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure shows as a toast starting with "Error: ". The library bytes stay unchanged
        // and the editor stays open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertArrayEquals(elf(), Files.readAllBytes(lib.toPath()));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void aFailedSaveIntoTheApkKeepsTheEditorOpen() throws Exception {
        File apk = new File(tmp.getRoot(), "app.apk");
        // This archive is written by hand without any signature, holding only the library entry.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/x86/libx.so"));
            zip.write(elf());
        }
        // As in the plain-file case, a folder with the backup's name makes the save fail.
        tmp.newFolder("app.apk.bak");
        open(new Intent().putExtra("data", "lib/x86/libx.so").putExtra("apk_path", apk.getPath()));
        replace("puts", "putc");
        shadowOf(editor).clickMenuItem(R.id.save);
        // For the archive case the toast text is exactly "Error".
        TestUtil.waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.isFinishing());
    }
}

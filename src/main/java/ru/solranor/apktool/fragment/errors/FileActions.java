/*
 * Builds the file actions menu from a fixed table, where each Entry pairs a label with a test of
 * the selected files and a starter that builds and runs the task. show runs every test on the
 * selection, lists the matching labels in table order and calls the picked starter with the same
 * context, selection and files. The helpers at the end sort selections by count, kind, extension
 * and folder content. Several starters first ask for more input in a dialog or the file picker.
 * Copy and Move only fill a static clipboard, which Paste later hands to MoveCopyTask.
 */
package ru.solranor.apktool.fragment.errors;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.apache.commons.io.filefilter.TrueFileFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.TranslateActivity;
import ru.solranor.apktool.task.Aligner;
import ru.solranor.apktool.task.AntiSplitTask;
import ru.solranor.apktool.task.ApksPackTask;
import ru.solranor.apktool.task.BuildTask;
import ru.solranor.apktool.ColorsEditor;
import ru.solranor.apktool.SoEditor;
import ru.solranor.apktool.task.AlignTask;
import ru.solranor.apktool.task.ApkSignCheckTask;
import ru.solranor.apktool.task.CompressTask;
import ru.solranor.apktool.task.ConvertTask;
import ru.solranor.apktool.task.DecompileTask;
import ru.solranor.apktool.task.DeleteTask;
import ru.solranor.apktool.task.BatchExportTask;
import ru.solranor.apktool.task.DexInfoTask;
import ru.solranor.apktool.task.DumpTask;
import ru.solranor.apktool.task.ExtractFileTask;
import ru.solranor.apktool.task.FolderStatsTask;
import ru.solranor.apktool.task.FrameworkImportTask;
import ru.solranor.apktool.task.InvertImagesTask;
import ru.solranor.apktool.task.ListDirsTask;
import ru.solranor.apktool.task.MonochromeImagesTask;
import ru.solranor.apktool.task.MoveCopyTask;
import ru.solranor.apktool.task.PackageListTask;
import ru.solranor.apktool.task.PngCompressTask;
import ru.solranor.apktool.task.RenamePreviewTask;
import ru.solranor.apktool.task.ReplaceImagesTask;
import ru.solranor.apktool.task.SignTask;
import ru.solranor.apktool.task.SessionInstallTask;
import ru.solranor.apktool.task.SplitInstallTask;
import ru.solranor.apktool.task.VerifyTask;
import ru.solranor.apktool.task.ZipAlignTask;
import ru.solranor.apktool.util.DexInfo;
import ru.solranor.apktool.util.FilePickerView;
import ru.solranor.apktool.task.VectorPreviewTask;
import ru.solranor.apktool.util.DrawableIconReader;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Toaster;

/**
 * The file actions menu: every task that applies to the selected files, each created with the
 * arguments its constructor asks for and executed on the selection. Adding a task is one entry
 * in ENTRIES.
 */
public class FileActions {

    /** Which selections an action applies to. */
    interface Applies {
        /**
         * Called for every entry each time the menu opens, so a test that lists folders, like the
         * image ones, walks them on every opening.
         */
        boolean to(File[] files);
    }

    /** Creates the task and executes it on the files. */
    interface Starter {
        /**
         * Gets the same files the test passed; selection.getFile() is used as the open folder that
         * new files go into.
         */
        void start(Context context, FileSelection selection, File[] files);
    }

    /**
     * One menu row: the string resource of its label, when it shows and what it does.
     */
    static final class Entry {
        final int title;
        final Applies applies;
        final Starter starter;

        Entry(int title, Applies applies, Starter starter) {
            this.title = title;
            this.applies = applies;
            this.starter = starter;
        }
    }

    /** The image formats that the pixel jobs decode and write back. */
    static final String[] RASTER = {"png", "jpg", "jpeg", "webp"};

    static final List<Entry> ENTRIES = Arrays.asList(
            new Entry(R.string.delete, FileActions::any, (c, s, f) -> new DeleteTask(c, s).execute(f)),
            new Entry(R.string.copy, FileActions::any, (c, s, f) -> Clipboard.set(f, false)),
            new Entry(R.string.move, FileActions::any, (c, s, f) -> Clipboard.set(f, true)),
            new Entry(R.string.paste, f -> Clipboard.files != null, Clipboard::paste),
            new Entry(R.string.build_run_title, FileActions::project, (c, s, f) -> Aligner.create(c, 1, (a, copyOnly) -> new BuildTask(c, s, a, copyOnly).execute(f))),
            new Entry(R.string.smali2dex, FileActions::smaliFolder, (c, s, f) -> new DecompileTask(c, -1, s).execute(f)),
            new Entry(R.string.dex2smali, f -> allOf(f, "dex"), (c, s, f) -> new DecompileTask(c, -1, s).execute(f)),
            new Entry(R.string.dex2jar, f -> allOf(f, "dex"), (c, s, f) -> new ConvertTask(c, s, false).execute(f)),
            new Entry(R.string.jar2dex, f -> allOf(f, "jar"), (c, s, f) -> new ConvertTask(c, s, true).execute(f)),
            new Entry(R.string.apks_pack, f -> f.length > 1 && allOf(f, "apk"), (c, s, f) -> new ApksPackTask(c, f[0].getParentFile().getName(), true, false, s).execute(f)),
            new Entry(R.string.mmerge, FileActions::splitsFolder, (c, s, f) -> new AntiSplitTask(c, s, 1).execute(f)),
            new Entry(R.string.mmerge_src, FileActions::splitsFolder, FileActions::mergeToSource),
            new Entry(R.string.import_framework, f -> allOf(f, "apk"), (c, s, f) -> new FrameworkImportTask(c).execute(f)),
            new Entry(R.string.mcompression, FileActions::any, FileActions::compress),
            new Entry(R.string.translate, FileActions::project, (c, s, f) -> c.startActivity(new Intent(c, TranslateActivity.class).putExtra("data", f[0].getPath()))),
            new Entry(R.string.mtr_smali_strings, FileActions::project, (c, s, f) -> c.startActivity(new Intent(c, TranslateActivity.class).putExtra("data", f[0].getPath()).putExtra("smali", true))),
            new Entry(R.string.mtr_xml_strings, FileActions::project, (c, s, f) -> c.startActivity(new Intent(c, TranslateActivity.class).putExtra("data", f[0].getPath()).putExtra("xml", true))),
            new Entry(R.string.extract, FileActions::singleFile, (c, s, f) -> new ExtractFileTask(c, f[0].getName(), false, s).execute(f)),
            new Entry(R.string.share, FileActions::singleFile, (c, s, f) -> new ExtractFileTask(c, f[0].getName(), true, s).execute(f)),
            new Entry(R.string.properties, FileActions::any, (c, s, f) -> new FolderStatsTask(c).execute((Object[]) f)),
            new Entry(R.string.aapt_dump, f -> single(f) && allOf(f, "apk"), FileActions::dump),
            new Entry(R.string.aapt_diff, f -> single(f) && allOf(f, "apk"), FileActions::diff),
            new Entry(R.string.packages, f -> single(f) && allOf(f, "apk"), (c, s, f) -> new PackageListTask(c, f[0].getName()).execute(f)),
            new Entry(R.string.native_libs, f -> single(f) && allOf(f, "apk"), (c, s, f) ->
                    new ListDirsTask(c, ((Activity) c).findViewById(android.R.id.content), s).execute(f)),
            new Entry(R.string.rename, FileActions::any, FileActions::rename),
            new Entry(R.string.dexs_info, f -> allOf(f, "dex") || (single(f) && allOf(f, "apk", "zip", "jar")), FileActions::dexInfo),
            new Entry(R.string.invert_color, f -> images(f, RASTER).length > 0, (c, s, f) -> new InvertImagesTask(c, s).execute((Object[]) images(f, RASTER))),
            new Entry(R.string.monochrome, f -> images(f, RASTER).length > 0, (c, s, f) -> new MonochromeImagesTask(c, s).execute((Object[]) images(f, RASTER))),
            new Entry(R.string.pngquant, f -> images(f, "png").length > 0, (c, s, f) -> new PngCompressTask(c, s).execute(images(f, "png"))),
            new Entry(R.string.dummy_file, f -> images(f, "png", "jpg", "jpeg").length > 0, (c, s, f) -> new ReplaceImagesTask(c, s).execute((Object[]) images(f, "png", "jpg", "jpeg"))),
            new Entry(R.string.vector_preview, f -> single(f) && allOf(f, "xml"), (c, s, f) -> new VectorPreviewTask(c).execute((Object[]) new DrawableIconReader[] {new DrawableIconReader(c, f[0])})),
            new Entry(R.string.batch_export, f -> images(f, "xml").length > 0, FileActions::export),
            new Entry(R.string.colors_editor, FileActions::project, (c, s, f) -> c.startActivity(new Intent(c, ColorsEditor.class).putExtra("data", f[0].getPath()))),
            new Entry(R.string.so_editor, f -> single(f) && allOf(f, "so"), (c, s, f) -> c.startActivity(new Intent(c, SoEditor.class).putExtra("data", f[0].getPath()))),
            new Entry(R.string.so_editor, f -> single(f) && allOf(f, "apk"), FileActions::editLibrary),
            new Entry(R.string.sign_run_title, f -> allOf(f, "apk"), (c, s, f) -> Aligner.create(c, 1, (a, copyOnly) -> new SignTask(c, s, a).execute(f))),
            new Entry(R.string.zipalign, f -> allOf(f, "apk", "zip", "jar"), (c, s, f) -> new ZipAlignTask(c, 1, s).execute((Object[]) f)),
            new Entry(R.string.align, f -> allOf(f, "apk"), (c, s, f) -> new AlignTask(c, s, 1).execute((Object[]) f)),
            new Entry(R.string.verify, f -> allOf(f, "apk"), (c, s, f) -> new VerifyTask(c).execute(f)),
            new Entry(R.string.install, f -> single(f) && allOf(f, "apk"), (c, s, f) -> new ApkSignCheckTask(c, true, true).execute(f)),
            new Entry(R.string.install_session, f -> single(f) && allOf(f, "apk"), (c, s, f) -> new SessionInstallTask(c).execute(f)),
            new Entry(R.string.split_install, f -> splitParts(f).length > 1, (c, s, f) -> Aligner.create(c, 1, (a, copyOnly) -> new SplitInstallTask(c, s, a, false).execute(splitParts(f))))
    );

    /** The split APKs to install together: the selected APKs, or the APKs in the one selected folder. */
    static File[] splitParts(File[] files) {
        // Example: three selected .apk files come back as they are. One selected folder holding
        // three APKs among other files gives those three. A folder with no APKs, or one that
        // listFiles can't read and returns null for, gives an empty array, which the entry's
        // length > 1 test hides.
        if (allOf(files, "apk")) return files;
        File[] parts = single(files) && files[0].isDirectory() ? files[0].listFiles(f -> hasExtension(f, "apk")) : null;
        return parts != null ? parts : new File[0];
    }

    /** The files that Copy or Move took, pasted by MoveCopyTask into the folder open then. */
    static final class Clipboard {
        /**
         * Static, so the clipboard outlives the menu and the screen that filled it; null means
         * there is nothing to paste.
         */
        static File[] files;
        static boolean move;

        static void set(File[] selected, boolean moveThem) {
            // The array is kept as given, and a later Copy or Move replaces both fields.
            files = selected;
            move = moveThem;
        }

        /** When names clash in the open folder, asks how (MoveCopyTask's modes, in the order of paste_modes). */
        static void paste(Context context, FileSelection selection, File[] selected) {
            // The first clash stops the scan and shows one dialog for the whole paste; the
            // position of the row picked becomes the mode.
            for (File f : files) {
                if (new File(selection.getFile(), f.getName()).exists()) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.paste)
                            .setItems(R.array.paste_modes, (dialog, mode) -> start(context, selection, mode))
                            .show();
                    return;
                }
            }
            // With no clash the paste starts in mode 0, the first mode.
            start(context, selection, 0);
        }

        /** MoveCopyTask copies files only, so the folders' contents go with them. */
        static void start(Context context, FileSelection selection, int mode) {
            List<File> all = new ArrayList<>();
            // For a folder, listFilesAndDirs returns the folder itself plus every file and
            // subfolder below it, so a folder with two files adds three entries.
            for (File f : files) all.addAll(org.apache.commons.io.FileUtils.listFilesAndDirs(f, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE));
            // All clipboard files are taken to share the first one's parent, as files of one
            // selection do. For example, /sdcard/a/b gives /sdcard/a, whose length 9 goes to the
            // task.
            String base = files[0].getParent();
            MoveCopyTask task = new MoveCopyTask(context, selection.getFile().getPath(), move, selection, base.length());
            task.setMode(mode);
            task.execute(all.toArray(new File[0]));
            // After a move the clipboard is emptied, which hides Paste; copied files stay and can
            // be pasted again.
            if (move) files = null;
        }
    }

    /** Lists the APK's native libraries; the one picked opens in SoEditor. */
    static void editLibrary(Context context, FileSelection selection, File[] files) {
        // Collects every entry whose name ends in .so, at any depth, in the zip's entry order.
        List<String> libs = new ArrayList<>();
        try (ZipFile zip = new ZipFile(files[0])) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                if (name.endsWith(".so")) libs.add(name);
            }
        } catch (IOException e) {
            Toaster.showMessage(context, context.getString(R.string.errorf, e.getMessage()));
            return;
        }
        String[] names = libs.toArray(new String[0]);
        // The dialog shows even for an APK with no libraries, then with an empty list. The picked
        // entry's path inside the APK goes as data, with the APK's own path as apk_path.
        new AlertDialog.Builder(context)
                .setTitle(files[0].getName())
                .setItems(names, (dialog, which) -> context.startActivity(new Intent(context, SoEditor.class)
                        .putExtra("apk_path", files[0].getPath()).putExtra("data", names[which])))
                .show();
    }

    /** Packs the selection into a new zip in the open folder, named after the file or the folder. */
    static void compress(Context context, FileSelection selection, File[] files) {
        String dir = selection.getFile().getPath();
        String base = files.length == 1 ? FileUtils.splitName(files[0].getName())[0] : selection.getFile().getName();
        // uniqueName gets the open folder, the base name and .zip. The path built from its result
        // in that folder goes to CompressTask with DEFLATED.
        CompressTask task = new CompressTask(context, new File(dir, FileUtils.uniqueName(context, dir, base, ".zip", 0)).getPath(), ZipEntry.DEFLATED, selection);
        // Deflater.DEFAULT_COMPRESSION is -1, the deflater's own default level.
        task.setLevel(Deflater.DEFAULT_COMPRESSION);
        task.execute(files);
    }

    /** The batch rename options: a name template, a search and its replacement; Preview shows the new names. */
    static void rename(Context context, FileSelection selection, File[] files) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText template = new EditText(context);
        template.setHint(R.string.rename_template);
        EditText search = new EditText(context);
        search.setHint(R.string.rename_search);
        EditText replace = new EditText(context);
        replace.setHint(R.string.rename_replace);
        CheckBox regex = new CheckBox(context);
        regex.setText(R.string.rename_regex);
        for (View v : new View[] {template, search, replace, regex}) layout.addView(v);
        // Preview gets a null listener here and its real one after show. getButton only returns
        // the button once the dialog is shown, and a listener set on the button itself replaces
        // the handling that would close the dialog on click.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.rename)
                .setView(layout)
                .setPositiveButton(R.string.preview, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // The options stay open behind the preview; its Rename button closes them.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v ->
                new RenamePreviewTask(context, selection, textOrNull(template), textOrNull(search),
                        replace.getText().toString(), regex.isChecked(), dialog).execute((Object[]) files));
    }

    /**
     * Blank template and search fields reach RenamePreviewTask as null; the replacement skips this
     * and may be an empty string.
     */
    static String textOrNull(EditText field) {
        String text = field.getText().toString();
        return text.isEmpty() ? null : text;
    }

    /** The aapt dump sub-commands offered for an APK. */
    static final String[] DUMPS = {"badging", "permissions", "configurations", "resources", "strings"};

    /** Asks which aapt dump to run, then writes it to a text file beside the APK. */
    static void dump(Context context, FileSelection selection, File[] files) {
        // The picked row's string, e.g. badging, goes to DumpTask as the dump to run on each
        // selected file.
        new AlertDialog.Builder(context)
                .setTitle(R.string.aapt_dump)
                .setItems(DUMPS, (dialog, which) -> new DumpTask(context, selection, DUMPS[which]).execute((Object[]) files))
                .show();
    }

    /** Asks for a second APK with the file picker, then writes aapt's diff of the two to a text file. */
    static void diff(Context context, FileSelection selection, File[] files) {
        // The picker starts in the APK's own folder and lists only .apk files.
        FilePickerView picker = new FilePickerView(context);
        picker.setPathSuffix("_diff");
        picker.setPath(files[0].getParent());
        picker.setFilter(new String[] {"apk"});
        AlertDialog dialog = new AlertDialog.Builder(context).setView(picker).setNegativeButton(R.string.cancel, null).create();
        picker.setDialog(dialog);
        // The callback builds a DumpTask with no dump name, in diff mode, and passes it the
        // selected APK first and the picked path second.
        picker.setCallback(() -> {
            DumpTask task = new DumpTask(context, selection, null);
            task.setDiffMode(true);
            task.execute((Object[]) new File[] {files[0], new File(picker.getPath())});
        });
        dialog.show();
        picker.openCurrent();
    }

    /** Dex info of an archive's classes*.dex, or of the selected .dex files. */
    static void dexInfo(Context context, FileSelection selection, File[] files) {
        // The entry's test lets in either one archive or only .dex files, so the first file's
        // extension tells the two cases apart.
        if (!hasExtension(files[0], "dex")) {
            new DexInfoTask(context, files[0].getName()).execute(files[0]);
            return;
        }
        DexInfoTask task = new DexInfoTask(context, null);
        for (File f : files) {
            try (InputStream in = new FileInputStream(f)) {
                DexInfo info = FileUtils.readDexInfo(in);
                // A file that readDexInfo returns null for is skipped silently; a read error shows
                // a toast and the other files go on.
                if (info == null) continue;
                // The size comes from the file on disk and is set after parsing.
                info.size = f.length();
                task.addDex(f.getName(), info);
            } catch (IOException e) {
                Toaster.showMessage(context, context.getString(R.string.errorf, e.getMessage()));
            }
        }
        // The separate .dex files are all parsed here before the task starts. The task then runs
        // with one null argument, since its entries are already added.
        task.execute((File) null);
    }

    /** The selected files with one of the extensions, and those in the selected folders and their subfolders. */
    static File[] images(File[] files, String... extensions) {
        List<File> list = new ArrayList<>();
        for (File f : files) {
            // Folders are searched through all their subfolders. The image tests and their
            // starters each call this, so a selection is listed once to show the menu and again to
            // run the task.
            if (f.isDirectory()) list.addAll(org.apache.commons.io.FileUtils.listFiles(f, extensions, true));
            else if (hasExtension(f, extensions)) list.add(f);
        }
        return list.toArray(new File[0]);
    }

    /** Batch export of the selected vector drawables, in the format picked: SVG, XML or PNG at their own size. */
    static void export(Context context, FileSelection selection, File[] files) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.batch_export)
                .setItems(new CharSequence[] {"SVG", "XML", "PNG"}, (dialog, which) -> {
                    BatchExportTask task = new BatchExportTask(context, selection);
                    // which is 0, 1 or 2 for SVG, XML or PNG, so PNG gives the task format 3.
                    task.setFormat(which + 1);
                    task.execute((Object[]) images(files, "xml"));
                })
                .show();
    }

    /**
     * The entries that apply to the files, in menu order.
     */
    static List<Entry> entriesFor(File[] files) {
        // Runs every entry's test on each call, in ENTRIES order.
        List<Entry> list = new ArrayList<>();
        for (Entry entry : ENTRIES) {
            if (entry.applies.to(files)) list.add(entry);
        }
        return list;
    }

    /**
     * Shows the menu for the current selection.
     */
    public static void show(final Context context, final FileSelection selection) {
        final File[] files = selection.getFiles();
        final List<Entry> entries = entriesFor(files);
        CharSequence[] labels = new CharSequence[entries.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = context.getText(entries.get(i).title);
        // One file is titled by its name, more by their count, e.g. 3.
        String title = files.length == 1 ? files[0].getName() : String.valueOf(files.length);
        // The clicked position indexes the same entries list the labels came from, so it always
        // maps to the right starter.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(labels, (dialog, which) -> entries.get(which).starter.start(context, selection, files))
                .show();
    }

    // The kinds of selection the entries test.

    static boolean any(File[] files) {
        // True for any non-empty selection, without looking at the files.
        return files.length > 0;
    }

    static boolean single(File[] files) {
        return files.length == 1;
    }

    static boolean singleFile(File[] files) {
        // One regular file, so a single folder fails.
        return single(files) && files[0].isFile();
    }

    /**
     * An empty array gives false, though the loop alone would pass it.
     */
    static boolean allFolders(File[] files) {
        for (File f : files) if (!f.isDirectory()) return false;
        return files.length > 0;
    }

    static boolean allFiles(File[] files) {
        for (File f : files) if (!f.isFile()) return false;
        return files.length > 0;
    }

    /** Every file is a file whose name ends with one of the extensions. */
    static boolean allOf(File[] files, String... extensions) {
        for (File f : files) {
            // A folder fails even when its name ends in an extension, e.g. a folder named lib.jar.
            if (!f.isFile() || !hasExtension(f, extensions)) return false;
        }
        // Here too an empty selection gives false.
        return files.length > 0;
    }

    static boolean hasExtension(File file, String... extensions) {
        // Names are lowercased with Locale.US, so App.APK matches apk whatever the device
        // language. Extensions are therefore passed lowercase and without the dot, which is added
        // here.
        String name = file.getName().toLowerCase(Locale.US);
        for (String ext : extensions) {
            if (name.endsWith("." + ext)) return true;
        }
        return false;
    }

    /** A decoded APK project: a folder with apktool.yml or apktool.json. */
    static boolean isProject(File file) {
        // For a plain file both lookups fail, so it gives false.
        return new File(file, "apktool.yml").isFile() || new File(file, "apktool.json").isFile();
    }

    /** A single decoded project folder. */
    static boolean project(File[] files) {
        return single(files) && isProject(files[0]);
    }

    /** A single folder of decoded split APKs: two or more subfolders with a manifest. */
    static boolean splitsFolder(File[] files) {
        if (!single(files) || !files[0].isDirectory()) return false;
        // Only direct subfolders are checked. Example: base and config.arm64, each with an
        // AndroidManifest.xml, pass, while one such folder alone does not. An unreadable folder
        // makes listFiles return null and fails.
        File[] splits = files[0].listFiles(f -> new File(f, "AndroidManifest.xml").isFile());
        return splits != null && splits.length > 1;
    }

    /** Anti-split that keeps the merged project as a source folder. */
    static void mergeToSource(Context context, FileSelection selection, File[] files) {
        AntiSplitTask task = new AntiSplitTask(context, selection, 1);
        // The same task as the plain merge, with setWithSource switched on before execute.
        task.setWithSource(true);
        task.execute(files);
    }

    /** A single smali folder: smali, smali_classes2 ... */
    static boolean smaliFolder(File[] files) {
        // A name prefix test, so smali and smali_classes2 both pass; the folder's contents aren't
        // looked at.
        return single(files) && files[0].isDirectory() && files[0].getName().startsWith("smali");
    }
}

/*
 * Renders an image to a PNG on a worker thread, writing it next to the source file or into the
 * configured output folder. extractImage renders either the drawable from setIcon, when the first
 * argument is null, or the SVG given by the first argument, at the constructor's width and height.
 * saveBitmap then picks the folder and a unique name. errorMessage serves both outcomes: after
 * success it holds the message naming the saved file, after failure the reason. onExtractFinished
 * toasts that message and asks the main activity to refresh its file list.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.util.BitmapUtils;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

public class ImageExtractTask extends AsyncTask {

    private File sourceFile;
    private Context context;
    private int width;
    private int height;
    private String errorMessage;
    private Drawable icon;

    private AlertDialog dialog;

    public ImageExtractTask(final Context context, final File sourceFile, final int width, final int height) {
        this.context = context;
        this.sourceFile = sourceFile;
        this.width = width;
        this.height = height;
    }

    /**
     * Used only when extractImage receives a null first argument, so it has to be set before
     * execute.
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    protected void onPreExecute() {
        View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
        ((TextView) view.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .create();
        dialog.show();
    }

    protected Boolean extractImage(String[] args) {
        Bitmap extracted = null;
        try {
            extracted = args[0] == null ? BitmapUtils.renderDrawable(icon, width, height) : BitmapUtils.renderSvg(args[0], width, height);
            return saveBitmap(extracted);
        } catch (OutOfMemoryError ex) {
            errorMessage = ex.getMessage();
            return false;
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }
    }

    protected void onExtractFinished(Boolean result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        if (result) {
            // On success errorMessage holds the extraction message set by saveBitmap, so it is
            // shown without the error format.
            Toaster.showMessage(context, errorMessage);
        } else {
            Toaster.showMessage(context, context.getString(R.string.errorf, errorMessage));
        }
        MainActivity.getInstance().refreshFileList();
    }

    private boolean saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            errorMessage = "bitmap is null";
            return false;
        }
        // Only the last extension is stripped, and only when the dot is not the first character.
        // Example: icon.svg gives icon, while .hidden stays .hidden; uniqueName then receives .png
        // as the extension.
        int extensionIndex = sourceFile.getName().lastIndexOf('.');
        String name = sourceFile.getName();
        if (extensionIndex > 0) {
            name = name.substring(0, extensionIndex);
        }
        String outDir = null;
        // The output folder is used when the source folder is not writable or all_to_out_dir is
        // on. It is created if missing and must then be a directory, and each failure leaves its
        // own message.
        if (!FileUtils.isWritable(context, sourceFile.getParentFile()) || Settings.getBoolean(context, "all_to_out_dir", false)) {
            outDir = Settings.outputDir;
            if (outDir == null) {
                errorMessage = context.getString(R.string.output_directory_not_set);
                return false;
            }
            File outDirectory = new File(outDir);
            if (!outDirectory.exists()) {
                if (!outDirectory.mkdirs()) {
                    errorMessage = context.getString(R.string.output_directory_not_extsts, outDir);
                    return false;
                }
            }
            if (!outDirectory.isDirectory()) {
                errorMessage = context.getString(R.string.not_directory, outDir);
                return false;
            }
        } else {
            outDir = sourceFile.getParent();
        }
        final File outputFile = new File(outDir, FileUtils.uniqueName(context, outDir, name, ".png", 0));
        BitmapUtils.save(bitmap, outputFile);
        errorMessage = context.getString(R.string.extraction, outputFile.getAbsolutePath());
        return true;
    }

    @Override
    protected Object doInBackground(Object[] p) {
        return extractImage((String[]) p);
    }

    @Override
    protected void onPostExecute(Object p) {
        onExtractFinished((Boolean) p);
    }

}

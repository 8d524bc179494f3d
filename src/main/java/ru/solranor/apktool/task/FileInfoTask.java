/*
 * Gathers a short metadata list for one file on a background thread, then shows it in a TextView
 * on the UI thread. The caller passes the File as the first argument to execute(). doInBackground
 * builds the list through buildInfo, and onPostExecute hands it to showInfo. The constructor
 * stores the view's tag, and showInfo compares it again, so a result that arrives after the view
 * was given another tag is dropped.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.ApkInfo;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.SizeFormat;
import ru.solranor.apktool.util.Toaster;

public class FileInfoTask extends AsyncTask {

    private boolean highlight;
    private TextView textView;
    private Context context;
    private String tag;

    public FileInfoTask(Context context, TextView textView, boolean highlight) {
        this.context = context;
        this.textView = textView;
        // Placeholder text shown until showInfo replaces it; it stays if the tag changes before
        // the result arrives.
        this.textView.setText("...");
        // The view must already carry a non-null tag, or toString() throws here.
        this.tag = textView.getTag().toString();
        this.highlight = highlight;
    }

    /**
     * Only s[0] is read. Items come in a fixed order: date, then size, apk version, folder count
     * and file count when they apply. Since i always equals the list size, add(i++) simply
     * appends.
     */
    protected List<String> buildInfo(File... s) {
        File file = s[0];
        boolean isDir = file.isDirectory();
        long lastModified = file.lastModified();
        List<String> meta = new ArrayList<>();
        meta.add(0, Toaster.formatDate(lastModified));
        int i = 1;
        // Files always show their size, folders only when enabled in settings
        if (Settings.showFolderSize && isDir || !isDir) {
            long size = FileUtils.getSize(context, file);
            meta.add(i++, SizeFormat.format(size, Settings.sizeFormat));
        }
        if (file.getName().endsWith(".apk")) {
            ApkInfo info = new ApkInfo(context, file.getAbsolutePath());
            if (info.isValid()) {
                // For example, version name "1.2" and code 12 give "v1.2(12)".
                meta.add(i++, "v" + info.getVersionName() + "(" + info.getVersionCode() + ")");
            }
        }
        if (isDir) {
            // If counting throws, the error is only printed and items added so far are kept. A
            // failure in the second call leaves the folder count without a file count.
            try {
                // The call with true is labelled with the folders string; the one with false is
                // labelled with the files string.
                meta.add(i++, context.getString(R.string.foldersc) + " " + FileUtils.countChildren(context, file, true, false));
                meta.add(i++, context.getString(R.string.filesc) + " " + FileUtils.countChildren(context, file, false, false));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
        return meta;
    }

    protected void showInfo(List<String> info) {
        // The view may have been recycled for another file in the meantime
        if (textView.getTag().toString().equals(tag)) {
            // Items are joined with ", ". The content description always gets the plain joined
            // text, even when the visible text is styled.
            String meta = AppUtils.join(info, ", ");
            textView.setContentDescription(meta);
            if (highlight) {
                SpannableString spannable = new SpannableString(meta);
                // The span covers the whole string.
                spannable.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_green)), 0, meta.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, meta.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannable);
            } else {
                textView.setText(meta);
            }
            // The view is made visible only when the tag still matches.
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Object doInBackground(Object[] arg0) {
        // execute() must be given File arguments, or this cast throws on the background thread.
        return buildInfo((File[]) arg0);
    }

    @Override
    protected void onPostExecute(Object result) {
        showInfo((List<String>) result);
    }

}

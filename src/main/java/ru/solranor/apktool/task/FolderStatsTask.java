/*
 * Counts folders, files and total bytes for a selection on a worker thread and shows the result.
 * onPreExecute puts up a non-cancelable progress dialog. doInBackground passes the array to
 * countFiles, which either writes string values into the stats map or records an error message.
 * onPostExecute closes the dialog and shows either the stats or a formatted error.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.HashMap;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Toaster;

public class FolderStatsTask extends AsyncTask {

  private Context context;
  private String errorMessage;
  private HashMap<String, String> stats;
  private AlertDialog dialog;

  public FolderStatsTask(final Context context) {
    this.context = context;
    errorMessage = "";
    stats = new HashMap<String, String>();
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
    ((TextView) view.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
    dialog = new AlertDialog.Builder(context)
      .setView(view)
      .setCancelable(false)
      .create();
    dialog.show();
  }

  protected Boolean countFiles(File[] files) {
    try {
      int folderCount = 0;
      int fileCount = 0;
      long size = 0L;

      File file;
      for (int i = 0; i < files.length; i++) {
        file = files[i];
        // A selected directory counts itself, plus what countChildren reports for folders (third
        // argument true) and for files (false). A plain file counts once. Example: one folder and
        // one file give folders = 1 + its folder count, and files = its file count + 1.
        if (file.isDirectory()) {
          folderCount++;
          folderCount += FileUtils.countChildren(context, file, true, true);
          fileCount += FileUtils.countChildren(context, file, false, true);
        } else {
          fileCount++;
        }
        size += FileUtils.getSize(context, file);
      }
      // The parent of the first entry stands for the whole selection. An empty array throws here,
      // and the exception message ends up in the error branch.
      stats.put("path", files[0].getParent());
      stats.put("folders", String.valueOf(folderCount));
      stats.put("files", String.valueOf(fileCount));
      // Size is stored as the raw byte total written as a decimal string.
      stats.put("size", Long.toString(size));
      return true;
    } catch (OutOfMemoryError e) {
      errorMessage = e.getMessage();
    } catch (Exception e) {
      errorMessage = e.getMessage();
    }
    return false;
  }

  protected void showResult(Boolean success) {
    if (dialog != null && dialog.isShowing()) {
      dialog.cancel();
    }
    if (success) {
      AppUtils.showStats(context, stats);
    } else {
      Toaster.showMessage(context, context.getString(R.string.errorf, errorMessage));
    }
  }

  @Override
  protected Object doInBackground(Object[] p) {
    return countFiles((File[]) p);
  }

  @Override
  protected void onPostExecute(Object p) {
    showResult((Boolean) p);
  }

}

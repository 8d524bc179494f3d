/*
 * Carries out a rename plan, a map from source path to target path, off the main thread and
 * reports the outcome. The constructor shows a non-cancelable wait dialog at once. doInBackground
 * runs renameAll, which fills the success count and the list of new absolute paths. onPostExecute
 * then hands over to onRenameFinished, which dismisses the dialog, toasts how many planned entries
 * succeeded, and refreshes both the calling selection and the shared files fragment.
 */
package ru.solranor.apktool.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.editor.FragmentHolder;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.Toaster;

public class BatchRenameTask extends AsyncTask {

  private Context context;
  private FileSelection fragment;
  private ProgressDialog progressDialog;

  /**
   * Its size is the total in the final toast, so entries whose two sides are equal still count as
   * planned even though they are never renamed.
   */
  private HashMap<String, String> renamedPaths;

  private int renamedCount;
  private List<String> renamedNames;

  public BatchRenameTask(final Context context, final FileSelection fragment, final HashMap<String, String> renamedPaths) {
    this.context = context;
    this.fragment = fragment;
    this.renamedPaths = renamedPaths;
    renamedCount = 0;
    renamedNames = new ArrayList<String>();
    progressDialog = new ProgressDialog(context);
    progressDialog.setCancelable(false);
    progressDialog.setMessage(context.getString(R.string.mplease_wait));
    progressDialog.show();
  }

  protected Boolean renameAll(File[] currentFiles) {
    Map.Entry entry;
    for (Iterator itt = renamedPaths.entrySet().iterator(); itt.hasNext();) {
      entry = (Map.Entry) itt.next();
      File initialFile = new File((String) entry.getKey());
      File outputFile = new File((String) entry.getValue());
      // Unchanged entries are skipped. A plan of 3 entries with 1 unchanged can therefore report
      // at most 2 of 3.
      if (!initialFile.equals(outputFile)) {
        if (initialFile.renameTo(outputFile)) {
          renamedCount++;
          renamedNames.add(outputFile.getAbsolutePath());
        }
      }
    }
    return null;
  }

  protected void onRenameFinished(Boolean result) {
    try {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    } catch (Exception ex) {}

    Toaster.toastFormatted(context, R.string.success_of, new Object[] { renamedCount, renamedPaths.size() });
    if (fragment != null) {
      fragment.refresh();
      // Selection runs after refresh and uses the new absolute paths collected in renameAll.
      fragment.selectFiles(renamedNames);
    }
    FragmentHolder.filesFragment.update();
  }

  @Override
  protected Object doInBackground(Object[] p) {
    return renameAll((File[]) p);
  }

  @Override
  protected void onPostExecute(Object p) {
    onRenameFinished((Boolean) p);
  }

}

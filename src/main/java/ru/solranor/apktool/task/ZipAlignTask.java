/*
 * Repacks archives in place with excluded names and entries dropped, and zip-aligns APKs. Each
 * result goes to an Aligner that writes it back to the original path, signing it when needed. The
 * setters configure exclusions and signature keeping before execute. onAlignFinished closes the
 * progress dialog, refreshes the selection, and shows the last recorded error. Each file's temp
 * output and API level travel to the Aligner inside an AlignResultHandler, and the original path
 * is written only when that callback runs.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.ApkManifest;
import ru.solranor.apktool.util.ArchiveUtils;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.archive.FileEntry;
import ru.solranor.zipalign.ZipAligner;

public class ZipAlignTask extends AsyncTask {

  private Context context;
  private FileSelection fragment;
  private AlertDialog dialog;

  private int mode;
  /**
   * Holds only the most recent failure, so with several failing files the toast names just the
   * last one; null means none.
   */
  private String errorMessage;
  private boolean preserveSignatures;
  private List<String> excludedNames;
  private List<FileEntry> excludedEntries;

  public ZipAlignTask(final Context context, final int mode, final FileSelection fragment) {
    this.context = context;
    this.mode = mode;
    this.fragment = fragment;
    errorMessage = null;
    preserveSignatures = false;
    excludedNames = new ArrayList<String>();
    excludedEntries = new ArrayList<FileEntry>();
  }

  public void addExcludedNames(List<String> names) {
    excludedNames.addAll(names);
  }

  public void addExcludedEntries(List<FileEntry> entries) {
    excludedEntries.addAll(entries);
  }

  public void setPreserveSignatures(boolean preserve) {
    preserveSignatures = preserve;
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

  
  protected Boolean alignFiles(File[] files) {
    int errorsNum = 0;
    boolean apk;
    for (int k=0; k<files.length; k++) {
      final File currentFile = files[k];
      try {
        // AlignResultHandler reads this array when it signs.
        final int[] targetApi = new int[1];
        // Only names ending in .apk, in any letter case, get manifest parsing and alignment; every
        // other file is repacked with level 14.
        apk = currentFile.getName().toLowerCase().endsWith(".apk");
        if (apk) {
          ApkManifest aparser;
          try {
            aparser = new ApkManifest(currentFile);
            targetApi[0] = aparser.getMinSdkVersion();
          } catch (Exception ex) {
            targetApi[0] = 14;
          }
        } else {
          targetApi[0] = 14;
        }
        File outFile = File.createTempFile("APKTOOL_M", null);
        // The original is moved aside, for example app.apk to app.apk.bak, and repacking reads
        // from there. This frees the original path for the write-back in the callback.
        File inFile = new File(currentFile.getAbsolutePath() + ".bak");
        currentFile.renameTo(inFile);
        if (apk) {
          // Only APK files are zip-aligned.
          final File rawTempFile = File.createTempFile("APKTOOL_M", ".unalign");
          ArchiveUtils.repack(inFile.getAbsolutePath(), rawTempFile.getAbsolutePath(), excludedNames, excludedEntries, preserveSignatures);
          // Aligns to 4-byte boundaries from the repacked copy into the temp output, and the
          // unaligned copy is then removed.
          ZipAligner.align(rawTempFile.getAbsolutePath(), outFile.getAbsolutePath(), 4, true);
          rawTempFile.delete();
        } else {
          ArchiveUtils.repack(inFile.getAbsolutePath(), outFile.getAbsolutePath(), excludedNames, excludedEntries, preserveSignatures);
        }
        // The write-back to the original path happens only when the Aligner calls onFinished.
        Aligner.AlignCallback callback = new AlignResultHandler(outFile, currentFile, targetApi);
        Aligner.create(context, mode, callback);
      } catch (OutOfMemoryError e) {
        errorsNum++;
        errorMessage = e.getMessage();
      } catch (Exception er) {
        errorsNum++;
        errorMessage = er.getMessage();
      }
    }
    // True only when every file passed repack and alignment; the later write-back in the callback
    // is not counted.
    return errorsNum == 0;
  }

  protected void onAlignFinished(Boolean result) {
    if (dialog != null && dialog.isShowing()) {
      dialog.cancel();
    }
    if (fragment != null) {
      fragment.refresh();
    }
    // The toast depends on errorMessage, not on the result, so a failure is reported even when
    // other files succeeded.
    if (errorMessage != null) {
      Toaster.showMessage(context, context.getString(R.string.errorf, errorMessage));
    }
  }

  
  @Override
  protected Object doInBackground(Object[] p) {
    return alignFiles((File[]) p);
  }

  @Override
  protected void onPostExecute(Object p) {
    onAlignFinished((Boolean) p);
  }

  /**
   * Writes the processed temporary file to the original path, signing it first unless it is
   * already signed, and deletes the temporary file either way. targetApi[0] holds the API level
   * from alignFiles.
   */
  class AlignResultHandler
    implements Aligner.AlignCallback
  {

    private final File tempFile;
    private final File originalFile;
    /**
     * The array filled in alignFiles, holding the API level used when signing.
     */
    private final int[] targetApi;

    @Override
    public void onFinished(Aligner aligner, boolean isSigned) {
      // An already signed result is copied as is. Otherwise the aligner signs from the temp file
      // straight to the original path, with no log target.
      if (isSigned) {
        FileUtils.copy(tempFile, originalFile);
      } else {
        aligner.sign(tempFile, originalFile, targetApi[0], null);
      }
      if (tempFile.exists()) {
        tempFile.delete();
      }
    }

    AlignResultHandler(final File tempFile, final File originalFile, final int[] targetApi) {
      this.tempFile = tempFile;
      this.originalFile = originalFile;
      this.targetApi = targetApi;
    }
  }

}

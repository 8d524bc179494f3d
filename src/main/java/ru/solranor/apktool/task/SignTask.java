/*
 * Signs one APK per call as a BaseTask step and writes the result next to the input or into the
 * configured output folder. processFile reads the minimum SDK level from the manifest, asks
 * outputFileFor for a name with a _sign suffix, records it as the result file, and hands both
 * paths to the Aligner with this task as log target. When no selection fragment was given,
 * onResult also clears the main activity's shown file.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.ApkManifest;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;

public class SignTask extends BaseTask {

  private Context context;
  private FileSelection fragment;
  private final Aligner signer;

  public SignTask(final Context context, final FileSelection fragment, final Aligner signer) {
    super(context, fragment);
    this.context = context;
    this.signer = signer;
    this.fragment = fragment;
  }

  @Override
  protected int getTitle() {
    return R.string.sign_run_title;
  }

  @Override
  protected boolean processFile(final File apkFile) {
    logText(R.string.sign_run_title, null);
    int targetApi;
    try {
      targetApi = new ApkManifest(apkFile).getMinSdkVersion();
    } catch (Exception ex) {
      ex.printStackTrace();
      // An unreadable manifest falls back to level 14.
      targetApi = 14;
    }
    // A parsed level below 1 is treated like a failed parse.
    if (targetApi < 1) {
      targetApi = 14;
    }
    // outputFileFor returns null after calling logError() when the output folder can't be used.
    File outputFile = outputFileFor(apkFile, apkFile.getName(), this);
    if (outputFile == null) {
      return false;
    }
    setResultFile(outputFile);
    return signer.sign(apkFile, outputFile, targetApi, this);
  }

  @Override
  protected void onResult(Boolean result) {
    super.onResult(result);
    if (fragment == null) {
      MainActivity.getInstance().showFile(null);
    }
  }

  public File outputFileFor(final File inputFile, String appName, BaseTask baseTask) {
    final String outputDir = inputFile.getParent();
    if (appName == null) {
      appName = inputFile.getName();
    }
    String outputFilename;
    // The output folder is used when all_to_out_dir is set or the input file itself is not
    // writable; otherwise the result goes beside the input.
    boolean toOutDir = Settings.getBoolean(context, "all_to_out_dir", false);
    boolean fromOutDir = !FileUtils.isWritable(context, inputFile);
    if (toOutDir || fromOutDir) {
      String outDir = Settings.outputDir;
      if (outDir == null) {
        // Returning null after logging lets processFile stop without signing.
        baseTask.logError(R.string.output_directory_not_set);
        return null;
      }
      File outDirectory = new File(outDir);
      if (!outDirectory.exists()) {
        if (!outDirectory.mkdirs()) {
          baseTask.logError(R.string.output_directory_not_extsts, outDir);
          return null;
        }
      }
      if (!outDirectory.isDirectory()) {
        baseTask.logError(R.string.not_directory, outDir);
        return null;
      }
      // Example: app.apk gives base app_sign and extension .apk, which are passed to uniqueName
      // together with the chosen folder.
      final String[] nameArr = FileUtils.splitName(appName);
      outputFilename = FileUtils.uniqueName(context, outDir, nameArr[0] + "_sign", "." + nameArr[1], 0);
      return new File(outDir, outputFilename);
    } else {
      final String[] nameArr = FileUtils.splitName(appName);
      outputFilename = FileUtils.uniqueName(context, outputDir, nameArr[0] + "_sign", "." + nameArr[1], 0);
      return new File(outputDir, outputFilename);
    }
  }

}

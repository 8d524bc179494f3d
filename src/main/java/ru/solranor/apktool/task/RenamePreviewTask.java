/*
 * Builds a rename plan for selected files on a worker thread and shows it for confirmation before
 * anything is renamed. renameFiles derives each new name from an optional template, an optional
 * search-and-replace, the file's index, and a safe, unique name, and stores source path to target
 * path in renamedPaths. showPreview lists every pair in red and green with a Rename button. Its
 * RenameClickListener hands the same map to BatchRenameTask and closes both this preview and the
 * dialog passed to the constructor.
 */
package ru.solranor.apktool.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

public class RenamePreviewTask extends AsyncTask {

  private Context context;
  private FileSelection fragment;
  private ProgressDialog progressDialog;
  /**
   * Supports {NAME}, {EXT}, {DATE}, {TIME} and separator forms such as {NAME_}. When it is null
   * the template step is skipped and the original extension is kept.
   */
  private String nameTemplate;
  private String searchRegex;
  private String replacement;
  private boolean useRegex;
  /**
   * It is passed to uniqueName while still being built, so each call sees the targets planned
   * before it.
   */
  private HashMap<String, String> renamedPaths;

  private AlertDialog dialog;

  public RenamePreviewTask(final Context context, final FileSelection fragment, final String nameTemplate, final String search, final String replace, final boolean useRegex, final AlertDialog dialog) {
    this.context = context;
    this.fragment = fragment;
    this.nameTemplate = nameTemplate;
    this.searchRegex = search;
    this.replacement = replace;
    this.useRegex = useRegex;
    this.dialog = dialog;
    renamedPaths = new HashMap<String, String>();
    progressDialog = new ProgressDialog(context);
    progressDialog.setCancelable(false);
    progressDialog.setMessage(context.getString(R.string.mplease_wait));
    progressDialog.show();
  }

  protected Boolean renameFiles(File[] files) {
    try {
      File initialFile;
      for (int k=0; k<files.length; k++) {
        initialFile = files[k];
        // Files that no longer exist are left out of the plan entirely, so neither the preview nor
        // the later toast counts them.
        if (!initialFile.exists()) {
          continue;
        }
        String nameNoExt;
        String nameExt;
        // Index 0 is the base and index 1 the extension without its dot; the code below adds the
        // dot itself.
        String[] nameExtArr = FileUtils.splitName(initialFile.getName());

        nameNoExt = nameExtArr[0];
        nameExt = nameExtArr[1];

        final File inputDir = initialFile.getParentFile();
        outputDir = inputDir;
        if (nameTemplate != null) {
          // File Name Template
          StringBuffer buff = new StringBuffer();
          // Search for groups like {NAME<sep>}, {DATE<sep>} or {TIME<sep>}
          Pattern regEx = Pattern.compile("\\{(NAME|DATE|TIME)([^\\}]+)\\}");
          // Replace values
          Matcher mtr = regEx.matcher(nameTemplate);
          while (mtr.find()) {
            if (mtr.group(1).equals("NAME")) {
              // Replace whitespace by the selected separator
              // If that fails, replace plain spaces only
              String separatedName;
              try {
                // The separator is used as a regex replacement, which can throw on '$' or '\'; the
                // fallback swaps only literal spaces. Example: 'my photo' with {NAME_} becomes
                // 'my_photo'.
                separatedName = nameNoExt.replaceAll("\\s", mtr.group(2));
              } catch (Exception e) {
                separatedName = nameNoExt.replace(" ", mtr.group(2));
              }
              // Quoted, since appendReplacement treats '$' and '\' as special, and names such as
              // "Outer$Inner.class" hold them.
              mtr.appendReplacement(buff, Matcher.quoteReplacement(separatedName));
            } else if (mtr.group(1).equals("DATE")) {
              // Put date with the selected separator
              String dateString;
              try {
                // The separator replaces each hyphen of the fixed pattern, so {DATE.} yields
                // yyyy.MM.dd and {TIME:} yields HH:mm:ss.
                dateString = Toaster.formatNow("yyyy-MM-dd").replace("-", mtr.group(2));
              } catch (Exception e) {
                dateString = Toaster.formatNow("yyyy-MM-dd");
              }
              mtr.appendReplacement(buff, dateString);
            } else if (mtr.group(1).equals("TIME")) {
              // Put time with the selected separator
              String timeString;
              try {
                timeString = Toaster.formatNow("HH-mm-ss").replace("-", mtr.group(2));
              } catch (Exception e) {
                timeString = Toaster.formatNow("HH-mm-ss");
              }
              mtr.appendReplacement(buff, timeString);
            }
          }
          // appendTail copies the text after the last match, and the plain-placeholder chain then
          // works on the whole result.
          mtr.appendTail(buff);
          // Replace variables that do not need special formatting
          nameNoExt = buff.toString()
              .replace("{NAME}", nameNoExt)
              .replace("{EXT}", nameExt)
              .replace("{DATE}", Toaster.formatNow("yyyyMMdd"))
              .replace("{TIME}", Toaster.formatNow("HHmmss"))
              .replace("\\{", "{")
              .replace("\\}", "}");
        }
        // Search and replace runs after the template, so it can also rewrite text the template
        // inserted. With regex on, an invalid pattern or replacement falls back to a literal
        // replace.
        if (searchRegex != null) {
          // Use regex if enabled
          if (useRegex) {
            try {
              nameNoExt = nameNoExt.replaceAll(searchRegex, replacement);
            } catch (Exception e) {
              nameNoExt = nameNoExt.replace(searchRegex, replacement);
            }
          } else {
            nameNoExt = nameNoExt.replace(searchRegex, replacement);
          }
        }
        // The extension is read again from the rebuilt name: a template puts it back with {EXT},
        // without a template the original one is kept.
        if (nameTemplate == null && !nameExt.isEmpty()) {
          nameNoExt = nameNoExt + "." + nameExt;
        }
        // applyIndex receives the file's position k in the selection. The result is split again,
        // so a template such as {NAME}_x.{EXT} yields its base and extension anew.
        String[] newNameArr = FileUtils.splitName(Toaster.applyIndex(nameNoExt, k));
        nameExt = newNameArr[1];
        if (!nameExt.isEmpty()) {
          nameExt = "." + nameExt;
        }
        // uniqueName receives the safeName form of the base, so the same form is compared on the
        // next line.
        String finalFilename = FileUtils.uniqueName(context, outputDir.getAbsolutePath(), Toaster.safeName(newNameArr[0]), nameExt, 0, renamedPaths);
        // A name that does not change is kept: the file itself is no clash
        if (initialFile.getName().equals(Toaster.safeName(newNameArr[0]) + nameExt)) finalFilename = initialFile.getName();
        // Map the source path to its planned new path
        renamedPaths.put(initialFile.getAbsolutePath(), outputDir.getAbsolutePath() + File.separator + finalFilename);
      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Set for each file to that file's own folder, so planned targets always stay in the source
   * folder.
   */
  private File outputDir;

  /**
   * A failed plan shows an error and no Rename. Every planned pair is listed, including unchanged
   * ones.
   */
  protected void showPreview(Boolean success) {
    try {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    } catch (Exception ex) {}
    // A false result means an exception stopped planning, and no partial plan is shown.
    if (!success.booleanValue()) {
      Toaster.showToast(context, R.string.error);
      return;
    }

    int oldColor = ColorUtils.getColor(context, R.color.dark_red);
    int newColor = ColorUtils.getColor(context, R.color.dark_green);

    File initialFile = null, finalFile = null;
    SpannableString ss;
    SpannableStringBuilder previewBuilder = new SpannableStringBuilder();
    Map.Entry entry;
    int pos = 0;
    // HashMap order is not the selection order, so pairs appear in the map's iteration order.
    for (Iterator itt = renamedPaths.entrySet().iterator(); itt.hasNext();) {
      // Let's add this after the first element
      if (pos++ > 0) {
        previewBuilder.append("\n\n");
      }
      entry = (Map.Entry) itt.next();
      initialFile = new File((String) entry.getKey());
      finalFile = new File((String) entry.getValue());
      ss = new SpannableString(initialFile.getName());
      ss.setSpan(new ForegroundColorSpan(oldColor), 0, initialFile.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      previewBuilder.append(ss);
      previewBuilder.append(" -> ");
      ss = new SpannableString(finalFile.getName());
      ss.setSpan(new ForegroundColorSpan(newColor), 0, finalFile.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      previewBuilder.append(ss);
    }

    AlertDialog dialog = new AlertDialog.Builder(context)
      .setTitle(R.string.preview)
      .setMessage(previewBuilder)
      .setPositiveButton(R.string.rename, new RenameClickListener())
      .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
      .create();
    dialog.show();
    // Shrinks the list to two sp below the configured font size; any failure keeps the default
    // size.
    try {
      TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
      messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Settings.fontSize - 2);
    } catch (Exception ex) {}
  }

  
  @Override
  protected Object doInBackground(Object[] p) {
    return renameFiles((File[]) p);
  }

  @Override
  protected void onPostExecute(Object p) {
    showPreview((Boolean) p);
  }
  /**
   * Runs only on the positive button, so nothing is renamed until the user confirms the preview.
   */
  class RenameClickListener
    implements DialogInterface.OnClickListener
  {

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
      try {
        // BatchRenameTask works from renamedPaths, so an empty File array is passed.
        new BatchRenameTask(context, fragment, renamedPaths).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[0]);
      } catch (RejectedExecutionException e) {
        Toaster.showToast(context, R.string.error_try_again);
      }
      // Closes the rename options dialog handed to the constructor, then this preview.
      RenamePreviewTask.this.dialog.cancel();
      dialog.dismiss();
    }
  }


}

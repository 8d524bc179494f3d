/*
 * Installs a set of split APKs in one BaseTask run, optionally signing each part first.
 * processFiles handles the whole array: with signFirst, each input is signed to a _sign copy at
 * API level 14 and the first failure stops the run. The resulting files then go to
 * SplitInstallerHelper together. onResult posts a notification and refreshes the folder of the
 * first input before BaseTask's own handling.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.service.NotificationHelper;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.sai.SplitInstallerHelper;

public class SplitInstallTask extends BaseTask {

    private Context context;
    private Aligner signer;
    private boolean signFirst;
    private File[] outputFiles;
    private File outputDir;

    public SplitInstallTask(final Context context, final FileSelection fragment, final Aligner signer, final boolean signFirst) {
        super(context, fragment);
        this.context = context;
        this.signer = signer;
        this.signFirst = signFirst;
    }

    @Override
    protected int getTitle() {
        return R.string.split_install;
    }

    @Override
    protected boolean processFile(File currentFile) {
        return true;
    }

    @Override
    protected Boolean processFiles(File[] files) {
        // Kept for the refresh in onResult; an empty array throws here.
        outputDir = files[0].getParentFile();
        if (signFirst) {
            logText(R.string.sign_run_title, null);
            outputFiles = new File[files.length];
            for (int k=0; k<files.length; k++) {
                final File outputFile = signedFileFor(files[k], files[k].getName());
                if (signer.sign(files[k], outputFile, 14, this)) {
                    outputFiles[k] = outputFile;
                    // The unsigned input is removed only after its signed copy succeeds. A failure
                    // partway leaves earlier parts already replaced by signed copies and later
                    // parts untouched.
                    files[k].delete();
                } else {
                    return false;
                }
            }
        } else {
            outputFiles = files;
        }
        logText(R.string.split_install, null);
        SplitInstallerHelper sih = new SplitInstallerHelper(context);
        sih.install(outputFiles);
        return true;
    }

    @Override
    protected void onResult(Boolean result) {
        NotificationHelper nh = new NotificationHelper(context);
        // A fixed id and channel name are used for each run's notification.
        nh.setId(1010);
        nh.setChannel("split_installer");
        nh.createChannel(context.getText(R.string.split_install), context.getText(R.string.split_install_toast));
        nh.show(context.getString(R.string.app_name), context.getString(R.string.split_install_toast));
        refresh(outputDir);
        super.onResult(result);
    }

    @Override
    protected boolean hasTextOutput() {
        return false;
    }

    public File signedFileFor(final File inputFile, String appName) {
        final String outputDir = inputFile.getParent();
        if (appName == null) {
            appName = inputFile.getName();
        }
        String outputFilename;
        // The full name, extension included, goes to uniqueNameWithSuffix together with the _sign
        // suffix; SignTask instead splits the name itself.
        outputFilename = FileUtils.uniqueNameWithSuffix(context, outputDir, appName, "_sign", 0);
        return new File(outputDir, outputFilename);
    }

}

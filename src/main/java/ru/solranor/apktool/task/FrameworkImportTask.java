/*
 * Imports a framework file through BaseTask. processFile logs a wait message, creates an a_2 with
 * this task, sets its a field to d_2.t and calls a(file). It returns true, or it returns false
 * after publishing the exception message.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import b.a.c.a_2;
import b.a.d_2;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.fragment.errors.FileSelection;

public class FrameworkImportTask extends BaseTask {

    public FrameworkImportTask(Context context) {
        super(context, (FileSelection) null);
    }

    @Override
    protected int getTitle() {
        return R.string.import_framework;
    }

    @Override
    protected boolean processFile(File file) {
        logText(R.string.mplease_wait, (Object) null);
        boolean result;
        try {
            a_2 fi = new a_2(this);
            fi.a = d_2.t;
            fi.a(file);
            result = true;
        } catch (Exception e) {
            // The message is shown with an "E: " prefix.
            publishProgress(new CharSequence[]{"E: " + e.getMessage()});
            result = false;
        }
        return result;
    }

}

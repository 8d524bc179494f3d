/*
 * Runs a file job as an AsyncTask. onPreExecute builds a non-cancelable log dialog. doInBackground
 * sleeps for the delay, then calls processFiles. Each log call publishes a line, which
 * onProgressUpdate adds to the dialog. onPostExecute cancels any ongoing notification and calls
 * onResult, which decides whether the dialog stays open and what to show. The error count is
 * raised on the background thread and read in onResult once the work has ended.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.logging.Level;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.fragment.errors.ErrorsAdapter;
import ru.solranor.apktool.fragment.errors.FileSelection;
import ru.solranor.apktool.service.NotificationHelper;

/**
 * Base of the file jobs: runs processFile on each file in the background, shows a progress dialog
 * with the task's title and the lines it logs, and reports the result. Error lines start with
 * "E: ", warnings with "W: ".
 */
public abstract class BaseTask extends AsyncTask<File, CharSequence, Boolean> {

	private final Context context;
	private final FileSelection selection;
	/**
	 * The log shown in the dialog; only onProgressUpdate and onResult touch it, both on the main
	 * thread.
	 */
	private final StringBuilder text = new StringBuilder();
	private AlertDialog dialog;
	private TextView textView;
	private NotificationHelper notification;
	private File resultFile;
	/**
	 * Raised on the background thread by logError and log, and read on the main thread in
	 * onResult.
	 */
	private volatile int errors;
	private boolean autoClose;
	private boolean notificationEnabled = true;
	private long delay;
	/**
	 * Static, so every task sees the flag, and it stays set until setMerging(false).
	 */
	private static volatile boolean merging;

	public BaseTask(Context context, FileSelection selection) {
		this.context = context;
		this.selection = selection;
	}

	/** The context the task runs in; the libraries the task hands itself to read the app's folders from it. */
	public Context getContext() {
		return context;
	}

	/** The string resource of the dialog and notification title. */
	protected abstract int getTitle();

	/** The work on one file, on the background thread; false when it failed. */
	protected abstract boolean processFile(File file);

	/** Runs processFile on every file; true when each succeeded. */
	protected Boolean processFiles(File[] files) {
		boolean ok = true;
		for (File file : files) {
			// Cancelling stops before the next file; the file under way still finishes.
			if (isCancelled()) return false;
			// A failed file does not stop the loop: with three files where the second fails, all
			// three run and the result is false.
			if (!processFile(file)) ok = false;
		}
		return ok;
	}

	/** False runs the task without the progress dialog. */
	protected boolean isShowProgress() {
		return true;
	}

	/** True: the logged lines are the task's output and the dialog keeps them; false: only the last line shows. */
	protected boolean hasTextOutput() {
		return true;
	}

	/** Whether an error was logged. */
	protected boolean hasFailed() {
		return errors > 0;
	}

	/** With text output, true closes the dialog at the end unless an error was logged. */
	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}

	public void setNotificationEnabled(boolean enabled) {
		notificationEnabled = enabled;
	}

	/** An anti-split (merge of split APKs) is under way: the build that follows works on the merged project. */
	public static void setMerging(boolean merging) {
		BaseTask.merging = merging;
	}

	protected boolean isAntiSplit() {
		return merging;
	}

	/** True: the merged project is kept as a source folder instead of being built. */
	protected boolean isWithSource() {
		return false;
	}

	/** The milliseconds the background work waits before it starts. */
	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	/** The file the task made; it is shown in the file list when the task succeeds. */
	public void setResultFile(File file) {
		resultFile = file;
	}

	public void logText(int resId, Object... args) {
		publishProgress(context.getString(resId, args));
	}

	public void logWarning(int resId, Object... args) {
		publishProgress("W: " + context.getString(resId, args));
	}

	public void logError(int resId, Object... args) {
		errors++;
		// The error is also recorded in ErrorsAdapter under the task's title.
		ErrorsAdapter.add(context.getString(getTitle()), context.getString(resId, args));
		publishProgress("E: " + context.getString(resId, args));
	}

	/** A log record of a library: SEVERE is an error, WARNING a warning, the rest a plain line. */
	public void log(Level level, String message, Throwable thrown) {
		String line = message != null ? message : String.valueOf(thrown);
		// Levels are compared by intValue, so any level at or above SEVERE counts as an error.
		if (level.intValue() >= Level.SEVERE.intValue()) {
			errors++;
			ErrorsAdapter.add(context.getString(getTitle()), line);
			publishProgress("E: " + line);
		} else if (level.intValue() >= Level.WARNING.intValue()) {
			publishProgress("W: " + line);
		} else {
			publishProgress(line);
		}
	}

	/** Shows the ongoing notification of this task on the channel named by tag. */
	protected void startNotification(String title, String tag) {
		if (!notificationEnabled) return;
		notification = new NotificationHelper(context);
		// The title's resource id doubles as the notification id, so tasks with the same title
		// replace one another's notification.
		notification.setId(getTitle());
		notification.setChannel(tag);
		notification.createChannel(title, title);
		notification.show(title, context.getString(R.string.mplease_wait));
	}

	/** Replaces the ongoing notification by the result. */
	protected void showResultNotification(Boolean result) {
		if (!notificationEnabled) return;
		// Without a started notification, one is first made on the tasks channel.
		if (notification == null) {
			startNotification(context.getString(getTitle()), "tasks");
			if (notification == null) return;
		}
		notification.show(context.getString(getTitle()), context.getString(result != null && result ? R.string.complete : R.string.error));
	}

	/** Lists the folder again if the file list shows it; callable from the background thread. */
	protected void refresh(final File dir) {
		// Posted to the main looper because the file list is only touched there; the folder is
		// listed again only when it is the one on screen.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				MainActivity activity = MainActivity.getInstance();
				if (activity != null && activity.getFilesFragment() != null
						&& dir.getPath().equals(activity.getFilesFragment().getPath())) {
					activity.refreshFileList();
				}
			}
		});
	}

	@Override
	protected void onPreExecute() {
		if (!isShowProgress()) return;
		textView = new TextView(context);
		// 16 dp converted to pixels, e.g. 32 px at density 2.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		textView.setPadding(pad, pad, pad, pad);
		textView.setTextIsSelectable(true);
		textView.setText(R.string.mplease_wait);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(textView);
		dialog = new AlertDialog.Builder(context)
			.setTitle(getTitle())
			.setView(scroll)
			.setCancelable(false)
			.setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener) null)
			.create();
		dialog.show();
		// Disabled until onResult, so the dialog cannot be closed while work runs; getButton only
		// works once the dialog is shown.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	@Override
	protected Boolean doInBackground(File... files) {
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// An interrupted wait counts as failure, and no file is processed.
				return false;
			}
		}
		return processFiles(files);
	}

	@Override
	protected void onProgressUpdate(CharSequence... lines) {
		for (CharSequence line : lines) {
			// Without text output the builder is cleared for each line; with it, lines are joined
			// by newlines.
			if (!hasTextOutput()) text.setLength(0);
			else if (text.length() > 0) text.append('\n');
			text.append(line);
		}
		if (textView != null) textView.setText(text);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (notification != null) notification.cancel();
		onResult(result);
	}

	/**
	 * On the main thread when the work is done: closes the dialog, or leaves it open with its log
	 * when the task failed or its text is the output, then shows the result file or lists the
	 * selection's folder again.
	 */
	protected void onResult(Boolean result) {
		boolean ok = result != null && result;
		if (dialog != null) {
			// A logged error fails the task even when processFiles returned true.
			boolean failed = hasFailed() || !ok;
			// Example: with text output, no errors and autoClose false, the dialog stays open with
			// its log; with autoClose true it is dismissed.
			if (failed || (hasTextOutput() && !autoClose)) {
				// textView is set whenever dialog is, since onPreExecute creates both.
				if (failed && text.length() == 0) textView.setText(R.string.error);
				dialog.setCancelable(true);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			} else {
				dialog.dismiss();
			}
		}
		MainActivity activity = MainActivity.getInstance();
		// The result file is shown only on success and while the activity exists; otherwise the
		// selection is given its current file again.
		if (ok && resultFile != null && activity != null) {
			activity.showFile(resultFile);
		} else if (selection != null) {
			selection.setFile(selection.getFile());
		}
	}

}

/*
 * Checks an APK before installing it, then installs it or warns. A wait dialog that cannot be
 * cancelled is shown first. In the background the task validates the archive, reads its signature
 * hashes and, if the package is already installed, compares the version code and the signatures
 * with the installed copy. onPostExecute installs at once on success. Otherwise it shows a warning
 * dialog: its install button still installs, and its options button opens a list of sign, verify,
 * Play Store and app actions. The inner listeners use the task's context, apkFile, apkInfo and
 * flags, which doInBackground sets before any listener exists.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.ApkInfo;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

/**
 * Takes one APK file and returns true when it can be installed without a warning. When it returns
 * false, message holds the text for the warning dialog.
 */
public class ApkSignCheckTask extends AsyncTask<File, Void, Boolean> {
	
	private AlertDialog progressDialog;
	
	private Context context;
	
	private String message;
	
	private File apkFile;
	
	private ApkInfo apkInfo;
	
	/**
	 * When false, a lower version code than the installed one is accepted, and only the signatures
	 * are compared.
	 */
	private boolean checkVersion;
	
	/**
	 * Set only by the version check. InstallClickListener uses it to install through
	 * installApkWithFlags instead of the normal paths.
	 */
	private boolean versionLow;
	
	/**
	 * Chooses between SessionInstallTask and FileUtils.installApk both after a successful check
	 * and from the warning dialog's install button.
	 */
	private boolean autoInstall;
	
	public ApkSignCheckTask(Context context, boolean checkVersion, boolean autoInstall) {
		this.context = context;
		this.checkVersion = checkVersion;
		versionLow = false;
		this.autoInstall = autoInstall;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		View dia = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		((TextView) dia.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
		progressDialog = new AlertDialog.Builder(context).setView(dia).setCancelable(false).create();
		progressDialog.show();
	}
	
	@Override
	protected Boolean doInBackground(File... files) {
		boolean res;
		// Only the first file is used, and at least one must be passed.
		apkFile = files[0];
		apkInfo = new ApkInfo(context, apkFile.getAbsolutePath());
		if (!apkInfo.isValid()) {
			message = context.getString(R.string.mapk_damage);
			res = false;
		} else {
			HashSet<Integer> signatureCrcList = FileUtils.getApkSignatureHashes(context, apkFile.getAbsolutePath());
			// An APK with no signature hashes is reported as unsigned and is never compared with
			// an installed copy.
			if (signatureCrcList.isEmpty()) {
				message = context.getString(R.string.mapk_nosign);
				res = false;
			} else if (!FileUtils.isInstalled(apkInfo.getPackageName(), apkInfo.getPackageManager())) {
				// The package is not installed yet, so there is nothing to compare with and
				// installing can go ahead.
				res = true;
			} else {
				// the package is installed: compare version and signatures with it
				if (checkVersion) {
					try {
						PackageInfo pi = apkInfo.getPackageManager().getPackageInfo(apkInfo.getPackageName(), 0);
						// Equal version codes pass. For example, APK 41 against installed 42 sets
						// versionLow and returns false, so the signatures are never compared.
						boolean versionMatch = apkInfo.getVersionCode() >= pi.versionCode;
						if (!versionMatch) {
							versionLow = true;
							message = context.getString(R.string.mapk_version_low, apkInfo.getVersionName() + "-" + apkInfo.getVersionCode(), pi.versionName + "-" + pi.versionCode);
							return false;
						}
					} catch (PackageManager.NameNotFoundException e) {}
				}
				// Passes only if every hash of the installed package is among the APK's hashes.
				// Extra hashes in the APK do not cause a failure.
				boolean matches = signatureCrcList.containsAll(FileUtils.getInstalledSignatureHashes(context, apkInfo.getPackageName()));
				if (!matches) {
					message = context.getString(R.string.mapk_sign_fail);
					res = false;
				} else {
					res = true;
				}
			}
		}
		return res;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		// Both values are set in doInBackground. If either is missing, no install or warning is
		// offered and only a generic error is shown.
		if (apkFile != null && apkInfo != null) {
			if (result) {
				if (autoInstall) {
					try {
						// Runs on the shared thread pool. A full executor is reported with a toast
						// instead of throwing.
						new SessionInstallTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apkFile);
					} catch (RejectedExecutionException e) {
						Toaster.showToast(context, R.string.error_try_again);
					}
				} else {
					FileUtils.installApk(context, apkFile);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message);
				builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
				builder.setPositiveButton(R.string.install, new InstallClickListener());
				// The null listener is replaced in OptionsShowListener. That way this button opens
				// the options list and does not close the warning dialog.
				builder.setNeutralButton(R.string.mshow_more_options, (DialogInterface.OnClickListener) null);
				AlertDialog warningDialog = builder.create();
				warningDialog.setOnShowListener(new OptionsShowListener(warningDialog));
				// The new Handler is bound to the UI thread that runs onPostExecute. The warning
				// dialog appears 100 ms after the progress dialog was cancelled.
				new Handler().postDelayed(new ShowDialogRunnable(warningDialog), 100);
			}
		} else {
			Toaster.showMessage(context, context.getString(R.string.error));
		}
	}
	
	class ShowDialogRunnable implements Runnable {
		
		private final AlertDialog warningDialog;
		
		@Override
		public void run() {
			warningDialog.show();
		}
		
		ShowDialogRunnable(AlertDialog warningDialog) {
			this.warningDialog = warningDialog;
		}
		
	}
	
	class InstallClickListener implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A warning caused by a too-low version takes priority over autoInstall. It always
			// goes through installApkWithFlags, with both flags passed on.
			if (versionLow) {
				FileUtils.installApkWithFlags(context, apkFile, versionLow, autoInstall);
			} else if (autoInstall) {
				try {
					new SessionInstallTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apkFile);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			} else {
				FileUtils.installApk(context, apkFile);
			}
		}
		
	}
	
	class OptionsShowListener implements DialogInterface.OnShowListener {
		private final AlertDialog warningDialog;
		
		@Override
		public void onShow(DialogInterface d) {
			Button button = warningDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			// The options button is enabled only for a valid APK. For a damaged archive it stays
			// visible but cannot be used.
			button.setEnabled(apkInfo.isValid());
			button.setOnClickListener(new OptionsButtonListener(warningDialog));
		}
		
		OptionsShowListener(AlertDialog warningDialog) {
			this.warningDialog = warningDialog;
		}
		
		class OptionsButtonListener implements View.OnClickListener {
			private final AlertDialog warningDialog;
			
			@Override
			public void onClick(View clicked) {
				List<String> options = new ArrayList<String>();
				options.add(context.getString(R.string.sign));
				options.add(context.getString(R.string.verify));
				options.add(context.getString(R.string.gplay));
				// The last three entries are added only for an installed package. Their positions
				// 3 to 5 match the cases in runOption, and the first three entries match cases 0
				// to 2.
				if (FileUtils.isInstalled(apkInfo.getPackageName(), apkInfo.getPackageManager())) {
					options.add(context.getString(R.string.about));
					options.add(context.getString(R.string.launch_app));
					options.add(context.getString(R.string.delete));
				}
				AlertDialog d = new AlertDialog.Builder(context).setItems(options.toArray(new String[options.size()]), new OptionSelectListener(warningDialog)).setCancelable(true).create();
				d.setOnShowListener(new OptionsDialogShowListener(d));
				d.show();
			}
			
			OptionsButtonListener(AlertDialog warningDialog) {
				this.warningDialog = warningDialog;
			}
			
			class OptionSelectListener implements DialogInterface.OnClickListener {
				private final AlertDialog warningDialog;
				
				@Override
				public void onClick(DialogInterface di, int which) {
					runOption(which, warningDialog);
					di.dismiss();
				}
				
				OptionSelectListener(AlertDialog warningDialog) {
					this.warningDialog = warningDialog;
				}
				
			}
			
			class OptionsDialogShowListener implements DialogInterface.OnShowListener {
				private final AlertDialog optionsDialog;
				
				@Override
				public void onShow(DialogInterface di) {
					optionsDialog.getListView().setOnItemLongClickListener(new OptionLongClickListener());
				}
				
				OptionsDialogShowListener(AlertDialog optionsDialog) {
					this.optionsDialog = optionsDialog;
				}
				
				class OptionLongClickListener implements AdapterView.OnItemLongClickListener {
					
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						// Position 2 is the Play Store entry. A long press on it copies the store
						// link for the package instead of opening it, and returning true stops the
						// long press from being handled further.
						if (position == 2) {
							String link = String.format("https://play.google.com/store/apps/details?id=%s", apkInfo.getPackageName());
							Toaster.copyToClipboard(context, link);
							return true;
						} else {
							return false;
						}
					}
					
				}
				
			}
			
		}
		
	}
	
	class SignRunnable implements Runnable {
		private final int[] choice;
		
		@Override
		public void run() {
			// choice[0] is read only when the runnable runs, so it sees the array's contents at
			// that moment. The array starts as {1, 2}.
			Aligner.create(context, choice[0], new SignResultListener());
		}
		
		SignRunnable(int[] choice) {
			this.choice = choice;
		}
		
		class SignResultListener implements Aligner.AlignCallback {
			
			@Override
			public void onFinished(Aligner aligner, boolean copyOnly) {
				try {
					// The Aligner from Aligner.create is passed to SignTask, which signs the
					// checked apkFile.
					new SignTask(context, null, aligner).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apkFile);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			}
			
		}
		
	}
	
	private void runOption(int which, AlertDialog warningDialog) {
		switch (which) {
			case 0:
				int[] choice = new int[]{1, 2};
				SignRunnable signRunnable = new SignRunnable(choice);
				// The warning dialog is closed before signing starts. Without the custom signature
				// setting, the signing runnable is posted 100 ms later on a new Handler.
				warningDialog.cancel();
				if (Settings.getBoolean(context, "custom_signature_file", false)) {
					// The same choice array is shared with chooseSignature and signRunnable, which
					// it receives to run.
					FileUtils.chooseSignature(context, choice, signRunnable, null);
				} else {
					new Handler().postDelayed(signRunnable, 100);
				}
				break;
			case 1:
				VerifyTask task = new VerifyTask(context);
				// The file is both set on the task and passed as the execute argument.
				task.setApkFile(apkFile);
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apkFile);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
				break;
			case 2:
				AppUtils.openInPlayStore(context, apkInfo.getPackageName());
				break;
			case 3:
				AppUtils.showAppInfo(context, apkInfo.getPackageName());
				break;
			case 4:
				AppUtils.launchApp(context, apkInfo.getPackageName());
				break;
			case 5:
				AppUtils.uninstallApp(context, apkInfo.getPackageName());
				break;
		}
	}
}

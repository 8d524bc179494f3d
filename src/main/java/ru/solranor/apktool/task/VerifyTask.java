/*
 * Checks an APK's signature with apksig's ApkVerifier. On failure it logs the joined errors as one
 * error line. On success it logs the schemes that verified and the subject of each signer
 * certificate. setApkFile, when called, replaces the file the task is executed with.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.text.TextUtils;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

import ru.solranor.apktkol.R;

/**
 * Verifies the signature of an APK with apksig and lists the schemes that verified and the
 * signers' certificates.
 */
public class VerifyTask extends BaseTask {

	private File apkFile;

	public VerifyTask(Context context) {
		super(context, null);
	}

	@Override
	protected int getTitle() {
		return R.string.verify;
	}

	/** The APK that is verified, whatever file the task is executed on. */
	public void setApkFile(File file) {
		apkFile = file;
	}

	@Override
	protected boolean processFile(File file) {
		// With setApkFile set, every file passed to execute verifies that same APK.
		File apk = apkFile != null ? apkFile : file;
		try {
			ApkVerifier.Result result = new ApkVerifier.Builder(apk).build().verify();
			if (!result.isVerified()) {
				// The errors of every scheme's signers too (getAllErrors leaves out v4's).
				List<ApkVerifier.IssueWithParams> errors = result.getAllErrors();
				for (ApkVerifier.Result.V4SchemeSignerInfo signer : result.getV4SchemeSigners()) errors.addAll(signer.getErrors());
				// All errors are joined by newlines into a single error line.
				logError(R.string.verify_failed, TextUtils.join("\n", errors));
				return false;
			}
			logText(R.string.verify_schemes, result.isVerifiedUsingV1Scheme(), result.isVerifiedUsingV2Scheme(), result.isVerifiedUsingV3Scheme());
			int n = 1;
			for (X509Certificate cert : result.getSignerCertificates()) {
				logText(R.string.verify_signers, n++, cert.getSubjectX500Principal().getName());
			}
			return true;
		} catch (Exception e) {
			logError(R.string.verify_failed, String.valueOf(e));
			return false;
		}
	}
}

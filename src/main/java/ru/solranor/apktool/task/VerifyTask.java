package ru.solranor.apktool.task;

import android.content.Context;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.cert.X509Certificate;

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
		File apk = apkFile != null ? apkFile : file;
		try {
			ApkVerifier.Result result = new ApkVerifier.Builder(apk).build().verify();
			if (!result.isVerified()) {
				logError(R.string.verify_failed, result.getErrors().isEmpty() ? "" : result.getErrors().get(0).toString());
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

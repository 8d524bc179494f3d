package ru.solranor.apktool.task;

import android.content.Context;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * The APK signer. create() prepares the key for a signing mode and calls back; sign() signs an
 * APK with it (apksig, the schemes the minimum SDK needs). The app's own key is
 * assets/apktool_key.p12.
 */
public class Aligner {

	/** Told when the signer is ready; copyOnly: no key, so the file is to be kept as it is. */
	public interface AlignCallback {
		void onFinished(Aligner aligner, boolean copyOnly);
	}

	private static final String KEY_FILE = "apktool_key.p12";
	private static final char[] PASSWORD = "apktool".toCharArray();

	private PrivateKey key;
	private X509Certificate certificate;

	public static void create(Context context, int mode, AlignCallback callback) {
		Aligner aligner = new Aligner();
		boolean copyOnly = false;
		try (InputStream in = context.getAssets().open(KEY_FILE)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, PASSWORD);
			String alias = store.aliases().nextElement();
			aligner.key = (PrivateKey) store.getKey(alias, PASSWORD);
			aligner.certificate = (X509Certificate) store.getCertificate(alias);
		} catch (Exception e) {
			copyOnly = true;
		}
		callback.onFinished(aligner, copyOnly);
	}

	/** Signs in into out; false when it failed. */
	public boolean sign(File in, File out, int minSdk) {
		try {
			ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("CERT", key,
				Collections.singletonList(certificate)).build();
			new ApkSigner.Builder(Collections.singletonList(signer)).setInputApk(in).setOutputApk(out)
				.setMinSdkVersion(minSdk).build().sign();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}

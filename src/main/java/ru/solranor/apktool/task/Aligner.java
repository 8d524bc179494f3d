/*
 * Loads a PKCS12 key chosen by a mode and the settings, then signs APK files with it through
 * apksig. create builds the instance, fills its key and certificate chain with loadKey, and passes
 * it to the callback. sign reads that state, so it is only usable after a load that succeeded. A
 * load failure shows a toast posted to the main looper and turns the call into copy-only.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.util.Toaster;

/**
 * The APK signer the jobs share. create() loads the key of a signature mode and hands the signer
 * to the callback: mode 0 signs nothing (the callback is told to copy the file as it is), mode 2
 * is the user's key store (pref custom_key_file, password custom_key_password), any other mode is
 * the app's own key named by pref default_key (assets/keys/NAME.p12). sign() signs with apksig.
 */
public class Aligner {

	/** Gets the signer; copyOnly means the file is to be kept unsigned (no key). */
	public interface AlignCallback {
		/**
		 * copyOnly is also true when the key failed to load, not only in mode 0.
		 */
		void onFinished(Aligner aligner, boolean copyOnly);
	}

	private static final int MODE_COPY = 0;
	private static final int MODE_CUSTOM_KEY = 2;
	/**
	 * Password of both the bundled key store and its key.
	 */
	private static final String KEY_PASSWORD = "android";

	private final Context context;
	private PrivateKey key;
	private List<X509Certificate> certificates;

	private Aligner(Context context) {
		this.context = context;
	}

	/** Loads the key of mode and calls back at once, on the caller's thread. */
	public static void create(Context context, int mode, AlignCallback callback) {
		Aligner aligner = new Aligner(context);
		boolean copyOnly = mode == MODE_COPY;
		if (!copyOnly) {
			try {
				aligner.loadKey(mode);
			} catch (Exception e) {
				// The toast is posted through a main-looper Handler because create may run off the
				// main thread; the callback itself still runs at once on the calling thread.
				final String message = context.getString(R.string.errorf, String.valueOf(e));
				new Handler(Looper.getMainLooper()).post(() -> Toaster.showMessage(context, message));
				copyOnly = true;
			}
		}
		callback.onFinished(aligner, copyOnly);
	}

	private void loadKey(int mode) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		char[] password;
		InputStream in;
		if (mode == MODE_CUSTOM_KEY) {
			password = Settings.getString(context, "custom_key_password", "").toCharArray();
			in = new FileInputStream(Settings.getString(context, "custom_key_file", ""));
		} else {
			password = KEY_PASSWORD.toCharArray();
			in = context.getAssets().open("keys/" + Settings.getString(context, "default_key", "testkey") + ".p12");
		}
		try {
			store.load(in, password);
		} finally {
			in.close();
		}
		// Takes the first alias that holds a key and skips certificate-only entries. The key is
		// read with the store password, so a key with its own password fails here.
		Enumeration<String> aliases = store.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (!store.isKeyEntry(alias)) continue;
			key = (PrivateKey) store.getKey(alias, password);
			certificates = new ArrayList<>();
			for (Certificate c : store.getCertificateChain(alias)) certificates.add((X509Certificate) c);
			return;
		}
		// Reached when the store holds no key entry; create then turns the call into copy-only.
		throw new IllegalStateException("no key in the key store");
	}

	/**
	 * Signs in into out (v1 with the pref v1_cert_name, v2 and v3) for devices from minSdk on; false
	 * when it failed, the partly written out deleted and the failure logged to task when there is one.
	 */
	public boolean sign(File in, File out, int minSdk, BaseTask task) {
		try {
			String name = Settings.getString(context, "v1_cert_name", "CERT");
			// apksig uses name for the v1 signature file names inside META-INF.
			ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder(name, key, certificates).build();
			new ApkSigner.Builder(Collections.singletonList(signer))
				.setInputApk(in)
				.setOutputApk(out)
				.setMinSdkVersion(Math.max(minSdk, 1))
				.build()
				.sign();
			return true;
		} catch (Exception e) {
			// Deletes the partial output so a failed sign leaves no broken APK behind.
			out.delete();
			if (task != null) task.log(Level.SEVERE, String.valueOf(e), e);
			return false;
		}
	}
}

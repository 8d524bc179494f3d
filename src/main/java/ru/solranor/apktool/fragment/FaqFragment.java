/*
 * Shows the bundled FAQ page in a WebView that fills the whole fragment. onCreateView builds the
 * bare WebView. onViewCreated picks a localized asset when one exists, colours the background for
 * the current theme, and loads the page with theme, version, architecture, language and font size
 * in the query string.
 */
package ru.solranor.apktool.fragment;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.Settings;
import ru.solranor.apktool.view.JsBridge;

public class FaqFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle icicle) {
		// No layout is inflated: the WebView is the root view, and onViewCreated casts it back.
		return new WebView(inflater.getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle icicle) {
		super.onViewCreated(view, icicle);
		Activity act = getActivity();
		int themeIndex = AppUtils.getThemeIndex(act);
		String language = AppUtils.getLanguage(act);
		// The code "iw" is mapped to "he", so the asset looked up for Hebrew is faq_he.html.
		if (language.equalsIgnoreCase("iw")) {
			language = "he";	
		}
		AssetManager mng = getResources().getAssets();
		InputStream mIs = null;
		String lang = "_en";
		// Opening the stream only tests that the localized asset exists. On failure lang stays
		// "_en" and the English page loads, but the query still carries the requested language.
		try {
			mIs = mng.open("faq/faq_" + language + ".html");
			lang = "_" + language;
		} catch (Exception e) {
		} finally {
			if (mIs != null) {
				try {
					mIs.close();
				} catch (Exception e) {}
			}
		}
		String theme = "";
		WebView web = (WebView) view;
		// Indexes 0, 1 and 2 map to light, dark and black. Any other index keeps the default
		// background and sends an empty theme parameter.
		switch (themeIndex) {
			case 0:
				web.setBackgroundColor(Color.WHITE);
				theme = "light";
				break;
			case 1:
				web.setBackgroundColor(Color.parseColor("#303030"));
				theme = "dark";
				break;
			case 2:
				web.setBackgroundColor(Color.BLACK);
				theme = "black";
			break;
		}
		web.addJavascriptInterface(new JsBridge(act), "apktool");
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setAllowFileAccess(true);
		web.loadUrl("file:///android_asset/faq/faq"+lang+".html?theme="+theme+"&version="+Settings.version+"-"+language+"&arch="+Settings.ARCH+"&lang="+language+"&fs="+Settings.fontSize);
	}

	@Override
	public int getTitleRes() {
		return R.string.faq;
	}
}

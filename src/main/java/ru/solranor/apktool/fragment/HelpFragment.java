/*
 * Shows the bundled about page in a WebView, reading about_<lang>.html from the asset root.
 * onViewCreated checks for a localized copy, sets the background from the theme index and loads
 * the page with theme, version, architecture, language and font size as query parameters.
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

public class HelpFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle icicle) {
		return new WebView(inflater.getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle icicle) {
		super.onViewCreated(view, icicle);
		Activity act = getActivity();
		int themeIndex = AppUtils.getThemeIndex(act);
		String language = AppUtils.getLanguage(act);
		// Hebrew is looked up as "he" rather than "iw".
		if (language.equalsIgnoreCase("iw")) {
			language = "he";	
		}
		AssetManager mng = getResources().getAssets();
		InputStream mIs = null;
		String lang = "_en";
		// The stream is closed at once because it only proves the asset exists. Example: for
		// language "de", about_de.html loads when present; otherwise about_en.html loads with
		// lang=de still in the query.
		try {
			mIs = mng.open("about_" + language + ".html");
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
		// Theme index 0, 1 and 2 gives white, #303030 and black backgrounds; other values leave
		// the theme parameter empty.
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
		// The page's scripts see a JsBridge bound to this activity under the name "apktool".
		// JavaScript and file access are switched on before loadUrl so the asset page can use
		// them.
		web.addJavascriptInterface(new JsBridge(act), "apktool");
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setAllowFileAccess(true);
		web.loadUrl("file:///android_asset/about"+lang+".html?theme="+theme+"&version="+Settings.version+"-"+language+"&arch="+Settings.ARCH+"&lang="+language+"&fs="+Settings.fontSize);
	}

	@Override
	public int getTitleRes() {
		return R.string.about;
	}
}

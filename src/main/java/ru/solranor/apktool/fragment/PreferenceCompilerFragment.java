package ru.solranor.apktool.fragment;

import android.os.Bundle;

import ru.solranor.apktkol.R;

/**
 * All compiler settings come from the XML resource; no listeners are attached.
 */
public class PreferenceCompilerFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preference_compiler);
	}

	@Override
	public int getTitleRes() {
		return R.string.build_and_decode;
	}
}

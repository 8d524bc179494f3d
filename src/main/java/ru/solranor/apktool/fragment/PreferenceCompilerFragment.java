package ru.solranor.apktool.fragment;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.SettingActivity;
import ru.solranor.apktool.util.FilePickerView;
import ru.solranor.apktool.util.Settings;

/**
 * The compiler settings come from the XML resource; the output folder is picked with the folder
 * picker.
 */
public class PreferenceCompilerFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preference_compiler);
		findPreference("output_directory").setSummary(Settings.outputDir);
	}

	@Override
	public int getTitleRes() {
		return R.string.build_and_decode;
	}

	/**
	 * The output folder: a long press on a folder of the picker chooses it.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, final Preference preference) {
		if (!"output_directory".equals(preference.getKey())) return super.onPreferenceTreeClick(screen, preference);
		final FilePickerView picker = new FilePickerView(getActivity());
		picker.setPathSuffix("_output");
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(picker).setNegativeButton(R.string.cancel, null).create();
		picker.setDialog(dialog);
		picker.setCallback(() -> {
			Settings.outputDir = picker.getPath();
			Settings.putString(getActivity(), "output_directory", Settings.outputDir);
			preference.setSummary(Settings.outputDir);
			// The screen's backup goes into the new folder, as when the screen opens.
			((SettingActivity) getActivity()).backupFile = new File(Settings.outputDir, "Apktool_M.backup");
		});
		dialog.show();
		picker.openCurrent();
		return true;
	}
}

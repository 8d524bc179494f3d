/*
 * Application settings screen built from the preference_application XML. Click listeners keep
 * dependent preferences enabled or disabled, switch the OpenApk activity component on or off, and
 * reset the icons folder. Shared-preference changes are observed only between onResume and
 * onPause; a change to the theme, language, font size or orientation key recreates the
 * SettingActivity. Each inner listener holds the preferences it works on, which onCreate hands in.
 */
package ru.solranor.apktool.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;

import core.util.DirUtils;

import java.io.File;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.SettingActivity;
import ru.solranor.apktool.preference.CheckBoxPreference;
import ru.solranor.apktool.preference.RadioGroupPreference;
import ru.solranor.apktool.preference.SeekBarPreference;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.Settings;

public class PreferenceApplicationFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so only changes made while the screen is in front
		// trigger a restart.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Only these four keys recreate the activity; any other key is ignored here.
		if (key.equals("app_theme") || key.equals("lang") || key.equals("napp_fontsz") || key.equals("screen_orientation")) {
			restartActivity();
		} 
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preference_application);
		Context ctx = getActivity();
		RadioGroupPreference appTheme = (RadioGroupPreference) findPreference("app_theme");
		CheckBoxPreference systemTheme = (CheckBoxPreference) findPreference("system_theme");
		CheckBoxPreference outline = (CheckBoxPreference) findPreference("icons_outline");
		CheckBoxPreference preference = (CheckBoxPreference) findPreference("open_apk");
		// The explicit theme choice is disabled while the system theme is followed.
		// ThemeClickListener keeps this in step after each click.
		appTheme.setEnabled(!systemTheme.isChecked());
		systemTheme.setOnPreferenceClickListener(new ThemeClickListener(appTheme, systemTheme, ctx));
		outline.setOnPreferenceClickListener(new CreateFolderClickListener());
		PackageManager pm = getActivity().getPackageManager();
		String pack = getActivity().getPackageName();
		// The checkbox mirrors the real enabled state of the <package>.OpenApk component, not a
		// stored preference value.
		ComponentName cmpName = new ComponentName(pack, pack + ".OpenApk");
		preference.setChecked(AppUtils.isComponentEnabled(pm, cmpName));
		preference.setOnPreferenceClickListener(new OpenApkClickListener(preference, pm, cmpName));
		((CheckBoxPreference) findPreference("imgs_backup")).setSummary(
			ctx.getString(
				R.string.imgs_backup_summary,
				ctx.getString(R.string.invert_color),
				ctx.getString(R.string.monochrome), 
				ctx.getString(R.string.pngquant),
				ctx.getString(R.string.dummy_file)
			)
		);
		CheckBoxPreference drawer_full = (CheckBoxPreference) findPreference("drawer_full");
		SeekBarPreference drawer_width = (SeekBarPreference) findPreference("drawer_width");
		// The width slider is disabled while the full-width drawer option is checked, the same
		// pattern as the theme pair.
		drawer_width.setEnabled(!drawer_full.isChecked());
		drawer_full.setOnPreferenceClickListener(new DrawerWidthClickListener(drawer_width, drawer_full));
	}

	/**
	 * Requires the host activity to be a SettingActivity; any other host makes this cast throw
	 * ClassCastException.
	 */
	private void restartActivity() {
		((SettingActivity) getActivity()).recreate();
	}

	@Override
	public int getTitleRes() {
		return R.string.application;
	}

	class ThemeClickListener implements Preference.OnPreferenceClickListener {
		private final PreferenceApplicationFragment owner = PreferenceApplicationFragment.this;
		private final RadioGroupPreference appThemePreference;
		private final CheckBoxPreference systemThemePreference;
		private final Context context;

		ThemeClickListener(RadioGroupPreference appTheme, CheckBoxPreference systemTheme, Context ctx) {
			appThemePreference = appTheme;
			systemThemePreference = systemTheme;
			context = ctx;
		}

		@Override
		public boolean onPreferenceClick(Preference p1) {
			// Re-reads the system-theme checkbox on every click to enable or disable the theme
			// choice.
			appThemePreference.setEnabled(!systemThemePreference.isChecked());
			// When the host's updateTheme returns false, the activity is recreated instead.
			if (!((SettingActivity) owner.getActivity()).updateTheme(context.getResources().getConfiguration())) {
				owner.restartActivity();
			}
			// Returning false leaves further click handling to the framework.
			return false;
		}
	}

	class CreateFolderClickListener implements Preference.OnPreferenceClickListener {
		private final PreferenceApplicationFragment owner = PreferenceApplicationFragment.this;

		@Override
		public boolean onPreferenceClick(Preference p) {
			// Deletes the icons directory with its contents and recreates it empty. mkdir creates
			// only the last path level, so the parent must already exist.
			DirUtils.deleteRecursive(new File(Settings.iconsDir));
			new File(Settings.iconsDir).mkdir();
			return true;
		}
	}

	class OpenApkClickListener implements Preference.OnPreferenceClickListener {
		private final PreferenceApplicationFragment owner = PreferenceApplicationFragment.this;
		private final CheckBoxPreference preference;
		private final PackageManager pm;
		private final ComponentName cmpName;

		OpenApkClickListener(CheckBoxPreference preference, PackageManager pm, ComponentName cmpName) {
			this.preference = preference;
			this.pm = pm;
			this.cmpName = cmpName;
		}

		@Override
		public boolean onPreferenceClick(Preference p1) {
			// Enables or disables the component to match the checkbox. DONT_KILL_APP keeps the
			// running app alive while the component state changes.
			if (preference.isChecked()) {
				pm.setComponentEnabledSetting(cmpName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			} else {
				pm.setComponentEnabledSetting(cmpName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
			return true;
		}
	}

	class DrawerWidthClickListener implements Preference.OnPreferenceClickListener {
		private final PreferenceApplicationFragment owner = PreferenceApplicationFragment.this;
		private final SeekBarPreference drawer_width;
		private final CheckBoxPreference drawer_full;

		DrawerWidthClickListener(SeekBarPreference drawer_width, CheckBoxPreference drawer_full) {
			this.drawer_width = drawer_width;
			this.drawer_full = drawer_full;
		}

		@Override
		public boolean onPreferenceClick(Preference p1) {
			// Disables the width slider whenever the full-width checkbox is checked.
			drawer_width.setEnabled(!drawer_full.isChecked());
			return false;
		}
	}
}

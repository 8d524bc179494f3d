package ru.solranor.apktool.util;

/**
 * The names of the manifest's enum and flag attributes, as ApkManifest writes them back from the
 * numbers of a compiled manifest. A value without a name stays a number.
 */
public class ManifestConstants {

	public static String installLocation(int value) {
		return name(value, 0, "auto", "internalOnly", "preferExternal");
	}

	public static String windowSoftInputMode(int value) {
		String state = name(value & 0x0f, 0, "stateUnspecified", "stateUnchanged", "stateHidden", "stateAlwaysHidden",
			"stateVisible", "stateAlwaysVisible");
		String adjust = name((value & 0xf0) >> 4, 0, "adjustUnspecified", "adjustResize", "adjustPan", "adjustNothing");
		if ((value & 0xf0) == 0) return state;
		return (value & 0x0f) == 0 ? adjust : state + "|" + adjust;
	}

	public static String launchMode(int value) {
		return name(value, 0, "standard", "singleTop", "singleTask", "singleInstance", "singleInstancePerTask");
	}

	public static String screenOrientation(int value) {
		return name(value, -1, "unspecified", "landscape", "portrait", "user", "behind", "sensor", "nosensor",
			"sensorLandscape", "sensorPortrait", "reverseLandscape", "reversePortrait", "fullSensor", "userLandscape",
			"userPortrait", "fullUser", "locked");
	}

	public static String configChanges(int value) {
		return flags(value, "mcc", "mnc", "locale", "touchscreen", "keyboard", "keyboardHidden", "navigation",
			"orientation", "screenLayout", "uiMode", "screenSize", "smallestScreenSize", "density", "layoutDirection",
			"colorMode", "grammaticalGender", null, null, null, null, null, null, null, null, null, null, null, null,
			"fontWeightAdjustment", null, "fontScale");
	}

	public static String protectionLevel(int value) {
		String base = name(value & 0x0f, 0, "normal", "dangerous", "signature", "signatureOrSystem");
		String more = flags(value & ~0x0f, null, null, null, null, "privileged", "development", "appop", "pre23",
			"installer", "verifier", "preinstalled", "setup", "instant", "runtime", "oem", "vendorPrivileged");
		return (value & ~0x0f) == 0 ? base : base + "|" + more;
	}

	public static String appCategory(int value) {
		return name(value, 0, "game", "audio", "video", "image", "social", "news", "maps", "productivity", "accessibility");
	}

	public static String foregroundServiceType(int value) {
		return flags(value, "dataSync", "mediaPlayback", "phoneCall", "location", "connectedDevice", "mediaProjection",
			"camera", "microphone", "health", "remoteMessaging", "systemExempted", "shortService", "fileManagement",
			"mediaProcessing", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, "specialUse");
	}

	public static String gwpAsanMode(int value) {
		return name(value, -1, "default", "never", "always");
	}

	public static String uiOptions(int value) {
		return name(value, 0, "none", "splitActionBarWhenNarrow");
	}

	/** names[i] is the name of the value first + i. */
	private static String name(int value, int first, String... names) {
		int i = value - first;
		return i >= 0 && i < names.length ? names[i] : String.valueOf(value);
	}

	/** names[i] is the name of bit i; the set bits' names joined by '|', unnamed bits in hex. */
	private static String flags(int value, String... names) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			if ((value & (1 << i)) == 0) continue;
			if (sb.length() > 0) sb.append('|');
			sb.append(i < names.length && names[i] != null ? names[i] : String.format("0x%x", 1 << i));
		}
		return sb.length() > 0 ? sb.toString() : "0";
	}

}

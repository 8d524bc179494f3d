/*
 * Turns integer attribute values from a compiled manifest back into the names used in source XML.
 * Enum attributes go through name, which indexes a table offset by the attribute's smallest value.
 * Flag attributes go through flags, which takes known bits off in table order and writes any
 * leftover bits as hex. windowSoftInputMode and protectionLevel split the value into fields first
 * and join the parts with '|'.
 */
package ru.solranor.apktool.util;

/**
 * The names of the manifest attributes a compiled AndroidManifest.xml stores as numbers: an
 * enum value gives its name, a flag value its names joined with '|'. An unknown value stays a
 * number.
 */
public class ManifestConstants {

	/**
	 * first is the value of names[0]. With first -1, value -1 gives names[0] and value 1 gives
	 * names[2]. A value outside the table comes back as decimal text, so installLocation(7) gives
	 * "7".
	 */
	private static String name(int value, String[] names, int first) {
		int i = value - first;
		return i >= 0 && i < names.length ? names[i] : String.valueOf(value);
	}

	/** flags: {value, name} pairs; a pair with value 0 names the value 0. */
	private static String flags(int value, Object[][] flags) {
		// rest starts as the whole value and loses each matched pair's bits.
		StringBuilder sb = new StringBuilder();
		int rest = value;
		for (Object[] flag : flags) {
			int bits = (Integer) flag[0];
			// A pair is taken only when all its bits are still in rest, so names come out in table
			// order. configChanges(0x4a0) gives "keyboardHidden|orientation|screenSize".
			if (bits != 0 && (rest & bits) == bits) {
				if (sb.length() > 0) sb.append('|');
				sb.append(flag[1]);
				rest &= ~bits;
			} else if (bits == 0 && value == 0) {
				return (String) flag[1];
			}
		}
		// Bits that no pair names stay visible, so configChanges(0x100001) gives "mcc|0x100000".
		if (rest != 0) {
			if (sb.length() > 0) sb.append('|');
			sb.append(String.format("0x%x", rest));
		}
		return sb.toString();
	}

	public static String installLocation(int value) {
		return name(value, new String[] {"auto", "internalOnly", "preferExternal"}, 0);
	}

	public static String windowSoftInputMode(int value) {
		String state = name(value & 0x0f, new String[] {"stateUnspecified", "stateUnchanged", "stateHidden",
			"stateAlwaysHidden", "stateVisible", "stateAlwaysVisible"}, 0);
		String adjust = name((value & 0xf0) >> 4, new String[] {"adjustUnspecified", "adjustResize", "adjustPan",
			"adjustNothing"}, 0);
		// The low nibble is the state and the next nibble the adjust mode. A zero state is left
		// out when adjust is set: 0x10 gives "adjustResize", 0x12 "stateHidden|adjustResize", and
		// 0 "stateUnspecified".
		if ((value & 0x0f) == 0) return (value & 0xf0) == 0 ? state : adjust;
		return (value & 0xf0) == 0 ? state : state + "|" + adjust;
	}

	public static String launchMode(int value) {
		return name(value, new String[] {"standard", "singleTop", "singleTask", "singleInstance",
			"singleInstancePerTask"}, 0);
	}

	/**
	 * The table starts at -1, so -1 is unspecified, 0 landscape and 1 portrait.
	 */
	public static String screenOrientation(int value) {
		return name(value, new String[] {"unspecified", "landscape", "portrait", "user", "behind", "sensor",
			"nosensor", "sensorLandscape", "sensorPortrait", "reverseLandscape", "reversePortrait", "fullSensor",
			"userLandscape", "userPortrait", "fullUser", "locked"}, -1);
	}

	public static String configChanges(int value) {
		return flags(value, new Object[][] {{0x1, "mcc"}, {0x2, "mnc"}, {0x4, "locale"}, {0x8, "touchscreen"},
			{0x10, "keyboard"}, {0x20, "keyboardHidden"}, {0x40, "navigation"}, {0x80, "orientation"},
			{0x100, "screenLayout"}, {0x200, "uiMode"}, {0x400, "screenSize"}, {0x800, "smallestScreenSize"},
			{0x1000, "density"}, {0x2000, "layoutDirection"}, {0x4000, "colorMode"}, {0x8000, "grammaticalGender"},
			{0x10000000, "fontWeightAdjustment"}, {0x40000000, "fontScale"}});
	}

	public static String protectionLevel(int value) {
		String base = name(value & 0xf, new String[] {"normal", "dangerous", "signature", "signatureOrSystem"}, 0);
		String more = flags(value & ~0xf, new Object[][] {{0x10, "privileged"}, {0x20, "development"},
			{0x40, "appop"}, {0x80, "pre23"}, {0x100, "installer"}, {0x200, "verifier"}, {0x400, "preinstalled"},
			{0x800, "setup"}, {0x1000, "instant"}, {0x2000, "runtime"}, {0x4000, "oem"}, {0x8000, "vendorPrivileged"},
			{0x10000, "textClassifier"}, {0x40000, "documenter"}, {0x80000, "configurator"},
			{0x100000, "incidentReportApprover"}, {0x200000, "appPredictor"}, {0x800000, "companion"},
			{0x1000000, "retailDemo"}, {0x2000000, "recents"}, {0x4000000, "role"}, {0x8000000, "knownSigner"}});
		// The low four bits pick the base level and the higher bits are flags, so 0x12 gives
		// "signature|privileged". With no flag bits, flags returns an empty string and only the
		// base is written.
		return more.isEmpty() ? base : base + "|" + more;
	}

	public static String appCategory(int value) {
		return name(value, new String[] {"game", "audio", "video", "image", "social", "news", "maps",
			"productivity", "accessibility"}, 0);
	}

	/**
	 * The zero pair comes first, so the value 0 returns "none" at once.
	 */
	public static String foregroundServiceType(int value) {
		return flags(value, new Object[][] {{0, "none"}, {0x1, "dataSync"}, {0x2, "mediaPlayback"},
			{0x4, "phoneCall"}, {0x8, "location"}, {0x10, "connectedDevice"}, {0x20, "mediaProjection"},
			{0x40, "camera"}, {0x80, "microphone"}, {0x100, "health"}, {0x200, "remoteMessaging"},
			{0x400, "systemExempted"}, {0x800, "shortService"}, {0x2000, "mediaProcessing"},
			{0x40000000, "specialUse"}});
	}

	public static String gwpAsanMode(int value) {
		return name(value, new String[] {"default", "never", "always"}, -1);
	}

	public static String uiOptions(int value) {
		return name(value, new String[] {"none", "splitActionBarWhenNarrow"}, 0);
	}
}

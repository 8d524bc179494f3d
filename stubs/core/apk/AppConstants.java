package core.apk;

/**
 * Stand-in for the build settings of the outside apk library the app was built with: instance is
 * the one the build uses; skipSigning keeps the built APK unsigned.
 */
public class AppConstants {

	public static final AppConstants instance = new AppConstants();

	public boolean skipSigning;
}

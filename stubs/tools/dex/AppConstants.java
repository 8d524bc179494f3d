package tools.dex;

/**
 * Stand-in for the settings object of the outside smali/baksmali wrapper the app was built with:
 * DEFAULT runs smali and baksmali with one job per processor.
 */
public class AppConstants {

	public static final AppConstants DEFAULT = new AppConstants(Runtime.getRuntime().availableProcessors());

	final int jobs;

	AppConstants(int jobs) {
		this.jobs = jobs;
	}
}

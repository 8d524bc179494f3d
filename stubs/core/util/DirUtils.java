package core.util;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stand-in for the folder and process helpers of the outside library the app was built with:
 * recursive delete (commons-io) and running a command for its output.
 */
public class DirUtils {

	/** Deletes a file or a folder with everything in it; false when something stayed. */
	public static boolean deleteRecursive(File file) {
		return FileUtils.deleteQuietly(file);
	}

	/** Runs argv and returns what it printed (standard output and error together). */
	public static String exec(String[] argv) {
		try {
			Process process = new ProcessBuilder(argv).redirectErrorStream(true).start();
			String out;
			try (InputStream in = process.getInputStream()) {
				out = IOUtils.toString(in, Charset.defaultCharset());
			}
			process.waitFor();
			return out;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}

}

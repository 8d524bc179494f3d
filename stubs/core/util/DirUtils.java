package core.util;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Stand-in for the outside directory helper the tree imports under several names (core.util,
 * tools.io, lib.io, base.io, b.d.g_2): recursive delete, handed on to commons-io.
 */
public class DirUtils {

    /** Deletes a file or a folder with all it holds; false when something stayed. */
    public static boolean deleteRecursive(File file) {
        return FileUtils.deleteQuietly(file);
    }
}

/*
 * Maps record ids to range folder names and relative paths to absolute ones; a stateless
 * singleton.
 */
package com.adventnet.servicedesk.kbase.util;

import java.io.File;

/**
 * Where attachment files lie: under the server's working folder, in folders of id ranges.
 */
public class AttachmentUtil {

    /** How many records share one range folder. */
    private static final long FOLDER_RANGE = 1000;

    private static final AttachmentUtil INSTANCE = new AttachmentUtil();

    private AttachmentUtil() {
    }

    public static AttachmentUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The range folder of the record id: ids 0-999 lie in "0-999", ids 1000-1999 in "1000-1999".
     */
    public String getFolderNameForID(Long id) {
        // Integer division drops the remainder. Id 2500 gives 2500 / 1000 = 2, times 1000 = 2000,
        // so the name is "2000-2999". A null id fails with a NullPointerException on unboxing.
        long start = (id / FOLDER_RANGE) * FOLDER_RANGE;
        return start + "-" + (start + FOLDER_RANGE - 1);
    }

    /**
     * The absolute path of a path relative to the server's working folder.
     */
    public String getAbsolutePath(String path) {
        // A relative path resolves against the JVM's working directory (user.dir), and an absolute
        // path comes back as it is.
        return new File(path).getAbsolutePath();
    }
}

package com.calvodex.servicedesk.utils;

import java.io.File;

import org.json.JSONObject;

public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Deletes the files of the folder (not its sub-folders) but those whose names are keys of
     * keepNames; false when the folder is missing or a file could not be deleted.
     */
    public static boolean deleteDirectory(String dir, JSONObject keepNames) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return false;
        }
        boolean deleted = true;
        for (File file : files) {
            if (file.isFile() && !keepNames.has(file.getName())) {
                deleted &= file.delete();
            }
        }
        return deleted;
    }
}

package com.dalvatra.lib.log.utils;

import java.io.File;

/**
 * Names the files of one rolling log: the active file (dir + baseName) and its backups
 * (dir + baseName + suffix, e.g. version.log_1.logbak).
 */
public class LogFileResolver {

    private final String baseName;
    private final String dir;

    public LogFileResolver(String baseName, String dir) {
        this.baseName = baseName;
        this.dir = dir;
    }

    /**
     * The active file for the base name itself, else the file with that suffix.
     */
    public File filter(String suffix) {
        // A suffix the base name already ends with yields the active file, e.g. "version.log" with
        // ".log".
        return new File(dir + (baseName.endsWith(suffix) ? baseName : baseName + suffix));
    }

    /**
     * fileName with its oldSuffix replaced by newSuffix, in the same folder.
     */
    public File renameWithSuffix(String newSuffix, String oldSuffix, String fileName) {
        // Without oldSuffix the name is kept whole, e.g. "a.txt" with ".logbak" becomes "a.txt"
        // plus newSuffix.
        String stem = fileName.endsWith(oldSuffix)
                ? fileName.substring(0, fileName.length() - oldSuffix.length()) : fileName;
        return new File(dir + stem + newSuffix);
    }
}

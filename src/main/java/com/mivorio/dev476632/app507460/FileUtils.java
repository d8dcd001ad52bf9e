/*
 * Static helpers for reading a file into memory with an optional size cap, building a path
 * relative to another file's directory, recognising file: URIs, checking that a file exists and
 * querying external storage state. IOExceptions from reading are rethrown unchecked through
 * sneakyThrow, so callers see them without a throws clause.
 */
package com.mivorio.dev476632.app507460;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
    static ByteArrayInputStream readFileBytes(String filePathString, int maxBytes) {
        try {
            // A null path returns null; the file is closed before returning because its bytes have
            // already been copied into memory.
            if (filePathString != null) {
                try (FileInputStream stream = new FileInputStream(filePathString)) {
                    return new ByteArrayInputStream(readAll(stream, maxBytes));
                }
            }
            return null;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private static byte[] readAll(InputStream aInputStream, int maxBytes) {
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (true) {
                int reallyRead = aInputStream.read(buf);
                if (reallyRead == -1) {
                    return result.toByteArray();
                }
                result.write(buf, 0, reallyRead);
                // A maxBytes of zero or less reads to the end of the stream. Otherwise reading
                // stops after the first chunk that reaches the cap, so the result can exceed it:
                // with a cap of 10000 and full 8192-byte reads, 16384 bytes come back.
                if (maxBytes > 0 && result.size() >= maxBytes) {
                    return result.toByteArray();
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * file: URIs are returned unchanged; otherwise path is joined to basePath's directory, so
     * "b.png" with "/data/x/a.html" gives "/data/x/b.png". A null path, or a base whose last
     * separator is not past index 0 (such as "/a.html" or "a.html"), gives "".
     */
    public static String resolvePath(String path, String basePath) {
        if (path == null) {
            return "";
        }
        if (isFileUri(path)) {
            return path;
        }
        String basePathPrefix;
        int indexOf;
        if (basePath != null && (indexOf = basePath.lastIndexOf(File.separator)) > 0) {
            basePathPrefix = basePath.substring(0, indexOf);
        } else {
            basePathPrefix = "";
        }
        if (basePathPrefix != null && basePathPrefix.length() > 0) {
            return basePathPrefix + File.separator + path;
        }
        return "";
    }

    public static boolean fileExists(String filePathString) {
        boolean ret = false;
        if (filePathString != null && filePathString.length() > 0) {
            ret = new File(filePathString.replaceFirst("file://", "/")).exists();
        }
        return ret;
    }

    public static boolean isFileUri(String filePathString) {
        // At least five characters are needed, and the prefix comparison ignores case, so
        // "FILE:/x" matches.
        if (filePathString == null || filePathString.length() <= 4) {
            return false;
        }
        return "file:".equalsIgnoreCase(filePathString.substring(0, 5));
    }

    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // Read-only media counts as available here but not in isExternalStorageMounted.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    public static String ensureTrailingSeparator(String dirName) {
        if (dirName != null) {
            // "dir" becomes "dir/", "dir/" is unchanged, "" stays "" (no separator at index -1
            // matches length minus one), and null gives the bare separator.
            return dirName.lastIndexOf(File.separatorChar) == dirName.length() - 1 ? dirName : dirName + File.separator;
        } else {
            return File.separator;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so no throws clause is needed there
        // while the checked exception still propagates; the return type lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}

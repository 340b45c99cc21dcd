/* Stand-in for the maker's framework library (wcfc): copies files and tells the media scanner. */
package com.sina.weibo.wcfc.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static boolean copyFile(Context context, File src, String dirPath, String fileName) {
        File dir = new File(dirPath);
        dir.mkdirs();
        File dest = new File(dir, fileName);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Logger.logException(e);
            return false;
        }
        notifyMediaScanner(context, dest);
        return true;
    }

    public static void notifyMediaScanner(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}

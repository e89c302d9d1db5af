/*
 * Small static file helpers: checking whether a path names an existing file, writing a Bitmap out
 * as a JPEG, and taking a file name's extension.
 */
package com.galvevia.alarmclock.tools;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class IOUtil {
    public static boolean fileExist(String fn) {
        boolean exists;
        // Null, empty or whitespace-only names count as absent without touching the file system.
        if (fn == null || fn.trim().length() == 0) {
            exists = false;
        } else {
            File file = new File(fn);
            exists = file.exists();
        }
        return exists;
    }

    public static boolean saveBitmap(String targetfile, Bitmap bmp, int cmpratio) throws Exception {
        boolean saved = false;
        // Returns false before the file is opened, so nothing is created or truncated.
        if (bmp == null || bmp.isRecycled()) {// bmp已经被释放或为null，则不处理
            return saved;
        }
        BufferedOutputStream bw = null;
        try {
            bw = new BufferedOutputStream(new FileOutputStream(targetfile));
            // cmpratio is the JPEG quality, from 0 to 100.
            bmp.compress(Bitmap.CompressFormat.JPEG, cmpratio, bw);
            bw.flush();
            saved = true;
        } finally {
            // Errors while opening or writing propagate to the caller; only a failure to close is
            // printed and swallowed.
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return saved;
    }

    public static String getFileSuffix(String fn) {
        String suffix;
        if (fn == null || fn.trim().length() == 0) {
            suffix = null;
        } else {
            int index = fn.lastIndexOf(".");
            // The suffix keeps the dot and runs from the last dot onward: "a.b.jpg" gives ".jpg";
            // a name with no dot gives null.
            suffix = index < 0 ? null : fn.substring(index);
        }
        return suffix;
    }

}

/*
 * Writes a Bitmap to a JPEG file at quality 90 in a pumi folder on external storage, creating the
 * folder first if it is missing.
 */
package com.example.ttouch.pumi.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * 把图片存为jpg文件（SD卡的pumi目录下）
     *
     * @param bitmap 图片
     * @param name   文件名（不含扩展名）
     * @return 保存的文件
     */
    public static File saveBitmap(Bitmap bitmap, String name) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "pumi");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A file with the same name is overwritten. The name gets .jpg added, so "a" becomes
        // pumi/a.jpg.
        File file = new File(dir, name + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } finally {
            out.close();
        }
        return file;
    }
}

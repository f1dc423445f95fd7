/*
 * Extracts zip archives into a directory. It works either synchronously from a path, or from a
 * stream on a new thread followed by a Handler message. Both routes end in the private unZip
 * method. That method skips any entry whose resolved path would fall outside the output directory
 * and copies the rest with FileUtil.copy.
 */
package com.zalvidor.shentu.util;

import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {

    // 在子线程解压, 完成后发 what=1, obj=name 的消息 (失败也发, 缺的文件之后按资源列表下载)
    public static void unZip(final InputStream in, final String outDir, final String name, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The stream is closed by the private method's try-with-resources.
                boolean ok = unZip(in, outDir);
                Tools.log("unzip " + name + " result = " + ok);
                handler.sendMessage(handler.obtainMessage(1, name));
            }
        }).start();
    }

    public static boolean unZip(String zipPath, String outDir, boolean isCreateDir) {
        // When creation is requested and fails, the method returns false without opening the zip.
        if (isCreateDir && FileUtil.createDir(outDir) == null) {
            return false;
        }
        try {
            // FileNotFoundException is an IOException, so a missing zip takes the same path and
            // returns false.
            return unZip(new FileInputStream(zipPath), outDir);
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
            return false;
        }
    }

    public static boolean isNeedUnzip(String fileName) {
        // The check ignores case, so "A.ZIP" counts.
        return fileName != null && fileName.toLowerCase().endsWith(".zip");
    }

    // 解压目录要不要先建: 只有 GUIRes.zip 解到以它命名的新目录 (dealDownFile 里追加的 "/GUIRes"), 其余解到 zip 所在的已有目录
    public static boolean isCreateDir(String dirName) {
        return "GUIRes".equals(dirName);
    }

    private static boolean unZip(InputStream in, String outDir) {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in))) {
            // The trailing separator stops a sibling such as "/out2/x" from passing as inside
            // "/out".
            String base = new File(outDir).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(outDir, entry.getName());
                // An entry such as "../x" resolves outside the directory and is skipped.
                if (!file.getCanonicalPath().startsWith(base)) {
                    continue;   // 不许解到目录外
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created here because an archive may list files without separate
                // directory entries.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // At the end of each entry ZipInputStream returns -1, so copy writes only that
                    // entry.
                    FileUtil.copy(zis, out);
                }
            }
            return true;
        } catch (IOException e) {
            Tools.printExceptionInfo(e);
            return false;
        }
    }
}

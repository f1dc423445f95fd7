/*
 * Holds a list of resource files read from lines "/path|md5|size" and works out which server files
 * still need downloading. readFileList parses a list file. getFileList stores the server list in
 * fullFileList and returns a copy. getDiffFileList filters that copy against the local list by
 * md5. Subclasses store the result in diffFileList, and callers work through it from the front:
 * read the first entry, then removeItemFromDiffList. saveFullListFile writes back the server
 * entries no longer waiting in diffFileList, and does nothing until getFileList has run.
 */
package com.zalvidor.shentu.db;

import com.zalvidor.shentu.model.FileDetailInfo;
import com.zalvidor.shentu.util.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// 资源列表 (full.txt / filelist.txt), 每行 "/<路径>|<md5>|<大小>"
public class BaseFileData {
    protected String mPath = "";                 // 本地列表文件, 相对可写目录
    protected String mURL = "";
    protected ArrayList<String> urlList = new ArrayList<String>();
    protected ArrayList<FileDetailInfo> diffFileList = new ArrayList<FileDetailInfo>();
    /**
     * Null until getFileList runs; saveFullListFile returns early and getFullFileList gives an
     * empty list while it is null.
     */
    private ArrayList<FileDetailInfo> fullFileList = null;   // 最近一次的服务器列表

    public String getPath() {
        return mPath;
    }

    public void addUrl(String url) {
        // Duplicates are compared with String.equals, so adding the same url twice keeps one entry
        // and getUrlNum counts distinct urls.
        if (!urlList.contains(url)) {
            urlList.add(url);
        }
    }

    public int getUrlNum() {
        return urlList.size();
    }

    // 服务器列表的全部文件
    protected ArrayList<FileDetailInfo> getFileList(File serverFile) {
        // The list is kept so saveFullListFile and getFullFileList can see every server entry;
        // callers get a copy, so removing items from it never shrinks fullFileList.
        fullFileList = readFileList(serverFile);
        return new ArrayList<FileDetailInfo>(fullFileList);
    }

    // 服务器列表中与本地列表 md5 不同或本地没有的文件
    protected ArrayList<FileDetailInfo> getDiffFileList(File localFile, File serverFile) {
        Map<String, String> localMap = new HashMap<String, String>();
        for (FileDetailInfo info : readFileList(localFile)) {
            // Keyed by path; if the local list repeats a path, the later line's md5 wins.
            localMap.put(info.getPath(), info.getMd5());
        }
        ArrayList<FileDetailInfo> list = getFileList(serverFile);
        ArrayList<FileDetailInfo> sameList = new ArrayList<FileDetailInfo>();
        for (FileDetailInfo info : list) {
            String md5 = localMap.get(info.getPath());
            // A path missing locally gives md5 null and stays in the diff. Case is ignored in the
            // comparison. Example: local "/a.png|ab12", server "/a.png|AB12" and "/b.png|ff"
            // leaves only /b.png.
            if (md5 != null && md5.equalsIgnoreCase(info.getMd5())) {
                sameList.add(info);
            }
        }
        // Matches are removed after the loop rather than inside it, so list is not changed while
        // it is being iterated.
        list.removeAll(sameList);
        return list;
    }

    public boolean isDiffListEmpty() {
        return diffFileList == null || diffFileList.isEmpty();
    }

    public FileDetailInfo getInfoFromDiffList() {
        // The front entry is the file currently being handled; an empty list gives null here and
        // "" from getDiffFileMD5.
        return isDiffListEmpty() ? null : diffFileList.get(0);
    }

    public String getDiffFileMD5() {
        return isDiffListEmpty() ? "" : diffFileList.get(0).getMd5();
    }

    public void removeItemFromDiffList() {
        if (!isDiffListEmpty()) {
            diffFileList.remove(0);
        }
    }

    public long calcDownSumSize() {
        // Total bytes still to download; 0 when the diff is null or empty.
        long sum = 0;
        if (diffFileList != null) {
            for (FileDetailInfo info : diffFileList) {
                sum += info.getSize();
            }
        }
        return sum;
    }

    // 保存本地列表: 服务器列表中已经下载好的文件 (还在差异列表里的不算)
    public void saveFullListFile(File file) {
        if (file == null || fullFileList == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (FileDetailInfo info : fullFileList) {
            // Entries still in the diff are left out, so a file that was not finished is missing
            // from the saved list and shows up in the diff again next time. Example: full list a,
            // b, c with diff [b] writes only a and c.
            if (diffFileList == null || !diffFileList.contains(info)) {
                sb.append(info.getPath()).append('|').append(info.getMd5()).append('|').append(info.getSize()).append('\n');
            }
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // The whole file is overwritten in UTF-8; a write error is only logged.
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.close();
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }

    protected ArrayList<FileDetailInfo> getFullFileList() {
        // When present this is the stored list itself, not a copy.
        return fullFileList == null ? new ArrayList<FileDetailInfo>() : fullFileList;
    }

    private static ArrayList<FileDetailInfo> readFileList(File file) {
        ArrayList<FileDetailInfo> list = new ArrayList<FileDetailInfo>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                // Lines without exactly three fields are skipped. A non-numeric size throws, which
                // ends reading and keeps the entries read before that line.
                String[] items = line.trim().split("\\|");
                if (items.length == 3) {
                    list.add(new FileDetailInfo(items[0], items[1], Long.parseLong(items[2])));
                }
            }
        } catch (Exception e) {
            // A missing or unreadable file is logged and yields an empty or partial list.
            Tools.printExceptionInfo(e);
        }
        return list;
    }
}

/*
 * Applies BaseFileData to one server's extra resources. Both the list and the downloads live under
 * /res/extra/<serverId> in the writable directory, and each remote address is a base url, then
 * serverId, then the list path. init(serverId) resets the diff and calcDiffFileList fills it from
 * a downloaded server list. For each front entry, getDiffFileUrl and getDiffFilePath give source
 * and target, dealDownFile checks the file, and removeItemFromDiffList moves on. saveExtraJsonFile
 * records every file of the last server list.
 */
package com.zalvidor.shentu.db;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.model.FileDetailInfo;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.MD5Util;
import com.zalvidor.shentu.util.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

// 区服的额外资源: 列表在 <updateserver>/<区服ID>/filelist.txt, 文件下载到 /res/extra/<区服ID>/
public class ExtraFileData extends BaseFileData {
    private String serverId = "0";

    public ExtraFileData() {
        init(serverId);
    }

    public void init(String serverId) {
        this.serverId = serverId;
        // Relative path; calcDiffFileList prefixes the writable directory.
        mPath = getDir() + "/filelist.txt";
        // Clearing keeps entries left from the previous server from being downloaded for the new
        // one; urlList and the stored server list are kept.
        diffFileList.clear();
    }

    private String getDir() {
        return "/res/extra/" + serverId;
    }

    public String getDiffFilePath() {
        // List paths start with "/", so for serverId "7" and "/a.png" this gives
        // "/res/extra/7/a.png".
        return isDiffListEmpty() ? "" : getDir() + diffFileList.get(0).getPath();
    }

    // updateserver 的链接以 "/" 结尾
    public String getFileDataUrl(int index) {
        // The base url must end with "/": serverId "7" gives the base followed by
        // "7/filelist.txt". An index past the end gives "".
        return (index < urlList.size()) ? urlList.get(index) + serverId + "/filelist.txt" : "";
    }

    public String getDiffFileUrl(int index) {
        return (!isDiffListEmpty() && index < urlList.size()) ? urlList.get(index) + serverId + diffFileList.get(0).getPath() : "";
    }

    public void calcDiffFileList(File serverFile) {
        File localFile = new File(MainApplication.getInstance().getWritablePath() + mPath);
        // With no local list yet, every file of the server list goes into the diff.
        if (localFile.exists() && localFile.isFile()) {
            diffFileList = getDiffFileList(localFile, serverFile);
        } else {
            diffFileList = getFileList(serverFile);
        }
    }

    /**
     * Checks run in order: the file exists, its size matches the list, it matches the downloaded
     * size, and its md5 matches. The first failure sets the error message and returns its code;
     * ErrorCode.NULL means every check passed.
     */
    public Constants.ErrorCode dealDownFile(long fileSizeInFile, long fileSizeInList, long downFileSize, String fileMd5) {
        String savePath = MainApplication.getInstance().getWritablePath() + getDiffFilePath();
        File file = new File(savePath);
        if (!file.exists()) {
            GlobalStatus.sCheckFailureErrorMessage = "错误具体信息: 文件不存在 " + getDiffFilePath();
            return Constants.ErrorCode.EXTRA_NOT_EXIST;
        }
        if (fileSizeInFile != fileSizeInList) {
            GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  文件大小不对。控制文件中文件大小:" + fileSizeInList +
                    "   实际文件大小:" + fileSizeInFile;
            return Constants.ErrorCode.EXTRA_SIZE_SERVER_NOT_EQUAL_LIST;
        }
        if (fileSizeInFile != downFileSize) {
            GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  文件大小不对。控制文件中文件大小:" + fileSizeInList +
                    "   实际文件大小:" + downFileSize;
            return Constants.ErrorCode.EXTRA_SIZE_SERVER_NOT_EQUAL_DOWN;
        }
        String clientMD5 = MD5Util.getFileMD5(file);
        // A null md5 from MD5Util counts as a mismatch.
        if (clientMD5 == null || !clientMD5.equalsIgnoreCase(fileMd5)) {
            GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  文件MD5不对。控制文件中MD5:" + fileMd5 +
                    "   实际文件MD5:" + clientMD5;
            return Constants.ErrorCode.EXTRA_MD5;
        }
        return Constants.ErrorCode.NULL;
    }

    // 保存 /res/extra/<区服ID>/extra.json: 该区服的额外资源文件
    public void saveExtraJsonFile() {
        try {
            JSONArray files = new JSONArray();
            // Uses the whole server list, including files still in the diff; with no list read,
            // "files" is an empty array.
            for (FileDetailInfo info : getFullFileList()) {
                // Each entry is the path under the writable directory, e.g. "/res/extra/7/a.png".
                files.put(getDir() + info.getPath());
            }
            JSONObject json = new JSONObject();
            json.put("serverid", serverId);
            json.put("files", files);

            File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + getDir() + "/extra.json");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(json.toString().getBytes("UTF-8"));
            fos.close();
        } catch (Exception e) {
            Tools.printExceptionInfo(e);
        }
    }
}

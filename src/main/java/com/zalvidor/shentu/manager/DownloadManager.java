/*
 * Runs the game's startup update sequence as one step machine, keyed by the current DownloadStep.
 * preDownload picks the URL for that step, getFileDownPath picks the local target file, and the
 * download callbacks route to that step's success or failure handler. Those handlers usually move
 * on by calling setDownloadStep, which re-enters doDownload. fileDownCount is shared across all
 * steps: it indexes the mirror URL to try, grows on each failure and is zeroed on success or final
 * failure. saveCacheFile marks a success that was fed from a local cache copy, and setActivity
 * must run before any step, because every dialog and alert goes through mainActivity.
 */
package com.zalvidor.shentu.manager;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.tencent.bugly.crashreport.CrashReport;
import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.AgentList;
import com.zalvidor.shentu.db.AppInfo;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.db.ExtraFileData;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.db.OfficialFileData;
import com.zalvidor.shentu.db.SharedPreference;
import com.zalvidor.shentu.db.SoInfo;
import com.zalvidor.shentu.db.TestSoInfo;
import com.zalvidor.shentu.db.UpdateInfo;
import com.zalvidor.shentu.eventbus.ChangeFragmentEvent;
import com.zalvidor.shentu.model.STError;
import com.zalvidor.shentu.model.Server;
import com.zalvidor.shentu.ui.activity.MainActivity;
import com.zalvidor.shentu.util.DownloadUtil;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.Tools;
import com.zalvidor.shentu.util.UnzipUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Process-wide singleton that holds every counter and flag of the update run until destroy drops
 * it.
 */
public class DownloadManager {

    /**
     * Must be a MainActivity; every progress dialog, alert and install or enter-game call goes
     * through it, so it cannot be null once a step runs.
     */
    public MainActivity mainActivity = null;
    /**
     * Starts at NULL. No branch in preDownload handles NULL, so the URL stays empty and doDownload
     * shows the exit alert.
     */
    private Constants.DownloadStep downloadStep = Constants.DownloadStep.NULL;
    private String downFileName;
    /**
     * Bytes downloaded so far across all resource files in this run; feeds the overall percentage.
     */
    private long alreadyDownSize = 0L;
    /**
     * Total bytes still to fetch for official plus extra files, set when the extra catalog is
     * processed; it is the denominator of the overall percentage.
     */
    private long sumSize = 0L;
    /**
     * Byte count of the current file at the previous progress callback, so each callback adds only
     * the new bytes to alreadyDownSize.
     */
    private long lastDownSize = 0L;
    /**
     * File passed to the step's success handler; it is either the fresh download or a cache copy
     * injected by a failure handler.
     */
    private File downSuccessFile;
    private OfficialFileData officialFileData = new OfficialFileData();
    private ExtraFileData extraFileData = new ExtraFileData();
    /**
     * URL of the current attempt with newlines stripped and a timestamp query appended; error
     * reports and the clipboard text reuse it.
     */
    private String url = "";
    /**
     * Expected MD5 of the current diff file, taken from the diff list and checked in dealDownFile.
     */
    private String downFileMD5 = "";
    /**
     * Size of the current diff file as recorded in the diff list, compared with the
     * server-reported and on-disk sizes.
     */
    private long xmlListFileSize;
    /**
     * Size reported by the download callback on success.
     */
    private long serverFileSize;  //服务器文件大小
    /**
     * Only the overload that reads file.length() sets this; the agent list and OEM list paths
     * leave the previous value.
     */
    private long downFileSize; // 下载完文件大小
    /**
     * Mirror index for the current step and its failure count. Handlers retry while it is below
     * the step's URL count and zero it on success or when giving up.
     */
    private int fileDownCount = 0;
    private File officialDetailFile;
    /**
     * Extra catalog file, kept so it can be copied to the extra JSON path once every extra diff
     * file is downloaded.
     */
    private File extraDetailFile;
    /**
     * False while a success handler is processing a cache copy. In that case the file is not
     * written back to cache, and the client and library version handlers show a "continue anyway"
     * prompt.
     */
    private boolean saveCacheFile = true;
    /**
     * Set when an official file fails and the official catalog is fetched again, so the catalog
     * success goes straight to official files and skips the extra catalog.
     */
    private boolean notDownExtraFileListTxt = false;
    /**
     * Queue of bundled asset archives waiting to unzip; only the head is unpacked, and each
     * finished archive is removed before the next starts.
     */
    private ArrayList<String> assetsZipFiles = new ArrayList<>();
    /**
     * Selected game server. It is used to look up the Server at the end of extra files, for error
     * reports, and to initialise extraFileData in changeServerID.
     */
    private int serverId = 0;
    private static DownloadManager instance = null;

    private DownloadManager() {
        fileDownCount = 0;
    }

    /**
     * Creates the instance lazily on first call without any locking.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Only clears the static reference, so the next getInstance builds a fresh manager with reset
     * counters; the dropped instance keeps its own fields.
     */
    public void destroy() {
        instance = null;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    /**
     * The cast throws ClassCastException for any other activity type.
     */
    public void setActivity(Activity activity) {
        this.mainActivity = (MainActivity) activity;
    }

    /**
     * Resets all three counters before a new catalog is processed, so the overall percentage
     * restarts from zero.
     */
    private void initDownSize() {
        lastDownSize = 0L;
        alreadyDownSize = 0L;
        sumSize = 0L;
    }

    /**
     * Maps the step to its local file. Most list files go to the writable path's temp folder. The
     * native library goes to a cache path that downloadSoSuccess later moves, while the test
     * library is written straight to its final path. Diff files use the relative path of the
     * current diff entry. Steps with no branch, such as FINISH, get an empty path.
     */
    private String getFileDownPath() {
        String path = "";

        if (downloadStep == Constants.DownloadStep.CLIENT_VERSION) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/ClientVersion.xml";
        }
        else if (downloadStep == Constants.DownloadStep.APP) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/shentu.apk";
        }
        else if (downloadStep == Constants.DownloadStep.NATIVE_SO_VERSION) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/SoVersion.xml";
        }
        else if (downloadStep == Constants.DownloadStep.NATIVE_SO) {
            path = SoInfo.getInstance().getSoCachePath();
        }
        else if (downloadStep == Constants.DownloadStep.AGENT_LIST) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/AgentList2.xml";
        }
        else if (downloadStep == Constants.DownloadStep.OEMSERVERLIST) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/OemServerList.xml";
        }
        else if (downloadStep == Constants.DownloadStep.UPDATEINFO) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/UpdateInfo.xml";
        }
        else if (downloadStep == Constants.DownloadStep.OFFICIAL_CATALOG) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/full.txt";
        }
        else if (downloadStep == Constants.DownloadStep.OFFICIAL_FILES) {
            path = MainApplication.getInstance().getWritablePath() + officialFileData.getDiffFilePath();
        }
        else if (downloadStep == Constants.DownloadStep.EXTRA_CATALOG) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/filelist.txt";
        }
        else if (downloadStep == Constants.DownloadStep.EXTRA_FILES) {
            path = MainApplication.getInstance().getWritablePath() + extraFileData.getDiffFilePath();
        }
        else if (downloadStep == Constants.DownloadStep.TEST_SO_VERSION) {
            path = MainApplication.getInstance().getWritablePath() + "/temp/TestSoVersion.xml";
        }
        else if (downloadStep == Constants.DownloadStep.TEST_SO) {
            path = TestSoInfo.getInstance().getSoPath();
        }

        return path;
    }

    /**
     * Computes two percentages: the current file and the whole run. Example: lastDownSize 100,
     * alreadyDownSize 300, currentSize 250, totalSize 1000, sumSize 2000 gives alreadyDownSize
     * 450, progress1 25 and progress2 floor(22.5) = 22. A zero total makes the double division
     * Infinity or NaN, which the int cast and the clamps turn into 100 or 0.
     */
    private void updateDownProcess(String strTitle1, String strTitle2, long currentSize, long totalSize) {
        alreadyDownSize = alreadyDownSize + (currentSize - lastDownSize);

        int progress1 = (int)Math.floor(currentSize * 100.0 / totalSize);
        if (progress1 <= 0) progress1 = 0;
        if (progress1 > 100) progress1 = 100;

        int progress2 = (int)Math.floor(alreadyDownSize * 100.0 / sumSize);
        if (progress2 <= 0) progress2 = 0;
        if (progress2 > 100) progress2 = 100;

        // App and library steps use a separate dialog that shows only the per-file percentage.
        if (downloadStep == Constants.DownloadStep.APP ||
                downloadStep == Constants.DownloadStep.NATIVE_SO ||
                downloadStep == Constants.DownloadStep.TEST_SO) {
            mainActivity.updateDownloadAppDialog(progress1);
        }
        else {
            mainActivity.updateDownloadResourceDialog(strTitle1, downFileName, progress1, strTitle2, "进度:", progress2);
            // Example: callbacks at 100 and then 250 bytes add 100 and then 150, not 350.
            lastDownSize = currentSize;
        }
    }

    /**
     * Only file-download steps show progress; list and XML steps have no branch, so their
     * callbacks are ignored.
     */
    private void downloadProcess(long currentSize, long totalSize) {

        if (downloadStep == Constants.DownloadStep.NATIVE_SO) {
            updateDownProcess("正在下载差异列表", "更新阶段：so文件", currentSize, totalSize);
        }
        else if (downloadStep == Constants.DownloadStep.OFFICIAL_FILES) {
            updateDownProcess("正在根据差异列表下载文件", "更新阶段：更新官方资料", currentSize, totalSize);
        }
        else if (downloadStep == Constants.DownloadStep.EXTRA_FILES) {
            updateDownProcess("正在根据差异列表下载文件", "更新阶段：更新代理资料", currentSize, totalSize);
        }
        else if (downloadStep == Constants.DownloadStep.APP) {
            updateDownProcess("正在根据差异列表下载文件", "更新阶段：更新代理资料", currentSize, totalSize);
        }
        else if (downloadStep == Constants.DownloadStep.TEST_SO) {
            updateDownProcess("正在下载差异列表", "更新阶段：so文件", currentSize, totalSize);
        }
    }

    /**
     * Stores the file first because every handler reads downSuccessFile rather than taking a
     * parameter.
     */
    private void downloadSuccess(File file) {
        downSuccessFile = file;

        if (downloadStep == Constants.DownloadStep.CLIENT_VERSION) {
            downloadClientVersionSuccess();
        }
        else if (downloadStep == Constants.DownloadStep.APP) {
            downloadAppSuccess();
        }
        else if (downloadStep == Constants.DownloadStep.NATIVE_SO_VERSION) {
            downloadSoVersionSuccess();
        }
        else if (downloadStep == Constants.DownloadStep.NATIVE_SO) {
            downloadSoSuccess();
        }
        else if (downloadStep == Constants.DownloadStep.AGENT_LIST) {
            downloadAgentListSuccess();
        }
        else if (downloadStep == Constants.DownloadStep.OEMSERVERLIST) {
            downloadOEMServerListSuccess();
        }
        else if (downloadStep == Constants.DownloadStep.UPDATEINFO) {
            downloadUpdateInfoSuccess();
        }
        else if (downloadStep == Constants.DownloadStep.OFFICIAL_CATALOG) {
            downloadOfficialFullTxtSuccess();
        }
        else if (downloadStep == Constants.DownloadStep.OFFICIAL_FILES) {
            downloadOfficialFileSuccess();
        }
        else if (downloadStep == Constants.DownloadStep.EXTRA_CATALOG) {
            downloadExtraFileListTxtSuccess();
        }
        else if (downloadStep == Constants.DownloadStep.EXTRA_FILES) {
            downloadExtraFileSuccess();
        }
        else if (downloadStep == Constants.DownloadStep.TEST_SO_VERSION) {
            downloadTestSoVersionSuccess();
        }
        else if (downloadStep == Constants.DownloadStep.TEST_SO) {
            downloadTestSoSuccess();
        }
    }

    /**
     * Increments the counter before dispatch so each failure handler compares the next mirror
     * index against its URL count. A handler returns NULL when it retried, fell back to cache or
     * showed its own prompt, and a real code when it gives up.
     */
    private void downloadFailure(String url, String strErrPro) {
        fileDownCount++;

        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;

        if (downloadStep == Constants.DownloadStep.CLIENT_VERSION) {
            errorCode = downloadClientVersionFailure();
        }
        else if (downloadStep == Constants.DownloadStep.APP) {
            errorCode = downloadAppFailure();
        }
        else if (downloadStep == Constants.DownloadStep.NATIVE_SO_VERSION) {
            errorCode = downloadSoVersionFailure();
        }
        else if (downloadStep == Constants.DownloadStep.NATIVE_SO) {
            errorCode = downloadSoFailure();
        }
        else if (downloadStep == Constants.DownloadStep.AGENT_LIST) {
            errorCode = downloadAgentListFailure();
        }
        else if (downloadStep == Constants.DownloadStep.OEMSERVERLIST) {
            errorCode = downloadOEMServerListFailure();
        }
        else if (downloadStep == Constants.DownloadStep.UPDATEINFO) {
            errorCode = downloadUpdateInfoFailure();
        }
        else if (downloadStep == Constants.DownloadStep.OFFICIAL_CATALOG) {
            errorCode = downloadOfficialFullTxtFailure();
        }
        else if (downloadStep == Constants.DownloadStep.OFFICIAL_FILES) {
            errorCode = downloadOfficialFileFailure();
        }
        else if (downloadStep == Constants.DownloadStep.EXTRA_CATALOG) {
            errorCode = downloadExtraFileListTxtFailure();
        }
        else if (downloadStep == Constants.DownloadStep.EXTRA_FILES) {
            errorCode = downloadExtraFileFailure();
        }
        else if (downloadStep == Constants.DownloadStep.TEST_SO_VERSION) {
            errorCode = downloadTestSoVersionFailure();
        }
        else if (downloadStep == Constants.DownloadStep.TEST_SO) {
            errorCode = downloadTestSoFailure();
        }

        // Built for every failure, but shown only when the code is non-NULL. A network hint is
        // appended when the network is down or its delay exceeds 300.
        String errorMessage = new STError().getTip(errorCode) + ", 错误码:" + errorCode.ordinal() + ".";

        if (!GlobalStatus.sNetworkCanUse) {
            errorMessage += " 当前网络不可用, 请检查您的网络设置";
        }
        else if (GlobalStatus.sNetworkDelay > 300) {
            errorMessage += " 当前网络延迟较大, 请检查您的网络设置";
        }

        String subType = String.valueOf(errorCode.ordinal());
        String agent = OEMServerList.getInstance().getMapInfo("agentid");
        // Missing agent or group ids are reported as the text "NULL" so the tracking upload always
        // gets non-empty fields.
        if (agent == null || agent.isEmpty()) {
            agent = "NULL";
        }
        String group = OEMServerList.getInstance().getMapInfo("groupid");
        if (group == null || group.isEmpty()) {
            group = "NULL";
        }
        String gamenode = String.valueOf(serverId);
        Tools.log("subType = " + subType + " agent = " + agent + " group = " + group + " serverId = " + gamenode + " errorInfo = " + strErrPro);
        String errorUrl = url + "  出错";
        // A null URL replaces the report text with the current step's ordinal.
        if (url == null) {
            errorUrl = "链接出错，当前下载步骤:" + downloadStep.ordinal();
        }
        String errorDesc = "错误具体信息:" + strErrPro;
        // Every failure is reported, including ones the handler recovers from by retrying a mirror
        // or loading a cache.
        TrackingManager.getInstance().uploadDownloadErrorInfo(subType, agent, group, gamenode, errorUrl, errorDesc);

        // Copies the URL and error detail to the clipboard on every failure.
        PlatformSDK.setPasteboardText(mainActivity, "url : " + url +  " " + errorDesc);

        // Only a failure the handler gave up on closes dialogs and offers a retry. Zeroing the
        // counter makes that retry start again from the first mirror.
        if (errorCode != Constants.ErrorCode.NULL) {
            mainActivity.hideAllDialog();
            fileDownCount = 0;
            PlatformSDK.setPasteboardText(mainActivity, errorMessage);
            mainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, errorMessage);
        }
    }

    /**
     * Resolves the URL for the current step, using fileDownCount as the mirror index where the
     * source has several. Returns false when the step finished without a download: an empty diff
     * list redirects to the next step, or FINISH saves settings and enters the game. doDownload
     * then stops because the work has already been done.
     */
    private boolean preDownload() {
        url = "";

        if (downloadStep == Constants.DownloadStep.CLIENT_VERSION) {
            url = Config.getInstance().getClientVersionURL(fileDownCount);
            // An empty URL means the client config has not been parsed yet; it is parsed once and
            // the lookup is repeated.
            if (url.isEmpty()) {
                Config.getInstance().parseXml(mainActivity);
                url = Config.getInstance().getClientVersionURL(fileDownCount);
            }
        }
        else if (downloadStep == Constants.DownloadStep.APP) {
            url = AppInfo.getInstance().getAppUrl(fileDownCount);
        }
        else if (downloadStep == Constants.DownloadStep.NATIVE_SO_VERSION) {
            url = AppInfo.getInstance().getSoVersionUrl(fileDownCount);
        }
        else if (downloadStep == Constants.DownloadStep.NATIVE_SO) {
            url = SoInfo.getInstance().getUrl(fileDownCount);
        }
        else if (downloadStep == Constants.DownloadStep.AGENT_LIST) {
            // The agent list has a single URL, so the mirror index is not used.
            url = AppInfo.getInstance().getAgentListUrl();
        }
        else if (downloadStep == Constants.DownloadStep.OEMSERVERLIST) {
            url = AppInfo.getInstance().getOemSvrLstUrl(fileDownCount);
        }
        else if (downloadStep == Constants.DownloadStep.UPDATEINFO) {
            url = OEMServerList.getInstance().getUpdateInfoUrl(fileDownCount);
        }
        else if (downloadStep == Constants.DownloadStep.OFFICIAL_CATALOG) {
            url = officialFileData.getFileDataUrl(fileDownCount);
        }
        else if (downloadStep == Constants.DownloadStep.OFFICIAL_FILES) {
            // No official files left: writing the full list file records the local set as current,
            // then extra files start. Returning false stops the outer doDownload, because
            // setDownloadStep has already run the next step.
            if (officialFileData.isDiffListEmpty()) {
                File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + officialFileData.getPath(), false);
                officialFileData.saveFullListFile(file);

                setDownloadStep(Constants.DownloadStep.EXTRA_FILES);
                return false;
            }
            else {
                // Loads the URL, MD5 and expected size of the head of the diff list; dealDownFile
                // checks all three after the download.
                url = officialFileData.getDiffFileUrl(fileDownCount);
                downFileMD5 = officialFileData.getDiffFileMD5();
                xmlListFileSize = officialFileData.getInfoFromDiffList().getSize();
            }
        }
        else if (downloadStep == Constants.DownloadStep.EXTRA_CATALOG) {
            url = extraFileData.getFileDataUrl(fileDownCount);
        }
        else if (downloadStep == Constants.DownloadStep.EXTRA_FILES) {
            // All extra files are done: the catalog is copied to the extra data path and saved
            // before the server lookup decides the next step.
            if (extraFileData.isDiffListEmpty()) {
                String jsonFilePath = MainApplication.getInstance().getWritablePath() + extraFileData.getPath();
                FileUtil.saveFile(extraDetailFile, jsonFilePath);

                extraFileData.saveExtraJsonFile();

                Server server = OEMServerList.getInstance().getServerById(serverId);
                if (server == null) {
                    Tools.log("server is null");
                    // An unknown server id stops the chain with an alert asking for another
                    // server.
                    mainActivity.showAlertDialog(Constants.AlertDialogType.NULL, "该区服信息出错,请重新选择区服");
                    return false;
                } else {
                    Tools.log("server name = " + server.getName() + " clientno = " + server.getClientNo());
                    // A server whose client number is "0" skips the test library steps and
                    // finishes at once.
                    if (server.getClientNo().equals("0")) {
                        setDownloadStep(Constants.DownloadStep.FINISH);
                        return false;
                    }
                }

                setDownloadStep(Constants.DownloadStep.TEST_SO_VERSION);
                return false;
            }
            else {
                url = extraFileData.getDiffFileUrl(fileDownCount);
                downFileMD5 = extraFileData.getDiffFileMD5();
                xmlListFileSize = extraFileData.getInfoFromDiffList().getSize();
            }
        }
        else if (downloadStep == Constants.DownloadStep.TEST_SO_VERSION) {
            url = SoInfo.getInstance().getTestSoUrl(fileDownCount);
        }
        else if (downloadStep == Constants.DownloadStep.TEST_SO) {
            url = TestSoInfo.getInstance().getUrl(fileDownCount);
        }
        else if (downloadStep == Constants.DownloadStep.FINISH) {
            Tools.log("Constants.DownloadStep.FINISH");
            mainActivity.dismissAllDialog();
            if (!DataManager.getInstance().saveGameStartSetting()) {
                mainActivity.showAlertDialog(Constants.AlertDialogType.EXIT, "文件保存异常，请退出重进");
                return false;
            }
            DataManager.getInstance().saveServerList(serverId);
            // Multi mode saves the recent agent list, and single mode updates the recent server
            // list for the chosen server.
            if (Config.getInstance().isMulti()) {
                DataManager.getInstance().saveRecentAgentList();
            }
            else {
                DataManager.getInstance().updateRecentServerList(serverId);
            }
            mainActivity.enterToGameActivity();
            return false;
        }

        return true;
    }

    /**
     * Overload with a replace flag, used only for the agent list. It does not update downFileSize.
     */
    private void doDownload(String downloadUrl, final File file, boolean bReplace) {
        DownloadUtil.getInstance().download(downloadUrl, file, bReplace, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onSuccess(long fileSize) {
                serverFileSize = fileSize;
                downloadSuccess(file);
            }

            @Override
            public void onProcess(long current, long total) {
                downloadProcess(current, total);
            }

            @Override
            public void onFailed(String url, String strErrPro) {
                downloadFailure(url, strErrPro);
            }
        });
    }

    /**
     * Records the on-disk length as well as the server size, so the library and diff-file checks
     * can compare both.
     */
    private void doDownload(String downloadUrl, final File file) {
        DownloadUtil.getInstance().download(downloadUrl, file, new DownloadUtil.OnDownloadListener() {
            @Override
            public void onSuccess(long fileSize) {
                serverFileSize = fileSize;
                downFileSize = file.length();
                downloadSuccess(file);
            }

            @Override
            public void onProcess(long current, long total) {
                downloadProcess(current, total);
            }

            @Override
            public void onFailed(String url, String strErrPro) {
                downloadFailure(url, strErrPro);
            }
        });
    }

    /**
     * Main entry for a step: resolve the URL, pick the target file, start the download, and let
     * the callbacks drive the next transition.
     */
    private void doDownload() {
        if (!preDownload()) {
            return;
        }

        if (url != null && !url.isEmpty()) {
            // Strips newlines that may come from URLs read out of XML before the URL is logged,
            // used or reported.
            String subUrl = url.replaceAll("\n", "");

            url = subUrl;
            Tools.log("step = " + downloadStep + ";   url = " + url);

            // Name shown in the resource progress dialog.
            downFileName = FileUtil.getFileNameWithSuffix(url);
            File file = FileUtil.createFile(getFileDownPath());

            // The agent list is fetched with replace set and no timestamp query.
            if (downloadStep == Constants.DownloadStep.AGENT_LIST) {
                doDownload(url, file, true);
            }
            else if (downloadStep == Constants.DownloadStep.OEMSERVERLIST) {
                // Appends "?" and the current time in milliseconds so each request URL is unique;
                // the OEM list and the generic path both do this.
                url = url + "?"+String.valueOf(System.currentTimeMillis());
                // The OEM server list needs the list's own HTTP header and a separate download
                // method; its success path does not update downFileSize.
                DownloadUtil.getInstance().downloadOEMServerList(url, file, false, OEMServerList.getInstance().getOemServerListHttpHeader(), new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onSuccess(long fileSize) {
                        serverFileSize = fileSize;
                        downloadSuccess(file);
                    }

                    @Override
                    public void onProcess(long current, long total) {
                        downloadProcess(current, total);
                    }

                    @Override
                    public void onFailed(String url, String strErrPro) {
                        downloadFailure(url, strErrPro);
                    }
                });
            }
            else {
                url = url + "?"+String.valueOf(System.currentTimeMillis());
                doDownload(url, file);
            }
        }
        else {
            // No URL for this step, whether from an out-of-range mirror index or an unset source,
            // ends in an exit alert rather than a retry.
            Tools.log("step = " + downloadStep + "; url =  " + url);
            String errorMessage = new STError().getTip(Constants.ErrorCode.LINK_NOT_EXIST) + ", 错误码：" + Constants.ErrorCode.LINK_NOT_EXIST.ordinal();
            mainActivity.showAlertDialog(Constants.AlertDialogType.EXIT, errorMessage);
        }
    }

    /**
     * Parses the client version XML before deciding anything, because both the upgrade check and
     * the library URL lookup read AppInfo.
     */
    private void downloadClientVersionSuccess() {
        fileDownCount = 0;
        AppInfo.getInstance().parseXML(downSuccessFile);
        mainActivity.hideDialog(2);

        // When the XML came from cache, the flag is reset so later steps cache normally, and the
        // user is asked whether to continue. continueNext then resumes from this step.
        if (!saveCacheFile) {
            saveCacheFile = true;   // 只本次来自缓存, 之后的 SoVersion.xml 照常判断
            String message = new STError().getTip(Constants.ErrorCode.CLIENT_VERSION_DOWN) + ".错误码:" + Constants.ErrorCode.CLIENT_VERSION_DOWN.ordinal() + ".是否继续游戏? 若继续进行, 游戏可能有异常";
            mainActivity.showAlertDialog(Constants.AlertDialogType.CONTINUE, message);
        }
        else {
            if (saveCacheFile) {
                FileUtil.saveFile(downSuccessFile, MainApplication.getInstance().getWritablePath()+"/cache/ClientVersion.xml");
            }
            saveCacheFile = true;
            // A newer client prompts for download; otherwise the chain moves straight to the
            // native library version.
            if (AppInfo.getInstance().isNeedUpgrade()) {
                mainActivity.showAlertDialog(Constants.AlertDialogType.DOWNLOAD_NEXT, "检测到最新的游戏客户端, 是否下载安装");
            }
            else {
                mainActivity.showLoadingDialog("正在检测更新信息");
                setDownloadStep(Constants.DownloadStep.NATIVE_SO_VERSION);
            }
        }
    }

    /**
     * Retries mirrors while any are left. Example with 3 URLs: failures leave the counter at 1 and
     * 2 and retry, and at 3 the cached XML is used if present. Otherwise CLIENT_VERSION_DOWN is
     * returned for the retry alert.
     */
    private Constants.ErrorCode downloadClientVersionFailure(){
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;
        if (fileDownCount < Config.getInstance().getClientVersionUrlNum()) {
            setDownloadStep(Constants.DownloadStep.CLIENT_VERSION);
        }
        else {
            File file = new File(MainApplication.getInstance().getWritablePath() + "/cache/ClientVersion.xml");
            if (file != null && file.exists()) {
                saveCacheFile = false;
                // Feeds the cache copy through the normal success path with saveCacheFile false;
                // NULL is returned so no retry alert is shown as well.
                downloadSuccess(file);
            }
            else {
                fileDownCount = 0;
                errorCode = Constants.ErrorCode.CLIENT_VERSION_DOWN;
            }
        }

        return errorCode;
    }

    /**
     * Hands the downloaded package and its name to the activity to install.
     */
    private void downloadAppSuccess() {
        fileDownCount = 0;
        mainActivity.hideDialog(4);
        mainActivity.installApp(downSuccessFile, downFileName);
    }

    /**
     * After the last mirror fails it shows its own "continue" prompt and returns NULL, so
     * downloadFailure adds no retry alert.
     */
    private Constants.ErrorCode downloadAppFailure() {
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;
        if (fileDownCount < AppInfo.getInstance().getAppUrlNum()) {
            setDownloadStep(Constants.DownloadStep.APP);
        }
        else {
            fileDownCount = 0;
            String message = new STError().getTip(Constants.ErrorCode.APP_DOWN) + ",错误码:" + Constants.ErrorCode.APP_DOWN.ordinal() + ". 是否继续游戏? 若继续进行, 游戏可能有异常";
            mainActivity.showAlertDialog(Constants.AlertDialogType.CONTINUE, message);
        }

        return errorCode;
    }

    /**
     * Same cache flow as the client version: a cache copy prompts to continue, and a fresh copy is
     * saved to cache.
     */
    private void downloadSoVersionSuccess() {
        fileDownCount = 0;
        mainActivity.hideDialog(2);
        SoInfo.getInstance().parseXML(downSuccessFile);

        if (!saveCacheFile) {
            saveCacheFile = true;
            String message = new STError().getTip(Constants.ErrorCode.SO_XML_DOWN) + ", 错误码:"+ Constants.ErrorCode.SO_XML_DOWN.ordinal() +". 是否继续游戏? 若继续进行, 游戏可能有异常";
            mainActivity.showAlertDialog(Constants.AlertDialogType.CONTINUE, message);
        }
        else {
            if (saveCacheFile) {
                Tools.log("load cache SoVersion");
                FileUtil.saveFile(downSuccessFile, MainApplication.getInstance().getWritablePath()+"/cache/SoVersion.xml");
            }
            saveCacheFile = true;

            // The crash report version is the app version name in multi mode and the library name
            // otherwise.
            if (Config.getInstance().isMulti()) {
                CrashReport.setAppVersion(mainActivity.getContext(), AppInfo.getInstance().getVersionName());
            }
            else {
                CrashReport.setAppVersion(mainActivity.getContext(), SoInfo.getInstance().getName());
            }
            if (SoInfo.getInstance().needUpgrade()) {
                // On Wi-Fi the library download starts at once; otherwise the user confirms the
                // size first.
                if (mainActivity.isWifi()) {
                    mainActivity.showDownloadAppDialog("正在更新游戏必备资源, 请稍等...");
                    setDownloadStep(Constants.DownloadStep.NATIVE_SO);
                }
                else {
                    mainActivity.showAlertDialog(Constants.AlertDialogType.DOWNLOAD_NEXT, "当前非wifi状态, 需要更新" + Tools.convertByteToMB(SoInfo.getInstance().getSize()) + "M. 是否继续");
                }
            }
            else {
                // An up-to-date library goes straight to unpacking the bundled asset archives.
                unzipAssetsFile();
            }
        }
    }

    /**
     * Retries mirrors, then falls back to the cached XML; only when no cache exists does it return
     * SO_XML_DOWN.
     */
    private Constants.ErrorCode downloadSoVersionFailure() {
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;
        if (fileDownCount < AppInfo.getInstance().getSoVersionUrlNum()) {
            setDownloadStep(Constants.DownloadStep.NATIVE_SO_VERSION);
        }
        else {
            File file = new File(MainApplication.getInstance().getWritablePath() + "/cache/SoVersion.xml");
            if (file.exists()) {
                saveCacheFile = false;
                downloadSuccess(file);
            }
            else {
                fileDownCount = 0;
                errorCode = Constants.ErrorCode.SO_XML_DOWN;
            }
        }
        return errorCode;
    }

    /**
     * Checks the downloaded library against the server size and the on-disk size. A failed check
     * counts as an attempt and retries the next mirror. When mirrors run out it reports the
     * failure, then offers to continue with the previous library if that still passes checkLastSo,
     * or asks for a retry. A passing library is moved from the cache path to its final path, and
     * its details are persisted.
     */
    private void downloadSoSuccess() {
        Constants.ErrorCode soErrorCode = SoInfo.getInstance().checkSo(serverFileSize, downFileSize);
        mainActivity.hideDialog(4);

        if (soErrorCode.ordinal() != Constants.ErrorCode.NULL.ordinal()) {
            fileDownCount++;
            if (fileDownCount < SoInfo.getInstance().getUrlNum()) {
                setDownloadStep(Constants.DownloadStep.NATIVE_SO);
            }
            else {
                fileDownCount = 0;

                String subType = String.valueOf(soErrorCode.ordinal());
                String agent = OEMServerList.getInstance().getMapInfo("agentid");
                if (agent == null || agent.isEmpty()) {
                    agent = "NULL";
                }
                String group = OEMServerList.getInstance().getMapInfo("groupid");
                if (group == null || group.isEmpty()) {
                    group = "NULL";
                }
                String gamenode = String.valueOf(serverId);
                String errorUrl = url + "  出错";
                TrackingManager.getInstance().uploadDownloadErrorInfo(subType, agent, group, gamenode, errorUrl, GlobalStatus.sCheckFailureErrorMessage);

                PlatformSDK.setPasteboardText(mainActivity, "url : " + url +  " " + GlobalStatus.sCheckFailureErrorMessage);

                String message = "";

                if (soErrorCode != Constants.ErrorCode.SO_NOT_EXIST) {
                    // SO_NOT_EXIST skips this check and always asks for a retry.
                    Constants.ErrorCode lastSoErrorCode = SoInfo.getInstance().checkLastSo(false, serverFileSize);
                    if (lastSoErrorCode == Constants.ErrorCode.NULL) {
                        message = new STError().getTip(soErrorCode) + ", 是否继续游戏? 若继续进行, 游戏可能有异常";
                        mainActivity.showAlertDialog(Constants.AlertDialogType.CONTINUE, message);
                    }
                    else {
                        message = new STError().getTip(soErrorCode) + ", 错误码: " + soErrorCode.ordinal();
                        mainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, message);
                    }
                }
                else {
                    message = new STError().getTip(soErrorCode) + ", 错误码: " + soErrorCode.ordinal();
                    mainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, message);
                }
            }
        }
        else if (soErrorCode != Constants.ErrorCode.NULL) {
            fileDownCount = 0;
            String message = new STError().getTip(soErrorCode) + ", 错误码: " + soErrorCode.ordinal();
            mainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, message);
        }
        else {
            fileDownCount = 0;
            // Copies to the final path and then deletes the cache copy, so an interrupted download
            // never replaces the library in use.
            FileUtil.saveFile(SoInfo.getInstance().getSoCachePath(), SoInfo.getInstance().getSoPath());
            FileUtil.deleteFile(SoInfo.getInstance().getSoCachePath());

            // Persists version, name, size and MD5 of the installed library.
            SharedPreference.getInstance().setSoVersion(mainActivity, String.valueOf(SoInfo.getInstance().getVersion()));
            SharedPreference.getInstance().setSoName(mainActivity, SoInfo.getInstance().getName());
            SharedPreference.getInstance().setSoSize(mainActivity, String.valueOf(SoInfo.getInstance().getSize()));
            SharedPreference.getInstance().setSoMD5(mainActivity, SoInfo.getInstance().getMD5());

            unzipAssetsFile();
        }
    }

    /**
     * When mirrors run out, a usable previous library turns the failure into a "continue" prompt
     * and NULL. Otherwise SO_DOWN is returned, and downloadFailure shows the retry alert and
     * zeroes the counter.
     */
    private Constants.ErrorCode downloadSoFailure() {
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;
        if (fileDownCount < SoInfo.getInstance().getUrlNum()) {
            setDownloadStep(Constants.DownloadStep.NATIVE_SO);
        }
        else {
            errorCode = Constants.ErrorCode.SO_DOWN;
            Constants.ErrorCode ec = SoInfo.getInstance().checkLastSo(true, 0L);
            if (ec == Constants.ErrorCode.NULL) {
                errorCode = Constants.ErrorCode.NULL;
                fileDownCount = 0;
                Tools.log("load last so");
                mainActivity.hideDialog(3);
                String message = new STError().getTip(Constants.ErrorCode.SO_DOWN) + ", 是否继续游戏? 若继续进行, 游戏可能有异常";
                mainActivity.showAlertDialog(Constants.AlertDialogType.CONTINUE, message);

                return errorCode;
            }
            Tools.log("last so is error = " + ec);
        }
        return errorCode;
    }

    /**
     * Whether the test library is needed depends on isUpgradeTestSo; either way the chain ends at
     * FINISH.
     */
    private void downloadTestSoVersionSuccess() {
        fileDownCount = 0;
        TestSoInfo.getInstance().parseXML(downSuccessFile);
        mainActivity.hideDialog(2);

        if (TestSoInfo.getInstance().isUpgradeTestSo(mainActivity)) {
            mainActivity.showDownloadAppDialog("正在更新游戏运行必备资源, 请稍等...");
            setDownloadStep(Constants.DownloadStep.TEST_SO);
        }
        else {
            setDownloadStep(Constants.DownloadStep.FINISH);
        }
    }

    /**
     * Unlike the other version XMLs there is no cache fallback; running out of mirrors returns
     * TEST_SO_XML_DOWN.
     */
    private Constants.ErrorCode downloadTestSoVersionFailure() {
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;

        if (fileDownCount < SoInfo.getInstance().getTestSoUrlNum() ) {
            setDownloadStep(Constants.DownloadStep.TEST_SO_VERSION);
        }
        else {
            errorCode = Constants.ErrorCode.TEST_SO_XML_DOWN;
        }
        return errorCode;
    }

    /**
     * The counter is zeroed before the check, so a failed check asks the user to retry instead of
     * moving to another mirror.
     */
    private void downloadTestSoSuccess() {
        fileDownCount = 0;
        mainActivity.hideDialog(4);

        Constants.ErrorCode soErrorCode = TestSoInfo.getInstance().checkTestSo(serverFileSize, downFileSize);
        if (soErrorCode != Constants.ErrorCode.NULL) {
            String message = new STError().getTip(soErrorCode) + ", 错误码: " + soErrorCode.ordinal();
            mainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, message);
        }
        else {
            // The version and name are stored only after the check passes.
            int soCode = TestSoInfo.getInstance().getVersion();
            SharedPreference.getInstance().setTestSoVersion(mainActivity, String.valueOf(soCode));
            SharedPreference.getInstance().setTestSoName(mainActivity, TestSoInfo.getInstance().getName());
            setDownloadStep(Constants.DownloadStep.FINISH);
        }
    }

    private Constants.ErrorCode downloadTestSoFailure() {
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;

        if (fileDownCount < TestSoInfo.getInstance().getUrlNum()) {
            setDownloadStep(Constants.DownloadStep.TEST_SO);
        }
        else {
            errorCode = Constants.ErrorCode.TEST_SO_DOWN;
        }
        return errorCode;
    }

    /**
     * Reports the start, parses the list, keeps a snapshot for offline fallback and switches to
     * the agent list screen via the event bus.
     */
    private void downloadAgentListSuccess() {
        fileDownCount = 0;
        TrackingManager.getInstance().uploadMultiAppStart();

        mainActivity.hideAllDialog();

        AgentList.getInstance().parseXml(downSuccessFile);
        // 保存下载的文件快照
        FileUtil.saveFile(downSuccessFile, AgentList.getInstance().getPath());

        ChangeFragmentEvent event = new ChangeFragmentEvent(Constants.LayoutType.AGNET_LIST);
        EventBus.getDefault().post(event);

        TrackingManager.getInstance().uploadMultiPromoterID();
    }

    /**
     * There is only one agent list URL, so the first failure already falls back to the saved
     * snapshot.
     */
    private Constants.ErrorCode downloadAgentListFailure() {
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;
        File file = new File(AgentList.getInstance().getPath());
        if (file.exists()) {
            downloadSuccess(file);
        }
        else {
            errorCode = Constants.ErrorCode.AGENT_LIST_DOWN;
        }
        return errorCode;
    }

    /**
     * The list is decrypted before parsing. A parse failure counts as an attempt like a download
     * failure and retries the next mirror with saveCacheFile false, so a copy parsed later in this
     * run is not written to cache.
     */
    private void downloadOEMServerListSuccess() {
        InputStream is = OEMServerList.getInstance().decryptOemServerList(downSuccessFile);
        boolean flag = OEMServerList.getInstance().parseXML(is);

        if (!flag) {
            fileDownCount++;
            if ( fileDownCount < AppInfo.getInstance().getOemNum()) {
                saveCacheFile = false;
                setDownloadStep(Constants.DownloadStep.OEMSERVERLIST);

                return;
            } else {
                fileDownCount = 0;

                // After all mirrors fail to parse, the cached list is loaded through the success
                // path; with no cache the user gets a retry alert.
                Constants.ErrorCode ec = loadOEMServerListCacheFile();
                if (ec != Constants.ErrorCode.NULL) {
                    String message = new STError().getTip(Constants.ErrorCode.OEMSERVERLIST_SIZE_ZERO) + ", 错误码: "+ Constants.ErrorCode.OEMSERVERLIST_SIZE_ZERO.ordinal();
                    mainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, message);

                    return;
                }
            }
        }

        // The cache copy is stored under a folder named by getGroupDir, so each group keeps its
        // own list.
        if (saveCacheFile) {
            FileUtil.saveFile(downSuccessFile, MainApplication.getInstance().getWritablePath()+"/"+getGroupDir()+"/OemServerList.xml");
        }
        saveCacheFile = true;

        mainActivity.hideDialog(2);
        fileDownCount = 0;

        mainActivity.hideAllDialog();

        // Multi mode always uses the multi-server screen; otherwise the list's groupstyle picks
        // the screen, for example "5" selects SINGLE_SELECT_SERVER5, and any other value falls
        // back to SINGLE_SELECT_SERVER.
        if (Config.getInstance().isMulti()) {
            EventBus.getDefault().post(new ChangeFragmentEvent(Constants.LayoutType.MULTI_SERVER_LIST));
        }
        else if (OEMServerList.getInstance().getMapInfo("groupstyle").equals("6")) {
            EventBus.getDefault().post(new ChangeFragmentEvent(Constants.LayoutType.SINGLE_SELECT_SERVER6));
        }
        else if (OEMServerList.getInstance().getMapInfo("groupstyle").equals("5")) {
            EventBus.getDefault().post(new ChangeFragmentEvent(Constants.LayoutType.SINGLE_SELECT_SERVER5));
        }
        else if (OEMServerList.getInstance().getMapInfo("groupstyle").equals("3")) {
            EventBus.getDefault().post(new ChangeFragmentEvent(Constants.LayoutType.SINGLE_SELECT_SERVER3));
        }
        else if (OEMServerList.getInstance().getMapInfo("groupstyle").equals("2")) {
            EventBus.getDefault().post(new ChangeFragmentEvent(Constants.LayoutType.SINGLE_SELECT_SERVER2));
        }
        else {
            EventBus.getDefault().post(new ChangeFragmentEvent(Constants.LayoutType.SINGLE_SELECT_SERVER));
        }

        Tools.log("oem parse finish");
    }

    /**
     * Loads the group's cached list through downloadSuccess with saveCacheFile false. It returns
     * OEMSERVERLIST_DOWN only when no cache file exists.
     */
    private Constants.ErrorCode loadOEMServerListCacheFile() {
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;
        File file = new File(MainApplication.getInstance().getWritablePath() + "/"+getGroupDir()+"/OemServerList.xml");
        if (file.exists()) {
            Tools.log("load cache OemServerList");
            saveCacheFile = false;
            downloadSuccess(file);
        }
        else {
            fileDownCount = 0;

            errorCode = Constants.ErrorCode.OEMSERVERLIST_DOWN;
        }

        return errorCode;
    }

    private Constants.ErrorCode downloadOEMServerListFailure() {
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;
        if (fileDownCount < AppInfo.getInstance().getOemNum()) {
            setDownloadStep(Constants.DownloadStep.OEMSERVERLIST);
        }
        else {
            errorCode = loadOEMServerListCacheFile();
        }
        return errorCode;
    }

    /**
     * Parses and caches the update info. Each update-info URL is cut at its last slash to give an
     * official base URL, for example "a/b/UpdateInfo.xml" gives "a/b". Each update server URL gets
     * a trailing slash before it is added as an extra base URL.
     */
    private void downloadUpdateInfoSuccess() {
        fileDownCount = 0;
        UpdateInfo.getInstance().parseXML(downSuccessFile.getAbsolutePath());
        FileUtil.saveFile(downSuccessFile, MainApplication.getInstance().getWritablePath() + "/cache/UpdateInfo.xml");

        int updateInfoNum = OEMServerList.getInstance().getUpdateInfoNum();
        for (int i = 0; i < updateInfoNum; i++) {
            String url = OEMServerList.getInstance().getUpdateInfoUrl(i);
            String prefixUrl = url.substring(0, url.lastIndexOf("/"));
            officialFileData.addUrl(prefixUrl);
        }

        int updateServerNum = OEMServerList.getInstance().getUpdateServerNum();
        for (int i = 0; i < updateServerNum; i++) {
            String url = OEMServerList.getInstance().getUpdateServerUrl(i);
            if (!url.endsWith("/")) {
                url += "/";
            }
            extraFileData.addUrl(url);
        }

        // Same effect as setDownloadStep: set the step and start it.
        downloadStep = Constants.DownloadStep.OFFICIAL_CATALOG;
        doDownload();
    }

    /**
     * Retries over the update-info URLs, then falls back to the cached XML; UPDATEINFO_DOWN only
     * when no cache exists.
     */
    private Constants.ErrorCode downloadUpdateInfoFailure() {
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;

        if (fileDownCount < OEMServerList.getInstance().getUpdateInfoNum()) {
            setDownloadStep(Constants.DownloadStep.UPDATEINFO);
        }
        else {
            File file = new File(MainApplication.getInstance().getWritablePath() + "/cache/UpdateInfo.xml");
            if (file == null || !file.exists()) {
                fileDownCount = 0;
                errorCode = Constants.ErrorCode.UPDATEINFO_DOWN;
            }
            else {
                Tools.log("load cache updateInfo.xml");
                downloadSuccess(file);
            }
        }
        return errorCode;
    }

    /**
     * Resets progress and builds the official diff list from the new catalog.
     */
    private void downloadOfficialFullTxtSuccess() {
        initDownSize();

        officialDetailFile = downSuccessFile;
        officialFileData.calcDiffFileList(downSuccessFile);
        // After an official file failure the extra catalog is already processed, so official files
        // restart directly.
        if (notDownExtraFileListTxt) {
            setDownloadStep(Constants.DownloadStep.OFFICIAL_FILES);
        }
        else {
            setDownloadStep(Constants.DownloadStep.EXTRA_CATALOG);
        }
    }

    private Constants.ErrorCode downloadOfficialFullTxtFailure() {
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;

        if (fileDownCount < officialFileData.getUrlNum()) {
            setDownloadStep(Constants.DownloadStep.OFFICIAL_CATALOG);
        }
        else {
            errorCode = Constants.ErrorCode.OFFICIAL_LIST_DOWN;
        }
        return errorCode;
    }

    /**
     * Checks the downloaded file with dealDownFile. On a pass, the item is removed and doDownload
     * fetches the next one, until an empty list moves to extra files. On a failure with mirrors
     * left, the list is saved and the catalog is fetched again so the diff is rebuilt. Once all
     * mirrors have failed it saves, reports and asks the user to retry.
     */
    private void downloadOfficialFileSuccess() {
        Constants.ErrorCode ec = officialFileData.dealDownFile(serverFileSize, xmlListFileSize, downFileSize, downFileMD5);
        if (ec == Constants.ErrorCode.NULL) {
            fileDownCount = 0;
            officialFileData.removeItemFromDiffList();
            lastDownSize = 0;

            doDownload();
        }
        else {
            fileDownCount++;
            if (fileDownCount < officialFileData.getUrlNum()) {
                notDownExtraFileListTxt = true;
                File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + officialFileData.getPath(), false);
                officialFileData.saveFullListFile(file);
                setDownloadStep(Constants.DownloadStep.OFFICIAL_CATALOG);
            }
            else {
                fileDownCount = 0;
                // The step is set without starting it, so the retry path in setDownloadStep()
                // restarts from the official catalog.
                downloadStep = Constants.DownloadStep.OFFICIAL_CATALOG;
                File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + officialFileData.getPath(), false);
                officialFileData.saveFullListFile(file);

                String subType = String.valueOf(ec.ordinal());
                String agent = OEMServerList.getInstance().getMapInfo("agentid");
                if (agent == null || agent.isEmpty()) {
                    agent = "NULL";
                }
                String group = OEMServerList.getInstance().getMapInfo("groupid");
                if (group == null || group.isEmpty()) {
                    group = "NULL";
                }
                String gamenode = String.valueOf(serverId);
                String errorUrl = url + "  出错";
                TrackingManager.getInstance().uploadDownloadErrorInfo(subType, agent, group, gamenode, errorUrl, GlobalStatus.sCheckFailureErrorMessage);

                PlatformSDK.setPasteboardText(mainActivity, "url : " + url +  " " + GlobalStatus.sCheckFailureErrorMessage);

                String message = new STError().getTip(ec)+ ", 错误码: " + ec.ordinal() + ".";

                if (!GlobalStatus.sNetworkCanUse) {
                    message = "当前网络不可用, 请检查您的网络设置.";
                }
                else if (GlobalStatus.sNetworkDelay > 300) {
                    message = "当前网络延迟较大, 请检查您的网络设置.";
                }
                else if (ec == Constants.ErrorCode.OFFICIAL_SIZE_SERVER_NOT_EQUAL_LIST ||
                        ec == Constants.ErrorCode.OFFICIAL_SIZE_SERVER_NOT_EQUAL_DOWN ||
                        ec == Constants.ErrorCode.OFFICIAL_MD5) {
                    message = "正在更新资源, 会有十分钟左右不能进入游戏, 请稍等片刻后重新进入游戏";
                }
                else {
                    message += " 是否要重试?";
                }

                // Cleared so the retry from the catalog also fetches the extra catalog again.
                notDownExtraFileListTxt = false;
                mainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, message);
            }
        }
    }

    /**
     * A failed download, as opposed to a failed check, retries the same file on the next mirror;
     * when none remain, progress is saved to the full list file before OFFICIAL_DOWN is returned.
     */
    private Constants.ErrorCode downloadOfficialFileFailure() {
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;

        if (fileDownCount < officialFileData.getUrlNum()) {
            setDownloadStep(Constants.DownloadStep.OFFICIAL_FILES);
        }
        else {
            File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + officialFileData.getPath(), false);
            officialFileData.saveFullListFile(file);
            errorCode = Constants.ErrorCode.OFFICIAL_DOWN;
        }

        return errorCode;
    }

    /**
     * Builds the extra diff list and totals both lists' bytes for overall progress. Example: 3 MB
     * extra plus 2 MB official gives sumSize 5 MB, which is shown in the non-Wi-Fi prompt.
     */
    private void downloadExtraFileListTxtSuccess() {
        fileDownCount = 0;
        initDownSize();
        extraDetailFile = downSuccessFile;
        extraFileData.calcDiffFileList(downSuccessFile);
        sumSize = extraFileData.calcDownSumSize() + officialFileData.calcDownSumSize();
        // Nothing to download, or Wi-Fi, starts official files at once; otherwise the user
        // confirms the size first.
        if (sumSize > 0 && !mainActivity.isWifi()) {
            mainActivity.showAlertDialog(Constants.AlertDialogType.DOWNLOAD_NEXT,
                    "当前非wifi状态, 需要更新" + Tools.convertByteToMB(sumSize) + "M. 是否继续");
        }
        else {
            setDownloadStep(Constants.DownloadStep.OFFICIAL_FILES);
            mainActivity.showDownloadResourceDialog();
        }
    }

    private Constants.ErrorCode downloadExtraFileListTxtFailure() {
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;

        // Running out of mirrors returns EXTRA_LIST_DOWN for the retry alert.
        if (fileDownCount < extraFileData.getUrlNum()) {
            setDownloadStep(Constants.DownloadStep.EXTRA_CATALOG);
        }
        else {
            errorCode = Constants.ErrorCode.EXTRA_LIST_DOWN;
        }
        return errorCode;
    }

    /**
     * Same pass/next-file loop as official files, but a failed check retries the same file on the
     * next mirror instead of fetching the catalog again.
     */
    private void downloadExtraFileSuccess() {
        Constants.ErrorCode ec = extraFileData.dealDownFile(serverFileSize, xmlListFileSize, downFileSize, downFileMD5);
        if (ec == Constants.ErrorCode.NULL) {
            fileDownCount = 0;
            extraFileData.removeItemFromDiffList();
            lastDownSize = 0;

            doDownload();
        }
        else {
            fileDownCount++;
            if (fileDownCount < extraFileData.getUrlNum()) {
                setDownloadStep(Constants.DownloadStep.EXTRA_FILES);
            }
            else {
                fileDownCount = 0;

                // Rewound without starting, so a retry re-fetches the extra catalog after the list
                // file is saved.
                downloadStep = Constants.DownloadStep.EXTRA_CATALOG;
                File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + extraFileData.getPath(), false);
                extraFileData.saveFullListFile(file);

                String subType = String.valueOf(ec.ordinal());
                String agent = OEMServerList.getInstance().getMapInfo("agentid");
                if (agent == null || agent.isEmpty()) {
                    agent = "NULL";
                }
                String group = OEMServerList.getInstance().getMapInfo("groupid");
                if (group == null || group.isEmpty()) {
                    group = "NULL";
                }
                String gamenode = String.valueOf(serverId);
                String errorUrl = url + "  出错";
                TrackingManager.getInstance().uploadDownloadErrorInfo(subType, agent, group, gamenode, errorUrl, GlobalStatus.sCheckFailureErrorMessage);

                PlatformSDK.setPasteboardText(mainActivity, "url : " + url +  " " + GlobalStatus.sCheckFailureErrorMessage);

                String message = new STError().getTip(ec) + ", 错误码: " + ec.ordinal();

                // Network problems replace the message; otherwise a retry question is appended.
                if (!GlobalStatus.sNetworkCanUse) {
                    message = "当前网络不可用, 请检查您的网络设置";
                }
                else if (GlobalStatus.sNetworkDelay > 300) {
                    message = "当前网络延迟较大, 请检查您的网络设置";
                }
                else {
                    message += ". 是否要重试?";
                }
                mainActivity.showAlertDialog(Constants.AlertDialogType.RETRY_DOWNLOAD, message);
            }
        }
    }

    /**
     * When no mirror is left, downloaded extra files are kept in the full list file before
     * EXTRA_DOWN is returned.
     */
    private Constants.ErrorCode downloadExtraFileFailure() {
        Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;

        if (fileDownCount < extraFileData.getUrlNum()) {
            setDownloadStep(Constants.DownloadStep.EXTRA_FILES);
        }
        else {
            File file = FileUtil.createFile(MainApplication.getInstance().getWritablePath() + extraFileData.getPath(), false);
            extraFileData.saveFullListFile(file);

            errorCode = Constants.ErrorCode.EXTRA_DOWN;
        }

        return errorCode;
    }

    /**
     * Sets the step and starts it at once.
     */
    public void setDownloadStep(Constants.DownloadStep step) {
        downloadStep = step;

        doDownload();
    }

    /**
     * Re-runs the current step with a fitting dialog: resource progress for file steps, a loading
     * dialog for list steps.
     */
    public void setDownloadStep() {
        mainActivity.hideAllDialog();

        if (downloadStep == Constants.DownloadStep.EXTRA_FILES ||
                downloadStep == Constants.DownloadStep.OFFICIAL_FILES ||
                downloadStep == Constants.DownloadStep.NATIVE_SO) {
            mainActivity.showDownloadResourceDialog();
        }
        else {
            mainActivity.showLoadingDialog("正在检查更新");
        }

        doDownload();
    }

    /**
     * Moves to the DownloadStep constant declared right after the current one, so it depends on
     * the enum's declaration order. FINISH is never passed.
     */
    public void setDownloadNextStep() {
        if (downloadStep.ordinal() < Constants.DownloadStep.FINISH.ordinal()) {
            downloadStep = Constants.DownloadStep.values()[downloadStep.ordinal()+1];
        }

        if (downloadStep == Constants.DownloadStep.APP) {
            mainActivity.showDownloadAppDialog("正在下载最新客户端, 请稍等...");
        }
        else if (downloadStep == Constants.DownloadStep.NATIVE_SO || downloadStep == Constants.DownloadStep.TEST_SO) {
            mainActivity.showDownloadAppDialog("正在更新游戏必备资源, 请稍等...");
        }
        else {
            mainActivity.showDownloadResourceDialog();
        }
        doDownload();
    }

    public Constants.DownloadStep getDownloadStep() {
        return downloadStep;
    }

    /**
     * Re-initialises extra file data for the current serverId, so setServerId must come first.
     */
    public void changeServerID() {
        if (extraFileData != null) {
            extraFileData.init(String.valueOf(serverId));
        }
    }

    /**
     * Searches only the asset root for an exact match with the trimmed name; a listing error is
     * logged and treated as absent.
     */
    private boolean isAssetsFileExists(String fileName) {
        AssetManager am = mainActivity.getAssets();
        try {
            String[] files = am.list("");

            for (int i = 0; i < files.length; i++) {
                if (files[i].equals(fileName.trim())) {
                    Tools.log(fileName + "存在");
                    return true;
                }
            }
        }
        catch(Exception e) {
            Tools.printExceptionInfo(e);
            Tools.log(fileName + "不存在");
        }

        return false;
    }

    /**
     * Queues each bundled archive that exists and is not yet marked unpacked in preferences, so
     * each archive is unpacked once across launches.
     */
    private void unzipAssetsFile() {
        mainActivity.hideDialog(3);
        assetsZipFiles.clear();

        if (isAssetsFileExists("res.zip") &&
                !SharedPreference.getInstance().isResUnzip(mainActivity)) {
            assetsZipFiles.add("res.zip");
        }

        if (isAssetsFileExists("downres.zip") &&
                !SharedPreference.getInstance().isDownresUnzip(mainActivity)) {
            assetsZipFiles.add("downres.zip");
        }

        mainActivity.showLoadingDialog("正在解压基础资源");
        startUnzipAssetsFiles();
    }

    /**
     * With an empty queue the chain moves on to the agent list in multi mode or the OEM server
     * list otherwise.
     */
    private void startUnzipAssetsFiles() {
        if (assetsZipFiles.size() <= 0) {
            if (Config.getInstance().isMulti()) {
                mainActivity.showLoadingDialog("正在更新游戏列表");
                setDownloadStep(Constants.DownloadStep.AGENT_LIST);
            }
            else {
                mainActivity.showLoadingDialog("正在更新游戏服务器列表");
                setDownloadStep(Constants.DownloadStep.OEMSERVERLIST);
            }
        }
        else {
            try {
                String name = assetsZipFiles.get(0);
                InputStream inputStream = mainActivity.getAssets().open(name);
                String outputDirectory = MainApplication.getInstance().getWritablePath() + "/";

                // Bound to the main looper, so the unzip result message reaches unzipSuccess on
                // the UI thread; message code 1 carries the archive name.
                Handler mHandler = new Handler(mainActivity.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 1: {
                                String data = (String) msg.obj;
                                Tools.log("handleMessage data = " + data);
                                unzipSuccess(100, data);

                                break;
                            }
                        }

                    }
                };

                UnzipUtil.unZip(inputStream, outputDirectory, name, mHandler);
            }
            catch (Exception e) {
                Tools.printExceptionInfo(e);
            }
        }
    }

    /**
     * The only caller passes 100. The finished archive is marked in preferences and removed from
     * the queue before the next one starts, and an empty queue moves the chain on.
     */
    private void unzipSuccess(int progress, String name) {
        Tools.log("unzipSuccess " + progress + "  " + name);
        if (progress == 100) {
            int index = -1;
            for (int i = 0; i < assetsZipFiles.size(); i++) {
                if (assetsZipFiles.get(i).equals(name)) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                if (name.equals("res.zip")) {
                    SharedPreference.getInstance().setResIsUnzip(mainActivity, true);
                }
                else if (name.equals("downres.zip")) {
                    SharedPreference.getInstance().setDownresIsUnzip(mainActivity, true);
                }

                assetsZipFiles.remove(index);
            }

            startUnzipAssetsFiles();
        }
    }

    /**
     * Returns the name of the folder that holds the file in the list URL: "a/b/c/file.xml" becomes
     * "a/b/c" and then "c". Multi mode uses the first OEM list URL, otherwise the client version
     * URL.
     */
    private String getGroupDir(){
        String url;
        String path;
        if (Config.getInstance().isMulti()) {
            url = AppInfo.getInstance().getOemSvrLstUrl(0);
        }
        else {
            url = Config.getInstance().getClientVersionURL();
        }

        // 取链接中倒数第二级目录名
        int pos = url.lastIndexOf("/");
        url = url.substring(0, pos);
        int pos2 = url.lastIndexOf("/");

        path = url.substring(pos2+1, url.length());

        return path;
    }

    /**
     * Resumes the chain after the user chooses to continue, repeating the decision the matching
     * success handler would have made: client version rechecks the upgrade, the app step moves to
     * the library version, library version rechecks the upgrade, and the library step unpacks
     * assets. Other steps do nothing.
     */
    public void continueNext() {
        if (downloadStep == Constants.DownloadStep.CLIENT_VERSION) {
            if (AppInfo.getInstance().isNeedUpgrade()) {
                mainActivity.showAlertDialog(Constants.AlertDialogType.DOWNLOAD_NEXT, "检测到最新的游戏客户端, 是否下载安装");
            }
            else {
                mainActivity.showLoadingDialog("正在检测更新信息");
                setDownloadStep(Constants.DownloadStep.NATIVE_SO_VERSION);
            }
        }
        else if (downloadStep == Constants.DownloadStep.APP) {
            mainActivity.showLoadingDialog("正在检测更新信息");
            setDownloadStep(Constants.DownloadStep.NATIVE_SO_VERSION);
        }
        else if (downloadStep == Constants.DownloadStep.NATIVE_SO_VERSION) {
            if (Config.getInstance().isMulti()) {
                CrashReport.setAppVersion(mainActivity.getContext(), AppInfo.getInstance().getVersionName());
            }
            else {
                CrashReport.setAppVersion(mainActivity.getContext(), SoInfo.getInstance().getName());
            }
            if (SoInfo.getInstance().needUpgrade()) {
                if (mainActivity.isWifi()) {
                    mainActivity.showDownloadAppDialog("正在更新游戏必备资源, 请稍等...");
                    setDownloadStep(Constants.DownloadStep.NATIVE_SO);
                }
                else {
                    mainActivity.showAlertDialog(Constants.AlertDialogType.DOWNLOAD_NEXT, "当前非wifi状态, 需要更新" + Tools.convertByteToMB(SoInfo.getInstance().getSize()) + "M. 是否继续");
                }
            }
            else {
                unzipAssetsFile();
            }
        }
        else if (downloadStep == Constants.DownloadStep.NATIVE_SO) {
            unzipAssetsFile();
        }
    }
}

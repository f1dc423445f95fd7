/*
 * Works out which official resource files still need downloading, then verifies and unpacks each
 * one after download. calcDiffFileList fills diffFileList in one of two ways: by comparing the
 * local full.txt with the server's copy, or, when there is no local copy, by taking the server's
 * list and dropping files whose MD5 already matches on disk. Either way, it then removes files for
 * other resource types and audio bank files. getDiffFilePath, getDiffFileUrl and dealDownFile all
 * act on the first entry of diffFileList, so they depend on calcDiffFileList having run. URLs come
 * from the inherited mURL or from a mirror chosen by index in urlList.
 */
package com.zalvidor.shentu.db;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.Constants;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.model.FileDetailInfo;
import com.zalvidor.shentu.util.FileUtil;
import com.zalvidor.shentu.util.MD5Util;
import com.zalvidor.shentu.util.Tools;
import com.zalvidor.shentu.util.UnzipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class OfficialFileData extends BaseFileData {
    private Map<String,ArrayList<String>> ResourceTypeMap = new HashMap<String,ArrayList<String>>();
    public OfficialFileData()
    {
        // Location of the local copy of the file list, relative to the app's writable path.
        mPath = "/res/full.txt";
    }
    public String getDiffFilePath()
    {
        return (diffFileList != null && diffFileList.size() != 0) ? diffFileList.get(0).getPath() : "";
    }
    public String getFileDataUrl()
    {
        return mURL + "/" + UpdateInfo.getInstance().getMainMd5Dir() + "/full.txt";
    }
    public String getDiffFileUrl()
    {
        // Gives "" when nothing is pending. Otherwise the entry's path is appended directly after
        // the full-resource folder.
        return (diffFileList != null && diffFileList.size() != 0) ?
               mURL + "/" + UpdateInfo.getInstance().getFullResUrl()+ diffFileList.get(0).getPath() : "";
    } 
    public String getFileDataUrl(int index)
    {
        // Picks a mirror by index; an index past the last mirror gives "".
        return (index<urlList.size()) ? urlList.get(index)+ "/" + UpdateInfo.getInstance().getMainMd5Dir() + "/full.txt" : "";
    }
    public String getDiffFileUrl(int index)
    {
        return (diffFileList != null && diffFileList.size() != 0) ?
                ((index<urlList.size()) ? urlList.get(index) + "/" + UpdateInfo.getInstance().getFullResUrl() + diffFileList.get(0).getPath() : "")
                : "";
    } 
    /**
     * The old list is cleared first when it exists, but it is then replaced by a new list in both
     * branches below.
     */
    public void calcDiffFileList(File serverFile)
    {
    	if( diffFileList != null){
    		diffFileList.clear();
    	}
    	Tools.log("path = " + MainApplication.getInstance().getWritablePath() +mPath);
    	File localFile = new File(MainApplication.getInstance().getWritablePath() + mPath);
    	// A missing local full.txt means there is no baseline to diff against, so files already on
    	// disk are hashed instead.
    	if(localFile.exists() && localFile.isFile()){
    		diffFileList = getDiffFileList(localFile, serverFile);
    	}else{
    		diffFileList = getFileList(serverFile);
    		calcLocalFileMd5();
    	}
    	// Both filters run whichever branch built the list.
    	removeNotNeedDown();
    	removeBgmBank();
		return;
    }

    //计算本地的文件
    private void calcLocalFileMd5() {
        String path = MainApplication.getInstance().getWritablePath() + "/zip/res/";
		String from = "zip/res";
		String to = "/res";
		Map<String, String> LocalMap = MD5Util.getDirMD5(path, false, from, to);

		path = GlobalStatus.sOfficialResourcePath;
		from = "/res/" + GlobalStatus.sResourceType;
		to = "/res/" + GlobalStatus.sResourceType;
		Map<String, String> LocalMap2 = MD5Util.getDirMD5(path, false, from, to);

        if (LocalMap != null) {
            if (LocalMap2 != null) {
                // putAll runs second, so an entry from the official resource directory replaces
                // one from zip/res that has the same key.
                LocalMap.putAll(LocalMap2);
				LocalMap2.clear();
            }
        } else if (LocalMap2 != null) {
            LocalMap = new HashMap<String, String>();
            LocalMap.putAll(LocalMap2);
            LocalMap2.clear();
        }

        // If neither directory produced a map, nothing is removed and the whole server list stays
        // pending.
        if (LocalMap != null) {
            //去掉一样的
            ArrayList<FileDetailInfo> deList = new ArrayList<FileDetailInfo>();

            for (int i = 0; i < diffFileList.size(); i++)
            {
                String md5 = diffFileList.get(i).getMd5();
                String key = diffFileList.get(i).getPath();

                // Case-insensitive comparison, so an uppercase hex digest still matches a
                // lowercase one.
                if (LocalMap.get(key) != null && LocalMap.get(key).equalsIgnoreCase(md5)) {
                    deList.add(diffFileList.get(i));
                }
            }

            // Removal happens after the loop so the indexes stay valid while scanning.
            diffFileList.removeAll(deList);
			deList.clear();
			LocalMap.clear();
        }
    }

    /**
     * For the current resource type, drops every path that contains any listed substring. For
     * example, with type "resource3", a path ending in map61.zip is removed. A type with no map
     * entry removes nothing. A path can be collected more than once, which removeAll tolerates.
     */
    private void removeNotNeedDown(){
    	Map<String,ArrayList<String>> ResourceTypeMap = new HashMap<String,ArrayList<String>>();
    	ResourceTypeMap.put("resource2", new ArrayList<String>(Arrays.asList("resource3","resource4","resource0","map60.zip","map61.zip","map0.zip","Setting60.zip","Setting61.zip")));
		ResourceTypeMap.put("resource3", new ArrayList<String>(Arrays.asList("resource2","resource4","resource0","map.zip","map61.zip","map0.zip","Setting61.zip")));
		ResourceTypeMap.put("resource4", new ArrayList<String>(Arrays.asList("resource2","resource3","resource0","map.zip","map60.zip","map0.zip","Setting60.zip")));
		ResourceTypeMap.put("resource0", new ArrayList<String>(Arrays.asList("resource","resource2","resource3","resource4","map.zip","map60.zip","map61.zip","Setting60.zip","Setting61.zip")));
    	String SourceType = GlobalStatus.sResourceType;
    	Tools.log(GlobalStatus.sResourceType);

    	//去掉不需要下载的
    	if(diffFileList.size() >0){
    		ArrayList<FileDetailInfo> deList = new ArrayList<FileDetailInfo>();

    		for (int i = 0; i < diffFileList.size(); i++)
    		{
    			String FileStr = diffFileList.get(i).getPath();
    			ArrayList<String> deletStr = ResourceTypeMap.get(SourceType);
    			if(deletStr!=null){
					for(String item : deletStr){
    					if(FileStr.contains(item)){
    						deList.add(diffFileList.get(i));
    					}
    				}
    			}
    		}

    		diffFileList.removeAll(deList);
			deList.clear();
    	}
		ResourceTypeMap.clear();
    }

	/**
	 * Never downloads audio bank files. For example, a path containing both "bank" and "BGM" is
	 * dropped from the list, and its local copy is deleted if its MD5 differs from the listed one.
	 * The matches are case-sensitive.
	 */
	private void removeBgmBank(){
    	//去掉bgm bank
    	if(diffFileList.size() >0){
    		ArrayList<FileDetailInfo> deList = new ArrayList<FileDetailInfo>();

    		for (int i = 0; i < diffFileList.size(); i++)
    		{
    			String FileStr = diffFileList.get(i).getPath();
    			if(FileStr.contains("bank") && ((FileStr.contains("BGM")) || (FileStr.contains("Monster")))){
    				deList.add(diffFileList.get(i));
    				//本地文件MD5不一致时删除
    				String bgmPath=MainApplication.getInstance().getWritablePath() + FileStr;
    				File bgmFile = new File(bgmPath);
    				// A path that resolves outside the writable directory is neither hashed nor
    				// deleted.
    				if(isInsideWritablePath(bgmFile) && bgmFile.exists())
    				{
    					String Bgm_Md5 =  MD5Util.getFileMD5(bgmFile);
    					// A null hash leaves the file in place.
    					if (Bgm_Md5 != null && !Bgm_Md5.equals(diffFileList.get(i).getMd5())){
    						FileUtil.deleteFile(bgmFile);
    					}
    				}
    			}
    		}
    		diffFileList.removeAll(deList);
    	}
    }

	/**
	 * Compares canonical paths against the base plus a separator, so a sibling such as base
	 * "/data/w" and target "/data/w2/a" is rejected rather than matched by prefix.
	 */
	private static boolean isInsideWritablePath(File file) {
		try {
			String base = new File(MainApplication.getInstance().getWritablePath()).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Checks run in a fixed order: existence, two exempt names, size against full.txt, size
	 * against the downloaded byte count, then MD5. The first mismatch also sets the user-facing
	 * message.
	 */
	private Constants.ErrorCode checkFile(String savePath, String fileName, long fileSizeInFile, long fileSizeInFullTxt,
										  long  downFileSize, String fileMd5)
	{
		Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;
        //检查文件
		File file = new File(savePath);
		if(!file.exists()){
			return Constants.ErrorCode.OFFICIAL_NOT_EXIST;
		}

		// These two files pass as soon as they exist, with no size or MD5 check.
		if(fileName.equals("GameStartSetting.xml")){
			return errorCode;    //直接返回OK
		}

		if(fileName.equals("BankNames.xml")){
			return errorCode;    //直接返回OK
		}

		// The hash is computed before the size checks, even when a size check then fails.
		String clientMD5 = MD5Util.getFileMD5(file);
        if(fileSizeInFile != fileSizeInFullTxt) {	                                 // 文件大小不对
			Tools.log(fileName + " size server = " + fileSizeInFile 
					+ "  filelist = " + fileSizeInFullTxt);
			GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  文件大小不对。控制文件中文件大小:"+ fileSizeInFullTxt +
                    "   实际文件大小:"+ fileSizeInFile;
			errorCode = Constants.ErrorCode.OFFICIAL_SIZE_SERVER_NOT_EQUAL_LIST;
		}
        else if( fileSizeInFile != downFileSize) {
			Tools.log(fileName + " size server = " + fileSizeInFile 
					+ " down = " + downFileSize);
			GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  文件大小不对。控制文件中文件大小:"+ fileSizeInFullTxt +
                                                       "   实际文件大小:"+ downFileSize;
			errorCode = Constants.ErrorCode.OFFICIAL_SIZE_SERVER_NOT_EQUAL_DOWN;
		}
        else if(!clientMD5.equals(fileMd5))
        {            
            GlobalStatus.sCheckFailureErrorMessage = "错误具体信息:  文件MD5不对。控制文件中MD5:" + fileMd5 + 
                                                       "   实际文件MD5:"+ clientMD5;
            Tools.log(fileName + " md5 client = " + clientMD5 + "  down = " + fileMd5);
			errorCode = Constants.ErrorCode.OFFICIAL_MD5;
		}
		
		return errorCode;
	}
	
	/**
	 * Verifies the first pending file after download and unpacks it when needed. NULL means
	 * success.
	 */
	public Constants.ErrorCode dealDownFile(long fileSizeInFile, long fileSizeInFullTxt, 
			                                long downFileSize, String LocalMd5)
	{
		Constants.ErrorCode errorCode = Constants.ErrorCode.NULL;
		String curDownPath = getDiffFilePath();     //当前文件路径
		String fileName = FileUtil.getFileNameWithSuffix(curDownPath);
		String savePath = MainApplication.getInstance().getWritablePath() + curDownPath;
		// A path that escapes the writable directory is reported as a missing file.
		if(!isInsideWritablePath(new File(savePath))){
			return Constants.ErrorCode.OFFICIAL_NOT_EXIST;
		}
		//检查文件
		errorCode = checkFile(savePath, fileName, fileSizeInFile, fileSizeInFullTxt, downFileSize, LocalMd5);
		
		if(errorCode != Constants.ErrorCode.NULL) return errorCode;
		
		//该文件不是zip文件
		String lastTypeName = FileUtil.getFileSuffix(curDownPath);
		// Files other than zips are finished once they pass the check.
		if(!lastTypeName.equals("zip")){
			return Constants.ErrorCode.NULL;
		}
		//判断是否需要解压这个文件
		boolean flag = UnzipUtil.isNeedUnzip(fileName);
		if(!flag){
			return Constants.ErrorCode.NULL;
		}
		//获取文件根目录，用于解压
        String lastDir = FileUtil.getLastFileDir(MainApplication.getInstance().getWritablePath() + curDownPath);
		//GUIRes特殊处理
		if(fileName.equals("GUIRes.zip"))
		{
			// GUIRes.zip is unpacked into a GUIRes subfolder next to it rather than into the zip's
			// own directory.
			lastDir += ("/GUIRes");
		}
		//获取解压目录名
		String lastName = FileUtil.getLastFileDirName(lastDir);
		boolean isCreateDir = UnzipUtil.isCreateDir(lastName);
		//解压
		boolean isUnzip = UnzipUtil.unZip(savePath, lastDir ,isCreateDir);
		//删除
		FileUtil.deleteFile(savePath); 
		if(!isUnzip)
		{
	    	GlobalStatus.sCheckFailureErrorMessage = "错误具体信息: 文件解压失败";
	    	errorCode = Constants.ErrorCode.UNZIP;
			return errorCode;
		}
			
		return errorCode;
	}
}

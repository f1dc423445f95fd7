/*
 * Writes the player's current selections into several persisted lists and settings objects, each a
 * singleton reached through getInstance. saveServerList turns the selected server and its jump
 * server into "name|ip|port|area" strings and copies OEM, config and WeChat values into the server
 * list map before one save; saveGameStartSetting picks a grid width from the resource type. The
 * recent-server, recent-agent and favorite-agent methods read the selected game and server ids
 * from GlobalStatus and rewrite the matching list, dropping recent servers no longer in the OEM
 * list. initResourcePath must run after the resource type and server id are set, since it builds
 * paths from them.
 */
package com.zalvidor.shentu.manager;

import com.zalvidor.shentu.MainApplication;
import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.AgentList;
import com.zalvidor.shentu.db.AppInfo;
import com.zalvidor.shentu.db.Config;
import com.zalvidor.shentu.db.FavoriteAgentList;
import com.zalvidor.shentu.db.GameStartSetting;
import com.zalvidor.shentu.db.OEMServerList;
import com.zalvidor.shentu.db.RecentLoginAgentList;
import com.zalvidor.shentu.db.RecentLoginServerList;
import com.zalvidor.shentu.db.ServerList;
import com.zalvidor.shentu.model.Agent;
import com.zalvidor.shentu.model.Server;
import com.zalvidor.shentu.model.ServerIP;
import com.zalvidor.shentu.util.Tools;

import java.util.ArrayList;

public class DataManager {
	/**
	 * Created on the first call to getInstance and reused after that; the private constructor
	 * blocks other instances.
	 */
	private static DataManager instance = null;

	private DataManager()
	{
		
	}
	
	public static DataManager getInstance()
	{
		if(instance == null)
		{
			instance = new DataManager();
		}
		return instance;
	}
	
	//保存登录区服列表
	public boolean saveServerList(int serverId)
	{
		// Builds from the globally selected server; no selection, or an address id absent from the
		// OEM list, returns false with nothing written.
		Server curServer = GlobalStatus.selectServer;
		if(curServer == null)
		{
		    return false;
		}
		
		ServerIP curServerIp = OEMServerList.getInstance().getServerIpById(curServer.getIpId());
		if(curServerIp == null)
		{
			return false;
		}
		
        // ipPorts holds entries split by ';', each "ip:port". An empty string splits into one
        // empty entry, which the colon check below then drops.
        String[] serverList = curServerIp.getIpPorts().split(";");
        if (serverList.length < 1)
        {
            return false;
        }

        ArrayList<String> serverInfos = new ArrayList<String>();
        for (int i = 0; i < serverList.length; ++i)
        {
        	String ipportAsString = serverList[i];
        	String[] infos = ipportAsString.split(":");
            if (infos.length < 2)
            {
                continue;
            }
            String serverInfo = curServer.getName() + "|" + infos[0] + "|" + infos[1] + "|" + curServer.getAreaId();
        	serverInfos.add(serverInfo);
        }

        ArrayList<String> vecJumpServerInfos = new ArrayList<String>();
        // A missing jump address leaves the jump list empty rather than failing; found entries use
        // the jump name and jump area in the same format.
        ServerIP jumpServerIp = OEMServerList.getInstance().getServerIpById(curServer.getJumpIpID());
        if (jumpServerIp != null)
        {
            String[] jumpServerList = jumpServerIp.getIpPorts().split(";");
            if (jumpServerList.length >= 1)
            {
                for (int i = 0; i < jumpServerList.length; ++i)
                {
                	String jumpServerStr = jumpServerList[i];
                    String[] jumpServerDetail = jumpServerStr.split(":");
                    if (jumpServerDetail.length >= 2)
                    {
                        String jumpIPPort = curServer.getJumpName() + "|" + jumpServerDetail[0] + "|" + jumpServerDetail[1] + "|" + curServer.getJumpAreaID();
                        vecJumpServerInfos.add(jumpIPPort);
                    }
                }
            }
        }
        
        // The stored list is read first, then cleared and refilled; every changeMapValue below
        // comes before the saveXml call at the end.
        ServerList.getInstance().parseXml();
        ServerList.getInstance().clear();
        Tools.log("curServer server id ="+curServer.getAreaId());
        ServerList.getInstance().setServerInfos(serverInfos);
        ServerList.getInstance().setJumpServerInfos(vecJumpServerInfos);
        
        ServerList.getInstance().changeMapValue("m_AreaID", String.valueOf(curServer.getAreaId()));
        ServerList.getInstance().changeMapValue("m_GroupID", OEMServerList.getInstance().getMapInfo("groupid"));
        ServerList.getInstance().changeMapValue("m_AgentID", OEMServerList.getInstance().getMapInfo("agentid"));
        ServerList.getInstance().changeMapValue("m_MiniClientUrl", OEMServerList.getInstance().getMapInfo("miniclient"));
        ServerList.getInstance().changeMapValue("m_MiniClientUrl2", OEMServerList.getInstance().getMapInfo("miniclient2"));
        // A non-empty oem value from Config takes priority over the OEM list's oemid.
        if(Config.getInstance().getOem() != null && !Config.getInstance().getOem().isEmpty()) 
        {
        	ServerList.getInstance().changeMapValue("m_oemID", Config.getInstance().getOem());
        }
        else
        {
        	ServerList.getInstance().changeMapValue("m_oemID", OEMServerList.getInstance().getMapInfo("oemid"));
        }
        ServerList.getInstance().changeMapValue("m_RegisterUrl", OEMServerList.getInstance().getMapInfo("register"));
        ServerList.getInstance().changeMapValue("m_ContactUsUrl", OEMServerList.getInstance().getMapInfo("contactus"));
        ServerList.getInstance().changeMapValue("m_ChgePswdUrl", OEMServerList.getInstance().getMapInfo("changepasswd"));
        ServerList.getInstance().changeMapValue("m_FindPswdUrl", OEMServerList.getInstance().getMapInfo("findpasswd"));
        ServerList.getInstance().changeMapValue("m_PromoterID", Config.getInstance().getSubAgentID());
        // Optional OEM keys like this one are copied only when present, so a missing key leaves
        // m_PromoterName unchanged by this call.
        if(OEMServerList.getInstance().getMapInfo("subname") !=null)
        {
        	ServerList.getInstance().changeMapValue("m_PromoterName", OEMServerList.getInstance().getMapInfo("subname"));
        }
        
         
        if(OEMServerList.getInstance().getMapInfo("usewndregister") != null)
        {
        	ServerList.getInstance().changeMapValue("m_CloudGateList", OEMServerList.getInstance().getMapInfo("usewndregister"));
        }

        ServerList.getInstance().changeMapValue("m_WXAPPID", GlobalStatus.WechatAPPID);
        
        String recordUpDownloadUrl =  OEMServerList.getInstance().getMapInfo("recordupdownloadurl");
        // A null or empty record URL is skipped, unlike the download URL below, which is set to an
        // empty string when missing.
        if(recordUpDownloadUrl != null && !recordUpDownloadUrl.equals("")) {
        	 ServerList.getInstance().changeMapValue("m_RecordUpDownloadUrl", recordUpDownloadUrl);
        }
       
        
        if(OEMServerList.getInstance().getMapInfo("downmmpkurl") !=null)
        {
        	ServerList.getInstance().changeMapValue("m_DownloadResUrl", OEMServerList.getInstance().getMapInfo("downmmpkurl"));
        }
        else
        { 	
        	ServerList.getInstance().changeMapValue("m_DownloadResUrl", "");
        }

        
        // The server's own user resource id wins unless it is empty or "0"; then the OEM default
        // is used. The server's id must be non-null here.
        if(!curServer.getUserResourceId().isEmpty() && !curServer.getUserResourceId().equals("0"))
        {
        	ServerList.getInstance().changeMapValue("m_UserResourceID", curServer.getUserResourceId());
        }
        else
        {
        	ServerList.getInstance().changeMapValue("m_UserResourceID", OEMServerList.getInstance().getMapInfo("userresourceid"));
        }
        ServerList.getInstance().changeMapValue("m_Telephone", OEMServerList.getInstance().getMapInfo("tel"));
        ServerList.getInstance().changeMapValue("m_Wechat", OEMServerList.getInstance().getMapInfo("wx"));
        ServerList.getInstance().changeMapValue("m_QQ", OEMServerList.getInstance().getMapInfo("qq"));
        
        if(OEMServerList.getInstance().getMapInfo("datatrackurl") !=null)
        {
        	ServerList.getInstance().changeMapValue("m_TrackingDataUrl", OEMServerList.getInstance().getMapInfo("datatrackurl"));
        }
        
        if(OEMServerList.getInstance().getMapInfo("crashstackurl") !=null)
        {
        	ServerList.getInstance().changeMapValue("m_CrashStackUrl", OEMServerList.getInstance().getMapInfo("crashstackurl"));
        }
        
        ServerList.getInstance().changeMapValue("m_SubPackageId", Config.getInstance().getSubPackageId());
        ServerList.getInstance().saveXml();
        return true;
	}
	
	//保存启动设置
	public boolean saveGameStartSetting()
	{
        GameStartSetting.getInstance().parse();

        // Grid width by resource type: null, empty or "resource3" give 48, "resource4" gives 60,
        // any other value gives 64.
        if(GlobalStatus.sResourceType == null || GlobalStatus.sResourceType.isEmpty())
        {
        	GameStartSetting.getInstance().setGridWidth(48);
        }
        else if (GlobalStatus.sResourceType.equals("resource3"))
        {
            GameStartSetting.getInstance().setGridWidth(48);
        }
        else if (GlobalStatus.sResourceType.equals("resource4"))
        {
            GameStartSetting.getInstance().setGridWidth(60);
        }
        else
        {
            GameStartSetting.getInstance().setGridWidth(64);
        }

		
		//保存包名
		GameStartSetting.getInstance().setPackageName(AppInfo.getInstance().getPackageName());
		
		// The result is the settings object's own save success flag.
		return GameStartSetting.getInstance().save();
	}
	
	//保存最近登录的代理
	public void saveRecentAgentList()
	{
		// The agent is looked up by the selected game id; with no match nothing is added or saved.
		Agent agent
        = AgentList.getInstance().getAgentByGameID(
                                GlobalStatus.sGameID);
		if(agent != null)
		{
	    	RecentLoginAgentList.getInstance().addAgent(agent);
	    	RecentLoginAgentList.getInstance().saveXml();
		}
	}
	
	//删除最近登录的服列表
	public void deleteRecentServer()
	{
		// Removes the selected server from the recent list only when it has dropped out of the OEM
		// list; a server still listed is kept, and an index of -1 means it was never recorded, so
		// no save happens.
		Server curServer = OEMServerList.getInstance().getServerById(GlobalStatus.sServerID);
    	if (curServer == null)
	    {
		    //不在OEM服务器列表里面，移除服务器
		    int index = RecentLoginServerList.getInstance().getServerIndex(
                 String.valueOf(GlobalStatus.sServerID));
		    if (index != -1)
		    {
		        RecentLoginServerList.getInstance().deleteMap(index);
		        RecentLoginServerList.getInstance().saveXml();
		    }
	    }
	}
	
	//更新最近登录的服务器列表
	public void updateRecentServerList(int serverId)
	{
		// Same removal as deleteRecentServer for an id absent from the OEM list; otherwise the
		// server is recorded as most recent.
		Server curServer = OEMServerList.getInstance().getServerById(serverId);
    	if (curServer == null)
	    {
		    //不在OEM服务器列表里面，移除服务器
		    int index = RecentLoginServerList.getInstance().getServerIndex(
                 String.valueOf(serverId));
		    if (index != -1)
		    {
		        RecentLoginServerList.getInstance().deleteMap(index);
		        RecentLoginServerList.getInstance().saveXml();
		    }
	    }
	    else
	    {
	    	String sServerName = curServer.getName();
	    	String sRes = curServer.getResType(); 
	    	// Group, start time, group id and OEM id are stored as empty strings for every entry
	    	// written here.
	    	String sGroup = "";
	    	String sStartTime = "";
	    	String sGroupID = "";
	        String sOEMID = "";
	        // The lookup uses both id and name; a hit is refreshed and moved to the front, while a
	        // miss (-1) adds a new entry.
	        int index = RecentLoginServerList.getInstance().getServerIndex(
                String.valueOf(serverId), sServerName);
	        if(index != -1) {
	        	 RecentLoginServerList.getInstance().updateMap(
                 		GlobalStatus.sGameID,
                 		sGroup,
                 		sStartTime,
                 		sGroupID,
                 		sOEMID,
                 		String.valueOf(serverId),
                 		sServerName,
                 		sRes,
                 		GlobalStatus.sGroupAppID);   
	       	     RecentLoginServerList.getInstance().AdjustIndexToFirst(index);
                 RecentLoginServerList.getInstance().saveXml();
	        } else {
	        	RecentLoginServerList.getInstance().addMap(
                      GlobalStatus.sGameID,
                      sGroup,
                      sStartTime,
                      sGroupID,
                      sOEMID,
                      String.valueOf(serverId),
                      sServerName,
                      sRes,
                      GlobalStatus.sGroupAppID);
	               RecentLoginServerList.getInstance().saveXml();
	        }
	      }
	}
	
	//修改收藏代理列表
	public void updateFavoriteAgentList(int groupIndex, int index)
	{
		ArrayList<Agent> arrayList;
        // groupIndex picks the agent group; index must lie inside that group's list, since
        // ArrayList.get throws otherwise.
        arrayList = AgentList.getInstance().getArrayList(groupIndex);
        if(arrayList != null)
        {
        	Agent agent = arrayList.get(index);
        	if(agent != null)
        	{
                // Toggles the agent: one already saved is removed, any other is added, and the
                // list is saved either way.
                if(FavoriteAgentList.getInstance().isSaved(agent))
                {
                    FavoriteAgentList.getInstance().removeAgent(agent);
                }
                else
                {
                    FavoriteAgentList.getInstance().addAgent(agent);
                }
                FavoriteAgentList.getInstance().saveXml();
        	}
        }
	}
	
	public void initResourcePath()
    {
        // With writable path "/w", type "resource4" and server id 5 this gives "/w/res/resource4",
        // "/w/downres/res/resource4/tex" and "/w/res/extra/5"; a null type would appear as the
        // text "null".
        GlobalStatus.sOfficialResourcePath   = MainApplication.getInstance().getWritablePath() + "/res/" +
                                GlobalStatus.sResourceType;
        GlobalStatus.sDownResourcePath  = MainApplication.getInstance().getWritablePath() + "/downres/res/" +
                                GlobalStatus.sResourceType + "/tex";

        GlobalStatus.sExtraPath = MainApplication.getInstance().getWritablePath() + "/res/extra/" + GlobalStatus.sServerID;

    }

}

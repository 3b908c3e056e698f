/*
 * Keeps the app server address in a lazily created singleton: the constructor loads the last saved
 * address from a file under the app base path, getServerIp returns it unless DebugServicesIP is
 * set, and setServerIp replaces and saves it. reGetServerIpFromServer asks the master and slave
 * hosts in turn through getAppServerIpFromServerSync, either by a direct POST to a resolved host
 * address or through getProxyServer, and stores any non-empty answer.
 */
package cn.soltetro.utils;

import android.text.TextUtils;

import java.io.File;
import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用来获取app服务器地址的类
 */
public class AppServerUtils {
	
	/// 用来保存地址的文件名
	private String mSaveServerIpName = null;
	/// 用来存放app服务器的ip
	private String mServerIp = null;
	
	//调试用的服务器ip
	public static String DebugServicesIP = null;
	
	private static AppServerUtils gInstance = null;
	public static AppServerUtils getInstance() {
		if (gInstance == null) {
			gInstance = new AppServerUtils();
		}
		return gInstance;
	}
	
	//是否需要走代理
	private boolean mNeedProxy = false;
	
	//app服务器域名
	public final static String MasterServer = "master.app-server.example";
	public final static String SlaveServer = "slave.app-server.example";
	
	private AppServerUtils() {
		mSaveServerIpName = FileUtils.getAppBasePath() + File.separator + "AppServer.txt";
		
		//初始化的时候，直接从文件中取出app服务器地址
		mServerIp = (String)ObjectUtils.loadObjectData(mSaveServerIpName);
		LogUtils.DebugLog("AppServerUtils() mServerIp: " + mServerIp);
	}

	/**
	 * 得到app服务器的ip地址
	 * @return
	 */
	public String getServerIp() {
		// A non-null DebugServicesIP overrides the stored address for every caller.
		if (DebugServicesIP != null) {
			return DebugServicesIP;
		}
		return mServerIp;
	}

	/**
	 * 设置app服务器的ip地址
	 */
	public void setServerIp(String serverIp) {
		// Null or empty values are ignored, so a failed lookup never erases the saved address.
		if (!TextUtils.isEmpty(serverIp)) {
			mServerIp = serverIp;
			ObjectUtils.saveObjectData(mServerIp, mSaveServerIpName);
		}
	}
	
	/**
	 * 得到app服务器的ip地址
	 * @return
	 */
	public synchronized String getServerIpFromServer() {
		String retIp = "192.168.10.201";
		return retIp;
	}
	
	public synchronized String reGetServerIpFromServer() {
		String serverIp = null;
		LogUtils.DebugLog("AppServerUtils--->reGetServerIp() mServerIp: " + mServerIp);
		serverIp = getAppServerIpFromServerSync();
		
		LogUtils.DebugLog("AppServerUtils--->reGetServerIp() mServerIp: " + mServerIp + 
				" serverIp: " + serverIp);
		
		//取到的ip非空时更新
		setServerIp(serverIp);
		// The return is the raw lookup result, which may be null even though the stored address
		// was kept.
		return serverIp;
	}
	
	/**
	 * 从服务器上获取AppServer的IP
	 */
	private synchronized String getAppServerIpFromServerSync() {
		LogUtils.DebugLog("AppServerUtils--->getAppServerSync()");
		
		int MaxConnectCount = 6;
		
		String ret = null;
		String serverIp = null;
		
		// Six tries alternate hosts: tries 1, 3 and 5 go to MasterServer and tries 2, 4 and 6 go
		// to SlaveServer, stopping at the first non-empty reply.
		for (int i = 0; i < MaxConnectCount; i++) {
			if ((i % 2) == 0) {
				serverIp = AppServerUtils.MasterServer;
			} else {
				serverIp = AppServerUtils.SlaveServer;
			}
			
			try {
				LogUtils.DebugLog("AppServerUtils.getAppServerSync() " +
						"第 " + (i + 1) + " 次从 " + serverIp +" 获取服务器IP地址 ");
				//进行加密
				String para = CommUtils.GetCommonParameterAndEncrypt();
				
				if (mNeedProxy) {
					ret = getProxyServer(para, serverIp);
				} else {
					// The name is resolved first and the request is sent to the numeric host
					// address.
					InetAddress serverAddr = InetAddress.getByName(serverIp);
					ret = GetServiceIP(serverAddr.getHostAddress(), "getAppServer", para);
				}
			} catch (Exception ex) {
				LogUtils.PST(ex);
				LogUtils.DebugLog("AppServerUtils.getAppServerSync() error " + ex.toString());
			}
			
			if (!TextUtils.isEmpty(ret)) {
				break;
			}
		}
		
		LogUtils.DebugLog("AppServerUtils<---getAppServerSync() ret: " + ret);
		return ret;
	}
	
	/**
	 * 从服务器上获取服务器的IP
	 */
	private static String GetServiceIP(String hostAddress, String ServiceName, String InputParam) {
		String commonData = null;
		
		try {
			byte[] data = NetUtils.getHttpDataUsePost(hostAddress, "api/ServiceCenter.do",
					"action=" + ServiceName + "&" + InputParam + "&format=json",
					10000, 1);
			
			if (data != null && data.length > 0) {
				String LoadResult = new String(data, "utf-8");
				LogUtils.DebugLog("AppServerUtils.getHttpDataUsePost retData: " + LoadResult);
				
				try {
					JSONObject jsonObject = new JSONObject(LoadResult);
					String str;
					// Only the errcode value compared here leads to reading "result"; any other
					// value, a missing field or a parse error returns null.
					if (jsonObject.has("errcode")) {
						str = jsonObject.getString("errcode");
						if (str.equals("100000")) {
							JSONArray array = jsonObject.getJSONArray("result");

							int len = array.length();
							// Every entry is scanned, so when several carry app_server the last
							// one wins, trimmed.
							for (int i = 0; i < len; i++) {
								JSONObject jsonObjConf = array.getJSONObject(i);

								if (jsonObjConf.has("app_server")) {
									commonData = jsonObjConf.getString("app_server");
									commonData = commonData.trim();
								}
							}
						}
					}
				} catch (Exception e) {
					LogUtils.PST(e);
				}
			}
		} catch (Exception ex) {
			LogUtils.PST(ex);
		}
		
		return commonData;
	}
	
	//走代理
	private static String getProxyServer(String para, String host) {
		LogUtils.DebugLog("AppServerUtils--->getProxyServer() ret" + host);
		
		String ret = null;
		// The host argument is only logged; the request goes to this URL with the encrypted
		// parameters appended, and the reply body is trimmed and returned.
		String url = "http://10.0.0.172/getAppServer.jsp?" + para;
    	byte[] retData = NetUtils.GetHttpData(url, 10000, false);
    	if (retData != null) {
    		ret = new String(retData);
    		ret = ret.trim();
    	}
    	
    	LogUtils.DebugLog("AppServerUtils<---getProxyServer() ret" + ret);
    	return ret;
	}
}

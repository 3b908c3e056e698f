/*
 * Application subclass that, on creation, stores itself in a static context, sets up screen sizes
 * and creates the base folder under internal storage, saving its path in gFileFolder and
 * gFilePath. Most other members are static globals read across the app: cached IDs, version text,
 * device identifiers, file names and feature switches. The lazy getters fill a cache only when it
 * is empty or zero and mContext is set, so calls made before onCreate return the current default.
 * Path helpers such as getWelcomePath depend on gFilePath, which stays empty until onCreate runs.
 */
package cn.soltetro.lib;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.soltetro.manager.PlayManager;
import cn.soltetro.utils.CommUtils;
import cn.soltetro.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class SolteTroApplication extends Application{
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Must come before anything else in onCreate, since every lazy getter checks mContext
		// before reading preferences or system services.
		mContext = this;
		
		CommUtils.initScreenSize(this);

		// gFilePath gets a trailing separator so file-name constants can be appended directly, as
		// getWelcomePath and getWelcomeAdPicPath do.
		File folder = new File(getFilesDir(), AppBaseFolder);
		folder.mkdirs();
		gFileFolder = folder.getPath();
		gFilePath = gFileFolder + File.separator;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	public static Context mContext = null;
	/**
	 * Returns the application context rather than the stored object, or null before onCreate.
	 */
	public static  Context getContext() {
		if (mContext != null) {
			return mContext.getApplicationContext();
		}

		return null;
	}
	
	public static PlayManager gPlayManager = null;
	public static DownloadManager gDownloadManager = null;
	
	public static void releaseFinalBitmap() {
		
	}
	
	public static final int LEFT = 0;
	public static final int RIGHT = 2;
	public static final int MIDDLE = 1;
	public static final int WAITTIME = 800;
	public static final int VIOCEWAITTIME = 3000;
	
	public static int isFromWelcome = -1;
	public static boolean isIntercept = false;
	
    public static String gVersionInfo = "".intern() ;
	
	   //开平台的ID
		public static int gIntSysID = 8066;
		//渠道ID
		   public static int gIntVersionID = 7009;
		//打包渠道ID
		 public static int gIntChannelID = 6001;
		//市场ID
		 public static int gSubIntVersionID = 5800;

	public static String gVersionTime =  null ;
    public static String gUmeng_appkey = "";
	
    public static String gUmeng_channel = "";
    public static String gYJF_APP_KEY = "";
    
    private static String ScreenOrientation = "".intern() ;
    
    public static String gJoyFmString = "JoyFm";
    
    public static boolean isCheckStopTimer = false;
    
    public static void setIntChannelIDCode(Context context){
    }
    
    
    /**
     * The field starts at 8066, so the MAIN_SYSTEM preference is read only if the field has been
     * set to 0. The next three getters follow the same pattern with their own keys and defaults.
     */
    public static int  getSysID(){
    	if(gIntSysID == 0 && mContext != null){
    		gIntSysID = CommUtils.getInt(mContext, "MAIN_SYSTEM");
    		
    	}
    		return gIntSysID;
    	
    }
    
    public static int  getVersionID(){
    	if(gIntVersionID == 0 && mContext != null){
    		gIntVersionID=CommUtils.getInt(mContext, "MAIN_VERSION");
    		
    	}
       	return gIntVersionID;
    }
    
    public static int  getChannelID(){
    	if(gIntChannelID == 0 && mContext != null){
    		gIntChannelID=CommUtils.getInt(mContext, "MAIN_CHANNEL");
    	}
    	return gIntChannelID;
    }
    public static int getSubVersionID(){
    	if(gSubIntVersionID == 0 && mContext != null){
    		gSubIntVersionID=CommUtils.getInt(mContext, "SUB_CHANNEL");
    	}
		return gSubIntVersionID;
    	
    }
    
    
    
    /**
     * An empty string means not yet loaded. getVersion fills it from the package's version name.
     */
    public static String getVersionInfo(){
    	if (gVersionInfo.equals("") && mContext != null) {
    		gVersionInfo = getVersion(mContext);
		}
    	return gVersionInfo;
    }

	/**
	 * Also writes its result into gVersionInfo. On any exception it stores an empty string, so a
	 * later call tries the package lookup again.
	 */
	public static String getVersion(Context context){
		if (TextUtils.isEmpty(gVersionInfo)) {
		    try {
		        PackageManager manager = context.getPackageManager();
		        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
		        gVersionInfo = info.versionName;
		    } catch (Exception e) {
		    	LogUtils.PST(e);
		    	gVersionInfo = "" ;
		    }
		}
		return gVersionInfo;
	}
	
	public static String gFilePath = "".intern() ;
	/**
	 * Of these folder paths, only gFileFolder is assigned in this class, so the rest stay null
	 * unless set by other code.
	 */
	public static String gMyFilePath = null;
	public static String gFileFolder = null;
	public static String gFileFolderAudioPack = null;
	public static String gFileFolderAudio = null;
	public static String gFileFolderRecommend = null;
	public static String gFileFolderDownload = null;
	
	public static String gFileProtocolCachePath;    //协议缓存路径
	public static String gFileFolderUpImage;        //UpImage目录
	public static String gFileFolderDownImage;      //DownImage目录
	public static String gFileFolderAudioAD;        //AudioAD目录
	public static String gFileFolderHistoryPlay;    //HistoryPlay目录
	public final static String UpdateFile = "Update".intern() ;
	public final static String ProtocolCachePath = "protocol".intern() ;  //协议缓存文件夹名称
	public final static String gDefineRadioFile = "defineradio.dat".intern() ;  //自定义频道的存放文件
	public final static String gFavorateFile = "fvrt.dat".intern() ;          //收藏文件
	public final static String gFavorateFileOL = "fvrtol.dat".intern() ;          //在线收藏文件
	public final static String gFavorateFile_Album = "fvrt_album.dat".intern() ;          //收藏文件
	public final static String gFavorateFileOL_Album = "fvrtol_album.dat".intern() ;          //在线收藏文件
	public static final String gApplicationName = "NetRadio.apk".intern();
	public static final String gUserRadioFile = "radiolocal.dat".intern();
	public static final String gLastClearCacheTime = "LastClearCacheTime.dat".intern();
	public static final String gWelcomeFile = "welcome.dat".intern();
	public static final String gWelcomeAdFile = "welcomead.dat".intern();
	
	public static String getWelcomePath(){
		return gFilePath + gWelcomeFile;
	}
	
	public static String getWelcomeAdPicPath(){
		return gFilePath + gWelcomeAdFile;
	}
	
	public static final String AppBaseFolder = "SingleSolteTro";
	
    /**
     * The device-identifier caches start empty, and the getters below treat empty or null as not
     * yet fetched.
     */
    private static String gImei = "".intern();
    private static String gImei2 = "".intern();
    private static String gImsi = "".intern();
    private static String gPhoneNumber = "".intern();
    public static int gWifi;
   
    /**
     * Reads the ANDROID_ID setting and falls back to getImei2 when that is empty. Once a non-empty
     * value is found, it is kept for the life of the process.
     */
    public static String getImei(){
    	if(TextUtils.isEmpty(gImei) && mContext != null){
    		gImei=Settings.System.getString(
    				mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    		if(TextUtils.isEmpty(gImei)){
    			gImei = getImei2();
    		}
    	}
    	return gImei;
    }
    
    /**
     * Each telephony getter queries TelephonyManager only while its cache is empty. A null result
     * leaves the cache empty, so the next call queries again.
     */
    public static String getImei2(){
    	if(TextUtils.isEmpty(gImei2) && mContext != null){
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(TELEPHONY_SERVICE);
			gImei2 = tm.getDeviceId();
    	}
    	return gImei2;
    }
    
    public static String getImsi(){
		if(TextUtils.isEmpty(gImsi) && mContext != null){
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(TELEPHONY_SERVICE);
			gImsi = tm.getSubscriberId();
    	}
    	return gImsi;
    }
    
    public static String getPhoneNumber(){
		if(TextUtils.isEmpty(gPhoneNumber) && mContext != null){
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(TELEPHONY_SERVICE);
			gPhoneNumber = tm.getLine1Number();
    	}
    	return gPhoneNumber;
    }
    
    public final static String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";
    
    public final static String rct = "10";	
    
    public final static String ENCODE_UTF = "utf-8";
    public final static String ENCODE_GBK = "utf-8";
    
	public static final String kAndroidMarketPackageName = "com.android.vending";
	
	public static final String GET_ACTION_PAGE = "com.joyradio.fm.action_page";
	
    public static int    needProxy = 0;
    
    public static boolean Play_allAlbumOrNot = false;
    
    public static String simType = "";
    
    public static int protocolHandlerCount = 0;
    public static int protocolActivityCount = 0;
    private static ArrayList<WebView> webViews = new ArrayList<WebView>();
    public static int BitmapInSampleSize = -1 ;
    
    public static boolean mRefreshRecommendList = false;
    public static boolean mRunning = false;
    public static boolean mRunningPushManager = false;
    
    public synchronized static void startHideWebView(String Url, Context context){
    }
    
    /**
     * Destroys each non-null stored WebView and then clears the list. Being synchronized static,
     * it shares the class lock with startHideWebView.
     */
    public synchronized static void releaseWebView(){
    	if (null == webViews){
    		return;
    	}
    	for (int i = 0; i < webViews.size(); i++){
    		WebView web = webViews.get(i);
    		if (web != null){
    			web.destroy();
    		}
    	}
    	webViews.clear();
    }
    

    
	public static final String ADKEY_DOMOB_TEST = "YOUR_DOMOB_TEST_KEY";
	public static final String ADKEY_DOMOB = "YOUR_DOMOB_KEY";
	public static final String ADKEY_MobiSage = "YOUR_MOBISAGE_KEY";
	public static final String ADKEY_YiChuanMei = "YOUR_YICHUANMEI_KEY";
	public static final String ADKEY_YiDong = "YOUR_YIDONG_KEY";
    
	/**
	 * Returns false only when gSubIntVersionID is 5110. It reads the field directly, not through
	 * getSubVersionID, so the preference fallback never applies here.
	 */
	public static boolean supportWifiPower(){//支持wifi省电
		if(gSubIntVersionID == 5110){
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false only for sub-version ID 5109, read directly from the field.
	 */
	public static boolean supportUpdataVersion(){//支持升级版本
		if(gSubIntVersionID == 5109){
			return false;
		}
		return true;
	}
	
//是否支持电台推荐
	public static boolean supportRecommend(){
		// Any of these four sub-version IDs turns recommendations off. 5109 also disables
		// supportUpdataVersion.
		if(	gSubIntVersionID == 5103||
			gSubIntVersionID == 5106||
			gSubIntVersionID == 5109||
			gSubIntVersionID == 5105){
				return false;
			}
			return true;
	}
}

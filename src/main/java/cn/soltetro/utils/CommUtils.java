/*
 * Static helpers shared by the engine: screen size, manifest meta-data, network type, audio thread
 * priorities and the favourites file. They also parse '|' station lines into RadioItemBean by
 * reflection, parse numbers and compare strings leniently, and build the request parameters sent
 * to the service centre. The helpers that need a Context take it as an argument or get it from
 * SolteTroApplication.getContext().
 */
package cn.soltetro.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.soltetro.bean.RadioItemBean;
import cn.soltetro.lib.SolteTroApplication;

import java.util.Locale;
import java.util.Vector;

public class CommUtils {
	/**
	 * Both sizes stay 0 until initScreenSize has run.
	 */
	public static int gScreenWidth = 0;
	public static int gScreenHeight = 0;

	/** The columns of a station line, in RadioItemBean's order. */
	private static final String[] RADIO_COLUMNS = { "ChannelID", "ChannelName", "ChannelEnName",
			"ChannelContent", "ChannelAreas", "ChannelAddress", "ChannelType", "ChannelHeat",
			"ChannelDesc", "ChannelSampleRate", "ChannelBitRate", "ChannelAreasNew", "ChannelSubName",
			"ChannelAvailable", "FMChannelName", "RadioLogo", "Type" };

	public static void initScreenSize(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		gScreenWidth = dm.widthPixels;
		gScreenHeight = dm.heightPixels;
	}

	/** An int meta-data value of the manifest's application, 0 when absent. */
	public static int getInt(Context ctx, String key) {
		try {
			Bundle meta = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// Bundle.getInt gives 0 for a missing key. A package lookup failure lands in the catch
			// and also gives 0.
			return meta == null ? 0 : meta.getInt(key);
		} catch (Exception e) {
			return 0;
		}
	}

	/** True on a fast (Wi-Fi) network. */
	public static boolean getNetState() {
		return isWifi(SolteTroApplication.getContext());
	}

	public static boolean isWifi(Context ctx) {
		if (ctx == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Only Wi-Fi counts: mobile data, no active network or a missing ConnectivityManager all
		// give false.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void setThreadPriorityHigh() {
		// THREAD_PRIORITY_URGENT_AUDIO is the highest of the three levels set here.
		// THREAD_PRIORITY_AUDIO comes next, then the default.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
	}

	public static void setThreadPrioritySecHigh() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
	}

	public static void setThreadPriorityNormal() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
	}

	/**
	 * The favourite stations: a Vector of RadioItemBean serialised to gFilePath + gFavorateFile.
	 * Null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static Vector<RadioItemBean> ReadFavorates() {
		Object favorates = ObjectUtils.loadObjectData(SolteTroApplication.gFilePath + SolteTroApplication.gFavorateFile);
		// instanceof is false for null, so a missing or unreadable file gives null. The elements'
		// type is not checked.
		return favorates instanceof Vector ? (Vector<RadioItemBean>) favorates : null;
	}

	/**
	 * One station line of the list: RadioItemBean's columns from ChannelID to Type, in that order,
	 * separated by '|'; the columns after ChannelAddress may be left off. A line without an id or
	 * an address gives null.
	 */
	public static RadioItemBean GetRadioBean(String line) {
		String[] parts = line.split("\\|", -1);
		// Six parts are the minimum for index 5, ChannelAddress, to exist. For example, "2|No
		// address|x|y|z" has 5 parts and is rejected.
		if (parts.length < 6 || parts[0].trim().isEmpty() || parts[5].trim().isEmpty()) {
			return null;
		}
		RadioItemBean bean = new RadioItemBean();
		try {
			// Each column is stored into the public field of the same name, so RADIO_COLUMNS must
			// match RadioItemBean's field names. A wrong name or a non-String field throws, is
			// logged, and the whole line gives null. Columns past the 17th are ignored.
			for (int i = 0; i < parts.length && i < RADIO_COLUMNS.length; i++) {
				RadioItemBean.class.getField(RADIO_COLUMNS[i]).set(bean, parts[i].trim());
			}
		} catch (Exception e) {
			LogUtils.PST(e);
			return null;
		}
		return bean;
	}

	/** 0 when s is not a decimal number. */
	public static int convert2int(String s) {
		return convert2int(s, 10);
	}

	public static int convert2int(String s, int radix) {
		try {
			// The value is trimmed first, and any failure, a null string included, gives 0. For
			// example, ("ff", 16) gives 255, while " 12x" gives 0.
			return Integer.parseInt(s.trim(), radix);
		} catch (Exception e) {
			return 0;
		}
	}

	public static double StringToDouble(String s) {
		try {
			// Uses the same rule as convert2int: trimmed input, and 0 on any failure or null.
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static int boolToInt(boolean b) {
		return b ? 1 : 0;
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		// A null a gives false, and String.equalsIgnoreCase gives false for a null b.
		return a != null && a.equalsIgnoreCase(b);
	}

	public static boolean existIgnoreCase(String src, String sub) {
		return existIndexIgnoreCase(src, sub) >= 0;
	}

	/** The index of sub in src, ignoring case, or -1. */
	public static int existIndexIgnoreCase(String src, String sub) {
		if (src == null || sub == null) {
			return -1;
		}
		// Locale.ROOT makes the lower-casing the same on every device locale. An empty sub is
		// found at 0.
		return src.toLowerCase(Locale.ROOT).indexOf(sub.toLowerCase(Locale.ROOT));
	}

	/** A number of the time of day with two digits: "5" gives "05". */
	public static String getDoubleTime(String s) {
		// Only a one-character value is padded: "" gives "0", and a null string throws.
		return s.length() < 2 ? "0" + s : s;
	}

	/**
	 * Stations of the server's list carry its id; a station the user added has none, and its host
	 * is then looked up through the service centre.
	 */
	public static boolean isFromSrvRadio(String channelId) {
		return !TextUtils.isEmpty(channelId);
	}

	public static boolean isHttpAddress(String url) {
		// The check ignores case and matches "https" too. Any other scheme, such as rtmp or mms,
		// does not match.
		return url != null && url.regionMatches(true, 0, "http", 0, 4);
	}

	public static boolean isLocalFile(String url) {
		return !isHttpAddress(url);
	}

	/** The app's identity: its platform, channel and market ids and its version. */
	public static String GetCommonParameter() {
		// Builds the parameters as one form-encoded query string in a fixed order: sys, ver,
		// channel, sub, version.
		return "sys=" + SolteTroApplication.getSysID() + "&ver=" + SolteTroApplication.getVersionID()
				+ "&channel=" + SolteTroApplication.getChannelID() + "&sub="
				+ SolteTroApplication.getSubVersionID() + "&version=" + SolteTroApplication.getVersionInfo();
	}

	/**
	 * The service centre's cipher is not in this project: the parameters go as they are.
	 */
	public static String GetEncryptPara(String para) {
		return para;
	}

	public static String GetCommonParameterAndEncrypt() {
		return GetEncryptPara(GetCommonParameter());
	}
}

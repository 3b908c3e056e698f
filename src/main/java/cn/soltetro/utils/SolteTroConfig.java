/*
 * Holds static settings: login placeholders, proxy host and ports, and two phone model lists used
 * to decide device support. isSupport and getNonSupoortProStr read those lists, which start empty.
 */
package cn.soltetro.utils;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 所有与anyradio有关的配置信息都在这里
 */
public class SolteTroConfig {
	/**
	 * 用户名和密码
	 */
	public static String user = "YOUR_USER";
	public static String password = "YOUR_PASSWORD";
	/**
	 * Built once when the class loads, so later changes to user or password do not change it.
	 */
	public static String headerString = user + ":" + password;

	//代理地址
	public static String PROXY_HOST = "203.0.113.10";
	public static int PROXY_PORT_HTTP = 8080;
	public static int PROXY_PORT_TCP = 8143;
	
	/**
	 * 是否有联通网络
	 * @return
	 */
	public static boolean isHaveLiantong() {
		return true;
	}
	
	public static boolean isAllow() {
		//是否允许走代理
		return false;
	}
	
	/// 不支持的手机型号
	public static ArrayList<String> smNonSupportPro = new ArrayList<String>();
	/// 支持的手机型号
	public static ArrayList<String> smSupportPro = new ArrayList<String>();
	
	/**
	 * 该手机型号是否支持AnyRadio
	 * @param pro 手机型号
	 * @return
	 */
	public static boolean isSupport(String pro) {
		boolean ret = false;
		
		// An empty model or an empty support list gives false. Otherwise any model not in
		// smNonSupportPro is supported, even one absent from smSupportPro.
		if (TextUtils.isEmpty(pro)) {
			ret = false;
		} else {
			if (smSupportPro != null && smSupportPro.size() > 0) {
				if (smNonSupportPro != null) {
					ret = !smNonSupportPro.contains(pro);
				} else {
					ret = true;
				}
			} else {
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * 得到不能支持的机型的字符串
	 * @return
	 */
	public static String getNonSupoortProStr() {
		String ret = "";
		// Joins the models with "、": ["A", "B"] gives "A、B", and an empty list gives "".
		if (smNonSupportPro != null && smNonSupportPro.size() > 0) {
			int size = smNonSupportPro.size();
			for (int i = 0; i < size; i++) {
				ret += smNonSupportPro.get(i);
				if (i != (size - 1)) {
					ret += "、";
				}
			}
		}
		return ret;
	}
}

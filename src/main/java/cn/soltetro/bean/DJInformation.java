/*
 * Holds serializable display fields for one presenter: photo link, name, introduction, a gender
 * flag and a star flag.
 */
package cn.soltetro.bean;

import java.io.Serializable;

public class DJInformation implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public String photo_url;
	public String dj_name;
	public String introduction;
	// 性别，true为男性，false为女性
	public boolean isMale;
	public boolean isStar;
	
	public static DJInformation parseJson(String string){
		return null;
	}
}

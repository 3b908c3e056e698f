/*
 * Holds a typed list of play items that are kept serialisable with the rest of the play state.
 */
package cn.soltetro.protocol;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A play list of one kind (type 1 stations, 3 on-demand items).
 */
public class BaseListData implements Serializable {
	private static final long serialVersionUID = 1L;

	public int type;
	/**
	 * The list is created with the object, so it is never null, though it may be empty.
	 */
	public ArrayList<GeneralBaseData> mList = new ArrayList<GeneralBaseData>();

	/**
	 * Nothing moves the current item, so it is the first one; null for an empty list.
	 */
	public GeneralBaseData getCurPlayData() {
		return mList.isEmpty() ? null : mList.get(0);
	}
}

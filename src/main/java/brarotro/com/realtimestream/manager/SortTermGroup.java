/*
 * Orders term groups by name with String.compareTo, so uppercase sorts before lowercase, and a
 * null name throws.
 */
package brarotro.com.realtimestream.manager;

import brarotro.com.realtimestream.bean.TermGroupBase;

import java.util.Comparator;

// 终端分组排序
class SortTermGroup implements Comparator<TermGroupBase> {
	final TermListUtil termListUtil;

	SortTermGroup(TermListUtil util) {
		termListUtil = util;
	}

	@Override
	public int compare(TermGroupBase aGroup1, TermGroupBase aGroup2) {
		// 按照分组名称排序
		return aGroup1.getGroupName().compareTo(aGroup2.getGroupName());
	}
}

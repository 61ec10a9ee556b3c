package brarotro.com.realtimestream.manager;

import brarotro.com.realtimestream.bean.TermGroupBase;

import java.util.Comparator;

// 终端分组排序
class SortTermGroup implements Comparator {
	final TermListUtil termListUtil;

	SortTermGroup(TermListUtil util) {
		termListUtil = util;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// 按照分组名称排序
		TermGroupBase aGroup1 = (TermGroupBase) o1;
		TermGroupBase aGroup2 = (TermGroupBase) o2;
		return aGroup1.getGroupName().compareTo(aGroup2.getGroupName());
	}
}

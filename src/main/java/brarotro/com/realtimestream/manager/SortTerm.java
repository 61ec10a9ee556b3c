/*
 * Orders term IDs for sorting by looking each up through TermListUtil: higher status first, equal
 * status by name; an unknown ID compares equal to anything.
 */
package brarotro.com.realtimestream.manager;

import brarotro.com.realtimestream.bean.TermBase;

import java.util.Comparator;

// 分组内终端排序
class SortTerm implements Comparator<Integer> {
	final TermListUtil termListUtil;

	SortTerm(TermListUtil util) {
		termListUtil = util;
	}

	@Override
	public int compare(Integer termId1, Integer termId2) {
		int ret = 0;
		TermBase aTerm1 = termListUtil.getTermByID(termId1);
		TermBase aTerm2 = termListUtil.getTermByID(termId2);
		// 按照终端名称排序,，状态优先
		if (aTerm1 != null && aTerm2 != null) {
			if (aTerm1.getmStatus() == aTerm2.getmStatus()) {
				ret = aTerm1.getmName().compareTo(aTerm2.getmName());
			} else {
				// Status 2 against status 1 gives -1, so status 2 sorts earlier.
				ret = (aTerm1.getmStatus() > aTerm2.getmStatus()) ? -1 : 1;
			}
		}
		return ret;
	}
}

package brarotro.com.realtimestream.manager;

import brarotro.com.realtimestream.bean.ProgramTreeBranch;

import java.util.Comparator;

public class ProgramDataManager$SortComparator implements Comparator {
	@Override
	public int compare(Object lhs, Object rhs) {
		ProgramTreeBranch left = (ProgramTreeBranch) lhs;
		ProgramTreeBranch right = (ProgramTreeBranch) rhs;
		int leftPos = 0;
		int rightPos = 0;

		int index = -1;

		index = left.attr.indexOf("d");
		if (index >= 0) {
			leftPos = leftPos + 1;
		}

		index = right.attr.indexOf("d");
		if (index >= 0) {
			rightPos = rightPos + 1;
		}

		if (leftPos > rightPos) {// 左边大于右边
			return -1;
		} else if (leftPos < rightPos) {
			return 1;
		} else {

			return left.mstrProgramName.compareTo(
					right.mstrProgramName);
		}

	}
}

/*
 * Keeps the program tree's root and the branch now being loaded in a lazily created single shared
 * instance, and supplies the comparator that orders a branch's children.
 */
package brarotro.com.realtimestream.manager;

import brarotro.com.realtimestream.bean.ProgramTreeBranch;

import java.util.Comparator;

public class ProgramDataManager {
    ProgramTreeBranch root;
    static ProgramDataManager mProgramDataManager = null;
    ProgramTreeBranch mCurParent;

    ProgramDataManager() {
		  initRoot();
		  mCurParent = root;
	  }

    /**
     * The root has ID 0, and its attr contains "d", so it sorts as a directory.
     */
    void initRoot() {
		  root = new ProgramTreeBranch();
		  root.attr = "du";
		  root.mParentID = -1;
		  root.mParent = null;
		  root.mProgramID = 0;
		  root.mSun = null;
		  root.mstrProgramName = "根目录";
	  }

	public static ProgramDataManager getInstance() {
		if (mProgramDataManager == null) {
			mProgramDataManager = new ProgramDataManager();
		}
		return mProgramDataManager;
	}

    public ProgramTreeBranch getRoot() {
        return root;
    }

	public ProgramTreeBranch getCurParent() {
		return mCurParent;
	}

	public void setCurParent(ProgramTreeBranch _mCurParent) {
		mCurParent = _mCurParent;
		// Passing null moves the cursor back to the root instead of leaving it null.
		if (null == mCurParent) {
			mCurParent = root;
		}
	}

	public static class SortComparator implements Comparator<ProgramTreeBranch> {
		@Override
		public int compare(ProgramTreeBranch left, ProgramTreeBranch right) {
			int leftPos = 0;
			int rightPos = 0;

			// An attr containing "d" marks a directory, which sorts before non-directories; ties
			// are ordered by name, so a directory "Z" comes before a file "A".
			int index = left.attr.indexOf("d");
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
}

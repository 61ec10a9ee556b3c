package brarotro.com.realtimestream.manager;

import brarotro.com.realtimestream.bean.ProgramTreeBranch;

public class ProgramDataManager {
    ProgramTreeBranch root;
    static ProgramDataManager mProgramDataMana = null;
    ProgramTreeBranch mCurParent;

    ProgramDataManager() {
		  initRoot();
		  mCurParent = root;
	  }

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
		if (mProgramDataMana == null) {
			mProgramDataMana = new ProgramDataManager();
		}
		return mProgramDataMana;
	}

    public ProgramTreeBranch getRoot() {
        return root;
    }

	public ProgramTreeBranch getCurParent() {
		return mCurParent;
	}

	public void setCurParent(ProgramTreeBranch _mCurParent) {
		mCurParent = _mCurParent;
		if (null == mCurParent) {
			mCurParent = root;
		}
	}

}

package brarotro.com.realtimestream.bean;

import java.util.ArrayList;

/**
 * 目录树父目录、子目录数据类
 */
public class ProgramTreeBranch {

	/** 节点名 */
	public String mstrProgramName;
	
	/** 文件唯一标记 */
	public int mProgramID = -1;

	/** 父目录id */
	public int mParentID = 0;
	
	public int nduraion;
	
	public String attr;
	
	public String strOwner;

	/** 父目录 */
	public ProgramTreeBranch mParent;
	
	/** 子文件夹 & 文件 */
	public ArrayList<ProgramTreeBranch> mSun;
	public ProgramTreeBranch() {
		
	}
	/**
	 * A branch is a directory when attr contains "d" anywhere. attr must be set before this is
	 * called.
	 */
	public boolean isDir()
	{
		if(attr.indexOf("d")!=-1)
			return true;
		else
			return false;
	}
	/**
	 * Identity is mProgramID alone, in equals and hashCode, so two branches still at the default -1
	 * compare equal.
	 */
	@Override
	public boolean equals(Object obj) {  
	    if(obj instanceof ProgramTreeBranch){  
	        ProgramTreeBranch temp = (ProgramTreeBranch)obj;  
	        if(temp.mProgramID == this.mProgramID){
	            return true;  
	        }
	    }  
	    return false;  
    }

	@Override
	public int hashCode() {
		return mProgramID;
	}
}

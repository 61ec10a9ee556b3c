/*
 * Exposes a program branch's id, name and duration as a play-list entry; the branch is referenced,
 * not copied, so later changes show through.
 */
package brarotro.com.realtimestream.bean;

/**
 * 待播放节目: wraps a program of a loaded ProgramTreeBranch. Every getter reads through to the
 * wrapped branch.
 */
public class ProgramData {
	ProgramTreeBranch program;
	public ProgramData(ProgramTreeBranch branch) {
		this.program = branch;
	}
	public int getId(){
		return program.mProgramID;
	}

	public String getName(){
		return program.mstrProgramName;
	}

	public int getDuration(){
		return program.nduraion;
	}
}

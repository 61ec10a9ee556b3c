/*
 * Parcelable data record for a terminal group: its id, its name and the ids of the terminals in
 * it, written and read back in that same id, list, name order.
 */
package brarotro.com.realtimestream.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 终端组
 */
public class TermGroupBase implements Parcelable {
	/**
	 * 终端组ID
	 */
	private int groupID;
	/**
	 * 终端ID列表
	 */
	private ArrayList<Integer> termIDList = new ArrayList<Integer>();
	/**
	 * 组名
	 */
	private String groupName;

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	/**
	 * Returns the list held by the group, so a caller that changes it changes the group.
	 */
	public ArrayList<Integer> getTermIDList() {
		return termIDList;
	}

	public void setTermIDList(ArrayList<Integer> termIDList) {
		this.termIDList = termIDList;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.groupID);
		// The id list goes out as an Object array between the id and the name, the same position
		// where the Parcel constructor reads it back.
		dest.writeArray(this.termIDList.toArray());
		dest.writeString(this.groupName);
	}

	public TermGroupBase() {
	}

	protected TermGroupBase(Parcel in) {
		this.groupID = in.readInt();
		Object[] objects = in.readArray(Integer.class.getClassLoader());
		this.termIDList = new ArrayList<Integer>();
		for (Object o:objects){
			// The cast unboxes each Integer read back from the array, and the value is added to a
			// fresh list.
			this.termIDList.add((int)o);
		}
		this.groupName = in.readString();
	}

	public static final Parcelable.Creator<TermGroupBase> CREATOR = new TermGroupBaseCreator();
}

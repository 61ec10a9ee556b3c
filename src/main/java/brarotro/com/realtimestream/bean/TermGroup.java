/*
 * Parcelable read-only wrapper that exposes the id, member terminal ids and name of a
 * TermGroupBase. It parcels by nesting the wrapped object.
 */
package brarotro.com.realtimestream.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TermGroup implements Parcelable {
	TermGroupBase group;
	public TermGroup(TermGroupBase groupBase) {
		this.group = groupBase;
	}
	public int getId(){
		return group.getGroupID();
	}
	public ArrayList<Integer> getTermIdList(){
		return group.getTermIDList();
	}

	public String getName(){
		return group.getGroupName();
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by group id alone; for example, two wrappers over different groups that both
		// have id 5 compare equal.
		TermGroup termGroup = (TermGroup) o;
		if (getId() == termGroup.getId())
			return true;
		return false;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.group, flags);
	}

	protected TermGroup(Parcel in) {
		// The nested read uses this class's loader to find the TermGroupBase creator.
		this.group = in.readParcelable(TermGroup.class.getClassLoader());
	}

	public static final Parcelable.Creator<TermGroup> CREATOR = new TermGroupCreator();

}

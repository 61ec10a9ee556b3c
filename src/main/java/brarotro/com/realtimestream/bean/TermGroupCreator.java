/*
 * Rebuilds TermGroup wrappers from a Parcel through the protected constructor, and makes typed
 * arrays for the Parcelable framework.
 */
package brarotro.com.realtimestream.bean;

import android.os.Parcel;
import android.os.Parcelable;

class TermGroupCreator implements Parcelable.Creator<TermGroup> {
	@Override
	public TermGroup createFromParcel(Parcel source) {
		return new TermGroup(source);
	}

	@Override
	public TermGroup[] newArray(int size) {
		return new TermGroup[size];
	}
}

/*
 * Rebuilds TermGroupBase objects from a Parcel through its protected constructor, and makes typed
 * arrays for the Parcelable framework.
 */
package brarotro.com.realtimestream.bean;

import android.os.Parcel;
import android.os.Parcelable;

class TermGroupBaseCreator implements Parcelable.Creator<TermGroupBase> {
	@Override
	public TermGroupBase createFromParcel(Parcel source) {
		return new TermGroupBase(source);
	}

	@Override
	public TermGroupBase[] newArray(int size) {
		return new TermGroupBase[size];
	}
}

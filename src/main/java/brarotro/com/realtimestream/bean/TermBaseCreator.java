/*
 * Rebuilds TermBase objects from a Parcel through its protected constructor, and makes typed
 * arrays for the Parcelable framework.
 */
package brarotro.com.realtimestream.bean;

import android.os.Parcel;
import android.os.Parcelable;

class TermBaseCreator implements Parcelable.Creator<TermBase> {
	@Override
	public TermBase createFromParcel(Parcel source) {
		return new TermBase(source);
	}

	@Override
	public TermBase[] newArray(int size) {
		return new TermBase[size];
	}
}

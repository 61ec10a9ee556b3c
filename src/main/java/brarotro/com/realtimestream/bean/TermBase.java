/*
 * Parcelable data record for one terminal: its id, name, own and relay IPs, volume, session id,
 * status, type, and a flag marking a single terminal rather than a group. Most fields start at -1
 * or null to mark a value not yet set, while nType starts at 0 and the flag at true. writeToParcel
 * and the Parcel constructor must list the fields in the same order, because a Parcel is read by
 * position. CREATOR, supplied by TermBaseCreator, calls that constructor.
 */
package brarotro.com.realtimestream.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 终端对象
 */
public class TermBase implements Parcelable {
	/** 设备ID */
	private int mID = -1;

	/** 终端的名字 */
	private String mName = null;

	/** 终端IP */
	private String mTermIp = null;

	/** 终端的转发服务器IP */
	private String mRelayIp = null;

	/** 终端音量 */
	private int mVol = -1;

	/** 会话ID */
	private String mSessionID = null;

	/** 终端状态 */
	private int mStatus = -1;

	/** 终端的类型 */
	private int nType;

	/** 是否是终端 */
	private boolean bNoGroup = true;

	
	public int getmID() {
		return mID;
	}

	public void setmID(int mID) {
		this.mID = mID;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmTermIp() {
		return mTermIp;
	}

	public void setmTermIp(String mTermIp) {
		this.mTermIp = mTermIp;
	}

	public String getmRelayIp() {
		return mRelayIp;
	}

	public void setmRelayIp(String mRelayIp) {
		this.mRelayIp = mRelayIp;
	}

	public int getmVol() {
		return mVol;
	}

	public void setmVol(int mVol) {
		this.mVol = mVol;
	}

	public String getmSessionID() {
		return mSessionID;
	}

	public void setmSessionID(String mSessionID) {
		this.mSessionID = mSessionID;
	}

	public int getmStatus() {
		return mStatus;
	}

	public void setmStatus(int mStatus) {
		this.mStatus = mStatus;
	}

	public int getnType() {
		return nType;
	}

	public void setnType(int nType) {
		this.nType = nType;
	}

	public boolean isbNoGroup() {
		return bNoGroup;
	}

	public void setbNoGroup(boolean bNoGroup) {
		this.bNoGroup = bNoGroup;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in TermBase(Parcel); a new field has to
		// go at the same position in both.
		dest.writeInt(this.mID);
		dest.writeString(this.mName);
		dest.writeString(this.mTermIp);
		dest.writeString(this.mRelayIp);
		dest.writeInt(this.mVol);
		dest.writeString(this.mSessionID);
		dest.writeInt(this.mStatus);
		dest.writeInt(this.nType);
		// The flag goes out as byte 1 or 0 and is read back as true when the byte is nonzero.
		dest.writeByte(this.bNoGroup ? (byte) 1 : (byte) 0);
	}

	public TermBase() {
	}

	/**
	 * Protected, so TermBaseCreator in the same package can rebuild an object from a parcel.
	 */
	protected TermBase(Parcel in) {
		this.mID = in.readInt();
		this.mName = in.readString();
		this.mTermIp = in.readString();
		this.mRelayIp = in.readString();
		this.mVol = in.readInt();
		this.mSessionID = in.readString();
		this.mStatus = in.readInt();
		this.nType = in.readInt();
		this.bNoGroup = in.readByte() != 0;
	}
	public static final Parcelable.Creator<TermBase> CREATOR = new TermBaseCreator();

}

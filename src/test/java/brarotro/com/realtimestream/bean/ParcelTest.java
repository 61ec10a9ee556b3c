/*
 * Writes a TermGroup and a TermBase into a Parcel, reads each back through its CREATOR and checks
 * every field. TermGroup is built from a TermGroupBase, whose fields come back under the group's
 * own getters.
 */
package brarotro.com.realtimestream.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Loaded terminals and groups handed on to another screen through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

	private static <T> T roundTrip(android.os.Parcelable value, android.os.Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		try {
			value.writeToParcel(parcel, 0);
			// Rewinds to the start; without this, the read would begin after the written data.
			parcel.setDataPosition(0);
			return creator.createFromParcel(parcel);
		} finally {
			// The finally block recycles the parcel even when reading throws.
			parcel.recycle();
		}
	}

	@Test
	public void groupAndTermKeepTheirFields() {
		TermGroupBase base = new TermGroupBase();
		base.setGroupID(7);
		// A non-ASCII name checks that strings keep their characters.
		base.setGroupName("一楼");
		// The ids are unsorted, which shows the list keeps its order.
		base.setTermIDList(new ArrayList<>(Arrays.asList(3, 1, 2)));

		TermGroup group = roundTrip(new TermGroup(base), TermGroup.CREATOR);
		assertEquals(7, group.getId());
		assertEquals("一楼", group.getName());
		assertEquals(Arrays.asList(3, 1, 2), group.getTermIdList());

		TermBase term = new TermBase();
		term.setmID(3);
		term.setmName("Hall");
		term.setmTermIp("127.0.0.3");
		term.setmRelayIp("127.0.0.9");
		term.setmVol(30);
		term.setmSessionID("5");
		term.setmStatus(2);
		term.setnType(4);
		term.setbNoGroup(false);

		TermBase copy = roundTrip(term, TermBase.CREATOR);
		assertEquals(3, copy.getmID());
		assertEquals("Hall", copy.getmName());
		assertEquals("127.0.0.3", copy.getmTermIp());
		assertEquals("127.0.0.9", copy.getmRelayIp());
		assertEquals(30, copy.getmVol());
		assertEquals("5", copy.getmSessionID());
		assertEquals(2, copy.getmStatus());
		assertEquals(4, copy.getnType());
		assertFalse(copy.isbNoGroup());
	}
}

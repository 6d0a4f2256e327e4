/*
 * Carries a list of FileEntry records across a Parcel. Each entry is written as two ints, kind and
 * index, followed by two bytes. The first byte holds the selected flag in its top bit and the high
 * bits of state, and the second byte holds the low byte of state.
 */
package app.activity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import logging.Logger;

/// Parcelable list of [FileEntry] items.
public class EntryList implements Parcelable {

	public final ArrayList<FileEntry> items;

	public EntryList(ArrayList<FileEntry> items) {
		this.items = items;
	}

	@Override public int describeContents() { return 0; }

	protected EntryList(Parcel in) {
		items = new ArrayList<>();
		try {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				FileEntry e = new FileEntry();
				e.kind = in.readInt();
				e.index = in.readInt();
				int hi = in.readByte() & 0xFF;
				int lo = in.readByte() & 0xFF;
				e.selected = (hi & 0x80) != 0;
				// Example: bytes 0x81 and 0x02 give selected = true and state = 0x0102 = 258;
				// writing keeps only the low 15 bits of state, so larger values come back
				// truncated.
				e.state = (hi & 0x7F) << 8 | lo;
				items.add(e);
			}
		}
		catch (Exception e) {
			// Any exception while reading is logged, and the entries already added are kept, so
			// the list may come back shorter than the count.
			Logger.error(e);
		}
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (FileEntry e : items) {
			dest.writeInt(e.kind);
			dest.writeInt(e.index);
			dest.writeByte((byte) (((e.selected ? 0x80 : 0) | ((e.state >> 8) & 0x7F))));
			dest.writeByte((byte) (e.state & 0xFF));
		}
	}

	public static final Creator<EntryList> CREATOR = new Creator<EntryList>() {
		@Override public EntryList createFromParcel(Parcel in) { return new EntryList(in); }
		@Override public EntryList[] newArray(int size) { return new EntryList[size]; }
	};
}

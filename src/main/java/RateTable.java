/*
 * Holds a list of Currency entries, ten slots that each store an index into that list, and the
 * date the rates apply to. The constructor loads both from the record store "curs" and falls back
 * to a built-in list when that fails. fetchRates merges downloaded lines into the list by code and
 * setSlot repoints a slot, each setting its dirty bit. save then writes only the marked records
 * and clears the bits.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Manages the table of exchange rates.	 */
public final class RateTable {
		private MIDlet midlet;
		
		/** Cached exchange rates. */
		private Vector entries;
		
		/** Selected currencies. */
		private int slots[];
		
		/** Dirty flag: * 0 no change; * 1 slot list, * 2 rate list, * 3 both */
		private int dirty = 0;
		/** Rate current date. */
		public Date date;
		
	/** Read from RMS if possible, fill in otherwise. */
	public RateTable(final MIDlet midlet) {
		super();
		this.midlet = midlet;
		entries = new Vector(1 + 4 * 8 + 2);
		slots = new int[10];
		// Any exception while loading, such as a missing store or record, makes load return false
		// and selects the built-in list below.
		if (!load()) {
			/* Make up a list of currencies */
			entries.addElement(new Currency("EUR", 1000));
			entries.addElement(new Currency("USD", 1463));
			entries.addElement(new Currency("HUF", 261430));
			entries.addElement(new Currency("GBP", 742));
			entries.addElement(new Currency("SEK", 9329));
			entries.addElement(new Currency("IDR", 13477860));
			entries.addElement(new Currency("JPY", 158220));
			entries.addElement(new Currency("CAD", 1456));
			updateSlots(0);
			date = new Date(1214154873196l);
			dirty = 3;
		}
	}

	/** Update slots from given index. 
	 * @param fromslot Slot to begin from.	 */
	private final void updateSlots(final int fromslot) {
		// Slot i points at entry i when that entry exists; elementAt throws past the end, so with
		// eight entries slots 8 and 9 fall back to entry 0.
		for (int i = fromslot; i < 10; i++) {
			try {
				entries.elementAt(i);
				slots[i] = i;
			} catch (Exception e) {
				slots[i] = 0;
				continue;
			}
		}
	}

	/** Add or replace an existing currency data. */
	private final void addOrReplace(final Currency v) {
		int i;
		
		String code;
		code = v.getCode();
		// A matching entry is overwritten in place, keeping its index and any slot that holds it
		// valid; otherwise the currency is appended, which leaves existing indexes unchanged.
		for (i = 0; i < entries.size(); i++) {
			if (((Currency) entries.elementAt(i)).matchesCode(code)) {
				((Currency) entries.elementAt(i)).copyFrom(v);
				return;
			}
		}
		entries.addElement(v);
	}

	/** Serialize to RMS. */
	public final boolean save() {  
		boolean r = true;
		if (0 == dirty)
			return true;

		StringBuffer buf = new StringBuffer("a");
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("curs", true);

			// The slot record is "a", then the ten slot codes back to back, then ":"; load reads
			// it back three characters at a time.
			if ( 0 != (dirty & 1)) {
				/* Save slot list. */
				for (int i = 0; i < 10; i++)
					buf.append(((Currency) entries.elementAt(slots[i]))
							.getCode());

				String s = new String(buf.toString() + ":");
				if (rs.getNumRecords() >= 1)
					rs.setRecord(1, s.getBytes(), 0, s.length());
				else
					rs.addRecord(s.getBytes(), 0, s.length());
			}

			if ( 0 != (dirty & 2)) {
				/* Save rate list. */
				int n = entries.size();
				// The rate record is "a", the entry count, the date in whole hours since the
				// epoch, then each entry's describe() text, each field ended by ":"; minutes and
				// seconds of the date are lost.
				StringBuffer buf2 = new StringBuffer("a" + Integer.toString(n) + ":" + Long.toString(date.getTime() / 3600000)+ ":");
				for (int i = 0; i < entries.size(); i++)
					buf2.append(((Currency) entries.elementAt(i)).describe() + ":");
				String s = new String(buf2.toString());
				if (rs.getNumRecords() >= 2)
					rs.setRecord(2, s.getBytes(), 0, s.length());
				else
					rs.addRecord(s.getBytes(), 0, s.length());
			}

			rs.closeRecordStore();
		} catch (Exception e) {
			r = false;
		}
		
		// The dirty bits are cleared only when every write succeeded, so a failed save writes the
		// same parts again next time.
		if (true == r)
			dirty = 0;
		return r;
	}

	/** Deserialize from RMS. */
	private boolean load() {
		boolean ret = true;
		String content;
		RecordStore rs = null;
		byte b[];

		try {
			rs = RecordStore.openRecordStore("curs", false);
			b = new byte[rs.getRecordSize(2)];
			rs.getRecord(2, b, 0);
			content = new String(b);
			// Fields are split at each ':' after the leading letter; for "a2:5:" the count parses
			// as 2 and the date as 5 hours after the epoch, then two more fields become entries.
			if (content.charAt(0) >= 'a') { /* Rate list record. */
				int i1, i2;
				String num;

				i1 = 0;
				num = new String(content.substring(i1 + 1));
				i1 = 1 + num.indexOf(':');
				num = new String(content.substring(1, i1));
				int n = Integer.parseInt(num);

				i2 = i1 + 1;
				num = new String(content.substring(i2));
				i1 = i2 + num.indexOf(':');
				num = new String(content.substring(i2, i1));
				long l = Long.parseLong(num);
				date = new Date(l * 3600000);

				int j = 0;
				i2 = i1 + 1;
				while (j < n) {
					/* Read a currency entry. */
					num = new String(content.substring(i2));
					i1 = i2 + num.indexOf(':');
					num = new String(content.substring(i2, i1));
					i2 = i1 + 1;
					addOrReplace(new Currency(num));
					j++;
				}
			}

			b = new byte[rs.getRecordSize(1)];
			rs.getRecord(1, b, 0);
			content = new String(b);
			if (content.charAt(0) >= 'a') {
				int i;

				char chars[] = new char[3];
				int j = 0;
				i = 1;
				chars[0] = 'X';
				chars[1] = 'X';
				chars[2] = 'X';
				// Reads codes until ':' or ten slots; a code with no matching entry leaves that
				// slot at its previous value.
				while ((j < 10) && (content.charAt(i) != ':')) {
					/* Read a currency code. */
					chars[0] = content.charAt(i);
					chars[1] = content.charAt(i + 1);
					chars[2] = content.charAt(i + 2);
					String num = new String(chars);
					i = i + 3;
					for (int k = 0; k < entries.size(); k++)
						if (((Currency) entries.elementAt(k))
								.matchesCode(num)) {
							slots[j] = k;
							break;
						}

					j++;
				}

				// Slots after the last code read are filled the way updateSlots assigns them.
				updateSlots(j);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			ret = false;
		}

		return ret;
	}

	/** Get a slot. 
	 * @param slot Index of slot to get. */
	public final Currency getSlot(final int slot) {
		return (Currency)entries.elementAt(slots[slot]);
	}	
	
	/** Set a slot. 
	 * @param slot Index of slot to set.
	 * @param code Currency code of new slot. */
	public final boolean setSlot(final int slot, final String code) {
		if (slot < 0 || slot >= 10)
			return false;
		// The first entry with a matching code is used; an unknown code returns false and changes
		// neither the slot nor the dirty bits.
		for (int i = 0; i < entries.size(); i++)
			if (((Currency)entries.elementAt(i)).matchesCode(code)) {
				dirty |= 1;
				slots[slot] = i;
				return true;
			}
		return false;
	}
	
	/** Filter entries that fit the given keys.
	 * @param id1 First key.
	 * @param id2 Second key.
	 * @param id3 Third key.
	 * @return new Vector
	 */
	public final Vector filter(final int id1, final int id2, final int id3) {
		Vector ret = new Vector(4);
		for (int i = 0; i < entries.size(); i++)
			if (((Currency)entries.elementAt(i)).fitsKeys(id1, id2, id3))
				ret.addElement(entries.elementAt(i));
		
		return ret;
	}

	/** Download rates. */
	public final boolean fetchRates() {
		boolean ret = true;
		HttpConnection conn = null;
		InputStream ins = null;
		StringBuffer b = new StringBuffer();
		
		String ggrates = midlet.getAppProperty("MIDlet-Info-URL");
		String url = new String(ggrates + "cur.php");
		
		try {
			conn = (HttpConnection)Connector.open(url, Connector.READ, true);
			ins = conn.openDataInputStream();
			int len = (int)conn.getLength();
			// Reading stops at the reported content length, or after 4096 bytes when none is sent;
			// each byte becomes one char.
			if (len <= 0) len = 4096;
			int counter = 0;
			int i = 0;
			int state = 0;
			while(((i = ins.read()) != -1) && counter < len) {
				if (state == 0) {
					if ('\012' == i) {
						String line = b.toString();
						// The first line is read as a date with year at 0-4, month at 5-7 and day
						// at 8-10, set to noon GMT; a shorter line leaves the date unchanged.
						if (null != line) if (line.length() >= 10) {
							Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
							calendar.set(Calendar.YEAR, Integer.parseInt(line.substring(0,4)));
							calendar.set(Calendar.MONTH, Integer.parseInt(line.substring(5,7)) - 1);
							calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(line.substring(8,10)));
							calendar.set(Calendar.HOUR_OF_DAY, 12);
							date = new Date(calendar.getTime().getTime());
						}
						b = new StringBuffer();
						state = 1;
					} else
						b.append((char)i);
				}
				else if (state == 1) {
					// Every later line becomes one Currency merged by code; text after the final
					// newline is never parsed.
					if ('\012' == i) {
						addOrReplace(new Currency(b.toString()));
						b = new StringBuffer();
					} else
						b.append((char)i);
				}
				
				counter = counter + 1;
			}
			if (ins != null)
				ins.close();
			if (conn != null)
				conn.close();
		} catch (Exception e) {
			ret = false;
		}
		
		if (ret)
			dirty |= 2;
		
		return ret;
	}
}

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/** Connects, receives and analyzes update info */
public final class Updater {
	/** Response code, "ok" usually. */
	private String status = null;
	
	/** Update info body. */
	private String body = null;
	
	/** Connecting mode. */
	private int mode = 0;
	
	/** Update note. */
	private String note = null;

	/** Calling midlet */
	private MIDlet midlet;
	
	/** Setup */
	public Updater(int m, MIDlet midlet) {
		// The mode is sent as the "w" parameter of every check, e.g. w=128 after picking the 128
		// px variant.
		mode = m;
		this.midlet = midlet;
	}
	
	/** Set connecting mode, returns the previous one */
	public final int swapMode (final int cmode) {
		int ret = mode;
		mode = cmode;
		return ret;
	}
	
	/** Response field */
	public final String getBody () {
		return body;
	}
	
	/** Status field */
	public final String getStatus() {
		return status;
	}
	
	/** Update note */
	public final String getNote() {
		return note;
	}
	
	/** Start checking. Returns true if the server answered with a status other than "ok", false otherwise.
	 * Content of update info is stored in "body" field, which stays null when no answer could be read. */
	public final boolean checkUpdate () {
		HttpConnection conn = null;
		InputStream ins = null;
		StringBuffer b = new StringBuffer();
		String note0 = null;
		
		status = null;
		body = null;

		String app_version = midlet.getAppProperty("MIDlet-Version");
		String db_version = midlet.getAppProperty("gg-version");
		String ggdir = midlet.getAppProperty("MIDlet-Info-URL");
		String name = midlet.getAppProperty("MIDlet-Name");
		String url = new String("v" + app_version);
		// MIDlet-Info-URL must end in "/" because "upd.php" is appended directly. Example query:
		// v=v1.0.0&m=Currex&w=128&c=176.
		url = ggdir + "upd.php?v=" + url + "&" + "m=" + name + "&" + "w=" + Integer.toString(mode) + "&" + "c=" + db_version;
				
		try {
			conn = (HttpConnection) Connector.open(url, 
					Connector.READ, true);
			ins = conn.openDataInputStream();
			// getLength gives -1 when the length is unknown, so at most 4096 bytes are read then.
			int len = (int) conn.getLength();
			if (len <= 0)
				len = 4096;
			int counter = 0;
			int i = 0;
			int state = 0;
			while(((i = ins.read()) != -1) && counter < len) {				
				if (state == 0) {
					if ('*' == i) {
						status = b.toString();
						b = new StringBuffer();
						state = 1;
					} else
						b.append((char)i);
				}
				else if (state == 1) {
					if ('\012' == i) {
						note0 = new String(b.toString());
						b = new StringBuffer();
						state = 2;
					} else
						b.append((char)i);
				}
				else
					b.append((char)i);
				counter = counter + 1;
			}
			if (ins != null) ins.close();
			if (conn != null) conn.close();
		} catch (Exception e) {
			// Failure leaves body null and the previous note in place.
			return false;
		}
		
		// "ok" becomes null, so false means either up to date or no '*' in the answer.
		if (null != status) {
			if (status.compareTo("ok")==0)
				status = null;
		}
		body = new String(b.toString());
		note = note0;
		
		if (null == status)
			return false;
		else
			return true;
	}


}

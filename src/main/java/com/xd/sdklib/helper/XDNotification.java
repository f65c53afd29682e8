/*
 * Callback types for a finished logout, the played-server array and the full server-list object.
 */
package com.xd.sdklib.helper;

import org.json.JSONArray;
import org.json.JSONObject;

public class XDNotification {
	public interface Logout {
		public void done();
	}

	public interface ServerHistory {
		public void loaded(JSONArray serverlist);
	}

	public interface ServerList {
		public void loaded(JSONObject serverlist);
	}
}

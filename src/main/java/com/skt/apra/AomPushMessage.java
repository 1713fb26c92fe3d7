/*
 * Parses a pushed policy message into plain fields, from either a semicolon-separated string or a
 * JSON object. The string constructor takes the type from the header and maps element positions to
 * fields. Types 0, 2 and 3 fill the test, reset, block and data flags and four version/URL pairs,
 * while type 1 fills the congestion fields. The JSON constructor reads named keys only and leaves
 * type at 0. toString prints the normal or the congestion field set depending on type, and any
 * field not supplied keeps its default (0, null, or 2 for networkType).
 */
package com.skt.apra;

import com.skt.apra.log.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AomPushMessage {

	String sessionId = null;
	int type = 0;
	int test = 0;
	int init = 0;
	int block = 0;
	int dataPlan = 0;
	int dataUsage = 0;
	/**
	 * Index-aligned with urls: slot 0 common, 1 commonLimited, 2 groupLimited, 3
	 * congestionControl, as the JSON constructor fills them. String positions 6 to 13 alternate
	 * version, url across the same slots.
	 */
	int[] versions = new int[4];
	String[] urls = new String[4];
    int congestionFlag = 0;
    int policyId = 0;
    int ruleGroupId = 0;
    int timer = 0;
    /**
     * Defaults to 2, not 0, so a congestion message with no fifth element reports network type 2.
     */
    int networkType = 2;
    String cellId = null;
    int coverage = 0;

    public AomPushMessage(String aomMessageString) {
		AppLog.logVerbose("bgcontrol AomPushMessage", "AomPushMessage() aomMessageString = " + aomMessageString);
        // split drops trailing empty strings, so "h;1;0;;" yields three elements and every later
        // field keeps its default.
        String[] elements = aomMessageString.split(";");
        // A header plus at least one field is required; "abc" alone throws ApraArgumentException.
        if (elements.length < 2) {
            throw new ApraArgumentException("not enough arguments");
        }
        // sessionId keeps the whole header, colons included. Type is the third colon part, so
        // "s:x:1" gives type 1, and a header with fewer than three parts leaves type 0.
        String[] header = elements[0].split(":");
        sessionId = elements[0];
        if (header.length > 2)
            type = Integer.parseInt(header[2]);

        // Any type other than 0 to 3 leaves every field at its default. A non-numeric element
        // makes Integer.parseInt throw NumberFormatException, which aborts construction.
        if (type == 0 || type == 2 || type == 3) {
            for (int i = 0; i < elements.length; i++) {
                // Index 0 is the header and falls to the default branch, as do indexes past 13.
                String element = elements[i].trim();

                switch (i) {
                    case 1: test = Integer.parseInt(element); break;
                    case 2: init = Integer.parseInt(element); break;
                    case 3: block = Integer.parseInt(element); break;
                    case 4: dataPlan = Integer.parseInt(element); break;
                    case 5: dataUsage = Integer.parseInt(element); break;
                    case 6:
                        // An empty version or URL slot is skipped, leaving 0 or null in that
                        // index.
                        if (element != null && element.length() != 0) {
                            versions[0] = Integer.parseInt(element);
                        }
                        break;
                    case 7:
                        if (element != null && element.length() != 0) {
                            urls[0] = element;
                        }
                        break;
                    case 8:
						if (element != null && element.length() != 0) {
							versions[1] = Integer.parseInt(element);
						}
                        break;
                    case 9:
						if (element != null && element.length() != 0) {
							urls[1] = element;
						}
                        break;
                    case 10:
						if (element != null && element.length() != 0) {
							versions[2] = Integer.parseInt(element);
						}
                        break;
                    case 11:
						if (element != null && element.length() != 0) {
							urls[2] = element;
						}
                        break;
                    case 12:
						if (element != null && element.length() != 0) {
							versions[3] = Integer.parseInt(element);
						}
                        break;
                    case 13:
						if (element != null && element.length() != 0) {
							urls[3] = element;
						}
                        break;
                    default:
                        break;

                }
		    }
        } else if (type == 1) {
            for (int i = 0; i < elements.length; i++) {
                String element = elements[i].trim();

                switch (i) {
                    // Congestion layout: flag, policy pair, timer, network type, cell id,
                    // coverage.
                    case 1: congestionFlag = Integer.parseInt(element); break;
                    case 2:
                        // The pair is "policyId:ruleGroupId", so "7:3" gives 7 and 3. An empty
                        // element leaves both 0, and a value without a colon throws
                        // ArrayIndexOutOfBoundsException.
                        if (element.length() > 0) {
                            String [] policyPairs = element.split(":");
                            policyId = Integer.parseInt(policyPairs[0]);
                            ruleGroupId = Integer.parseInt(policyPairs[1]);
                        }
                        break;
                    case 3: timer = Integer.parseInt(element); break;
                    case 4: networkType = Integer.parseInt(element); break;
                    case 5: cellId = element; break;
                    case 6: coverage = Integer.parseInt(element); break;
                }
            }
        }
	}


	/**
	 * Every key is optional. A JSONException, such as a non-integer "test", is printed and stops
	 * reading, so only the fields read before it are set.
	 */
	public AomPushMessage(JSONObject msgJson) {
		try {
			if (msgJson.has("sid")) {
				sessionId = msgJson.getString("sid");
			}
			if (msgJson.has("test")) {
				test = msgJson.getInt("test");
			}
			if (msgJson.has("init")) {
				init = msgJson.getInt("init");
			}
			if (msgJson.has("block")) {
				block = msgJson.getInt("block");
			}
			if (msgJson.has("lmUser")) {
				dataPlan = msgJson.getInt("lmUser");
			}
			if (msgJson.has("limited")) {
				dataUsage = msgJson.getInt("limited");
			}

			if (msgJson.has("policyVersion")) {
				JSONObject version = msgJson.getJSONObject("policyVersion");
				if (version.has("common")) {
					JSONObject common = version.getJSONObject("common");
					if (common.has("ver")) {
						versions[0] = common.getInt("ver");
					}
					if (common.has("url")) {
						urls[0] = common.getString("url");
					}
				}
				if (version.has("commonLimited")) {
					JSONObject commonLimited = version.getJSONObject("commonLimited");
					if (commonLimited.has("ver")) {
						versions[1] = commonLimited.getInt("ver");
					}
					if (commonLimited.has("url")) {
						urls[1] = commonLimited.getString("url");
					}
				}
				if (version.has("groupLimited")) {
					JSONObject groupLimited = version.getJSONObject("groupLimited");
					if (groupLimited.has("ver")) {
						versions[2] = groupLimited.getInt("ver");
					}
					if (groupLimited.has("url")) {
						urls[2] = groupLimited.getString("url");
					}
				}
				if (version.has("congestionControl")) {
					JSONObject congestionControl = version.getJSONObject("congestionControl");
					if (congestionControl.has("ver")) {
						versions[3] = congestionControl.getInt("ver");
					}
					if (congestionControl.has("url")) {
						urls[3] = congestionControl.getString("url");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Logs the parsed result even after a JSONException, so partial parses show up in the log.
		AppLog.logError("bgcontrol AomPushMessage", "AomPushMessage() " + toString());
	}
	
	@Override
	public String toString() {
		String strRet = null;
		// Every type except 1 uses the normal format, including JSON-built messages, whose type is
		// always 0.
		if (type != 1) {
			strRet = "normal policy message test: " + test
					+ ", reset: " + init
					+ ", block: " + block
					+ ", data plan: " + dataPlan
					+ ", data usage: " + dataUsage
					+ ", normal ver:" + versions[0]
					+ ", url: " + urls[0]
					+ ", limit ver: " + versions[1]
					+ ", url: " + urls[1]
					+ ", group ver: " + versions[2]
					+ ", url: " + urls[2]
					+ ", congestion ver: " + versions[3]
					+ ", url: " + urls[3];
		} else {
        	strRet = "congestion policy message flag: " + congestionFlag
                + ", policyId: " + policyId
                + ", ruleGroupId: " + ruleGroupId
                + ", timer: " + timer
                + ", network type: " + networkType
                + ", cellId: " + cellId
                + ", coverage: " + coverage;
		}
		return strRet;
	}
}

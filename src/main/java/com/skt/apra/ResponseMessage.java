/*
 * Parses a server JSON reply into a code, message, session ID and optional init payload. Each key
 * is optional, and a missing one keeps its default.
 */
package com.skt.apra;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseMessage {
	/**
	 * -1 marks a reply without a code, and toString then omits it.
	 */
	int code = -1;
	String message = "";
	String sessionId = "";
	AomPushMessage init = null;

	public ResponseMessage(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		
		if (jsonObject.has("code")) {
			this.code = jsonObject.getInt("code");
		}
		
		if (jsonObject.has("msg")) {
			this.message = jsonObject.getString("msg");
		}
		
		if (jsonObject.has("sid")) {
			this.sessionId = jsonObject.getString("sid");
		}
		
		if (jsonObject.has("init")) {
			// The whole reply object, not just the init value, is handed to AomPushMessage.
			this.init = new AomPushMessage(jsonObject);
		}
	}
	
	public int getCode() {
		return this.code;
	}
	
	public String getSessionId() {
		return this.sessionId;
	}
	
	public AomPushMessage getInit() {
		return this.init;
	}
	
	@Override
	public String toString() {
		String strMessage = "ResponseMessage ";
		
		if (this.code != -1) {
			strMessage = strMessage + ", code = " + code;
		}
		
		if (this.message != null) {
			strMessage = strMessage + ", message = " + message;
		}
		
		if (this.sessionId != null) {
			strMessage = strMessage + ", sessionId = " + sessionId;
		}
		
		if (this.init != null) {
			strMessage = strMessage + ", aomPushMessage = " + init.toString();
		}
		
		return strMessage;
	}
}

/*
 * Turns the stored settings JSON into a login_id; a missing key or unparseable text gives 0, never
 * an exception.
 */
package com.mivario.dev.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingObj {
	public int login_id;

	public static SettingObj initWithJSONString(String strJSON) {
		SettingObj obj = new SettingObj();
		try {
			obj.login_id = new JSONObject(strJSON).optInt("login_id");
		} catch (JSONException e) {
		}
		return obj;
	}
}

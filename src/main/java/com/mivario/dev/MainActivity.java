/*
 * Seeds the stored settings once, then hands a user built from resources to a follow fragment that
 * fills the whole window.
 */
package com.mivario.dev;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.mivario.dev.fragment.FragFollow;
import com.mivario.dev.model.UserObj;

/**
 * Launcher. Stands in for the sign-in screens: stores the shipped settings when none are stored and
 * shows the follow screen for the signed-in user from the resources.
 */
public class MainActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preference = getSharedPreferences("Setting", MODE_PRIVATE);
		// Only a missing key is filled; settings already stored, such as ones a test writes first,
		// are kept.
		if (preference.getString("SettingInfo", null) == null)
			preference.edit().putString("SettingInfo", getString(R.string.setting_info)).commit();
		UserObj user = new UserObj();
		user.user_id = getString(R.string.user_id);
		FragFollow fragment = new FragFollow();
		fragment.setItem(user);
		// Added into android.R.id.content, so the activity needs no layout of its own.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
	}
}

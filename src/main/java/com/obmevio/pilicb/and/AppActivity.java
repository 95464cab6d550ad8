package com.obmevio.pilicb.and;

import android.os.Bundle;

import com.obmevio.android.WGSDK;

import org.cocos2dx.lib.QsmyActivity;

/** The app's launcher: the engine's activity, with the platform SDK set going. */
public class AppActivity extends QsmyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WGSDK.init(this, getString(R.string.game_code), getString(R.string.game_secret));
	}
}

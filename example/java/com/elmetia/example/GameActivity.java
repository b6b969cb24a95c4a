/*
 * The host's part, as a game writes it: start the SDK, forward onResume/onPause, and open the
 * community from a button. The server URL comes from the app's meta-data ELMETIA_SERVER_URL.
 */
package com.elmetia.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elmetia.open.ElmeTia;

public class GameActivity extends Activity {

	public static final String APP_KEY = "example-app-key";
	public static final String APP_SECRET = "example-app-secret";

	public Button communityButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		communityButton = new Button(this);
		communityButton.setText("Community");
		communityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ElmeTia.show();
			}
		});
		setContentView(communityButton);
		ElmeTia.startWithAppKey(this, APP_KEY, APP_SECRET);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ElmeTia.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ElmeTia.onPause(this);
	}
}

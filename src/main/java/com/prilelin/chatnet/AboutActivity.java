/*
 * Shows the app's version, read from the package manager, next to the JCNLib version constants,
 * using the help screen's layout; the up arrow just finishes the activity. ChatNetService also
 * calls versionName to build the client string it sends at login.
 */
package com.prilelin.chatnet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.tortetor.jcnlib.JCNLib;

public class AboutActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((TextView)findViewById(R.id.main_text)).setText(getString(R.string.app_name) + " " + versionName(this)
				+ "\n\nJCNLib " + JCNLib.Version.MAJOR + "." + JCNLib.Version.MINOR + "." + JCNLib.Version.RELEASE
				+ ", build " + JCNLib.Version.BUILD + " (" + JCNLib.Version.DATE + ")");
	}

	/**
	 * Yields an empty string when the package lookup fails, so the About text and the login client
	 * string can still be built.
	 */
	static String versionName(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch(PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}

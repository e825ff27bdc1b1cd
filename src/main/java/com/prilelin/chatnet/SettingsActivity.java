/*
 * Edits the login and general preferences without writing them. It fills its views from both
 * preference files; on save it returns every value as an Intent extra with RESULT_OK to the
 * calling activity. Leaving with back keeps the default cancelled result, so no data is returned.
 */
package com.prilelin.chatnet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class SettingsActivity extends ActionBarActivity {
	/* Extra and preference names, and their views */
	private static final String[] OPTIONS = {"sendkeepalive", "autoreconnect", "passencrypt", "usewakelock", "pmnotify", "pmsound"};
	/**
	 * CHECKS pairs with OPTIONS, and EDITS with TEXTS, by index; onCreate and save rely on each
	 * pair keeping the same length and order.
	 */
	private static final int[] CHECKS = {R.id.sendkeepalive, R.id.autoreconnect, R.id.passencrypt, R.id.usewakelock, R.id.pmnotify, R.id.pmsound};
	private static final String[] TEXTS = {"user", "pass", "chats", "chatquickbar"};
	private static final int[] EDITS = {R.id.user, R.id.pass, R.id.chats, R.id.chatquickbar};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		SharedPreferences login = getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences gen = getSharedPreferences("general", Context.MODE_PRIVATE);
		// Same order as EDITS; the password shown is the one ChatNetService.password decrypts.
		String[] values = {login.getString("user", ""), ChatNetService.password(login), login.getString("chats", ""), gen.getString("chatquickbar", "//,;,:,\\,?")};
		boolean connected = getIntent().getBooleanExtra("isconnected", false);

		/* Name, password and channels can't change while connected */
		for(int i = 0; i < EDITS.length; i++) {
			EditText e = (EditText)findViewById(EDITS[i]);
			e.setText(values[i]);
			// Only index 3, the quick bar, stays editable while connected.
			e.setEnabled(!connected || i == 3);
		}

		// Indexes 1 and 2, autoreconnect and passencrypt, are read from the login prefs and the
		// rest from general; passencrypt and usewakelock default to on.
		for(int i = 0; i < CHECKS.length; i++)
			((CheckBox)findViewById(CHECKS[i])).setChecked((i == 1 || i == 2 ? login : gen).getBoolean(OPTIONS[i], i == 2 || i == 3));

		((Spinner)findViewById(R.id.textsize)).setSelection(gen.getInt("textsize", 3));
	}

	public void save(View v) {
		Intent data = new Intent();
		Spinner size = (Spinner)findViewById(R.id.textsize);

		for(int i = 0; i < EDITS.length; i++)
			data.putExtra(TEXTS[i], ((EditText)findViewById(EDITS[i])).getText().toString());

		for(int i = 0; i < CHECKS.length; i++)
			data.putExtra(OPTIONS[i], ((CheckBox)findViewById(CHECKS[i])).isChecked());

		data.putExtra("textsize", size.getSelectedItemPosition());
		// realtsize parses the spinner's text as a number, so every entry must be an integer;
		// textsize stores only the position.
		data.putExtra("realtsize", Integer.parseInt(size.getSelectedItem().toString()));
		setResult(RESULT_OK, data);
		finish();
	}
}

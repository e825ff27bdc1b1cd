/*
 * Lists the player names passed in, marks the caller's own name with "(you)", and returns the
 * tapped player's plain name as the user extra.
 */
package com.prilelin.chatnet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class UsersActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent in = getIntent();
		String[] users = in.getStringArrayExtra("users");
		// The marked copy is only for display, so the result never carries the " (you)" suffix.
		String[] shown = users.clone();

		for(int i = 0; i < users.length; i++)
			if(users[i].equalsIgnoreCase(in.getStringExtra("username")))
				shown[i] = users[i] + " (you)";

		setTitle("Arena " + in.getStringExtra("arena") + ", freq " + in.getIntExtra("freq", 0));

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shown));
		list.setOnItemClickListener((parent, view, position, id) -> {
			setResult(RESULT_OK, new Intent().putExtra("user", users[position]));
			finish();
		});
		setContentView(list);
	}
}

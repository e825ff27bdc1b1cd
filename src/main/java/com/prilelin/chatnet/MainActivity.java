/*
 * Chat screen that starts and binds to ChatNetService, shows its running log in a scrolling text
 * view and sends typed lines through it. While bound it registers itself as the service's
 * MessageListener: chat lines are coloured by ChatType and appended, and system notices become
 * toasts. Binding starts in onStart and ends in onStop, so mService is usable only after
 * onServiceConnected. The settings and user-list screens are started for a result, and their
 * answers are written to the "login" and "general" preferences or into the message box.
 */
package com.prilelin.chatnet;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetor.jcnlib.ChatType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MainActivity extends ActionBarActivity implements MessageListener {
	/**
	 * Lets anonymous classes pass the activity where this would mean the inner object.
	 */
	private MainActivity ma = this;
	/**
	 * Set in onServiceConnected; calls through it assume binding has completed.
	 */
	private ChatNetService mService;
	private boolean bound = false;
	/**
	 * Counts lines added by appendClean since the last full reload from the service log.
	 */
	private int lineCount;
	/**
	 * Non-null while the quick-insert bar is shown; cleared in onDestroyActionMode so that a later
	 * tap on the input can open it again.
	 */
	private ActionMode barActive;
	
	private ActionMode.Callback chatBar = new ActionMode.Callback() {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			barActive = null;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			SharedPreferences gen = getSharedPreferences("general", Context.MODE_PRIVATE);
			// Stored as a comma-separated list; the default splits into five entries: //, ;, :, \
			// and ?.
			String[] quickBar = gen.getString("chatquickbar", "//,;,:,\\,?").split(",");

			// A stored value made only of commas splits to an empty array, because split drops
			// trailing empty strings, and then no bar is shown.
			if(quickBar.length < 1)
				return false;

			// Each non-empty entry becomes an always-visible button titled with at most its first
			// four characters, e.g. "hello" shows as "hell".
			for(int i = 0; i < quickBar.length; i++)
				if(!quickBar[i].isEmpty())
					menu.add(quickBar[i].substring(0, quickBar[i].length() > 4 ? 4 : quickBar[i].length())).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			return true;
		}

		// Appends the clicked button's title, the entry cut to four characters, to the end of the
		// message box.
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			((EditText)findViewById(R.id.edit_message)).append(item.getTitle());

			return false;
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		lineCount = 0;

		SharedPreferences gen = getSharedPreferences("general", Context.MODE_PRIVATE);

		// realtsize is the log font size as setTextSize(float) reads it, in scaled pixels; it is
		// 14 until settings are saved.
		int tSize = gen.getInt("realtsize", 14);

		/* Make textboxes scrollable */
		((TextView)findViewById(R.id.log)).setTextSize(tSize);
		((TextView)findViewById(R.id.log)).setMovementMethod(new LinkMovementMethod());

		((TextView)findViewById(R.id.log)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			// Each change to the log tries a non-forced scroll, which follows only if the reader
			// is already near the bottom.
			public void afterTextChanged(Editable s) {    
				scrollToBottom(false);
			}
		});

		((EditText)findViewById(R.id.edit_message)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The guard stops repeated taps from stacking action modes.
				if(barActive == null)
					barActive = getSupportActionBar().startActionMode(chatBar);
			}
		});

		// The service is started as well as bound, so the unbind in onStop does not end it;
		// killApp stops it.
		Intent i = new Intent(this, ChatNetService.class);
		startService(i);

		/* Show first time run alert */
		SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);

		// A missing version key marks the first launch; the key is written below, so the dialog
		// shows only once.
		if(prefs.getInt("version", -1) == -1) {
			StringBuffer tempBuf = new StringBuffer();
			String temp;

			BufferedReader br = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.firstrun)));

			try {
				// readLine drops line terminators, so each line is re-terminated before the text
				// goes into the dialog.
				while((temp = br.readLine()) != null)
					tempBuf.append(temp + '\n');

				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			AlertDialog.Builder build = new AlertDialog.Builder(this);

			build.setTitle("First time run");
			build.setMessage(tempBuf);
			build.setPositiveButton("OK", null);
			build.show();

			PackageInfo pInfo;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// The installed versionCode is stored; if the package lookup fails, 1 is stored
				// instead, which still suppresses the dialog next time.
				prefs.edit().putInt("version", pInfo.versionCode).commit();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				prefs.edit().putInt("version", 1).commit();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent in = new Intent(this, ChatNetService.class);
		// Binding completes asynchronously in mConnection; BIND_AUTO_CREATE creates the service if
		// it is not running.
		bindService(in, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The listener is removed before unbinding so the service stops delivering messages to a
		// stopped activity.
		if(bound) {
			mService.removeMessageListener(this);
			unbindService(mConnection);
			bound = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getMenuInflater().inflate(R.menu.menu_main, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem m) {
		// Starts true so each matched item reports handled; only the final else clears it.
		boolean handled = true;
		int mi = m.getItemId();

		if(mi == R.id.menu_connect)
			connect();

		else if(mi == R.id.menu_users)
			showUsers();

		else if(mi == R.id.menu_hide)
			exitChatWindow();

		else if(mi == R.id.menu_settings)
			showSettings();

		else if(mi == R.id.menu_help)
			showHelp();

		else if(mi == R.id.menu_about)
			showAbout();

		else if(mi == R.id.menu_exit)
			killApp();

		else
			handled = false;

		return handled;
	}

	private void connect() {
		mService.connect();
	}

	/**
	 * Hands the typed text to the service, empties the box, then forces the log to the bottom.
	 */
	public void sendMessage(View v) {
		EditText text = (EditText)findViewById(R.id.edit_message);
		String txt = text.getText().toString();
		mService.sendMessage(txt);
		text.setText("");
		scrollToBottom(true);
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Cast the IBinder and get the ChatNetService instance
			ChatNetService.LocalBinder binder = (ChatNetService.LocalBinder) service;
			// The binder returns the service object itself, so calls stay in-process.
			mService = binder.getService();
			bound = true;

			/* Add listener */
			synchronized(mService) {
				mService.addMessageListener(ma);
				SpannableStringBuilder temp = mService.getLog();
				TextView log = (TextView)findViewById(R.id.log);
				log.setText(temp);
			}

			scrollToBottom(true);

			// Opening the chat view resets the service's private-message counter.
			mService.clearPmCount();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; mService keeps its old reference.
			bound = false;
		}
	};

	public void showAlert(String message) {
		AlertDialog.Builder build = new AlertDialog.Builder(this);

		build.setTitle("Alert");
		build.setMessage(message);
		build.setPositiveButton("OK", null);

		// The dialog is shown on the UI thread, so showAlert may be called from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				build.show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the settings screen from showSettings; 1 is the user list from
		// showUsers.
		if(requestCode == 0) {
			if(resultCode == RESULT_OK) {
				String user = data.getStringExtra("user");
				String pass = data.getStringExtra("pass");
				String chats = data.getStringExtra("chats");
				int tSize = data.getIntExtra("textsize", 3);
				// Falls back to 14, the same default onCreate uses.
				int realTSize = data.getIntExtra("realtsize", 14);
				boolean keepAlive = data.getBooleanExtra("sendkeepalive", false);
				boolean reconnect = data.getBooleanExtra("autoreconnect", false);
				boolean passEncrypt = data.getBooleanExtra("passencrypt", true);
				boolean useWakeLock = data.getBooleanExtra("usewakelock", true);
				boolean pmNotify = data.getBooleanExtra("pmnotify", false);
				boolean pmSound = data.getBooleanExtra("pmsound", false);
				String quickBar = data.getStringExtra("chatquickbar");

				SharedPreferences.Editor loginInfo = getSharedPreferences("login", Context.MODE_PRIVATE).edit();

				// Encrypts only a non-empty password with the option on; otherwise the plain value
				// is stored.
				if(!pass.isEmpty() && passEncrypt) {
					try {
						/* AES key, must be 16 bytes */
						SecretKeySpec key = new SecretKeySpec("PLACEHOLDER_KEY0".getBytes("UTF-8"), "AES");
						Cipher cip = Cipher.getInstance("AES/CBC/PKCS5Padding");
						// No IV is supplied, so the cipher generates one; it must be saved because
						// decryption needs it.
						cip.init(Cipher.ENCRYPT_MODE, key);
						
						/* Get Initialization Vector and store in preferences */
						AlgorithmParameters ap = cip.getParameters();
						byte[] iv = ap.getParameterSpec(IvParameterSpec.class).getIV();
						final byte[] fin = cip.doFinal(pass.getBytes("UTF-8"));
						pass = Base64.encodeToString(fin, Base64.DEFAULT);
						// Stored next to the Base64 ciphertext; a reader must decode both and use
						// AES/CBC/PKCS5Padding with the same key.
						loginInfo.putString("iv", Base64.encodeToString(iv, Base64.DEFAULT));
					} catch (NoSuchAlgorithmException
							| NoSuchPaddingException | InvalidKeyException
							| IllegalBlockSizeException
							| UnsupportedEncodingException
							| InvalidParameterSpecException
							| BadPaddingException e) {
						// pass is reassigned only after doFinal succeeds, so on any exception it
						// keeps the value it had before the try.
						e.printStackTrace();
					}

				}

				/* Store login information */
				loginInfo.putString("user", user);
				loginInfo.putString("pass", pass);
				loginInfo.putString("chats", chats);
				loginInfo.putBoolean("passencrypt", passEncrypt);
				loginInfo.putBoolean("autoreconnect", reconnect);
				loginInfo.commit();

				/* Store general information */
				SharedPreferences.Editor genPref = getSharedPreferences("general", Context.MODE_PRIVATE).edit();
				genPref.putInt("textsize", tSize);
				genPref.putInt("realtsize", realTSize);
				genPref.putBoolean("sendkeepalive", keepAlive);
				genPref.putBoolean("usewakelock", useWakeLock);
				genPref.putBoolean("pmnotify", pmNotify);
				genPref.putBoolean("pmsound", pmSound);
				genPref.putString("chatquickbar", quickBar);
				genPref.commit();
				
				((TextView)findViewById(R.id.log)).setTextSize(realTSize);
				// The log font changes at once; service options are pushed only while bound.
				if(bound) {
					mService.setKeepAlive(keepAlive);
					mService.setWakeLock(useWakeLock);
					mService.setPMNotify(pmNotify);
				}
			}
		} else if(requestCode == 1) {
			if(resultCode == RESULT_OK) {
				// The chosen user name is wrapped in colons and replaces anything typed in the
				// message box.
				String user = data.getStringExtra("user");
				((EditText)findViewById(R.id.edit_message)).setText(":" + user + ":");
			}
		}
	}

	private void showHelp() {
		Intent i = new Intent(this, HelpActivity.class);
		startActivity(i);
	}

	private void showSettings() {
		Intent i = new Intent(this, SettingsActivity.class);
		// Tells the settings screen whether the service is connected.
		i.putExtra("isconnected", mService.isConnected());
		startActivityForResult(i, 0);
	}

	private void showUsers() {
		Intent i = new Intent(this, UsersActivity.class);
		i.putExtra("username", mService.getUsername());
		i.putExtra("users", mService.getUsers());
		i.putExtra("arena", mService.getArena());
		i.putExtra("freq", mService.getFreq());
		// Request code 1 lets onActivityResult prefill a message to the picked user.
		startActivityForResult(i, 1);
	}

	private void showAbout() {
		Intent i = new Intent(this, AboutActivity.class);
		startActivity(i);
	}

	private void exitChatWindow() {
		// Closes only this screen; the started service keeps running.
		finish();
	}

	private void killApp() {
		// Disconnects first, then stops the service and closes this screen.
		mService.disconnect();
		Intent in = new Intent(this, ChatNetService.class);
		stopService(in);
		finish();
	}

	/**
	 * Picks a colour by chat type, wraps the text and a newline in a spannable, links web URLs and
	 * queues the append on the log view, so it may run off the UI thread.
	 */
	private void formatMessage(ChatType ct, String s) {
		// A chat type not matched below leaves this null.
		ForegroundColorSpan fcs = null;

		if(ct == ChatType.PUBLIC) {
			fcs = new ForegroundColorSpan(Color.parseColor("#9494d6"));
		} else if(ct == ChatType.FREQUENCY) {
			fcs = new ForegroundColorSpan(Color.parseColor("#ffc631"));
		} else if(ct == ChatType.CHAT) {
			fcs = new ForegroundColorSpan(Color.parseColor("#f78c18"));
		} else if(ct == ChatType.ARENA) {
			// replace removes every occurrence of the tag, not only the leading one.
			if(s.startsWith("<FUSCHIA>")) {
				s = s.replace("<FUSCHIA>", "");
				fcs = new ForegroundColorSpan(Color.parseColor("#ff00ff"));
			} else {
				fcs = new ForegroundColorSpan(Color.parseColor("#5ace4a"));
			}
		} else if(ct == ChatType.PRIVATE) {
			fcs = new ForegroundColorSpan(Color.parseColor("#5ace4a"));
		} else if(ct == ChatType.SYSOP) {
			fcs = new ForegroundColorSpan(Color.parseColor("#ff0000"));
		} else if(ct == ChatType.MODERATOR) {
			fcs = new ForegroundColorSpan(Color.parseColor("#ce0808"));
		}

		final SpannableStringBuilder ssb = new SpannableStringBuilder(s + "\n");
		// The span covers only s and stops before the added newline; for "hi" it spans 0..2 of
		// "hi\n".
		ssb.setSpan(fcs, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		Linkify.addLinks(ssb, Linkify.WEB_URLS);

		((TextView)findViewById(R.id.log)).post(new Runnable() {
			public void run() {
				((TextView)findViewById(R.id.log)).append(ssb);
			}
		});
	}

	@Override
	public void messageReceived(Message m) {
		formatMessage(m.getChatType(), m.getMessage());
	}

	/**
	 * Forced calls always scroll; otherwise the view follows only when within 200 px of the
	 * bottom.
	 */
	private void scrollToBottom(final boolean force) {
		((ScrollView)findViewById(R.id.logscroll)).postDelayed(new Runnable() {

			@Override
			public void run() {
				if(!force) {
					ScrollView logScroll = (ScrollView)findViewById(R.id.logscroll);
					int scrollPos = logScroll.getScrollY();
					int scrollH = logScroll.getHeight();
					int logH = ((TextView)findViewById(R.id.log)).getHeight();

					System.out.println("Log height: " + (logH - scrollH - 200));
					System.out.println("Scroll Pos: " + scrollPos);

					// Example: a log 2000 px tall in an 800 px view gives a threshold of 1000, so
					// scrollY 950 returns and 1000 scrolls.
					if(scrollPos < logH - scrollH - 200)
						return;

					System.out.println("Scrolling\n-------------");
				}

				((ScrollView)findViewById(R.id.logscroll)).fullScroll(ScrollView.FOCUS_DOWN);
			}
		}, 100);
	}

	public void appendClean(final Spannable sp) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				lineCount++;

				if(lineCount <= 500) {			
					TextView messageLog = (TextView)findViewById(R.id.log);
					messageLog.append(sp);

					int scrollPos = ((ScrollView)findViewById(R.id.logscroll)).getScrollY();
					int scrollH = ((ScrollView)findViewById(R.id.logscroll)).getHeight();
					int logH = ((TextView)findViewById(R.id.log)).getHeight();

					// Follows only when within 50 px of the bottom; the heights are read right
					// after append, before a new layout pass.
					if(scrollPos > logH - scrollH - 50) {
						((ScrollView)findViewById(R.id.logscroll)).post(new Runnable() { 
							public void run() { 
								((ScrollView)findViewById(R.id.logscroll)).fullScroll(ScrollView.FOCUS_DOWN); 
							} 
						}); 
					}
				} else {
					// Takes the same service lock as onServiceConnected while copying the log.
					synchronized(mService) {
						SpannableStringBuilder temp = mService.getLog();
						TextView log = (TextView)findViewById(R.id.log);
						log.setText(temp);
						lineCount = 0;
					}

					((ScrollView)findViewById(R.id.logscroll)).post(new Runnable() {
						public void run() { 
							((ScrollView)findViewById(R.id.logscroll)).fullScroll(ScrollView.FOCUS_DOWN);
						} 
					});
				}
			}
		});
	}

	@Override
	public void systemMessageReceived(final Object info) {
		runOnUiThread(new Runnable() {
			public void run() {
				// info may be any object; its toString text is shown.
				Toast t = Toast.makeText(ma, info.toString(), Toast.LENGTH_LONG);
				t.show();
			}
		});
	}
}

/*
 * Keeps one zone chat connection apart from any screen. Activities bind through LocalBinder, call
 * connect, sendMessage and the setters, and register MessageListeners. Connects, sends and
 * disconnects run in order on a single-thread executor. CNConnection's reader-thread callbacks are
 * reposted to the main looper, so receive and stateChanged update the log, user list and freq
 * there. Each message, sent or received, is appended to a shared log and handed to the listeners;
 * with none attached, a private message can raise a notification. State changes drive the wake
 * lock, the keepalive timer and the delayed reconnect.
 */
package com.prilelin.chatnet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.*;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.util.Base64;

import com.tortetor.jcnlib.CNConnection;
import com.tortetor.jcnlib.ChatType;
import com.tortetor.jcnlib.MessageType;
import com.tortetor.jcnlib.StateListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ChatNetService extends Service implements StateListener, CNConnection.LineListener {
	static final int KEEPALIVE_INTERVAL = 60000;
	static final int RECONNECT_DELAY = 5000;
	private static final int PM_NOTIFICATION = 1;
	/**
	 * Position matters: receive uses an incoming kind's index directly in ChatType.values(), so
	 * "FREQ" at index 2 gives FREQUENCY.
	 */
	private static final List<String> KINDS = Arrays.asList("PUB", "PRIV", "FREQ", "CHAT", "ARENA", "MOD", "SYSOP", "CMD");

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One thread keeps connects, sends and disconnects in submission order and off the main
	 * thread, where Android forbids network I/O.
	 */
	private final ExecutorService net = Executors.newSingleThreadExecutor();
	private final List<MessageListener> listeners = new ArrayList<>();
	private final SpannableStringBuilder log = new SpannableStringBuilder();
	private final List<String> users = new ArrayList<>();
	/**
	 * Held as one field so that disconnect can cancel exactly the callback stateChanged posted.
	 */
	private final Runnable reconnect = this::connect;
	private CNConnection conn;
	private PowerManager.WakeLock wakeLock;
	private String username, arena;
	private int freq, pmCount;
	private boolean keepAlive, useWakeLock, pmNotify, closing;

	public class LocalBinder extends Binder {
		ChatNetService getService() {
			return ChatNetService.this;
		}
	}

	/**
	 * Posts itself again every KEEPALIVE_INTERVAL while keepalive is on and the connection is up;
	 * once either is false the chain stops, and setKeepAlive starts it again.
	 */
	private final Runnable noop = new Runnable() {
		@Override
		public void run() {
			if(keepAlive && isConnected()) {
				send("NOOP");
				handler.postDelayed(this, KEEPALIVE_INTERVAL);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences gen = prefs("general");
		// Preferences are read once here; later changes arrive through setKeepAlive, setWakeLock
		// and setPMNotify.
		wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "chatnet:zone");
		keepAlive = gen.getBoolean("sendkeepalive", false);
		useWakeLock = gen.getBoolean("usewakelock", true);
		pmNotify = gen.getBoolean("pmnotify", false);
	}

	private SharedPreferences prefs(String name) {
		return getSharedPreferences(name, MODE_PRIVATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	/** The stored password, decrypted when MainActivity stored it encrypted. */
	static String password(SharedPreferences login) {
		// An empty password, or passencrypt set to false, returns the stored string as is, and
		// passencrypt defaults to true. Otherwise the value is Base64-decoded and
		// AES/CBC-decrypted with the IV stored under iv. Any exception gives back the raw stored
		// string.
		String pass = login.getString("pass", "");

		if(pass.isEmpty() || !login.getBoolean("passencrypt", true))
			return pass;

		try {
			SecretKeySpec key = new SecretKeySpec("PLACEHOLDER_KEY0".getBytes("UTF-8"), "AES");
			Cipher cip = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cip.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(login.getString("iv", ""), Base64.DEFAULT)));
			return new String(cip.doFinal(Base64.decode(pass, Base64.DEFAULT)), "UTF-8");
		} catch(Exception e) {
			return pass;
		}
	}

	public void connect() {
		// A second call while CONNECTING, CONNECTED or LOGGEDIN does nothing.
		if(isConnected())
			return;

		SharedPreferences login = prefs("login");
		CNConnection c = new CNConnection();

		// Setting closing to false allows auto-reconnect again. A null username marks that this
		// attempt has not logged in, and stateChanged then skips reconnecting after a drop.
		closing = false;
		username = null;
		conn = c;
		c.addStateListener(this);
		c.addLineListener(this);
		// CNConnection.connect blocks on the socket, so it runs on the executor; a failure is
		// reported back on the main thread.
		net.execute(() -> {
			try {
				c.connect(getString(R.string.zone_host), getResources().getInteger(R.integer.zone_port),
						getString(R.string.app_name) + " " + AboutActivity.versionName(this), login.getString("user", ""), password(login));
			} catch(IOException e) {
				handler.post(() -> system("Connection failed: " + e.getMessage()));
			}
		});
	}

	public void disconnect() {
		// Set before the socket closes, so the DISCONNECTED state that follows schedules no
		// reconnect; an already pending reconnect is removed too.
		closing = true;
		handler.removeCallbacks(reconnect);

		if(conn != null)
			net.execute(conn::disconnect);
	}

	public boolean isConnected() {
		return conn != null && conn.getState() != CNConnection.State.DISCONNECTED;
	}

	private void send(String line) {
		// The connection is captured at call time, so a queued line goes to the connection that
		// was current when send was called.
		CNConnection c = conn;
		net.execute(() -> c.send(line));
	}

	/** Sends what the user typed, as zone-protocol.md's table "What the user types" says. */
	public void sendMessage(String text) {
		if(text.isEmpty() || !isConnected())
			return;

		ChatType ct;
		String line;
		// Echo prefix for the local log; the branches below change it per kind and empty it for
		// commands.
		String shown = username + "> ";

		// For example, "//gg" on freq 8025 sends SEND:FREQ:8025:gg and shows "me> gg"; a leading
		// apostrophe works the same way with one character dropped.
		if(text.startsWith("//") || text.startsWith("'")) {
			text = text.substring(text.startsWith("'") ? 1 : 2);
			ct = ChatType.FREQUENCY;
			line = "SEND:FREQ:" + freq + ":" + text;
		} else if(text.startsWith(";")) {
			text = text.substring(1);
			ct = ChatType.CHAT;
			line = "SEND:CHAT:" + text;
			// A digit-only channel number stays in the sent line but moves into the echo: ";2;hi"
			// sends SEND:CHAT:2;hi and shows "2:me> hi". Without a number the echo names channel
			// 1.
			String[] p = text.split(";", 2);
			if(p.length == 2 && p[0].matches("\\d+")) {
				shown = p[0] + ":" + shown;
				text = p[1];
			} else
				shown = "1:" + shown;
		} else if(text.startsWith(":")) {
			// ":bob:hey" splits to {"", "bob", "hey"} and sends SEND:PRIV:bob:hey; ":bob" with no
			// second colon sends empty text.
			String[] p = text.split(":", 3);
			text = p.length > 2 ? p[2] : "";
			ct = ChatType.PRIVATE;
			line = "SEND:PRIV:" + p[1] + ":" + text;
		} else if(text.startsWith("?")) {
			// Commands are logged as ARENA with no name prefix: "?help" sends SEND:CMD:help and
			// shows "help".
			ct = ChatType.ARENA;
			line = "SEND:CMD:" + text.substring(1);
			shown = "";
		} else {
			ct = ChatType.PUBLIC;
			line = "SEND:PUB:" + text;
		}

		send(line);
		message(ct, shown + text);
	}

	@Override
	public void handleLine(CNConnection c, MessageType type, String[] f) {
		// Called on CNConnection's reader thread; reposting to the main looper keeps lines and
		// state changes in arrival order on one thread.
		handler.post(() -> receive(type, f));
	}

	@Override
	public void handleStateChange(CNConnection c, CNConnection.State state) {
		handler.post(() -> stateChanged(state));
	}

	private void receive(MessageType type, String[] f) {
		switch(type) {
		case LOGINOK:
			// Records the name the zone accepted, enters the arena with GO:, then joins the
			// channels stored in the login prefs, if any.
			username = f[1];
			send("GO:");
			String chats = prefs("login").getString("chats", "");
			if(!chats.isEmpty())
				send("SEND:CMD:chat=" + chats);
			break;
		case LOGINBAD:
			system("Login refused: " + f[1]);
			break;
		case INARENA:
			arena = f[1];
			// INARENA carries the arena and freq. The user list is rebuilt with this user first,
			// and PLAYER and ENTERING lines then add the others.
			freq = Integer.parseInt(f[2]);
			users.clear();
			users.add(username);
			break;
		case PLAYER:
		case ENTERING:
			users.add(f[1]);
			break;
		case LEAVING:
			// Walks backwards so a removal does not skip the next entry; every case-insensitive
			// match goes, duplicates included.
			for(int i = users.size() - 1; i >= 0; i--)
				if(users.get(i).equalsIgnoreCase(f[1]))
					users.remove(i);
			break;
		case SHIPFREQCHANGE:
			// Only this user's own change matters. f[3] is the new freq, because CNConnection
			// splits SHIPFREQCHANGE into four fields.
			if(f[1].equalsIgnoreCase(username))
				freq = Integer.parseInt(f[3]);
			break;
		case MSG:
			/* MSG kinds in ChatType's order; CMD is ARENA too */
			int kind = KINDS.indexOf(f[1]);
			// Unknown kinds and lines without text are dropped.
			if(kind < 0 || f.length < 3)
				break;
			ChatType ct = kind == 7 ? ChatType.ARENA : ChatType.values()[kind];
			// Three fields mean a line with no sender. Otherwise chat joins its channel number
			// with ':', so "1" and "other> hi" show as "1:other> hi", while other kinds put "> "
			// after the sender.
			message(ct, f.length == 3 ? f[2] : f[2] + (ct == ChatType.CHAT ? ":" : "> ") + f[3]);
			// Notifies only when no listener is attached, since an attached screen shows the
			// message itself.
			if(ct == ChatType.PRIVATE && pmNotify && listeners.isEmpty())
				notifyPm(f[2]);
			break;
		}
	}

	private void stateChanged(CNConnection.State state) {
		// Runs for every state, so when enabled the lock is taken from CONNECTING onward and
		// dropped on DISCONNECTED.
		updateWakeLock();

		switch(state) {
		case CONNECTING:
			system("Connecting to the zone");
			break;
		case LOGGEDIN:
			system("Logged in as " + username);
			setKeepAlive(keepAlive);
			break;
		case DISCONNECTED:
			system("Disconnected");
			// No reconnect follows disconnect(), or a drop before this attempt logged in.
			if(!closing && username != null && prefs("login").getBoolean("autoreconnect", false))
				handler.postDelayed(reconnect, RECONNECT_DELAY);
			break;
		}
	}

	private void message(ChatType ct, String text) {
		// The log grows even with no listeners, so a screen that binds later can show the whole
		// history through getLog.
		log.append(text).append('\n');

		for(MessageListener l : listeners)
			l.messageReceived(new Message(ct, text));
	}

	private void system(String s) {
		log.append(s).append('\n');

		for(MessageListener l : listeners)
			l.systemMessageReceived(s);
	}

	private void notifyPm(String from) {
		// The count rises with each notification until clearPmCount resets it; reusing id
		// PM_NOTIFICATION replaces the shown notification instead of adding one.
		pmCount++;
		Intent open = new Intent(this, MainActivity.class);
		NotificationCompat.Builder nb = new NotificationCompat.Builder(this)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle("Private messages: " + pmCount)
				.setContentText("Last from " + from)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		if(prefs("general").getBoolean("pmsound", false))
			nb.setDefaults(Notification.DEFAULT_SOUND);

		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(PM_NOTIFICATION, nb.build());
	}

	public void clearPmCount() {
		pmCount = 0;
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(PM_NOTIFICATION);
	}

	public void addMessageListener(MessageListener l) {
		listeners.add(l);
	}

	public void removeMessageListener(MessageListener l) {
		listeners.remove(l);
	}

	public SpannableStringBuilder getLog() {
		return log;
	}

	public String getUsername() {
		return username;
	}

	public String getArena() {
		return arena;
	}

	public int getFreq() {
		return freq;
	}

	public String[] getUsers() {
		return users.toArray(new String[0]);
	}

	public void setKeepAlive(boolean on) {
		keepAlive = on;
		handler.removeCallbacks(noop);
		// Removing first keeps a single noop chain however often this is called; the first NOOP
		// goes out one interval later.
		handler.postDelayed(noop, KEEPALIVE_INTERVAL);
	}

	public void setWakeLock(boolean on) {
		useWakeLock = on;
		updateWakeLock();
	}

	private void updateWakeLock() {
		// Held only while enabled and connected. Checking isHeld keeps acquire and release paired,
		// since a wake lock is reference-counted by default.
		boolean hold = useWakeLock && isConnected();

		if(hold && !wakeLock.isHeld())
			wakeLock.acquire();
		else if(!hold && wakeLock.isHeld())
			wakeLock.release();
	}

	public void setPMNotify(boolean on) {
		pmNotify = on;
	}
}

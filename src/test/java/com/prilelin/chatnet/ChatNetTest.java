/*
 * Drives the app end to end under Robolectric against the loopback ZoneServer on port 5400. launch
 * binds a real ChatNetService into MainActivity, menus are clicked through the shadow, and other
 * screens' results are fed back with receiveResult. Zone replies arrive on real threads, so
 * waitFor sleeps and drains the main looper until a condition holds. Peer connections act as
 * second players for routing checks. JUnit makes a new instance per test, so each test gets a
 * fresh server, which tearDown closes to free the port.
 */
package com.prilelin.chatnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.*;
import android.widget.*;

import com.tortetor.jcnlib.CNConnection;

import java.io.IOException;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import stubs.ZoneServer;

@RunWith(RobolectricTestRunner.class)
public class ChatNetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Not final: the reconnect test replaces it with a new server on the same port.
	 */
	private ZoneServer zone = new ZoneServer(5400);
	private ChatNetService service;
	private ActivityController<MainActivity> window;
	private MainActivity main;
	private Intent started;

	/* Another player, in the first arena and chat channel ch1 */
	private static class Peer extends CNConnection {
		/**
		 * Each line from the zone is rejoined with colons, so assertions compare against the wire
		 * form.
		 */
		final List<String> lines = new CopyOnWriteArrayList<>();

		Peer(String name) throws IOException {
			addLineListener((c, type, f) -> lines.add(String.join(":", f)));
			connect("localhost", 5400, "test", name, "");
			// The channel join goes out before GO:, so the peer is on ch1 when it enters the
			// arena.
			send("SEND:CMD:chat=ch1");
			send("GO:");
		}
	}

	public ChatNetTest() throws IOException {
	}

	@After
	public void tearDown() throws IOException {
		zone.close();
	}

	/* As the host starts it, with ChatNetService bound */
	private MainActivity launch() {
		// Built once per test and reused by later launches, so the log and connection outlive a
		// recreated activity.
		if(service == null)
			service = Robolectric.buildService(ChatNetService.class).create().get();
		// Makes bindService calls for ChatNetService receive this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatNetService.class), service.onBind(null));
		window = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs what setup posted to the main looper before the test inspects the activity.
		idle(0);
		return main = window.get();
	}

	private void menu(int id) {
		shadowOf(main).clickMenuItem(id);
	}

	private <T extends Activity> T open(int menuId, Class<T> screen) {
		menu(menuId);
		// Kept so that close can return the screen's result for the same request.
		started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	private void close(Activity screen) {
		shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/* Stores a login as Settings' OK does, with one option on */
	private void store(String option) {
		menu(R.id.menu_settings);
		Intent data = new Intent().putExtra("user", "me").putExtra("pass", "secret").putExtra("chats", "ch1").putExtra(option, true);
		// Skips the Settings screen and hands MainActivity a result directly.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, data);
	}

	private void connected() throws Exception {
		launch();
		store("pmnotify");
		menu(R.id.menu_connect);
		// The chat join is the last line the service sends after LOGINOK, so seeing it means the
		// login has finished.
		waitFor(() -> zone.received.contains("SEND:CMD:chat=ch1"));
	}

	private Peer peer(String name) throws Exception {
		Peer p = new Peer(name);
		// The peer appears only after its ENTERING line has passed through the main looper into
		// the service's list.
		waitFor(() -> Arrays.asList(service.getUsers()).contains(name));
		return p;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds, each also running main-looper tasks so
		// posted receive and stateChanged calls take place.
		for(int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertTrue(done.getAsBoolean());
	}

	private static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	private boolean logged(String line) {
		return service.getLog().toString().contains(line);
	}

	private String raw(int id) throws IOException {
		return new String(app.getResources().openRawResource(id).readAllBytes());
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private void assertColour(String line, int colour) {
		Spanned log = (Spanned)((TextView)main.findViewById(R.id.log)).getText();
		int at = log.toString().indexOf(line);
		assertEquals(colour, log.getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor());
	}

	@Test
	public void startShowsFirstRunOnce() throws Exception {
		launch();
		assertEquals("", text(main, R.id.log));
		assertTrue(main.findViewById(R.id.edit_message).isShown());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("First time run", shadowOf(d).getTitle());
		assertEquals(raw(R.raw.firstrun), shadowOf(d).getMessage().toString());
		assertEquals(1, prefs("general").getInt("version", -1));
		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void helpShowsTheTextAndGoesUp() throws Exception {
		launch();
		HelpActivity help = open(R.id.menu_help, HelpActivity.class);
		assertEquals(raw(R.raw.helptext), text(help, R.id.main_text));
		shadowOf(help).clickMenuItem(android.R.id.home);
		assertTrue(help.isFinishing());
	}

	@Test
	public void connectLogsInAndShowsMessages() throws Exception {
		launch();
		menu(R.id.menu_connect);
		// No login is stored yet, so the name is empty and the zone refuses it.
		waitFor(() -> ShadowToast.showedToast("Login refused: No name given"));
		assertTrue(logged("Login refused: No name given"));
		connected();
		// The client part is the app name plus AboutActivity.versionName.
		assertTrue(zone.received.contains("LOGIN:1;ChatNet 1.0:me:secret"));
		Peer other = peer("other");
		other.send("SEND:PUB:hi all");
		other.send("SEND:PRIV:me:psst");
		waitFor(() -> text(main, R.id.log).contains("other> psst"));
		assertColour("other> hi all", 0xff9494d6);
		assertColour("other> psst", 0xff5ace4a);
	}

	@Test
	public void sendGoesOutAsTyped() throws Exception {
		connected();
		Peer other = peer("other");
		EditText box = (EditText)main.findViewById(R.id.edit_message);
		// The empty string, typed last, must send nothing, so "?nosuch" stays the last line the
		// zone received.
		for(String s : new String[] {"hello", ":other:psst", "//team", ";1;chan", "?nosuch", ""}) {
			box.setText(s);
			main.sendMessage(box);
		}
		// The chat arrives numbered by the peer's own channel list, where ch1 is channel 1.
		waitFor(() -> other.lines.containsAll(List.of("MSG:PUB:me:hello", "MSG:PRIV:me:psst", "MSG:FREQ:me:team", "MSG:CHAT:1:me> chan")));
		waitFor(() -> text(main, R.id.log).contains("Unknown command: nosuch"));
		assertEquals("SEND:CMD:nosuch", zone.received.get(zone.received.size() - 1));
	}

	@Test
	public void keepAliveSendsNoopWhenOn() throws Exception {
		connected();
		// With keepalive off, the posted noop runs but sends nothing; after the option is stored,
		// one more interval must bring a NOOP.
		idle(ChatNetService.KEEPALIVE_INTERVAL);
		Thread.sleep(100);
		assertFalse(zone.received.contains("NOOP"));
		store("sendkeepalive");
		idle(ChatNetService.KEEPALIVE_INTERVAL);
		waitFor(() -> zone.received.contains("NOOP"));
	}

	@Test
	public void reconnectsAfterADropButNotAfterExit() throws Exception {
		connected();
		store("autoreconnect");
		// Closing the server drops the link without disconnect(), so closing stays false and a
		// reconnect is posted after RECONNECT_DELAY.
		zone.close();
		waitFor(() -> logged("Disconnected"));
		zone = new ZoneServer(5400);
		idle(ChatNetService.RECONNECT_DELAY);
		// The peer appears only if the reconnect logged in again and entered the arena.
		Peer other = peer("other");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		menu(R.id.menu_exit);
		// Exit must close the socket, which makes the zone announce LEAVING to the others in the
		// arena.
		waitFor(() -> other.lines.contains("LEAVING:me"));
		assertEquals(ChatNetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
		waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		// Running past the reconnect delay checks that exit left no reconnect scheduled.
		idle(ChatNetService.RECONNECT_DELAY);
		Thread.sleep(100);
		assertFalse(service.isConnected());
	}

	@Test
	public void hideKeepsLoggingAndNotifiesPrivateMessages() throws Exception {
		connected();
		menu(R.id.menu_hide);
		assertTrue(main.isFinishing());
		// With the screen destroyed, the service must have no listener left, because notifyPm runs
		// only then.
		window.pause().stop().destroy();
		Peer other = peer("other");
		other.send("SEND:PRIV:me:one");
		other.send("SEND:PRIV:me:two");
		waitFor(() -> logged("other> two"));
		ShadowNotificationManager nm = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Both messages share notification id 1, so the title carries the count 2.
		assertEquals("Private messages: 2", shadowOf(nm.getNotification(1)).getContentTitle());
		// Relaunching must show the log kept while hidden and clear the notification.
		assertTrue(text(launch(), R.id.log).contains("other> one"));
		assertEquals(0, nm.size());
		// With pmNotify off, a hidden screen gets no new notification.
		service.setPMNotify(false);
		window.pause().stop().destroy();
		other.send("SEND:PRIV:me:three");
		waitFor(() -> logged("other> three"));
		assertEquals(0, nm.size());
	}

	@Test
	public void settingsAreStoredAndShown() throws Exception {
		launch();
		SettingsActivity s = open(R.id.menu_settings, SettingsActivity.class);
		((EditText)s.findViewById(R.id.pass)).setText("secret");
		((Spinner)s.findViewById(R.id.textsize)).setSelection(5);
		((CheckBox)s.findViewById(R.id.pmsound)).setChecked(true);
		s.save(null);
		// A freshly created activity receives the result; spinner position 5 is expected to give a
		// log text size of 18.
		main = Robolectric.buildActivity(MainActivity.class).create().get();
		close(s);
		assertEquals(18f, ((TextView)main.findViewById(R.id.log)).getTextSize(), 0);
		// The password is stored encrypted by default, yet Settings must show it decrypted the
		// next time it opens.
		assertNotEquals("secret", prefs("login").getString("pass", ""));
		assertTrue(prefs("general").getBoolean("pmsound", false));
		launch();
		s = open(R.id.menu_settings, SettingsActivity.class);
		assertEquals("secret", text(s, R.id.pass));
		s.onBackPressed();
		// Back gives RESULT_CANCELED, so MainActivity receives no data.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
	}

	@Test
	public void quickBarAppendsKeys() throws Exception {
		prefs("general").edit().putString("chatquickbar", "hello,//").commit();
		launch().findViewById(R.id.edit_message).performClick();
		idle(0);
		for(String key : new String[] {"hell", "//"}) {
			ArrayList<View> found = new ArrayList<>();
			main.getWindow().getDecorView().findViewsWithText(found, key, View.FIND_VIEWS_WITH_TEXT);
			found.get(0).performClick();
		}
		assertEquals("hell//", text(main, R.id.edit_message));
	}

	@Test
	public void usersPicksAPlayer() throws Exception {
		connected();
		peer("ann");
		peer("bob");
		UsersActivity users = open(R.id.menu_users, UsersActivity.class);
		ListView list = (ListView)((ViewGroup)users.findViewById(android.R.id.content)).getChildAt(0);
		// The stub zone puts every player in arena 0 on freq 8025.
		assertEquals("Arena 0, freq 8025", users.getTitle());
		// Three names: this user first, then ann and bob.
		assertEquals(3, list.getCount());
		assertEquals("me (you)", list.getItemAtPosition(0));
		list.performItemClick(null, 1, 0);
		close(users);
		// Item 1 is not this user, so it has no suffix; picking it fills the box as :name:, ready
		// for a private message.
		String picked = ":" + list.getItemAtPosition(1) + ":";
		assertEquals(picked, text(main, R.id.edit_message));
		users = open(R.id.menu_users, UsersActivity.class);
		// Backing out returns no name, so the box keeps the earlier pick.
		users.onBackPressed();
		close(users);
		assertEquals(picked, text(main, R.id.edit_message));
	}

	@Test
	public void aboutShowsTheVersions() throws Exception {
		launch();
		AboutActivity about = open(R.id.menu_about, AboutActivity.class);
		assertEquals("ChatNet 1.0\n\nJCNLib 2.0.3, build 454 (10.07.2015)", text(about, R.id.main_text));
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}
}

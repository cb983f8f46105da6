/*
 * Exercises MainActivity, the chat screen, under Robolectric, with Start wiring up DynMsgService
 * and a loopback Peer playing the chat server. Tests that need a connection call openChat, which
 * saves settings for a new peer, opens the screen and takes the service's connection. close then
 * tears down the activity, the service and the peer in that order. Assertions read the UI
 * directly: chat rows, the bottom panel's colour, dialogs, notifications and the media player.
 */
package com.example.dynmsgandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.io.EOFException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Peer peer;
	private ActivityController<MainActivity> chat;

	@Before
	public void newProcess() {
		// A static outlives a single test; clearing it before each one keeps a value set by an
		// earlier test from leaking in.
		MainActivity.dynMsgIntent = null;
	}

	@Test
	public void aboutItemShowsAboutBox() {
		MainActivity chat = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(chat).clickMenuItem(R.id.action_about);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chat.getString(R.string.about), shadowOf(box).getTitle().toString());
		assertEquals(chat.getString(R.string.aboutText), shadowOf(box).getMessage().toString());
	}

	@Test
	public void backClearsTextFieldAndStays() {
		MainActivity chat = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.type(chat, R.id.chatEdit, "draft");
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("", ((EditText) chat.findViewById(R.id.chatEdit)).getText().toString());
		assertFalse(chat.isFinishing());
	}

	@Test
	public void startsAndBindsServiceWithSettingsAndSettingsItemStopsIt() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// With no saved settings, the screen starts and binds nothing.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

		openChat();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// The service is expected to run in the foreground with a notification whose text is
		// foregroundContentDesc.
		assertEquals(app.getString(R.string.foregroundContentDesc), shadowOf(Start.service.get())
				.getLastForegroundNotification().extras.getString(NotificationCompat.EXTRA_TEXT));

		shadowOf(chat.get()).clickMenuItem(R.id.action_settings);
		assertEquals(DynMsgService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertEquals(SetupActivity.class.getName(),
				shadowOf(chat.get()).getNextStartedActivity().getComponent().getClassName());

		Start.service.destroy();
		// Cleared so close does not destroy the already-destroyed service a second time.
		chat = null;
		assertTrue(shadowOf(Start.service.get()).isForegroundStopped());
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// An EOFException means the service closed its socket when it was destroyed.
		assertThrows(EOFException.class, peer::read);
	}

	@Test
	public void panelIsGreenWhileConnectedAndRedWhenNotAndServiceRetries() throws Exception {
		openChat();
		assertEquals(0xFFCCFFCC, panelColor());
		// After the fast-command request, the next frame the peer sees is the keep-alive.
		assertEquals("@PING", peer.read());
		peer.close();
		Start.runLooper(300);
		assertEquals(0xFFBB0000, panelColor());
		// Listening again on the same port lets the service's retry reconnect; the panel turns
		// green once it has.
		peer = new Peer(peer.server.getLocalPort());
		peer.accept();
		Start.runLooper(300);
		assertEquals(0xFFCCFFCC, panelColor());
	}

	@Test
	public void chatFrameShowsOnScreenWithSoundAfterThreeSecondsAndIsKept() throws Exception {
		openChat();
		peer.send("1700000300/bob: hi there");
		Start.runLooper(300);
		// Seconds from the frame times 1000 give the Date: 1700000300 becomes 1700000300000 ms,
		// formatted in the default locale and time zone.
		String time = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
				.format(new Date(1700000300000L));
		// The row's first view holds the user name, three spaces and the time; the second holds
		// the text.
		assertEquals("bob   " + time + "|hi there", lastRow());
		assertFalse(chat.get().mediaPlayer.isPlaying());

		// The first message played no sound. After three quiet seconds, the next one is expected
		// to start it.
		Start.runLooper(3000);
		peer.send("1700000301/bob: later");
		Start.runLooper(300);
		assertTrue(chat.get().mediaPlayer.isPlaying());

		// Messages must survive recreating the activity.
		chat.recreate();
		assertTrue(lastRow().endsWith("|later"));
	}

	@Test
	public void sendPutsChatFrameOnWireAndClearsFieldButSendsNoEmptyText() throws Exception {
		openChat();
		// Send is clicked with an empty field first; the next frame read must be the hello, so
		// this click put nothing on the wire.
		chat.get().findViewById(R.id.sendBtn).performClick();
		Start.type(chat.get(), R.id.chatEdit, "hello");
		chat.get().findViewById(R.id.sendBtn).performClick();
		String frame = peer.read();
		assertTrue(frame, frame.matches("\\d+/alice: hello"));
		assertTrue(Math.abs(Long.parseLong(frame.split("/")[0]) - System.currentTimeMillis() / 1000) < 5);
		assertEquals("", ((EditText) chat.get().findViewById(R.id.chatEdit)).getText().toString());
	}

	@Test
	public void fastCommandListShowsButtonAndPickFillsField() throws Exception {
		openChat();
		// The blank line between hello and bye is not offered, so the list has two items and item
		// 1 is bye.
		peer.send("@FASTCOMMANDS\nhello\n\nbye");
		Start.runLooper(300);
		View button = chat.get().findViewById(R.id.fastCommandBtn);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, box.getListView().getAdapter().getCount());
		shadowOf(box).clickOnItem(1);
		assertEquals("bye", ((EditText) chat.get().findViewById(R.id.chatEdit)).getText().toString());
	}

	@Test
	public void messageWithNoScreenNotifiesAndReachesScreenWhenItBinds() throws Exception {
		openChat();
		// Pausing and stopping leaves no screen, so the message goes to notification 101 instead.
		chat.pause().stop();
		peer.send("1700000400/bob: away");
		Start.runLooper(300);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle extras = shadowOf(manager).getNotification(101).extras;
		assertEquals("bob", extras.getString(NotificationCompat.EXTRA_TITLE));
		assertEquals("away", extras.getString(NotificationCompat.EXTRA_TEXT));

		chat.start();
		// Starting again is expected to hand the message to the screen and cancel the
		// notification.
		Start.runLooper(100);
		assertTrue(lastRow().endsWith("|away"));
		assertNull(shadowOf(manager).getNotification(101));
	}

	@Test
	public void screenShowsAtMostSevenMessages() throws Exception {
		openChat();
		// Nine frames carry seconds 1700000500 to 1700000508; only the newest seven stay, so the
		// first row shows m2.
		for (int i = 0; i < 9; i++) peer.send("170000050" + i + "/bob: m" + i);
		Start.runLooper(300);
		ViewGroup chatPanel = chat.get().findViewById(R.id.chatPanel);
		assertEquals(7, chatPanel.getChildCount());
		assertEquals("m2", ((TextView) chatPanel.getChildAt(0).findViewById(R.id.textView2)).getText().toString());
	}

	@After
	public void close() throws Exception {
		// chat stays null when a test never opened the chat or destroyed the service itself.
		if (chat != null) {
			chat.pause().stop().destroy();
			Start.service.destroy();
		}
		if (peer != null) peer.close();
	}

	/** Saves settings that point at a new peer, opens the chat screen and takes its connection. */
	private void openChat() throws Exception {
		peer = new Peer(0);
		app.getSharedPreferences("dynmsg_settings", Context.MODE_PRIVATE).edit()
				.putString("host", "127.0.0.1").putInt("port", peer.server.getLocalPort())
				.putString("userName", "alice").commit();
		// With no intent, the screen takes its connection settings from the preferences saved just
		// above.
		chat = Start.openChat(null);
		peer.accept();
		assertEquals("@FASTCOMMANDS", peer.read());
		// Lets the main looper settle before the test acts.
		Start.runLooper(100);
	}

	private int panelColor() {
		// The background colour shows the connection state: 0xFFCCFFCC while connected, 0xFFBB0000
		// when not.
		return ((ColorDrawable) chat.get().findViewById(R.id.bottomPanel).getBackground()).getColor();
	}

	private String lastRow() {
		ViewGroup chatPanel = chat.get().findViewById(R.id.chatPanel);
		// The newest message is the last child of chatPanel.
		View row = chatPanel.getChildAt(chatPanel.getChildCount() - 1);
		return ((TextView) row.findViewById(R.id.textView1)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.textView2)).getText();
	}
}

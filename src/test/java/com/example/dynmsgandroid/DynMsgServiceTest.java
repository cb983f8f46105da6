/*
 * Drives DynMsgService under Robolectric against a loopback Peer, with no activity. Setup starts
 * it from an intent carrying host, port and user name, and consumes its opening fast-command
 * request. Tests then send frames, pump the main looper and check what a registered listener
 * collected.
 */
package com.example.dynmsgandroid;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DynMsgServiceTest {
	private final ArrayList<String> received = new ArrayList<>();
	private Peer peer;
	private ServiceController<DynMsgService> service;

	@Before
	public void startService() throws Exception {
		peer = new Peer(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynMsgService.class)
				.putExtra("host", "127.0.0.1").putExtra("port", peer.server.getLocalPort())
				.putExtra("userName", "alice");
		service = Robolectric.buildService(DynMsgService.class, intent).create().startCommand(0, 1);
		peer.accept();
		// The service's first frame on a new connection is expected to be the fast-command
		// request; reading it here keeps it out of each test's own reads.
		assertEquals("@FASTCOMMANDS", peer.read());
	}

	@Test
	public void repeatsAreDroppedButNotOtherMessagesInTheSameSecond() throws Exception {
		listen();
		peer.send("1700000600/bob: one");
		peer.send("1700000600/carol: two");
		// This has the same second, user and text as the first frame, so it is dropped; the next
		// frame shares only the second and is kept.
		peer.send("1700000600/bob: one");
		peer.send("1700000600/bob: three");
		Start.runLooper(300);
		assertEquals(Arrays.asList("bob: one", "carol: two", "bob: three"), received);
	}

	@Test
	public void withNoListenerTheLastEightMessagesAreKeptInOrder() throws Exception {
		// Ten frames, seconds 1700000700 to 1700000790, arrive before any listener exists; only
		// the last eight, m2 to m9, reach it once it registers.
		for (int i = 0; i < 10; i++) peer.send("17000007" + i + "0/bob: m" + i);
		Start.runLooper(300);
		listen();
		assertEquals(Arrays.asList("bob: m2", "bob: m3", "bob: m4", "bob: m5", "bob: m6", "bob: m7",
				"bob: m8", "bob: m9"), received);
	}

	@Test
	public void frameOver128KiBEndsConnection() throws Exception {
		listen();
		// The padding makes the UTF-8 payload exactly 131072 bytes (128 KiB), which is still
		// delivered.
		char[] text = new char[128 * 1024 - "1700000800/bob: ".length()];
		Arrays.fill(text, 'x');
		peer.send("1700000800/bob: " + new String(text));
		Start.runLooper(300);
		assertEquals(1, received.size());

		// The little-endian length here is 1 + 2 * 65536 = 131073, one byte over the limit; the
		// service is expected to close the socket, so the peer's read hits end of stream.
		peer.socket.getOutputStream().write(new byte[] {1, 0, 2, 0});
		assertEquals(-1, peer.socket.getInputStream().read());
	}

	@After
	public void stopService() throws Exception {
		service.destroy();
		peer.close();
	}

	private void listen() {
		service.get().setOnMessageListener(new DynMsgService.OnMessageListener() {
			@Override
			public void onMessage(DynMsgService.InMessage msg) {
				received.add(msg.userName + ": " + msg.text);
			}
		});
	}
}

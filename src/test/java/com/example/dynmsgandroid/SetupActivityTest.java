/*
 * Checks SetupActivity, the settings screen. It covers what the fields show on opening and how OK
 * validates, cleans and saves host, port and user name into the dynmsg_settings preferences before
 * opening MainActivity. It also checks that back opens MainActivity. Tests type into the fields
 * and click OK as a user would, then read the preferences and the next started activity.
 */
package com.example.dynmsgandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
	/**
	 * This is the same preferences file that MainActivityTest writes before opening the chat.
	 */
	private final SharedPreferences settings = RuntimeEnvironment.getApplication()
			.getSharedPreferences("dynmsg_settings", Context.MODE_PRIVATE);

	@Test
	public void okSavesSettingsAndOpensChat() {
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// The host is saved without the spaces typed around it.
		Start.type(setup, R.id.hostEdit, " 127.0.0.1 ");
		Start.type(setup, R.id.portEdit, "5000");
		// ':' and '/' are the separators of the frame format '<seconds>/<name>: <text>'; in the
		// name they become spaces, so 'al:ice/b' is saved as 'al ice b'.
		Start.type(setup, R.id.userName, "al:ice/b");
		setup.findViewById(R.id.okBtn).performClick();

		assertEquals("127.0.0.1", settings.getString("host", null));
		assertEquals(5000, settings.getInt("port", 0));
		assertEquals("al ice b", settings.getString("userName", null));
		assertEquals(MainActivity.class.getName(),
				shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsSavedSettingsOrPortZeroAndGoogleAccountName() {
		// With nothing saved, the name field offers the part of a Google account's address before
		// '@', and the port field shows 0.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("bob.smith@gmail.com", "com.google"));
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertEquals("0", field(setup, R.id.portEdit));
		assertEquals("bob.smith", field(setup, R.id.userName));

		settings.edit().putString("host", "chat.example").putInt("port", 7000).putString("userName", "eve").commit();
		setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertEquals("chat.example", field(setup, R.id.hostEdit));
		assertEquals("7000", field(setup, R.id.portEdit));
		assertEquals("eve", field(setup, R.id.userName));
	}

	@Test
	public void okAcceptsPortsFrom1To65535AndShowsErrorBoxForBadPortOrEmptyName() {
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		String portError = setup.getString(R.string.portError);
		// Rejected in turn are text that is not a number, 0 below the range and 65536 above it; a
		// name of only spaces is also refused.
		assertEquals(portError, errorOnOk(setup, "port", "alice"));
		assertEquals(portError, errorOnOk(setup, "0", "alice"));
		assertEquals(portError, errorOnOk(setup, "65536", "alice"));
		assertEquals(setup.getString(R.string.userNameError), errorOnOk(setup, "5000", "  "));
		// None of the rejected OK clicks saved anything.
		assertEquals(0, settings.getAll().size());

		// 65535, the top of the range, is accepted and saved.
		Start.type(setup, R.id.portEdit, "65535");
		Start.type(setup, R.id.userName, "alice");
		setup.findViewById(R.id.okBtn).performClick();
		assertEquals(65535, settings.getInt("port", 0));
	}

	@Test
	public void backOpensChat() {
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		setup.onBackPressed();
		assertEquals(MainActivity.class.getName(),
				shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
	}

	private static String field(SetupActivity setup, int id) {
		return ((EditText) setup.findViewById(id)).getText().toString();
	}

	/** Clicks OK with the given port and name; returns the message of the error box it shows. */
	private static String errorOnOk(SetupActivity setup, String port, String userName) {
		// Kept so that assertNotSame proves this click showed a new box rather than one left by an
		// earlier call.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Start.type(setup, R.id.portEdit, port);
		Start.type(setup, R.id.userName, userName);
		setup.findViewById(R.id.okBtn).performClick();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, box);
		// A rejected OK must not open the chat.
		assertNull(shadowOf(setup).getNextStartedActivity());
		return shadowOf(box).getMessage().toString();
	}
}

package com.example.dynmsgandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void newProcess() {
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
}

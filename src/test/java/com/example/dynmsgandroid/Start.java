package com.example.dynmsgandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs the app under Robolectric, its host here, against a chat server (see stubs/).
 * It does the device's part that Robolectric leaves out: it creates DynMsgService, starts it with
 * the intent that MainActivity passes to startService, hands its binder to bindService, gives
 * MediaPlayer a media info and keeps the main looper running.
 * mvn -q test -Dtest=Start -Dhost=127.0.0.1 -Dport=5000 -Duser=alice -Dsay="hello|how are you"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * This is set by openChat and destroyed by whoever opened the chat.
	 */
	static ServiceController<DynMsgService> service;

	@Test
	public void run() throws Exception {
		ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
		type(setup.get(), R.id.hostEdit, System.getProperty("host", "127.0.0.1"));
		type(setup.get(), R.id.portEdit, System.getProperty("port", "5000"));
		type(setup.get(), R.id.userName, System.getProperty("user", "alice"));
		setup.get().findViewById(R.id.okBtn).performClick();

		ActivityController<MainActivity> chat =
				openChat(shadowOf(setup.get()).getNextStartedActivity());
		// The wait gives the service time to connect and receive the fast commands.
		runLooper(2000);
		// With no say property the split yields one empty text. Its click sends nothing, as
		// MainActivityTest expects for empty text.
		for (String text : System.getProperty("say", "").split("\\|")) {
			type(chat.get(), R.id.chatEdit, text);
			chat.get().findViewById(R.id.sendBtn).performClick();
			runLooper(300);
		}
		runLooper(3000);

		int color = ((ColorDrawable) chat.get().findViewById(R.id.bottomPanel).getBackground()).getColor();
		System.out.println("Bottom panel: " + (color == 0xFFCCFFCC ? "light green, connected" : "dark red, not connected"));
		ViewGroup chatPanel = chat.get().findViewById(R.id.chatPanel);
		for (int i = 0; i < chatPanel.getChildCount(); i++) {
			View row = chatPanel.getChildAt(i);
			System.out.println(((TextView) row.findViewById(R.id.textView1)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.textView2)).getText());
		}
		boolean shown = chat.get().findViewById(R.id.fastCommandBtn).getVisibility() == View.VISIBLE;
		System.out.println("Fast command button: " + (shown ? "shown" : "hidden"));

		chat.pause().stop().destroy();
		service.destroy();
	}

	/**
	 * Creates the service and registers its binder, opens MainActivity from the intent, starts the
	 * service with the intent MainActivity passed to startService, then shows the activity.
	 */
	static ActivityController<MainActivity> openChat(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// Every data source gets an empty media info, so the chat sound can be loaded under
		// Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		// The service is created before the activity, so its binder is registered by the time
		// MainActivity calls bindService.
		service = Robolectric.buildService(DynMsgService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DynMsgService.class), service.get().onBind(null));
		ActivityController<MainActivity> chat = Robolectric.buildActivity(MainActivity.class, intent).create();
		// This is null when MainActivity started no service, for example with no saved settings.
		// The service then stays created but not started.
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) service.withIntent(started).startCommand(0, 1);
		return chat.start().resume().visible();
	}

	/** Runs the main looper for the given time while the service's thread talks to the server. */
	static void runLooper(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			// idle runs the tasks queued on the main looper. The sleep lets the service's thread
			// move frames in between.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}

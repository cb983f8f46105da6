/*
 * Shows a chat screen for a background DynMsgService. It reads connection settings from shared
 * preferences, starts the service and binds to it, then registers status and message listeners
 * that color the input panel and append incoming messages. Sending goes through the bound service,
 * and the input is cleared only when send reports success. The recent messages and the
 * fast-command list live in static lists, so they survive activity recreation and are replayed in
 * onCreate. Binding follows onStart and onStop, and the settings menu stops the service before
 * opening SetupActivity.
 */
package com.example.dynmsgandroid;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
	/**
	 * Static, so it outlives the activity instance. The message listener trims it oldest-first to
	 * at most ON_SCREEN_MESSAGE_COUNT entries, and onCreate replays it into the panel.
	 */
	private static final ArrayList<DynMsgService.InMessage> messageList =
			new ArrayList<>();
	private static final ArrayList<String> fastCommandList = new ArrayList<>();

	/**
	 * Non-null means the service was started with the saved settings. It is static, so a recreated
	 * activity binds to the running service instead of starting another; it is cleared by
	 * stopDynMsgService or by a failed startService.
	 */
	public static Intent dynMsgIntent = null;
	private final int ON_SCREEN_MESSAGE_COUNT = 7;
	/**
	 * Holds the views currently in chatPanel in display order, so addMessage can remove the oldest
	 * first.
	 */
	private final ArrayList<View> msgViewList = new ArrayList<>();
	/**
	 * Set only while bound; every caller checks it for null, since sends and listener changes need
	 * a live binding.
	 */
	private static DynMsgService dynMsgService = null;
	private ServiceConnection dynMsgConnection = null;

	private LinearLayout chatPanel;
	private LinearLayout editPanel;
	private EditText chatEdit;
	private ScrollView scrollView1;
	public MediaPlayer mediaPlayer;
	/**
	 * Holds the time of the last binding; no sound plays for messages that arrive within 3000 ms
	 * of it.
	 */
	private long soundLockTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		chatPanel = findViewById(R.id.chatPanel);
		editPanel = findViewById(R.id.bottomPanel);
		chatEdit = findViewById(R.id.chatEdit);
		scrollView1 = findViewById(R.id.scrollView1);

		Button sendBtn = findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = chatEdit.getText().toString();
				// Empty input is ignored. If the send fails or no service is bound, the text stays
				// in the box.
				if (msg.isEmpty()) return;
				if (dynMsgService != null) {
					if (dynMsgService.send(msg)) chatEdit.setText("");
				}
			}
		});

		Button btn = findViewById(R.id.fastCommandBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fastCommandBox();
			}
		});
		// Hidden until fast commands exist, for example ones received by an earlier instance of
		// the activity.
		btn.setVisibility((fastCommandList.size() > 0) ? View.VISIBLE : View.GONE);

		// Collects only the permissions not yet granted, so requestPermissions is skipped when all
		// are held.
		ArrayList<String> permissions = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(android.Manifest.permission.INTERNET);
		}
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(android.Manifest.permission.READ_CONTACTS);
		}
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(android.Manifest.permission.GET_ACCOUNTS);
		}
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		// FOREGROUND_SERVICE exists from API 28 (Android P) on, so it is only checked there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.FOREGROUND_SERVICE)
					!= PackageManager.PERMISSION_GRANTED)
			{
				permissions.add(android.Manifest.permission.FOREGROUND_SERVICE);
			}
		}
		if (permissions.size() > 0) {
			String[] ps = new String[permissions.size()];
			for (int i = 0; i < ps.length; i++) ps[i] = permissions.get(i);
			ActivityCompat.requestPermissions(this, ps, 0);
		}

		// Permits every operation on the main thread, so work done there from UI callbacks is not
		// penalized by StrictMode.
		StrictMode.ThreadPolicy sp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(sp);

		mediaPlayer = MediaPlayer.create( this, R.raw.inmsg );

		// Starts the sound lock now, so nothing plays until a binding resets it.
		soundLockTime = System.currentTimeMillis();

		// Replays the saved history; addMessage trims to seven views, which matches the list's own
		// cap.
		for (int i = 0; i < messageList.size(); i++) {
			DynMsgService.InMessage msg = messageList.get(i);
			addMessage(msg);
		}

		// On connect, the binder is unwrapped into the service and listeners are attached. On
		// disconnect, listeners are detached before the reference is dropped, because
		// unbindDynMsgEvents does nothing once the reference is null.
		dynMsgConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				dynMsgService = ((DynMsgService.ServiceBinder) binder).getService();
				bindDynMsgEvents();
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				unbindDynMsgEvents();
				MainActivity.dynMsgService = null;
			}
		};
		// Starts the service only if the settings are complete; otherwise the screen stays without
		// a connection.
		startDynMsgService();
	}

	/**
	 * Back clears the input instead of closing the activity; onKeyDown catches the key first and
	 * does the same.
	 */
	@Override
    public void onBackPressed() {
		chatEdit.setText("");
		return;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			chatEdit.setText("");
			return true;
		} else return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch(id) {
			case R.id.action_about:
				aboutBox();
				return true;
			// Stops and forgets the running service before opening settings, so startDynMsgService
			// reads the new values when MainActivity is created again.
			case R.id.action_settings: {
				stopDynMsgService();
				Intent intent = new Intent(this, SetupActivity.class);
				startActivity(intent);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebinds after onStop released the binding. Flag 0 means the bind does not create the
		// service, so only an already started service is attached.
		if ((dynMsgIntent != null) && (dynMsgService == null)) {
			bindService(dynMsgIntent, dynMsgConnection, 0);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Listeners are removed first because they reference this activity's views.
		unbindDynMsgEvents();
		if ((dynMsgIntent != null) && (dynMsgService != null)) {
			unbindService(dynMsgConnection);
			MainActivity.dynMsgService = null;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDynMsgEvents();
		// Repeats the onStop release in case the activity is destroyed while still bound; the
		// media player is freed last.
		if ((dynMsgIntent != null) && (dynMsgService != null)) {
			unbindService(dynMsgConnection);
			MainActivity.dynMsgService = null;
		}
		if (mediaPlayer != null) mediaPlayer.release();
	}

	public void aboutBox() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.about))
			   .setMessage(getString(R.string.aboutText))
			   .setIcon(R.drawable.ic_launcher)
			   .setCancelable(false)
			   .setNegativeButton("ОК",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						}
				   });
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void fastCommandBox() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.fastCommands))
				.setIcon(R.drawable.ic_launcher);

		final ArrayAdapter<String> arrayAdapter =
				new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		for (int i = 0; i < fastCommandList.size(); i++) arrayAdapter.add(fastCommandList.get(i));

		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String sel = arrayAdapter.getItem(which);
				dialog.cancel();
				chatEdit.setText(sel);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Colors the input panel with opaque ARGB values: light green while connected, dark red
	 * otherwise.
	 */
	public void updateStatus(boolean connect) {
		if (connect) editPanel.setBackgroundColor(0xFFCCFFCC);
		else editPanel.setBackgroundColor(0xFFBB0000);
	}

	public void addMessage(DynMsgService.InMessage msg) {
		// Drops the oldest views until there is room, which keeps at most seven on screen.
		while (msgViewList.size() >= ON_SCREEN_MESSAGE_COUNT) {
			View v = msgViewList.get(0);
			chatPanel.removeView(v);
			msgViewList.remove(0);
		}

		LayoutInflater inflater =
				(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// msg.time is in seconds. For example, 90 becomes 90000 ms, which shows as 01.01.1970
		// 00:01:30 in a UTC time zone.
		Date date = new Date(msg.time * 1000L);
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
		String text = msg.userName + "   " + sdf.format(date);
		View msgView = inflater.inflate(R.layout.message, null, false);
		TextView tv = msgView.findViewById(R.id.textView1);
		tv.setText(text);
		tv = msgView.findViewById(R.id.textView2);
		tv.setText(msg.text);

		chatPanel.addView(msgView);
		msgViewList.add(msgView);

		// The scroll is posted so it runs after layout has measured the new view; scrolling right
		// away would stop short of it.
		scrollView1.post(new Runnable() {
			@Override
			public void run() {
				scrollView1.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	private void stopDynMsgService() {
		unbindDynMsgEvents();
		if (dynMsgService != null) {
			// Unbinding needs the connection the service was bound with; the null check guards the
			// call.
			if (dynMsgConnection != null) {
				unbindService(dynMsgConnection);
				dynMsgService = null;
			}
		}
		// Clearing the intent makes the next startDynMsgService build a fresh one from the saved
		// settings.
		if (dynMsgIntent != null) {
			stopService(dynMsgIntent);
			dynMsgIntent = null;
		}
	}

	private void bindDynMsgEvents() {
		if (dynMsgService == null) return;
		// Resets the lock, so messages delivered right after binding play no sound.
		soundLockTime = System.currentTimeMillis();
		dynMsgService.setOnStatusListener(new DynMsgService.OnStatusListener() {
			@Override
			public void onConnect(boolean connected) {
				updateStatus(connected);
			}
		});
		dynMsgService.setOnMessageListener(new DynMsgService.OnMessageListener() {
			@Override
			public void onMessage(DynMsgService.InMessage msg) {
				// The first line is the marker and each later non-empty line is a command. For
				// example, "@FASTCOMMANDS\nping\n\nstatus" gives [ping, status]. Such a message
				// replaces the list and is never shown or saved as chat.
				if (msg.text.startsWith("@FASTCOMMANDS")) {
					String[] items = msg.text.split("\n");
					fastCommandList.clear();
					for (int i = 1; i < items.length; i++) {
						if (!items[i].isEmpty()) fastCommandList.add(items[i]);
					}
					Button btn = findViewById(R.id.fastCommandBtn);
					btn.setVisibility((fastCommandList.size() > 0) ? View.VISIBLE : View.GONE);
					return;
				}
				// The message is shown, then appended to the static history. If seven are already
				// saved, the oldest is removed before the new one is added.
				MainActivity.this.addMessage(msg);
				while (messageList.size() >= ON_SCREEN_MESSAGE_COUNT) messageList.remove(0);
				messageList.add(msg);

				// Plays a sound only when more than 3000 ms have passed since binding.
				if ((System.currentTimeMillis() - soundLockTime) > 3000) playMessageSound();
			}
		});
	}

	/**
	 * Detaches both listeners so the service stops calling into this activity; it does nothing
	 * when no service is bound.
	 */
	private void unbindDynMsgEvents() {
		if (dynMsgService == null) return;
		dynMsgService.setOnMessageListener(null);
		dynMsgService.setOnStatusListener(null);
	}

	private void startDynMsgService() {
		if (dynMsgIntent == null) {
			SharedPreferences settings = getSharedPreferences("dynmsg_settings", MODE_PRIVATE);
			String host = settings.getString("host", "");
			int port = settings.getInt("port", 0);
			String user = settings.getString("userName", "User");
			// The defaults (port 0 or an empty host) mean setup was never completed, so nothing is
			// started.
			if ((port == 0) || host.isEmpty()) return;
			dynMsgIntent = new Intent(this, DynMsgService.class);
			dynMsgIntent.putExtra("host", host);
			dynMsgIntent.putExtra("port", port);
			dynMsgIntent.putExtra("userName", user);
			// If starting fails, the intent is dropped; the binding step below is then skipped,
			// and a later call retries.
			try {
				startService(dynMsgIntent);
			} catch (Exception e) {
				dynMsgIntent = null;
			}
		}
		// Binds both a newly started service and one already running from an earlier instance.
		if (dynMsgIntent != null) {
			bindService(dynMsgIntent, dynMsgConnection, 0);
		}
	}

	private void playMessageSound() {
		// Plays at 1.5% of full volume on both channels.
		mediaPlayer.setVolume(0.015f, 0.015f);
		mediaPlayer.start();
	}
}

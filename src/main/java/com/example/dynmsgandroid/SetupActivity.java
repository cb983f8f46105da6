/*
 * Edits the host, port and user name that MainActivity reads from the "dynmsg_settings"
 * preferences. The fields are filled from saved values, and the user name falls back to a Google
 * account name. OK validates the port and user name, saves all three values and opens
 * MainActivity, which then starts its service from them. Back opens MainActivity without saving.
 */
package com.example.dynmsgandroid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class SetupActivity extends AppCompatActivity {
	private EditText hostEdit;
	private EditText portEdit;
	private EditText userNameEdit;

	private SharedPreferences settings = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);

		settings = getSharedPreferences("dynmsg_settings", MODE_PRIVATE);

		hostEdit = findViewById(R.id.hostEdit);
		hostEdit.setText(settings.getString("host", ""));

		portEdit = findViewById(R.id.portEdit);
		// An unset port shows as "0", which OK rejects.
		portEdit.setText(Integer.toString(settings.getInt("port", 0)));

		userNameEdit = findViewById(R.id.userName);
		// An empty saved name falls back to the text before the first '@' of the first non-empty
		// Google account name. Any exception from the account lookup leaves the field empty.
		String userName = settings.getString("userName", "");
		if (userName.isEmpty()) {
			try {
				Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
				for (int i = 0; i < accounts.length; i++) {
					String account = accounts[i].name;
					if (account == null) continue;
					if (account.isEmpty()) continue;
					String[] sa = account.split("@");
					if (sa.length > 0) {
						if (sa[0] != null) {
							userName = sa[0];
							break;
						}
					}
				}
			} catch (Exception e) {}
		}
		userNameEdit.setText(userName);

		Button btn = findViewById(R.id.okBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host is only trimmed. An empty host is still saved, and MainActivity then
				// does not start the service.
				String host = hostEdit.getText().toString().trim();
				int port = 0;
				try {
					port = Integer.parseInt(portEdit.getText().toString().trim());
				} catch (Exception e) {
					errorBox(getString(R.string.portError));
					return;
				}
				// Accepted range is 1 to 65535.
				if ((port <= 0) || (port > 65535)) {
					errorBox(getString(R.string.portError));
					return;
				}
				// ':' and '/' become spaces after trimming, so " a:b/c " gives "a b c". Only a
				// name that is empty after trimming is rejected.
				String userName =
						userNameEdit.getText().toString().trim().replace(':', ' ').replace('/', ' ');
				if (userName.isEmpty()) {
					errorBox(getString(R.string.userNameError));
					return;
				}
				SharedPreferences.Editor e = settings.edit();
				e.putString("host", host);
				e.putInt("port", port);
				e.putString("userName", userName);
				// apply writes to disk in the background but updates the in-memory preferences at
				// once, so the MainActivity started next reads the new values.
				e.apply();
				Intent intent = new Intent(SetupActivity.this, MainActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Back opens MainActivity instead of finishing, so the service is restarted from whatever
	 * settings are saved.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(SetupActivity.this, MainActivity.class);
		startActivity(intent);
		return;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(SetupActivity.this, MainActivity.class);
			startActivity(intent);
			return true;
		} else return super.onKeyDown(keyCode, event);
	}


	/**
	 * Shows a modal error dialog that only its button dismisses; each caller returns after it, so
	 * nothing is saved.
	 */
	private void errorBox(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.error))
				.setMessage(text)
				.setIcon(R.drawable.error)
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
}

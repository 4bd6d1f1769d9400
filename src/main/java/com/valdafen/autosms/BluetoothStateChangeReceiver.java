/*
 * Records the Bluetooth adapter state from each ACTION_STATE_CHANGED broadcast in the default
 * shared preferences under PKEY_BT_STATE, where the last known state can be read later.
 */
package com.valdafen.autosms;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class BluetoothStateChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (intent.getAction().equals(
				BluetoothAdapter.ACTION_STATE_CHANGED)) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Bundle.getInt returns 0 when the extra is missing, and 0 is then stored.
				int iState = extras.getInt(BluetoothAdapter.EXTRA_STATE);
				sp.edit()
						.putInt(context.getString(R.string.PKEY_BT_STATE),
								iState).commit();
			}
		}
	}

}

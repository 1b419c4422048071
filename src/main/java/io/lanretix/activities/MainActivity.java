/*
 * Gets the Bluetooth adapter into an enabled state and then opens SearchActivity. onStart
 * registers a receiver for adapter state changes and starts a background task. On the first run in
 * the process, that task asks the adapter to disable, waits until it reports STATE_OFF, and then
 * enables it if it is not enabled. When the task finishes, or when a STATE_ON broadcast arrives,
 * startNextActivity is called. The isSearchActivityStarted flag lets only the first of these calls
 * launch SearchActivity and finish this activity. onStop unregisters the receiver that onStart
 * registered.
 */
package io.lanretix.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import io.lanretix.R;
import io.lanretix.sdk.bluetooth_ble.BluetoothSingleton;
import io.lanretix.utils.Utils;

public class MainActivity extends AppCompatActivity
{
	private final int START_ACTIVITY_FAIL_SAFE_DELAY = 3000;
	public final static String TAG = MainActivity.class.getSimpleName();

	private BluetoothAdapterStateReceiver bluetoothAdapterStateReceiver;
	private boolean isSearchActivityStarted;

	/**
	 * Static, so its value outlives each activity instance: the adapter is disabled at most once
	 * per process, and later starts only make sure it is enabled.
	 */
	private static boolean toDisableBluetooth = true;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		bluetoothAdapterStateReceiver = new BluetoothAdapterStateReceiver();
		addReceiver(bluetoothAdapterStateReceiver, BluetoothAdapter.ACTION_STATE_CHANGED);

		refreshBTAdapterAndStartNextActivity();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		unregisterReceiver(bluetoothAdapterStateReceiver);
	}

	protected void addReceiver(BroadcastReceiver receiver, String action)
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(action);
		registerReceiver(receiver, intentFilter);
	}

	private void startNextActivity()
	{
		// Both onPostExecute and the STATE_ON receiver land here on the main thread, and this flag
		// turns whichever call comes second into a no-op.
		if (isSearchActivityStarted == false)
		{
			isSearchActivityStarted = true;
			Intent searchIntent = new Intent(MainActivity.this, SearchActivity.class);
			startActivity(searchIntent);
			finish();
		}
	}

	private void refreshBTAdapterAndStartNextActivity()
	{
		// Cleared on each start so that this start can launch the next activity again.
		isSearchActivityStarted = false;
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				// disable the adapter once per process, then make sure it is enabled again
				boolean isDisabling = false;
				if (toDisableBluetooth)
				{
					toDisableBluetooth = false;
					isDisabling = BluetoothSingleton.getInstance().getBluetoothAdapter().disable();
				}
				// disable() is asynchronous, so isEnabled is checked only once an accepted disable
				// has brought the adapter to STATE_OFF.
				Utils.sleep(Utils.SLEEP_SHORT);
				while (isDisabling && BluetoothSingleton.getInstance().getBluetoothAdapter().getState() != BluetoothAdapter.STATE_OFF)
				{
					Utils.sleep(Utils.SLEEP_SHORT);
				}
				if (BluetoothSingleton.getInstance().getBluetoothAdapter().isEnabled() == false)
				{
					BluetoothSingleton.getInstance().getBluetoothAdapter().enable();
					// Gives the enable request time to take effect before onPostExecute moves on;
					// a STATE_ON broadcast can start the next activity sooner.
					Utils.sleep(3000);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				super.onPostExecute(aVoid);
				startNextActivity();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class BluetoothAdapterStateReceiver extends io.lanretix.sdk.bluetooth_ble.receivers.BluetoothAdapterStateReceiver
	{
		@Override
		public void onStateChanged(int newState)
		{
			if (newState == BluetoothAdapter.STATE_ON)
			{
				startNextActivity();
			}
		}

	}
}

/*
 * Receives Bluetooth LE service broadcasts and writes their effects straight into the given
 * fragment's public fields and views: connection state, enabling the measure and find-device
 * buttons once services are discovered, and the latest pulse. Pressure batches are passed to the
 * fragment's ecgMeasure on a background task, one sample at a time in array order.
 */
package ru.quadaren.client.fit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Objects;

import ru.quadaren.client.utils.TaskRunner;
import ru.quadaren.client.view.profile.fit.BluetoothLeService;
import ru.quadaren.client.view.profile.fit.FitFragment;

public class MeasureBroadcastReceiver extends BroadcastReceiver {
  private static final String TAG = "TI24_FIT_BR";
  private final FitFragment fitFragment;

  public MeasureBroadcastReceiver(FitFragment fitFragment) {
    this.fitFragment = fitFragment;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, ">> onReceive");
    final String action = intent.getAction();
    if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
      Log.d(TAG, " onReceive ACTION_GATT_CONNECTED");
      fitFragment.mConnected = true;
    } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
      Log.d(TAG, " onReceive ACTION_GATT_DISCONNECTED");
      fitFragment.mConnected = false;
    } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
      Log.d(TAG, " onReceive ACTION_GATT_SERVICES_DISCOVERED");
      fitFragment.measureBtn.setEnabled(true);
      fitFragment.findDeviceBtn.setEnabled(true);

    } else if (BluetoothLeService.ACTION_DATA_HEART_AVAILABLE.equals(action)) {
      Log.d(TAG, " onReceive ACTION_DATA_HEART_AVAILABLE");
      // Objects.requireNonNull throws if the intent has no extras or no string under EXTRA_DATA,
      // and a non-numeric string makes parseInt throw.
      String str = Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getString(BluetoothLeService.EXTRA_DATA));
      int pulse = Integer.parseInt(str);
      // Negative pulses are stored as 0.
      if (pulse <= 0) {
        pulse = 0;
      }
      fitFragment.pulse = pulse;

    } else if (BluetoothLeService.ACTION_DATA_PRESSURE_AVAILABLE.equals(action)) {
      Log.d(TAG, "onReceive ACTION_DATA_PRESSURE_AVAILABLE");
      // The array is read here on the receiving thread; only the loop over it runs in the task.
      final int[] dataArray = intent.getExtras().getIntArray(
              BluetoothLeService.EXTRA_DATA);
      TaskRunner.getInstance().executeAsync(() -> {
        for (int data : dataArray) {
          fitFragment.ecgMeasure(data);
        }
      });
    }
  }
}

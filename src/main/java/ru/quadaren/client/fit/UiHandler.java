/*
 * Refreshes the fragment's pulse, pressure and index views once a second while a measurement runs.
 * A message with what 1 starts the cycle, and each handled message re-posts itself after 1000 ms
 * while measureWork is true, so clearing that flag ends the loop.
 */
package ru.quadaren.client.fit;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.view.profile.fit.FitFragment;

public class UiHandler extends Handler {
  private final static String TAG = "TI24_HANDL_UI";
  private final FitFragment fitFragment;

  public UiHandler(FitFragment fitFragment) {
    // Bound to the main looper so the view updates in handleMessage run on the main thread.
    super(Looper.getMainLooper());
    this.fitFragment = fitFragment;
  }

  @Override
  public void handleMessage(Message msg) {
    GlobalApplication.log(">> handleMessage measureWork: " + fitFragment.measureWork);
    if (msg.what == 1 && fitFragment.measureWork) {
      int pulse = ECGFilter.heartRate;

      int highPressure = 0, lowPressure = 0;
      // Pulses outside 40 to 280 show dashes and leave the three index views with their last
      // values.
      if (pulse <= 280 && pulse >= 40) {
        fitFragment.pulseTv.setText(pulse + "");
        // 高压
        highPressure = ECGUtils.computePressureUpper(pulse, fitFragment.calibrationHeart, fitFragment.calibrationPressure);
        // 低压
        lowPressure = ECGUtils.computePressureLower(pulse, fitFragment.calibrationHeart, fitFragment.calibrationPressure);
        fitFragment.pressureTv.setText(highPressure + " / " + lowPressure);

        //** 计算指数  */
        int healthIndex = ECGUtils.computeHealthIndexWithSteps(170, 65, 0, pulse);
        //疲劳指数
        int fatigueIndex = ECGUtils.computeFatigueIndex(pulse);
        //身心负荷
        int loadIndex = ECGUtils.computePhysMentLoad(170, 65, pulse);

        fitFragment.healthIndexTv.setText(healthIndex + "");
        fitFragment.fatigueTv.setText(fatigueIndex + "");
        fitFragment.physAndMentLoadTv.setText(loadIndex + "");

      } else {

        fitFragment.pulseTv.setText("- -");
        fitFragment.pressureTv.setText("- -");
      }
      sendEmptyMessageDelayed(1, 1000);
      GlobalApplication.log(">> handleMessage pulse: " + pulse + "; pressure: " + highPressure + " / " + lowPressure);
    }
  }
}

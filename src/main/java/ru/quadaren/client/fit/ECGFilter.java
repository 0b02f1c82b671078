package ru.quadaren.client.fit;

import android.os.Handler;

/**
 * The ECG chain: a baseline (high-pass) filter, a 50 Hz mains notch by averaging over one mains
 * period, a short smoothing, then R-peak detection that gives the heart rate from the intervals
 * between peaks. The band streams ECG at 250 samples per second.
 */
public class ECGFilter {

  public static final int SAMPLE_RATE = 250;
  /** No two R peaks closer than 250 ms (240 beats per minute). */
  private static final int REFRACTORY = SAMPLE_RATE / 4;

  /** Beats per minute from the last R-R intervals; 0 until two peaks were found. */
  public static volatile int heartRate;

  private static double lastIn;
  private static double lastOut;
  private static final double[] mains = new double[SAMPLE_RATE / 50];
  private static int mainsIndex;
  private static double mainsSum;
  private static double smooth;

  /** Removes the baseline drift: a first-order high-pass at about 0.5 Hz. */
  public static synchronized double preFilter(double x) {
    double y = 0.987 * (lastOut + x - lastIn);
    lastIn = x;
    lastOut = y;
    return y;
  }

  /** Averages over one 50 Hz period, which cancels the mains hum. */
  public static synchronized double filter(double x) {
    mainsSum += x - mains[mainsIndex];
    mains[mainsIndex] = x;
    mainsIndex = (mainsIndex + 1) % mains.length;
    return mainsSum / mains.length;
  }

  /** A light exponential smoothing for the plot. */
  public static synchronized double postFilter(double x) {
    smooth += 0.5 * (x - smooth);
    return smooth;
  }

  /**
   * Looks at the sample before the newest: an R peak is a local maximum above 60 % of the
   * window's largest value, at least REFRACTORY after the previous one. The heart rate is
   * 60 * rate / mean R-R interval of the peaks kept.
   */
  public static void analyze(AnaPara anaPara, Handler handler) {
    long index = anaPara.count - 2;
    if (index < 1) return;
    double value = anaPara.sample(index);
    if (value <= anaPara.sample(index - 1) || value < anaPara.sample(index + 1)) return;
    long from = Math.max(0, anaPara.count - AnaPara.WINDOW);
    double max = 0;
    for (long i = from; i < anaPara.count; i++) max = Math.max(max, anaPara.sample(i));
    if (max <= 0 || value < 0.6 * max) return;
    if (anaPara.peakCount > 0 && index - anaPara.peaks[AnaPara.MAX_PEAKS - 1] < REFRACTORY) return;
    anaPara.addPeak(index);
    if (anaPara.peakCount < 2) return;
    long span = anaPara.peaks[AnaPara.MAX_PEAKS - 1] - anaPara.peaks[AnaPara.MAX_PEAKS - anaPara.peakCount];
    double meanInterval = (double) span / (anaPara.peakCount - 1);
    heartRate = (int) Math.round(60.0 * SAMPLE_RATE / meanInterval);
  }
}

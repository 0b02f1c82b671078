package ru.quadaren.client.fit;

/**
 * The analysis state of the ECG stream: the last samples in a ring, the number of samples seen,
 * and the sample positions of the R peaks found so far.
 */
public class AnaPara {

  /** Four seconds at the stream's rate. */
  static final int WINDOW = 4 * ECGFilter.SAMPLE_RATE;
  static final int MAX_PEAKS = 8;

  final double[] samples = new double[WINDOW];
  long count;
  final long[] peaks = new long[MAX_PEAKS];
  int peakCount;

  public void addSample(double sample) {
    samples[(int) (count % WINDOW)] = sample;
    count++;
  }

  double sample(long index) {
    return samples[(int) (index % WINDOW)];
  }

  void addPeak(long index) {
    System.arraycopy(peaks, 1, peaks, 0, MAX_PEAKS - 1);
    peaks[MAX_PEAKS - 1] = index;
    if (peakCount < MAX_PEAKS) peakCount++;
  }
}

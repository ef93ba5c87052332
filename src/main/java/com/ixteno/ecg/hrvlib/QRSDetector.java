package com.ixteno.ecg.hrvlib;

import java.util.Arrays;

/**
 * Real-time QRS detector in the manner of Hamilton and Tompkins: a band-pass of about 5-15 Hz, a
 * derivative, squaring, moving-window integration, and peak detection against running levels of QRS
 * and noise peaks learned from the signal, with a refractory period and a search back for a missed
 * beat. Each beat is timed at its R peak, the largest band-passed value under the QRS. The filters work
 * on whole numbers, so that long records gather no rounding error; no amplitude is fixed.
 */
public class QRSDetector {
	
	/**
	 * At 512 Hz these come to 15, 47, 5, 61, 102 and 1024 samples.
	 */
	private final int lpLength;
	private final int hpLength;
	private final int derivLength;
	private final int mwiLength;
	private final int refractory;
	private final int learnLength;
	
	// History of each stage, indexed by sample number modulo the length.
	private final long[] raw;
	private final long[] lowPassed;
	private final long[] bandPassed;
	private final long[] energy;
	private long lpSum, hpSum, mwiSum;
	private long count = 0;
	
	// The integrated signal's current candidate peak and the trough before it.
	private long high = 0, low = 0, highAt = 0;
	
	private double qrsLevel = 0, noiseLevel = 0;
	private long lastBeat = -1;
	private final long[] rr = new long[8];
	private int rrCount = 0;
	// The largest noise peak since the last beat, for the search back.
	private double bestNoise = 0;
	private long bestNoiseAt = 0;
	
	QRSDetector(int sampleRate) {
		lpLength = Math.max(1, sampleRate * 3 / 100); // 30 ms moving average: low-pass near 15 Hz
		// The | 1 keeps the length odd, so one sample sits exactly in the middle. At 512 Hz, 46
		// becomes 47.
		hpLength = sampleRate * 9 / 100 | 1; // centre less the 90 ms mean: high-pass near 5 Hz
		derivLength = Math.max(1, sampleRate / 100);
		// sampleRate must be at least 9, or this length is 0 and the modulo in QRSDet divides by
		// zero.
		mwiLength = sampleRate * 12 / 100;
		refractory = sampleRate / 5;
		learnLength = sampleRate * 2;
		raw = new long[lpLength];
		lowPassed = new long[hpLength];
		// Two seconds of band-passed history, used by the derivative and by the R-peak search in
		// rPeak.
		bandPassed = new long[sampleRate * 2];
		energy = new long[mwiLength];
	}
	
	/**
	 * @param datum the next ECG sample
	 * @return 0, or at a detected beat the samples since the previous detected beat (0 for the first)
	 */
	public int QRSDet(int datum) {
		if (count == 0) {
			// Start settled on the first sample, so that its offset makes no step.
			Arrays.fill(raw, datum);
			lpSum = (long) datum * lpLength;
			Arrays.fill(lowPassed, lpSum);
			hpSum = lpSum * hpLength;
		}
		long n = count++;
		lpSum += datum - raw[(int) (n % lpLength)];
		raw[(int) (n % lpLength)] = datum;
		hpSum += lpSum - lowPassed[(int) (n % hpLength)];
		lowPassed[(int) (n % hpLength)] = lpSum;
		// This reads sample n - hpLength/2, the window's centre. Centre times hpLength less the
		// window sum is the centre less the mean, kept whole by scaling. The output lags the input
		// by hpLength/2 samples.
		long filtered = lowPassed[(int) ((n + hpLength - hpLength / 2) % hpLength)] * hpLength - hpSum;
		bandPassed[(int) (n % bandPassed.length)] = filtered;
		long slope = filtered - bandPassed[(int) ((n + bandPassed.length - derivLength) % bandPassed.length)];
		// A running sum of squared slopes over mwiLength samples, never divided, so levels and
		// thresholds are in these scaled units.
		mwiSum += slope * slope - energy[(int) (n % mwiLength)];
		energy[(int) (n % mwiLength)] = slope * slope;
		
		// A peak of the integrated signal is declared once it falls back halfway to the trough before it.
		int result = 0;
		if (mwiSum > high) {
			high = mwiSum;
			highAt = n;
		} else if (high > low && 2 * (high - mwiSum) > high - low) {
			result = peak(high - low);
			// A new trough starts at the present value, so the next peak is measured from here.
			low = high = mwiSum;
		}
		if (mwiSum < low)
			low = high = mwiSum;
		// Search back: after no beat for 1.66 mean intervals plus one window, the largest noise
		// peak since the last beat is taken as a beat if it is over half the threshold. rrCount >
		// 0 keeps meanRR from dividing by zero.
		if (result == 0 && rrCount > 0 && bestNoise > threshold() / 2
				&& n - lastBeat > meanRR() * 1.66 + mwiLength)
			result = beat(bestNoiseAt, bestNoise, 0.25);
		return result;
	}
	
	private int peak(double height) {
		// In the first 2 s only the highest peak is learned, so the threshold starts at 0.3 of it,
		// with noise at 0.
		if (count < learnLength) {
			qrsLevel = Math.max(qrsLevel, height);
			return 0;
		}
		long at = rPeak();
		// Within 200 ms of the last beat, a peak counts as neither beat nor noise.
		if (lastBeat >= 0 && at - lastBeat < refractory)
			return 0;
		if (height > threshold())
			return beat(at, height, 0.125);
		noiseLevel += (height - noiseLevel) * 0.125;
		if (height > bestNoise) {
			bestNoise = height;
			bestNoiseAt = at;
		}
		return 0;
	}
	
	private int beat(long at, double height, double weight) {
		qrsLevel += (height - qrsLevel) * weight;
		// The search back must look only at noise after this beat. The first beat gives 0 and
		// stores no interval, so the search back waits for the second.
		bestNoise = 0;
		int interval = 0;
		if (lastBeat >= 0) {
			interval = (int) (at - lastBeat);
			rr[rrCount++ % rr.length] = interval;
		}
		lastBeat = at;
		return interval;
	}
	
	private double threshold() {
		return noiseLevel + 0.3 * (qrsLevel - noiseLevel);
	}
	
	private double meanRR() {
		// The mean of the last 8 intervals, or of fewer before 8 are found. Callers ensure rrCount
		// > 0.
		int k = Math.min(rrCount, rr.length);
		double sum = 0;
		for (int i = 0; i < k; i++)
			sum += rr[i];
		return sum / k;
	}
	
	/** The R peak under the current candidate: the largest band-passed magnitude in the window before it. */
	private long rPeak() {
		long best = highAt;
		// The window reaches back one integration window plus the derivative length, to undo the
		// filters' lag, but never past the oldest band-passed sample still kept.
		for (long i = Math.max(highAt - mwiLength - derivLength, Math.max(0, count - bandPassed.length)); i < highAt; i++) {
			if (Math.abs(bandPassed[(int) (i % bandPassed.length)]) > Math.abs(bandPassed[(int) (best % bandPassed.length)]))
				best = i;
		}
		return best;
	}
}

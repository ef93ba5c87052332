package com.ixteno.ecg.hrvlib;

import java.util.Random;

/**
 * A synthetic ECG at 512 Hz for the tests: P, QRS and T waves (R 1000 units) at R peaks a known RR
 * series apart, the first at 1 s and 1 s after the last, on a wandering baseline with a little noise.
 */
final class SyntheticEcg {
	
	static final int RATE = 512;
	
	/**
	 * @param rr intervals between R peaks, in samples
	 */
	static short[] make(int[] rr, long seed) {
		// One second before the first R peak and one after the last.
		int total = 2 * RATE;
		for (int r : rr)
			total += r;
		double[] x = new double[total];
		Random random = new Random(seed);
		for (int i = 0; i < total; i++)
			x[i] = 150 * Math.sin(2 * Math.PI * 0.3 * i / RATE) + 10 * random.nextGaussian();
		int at = RATE;
		// rr.length + 1 beats, so that rr.length intervals lie between them.
		for (int k = 0; k <= rr.length; k++) {
			// P before and T after each R move closer to it as the rate rises.
			double before = Math.sqrt((k > 0 ? rr[k - 1] : RATE) / (double) RATE);
			double after = Math.sqrt((k < rr.length ? rr[k] : RATE) / (double) RATE);
			wave(x, at - 0.16 * before * RATE, 150, 0.02);
			wave(x, at - 0.025 * RATE, -100, 0.008);
			wave(x, at, 1000, 0.01);
			wave(x, at + 0.025 * RATE, -200, 0.008);
			wave(x, at + 0.28 * after * RATE, 300, 0.04 * after);
			at += k < rr.length ? rr[k] : 0;
		}
		short[] ecg = new short[total];
		for (int i = 0; i < total; i++)
			ecg[i] = (short) Math.round(x[i]);
		return ecg;
	}
	
	/** Adds a Gaussian wave of the given height and width (s) centred at sample centre. */
	private static void wave(double[] x, double centre, double height, double width) {
		double sigma = width * RATE;
		// Cut off at 5 sigma each side and at the ends of x.
		for (int i = (int) Math.max(0, centre - 5 * sigma); i < Math.min(x.length, centre + 5 * sigma); i++)
			x[i] += height * Math.exp(-(i - centre) * (i - centre) / (2 * sigma * sigma));
	}
}

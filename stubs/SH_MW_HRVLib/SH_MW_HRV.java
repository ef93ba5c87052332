/*
 * Working replacement for the MATLAB-compiled HRV core SH_MW_HRVLib.SH_MW_HRV (MATLAB Compiler SDK),
 * which no registry serves and which needs the MATLAB Runtime. getHRVResult(lhs, rhs) reads rhs[0], n
 * rows of (beat time in s, interval in s), and puts into lhs[0] a struct of 1 x 1 fields:
 * meanHR (bpm), SDNN (ms), NNx (successive differences over 50 ms), HRVTi (intervals / fullest
 * 7.8125 ms bin), LFHF and nLF (Lomb-Scargle band powers, LF 0.04-0.15 Hz, HF 0.15-0.4 Hz), sdHR (bpm).
 *
 * With three inputs (rhs[1] ibiTime, the time in s at each interval's end; rhs[2] ibiTimePos) it adds
 * the sleep and alarm fields. That analysis has no published form, so this part is a plain stand-in
 * with these rules:
 * - ibiTimePos holds the 1-based positions of the first interval of each epoch; an epoch runs to the
 *   next position or to the end; an empty ibiTimePos gives one epoch. Epoch rate = 60 / mean interval.
 * - HrvRHR: the lowest epoch rate. SleepState per epoch: 2 (deep) at a rate <= 1.05 x HrvRHR, 1 (light)
 *   <= 1.15 x HrvRHR, else 0 (awake). SleepStateTime: the ibiTime of each epoch's first interval.
 *   SleepStateAnalysis: the seconds spent awake, light and deep.
 * - An alarm epoch has a rate over 1.25 x HrvRHR; consecutive alarm epochs make one alarm. AlarmStart,
 *   AlarmLasts: per alarm, the ibiTime of its first interval and its length in s. nTotalAlarm: the count.
 *   LAlarmStart, LAlarmLasts, nLAlarmPos: the longest alarm's start, length and 1-based index (the first
 *   if tied). AvrAlarm: the mean alarm length. With no alarm these are 0 x 0, but nTotalAlarm is 0.
 */
package SH_MW_HRVLib;

import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWNumericArray;
import com.mathworks.toolbox.javabuilder.MWStructArray;

import java.util.ArrayList;

public class SH_MW_HRV {
	
	private static final String[] FIELDS = {"meanHR", "SDNN", "NNx", "HRVTi", "LFHF", "nLF", "sdHR",
		"HrvRHR", "SleepState", "SleepStateTime", "SleepStateAnalysis", "AlarmStart", "AlarmLasts",
		"nTotalAlarm", "LAlarmStart", "LAlarmLasts", "nLAlarmPos", "AvrAlarm"};
	
	public SH_MW_HRV() throws MWException {
	}
	
	public void getHRVResult(Object[] lhs, Object[] rhs) throws MWException {
		if (rhs.length != 1 && rhs.length != 3)
			throw new MWException("getHRVResult takes 1 or 3 inputs, not " + rhs.length);
		double[][] ibi = ((MWNumericArray) rhs[0]).toDoubleMatrix();
		if (ibi.length == 0 || ibi[0].length != 2)
			throw new MWException("the first input must be n x 2 (beat time, interval)");
		int n = ibi.length;
		double[] time = new double[n];
		double[] interval = new double[n];
		double[] rate = new double[n];
		int nnx = 0;
		for (int i = 0; i < n; i++) {
			time[i] = ibi[i][0];
			interval[i] = ibi[i][1];
			rate[i] = 60 / interval[i];
			if (i > 0 && Math.abs(interval[i] - interval[i - 1]) > 0.05)
				nnx++;
		}
		double lf = power(time, interval, 40, 150);
		double hf = power(time, interval, 150, 400);
		Object[] data = new Object[rhs.length == 1 ? 7 : FIELDS.length];
		data[0] = scalar(60 / mean(interval));
		data[1] = scalar(std(interval) * 1000);
		data[2] = scalar(nnx);
		data[3] = scalar(n / (double) fullestBin(interval));
		data[4] = scalar(lf / hf);
		data[5] = scalar(lf / (lf + hf) * 100);
		data[6] = scalar(std(rate));
		if (rhs.length == 3)
			sleepAndAlarms(interval, ((MWNumericArray) rhs[1]).toDoubleMatrix()[0],
					((MWNumericArray) rhs[2]).toDoubleMatrix()[0], data);
		String[] names = new String[data.length];
		System.arraycopy(FIELDS, 0, names, 0, data.length);
		lhs[0] = new MWStructArray(names, data);
	}
	
	private static void sleepAndAlarms(double[] interval, double[] ibiTime, double[] ibiTimePos, Object[] data) {
		int epochs = Math.max(ibiTimePos.length, 1);
		int[] first = new int[epochs + 1];
		for (int e = 0; e < ibiTimePos.length; e++)
			first[e] = (int) ibiTimePos[e] - 1;
		first[epochs] = interval.length;
		double[] seconds = new double[epochs];
		double[] rate = new double[epochs];
		double rhr = Double.MAX_VALUE;
		for (int e = 0; e < epochs; e++) {
			for (int i = first[e]; i < first[e + 1]; i++)
				seconds[e] += interval[i];
			rate[e] = 60 / (seconds[e] / (first[e + 1] - first[e]));
			rhr = Math.min(rhr, rate[e]);
		}
		double[] state = new double[epochs];
		double[] stateTime = new double[epochs];
		double[] analysis = new double[3];
		ArrayList<double[]> alarms = new ArrayList<double[]>();
		for (int e = 0; e < epochs; e++) {
			state[e] = rate[e] <= 1.05 * rhr ? 2 : rate[e] <= 1.15 * rhr ? 1 : 0;
			stateTime[e] = ibiTime[first[e]];
			analysis[(int) state[e]] += seconds[e];
			if (rate[e] > 1.25 * rhr) {
				if (e > 0 && rate[e - 1] > 1.25 * rhr)
					alarms.get(alarms.size() - 1)[1] += seconds[e];
				else
					alarms.add(new double[] {stateTime[e], seconds[e]});
			}
		}
		int count = alarms.size();
		double[] start = new double[count];
		double[] lasts = new double[count];
		int longest = 0;
		for (int a = 0; a < count; a++) {
			start[a] = alarms.get(a)[0];
			lasts[a] = alarms.get(a)[1];
			if (lasts[a] > lasts[longest])
				longest = a;
		}
		data[7] = scalar(rhr);
		data[8] = row(state);
		data[9] = row(stateTime);
		data[10] = row(analysis);
		data[11] = row(start);
		data[12] = row(lasts);
		data[13] = scalar(count);
		data[14] = count == 0 ? new double[0][] : scalar(start[longest]);
		data[15] = count == 0 ? new double[0][] : scalar(lasts[longest]);
		data[16] = count == 0 ? new double[0][] : scalar(longest + 1);
		data[17] = count == 0 ? new double[0][] : scalar(mean(lasts));
	}
	
	/**
	 * Sum of a Lomb-Scargle periodogram of x over the times t, in 1 mHz steps from fromMilliHz up to
	 * below toMilliHz.
	 */
	private static double power(double[] t, double[] x, int fromMilliHz, int toMilliHz) {
		double mean = mean(x);
		double sum = 0;
		for (int k = fromMilliHz; k < toMilliHz; k++) {
			double w = 2 * Math.PI * (k + 0.5) / 1000;
			double sin2 = 0, cos2 = 0;
			for (int i = 0; i < t.length; i++) {
				sin2 += Math.sin(2 * w * t[i]);
				cos2 += Math.cos(2 * w * t[i]);
			}
			double tau = Math.atan2(sin2, cos2) / (2 * w);
			double yc = 0, ys = 0, cc = 0, ss = 0;
			for (int i = 0; i < t.length; i++) {
				double c = Math.cos(w * (t[i] - tau));
				double s = Math.sin(w * (t[i] - tau));
				yc += (x[i] - mean) * c;
				ys += (x[i] - mean) * s;
				cc += c * c;
				ss += s * s;
			}
			sum += yc * yc / cc + ys * ys / ss;
		}
		return sum;
	}
	
	/** The count of the fullest histogram bin, bin = floor(interval in s x 128). */
	private static int fullestBin(double[] interval) {
		int maxBin = 0;
		for (double x : interval)
			maxBin = Math.max(maxBin, (int) Math.floor(x * 128));
		int[] counts = new int[maxBin + 1];
		int fullest = 0;
		for (double x : interval)
			fullest = Math.max(fullest, ++counts[(int) Math.floor(x * 128)]);
		return fullest;
	}
	
	private static double mean(double[] x) {
		double sum = 0;
		for (double v : x)
			sum += v;
		return sum / x.length;
	}
	
	/** Standard deviation with n - 1 normalisation, as MATLAB's std. */
	private static double std(double[] x) {
		double mean = mean(x);
		double sum = 0;
		for (double v : x)
			sum += (v - mean) * (v - mean);
		return Math.sqrt(sum / (x.length - 1));
	}
	
	private static double[][] scalar(double value) {
		return new double[][] {{value}};
	}
	
	/** A 1 x k row, or 0 x 0 when empty. */
	private static double[][] row(double[] values) {
		return values.length == 0 ? new double[0][] : new double[][] {values};
	}
}

package com.ixteno.ecg.hrvlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class QRSDetectorTest {
	
	/**
	 * After the first 3 s, every beat of a varying, a slow and a fast rhythm is found, at its R peak; in
	 * the steady ones a QRS at 45% height is left to the search back.
	 */
	@Test
	public void findsEveryBeatAndNoOther() {
		Random random = new Random(3);
		int[] varying = new int[80];
		for (int i = 0; i < varying.length; i++)
			varying[i] = 256 + random.nextInt(410); // 0.5 to 1.3 s
		int[] slow = new int[40];
		Arrays.fill(slow, 768); // 40 bpm
		int[] fast = new int[200];
		Arrays.fill(fast, 181); // 170 bpm
		for (int[] rr : new int[][] {varying, slow, fast}) {
			QRSDetector detector = OSEAFactory.createQRSDetector(SyntheticEcg.RATE);
			ArrayList<Integer> found = new ArrayList<Integer>();
			short[] ecg = SyntheticEcg.make(rr, 5);
			// In the steady rhythms, the 41 samples each side of the eleventh R peak (1 s plus 10
			// intervals) are cut to 45%. The reference check skips varying.
			for (int i = -41; rr != varying && i < 41; i++)
				ecg[SyntheticEcg.RATE + 10 * rr[0] + i] *= 0.45;
			for (short sample : ecg) {
				int interval = detector.QRSDet(sample);
				if (interval != 0)
					found.add(interval);
			}
			// The intervals that end in the first 3 s may be missed; the others must all be there.
			int early = 0;
			// Counts the intervals ending before 3 s; R peaks begin at 1 s.
			for (int at = SyntheticEcg.RATE + rr[0]; at < 3 * SyntheticEcg.RATE; at += rr[++early]);
			assertTrue(found.size() <= rr.length && found.size() >= rr.length - early);
			// Compared from the end, since early misses drop intervals only at the start. Each may
			// be off by 2 samples.
			for (int i = 1; i <= found.size(); i++)
				assertEquals(rr[rr.length - i], found.get(found.size() - i), 2);
		}
	}
}

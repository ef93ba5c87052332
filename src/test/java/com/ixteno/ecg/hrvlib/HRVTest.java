/*
 * Drives HRV.doHrvAnalysis with a raw two-channel record, bare samples, samples in pieces,
 * interval columns, and epochs with times and positions, in modes 1 and 2. A seeded synthetic ECG,
 * built once in a static block, has a known mean rate that the detected figures must match within
 * 0.5 bpm. Hand-worked intervals check each figure exactly, and series modulated only in LF or
 * only in HF check the band balance. A failed analysis must come back as a map holding only
 * AnalysisStatus -1. The last test runs the example program in a separate JVM.
 */
package com.ixteno.ecg.hrvlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import org.junit.Test;

/** Each job through HRV as a caller uses it; a new HRV for each call, as its detector keeps its history. */
public class HRVTest {
	
	private static final Map<String, Object> NO_USER = Collections.emptyMap();
	/**
	 * assertEquals compares whole maps, so a failure must return exactly this one entry.
	 */
	private static final Map<String, Object> STATUS_FAILED = Collections.singletonMap("AnalysisStatus", -1);
	
	/** 120 beats 0.5 to 1.3 s apart, and the true mean rate over them. */
	private static final int[] RR = new int[120];
	private static final double TRUE_MEAN_HR;
	private static final short[] ECG;
	static {
		// Fixed seeds keep RR and ECG the same on every run.
		Random random = new Random(11);
		int sum = 0;
		for (int i = 0; i < RR.length; i++)
			sum += RR[i] = 256 + random.nextInt(410);
		// Rate is 60 x samples per second x beats / total samples; for example, 120 intervals of
		// 512 samples give 60 bpm.
		TRUE_MEAN_HR = 60.0 * SyntheticEcg.RATE * RR.length / sum;
		ECG = SyntheticEcg.make(RR, 13);
	}
	
	/** A raw record of two channels, the ECG in the second. */
	private static byte[] record(short[] ecg) {
		// A 256-byte header, then 4 bytes per sample.
		int length = 256 + ecg.length * 4;
		byte[] record = new byte[length];
		record[0] = 0x01;
		for (int i = 0; i < 4; i++)
			record[2 + i] = (byte) (length >> (8 * i));
		record[8] = 2;
		for (int i = 0; i < ecg.length; i++) {
			// Each sample goes low byte first into bytes 2 and 3 of its 4-byte frame; bytes 0 and
			// 1 stay zero.
			record[256 + 4 * i + 2] = (byte) ecg[i];
			record[256 + 4 * i + 3] = (byte) (ecg[i] >> 8);
		}
		return record;
	}
	
	/** n intervals (s) around mean, modulated at 0.1 Hz (LF) and 0.25 Hz (HF) over beat time. */
	private static double[][] series(int n, double mean, double lf, double hf) {
		double[][] ibi = new double[n][1];
		double time = 0;
		for (int k = 0; k < n; k++) {
			ibi[k][0] = mean + lf * Math.sin(2 * Math.PI * 0.1 * time) + hf * Math.sin(2 * Math.PI * 0.25 * time);
			// Time advances by the interval just made, so the modulation follows beat time, not
			// beat index.
			time += ibi[k][0];
		}
		return ibi;
	}
	
	private static Map<String, Object> user(Object age, String gender) {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("age", age);
		user.put("gender", gender);
		return user;
	}
	
	@Test
	public void rawRecordGivesFiguresUnlessLeadOffOrMalformed() throws Exception {
		byte[] record = record(ECG);
		assertEquals(TRUE_MEAN_HR, (Double) new HRV().doHrvAnalysis(record, NO_USER, 1).get("meanHR"), 0.5);
		// Byte 13 is reset before the next case, so only the changed first byte fails that one.
		record[13] = 1;
		assertEquals(STATUS_FAILED, new HRV().doHrvAnalysis(record, NO_USER, 1));
		record[13] = 0;
		record[0] = 0x02;
		assertEquals(STATUS_FAILED, new HRV().doHrvAnalysis(record, NO_USER, 1));
		// Ten bytes cannot hold the 256-byte header.
		assertEquals(STATUS_FAILED, new HRV().doHrvAnalysis(new byte[10], NO_USER, 1));
	}
	
	@Test
	public void samplesGiveTheTrueMeanRate() throws Exception {
		assertEquals(TRUE_MEAN_HR, (Double) new HRV().doHrvAnalysis(ECG, NO_USER, 1).get("meanHR"), 0.5);
	}
	
	@Test
	public void recordsInPiecesGiveTheSameFiguresAsTheWhole() throws Exception {
		short[][] pieces = new short[3][];
		// The cuts fall at arbitrary sample numbers, yet the three pieces must match the whole to
		// 0.01.
		int[] cuts = {0, 20000, 41234, ECG.length};
		for (int i = 0; i < 3; i++)
			pieces[i] = Arrays.copyOfRange(ECG, cuts[i], cuts[i + 1]);
		Map<String, Object> whole = new HRV().doHrvAnalysis(ECG, NO_USER, 1);
		Map<String, Object> joined = new HRV().doHrvAnalysis(pieces, NO_USER, 1);
		assertEquals((Double) whole.get("meanHR"), (Double) joined.get("meanHR"), 0.01);
		assertEquals((Double) whole.get("SDNN"), (Double) joined.get("SDNN"), 0.01);
		assertEquals((Double) whole.get("LFHF"), (Double) joined.get("LFHF"), 0.01);
	}
	
	@Test
	public void intervalsGiveFigures() throws Exception {
		// Worked by hand: mean 0.8644 s; 0.80 and 0.802 share the fullest 7.8125 ms bin; three of the
		// four successive differences exceed 50 ms.
		double[] intervals = {0.80, 0.90, 0.87, 0.95, 0.802};
		double[][] column = new double[5][];
		double[][] timed = new double[5][];
		for (int i = 0; i < 5; i++) {
			column[i] = new double[] {intervals[i]};
			// Rows of (index, interval) must give the same figures as the bare column.
			timed[i] = new double[] {i, intervals[i]};
		}
		for (double[][] ibi : new double[][][] {column, timed}) {
			Map<String, Object> figures = new HRV().doHrvAnalysis(ibi, NO_USER, 1);
			assertEquals(60 / 0.8644, (Double) figures.get("meanHR"), 1e-9);
			assertEquals(64.550755224087, (Double) figures.get("SDNN"), 1e-9);
			assertEquals(3, (Double) figures.get("NNx"), 1e-9);
			// Five intervals over the two in the fullest bin give 2.5.
			assertEquals(2.5, (Double) figures.get("HRVTi"), 1e-9);
			assertEquals(5.166479243352426, (Double) figures.get("sdHR"), 1e-9);
		}
		Map<String, Object> lf = new HRV().doHrvAnalysis(series(300, 0.9, 0.05, 0), NO_USER, 1);
		assertTrue((Double) lf.get("LFHF") > 1 && (Double) lf.get("nLF") > 50);
		Map<String, Object> hf = new HRV().doHrvAnalysis(series(300, 0.9, 0, 0.05), NO_USER, 1);
		assertTrue((Double) hf.get("LFHF") < 1 && (Double) hf.get("nLF") < 50);
		// A single interval must fail.
		assertEquals(STATUS_FAILED, new HRV().doHrvAnalysis(new double[][] {{0.8}}, NO_USER, 1));
	}
	
	@Test
	public void scoresForAgeAndGender() throws Exception {
		// meanHR 63.6 (score 0.9), SDNN 48.2 (0.8), NNx 99 (0.9), HRVTi 11.4 (0.7), LFHF 1.84 (1.0),
		// nLF 64.8 (0.8), sdHR 3.27 (0.8) in norm.json.
		double[][] ibi = series(320, 0.945, 0.055, 0.04);
		// Age is an Integer here and a String for the female case; both must be accepted.
		Map<String, Object> male = new HRV().doHrvAnalysis(ibi, user(30, "male"), 2);
		assertEquals("good", male.get("AvgHRRating"));
		double[] expected = {0, 30, 15, 50, 50, 80, 82, 82, 94, 83.2};
		String[] keys = {"Fatigue", "PSI", "MSI", "Tolerance", "Metabolism", "SDHR", "Balance",
			"PhysicalVitality", "MentalVitality", "Vitality"};
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], expected[i], (Double) male.get(keys[i]), 1e-9);
		// Mode 2 gives 12 entries: the ten scores checked, AvgHRRating and one more.
		assertEquals(12, male.size());
		Map<String, Object> female = new HRV().doHrvAnalysis(ibi, user("30", "female"), 2);
		assertEquals("excellent", female.get("AvgHRRating"));
		assertEquals(92.2, (Double) female.get("Vitality"), 1e-9);
	}
	
	/** Six epochs of 20 intervals; the second and the fourth and fifth run over 1.25 x the lowest rate. */
	private static final double[][] EPOCHS = new double[120][1];
	/**
	 * 1-based positions of each epoch's first interval.
	 */
	private static final double[] EPOCH_POS = {1, 21, 41, 61, 81, 101};
	static {
		double[] epoch = {1.0, 0.75, 0.92, 0.7, 0.7, 1.0};
		for (int i = 0; i < 120; i++)
			EPOCHS[i][0] = epoch[i / 20];
	}
	
	@Test
	public void sleepAndAlarmAnalysis() throws Exception {
		Map<String, Object> result = new HRV().doHrvAnalysis(EPOCHS, new double[120], EPOCH_POS, NO_USER, 1);
		// Rate is 60 / mean interval, so the 1.0 s epochs give the lowest rate, 60.
		assertArrayEquals(new double[] {60}, (double[]) result.get("HrvRHR"), 1e-9);
		// Epoch rates are 60, 80, 65.2, 85.7, 85.7 and 60; 63 and 69 bpm mark the deep and light
		// limits.
		assertArrayEquals(new double[] {2, 0, 1, 0, 0, 2}, (double[]) result.get("SleepState"), 0);
		// Epoch 2's first interval ends at 20 x 1.0 + 0.75 = 20.75 s.
		assertArrayEquals(new double[] {1, 20.75, 35.92, 54.1, 68.1, 82.4}, (double[]) result.get("SleepStateTime"), 1e-9);
		// Awake is 15 + 14 + 14 = 43 s, light 20 x 0.92 = 18.4 s, and deep 20 + 20 = 40 s.
		assertArrayEquals(new double[] {43, 18.4, 40}, (double[]) result.get("SleepStateAnalysis"), 1e-9);
		assertArrayEquals(new double[] {20.75, 54.1}, (double[]) result.get("AlarmStart"), 1e-9);
		// Rates over 75 bpm are alarms; epochs 4 and 5 follow each other and join into one alarm
		// of 14 + 14 s.
		assertArrayEquals(new double[] {15, 28}, (double[]) result.get("AlarmLasts"), 1e-9);
		assertArrayEquals(new double[] {2}, (double[]) result.get("nTotalAlarm"), 0);
		assertArrayEquals(new double[] {2}, (double[]) result.get("nLAlarmPos"), 0);
		assertArrayEquals(new double[] {21.5}, (double[]) result.get("AvrAlarm"), 1e-9);
		// 20 x (1 + 0.75 + 0.92 + 0.7 + 0.7 + 1) = 101.4 s over 120 intervals.
		assertEquals(60 / (101.4 / 120), ((double[]) result.get("meanHR"))[0], 1e-9);
	}
	
	@Test
	public void sleepAndAlarmScores() throws Exception {
		// meanHR 71 gives RHRScore 60 + (81 - 71) * 19 / 15 = 72 for a man of 30; SDNN 132.7 scores 1.0.
		Map<String, Object> result = new HRV().doHrvAnalysis(EPOCHS, new double[120], EPOCH_POS, user(30, "male"), 2);
		assertEquals(72.0, result.get("RHRScore"));
		assertEquals(100, (Double) result.get("Tolerance"), 1e-9);
		assertEquals(78.4, (Double) result.get("Vitality"), 1e-9);
		assertEquals(60, (Double) result.get("HrvRHR"), 1e-9);
		// The second alarm is the longest one.
		assertEquals(54.1, (Double) result.get("LAlarmStart"), 1e-9);
		assertEquals(28, (Double) result.get("LAlarmLasts"), 1e-9);
		assertArrayEquals(new double[] {2, 0, 1, 0, 0, 2}, (double[]) result.get("SleepState"), 0);
	}
	
	/** The README's example command, run from example/ on record.bin. */
	@Test
	public void examplePrintsScores() throws Exception {
		// A child JVM with the same class path launches the source file from ../example, where the
		// HRV class finds ../NormalizeParam/norm.json.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "HrvExample.java", "record.bin", "2", "35", "female")
				.directory(new File("../example")).redirectErrorStream(true).start();
		// The \A delimiter reads the whole merged output as one token.
		String output = new Scanner(run.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// The output is the failure message, so a crash shows its stack trace.
		assertEquals(output, 0, run.waitFor());
		assertTrue(output, output.contains("AvgHRRating = ") && output.contains("Vitality = "));
	}
}

/*
 * Turns ECG recordings, or ready-made beat intervals, into heart-rate-variability values and, on
 * request, into scaled scores. Raw input is either decoded from a binary record or taken as 16-bit
 * samples. It is fed sample by sample to a QRS detector to build (start, interval) rows in
 * seconds. Those rows go as a MATLAB numeric array to the HRV routine behind hrv_processor, whose
 * struct output is copied back into a Java map. With mode 1 the public doHrvAnalysis overloads
 * return those values. Otherwise they are scored against a JSON normalization table held in shared
 * static state and against age and gender heart-rate bands, and too few intervals are reported as
 * AnalysisStatus -1.
 */
package com.ixteno.ecg.hrvlib;

import SH_MW_HRVLib.SH_MW_HRV;

import com.mathworks.toolbox.javabuilder.MWArray;
import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWNumericArray;
import com.mathworks.toolbox.javabuilder.MWStructArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HRV {
	
	/**
	 * Passed to the QRS detector and used to turn detector sample counts into milliseconds:
	 * 1000/512 gives 1.953125 ms per sample.
	 */
	private final int _SAMPLE_RATE = 512;
	private final double MS_PER_SAMPLE = 1000.0 / _SAMPLE_RATE;
	private final int _VERSION_NUMBER = 1;
	
	/**
	 * Parsed once in the static initializer and shared by every instance. It stays null if the
	 * file cannot be read or parsed, and every later scoring lookup then dereferences null.
	 */
	private static JSONObject normTable = null;
	
	/**
	 * Resolved against the process working directory, which is why the load failure path logs that
	 * directory.
	 */
	private static final String normTablePath = "../NormalizeParam/norm.json";
	
	/**
	 * Created per instance by the constructor. Every core-result method calls its getHRVResult
	 * with one output slot and a list of MATLAB arrays.
	 */
	private SH_MW_HRV hrv_processor;
	
	/**
	 * One detector per instance, fed every sample of every signal this instance analyses, in call
	 * order. getIBI treats a nonzero return from QRSDet as an interval measured in samples.
	 */
	private final QRSDetector qrsdetector;
	
	private static Logger logger = Logger.getLogger("HRV");
	
	static {
		// Line breaks are dropped on concatenation. This matters only inside JSON strings, since
		// elsewhere they are plain whitespace.
		String normTableString = "";
		try (BufferedReader br = new BufferedReader(new FileReader(normTablePath))) {
			while (true) {
				String line = br.readLine();
				if (line == null)
					break;
				else
					normTableString += line;
			}
			// Only a complete read followed by a successful parse assigns normTable.
			normTable = new JSONObject(normTableString);
		} catch (IOException ex) {
			// new File("") resolves to the working directory, which is printed and logged so the
			// relative path can be checked.
			File directory = new File("");
			System.out.println(directory.getAbsolutePath());
			logger.error("Failed to open norm param file: " + normTablePath + "\r\n"
					+ "Current Absolute Path:" + directory.getAbsolutePath() + "\r\n"
					+ ex.getCause() + "\r\n" + ex.getMessage() + "\r\n" + ex.getStackTrace());
		} catch (JSONException ex) {
			logger.error(ex.getMessage());
		}
	}
	
	/**
	 * An MWException while creating the HRV component is logged and rethrown, so no half-built
	 * instance escapes. The QRS detector is built only after that succeeds.
	 */
	public HRV() throws Exception {
		
		try {
			hrv_processor = new SH_MW_HRV();
		} catch (MWException ex) {
			logger.error("Failed to initialize hrv_processor" + "\r\n" + ex.getCause() + "\r\n" + ex.getMessage() + "\r\n");
			throw ex;
		}
		qrsdetector = OSEAFactory.createQRSDetector(_SAMPLE_RATE);
		
	}
	
	/**
	 * @param rawECG
	 * @return double[total_ibi]{double[]{ibi_start_time, curr_ibi}....}
	 */
	private double[][] getIBI(short[] rawECG) {
		// A null signal yields null, which GetHRVCoreResult rejects. An empty signal yields a 0x2
		// array.
		if (rawECG == null)
			return null;
		// Running time in whole milliseconds since the first detected interval; it supplies each
		// row's start time.
		int total_ibi = 0;
		ArrayList<double[]> ibi_result = new ArrayList<double[]>();
		for (int i = 0; i < rawECG.length; i++) {
			int curr_ibi = qrsdetector.QRSDet(rawECG[i]);
			if (curr_ibi != 0) {
				double[] result = new double[2];
				// The compound assignment truncates back to int. For example, a 400-sample
				// interval gives 781.25 and is stored as 781 ms, so start times accumulate whole
				// milliseconds.
				curr_ibi *= MS_PER_SAMPLE;
				// Row is (start time, interval) in seconds. The start is the sum of all earlier
				// intervals, so the first row starts at 0.
				result[0] = total_ibi / 1000.0;
				result[1] = curr_ibi / 1000.0;
				ibi_result.add(result);
				total_ibi += curr_ibi;
			}
		}
		double[][] ret = new double[ibi_result.size()][2];
		for (int i = 0; i < ibi_result.size(); i++) {
			ret[i] = ibi_result.get(i);
		}
		return ret;
	}
	
	/**
	 * Decodes one lead of a binary record: a 256-byte header followed by interleaved little-endian
	 * 16-bit samples, one per channel per time step.
	 */
	private short[] getECGDatum(byte[] rawRecord) {
		// A record needs the full 256-byte header and a first byte of 0x01. Otherwise the result
		// is null, which getIBI hands on as no result.
		if (rawRecord == null || rawRecord.length < 256 || rawRecord[0] != 0x01)
			return null;
		// The channel count comes from header byte 8 as a signed byte, so values above 127 read as
		// negative and are rejected along with zero.
		int channel_num = rawRecord[8];
		if (channel_num <= 0)
			return null;
		// Bytes 2 to 5 hold the record length, little-endian; for example, bytes 00 05 00 00 give
		// 1280. If byte 5 has its high bit set, the sum turns negative and fails the next check.
		int total_length = 0;
		for (int i = 0; i < 4; i++) {
			total_length += ((rawRecord[2 + i] & 0x000000FF) << (8 * i));
		}
		if (total_length < 256 || total_length > rawRecord.length)
			return null;
		// Samples per channel; for example, length 1280 with 2 channels gives (1280-256)/2/2 =
		// 256. Integer division drops any incomplete trailing sample.
		int total_samp = (total_length - 256) / 2 / channel_num;
		/**
		 * @note 数据的正负以补码的形式存储在byte数组里
		 */
		short[][] leadData = new short[channel_num][total_samp];
		for (int i = 0; i < total_samp; i++) {
			for (int j = 0; j < channel_num; j++) {
				leadData[j][i] = 0;
				// Sample i of channel j starts at byte 256 + 2*(i*channel_num + j); for example,
				// i=3, j=1 with 2 channels reads bytes 270 and 271. The += into a short narrows
				// back to 16 bits, so the high byte's top bit becomes the sign.
				leadData[j][i] += (rawRecord[256 + i * 2 * channel_num + j * 2] & 0x000000FF);
				leadData[j][i] += ((rawRecord[256 + i * 2 * channel_num + j * 2 + 1] & 0x000000FF) << 8);
			}
		}
		// With two or more channels the second channel is analysed, and the other channels are
		// decoded and discarded.
		if (channel_num > 1)
			return leadData[1];
		else
			return leadData[0];
	}
	
	/**
	 * Header byte 13 as a signed value. doHrvAnalysis treats only a positive value as lead-off, so
	 * byte values 128 to 255 read as negative and pass.
	 */
	private int getLOFFFlag(byte[] rawRecord) {
		return rawRecord[13];
	}
	
	/**
	 * 
	 * @param rawEcgBinary
	 * @param userInfo Formation: age:{string/integer} gender:"male/female"
	 * @param mode full mode default 1
	 * @return
	 * @throws Exception 
	 */
	public Map<String, Object> doHrvAnalysis(byte[] rawEcgBinary, Map<String, Object> userInfo, int mode) throws Exception {
		// An MWException from the core call is not caught here and reaches the caller. Only the
		// NullPointerException that signals too few intervals becomes status -1. Any mode other
		// than 1 returns the brief scores alone, without the core values.
		Map<String, Object> ret = new HashMap<String, Object>();
		short[] ecgDatum = getECGDatum(rawEcgBinary);
		double[][] ibi = getIBI(ecgDatum);
		// The lead-off flag is read only after decoding and detection have run, and only from a
		// decoded record. A null decode gives a null IBI result, which GetHRVCoreResult reports as
		// AnalysisStatus -1.
		int leadoff_flag = ecgDatum == null ? 0 : getLOFFFlag(rawEcgBinary);
		if (leadoff_flag > 0) {
			ret.put("AnalysisStatus", -1);
			return ret;
		}
		Map<String, Double> result;
		try {
			result = GetHRVCoreResult(ibi);//获取HRV分析的中间值
		} catch (NullPointerException e) {
			logger.debug("GetHRVCoreResult failed", e);
			ret.put("AnalysisStatus", -1);
			return ret;
		}
		ret.putAll(result);
		if (mode == 1)
			return ret;
		else
			return GenerateBriefAnalysis(ret, userInfo);
	}
	
	/**
	 * 
	 * @param rawEcgBinary
	 * @param userInfo Formation: age:{string/integer} gender:"male/female"
	 * @param mode full mode default 1
	 * @return
	 * @throws Exception 
	 */
	public Map<String, Object> doHrvAnalysis(short[] rawEcgBinary, Map<String, Object> userInfo, int mode) throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		// Same flow as the byte-record overload, but with no decoding and no lead-off check. A
		// null signal becomes status -1 through getIBI's null result.
		double[][] ibi = getIBI(rawEcgBinary);
		Map<String, Double> result;
		try {
			result = GetHRVCoreResult(ibi);//获取HRV分析的中间值
		} catch (NullPointerException e) {
			logger.debug("GetHRVCoreResult failed", e);
			ret.put("AnalysisStatus", -1);
			return ret;
		}
		ret.putAll(result);
		if (mode == 1)
			return ret;
		else
			return GenerateBriefAnalysis(ret, userInfo);
	}
	
	/**
	 * 
	 * @param rawEcgBinary
	 * @param userInfo Formation: age:{string/integer} gender:"male/female"
	 * @param mode full mode default 1
	 * @return
	 * @throws Exception 
	 */
	public Map<String, Object> doHrvAnalysis(short[][] rawEcgBinary, Map<String, Object> userInfo, int mode) throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		// A null outer array throws here, outside any catch. Null records inside it are skipped,
		// and all records pass through the same detector one after another.
		int numRecords = rawEcgBinary.length;
		ArrayList<double[]> tmpArr = new ArrayList<>();
		for (int i = 0; i < numRecords; i++) {
			double[][] ibi = getIBI(rawEcgBinary[i]);
			try{
				if(ibi != null)
				{
					// Every row (start, interval) of each record is taken, in order.
					for (double[] row : ibi)
						tmpArr.add(row);
				}
			}
			catch(Exception e){
				logger.error("shit happens");
			}
		}
		
		// The result is laid out n x 2 (start, interval), as getIBI gives it.
		// MakeHRVCoreParam passes a two-column array through unchanged.
		double[][] allIBI = new double[tmpArr.size()][2];
		int offset = 0;
		double timeCnt = 0;
		for (Iterator<double[]> iterator = tmpArr.iterator(); iterator.hasNext();) {
			double[] tmp = iterator.next();
			// Start times run on across records as the sum of all earlier intervals.
			allIBI[offset][0] = timeCnt;
			// tmp[0] is ignored because getIBI restarts its times at 0 for each record. For
			// example, intervals 0.8 and 0.9 from two records get starts 0 and 0.8.
			allIBI[offset++][1] = tmp[1];
			timeCnt += tmp[1];
		}
		Map<String, Double> result;
		try {
			result = GetHRVCoreResult(allIBI);//获取HRV分析的中间值
		} catch (NullPointerException e) {
			logger.debug("GetHRVCoreResult failed", e);
			ret.put("AnalysisStatus", -1);
			return ret;
		}
		ret.putAll(result);
		if (mode == 1)
			return ret;
		else
			return GenerateBriefAnalysis(ret, userInfo);
	}
	
	public Map<String, Object> doHrvAnalysis(double[][] ibi, Map<String, Object> userInfo, int mode) throws Exception {
		// Accepts either n x 2 rows (start, interval), passed through unchanged, or n x 1
		// intervals from which MakeHRVCoreParam builds a time column. At least two rows are
		// needed.
		Map<String, Object> ret = new HashMap<String, Object>();
		Map<String, Double> result;
		try {
			result = GetHRVCoreResult(ibi);//获取HRV分析的中间值
		} catch (NullPointerException e) {
			logger.debug("GetHRVCoreResult failed", e);
			ret.put("AnalysisStatus", -1);
			return ret;
		}
		ret.putAll(result);
		if (mode == 1)
			return ret;
		else
			return GenerateBriefAnalysis(ret, userInfo);
	}
	
	public Map<String, Object> doHrvAnalysis(double[][] ibi, double[] ibiTime, double[] ibiTimePos, Map<String, Object> userInfo, int mode) throws Exception {
		// ibiTime may be overwritten with cumulative times when ibi has one column, and ibiTimePos
		// goes to the core as 32-bit integers. Each result field is a row of values, and any mode
		// other than 1 scores them with GenerateBitnessAnalysis.
		Map<String, Object> ret = new HashMap<String, Object>();
		Map<String, double[]> result;
		try {
			result = GetBitnessCoreResult(ibi, ibiTime, ibiTimePos);//获取HRV分析的中间值
		} catch (NullPointerException e) {
			logger.debug("GetHRVCoreResult failed", e);
			ret.put("AnalysisStatus", -1);
			return ret;
		}
		ret.putAll(result);
		if (mode == 1)
			return ret;
		else
			return GenerateBitnessAnalysis(ret, userInfo);
	}
	
	
	private Map<String, Object> GenerateBriefAnalysis(Map<String, Object> all_results, Map<String, Object> user_info) {
		// Expects the scalar keys meanHR, LFHF, SDNN, NNx, nLF, sdHR and HRVTi to be present; a
		// missing key throws NullPointerException on unboxing, outside the caller's catch. Each
		// score is multiplied by 100, so a -1 sentinel appears as -100.
		Map<String, Object> ret = new HashMap<String, Object>();
		double AvgHR = (Double) all_results.get("meanHR");
		// meanHR is truncated to int for the rating, so any value below 1 makes GetHRRating throw.
		String AvgHRRating = GetHRRating((int) AvgHR, user_info);
		double Fatigue = GetFatigue(all_results, user_info);
		double PSI = GetPSI(all_results, user_info);
		double MSI = GetMSI(all_results, user_info);
		double Tolerance = GetTolerance(all_results, user_info);
		double Metabolism = GetMetabolism(all_results, user_info);
		double SDHR = GetSDHR(all_results, user_info);
		double Balance = GetBalance(all_results, user_info);
		double PhysicalVitality = GetPhysicalVitality(all_results, user_info);
		double MentalVitality = GetMentalVitality(all_results, user_info);
		double Vitality = GetVitality(PhysicalVitality, MentalVitality, AvgHRRating, user_info);
		ret.put("AvgHR", AvgHR);
		ret.put("AvgHRRating", AvgHRRating);
		ret.put("Fatigue", Fatigue*100);
		ret.put("PSI", PSI*100);
		ret.put("MSI", MSI*100);
		ret.put("Tolerance", Tolerance*100);
		ret.put("Metabolism", Metabolism*100);
		ret.put("SDHR", SDHR*100);
		ret.put("Balance", Balance*100);
		
		ret.put("PhysicalVitality", PhysicalVitality*100);
		ret.put("MentalVitality", MentalVitality*100);
		ret.put("Vitality", Vitality*100);
		return ret;
	}
	
	private Map<String, Object> GenerateBitnessAnalysis(Map<String, Object> all_results, Map<String, Object> user_info) {
		Map<String, Object> ret = new HashMap<String, Object>();
		
		// Every field is a double[] row from convertBitnessResult, and scalar values are taken
		// from element 0.
		double[] AvgHR = (double[]) all_results.get("meanHR");
		String AvgHRRating = GetHRRating((int)AvgHR[0], user_info);
		double RHRScore = GetBitnessHRRating((int)AvgHR[0], user_info);
		double Tolerance = GetBitnessTolerance(all_results, user_info);
		double PhysicalVitality = GetBitnessPhysicalVitality(all_results, user_info);
		double MentalVitality = GetBitnessMentalVitality(all_results, user_info);
		double Vitality = GetVitality(PhysicalVitality, MentalVitality, AvgHRRating, user_info);
		
		// HrvRHR and nTotalAlarm are read at index 0 with no length check, so the core must return
		// at least one value for each. The four alarm scalars below fall back to 0 when their rows
		// are empty.
		double[] temp = (double[]) all_results.get("HrvRHR");
		double HrvRHR = temp[0];
		temp = (double[]) all_results.get("nTotalAlarm");
		double nTotalAlarm = temp[0];
		temp = (double[]) all_results.get("LAlarmStart");
		double LAlarmStart;
		if(temp.length == 0)
			LAlarmStart = 0;
		else
			LAlarmStart = temp[0];
		temp = (double[]) all_results.get("LAlarmLasts");
		double LAlarmLasts;
		if(temp.length == 0)
			LAlarmLasts = 0;
		else
			LAlarmLasts = temp[0];
		temp = (double[]) all_results.get("AvrAlarm");
		double AvrAlarm;
		if(temp.length == 0)
			AvrAlarm = 0;
		else
			AvrAlarm = temp[0];
		temp = (double[]) all_results.get("nLAlarmPos");
		double nLAlarmPos;
		if(temp.length == 0)
			nLAlarmPos = 0;
		else
			nLAlarmPos = temp[0];
		// The sleep and alarm rows are put into the result as the same array objects.
		double[] SleepState = (double[]) all_results.get("SleepState");
		double[] SleepStateTime = (double[]) all_results.get("SleepStateTime");
		double[] SleepStateAnalysis = (double[]) all_results.get("SleepStateAnalysis");
		double[] AlarmStart = (double[]) all_results.get("AlarmStart");
		double[] AlarmLasts = (double[]) all_results.get("AlarmLasts");
		ret.put("Tolerance", Tolerance*100);
		ret.put("Vitality", Vitality*100);
		ret.put("HrvRHR", HrvRHR);
		ret.put("nTotalAlarm", nTotalAlarm);
		ret.put("LAlarmStart", LAlarmStart);
		ret.put("LAlarmLasts", LAlarmLasts);
		ret.put("AlarmStart", AlarmStart);
		ret.put("AlarmLasts", AlarmLasts);
		ret.put("nLAlarmPos", nLAlarmPos);
		ret.put("AvrAlarm", AvrAlarm);
		
		ret.put("SleepState", SleepState);
		ret.put("SleepStateTime", SleepStateTime);
		ret.put("SleepStateAnalysis", SleepStateAnalysis);
		ret.put("RHRScore", RHRScore);
		return ret;
	}
	
	/**
	 * The JSON value under key must be an array of two arrays, thresholds then scores, with at
	 * least as many scores as thresholds. They are returned as rows 0 and 1. The table is rebuilt
	 * from the shared JSONObject on every call, and a JSON error gives null, which GetHRVScore
	 * then dereferences.
	 */
	private double[][] GetNormTableForHRV(String key) {
		try {
			JSONArray ja = normTable.getJSONArray(key);
			JSONArray time = ja.getJSONArray(0);
			JSONArray score = ja.getJSONArray(1);
			int length = time.length();
			double[][] result = new double[2][length];
			for (int i = 0; i < length; i++) {
				result[0][i] = time.getDouble(i);
				result[1][i] = score.getDouble(i);
			}
			return result;
		} catch (JSONException ex) {
			logger.error("Failed to jsonize the NormTable: " + "\r\n" + ex.getCause() + "\r\n" + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Step lookup that returns the score paired with the first threshold strictly above input,
	 * clamped to the first and last scores. For example, thresholds [10,20,30] with scores
	 * [0.2,0.5,0.9] give 0.5 for 15, 0.9 for 20, 0.2 for 5 and 0.9 for 35. Thresholds must ascend,
	 * and an empty table throws ArrayIndexOutOfBoundsException.
	 */
	private double GetHRVScore(double input, String key) {
		double[][] table = GetNormTableForHRV(key);
		int tableLength = table[0].length;
		if (input <= table[0][0])
			return table[1][0];
		else if (input >= table[0][tableLength - 1])
			return table[1][tableLength - 1];
		else {
			for (int i = 0; i < tableLength; i++) {
				if (input < table[0][i])
					return table[1][i];
			}
		}
		// Reached by a NaN input, which fails every comparison above. Callers treat a negative
		// score as unusable.
		return -1;
	}
	
	/**
	 * Builds the single MATLAB argument. Only ibi[0] decides the layout, so all rows must have the
	 * same width.
	 */
	private Object[] MakeHRVCoreParam(double[][] ibi) {
		Object[] in = new Object[1];
		double time_cnt = 0.0;
		double[][] dIbi = new double[ibi.length][2];
		// For n x 1 intervals the time column is the running total including the current interval,
		// that is, each beat's end time. For example, 0.8 and 0.9 give rows (0.8, 0.8) and (1.7,
		// 0.9).
		if (ibi[0].length == 1) {
			for (int i = 0; i < ibi.length; i++) {
				time_cnt += ibi[i][0];
				dIbi[i][0] = time_cnt;
				dIbi[i][1] = ibi[i][0];
			}
			in[0] = new MWNumericArray(dIbi);
		} else
			in[0] = new MWNumericArray(ibi);
		return in;
	}

	/**
	 * Builds three MATLAB arguments: the intervals, ibiTime as doubles and ibiTimePos as 32-bit
	 * integers.
	 */
	private Object[] MakeHRVCoreParam(double[][] ibi, double[] ibiTime, double[] ibiTimePos) {
		Object[] in = new Object[3];
		double time_cnt = 0.0;
		double[][] dIbi = new double[ibi.length][2];
		if (ibi[0].length == 1) {
			for (int i = 0; i < ibi.length; i++) {
				// Here the time column holds each interval's start, so 0.8 and 0.9 give (0, 0.8)
				// and (0.8, 0.9), while ibiTime receives the end times 0.8 and 1.7. The caller's
				// ibiTime array is overwritten and must hold at least ibi.length values.
				dIbi[i][0] = time_cnt;
				dIbi[i][1] = ibi[i][0];
				time_cnt += ibi[i][0];
				ibiTime[i] = time_cnt;
			}
			in[0] = new MWNumericArray(dIbi, MWClassID.DOUBLE);
		} else {
			in[0] = new MWNumericArray(ibi);
		}
		in[1] = new MWNumericArray(ibiTime, MWClassID.DOUBLE);
		in[2] = new MWNumericArray(ibiTimePos, MWClassID.INT32);
		return in;
	}

	private Map<String, double[]> convertBitnessResult(Object[] out) {
		// The NullPointerException thrown for a null out is what doHrvAnalysis turns into status
		// -1.
		if(out == null)
			throw new NullPointerException("input param is null");
		Map<String, double[]> ret = new HashMap<String, double[]>();
		// Field names and field data are paired by index, and each field is cast to a 2-D double
		// array. Its first row is kept, or an empty array if it has no rows.
		MWStructArray result = (MWStructArray) out[0];
		String[] keys =  result.fieldNames();
		Object[] data = (Object[]) result.getData();
		for (int i = 0; i < data.length; i++) {
			double[][] tmp = (double[][]) data[i];
			if(tmp.length > 0){
				ret.put(keys[i], tmp[0]);
			}
			else{
				double[] emptyResult = new double[]{};
				ret.put(keys[i], emptyResult);
			}
		}
		return ret;
	}
	
	private Map<String, Double> convertHRVResult(Object[] out) {
		if(out == null)
			throw new NullPointerException("input param is null");
		Map<String, Double> ret = new HashMap<String, Double>();
		MWStructArray result = (MWStructArray) out[0];
		String[] keys =  result.fieldNames();
		Object[] data = (Object[]) result.getData();
		for (int i = 0; i < data.length; i++) {
			// Each field must hold at least a 1x1 double array. Only element [0][0] is kept, so
			// longer outputs are cut to their first value.
			double[][] tmp = (double[][]) data[i];
			ret.put(keys[i], tmp[0][0]);
		}
		return ret;
	}
	
	private Map<String, Double> GetHRVCoreResult(double[][] ibi) throws Exception {
		// Fewer than two rows is reported as a NullPointerException, so the callers' single catch
		// turns it into AnalysisStatus -1.
		if (ibi == null || ibi.length <= 1)
			throw new NullPointerException("ibi result is illegal");
		long tempTime = System.currentTimeMillis();
		Object[] in = MakeHRVCoreParam(ibi);
		Object[] out = new Object[1];
		Map<String, Double> ret;
		try {
			// The routine fills out[0] with a struct. It is converted inside the try, so its
			// values are copied into Java before the finally block frees both the input and output
			// MATLAB arrays, on success and on failure.
			hrv_processor.getHRVResult(out, in);
			ret = convertHRVResult(out);
		} catch (MWException ex) {
			logger.error("Failed to get hrv core result: " + "\r\n" + ex.getCause() + "\r\n" + ex.getMessage());
			throw ex;
		} finally {
			MWArray.disposeArray(in);
			MWArray.disposeArray(out);
		}
		// Elapsed milliseconds go to standard output, not to the logger.
		System.out.println("run time is:" + String.valueOf(System.currentTimeMillis() - tempTime));
		return ret;
	}

	/**
	 * Same call sequence as GetHRVCoreResult, but with the three-argument input, and every field
	 * is kept as a row of values.
	 */
	private Map<String, double[]> GetBitnessCoreResult(double[][] ibi, double[] ibiTime, double[] ibiTimePos) throws Exception {
		if (ibi == null || ibi.length <= 1)
			throw new NullPointerException("ibi result is illegal");
		long tempTime = System.currentTimeMillis();
		Object[] in = MakeHRVCoreParam(ibi, ibiTime, ibiTimePos);
		Object[] out = new Object[1];
		Map<String, double[]> ret;
		try {
			hrv_processor.getHRVResult(out, in);
			ret = convertBitnessResult(out);
		} catch (MWException ex) {
			logger.error("Failed to get hrv core result: " + "\r\n" + ex.getCause() + "\r\n" + ex.getMessage());
			throw ex;
		} finally {
			MWArray.disposeArray(in);
			MWArray.disposeArray(out);
		}
		System.out.println("run time is:" + String.valueOf(System.currentTimeMillis() - tempTime));
		return ret;
	}

	/**
	 * Three-argument input with scalar conversion, so each field is cut to its first value.
	 */
	private Map<String, Double> GetHRVCoreResult(double[][] ibi, double[] ibiTime, double[] ibiTimePos) throws Exception {
		if (ibi == null || ibi.length <= 1)
			throw new NullPointerException("ibi result is illegal");
		long tempTime = System.currentTimeMillis();
		Object[] in = MakeHRVCoreParam(ibi, ibiTime, ibiTimePos);
		Object[] out = new Object[1];
		Map<String, Double> ret;
		try {
			hrv_processor.getHRVResult(out, in);
			ret = convertHRVResult(out);
		} catch (MWException ex) {
			logger.error("Failed to get hrv core result: " + "\r\n" + ex.getCause() + "\r\n" + ex.getMessage());
			throw ex;
		} finally {
			MWArray.disposeArray(in);
			MWArray.disposeArray(out);
		}
		System.out.println("run time is:" + String.valueOf(System.currentTimeMillis() - tempTime));
		return ret;
	}
	
	/**
	 * The ordinal selects the first index of the heart-rate tables, MALE 0 and FEMALE 1, so the
	 * constant order must match the tables.
	 */
	private enum Gender_e {
		MALE, FEMALE
	}
	
	/**
	 * The ordinal selects the second index of the heart-rate tables, so the constants must stay in
	 * table column order.
	 */
	private enum AgeSegment_e {
		_18_25, _26_35, _36_45, _46_55, _56_65, _65PLUS
	}
	
	private AgeSegment_e GetAgeSegment(int age) {
		// Upper bounds are inclusive: 25 maps to _18_25, 26 to _26_35, 65 to _56_65 and 66 to
		// _65PLUS. Ages of 18 and below, including zero and negative ages, also map to _18_25.
		if (age <= 0)
			return AgeSegment_e._18_25;
		else if (age > 65)
			return AgeSegment_e._65PLUS;
		else if (age > 55)
			return AgeSegment_e._56_65;
		else if (age > 45)
			return AgeSegment_e._46_55;
		else if (age > 35)
			return AgeSegment_e._36_45;
		else if (age > 25)
			return AgeSegment_e._26_35;
		else if (age > 18)
			return AgeSegment_e._18_25;
		else
			return AgeSegment_e._18_25;
	}
	
	private int[] GetHRSegment(Gender_e gender, int age) {
		// Three ascending heart-rate thresholds per gender and age band, used by GetHRRating; for
		// example, a female aged 30 gets {54, 65, 83}.
		int[][][] HRSegmentTable = {{{49, 62, 82}, {49, 62, 82}, {50, 63, 83}, {50, 64, 84},
			{51, 62, 82}, {50, 62, 80}}, {{54, 66, 85}, {54, 65, 83}, 
			{54, 65, 85}, {54, 66, 84}, {54, 65, 84}, {54, 65, 84}}};
		return HRSegmentTable[gender.ordinal()][GetAgeSegment(age).ordinal()];
	}
	
	private int[] GetBitnessHRSegment(Gender_e gender, int age) {
		// Four thresholds split heart rate into five bands for GetBitnessHRRating. Each band's
		// score range is the row with the same index in getBitnessHRScoreSegment.
		int[][][] HRSegmentTable = {
				{{49, 56, 66, 82}, {49, 55, 66, 82}, {50, 57, 67, 83}, 
				{50, 58, 68, 84}, {51, 57, 68, 82}, {51, 56, 66, 80}}, 
				{{54, 61, 70, 85}, {54, 60, 69, 83}, 
				{54, 60, 70, 85}, {54, 61, 70, 84}, {54, 60, 69, 84}, {54, 60, 69, 84}}};
		return HRSegmentTable[gender.ordinal()][GetAgeSegment(age).ordinal()];
	}
	
	private int[][] getBitnessHRScoreSegment(){
		// Rows are score ranges indexed by band: below the first threshold, then each gap between
		// thresholds, then at or above the last. The highest range belongs to band 1, just above
		// the lowest threshold.
		int[][] ScoreSegmentTable = {{0, 59}, 
				 {90, 100},
				 {80, 89}, 
				 {60, 79}, 
				 {0, 59}};
		return ScoreSegmentTable;
	}
	
	private String GetHRRating(int AvgHR, Map<String, Object> user_info) {
		// With {49, 62, 82}, as for a male aged 20: 48 gives low, 55 excellent, 70 good, and 82 or
		// more average.
		if (AvgHR <= 0)
			throw new NullPointerException("AvgHR: " + AvgHR + " is illegal, result set to null");
		int age = getAge(user_info);
		Gender_e gender = getGender(user_info);
		int[] HRSegment = GetHRSegment(gender, age);
		String ret;
		if (AvgHR < HRSegment[0])
			ret = "low";
		else if (AvgHR < HRSegment[1])
			ret = "excellent";
		else if (AvgHR < HRSegment[2])
			ret = "good";
		else
			ret = "average";
		return ret;
	}

	private Gender_e getGender(Map<String, Object> user_info) {
		Gender_e gender;
		// A null user_info throws here. The match is exact and case-sensitive, so "Male" falls
		// back to male with a warning.
		if (user_info.get("gender") == null) {
			logger.warn("Cannot find the [gender] key, set to default [male]");
			gender = Gender_e.MALE;
		} else {
			if (user_info.get("gender").equals("male"))
				gender = Gender_e.MALE;
			else if (user_info.get("gender").equals("female"))
				gender = Gender_e.FEMALE;
			else {
				logger.warn("Unknown gender, set to default [male]");
				gender = Gender_e.MALE;
			}
		}
		return gender;
	}
	
	private double GetBitnessHRRating(int AvgHR, Map<String, Object> user_info) {
		if (AvgHR <= 0)
			throw new NullPointerException("AvgHR: " + AvgHR + " is illegal, result set to null");
		int age = getAge(user_info);
		Gender_e gender = getGender(user_info);
		int[] HRSegment = GetBitnessHRSegment(gender, age);
		int[][] ScoreSegment = getBitnessHRScoreSegment();
		// targetIdx becomes the index of the first threshold above AvgHR. It stays -1 at or above
		// the last threshold and is then set to band 4, with 255 as the band's top.
		int targetIdx = -1;
		double ret;
		for(int i = 0;i < HRSegment.length;i++){
			if (AvgHR < HRSegment[i]){
				targetIdx = i;
				break;
			}
		}
		int segMax,segMin, segScoreMin, segScoreMax;
		if(targetIdx < 0){
			targetIdx = ScoreSegment.length - 1;
			segMax = 255;
		}
		else{
			segMax = HRSegment[targetIdx] - 1;
		}
		segScoreMin = ScoreSegment[targetIdx][0];
		segScoreMax = ScoreSegment[targetIdx][1];
		
		// In band 0 (below the lowest threshold) the score rises toward the band maximum as the
		// heart rate approaches the threshold. In the other bands it falls from the maximum at the
		// lower bound. Integer arithmetic truncates before the result is widened to double.
		// Example: male 18-25 at HR 60 gives segment [56,66), segMax 65, so 80 + (65-60)*9/9 =
		// 85.
		if(targetIdx == 0){
			// For example, a male aged 18-25 at HR 40 falls in band 0 with segMax 48, giving 59 -
			// (48-40)*59/48 = 59 - 9 = 50.
			segMin = 0;
			ret = segScoreMax - (segMax - AvgHR) * (segScoreMax - segScoreMin) / (segMax - segMin);
		}
		else{
			// For example, HR 90 for the same user falls in band 4 with segMin 82, giving 0 +
			// (255-90)*59/173 = 56 after truncation.
			segMin = HRSegment[targetIdx - 1]; 
			ret = segScoreMin + (segMax - AvgHR) * (segScoreMax - segScoreMin) / (segMax - segMin);
		}
		return ret;
	}

	
	private int getAge(Map<String, Object> user_info) {
		int age;
		// A missing age defaults to 20. A String is parsed and throws NumberFormatException if it
		// is not numeric, and any other type, such as Long or Double, also becomes 20.
		if (user_info.get("age") == null) {
			logger.warn("Cannot find the [age] key, set to default [20]");
			age = 20;
		} else {
			Object ageObj = user_info.get("age");
			if (ageObj instanceof String)
				age = Integer.parseInt((String) ageObj);
			else if (ageObj instanceof Integer)
				age = (Integer) ageObj;
			else
				age = 20;
		}
		return age;
	}

	private double GetFatigue(Map<String, Object> all_results, Map<String, Object> user_info) {
		// Maps the LFHF score so 0.6 gives 1 and 1.0 gives 0; for example, 0.8 gives 0.5. A score
		// above 1.0 gives a negative result, which is replaced by -1.
		double result = 1-(GetHRVScore((Double) all_results.get("LFHF"), "LFHF") - 0.6) / 0.4;
		if (result < 0)
			return -1;
		return result;
	}
	
	private double GetPSI(Map<String, Object> all_results, Map<String, Object> user_info) {
		// Blends the meanHR and SDNN scores 80/20, then inverts the result as GetFatigue does. For
		// example, 0.9 and 0.7 give 0.86 and then 1 - 0.26/0.4 = 0.35. The result itself is not
		// range-checked.
		double[] weights = {0.8, 0.2};
		double HRPoints = GetHRVScore((Double) all_results.get("meanHR"), "meanHR");
		double SDNNPoints = GetHRVScore((Double) all_results.get("SDNN"), "SDNN");
		if (HRPoints < 0 || SDNNPoints < 0)
			return -1;
		double result = 1-(HRPoints * weights[0] + SDNNPoints * weights[1] - 0.6) / 0.4;
		return result;
	}
	
	private double GetMSI(Map<String, Object> all_results, Map<String, Object> user_info) {
		// Weights the LFHF and NNx scores 40/60, then inverts the result as in GetPSI.
		double[] weights = {0.4, 0.6};
		double LFHFPoints = GetHRVScore((Double) all_results.get("LFHF"), "LFHF");
		double NNxPoints = GetHRVScore((Double) all_results.get("NNx"), "NNx");
		if (LFHFPoints < 0 || NNxPoints < 0)
			return -1;
		double result = 1-(LFHFPoints * weights[0] + NNxPoints * weights[1] - 0.6) / 0.4;
		return result;
	}
	
	private double GetTolerance(Map<String, Object> all_results, Map<String, Object> user_info) {
		// Rescales the SDNN score so 0.6 maps to 0 and 1.0 to 1; scores below 0.6 give -1.
		double result = (GetHRVScore((Double) all_results.get("SDNN"), "SDNN") - 0.6) / 0.4;
		if (result < 0)
			return -1;
		return result;
	}
	
	private double GetBitnessTolerance(Map<String, Object> all_results, Map<String, Object> user_info) {
		// Unlike GetTolerance, returns the raw SDNN score without rescaling, read from element 0
		// of the row.
		double[] temp = (double[]) all_results.get("SDNN");
		double result = GetHRVScore(temp[0], "SDNN");
		if (result < 0)
			return -1;
		return result;
	}

	private double GetMetabolism(Map<String, Object> all_results, Map<String, Object> user_info) {
		// Applies the same rescaling as GetTolerance to the nLF score.
		double result = (GetHRVScore((Double) all_results.get("nLF"), "nLF") - 0.6) / 0.4;
		if (result < 0)
			return -1;
		return result;
	}
	
	private double GetSDHR(Map<String, Object> all_results, Map<String, Object> user_info) {
		double result = GetHRVScore((Double) all_results.get("sdHR"), "sdHR");
		if (result < 0)
			return -1;
		return result;
	}
	
	private double GetBalance(Map<String, Object> all_results, Map<String, Object> user_info) {
		// A 40/60 blend of the LFHF and HRVTi scores, left unscaled.
		double[] weights = {0.4, 0.6};
		double LFHFResult = GetHRVScore((Double) all_results.get("LFHF"), "LFHF");
		double HRVTiResult = GetHRVScore((Double) all_results.get("HRVTi"), "HRVTi");
		if (LFHFResult < 0 || HRVTiResult < 0)
			return -1;
		double result = LFHFResult * weights[0] + HRVTiResult * weights[1];
		return result;
	}
	
	private double GetPhysicalVitality(Map<String, Object> all_results, Map<String, Object> user_info) {
		// The weights 0.4, 0.4 and 0.2 sum to 1, so the result stays within the range of the table
		// scores.
		double[] weights = {0.4, 0.4, 0.2};
		double HRVTiResult = GetHRVScore((Double) all_results.get("HRVTi"), "HRVTi");
		double HRPoints = GetHRVScore((Double) all_results.get("meanHR"), "meanHR");
		double SDNNPoints = GetHRVScore((Double) all_results.get("SDNN"), "SDNN");
		if (HRPoints < 0 || SDNNPoints < 0 || HRVTiResult < 0)
			return -1;
		return HRPoints * weights[0] + SDNNPoints * weights[1] + HRVTiResult * weights[2];
	}
	
	private double GetBitnessPhysicalVitality(Map<String, Object> all_results, Map<String, Object> user_info) {
		// Same blend as GetPhysicalVitality, reading element 0 of each row.
		double[] weights = {0.4, 0.4, 0.2};
		double[] temp = (double[]) all_results.get("HRVTi");
		double HRVTiResult = GetHRVScore(temp[0], "HRVTi");
		temp = (double[]) all_results.get("meanHR");
		double HRPoints = GetHRVScore(temp[0], "meanHR");
		temp = (double[]) all_results.get("SDNN");
		double SDNNPoints = GetHRVScore(temp[0], "SDNN");
		if (HRPoints < 0 || SDNNPoints < 0 || HRVTiResult < 0)
			return -1;
		return HRPoints * weights[0] + SDNNPoints * weights[1] + HRVTiResult * weights[2];
	}
	
	private double GetMentalVitality(Map<String, Object> all_results, Map<String, Object> user_info) {
		// Same weights as GetMSI, but without the inversion.
		double[] weights = {0.4, 0.6};
		double LFHFPoints = GetHRVScore((Double) all_results.get("LFHF"), "LFHF");
		double NNxPoints = GetHRVScore((Double) all_results.get("NNx"), "NNx");
		if (LFHFPoints < 0 || NNxPoints < 0)
			return -1;
		return LFHFPoints * weights[0] + NNxPoints * weights[1];
	}
	
	private double GetBitnessMentalVitality(Map<String, Object> all_results, Map<String, Object> user_info) {
		double[] weights = {0.4, 0.6};
		double[] temp = (double[]) all_results.get("LFHF");
		double LFHFPoints = GetHRVScore(temp[0], "LFHF");
		temp = (double[]) all_results.get("NNx");
		double NNxPoints = GetHRVScore(temp[0], "NNx");
		if (LFHFPoints < 0 || NNxPoints < 0)
			return -1;
		return LFHFPoints * weights[0] + NNxPoints * weights[1];
	}
	
	private double GetVitality(double PhysicalVitality, double MentalVitality, String HRRating, Map<String, Object> user_info) {
		// For example, physical 0.8, mental 0.7 and "good" give 0.16 + 0.14 + 0.48 = 0.78. A -1
		// from either vitality enters the sum unchanged.
		double[] weights = {0.2, 0.2, 0.6};
		double HeartRating; 
		// "low" and "average" both map to 0.7, "good" to 0.8, and any other string to 0.95. The
		// heart-rate term carries 60% of the weight.
		if(HRRating.compareToIgnoreCase("low") == 0){
			HeartRating = 0.7;
		}else if(HRRating.compareToIgnoreCase("average") == 0){
			HeartRating = 0.7;
		}else if(HRRating.compareToIgnoreCase("good") == 0){
			HeartRating = 0.8;
		}else{
			HeartRating = 0.95;
		}
		double result = PhysicalVitality * weights[0] + MentalVitality * weights[1] + HeartRating*weights[2];
		return result;
	}
	
}

import com.ixteno.ecg.hrvlib.HRV;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.BasicConfigurator;

/**
 * Runs the HRV analysis on a raw ECG record and prints the result, one "key = value" line per entry.
 * Run it from example/, so that HRV finds ../NormalizeParam/norm.json:
 * java HrvExample.java <record file> [mode] [age] [gender]
 */
public class HrvExample {
	
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: HrvExample <record file> [mode, default 1] [age] [gender: male/female]");
			System.exit(2);
		}
		// Without a configuration, log4j only warns that no appender is set; this sends logging to
		// the console.
		BasicConfigurator.configure();
		byte[] record = Files.readAllBytes(Paths.get(args[0]));
		int mode = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		Map<String, Object> userInfo = new HashMap<String, Object>();
		// Age goes in as the string given. The tests show HRV taking it as a String or an Integer.
		if (args.length > 2)
			userInfo.put("age", args[2]);
		if (args.length > 3)
			userInfo.put("gender", args[3]);
		Map<String, Object> result = new HRV().doHrvAnalysis(record, userInfo, mode);
		// Sorted by key, so the lines come in the same order on every run.
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(result).entrySet())
			System.out.println(entry.getKey() + " = " + entry.getValue());
	}
}

package com.ixteno.ecg.hrvlib;

public class OSEAFactory {
	
	/**
	 * @param sampleRate samples per second of the ECG that the detector will be fed
	 */
	public static QRSDetector createQRSDetector(int sampleRate) {
		// Each call gives a new detector with empty history, so each ECG stream needs its own.
		return new QRSDetector(sampleRate);
	}
}

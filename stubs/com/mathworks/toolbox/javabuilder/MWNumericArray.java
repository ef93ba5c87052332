/*
 * Stand-in for the MATLAB Runtime Java API (javabuilder.jar): a numeric matrix handed to the HRV core.
 * A double[] is a 1 x n row, as in MATLAB; INT32 rounds each value to the nearest integer, halves away
 * from zero, as MATLAB's int32 does.
 */
package com.mathworks.toolbox.javabuilder;

public class MWNumericArray extends MWArray {
	
	private final double[][] data;
	
	public MWNumericArray(double[][] data) {
		this(data, MWClassID.DOUBLE);
	}
	
	public MWNumericArray(double[][] data, MWClassID classID) {
		this.data = new double[data.length][];
		for (int i = 0; i < data.length; i++) {
			this.data[i] = data[i].clone();
			if (classID == MWClassID.INT32) {
				for (int j = 0; j < data[i].length; j++)
					this.data[i][j] = Math.signum(data[i][j]) * Math.floor(Math.abs(data[i][j]) + 0.5);
			}
		}
	}
	
	public MWNumericArray(double[] data, MWClassID classID) {
		this(new double[][] {data}, classID);
	}
	
	/**
	 * @return the values, one double[] per row, for the HRV core stand-in
	 */
	public double[][] toDoubleMatrix() {
		return data;
	}
}

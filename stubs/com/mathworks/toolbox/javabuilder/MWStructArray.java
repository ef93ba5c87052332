/*
 * Stand-in for the MATLAB Runtime Java API (javabuilder.jar): the 1 x 1 struct that the HRV core returns,
 * one double[][] per field.
 */
package com.mathworks.toolbox.javabuilder;

public class MWStructArray extends MWArray {
	
	private final String[] fieldNames;
	private final Object[] data;
	
	public MWStructArray(String[] fieldNames, Object[] data) {
		this.fieldNames = fieldNames;
		this.data = data;
	}
	
	public String[] fieldNames() {
		return fieldNames;
	}
	
	/**
	 * @return Object[] with the field values in fieldNames() order
	 */
	public Object getData() {
		return data;
	}
}

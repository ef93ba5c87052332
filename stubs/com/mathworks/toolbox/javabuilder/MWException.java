/*
 * Stand-in for the MATLAB Runtime Java API (javabuilder.jar), which no registry serves and which needs
 * the native MATLAB Runtime: the exception that the HRV core throws.
 */
package com.mathworks.toolbox.javabuilder;

public class MWException extends Exception {
	
	public MWException(String message) {
		super(message);
	}
}

/*
 * Stand-in for the MATLAB Runtime Java API (javabuilder.jar): the base of the arrays handed to and from
 * the HRV core. The arrays here live on the Java heap, so there is no native memory to free.
 */
package com.mathworks.toolbox.javabuilder;

/**
 * disposeArray does nothing here, unlike javabuilder's, which frees the native memory of the
 * arrays given.
 */
public abstract class MWArray {
	
	/**
	 * @param arrays an MWArray, or an array of them, as HRV passes its in and out parameters
	 */
	public static void disposeArray(Object arrays) {
	}
}

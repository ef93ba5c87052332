/*
 * Stand-in for the MATLAB Runtime Java API (javabuilder.jar): the MATLAB classes that HRV hands arrays over as.
 */
package com.mathworks.toolbox.javabuilder;

public enum MWClassID {
	/**
	 * Only DOUBLE and INT32 here; javabuilder's MWClassID has one for every MATLAB class.
	 */
	DOUBLE, INT32
}

/*
 * Holds the broadcast action that the push scheduler and the receiver share.
 */
package com.alnelor.utils;

public class Constants {
	public static final String PUSH_ACTION = "com.alnelor.utils.REGULAR_PUSH";
	
}

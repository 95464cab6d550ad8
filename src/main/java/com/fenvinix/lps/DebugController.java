package com.fenvinix.lps;

/**
 * ISDEBUG is a compile-time constant, so the debug setting is fixed at build time.
 */
public class DebugController {
	//Used to control the On/Off of the DEBUG information
	//Set ISDEBUG = true to turn on the DEBUG information
	//Set ISDEBUG = false to turn off the DEBUG information
	public static final boolean ISDEBUG = true;
}

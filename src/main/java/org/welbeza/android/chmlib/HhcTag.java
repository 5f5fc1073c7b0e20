/*
 * Upper-case tag names that HhcParser joins with "<" or "</" in case-sensitive searches.
 */
package org.welbeza.android.chmlib;

public class HhcTag {
	public static String HTML = "HTML";
	
	public static String HEAD = "HEAD";
	
	public static String BODY = "BODY";
	
	public static String UL = "UL";
	
	public static String LI = "LI";
	
	public static String OBJECT = "OBJECT";
	
	public static String param = "PARAM";
	
	public static String comment = "!";
}

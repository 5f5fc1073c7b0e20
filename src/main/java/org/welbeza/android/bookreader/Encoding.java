/*
 * Maps each index that SinoDetect returns to the Java charset name at that position in javaname.
 * The three constants name indices that the detector returns directly.
 */
package org.welbeza.android.bookreader;

/**
 * The Java charset names that SinoDetect's indices stand for.
 */
public class Encoding {
	public static final int UTF8 = 0;
	public static final int GBK = 1;
	public static final int MS932 = 4;

	public static final String[] javaname = { "UTF8", "GBK", "BIG5", "EUC-JP", "MS932", "EUC-KR",
			"Cp1252", "ISO-8859-1", "Cp1251", "ISO-8859-5", "KOI8_R", "Cp866", "Cp1253", "ISO-8859-7",
			"Cp1255", "ISO-8859-8", "MS874", "UTF-16LE", "UTF-16BE" };
}

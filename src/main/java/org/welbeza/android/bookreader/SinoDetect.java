/*
 * Runs juniversalchardet over the whole array in one call. It then turns the charset name the
 * detector reports into a position in Encoding.javaname.
 */
package org.welbeza.android.bookreader;

import java.nio.charset.Charset;

import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses the encoding of a block of text with juniversalchardet; gives an index into
 * Encoding.javaname, UTF8 for text it can't place.
 */
public class SinoDetect {
	public int detectEncoding(byte[] data) {
		UniversalDetector detector = new UniversalDetector(null);
		detector.handleData(data, 0, data.length);
		detector.dataEnd();
		String name = detector.getDetectedCharset();
		// GB18030 and Shift_JIS are mapped by hand to GBK and MS932, because the Charset
		// comparison below would not match them to those different charsets.
		if (Constants.CHARSET_GB18030.equals(name)) {
			return Encoding.GBK;
		}
		if (Constants.CHARSET_SHIFT_JIS.equals(name)) {
			return Encoding.MS932;
		}
		try {
			Charset detected = Charset.forName(name);
			for (int i = 0; i < Encoding.javaname.length; i++) {
				if (Charset.forName(Encoding.javaname[i]).equals(detected)) {
					return i;
				}
			}
		} catch (Exception e) {
			// null, or a name that Java does not know
		}
		return Encoding.UTF8;
	}
}

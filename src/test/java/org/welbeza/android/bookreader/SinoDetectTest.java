/*
 * Checks that SinoDetect names the UTF-8 and GBK bytes of the same Chinese text correctly, and
 * that it falls back to UTF8 for plain ASCII.
 */
package org.welbeza.android.bookreader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SinoDetectTest {
	static final String CHINESE = "这是一本用来测试编码识别的中文小说。第一章：从前有一座山，山里有一座庙，庙里有一个老和尚在给小和尚讲故事。"
			+ "他说道：我们要好好读书，认真学习，每天都要进步。小和尚听了以后非常高兴，决定明天早上早点起床去读书。";

	static String detect(byte[] data) {
		// Turns the index back into its Java name so that the assertions compare charset names.
		return Encoding.javaname[new SinoDetect().detectEncoding(data)];
	}

	@Test
	public void detectsUtf8GbkAndFallsBackToUtf8() throws Exception {
		assertEquals("UTF8", detect(CHINESE.getBytes("UTF-8")));
		assertEquals("GBK", detect(CHINESE.getBytes("GBK")));
		assertEquals("UTF8", detect("plain ASCII text".getBytes("US-ASCII")));
	}
}

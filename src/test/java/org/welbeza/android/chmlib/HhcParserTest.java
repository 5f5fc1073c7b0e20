/*
 * Parses a small contents file whose top list ends in an empty nested list. It checks that each
 * item appears once, with its children attached and its Local given a leading slash.
 */
package org.welbeza.android.chmlib;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class HhcParserTest {
	static String item(String name, String local) {
		return "<LI> <OBJECT type=\"text/sitemap\">\n<param name=\"Name\" value=\"" + name
				+ "\">\n<param name=\"Local\" value=\"" + local + "\">\n</OBJECT>\n";
	}

	/**
	 * The timeout makes a parser that loops on this input fail instead of hanging the test run.
	 */
	@Test(timeout = 10000)
	public void contentsEndingInAnEmptyListKeepTheirItemsOnce() {
		HhcNode root = new HhcParser("<HTML><BODY>\n<UL>\n" + item("One", "a.htm") + "<UL>\n" + item("Two", "b.htm")
				+ "</UL>\n" + item("Three", "c.htm") + "<UL></UL>\n</UL>\n</BODY></HTML>").getRootNode();
		List<HhcNode> top = root.getChildren();
		assertEquals(2, top.size());
		assertEquals("One", top.get(0).getName());
		assertEquals("/b.htm", top.get(0).getChildren().get(0).getLocal());
		assertEquals("Three", top.get(1).getName());
		assertEquals(0, top.get(1).getChildren().size());
	}
}

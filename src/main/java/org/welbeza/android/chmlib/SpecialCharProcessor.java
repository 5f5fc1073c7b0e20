/*
 * Replaces HTML character entity names in table-of-contents text with fixed replacement strings
 * taken from one static table. HhcNode calls it on node names and, before URL decoding, on local
 * paths. The table is filled once when the class loads and is only read after that.
 * replaceSpecialChars walks its keys and substitutes each one found, handling "&amp;" in a final
 * separate pass.
 */
package org.welbeza.android.chmlib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SpecialCharProcessor {
	/**
	 * Keys are literal, case-sensitive entity names, so "&Agrave;" and "&agrave;" are separate
	 * entries. Entity forms with no key, such as numeric references, pass through unchanged.
	 */
	private static Map<String, String> iso8859_1_Table = new HashMap<String, String>();

	static {
		// "&nbsp;" becomes an ordinary space, not a non-breaking one.
		iso8859_1_Table.put("&quot;", "\"");
		iso8859_1_Table.put("&amp;", "&");
		iso8859_1_Table.put("&lt;", "<");
		iso8859_1_Table.put("&gt;", ">");
		iso8859_1_Table.put("&nbsp;", " ");
		// Each value is inserted exactly as written. Entries that map to themselves leave their
		// entity unchanged, and "&shy;" is removed.
		iso8859_1_Table.put("&iexcl;", "\u00ac\u00b0");
		iso8859_1_Table.put("&cent;", "\u00ac\u00a2");
		iso8859_1_Table.put("&pound;", "\u00ac\u00a3");
		iso8859_1_Table.put("&curren;", "\u00ac\u00a7");
		iso8859_1_Table.put("&yen;", "\u00ac\u2022");
		iso8859_1_Table.put("&brvbar;", "\u00ac\u00b6");
		iso8859_1_Table.put("&brkbar;", "&brkbar;");
		iso8859_1_Table.put("&sect;", "\u00ac\u00df");
		iso8859_1_Table.put("&uml;", "\u00ac\u00ae");
		iso8859_1_Table.put("&die;", "&die;");
		iso8859_1_Table.put("&copy;", "\u00ac\u00a9");
		iso8859_1_Table.put("&ordf;", "\u00ac\u2122");
		iso8859_1_Table.put("&laquo;", "\u00ac\u00b4");
		iso8859_1_Table.put("&not;", "\u00ac\u00a8");
		iso8859_1_Table.put("&shy;", "");
		iso8859_1_Table.put("&reg;", "\u00ac\u00c6");
		iso8859_1_Table.put("&macr;", "\u00ac\u00d8");
		iso8859_1_Table.put("&hibar;", "&hibar;");
		iso8859_1_Table.put("&deg;", "\u00ac\u221e");
		iso8859_1_Table.put("&plusmn;", "\u00ac\u00b1");
		iso8859_1_Table.put("&sup2;", "\u00ac\u2264");
		iso8859_1_Table.put("&sup3;", "\u00ac\u2265");
		iso8859_1_Table.put("&acute;", "\u00ac\u00a5");
		iso8859_1_Table.put("&micro;", "\u00ac\u00b5");
		iso8859_1_Table.put("&para;", "\u00ac\u2202");
		iso8859_1_Table.put("&middot;", "\u00ac\u2211");
		iso8859_1_Table.put("&cedil;", "\u00ac\u220f");
		iso8859_1_Table.put("&sup1;", "\u00ac\u03c0");
		iso8859_1_Table.put("&ordm;", "\u00ac\u222b");
		iso8859_1_Table.put("&raquo;", "\u00ac\u00aa");
		iso8859_1_Table.put("&frac14;", "\u00ac\u00ba");
		iso8859_1_Table.put("&frac12;", "\u00ac\u03a9");
		iso8859_1_Table.put("&frac34;", "\u00ac\u00e6");
		iso8859_1_Table.put("&iquest;", "\u00ac\u00f8");
		iso8859_1_Table.put("&Agrave;", "\u221a\u00c4");
		iso8859_1_Table.put("&Aacute;", "\u221a\u00c5");
		iso8859_1_Table.put("&Acirc;", "\u221a\u00c7");
		iso8859_1_Table.put("&Atilde;", "\u221a\u00c9");
		iso8859_1_Table.put("&Auml;", "\u221a\u00d1");
		iso8859_1_Table.put("&Aring;", "\u221a\u00d6");
		iso8859_1_Table.put("&AElig;", "\u221a\u00dc");
		iso8859_1_Table.put("&Ccedil;", "\u221a\u00e1");
		iso8859_1_Table.put("&Egrave;", "\u221a\u00e0");
		iso8859_1_Table.put("&Eacute;", "\u221a\u00e2");
		iso8859_1_Table.put("&Ecirc;", "\u221a\u00e4");
		iso8859_1_Table.put("&Euml;", "\u221a\u00e3");
		iso8859_1_Table.put("&Igrave;", "\u221a\u00e5");
		iso8859_1_Table.put("&Iacute;", "\u221a\u00e7");
		iso8859_1_Table.put("&Icirc;", "\u221a\u00e9");
		iso8859_1_Table.put("&Iuml;", "\u221a\u00e8");
		iso8859_1_Table.put("&ETH;", "\u221a\u00ea");
		iso8859_1_Table.put("&Dstrok;", "&Dstrok;");
		iso8859_1_Table.put("&Ntilde;", "\u221a\u00eb");
		iso8859_1_Table.put("&Ograve;", "\u221a\u00ed");
		iso8859_1_Table.put("&Oacute;", "\u221a\u00ec");
		iso8859_1_Table.put("&Ocirc;", "\u221a\u00ee");
		iso8859_1_Table.put("&Otilde;", "\u221a\u00ef");
		iso8859_1_Table.put("&Ouml;", "\u221a\u00f1");
		iso8859_1_Table.put("&times;", "\u221a\u00f3");
		iso8859_1_Table.put("&Oslash;", "\u221a\u00f2");
		iso8859_1_Table.put("&Ugrave;", "\u221a\u00f4");
		iso8859_1_Table.put("&Uacute;", "\u221a\u00f6");
		iso8859_1_Table.put("&Ucirc;", "\u221a\u00f5");
		iso8859_1_Table.put("&Uuml;", "\u221a\u00fa");
		iso8859_1_Table.put("&Yacute;", "\u221a\u00f9");
		iso8859_1_Table.put("&THORN;", "\u221a\u00fb");
		iso8859_1_Table.put("&szlig;", "\u221a\u00fc");
		iso8859_1_Table.put("&agrave;", "\u221a\u2020");
		iso8859_1_Table.put("&aacute;", "\u221a\u00b0");
		iso8859_1_Table.put("&acirc;", "\u221a\u00a2");
		iso8859_1_Table.put("&atilde;", "\u221a\u00a3");
		iso8859_1_Table.put("&auml;", "\u221a\u00a7");
		iso8859_1_Table.put("&aring;", "\u221a\u2022");
		iso8859_1_Table.put("&aelig;", "\u221a\u00b6");
		iso8859_1_Table.put("&ccedil;", "\u221a\u00df");
		iso8859_1_Table.put("&egrave;", "\u221a\u00ae");
		iso8859_1_Table.put("&eacute;", "\u221a\u00a9");
		iso8859_1_Table.put("&ecirc;", "\u221a\u2122");
		iso8859_1_Table.put("&euml;", "\u221a\u00b4");
		iso8859_1_Table.put("&igrave;", "\u221a\u00a8");
		iso8859_1_Table.put("&iacute;", "\u221a\u2260");
		iso8859_1_Table.put("&icirc;", "\u221a\u00c6");
		iso8859_1_Table.put("&iuml;", "\u221a\u00d8");
		iso8859_1_Table.put("&eth;", "\u221a\u221e");
		iso8859_1_Table.put("&ntilde;", "\u221a\u00b1");
		iso8859_1_Table.put("&ograve;", "\u221a\u2264");
		iso8859_1_Table.put("&oacute;", "\u221a\u2265");
		iso8859_1_Table.put("&ocirc;", "\u221a\u00a5");
		iso8859_1_Table.put("&otilde;", "\u221a\u00b5");
		iso8859_1_Table.put("&ouml;", "\u221a\u2202");
		iso8859_1_Table.put("&divide;", "\u221a\u2211");
		iso8859_1_Table.put("&oslash;", "\u221a\u220f");
		iso8859_1_Table.put("&ugrave;", "\u221a\u03c0");
		iso8859_1_Table.put("&uacute;", "\u221a\u222b");
		iso8859_1_Table.put("&ucirc;", "\u221a\u00aa");
		iso8859_1_Table.put("&uuml;", "\u221a\u00ba");
		iso8859_1_Table.put("&yacute;", "\u221a\u03a9");
		iso8859_1_Table.put("&thorn;", "\u221a\u00e6");
		iso8859_1_Table.put("&yuml;", "\u221a\u00f8");

	}

	/**
	 * Keys are applied in HashMap iteration order, which is unspecified, except "&amp;", which goes
	 * last so that the entity text it makes, such as "&amp;lt;" giving "&lt;", is kept. replaceAll
	 * treats each key as a regex and each value as a replacement string, so backslashes or "$" in
	 * a new value would need quoting. Null input throws on contains.
	 */
	public static String replaceSpecialChars(String input) {
		// Order can still matter. Removing "&shy;" can join its neighbours into a new entity:
		// "&l&shy;t;" becomes "&lt;", which is replaced only if "&lt;" comes later in the
		// iteration.
		Iterator<String> itr = iso8859_1_Table.keySet().iterator();

		while (itr.hasNext()) {
			String key = itr.next();
			// The contains test skips building a regex for keys absent from the input, and "&amp;"
			// is left for the final step.
			if (!key.equals("&amp;") && input.contains(key)) {
				// Every current key is plain regex text and no current value holds '\' or '$', so
				// each substitution here acts literally.
				input = input.replaceAll(key, iso8859_1_Table.get(key));
			}
		}

		// String.replace matches and substitutes literally. Example: "Q&amp;A &lt;1&gt;" becomes
		// "Q&amp;A <1>" after the loop and "Q&A <1>" here.
		return input.replace("&amp;", iso8859_1_Table.get("&amp;"));
	}

}

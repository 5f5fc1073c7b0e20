/*
 * Shows a CHM book in a browser through the shared local HTTP server. loadFile opens a
 * ChmNativeReader, parseFile initialises it and builds the table-of-contents tree from its HHC
 * XML, and startService binds the server to this reader. Page URLs are the server prefix plus a
 * path inside the archive. serve maps each request back to archive content, while getPrevURL and
 * getNextURL step through a flat page list taken from the tree.
 */
package org.welbeza.android.bookreader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welbeza.android.chmlib.ChmNativeReader;
import org.welbeza.android.chmlib.HhcNode;
import org.welbeza.android.chmlib.HhcParser;
import org.welbeza.android.ebookreader.BookMetaInfoManager;

public class ChmBookReader extends BookReader {

	private HhcNode rootNode;
	private HhcNode currentNode;
	private ChmNativeReader cnr;
	/**
	 * This port is only requested in startService; URLs are built from the port the server
	 * recorded, so links follow whichever reader last started it.
	 */
	private final int PORT = 33080;
	private List<String> urlList = new ArrayList<String>();
	private List<String> encodingList;

	protected ChmBookReader() {
		String[] elements = { "gbk", "big5", "iso-8859-6", "ISO-8859-2", "ISO-8859-7", "ISO-8859-8", "euc-jp",
				"euc-kr", "ISO-8859-5", "ISO-8859-9", "iso-8859-1", "Cp1250", "EUC_CN", "Big5_HKSCS", "MS932",
				"MS949", "Cp1251", "Cp1256", "Cp1253", "Cp1255", "ISO-8859-6", "Cp1254", "MS874", "Cp1258" };
		encodingList = new ArrayList<String>(Arrays.asList(elements));
	}

	public HhcNode getRootNode() {
		return rootNode;
	}

	public HhcNode getCurrentNode() {
		return currentNode != null ? currentNode : rootNode;
	}

	public void setCurrentNode(HhcNode node) {
		currentNode = node;
	}

	public String getCurrentNodeURL(HhcNode tocNode) {
		// A node with no local path links to the archive root; otherwise the path is appended
		// straight after the port, with no separator added.
		return tocNode.getLocal() == null ? getURLPrefix() + "/" : getURLPrefix() + tocNode.getLocal();

	}

	public String getURLPrefix() {
		return "http://127.0.0.1:" + HttpFileServer.getInstance().getPort();
	}

	public String getPrevURL(String fileUrl) {
		initURLList();

		int pos = getURLPrefix().length();
		String decodedFileUrl = fileUrl.substring(pos);
		try {
			decodedFileUrl = URLDecoder.decode(decodedFileUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		for (int i = 0; i < urlList.size(); i++) {
			if (urlList.get(i).equalsIgnoreCase(decodedFileUrl)) {
				// The comparison ignores case and the first match wins, so a page listed twice
				// navigates from its first position; the first page and unknown URLs both give
				// null.
				return (i == 0) ? null : getURLPrefix() + urlList.get(i - 1);
			}
		}

		return null;
	}

	/**
	 * Walks the tree depth-first, parent before children, which yields reading order; null, empty
	 * and "/" paths are skipped.
	 */
	private void addUrlToList(HhcNode node) {
		String url = node.getLocal();
		if (url != null && url.length() > 0 && !url.equals("/")) {
			urlList.add(url);
		}

		if (node.getChildren().size() > 0) {
			for (HhcNode child : node.getChildren()) {
				addUrlToList(child);
			}
		}
	}

	private void initURLList() {
		// Built once per book on first use; loadFile clears it so the next book rebuilds it, and
		// parseFile must already have set rootNode.
		if (urlList.size() <= 0) {
			addUrlToList(rootNode);
		}
	}

	public String getNextURL(String fileUrl) {
		initURLList();

		int pos = getURLPrefix().length();
		String decodedFileUrl = fileUrl.substring(pos);
		try {
			decodedFileUrl = URLDecoder.decode(decodedFileUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		for (int i = 0; i < urlList.size(); i++) {
			if (urlList.get(i).equalsIgnoreCase(decodedFileUrl)) {
				return (i == urlList.size() - 1) ? null : getURLPrefix() + urlList.get(i + 1);
			}
		}

		return null;
	}

	public String getHomepageURL() {
		String homePath = null;

		if (cnr != null) {
			homePath = getURLPrefix() + "/" + cnr.getHomePath();
		}

		// Reached only when no book is open, so serve finds no native reader and answers with the
		// back-to-homepage page.
		if (homePath == null) {
			homePath = getURLPrefix() + "/0ADF0B46-0FC5-40BF-9855-BF6F621B6284";
		}
		return homePath;
	}

	public void setEncoding(String encoding) {
		if (cnr != null && !encoding.equals("")) {
			cnr.setEncoding(encoding);
		}
	}

	public String getEncoding() {
		return (cnr != null) ? cnr.getEncoding() : "UTF-8";
	}

	public void serve(InputStream inputStream, OutputStream outputStream) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream), 8000);
		String file = null;

		String line = in.readLine();
		if (line != null) {
			line = URLDecoder.decode(line, "UTF-8");
			// Decodes the request line first, then keeps everything from the first "/" up to "
			// HTTP/", leading slash included; e.g. "GET /ch1/p%201.htm HTTP/1.1" gives "/ch1/p
			// 1.htm". A line lacking either marker makes substring throw.
			file = line.substring(line.indexOf('/'), line.indexOf(" HTTP/")).trim();
		}

		if (file == null) {
			outputStream.close();
			in.close();
		} else {
			String sf = file.toLowerCase();

			// The type comes from the lower-cased extension; anything unlisted, including ".htm"
			// and paths without an extension, is handled as HTML.
			String type = "text/html";
			if (sf.endsWith(".gif")) {
				type = "image/gif";
			} else if (sf.endsWith(".jpg")) {
				type = "image/jpeg";
			} else if (sf.endsWith(".ico")) {
				type = "image/x-icon";
			} else if (sf.endsWith(".png")) {
				type = "image/png";
			} else if (sf.endsWith(".mht")) {
				type = "multipart/related";
			} else if (sf.endsWith(".js")) {
				type = "application/x-javascript";
			} else if (sf.endsWith(".css")) {
				type = "text/css";
			} else if (sf.endsWith(".txt")) {
				type = "text/plain";
			}

			boolean result = false;
			if (cnr != null) {
				if (type.compareTo("text/html") == 0) {
					result = printHtml(outputStream, cnr.retrieveStringFile(file), type);
				} else {
					result = printData(outputStream, cnr.retrieveFile(file), type);
				}
			}

			// Covers a closed book, a missing entry and a failed write alike: the browser gets a
			// page with a button that goes back to the homepage.
			if (!result) {
				String content = "<html><body>\u00ca\u00f3\u2020\u00ca\u2265\u00ef\u00ca\u00f2\u00e6\u00c1\u00a7\u222b\u00cb\u00d8\u2022\u00c8\u00b0\u00b5<br><button type=\"button\" onclick=\"window.location.href='"
						+ getHomepageURL() + "'\">Click Me</button> to go back to the homepage.</body></html>";
				printHtml(outputStream, content, "text/html");
			}

			in.close();
		}
	}

	private String getCharSet(String content) {
		// The book's encoding applies unless the page declares a listed one. For example,
		// charset=GBK" yields "GBK" in the page's own spelling, while charset=gb2312" is unlisted
		// and leaves the book encoding. With no closing quote the candidate is iso-8859-1, which
		// is listed and so wins. A declaration at index 0 is not looked at.
		String charSet = cnr.getEncoding();
		int idx = content.indexOf("charset=");
		if (idx > 0) {
			int endIdx = content.indexOf("\"", idx);
			String encoding = "iso-8859-1";
			if (endIdx > 0) {
				encoding = content.substring(idx + 8, endIdx);
			}
			for (String enc : encodingList) {
				if (enc.equalsIgnoreCase(encoding)) {
					charSet = encoding;
				}
			}
		}

		return charSet;
	}

	private boolean printHtml(OutputStream o, String content, String type) {
		boolean result = false;
		if (content != null) {
			try {
				String charSet = getCharSet(content);
				PrintStream out = new PrintStream(o, true, charSet);
				out.println("HTTP/1.1 200 OK");
				out.println("Content-Type: " + type + ";charset=" + charSet);
				out.println("Connection: close");
				out.println("");
				out.println(content);
				out.close();

				result = true;
			} catch (Exception e) {
			}
		}

		return result;
	}

	private boolean printData(OutputStream o, byte[] data, String type) {
		boolean result = false;

		if (data != null) {
			try {
				DataOutputStream out = new DataOutputStream(o);
				// writeBytes emits the low byte of each character, which suits these ASCII
				// headers; Content-Length tells the client where the binary body ends.
				out.writeBytes("HTTP/1.1 200 OK\r\n");
				out.writeBytes("Content-Type: " + type + "\r\n");
				out.writeBytes("Content-Length: " + data.length + "\r\n");
				out.writeBytes("Connection: close\r\n");
				out.writeBytes("\r\n");
				out.write(data);
				out.close();
				result = true;
			} catch (Exception e) {
			}
		}

		return result;
	}

	public String getFilePath() {
		return cnr.getFilePath();
	}

	@Override
	public boolean isReading(String bookPath) {
		return (cnr == null) ? false : bookPath.equals(cnr.getFilePath());
	}

	@Override
	public void loadFile(String bookPath) {
		// Drops the previous book's tree, position and page list and closes its native reader,
		// since this object serves every CHM book in turn.
		rootNode = null;
		currentNode = null;
		urlList.clear();
		if (cnr != null) {
			cnr.close();
		}
		cnr = new ChmNativeReader(bookPath);
	}

	@Override
	public boolean loadMetaInfo(String bookmarkURL) {
		// Needs loadFile first; a non-null bookmark overrides the stored last-read page, and the
		// result is always false.
		bookMetaInfo = BookMetaInfoManager.loadMetaInfo(cnr.getFilePath());

		if (bookmarkURL != null) {
			bookMetaInfo.setLastReadPage(bookmarkURL);
		}

		return false;
	}

	@Override
	public void parseFile() {
		// init has to run before the TOC is fetched; without TOC XML rootNode stays null.
		cnr.init();

		String tocXML = cnr.getTocXML();
		if (tocXML != null) {
			HhcParser parser = new HhcParser(tocXML);
			rootNode = parser.getRootNode();
		}
	}

	public String getBookTitle() {
		return cnr.getDocTitle();
	}

	@Override
	public void startService() {
		HttpFileServer.getInstance().start(this, PORT);
	}
}

/*
 * Serves an HTML book straight from the file system through the shared local HTTP server. The
 * homepage URL is the server prefix followed by the book's absolute path, so each request names a
 * file path, and readFile loads it only if it lies under the book's folder. HTML is re-encoded
 * with the charset it declares, while other files are sent as raw bytes. startService has to run
 * before any serving, because it fills the charset list that getCharSet reads.
 */
package org.welbeza.android.bookreader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welbeza.android.ebookreader.BookMetaInfoManager;

public class HtmlBookReader extends BookReader {
	private String filePath = "/";
	private String encoding = "UTF-8";
	private List<String> encodingList;

	private final int BUFFER = 2048;

	protected HtmlBookReader() {
	}

	public String getBookTitle() {
		// Keeps what follows the last "/", so "/sdcard/b/index.html" gives "index.html".
		int pos = filePath.lastIndexOf('/');
		String fileName = filePath.substring(pos + 1);
		return fileName;
	}

	public void setEncoding(String encoding) {
		// The literal text "null" leaves the current encoding in place.
		if (!encoding.equals("null")) {
			this.encoding = encoding;
		}
	}

	public String getEncoding() {
		return encoding;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getHomepageURL() {
		return getHttpPrefix() + filePath;
	}

	public boolean isReading(String bookPath) {
		return bookPath.equals(filePath);
	}

	public void loadFile(String bookPath) {
		filePath = bookPath;
	}

	public void parseFile() {
	}

	private byte[] readFile(String path) throws IOException {
		File file = new File(path);
		// Only the book's own folder and the folders below it are served.
		File folder = new File(filePath).getCanonicalFile().getParentFile();
		// Canonical paths are compared component by component: with the book at
		// "/sdcard/b/x.html", a request for "/sdcard/b/../c.txt" resolves to "/sdcard/c.txt" and
		// gets null, and "/sdcard/bx/y" does not count as inside "/sdcard/b".
		if (!file.exists() || !file.getCanonicalFile().toPath().startsWith(folder.toPath())) {
			return null;
		}
		FileInputStream is = new FileInputStream(path);
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] data = new byte[BUFFER];
		int count = -1;
		while ((count = bis.read(data, 0, BUFFER)) != -1)
			baos.write(data, 0, count);
		bis.close();
		return baos.toByteArray();
	}

	public void serve(InputStream inputStream, OutputStream outputStream) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream), 8000);
		String file = null;

		String line = in.readLine();
		if (line != null) {
			line = URLDecoder.decode(line, "UTF-8");
			// Skips the first "/" after the method, so "GET //sdcard/b/x.html HTTP/1.1", which the
			// homepage URL produces, yields the absolute path "/sdcard/b/x.html".
			file = line.substring(line.indexOf('/') + 1, line.indexOf(" HTTP/")).trim();
		}

		if (file == null) {
			outputStream.close();
			in.close();
		} else {
			String sf = file.toLowerCase();

			String type = "text/html";
			if (sf.endsWith(".gif")) {
				type = "image/gif";
			} else if (sf.endsWith(".jpg")) {
				type = "image/jpeg";
			} else if (sf.endsWith(".ico")) {
				type = "image/x-icon";
			} else if (sf.endsWith(".png")) {
				type = "image/png";
			} else if (sf.endsWith(".js")) {
				type = "application/x-javascript";
			} else if (sf.endsWith(".css")) {
				type = "text/css";
			} else if (sf.endsWith(".ncx") || sf.endsWith(".opf") || sf.contains("meta-inf")) {
				type = "text/xml";
			}

			byte[] data = readFile(file);
			if (data != null) {
				if (type.equals("text/html")) {
					// ISO-8859-1 maps every byte to one character, so the charset declaration can
					// be found whatever the real encoding; the bytes are then decoded again with
					// the charset that was found.
					String charSet = getCharSet(new String(data, "ISO-8859-1"));
					printHtml(outputStream, new String(data, charSet), type, charSet);
				} else {
					printData(outputStream, data, type);
				}
			} else {
				// A missing or refused file still gets a 200 reply, with an empty body and
				// Content-Length 0.
				printData(outputStream, new byte[0], type);
			}

			in.close();
		}
	}

	public String getHttpPrefix() {
		return "http://127.0.0.1:" + HttpFileServer.getInstance().getPort() + "/";
	}

	public void startService() {
		// Fixed port 32609, the same one the PDB reader uses; encodingList is assigned only here.
		HttpFileServer.getInstance().start(this, 32609);

		String[] elements = { "gbk", "big5", "iso-8859-6", "ISO-8859-2", "ISO-8859-7", "ISO-8859-8", "euc-jp",
				"euc-kr", "ISO-8859-5", "ISO-8859-9", "iso-8859-1", "Cp1250", "EUC_CN", "Big5_HKSCS", "MS932",
				"MS949", "Cp1251", "Cp1256", "Cp1253", "Cp1255", "ISO-8859-6", "Cp1254", "MS874", "Cp1258" };
		encodingList = new ArrayList<String>(Arrays.asList(elements));
	}

	@Override
	public boolean loadMetaInfo(String bookmarkURL) {
		bookMetaInfo = BookMetaInfoManager.loadMetaInfo(filePath);

		if (bookmarkURL != null) {
			bookMetaInfo.setLastReadPage(bookmarkURL);
		}

		return false;
	}

	private String getCharSet(String content) {
		// Defaults to utf-8; a declared name counts only if encodingList holds it, and a
		// declaration with no closing quote tries iso-8859-1.
		String charSet = "utf-8";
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

	private void printHtml(OutputStream o, String content, String type, String charSet) {
		if (content != null) {
			try {
				PrintStream out = new PrintStream(o, true, charSet);
				out.println("HTTP/1.0 200 OK");
				out.println("Content-Type: " + type + ";charset=" + charSet);
				out.println("Connection: close");
				out.println("");
				out.println(content);
				out.close();
			} catch (Exception e) {
			}
		}
	}

	private void printData(OutputStream o, byte[] data, String type) {
		if (data != null) {
			try {
				DataOutputStream out = new DataOutputStream(o);
				out.writeBytes("HTTP/1.0 200 OK\r\n");
				out.writeBytes("Content-Type: " + type + "\r\n");
				int len = data.length;
				out.writeBytes("Content-Length: " + Integer.toString(len) + "\r\n");
				out.writeBytes("Connection: close\r\n");
				out.writeBytes("\r\n");
				out.write(data);
				out.close();
			} catch (Exception e) {
			}
		}
	}
}

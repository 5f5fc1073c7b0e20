/*
 * Shows a plain-text book in a local web view. loadFile records the path and guesses the charset
 * from the file's first bytes, and parseFile has the native library split the file into pages.
 * getPageAt or getFileContent then turn one page or the whole file into colored HTML. startService
 * registers this object with the shared HttpFileServer, whose connections reach serve. filePath,
 * encoding and pageNumber are shared by all these calls, so loadFile must come before parseFile
 * and before any content request.
 */
package org.welbeza.android.bookreader;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.welbeza.android.ebookreader.BookMetaInfoManager;

public class TxtBookReader extends BookReader {
	static {
		// The native methods below resolve against this library, which is loaded once when the
		// class is initialized.
		System.loadLibrary("chm-jni");
	}
	private AssetManager assetManager;
	private String filePath = "/";
	private int pageNumber = 1;
	private final int BLOCKSIZE = 1024 * 1024;
	private final int LINESPERPAGE = 25;
	private final int BUFFER = 1024 * 2;
	private String encoding = "UTF8";
	private final int PORT = 33081;
	private String bgColor = "#EFEFEF";
	private String txtColor = "#000000";

	protected TxtBookReader() {
	}

	public void setBgColor(String color) {
		bgColor = color;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setTextColor(String color) {
		txtColor = color;
	}

	public String getTxtColor() {
		return txtColor;
	}

	@Override
	public void setEncoding(String enc) {
		if (!enc.equals("null") && !enc.equals("")) {
			encoding = enc;
		}
	}

	@Override
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Only reports the next number and does not move pageNumber; at page 5 of 5 it returns -1.
	 */
	public int getNextPage() {
		int totalPages = getPageTotal();
		int newPageNumber = pageNumber + 1;
		if (newPageNumber > totalPages) {
			return -1;
		}
		return pageNumber + 1;
	}

	public int getPrevPage() {
		int newPageNumber = pageNumber - 1;
		if (newPageNumber < 1) {
			return -1;
		}
		return pageNumber - 1;
	}

	@Override
	public String getBookTitle() {
		int pos = filePath.lastIndexOf('/');
		String fileName = filePath.substring(pos + 1);
		return fileName;
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public boolean isReading(String bookPath) {
		return bookPath.equals(filePath);
	}

	@Override
	public void loadFile(final String bookPath) {
		filePath = bookPath;
		// Resetting before the try means a failed read or detection leaves "UTF8", not the
		// previous book's charset.
		encoding = "UTF8";
		pageNumber = 1;
		try {
			FileInputStream fis = new FileInputStream(bookPath);
			BufferedInputStream bis = new BufferedInputStream(fis);
			byte[] block = new byte[BUFFER];
			// Detection sees only what this single read returns, at most BUFFER bytes.
			bis.read(block);
			SinoDetect sinodetector = new SinoDetect();
			int id = sinodetector.detectEncoding(block);
			// The detector's numeric result indexes Encoding.javaname to get a Java charset name.
			encoding = Encoding.javaname[id];
			bis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void parseFile() {
		// The file is paged in 1 MB blocks at 25 lines per page; any non-null string returned is
		// written to standard error.
		String result = parseTxt(filePath, BLOCKSIZE, LINESPERPAGE);
		if (result != null) {
			System.err.println(result);
		}
	}

	private native byte[] getPage(String bookPath, int pageNumber);

	private native int getPageTotal();

	private native String parseTxt(String path, int blockSize, int linesPerPage);

	public boolean isReadingTxt() {
		return filePath.toLowerCase().trim().endsWith(".txt");
	}

	public String getFileContent() {
		String content = "Failed in loading/parsing file: " + filePath;
		if (filePath.toLowerCase().trim().endsWith(".txt")) {
			try {
				FileInputStream is = new FileInputStream(filePath);
				int size = is.available();
				byte[] data = new byte[size];
				is.read(data);
				is.close();
				ByteArrayOutputStream bao = new ByteArrayOutputStream(
						data.length);
				// Escaping works on raw bytes before decoding: '<' and '>' become entities and
				// each CR, LF or CRLF becomes one <BR>, so "a\r\nb" gives "a<BR>b".
				for (int i = 0; i < data.length; i++) {
					byte b = data[i];
					if (b == '<') {
						bao.write("&lt;".getBytes(), 0, 4);
					} else if (b == '>') {
						bao.write("&gt;".getBytes(), 0, 4);
					} else if (b == '\r' || b == '\n') {
						// treat CRLF as a single line break
						if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n') {
							++i;
						}
						bao.write("<BR>".getBytes(), 0, 4);
					} else {
						bao.write(data, i, 1);
					}
				}
				content = new String(bao.toByteArray(), encoding);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The wrapper is added even after a failure, so the caller then gets the failure
			// message as a colored page.
			content = "<HTML><BODY BGCOLOR=\"" + bgColor + "\"><FONT color=\""
					+ txtColor + "\">" + content + "</FONT></BODY></HTML>";
		} else {
			try {
				FileInputStream is = new FileInputStream(filePath);
				int size = is.available();
				byte[] data = new byte[size];
				is.read(data);
				is.close();
				content = new String(data, encoding);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return content;
	}

	public void setPageNumber(int number) {
		pageNumber = number;
	}

	private String getPage(int number) {
		String content = "Error in loading page " + number;
		byte[] contentInBytes = getPage(filePath, number);
		if (contentInBytes != null) {
			try {
				content = new String(contentInBytes, encoding);
				content = content.replaceAll("<", "&lt;");
				content = content.replaceAll(">", "&gt;");
				// CRLF is replaced first so that a Windows line break becomes one <BR>, not two.
				content = content.replaceAll("\r\n", "<BR>");
				content = content.replaceAll("\n", "<BR>");
				content = content.replaceAll("\r", "<BR>");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return content;
	}

	public int getTotalPages() {
		return getPageTotal();
	}

	public int getCurrentPage() {
		return pageNumber;
	}

	public String getPageAt(int number) {
		// Valid pages run from 1 to the native total; any other number gets plain "Out of range"
		// with no HTML wrapper.
		if (number < 1 || number > getPageTotal()) {
			return "Out of range";
		}
		String pageContent = getPage(number);
		String s = "<HTML><BODY BGCOLOR=" + bgColor + "><font color=\""
				+ txtColor + "\">" + pageContent + "</font></BODY></HTML>";
		return s;
	}

	@Override
	public String getHomepageURL() {
		return "1";
	}

	@Override
	public void startService() {
		// Registers this reader as the handler on PORT; getURLPrefix reads the port back from the
		// server.
		HttpFileServer.getInstance().start(this, PORT);
	}

	public String getURLPrefix() {
		return "http://127.0.0.1:" + HttpFileServer.getInstance().getPort();
	}

	@Override
	public boolean loadMetaInfo(String lastPage) {
		// Reads filePath, so it must follow loadFile; a given page replaces the stored last page,
		// and the result is always false.
		bookMetaInfo = BookMetaInfoManager.loadMetaInfo(filePath);
		if (lastPage != null) {
			bookMetaInfo.setLastReadPage(lastPage);
		}
		return false;
	}

	public void setAssets(AssetManager am) {
		assetManager = am;
	}

	byte[] getFileFromAsset(String filepath) {
		byte[] data;
		try {
			// serve keeps the leading slash of the path, which substring(1) drops; on IOException
			// this returns null, so printData fails and serve sends its fallback page.
			InputStream is = assetManager.open(filepath.substring(1));
			int size = is.available();
			data = new byte[size];
			is.read(data);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}

	@Override
	public void serve(InputStream input, OutputStream output) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(input),
				8000);
		String file = null;
		String line = reader.readLine();
		if (line != null) {
			// The whole line is URL-decoded, then the path is cut from the first slash up to "
			// HTTP/", slash included: "GET /1 HTTP/1.1" gives "/1".
			line = URLDecoder.decode(line, "UTF-8");
			file = line.substring(line.indexOf('/'), line.indexOf(" HTTP/"))
					.trim();
		}
		if (file == null) {
			output.close();
			reader.close();
			return;
		}
		String sf = file.toLowerCase();
		// Paths without a listed extension, such as "/1", count as HTML.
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
		if (type.compareTo("text/html") == 0) {
			// HTML requests always get the whole-file content, whatever path was asked for.
			result = printHtml(output, getFileContent(), type);
		} else {
			result = printData(output, getFileFromAsset(file), type);
		}
		// Both printers return false on null content or an exception, and then a fallback page
		// with a button to getHomepageURL is sent.
		if (!result) {
			String content = "<html><body BGCOLOR=" + bgColor
					+ "><font color=\"" + txtColor + "\">\u00ca\u00F3\u2020\u00ca\u2265\u00EF\u00ca\u00F2\u00E6\u00C1\u00A7\u222B\u00CB\u00D8\u2022\u00CA\u00F1\u00E1\u2030\u00AA\u2202" +
					"<br><button type=\"button\" onclick=\"window.location.href='"+getHomepageURL()+"'\">Click Me</button>" +
							" to go back to the homepage.</font></body></html>";
			printHtml(output, content, "text/html");
		}
		reader.close();
	}

	private boolean printHtml(OutputStream output, String content, String type) {
		if (content != null) {
			try {
				// The header names the same charset the body is written in; an unknown name makes
				// the constructor throw, so the method returns false. Closing the stream also
				// closes output.
				PrintStream out = new PrintStream(output, true, encoding);
				out.println("HTTP/1.1 200 OK");
				out.println("Content-Type: " + type + ";charset=" + encoding);
				out.println("Connection: close");
				out.println("");
				out.println(content);
				out.close();
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	private boolean printData(OutputStream output, byte[] content, String type) {
		if (content != null) {
			try {
				DataOutputStream out = new DataOutputStream(output);
				out.writeBytes("HTTP/1.1 200 OK\r\n");
				out.writeBytes("Content-Type: " + type + "\r\n");
				int len = content.length;
				// The length is the body's exact byte count.
				out.writeBytes("Content-Length: " + len + "\r\n");
				out.writeBytes("Connection: close\r\n");
				out.writeBytes("\r\n");
				out.write(content);
				out.close();
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}
}

/*
 * Reads a PalmDOC text book through PDBTxt and serves each text record as a generated HTML page on
 * a local HTTP port. parseFile opens the file and guesses its encoding from record 1. Page URLs
 * count from 1, page n shows record n-1, and page 0 or below maps to cover.html. Building any page
 * URL updates currentPage, which the next and previous methods read.
 */
package org.welbeza.android.bookreader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.util.zip.DataFormatException;

import org.welbeza.android.ebookreader.BookMetaInfoManager;
import org.welbeza.android.pdb.PDBTxt;

public class PDBBookReader extends BookReader {
	private String filePath;
	/**
	 * Background and text colours written into every generated page.
	 */
	private String bgColor = "#EFEFEF";
	private String txtColor = "#000000";
	private int currentPage = 0;
	private String encoding = "UTF-8";

	PDBTxt pdb_file;

	public int getCurrentPage() {
		return currentPage;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setTextColor(String txtColor) {
		this.txtColor = txtColor;
	}

	public String getTxtColor() {
		return txtColor;
	}

	public int getNextPage() {
		// With 5 records, page 4 gives 5 and page 5 gives -1; page 0 gives 1.
		return currentPage < getTotalPages() ? currentPage + 1 : -1;
	}

	public int getPrevPage() {
		// Page 1 steps back to 0, the cover URL; -1 comes only at 0 or below.
		return currentPage > 0 ? currentPage - 1 : -1;
	}

	public void setEncoding(String encoding) {
		if (!encoding.equals("null") && !encoding.equals("")) {
			this.encoding = encoding;
		}
	}

	public String getEncoding() {
		return encoding;
	}

	public String getBookTitle() {
		return pdb_file == null ? "" : pdb_file.getDbName();
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Building the URL also moves currentPage, so asking for the homepage resets the position to
	 * page 1.
	 */
	public String getHomepageURL() {
		return getPageUrl(1);
	}

	public String getPageUrl(int pageNo) {
		currentPage = pageNo;
		// Page 0 or below becomes "cover.html", which getHTML treats as out of range.
		return "http://127.0.0.1:" + HttpFileServer.getInstance().getPort() + "/" + (currentPage <= 0 ? "cover.html"
				: currentPage);
	}

	public boolean isReading(String bookPath) {
		return bookPath.equals(filePath);
	}

	public void loadFile(String bookPath) {
		filePath = bookPath;
	}

	public boolean loadMetaInfo(String bookmarkURL) {
		bookMetaInfo = BookMetaInfoManager.loadMetaInfo(filePath);

		if (bookmarkURL != null) {
			bookMetaInfo.setLastReadPage(bookmarkURL);
		}

		return false;
	}

	/** 0 when the file could not be read as a PalmDOC book. */
	public int getTotalPages() {
		return pdb_file == null ? 0 : pdb_file.getNumDataRecords();
	}

	public void parseFile() {
		pdb_file = null;
		try {
			pdb_file = new PDBTxt(new File(filePath));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DataFormatException e) {
			e.printStackTrace();
		}
		try {
			// Record 1 is the sample for encoding detection; if the file failed to open, the
			// resulting exception is caught here as well and the previous encoding stays.
			byte[] block = pdb_file.readRecord(1);
			SinoDetect sinodetector = new SinoDetect();
			int id = sinodetector.detectEncoding(block);
			encoding = Encoding.javaname[id];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getHTML(String filename) {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><head></head><body margin='0px' bgcolor=\"" + bgColor + "\">");
		// A name that is no page number, such as the cover.html that page 0 gives, is out of range.
		int pageNo = filename.matches("\\d+") ? Integer.parseInt(filename) : 0;
		String s;
		// Out-of-range pages get the bare text "Out of range", not the page shell built so far.
		if (pageNo < 1 || pageNo > getTotalPages()) {
			s = "Out of range";
		} else {
			sb.append("<font color=\"" + txtColor + "\">");
			String content = "";
			try {
				// Pages start at 1 and records at 0, so page n reads record n-1; a failed read
				// leaves the body empty.
				content = pdb_file.readTextRecord(pageNo - 1, encoding);
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Markup characters are escaped first, and "\r\n" is replaced before lone "\n" and
			// "\r" so that a two-character line ending gives one break, not two.
			content = content.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\r\n", "<BR>");
			content = content.replaceAll("\n", "<BR>").replaceAll("\r", "<BR>");
			sb.append(content);
			sb.append("</font>");
			sb.append("</body></html>");
			s = sb.toString();
		}
		return s;
	}

	public void serve(InputStream inputStream, OutputStream outputStream) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream), 8000);
		String file = null;

		String line = in.readLine();
		if (line != null) {
			line = URLDecoder.decode(line, "UTF-8");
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
			}

			if (type.equals("text/html")) {
				// Only page requests are answered; for image, script or style paths nothing is
				// written.
				printHtml(outputStream, getHTML(sf), type);
			}

			in.close();
		}
	}

	public void startService() {
		HttpFileServer.getInstance().start(this, 32609);
	}

	private void printHtml(OutputStream o, String content, String type) {
		if (content != null) {
			try {
				// The page text is already a Java string decoded with the book's encoding, so it
				// is always sent as UTF-8.
				PrintStream out = new PrintStream(o, true, "UTF8");
				out.println("HTTP/1.0 200 OK");
				out.println("Content-Type: " + type + ";charset=UTF8");
				out.println("Connection: close");
				out.println("");
				out.println(content);
				out.close();
			} catch (Exception e) {
			}
		}
	}

}

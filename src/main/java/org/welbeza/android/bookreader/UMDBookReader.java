/*
 * Reads UMD books through a native library and serves them as HTML to a local web view. loadFile
 * only stores the path, and parseFile must follow it. parseFile reads UTF-16LE metadata; for text
 * books it inflates every compressed block once to record its decompressed size, and for image
 * books it lists one entry per page. serve routes "cover.html" and chapter numbers to getHTML and
 * image names to getFile. Chapter text is rebuilt by walking the blocks with a running offset and
 * slicing those that overlap the chapter's byte range; currentPage is 0 for the cover and counts
 * chapters from 1.
 */
package org.welbeza.android.bookreader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Inflater;

import org.welbeza.android.ebookreader.BookMetaInfoManager;

public class UMDBookReader extends BookReader {
	private String filePath;
	private String title = "";
	private String author = "";
	private String year = "";
	private String month = "";
	private String day = "";
	private String category = "";
	private String publisher = "";
	/**
	 * One entry per chapter or image; it is null until parseFile runs, which getTotalPages relies
	 * on.
	 */
	private List<String> chapterList;
	/**
	 * Decompressed byte size of each content block, indexed like getPageContent.
	 */
	private List<Integer> pageSizeList;

	private native byte[] getPublisher();

	private native byte[] getCategory();

	private native byte[] getPublishDay();

	private native byte[] getPublishMonth();

	private native byte[] getPublishYear();

	private native byte[] getAuthor();

	private native byte[] getTitle();

	private native int parseUMDFile(String path);

	private native int getBookType();

	private native byte[][] getChapters();

	private native int getContentLength();

	private native int getChapterOffset(int chapterNo);

	private native byte[] getPageContent(int pageNo);

	private native int getPageCount();

	private native byte[] getCoverImage();

	private String bgColor = "#EFEFEF";
	private String txtColor = "#000000";

	private int currentPage = 0;

	public UMDBookReader() {
		try {
			// Every native method above needs this library loaded first.
			System.loadLibrary("umd-jni");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<String> getChapterList() {
		return this.chapterList;
	}

	public int getCurrentPage() {
		return currentPage;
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
	public void setEncoding(String encoding) {
	}

	public int getNextPage() {
		// With 10 chapters, page 9 gives 10 and page 10 gives -1.
		return (currentPage < getTotalPages()) ? (currentPage + 1) : -1;
	}

	public int getPrevPage() {
		// Page 1 leads back to 0, the cover.
		return (currentPage > 0) ? (currentPage - 1) : -1;
	}

	@Override
	public String getBookTitle() {
		return title;
	}

	@Override
	public String getEncoding() {
		// UMD text is UTF-16LE throughout, so the charset is fixed and setEncoding changes
		// nothing.
		return "UTF-16LE";
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public String getHomepageURL() {
		return "http://127.0.0.1:" + HttpFileServer.getInstance().getPort()
				+ "/cover.html";
	}

	public String getPageUrl(int pageNo) {
		// Also moves currentPage; zero or below maps to the cover, so 3 gives ".../3" and 0 gives
		// ".../cover.html".
		currentPage = pageNo;
		return "http://127.0.0.1:" + HttpFileServer.getInstance().getPort()
				+ "/"
				+ ((currentPage <= 0) ? "cover.html" : currentPage);
	}

	@Override
	public boolean isReading(String filePath) {
		return filePath.equals(this.filePath);
	}

	@Override
	public void loadFile(String path) {
		filePath = path;
	}

	@Override
	public boolean loadMetaInfo(String bookmark) {
		// Reads filePath, so it must follow loadFile; the result is always false.
		bookMetaInfo = BookMetaInfoManager.loadMetaInfo(filePath);
		if (bookmark != null) {
			bookMetaInfo.setLastReadPage(bookmark);
		}
		return false;
	}

	public int getTotalPages() {
		return chapterList.size();
	}

	@Override
	public void parseFile() {
		parseUMDFile(filePath);
		try {
			title = new String(getTitle(), "UTF-16LE");
			author = new String(getAuthor(), "UTF-16LE");
			year = new String(getPublishYear(), "UTF-16LE");
			month = new String(getPublishMonth(), "UTF-16LE");
			day = new String(getPublishDay(), "UTF-16LE");
			category = new String(getCategory(), "UTF-16LE");
			publisher = new String(getPublisher(), "UTF-16LE");
			chapterList = new ArrayList<String>();
			if (getBookType() == 1) // text book
			{
				byte[][] chapterTitles = getChapters();
				for (byte[] res : chapterTitles) {
					chapterList.add(new String(res, "UTF-16LE"));
				}
				pageSizeList = new ArrayList<Integer>();
				int pageCount = getPageCount();
				for (int i = 0; i < pageCount; i++) {
					byte[] pageContent = getPageContent(i);
					try {
						// Only the size is kept here; the text is inflated again in readPage. A
						// block of 2500 bytes passes through the 1 KB buffer as 1024, 1024 and
						// 452.
						Inflater decompressor = new Inflater();
						decompressor.setInput(pageContent);
						int size = 0;
						byte[] buf = new byte[1024];
						// A block that is cut short or needs a dictionary gives what it has.
						while (!decompressor.finished()) {
							int l = decompressor.inflate(buf);
							size += l;
							if (l == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
								break;
						}
						decompressor.end();
						pageSizeList.add(size);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (getBookType() == 2) // image book, one image per page
			{
				int pageCount = getPageCount();
				for (int i = 0; i < pageCount; i++) {
					chapterList.add("" + i);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private String readPage(int pageNo, int pageOffset, int startPosition,
			int endPosition) {
		// pageOffset is where this block starts in the whole decompressed text, and the chapter
		// spans startPosition to endPosition; all three are byte offsets, two bytes per UTF-16LE
		// character.
		byte[] pageContent = getPageContent(pageNo);
		try {
			Inflater decompressor = new Inflater();
			decompressor.setInput(pageContent);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(
					pageContent.length);
			byte[] buf = new byte[1024];
			while (!decompressor.finished()) {
				int count = decompressor.inflate(buf);
				bos.write(buf, 0, count);
				if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
					break;
			}
			decompressor.end();
			bos.close();
			byte[] decompressedData = bos.toByteArray();
			int begin = 0;
			int length = 0;
			// With 1000-byte blocks and a chapter from 1500 to 2300, block 1 at offset 1000 gives
			// begin 500 and length 500, and block 2 at offset 2000 gives begin 0 and length 300,
			// 800 bytes in all.
			if (pageOffset < startPosition) {
				if (pageOffset + pageSizeList.get(pageNo) >= endPosition) {
					length = endPosition - startPosition;
				} else {
					length = pageOffset + pageSizeList.get(pageNo)
							- startPosition;
				}
				begin = startPosition - pageOffset;
			} else {
				if (pageOffset + pageSizeList.get(pageNo) >= endPosition) {
					length = endPosition - pageOffset;
				} else {
					length = pageSizeList.get(pageNo);
				}
			}
			// If the slice would be as long as the block or longer, the whole block is used.
			if (length < decompressedData.length) {
				byte[] chapterData = new byte[length];
				System.arraycopy(decompressedData, begin, chapterData, 0,
						length);
				String text = new String(chapterData, "UTF-16LE");
				// Escaping comes before the markup is added, and U+2029, the paragraph separator,
				// becomes a line break.
				return escapeHtml(text).replace("\u2029", "<br>");
			} else {
				String text = new String(decompressedData, "UTF-16LE");
				return escapeHtml(text).replace("\u2029", "<br>");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Each character is seen once, so entities produced here are never escaped again; null gives
	 * an empty string.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String getHTML(String fileString) {
		StringBuilder sb = new StringBuilder();
		if (fileString.equals("cover.html")) {
			sb.append("<html><head></head><body margin='0px' bgcolor=\""
					+ bgColor + "\">");
			// Showing the cover resets currentPage, so getPrevPage then gives -1.
			currentPage = 0;
			sb.append("<font color=\"" + txtColor + "\">");
			sb.append("<center><img src='./cover.jpg'/></center><br>");
			sb.append("<center>" + escapeHtml(title) + "</center><br>");
			sb.append("<center>" + escapeHtml(author) + "</center><br>");
			sb.append("<center>" + escapeHtml(year) + "-" + escapeHtml(month)
					+ "-" + escapeHtml(day) + "</center><br>");
			sb.append("<center>" + escapeHtml(category) + "</center><br>");
			sb.append("<center>" + escapeHtml(publisher) + "</center><br>");

			sb.append("</font>");
		} else {
			sb.append("<html><head></head><body margin='0px' bgcolor=\""
					+ bgColor + "\">");
			int pageNo = Integer.parseInt(fileString);
			// URL numbers start at 1 and become zero-based indexes for the native calls.
			if (pageNo < 1 || pageNo > getTotalPages()) {
				return "Out of range";
			}
			--pageNo;
			if (getBookType() == 1) {
				sb.append("<font color=\"" + txtColor + "\">");
				int startPosition = getChapterOffset(pageNo);
				int endPosition = getChapterOffset(pageNo + 1);
				// A negative end offset is replaced by the total content length, so the chapter
				// runs to the end of the text.
				if (endPosition < 0) {
					endPosition = getContentLength();
				}
				int pageOffset = 0;
				// A block is read when it ends at or after the chapter start and begins at or
				// before its end; with 1000-byte blocks and a chapter from 1500 to 2300, only
				// blocks 1 and 2 qualify.
				for (int i = 0; i < pageSizeList.size(); ++i) {
					if (pageOffset + pageSizeList.get(i) >= startPosition
							&& pageOffset <= endPosition) {
						sb.append(readPage(i, pageOffset, startPosition,
								endPosition));
					}
					pageOffset += pageSizeList.get(i);
				}
				sb.append("</font>");
			} else if (getBookType() == 2) {
				// The image is named by the zero-based index, so URL "1" shows "0.jpg", which
				// getFile reads as getPageContent(0).
				sb.append("<html><head><style type=\"text/css\"> body { width: 100%; height: 100%; "
						+ "background-image: url('"
						+ pageNo
						+ ".jpg'); background-repeat: no-repeat; background-position: center center; } </style></head>"
						+ "<body margin='0px' bgcolor=\"" + bgColor + "\">");
			}
		}

		sb.append("</body></html>");
		return sb.toString();
	}

	private byte[] getFile(String fileString) {
		byte[] data;
		if (fileString.equals("cover.jpg")) {
			data = getCoverImage();
		} else {
			// serve calls this only for names ending in a listed extension, so a dot is always
			// present; "12.jpg" gives image 12.
			int dotPos = fileString.indexOf('.');
			// A name that is no picture number, such as favicon.ico, gets an empty answer.
			String number = fileString.substring(0, dotPos);
			int imageNo = number.matches("\\d+") ? Integer.parseInt(number) : -1;
			data = imageNo < 0 ? new byte[0] : getPageContent(imageNo);
		}
		return data;
	}

	@Override
	public void serve(InputStream input, OutputStream output) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(input),
				8000);
		String file = null;
		String line = reader.readLine(); // eg: GET /500.jpeg HTTP/1.1
		if (line != null) {
			line = URLDecoder.decode(line, "UTF-8");
			// The leading slash is skipped: "GET /3 HTTP/1.1" gives "3".
			file = line.substring(line.indexOf('/') + 1, line.indexOf(" HTTP/"))
					.trim();
		}
		if (file == null) {
			output.close();
			reader.close();
			return;
		}
		// Routing uses the lowercased name, so getHTML and getFile receive it in lower case.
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
			printHtml(output, getHTML(sf), type);
		} else {
			printData(output, getFile(sf), type);
		}
		reader.close();
	}

	@Override
	public void startService() {
		// Registers this reader as the handler on port 32609; page URLs read the port back through
		// getPort.
		HttpFileServer.getInstance().start(this, 32609);
	}

	private void printHtml(OutputStream output, String content, String type) {
		if (content != null) {
			try {
				// Header and body always use UTF8, independent of getEncoding; closing the stream
				// also closes output, and errors are dropped.
				PrintStream out = new PrintStream(output, true, "UTF8");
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

	private void printData(OutputStream output, byte[] content, String type) {
		if (content != null) {
			try {
				DataOutputStream out = new DataOutputStream(output);
				out.writeBytes("HTTP/1.0 200 OK\r\n");
				out.writeBytes("Content-Type: " + type + "\r\n");
				int len = content.length;
				// The length is the exact byte count of the image or file data.
				out.writeBytes("Content-Length: " + Integer.toString(len)
						+ "\r\n");
				out.writeBytes("Connection: close\r\n");
				out.writeBytes("\r\n");
				out.write(content);
				out.close();
			} catch (Exception e) {
			}
		}
	}
}

/*
 * Robolectric tests that open real and generated books through BookReaderManager, start each
 * reader's local HTTP service, and check the HTML, pictures and navigation it serves. The static
 * helpers build test books, either numbered-line text files or UMD books made through UmdWriter,
 * and fetch URLs. They are public so other tests can reuse them.
 */
package org.welbeza.android.bookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welbeza.android.chmlib.HhcNode;

@RunWith(RobolectricTestRunner.class)
public class BookReadersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Title, author, year, month, day, category and publisher, in the order UmdWriter.textBook
	 * expects; the cover shows the date parts joined as 2024-5-6.
	 */
	static final String[] FIELDS = { "The Title", "An Author", "2024", "5", "6", "Novel", "A Press" };
	/**
	 * Every chapter but the last ends in U+2029, which the reader must render as <br>. The <b>
	 * checks HTML escaping, and at 52 characters the second chapter runs across several
	 * 20-character blocks.
	 */
	public static final String[] CHAPTERS = { "First chapter.\u2029", "Second <b> chapter, long enough to span two blocks.\u2029",
			"Last chapter ends here." };

	/** Opens a book as MainView's loading thread does. */
	public static BookReader open(String type, String path) {
		BookReader reader = BookReaderManager.getInstance().getReader(type);
		reader.loadFile(path);
		if (!reader.loadMetaInfo(null))
			reader.parseFile();
		reader.startService();
		return reader;
	}

	/** The whole response, headers included, as ISO-8859-1 text; the body's bytes in body[0]. */
	public static String fetch(String url, byte[]... body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();
		in.transferTo(bytes);
		in.close();
		if (body.length > 0)
			body[0] = bytes.toByteArray();
		// ISO-8859-1 turns each byte into one char, so binary bodies pass through unchanged; the
		// content type comes first, on its own line.
		return connection.getContentType() + "\n" + bytes.toString("ISO-8859-1");
	}

	static final String[] TITLES = { "One", "Two", "Three" };

	public static File umdTextBook(File file) throws Exception {
		// Blocks of 20 characters with nothing cut off, so the 90 characters of CHAPTERS make five
		// zlib blocks.
		return UmdWriter.textBook(file, FIELDS, TITLES, CHAPTERS, 20, 0);
	}

	public static File lines(File file, int count, String encoding, String extra) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= count; i++)
			text.append("line ").append(i).append(i == 30 ? extra : "").append('\n');
		Files.write(file.toPath(), text.toString().getBytes(encoding));
		return file;
	}

	@Test
	public void chmServesHomePicturesAndContentsInOrder() throws Exception {
		ChmBookReader reader = (ChmBookReader) open("chm", new File("src/test/resources/books/sample.chm").getAbsolutePath());
		assertEquals("Sample Help Book", reader.getBookTitle());
		assertTrue(fetch(reader.getHomepageURL()).contains("<p>Welcome</p>"));
		byte[][] picture = new byte[1][];
		assertTrue(fetch(reader.getURLPrefix() + "/pic.png", picture).startsWith("image/png"));
		assertArrayEquals(Files.readAllBytes(new File("src/test/resources/books/chm/pic.png").toPath()), picture[0]);

		List<HhcNode> top = reader.getRootNode().getChildren();
		assertEquals("Part One", top.get(0).getName());
		assertEquals("/", top.get(0).getLocal());
		HhcNode first = top.get(0).getChildren().get(0);
		assertEquals("Chapter 1", first.getName());
		assertTrue(fetch(reader.getCurrentNodeURL(first)).contains("Chapter one text"));
		String second = reader.getNextURL(reader.getCurrentNodeURL(first));
		assertTrue(fetch(second).contains("Chapter one, part a"));
		String third = reader.getNextURL(second);
		assertEquals(reader.getCurrentNodeURL(top.get(1)), third);
		assertNull(reader.getNextURL(third));
		assertEquals(second, reader.getPrevURL(third));
		assertNull(reader.getPrevURL(reader.getCurrentNodeURL(first)));

		String missing = fetch(reader.getURLPrefix() + "/missing.htm");
		assertTrue(missing.contains("window.location.href='" + reader.getHomepageURL() + "'"));
	}

	@Test
	public void txtPagesByLinesAndServesOtherTextWhole() throws Exception {
		TxtBookReader reader = (TxtBookReader) open("txt", lines(tmp.newFile("long.txt"), 1010, "UTF-8", " <b>").getPath());
		assertEquals(41, reader.getTotalPages());
		StringBuilder page2 = new StringBuilder();
		for (int i = 26; i <= 50; i++)
			page2.append("line ").append(i).append(i == 30 ? " &lt;b&gt;" : "").append("<BR>");
		assertTrue(reader.getPageAt(2).contains("\">" + page2 + "</font>"));
		assertTrue(reader.getPageAt(41).contains("\">line 1001<BR>"));
		assertEquals("Out of range", reader.getPageAt(0));
		assertEquals("Out of range", reader.getPageAt(42));

		String chinese = SinoDetectTest.CHINESE;
		File gbk = tmp.newFile("gbk.txt");
		Files.write(gbk.toPath(), (chinese + "\n").getBytes("GBK"));
		reader = (TxtBookReader) open("txt", gbk.getPath());
		// The GBK-encoded file must be detected as GBK and decoded back to the same characters.
		assertEquals("GBK", reader.getEncoding());
		assertTrue(reader.getPageAt(1).contains(chinese + "<BR>"));

		File log = lines(tmp.newFile("notes.log"), 3, "UTF-8", "");
		reader = (TxtBookReader) open("txt", log.getPath());
		// This .log file is served whole at the path /dummy. The body is the file's text plus one
		// more newline, and the content type carries the Java charset name.
		assertEquals("text/html;charset=UTF8\nline 1\nline 2\nline 3\n\n", fetch(reader.getURLPrefix() + "/dummy"));
	}

	@Test
	public void umdShowsCoverAndEachChapterExactly() throws Exception {
		UMDBookReader reader = (UMDBookReader) open("umd", umdTextBook(tmp.newFile("book.umd")).getPath());
		String cover = fetch(reader.getHomepageURL());
		// Each cover field must appear centered on a line of its own.
		for (String field : new String[] { "The Title", "An Author", "2024-5-6", "Novel", "A Press" })
			assertTrue(field, cover.contains("<center>" + field + "</center>"));
		assertEquals(3, reader.getTotalPages());
		String[] html = { "First chapter.<br>", "Second &lt;b&gt; chapter, long enough to span two blocks.<br>",
				"Last chapter ends here." };
		// Page n must be chapter n alone, escaped, in black, with U+2029 turned into <br>.
		for (int n = 1; n <= 3; n++)
			assertTrue(fetch(reader.getPageUrl(n)).contains("<font color=\"#000000\">" + html[n - 1] + "</font>"));

		// blocks that lack their last 4 bytes, the zlib checksum: the text is all there
		File cut = UmdWriter.textBook(tmp.newFile("cut.umd"), FIELDS, TITLES, CHAPTERS, 20, 4);
		// Parsing runs on a daemon thread joined for at most 20 seconds, so a parser that never
		// finishes fails the assertion instead of hanging the test run. The pages are then fetched
		// again through the first reader's URLs.
		Thread parse = new Thread(() -> open("umd", cut.getPath()));
		parse.setDaemon(true);
		parse.start();
		parse.join(20000);
		assertFalse("parsing ends", parse.isAlive());
		for (int n = 1; n <= 3; n++)
			assertTrue(fetch(reader.getPageUrl(n)).contains("<font color=\"#000000\">" + html[n - 1] + "</font>"));
	}

	@Test
	public void umdPictureBookServesPicturesAndCover() throws Exception {
		// Each picture starts with 0xFF 0xD8, the JPEG start-of-image marker, and the server must
		// answer image/jpeg for them.
		byte[] cover = { (byte) 0xFF, (byte) 0xD8, 1 };
		byte[] page1 = { (byte) 0xFF, (byte) 0xD8, 2 };
		byte[] page2 = { (byte) 0xFF, (byte) 0xD8, 3, 3 };
		UMDBookReader reader = (UMDBookReader) open("umd",
				UmdWriter.pictureBook(tmp.newFile("pictures.umd"), "Pictures", cover, page1, page2).getPath());
		assertEquals(2, reader.getTotalPages());
		// Picture files are numbered from 0, so page 2 shows 1.jpg, whose bytes are page2; the
		// cover is served as cover.jpg.
		assertTrue(fetch(reader.getPageUrl(2)).contains("url('1.jpg')"));
		byte[][] body = new byte[1][];
		assertTrue(fetch("http://127.0.0.1:" + HttpFileServer.getInstance().getPort() + "/1.jpg", body).startsWith("image/jpeg"));
		assertArrayEquals(page2, body[0]);
		fetch("http://127.0.0.1:" + HttpFileServer.getInstance().getPort() + "/cover.jpg", body);
		assertArrayEquals(cover, body[0]);

		// parseUMDFile is private, so the test reaches it by reflection; a plain text file must
		// give a nonzero result.
		Method parse = UMDBookReader.class.getDeclaredMethod("parseUMDFile", String.class);
		parse.setAccessible(true);
		assertNotEquals(0, parse.invoke(reader, lines(tmp.newFile("not.umd"), 3, "UTF-8", "").getPath()));
	}
}

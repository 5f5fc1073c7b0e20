/*
 * Builds a UMD file in memory as a stream of '#' function blocks and '$' data blocks, then writes
 * it out in one go. textBook and pictureBook write a header and their content blocks, and both
 * close through end. indirect pairs a function block with the next data block by id, so nextId is
 * what ties the two together.
 */
package org.welbeza.android.bookreader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

/** Writes UMD test books (shared/FORMATS.md): text books with chapters, and picture books. */
public class UmdWriter {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private int nextId = 0x3000;

	/**
	 * Little-endian: le(0x1234, 2) writes 0x34 and then 0x12.
	 */
	private void le(long value, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write((int) (value >> (8 * i)));
	}

	private void function(int type, byte[] data) {
		out.write('#');
		le(type, 2);
		out.write(0);
		// The length counts the 5 header bytes and is written as a single byte, so it holds only
		// for data of up to 250 bytes.
		le(5 + data.length, 1);
		out.write(data, 0, data.length);
	}

	private int data(byte[] data) {
		out.write('$');
		// Ids are handed out from 0x3001 upward, one for each data block, and the length counts
		// the 9 header bytes.
		le(++nextId, 4);
		le(9 + data.length, 4);
		out.write(data, 0, data.length);
		return nextId;
	}

	private static byte[] u32s(int... values) {
		byte[] bytes = new byte[values.length * 4];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (values[i / 4] >> (8 * (i % 4)));
		return bytes;
	}

	/** A function block naming an id, then the data block of that id. */
	private void indirect(int type, byte[] prefix, byte[] data) {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		head.write(prefix, 0, prefix.length);
		// nextId + 1 is the id that the following data() call will take, so no other data block
		// may be written between the two calls.
		head.write(u32s(nextId + 1), 0, 4);
		function(type, head.toByteArray());
		data(data);
	}

	private void header(int bookType, String... fields) throws IOException {
		out.write(new byte[] { (byte) 0x89, (byte) 0x9B, (byte) 0x9A, (byte) 0xDE });
		function(0x01, new byte[] { (byte) bookType, 0x12, 0x34 });
		for (int i = 0; i < fields.length; i++)
			function(0x02 + i, fields[i].getBytes("UTF-16LE"));
	}

	private void end(int[] contentIds, byte[] cover, File file) throws IOException {
		indirect(0x81, new byte[0], u32s(contentIds));
		if (cover != null)
			indirect(0x82, new byte[] { 1 }, cover);
		// This last block is 9 bytes long, so out.size() + 9 is the length of the finished file.
		function(0x0C, u32s(out.size() + 9));
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(out.toByteArray());
		fos.close();
	}

	/**
	 * fields: title, author, year, month, day, category, publisher. The chapters' text is cut into
	 * zlib blocks of blockChars characters each, less their last cut bytes.
	 */
	public static File textBook(File file, String[] fields, String[] titles, String[] chapters, int blockChars, int cut)
			throws IOException {
		UmdWriter w = new UmdWriter();
		w.header(1, fields);
		String text = String.join("", chapters);
		// For CHAPTERS the text is 15 + 52 + 23 = 90 characters, so this records 180 bytes, and
		// the chapter offsets below come to 0, 30 and 134.
		w.function(0x0B, u32s(text.length() * 2));
		int[] offsets = new int[chapters.length];
		for (int i = 1; i < chapters.length; i++)
			offsets[i] = offsets[i - 1] + chapters[i - 1].length() * 2;
		w.indirect(0x83, new byte[0], u32s(offsets));
		ByteArrayOutputStream names = new ByteArrayOutputStream();
		for (String title : titles) {
			byte[] bytes = title.getBytes("UTF-16LE");
			names.write(bytes.length);
			names.write(bytes);
		}
		w.indirect(0x84, new byte[0], names.toByteArray());
		// Ceiling division: 90 characters in blocks of 20 make 5 blocks, and the last one holds 10
		// characters.
		int blocks = (text.length() + blockChars - 1) / blockChars;
		int[] ids = new int[blocks];
		for (int i = 0; i < blocks; i++) {
			byte[] raw = text.substring(i * blockChars, Math.min(text.length(), (i + 1) * blockChars)).getBytes("UTF-16LE");
			Deflater deflater = new Deflater();
			deflater.setInput(raw);
			deflater.finish();
			byte[] zipped = new byte[raw.length + 64];
			// cut drops that many bytes off the end of each deflated block.
			byte[] block = new byte[deflater.deflate(zipped) - cut];
			System.arraycopy(zipped, 0, block, 0, block.length);
			ids[i] = w.data(block);
			w.function(0xF1, new byte[16]);
			w.function(0x0A, u32s(0x1234));
		}
		w.end(ids, null, file);
		return file;
	}

	public static File pictureBook(File file, String title, byte[] cover, byte[]... pictures) throws IOException {
		UmdWriter w = new UmdWriter();
		w.header(2, title);
		int[] ids = new int[pictures.length];
		for (int i = 0; i < pictures.length; i++)
			ids[i] = w.data(pictures[i]);
		w.end(ids, cover, file);
		return file;
	}
}

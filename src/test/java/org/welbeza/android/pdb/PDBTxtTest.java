/*
 * Builds small PalmDOC files byte by byte with writePdb and reads them back through PDBTxt. Record
 * 0 holds the header, so text record n is file record n + 1: readRecord(2) and readTextRecord(1)
 * return the same text. Other tests cover compressed text and the files PDBTxt must refuse with
 * DataFormatException.
 */
package org.welbeza.android.pdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.DataFormatException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDBTxtTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a PDB file: the 78-byte header, the record list, record 0, then the text records. */
	public static File writePdb(File file, String typeCreator, int compression, byte[]... records) throws Exception {
		// The whole file is built in memory and then written in one go.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] name = new byte[32];
		// The name field is 32 bytes, zero-padded after the 11 bytes of "Sample Book".
		System.arraycopy("Sample Book".getBytes("ISO-8859-1"), 0, name, 0, 11);
		out.write(name);
		// 32 name bytes, 28 zero bytes, 8 type/creator characters, 8 more zero bytes and the
		// 2-byte count make a 78-byte header.
		out.write(new byte[28]);
		out.writeBytes(typeCreator);
		out.write(new byte[8]);
		// The record count includes record 0.
		out.writeShort(records.length + 1);
		// Record data begins after the header and one 8-byte entry per record. For two text
		// records that is 78 + 24 = 102; record 0 takes 16 bytes, so the text records start at 118
		// and 123.
		int offset = 78 + 8 * (records.length + 1);
		out.writeInt(offset);
		out.writeInt(0);
		// Record 0 is 16 bytes: the compression, a zero short, a zero int, the text record count,
		// 4096 and a zero int.
		offset += 16;
		for (byte[] record : records) {
			out.writeInt(offset);
			out.writeInt(0);
			offset += record.length;
		}
		out.writeShort(compression);
		out.writeShort(0);
		out.writeInt(0);
		out.writeShort(records.length);
		out.writeShort(4096);
		out.writeInt(0);
		for (byte[] record : records)
			out.write(record);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(bytes.toByteArray());
		fos.close();
		return file;
	}

	@Test
	public void readsUncompressedRecords() throws Exception {
		PDBTxt pdb = new PDBTxt(writePdb(tmp.newFile("a.pdb"), "TEXtREAd", 1, "Hello".getBytes(), "World".getBytes()));
		assertEquals("Sample Book", pdb.getDbName());
		assertEquals(2, pdb.getNumDataRecords());
		assertArrayEquals("World".getBytes(), pdb.readRecord(2));
		assertEquals("Hello", pdb.readTextRecord(0, "UTF-8"));
		assertEquals("World", pdb.readTextRecord(1, "UTF-8"));
	}

	@Test
	public void decompressesPalmDocRecords() throws Exception {
		// a literal run of two bytes, three plain bytes, a copy of 6 from 3 back, a space pair
		byte[] record = { 2, 'X', 'Y', 'a', 'b', 'c', (byte) 0x80, 0x1B, (byte) 0xE8, 0x00 };
		PDBTxt pdb = new PDBTxt(writePdb(tmp.newFile("b.pdb"), "TEXtREAd", 2, record));
		assertEquals("XYabcabcabc h\0", pdb.readTextRecord(0, "ISO-8859-1"));
		try {
			// Only one text record was written, so index 1 is out of range.
			pdb.readTextRecord(1, "UTF-8");
			fail("past the last text record");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void refusesOtherFiles() throws Exception {
		// One file has another type and creator, and the other carries a compression value that
		// PDBTxt does not accept; both must be refused.
		for (File file : new File[] { writePdb(tmp.newFile("c.pdb"), "BOOKMOBI", 2, "x".getBytes()),
				writePdb(tmp.newFile("d.pdb"), "TEXtREAd", 17480, "x".getBytes()) }) {
			try {
				new PDBTxt(file);
				fail(file.getName() + " taken as PalmDOC");
			} catch (DataFormatException expected) {
			}
		}
	}
}

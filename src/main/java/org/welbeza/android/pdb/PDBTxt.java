/*
 * Reads the whole file into memory and checks the type and creator at offset 60. It then builds a
 * table of record start offsets ending in the file length, so record i spans offsets[i] up to
 * offsets[i + 1]. The DOC header in record 0 supplies the compression kind and the text record
 * count. readTextRecord copies one record, expands it when it is compressed, and decodes it with
 * the caller's charset.
 */
package org.welbeza.android.pdb;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.DataFormatException;

/**
 * A PalmDOC text book (.pdb, type "TEXt", creator "REAd"). Record 0 is the DOC header; records 1
 * to getNumDataRecords() hold the text, stored as is or PalmDOC-compressed.
 */
public class PDBTxt {
	private static final int NO_COMPRESSION = 1;
	private static final int PALMDOC_COMPRESSION = 2;

	private final byte[] data;
	private final int[] recordOffsets;
	private final String dbName;
	private final int compression;
	private final int numDataRecords;

	public PDBTxt(File file) throws IOException, DataFormatException {
		data = Files.readAllBytes(file.toPath());
		if (data.length < 78 || !new String(data, 60, 8, "ISO-8859-1").equals("TEXtREAd")) {
			throw new DataFormatException("not a PalmDOC text book");
		}
		int nameLength = 0;
		while (nameLength < 32 && data[nameLength] != 0) {
			nameLength++;
		}
		dbName = new String(data, 0, nameLength, "ISO-8859-1");
		int count = readShort(76);
		if (count < 1 || 78 + 8 * count > data.length) {
			throw new DataFormatException("bad record list");
		}
		recordOffsets = new int[count + 1];
		for (int i = 0; i < count; i++) {
			recordOffsets[i] = readInt(78 + 8 * i);
		}
		recordOffsets[count] = data.length;
		int header = recordOffsets[0];
		compression = readShort(header);
		if (compression != NO_COMPRESSION && compression != PALMDOC_COMPRESSION) {
			throw new DataFormatException("unknown compression " + compression);
		}
		// Capped at count - 1 so that a header claiming more text records than the file lists
		// cannot index past the offset table.
		numDataRecords = Math.min(readShort(header + 8), count - 1);
	}

	private int readShort(int pos) {
		// Big-endian: the bytes 0x01 0x02 give 258.
		return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
	}

	private int readInt(int pos) {
		return (readShort(pos) << 16) | readShort(pos + 2);
	}

	public String getDbName() {
		return dbName;
	}

	public int getNumDataRecords() {
		return numDataRecords;
	}

	/** The raw bytes of PDB record i; record 0 is the header, record 1 the first text record. */
	public byte[] readRecord(int i) {
		return Arrays.copyOfRange(data, recordOffsets[i], recordOffsets[i + 1]);
	}

	/** Text record i (PDB record i + 1), decompressed and decoded. */
	public String readTextRecord(int i, String encoding) throws UnsupportedEncodingException {
		if (i < 0 || i >= numDataRecords) {
			throw new ArrayIndexOutOfBoundsException(i);
		}
		byte[] record = readRecord(i + 1);
		if (compression == PALMDOC_COMPRESSION) {
			record = decompress(record);
		}
		return new String(record, encoding);
	}

	private static byte[] decompress(byte[] in) {
		// a pair of bytes gives at most 10 bytes, so 5 times the input always fits
		byte[] out = new byte[in.length * 5];
		int n = 0;
		int i = 0;
		while (i < in.length) {
			int b = in[i++] & 0xFF;
			// A byte from 1 to 8 says how many of the following bytes to copy unchanged.
			if (b >= 0x01 && b <= 0x08) {
				for (int j = 0; j < b && i < in.length; j++) {
					out[n++] = in[i++];
				}
			} else if (b < 0x80) {
				// Bytes 0x00 and 0x09 to 0x7F stand for themselves.
				out[n++] = (byte) b;
			} else if (b >= 0xC0) {
				// Bytes 0xC0 to 0xFF stand for a space followed by the character b with its top
				// bit cleared.
				out[n++] = ' ';
				out[n++] = (byte) (b ^ 0x80);
			} else if (i < in.length) {
				// Bytes 0x80 to 0xBF start a two-byte back reference: the low 14 bits hold an
				// 11-bit distance and a 3-bit length less 3. For 0x80 0x4A, x is 74, so 5 bytes
				// are copied starting 9 bytes back. Copying byte by byte lets a reference overlap
				// the bytes it is writing.
				int x = ((b << 8) | (in[i++] & 0xFF)) & 0x3FFF;
				int from = n - (x >> 3);
				for (int j = 0; j < (x & 7) + 3; j++) {
					out[n++] = out[from + j];
				}
			}
		}
		return Arrays.copyOf(out, n);
	}
}

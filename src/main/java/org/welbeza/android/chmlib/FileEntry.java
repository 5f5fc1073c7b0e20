/*
 * Immutable record of one file inside the archive: its name, compression type, and offset and
 * length as BigInteger; only getters follow the constructor.
 */
package org.welbeza.android.chmlib;

import java.math.BigInteger;

public class FileEntry {
	
	public FileEntry(String n, int ctype, BigInteger os, BigInteger len){
		name = n;
		compressType = ctype;
		offset = os;
		length = len;
	}
	
	private String name;
	private int compressType;
	private BigInteger offset;
	private BigInteger length;
	
	public String getName() {
		return name;
	}

	public int getCompressType() {
		return compressType;
	}

	public BigInteger getOffset() {
		return offset;
	}

	public BigInteger getLength() {
		return length;
	}

	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		// One tab-separated row: offset, length, type, name.
		return " \t" + offset + "\t" + length + "\t" + compressType + "\t" + name;
	}
}

/*
 * Opens a CHM help file through a native library and exposes its file list, contents and metadata
 * as Java bytes and strings. A caller constructs it with a path and calls init. init opens the
 * file, copies the native file list, then parses the #SYSTEM, #WINDOWS and #STRINGS internal files
 * into the table-of-contents path, index path, home page, title and text encoding. The getters and
 * retrieve methods then read from the open file, decoding text with that encoding, until close is
 * called.
 */
package org.welbeza.android.chmlib;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ChmNativeReader {
    /**
     * Set by initMetaData, first from #SYSTEM and then from #WINDOWS if still null; getTocXML adds
     * a leading slash before the lookup.
     */
    private String tocPath;

    private String indexPath;

    private String homePath;

    private String docTitle;

    /**
     * This default holds until a #SYSTEM language record replaces it, so a value given to
     * setEncoding before init is overwritten when such a record exists.
     */
    private String encoding = "UTF8";

    /**
     * Refilled from the native list on each init; getHomePath falls back to its first entry.
     */
    private List<String> fileList = new ArrayList<String>();

    private String filePath = null;

    public String getTocXML() {
        if (tocPath != null && tocPath.length() > 0) {
            try {
                // Native lookups here use names starting with '/', as in "/#SYSTEM", so one is
                // prepended to the stored path.
                byte[] buffer = getTocXML("/" + tocPath);
                return new String(buffer, encoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Reached when no TOC path was found or the charset name is unsupported.
        return null;
    }

    public String getHomePath() {
        // The fallback is cached in homePath, so call this only after init. An early call stores
        // "" and initMetaData then keeps it unless #SYSTEM has a code 2 record, because #WINDOWS
        // fills only null fields.
        if (homePath == null) {
            if (!fileList.isEmpty()) {
                homePath = fileList.get(0);
            } else {
                homePath = "";
            }
        }
        return homePath;
    }

    public String getDocTitle() {
        return docTitle;
    }

    public List<FileEntry> enumerateFiles() {
        return null;
    }

    /*
     * Java constructor
     */
    public ChmNativeReader(String file) {
        filePath = file;
    }

    /**
     * The encoding for texts in the chm file.
     */
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getFilePath() {
        return filePath;
    }

    // open the file
    public void init() {
        // Must run before initMetaData, which reads through getFileContent.
        openFile(filePath);

        // init filelist;
        fileList.clear();
        // The list was cleared just above, so a second init replaces the entries instead of
        // appending duplicates.
        for (String f : getFileList()) {
            fileList.add(f);
        }

        initMetaData();
    }

    // close file
    public void close() {
        closeFile();
    }

    /**
     * Maps the language id from #SYSTEM code 4 to a Java charset name; for example 0x0804 gives
     * "gbk". The whole 32-bit value is switched on, so an id with extra high bits falls to the
     * default iso-8859-1, like any unlisted id.
     */
    private void setEncoding(int lang_id) {
        switch (lang_id) {
            case 0x0409://en-us
            default:
                encoding = "iso-8859-1";
                break;
            case 0x0804://zh-cn
                encoding = "gbk";
                break;
            case 0x0404://zh-tw
            case 0x0C04://zh-hk
                encoding = "big5";
                break;
            case 0x0410://it-it
            case 0x0407://de-de
            case 0x040C://fr-fr
            case 0x0C0A://es-es
                encoding = "iso-8859-1";
                break;
            case 0x041F://tr-tr
                encoding = "ISO-8859-9";
                break;
            case 0x0401://ar-sa
                encoding = "iso-8859-6";
                break;
            case 0x0419://ru-ru
                encoding = "ISO-8859-5";
                break;
            case 0x0408://el-gr
                encoding = "ISO-8859-7";
                break;
            case 0x040D://he-il
                encoding = "ISO-8859-8";
                break;
            case 0x0405://cs-cz
                encoding = "ISO-8859-2";
                break;
            case 0x0411://ja-jp
                encoding = "euc-jp";
                break;
            case 0x0412://ko-kr
                encoding = "euc-kr";
                break;

        }
    }

    public byte[] retrieveFile(String fileName) {
        return getFileContent(fileName);
    }

    /**
     * Returns null when the file is absent or the current encoding name is unsupported.
     */
    public String retrieveStringFile(String fileName) {
        byte[] bytes = retrieveFile(fileName);
        String content = null;

        if (bytes != null) {
            try {
                content = new String(bytes, encoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return content;
    }

    /**
     * Assembles four bytes least significant first, and masking with 0xFF stops sign extension.
     * Example: bytes 09 04 00 00 give 0x0409. A top byte of 0x80 or more gives a negative int, and
     * an offset+3 past the end throws.
     */
    private int readLittleEndianInt(byte[] data, int offset) {
        int ch1 = data[offset] & 0xFF;
        int ch2 = data[offset + 1] & 0xFF;
        int ch3 = data[offset + 2] & 0xFF;
        int ch4 = data[offset + 3] & 0xFF;

        return ((ch1 << 0) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24));
    }

    /**
     * Two-byte form of the same; the result is always 0 to 65535.
     */
    private int readLittleEndianShort(byte[] data, int offset) {
        int ch1 = data[offset] & 0xFF;
        int ch2 = data[offset + 1] & 0xFF;

        return ((ch1 << 0) + (ch2 << 8));
    }

    /**
     * Reads up to a NUL or the array end. An offset equal to data.length passes the check and
     * yields an empty string through a zero-length copy.
     */
    private String readString(byte[] data, long offset) {
        if (offset < 0 || offset > data.length) {
            return "";
        }

        int length = 0;

        for (int i = (int) offset; i < data.length && data[i] != 0; i++) {
            length++;
        }

        byte[] stringBytes = new byte[length];
        System.arraycopy(data, (int) offset, stringBytes, 0, length);

        // The platform-default decoding is kept if the encoding name is rejected.
        String s = new String(stringBytes);
        try {
            s = new String(stringBytes, encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return (s);
    }

    // fill MetaData
    private void initMetaData() {
        // #SYSTEM is a 4-byte header, then records of a 2-byte code, a 2-byte length and that many
        // data bytes. Example: at offset 4, bytes 03 00 06 00, then "Title" and NUL, give docTitle
        // "Title", and the next record starts at 4+4+6=14.
        byte[] data = getFileContent("/#SYSTEM");

        if (data != null) {
            int maxOffset = data.length;

            // The condition keeps each 4-byte record header in range. A later record with the same
            // code overwrites the earlier value.
            for (int offset = 4; offset + 4 <= maxOffset; ) {
                int code = readLittleEndianShort(data, offset);
                offset += 2;
                int length = readLittleEndianShort(data, offset);

                offset += 2;

                switch (code) {
                    case 0:
                        tocPath = readString(data, offset);
                        break;
                    case 1:
                        indexPath = readString(data, offset);
                        break;
                    case 2:
                        homePath = readString(data, offset);
                        break;
                    case 3:
                        docTitle = readString(data, offset);
                        break;
                    case 4:
                        // The language id is a 4-byte read, so it needs its own bounds check.
                        if (offset + 4 <= maxOffset) {
                            int lcid = readLittleEndianInt(data, offset);
                            setEncoding(lcid);
                        }
                        break;

                    default:
                        break;
                }
                offset += length;
            }
        }

        // #WINDOWS holds an entry count and an entry size, then fixed-size entries from offset 8.
        // Values read at entry offsets 20, 96, 100 and 104 are byte positions into #STRINGS. They
        // fill only fields still null, so #SYSTEM values win, and among entries the first
        // non-empty one does.
        data = getFileContent("/#WINDOWS");
        byte[] wStrings = getFileContent("/#STRINGS");

        if (data != null && wStrings != null) {
            try {
                int entryCount = readLittleEndianInt(data, 0);
                int entrySize = readLittleEndianInt(data, 4);
                // A zero or negative size would keep every entry at offset 8, so no entries are
                // read.
                if (entrySize <= 0) {
                    entryCount = 0;
                }
                for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                    // long arithmetic keeps size times index from overflowing int. Example: size
                    // 196, index 1 gives 204, with the title position at 224. The loop stops at
                    // the first entry whose 108 bytes don't fit.
                    long entryOffset = 8 + (long) entrySize * entryIndex;
                    if (entryOffset + 108 > data.length) {
                        break;
                    }
                    int titlePos = readLittleEndianInt(data, (int) (entryOffset + 20));
                    String s = readString(wStrings, titlePos);

                    if (docTitle == null && s.length() > 0) {
                        docTitle = s;
                    }

                    int tocPos = readLittleEndianInt(data, (int) (entryOffset + 96));
                    s = readString(wStrings, tocPos);
                    if (tocPath == null && s.length() > 0) {
                        tocPath = s;
                    }

                    int idxPos = readLittleEndianInt(data, (int) (entryOffset + 100));
                    s = readString(wStrings, idxPos);
                    if (indexPath == null && s.length() > 0) {
                        indexPath = s;
                    }

                    int defPos = readLittleEndianInt(data, (int) (entryOffset + 104));
                    s = readString(wStrings, defPos);
                    if (homePath == null && s.length() > 0) {
                        homePath = s;
                    }
                }
            } catch (Exception e) {
                // Any exception ends the scan of the remaining entries; fields already filled stay
                // set.
                e.printStackTrace();
            }
        }
    }

    private native void openFile(String fileName);

    private native void closeFile();

    /**
     * Callers in this class treat a null result as an absent file.
     */
    private native byte[] getFileContent(String fileName);

    private native String[] getFileList();

    private native byte[] getTocXML(String fileName);

    // load jni library
    static {
        // Runs once when the class is initialized; if loading fails, the class fails to initialize
        // and no instance can be made.
        System.loadLibrary("chm-jni");
    }

}

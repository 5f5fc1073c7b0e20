/*
 * Holds one book's reading state as strings and converts it to and from a single XML INFO element.
 * parseBasicInfo reads the element's attributes into the fields, and getBasicInfo writes the same
 * six attribute names back, so one can read what the other writes. The file path is kept
 * separately and is not part of the element.
 */
package org.welbeza.android.ebookreader;

import org.xml.sax.Attributes;

public class BookMetaInfo{
	private String filePath = "";
	private String bookType = "txt";
	private String lastReadPage = "";
	private String lastModifiedTime = "";
	private String encoding = "";
	private String bgColor="#EFEFEF";
	private String txtColor="#000000";

	/**
	 * SAX getValue returns null for an absent attribute, so a missing attribute replaces the
	 * field's default with null.
	 */
	public void parseBasicInfo(Attributes atts){
		setType(atts.getValue("BOOKTYPE"));
		setEncoding(atts.getValue("ENCODING"));
		setLastReadPage(atts.getValue("LASTREADPAGE"));
		setLastModifiedTime(atts.getValue("LASTMODIFIEDTIME"));
		setBgColor(atts.getValue("BGCOLOR"));
		setTxtColor(atts.getValue("TXTCOLOR"));
	}
	
	public String getExtraInfo(){
		return "";
	}	
	
	/**
	 * With default field values this yields <INFO BOOKTYPE="txt" ENCODING="" LASTMODIFIEDTIME=""
	 * LASTREADPAGE="" BGCOLOR="#EFEFEF" TXTCOLOR="#000000"/>. The attribute order differs from
	 * parseBasicInfo's, which does not matter because attributes are looked up by name.
	 */
	public String getBasicInfo(){
		StringBuilder builder = new StringBuilder();
		String BOOKTYPE = " BOOKTYPE=\""+getType()+"\"";
		String ENCODING = " ENCODING=\""+getEncoding()+"\"";  		
		String LASTMODIFIEDTIME = " LASTMODIFIEDTIME=\""+getLastModifiedTime()+"\"";
		String LASTREADPAGE = " LASTREADPAGE=\""+getLastReadPage()+"\"";
		String BGCOLOR = " BGCOLOR=\""+getBgColor()+"\"";
		String TXTCOLOR = " TXTCOLOR=\""+getTxtColor()+"\"";
		builder.append("<INFO").append(BOOKTYPE).append(ENCODING).append(LASTMODIFIEDTIME).append(LASTREADPAGE).append(BGCOLOR).append(TXTCOLOR).append("/>");
		return builder.toString();
	}
	
	
	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getTxtColor() {
		return txtColor;
	}

	public void setTxtColor(String txtColor) {
		this.txtColor = txtColor;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public void setType(String bookType){
		this.bookType = bookType;
	}
	
	public String getType(){
		return bookType;
	}
	
	public void setEncoding(String encoding){
		this.encoding = encoding;
	}
	public String getEncoding(){
		return encoding;
	}

	public String getFilePath(){
		return filePath;
	}
	
	/**
	 * Returns the text after the last slash, so "/sdcard/books/a.txt" gives "a.txt". A path
	 * without a slash gives pos -1 and returns the whole path.
	 */
	public String getFileName(){
		int pos = filePath.lastIndexOf('/');
		return filePath.substring(pos+1);
	}
	
	public void setFilePath(String path){
		filePath = path;
	}
	
	public String getLastReadPage(){
		return lastReadPage;
	}
	
	public void setLastReadPage(String lastReadPage){
		this.lastReadPage = lastReadPage;
	}	
}

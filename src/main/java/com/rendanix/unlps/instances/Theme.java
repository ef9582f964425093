/*
 * Holds one theme entry as plain values. isDownloaded is the only field that can change after
 * construction, through setIsDownloaded. The link, file and folder names are returned exactly as
 * given.
 */
package com.rendanix.unlps.instances;

/**
 * One entry of the "themes_lockscreen" feed. The zip at linkData unpacks to folderName.
 */
public class Theme {
	private String title;
	private String thumb;
	private String fileName;
	private String folderName;
	private String linkData;
	private int shapeIndex;
	private boolean isDownloaded;

	public Theme(String title, String thumb, String fileName, String folderName, String linkData,
			int shapeIndex, boolean isDownloaded) {
		this.title = title;
		this.thumb = thumb;
		this.fileName = fileName;
		this.folderName = folderName;
		this.linkData = linkData;
		this.shapeIndex = shapeIndex;
		this.isDownloaded = isDownloaded;
	}

	public String getThumb() {
		return thumb;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getLinkData() {
		return linkData;
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}

	/**
	 * Changes the flag in place, so every holder of this same object sees the new value.
	 */
	public void setIsDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}
}

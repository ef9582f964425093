/*
 * Holds one entry of the game list: title, icon address, star count, download count as text,
 * package name and a game link, all filled from the JSON fields that Instances.getListGame reads.
 */
package com.rendanix.unlps.instances;

public class Game {
	private String name;
	private String urlImage;
	/**
	 * Star count read with getInt from number_star; no range is enforced here.
	 */
	private int star;
	/**
	 * Kept as text, copied unchanged from the number_download field, so it can hold any display
	 * string.
	 */
	private String numberDownload;
	private String packageName;
	private String linkGame;

	public Game(String name, String urlImage, int star,
			String numberDownload, String packageName, String linkGame) {
		super();
		this.name = name;
		this.urlImage = urlImage;
		this.star = star;
		this.numberDownload = numberDownload;
		this.packageName = packageName;
		this.linkGame = linkGame;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrlImage() {
		return urlImage;
	}

	public void setUrlImage(String urlImage) {
		this.urlImage = urlImage;
	}

	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public String getNumberDownload() {
		return numberDownload;
	}

	public void setNumberDownload(String numberDownload) {
		this.numberDownload = numberDownload;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getLinkGame() {
		return linkGame;
	}

	public void setLinkGame(String linkGame) {
		this.linkGame = linkGame;
	}

}

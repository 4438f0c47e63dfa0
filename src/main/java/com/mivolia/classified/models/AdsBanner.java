/*
 * Serializable record of one ad banner: its package and owner ids, image and thumbnail, link,
 * title, description and selected countries. Every String field starts non-null, and refreshRate
 * starts at 0.
 */
package com.mivolia.classified.models;

import java.io.Serializable;

public class AdsBanner implements Serializable{
	private static final long serialVersionUID = 4778517904775623523L;
	public String _ID = "";
	public String packageID = "";
	public String userID = "";
	public String bannerImage = "";
	public String bannerImageThumb = "";
	public String bannerLink = "";
	public String title = "";
	public String description = "";
	public String selectedCountries = "";
	public int refreshRate;
}

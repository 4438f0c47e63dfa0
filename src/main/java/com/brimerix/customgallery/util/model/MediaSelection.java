/*
 * Plain holder for one chosen item's path fields and its image flag.
 */
package com.brimerix.customgallery.util.model;

public class MediaSelection {
	public boolean isImage;
	public String mediapath;
	public String mediaImage;
}

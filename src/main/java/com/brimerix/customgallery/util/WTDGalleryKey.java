/*
 * Shared string keys for passing gallery options and chosen media between components.
 */
package com.brimerix.customgallery.util;

public class WTDGalleryKey {

	public static final String EXTRA_IS_MULTIPLE = "isMultiple";
	public static final String EXTRA_APP_NAME = "appname";
	public static final String EXTRA_MAX_SELECTION = "max_select";
	public static final String MEDIALIST="wtdmedialist";
	public static final String MEDIA="wtdmedia";
	public static final String MEDIA_PATH="path";
}

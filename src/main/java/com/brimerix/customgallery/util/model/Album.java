/*
 * Serializable album record; the video fragment passes it through its arguments and queries videos
 * by bucketid.
 */
package com.brimerix.customgallery.util.model;

import java.io.Serializable;

public class Album implements Serializable {

	private static final long serialVersionUID = -3891074272976155946L;
	public long bucketid=0;
	public String bucketname="";
	public int counter=0;
	public String path="";
	public long mediaID=0;
	public int maxSelection=0;
	public boolean isMultiple;
}

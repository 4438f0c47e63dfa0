/*
 * Serializable storage plan: id, title, description, price, a numeric MB limit, display strings
 * for capacity, available and used space, and purchased and recurring flags.
 */
package com.mivolia.classified.models;

import java.io.Serializable;

public class StorageDetails implements Serializable {
	private static final long serialVersionUID = -2229651292594725228L;
	public String _ID = "0";
	public String title = "";
	public String description = "";
	public String price = "";
	public long max_allowed_storage_mb = 0;
	public String storageCapacity = "0 MB";
	public String storageAvailable = "0 MB";
	public String storageUsed = "0 MB";
	public boolean isPurchased = false;
	public boolean isRecuring = false;
}

/*
 * Serializable subscription package for a classified: id, name, description, price, plus active,
 * featured and follow settings kept as strings.
 */
package com.mivolia.classified.models;

import java.io.Serializable;

public class ClassifiedSubscriptPackage implements Serializable {
	private static final long serialVersionUID = 2223589312134043922L;
	public String ID = "0";
	public String name = "";
	public String description = "";
	public String price = "";
	public String active = "";
	public String featured = "";
	public String follow = "";
}

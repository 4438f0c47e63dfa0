/*
 * Serializable top-level category with an id, a title, and whether it has subcategories, false by
 * default.
 */
package com.mivolia.classified.models;

import java.io.Serializable;

public class MainCategory implements Serializable {
	private static final long serialVersionUID = -5452394742035258893L;
	public String ID = "0";
	public String title = "";
	public boolean hasSubCategory = false;
}

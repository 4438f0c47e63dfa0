/*
 * Plain holder for the path of one selected item.
 */
package com.brimerix.customgallery.util.model;

public class SelectedItem {

	public String SelectionItemPath;
}

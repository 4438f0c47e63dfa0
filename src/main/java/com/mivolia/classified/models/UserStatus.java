/*
 * Plain holder pairing an id string with a status string.
 */
package com.mivolia.classified.models;

public class UserStatus {
	public String _ID = "";
	public String status = "";
}

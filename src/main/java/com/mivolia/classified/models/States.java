/*
 * Serializable state entry holding an id, defaulting to "0", and a state name.
 */
package com.mivolia.classified.models;

import java.io.Serializable;

public class States implements Serializable {
	private static final long serialVersionUID = -2261352666390680711L;
	public String ID = "0";
	public String stateName = "";
}

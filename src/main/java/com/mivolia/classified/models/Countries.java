/*
 * Serializable country entry with id, name, code, a hasLocation flag, and an isSelected marker
 * that starts false.
 */
package com.mivolia.classified.models;

import java.io.Serializable;

public class Countries implements Serializable {
    private static final long serialVersionUID = 6296281006355541173L;
    public String ID = "0";
    public String countryName = "";
    public String countryCode = "0";
    public boolean hasLocation = false;
    public boolean isSelected;
}

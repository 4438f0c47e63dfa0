/*
 * Serializable directory link listing: contact, category, title, description, URL, image and
 * thumbnail strings, date, location, status settings, a subscription package and the owning user.
 */
package com.mivolia.classified.models;

import java.io.Serializable;

public class Directories implements Serializable {
    private static final long serialVersionUID = 4295614722811387193L;
    public String ID = "";
    public String name;
    public String email;
    public String link_category;
    public String title;
    public String description;
    public String url;
    public String date;
    public String location;
    public String images;
    public String imagesThumb;
    public String code;
    public String ip;
    public String dofollow;
    public String status;
    public String featured;
    public boolean isUser = false;
    public String payLink = "";
    /**
     * The package and user are created with each object, so they are never null on a fresh
     * instance, while most Strings start null.
     */
    public DirectorySubscriptPackage subPack = new DirectorySubscriptPackage();
    public Users user = new Users();
}

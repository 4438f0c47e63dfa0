/*
 * Serializable classified ad: poster contact details, category, user type, text, date, location,
 * status settings, a subscription package, the posting user, and lists of image and thumbnail
 * paths.
 */
package com.mivolia.classified.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Classified implements Serializable {
	private static final long serialVersionUID = 4295614722811387193L;
	public String ID = "";
	public String name;
	public String email;
	public String phone;
	public String link_category;
	public String userType;
	public String title;
	public String description;
	public String date;
	public String location;
	public String code;
	public String ip;
	public String dofollow;
	public String status;
	public String featured;
	public boolean isUser = false;
	public String payLink = "";
	/**
	 * The package, user and both lists are created with each object, so a fresh Classified never
	 * has them null, unlike most String fields here, which start null.
	 */
	public ClassifiedSubscriptPackage subPack = new ClassifiedSubscriptPackage();
	public Users user = new Users();
	public List<String> imagesList = new ArrayList<>();
	public List<String> thumbImagesList = new ArrayList<>();
}

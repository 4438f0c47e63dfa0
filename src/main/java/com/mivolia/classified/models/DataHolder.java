package com.mivolia.classified.models;

import com.quickblox.module.users.model.QBUser;

/** Holds the QuickBlox user that the chat session is logged in as. */
public class DataHolder {
	private static DataHolder instance;
	private QBUser currentQbUser;

	public static synchronized DataHolder getInstance() {
		if (instance == null) {
			instance = new DataHolder();
		}
		return instance;
	}

	public void setCurrentQbUser(int qbUserId, String password) {
		currentQbUser = new QBUser(qbUserId);
		currentQbUser.setPassword(password);
	}

	public QBUser getCurrentQbUser() {
		return currentQbUser;
	}
}

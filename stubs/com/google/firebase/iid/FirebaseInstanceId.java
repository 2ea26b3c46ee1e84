// Stand-in for Firebase's instance id: a random id made once per install (per process here, as the stand-in has no
// context to keep it in).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private final String id = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getId() {
		return id;
	}
}

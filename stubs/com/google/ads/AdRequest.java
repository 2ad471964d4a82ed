package com.google.ads;

import java.util.Set;

/** Stand-in for the old ad SDK's ad request; see AdView. It is sent nowhere. */
public class AdRequest {

	/**
	 * The keywords are ignored in this stub, while the SDK's request keeps them.
	 */
	public void setKeywords(Set<String> keywords) {
	}
}

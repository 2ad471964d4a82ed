package com.google.ads;

/** Stand-in for the old ad SDK's banner size, in dp; see AdView. */
public class AdSize {

	/**
	 * The SDK's BANNER is 320 by 50 dp; this stub keeps only the height.
	 */
	public static final AdSize BANNER = new AdSize(50);

	final int height;

	AdSize(int height) {
		this.height = height;
	}
}

/*
 * Stand-in for the Spotlight library's listener (com.wooplr.spotlight), which no package
 * registry serves; written from this app's calls. See SpotlightView.
 */
package com.wooplr.spotlight.utils;

public interface SpotlightListener {
	/** Called with the hint's usageId when the user dismisses it. */
	void onUserClicked(String usageId);
}

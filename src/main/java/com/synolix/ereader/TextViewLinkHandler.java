/*
 * Hands out one lazily created LinkMovementMethod, so every TextView that needs tappable links
 * shares the same instance.
 */
package com.synolix.ereader;

import android.text.method.LinkMovementMethod;

/**
 * One shared movement method that makes the links of a TextView tappable.
 */
public class TextViewLinkHandler extends LinkMovementMethod {

	private static TextViewLinkHandler instance;

	public static TextViewLinkHandler getInstance() {
		// The instance is built on the first call and reused after that.
		if (instance == null) instance = new TextViewLinkHandler();
		return instance;
	}
}

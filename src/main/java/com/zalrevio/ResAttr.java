package com.zalrevio;

/**
 * Holds attr resource ids by the names the code reads; each is the id aapt gives that resource.
 */
public abstract class ResAttr {
	public static final int accent_color = R.attr.accent_color;
}

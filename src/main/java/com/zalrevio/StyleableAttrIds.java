package com.zalrevio;

/**
 * Holds styleable resource ids by the names the code reads; each is the id aapt gives that resource.
 */
public abstract class StyleableAttrIds {
	public static final int[] profileAttrs = R.styleable.Profile;
}

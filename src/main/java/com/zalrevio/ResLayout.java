package com.zalrevio;

/**
 * Holds layout resource ids by the names the code reads; each is the id aapt gives that resource.
 */
public abstract class ResLayout {
	public static final int about_dialog = R.layout.about_dialog;
	public static final int activity_assessment = R.layout.activity_assessment;
}

package com.zalrevio;

/**
 * Holds id resource ids by the names the code reads; each is the id aapt gives that resource.
 */
public abstract class ResId {
	public static final int about_layout = R.id.about_layout;
	public static final int version_text = R.id.version_text;
	public static final int close_button = R.id.close_button;
	public static final int primary_button = R.id.primary_button;
	public static final int secondary_button = R.id.secondary_button;
	public static final int dismiss_button = R.id.dismiss_button;
	public static final int rating_bar = R.id.rating_bar;
	public static final int message_text = R.id.message_text;
	public static final int feedback_input = R.id.feedback_input;
}

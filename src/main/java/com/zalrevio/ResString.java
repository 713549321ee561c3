package com.zalrevio;

/**
 * Holds string resource ids by the names the code reads; each is the id aapt gives that resource.
 */
public abstract class ResString {
	public static final int version_prefix = R.string.version_prefix;
	public static final int version_full = R.string.version_full;
	public static final int version_free = R.string.version_free;
	public static final int ok = R.string.ok;
	public static final int no_thanks = R.string.no_thanks;
	public static final int feedback_request = R.string.feedback_request;
	public static final int review_request = R.string.review_request;
	public static final int site_invite_button = R.string.site_invite_button;
	public static final int site_invite_message = R.string.site_invite_message;
	public static final int site_url = R.string.site_url;
}

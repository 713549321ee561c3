package com.zalrevio;

/**
 * Holds bool resource ids by the names the code reads; each is the id aapt gives that resource.
 */
public abstract class ResBool {
	public static final int is_debug = R.bool.is_debug;
}

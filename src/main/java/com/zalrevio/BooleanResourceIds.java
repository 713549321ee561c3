package com.zalrevio;

/**
 * Holds bool resource ids by the names the code reads; each is the id aapt gives that resource.
 */
public abstract class BooleanResourceIds {
	/**
	 * The field name differs from the resource name debug_build.
	 */
	public static final int debugBuild = R.bool.debug_build;
}

package com.zalrevio;

/**
 * Holds array resource ids by the names the code reads; each is the id aapt gives that resource.
 */
public abstract class ArrayIds {
	/**
	 * Each constant carries the name of its array resource unchanged.
	 */
	public static final int button_types_launcher = R.array.button_types_launcher;
	public static final int button_types = R.array.button_types;
}

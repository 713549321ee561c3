package com.zalrevio;

/**
 * Holds a theme/style id (type 0x12). Check: 0x7f120000 = 2131886080, and entry 0x0329 (809) gives
 * 2131886889.
 */
public abstract class ThemeRes {
	public static final int THEME_7F120329 = 2131886889;

	// Named ids of the resources that the project ships.
	public static final int transparent_theme = R.style.transparent_theme;
	public static final int alternateTheme = R.style.alternateTheme;
}

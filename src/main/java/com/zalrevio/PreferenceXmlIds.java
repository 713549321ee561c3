/*
 * Four literal ids, 2132017169 to 2132017172 (0x7F140011 to 0x7F140014, as their names spell), sit
 * beside four named ids read from R.xml.
 */
package com.zalrevio;

public abstract class PreferenceXmlIds {
	public static final int XML_7F140011 = 2132017169;
	public static final int XML_7F140012 = 2132017170;
	public static final int XML_7F140013 = 2132017171;
	public static final int XML_7F140014 = 2132017172;

	// Named ids of the resources that the project ships.
	public static final int generalPreferences = R.xml.general_preferences;
	public static final int clockPreferences = R.xml.clock_preferences;
	public static final int weatherPreferences = R.xml.weather_preferences;
	public static final int buttonsPreferences = R.xml.buttons_preferences;
}

package com.zalrevio;

/**
 * Holds xml resource ids by the names the code reads; each is the id aapt gives that resource.
 */
public abstract class XmlIds {
	/**
	 * Plain ints, usable wherever an xml resource id is expected.
	 */
	public static final int buttonsPreferences = R.xml.buttons_preferences;
	public static final int donationPreferences = R.xml.donation_preferences;
}

package com.zalrevio;

/**
 * Holds XML resource ids (type 0x14). Check: 0x7f140000 = 2132017152, and entry 0x0011 adds 17 to
 * give 2132017169.
 */
public abstract class PreferenceXmlIds {
	public static final int XML_7F140011 = 2132017169;
	public static final int XML_7F140012 = 2132017170;
	public static final int XML_7F140013 = 2132017171;
	public static final int XML_7F140014 = 2132017172;
}

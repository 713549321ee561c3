/*
 * Holds int drawable ids as static constants in two groups: literal hex values whose field names
 * spell out each value, followed by named fields whose values are read from R.drawable. No
 * methods, shared state or call order exist; callers read the fields directly. The two groups are
 * independent: no literal is tied to any named field, and a literal keeps its value whatever
 * R.drawable holds. Adding a named field needs a matching R.drawable name, or the class will not
 * compile.
 */
package com.zalrevio;

/**
 * Declared abstract and given only static fields, so it cannot be created with new, and a subclass
 * would reach the same fields and add nothing of its own.
 */
public abstract class DrawableIds {
	/**
	 * Each literal name is DRAWABLE_ followed by its own value in uppercase hex without the 0x, so
	 * DRAWABLE_7F080081 holds 0x7f080081, which is 2130706432 + 524288 + 129 = 2131230849 in
	 * decimal. The compiler accepts a name and value that disagree, so keep both in step by hand.
	 * Because the initializer is a constant expression, javac copies the value into every class
	 * that reads it; changing a value here means recompiling those classes as well.
	 */
	public static final int DRAWABLE_7F080081 = 0x7f080081;
	public static final int DRAWABLE_7F080082 = 0x7f080082;
	/**
	 * The literals run in ascending order but not contiguously: after 0x7f080082 the list jumps to
	 * 0x7f080088, so 0x7f080083 through 0x7f080087 have no field here. Inserting a new literal at
	 * its sorted place keeps that order intact and easy to check by eye.
	 */
	public static final int DRAWABLE_7F080088 = 0x7f080088;
	public static final int DRAWABLE_7F08008A = 0x7f08008a;
	public static final int DRAWABLE_7F08008B = 0x7f08008b;
	public static final int DRAWABLE_7F08008D = 0x7f08008d;
	public static final int DRAWABLE_7F08008F = 0x7f08008f;
	public static final int DRAWABLE_7F080091 = 0x7f080091;
	public static final int DRAWABLE_7F080093 = 0x7f080093;
	public static final int DRAWABLE_7F080096 = 0x7f080096;
	public static final int DRAWABLE_7F080098 = 0x7f080098;
	public static final int DRAWABLE_7F080099 = 0x7f080099;
	public static final int DRAWABLE_7F08009A = 0x7f08009a;
	public static final int DRAWABLE_7F08009C = 0x7f08009c;
	public static final int DRAWABLE_7F08009D = 0x7f08009d;
	public static final int DRAWABLE_7F08009F = 0x7f08009f;
	public static final int DRAWABLE_7F0800A0 = 0x7f0800a0;
	public static final int DRAWABLE_7F0800A2 = 0x7f0800a2;
	public static final int DRAWABLE_7F0800A3 = 0x7f0800a3;
	public static final int DRAWABLE_7F0800A6 = 0x7f0800a6;
	public static final int DRAWABLE_7F0800A8 = 0x7f0800a8;
	public static final int DRAWABLE_7F0800AA = 0x7f0800aa;
	public static final int DRAWABLE_7F0800AC = 0x7f0800ac;
	public static final int DRAWABLE_7F0800AD = 0x7f0800ad;
	public static final int DRAWABLE_7F0800AF = 0x7f0800af;
	public static final int DRAWABLE_7F0800B0 = 0x7f0800b0;
	public static final int DRAWABLE_7F0800B2 = 0x7f0800b2;
	public static final int DRAWABLE_7F0800B3 = 0x7f0800b3;
	public static final int DRAWABLE_7F0800B5 = 0x7f0800b5;
	public static final int DRAWABLE_7F0800B6 = 0x7f0800b6;
	public static final int DRAWABLE_7F0800B7 = 0x7f0800b7;
	/**
	 * From 0x7f0800c5 through 0x7f080119 every value is present with no gap, 85 constants in a row
	 * (0x119 - 0xc5 + 1 = 281 - 197 + 1 = 85). Within this run, neighbouring fields differ by
	 * exactly one.
	 */
	public static final int DRAWABLE_7F0800C5 = 0x7f0800c5;
	public static final int DRAWABLE_7F0800C6 = 0x7f0800c6;
	public static final int DRAWABLE_7F0800C7 = 0x7f0800c7;
	public static final int DRAWABLE_7F0800C8 = 0x7f0800c8;
	public static final int DRAWABLE_7F0800C9 = 0x7f0800c9;
	public static final int DRAWABLE_7F0800CA = 0x7f0800ca;
	public static final int DRAWABLE_7F0800CB = 0x7f0800cb;
	public static final int DRAWABLE_7F0800CC = 0x7f0800cc;
	public static final int DRAWABLE_7F0800CD = 0x7f0800cd;
	public static final int DRAWABLE_7F0800CE = 0x7f0800ce;
	public static final int DRAWABLE_7F0800CF = 0x7f0800cf;
	public static final int DRAWABLE_7F0800D0 = 0x7f0800d0;
	public static final int DRAWABLE_7F0800D1 = 0x7f0800d1;
	public static final int DRAWABLE_7F0800D2 = 0x7f0800d2;
	public static final int DRAWABLE_7F0800D3 = 0x7f0800d3;
	public static final int DRAWABLE_7F0800D4 = 0x7f0800d4;
	public static final int DRAWABLE_7F0800D5 = 0x7f0800d5;
	public static final int DRAWABLE_7F0800D6 = 0x7f0800d6;
	public static final int DRAWABLE_7F0800D7 = 0x7f0800d7;
	public static final int DRAWABLE_7F0800D8 = 0x7f0800d8;
	public static final int DRAWABLE_7F0800D9 = 0x7f0800d9;
	public static final int DRAWABLE_7F0800DA = 0x7f0800da;
	public static final int DRAWABLE_7F0800DB = 0x7f0800db;
	public static final int DRAWABLE_7F0800DC = 0x7f0800dc;
	public static final int DRAWABLE_7F0800DD = 0x7f0800dd;
	public static final int DRAWABLE_7F0800DE = 0x7f0800de;
	public static final int DRAWABLE_7F0800DF = 0x7f0800df;
	public static final int DRAWABLE_7F0800E0 = 0x7f0800e0;
	public static final int DRAWABLE_7F0800E1 = 0x7f0800e1;
	public static final int DRAWABLE_7F0800E2 = 0x7f0800e2;
	public static final int DRAWABLE_7F0800E3 = 0x7f0800e3;
	public static final int DRAWABLE_7F0800E4 = 0x7f0800e4;
	public static final int DRAWABLE_7F0800E5 = 0x7f0800e5;
	public static final int DRAWABLE_7F0800E6 = 0x7f0800e6;
	public static final int DRAWABLE_7F0800E7 = 0x7f0800e7;
	public static final int DRAWABLE_7F0800E8 = 0x7f0800e8;
	public static final int DRAWABLE_7F0800E9 = 0x7f0800e9;
	public static final int DRAWABLE_7F0800EA = 0x7f0800ea;
	public static final int DRAWABLE_7F0800EB = 0x7f0800eb;
	public static final int DRAWABLE_7F0800EC = 0x7f0800ec;
	public static final int DRAWABLE_7F0800ED = 0x7f0800ed;
	public static final int DRAWABLE_7F0800EE = 0x7f0800ee;
	public static final int DRAWABLE_7F0800EF = 0x7f0800ef;
	public static final int DRAWABLE_7F0800F0 = 0x7f0800f0;
	public static final int DRAWABLE_7F0800F1 = 0x7f0800f1;
	public static final int DRAWABLE_7F0800F2 = 0x7f0800f2;
	public static final int DRAWABLE_7F0800F3 = 0x7f0800f3;
	public static final int DRAWABLE_7F0800F4 = 0x7f0800f4;
	public static final int DRAWABLE_7F0800F5 = 0x7f0800f5;
	public static final int DRAWABLE_7F0800F6 = 0x7f0800f6;
	public static final int DRAWABLE_7F0800F7 = 0x7f0800f7;
	public static final int DRAWABLE_7F0800F8 = 0x7f0800f8;
	public static final int DRAWABLE_7F0800F9 = 0x7f0800f9;
	public static final int DRAWABLE_7F0800FA = 0x7f0800fa;
	public static final int DRAWABLE_7F0800FB = 0x7f0800fb;
	public static final int DRAWABLE_7F0800FC = 0x7f0800fc;
	public static final int DRAWABLE_7F0800FD = 0x7f0800fd;
	public static final int DRAWABLE_7F0800FE = 0x7f0800fe;
	public static final int DRAWABLE_7F0800FF = 0x7f0800ff;
	public static final int DRAWABLE_7F080100 = 0x7f080100;
	public static final int DRAWABLE_7F080101 = 0x7f080101;
	public static final int DRAWABLE_7F080102 = 0x7f080102;
	public static final int DRAWABLE_7F080103 = 0x7f080103;
	public static final int DRAWABLE_7F080104 = 0x7f080104;
	public static final int DRAWABLE_7F080105 = 0x7f080105;
	public static final int DRAWABLE_7F080106 = 0x7f080106;
	public static final int DRAWABLE_7F080107 = 0x7f080107;
	public static final int DRAWABLE_7F080108 = 0x7f080108;
	public static final int DRAWABLE_7F080109 = 0x7f080109;
	public static final int DRAWABLE_7F08010A = 0x7f08010a;
	public static final int DRAWABLE_7F08010B = 0x7f08010b;
	public static final int DRAWABLE_7F08010C = 0x7f08010c;
	public static final int DRAWABLE_7F08010D = 0x7f08010d;
	public static final int DRAWABLE_7F08010E = 0x7f08010e;
	public static final int DRAWABLE_7F08010F = 0x7f08010f;
	public static final int DRAWABLE_7F080110 = 0x7f080110;
	public static final int DRAWABLE_7F080111 = 0x7f080111;
	public static final int DRAWABLE_7F080112 = 0x7f080112;
	public static final int DRAWABLE_7F080113 = 0x7f080113;
	public static final int DRAWABLE_7F080114 = 0x7f080114;
	public static final int DRAWABLE_7F080115 = 0x7f080115;
	public static final int DRAWABLE_7F080116 = 0x7f080116;
	public static final int DRAWABLE_7F080117 = 0x7f080117;
	public static final int DRAWABLE_7F080118 = 0x7f080118;
	public static final int DRAWABLE_7F080119 = 0x7f080119;
	/**
	 * After 0x7f080119 the sequence jumps to 0x7f08013b and then 0x7f08013f. A run then resumes at
	 * 0x7f080140 and continues without a gap through 0x7f08014c, thirteen values.
	 */
	public static final int DRAWABLE_7F08013B = 0x7f08013b;
	public static final int DRAWABLE_7F08013F = 0x7f08013f;
	public static final int DRAWABLE_7F080140 = 0x7f080140;
	public static final int DRAWABLE_7F080141 = 0x7f080141;
	public static final int DRAWABLE_7F080142 = 0x7f080142;
	public static final int DRAWABLE_7F080143 = 0x7f080143;
	public static final int DRAWABLE_7F080144 = 0x7f080144;
	public static final int DRAWABLE_7F080145 = 0x7f080145;
	public static final int DRAWABLE_7F080146 = 0x7f080146;
	public static final int DRAWABLE_7F080147 = 0x7f080147;
	public static final int DRAWABLE_7F080148 = 0x7f080148;
	public static final int DRAWABLE_7F080149 = 0x7f080149;
	public static final int DRAWABLE_7F08014A = 0x7f08014a;
	public static final int DRAWABLE_7F08014B = 0x7f08014b;
	public static final int DRAWABLE_7F08014C = 0x7f08014c;
	/**
	 * Another unbroken run of nine values, 0x7f080194 through 0x7f08019c, follows a gap of over
	 * seventy ids after 0x7f08014c.
	 */
	public static final int DRAWABLE_7F080194 = 0x7f080194;
	public static final int DRAWABLE_7F080195 = 0x7f080195;
	public static final int DRAWABLE_7F080196 = 0x7f080196;
	public static final int DRAWABLE_7F080197 = 0x7f080197;
	public static final int DRAWABLE_7F080198 = 0x7f080198;
	public static final int DRAWABLE_7F080199 = 0x7f080199;
	public static final int DRAWABLE_7F08019A = 0x7f08019a;
	public static final int DRAWABLE_7F08019B = 0x7f08019b;
	public static final int DRAWABLE_7F08019C = 0x7f08019c;
	/**
	 * The remaining literals are scattered: 0x7f0801c3, 0x7f0801d6, three in a row from 0x7f0801dc
	 * to 0x7f0801de, the pair 0x7f0801e4 and 0x7f0801e5, and finally 0x7f0801ed, the largest value
	 * in the list.
	 */
	public static final int DRAWABLE_7F0801C3 = 0x7f0801c3;
	public static final int DRAWABLE_7F0801D6 = 0x7f0801d6;
	public static final int DRAWABLE_7F0801DC = 0x7f0801dc;
	public static final int DRAWABLE_7F0801DD = 0x7f0801dd;
	public static final int DRAWABLE_7F0801DE = 0x7f0801de;
	public static final int DRAWABLE_7F0801E4 = 0x7f0801e4;
	public static final int DRAWABLE_7F0801E5 = 0x7f0801e5;
	public static final int DRAWABLE_7F0801ED = 0x7f0801ed;

	// Named ids of the resources that the project ships.
	public static final int buttonOverlay1 = R.drawable.button_overlay1;
	/**
	 * Each named field reads the R.drawable field whose name is the snake_case form of the Java
	 * name: buttonOverlay1 from button_overlay1, bigButtonShadow1 from big_button_shadow1,
	 * background10012Front from background10012_front. Their values follow whatever R.drawable
	 * holds rather than the literals above, and nothing here checks that two named fields differ.
	 */
	public static final int buttonOverlay2 = R.drawable.button_overlay2;
	public static final int buttonOverlay3 = R.drawable.button_overlay3;
	public static final int buttonOverlay4 = R.drawable.button_overlay4;
	public static final int buttonOverlay5 = R.drawable.button_overlay5;
	public static final int buttonOverlay6 = R.drawable.button_overlay6;
	public static final int buttonOverlay7 = R.drawable.button_overlay7;
	public static final int buttonOverlay8 = R.drawable.button_overlay8;
	public static final int buttonOverlay9 = R.drawable.button_overlay9;
	public static final int buttonOverlay10 = R.drawable.button_overlay10;
	public static final int buttonOverlay11 = R.drawable.button_overlay11;
	public static final int buttonOverlay12 = R.drawable.button_overlay12;
	/**
	 * There is no buttonOverlay13: buttonOverlay12 is followed by buttonOverlay14. The same 25
	 * suffixes (1 to 12, 14, 15, 101, 201, 301, 401, 601, 602, 801, 1003, 1004, 1301 and 1401)
	 * appear in the same order for the button and bigButton families; adding a number to one
	 * family does not add it to the others.
	 */
	public static final int buttonOverlay14 = R.drawable.button_overlay14;
	public static final int buttonOverlay15 = R.drawable.button_overlay15;
	/**
	 * From here the overlay suffixes have three or four digits. They are plain parts of the field
	 * names; no code in this class reads meaning from the numbers.
	 */
	public static final int buttonOverlay101 = R.drawable.button_overlay101;
	public static final int buttonOverlay201 = R.drawable.button_overlay201;
	public static final int buttonOverlay301 = R.drawable.button_overlay301;
	public static final int buttonOverlay401 = R.drawable.button_overlay401;
	public static final int buttonOverlay601 = R.drawable.button_overlay601;
	public static final int buttonOverlay602 = R.drawable.button_overlay602;
	public static final int buttonOverlay801 = R.drawable.button_overlay801;
	public static final int buttonOverlay1003 = R.drawable.button_overlay1003;
	public static final int buttonOverlay1004 = R.drawable.button_overlay1004;
	public static final int buttonOverlay1301 = R.drawable.button_overlay1301;
	public static final int buttonOverlay1401 = R.drawable.button_overlay1401;
	/**
	 * backgroundDefault is the only background field with a word rather than a number as its
	 * suffix. The numbered backgrounds are listed out of numeric order (10012 before 10004, and 12
	 * last), so look a field up by name, not by its position in the list.
	 */
	public static final int backgroundDefault = R.drawable.background_default;
	public static final int background2 = R.drawable.background2;
	public static final int background3 = R.drawable.background3;
	public static final int background4 = R.drawable.background4;
	public static final int background5 = R.drawable.background5;
	public static final int background6 = R.drawable.background6;
	/**
	 * The ten backgrounds from background10012 through background10011 in this listing, and only
	 * those, also have a Front field further down, listed in the same order. background2 to
	 * background6, background12 and background14 to background17 have no Front field.
	 */
	public static final int background10012 = R.drawable.background10012;
	public static final int background10004 = R.drawable.background10004;
	public static final int background10005 = R.drawable.background10005;
	public static final int background10006 = R.drawable.background10006;
	public static final int background7 = R.drawable.background7;
	public static final int background8 = R.drawable.background8;
	public static final int background9 = R.drawable.background9;
	public static final int background10010 = R.drawable.background10010;
	public static final int background10013 = R.drawable.background10013;
	public static final int background10011 = R.drawable.background10011;
	public static final int background14 = R.drawable.background14;
	public static final int background15 = R.drawable.background15;
	public static final int background16 = R.drawable.background16;
	public static final int background17 = R.drawable.background17;
	public static final int background12 = R.drawable.background12;
	/**
	 * Each Front field matches a background field above only by number in its name and reads the
	 * R.drawable entry named backgroundN_front; no code here links the value of a Front field to
	 * the value of its background.
	 */
	public static final int background10012Front = R.drawable.background10012_front;
	public static final int background10004Front = R.drawable.background10004_front;
	public static final int background10005Front = R.drawable.background10005_front;
	public static final int background10006Front = R.drawable.background10006_front;
	public static final int background7Front = R.drawable.background7_front;
	public static final int background8Front = R.drawable.background8_front;
	public static final int background9Front = R.drawable.background9_front;
	public static final int background10010Front = R.drawable.background10010_front;
	public static final int background10013Front = R.drawable.background10013_front;
	public static final int background10011Front = R.drawable.background10011_front;
	/**
	 * Eight moon fields, one for each phase name. They are listed with full first and new second,
	 * so their declaration order is not the order of the lunar cycle.
	 */
	public static final int moonFull = R.drawable.moon_full;
	public static final int moonNew = R.drawable.moon_new;
	public static final int moonWaxingCrescent = R.drawable.moon_waxing_crescent;
	public static final int moonFirstQuarter = R.drawable.moon_first_quarter;
	public static final int moonWaxingGibbous = R.drawable.moon_waxing_gibbous;
	public static final int moonWaningGibbous = R.drawable.moon_waning_gibbous;
	public static final int moonLastQuarter = R.drawable.moon_last_quarter;
	public static final int moonWaningCrescent = R.drawable.moon_waning_crescent;
	/**
	 * The button family repeats the 25 suffixes of buttonOverlay in the same order, each reading
	 * R.drawable.buttonN.
	 */
	public static final int button1 = R.drawable.button1;
	public static final int button2 = R.drawable.button2;
	public static final int button3 = R.drawable.button3;
	public static final int button4 = R.drawable.button4;
	public static final int button5 = R.drawable.button5;
	public static final int button6 = R.drawable.button6;
	public static final int button7 = R.drawable.button7;
	public static final int button8 = R.drawable.button8;
	public static final int button9 = R.drawable.button9;
	public static final int button10 = R.drawable.button10;
	public static final int button11 = R.drawable.button11;
	public static final int button12 = R.drawable.button12;
	public static final int button14 = R.drawable.button14;
	public static final int button15 = R.drawable.button15;
	public static final int button101 = R.drawable.button101;
	public static final int button201 = R.drawable.button201;
	public static final int button301 = R.drawable.button301;
	public static final int button401 = R.drawable.button401;
	public static final int button601 = R.drawable.button601;
	public static final int button602 = R.drawable.button602;
	public static final int button801 = R.drawable.button801;
	public static final int button1003 = R.drawable.button1003;
	public static final int button1004 = R.drawable.button1004;
	public static final int button1301 = R.drawable.button1301;
	public static final int button1401 = R.drawable.button1401;
	/**
	 * Shadows exist for only five numbers, 1, 2, 10, 201 and 801. The buttonShadow fields further
	 * down use the same five, so the other twenty button numbers have no shadow field of either
	 * size in this class.
	 */
	public static final int bigButtonShadow1 = R.drawable.big_button_shadow1;
	public static final int bigButtonShadow2 = R.drawable.big_button_shadow2;
	public static final int bigButtonShadow10 = R.drawable.big_button_shadow10;
	public static final int bigButtonShadow201 = R.drawable.big_button_shadow201;
	public static final int bigButtonShadow801 = R.drawable.big_button_shadow801;
	/**
	 * The bigButton family again uses the 25 button suffixes, each reading R.drawable.big_buttonN.
	 */
	public static final int bigButton1 = R.drawable.big_button1;
	public static final int bigButton2 = R.drawable.big_button2;
	public static final int bigButton3 = R.drawable.big_button3;
	public static final int bigButton4 = R.drawable.big_button4;
	public static final int bigButton5 = R.drawable.big_button5;
	public static final int bigButton6 = R.drawable.big_button6;
	public static final int bigButton7 = R.drawable.big_button7;
	public static final int bigButton8 = R.drawable.big_button8;
	public static final int bigButton9 = R.drawable.big_button9;
	public static final int bigButton10 = R.drawable.big_button10;
	public static final int bigButton11 = R.drawable.big_button11;
	public static final int bigButton12 = R.drawable.big_button12;
	public static final int bigButton14 = R.drawable.big_button14;
	public static final int bigButton15 = R.drawable.big_button15;
	public static final int bigButton101 = R.drawable.big_button101;
	public static final int bigButton201 = R.drawable.big_button201;
	public static final int bigButton301 = R.drawable.big_button301;
	public static final int bigButton401 = R.drawable.big_button401;
	public static final int bigButton601 = R.drawable.big_button601;
	public static final int bigButton602 = R.drawable.big_button602;
	public static final int bigButton801 = R.drawable.big_button801;
	public static final int bigButton1003 = R.drawable.big_button1003;
	public static final int bigButton1004 = R.drawable.big_button1004;
	public static final int bigButton1301 = R.drawable.big_button1301;
	public static final int bigButton1401 = R.drawable.big_button1401;
	public static final int buttonShadow1 = R.drawable.button_shadow1;
	public static final int buttonShadow2 = R.drawable.button_shadow2;
	public static final int buttonShadow10 = R.drawable.button_shadow10;
	public static final int buttonShadow201 = R.drawable.button_shadow201;
	public static final int buttonShadow801 = R.drawable.button_shadow801;
	/**
	 * sun, sunGlow and sunRays are three separate ids read from sun, sun_glow and sun_rays; star
	 * and starGlow below likewise read two separate entries.
	 */
	public static final int sun = R.drawable.sun;
	public static final int sunGlow = R.drawable.sun_glow;
	public static final int sunRays = R.drawable.sun_rays;
	public static final int light = R.drawable.light;
	public static final int cloudBack = R.drawable.cloud_back;
	public static final int starGlow = R.drawable.star_glow;
	public static final int star = R.drawable.star;
	public static final int rain = R.drawable.rain;
	public static final int snow = R.drawable.snow;
	public static final int particle = R.drawable.particle;
	/**
	 * folderButton is the last field and, like the weather fields above it, has no number suffix.
	 */
	public static final int folderButton = R.drawable.folder_button;
}

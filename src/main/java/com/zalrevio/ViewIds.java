/*
 * Holds int view ids as static constants: literal decimal values whose names spell the same value
 * in hex, followed by named fields read from R.id. There are no methods, shared state or call
 * order; callers read the fields directly. The literals are fixed here while the named fields take
 * whatever R.id holds, and nothing in the class links one group to the other.
 */
package com.zalrevio;

/**
 * Declared abstract with only static fields, so it is never instantiated; a named field whose R.id
 * name does not exist stops the class from compiling.
 */
public abstract class ViewIds {
	/**
	 * Names give each value in hex while the initializer is decimal: 0x7F09000F = 2130706432 +
	 * 589824 + 15 = 2131296271. The compiler accepts a name and value that disagree, so check both
	 * forms when adding one. These constant initializers are copied by javac into classes that
	 * read them, so a changed value needs those classes recompiled too.
	 */
	public static final int VIEW_7F09000F = 2131296271;
	public static final int VIEW_7F090010 = 2131296272;
	/**
	 * After the first pair the list jumps from 0x7F090010 to 0x7F090062. Values rise by one
	 * exactly when the hex suffix does, for example 0x7F090062 = 2131296354 and 0x7F090063 =
	 * 2131296355.
	 */
	public static final int VIEW_7F090062 = 2131296354;
	public static final int VIEW_7F090063 = 2131296355;
	public static final int VIEW_7F090066 = 2131296358;
	public static final int VIEW_7F09006B = 2131296363;
	public static final int VIEW_7F090075 = 2131296373;
	public static final int VIEW_7F090084 = 2131296388;
	public static final int VIEW_7F090086 = 2131296390;
	/**
	 * A run of 36 consecutive values, 0x7F090092 through 0x7F0900B5 (2131296402 to 2131296437),
	 * with no gap.
	 */
	public static final int VIEW_7F090092 = 2131296402;
	public static final int VIEW_7F090093 = 2131296403;
	public static final int VIEW_7F090094 = 2131296404;
	public static final int VIEW_7F090095 = 2131296405;
	public static final int VIEW_7F090096 = 2131296406;
	public static final int VIEW_7F090097 = 2131296407;
	public static final int VIEW_7F090098 = 2131296408;
	public static final int VIEW_7F090099 = 2131296409;
	public static final int VIEW_7F09009A = 2131296410;
	public static final int VIEW_7F09009B = 2131296411;
	public static final int VIEW_7F09009C = 2131296412;
	public static final int VIEW_7F09009D = 2131296413;
	public static final int VIEW_7F09009E = 2131296414;
	public static final int VIEW_7F09009F = 2131296415;
	public static final int VIEW_7F0900A0 = 2131296416;
	public static final int VIEW_7F0900A1 = 2131296417;
	public static final int VIEW_7F0900A2 = 2131296418;
	public static final int VIEW_7F0900A3 = 2131296419;
	public static final int VIEW_7F0900A4 = 2131296420;
	public static final int VIEW_7F0900A5 = 2131296421;
	public static final int VIEW_7F0900A6 = 2131296422;
	public static final int VIEW_7F0900A7 = 2131296423;
	public static final int VIEW_7F0900A8 = 2131296424;
	public static final int VIEW_7F0900A9 = 2131296425;
	public static final int VIEW_7F0900AA = 2131296426;
	public static final int VIEW_7F0900AB = 2131296427;
	public static final int VIEW_7F0900AC = 2131296428;
	public static final int VIEW_7F0900AD = 2131296429;
	public static final int VIEW_7F0900AE = 2131296430;
	public static final int VIEW_7F0900AF = 2131296431;
	public static final int VIEW_7F0900B0 = 2131296432;
	public static final int VIEW_7F0900B1 = 2131296433;
	public static final int VIEW_7F0900B2 = 2131296434;
	public static final int VIEW_7F0900B3 = 2131296435;
	public static final int VIEW_7F0900B4 = 2131296436;
	public static final int VIEW_7F0900B5 = 2131296437;
	/**
	 * Scattered values follow: 0x7F0900B9, 0x7F0900BB and 0x7F0900BC, then CC, CD and D9, then the
	 * run EA to ED before EF; 0x7F0900EE has no field.
	 */
	public static final int VIEW_7F0900B9 = 2131296441;
	public static final int VIEW_7F0900BB = 2131296443;
	public static final int VIEW_7F0900BC = 2131296444;
	public static final int VIEW_7F0900CC = 2131296460;
	public static final int VIEW_7F0900CD = 2131296461;
	public static final int VIEW_7F0900D9 = 2131296473;
	public static final int VIEW_7F0900EA = 2131296490;
	public static final int VIEW_7F0900EB = 2131296491;
	public static final int VIEW_7F0900EC = 2131296492;
	public static final int VIEW_7F0900ED = 2131296493;
	public static final int VIEW_7F0900EF = 2131296495;
	public static final int VIEW_7F0900F0 = 2131296496;
	public static final int VIEW_7F0900F1 = 2131296497;
	public static final int VIEW_7F0900F2 = 2131296498;
	public static final int VIEW_7F0900F3 = 2131296499;
	/**
	 * Another unbroken run of 34 values, 0x7F0900F5 through 0x7F090116 (2131296501 to 2131296534).
	 * 0x7F0900F4, between F3 and F5, has no field.
	 */
	public static final int VIEW_7F0900F5 = 2131296501;
	public static final int VIEW_7F0900F6 = 2131296502;
	public static final int VIEW_7F0900F7 = 2131296503;
	public static final int VIEW_7F0900F8 = 2131296504;
	public static final int VIEW_7F0900F9 = 2131296505;
	public static final int VIEW_7F0900FA = 2131296506;
	public static final int VIEW_7F0900FB = 2131296507;
	public static final int VIEW_7F0900FC = 2131296508;
	public static final int VIEW_7F0900FD = 2131296509;
	public static final int VIEW_7F0900FE = 2131296510;
	public static final int VIEW_7F0900FF = 2131296511;
	public static final int VIEW_7F090100 = 2131296512;
	public static final int VIEW_7F090101 = 2131296513;
	public static final int VIEW_7F090102 = 2131296514;
	public static final int VIEW_7F090103 = 2131296515;
	public static final int VIEW_7F090104 = 2131296516;
	public static final int VIEW_7F090105 = 2131296517;
	public static final int VIEW_7F090106 = 2131296518;
	public static final int VIEW_7F090107 = 2131296519;
	public static final int VIEW_7F090108 = 2131296520;
	public static final int VIEW_7F090109 = 2131296521;
	public static final int VIEW_7F09010A = 2131296522;
	public static final int VIEW_7F09010B = 2131296523;
	public static final int VIEW_7F09010C = 2131296524;
	public static final int VIEW_7F09010D = 2131296525;
	public static final int VIEW_7F09010E = 2131296526;
	public static final int VIEW_7F09010F = 2131296527;
	public static final int VIEW_7F090110 = 2131296528;
	public static final int VIEW_7F090111 = 2131296529;
	public static final int VIEW_7F090112 = 2131296530;
	public static final int VIEW_7F090113 = 2131296531;
	public static final int VIEW_7F090114 = 2131296532;
	public static final int VIEW_7F090115 = 2131296533;
	public static final int VIEW_7F090116 = 2131296534;
	/**
	 * Past 0x7F090116 the values are sparse and keep ascending, ending at 0x7F09033E = 2131296256
	 * + 830 = 2131297086, the largest value in the list.
	 */
	public static final int VIEW_7F090143 = 2131296579;
	public static final int VIEW_7F090166 = 2131296614;
	public static final int VIEW_7F090167 = 2131296615;
	public static final int VIEW_7F090172 = 2131296626;
	public static final int VIEW_7F09018F = 2131296655;
	public static final int VIEW_7F0901E4 = 2131296740;
	public static final int VIEW_7F0901E6 = 2131296742;
	public static final int VIEW_7F090201 = 2131296769;
	public static final int VIEW_7F09022F = 2131296815;
	public static final int VIEW_7F09023D = 2131296829;
	public static final int VIEW_7F09025F = 2131296863;
	public static final int VIEW_7F090260 = 2131296864;
	public static final int VIEW_7F090261 = 2131296865;
	public static final int VIEW_7F090275 = 2131296885;
	public static final int VIEW_7F09027A = 2131296890;
	public static final int VIEW_7F090294 = 2131296916;
	public static final int VIEW_7F0902AA = 2131296938;
	public static final int VIEW_7F0902AC = 2131296940;
	public static final int VIEW_7F0902B0 = 2131296944;
	public static final int VIEW_7F0902B1 = 2131296945;
	public static final int VIEW_7F0902C9 = 2131296969;
	public static final int VIEW_7F0902FC = 2131297020;
	public static final int VIEW_7F090304 = 2131297028;
	public static final int VIEW_7F090307 = 2131297031;
	public static final int VIEW_7F09031E = 2131297054;
	public static final int VIEW_7F09031F = 2131297055;
	public static final int VIEW_7F090321 = 2131297057;
	public static final int VIEW_7F09032D = 2131297069;
	public static final int VIEW_7F09033E = 2131297086;

	// Named ids of the resources that the project ships.
	public static final int list_container = R.id.list_container;
	/**
	 * Every named field has exactly the same spelling as the R.id name it reads, with no case
	 * change, so the list mixes snake_case names such as list_container and name_edit_text with
	 * camelCase names such as headerImage.
	 */
	public static final int content_layout = R.id.content_layout;
	public static final int name_edit_text = R.id.name_edit_text;
	/**
	 * cancel_button here and cancelButton further down are different fields reading different R.id
	 * names, as are ok_button and okButton, and message_text and messageText. Pick the one whose
	 * spelling matches the id being looked up, since the two styles do not refer to the same
	 * entry.
	 */
	public static final int cancel_button = R.id.cancel_button;
	public static final int ok_button = R.id.ok_button;
	public static final int type_spinner = R.id.type_spinner;
	public static final int select_app_button = R.id.select_app_button;
	/**
	 * select_app_button and select_apps_button differ by a single letter and read two separate
	 * R.id entries.
	 */
	public static final int select_apps_button = R.id.select_apps_button;
	public static final int app_name_text = R.id.app_name_text;
	public static final int apps_count_text = R.id.apps_count_text;
	public static final int list_cancel_button = R.id.list_cancel_button;
	public static final int headerImage = R.id.headerImage;
	public static final int backgroundList = R.id.backgroundList;
	/**
	 * The themeItem fields follow no numeric order (14 sits between 5 and 6, and 10012 after
	 * 10006), and their suffixes reach seven digits, as in themeItem1000011. Several suffixes,
	 * such as 7 and 10004, also appear as background numbers in DrawableIds, but neither class
	 * links them.
	 */
	public static final int themeItem1 = R.id.themeItem1;
	public static final int themeItem2 = R.id.themeItem2;
	public static final int themeItem3 = R.id.themeItem3;
	public static final int themeItem4 = R.id.themeItem4;
	public static final int themeItem5 = R.id.themeItem5;
	public static final int themeItem14 = R.id.themeItem14;
	public static final int themeItem6 = R.id.themeItem6;
	public static final int themeItem15 = R.id.themeItem15;
	public static final int themeItem16 = R.id.themeItem16;
	public static final int themeItem17 = R.id.themeItem17;
	public static final int themeItem10004 = R.id.themeItem10004;
	public static final int themeItem10005 = R.id.themeItem10005;
	public static final int themeItem10006 = R.id.themeItem10006;
	public static final int themeItem10012 = R.id.themeItem10012;
	public static final int themeItem7 = R.id.themeItem7;
	public static final int themeItem8 = R.id.themeItem8;
	public static final int themeItem9 = R.id.themeItem9;
	public static final int themeItem10013 = R.id.themeItem10013;
	public static final int themeItem10011 = R.id.themeItem10011;
	/**
	 * themeItem100001, 100002, 100005, 100008 and themeItem1000011 have no background field with
	 * the same number in DrawableIds.
	 */
	public static final int themeItem100001 = R.id.themeItem100001;
	public static final int themeItem100002 = R.id.themeItem100002;
	public static final int themeItem100005 = R.id.themeItem100005;
	public static final int themeItem100008 = R.id.themeItem100008;
	public static final int themeItem1000011 = R.id.themeItem1000011;
	public static final int settingsButtonOne = R.id.settingsButtonOne;
	public static final int settingsButtonTwo = R.id.settingsButtonTwo;
	public static final int setWallpaperButton = R.id.setWallpaperButton;
	public static final int wallpaperButton = R.id.wallpaperButton;
	public static final int toggleButton = R.id.toggleButton;
	public static final int showAllButton = R.id.showAllButton;
	public static final int scrollView = R.id.scrollView;
	public static final int systemWallpaperCheckBox = R.id.systemWallpaperCheckBox;
	public static final int cancelButton = R.id.cancelButton;
	/**
	 * There are 24 buttonsType fields, and each suffix is also a button drawable suffix in
	 * DrawableIds. Here the larger numbers sit next to their base number, as in 1 then 101, or 3
	 * then 1003, 301 and 1301, rather than following the drawable order.
	 */
	public static final int buttonsType1 = R.id.buttonsType1;
	public static final int buttonsType101 = R.id.buttonsType101;
	public static final int buttonsType2 = R.id.buttonsType2;
	public static final int buttonsType201 = R.id.buttonsType201;
	public static final int buttonsType3 = R.id.buttonsType3;
	public static final int buttonsType1003 = R.id.buttonsType1003;
	public static final int buttonsType301 = R.id.buttonsType301;
	public static final int buttonsType1301 = R.id.buttonsType1301;
	public static final int buttonsType4 = R.id.buttonsType4;
	public static final int buttonsType1004 = R.id.buttonsType1004;
	public static final int buttonsType401 = R.id.buttonsType401;
	public static final int buttonsType1401 = R.id.buttonsType1401;
	public static final int buttonsType5 = R.id.buttonsType5;
	public static final int buttonsType6 = R.id.buttonsType6;
	public static final int buttonsType601 = R.id.buttonsType601;
	public static final int buttonsType602 = R.id.buttonsType602;
	public static final int buttonsType11 = R.id.buttonsType11;
	public static final int buttonsType12 = R.id.buttonsType12;
	public static final int buttonsType14 = R.id.buttonsType14;
	public static final int buttonsType7 = R.id.buttonsType7;
	public static final int buttonsType8 = R.id.buttonsType8;
	public static final int buttonsType801 = R.id.buttonsType801;
	public static final int buttonsType9 = R.id.buttonsType9;
	public static final int buttonsType10 = R.id.buttonsType10;
	/**
	 * okButton is separate from ok_button above and reads its own R.id name.
	 */
	public static final int okButton = R.id.okButton;
	public static final int setLauncherButton = R.id.setLauncherButton;
	public static final int messageText = R.id.messageText;
	public static final int wallpaperSettingsButton = R.id.wallpaperSettingsButton;
	/**
	 * The last fields switch between snake_case and camelCase again, so the spelling alone, not
	 * the style, selects the R.id entry.
	 */
	public static final int request_button = R.id.request_button;
	public static final int preferences_button = R.id.preferences_button;
	public static final int withdraw_button = R.id.withdraw_button;
	public static final int location_hint_text = R.id.location_hint_text;
	public static final int message_text = R.id.message_text;
	public static final int searchButton = R.id.searchButton;
	public static final int stopButton = R.id.stopButton;
	/**
	 * locationContainer is the last field; a new view id is added here as one more field that
	 * reads an existing R.id name.
	 */
	public static final int locationContainer = R.id.locationContainer;
}

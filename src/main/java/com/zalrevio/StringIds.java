package com.zalrevio;

/**
 * Holds string resource ids (type byte 0x11) for calls like getString. The names carry the hex id
 * and the values are stored in decimal. As in the other id holders, values are inlined into
 * callers at compile time, so any change needs a full rebuild. A value that points at a different
 * string compiles and runs without error and only shows up as wrong text.
 */
public abstract class StringIds {
	/**
	 * Worked check: 2130706432 plus 0x11 << 16 (1114112) gives 2131820544. Entry 0x0038 adds 56,
	 * giving 2131820600. Every value here must equal 2131820544 plus the entry index in the name.
	 */
	public static final int STRING_7F110038 = 2131820600;
	public static final int STRING_7F11004B = 2131820619;
	public static final int STRING_7F11004F = 2131820623;
	public static final int STRING_7F110054 = 2131820628;
	public static final int STRING_7F110056 = 2131820630;
	public static final int STRING_7F11005A = 2131820634;
	public static final int STRING_7F11007A = 2131820666;
	public static final int STRING_7F11007B = 2131820667;
	public static final int STRING_7F11008C = 2131820684;
	public static final int STRING_7F110094 = 2131820692;
	public static final int STRING_7F11009E = 2131820702;
	public static final int STRING_7F1100A0 = 2131820704;
	public static final int STRING_7F1100A1 = 2131820705;
	public static final int STRING_7F1100A2 = 2131820706;
	public static final int STRING_7F1100A3 = 2131820707;
	public static final int STRING_7F1100AA = 2131820714;
	public static final int STRING_7F1100AC = 2131820716;
	public static final int STRING_7F1100C1 = 2131820737;
	public static final int STRING_7F1100C9 = 2131820745;
	public static final int STRING_7F1100CE = 2131820750;
	public static final int STRING_7F1100D4 = 2131820756;
	public static final int STRING_7F1100E0 = 2131820768;
	public static final int STRING_7F1100E8 = 2131820776;
	public static final int STRING_7F1100EA = 2131820778;
	public static final int STRING_7F1100F4 = 2131820788;
	public static final int STRING_7F1100F9 = 2131820793;
	public static final int STRING_7F110105 = 2131820805;
	public static final int STRING_7F110107 = 2131820807;
	public static final int STRING_7F110108 = 2131820808;
	public static final int STRING_7F110109 = 2131820809;
	public static final int STRING_7F110111 = 2131820817;
	public static final int STRING_7F110113 = 2131820819;
	public static final int STRING_7F11013D = 2131820861;
	public static final int STRING_7F110141 = 2131820865;
	public static final int STRING_7F110147 = 2131820871;
	public static final int STRING_7F110149 = 2131820873;
	public static final int STRING_7F11014B = 2131820875;
	public static final int STRING_7F11014C = 2131820876;
	public static final int STRING_7F11014D = 2131820877;
	public static final int STRING_7F11014E = 2131820878;
	public static final int STRING_7F11014F = 2131820879;
	public static final int STRING_7F110150 = 2131820880;
	public static final int STRING_7F110152 = 2131820882;
	public static final int STRING_7F110165 = 2131820901;
	public static final int STRING_7F110166 = 2131820902;
	public static final int STRING_7F110168 = 2131820904;
	public static final int STRING_7F110182 = 2131820930;
	public static final int STRING_7F1101CD = 2131821005;
	public static final int STRING_7F1101D0 = 2131821008;
	public static final int STRING_7F1101D1 = 2131821009;
	public static final int STRING_7F1101D2 = 2131821010;
	public static final int STRING_7F1101D6 = 2131821014;
	public static final int STRING_7F1101DB = 2131821019;
	public static final int STRING_7F1101DD = 2131821021;
	public static final int STRING_7F1101DE = 2131821022;
	public static final int STRING_7F1101E1 = 2131821025;
	public static final int STRING_7F1101E3 = 2131821027;
	public static final int STRING_7F1101E4 = 2131821028;
	public static final int STRING_7F1101E5 = 2131821029;
	public static final int STRING_7F1101F1 = 2131821041;
	public static final int STRING_7F1101F6 = 2131821046;
	public static final int STRING_7F1101F7 = 2131821047;
	public static final int STRING_7F1101FC = 2131821052;
	public static final int STRING_7F1101FD = 2131821053;
	public static final int STRING_7F1101FE = 2131821054;
	public static final int STRING_7F1101FF = 2131821055;
	/**
	 * The index crosses 0x00ff to 0x0100 here, between 2131821055 and 2131821057. The step of 2
	 * matches the name gap from 0x1ff to 0x201 because index 0x200 is not listed. Name deltas and
	 * value deltas must always agree.
	 */
	public static final int STRING_7F110201 = 2131821057;
	public static final int STRING_7F110205 = 2131821061;
	public static final int STRING_7F110208 = 2131821064;
	public static final int STRING_7F110209 = 2131821065;
	public static final int STRING_7F11020F = 2131821071;
	public static final int STRING_7F110210 = 2131821072;
	public static final int STRING_7F110218 = 2131821080;
	public static final int STRING_7F11021D = 2131821085;
	public static final int STRING_7F110230 = 2131821104;
	public static final int STRING_7F110233 = 2131821107;
	public static final int STRING_7F11023E = 2131821118;
	public static final int STRING_7F110262 = 2131821154;
	public static final int STRING_7F110263 = 2131821155;
	public static final int STRING_7F110264 = 2131821156;
	public static final int STRING_7F110268 = 2131821160;
	public static final int STRING_7F110269 = 2131821161;
	public static final int STRING_7F11026A = 2131821162;
	public static final int STRING_7F11026B = 2131821163;
	public static final int STRING_7F11026D = 2131821165;
	public static final int STRING_7F110275 = 2131821173;
	public static final int STRING_7F110276 = 2131821174;
	public static final int STRING_7F110277 = 2131821175;
	public static final int STRING_7F110278 = 2131821176;
	public static final int STRING_7F11027B = 2131821179;
	public static final int STRING_7F11027C = 2131821180;
	public static final int STRING_7F11027D = 2131821181;
	public static final int STRING_7F11027F = 2131821183;
	public static final int STRING_7F110280 = 2131821184;
	public static final int STRING_7F110282 = 2131821186;
	public static final int STRING_7F110283 = 2131821187;
	public static final int STRING_7F110284 = 2131821188;
	public static final int STRING_7F110285 = 2131821189;
	public static final int STRING_7F110287 = 2131821191;
	public static final int STRING_7F11028C = 2131821196;
	public static final int STRING_7F11028F = 2131821199;
	public static final int STRING_7F11029B = 2131821211;
	public static final int STRING_7F11029F = 2131821215;
	public static final int STRING_7F1102A0 = 2131821216;
	public static final int STRING_7F1102A1 = 2131821217;
	public static final int STRING_7F1102A2 = 2131821218;
	public static final int STRING_7F1102A4 = 2131821220;
	public static final int STRING_7F1102A5 = 2131821221;
	public static final int STRING_7F1102B0 = 2131821232;
	public static final int STRING_7F1102DC = 2131821276;
	public static final int STRING_7F1102DD = 2131821277;
	public static final int STRING_7F1102DE = 2131821278;
}

package com.zalrevio;

/**
 * Holds drawable resource ids as compile-time constants. Each value follows the Android packed-id
 * layout 0xPPTTEEEE: package byte 0x7f (the app's own resources), type byte 0x08 for every entry
 * here, and a 16-bit entry index in the low half. The ids must equal the ones the resource build
 * assigns to the same drawables. Otherwise lookups load the wrong image, or throw
 * Resources.NotFoundException when nothing sits at that index. Because these are static final
 * ints, javac copies each value into every class that reads it. After changing a value, recompile
 * all users, or they keep the old number. The class is abstract only so it cannot be instantiated;
 * it declares no members to override.
 */
public abstract class DrawableIds {
	/**
	 * Every name ends in the hex of its own value, so the name and the value must change together.
	 * A name that disagrees with its number would send readers to the wrong entry. Example:
	 * 0x7f080081 has package 0x7f, type 0x08 and entry 0x0081, which is index 129.
	 */
	public static final int DRAWABLE_7F080081 = 0x7f080081;
	public static final int DRAWABLE_7F080082 = 0x7f080082;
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
	 * Entry indices jump here from 0x0119 to 0x013b. Only the ids the code refers to are listed,
	 * so gaps in the sequence are expected and no missing constant needs to be filled in.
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
	 * This is another jump, from 0x014c to 0x0194. Ids never have to be contiguous, and no code
	 * may compute a neighbouring drawable by adding to one of these values.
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
	 * The entries below this point are sparse. Each one stands on its own, so keep the list sorted
	 * by value to make duplicates easy to spot. Two constants with the same value would silently
	 * alias two drawables.
	 */
	public static final int DRAWABLE_7F0801C3 = 0x7f0801c3;
	public static final int DRAWABLE_7F0801D6 = 0x7f0801d6;
	public static final int DRAWABLE_7F0801DC = 0x7f0801dc;
	public static final int DRAWABLE_7F0801DD = 0x7f0801dd;
	public static final int DRAWABLE_7F0801DE = 0x7f0801de;
	public static final int DRAWABLE_7F0801E4 = 0x7f0801e4;
	public static final int DRAWABLE_7F0801E5 = 0x7f0801e5;
	public static final int DRAWABLE_7F0801ED = 0x7f0801ed;
}

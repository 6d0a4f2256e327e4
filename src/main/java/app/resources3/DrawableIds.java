package app.resources3;

/**
 * Drawable IDs use type byte 0x08. Each letter has a base field and numbered variants, and each
 * numeric suffix falls in its own index band. The bare letter is about 0x007b to 0x00da, suffix 0
 * about 0x00db to 0x0115, suffix 1 about 0x0116 to 0x014d, suffix 2 about 0x014e to 0x01cb, and
 * suffix 3 from 0x01cc up.
 */
public abstract class DrawableIds {

    /**
     * The order follows names, not values: drawableLowerA at 0x007b is followed in the source by
     * drawableLowerA0 at 0x00db, so neighbouring lines are not neighbouring IDs.
     */
    public static int drawableLowerA = 0x7f08007b;
    public static int drawableLowerA0 = 0x7f0800db;
    public static int drawableLowerA1 = 0x7f080116;
    public static int drawableLowerA2 = 0x7f08014e;
    public static int drawableLowerA3 = 0x7f0801cc;
    public static int drawableLowerB = 0x7f08007c;
    public static int drawableLowerB0 = 0x7f0800dc;
    public static int drawableLowerB1 = 0x7f080117;
    public static int drawableLowerB2 = 0x7f08014f;
    public static int drawableLowerB3 = 0x7f0801cd;
    public static int drawableLowerC = 0x7f08007d;
    public static int drawableLowerC0 = 0x7f0800dd;
    public static int drawableLowerC1 = 0x7f080118;
    /**
     * Index 0x0150 is skipped, so drawableLowerC2 is two above drawableLowerB2, not one.
     */
    public static int drawableLowerC2 = 0x7f080151;
    public static int drawableLowerC3 = 0x7f0801ce;
    public static int drawableLowerD = 0x7f08007e;
    public static int drawableLowerD0 = 0x7f0800de;
    public static int drawableLowerD1 = 0x7f080119;
    public static int drawableLowerD2 = 0x7f080152;
    public static int drawableLowerD3 = 0x7f0801cf;
    /**
     * The base run jumps from 0x007e to 0x009f here, then again from 0x00a0 to 0x00a3 at G and
     * from 0x00ac to 0x00ae at Q.
     */
    public static int drawableLowerE = 0x7f08009f;
    public static int drawableLowerE0 = 0x7f0800df;
    public static int drawableLowerE1 = 0x7f08011a;
    public static int drawableLowerE2 = 0x7f080153;
    public static int drawableLowerE3 = 0x7f0801d0;
    public static int drawableLowerF = 0x7f0800a0;
    public static int drawableLowerF0 = 0x7f0800e0;
    public static int drawableLowerF1 = 0x7f08011b;
    public static int drawableLowerF2 = 0x7f080154;
    public static int drawableLowerF3 = 0x7f0801d1;
    public static int drawableLowerG = 0x7f0800a3;
    public static int drawableLowerG0 = 0x7f0800e1;
    public static int drawableLowerG1 = 0x7f08011c;
    public static int drawableLowerG2 = 0x7f080155;
    public static int drawableLowerG3 = 0x7f0801d2;
    public static int drawableLowerH = 0x7f0800a4;
    public static int drawableLowerH0 = 0x7f0800e2;
    public static int drawableLowerH1 = 0x7f08011d;
    public static int drawableLowerH2 = 0x7f080156;
    public static int drawableLowerH3 = 0x7f0801d3;
    public static int drawableLowerI = 0x7f0800a5;
    public static int drawableLowerI0 = 0x7f0800e3;
    public static int drawableLowerI1 = 0x7f08011e;
    public static int drawableLowerI2 = 0x7f080157;
    public static int drawableLowerI3 = 0x7f0801d4;
    public static int drawableLowerJ = 0x7f0800a6;
    public static int drawableLowerJ0 = 0x7f0800e4;
    public static int drawableLowerJ1 = 0x7f08011f;
    public static int drawableLowerJ2 = 0x7f080158;
    /**
     * From J3 on, the suffix-3 indexes jump by varying steps: 0x01d9, 0x01dc, 0x01e1, 0x01e2,
     * 0x01e4, 0x01e5. Suffix 3 stops at letter O.
     */
    public static int drawableLowerJ3 = 0x7f0801d9;
    public static int drawableLowerK = 0x7f0800a7;
    public static int drawableLowerK0 = 0x7f0800e5;
    public static int drawableLowerK1 = 0x7f080124;
    public static int drawableLowerK2 = 0x7f080159;
    public static int drawableLowerK3 = 0x7f0801dc;
    public static int drawableLowerL = 0x7f0800a8;
    public static int drawableLowerL0 = 0x7f0800e6;
    public static int drawableLowerL1 = 0x7f080125;
    public static int drawableLowerL2 = 0x7f08015a;
    public static int drawableLowerL3 = 0x7f0801e1;
    public static int drawableLowerM = 0x7f0800a9;
    public static int drawableLowerM0 = 0x7f0800e7;
    public static int drawableLowerM1 = 0x7f080126;
    public static int drawableLowerM2 = 0x7f08015b;
    public static int drawableLowerM3 = 0x7f0801e2;
    public static int drawableLowerN = 0x7f0800aa;
    public static int drawableLowerN0 = 0x7f0800e8;
    public static int drawableLowerN1 = 0x7f080127;
    public static int drawableLowerN2 = 0x7f08015c;
    public static int drawableLowerN3 = 0x7f0801e4;
    public static int drawableLowerO = 0x7f0800ab;
    public static int drawableLowerO0 = 0x7f0800e9;
    public static int drawableLowerO1 = 0x7f080128;
    public static int drawableLowerO2 = 0x7f08015d;
    public static int drawableLowerO3 = 0x7f0801e5;
    public static int drawableLowerP = 0x7f0800ac;
    public static int drawableLowerP0 = 0x7f0800ea;
    public static int drawableLowerP1 = 0x7f080129;
    public static int drawableLowerP2 = 0x7f08015e;
    /**
     * From Q on, lower-case letters have no suffix-3 variant. Only the base and suffixes 0 to 2
     * exist.
     */
    public static int drawableLowerQ = 0x7f0800ae;
    public static int drawableLowerQ0 = 0x7f0800eb;
    public static int drawableLowerQ1 = 0x7f08012a;
    public static int drawableLowerQ2 = 0x7f08015f;
    public static int drawableLowerR = 0x7f0800af;
    public static int drawableLowerR0 = 0x7f0800ec;
    public static int drawableLowerR1 = 0x7f08012b;
    public static int drawableLowerR2 = 0x7f080160;
    public static int drawableLowerS = 0x7f0800b0;
    public static int drawableLowerS0 = 0x7f0800ed;
    public static int drawableLowerS1 = 0x7f08012c;
    public static int drawableLowerS2 = 0x7f080161;
    public static int drawableLowerT = 0x7f0800b1;
    public static int drawableLowerT0 = 0x7f0800ee;
    public static int drawableLowerT1 = 0x7f08012d;
    public static int drawableLowerT2 = 0x7f080162;
    public static int drawableLowerU = 0x7f0800b2;
    public static int drawableLowerU0 = 0x7f0800ef;
    public static int drawableLowerU1 = 0x7f08012e;
    public static int drawableLowerU2 = 0x7f080163;
    public static int drawableLowerV = 0x7f0800b3;
    public static int drawableLowerV0 = 0x7f0800f0;
    public static int drawableLowerV1 = 0x7f08012f;
    public static int drawableLowerV2 = 0x7f080164;
    public static int drawableLowerW = 0x7f0800b4;
    public static int drawableLowerW0 = 0x7f0800f1;
    public static int drawableLowerW1 = 0x7f080130;
    public static int drawableLowerW2 = 0x7f080165;
    public static int drawableLowerX = 0x7f0800b5;
    public static int drawableLowerX0 = 0x7f0800f2;
    public static int drawableLowerX1 = 0x7f080131;
    public static int drawableLowerX2 = 0x7f080166;
    public static int drawableLowerY = 0x7f0800b6;
    public static int drawableLowerY0 = 0x7f0800f3;
    public static int drawableLowerY1 = 0x7f080132;
    public static int drawableLowerY2 = 0x7f080167;
    public static int drawableLowerZ = 0x7f0800b7;
    public static int drawableLowerZ0 = 0x7f0800f4;
    public static int drawableLowerZ1 = 0x7f080133;
    public static int drawableLowerZ2 = 0x7f080168;

    /**
     * Upper-case bases continue straight on from drawableLowerZ: 0x00b7 plus one gives 0x00b8.
     * Upper-case letters have suffixes 0 to 2 only.
     */
    public static int drawableUpperA = 0x7f0800b8;
    public static int drawableUpperA0 = 0x7f0800f5;
    public static int drawableUpperA1 = 0x7f080134;
    public static int drawableUpperA2 = 0x7f080169;
    public static int drawableUpperB = 0x7f0800b9;
    public static int drawableUpperB0 = 0x7f0800f6;
    public static int drawableUpperB1 = 0x7f080135;
    public static int drawableUpperB2 = 0x7f08016a;
    public static int drawableUpperC = 0x7f0800ba;
    public static int drawableUpperC0 = 0x7f0800f7;
    public static int drawableUpperC1 = 0x7f080136;
    public static int drawableUpperC2 = 0x7f08016b;
    public static int drawableUpperD = 0x7f0800bb;
    public static int drawableUpperD0 = 0x7f0800f8;
    public static int drawableUpperD1 = 0x7f080137;
    public static int drawableUpperD2 = 0x7f08016c;
    public static int drawableUpperE = 0x7f0800bc;
    public static int drawableUpperE0 = 0x7f0800f9;
    public static int drawableUpperE1 = 0x7f080138;
    public static int drawableUpperE2 = 0x7f08016d;
    public static int drawableUpperF = 0x7f0800bd;
    public static int drawableUpperF0 = 0x7f0800fa;
    public static int drawableUpperF1 = 0x7f080139;
    public static int drawableUpperF2 = 0x7f08016e;
    public static int drawableUpperG = 0x7f0800be;
    public static int drawableUpperG0 = 0x7f0800fb;
    public static int drawableUpperG1 = 0x7f08013a;
    /**
     * Suffix 2 jumps from 0x016e to 0x017a here, and later from 0x0184 to 0x01c2 at R.
     */
    public static int drawableUpperG2 = 0x7f08017a;
    public static int drawableUpperH = 0x7f0800bf;
    public static int drawableUpperH0 = 0x7f0800fd;
    public static int drawableUpperH1 = 0x7f08013b;
    public static int drawableUpperH2 = 0x7f08017b;
    /**
     * The base index jumps from 0x00bf to 0x00c6, and again from 0x00c8 to 0x00cc at L.
     */
    public static int drawableUpperI = 0x7f0800c6;
    public static int drawableUpperI0 = 0x7f0800ff;
    public static int drawableUpperI1 = 0x7f08013c;
    public static int drawableUpperI2 = 0x7f08017c;
    public static int drawableUpperJ = 0x7f0800c7;
    public static int drawableUpperJ0 = 0x7f080100;
    public static int drawableUpperJ1 = 0x7f08013d;
    public static int drawableUpperJ2 = 0x7f08017d;
    public static int drawableUpperK = 0x7f0800c8;
    public static int drawableUpperK0 = 0x7f080101;
    public static int drawableUpperK1 = 0x7f08013e;
    public static int drawableUpperK2 = 0x7f08017e;
    public static int drawableUpperL = 0x7f0800cc;
    public static int drawableUpperL0 = 0x7f080102;
    public static int drawableUpperL1 = 0x7f08013f;
    public static int drawableUpperL2 = 0x7f08017f;
    public static int drawableUpperM = 0x7f0800cd;
    public static int drawableUpperM0 = 0x7f080103;
    public static int drawableUpperM1 = 0x7f080140;
    public static int drawableUpperM2 = 0x7f080180;
    public static int drawableUpperN = 0x7f0800ce;
    public static int drawableUpperN0 = 0x7f080105;
    public static int drawableUpperN1 = 0x7f080141;
    public static int drawableUpperN2 = 0x7f080181;
    public static int drawableUpperO = 0x7f0800cf;
    public static int drawableUpperO0 = 0x7f080107;
    public static int drawableUpperO1 = 0x7f080142;
    public static int drawableUpperO2 = 0x7f080182;
    public static int drawableUpperP = 0x7f0800d0;
    public static int drawableUpperP0 = 0x7f080108;
    public static int drawableUpperP1 = 0x7f080143;
    public static int drawableUpperP2 = 0x7f080183;
    public static int drawableUpperQ = 0x7f0800d1;
    public static int drawableUpperQ0 = 0x7f080109;
    public static int drawableUpperQ1 = 0x7f080144;
    public static int drawableUpperQ2 = 0x7f080184;
    public static int drawableUpperR = 0x7f0800d2;
    public static int drawableUpperR0 = 0x7f08010a;
    public static int drawableUpperR1 = 0x7f080145;
    public static int drawableUpperR2 = 0x7f0801c2;
    public static int drawableUpperS = 0x7f0800d3;
    public static int drawableUpperS0 = 0x7f08010e;
    public static int drawableUpperS1 = 0x7f080146;
    public static int drawableUpperS2 = 0x7f0801c3;
    public static int drawableUpperT = 0x7f0800d4;
    public static int drawableUpperT0 = 0x7f08010f;
    public static int drawableUpperT1 = 0x7f080147;
    public static int drawableUpperT2 = 0x7f0801c4;
    public static int drawableUpperU = 0x7f0800d5;
    public static int drawableUpperU0 = 0x7f080110;
    public static int drawableUpperU1 = 0x7f080148;
    public static int drawableUpperU2 = 0x7f0801c5;
    public static int drawableUpperV = 0x7f0800d6;
    public static int drawableUpperV0 = 0x7f080111;
    public static int drawableUpperV1 = 0x7f080149;
    public static int drawableUpperV2 = 0x7f0801c6;
    public static int drawableUpperW = 0x7f0800d7;
    public static int drawableUpperW0 = 0x7f080112;
    public static int drawableUpperW1 = 0x7f08014a;
    public static int drawableUpperW2 = 0x7f0801c7;
    public static int drawableUpperX = 0x7f0800d8;
    public static int drawableUpperX0 = 0x7f080113;
    public static int drawableUpperX1 = 0x7f08014b;
    public static int drawableUpperX2 = 0x7f0801c8;
    public static int drawableUpperY = 0x7f0800d9;
    public static int drawableUpperY0 = 0x7f080114;
    public static int drawableUpperY1 = 0x7f08014c;
    public static int drawableUpperY2 = 0x7f0801c9;
    public static int drawableUpperZ = 0x7f0800da;
    public static int drawableUpperZ0 = 0x7f080115;
    public static int drawableUpperZ1 = 0x7f08014d;
    /**
     * Index 0x01ca is skipped, so Z2 is two above Y2.
     */
    public static int drawableUpperZ2 = 0x7f0801cb;

}

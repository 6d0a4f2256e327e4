/*
 * Keeps a table of integer arrays named STYLEABLE_n and integer positions into them named
 * STYLEABLE_n_INDEX_i, plus shape-appearance arrays and positions copied from the generated R
 * class. The class is abstract and holds only static fields, so callers use it by name and never
 * need an instance. All fields are set when the class is first initialized, in textual order:
 * index fields first, then the literal arrays, then the R-backed fields. A position is meaningful
 * only against the array with the same n, as in STYLEABLE_20[STYLEABLE_20_INDEX_6]. No field is
 * final, so every value is shared mutable state that any class can overwrite, and readers see
 * whatever was last stored.
 */
package app.resources;

import com.example.photoeditor.R;

/**
 * Styleable attribute sets, each followed by the indexes of its single attributes
 * (STYLEABLE_n_INDEX_i is the position i inside STYLEABLE_n).
 */
public abstract class ResourceIds {
  /**
   * STYLEABLE_20, declared further down, has 27 entries, so its valid positions run from 0 to 26.
   * This field's 6 selects the seventh entry: STYLEABLE_20[6] is 2130968662. The field is not
   * final, so it is not a compile-time constant. Each read is a field load at run time, and a
   * later assignment would change which entry every reader gets.
   */
  public static int STYLEABLE_20_INDEX_6 = 6;
  /**
   * STYLEABLE_24 has 24 entries. Its position fields cover 0 to 21 and 23, and index 19 reads
   * 2130969429. INDEX_23 addresses the last entry, 2130969511.
   */
  public static int STYLEABLE_24_INDEX_19 = 19;
  /**
   * With no initializer, Java sets this field to 0 when the class is initialized. Every INDEX_0
   * field in this class gets its value this way. Every other index field carries a literal equal
   * to the number in its own name. Here 0 picks the first entry of STYLEABLE_31, which is
   * 2130968744.
   */
  public static int STYLEABLE_31_INDEX_0;
  /**
   * STYLEABLE_77 has 11 entries, and its position fields cover 1 to 5 and 7 to 10; no field here
   * is named for positions 0 or 6. Index 3 reads the fourth entry, 2130968924, and the highest
   * field, INDEX_10, reads the last entry, 2130969770.
   */
  public static int STYLEABLE_77_INDEX_3 = 3;
  /**
   * STYLEABLE_87 has three entries. Position 1 holds 16844159, the same value as position 1 of
   * STYLEABLE_86. The two sets differ only at position 0 (16842804 here, 16843958 there), so
   * INDEX_1 and INDEX_2 of either set reach equal values in both arrays.
   */
  public static int STYLEABLE_87_INDEX_1 = 1;
  /**
   * STYLEABLE_118 has eight entries, but its position fields cover only 2 to 6. Index 3 reads
   * 2130968656, and position 7 (2130969507) has no named field.
   */
  public static int STYLEABLE_118_INDEX_3 = 3;
  /**
   * This is the last position of STYLEABLE_130, which has 27 entries; it reads 2130969611. Any
   * index of 27 or more on that array throws ArrayIndexOutOfBoundsException.
   */
  public static int STYLEABLE_130_INDEX_26 = 26;
  /**
   * STYLEABLE_133, with 74 entries, is the largest set in this class that has position fields. Its
   * fields cover 0 to 61 and 64 to 73. Index 34 reads 2130968989, the ninth value on the fourth
   * row of that array's literal.
   */
  public static int STYLEABLE_133_INDEX_34 = 34;
  public static int STYLEABLE_20_INDEX_7 = 7;
  public static int STYLEABLE_24_INDEX_20 = 20;
  public static int STYLEABLE_31_INDEX_1 = 1;
  public static int STYLEABLE_77_INDEX_4 = 4;
  public static int STYLEABLE_87_INDEX_2 = 2;
  public static int STYLEABLE_118_INDEX_4 = 4;
  public static int STYLEABLE_133_INDEX_35 = 35;
  public static int STYLEABLE_20_INDEX_8 = 8;
  public static int STYLEABLE_24_INDEX_21 = 21;
  public static int STYLEABLE_31_INDEX_2 = 2;
  public static int STYLEABLE_77_INDEX_5 = 5;
  public static int STYLEABLE_118_INDEX_5 = 5;
  /**
   * Defaults to 0 and so reads 16842901 from STYLEABLE_131. That set has 16 entries, and its
   * position fields cover 0 to 10, 12 and 14.
   */
  public static int STYLEABLE_131_INDEX_0;
  public static int STYLEABLE_133_INDEX_36 = 36;
  public static int STYLEABLE_20_INDEX_9 = 9;
  public static int STYLEABLE_24_INDEX_23 = 23;
  public static int STYLEABLE_31_INDEX_3 = 3;
  public static int STYLEABLE_77_INDEX_7 = 7;
  public static int STYLEABLE_118_INDEX_6 = 6;
  public static int STYLEABLE_131_INDEX_1 = 1;
  public static int STYLEABLE_133_INDEX_37 = 37;
  public static int STYLEABLE_20_INDEX_10 = 10;
  public static int STYLEABLE_31_INDEX_4 = 4;
  public static int STYLEABLE_77_INDEX_8 = 8;
  /**
   * STYLEABLE_89 has five entries. Its fields INDEX_0 to INDEX_4 name every position, the first
   * being 2130969268.
   */
  public static int STYLEABLE_89_INDEX_0;
  public static int STYLEABLE_131_INDEX_2 = 2;
  public static int STYLEABLE_133_INDEX_38 = 38;
  public static int STYLEABLE_20_INDEX_11 = 11;
  public static int STYLEABLE_31_INDEX_5 = 5;
  public static int STYLEABLE_77_INDEX_9 = 9;
  public static int STYLEABLE_89_INDEX_1 = 1;
  public static int STYLEABLE_131_INDEX_3 = 3;
  public static int STYLEABLE_133_INDEX_39 = 39;
  public static int STYLEABLE_20_INDEX_12 = 12;
  public static int STYLEABLE_31_INDEX_6 = 6;
  public static int STYLEABLE_77_INDEX_10 = 10;
  public static int STYLEABLE_89_INDEX_2 = 2;
  public static int STYLEABLE_131_INDEX_4 = 4;
  public static int STYLEABLE_133_INDEX_40 = 40;
  public static int STYLEABLE_20_INDEX_13 = 13;
  public static int STYLEABLE_89_INDEX_3 = 3;
  /**
   * STYLEABLE_121 has 10 entries, each with a field from INDEX_0 to INDEX_9. Position 0, reached
   * through the default value 0, holds 16843039.
   */
  public static int STYLEABLE_121_INDEX_0;
  public static int STYLEABLE_131_INDEX_5 = 5;
  public static int STYLEABLE_133_INDEX_41 = 41;
  public static int STYLEABLE_20_INDEX_14 = 14;
  /**
   * STYLEABLE_28 holds a single value, so 0 is its only valid position. This field holds 0 through
   * Java's default.
   */
  public static int STYLEABLE_28_INDEX_0;
  public static int STYLEABLE_32_INDEX_0;
  /**
   * STYLEABLE_78 has 10 entries, all named by INDEX_0 to INDEX_9. Position 0 holds 16843191, and
   * position 9 holds 2130969160.
   */
  public static int STYLEABLE_78_INDEX_0;
  public static int STYLEABLE_89_INDEX_4 = 4;
  public static int STYLEABLE_121_INDEX_1 = 1;
  public static int STYLEABLE_131_INDEX_6 = 6;
  public static int STYLEABLE_133_INDEX_42 = 42;
  public static int STYLEABLE_20_INDEX_15 = 15;
  public static int STYLEABLE_32_INDEX_1 = 1;
  public static int STYLEABLE_78_INDEX_1 = 1;
  public static int STYLEABLE_121_INDEX_2 = 2;
  public static int STYLEABLE_131_INDEX_7 = 7;
  public static int STYLEABLE_133_INDEX_43 = 43;
  public static int STYLEABLE_20_INDEX_16 = 16;
  public static int STYLEABLE_32_INDEX_2 = 2;
  /**
   * STYLEABLE_70 holds two values, 2130969119 and 2130969123, at positions 0 and 1. Its INDEX_0
   * and INDEX_1 fields name both.
   */
  public static int STYLEABLE_70_INDEX_0;
  public static int STYLEABLE_78_INDEX_2 = 2;
  public static int STYLEABLE_121_INDEX_3 = 3;
  public static int STYLEABLE_131_INDEX_8 = 8;
  public static int STYLEABLE_133_INDEX_44 = 44;
  public static int STYLEABLE_20_INDEX_17 = 17;
  /**
   * STYLEABLE_30 has 42 entries, and through the default 0 this field reads 16842804. Its literal
   * position fields run up to 41, which reads the last entry, 2130969666.
   */
  public static int STYLEABLE_30_INDEX_0;
  public static int STYLEABLE_70_INDEX_1 = 1;
  public static int STYLEABLE_78_INDEX_3 = 3;
  public static int STYLEABLE_121_INDEX_4 = 4;
  public static int STYLEABLE_131_INDEX_9 = 9;
  public static int STYLEABLE_133_INDEX_45 = 45;
  public static int STYLEABLE_20_INDEX_18 = 18;
  public static int STYLEABLE_30_INDEX_1 = 1;
  /**
   * STYLEABLE_33 has two entries, 2130968778 and 2130968781. Its INDEX_0 and INDEX_1 fields name
   * both.
   */
  public static int STYLEABLE_33_INDEX_0;
  public static int STYLEABLE_78_INDEX_4 = 4;
  public static int STYLEABLE_121_INDEX_5 = 5;
  public static int STYLEABLE_131_INDEX_10 = 10;
  public static int STYLEABLE_133_INDEX_46 = 46;
  public static int STYLEABLE_20_INDEX_19 = 19;
  public static int STYLEABLE_30_INDEX_3 = 3;
  public static int STYLEABLE_33_INDEX_1 = 1;
  public static int STYLEABLE_78_INDEX_5 = 5;
  public static int STYLEABLE_121_INDEX_6 = 6;
  public static int STYLEABLE_131_INDEX_12 = 12;
  public static int STYLEABLE_133_INDEX_47 = 47;
  public static int STYLEABLE_20_INDEX_20 = 20;
  public static int STYLEABLE_30_INDEX_4 = 4;
  public static int STYLEABLE_78_INDEX_6 = 6;
  public static int STYLEABLE_121_INDEX_7 = 7;
  public static int STYLEABLE_131_INDEX_14 = 14;
  public static int STYLEABLE_133_INDEX_48 = 48;
  public static int STYLEABLE_20_INDEX_21 = 21;
  public static int STYLEABLE_30_INDEX_5 = 5;
  /**
   * STYLEABLE_34 has three entries, and INDEX_0 to INDEX_2 cover all of them. Position 1 holds
   * 2130969303, the only value of STYLEABLE_108.
   */
  public static int STYLEABLE_34_INDEX_0;
  public static int STYLEABLE_78_INDEX_7 = 7;
  public static int STYLEABLE_121_INDEX_8 = 8;
  public static int STYLEABLE_133_INDEX_49 = 49;
  public static int STYLEABLE_20_INDEX_22 = 22;
  public static int STYLEABLE_30_INDEX_6 = 6;
  public static int STYLEABLE_34_INDEX_1 = 1;
  /**
   * STYLEABLE_74 has seven entries, all named by INDEX_0 to INDEX_6. Position 0 holds 16843296.
   */
  public static int STYLEABLE_74_INDEX_0;
  public static int STYLEABLE_78_INDEX_8 = 8;
  public static int STYLEABLE_121_INDEX_9 = 9;
  public static int STYLEABLE_132_INDEX_0;
  public static int STYLEABLE_133_INDEX_50 = 50;
  public static int STYLEABLE_20_INDEX_23 = 23;
  public static int STYLEABLE_30_INDEX_7 = 7;
  public static int STYLEABLE_34_INDEX_2 = 2;
  public static int STYLEABLE_74_INDEX_1 = 1;
  public static int STYLEABLE_78_INDEX_9 = 9;
  public static int STYLEABLE_133_INDEX_51 = 51;
  public static int STYLEABLE_20_INDEX_24 = 24;
  public static int STYLEABLE_30_INDEX_8 = 8;
  public static int STYLEABLE_74_INDEX_2 = 2;
  /**
   * Through the default 0, this field reads the first entry of STYLEABLE_133, which is 16842766.
   * The same value is also the first entry of STYLEABLE_50, STYLEABLE_76 and STYLEABLE_119.
   */
  public static int STYLEABLE_133_INDEX_0;
  public static int STYLEABLE_133_INDEX_52 = 52;
  public static int STYLEABLE_20_INDEX_25 = 25;
  public static int STYLEABLE_30_INDEX_9 = 9;
  public static int STYLEABLE_74_INDEX_3 = 3;
  public static int STYLEABLE_133_INDEX_1 = 1;
  public static int STYLEABLE_133_INDEX_53 = 53;
  public static int STYLEABLE_20_INDEX_26 = 26;
  public static int STYLEABLE_30_INDEX_10 = 10;
  public static int STYLEABLE_74_INDEX_4 = 4;
  /**
   * STYLEABLE_80 has 11 entries, and its fields cover positions 0 to 4 and 6 to 10. Index 0 reads
   * 16843015.
   */
  public static int STYLEABLE_80_INDEX_0;
  public static int STYLEABLE_133_INDEX_2 = 2;
  public static int STYLEABLE_133_INDEX_54 = 54;
  public static int STYLEABLE_30_INDEX_11 = 11;
  public static int STYLEABLE_74_INDEX_5 = 5;
  public static int STYLEABLE_80_INDEX_1 = 1;
  public static int STYLEABLE_133_INDEX_3 = 3;
  public static int STYLEABLE_133_INDEX_55 = 55;
  /**
   * The position fields of STYLEABLE_21 start at 1 and run to 8. The array has nine entries, so
   * INDEX_8 is its last. Index 1 reads 2130969093.
   */
  public static int STYLEABLE_21_INDEX_1 = 1;
  public static int STYLEABLE_30_INDEX_12 = 12;
  public static int STYLEABLE_74_INDEX_6 = 6;
  public static int STYLEABLE_80_INDEX_2 = 2;
  public static int STYLEABLE_133_INDEX_4 = 4;
  public static int STYLEABLE_133_INDEX_56 = 56;
  public static int STYLEABLE_21_INDEX_2 = 2;
  public static int STYLEABLE_30_INDEX_13 = 13;
  public static int STYLEABLE_80_INDEX_3 = 3;
  public static int STYLEABLE_133_INDEX_5 = 5;
  public static int STYLEABLE_133_INDEX_57 = 57;
  public static int STYLEABLE_21_INDEX_3 = 3;
  public static int STYLEABLE_30_INDEX_14 = 14;
  /**
   * STYLEABLE_75 has 22 entries, and its fields cover 0 to 16 and 19 to 21. Index 0 reads
   * 16842964, and INDEX_21 reads the last entry, 2130969708.
   */
  public static int STYLEABLE_75_INDEX_0;
  public static int STYLEABLE_80_INDEX_4 = 4;
  public static int STYLEABLE_133_INDEX_6 = 6;
  public static int STYLEABLE_133_INDEX_58 = 58;
  public static int STYLEABLE_21_INDEX_4 = 4;
  public static int STYLEABLE_30_INDEX_15 = 15;
  public static int STYLEABLE_75_INDEX_1 = 1;
  public static int STYLEABLE_80_INDEX_6 = 6;
  public static int STYLEABLE_133_INDEX_7 = 7;
  public static int STYLEABLE_133_INDEX_59 = 59;
  public static int STYLEABLE_21_INDEX_5 = 5;
  public static int STYLEABLE_30_INDEX_16 = 16;
  public static int STYLEABLE_75_INDEX_2 = 2;
  public static int STYLEABLE_80_INDEX_7 = 7;
  /**
   * Index 0 of STYLEABLE_130 reads 2130969583. The fields for that set cover every position from 0
   * to 26.
   */
  public static int STYLEABLE_130_INDEX_0;
  public static int STYLEABLE_133_INDEX_8 = 8;
  public static int STYLEABLE_133_INDEX_60 = 60;
  public static int STYLEABLE_21_INDEX_6 = 6;
  public static int STYLEABLE_30_INDEX_17 = 17;
  public static int STYLEABLE_75_INDEX_3 = 3;
  public static int STYLEABLE_80_INDEX_8 = 8;
  public static int STYLEABLE_130_INDEX_1 = 1;
  public static int STYLEABLE_133_INDEX_9 = 9;
  public static int STYLEABLE_133_INDEX_61 = 61;
  public static int STYLEABLE_21_INDEX_7 = 7;
  public static int STYLEABLE_30_INDEX_18 = 18;
  public static int STYLEABLE_75_INDEX_4 = 4;
  public static int STYLEABLE_80_INDEX_9 = 9;
  /**
   * STYLEABLE_108 has one entry, so this default 0 is its only valid position.
   */
  public static int STYLEABLE_108_INDEX_0;
  public static int STYLEABLE_130_INDEX_2 = 2;
  public static int STYLEABLE_133_INDEX_10 = 10;
  public static int STYLEABLE_133_INDEX_64 = 64;
  public static int STYLEABLE_21_INDEX_8 = 8;
  public static int STYLEABLE_30_INDEX_19 = 19;
  public static int STYLEABLE_75_INDEX_5 = 5;
  public static int STYLEABLE_80_INDEX_10 = 10;
  public static int STYLEABLE_130_INDEX_3 = 3;
  public static int STYLEABLE_133_INDEX_11 = 11;
  public static int STYLEABLE_133_INDEX_65 = 65;
  public static int STYLEABLE_30_INDEX_20 = 20;
  public static int STYLEABLE_75_INDEX_6 = 6;
  public static int STYLEABLE_130_INDEX_4 = 4;
  public static int STYLEABLE_133_INDEX_12 = 12;
  public static int STYLEABLE_133_INDEX_66 = 66;
  public static int STYLEABLE_30_INDEX_21 = 21;
  public static int STYLEABLE_75_INDEX_7 = 7;
  public static int STYLEABLE_130_INDEX_5 = 5;
  public static int STYLEABLE_133_INDEX_13 = 13;
  public static int STYLEABLE_133_INDEX_67 = 67;
  public static int STYLEABLE_30_INDEX_22 = 22;
  public static int STYLEABLE_75_INDEX_8 = 8;
  /**
   * STYLEABLE_111 has 12 entries, but position 0 is the only one named by a field here. It reads
   * 16842948.
   */
  public static int STYLEABLE_111_INDEX_0;
  public static int STYLEABLE_130_INDEX_6 = 6;
  public static int STYLEABLE_133_INDEX_14 = 14;
  public static int STYLEABLE_133_INDEX_68 = 68;
  /**
   * Index 0 of STYLEABLE_24 reads 16843039. With INDEX_1 and INDEX_2, it covers the first three
   * entries of that array, which start with values below 2130968576.
   */
  public static int STYLEABLE_24_INDEX_0;
  public static int STYLEABLE_30_INDEX_23 = 23;
  /**
   * STYLEABLE_49 and STYLEABLE_51 both start with 2130968679, so their INDEX_0 fields reach the
   * same value. Only STYLEABLE_49 has a second entry, 2130968680, at INDEX_1.
   */
  public static int STYLEABLE_49_INDEX_0;
  public static int STYLEABLE_75_INDEX_9 = 9;
  /**
   * STYLEABLE_83 holds 2130968726 and 2130969745. The second value is also the only entry of
   * STYLEABLE_128.
   */
  public static int STYLEABLE_83_INDEX_0;
  public static int STYLEABLE_130_INDEX_7 = 7;
  public static int STYLEABLE_133_INDEX_15 = 15;
  public static int STYLEABLE_133_INDEX_69 = 69;
  public static int STYLEABLE_24_INDEX_1 = 1;
  public static int STYLEABLE_30_INDEX_24 = 24;
  public static int STYLEABLE_49_INDEX_1 = 1;
  public static int STYLEABLE_75_INDEX_10 = 10;
  public static int STYLEABLE_83_INDEX_1 = 1;
  public static int STYLEABLE_130_INDEX_8 = 8;
  public static int STYLEABLE_133_INDEX_16 = 16;
  public static int STYLEABLE_133_INDEX_70 = 70;
  public static int STYLEABLE_24_INDEX_2 = 2;
  public static int STYLEABLE_30_INDEX_25 = 25;
  public static int STYLEABLE_75_INDEX_11 = 11;
  public static int STYLEABLE_113_INDEX_0;
  public static int STYLEABLE_130_INDEX_9 = 9;
  public static int STYLEABLE_133_INDEX_17 = 17;
  public static int STYLEABLE_133_INDEX_71 = 71;
  public static int STYLEABLE_24_INDEX_3 = 3;
  public static int STYLEABLE_30_INDEX_26 = 26;
  public static int STYLEABLE_75_INDEX_12 = 12;
  /**
   * STYLEABLE_84 holds 2130969499 and 2130969507. Those two values sit at positions 21 and 22 of
   * STYLEABLE_24 and at 37 and 38 of STYLEABLE_30. So a position belongs to one array only:
   * STYLEABLE_84_INDEX_0 (0) used against STYLEABLE_30 would read 16842804, not 2130969499.
   */
  public static int STYLEABLE_84_INDEX_0;
  public static int STYLEABLE_130_INDEX_10 = 10;
  public static int STYLEABLE_133_INDEX_18 = 18;
  public static int STYLEABLE_133_INDEX_72 = 72;
  public static int STYLEABLE_24_INDEX_4 = 4;
  public static int STYLEABLE_30_INDEX_27 = 27;
  public static int STYLEABLE_51_INDEX_0;
  public static int STYLEABLE_75_INDEX_13 = 13;
  public static int STYLEABLE_84_INDEX_1 = 1;
  public static int STYLEABLE_130_INDEX_11 = 11;
  public static int STYLEABLE_133_INDEX_19 = 19;
  public static int STYLEABLE_133_INDEX_73 = 73;
  public static int STYLEABLE_24_INDEX_5 = 5;
  public static int STYLEABLE_30_INDEX_28 = 28;
  public static int STYLEABLE_75_INDEX_14 = 14;
  public static int STYLEABLE_130_INDEX_12 = 12;
  public static int STYLEABLE_133_INDEX_20 = 20;
  public static int STYLEABLE_24_INDEX_6 = 6;
  public static int STYLEABLE_30_INDEX_29 = 29;
  public static int STYLEABLE_52_INDEX_0;
  public static int STYLEABLE_75_INDEX_15 = 15;
  /**
   * STYLEABLE_85 has seven entries, all covered by INDEX_0 to INDEX_6. Position 0 holds
   * 2130969671.
   */
  public static int STYLEABLE_85_INDEX_0;
  /**
   * STYLEABLE_116 has 10 entries, all covered by INDEX_0 to INDEX_9. Position 0 holds 2130968892.
   */
  public static int STYLEABLE_116_INDEX_0;
  public static int STYLEABLE_130_INDEX_13 = 13;
  public static int STYLEABLE_133_INDEX_21 = 21;
  /**
   * STYLEABLE_134 has three entries, named by INDEX_0 to INDEX_2. Its first value, 16842804, is
   * also the first value of STYLEABLE_18, STYLEABLE_30 and STYLEABLE_87.
   */
  public static int STYLEABLE_134_INDEX_0;
  public static int STYLEABLE_24_INDEX_7 = 7;
  public static int STYLEABLE_30_INDEX_30 = 30;
  public static int STYLEABLE_52_INDEX_1 = 1;
  public static int STYLEABLE_75_INDEX_16 = 16;
  public static int STYLEABLE_85_INDEX_1 = 1;
  public static int STYLEABLE_116_INDEX_1 = 1;
  public static int STYLEABLE_130_INDEX_14 = 14;
  public static int STYLEABLE_133_INDEX_22 = 22;
  public static int STYLEABLE_134_INDEX_1 = 1;
  public static int STYLEABLE_24_INDEX_8 = 8;
  public static int STYLEABLE_30_INDEX_31 = 31;
  public static int STYLEABLE_75_INDEX_19 = 19;
  public static int STYLEABLE_85_INDEX_2 = 2;
  public static int STYLEABLE_116_INDEX_2 = 2;
  public static int STYLEABLE_130_INDEX_15 = 15;
  public static int STYLEABLE_133_INDEX_23 = 23;
  public static int STYLEABLE_134_INDEX_2 = 2;
  public static int STYLEABLE_24_INDEX_9 = 9;
  public static int STYLEABLE_30_INDEX_32 = 32;
  public static int STYLEABLE_75_INDEX_20 = 20;
  public static int STYLEABLE_85_INDEX_3 = 3;
  public static int STYLEABLE_116_INDEX_3 = 3;
  public static int STYLEABLE_130_INDEX_16 = 16;
  public static int STYLEABLE_133_INDEX_24 = 24;
  public static int STYLEABLE_24_INDEX_10 = 10;
  public static int STYLEABLE_30_INDEX_33 = 33;
  public static int STYLEABLE_75_INDEX_21 = 21;
  public static int STYLEABLE_85_INDEX_4 = 4;
  public static int STYLEABLE_116_INDEX_4 = 4;
  public static int STYLEABLE_130_INDEX_17 = 17;
  public static int STYLEABLE_133_INDEX_25 = 25;
  public static int STYLEABLE_24_INDEX_11 = 11;
  public static int STYLEABLE_30_INDEX_34 = 34;
  /**
   * STYLEABLE_55 has three entries, all named here. Position 2 holds 2130969080.
   */
  public static int STYLEABLE_55_INDEX_0;
  public static int STYLEABLE_85_INDEX_5 = 5;
  public static int STYLEABLE_116_INDEX_5 = 5;
  public static int STYLEABLE_130_INDEX_18 = 18;
  public static int STYLEABLE_133_INDEX_26 = 26;
  public static int STYLEABLE_24_INDEX_12 = 12;
  public static int STYLEABLE_30_INDEX_35 = 35;
  public static int STYLEABLE_55_INDEX_1 = 1;
  /**
   * STYLEABLE_76 has four entries, named by INDEX_0 to INDEX_3. Position 0 holds 16842766.
   */
  public static int STYLEABLE_76_INDEX_0;
  public static int STYLEABLE_85_INDEX_6 = 6;
  public static int STYLEABLE_116_INDEX_6 = 6;
  public static int STYLEABLE_130_INDEX_19 = 19;
  public static int STYLEABLE_133_INDEX_27 = 27;
  /**
   * Index 0 of STYLEABLE_20 reads 2130968637. Together with INDEX_1 to INDEX_26, it names every
   * one of that array's 27 entries.
   */
  public static int STYLEABLE_20_INDEX_0;
  public static int STYLEABLE_24_INDEX_13 = 13;
  public static int STYLEABLE_30_INDEX_36 = 36;
  public static int STYLEABLE_55_INDEX_2 = 2;
  public static int STYLEABLE_76_INDEX_1 = 1;
  public static int STYLEABLE_116_INDEX_7 = 7;
  public static int STYLEABLE_130_INDEX_20 = 20;
  public static int STYLEABLE_133_INDEX_28 = 28;
  public static int STYLEABLE_20_INDEX_1 = 1;
  public static int STYLEABLE_24_INDEX_14 = 14;
  public static int STYLEABLE_30_INDEX_37 = 37;
  public static int STYLEABLE_76_INDEX_2 = 2;
  /**
   * STYLEABLE_86 has three entries, named by INDEX_0 to INDEX_2. Position 0 holds 16843958, the
   * only value that differs from STYLEABLE_87.
   */
  public static int STYLEABLE_86_INDEX_0;
  public static int STYLEABLE_116_INDEX_8 = 8;
  public static int STYLEABLE_130_INDEX_21 = 21;
  public static int STYLEABLE_133_INDEX_29 = 29;
  public static int STYLEABLE_20_INDEX_2 = 2;
  public static int STYLEABLE_24_INDEX_15 = 15;
  public static int STYLEABLE_30_INDEX_39 = 39;
  public static int STYLEABLE_76_INDEX_3 = 3;
  public static int STYLEABLE_86_INDEX_1 = 1;
  public static int STYLEABLE_116_INDEX_9 = 9;
  public static int STYLEABLE_130_INDEX_22 = 22;
  public static int STYLEABLE_133_INDEX_30 = 30;
  public static int STYLEABLE_20_INDEX_3 = 3;
  public static int STYLEABLE_24_INDEX_16 = 16;
  public static int STYLEABLE_30_INDEX_40 = 40;
  public static int STYLEABLE_86_INDEX_2 = 2;
  public static int STYLEABLE_130_INDEX_23 = 23;
  public static int STYLEABLE_133_INDEX_31 = 31;
  public static int STYLEABLE_20_INDEX_4 = 4;
  public static int STYLEABLE_24_INDEX_17 = 17;
  public static int STYLEABLE_30_INDEX_41 = 41;
  public static int STYLEABLE_77_INDEX_1 = 1;
  public static int STYLEABLE_130_INDEX_24 = 24;
  public static int STYLEABLE_133_INDEX_32 = 32;
  public static int STYLEABLE_20_INDEX_5 = 5;
  public static int STYLEABLE_24_INDEX_18 = 18;
  public static int STYLEABLE_77_INDEX_2 = 2;
  /**
   * Through the default 0, this field reads 16842804 from STYLEABLE_87.
   */
  public static int STYLEABLE_87_INDEX_0;
  public static int STYLEABLE_118_INDEX_2 = 2;
  public static int STYLEABLE_130_INDEX_25 = 25;
  public static int STYLEABLE_133_INDEX_33 = 33;
  /**
   * Each array is created once, during class initialization, and the field holds a reference to
   * it. Writing an element or assigning a new array is seen by every reader afterwards.
   * STYLEABLE_1 has 29 entries, listed in ascending order, and this class declares no position
   * fields for it.
   */
  public static int[] STYLEABLE_1 = new int[] {2130968647, 2130968654, 2130968655, 2130968874, 2130968875, 2130968876, 2130968877,
      2130968878, 2130968879, 2130968920, 2130968938, 2130968939, 2130968971, 2130969088, 2130969096, 2130969102,
      2130969103, 2130969107, 2130969120, 2130969142, 2130969267, 2130969407, 2130969456, 2130969463, 2130969464,
      2130969570, 2130969574, 2130969693, 2130969707};
  /**
   * Holds one value, so 0 is its only valid index.
   */
  public static int[] STYLEABLE_2 = new int[] {16842931};
  public static int[] STYLEABLE_3 = new int[] {16843071};
  /**
   * This array has length 0, so any index, even 0, throws ArrayIndexOutOfBoundsException, and a
   * loop over it runs zero times.
   */
  public static int[] STYLEABLE_4 = new int[0];
  public static int[] STYLEABLE_5 = new int[] {2130968647, 2130968654, 2130968789, 2130969088, 2130969574, 2130969707};
  public static int[] STYLEABLE_6 = new int[] {2130968998, 2130969126};
  public static int[] STYLEABLE_7 = new int[] {16842994, 2130968719, 2130968722, 2130969256, 2130969257, 2130969385, 2130969519,
      2130969527};
  /**
   * STYLEABLE_124 lists these same six values in the same order, but the two fields hold distinct
   * array objects. == on them is false while Arrays.equals is true, and writing an element of one
   * does not change the other.
   */
  public static int[] STYLEABLE_8 = new int[] {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
  public static int[] STYLEABLE_9 = new int[] {16842960, 16843161};
  public static int[] STYLEABLE_10 = new int[] {16843161, 16843849, 16843850, 16843851};
  public static int[] STYLEABLE_11 = new int[] {16842964, 16843919, 16844096, 2130968971, 2130968999, 2130969245, 2130969246, 2130969247,
      2130969560};
  public static int[] STYLEABLE_12 = new int[] {2130969551, 2130969552, 2130969556, 2130969557};
  public static int[] STYLEABLE_13 = new int[] {2130969242, 2130969243, 2130969244};
  /**
   * Like STYLEABLE_4, this array has length 0, and any index into it throws.
   */
  public static int[] STYLEABLE_14 = new int[0];
  public static int[] STYLEABLE_15 = new int[] {16843033, 2130969540, 2130969690, 2130969691};
  public static int[] STYLEABLE_16 = new int[] {16843074, 2130969684, 2130969685, 2130969686};
  public static int[] STYLEABLE_17 = new int[] {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
  public static int[] STYLEABLE_18 = new int[] {16842804, 2130968640, 2130968641, 2130968642, 2130968643, 2130968644, 2130968951,
      2130968952, 2130968953, 2130968954, 2130968956, 2130968957, 2130968958, 2130968959, 2130968975, 2130969031,
      2130969067, 2130969076, 2130969170, 2130969249, 2130969616, 2130969665};
  public static int[] STYLEABLE_19 = new int[] {16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
      2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591,
      2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
      2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968613,
      2130968618, 2130968619, 2130968620, 2130968621, 2130968638, 2130968692, 2130968711, 2130968712, 2130968713,
      2130968714, 2130968715, 2130968724, 2130968725, 2130968742, 2130968753, 2130968802, 2130968803, 2130968804,
      2130968806, 2130968807, 2130968808, 2130968809, 2130968834, 2130968836, 2130968858, 2130968889, 2130968935,
      2130968936, 2130968937, 2130968941, 2130968946, 2130968964, 2130968965, 2130968968, 2130968969, 2130968970,
      2130969102, 2130969118, 2130969252, 2130969253, 2130969254, 2130969255, 2130969258, 2130969259, 2130969260,
      2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969434, 2130969435, 2130969436,
      2130969455, 2130969457, 2130969468, 2130969470, 2130969471, 2130969472, 2130969493, 2130969494, 2130969495,
      2130969496, 2130969537, 2130969538, 2130969581, 2130969639, 2130969641, 2130969642, 2130969643, 2130969645,
      2130969646, 2130969647, 2130969648, 2130969654, 2130969655, 2130969710, 2130969711, 2130969713, 2130969714,
      2130969749, 2130969758, 2130969759, 2130969760, 2130969761, 2130969762, 2130969763, 2130969764, 2130969765,
      2130969766, 2130969767};
  /**
   * The 27 entries run in ascending order, from 2130968637 to 2130969748. The INDEX_0 to INDEX_26
   * fields above map one to one onto them.
   */
  public static int[] STYLEABLE_20 = new int[] {2130968637, 2130968648, 2130968658, 2130968659, 2130968660, 2130968661, 2130968662,
      2130968664, 2130968665, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672,
      2130968673, 2130968674, 2130969104, 2130969105, 2130969169, 2130969325, 2130969329, 2130969413, 2130969415,
      2130969747, 2130969748};
  public static int[] STYLEABLE_21 = new int[] {16843065, 2130969093, 2130969121, 2130969337, 2130969512, 2130969514, 2130969722,
      2130969725, 2130969730};
  public static int[] STYLEABLE_22 = new int[] {2130968617, 2130968656, 2130968971, 2130969017, 2130969018, 2130969019, 2130969020,
      2130969021, 2130969022, 2130969023, 2130969097, 2130969334, 2130969406, 2130969426, 2130969428, 2130969429,
      2130969478};
  public static int[] STYLEABLE_23 = new int[] {16843072, 2130968866, 2130969136, 2130969499, 2130969507};
  /**
   * Has 24 entries. The first three are below 2130968576, and the rest are at or above it, all in
   * ascending order.
   */
  public static int[] STYLEABLE_24 = new int[] {16843039, 16843040, 16843840, 2130968656, 2130968681, 2130968682, 2130968683, 2130968684,
      2130968685, 2130968687, 2130968688, 2130968689, 2130968690, 2130969083, 2130969272, 2130969273, 2130969274,
      2130969426, 2130969428, 2130969429, 2130969433, 2130969499, 2130969507, 2130969511};
  public static int[] STYLEABLE_25 = new int[] {2130968623};
  public static int[] STYLEABLE_26 = new int[] {2130969467, 2130969510};
  public static int[] STYLEABLE_27 = new int[] {16843071, 16843072, 2130968728, 2130968729, 2130968730, 2130968732, 2130968733,
      2130968734, 2130968880, 2130968881, 2130968883, 2130968884, 2130968886};
  public static int[] STYLEABLE_28 = new int[] {2130968736};
  public static int[] STYLEABLE_29 = new int[] {16843016, 2130968739, 2130968740, 2130968741};
  /**
   * Has 42 entries, in ascending order. Positions 37 and 38 hold 2130969499 and 2130969507. The
   * fields above give literal positions for 1 and 3 to 37, and for 39 to 41.
   */
  public static int[] STYLEABLE_30 = new int[] {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968745,
      2130968746, 2130968750, 2130968751, 2130968754, 2130968755, 2130968756, 2130968758, 2130968759, 2130968760,
      2130968761, 2130968762, 2130968763, 2130968764, 2130968769, 2130968770, 2130968771, 2130968773, 2130968782,
      2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968987, 2130969094, 2130969108,
      2130969112, 2130969480, 2130969499, 2130969507, 2130969516, 2130969656, 2130969666};
  /**
   * Has seven entries, each named by STYLEABLE_31_INDEX_0 to STYLEABLE_31_INDEX_6.
   */
  public static int[] STYLEABLE_31 = new int[] {2130968744, 2130968765, 2130968766, 2130968767, 2130969497, 2130969528, 2130969529};
  public static int[] STYLEABLE_32 = new int[] {2130969122, 2130969124, 2130969125};
  public static int[] STYLEABLE_33 = new int[] {2130968778, 2130968781};
  public static int[] STYLEABLE_34 = new int[] {2130968779, 2130969303, 2130969498};
  public static int[] STYLEABLE_35 = new int[] {2130968793, 2130968794, 2130968795, 2130968887, 2130969001, 2130969002, 2130969003,
      2130969004, 2130969005, 2130969006, 2130969007, 2130969008, 2130969016, 2130969078, 2130969328, 2130969487,
      2130969489, 2130969561, 2130969693, 2130969695, 2130969696, 2130969703, 2130969706, 2130969709};
  public static int[] STYLEABLE_36 = new int[] {2130969179, 2130969180};
  public static int[] STYLEABLE_37 = new int[] {16843173, 16843551, 16844359, 2130968624, 2130969165};
  public static int[] STYLEABLE_38 = new int[] {16843015, 2130968716, 2130968726, 2130968727};
  public static int[] STYLEABLE_39 = new int[] {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
      16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
      16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968629, 2130968676,
      2130968677, 2130968678, 2130968738, 2130968870, 2130968950, 2130969047, 2130969048, 2130969049, 2130969050,
      2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059,
      2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969184, 2130969185, 2130969186, 2130969187,
      2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196,
      2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205,
      2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214,
      2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223,
      2130969224, 2130969225, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233,
      2130969234, 2130969379, 2130969380, 2130969442, 2130969449, 2130969734, 2130969736, 2130969750};
  public static int[] STYLEABLE_40 = new int[] {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040,
      16843071, 16843072, 16843699, 16843700, 16843840, 2130968676, 2130968677, 2130968678, 2130968738,
      2130968867, 2130968870, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053,
      2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969061, 2130969062, 2130969063,
      2130969064, 2130969065, 2130969173, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189,
      2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198,
      2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207,
      2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216,
      2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225,
      2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969238};
  public static int[] STYLEABLE_41 = new int[] {2130968872, 2130969453};
  public static int[] STYLEABLE_42 = new int[] {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
      16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
      16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
      2130968629, 2130968676, 2130968677, 2130968678, 2130968738, 2130968870, 2130968934, 2130968950, 2130969047,
      2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056,
      2130969057, 2130969058, 2130969059, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969184,
      2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193,
      2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202,
      2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211,
      2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220,
      2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969227, 2130969228, 2130969229, 2130969230,
      2130969231, 2130969232, 2130969233, 2130969234, 2130969379, 2130969380, 2130969442, 2130969449, 2130969734,
      2130969736};
  public static int[] STYLEABLE_43 = new int[] {2130969164, 2130969559};
  public static int[] STYLEABLE_44 = new int[] {16842931, 2130969176, 2130969177, 2130969178, 2130969226, 2130969236, 2130969237};
  public static int[] STYLEABLE_45 = new int[] {2130968636, 2130968914, 2130968915, 2130968916, 2130968917, 2130968918, 2130968919,
      2130968921, 2130968922};
  public static int[] STYLEABLE_46 = new int[] {2130968634, 2130968635, 2130968675, 2130968801, 2130968955, 2130969082, 2130969536,
      2130969668};
  public static int[] STYLEABLE_47 = new int[] {2130968971};
  public static int[] STYLEABLE_48 = new int[] {2130968792, 2130968971, 2130969009, 2130969010, 2130969094, 2130969516, 2130969520};
  public static int[] STYLEABLE_49 = new int[] {2130968679, 2130968680};
  public static int[] STYLEABLE_50 = new int[] {16842766, 2130968656, 2130968657, 2130968691, 2130968971, 2130968987, 2130969024,
      2130969025, 2130969094, 2130969106, 2130969327, 2130969462, 2130969480, 2130969499, 2130969507, 2130969516,
      2130969742};
  public static int[] STYLEABLE_51 = new int[] {2130968679};
  public static int[] STYLEABLE_52 = new int[] {2130969153, 2130969250};
  public static int[] STYLEABLE_53 = new int[] {2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074};
  public static int[] STYLEABLE_54 = new int[] {16844082, 16844083, 16844095, 16844143, 16844144, 2130969066, 2130969075, 2130969076,
      2130969077, 2130969741};
  public static int[] STYLEABLE_55 = new int[] {16843017, 16843264, 2130969080};
  public static int[] STYLEABLE_56 = new int[] {16842755, 16842960, 16842961};
  public static int[] STYLEABLE_57 = new int[] {16842755, 16842961};
  public static int[] STYLEABLE_58 = new int[] {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
      16844049, 16844050, 16844051};
  public static int[] STYLEABLE_59 = new int[] {16843173, 16844052};
  public static int[] STYLEABLE_60 = new int[] {2130968626, 2130968710, 2130968888, 2130968909, 2130969424, 2130969481, 2130969482,
      2130969485, 2130969752};
  public static int[] STYLEABLE_61 = new int[] {2130969272, 2130969273, 2130969274, 2130969426, 2130969428, 2130969429, 2130969431,
      2130969433};
  public static int[] STYLEABLE_62 = new int[] {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
      16843560, 16843770, 16843840, 2130968913, 2130969081, 2130969379, 2130969381, 2130969734, 2130969736};
  public static int[] STYLEABLE_63 = new int[] {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
      16843840, 2130968913, 2130969081, 2130969379, 2130969381, 2130969734, 2130969736, 2130969754, 2130969755,
      2130969756, 2130969757};
  public static int[] STYLEABLE_64 = new int[] {2130968913, 2130968950, 2130969081, 2130969162, 2130969381, 2130969442, 2130969444,
      2130969445, 2130969446, 2130969447, 2130969530, 2130969734};
  public static int[] STYLEABLE_65 = new int[] {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
      16843840, 2130968913, 2130969081, 2130969379, 2130969381, 2130969734, 2130969736, 2130969753, 2130969754,
      2130969755, 2130969756};
  public static int[] STYLEABLE_66 = new int[] {2130969081, 2130969381, 2130969382, 2130969383, 2130969416, 2130969418, 2130969419,
      2130969738, 2130969739, 2130969740};
  public static int[] STYLEABLE_67 = new int[] {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
      2130968676, 2130968677, 2130968678, 2130968738, 2130968870, 2130969184, 2130969185, 2130969186, 2130969187,
      2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196,
      2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205,
      2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214,
      2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224,
      2130969225, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234,
      2130969326, 2130969331, 2130969336, 2130969340};
  public static int[] STYLEABLE_68 = new int[] {16842927, 16842948, 16843046, 16843047, 16843048, 2130968939, 2130968944, 2130969332,
      2130969515};
  public static int[] STYLEABLE_69 = new int[] {16842931, 16842996, 16842997, 16843137};
  public static int[] STYLEABLE_70 = new int[] {2130969119, 2130969123};
  public static int[] STYLEABLE_71 = new int[] {16843436, 16843437};
  public static int[] STYLEABLE_72 = new int[] {2130968649, 2130968650, 2130968651, 2130968652, 2130968656};
  public static int[] STYLEABLE_73 = new int[] {2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280};
  public static int[] STYLEABLE_74 = new int[] {16843296, 16843916, 2130968963, 2130969523, 2130969524, 2130969525, 2130969526};
  public static int[] STYLEABLE_75 = new int[] {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968656, 2130968657,
      2130968897, 2130968971, 2130969107, 2130969109, 2130969110, 2130969111, 2130969113, 2130969114, 2130969480,
      2130969499, 2130969507, 2130969562, 2130969563, 2130969708};
  public static int[] STYLEABLE_76 = new int[] {16842766, 2130968743, 2130969497, 2130969529};
  /**
   * Has 11 entries. Position 0 (16843277) and position 6 (2130969412) have no named field.
   */
  public static int[] STYLEABLE_77 = new int[] {16843277, 2130968656, 2130968923, 2130968924, 2130968925, 2130968926, 2130969412,
      2130969469, 2130969768, 2130969769, 2130969770};
  public static int[] STYLEABLE_78 = new int[] {16843191, 16843192, 16843193, 16843194, 2130969134, 2130969146, 2130969147, 2130969154,
      2130969155, 2130969160};
  public static int[] STYLEABLE_79 = new int[] {16843237, 2130968731, 2130968745, 2130968747, 2130968748, 2130968749, 2130968750,
      2130969480, 2130969499, 2130969507, 2130969553, 2130969562, 2130969563};
  public static int[] STYLEABLE_80 = new int[] {16843015, 2130968716, 2130968718, 2130968720, 2130968721, 2130968726, 2130968737,
      2130968752, 2130968988, 2130968995, 2130969745};
  public static int[] STYLEABLE_81 = new int[] {2130969554, 2130969555};
  public static int[] STYLEABLE_82 = new int[] {2130968940, 2130968942, 2130968943, 2130968945, 2130969171};
  public static int[] STYLEABLE_83 = new int[] {2130968726, 2130969745};
  public static int[] STYLEABLE_84 = new int[] {2130969499, 2130969507};
  public static int[] STYLEABLE_85 = new int[] {2130969671, 2130969672, 2130969673, 2130969674, 2130969726, 2130969727, 2130969728};
  public static int[] STYLEABLE_86 = new int[] {16843958, 16844159, 2130969249};
  /**
   * Equal to STYLEABLE_86 except at position 0. Each is its own array object, so changing one
   * leaves the other as it is.
   */
  public static int[] STYLEABLE_87 = new int[] {16842804, 16844159, 2130969249};
  public static int[] STYLEABLE_88 = new int[] {2130968656, 2130968780, 2130969163};
  public static int[] STYLEABLE_89 = new int[] {2130969268, 2130969270, 2130969406, 2130969571, 2130969694};
  public static int[] STYLEABLE_90 = new int[] {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
  public static int[] STYLEABLE_91 = new int[] {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
      16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968625, 2130968873,
      2130969113, 2130969114, 2130969414, 2130969513, 2130969716};
  public static int[] STYLEABLE_92 = new int[] {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969461,
      2130969564};
  public static int[] STYLEABLE_93 = new int[] {2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346};
  public static int[] STYLEABLE_94 = new int[] {2130968629, 2130968950, 2130969378, 2130969380, 2130969442, 2130969734};
  public static int[] STYLEABLE_95 = new int[] {2130969417, 2130969420};
  public static int[] STYLEABLE_96 = new int[] {2130968632, 2130968910, 2130969173, 2130969347, 2130969379, 2130969517};
  public static int[] STYLEABLE_97 = new int[] {2130968927, 2130969174};
  public static int[] STYLEABLE_98 = new int[] {2130969613, 2130969614, 2130969615};
  public static int[] STYLEABLE_99 = new int[] {16843093, 16843097, 16843173, 2130969271, 2130969499};
  public static int[] STYLEABLE_100 = new int[] {2130968612, 2130968656, 2130968971, 2130969132, 2130969133, 2130969138, 2130969139,
      2130969143, 2130969144, 2130969145, 2130969157, 2130969158, 2130969159, 2130969160, 2130969168, 2130969333};
  public static int[] STYLEABLE_101 = new int[] {2130969087, 2130969141, 2130969335, 2130969426, 2130969431, 2130969433, 2130969499,
      2130969507};
  public static int[] STYLEABLE_102 = new int[] {16842931, 16842964, 16842973, 16843039, 2130968694, 2130968942, 2130968943, 2130968961,
      2130968971, 2130969087, 2130969133, 2130969135, 2130969137, 2130969138, 2130969139, 2130969140, 2130969145,
      2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969156, 2130969158,
      2130969160, 2130969161, 2130969333, 2130969499, 2130969507, 2130969565, 2130969566, 2130969567, 2130969568,
      2130969717};
  public static int[] STYLEABLE_103 = new int[] {2130968777, 2130969612};
  public static int[] STYLEABLE_104 = new int[] {2130968947, 2130968948, 2130968949, 2130969248, 2130969322, 2130969330, 2130969384,
      2130969410, 2130969421, 2130969718, 2130969719, 2130969720};
  public static int[] STYLEABLE_105 = new int[] {16843126, 16843465, 2130969423};
  public static int[] STYLEABLE_106 = new int[] {2130969550};
  public static int[] STYLEABLE_107 = new int[] {16842972, 16843551, 2130969215, 2130969379, 2130969750};
  public static int[] STYLEABLE_108 = new int[] {2130969303};
  public static int[] STYLEABLE_109 = new int[] {2130969338, 2130969746};
  public static int[] STYLEABLE_110 = new int[] {2130969425, 2130969432};
  public static int[] STYLEABLE_111 = new int[] {16842948, 16842987, 16842993, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030,
      2130969175, 2130969479, 2130969535, 2130969541};
  public static int[] STYLEABLE_112 = new int[] {2130969127};
  public static int[] STYLEABLE_113 = new int[] {2130968686};
  public static int[] STYLEABLE_114 = new int[] {16842804, 16843087, 16843088, 2130968656, 2130968928, 2130968930, 2130968971, 2130969079,
      2130969095, 2130969406, 2130969562, 2130969563, 2130969692};
  public static int[] STYLEABLE_115 = new int[] {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968627,
      2130968628, 2130968639, 2130968646, 2130968656, 2130968782, 2130968865, 2130968929, 2130969084, 2130969087,
      2130969095, 2130969115, 2130969172, 2130969465, 2130969466, 2130969490, 2130969491, 2130969492, 2130969569,
      2130969578, 2130969744, 2130969751};
  public static int[] STYLEABLE_116 = new int[] {2130968892, 2130968893, 2130968894, 2130968895, 2130968896, 2130968898, 2130968899,
      2130968900, 2130968901, 2130968902};
  public static int[] STYLEABLE_117 = new int[] {2130968880, 2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130968886,
      2130969499, 2130969507, 2130969562, 2130969563};
  /**
   * Has eight entries; the named positions 2 to 6 read 16843840, 2130968656, 2130968681,
   * 2130968891 and 2130969499.
   */
  public static int[] STYLEABLE_118 = new int[] {16843039, 16843040, 16843840, 2130968656, 2130968681, 2130968891, 2130969499, 2130969507};
  public static int[] STYLEABLE_119 = new int[] {16842766, 16842788, 16843078, 16843486, 16843487, 2130969085, 2130969086, 2130969166,
      2130969167, 2130969339, 2130969669, 2130969670, 2130969675, 2130969676, 2130969677, 2130969681, 2130969682,
      2130969683, 2130969687, 2130969688, 2130969689, 2130969722, 2130969723, 2130969724, 2130969729};
  public static int[] STYLEABLE_120 = new int[] {2130969532, 2130969533, 2130969534};
  public static int[] STYLEABLE_121 = new int[] {16843039, 2130968610, 2130968630, 2130968653, 2130968656, 2130968657, 2130968971,
      2130969323, 2130969499, 2130969507};
  public static int[] STYLEABLE_122 = new int[] {16842930, 16843126, 16843131, 16843362, 2130969456};
  public static int[] STYLEABLE_123 = new int[] {16842960, 2130968871};
  /**
   * Same contents as STYLEABLE_8, in the same order, as a separate object.
   */
  public static int[] STYLEABLE_124 = new int[] {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
  public static int[] STYLEABLE_125 = new int[] {16843161};
  public static int[] STYLEABLE_126 = new int[] {2130968931};
  public static int[] STYLEABLE_127 = new int[] {16843044, 16843045, 16843074, 2130969518, 2130969539, 2130969579, 2130969580, 2130969582,
      2130969678, 2130969679, 2130969680, 2130969721, 2130969731, 2130969732};
  public static int[] STYLEABLE_128 = new int[] {2130969745};
  public static int[] STYLEABLE_129 = new int[] {16842754, 16842994, 16843087};
  /**
   * Has 27 entries, each named by STYLEABLE_130_INDEX_0 to STYLEABLE_130_INDEX_26.
   */
  public static int[] STYLEABLE_130 = new int[] {2130969583, 2130969584, 2130969585, 2130969586, 2130969587, 2130969588, 2130969589,
      2130969590, 2130969591, 2130969592, 2130969593, 2130969594, 2130969595, 2130969596, 2130969597, 2130969598,
      2130969599, 2130969600, 2130969601, 2130969602, 2130969603, 2130969604, 2130969606, 2130969607, 2130969609,
      2130969610, 2130969611};
  /**
   * Has 16 entries. The first 12 are below 2130968576 and the last four are above it, in ascending
   * order.
   */
  public static int[] STYLEABLE_131 = new int[] {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
      16843108, 16843692, 16844165, 2130969067, 2130969076, 2130969616, 2130969665};
  public static int[] STYLEABLE_132 = new int[] {2130969660};
  /**
   * Has 74 entries. Positions 62 and 63 (2130969458 and 2130969459) are the two with no named
   * field in this class.
   */
  public static int[] STYLEABLE_133 = new int[] {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968699,
      2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968706, 2130968707, 2130968708,
      2130968709, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907, 2130968908, 2130968911, 2130968912,
      2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968984, 2130968989,
      2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130968996, 2130968997, 2130969000, 2130969089,
      2130969090, 2130969091, 2130969092, 2130969098, 2130969099, 2130969100, 2130969101, 2130969437, 2130969438,
      2130969439, 2130969440, 2130969441, 2130969450, 2130969451, 2130969452, 2130969458, 2130969459, 2130969460,
      2130969499, 2130969507, 2130969543, 2130969544, 2130969545, 2130969546, 2130969547, 2130969548, 2130969549,
      2130969575, 2130969576, 2130969577};
  public static int[] STYLEABLE_134 = new int[] {16842804, 2130968985, 2130968986};
  public static int[] STYLEABLE_135 = new int[] {16842927, 16843072, 2130968717, 2130968790, 2130968791, 2130968874, 2130968875,
      2130968876, 2130968877, 2130968878, 2130968879, 2130969267, 2130969269, 2130969324, 2130969333, 2130969404,
      2130969405, 2130969456, 2130969570, 2130969572, 2130969573, 2130969693, 2130969697, 2130969698, 2130969699,
      2130969700, 2130969701, 2130969702, 2130969704, 2130969705};
  public static int[] STYLEABLE_136 = new int[] {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968656};
  public static int[] STYLEABLE_137 = new int[] {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
      16843770, 16843840};
  public static int[] STYLEABLE_138 = new int[] {16842960, 2130968645, 2130968868, 2130968869, 2130968966, 2130969174, 2130969376,
      2130969442, 2130969542, 2130969733, 2130969735};
  public static int[] STYLEABLE_139 = new int[] {2130968871, 2130969474, 2130969475, 2130969476, 2130969477};
  public static int[] STYLEABLE_140 = new int[] {16842752, 16842970, 2130969427, 2130969430, 2130969667};
  public static int[] STYLEABLE_141 = new int[] {16842964, 2130968656, 2130968657};
  public static int[] STYLEABLE_142 = new int[] {16842948};
  public static int[] STYLEABLE_143 = new int[] {16842960, 16842994, 16842995};

  // material's shape appearance styleables, read by app.shape2.ShapeAppearanceModel
  public static int[] ShapeAppearance = R.styleable.ShapeAppearance;
  /**
   * Takes its value from R when this class initializes, not from a literal. By the Android R
   * convention, R.styleable.ShapeAppearance_cornerFamily is the position of that attribute inside
   * R.styleable.ShapeAppearance. So this value, and the other corner fields, index the
   * ShapeAppearance array above.
   */
  public static int CornerFamily = R.styleable.ShapeAppearance_cornerFamily;
  public static int CornerFamilyTopLeft = R.styleable.ShapeAppearance_cornerFamilyTopLeft;
  public static int CornerFamilyTopRight = R.styleable.ShapeAppearance_cornerFamilyTopRight;
  public static int CornerFamilyBottomRight = R.styleable.ShapeAppearance_cornerFamilyBottomRight;
  public static int CornerFamilyBottomLeft = R.styleable.ShapeAppearance_cornerFamilyBottomLeft;
  /**
   * Like the family fields, this holds a position inside ShapeAppearance, copied from R at class
   * initialization. Reassigning this field later does not change R's own value.
   */
  public static int CornerSize = R.styleable.ShapeAppearance_cornerSize;
  public static int CornerSizeTopLeft = R.styleable.ShapeAppearance_cornerSizeTopLeft;
  public static int CornerSizeTopRight = R.styleable.ShapeAppearance_cornerSizeTopRight;
  public static int CornerSizeBottomRight = R.styleable.ShapeAppearance_cornerSizeBottomRight;
  public static int CornerSizeBottomLeft = R.styleable.ShapeAppearance_cornerSizeBottomLeft;
  /**
   * Holds a reference to the same array object as R.styleable.MaterialShape, not a copy. Writing
   * an element through either name changes what the other sees.
   */
  public static int[] ShapeAppearanceAttrs = R.styleable.MaterialShape;
  /**
   * By the same R convention, this position and ShapeAppearanceOverlayAttr below index
   * ShapeAppearanceAttrs (the MaterialShape array), not ShapeAppearance.
   */
  public static int ShapeAppearanceAttr = R.styleable.MaterialShape_shapeAppearance;
  public static int ShapeAppearanceOverlayAttr = R.styleable.MaterialShape_shapeAppearanceOverlay;
}

/*
 * Holds fixed tables of int identifiers as public static final arrays, plus int constants that
 * name positions inside some of those arrays. There are no methods here. A caller reads a table by
 * subscripting an array with the constant that shares its name prefix, so
 * STYLEABLE_20[STYLEABLE_20_10] yields 2130968763. Each index constant is a plain position written
 * in hex, so it stays right only while its array keeps the element order and length shown. Many
 * arrays have no index constants, two are empty, and one pair has identical contents, so a value's
 * position depends on which array is being read.
 */
package resources;

/**
 * Styleable attribute arrays, each followed by the indices of its entries.
 */
public final class StyleableIds {

    /**
     * This array has no index constants, so a reader has to count positions in its 29 entries by
     * hand. The entries rise from 2130968741 to 2130970184. The final modifier only stops the
     * field from being reassigned; the array's elements can still be written, and any write or
     * reordering would silently change what every positional read returns.
     */
    public static final int[] STYLEABLE_1 = {2130968741, 2130968748, 2130968749, 2130969011, 2130969012,
            2130969013, 2130969014, 2130969015, 2130969016, 2130969063, 2130969098, 2130969099, 2130969147,
            2130969303, 2130969311, 2130969317, 2130969318, 2130969322, 2130969342, 2130969373, 2130969538,
            2130969676, 2130969812, 2130969833, 2130969834, 2130970018, 2130970022, 2130970167, 2130970184};

    /**
     * This one-element array holds 16842931. The same value is also entry 0 of STYLEABLE_43,
     * STYLEABLE_68 and STYLEABLE_101, so each of those arrays finds it at position 0 too.
     */
    public static final int[] STYLEABLE_2 = {16842931};

    /**
     * This single entry, 16843071, sits at position 0 of STYLEABLE_27, position 3 of STYLEABLE_132
     * and position 4 of STYLEABLE_135. A position is only meaningful together with the array it
     * was taken from.
     */
    public static final int[] STYLEABLE_3 = {16843071};

    /**
     * This array has length zero. Any subscript, even 0, throws ArrayIndexOutOfBoundsException,
     * while a for-each loop over it runs no iterations. It is a separate object from the equally
     * empty STYLEABLE_14, so comparing the two with == gives false even though Arrays.equals gives
     * true.
     */
    public static final int[] STYLEABLE_4 = {};

    /**
     * Five of these six entries also appear in STYLEABLE_1, but at other positions. For example,
     * 2130970184 is the last entry in both: position 5 here and position 28 there. So an index
     * found in one array cannot be reused in the other.
     */
    public static final int[] STYLEABLE_5 = {2130968741, 2130968748, 2130968920, 2130969303, 2130970022,
            2130970184};

    /**
     * These two entries, 2130969180 and 2130969353, have no named positions, so 0 and 1 are the
     * only valid subscripts.
     */
    public static final int[] STYLEABLE_6 = {2130969180, 2130969353};

    /**
     * One small value, 16842994, comes first, followed by seven values above 2130968000. The whole
     * array runs in ascending order.
     */
    public static final int[] STYLEABLE_7 = {16842994, 2130968824, 2130968827, 2130969527, 2130969528,
            2130969671, 2130969948, 2130969956};

    /**
     * These contents match STYLEABLE_123 element for element, but the two arrays are separate
     * objects. Arrays.equals reports them equal, == does not, and a write to one leaves the other
     * unchanged.
     */
    public static final int[] STYLEABLE_8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    /**
     * The second entry, 16843161, is also the first entry of STYLEABLE_10 and the only entry of
     * STYLEABLE_124. It is therefore read with subscript 1 here but with subscript 0 in those two
     * arrays.
     */
    public static final int[] STYLEABLE_9 = {16842960, 16843161};

    /**
     * 16843161 leads this array, followed by three consecutive values from 16843849 to 16843851.
     */
    public static final int[] STYLEABLE_10 = {16843161, 16843849, 16843850, 16843851};

    /**
     * The entry 2130969147 sits at position 3 here. The same value is at position 12 of
     * STYLEABLE_1 and is the sole entry of STYLEABLE_46.
     */
    public static final int[] STYLEABLE_11 = {16842964, 16843919, 16844096, 2130969147, 2130969181, 2130969516,
            2130969517, 2130969518, 2130970007};

    public static final int[] STYLEABLE_12 = {2130969998, 2130969999, 2130970003, 2130970004};

    /**
     * The three constants below cover every position of this three-entry array. The number after
     * the last underscore in each name equals the constant's value, so STYLEABLE_13_2 is 2 and
     * reads 2130969513, the last entry.
     */
    public static final int[] STYLEABLE_13 = {2130969511, 2130969512, 2130969513};
    /**
     * The hex literals are ordinary ints, so 0x00000000 here is simply position 0, which reads
     * 2130969511.
     */
    public static final int STYLEABLE_13_0 = 0x00000000;
    public static final int STYLEABLE_13_1 = 0x00000001;
    /**
     * This is the highest valid subscript for STYLEABLE_13. A subscript of 3 would throw.
     */
    public static final int STYLEABLE_13_2 = 0x00000002;

    /**
     * This second empty array behaves like STYLEABLE_4: every subscript throws, and iterating over
     * it does nothing.
     */
    public static final int[] STYLEABLE_14 = {};

    /**
     * The last three entries, 2130969982, 2130970164 and 2130970165, follow the single small value
     * 16843033 at position 0.
     */
    public static final int[] STYLEABLE_15 = {16843033, 2130969982, 2130970164, 2130970165};

    /**
     * The leading value, 16843074, also appears at position 2 of STYLEABLE_126. It is read at a
     * different subscript there.
     */
    public static final int[] STYLEABLE_16 = {16843074, 2130970158, 2130970159, 2130970160};

    /**
     * The first entry, 16842804, is shared with STYLEABLE_18, STYLEABLE_29, STYLEABLE_86,
     * STYLEABLE_113, STYLEABLE_114, STYLEABLE_133 and STYLEABLE_135. In each of them it is at
     * position 0.
     */
    public static final int[] STYLEABLE_17 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666,
            16843667};

    /**
     * The last four values here are the last four of STYLEABLE_130, but they sit at different
     * positions. For example, 2130969276 is at position 16 here and at position 12 there, so
     * STYLEABLE_130_12 must not be used to subscript this array.
     */
    public static final int[] STYLEABLE_18 = {16842804, 2130968728, 2130968729, 2130968730, 2130968731,
            2130968732, 2130969123, 2130969124, 2130969125, 2130969126, 2130969128, 2130969129, 2130969130,
            2130969131, 2130969151, 2130969237, 2130969276, 2130969285, 2130969430, 2130969520, 2130970077,
            2130970132};

    /**
     * This long array, which runs in ascending order, has no index constants. It also contains
     * 2130969317, which appears in STYLEABLE_1 at position 15.
     */
    public static final int[] STYLEABLE_19 = {16842839, 16842926, 2130968657, 2130968658, 2130968659, 2130968660,
            2130968661, 2130968662, 2130968663, 2130968664, 2130968665, 2130968666, 2130968667, 2130968668,
            2130968669, 2130968671, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677,
            2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685,
            2130968686, 2130968687, 2130968688, 2130968689, 2130968694, 2130968698, 2130968699, 2130968700,
            2130968701, 2130968726, 2130968796, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819,
            2130968830, 2130968831, 2130968865, 2130968876, 2130968933, 2130968934, 2130968935, 2130968937,
            2130968938, 2130968939, 2130968940, 2130968965, 2130968967, 2130968989, 2130969026, 2130969087,
            2130969092, 2130969093, 2130969104, 2130969109, 2130969135, 2130969136, 2130969140, 2130969141,
            2130969143, 2130969317, 2130969336, 2130969523, 2130969524, 2130969525, 2130969526, 2130969529,
            2130969530, 2130969531, 2130969532, 2130969533, 2130969534, 2130969535, 2130969536, 2130969537,
            2130969755, 2130969756, 2130969757, 2130969811, 2130969813, 2130969852, 2130969854, 2130969855,
            2130969856, 2130969890, 2130969895, 2130969897, 2130969898, 2130969969, 2130969970, 2130970038,
            2130970100, 2130970102, 2130970103, 2130970104, 2130970106, 2130970107, 2130970108, 2130970109,
            2130970120, 2130970121, 2130970233, 2130970234, 2130970236, 2130970237, 2130970285, 2130970302,
            2130970303, 2130970304, 2130970305, 2130970306, 2130970307, 2130970308, 2130970309, 2130970310,
            2130970311};

    /**
     * All 22 positions of this array have named constants, from STYLEABLE_20_0 to STYLEABLE_20_21.
     * As a worked case, STYLEABLE_20_10 is 0x0a, which is 10, and it reads 2130968763, the
     * eleventh entry.
     */
    public static final int[] STYLEABLE_20 = {2130968742, 2130968752, 2130968753, 2130968754, 2130968755,
            2130968756, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765,
            2130968766, 2130968767, 2130969319, 2130969320, 2130969598, 2130969721, 2130969725, 2130970283,
            2130970284};
    /**
     * This is the first of 22 consecutive index constants. Each one's hex value equals the number
     * at the end of its name.
     */
    public static final int STYLEABLE_20_0 = 0x00000000;
    public static final int STYLEABLE_20_1 = 0x00000001;
    public static final int STYLEABLE_20_2 = 0x00000002;
    public static final int STYLEABLE_20_3 = 0x00000003;
    public static final int STYLEABLE_20_4 = 0x00000004;
    public static final int STYLEABLE_20_5 = 0x00000005;
    public static final int STYLEABLE_20_6 = 0x00000006;
    public static final int STYLEABLE_20_7 = 0x00000007;
    public static final int STYLEABLE_20_8 = 0x00000008;
    public static final int STYLEABLE_20_9 = 0x00000009;
    public static final int STYLEABLE_20_10 = 0x0000000a;
    public static final int STYLEABLE_20_11 = 0x0000000b;
    public static final int STYLEABLE_20_12 = 0x0000000c;
    public static final int STYLEABLE_20_13 = 0x0000000d;
    public static final int STYLEABLE_20_14 = 0x0000000e;
    public static final int STYLEABLE_20_15 = 0x0000000f;
    public static final int STYLEABLE_20_16 = 0x00000010;
    public static final int STYLEABLE_20_17 = 0x00000011;
    public static final int STYLEABLE_20_18 = 0x00000012;
    public static final int STYLEABLE_20_19 = 0x00000013;
    public static final int STYLEABLE_20_20 = 0x00000014;
    /**
     * 0x15 is 21, the last valid subscript of this 22-entry array, and it reads 2130970284.
     */
    public static final int STYLEABLE_20_21 = 0x00000015;

    /**
     * This array has nine entries, and its constants cover positions 1 through 8 only. Position 0,
     * holding 16843065, has no name, so it can only be read with a literal 0.
     */
    public static final int[] STYLEABLE_21 = {16843065, 2130969308, 2130969343, 2130969614, 2130969937,
            2130969939, 2130970245, 2130970248, 2130970253};
    /**
     * Position 1 reads 2130969308, the first entry after the unnamed leading value.
     */
    public static final int STYLEABLE_21_1 = 0x00000001;
    public static final int STYLEABLE_21_2 = 0x00000002;
    public static final int STYLEABLE_21_3 = 0x00000003;
    public static final int STYLEABLE_21_4 = 0x00000004;
    public static final int STYLEABLE_21_5 = 0x00000005;
    public static final int STYLEABLE_21_6 = 0x00000006;
    public static final int STYLEABLE_21_7 = 0x00000007;
    public static final int STYLEABLE_21_8 = 0x00000008;

    /**
     * This array has seventeen ascending entries and no index constants. It includes 2130969147,
     * which it shares with many other arrays in this class.
     */
    public static final int[] STYLEABLE_22 = {2130968696, 2130968750, 2130969147, 2130969199, 2130969200,
            2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969312, 2130969608, 2130969675,
            2130969741, 2130969743, 2130969745, 2130969869};

    /**
     * The three entries are 16843072 followed by 2130969001 and 2130969367, and none has a named
     * position.
     */
    public static final int[] STYLEABLE_23 = {16843072, 2130969001, 2130969367};

    /**
     * This array has 24 entries, and its constants name positions 0 to 21 and 23, skipping 22.
     * Positions differ between arrays even for the same value: STYLEABLE_24_21 reads 2130969923,
     * which STYLEABLE_83 holds at position 0.
     */
    public static final int[] STYLEABLE_24 = {16843039, 16843040, 16843840, 2130968750, 2130968782, 2130968783,
            2130968784, 2130968785, 2130968786, 2130968788, 2130968789, 2130968790, 2130968791, 2130969295,
            2130969547, 2130969548, 2130969549, 2130969741, 2130969743, 2130969745, 2130969748, 2130969923,
            2130969931, 2130969936};
    /**
     * Position 0 reads 16843039, the first of the three small values at the head of this array.
     */
    public static final int STYLEABLE_24_0 = 0x00000000;
    public static final int STYLEABLE_24_1 = 0x00000001;
    public static final int STYLEABLE_24_2 = 0x00000002;
    public static final int STYLEABLE_24_3 = 0x00000003;
    public static final int STYLEABLE_24_4 = 0x00000004;
    public static final int STYLEABLE_24_5 = 0x00000005;
    public static final int STYLEABLE_24_6 = 0x00000006;
    public static final int STYLEABLE_24_7 = 0x00000007;
    public static final int STYLEABLE_24_8 = 0x00000008;
    public static final int STYLEABLE_24_9 = 0x00000009;
    public static final int STYLEABLE_24_10 = 0x0000000a;
    public static final int STYLEABLE_24_11 = 0x0000000b;
    public static final int STYLEABLE_24_12 = 0x0000000c;
    public static final int STYLEABLE_24_13 = 0x0000000d;
    public static final int STYLEABLE_24_14 = 0x0000000e;
    public static final int STYLEABLE_24_15 = 0x0000000f;
    public static final int STYLEABLE_24_16 = 0x00000010;
    public static final int STYLEABLE_24_17 = 0x00000011;
    public static final int STYLEABLE_24_18 = 0x00000012;
    public static final int STYLEABLE_24_19 = 0x00000013;
    public static final int STYLEABLE_24_20 = 0x00000014;
    public static final int STYLEABLE_24_21 = 0x00000015;
    /**
     * 0x17 is 23, which reads the last entry, 2130969936. Position 22, holding 2130969931, has no
     * constant, so the sequence of constants jumps from 21 to 23.
     */
    public static final int STYLEABLE_24_23 = 0x00000017;

    /**
     * This single entry, 2130968707, is read with subscript 0.
     */
    public static final int[] STYLEABLE_25 = {2130968707};

    /**
     * These two entries, 2130969851 and 2130969934, have no named positions.
     */
    public static final int[] STYLEABLE_26 = {2130969851, 2130969934};

    /**
     * Of these 13 entries only position 3 has a name. The five values from 2130969017 onward also
     * appear, at positions 0, 1, 3, 4 and 6, in STYLEABLE_116.
     */
    public static final int[] STYLEABLE_27 = {16843071, 16843072, 2130968834, 2130968835, 2130968836, 2130968838,
            2130968839, 2130968840, 2130969017, 2130969018, 2130969020, 2130969021, 2130969023};
    /**
     * Counting from 0, position 3 reads 2130968835, not 2130968836, because two small values
     * occupy positions 0 and 1.
     */
    public static final int STYLEABLE_27_3 = 0x00000003;

    /**
     * This array has four entries and no named positions. Its leading value is 16843016.
     */
    public static final int[] STYLEABLE_28 = {16843016, 2130968862, 2130968863, 2130968864};

    /**
     * This array has 42 entries, from 16842804 up to 2130970137, and its constants cover positions
     * 0 to 37 and 39 to 41. Position 38 holds 2130969931 and has no constant.
     */
    public static final int[] STYLEABLE_29 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087,
            16843237, 2130968868, 2130968869, 2130968873, 2130968874, 2130968877, 2130968878, 2130968879,
            2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130968886, 2130968887, 2130968892,
            2130968893, 2130968894, 2130968896, 2130968913, 2130968914, 2130968915, 2130968916, 2130968917,
            2130968918, 2130968919, 2130969165, 2130969309, 2130969323, 2130969328, 2130969874, 2130969923,
            2130969931, 2130969944, 2130970122, 2130970137};
    /**
     * This is the first of the consecutive index constants for STYLEABLE_29. It reads 16842804.
     */
    public static final int STYLEABLE_29_0 = 0x00000000;
    public static final int STYLEABLE_29_1 = 0x00000001;
    public static final int STYLEABLE_29_2 = 0x00000002;
    public static final int STYLEABLE_29_3 = 0x00000003;
    public static final int STYLEABLE_29_4 = 0x00000004;
    public static final int STYLEABLE_29_5 = 0x00000005;
    public static final int STYLEABLE_29_6 = 0x00000006;
    public static final int STYLEABLE_29_7 = 0x00000007;
    public static final int STYLEABLE_29_8 = 0x00000008;
    public static final int STYLEABLE_29_9 = 0x00000009;
    public static final int STYLEABLE_29_10 = 0x0000000a;
    public static final int STYLEABLE_29_11 = 0x0000000b;
    public static final int STYLEABLE_29_12 = 0x0000000c;
    public static final int STYLEABLE_29_13 = 0x0000000d;
    public static final int STYLEABLE_29_14 = 0x0000000e;
    public static final int STYLEABLE_29_15 = 0x0000000f;
    public static final int STYLEABLE_29_16 = 0x00000010;
    public static final int STYLEABLE_29_17 = 0x00000011;
    public static final int STYLEABLE_29_18 = 0x00000012;
    public static final int STYLEABLE_29_19 = 0x00000013;
    public static final int STYLEABLE_29_20 = 0x00000014;
    public static final int STYLEABLE_29_21 = 0x00000015;
    public static final int STYLEABLE_29_22 = 0x00000016;
    public static final int STYLEABLE_29_23 = 0x00000017;
    public static final int STYLEABLE_29_24 = 0x00000018;
    public static final int STYLEABLE_29_25 = 0x00000019;
    public static final int STYLEABLE_29_26 = 0x0000001a;
    public static final int STYLEABLE_29_27 = 0x0000001b;
    public static final int STYLEABLE_29_28 = 0x0000001c;
    public static final int STYLEABLE_29_29 = 0x0000001d;
    public static final int STYLEABLE_29_30 = 0x0000001e;
    public static final int STYLEABLE_29_31 = 0x0000001f;
    public static final int STYLEABLE_29_32 = 0x00000020;
    public static final int STYLEABLE_29_33 = 0x00000021;
    public static final int STYLEABLE_29_34 = 0x00000022;
    public static final int STYLEABLE_29_35 = 0x00000023;
    public static final int STYLEABLE_29_36 = 0x00000024;
    public static final int STYLEABLE_29_37 = 0x00000025;
    /**
     * 0x27 is 39 and reads 2130969944. The constant follows STYLEABLE_29_37 directly because
     * position 38 has no name.
     */
    public static final int STYLEABLE_29_39 = 0x00000027;
    public static final int STYLEABLE_29_40 = 0x00000028;
    /**
     * 0x29 is 41, the final subscript of this 42-entry array, and it reads 2130970137.
     */
    public static final int STYLEABLE_29_41 = 0x00000029;

    /**
     * All seven positions of this array have constants. The value 2130969911 is reached as
     * STYLEABLE_30_4 here but as STYLEABLE_75_2 in that array, and 2130969959 as STYLEABLE_30_6
     * here versus STYLEABLE_75_3.
     */
    public static final int[] STYLEABLE_30 = {2130968867, 2130968888, 2130968889, 2130968890, 2130969911,
            2130969957, 2130969959};
    /**
     * Position 0 reads 2130968867, the smallest entry of this array.
     */
    public static final int STYLEABLE_30_0 = 0x00000000;
    public static final int STYLEABLE_30_1 = 0x00000001;
    public static final int STYLEABLE_30_2 = 0x00000002;
    public static final int STYLEABLE_30_3 = 0x00000003;
    public static final int STYLEABLE_30_4 = 0x00000004;
    public static final int STYLEABLE_30_5 = 0x00000005;
    public static final int STYLEABLE_30_6 = 0x00000006;

    /**
     * This array has three entries, 2130969344, 2130969346 and 2130969348, and no named positions.
     */
    public static final int[] STYLEABLE_31 = {2130969344, 2130969346, 2130969348};

    /**
     * Both positions of this array are named below. STYLEABLE_32_1 reads 2130968912.
     */
    public static final int[] STYLEABLE_32 = {2130968909, 2130968912};
    public static final int STYLEABLE_32_0 = 0x00000000;
    public static final int STYLEABLE_32_1 = 0x00000001;

    /**
     * The middle value, 2130969578, is also the only entry of STYLEABLE_107. So STYLEABLE_33_1 and
     * STYLEABLE_107_0 reach the same value through different subscripts.
     */
    public static final int[] STYLEABLE_33 = {2130968910, 2130969578, 2130969912};
    public static final int STYLEABLE_33_0 = 0x00000000;
    public static final int STYLEABLE_33_1 = 0x00000001;
    public static final int STYLEABLE_33_2 = 0x00000002;

    /**
     * This array has 24 ascending entries and no index constants.
     */
    public static final int[] STYLEABLE_34 = {2130968924, 2130968925, 2130968926, 2130969024, 2130969183,
            2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969198,
            2130969287, 2130969602, 2130969884, 2130969886, 2130970008, 2130970167, 2130970169, 2130970171,
            2130970178, 2130970183, 2130970232};

    /**
     * These two entries, 2130969441 and 2130969442, are consecutive values with no named
     * positions.
     */
    public static final int[] STYLEABLE_35 = {2130969441, 2130969442};

    /**
     * The leading value, 16843173, is also the first entry of STYLEABLE_58 and the third of
     * STYLEABLE_98.
     */
    public static final int[] STYLEABLE_36 = {16843173, 16843551, 16844359, 2130968708, 2130969419};

    /**
     * This array starts with the same two values as STYLEABLE_79, 16843015 and 2130968821. Because
     * of that, positions 0 and 1 read identical values in both arrays.
     */
    public static final int[] STYLEABLE_37 = {16843015, 2130968821, 2130968832, 2130968833};

    /**
     * This long array shares a large run of values with STYLEABLE_39, STYLEABLE_41 and
     * STYLEABLE_66, but the arrays differ in a few places, so the shared values end up at
     * different positions. For example, 16843551 sits at position 13 here and at position 15 in
     * STYLEABLE_41.
     */
    public static final int[] STYLEABLE_38 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999,
            16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553,
            16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770,
            16843840, 2130968712, 2130968715, 2130968777, 2130968778, 2130968779, 2130968860, 2130969006,
            2130969007, 2130969122, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261,
            2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969270,
            2130969271, 2130969272, 2130969273, 2130969274, 2130969299, 2130969443, 2130969444, 2130969445,
            2130969446, 2130969447, 2130969448, 2130969449, 2130969450, 2130969451, 2130969452, 2130969453,
            2130969454, 2130969455, 2130969456, 2130969457, 2130969458, 2130969459, 2130969460, 2130969461,
            2130969462, 2130969463, 2130969464, 2130969465, 2130969466, 2130969467, 2130969468, 2130969469,
            2130969470, 2130969471, 2130969472, 2130969473, 2130969474, 2130969475, 2130969476, 2130969477,
            2130969478, 2130969479, 2130969480, 2130969481, 2130969482, 2130969483, 2130969484, 2130969485,
            2130969486, 2130969487, 2130969488, 2130969490, 2130969491, 2130969495, 2130969496, 2130969497,
            2130969498, 2130969499, 2130969500, 2130969501, 2130969504, 2130969515, 2130969665, 2130969666,
            2130969763, 2130969771, 2130969804, 2130969846, 2130969847, 2130969848, 2130970256, 2130970258,
            2130970260, 2130970291};

    /**
     * This array has the same leading value as STYLEABLE_38, 16842948, then diverges at position 1
     * with 16842965. It also has no index constants.
     */
    public static final int[] STYLEABLE_39 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969,
            16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040,
            16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968777,
            2130968778, 2130968779, 2130968860, 2130968901, 2130968902, 2130968903, 2130968904, 2130968905,
            2130969003, 2130969006, 2130969007, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260,
            2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268,
            2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969299, 2130969434, 2130969443,
            2130969444, 2130969445, 2130969446, 2130969447, 2130969448, 2130969449, 2130969450, 2130969451,
            2130969452, 2130969453, 2130969454, 2130969455, 2130969456, 2130969457, 2130969458, 2130969459,
            2130969460, 2130969461, 2130969462, 2130969463, 2130969464, 2130969465, 2130969466, 2130969467,
            2130969468, 2130969469, 2130969470, 2130969471, 2130969472, 2130969473, 2130969474, 2130969475,
            2130969476, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482, 2130969483,
            2130969484, 2130969485, 2130969486, 2130969487, 2130969488, 2130969490, 2130969491, 2130969495,
            2130969496, 2130969497, 2130969498, 2130969499, 2130969500, 2130969501, 2130969504, 2130969509,
            2130969515};

    public static final int[] STYLEABLE_40 = {2130969009, 2130969778};

    /**
     * Compared with STYLEABLE_38, this array inserts 16843189 and 16843190 at positions 13 and 14,
     * which shifts every later shared value two or more places.
     */
    public static final int[] STYLEABLE_41 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999,
            16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551,
            16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701,
            16843702, 16843770, 16843840, 2130968712, 2130968715, 2130968777, 2130968778, 2130968779, 2130968860,
            2130969002, 2130969006, 2130969007, 2130969085, 2130969122, 2130969256, 2130969257, 2130969258,
            2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266,
            2130969267, 2130969268, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969299,
            2130969443, 2130969444, 2130969445, 2130969446, 2130969447, 2130969448, 2130969449, 2130969450,
            2130969451, 2130969452, 2130969453, 2130969454, 2130969455, 2130969456, 2130969457, 2130969458,
            2130969459, 2130969460, 2130969462, 2130969463, 2130969464, 2130969465, 2130969466, 2130969467,
            2130969468, 2130969469, 2130969470, 2130969471, 2130969472, 2130969473, 2130969474, 2130969475,
            2130969476, 2130969477, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482, 2130969483,
            2130969485, 2130969486, 2130969487, 2130969488, 2130969490, 2130969491, 2130969495, 2130969496,
            2130969497, 2130969498, 2130969499, 2130969500, 2130969501, 2130969504, 2130969515, 2130969665,
            2130969666, 2130969763, 2130969771, 2130969804, 2130969848, 2130970258, 2130970260};

    /**
     * This array has two entries and no named positions.
     */
    public static final int[] STYLEABLE_42 = {2130969396, 2130970006};

    /**
     * After 16842931 at position 0 come six larger values. The array has no constants.
     */
    public static final int[] STYLEABLE_43 = {16842931, 2130969438, 2130969439, 2130969440, 2130969489,
            2130969502, 2130969503};

    /**
     * This array has eleven ascending entries and no index constants.
     */
    public static final int[] STYLEABLE_44 = {2130968724, 2130969057, 2130969058, 2130969059, 2130969060,
            2130969061, 2130969062, 2130969064, 2130969065, 2130969068, 2130969610};

    /**
     * This array has eight ascending entries and no named positions.
     */
    public static final int[] STYLEABLE_45 = {2130968722, 2130968723, 2130968769, 2130968932, 2130969127,
            2130969294, 2130969967, 2130970143};

    /**
     * This single entry, 2130969147, also appears in STYLEABLE_1, STYLEABLE_11, STYLEABLE_22 and
     * others at different positions.
     */
    public static final int[] STYLEABLE_46 = {2130969147};

    /**
     * This array has seven entries, and its constants name positions 0 and 2 through 6. Position
     * 1, holding 2130969147, has no name.
     */
    public static final int[] STYLEABLE_47 = {2130968923, 2130969147, 2130969191, 2130969192, 2130969309,
            2130969944, 2130969949};
    public static final int STYLEABLE_47_0 = 0x00000000;
    /**
     * Position 2 reads 2130969191. The constants go from 0 to 2 because position 1 is unnamed.
     */
    public static final int STYLEABLE_47_2 = 0x00000002;
    public static final int STYLEABLE_47_3 = 0x00000003;
    public static final int STYLEABLE_47_4 = 0x00000004;
    public static final int STYLEABLE_47_5 = 0x00000005;
    public static final int STYLEABLE_47_6 = 0x00000006;

    /**
     * This array has two entries, both named. Position 0 holds 2130968780, which is also the sole
     * entry of STYLEABLE_50.
     */
    public static final int[] STYLEABLE_48 = {2130968780, 2130968781};
    public static final int STYLEABLE_48_0 = 0x00000000;
    public static final int STYLEABLE_48_1 = 0x00000001;

    /**
     * This array has 24 entries, and its constants name positions 0–7, 15–19, 22 and 23. Positions
     * 8–14 and 20–21 have no names; positions 20 and 21 hold 2130969923 and 2130969931.
     */
    public static final int[] STYLEABLE_49 = {16842766, 2130968750, 2130968751, 2130968795, 2130969147,
            2130969165, 2130969206, 2130969207, 2130969213, 2130969214, 2130969215, 2130969217, 2130969221,
            2130969222, 2130969223, 2130969309, 2130969321, 2130969600, 2130969831, 2130969874, 2130969923,
            2130969931, 2130969944, 2130970278};
    public static final int STYLEABLE_49_0 = 0x00000000;
    public static final int STYLEABLE_49_1 = 0x00000001;
    public static final int STYLEABLE_49_2 = 0x00000002;
    public static final int STYLEABLE_49_3 = 0x00000003;
    public static final int STYLEABLE_49_4 = 0x00000004;
    public static final int STYLEABLE_49_5 = 0x00000005;
    public static final int STYLEABLE_49_6 = 0x00000006;
    public static final int STYLEABLE_49_7 = 0x00000007;
    /**
     * 0x0f is 15 and reads 2130969309. This is the first named position after the unnamed stretch
     * from 8 to 14.
     */
    public static final int STYLEABLE_49_15 = 0x0000000f;
    public static final int STYLEABLE_49_16 = 0x00000010;
    public static final int STYLEABLE_49_17 = 0x00000011;
    public static final int STYLEABLE_49_18 = 0x00000012;
    public static final int STYLEABLE_49_19 = 0x00000013;
    /**
     * 0x16 is 22 and reads 2130969944. The next constant, STYLEABLE_49_23, reads the last entry,
     * 2130970278.
     */
    public static final int STYLEABLE_49_22 = 0x00000016;
    public static final int STYLEABLE_49_23 = 0x00000017;

    /**
     * This array's only value equals STYLEABLE_48[0]. STYLEABLE_48_0 and STYLEABLE_50_0 are both 0
     * and read the same value from their own arrays.
     */
    public static final int[] STYLEABLE_50 = {2130968780};
    public static final int STYLEABLE_50_0 = 0x00000000;

    /**
     * This array has two entries, both named. STYLEABLE_51_1 reads 2130969521.
     */
    public static final int[] STYLEABLE_51 = {2130969384, 2130969521};
    public static final int STYLEABLE_51_0 = 0x00000000;
    public static final int STYLEABLE_51_1 = 0x00000001;

    /**
     * The seven entries here are consecutive values from 2130969277 to 2130969283, with no index
     * constants.
     */
    public static final int[] STYLEABLE_52 = {2130969277, 2130969278, 2130969279, 2130969280, 2130969281,
            2130969282, 2130969283};

    /**
     * This array has ten entries and no index constants. It shares 2130969285 with STYLEABLE_18,
     * where that value is at position 17.
     */
    public static final int[] STYLEABLE_53 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969275,
            2130969284, 2130969285, 2130969286, 2130970265};

    /**
     * All three positions of this array are named. STYLEABLE_54_2 reads 2130969289.
     */
    public static final int[] STYLEABLE_54 = {16843017, 16843264, 2130969289};
    public static final int STYLEABLE_54_0 = 0x00000000;
    public static final int STYLEABLE_54_1 = 0x00000001;
    public static final int STYLEABLE_54_2 = 0x00000002;

    /**
     * This array holds three small values. STYLEABLE_56 has the same first and last values but
     * lacks 16842960.
     */
    public static final int[] STYLEABLE_55 = {16842755, 16842960, 16842961};

    /**
     * Because 16842960 is absent here, 16842961 is at position 1 in this array but at position 2
     * in STYLEABLE_55.
     */
    public static final int[] STYLEABLE_56 = {16842755, 16842961};

    /**
     * This array has twelve small ascending values and no index constants.
     */
    public static final int[] STYLEABLE_57 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
            16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    /**
     * 16843173 is at position 0 here, followed by 16844052.
     */
    public static final int[] STYLEABLE_58 = {16843173, 16844052};

    /**
     * This array has fourteen ascending entries and no named positions.
     */
    public static final int[] STYLEABLE_59 = {2130968710, 2130968792, 2130968814, 2130969025, 2130969054,
            2130969337, 2130969338, 2130969339, 2130969340, 2130969739, 2130969877, 2130969878, 2130969881,
            2130970293};

    /**
     * These seven values match positions 14 to 20 of STYLEABLE_24, so STYLEABLE_24_14 corresponds
     * to subscript 0 here, not 14.
     */
    public static final int[] STYLEABLE_60 = {2130969547, 2130969548, 2130969549, 2130969741, 2130969743,
            2130969745, 2130969748};

    /**
     * This array has nineteen entries and no index constants. Its leading run of small values,
     * starting at 16843551, also opens STYLEABLE_62 and STYLEABLE_64.
     */
    public static final int[] STYLEABLE_61 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969056, 2130969291, 2130969665,
            2130969667, 2130970256, 2130970258, 2130970260};

    /**
     * This array matches STYLEABLE_64 up to 2130970260. After that, its last five values run from
     * 2130970295 to 2130970299, while STYLEABLE_64's run from 2130970294 to 2130970298.
     */
    public static final int[] STYLEABLE_62 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558,
            16843559, 16843560, 16843770, 16843840, 2130969056, 2130969291, 2130969665, 2130969667, 2130970258,
            2130970260, 2130970295, 2130970296, 2130970297, 2130970298, 2130970299};

    /**
     * This array has twelve entries and no named positions.
     */
    public static final int[] STYLEABLE_63 = {2130969056, 2130969122, 2130969291, 2130969394, 2130969667,
            2130969763, 2130969765, 2130969766, 2130969767, 2130969768, 2130969961, 2130970258};

    /**
     * Because the final five values are shifted by one compared with STYLEABLE_62, the same value,
     * for example 2130970295, sits at position 17 here and at position 16 there.
     */
    public static final int[] STYLEABLE_64 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558,
            16843559, 16843560, 16843770, 16843840, 2130969056, 2130969291, 2130969665, 2130969667, 2130970258,
            2130970260, 2130970294, 2130970295, 2130970296, 2130970297, 2130970298};

    /**
     * This array has thirteen ascending entries and no index constants.
     */
    public static final int[] STYLEABLE_65 = {2130969291, 2130969667, 2130969668, 2130969669, 2130969726,
            2130969728, 2130969729, 2130970262, 2130970263, 2130970264, 2130970287, 2130970288, 2130970289};

    /**
     * This long array has no index constants. Most of its values also appear in STYLEABLE_39, at
     * other positions.
     */
    public static final int[] STYLEABLE_66 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001,
            16843002, 16843701, 16843702, 2130968777, 2130968778, 2130968779, 2130968860, 2130969006, 2130969007,
            2130969299, 2130969443, 2130969444, 2130969445, 2130969446, 2130969447, 2130969448, 2130969449,
            2130969450, 2130969451, 2130969452, 2130969453, 2130969454, 2130969455, 2130969456, 2130969457,
            2130969458, 2130969459, 2130969460, 2130969461, 2130969462, 2130969463, 2130969464, 2130969465,
            2130969466, 2130969467, 2130969468, 2130969469, 2130969470, 2130969471, 2130969472, 2130969473,
            2130969474, 2130969475, 2130969476, 2130969478, 2130969479, 2130969480, 2130969481, 2130969482,
            2130969483, 2130969484, 2130969485, 2130969486, 2130969487, 2130969488, 2130969490, 2130969491,
            2130969495, 2130969496, 2130969497, 2130969498, 2130969499, 2130969500, 2130969501, 2130969504,
            2130969515, 2130969599, 2130969604, 2130969613, 2130969617};

    /**
     * The first value, 16842927, is also the first entry of STYLEABLE_134.
     */
    public static final int[] STYLEABLE_67 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969099,
            2130969107, 2130969606, 2130969943};

    /**
     * This array has four small values with no named positions, starting with 16842931.
     */
    public static final int[] STYLEABLE_68 = {16842931, 16842996, 16842997, 16843137};

    /**
     * Both positions of this array are named. STYLEABLE_69_1 reads 2130969345.
     */
    public static final int[] STYLEABLE_69 = {2130969341, 2130969345};
    public static final int STYLEABLE_69_0 = 0x00000000;
    public static final int STYLEABLE_69_1 = 0x00000001;

    /**
     * This array holds the consecutive values 16843436 and 16843437, with no named positions.
     */
    public static final int[] STYLEABLE_70 = {16843436, 16843437};

    /**
     * This array has four consecutive values, 2130968743 to 2130968746, and no constants.
     */
    public static final int[] STYLEABLE_71 = {2130968743, 2130968744, 2130968745, 2130968746};

    /**
     * This array has six consecutive values, 2130969550 to 2130969555, and no constants.
     */
    public static final int[] STYLEABLE_72 = {2130969550, 2130969551, 2130969552, 2130969553, 2130969554,
            2130969555};

    /**
     * All six positions of this array are named. STYLEABLE_73_2 reads 2130969952, the first of
     * four consecutive values.
     */
    public static final int[] STYLEABLE_73 = {16843296, 16843916, 2130969952, 2130969953, 2130969954,
            2130969955};
    public static final int STYLEABLE_73_0 = 0x00000000;
    public static final int STYLEABLE_73_1 = 0x00000001;
    public static final int STYLEABLE_73_2 = 0x00000002;
    public static final int STYLEABLE_73_3 = 0x00000003;
    public static final int STYLEABLE_73_4 = 0x00000004;
    public static final int STYLEABLE_73_5 = 0x00000005;

    /**
     * This array has 22 entries, and its constants name positions 0–16 and 19–21. Positions 17 and
     * 18, holding 2130969923 and 2130969931, have no names. Positions 0, 6 and 7 hold the same
     * three values that make up STYLEABLE_140.
     */
    public static final int[] STYLEABLE_74 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237,
            2130968750, 2130968751, 2130969034, 2130969147, 2130969322, 2130969324, 2130969325, 2130969326,
            2130969329, 2130969330, 2130969874, 2130969923, 2130969931, 2130970010, 2130970011, 2130970186};
    public static final int STYLEABLE_74_0 = 0x00000000;
    public static final int STYLEABLE_74_1 = 0x00000001;
    public static final int STYLEABLE_74_2 = 0x00000002;
    public static final int STYLEABLE_74_3 = 0x00000003;
    public static final int STYLEABLE_74_4 = 0x00000004;
    public static final int STYLEABLE_74_5 = 0x00000005;
    public static final int STYLEABLE_74_6 = 0x00000006;
    public static final int STYLEABLE_74_7 = 0x00000007;
    public static final int STYLEABLE_74_8 = 0x00000008;
    public static final int STYLEABLE_74_9 = 0x00000009;
    public static final int STYLEABLE_74_10 = 0x0000000a;
    public static final int STYLEABLE_74_11 = 0x0000000b;
    public static final int STYLEABLE_74_12 = 0x0000000c;
    public static final int STYLEABLE_74_13 = 0x0000000d;
    public static final int STYLEABLE_74_14 = 0x0000000e;
    public static final int STYLEABLE_74_15 = 0x0000000f;
    public static final int STYLEABLE_74_16 = 0x00000010;
    /**
     * 0x13 is 19 and reads 2130970010. It follows STYLEABLE_74_16 because positions 17 and 18 have
     * no constants.
     */
    public static final int STYLEABLE_74_19 = 0x00000013;
    public static final int STYLEABLE_74_20 = 0x00000014;
    public static final int STYLEABLE_74_21 = 0x00000015;

    /**
     * All four positions of this array are named. STYLEABLE_75_0 reads 16842766, which is also the
     * first entry of STYLEABLE_49 and STYLEABLE_89.
     */
    public static final int[] STYLEABLE_75 = {16842766, 2130968866, 2130969911, 2130969959};
    public static final int STYLEABLE_75_0 = 0x00000000;
    public static final int STYLEABLE_75_1 = 0x00000001;
    public static final int STYLEABLE_75_2 = 0x00000002;
    public static final int STYLEABLE_75_3 = 0x00000003;

    /**
     * This array has ten entries, and its constants name positions 1–4 and 6–9. Position 0
     * (16843277) and position 5 (2130969682) have no names.
     */
    public static final int[] STYLEABLE_76 = {16843277, 2130969072, 2130969073, 2130969074, 2130969075,
            2130969682, 2130969853, 2130970313, 2130970314, 2130970315};
    public static final int STYLEABLE_76_1 = 0x00000001;
    public static final int STYLEABLE_76_2 = 0x00000002;
    public static final int STYLEABLE_76_3 = 0x00000003;
    public static final int STYLEABLE_76_4 = 0x00000004;
    /**
     * Position 6 reads 2130969853. This is the first constant after the unnamed position 5.
     */
    public static final int STYLEABLE_76_6 = 0x00000006;
    public static final int STYLEABLE_76_7 = 0x00000007;
    public static final int STYLEABLE_76_8 = 0x00000008;
    public static final int STYLEABLE_76_9 = 0x00000009;

    /**
     * All ten positions of this array are named. Its first four values, 16843191 to 16843194, are
     * positions 1 to 4 of STYLEABLE_74, so STYLEABLE_77_0 corresponds to STYLEABLE_74_1.
     */
    public static final int[] STYLEABLE_77 = {16843191, 16843192, 16843193, 16843194, 2130969365, 2130969377,
            2130969378, 2130969385, 2130969386, 2130969390};
    public static final int STYLEABLE_77_0 = 0x00000000;
    public static final int STYLEABLE_77_1 = 0x00000001;
    public static final int STYLEABLE_77_2 = 0x00000002;
    public static final int STYLEABLE_77_3 = 0x00000003;
    public static final int STYLEABLE_77_4 = 0x00000004;
    public static final int STYLEABLE_77_5 = 0x00000005;
    public static final int STYLEABLE_77_6 = 0x00000006;
    public static final int STYLEABLE_77_7 = 0x00000007;
    public static final int STYLEABLE_77_8 = 0x00000008;
    public static final int STYLEABLE_77_9 = 0x00000009;

    /**
     * This array has thirteen entries, and its constants name positions 0–7, 11 and 12. Positions
     * 8–10 hold 2130969923, 2130969931 and 2130970000 and have no names.
     */
    public static final int[] STYLEABLE_78 = {16843237, 2130968837, 2130968868, 2130968870, 2130968871,
            2130968872, 2130968873, 2130969874, 2130969923, 2130969931, 2130970000, 2130970010, 2130970011};
    public static final int STYLEABLE_78_0 = 0x00000000;
    public static final int STYLEABLE_78_1 = 0x00000001;
    public static final int STYLEABLE_78_2 = 0x00000002;
    public static final int STYLEABLE_78_3 = 0x00000003;
    public static final int STYLEABLE_78_4 = 0x00000004;
    public static final int STYLEABLE_78_5 = 0x00000005;
    public static final int STYLEABLE_78_6 = 0x00000006;
    public static final int STYLEABLE_78_7 = 0x00000007;
    /**
     * 0x0b is 11 and reads 2130970010. The constants jump here from 7 to 11.
     */
    public static final int STYLEABLE_78_11 = 0x0000000b;
    public static final int STYLEABLE_78_12 = 0x0000000c;

    /**
     * This array has eleven entries, and every position except 5 is named. Position 5 holds
     * 2130968832, the first value of STYLEABLE_82.
     */
    public static final int[] STYLEABLE_79 = {16843015, 2130968821, 2130968823, 2130968825, 2130968826,
            2130968832, 2130968859, 2130968875, 2130969169, 2130969176, 2130970280};
    public static final int STYLEABLE_79_0 = 0x00000000;
    public static final int STYLEABLE_79_1 = 0x00000001;
    public static final int STYLEABLE_79_2 = 0x00000002;
    public static final int STYLEABLE_79_3 = 0x00000003;
    public static final int STYLEABLE_79_4 = 0x00000004;
    public static final int STYLEABLE_79_6 = 0x00000006;
    public static final int STYLEABLE_79_7 = 0x00000007;
    public static final int STYLEABLE_79_8 = 0x00000008;
    public static final int STYLEABLE_79_9 = 0x00000009;
    /**
     * 0x0a is 10 and reads 2130970280. The same value is STYLEABLE_82[STYLEABLE_82_1] and
     * STYLEABLE_127[STYLEABLE_127_0].
     */
    public static final int STYLEABLE_79_10 = 0x0000000a;

    /**
     * This array has two consecutive values and no named positions.
     */
    public static final int[] STYLEABLE_80 = {2130970001, 2130970002};

    /**
     * This array has five ascending entries and no constants.
     */
    public static final int[] STYLEABLE_81 = {2130969100, 2130969105, 2130969106, 2130969108, 2130969431};

    /**
     * Both positions of this array are named, and both values also appear in STYLEABLE_79, at
     * positions 5 and 10.
     */
    public static final int[] STYLEABLE_82 = {2130968832, 2130970280};
    public static final int STYLEABLE_82_0 = 0x00000000;
    public static final int STYLEABLE_82_1 = 0x00000001;

    /**
     * These two values also appear as a pair in many larger arrays here, such as STYLEABLE_24,
     * STYLEABLE_29 and STYLEABLE_132, always further along than positions 0 and 1.
     */
    public static final int[] STYLEABLE_83 = {2130969923, 2130969931};
    public static final int STYLEABLE_83_0 = 0x00000000;
    public static final int STYLEABLE_83_1 = 0x00000001;

    /**
     * This array has six entries, in two runs of three consecutive values, and no constants.
     */
    public static final int[] STYLEABLE_84 = {2130970146, 2130970147, 2130970148, 2130970249, 2130970250,
            2130970251};

    /**
     * This array shares positions 1 and 2 with STYLEABLE_86 and differs only at position 0. So
     * STYLEABLE_85_1 and STYLEABLE_86_1 read the same value, while the two _0 constants read
     * different values.
     */
    public static final int[] STYLEABLE_85 = {16843958, 16844159, 2130969520};
    public static final int STYLEABLE_85_0 = 0x00000000;
    public static final int STYLEABLE_85_1 = 0x00000001;
    public static final int STYLEABLE_85_2 = 0x00000002;

    /**
     * Position 0 here holds 16842804, where STYLEABLE_85 has 16843958.
     */
    public static final int[] STYLEABLE_86 = {16842804, 16844159, 2130969520};
    public static final int STYLEABLE_86_0 = 0x00000000;
    public static final int STYLEABLE_86_1 = 0x00000001;
    public static final int STYLEABLE_86_2 = 0x00000002;

    /**
     * This array has two entries and no named positions.
     */
    public static final int[] STYLEABLE_87 = {2130968911, 2130969395};

    /**
     * All five positions of this array are named. STYLEABLE_88_4 reads 2130970168.
     */
    public static final int[] STYLEABLE_88 = {2130969539, 2130969541, 2130969675, 2130970019, 2130970168};
    public static final int STYLEABLE_88_0 = 0x00000000;
    public static final int STYLEABLE_88_1 = 0x00000001;
    public static final int STYLEABLE_88_2 = 0x00000002;
    public static final int STYLEABLE_88_3 = 0x00000003;
    public static final int STYLEABLE_88_4 = 0x00000004;

    /**
     * This array has six small values and no constants. It starts with 16842766.
     */
    public static final int[] STYLEABLE_89 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

    /**
     * This array has 23 entries and no index constants. Several of its small values also appear in
     * STYLEABLE_89.
     */
    public static final int[] STYLEABLE_90 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230,
            16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968670, 2130968690,
            2130968692, 2130968709, 2130969010, 2130969329, 2130969330, 2130969723, 2130969938, 2130970239};

    /**
     * This array has nine entries and no named positions.
     */
    public static final int[] STYLEABLE_91 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056,
            16843057, 2130969830, 2130970012};

    /**
     * This array has six consecutive values, 2130969619 to 2130969624, and no constants.
     */
    public static final int[] STYLEABLE_92 = {2130969619, 2130969620, 2130969621, 2130969622, 2130969623,
            2130969624};

    /**
     * This array has ten ascending entries and no named positions.
     */
    public static final int[] STYLEABLE_93 = {2130968712, 2130968715, 2130969122, 2130969664, 2130969666,
            2130969763, 2130969846, 2130969847, 2130969848, 2130970258};

    /**
     * This array has two entries and no constants.
     */
    public static final int[] STYLEABLE_94 = {2130969727, 2130969730};

    /**
     * This array has six ascending entries and no named positions.
     */
    public static final int[] STYLEABLE_95 = {2130968719, 2130969055, 2130969434, 2130969625, 2130969665,
            2130969945};

    /**
     * This array has two entries and no constants.
     */
    public static final int[] STYLEABLE_96 = {2130969076, 2130969435};

    /**
     * This array has three consecutive values and no named positions.
     */
    public static final int[] STYLEABLE_97 = {2130970073, 2130970074, 2130970075};

    /**
     * This array has five entries. Its first three are small values, including 16843173 at
     * position 2.
     */
    public static final int[] STYLEABLE_98 = {16843093, 16843097, 16843173, 2130969546, 2130969923};

    /**
     * This array has fourteen ascending entries and no index constants.
     */
    public static final int[] STYLEABLE_99 = {2130968750, 2130969147, 2130969363, 2130969364, 2130969369,
            2130969370, 2130969374, 2130969375, 2130969376, 2130969388, 2130969389, 2130969390, 2130969424,
            2130969607};

    /**
     * This array has five entries and no named positions.
     */
    public static final int[] STYLEABLE_100 = {2130969302, 2130969372, 2130969609, 2130969741, 2130969748};

    /**
     * This array has 35 entries and no index constants. It contains the pair 2130969923 and
     * 2130969931 at positions 28 and 29.
     */
    public static final int[] STYLEABLE_101 = {16842931, 16842964, 16842973, 16843039, 2130968798, 2130969105,
            2130969106, 2130969133, 2130969147, 2130969302, 2130969364, 2130969366, 2130969368, 2130969369,
            2130969370, 2130969371, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381,
            2130969382, 2130969383, 2130969387, 2130969390, 2130969391, 2130969607, 2130969923, 2130969931,
            2130970013, 2130970014, 2130970015, 2130970016, 2130970240};

    /**
     * This array has two entries and no constants.
     */
    public static final int[] STYLEABLE_102 = {2130968908, 2130970071};

    /**
     * This array has nineteen ascending entries and no named positions.
     */
    public static final int[] STYLEABLE_103 = {2130968725, 2130969119, 2130969120, 2130969121, 2130969519,
            2130969595, 2130969603, 2130969670, 2130969680, 2130969733, 2130969876, 2130969976, 2130969977,
            2130969978, 2130969979, 2130969980, 2130970241, 2130970242, 2130970243};

    /**
     * This array has three entries, with 16843126 at position 0. STYLEABLE_121 has that value at
     * position 1.
     */
    public static final int[] STYLEABLE_104 = {16843126, 16843465, 2130969738};

    /**
     * This single entry is read with subscript 0 and has no constant.
     */
    public static final int[] STYLEABLE_105 = {2130969997};

    /**
     * This array has five entries and no named positions.
     */
    public static final int[] STYLEABLE_106 = {16842972, 16843551, 2130969477, 2130969665, 2130970291};

    /**
     * This one-element array has its only position named below. It shares its value with
     * STYLEABLE_33 at position 1.
     */
    public static final int[] STYLEABLE_107 = {2130969578};
    public static final int STYLEABLE_107_0 = 0x00000000;

    /**
     * This array has two entries and no constants.
     */
    public static final int[] STYLEABLE_108 = {2130969615, 2130970282};

    /**
     * This array has two entries and no named positions.
     */
    public static final int[] STYLEABLE_109 = {2130969740, 2130969747};

    /**
     * This array has twelve entries and no index constants. It begins with 16842948.
     */
    public static final int[] STYLEABLE_110 = {16842948, 16842987, 16842993, 2130969224, 2130969225, 2130969226,
            2130969227, 2130969228, 2130969436, 2130969871, 2130969966, 2130969985};

    /**
     * This single entry is read with subscript 0.
     */
    public static final int[] STYLEABLE_111 = {2130969355};

    /**
     * This one-element array has its single position named by STYLEABLE_112_0, which reads
     * 2130968787.
     */
    public static final int[] STYLEABLE_112 = {2130968787};
    public static final int STYLEABLE_112_0 = 0x00000000;

    /**
     * This array has twelve entries and no named positions.
     */
    public static final int[] STYLEABLE_113 = {16842804, 16843087, 16843088, 2130969077, 2130969079, 2130969147,
            2130969288, 2130969310, 2130969675, 2130970010, 2130970011, 2130970166};

    /**
     * This array has 27 entries and no index constants.
     */
    public static final int[] STYLEABLE_114 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296,
            16843364, 2130968713, 2130968714, 2130968727, 2130968913, 2130969000, 2130969078, 2130969297,
            2130969302, 2130969310, 2130969331, 2130969433, 2130969849, 2130969850, 2130969887, 2130969888,
            2130969889, 2130970017, 2130970026, 2130970279, 2130970292};

    /**
     * All ten positions of this array are named. The values skip 2130969034, so positions and
     * value offsets stop matching after position 4: STYLEABLE_115_5 reads 2130969035, which is six
     * above the first value, not five.
     */
    public static final int[] STYLEABLE_115 = {2130969029, 2130969030, 2130969031, 2130969032, 2130969033,
            2130969035, 2130969036, 2130969037, 2130969038, 2130969039};
    public static final int STYLEABLE_115_0 = 0x00000000;
    public static final int STYLEABLE_115_1 = 0x00000001;
    public static final int STYLEABLE_115_2 = 0x00000002;
    public static final int STYLEABLE_115_3 = 0x00000003;
    public static final int STYLEABLE_115_4 = 0x00000004;
    public static final int STYLEABLE_115_5 = 0x00000005;
    public static final int STYLEABLE_115_6 = 0x00000006;
    public static final int STYLEABLE_115_7 = 0x00000007;
    public static final int STYLEABLE_115_8 = 0x00000008;
    public static final int STYLEABLE_115_9 = 0x00000009;

    /**
     * This array has eleven entries, and its constants name positions 0–6, 9 and 10. Positions 7
     * and 8 hold 2130969923 and 2130969931 and have no names.
     */
    public static final int[] STYLEABLE_116 = {2130969017, 2130969018, 2130969019, 2130969020, 2130969021,
            2130969022, 2130969023, 2130969923, 2130969931, 2130970010, 2130970011};
    public static final int STYLEABLE_116_0 = 0x00000000;
    public static final int STYLEABLE_116_1 = 0x00000001;
    public static final int STYLEABLE_116_2 = 0x00000002;
    public static final int STYLEABLE_116_3 = 0x00000003;
    public static final int STYLEABLE_116_4 = 0x00000004;
    public static final int STYLEABLE_116_5 = 0x00000005;
    public static final int STYLEABLE_116_6 = 0x00000006;
    /**
     * 0x09 is 9 and reads 2130970010, right after the unnamed positions 7 and 8.
     */
    public static final int STYLEABLE_116_9 = 0x00000009;
    public static final int STYLEABLE_116_10 = 0x0000000a;

    /**
     * This array has eight entries, and its constants cover positions 2 to 6 only. Positions 0, 1
     * and 7 have to be read with literal subscripts.
     */
    public static final int[] STYLEABLE_117 = {16843039, 16843040, 16843840, 2130968750, 2130968782, 2130969028,
            2130969923, 2130969931};
    /**
     * Position 2 reads 16843840, the third small value, which STYLEABLE_24 also holds at position
     * 2.
     */
    public static final int STYLEABLE_117_2 = 0x00000002;
    public static final int STYLEABLE_117_3 = 0x00000003;
    public static final int STYLEABLE_117_4 = 0x00000004;
    public static final int STYLEABLE_117_5 = 0x00000005;
    public static final int STYLEABLE_117_6 = 0x00000006;

    /**
     * This array has 25 entries and no named positions.
     */
    public static final int[] STYLEABLE_118 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969300,
            2130969301, 2130969421, 2130969422, 2130969616, 2130970144, 2130970145, 2130970149, 2130970150,
            2130970151, 2130970155, 2130970156, 2130970157, 2130970161, 2130970162, 2130970163, 2130970245,
            2130970246, 2130970247, 2130970252};

    /**
     * This array has three consecutive values and no constants.
     */
    public static final int[] STYLEABLE_119 = {2130969963, 2130969964, 2130969965};

    /**
     * All ten positions of this array are named. STYLEABLE_120_9 reads the last entry, 2130969931.
     */
    public static final int[] STYLEABLE_120 = {16843039, 2130968691, 2130968716, 2130968747, 2130968750,
            2130968751, 2130969147, 2130969596, 2130969923, 2130969931};
    public static final int STYLEABLE_120_0 = 0x00000000;
    public static final int STYLEABLE_120_1 = 0x00000001;
    public static final int STYLEABLE_120_2 = 0x00000002;
    public static final int STYLEABLE_120_3 = 0x00000003;
    public static final int STYLEABLE_120_4 = 0x00000004;
    public static final int STYLEABLE_120_5 = 0x00000005;
    public static final int STYLEABLE_120_6 = 0x00000006;
    public static final int STYLEABLE_120_7 = 0x00000007;
    public static final int STYLEABLE_120_8 = 0x00000008;
    public static final int STYLEABLE_120_9 = 0x00000009;

    /**
     * This array has five entries and no index constants.
     */
    public static final int[] STYLEABLE_121 = {16842930, 16843126, 16843131, 16843362, 2130969812};

    /**
     * The second value, 2130969008, is also the first entry of STYLEABLE_138.
     */
    public static final int[] STYLEABLE_122 = {16842960, 2130969008};

    /**
     * This array's contents are identical to STYLEABLE_8, but it is a distinct array object.
     */
    public static final int[] STYLEABLE_123 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    /**
     * This single entry, 16843161, also appears in STYLEABLE_9 at position 1 and in STYLEABLE_10
     * at position 0.
     */
    public static final int[] STYLEABLE_124 = {16843161};

    /**
     * This single entry is read with subscript 0.
     */
    public static final int[] STYLEABLE_125 = {2130969080};

    /**
     * This array has fourteen entries and no named positions. Position 2 holds 16843074, the first
     * value of STYLEABLE_16.
     */
    public static final int[] STYLEABLE_126 = {16843044, 16843045, 16843074, 2130969947, 2130969975, 2130970034,
            2130970035, 2130970039, 2130970152, 2130970153, 2130970154, 2130970244, 2130970254, 2130970255};

    /**
     * This one-element array has its only value named as position 0. The same value sits at
     * position 10 of STYLEABLE_79.
     */
    public static final int[] STYLEABLE_127 = {2130970280};
    public static final int STYLEABLE_127_0 = 0x00000000;

    /**
     * This array has three small values and no constants.
     */
    public static final int[] STYLEABLE_128 = {16842754, 16842994, 16843087};

    /**
     * All 27 positions of this array are named. The values skip 2130970064 and 2130970067, so from
     * position 22 onward the index is smaller than the value's offset from the first value:
     * STYLEABLE_129_22 reads 2130970065, which is 23 above 2130970042.
     */
    public static final int[] STYLEABLE_129 = {2130970042, 2130970043, 2130970044, 2130970045, 2130970046,
            2130970047, 2130970048, 2130970049, 2130970050, 2130970051, 2130970052, 2130970053, 2130970054,
            2130970055, 2130970056, 2130970057, 2130970058, 2130970059, 2130970060, 2130970061, 2130970062,
            2130970063, 2130970065, 2130970066, 2130970068, 2130970069, 2130970070};
    /**
     * Position 0 reads 2130970042, the smallest value in this array.
     */
    public static final int STYLEABLE_129_0 = 0x00000000;
    public static final int STYLEABLE_129_1 = 0x00000001;
    public static final int STYLEABLE_129_2 = 0x00000002;
    public static final int STYLEABLE_129_3 = 0x00000003;
    public static final int STYLEABLE_129_4 = 0x00000004;
    public static final int STYLEABLE_129_5 = 0x00000005;
    public static final int STYLEABLE_129_6 = 0x00000006;
    public static final int STYLEABLE_129_7 = 0x00000007;
    public static final int STYLEABLE_129_8 = 0x00000008;
    public static final int STYLEABLE_129_9 = 0x00000009;
    public static final int STYLEABLE_129_10 = 0x0000000a;
    public static final int STYLEABLE_129_11 = 0x0000000b;
    public static final int STYLEABLE_129_12 = 0x0000000c;
    public static final int STYLEABLE_129_13 = 0x0000000d;
    public static final int STYLEABLE_129_14 = 0x0000000e;
    public static final int STYLEABLE_129_15 = 0x0000000f;
    public static final int STYLEABLE_129_16 = 0x00000010;
    public static final int STYLEABLE_129_17 = 0x00000011;
    public static final int STYLEABLE_129_18 = 0x00000012;
    public static final int STYLEABLE_129_19 = 0x00000013;
    public static final int STYLEABLE_129_20 = 0x00000014;
    public static final int STYLEABLE_129_21 = 0x00000015;
    public static final int STYLEABLE_129_22 = 0x00000016;
    public static final int STYLEABLE_129_23 = 0x00000017;
    public static final int STYLEABLE_129_24 = 0x00000018;
    public static final int STYLEABLE_129_25 = 0x00000019;
    public static final int STYLEABLE_129_26 = 0x0000001a;

    /**
     * This array has sixteen entries, and its constants name positions 0–10, 12 and 14. Positions
     * 11, 13 and 15 have no names; position 15 holds the last value, 2130970132.
     */
    public static final int[] STYLEABLE_130 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
            16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969276, 2130969285, 2130970077,
            2130970132};
    public static final int STYLEABLE_130_0 = 0x00000000;
    public static final int STYLEABLE_130_1 = 0x00000001;
    public static final int STYLEABLE_130_2 = 0x00000002;
    public static final int STYLEABLE_130_3 = 0x00000003;
    public static final int STYLEABLE_130_4 = 0x00000004;
    public static final int STYLEABLE_130_5 = 0x00000005;
    public static final int STYLEABLE_130_6 = 0x00000006;
    public static final int STYLEABLE_130_7 = 0x00000007;
    public static final int STYLEABLE_130_8 = 0x00000008;
    public static final int STYLEABLE_130_9 = 0x00000009;
    public static final int STYLEABLE_130_10 = 0x0000000a;
    /**
     * 0x0c is 12 and reads 2130969276. STYLEABLE_18 holds the same value at position 16.
     */
    public static final int STYLEABLE_130_12 = 0x0000000c;
    /**
     * 0x0e is 14 and reads 2130970077.
     */
    public static final int STYLEABLE_130_14 = 0x0000000e;

    /**
     * This one-element array has its only position named by STYLEABLE_131_0.
     */
    public static final int[] STYLEABLE_131 = {2130970127};
    public static final int STYLEABLE_131_0 = 0x00000000;

    /**
     * This array has 72 ascending entries, and its constants name positions 0–59 and 62–71.
     * Positions 60 and 61 hold 2130969923 and 2130969931 and have no names.
     */
    public static final int[] STYLEABLE_132 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095,
            16843098, 2130968803, 2130968804, 2130968805, 2130968806, 2130968807, 2130968808, 2130968809,
            2130968810, 2130968811, 2130968812, 2130968813, 2130969040, 2130969041, 2130969042, 2130969043,
            2130969044, 2130969045, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160,
            2130969161, 2130969162, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175,
            2130969177, 2130969178, 2130969182, 2130969304, 2130969305, 2130969306, 2130969307, 2130969313,
            2130969314, 2130969315, 2130969316, 2130969758, 2130969759, 2130969760, 2130969761, 2130969762,
            2130969775, 2130969776, 2130969777, 2130969827, 2130969828, 2130969829, 2130969923, 2130969931,
            2130969988, 2130969989, 2130969990, 2130969991, 2130969992, 2130969993, 2130969994, 2130970023,
            2130970024, 2130970025};
    public static final int STYLEABLE_132_0 = 0x00000000;
    public static final int STYLEABLE_132_1 = 0x00000001;
    public static final int STYLEABLE_132_2 = 0x00000002;
    public static final int STYLEABLE_132_3 = 0x00000003;
    public static final int STYLEABLE_132_4 = 0x00000004;
    public static final int STYLEABLE_132_5 = 0x00000005;
    public static final int STYLEABLE_132_6 = 0x00000006;
    public static final int STYLEABLE_132_7 = 0x00000007;
    public static final int STYLEABLE_132_8 = 0x00000008;
    public static final int STYLEABLE_132_9 = 0x00000009;
    public static final int STYLEABLE_132_10 = 0x0000000a;
    public static final int STYLEABLE_132_11 = 0x0000000b;
    public static final int STYLEABLE_132_12 = 0x0000000c;
    public static final int STYLEABLE_132_13 = 0x0000000d;
    public static final int STYLEABLE_132_14 = 0x0000000e;
    public static final int STYLEABLE_132_15 = 0x0000000f;
    public static final int STYLEABLE_132_16 = 0x00000010;
    public static final int STYLEABLE_132_17 = 0x00000011;
    public static final int STYLEABLE_132_18 = 0x00000012;
    public static final int STYLEABLE_132_19 = 0x00000013;
    public static final int STYLEABLE_132_20 = 0x00000014;
    public static final int STYLEABLE_132_21 = 0x00000015;
    public static final int STYLEABLE_132_22 = 0x00000016;
    public static final int STYLEABLE_132_23 = 0x00000017;
    public static final int STYLEABLE_132_24 = 0x00000018;
    public static final int STYLEABLE_132_25 = 0x00000019;
    public static final int STYLEABLE_132_26 = 0x0000001a;
    public static final int STYLEABLE_132_27 = 0x0000001b;
    public static final int STYLEABLE_132_28 = 0x0000001c;
    public static final int STYLEABLE_132_29 = 0x0000001d;
    public static final int STYLEABLE_132_30 = 0x0000001e;
    public static final int STYLEABLE_132_31 = 0x0000001f;
    public static final int STYLEABLE_132_32 = 0x00000020;
    public static final int STYLEABLE_132_33 = 0x00000021;
    public static final int STYLEABLE_132_34 = 0x00000022;
    public static final int STYLEABLE_132_35 = 0x00000023;
    public static final int STYLEABLE_132_36 = 0x00000024;
    public static final int STYLEABLE_132_37 = 0x00000025;
    public static final int STYLEABLE_132_38 = 0x00000026;
    public static final int STYLEABLE_132_39 = 0x00000027;
    public static final int STYLEABLE_132_40 = 0x00000028;
    public static final int STYLEABLE_132_41 = 0x00000029;
    public static final int STYLEABLE_132_42 = 0x0000002a;
    public static final int STYLEABLE_132_43 = 0x0000002b;
    public static final int STYLEABLE_132_44 = 0x0000002c;
    public static final int STYLEABLE_132_45 = 0x0000002d;
    public static final int STYLEABLE_132_46 = 0x0000002e;
    public static final int STYLEABLE_132_47 = 0x0000002f;
    public static final int STYLEABLE_132_48 = 0x00000030;
    public static final int STYLEABLE_132_49 = 0x00000031;
    public static final int STYLEABLE_132_50 = 0x00000032;
    public static final int STYLEABLE_132_51 = 0x00000033;
    public static final int STYLEABLE_132_52 = 0x00000034;
    public static final int STYLEABLE_132_53 = 0x00000035;
    public static final int STYLEABLE_132_54 = 0x00000036;
    public static final int STYLEABLE_132_55 = 0x00000037;
    public static final int STYLEABLE_132_56 = 0x00000038;
    public static final int STYLEABLE_132_57 = 0x00000039;
    public static final int STYLEABLE_132_58 = 0x0000003a;
    public static final int STYLEABLE_132_59 = 0x0000003b;
    /**
     * 0x3e is 62 and reads 2130969988, the first of seven consecutive values up to 2130969994.
     */
    public static final int STYLEABLE_132_62 = 0x0000003e;
    public static final int STYLEABLE_132_63 = 0x0000003f;
    public static final int STYLEABLE_132_64 = 0x00000040;
    public static final int STYLEABLE_132_65 = 0x00000041;
    public static final int STYLEABLE_132_66 = 0x00000042;
    public static final int STYLEABLE_132_67 = 0x00000043;
    public static final int STYLEABLE_132_68 = 0x00000044;
    public static final int STYLEABLE_132_69 = 0x00000045;
    public static final int STYLEABLE_132_70 = 0x00000046;
    /**
     * 0x47 is 71, the last subscript of this 72-entry array, and it reads 2130970025.
     */
    public static final int STYLEABLE_132_71 = 0x00000047;

    /**
     * All three positions of this array are named. STYLEABLE_133_0 reads 16842804.
     */
    public static final int[] STYLEABLE_133 = {16842804, 2130969163, 2130969164};
    public static final int STYLEABLE_133_0 = 0x00000000;
    public static final int STYLEABLE_133_1 = 0x00000001;
    public static final int STYLEABLE_133_2 = 0x00000002;

    /**
     * This array has thirty entries and no index constants. It shares the run 2130969011 to
     * 2130969016 with STYLEABLE_1.
     */
    public static final int[] STYLEABLE_134 = {16842927, 16843072, 2130968822, 2130968921, 2130968922,
            2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969538, 2130969540,
            2130969597, 2130969607, 2130969673, 2130969674, 2130969812, 2130970018, 2130970020, 2130970021,
            2130970167, 2130970172, 2130970173, 2130970174, 2130970175, 2130970176, 2130970177, 2130970181,
            2130970182};

    /**
     * This array has eight entries and no named positions. 16843071 sits at position 4.
     */
    public static final int[] STYLEABLE_135 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072,
            16843087, 2130968750};

    /**
     * This array has twelve entries and no constants. Its first eleven values also appear within
     * STYLEABLE_61.
     */
    public static final int[] STYLEABLE_136 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
            16843558, 16843559, 16843560, 16843770, 16843840, 2130970256};

    /**
     * This array has eleven entries and no named positions.
     */
    public static final int[] STYLEABLE_137 = {16842960, 2130968733, 2130969004, 2130969005, 2130969138,
            2130969435, 2130969662, 2130969763, 2130969986, 2130970257, 2130970259};

    /**
     * This array has five entries, with 2130969008 at position 0.
     */
    public static final int[] STYLEABLE_138 = {2130969008, 2130969865, 2130969866, 2130969867, 2130969868};

    /**
     * This array has five entries and no constants.
     */
    public static final int[] STYLEABLE_139 = {16842752, 16842970, 2130969742, 2130969746, 2130970142};

    /**
     * These three values are positions 0, 6 and 7 of STYLEABLE_74. So STYLEABLE_74_6 reads the
     * value found at subscript 1 here.
     */
    public static final int[] STYLEABLE_140 = {16842964, 2130968750, 2130968751};

    /**
     * This single entry, 16842948, is also the first value of STYLEABLE_38, STYLEABLE_39,
     * STYLEABLE_41, STYLEABLE_66 and STYLEABLE_110.
     */
    public static final int[] STYLEABLE_141 = {16842948};

    /**
     * This array has three small ascending values and no named positions.
     */
    public static final int[] STYLEABLE_142 = {16842960, 16842994, 16842995};

}

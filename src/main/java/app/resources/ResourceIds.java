/*
 * Holds fixed integer tables as public static fields: scalar index fields whose values range from
 * 0 to 66, and int arrays of large numeric values. No method is declared, so the class does no
 * work itself; callers read a field and can use an index value as a position into an array. Every
 * field is static and non-final, and the arrays are built by their initializers when the class is
 * first initialized. Any code can later reassign a field or overwrite an array slot, and every
 * later reader then sees the new value.
 */
package app.resources;

/**
 * Being final, the class cannot be subclassed. No constructor is declared, so the default public
 * one exists, but an instance carries no state of its own because every field is static.
 */
public final class ResourceIds {

    /**
     * None of these int fields is final, so none is a compile-time constant. Each read loads the
     * current value at run time, and no index field can be used as a switch case label.
     */
    public static int indexA0 = 13;

    /**
     * The fields with a 2 suffix climb by one from indexA2 = 5 to indexL2 = 16. The run then
     * breaks, so a value cannot be worked out from the letter alone.
     */
    public static int indexA2 = 5;

    /**
     * indexA3 and indexA6 both hold 1, as do indexE3, indexF, indexJ3, indexR and many others. A
     * bare value such as 1 therefore never tells which field it came from; code must read the
     * named field.
     */
    public static int indexA3 = 1;

    public static int indexA5 = 15;

    public static int indexA6 = 1;

    public static int indexB0 = 14;

    public static int indexB2 = 6;

    public static int indexB3 = 2;

    public static int indexB5 = 16;

    public static int indexB6 = 2;

    public static int indexC0 = 15;

    public static int indexC2 = 7;

    public static int indexC5 = 17;

    public static int indexD0 = 16;

    public static int indexD2 = 8;

    /**
     * indexD3 and indexD4 are both 0, the first valid position of any non-empty array. Zero is
     * also the only position allowed in the single-value arrays such as attrIdsB and attrIdsL0.
     */
    public static int indexD3 = 0;

    public static int indexD4 = 0;

    public static int indexD5 = 18;

    public static int indexE0 = 17;

    public static int indexE2 = 9;

    public static int indexE3 = 1;

    public static int indexE4 = 1;

    public static int indexE5 = 19;

    /**
     * The bare-letter fields climb by one from indexF = 1 to indexM = 8. There are no bare fields
     * for A to E or for N to P, and the sequence starts again at indexQ.
     */
    public static int indexF = 1;

    public static int indexF0 = 18;

    public static int indexF2 = 10;

    public static int indexF3 = 2;

    public static int indexF4 = 2;

    public static int indexF5 = 20;

    public static int indexG = 2;

    public static int indexG0 = 19;

    public static int indexG2 = 11;

    public static int indexG4 = 3;

    public static int indexG5 = 21;

    public static int indexH = 3;

    public static int indexH0 = 20;

    public static int indexH2 = 12;

    public static int indexH4 = 4;

    public static int indexH5 = 22;

    public static int indexI = 4;

    public static int indexI0 = 21;

    public static int indexI2 = 13;

    public static int indexI3 = 0;

    public static int indexI4 = 5;

    public static int indexI5 = 23;

    public static int indexJ = 5;

    public static int indexJ0 = 22;

    public static int indexJ2 = 14;

    public static int indexJ3 = 1;

    public static int indexJ4 = 6;

    public static int indexJ5 = 24;

    public static int indexK = 6;

    public static int indexK0 = 23;

    /**
     * The 1-suffix fields restart often: indexK1 = 0, indexL1 = 1, then indexO1 and indexQ1 both
     * 0, and indexV1 = 0 climbing to indexX1 = 2. Neighbouring letters can therefore share or
     * reset values.
     */
    public static int indexK1 = 0;

    public static int indexK2 = 15;

    public static int indexK3 = 2;

    public static int indexK4 = 7;

    public static int indexK5 = 25;

    public static int indexL = 7;

    public static int indexL0 = 24;

    public static int indexL1 = 1;

    public static int indexL2 = 16;

    public static int indexL3 = 3;

    public static int indexL5 = 26;

    public static int indexM = 8;

    public static int indexM0 = 25;

    /**
     * indexM2 is 19 and indexN2 is 20, right after indexL2 = 16. The values 17 and 18 have no
     * 2-suffix field between them, so inserting a field here means checking the existing values
     * rather than adding one.
     */
    public static int indexM2 = 19;

    public static int indexM3 = 4;

    public static int indexM5 = 27;

    public static int indexN0 = 26;

    public static int indexN2 = 20;

    public static int indexN5 = 28;

    public static int indexO0 = 27;

    public static int indexO1 = 0;

    public static int indexO5 = 29;

    public static int indexP0 = 28;

    /**
     * The 2-suffix sequence starts again at indexP2 = 0 and runs 0, 1, 2 through indexR2. It then
     * restarts at indexT2 = 1, so indexQ2 and indexT2 hold the same 1.
     */
    public static int indexP2 = 0;

    public static int indexP5 = 30;

    /**
     * The bare-letter sequence starts again at indexQ = 0 and climbs by one to indexZ = 9. So
     * indexQ through indexV share the values 0 to 5 with indexF-era fields only by coincidence of
     * counting.
     */
    public static int indexQ = 0;

    public static int indexQ0 = 29;

    public static int indexQ1 = 0;

    public static int indexQ2 = 1;

    public static int indexQ5 = 31;

    public static int indexR = 1;

    public static int indexR0 = 30;

    public static int indexR1 = 1;

    public static int indexR2 = 2;

    public static int indexR5 = 32;

    public static int indexS = 2;

    public static int indexS0 = 31;

    public static int indexS5 = 33;

    public static int indexT = 3;

    public static int indexT0 = 32;

    public static int indexT2 = 1;

    public static int indexT5 = 34;

    public static int indexU = 4;

    public static int indexU0 = 33;

    public static int indexU2 = 2;

    public static int indexU5 = 35;

    public static int indexV = 5;

    public static int indexV0 = 34;

    public static int indexV1 = 0;

    public static int indexV2 = 3;

    public static int indexV4 = 0;

    public static int indexV5 = 36;

    public static int indexW = 6;

    public static int indexW0 = 35;

    public static int indexW1 = 1;

    public static int indexW2 = 4;

    public static int indexW4 = 1;

    public static int indexW5 = 37;

    public static int indexX = 7;

    public static int indexX0 = 36;

    public static int indexX1 = 2;

    /**
     * indexX2 is 6 while indexW2 is 4, so 5 is skipped. indexY2 = 7 and indexZ2 = 8 then continue
     * upward from 6.
     */
    public static int indexX2 = 6;

    public static int indexX4 = 2;

    public static int indexX5 = 38;

    public static int indexY = 8;

    public static int indexY0 = 37;

    public static int indexY2 = 7;

    public static int indexY4 = 3;

    public static int indexY5 = 39;

    public static int indexZ = 9;

    /**
     * The 0-suffix run climbs by one from indexA0 = 13 to indexY0 = 37, but indexZ0 is 39,
     * skipping 38. Arithmetic on the letter gives the wrong answer here.
     */
    public static int indexZ0 = 39;

    public static int indexZ2 = 8;

    public static int indexZ4 = 4;

    public static int indexZ5 = 40;

    /**
     * The lower-case 0-suffix fields run from indexSmallA0 = 10 to indexSmallK0 = 20. They then
     * restart at indexSmallO0 = 0, so the same number appears in both halves, for example 10 in
     * indexSmallA0 and indexSmallX0.
     */
    public static int indexSmallA0 = 10;

    /**
     * indexSmallA1 = 40 and indexSmallB1 = 41 stand apart from the other lower-case 1-suffix
     * fields, which stay between 0 and 6. Those restart at indexSmallD1, indexSmallL1,
     * indexSmallP1 and indexSmallS1.
     */
    public static int indexSmallA1 = 40;

    public static int indexSmallA3 = 9;

    public static int indexSmallA5 = 5;

    /**
     * The lower-case 6-suffix fields climb by one from indexSmallA6 = 41 to indexSmallP6 = 56.
     * They skip to 59 at indexSmallQ6 and reach 66 at indexSmallX6, then drop to 0 at
     * indexSmallZ6.
     */
    public static int indexSmallA6 = 41;

    public static int indexSmallB0 = 11;

    public static int indexSmallB1 = 41;

    public static int indexSmallB5 = 6;

    public static int indexSmallB6 = 42;

    public static int indexSmallC0 = 12;

    public static int indexSmallC3 = 0;

    public static int indexSmallC5 = 7;

    public static int indexSmallC6 = 43;

    public static int indexSmallD0 = 13;

    public static int indexSmallD1 = 0;

    public static int indexSmallD3 = 1;

    public static int indexSmallD5 = 8;

    public static int indexSmallD6 = 44;

    public static int indexSmallE0 = 14;

    public static int indexSmallE1 = 1;

    public static int indexSmallE3 = 2;

    public static int indexSmallE5 = 9;

    public static int indexSmallE6 = 45;

    public static int indexSmallF0 = 15;

    public static int indexSmallF1 = 2;

    public static int indexSmallF3 = 3;

    public static int indexSmallF5 = 10;

    public static int indexSmallF6 = 46;

    public static int indexSmallG0 = 16;

    public static int indexSmallG1 = 3;

    public static int indexSmallG3 = 4;

    public static int indexSmallG4 = 0;

    /**
     * indexSmallG5 is 12 and indexSmallH5 is 14, so 11 and 13 are skipped after indexSmallF5 = 10.
     * The sequence restarts at indexSmallJ5 = 0, and indexSmallZ5 ends on 14 again, the same value
     * as indexSmallH5.
     */
    public static int indexSmallG5 = 12;

    public static int indexSmallG6 = 47;

    public static int indexSmallH0 = 17;

    public static int indexSmallH1 = 4;

    public static int indexSmallH3 = 5;

    public static int indexSmallH5 = 14;

    public static int indexSmallH6 = 48;

    public static int indexSmallI0 = 18;

    public static int indexSmallI1 = 5;

    public static int indexSmallI3 = 6;

    public static int indexSmallI6 = 49;

    public static int indexSmallJ0 = 19;

    public static int indexSmallJ1 = 6;

    public static int indexSmallJ3 = 7;

    public static int indexSmallJ5 = 0;

    public static int indexSmallJ6 = 50;

    public static int indexSmallK0 = 20;

    public static int indexSmallK3 = 8;

    public static int indexSmallK6 = 51;

    public static int indexSmallL = 0;

    public static int indexSmallL1 = 0;

    public static int indexSmallL3 = 9;

    public static int indexSmallL5 = 0;

    public static int indexSmallL6 = 52;

    public static int indexSmallM = 1;

    public static int indexSmallM1 = 1;

    public static int indexSmallM4 = 0;

    public static int indexSmallM5 = 1;

    public static int indexSmallM6 = 53;

    public static int indexSmallN = 2;

    public static int indexSmallN1 = 2;

    public static int indexSmallN5 = 2;

    public static int indexSmallN6 = 54;

    public static int indexSmallO = 3;

    public static int indexSmallO0 = 0;

    public static int indexSmallO3 = 0;

    public static int indexSmallO5 = 3;

    public static int indexSmallO6 = 55;

    public static int indexSmallP = 4;

    public static int indexSmallP0 = 1;

    public static int indexSmallP1 = 0;

    public static int indexSmallP3 = 1;

    public static int indexSmallP4 = 0;

    public static int indexSmallP5 = 4;

    public static int indexSmallP6 = 56;

    public static int indexSmallQ = 5;

    /**
     * indexSmallQ0 is 3 right after indexSmallP0 = 1, so 2 is skipped. From indexSmallR0 = 4 the
     * values climb by one to indexSmallZ0 = 12.
     */
    public static int indexSmallQ0 = 3;

    public static int indexSmallQ1 = 1;

    public static int indexSmallQ3 = 2;

    public static int indexSmallQ4 = 1;

    public static int indexSmallQ5 = 5;

    /**
     * Here the 6-suffix run jumps from 56 at indexSmallP6 to 59. From 59 it climbs by one again,
     * through 60 at indexSmallR6 up to 66.
     */
    public static int indexSmallQ6 = 59;

    public static int indexSmallR = 6;

    public static int indexSmallR0 = 4;

    public static int indexSmallR2 = 0;

    public static int indexSmallR4 = 2;

    public static int indexSmallR5 = 6;

    public static int indexSmallR6 = 60;

    public static int indexSmallS = 7;

    public static int indexSmallS0 = 5;

    public static int indexSmallS1 = 0;

    public static int indexSmallS2 = 1;

    public static int indexSmallS4 = 3;

    public static int indexSmallS5 = 7;

    public static int indexSmallS6 = 61;

    public static int indexSmallT0 = 6;

    public static int indexSmallT1 = 1;

    public static int indexSmallT2 = 2;

    public static int indexSmallT3 = 0;

    public static int indexSmallT4 = 4;

    public static int indexSmallT5 = 8;

    public static int indexSmallT6 = 62;

    public static int indexSmallU0 = 7;

    public static int indexSmallU1 = 2;

    public static int indexSmallU3 = 1;

    public static int indexSmallU4 = 5;

    public static int indexSmallU5 = 9;

    public static int indexSmallU6 = 63;

    public static int indexSmallV = 0;

    public static int indexSmallV0 = 8;

    public static int indexSmallV2 = 0;

    public static int indexSmallV4 = 6;

    public static int indexSmallV5 = 10;

    public static int indexSmallV6 = 64;

    public static int indexSmallW = 1;

    public static int indexSmallW0 = 9;

    public static int indexSmallW2 = 1;

    public static int indexSmallW3 = 0;

    public static int indexSmallW4 = 7;

    public static int indexSmallW5 = 11;

    public static int indexSmallW6 = 65;

    public static int indexSmallX = 2;

    public static int indexSmallX0 = 10;

    public static int indexSmallX2 = 2;

    public static int indexSmallX3 = 1;

    public static int indexSmallX4 = 8;

    public static int indexSmallX5 = 12;

    /**
     * At 66, indexSmallX6 is the largest index value in the class. Used as an array position, it
     * fits only an array of at least 67 values; attrIdsK5 holds exactly 67, so 66 is its last
     * slot. Indexing a shorter array such as attrIdsA, with 29 values, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int indexSmallX6 = 66;

    public static int indexSmallY0 = 11;

    public static int indexSmallY2 = 3;

    public static int indexSmallY4 = 9;

    public static int indexSmallY5 = 13;

    public static int indexSmallZ0 = 12;

    public static int indexSmallZ2 = 4;

    public static int indexSmallZ3 = 0;

    public static int indexSmallZ5 = 14;

    /**
     * indexSmallZ6 is 0 although indexSmallX6 just before it is 66. The values are not monotonic
     * in field order, so no range check can rely on that order.
     */
    public static int indexSmallZ6 = 0;

    /**
     * attrIdsA holds 29 values, positions 0 to 28, each larger than the one before it. Any
     * position of 29 or more, or a negative one, throws ArrayIndexOutOfBoundsException at the
     * point of access.
     */
    public static int[] attrIdsA = { 2130968660, 2130968668, 2130968669, 2130968920, 2130968921, 2130968922, 2130968923,
            2130968924, 2130968925, 2130968964, 2130968990, 2130968991, 2130969025, 2130969142, 2130969149, 2130969157,
            2130969158, 2130969162, 2130969188, 2130969212, 2130969336, 2130969474, 2130969536, 2130969563, 2130969564,
            2130969711, 2130969715, 2130969854, 2130969867 };

    /**
     * attrIdsB holds one value, so only position 0 is valid. The same value opens attrIdsUpperE1,
     * attrIdsL2 and attrIdsUpperZ3 as well, each in its own separate array.
     */
    public static int[] attrIdsB = { 16842931 };

    public static int[] attrIdsC = { 16843071 };

    /**
     * attrIdsD is an empty array, not null. Its length is 0, so loops over it run zero times,
     * while any indexed read such as attrIdsD[0] throws ArrayIndexOutOfBoundsException.
     */
    public static int[] attrIdsD = new int[0];

    /**
     * Five of the six values in attrIdsE also occur in attrIdsA, but at other positions:
     * 2130969142 is at 3 here and at 13 there. Each initializer creates its own array object, so
     * writing into one never changes the other.
     */
    public static int[] attrIdsE = { 2130968660, 2130968668, 2130968857, 2130969142, 2130969715, 2130969867 };

    public static int[] attrIdsF = { 2130969051, 2130969194 };

    public static int[] attrIdsG = { 16842994, 2130968729, 2130968730, 2130969325, 2130969326, 2130969470, 2130969651,
            2130969667 };

    /**
     * attrIdsH has the same six values in the same order as attrIdsUpperN4, yet they are two
     * distinct array objects. So attrIdsH == attrIdsUpperN4 is false while java.util.Arrays.equals
     * on them is true, and writing into one leaves the other as it is.
     */
    public static int[] attrIdsH = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };

    public static int[] attrIdsI = { 16842960, 16843161 };

    public static int[] attrIdsJ = { 16843161, 16843849, 16843850, 16843851 };

    /**
     * In attrIdsK, as in the other arrays that mix sizes, the smaller values come first and the
     * larger ones after them. Here that puts 16842964, 16843919 and 16844096 at positions 0 to 2.
     */
    public static int[] attrIdsK = { 16842964, 16843919, 16844096, 2130969025, 2130969052, 2130969315, 2130969316, 2130969701 };

    public static int[] attrIdsT = { 2130969695, 2130969696, 2130969698, 2130969699 };

    public static int[] attrIdsU = { 2130969311, 2130969312, 2130969313 };

    public static int[] attrIdsY = { 16843033, 2130969686, 2130969852, 2130969853 };

    public static int[] attrIdsZ = { 16843074, 2130969846, 2130969847, 2130969848 };

    public static int[] attrIdsUpperA = { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };

    public static int[] attrIdsUpperB = { 16842804, 2130968648, 2130968649, 2130968650, 2130968651, 2130968652, 2130969004,
            2130969005, 2130969006, 2130969007, 2130969009, 2130969010, 2130969011, 2130969012, 2130969029, 2130969087,
            2130969118, 2130969127, 2130969240, 2130969318, 2130969767, 2130969822 };

    /**
     * attrIdsUpperC holds 127 values, so positions 0 to 126 are valid. Every index field in the
     * class, the largest being 66, is therefore in range for it.
     */
    public static int[] attrIdsUpperC = { 16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
            2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593,
            2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602,
            2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968614,
            2130968624, 2130968625, 2130968626, 2130968627, 2130968647, 2130968701, 2130968722, 2130968723, 2130968724,
            2130968725, 2130968726, 2130968732, 2130968733, 2130968805, 2130968815, 2130968870, 2130968871, 2130968872,
            2130968874, 2130968875, 2130968876, 2130968877, 2130968894, 2130968896, 2130968907, 2130968935, 2130968981,
            2130968986, 2130968987, 2130968993, 2130968998, 2130969016, 2130969017, 2130969021, 2130969022, 2130969024,
            2130969157, 2130969176, 2130969321, 2130969322, 2130969323, 2130969324, 2130969327, 2130969328, 2130969329,
            2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969505, 2130969506, 2130969507,
            2130969535, 2130969537, 2130969571, 2130969573, 2130969574, 2130969575, 2130969626, 2130969629, 2130969631,
            2130969632, 2130969678, 2130969679, 2130969731, 2130969790, 2130969792, 2130969793, 2130969794, 2130969796,
            2130969797, 2130969798, 2130969799, 2130969810, 2130969811, 2130969869, 2130969870, 2130969872, 2130969873,
            2130969912, 2130969928, 2130969929, 2130969930, 2130969931, 2130969932, 2130969933, 2130969934, 2130969935,
            2130969936, 2130969937 };

    public static int[] attrIdsUpperD = { 2130968661, 2130968672, 2130968673, 2130968675, 2130968676, 2130968677, 2130969159,
            2130969160, 2130969402, 2130969482, 2130969909, 2130969910 };

    public static int[] attrIdsUpperE = { 16843065, 2130969147, 2130969189, 2130969431, 2130969643, 2130969645, 2130969882,
            2130969885, 2130969887 };

    public static int[] attrIdsUpperN = { 2130968670, 2130969025, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075,
            2130969150, 2130969473, 2130969498, 2130969500, 2130969501 };

    public static int[] attrIdsUpperO = { 16843072, 2130969206 };

    public static int[] attrIdsUpperP = { 16843039, 16843040, 16843840, 2130968670, 2130968686, 2130968687, 2130968688, 2130968689,
            2130968690, 2130968692, 2130968693, 2130968694, 2130969136, 2130969359, 2130969360, 2130969361, 2130969498,
            2130969500, 2130969501, 2130969504, 2130969636, 2130969639 };

    /**
     * attrIdsL0 holds a single value, so it accepts position 0 only. An index field holding 1 or
     * more used against it throws.
     */
    public static int[] attrIdsL0 = { 2130968631 };

    public static int[] attrIdsM0 = { 16843071, 16843072, 2130968736, 2130968737, 2130968738, 2130968740, 2130968741,
            2130968742, 2130968926, 2130968927, 2130968929, 2130968930, 2130968932 };

    public static int[] attrIdsN0 = { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968808,
            2130968809, 2130968813, 2130968814, 2130968816, 2130968817, 2130968818, 2130968820, 2130968821, 2130968822,
            2130968823, 2130968824, 2130968825, 2130968826, 2130968831, 2130968832, 2130968833, 2130968835, 2130968850,
            2130968851, 2130968852, 2130968853, 2130968854, 2130968855, 2130968856, 2130969041, 2130969148, 2130969163,
            2130969168, 2130969594, 2130969636, 2130969639, 2130969647, 2130969812, 2130969827 };

    public static int[] attrIdsC1 = { 2130968807, 2130968827, 2130968828, 2130968829, 2130969633, 2130969668, 2130969670 };

    public static int[] attrIdsK1 = { 2130969190, 2130969192, 2130969193 };

    public static int[] attrIdsO1 = { 2130968846, 2130968849 };

    public static int[] attrIdsR1 = { 2130968847, 2130969390, 2130969634 };

    public static int[] attrIdsV1 = { 2130968861, 2130968862, 2130968863, 2130968933, 2130969054, 2130969055, 2130969056,
            2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969070, 2130969129, 2130969405, 2130969616,
            2130969618, 2130969702, 2130969854, 2130969856, 2130969857, 2130969864, 2130969868 };

    public static int[] attrIdsW1 = { 2130969249, 2130969250 };

    public static int[] attrIdsX1 = { 16843173, 16843551, 16844359, 2130968632, 2130969236 };

    public static int[] attrIdsY1 = { 16843015, 2130968727, 2130968734, 2130968735 };

    /**
     * attrIdsZ1 and attrIdsUpperC1 share long runs of values but are not the same list. attrIdsZ1
     * contains 2130969269 and 2130969292, which attrIdsUpperC1 lacks, so a shared value can sit at
     * different positions in the two arrays.
     */
    public static int[] attrIdsZ1 = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968635, 2130968636,
            2130968681, 2130968682, 2130968683, 2130968800, 2130968915, 2130968916, 2130969003, 2130969098, 2130969099,
            2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108,
            2130969109, 2130969110, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969138, 2130969251,
            2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260,
            2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269,
            2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278,
            2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287,
            2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296,
            2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306,
            2130969309, 2130969314, 2130969464, 2130969465, 2130969513, 2130969522, 2130969533, 2130969565, 2130969566,
            2130969567, 2130969890, 2130969892, 2130969894, 2130969917 };

    public static int[] attrIdsUpperA1 = { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
            16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
            16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968681, 2130968682, 2130968683, 2130968800,
            2130968839, 2130968840, 2130968841, 2130968842, 2130968843, 2130968912, 2130968915, 2130968916, 2130969098,
            2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107,
            2130969108, 2130969109, 2130969110, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969138,
            2130969243, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258,
            2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267,
            2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276,
            2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285,
            2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294,
            2130969295, 2130969296, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304,
            2130969305, 2130969306, 2130969309, 2130969310, 2130969314 };

    public static int[] attrIdsUpperB1 = { 2130968918, 2130969528 };

    /**
     * attrIdsUpperC1 adds 16843189 and 16843190 near its start, which attrIdsZ1 does not have.
     * From there on, every shared value sits at a later position than in attrIdsZ1, so a position
     * that is valid for one array picks a different value in the other.
     */
    public static int[] attrIdsUpperC1 = { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968635, 2130968636, 2130968681, 2130968682, 2130968683, 2130968800, 2130968911, 2130968915, 2130968916,
            2130968980, 2130969003, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104,
            2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969112, 2130969113, 2130969114,
            2130969115, 2130969116, 2130969138, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256,
            2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265,
            2130969266, 2130969267, 2130969268, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275,
            2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284,
            2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969293, 2130969294,
            2130969295, 2130969296, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304,
            2130969305, 2130969306, 2130969309, 2130969314, 2130969464, 2130969465, 2130969513, 2130969522, 2130969533,
            2130969567, 2130969892, 2130969894 };

    public static int[] attrIdsUpperD1 = { 2130969235, 2130969700 };

    public static int[] attrIdsUpperE1 = { 16842931, 2130969246, 2130969247, 2130969248, 2130969297, 2130969307, 2130969308 };

    public static int[] attrIdsUpperF1 = { 2130968645, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963,
            2130968965, 2130968966, 2130968967, 2130969428 };

    public static int[] attrIdsUpperG1 = { 2130968642, 2130968643, 2130968678, 2130968869, 2130969008, 2130969135, 2130969677,
            2130969834 };

    /**
     * attrIdsUpperH1 holds only 2130969025, a value that also appears in attrIdsA, attrIdsK,
     * attrIdsUpperN, attrIdsUpperI1, attrIdsUpperM1, attrIdsU2, attrIdsUpperX3, attrIdsUpperZ3 and
     * attrIdsUpperC4. Replacing this field's array does not affect any of those.
     */
    public static int[] attrIdsUpperH1 = { 2130969025 };

    public static int[] attrIdsUpperI1 = { 2130968860, 2130969025, 2130969062, 2130969148, 2130969647, 2130969661 };

    public static int[] attrIdsUpperJ1 = { 2130968684, 2130968685 };

    public static int[] attrIdsUpperM1 = { 16842766, 2130968670, 2130968671, 2130968700, 2130969025, 2130969041, 2130969076,
            2130969077, 2130969148, 2130969161, 2130969404, 2130969553, 2130969594, 2130969636, 2130969639, 2130969647,
            2130969903 };

    /**
     * attrIdsUpperN1 holds just the first value of attrIdsUpperJ1, 2130968684. Position 0 gives
     * the same number in both arrays, but only attrIdsUpperJ1 also has a position 1.
     */
    public static int[] attrIdsUpperN1 = { 2130968684 };

    public static int[] attrIdsUpperP1 = { 2130969223, 2130969319 };

    public static int[] attrIdsUpperS1 = { 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125 };

    public static int[] attrIdsUpperT1 = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969117, 2130969126, 2130969127,
            2130969128, 2130969899 };

    public static int[] attrIdsUpperU1 = { 16843017, 16843264, 2130969130 };

    /**
     * attrIdsUpperZ1 below is this array with its middle value removed. 16842961 sits at position
     * 2 here but at position 1 there, so the same index gives different values from the two
     * arrays.
     */
    public static int[] attrIdsUpperY1 = { 16842755, 16842960, 16842961 };

    public static int[] attrIdsUpperZ1 = { 16842755, 16842961 };

    public static int[] attrIdsA2 = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051 };

    public static int[] attrIdsB2 = { 16843173, 16844052 };

    public static int[] attrIdsC2 = { 2130968634, 2130968695, 2130968720, 2130968934, 2130968955, 2130969177, 2130969178,
            2130969179, 2130969180, 2130969494, 2130969596, 2130969602, 2130969612, 2130969920 };

    public static int[] attrIdsD2 = { 2130969359, 2130969360, 2130969361, 2130969498, 2130969500, 2130969501, 2130969504 };

    public static int[] attrIdsE2 = { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968957, 2130969132, 2130969464, 2130969466, 2130969890, 2130969892,
            2130969894 };

    /**
     * attrIdsF2 and attrIdsH2 both hold 21 values and agree up to position 15. At position 16 this
     * array has 2130969922 where attrIdsH2 has 2130969921, and the tails stay one value apart to
     * the end: this one ends on 2130969926, attrIdsH2 on 2130969925.
     */
    public static int[] attrIdsF2 = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968957, 2130969132, 2130969464, 2130969466, 2130969892, 2130969894, 2130969922, 2130969923,
            2130969924, 2130969925, 2130969926 };

    public static int[] attrIdsG2 = { 2130968957, 2130969003, 2130969132, 2130969233, 2130969466, 2130969513, 2130969516,
            2130969517, 2130969518, 2130969519, 2130969671, 2130969892 };

    public static int[] attrIdsH2 = { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968957, 2130969132, 2130969464, 2130969466, 2130969892, 2130969894, 2130969921, 2130969922,
            2130969923, 2130969924, 2130969925 };

    public static int[] attrIdsI2 = { 2130969132, 2130969466, 2130969467, 2130969468, 2130969484, 2130969486, 2130969487,
            2130969896, 2130969897, 2130969898, 2130969914, 2130969915, 2130969916 };

    public static int[] attrIdsJ2 = { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968681, 2130968682, 2130968683, 2130968800, 2130968915, 2130968916, 2130969138, 2130969251, 2130969252,
            2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969261,
            2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270,
            2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279,
            2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969286, 2130969287, 2130969288, 2130969289,
            2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969298, 2130969299,
            2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969309, 2130969314,
            2130969403, 2130969407, 2130969430, 2130969434 };

    public static int[] attrIdsK2 = { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968991, 2130968996, 2130969408,
            2130969646 };

    public static int[] attrIdsL2 = { 16842931, 16842996, 16842997, 16843137 };

    public static int[] attrIdsM2 = { 2130969187, 2130969191 };

    public static int[] attrIdsN2 = { 16843436, 16843437 };

    public static int[] attrIdsO2 = { 2130968663, 2130968664, 2130968665, 2130968666 };

    public static int[] attrIdsP2 = { 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367 };

    public static int[] attrIdsQ2 = { 16843296, 2130969665, 2130969666 };

    public static int[] attrIdsU2 = { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968670, 2130968671,
            2130968943, 2130969025, 2130969162, 2130969164, 2130969165, 2130969166, 2130969169, 2130969170, 2130969594,
            2130969636, 2130969639, 2130969703, 2130969704 };

    /**
     * attrIdsUpperO2 has three of the seven values of attrIdsC1. It has 2130968806 where attrIdsC1
     * starts with 2130968807, so the two arrays differ from position 0 onward.
     */
    public static int[] attrIdsUpperO2 = { 2130968806, 2130969633, 2130969670 };

    public static int[] attrIdsUpperS2 = { 16843277, 2130968968, 2130968969, 2130968970, 2130968971, 2130969480, 2130969572,
            2130969938, 2130969939, 2130969940 };

    public static int[] attrIdsB3 = { 16843191, 16843192, 16843193, 16843194, 2130969204, 2130969216, 2130969217, 2130969224,
            2130969225, 2130969229 };

    public static int[] attrIdsM3 = { 16843237, 2130968739, 2130968808, 2130968810, 2130968811, 2130968812, 2130968813,
            2130969594, 2130969636, 2130969639, 2130969697, 2130969703, 2130969704 };

    public static int[] attrIdsN3 = { 2130968734, 2130968799, 2130969904 };

    public static int[] attrIdsR3 = { 2130968992, 2130968994, 2130968995, 2130968997, 2130969241 };

    public static int[] attrIdsS3 = { 2130968734, 2130969904 };

    public static int[] attrIdsV3 = { 2130969636, 2130969639 };

    /**
     * attrIdsY3 and attrIdsUpperC3 below differ only at position 0. Positions 1 and 2 hold
     * 16844159 and 2130969318 in both.
     */
    public static int[] attrIdsY3 = { 16843958, 16844159, 2130969318 };

    public static int[] attrIdsUpperC3 = { 16842804, 16844159, 2130969318 };

    public static int[] attrIdsUpperG3 = { 2130968848, 2130969234 };

    public static int[] attrIdsUpperH3 = { 2130969337, 2130969339, 2130969473, 2130969712, 2130969855 };

    public static int[] attrIdsUpperN3 = { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };

    public static int[] attrIdsUpperO3 = { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968633, 2130968919,
            2130969169, 2130969170, 2130969483, 2130969644, 2130969875 };

    public static int[] attrIdsUpperP3 = { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969551,
            2130969705 };

    public static int[] attrIdsUpperQ3 = { 2130969435, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440 };

    public static int[] attrIdsUpperR3 = { 2130968635, 2130968636, 2130969003, 2130969463, 2130969465, 2130969513, 2130969565,
            2130969566, 2130969567, 2130969892 };

    public static int[] attrIdsUpperS3 = { 2130969485, 2130969488 };

    public static int[] attrIdsUpperT3 = { 2130968640, 2130968956, 2130969243, 2130969441, 2130969464, 2130969648 };

    public static int[] attrIdsUpperU3 = { 2130968972, 2130969244 };

    public static int[] attrIdsUpperV3 = { 2130969764, 2130969765, 2130969766 };

    public static int[] attrIdsUpperW3 = { 16843093, 16843097, 16843173, 2130969358, 2130969636 };

    public static int[] attrIdsUpperX3 = { 2130968670, 2130969025, 2130969202, 2130969203, 2130969208, 2130969209, 2130969213,
            2130969214, 2130969215, 2130969227, 2130969228, 2130969229, 2130969239, 2130969426 };

    public static int[] attrIdsUpperY3 = { 2130969141, 2130969211, 2130969427, 2130969498, 2130969504 };

    public static int[] attrIdsUpperZ3 = { 16842931, 16842964, 16842973, 16843039, 2130968703, 2130968994, 2130968995, 2130969014,
            2130969025, 2130969141, 2130969203, 2130969205, 2130969207, 2130969208, 2130969209, 2130969210, 2130969215,
            2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969226, 2130969229,
            2130969230, 2130969426, 2130969636, 2130969639, 2130969706, 2130969707, 2130969708, 2130969709, 2130969876 };

    public static int[] attrIdsA4 = { 2130968845, 2130969763 };

    public static int[] attrIdsB4 = { 2130968646, 2130969000, 2130969001, 2130969002, 2130969317, 2130969399, 2130969406,
            2130969469, 2130969478, 2130969490, 2130969595, 2130969681, 2130969682, 2130969683, 2130969684, 2130969685,
            2130969877, 2130969878, 2130969879 };

    public static int[] attrIdsC4 = { 16843126, 16843465, 2130969493 };

    public static int[] attrIdsD4 = { 2130969694 };

    public static int[] attrIdsE4 = { 16842972, 16843551, 2130969285, 2130969464, 2130969917 };

    public static int[] attrIdsF4 = { 2130969390 };

    public static int[] attrIdsH4 = { 2130969432, 2130969908 };

    public static int[] attrIdsI4 = { 2130969497, 2130969503 };

    public static int[] attrIdsJ4 = { 16842948, 16842987, 16842993, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085,
            2130969245, 2130969592, 2130969676, 2130969687 };

    public static int[] attrIdsK4 = { 2130969196 };

    public static int[] attrIdsL4 = { 2130968691 };

    public static int[] attrIdsN4 = { 16842970, 16843039, 16843296, 16843364, 2130968850, 2130968910, 2130968973, 2130969137,
            2130969171, 2130969242, 2130969568, 2130969569, 2130969624, 2130969625, 2130969710, 2130969721, 2130969918 };

    public static int[] attrIdsO4 = { 2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130968944, 2130968945,
            2130968946, 2130968947, 2130968948 };

    public static int[] attrIdsZ4 = { 2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932,
            2130969636, 2130969639, 2130969703, 2130969704 };

    public static int[] attrIdsUpperA4 = { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969139, 2130969140, 2130969237,
            2130969238, 2130969835, 2130969836, 2130969837, 2130969838, 2130969839, 2130969843, 2130969844, 2130969845,
            2130969849, 2130969882, 2130969883, 2130969884, 2130969886 };

    public static int[] attrIdsUpperB4 = { 2130969673, 2130969674, 2130969675 };

    public static int[] attrIdsUpperC4 = { 16843039, 2130968612, 2130968637, 2130968667, 2130968670, 2130968671, 2130969025,
            2130969400 };

    public static int[] attrIdsUpperL4 = { 16842930, 16843126, 16843131, 16843362, 2130969536 };

    public static int[] attrIdsUpperM4 = { 16842960, 2130968917 };

    public static int[] attrIdsUpperN4 = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };

    public static int[] attrIdsUpperO4 = { 16843161 };

    public static int[] attrIdsUpperP4 = { 2130968974 };

    public static int[] attrIdsUpperQ4 = { 16843044, 16843045, 16843074, 2130969650, 2130969680, 2130969727, 2130969728, 2130969732,
            2130969840, 2130969841, 2130969842, 2130969881, 2130969888, 2130969889 };

    public static int[] attrIdsUpperR4 = { 2130969904 };

    public static int[] attrIdsUpperS4 = { 16842754, 16842994, 16843087 };

    /**
     * attrIdsUpperT4 holds 26 values. Positions 0 to 21 form an unbroken run from 2130969735 to
     * 2130969756, so there the value is 2130969735 plus the position. The rule stops after that:
     * position 22 is 2130969758, because 2130969757 and 2130969759 are missing, and position 25 is
     * 2130969762.
     */
    public static int[] attrIdsUpperT4 = { 2130969735, 2130969736, 2130969737, 2130969738, 2130969739, 2130969740, 2130969741,
            2130969742, 2130969743, 2130969744, 2130969745, 2130969746, 2130969747, 2130969748, 2130969749, 2130969750,
            2130969751, 2130969752, 2130969753, 2130969754, 2130969755, 2130969756, 2130969758, 2130969760, 2130969761,
            2130969762 };

    public static int[] attrIdsUpperU4 = { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969118, 2130969127, 2130969767, 2130969822 };

    /**
     * attrIdsI5 is another single-value array, so position 0 is its only valid index.
     */
    public static int[] attrIdsI5 = { 2130969817 };

    /**
     * attrIdsK5 holds 67 values, positions 0 to 66. That covers exactly the lower-case 6-suffix
     * range from indexSmallA6 = 41 up to indexSmallX6 = 66, and any larger index throws.
     */
    public static int[] attrIdsK5 = { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968707,
            2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716,
            2130968717, 2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130969033, 2130969034,
            2130969035, 2130969036, 2130969037, 2130969038, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048,
            2130969049, 2130969050, 2130969053, 2130969143, 2130969144, 2130969145, 2130969146, 2130969153, 2130969154,
            2130969155, 2130969156, 2130969508, 2130969509, 2130969510, 2130969511, 2130969512, 2130969525, 2130969526,
            2130969527, 2130969548, 2130969549, 2130969550, 2130969636, 2130969639, 2130969689, 2130969690, 2130969691,
            2130969692, 2130969693, 2130969718, 2130969719, 2130969720 };

    public static int[] attrIdsY6 = { 16842804, 2130969039, 2130969040 };

    /**
     * attrIdsUpperC6 repeats the six consecutive values 2130968920 to 2130968925 that attrIdsA
     * holds at positions 3 to 8. Here they sit at positions 5 to 10, so index values cannot be
     * shared between the two arrays.
     */
    public static int[] attrIdsUpperC6 = { 16842927, 16843072, 2130968728, 2130968858, 2130968859, 2130968920, 2130968921,
            2130968922, 2130968923, 2130968924, 2130968925, 2130969336, 2130969338, 2130969401, 2130969426, 2130969471,
            2130969472, 2130969536, 2130969711, 2130969713, 2130969714, 2130969854, 2130969858, 2130969859, 2130969860,
            2130969861, 2130969862, 2130969863, 2130969865, 2130969866 };

    public static int[] attrIdsUpperD6 = { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968670 };

    public static int[] attrIdsUpperE6 = { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840, 2130969890 };

    public static int[] attrIdsUpperF6 = { 16842960, 2130968653, 2130968913, 2130968914, 2130969019, 2130969244, 2130969461,
            2130969513, 2130969688, 2130969891, 2130969893 };

    public static int[] attrIdsUpperG6 = { 2130968917, 2130969581, 2130969582, 2130969583, 2130969584 };

    public static int[] attrIdsUpperH6 = { 16842752, 16842970, 2130969499, 2130969502, 2130969832 };

    public static int[] attrIdsUpperI6 = { 16842964, 2130968670, 2130968671 };

    /**
     * attrIdsUpperJ6 holds one value, which is also the first value of attrIdsZ1, attrIdsUpperA1,
     * attrIdsUpperC1 and attrIdsJ2.
     */
    public static int[] attrIdsUpperJ6 = { 16842948 };

    /**
     * attrIdsUpperK6 holds three values, so positions 0 to 2 are valid. Its 16842960 also appears
     * in attrIdsI, attrIdsZ1, attrIdsUpperY1 and others, each a separate array.
     */
    public static int[] attrIdsUpperK6 = { 16842960, 16842994, 16842995 };

}

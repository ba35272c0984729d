/*
 * Holds fixed tables of integer attribute IDs, one public int array per attribute group, plus int
 * constants giving the zero-based position of an attribute inside some of those arrays. A value is
 * read as styleableX[xIndexN], and each position constant only makes sense for the array named in
 * the comment above its block. The same ID can sit in several arrays at different positions:
 * 2130968792 is entry 3 of styleableGroupAttrs but entry 0 of styleableDrawerAttrs. Nothing is
 * computed at run time, there is no other state, and no call order is needed.
 */
package app.ui.resources;

/**
 * Attribute ID arrays and the position of each attribute within its array.
 * All non-negative.
 */
public final class ThemeAttrIds {

    // Positions within styleableGroupAttrs
    public static final int groupAttrsIndex0 = 0;
    /**
     * Each position constant is a static final int with a constant initializer, so Java copies its
     * value into every class that reads it at compile time. After changing a number here,
     * recompile all readers, or they keep the old value.
     */
    public static final int groupAttrsIndex1 = 1;
    public static final int groupAttrsIndex2 = 2;
    /**
     * styleableGroupAttrs[groupAttrsIndex3] is 2130968792. That is the same ID that
     * drawerAttrsIndex0, layoutAttrsIndex3, optionAttrsIndex3 and keyboardAttrsIndex1 reach in
     * their own arrays.
     */
    public static final int groupAttrsIndex3 = 3;
    public static final int groupAttrsIndex4 = 4;
    /**
     * styleableGroupAttrs has six entries, so 5 is its highest valid position and reads
     * 2130968910. Passing 6 to this array throws ArrayIndexOutOfBoundsException.
     */
    public static final int groupAttrsIndex5 = 5;

    // Positions within styleableNavAttrs
    public static final int navAttrsIndex0 = 0;
    /**
     * navAttrsIndex1 reads 2130968909, the second and last of the two entries in
     * styleableNavAttrs.
     */
    public static final int navAttrsIndex1 = 1;

    // Positions within styleableTrackAttrs
    public static final int trackAttrsIndex0 = 0;
    /**
     * Positions 1 through 4 of styleableTrackAttrs hold the consecutive IDs 2130968817 to
     * 2130968820. Position 0 holds 2130968634.
     */
    public static final int trackAttrsIndex1 = 1;
    public static final int trackAttrsIndex2 = 2;
    public static final int trackAttrsIndex3 = 3;
    public static final int trackAttrsIndex4 = 4;
    /**
     * This is the last of six positions and reads 2130968850.
     */
    public static final int trackAttrsIndex5 = 5;

    // Positions within styleableDrawerAttrs
    public static final int drawerAttrsIndex0 = 0;
    /**
     * drawerAttrsIndex1 reads 2130968874. optionAttrsIndex5 reads the same ID from
     * styleableOptionAttrs, so the two constants differ even though the attribute matches.
     */
    public static final int drawerAttrsIndex1 = 1;
    public static final int drawerAttrsIndex2 = 2;
    public static final int drawerAttrsIndex3 = 3;
    public static final int drawerAttrsIndex4 = 4;
    /**
     * drawerAttrsIndex5 reads 2130968883. The IDs in this array are not consecutive, because
     * position 4 holds 2130968879. A position therefore can't be found by subtracting IDs.
     */
    public static final int drawerAttrsIndex5 = 5;
    public static final int drawerAttrsIndex6 = 6;
    public static final int drawerAttrsIndex7 = 7;
    public static final int drawerAttrsIndex8 = 8;
    /**
     * This is the last of ten positions and reads 2130968941. optionAttrsIndex11 also reaches that
     * ID in its own array.
     */
    public static final int drawerAttrsIndex9 = 9;

    // Positions within styleableOverlayAttrs
    public static final int overlayAttrsIndex0 = 0;
    public static final int overlayAttrsIndex1 = 1;
    public static final int overlayAttrsIndex2 = 2;
    /**
     * styleableOverlayAttrs holds four IDs, so 3 is the highest valid position here and reads
     * 2130968642.
     */
    public static final int overlayAttrsIndex3 = 3;

    // Positions within styleableSwitchAttrs
    public static final int switchAttrsIndex0 = 0;
    /**
     * The first five entries of styleableSwitchAttrs, positions 0 to 4, are all below 2130968691,
     * which is the value at switchAttrsIndex5.
     */
    public static final int switchAttrsIndex1 = 1;
    public static final int switchAttrsIndex2 = 2;
    public static final int switchAttrsIndex3 = 3;
    public static final int switchAttrsIndex4 = 4;
    public static final int switchAttrsIndex5 = 5;
    public static final int switchAttrsIndex6 = 6;
    public static final int switchAttrsIndex7 = 7;
    public static final int switchAttrsIndex8 = 8;
    /**
     * switchAttrsIndex7 reads 2130968693 and switchAttrsIndex8 reads 2130968695. Consecutive
     * positions can skip IDs, so always go through the constant.
     */
    public static final int switchAttrsIndex9 = 9;
    public static final int switchAttrsIndex10 = 10;
    public static final int switchAttrsIndex11 = 11;
    public static final int switchAttrsIndex12 = 12;
    public static final int switchAttrsIndex13 = 13;
    public static final int switchAttrsIndex14 = 14;
    public static final int switchAttrsIndex15 = 15;
    public static final int switchAttrsIndex16 = 16;
    /**
     * switchAttrsIndex16 reads 2130968704, and the next position jumps to 2130968709.
     */
    public static final int switchAttrsIndex17 = 17;
    public static final int switchAttrsIndex18 = 18;
    public static final int switchAttrsIndex19 = 19;
    public static final int switchAttrsIndex20 = 20;
    public static final int switchAttrsIndex21 = 21;
    public static final int switchAttrsIndex22 = 22;
    public static final int switchAttrsIndex23 = 23;
    public static final int switchAttrsIndex24 = 24;
    public static final int switchAttrsIndex25 = 25;
    public static final int switchAttrsIndex26 = 26;
    public static final int switchAttrsIndex27 = 27;
    public static final int switchAttrsIndex28 = 28;
    public static final int switchAttrsIndex29 = 29;
    public static final int switchAttrsIndex30 = 30;
    public static final int switchAttrsIndex31 = 31;
    public static final int switchAttrsIndex32 = 32;
    /**
     * styleableSwitchAttrs has 34 entries, so switchAttrsIndex33 is the last valid position and
     * reads 2130969113.
     */
    public static final int switchAttrsIndex33 = 33;

    // Positions within styleableExpandAttrs
    public static final int expandAttrsIndex0 = 0;
    /**
     * expandAttrsIndex1 through expandAttrsIndex3 read the consecutive IDs 2130968705 to
     * 2130968707.
     */
    public static final int expandAttrsIndex1 = 1;
    public static final int expandAttrsIndex2 = 2;
    public static final int expandAttrsIndex3 = 3;
    public static final int expandAttrsIndex4 = 4;
    /**
     * This is the last of six positions in styleableExpandAttrs and reads 2130969030.
     */
    public static final int expandAttrsIndex5 = 5;

    // Positions within styleableListAttrs
    public static final int listAttrsIndex0 = 0;
    /**
     * listAttrsIndex1 reads 2130968732. Positions 3 through 9 then hold the run 2130968810 to
     * 2130968816.
     */
    public static final int listAttrsIndex1 = 1;
    public static final int listAttrsIndex2 = 2;
    public static final int listAttrsIndex3 = 3;
    public static final int listAttrsIndex4 = 4;
    public static final int listAttrsIndex5 = 5;
    public static final int listAttrsIndex6 = 6;
    public static final int listAttrsIndex7 = 7;
    public static final int listAttrsIndex8 = 8;
    public static final int listAttrsIndex9 = 9;
    public static final int listAttrsIndex10 = 10;
    public static final int listAttrsIndex11 = 11;
    public static final int listAttrsIndex12 = 12;
    /**
     * listAttrsIndex13 reads 2130969124. The same ID is entry 27 of styleableAttrsBase, but that
     * array has no position constants here.
     */
    public static final int listAttrsIndex13 = 13;
    public static final int listAttrsIndex14 = 14;
    /**
     * styleableListAttrs has sixteen entries, so this last position reads 2130969135.
     */
    public static final int listAttrsIndex15 = 15;

    // Positions within styleableCheckAttrs
    public static final int checkAttrsIndex0 = 0;
    /**
     * This is the last of two entries and reads 2130968904.
     */
    public static final int checkAttrsIndex1 = 1;

    // Positions within styleableLayoutAttrs
    public static final int layoutAttrsIndex0 = 0;
    /**
     * layoutAttrsIndex1 reads 2130968635. expandAttrs2Index5 reaches the same ID in
     * styleableExpandAttrs2.
     */
    public static final int layoutAttrsIndex1 = 1;
    public static final int layoutAttrsIndex2 = 2;
    /**
     * layoutAttrsIndex3 reads 2130968792, the ID that is shared with the group, drawer, option and
     * keyboard arrays.
     */
    public static final int layoutAttrsIndex3 = 3;
    public static final int layoutAttrsIndex4 = 4;
    public static final int layoutAttrsIndex5 = 5;
    public static final int layoutAttrsIndex6 = 6;
    public static final int layoutAttrsIndex7 = 7;
    public static final int layoutAttrsIndex8 = 8;
    public static final int layoutAttrsIndex9 = 9;
    public static final int layoutAttrsIndex10 = 10;
    public static final int layoutAttrsIndex11 = 11;
    /**
     * styleableLayoutAttrs has thirteen entries, so 12 is its last valid position and reads
     * 2130969153.
     */
    public static final int layoutAttrsIndex12 = 12;

    // Position within styleableYieldAttrs
    public static final int yieldAttrsIndex0 = 0;

    // Positions within styleableZoomAttrs
    public static final int zoomAttrsIndex0 = 0;
    /**
     * zoomAttrsIndex1 reads 2130968912, the last of the two entries.
     */
    public static final int zoomAttrsIndex1 = 1;

    // Positions within styleableBadgeAttrs
    public static final int badgeAttrsIndex0 = 0;
    /**
     * badgeAttrsIndex1 reads 16843264. The smaller IDs in styleableBadgeAttrs come first.
     */
    public static final int badgeAttrsIndex1 = 1;
    /**
     * This is the last of three positions and reads 2130968840.
     */
    public static final int badgeAttrsIndex2 = 2;

    // Positions within styleableExpandAttrs2
    public static final int expandAttrs2Index0 = 0;
    /**
     * expandAttrs2Index1 reads 16843192. Positions 0 through 3 hold the run 16843191 to 16843194.
     */
    public static final int expandAttrs2Index1 = 1;
    public static final int expandAttrs2Index2 = 2;
    public static final int expandAttrs2Index3 = 3;
    public static final int expandAttrs2Index4 = 4;
    /**
     * expandAttrs2Index4 reads 2130968634. That is the same ID at position 0 of
     * styleableTrackAttrs and of styleableLayoutAttrs.
     */
    public static final int expandAttrs2Index5 = 5;
    public static final int expandAttrs2Index6 = 6;
    public static final int expandAttrs2Index7 = 7;
    public static final int expandAttrs2Index8 = 8;
    public static final int expandAttrs2Index9 = 9;
    public static final int expandAttrs2Index10 = 10;
    public static final int expandAttrs2Index11 = 11;
    public static final int expandAttrs2Index12 = 12;
    public static final int expandAttrs2Index13 = 13;
    public static final int expandAttrs2Index14 = 14;
    /**
     * This is the last of sixteen positions and reads 2130969048. styleableFlowAttrs repeats that
     * ID at flowAttrsIndex1.
     */
    public static final int expandAttrs2Index15 = 15;

    // Positions within styleableFlowAttrs
    public static final int flowAttrsIndex0 = 0;
    /**
     * flowAttrsIndex0 and flowAttrsIndex1 read 2130969047 and 2130969048. Those match
     * expandAttrs2Index14 and expandAttrs2Index15 in a different array.
     */
    public static final int flowAttrsIndex1 = 1;

    // Positions within styleableOptionAttrs
    public static final int optionAttrsIndex0 = 0;
    /**
     * optionAttrsIndex1 reads 16842973. optionAttrsIndex0 reads 16842964, which is also position 0
     * of styleableGroupAttrs and styleableRatingAttrs2.
     */
    public static final int optionAttrsIndex1 = 1;
    public static final int optionAttrsIndex2 = 2;
    public static final int optionAttrsIndex3 = 3;
    /**
     * optionAttrsIndex3 reads 2130968792, so the shared ID sits at position 3 here just as it does
     * in styleableGroupAttrs.
     */
    public static final int optionAttrsIndex4 = 4;
    public static final int optionAttrsIndex5 = 5;
    public static final int optionAttrsIndex6 = 6;
    public static final int optionAttrsIndex7 = 7;
    public static final int optionAttrsIndex8 = 8;
    public static final int optionAttrsIndex9 = 9;
    public static final int optionAttrsIndex10 = 10;
    /**
     * styleableOptionAttrs has twelve entries, so this last position reads 2130968941.
     */
    public static final int optionAttrsIndex11 = 11;

    // Position within styleableJoinAttrs
    public static final int joinAttrsIndex0 = 0;

    // Position within styleableJustifyAttrs
    public static final int justifyAttrsIndex0 = 0;

    // Positions within styleableKeyboardAttrs
    public static final int keyboardAttrsIndex0 = 0;
    /**
     * keyboardAttrsIndex1 reads 2130968792. keyboardAttrsIndex0 reads 16843039, which also appears
     * in the switch, option and jump arrays.
     */
    public static final int keyboardAttrsIndex1 = 1;
    /**
     * This is the last of three positions and reads 2130968936.
     */
    public static final int keyboardAttrsIndex2 = 2;

    // Positions within styleablePopupAttrs
    public static final int popupAttrsIndex0 = 0;
    /**
     * Positions 0 through 21 of styleablePopupAttrs hold the consecutive IDs 2130969060 to
     * 2130969081.
     */
    public static final int popupAttrsIndex1 = 1;
    public static final int popupAttrsIndex2 = 2;
    public static final int popupAttrsIndex3 = 3;
    public static final int popupAttrsIndex4 = 4;
    public static final int popupAttrsIndex5 = 5;
    public static final int popupAttrsIndex6 = 6;
    public static final int popupAttrsIndex7 = 7;
    public static final int popupAttrsIndex8 = 8;
    public static final int popupAttrsIndex9 = 9;
    public static final int popupAttrsIndex10 = 10;
    public static final int popupAttrsIndex11 = 11;
    public static final int popupAttrsIndex12 = 12;
    public static final int popupAttrsIndex13 = 13;
    public static final int popupAttrsIndex14 = 14;
    public static final int popupAttrsIndex15 = 15;
    public static final int popupAttrsIndex16 = 16;
    public static final int popupAttrsIndex17 = 17;
    public static final int popupAttrsIndex18 = 18;
    public static final int popupAttrsIndex19 = 19;
    public static final int popupAttrsIndex20 = 20;
    public static final int popupAttrsIndex21 = 21;
    /**
     * popupAttrsIndex21 reads 2130969081 and popupAttrsIndex22 reads 2130969083, so the run of
     * consecutive IDs breaks at this point.
     */
    public static final int popupAttrsIndex22 = 22;
    public static final int popupAttrsIndex23 = 23;
    /**
     * styleablePopupAttrs has 25 entries, so this last position reads 2130969085.
     */
    public static final int popupAttrsIndex24 = 24;

    // Positions within styleableProgressAttrs
    public static final int progressAttrsIndex0 = 0;
    /**
     * progressAttrsIndex1 reads 16842902. Positions 0 to 3 hold 16842901 to 16842904.
     */
    public static final int progressAttrsIndex1 = 1;
    public static final int progressAttrsIndex2 = 2;
    public static final int progressAttrsIndex3 = 3;
    public static final int progressAttrsIndex4 = 4;
    public static final int progressAttrsIndex5 = 5;
    public static final int progressAttrsIndex6 = 6;
    public static final int progressAttrsIndex7 = 7;
    public static final int progressAttrsIndex8 = 8;
    public static final int progressAttrsIndex9 = 9;
    /**
     * progressAttrsIndex10 reads 16843692.
     */
    public static final int progressAttrsIndex10 = 10;
    /**
     * progressAttrsIndex12 reads 2130968828.
     */
    public static final int progressAttrsIndex12 = 12;
    /**
     * styleableProgressAttrs has sixteen entries, positions 0 to 15, so progressAttrsIndex14 is in
     * range and reads 2130969086.
     */
    public static final int progressAttrsIndex14 = 14;

    // Positions within styleableSwitchAttrs2
    public static final int switchAttrs2Index0 = 0;
    /**
     * switchAttrs2Index1 reads 16843088. From position 2 onward the entries are the larger IDs,
     * starting at 2130968649.
     */
    public static final int switchAttrs2Index1 = 1;
    public static final int switchAttrs2Index2 = 2;
    public static final int switchAttrs2Index3 = 3;
    public static final int switchAttrs2Index4 = 4;
    public static final int switchAttrs2Index5 = 5;
    public static final int switchAttrs2Index6 = 6;
    public static final int switchAttrs2Index7 = 7;
    public static final int switchAttrs2Index8 = 8;
    public static final int switchAttrs2Index9 = 9;
    /**
     * switchAttrs2Index11 reads 2130968763. Position 10 reads 2130968657, so the IDs jump between
     * these two positions.
     */
    public static final int switchAttrs2Index11 = 11;
    public static final int switchAttrs2Index12 = 12;
    public static final int switchAttrs2Index13 = 13;
    public static final int switchAttrs2Index14 = 14;
    public static final int switchAttrs2Index15 = 15;
    public static final int switchAttrs2Index16 = 16;
    public static final int switchAttrs2Index17 = 17;
    public static final int switchAttrs2Index18 = 18;
    public static final int switchAttrs2Index19 = 19;
    public static final int switchAttrs2Index20 = 20;
    public static final int switchAttrs2Index21 = 21;
    public static final int switchAttrs2Index22 = 22;
    public static final int switchAttrs2Index23 = 23;
    public static final int switchAttrs2Index24 = 24;
    public static final int switchAttrs2Index25 = 25;
    public static final int switchAttrs2Index26 = 26;
    /**
     * styleableSwitchAttrs2 has 28 entries, so this last position reads 2130968961.
     */
    public static final int switchAttrs2Index27 = 27;

    // Positions within styleableNavItemAttrs2
    public static final int navItemAttrs2Index0 = 0;
    /**
     * navItemAttrs2Index1 reads 2130968804. navItemAttrs2Index0 reads 16842804, the same ID at
     * position 0 of the text, shape and switch arrays.
     */
    public static final int navItemAttrs2Index1 = 1;
    /**
     * This is the last of three positions and reads 2130968805.
     */
    public static final int navItemAttrs2Index2 = 2;

    /**
     * This array has 29 IDs. The trailing comma before the closing brace is allowed in a Java
     * array initializer and adds no element. final fixes only the array reference, so any code can
     * still overwrite an element, and every reader of this shared array would see the change.
     */
    public static final int[] styleableAttrsBase = {2130968631, 2130968632, 2130968633, 2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968767, 2130968772, 2130968773, 2130968792, 2130968844, 2130968849, 2130968855, 2130968856, 2130968858, 2130968870, 2130968880, 2130968929, 2130968945, 2130968966, 2130968970, 2130968971, 2130969051, 2130969054, 2130969124, 2130969134, };
    /**
     * This single-entry array holds 16842931, which is also entry 0 of styleableKeyAttrs and
     * styleableCardAttrs.
     */
    public static final int[] styleableBorderAttrs = {16842931, };
    public static final int[] styleableColorAttrs = {16843071, };
    /**
     * styleableDividerAttrs shares its first two IDs, 2130968631 and 2130968632, with the start of
     * styleableAttrsBase.
     */
    public static final int[] styleableDividerAttrs = {2130968631, 2130968632, 2130968728, 2130968844, 2130969054, 2130969134, };
    public static final int[] styleableEditAttrs = {2130968808, 2130968871, };
    public static final int[] styleableInputAttrs = {16842994, 2130968665, 2130968666, 2130968917, 2130968918, 2130968942, 2130969027, 2130969028, };
    /**
     * The six entries here line up with groupAttrsIndex0 to groupAttrsIndex5.
     */
    public static final int[] styleableGroupAttrs = {16842964, 16843919, 16844096, 2130968792, 2130968809, 2130968910, };
    public static final int[] styleableNumberAttrs = {2130969041, 2130969042, 2130969043, 2130969044, };
    public static final int[] styleableNavAttrs = {2130968908, 2130968909, };
    public static final int[] styleableRatingAttrs = {16843033, 2130969039, 2130969122, 2130969123, };
    public static final int[] styleableSearchAttrs = {16843074, 2130969119, 2130969120, 2130969121, };
    public static final int[] styleableShapeAttrs = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667, };
    public static final int[] styleableTextAttrs = {16842804, 2130968626, 2130968627, 2130968628, 2130968629, 2130968630, 2130968777, 2130968778, 2130968779, 2130968780, 2130968782, 2130968783, 2130968784, 2130968785, 2130968793, 2130968823, 2130968828, 2130968837, 2130968894, 2130968911, 2130969086, 2130969112, };
    /**
     * No position constants are declared for styleableViewAttrs. Code indexing it must count
     * positions in this list, and inserting an ID shifts every later position.
     */
    public static final int[] styleableViewAttrs = {16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968611, 2130968612, 2130968613, 2130968614, 2130968615, 2130968625, 2130968644, 2130968658, 2130968659, 2130968660, 2130968661, 2130968662, 2130968668, 2130968669, 2130968689, 2130968694, 2130968734, 2130968735, 2130968736, 2130968737, 2130968738, 2130968739, 2130968740, 2130968741, 2130968742, 2130968745, 2130968760, 2130968769, 2130968770, 2130968771, 2130968774, 2130968776, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968855, 2130968869, 2130968913, 2130968914, 2130968915, 2130968916, 2130968919, 2130968920, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968954, 2130968955, 2130968956, 2130968965, 2130968967, 2130968975, 2130968976, 2130968977, 2130968978, 2130968991, 2130968994, 2130968995, 2130968996, 2130969035, 2130969036, 2130969058, 2130969097, 2130969098, 2130969099, 2130969100, 2130969102, 2130969103, 2130969104, 2130969105, 2130969108, 2130969109, 2130969136, 2130969137, 2130969138, 2130969139, 2130969155, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, };
    public static final int[] styleableTrackAttrs = {2130968634, 2130968817, 2130968818, 2130968819, 2130968820, 2130968850, };
    /**
     * The ten entries here line up with drawerAttrsIndex0 to drawerAttrsIndex9.
     */
    public static final int[] styleableDrawerAttrs = {2130968792, 2130968874, 2130968876, 2130968878, 2130968879, 2130968883, 2130968884, 2130968885, 2130968891, 2130968941, };
    public static final int[] styleableOverlayAttrs = {2130968638, 2130968639, 2130968641, 2130968642, };
    public static final int[] styleableToolbarAttrs = {2130968616, };
    public static final int[] styleableFabAttrs = {16843071, 16843072, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758, };
    /**
     * The 34 entries here line up with switchAttrsIndex0 to switchAttrsIndex33.
     */
    public static final int[] styleableSwitchAttrs = {16842804, 16842923, 16843039, 16843087, 16843237, 2130968691, 2130968692, 2130968693, 2130968695, 2130968696, 2130968697, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968709, 2130968710, 2130968711, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968848, 2130968859, 2130968863, 2130968983, 2130969025, 2130969110, 2130969113, };
    public static final int[] styleableExpandAttrs = {2130968690, 2130968705, 2130968706, 2130968707, 2130969029, 2130969030, };
    /**
     * The sixteen entries here line up with listAttrsIndex0 to listAttrsIndex15.
     */
    public static final int[] styleableListAttrs = {2130968731, 2130968732, 2130968759, 2130968810, 2130968811, 2130968812, 2130968813, 2130968814, 2130968815, 2130968816, 2130968986, 2130968988, 2130969046, 2130969124, 2130969125, 2130969135, };
    public static final int[] styleableCheckAttrs = {2130968903, 2130968904, };
    public static final int[] styleableFrameAttrs = {16843173, 16843551, 16844359, 2130968617, 2130968887, };
    public static final int[] styleableGridAttrs = {16843015, 2130968663, 2130968670, 2130968671, };
    public static final int[] styleableLayerAttrs = {2130968886, 2130969045, };
    public static final int[] styleableKeyAttrs = {16842931, 2130968900, 2130968901, 2130968902, 2130968905, 2130968906, 2130968907, };
    public static final int[] styleableLinkAttrs = {2130968647, 2130968648, };
    public static final int[] styleableMotionAttrs = {2130968622, 2130968623, 2130968636, 2130968733, 2130968781, 2130968841, 2130969034, 2130969115, };
    /**
     * The thirteen entries here line up with layoutAttrsIndex0 to layoutAttrsIndex12.
     */
    public static final int[] styleableLayoutAttrs = {2130968634, 2130968635, 2130968643, 2130968792, 2130968821, 2130968822, 2130968848, 2130968857, 2130968938, 2130968969, 2130968983, 2130969025, 2130969153, };
    public static final int[] styleableYieldAttrs = {2130968637, };
    public static final int[] styleableZoomAttrs = {2130968881, 2130968912, };
    public static final int[] styleableZebraAttrs = {2130968829, 2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, };
    /**
     * styleableAnchorAttrs lists five smaller IDs and then five larger ones. 2130968837 also
     * appears in styleableTextAttrs and styleableProgressAttrs.
     */
    public static final int[] styleableAnchorAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968827, 2130968836, 2130968837, 2130968838, 2130969144, };
    public static final int[] styleableBadgeAttrs = {16843017, 16843264, 2130968840, };
    public static final int[] styleableBorderLessAttrs = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968773, 2130968775, 2130968940, 2130969024, };
    public static final int[] styleableCardAttrs = {16842931, 16842996, 16842997, 16843137, };
    public static final int[] styleableDelayAttrs = {16843436, 16843437, };
    /**
     * The sixteen entries here line up with expandAttrs2Index0 to expandAttrs2Index15.
     */
    public static final int[] styleableExpandAttrs2 = {16843191, 16843192, 16843193, 16843194, 2130968634, 2130968635, 2130968762, 2130968858, 2130968860, 2130968861, 2130968862, 2130968864, 2130968865, 2130968983, 2130969047, 2130969048, };
    public static final int[] styleableFlowAttrs = {2130969047, 2130969048, };
    /**
     * styleableGutterAttrs starts with 2130968647 and 2130968648, the same two IDs that make up
     * all of styleableLinkAttrs.
     */
    public static final int[] styleableGutterAttrs = {2130968647, 2130968648, 2130968698, 2130968708, 2130968712, 2130968734, 2130968735, 2130968741, 2130968742, 2130968744, 2130968791, 2130968826, 2130968934, 2130968935, 2130968946, 2130968987, 2130969031, 2130969082, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969101, 2130969106, 2130969107, 2130969111, };
    /**
     * Five of these six IDs also appear in styleableKnobAttrs. The exception is 16843232, which
     * that array does not hold.
     */
    public static final int[] styleableHandleAttrs = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232, };
    public static final int[] styleableKnobAttrs = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968610, 2130968618, 2130968747, 2130968864, 2130968865, 2130968948, 2130969023, 2130969140, };
    public static final int[] styleableNavItemAttrs = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130968968, 2130969049, };
    /**
     * The twelve entries here line up with optionAttrsIndex0 to optionAttrsIndex11.
     */
    public static final int[] styleableOptionAttrs = {16842964, 16842973, 16843039, 2130968792, 2130968843, 2130968874, 2130968875, 2130968877, 2130968879, 2130968882, 2130968885, 2130968941, };
    public static final int[] styleablePanelAttrs = {16843126, 16843465, 2130968949, };
    public static final int[] styleableIndicatorAttrs = {2130969040, };
    public static final int[] styleableIconButtonAttrs = {2130968950, 2130968953, };
    public static final int[] styleableJoinAttrs = {2130968872, };
    public static final int[] styleableJustifyAttrs = {2130968640, };
    public static final int[] styleableJumpAttrs = {16842970, 16843039, 16843296, 16843364, 2130968721, 2130968746, 2130968768, 2130968842, 2130968866, 2130968899, 2130968972, 2130968973, 2130968989, 2130968990, 2130969050, 2130969055, 2130969156, };
    public static final int[] styleableKeypadAttrs = {2130969031, 2130969032, };
    /**
     * The three entries here line up with keyboardAttrsIndex0 to keyboardAttrsIndex2.
     */
    public static final int[] styleableKeyboardAttrs = {16843039, 2130968792, 2130968936, };
    public static final int[] styleableEndAttrs = {16842930, 16843126, 16843131, 16843362, 2130968966, };
    public static final int[] styleableEmptyAttrs = {16843044, 16843045, 16843074, 2130969026, 2130969037, 2130969056, 2130969057, 2130969059, 2130969116, 2130969117, 2130969118, 2130969141, 2130969142, 2130969143, };
    public static final int[] styleableHeaderAttrs = {16842754, 16842994, 16843087, };
    /**
     * The 25 entries here line up with popupAttrsIndex0 to popupAttrsIndex24.
     */
    public static final int[] styleablePopupAttrs = {2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969083, 2130969084, 2130969085, };
    /**
     * The sixteen entries here are reached through the progressAttrsIndex constants declared
     * above.
     */
    public static final int[] styleableProgressAttrs = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968828, 2130968837, 2130969086, 2130969112, };
    /**
     * The 28 entries here are reached through the switchAttrs2Index constants declared above.
     */
    public static final int[] styleableSwitchAttrs2 = {16842906, 16843088, 2130968649, 2130968650, 2130968651, 2130968652, 2130968653, 2130968654, 2130968655, 2130968656, 2130968657, 2130968763, 2130968764, 2130968765, 2130968766, 2130968806, 2130968807, 2130968845, 2130968846, 2130968847, 2130968852, 2130968853, 2130968854, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, };
    public static final int[] styleableNavItemAttrs2 = {16842804, 2130968804, 2130968805, };
    /**
     * styleableAttrsBase2 holds 2130968748 to 2130968753 at positions 5 to 10, while
     * styleableAttrsBase holds the same six IDs at positions 3 to 8. A position from one base
     * array never fits the other.
     */
    public static final int[] styleableAttrsBase2 = {16842927, 16843072, 2130968664, 2130968729, 2130968730, 2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968929, 2130968930, 2130968937, 2130968941, 2130968943, 2130968944, 2130968966, 2130969051, 2130969052, 2130969053, 2130969124, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969131, 2130969132, 2130969133, };
    public static final int[] styleableTrackAttrs2 = {16842752, 16842970, 2130968951, 2130968952, 2130969114, };
    /**
     * styleableRatingAttrs2 begins with 16842964, then 2130968634 and 2130968635, which are
     * positions 0 and 1 of styleableLayoutAttrs.
     */
    public static final int[] styleableRatingAttrs2 = {16842964, 2130968634, 2130968635, };
    /**
     * No position constants are declared for these last arrays. styleableLabelAttrs2 holds three
     * IDs, so valid positions run from 0 to 2.
     */
    public static final int[] styleableLabelAttrs2 = {16842960, 16842994, 16842995, };

}

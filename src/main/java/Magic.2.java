public class Magic {
    static int[] MAGIC3_YTBL = {
            -2, -2, -2, -2, -2, -2, 2, 2, 2, 2, 2, 2, 0
    };
    static int MAGIC3_CNT = 0;
    static int[] MAGIC6_GTBL = {
            0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, 0
    };
    static int[][] M4_LOCATE = {
            {26, 34, 0, 0},
            {0, 25, 17, 0},
            {26, 4, 18, 2},
            {50, 10, 3, 2},
            {26, 30, 0, 0},
            {26, 34, 0, 0},
            {0, 25, 17, 0},
            {26, 4, 18, 2},
            {50, 10, 3, 2},
            {26, 30, 0, 0},
            {10, 60, 0, 0},
            {-1, -1, 0, 0}
    };
    static int[] M4_OFS_1 = new int[]{
            0, 0, 212, 2, 0, 211, 6, 0, 210, 10, 0, 209, 13, 0, 208
    };
    static int[] M4_OFS_2 = new int[]{
            0, 0, 208, 0, 1, 209, 4, 4, 210, 7, 6, 211, 10, 8, 212
    };
    static int[] M4_OFS_3 = new int[]{
            0, 0, 208, -2, 1, 209, -4, 4, 210, -6, 6, 211, -7, 8, 212
    };
    static int[] M4_OFS_4 = new int[]{
            0, 0, 212, -3, 0, 211, -6, 0, 210, -7, 0, 209, -9, 0, 208
    };
    static int[][] M4_OFS_TBL = new int[][]{M4_OFS_1, M4_OFS_2, M4_OFS_3, M4_OFS_4};
    static int[] MAGIC_7_MOVTBL1 = new int[]{
            0, 0, 1, 6, 3, 1, 12, 0, 1, 6, -3, -1, 0, 0, -1,
            6, 3, 1, 12, 0, 1, 6, -3, -1, 0, 0, -1, 128, 128, 128
    };
    static int[] MAGIC_7_MOVTBL2 = new int[]{
            0, 0, 1, 9, 3, 1, 18, 0, 1, 9, -3, -1, 0, 0, -1,
            9, 3, 1, 18, 0, 1, 9, -3, -1, 0, 0, -1, 128, 128, 128
    };
    static int[] MAGIC_7_MOVTBL3 = new int[]{
            0, 0, 1, 12, 3, 1, 24, 0, 1, 12, -3, -1, 0, 0, -1,
            12, 3, 1, 24, 0, 1, 12, -3, -1, 0, 0, -1, 128, 128, 128
    };
    static int MAGIC_10_OFSY = 0;
    static int MAGIC_10_OFSX = 0;
    static int MAGIC_10_OFSP = 0;
    static int[] INCLINE_TBL1 = new int[]{6, 6, 6, 6};
    static int[] INCLINE_TBL2 = new int[]{4, 5, 6, 6};
    static int[][] M12_LOCATE = {
            {32, 34, 0, 0},
            {0, 25, 17, 0},
            {26, 2, 18, 2},
            {40, 10, 3, 2},
            {26, 30, 0, 0},
            {128, 128, 0, 0},
            {26, -8, 4, 0},
            {-1, -1, 0, 0}
    };
    static int[] M12_OFS_1 = new int[]{
            0, 0, 212, 0, -1, 211, 4, -2, 210, 7, -3, 209, 11, -3, 208
    };
    static int[] M12_OFS_2 = new int[]{
            0, 0, 208, 0, 1, 209, 3, 3, 210, 6, 5, 211, 9, 7, 212
    };
    static int[] M12_OFS_3 = new int[]{
            1, 0, 208, -2, 1, 209, -4, 3, 210, -6, 5, 211, -7, 7, 212
    };
    static int[] M12_OFS_4 = new int[]{
            0, 0, 212, -3, 0, 211, -6, 0, 210, -7, 0, 209, -9, 0, 208
    };
    static int[] M12_OFS_5 = new int[]{
            0, 0, 212, 2, 10, 211, 3, 6, 210, 4, 10, 209, 5, 14, 208
    };
    static int[][] M12_OFS_TBL = new int[][]{M12_OFS_1, M12_OFS_2, M12_OFS_3, M12_OFS_4, M12_OFS_5};
    static int[][] M14_LOCATE_1 = {
            {64, -8, 0, 0},
            {26, 34, 0, 0},
            {0, 25, 17, 0},
            {26, 4, 18, 2},
            {50, 10, 3, 2},
            {26, 30, 0, 0},
            {26, 34, 0, 0},
            {0, 25, 17, 0},
            {26, 4, 18, 2},
            {50, 10, 3, 2},
            {26, 30, 0, 0},
            {10, 60, 0, 0},
            {-1, -1, 0, 0},
    };
    static int[][] M14_LOCATE_2 = {
            {26, 34, 0, 0},
            {0, 25, 17, 0},
            {26, 4, 18, 2},
            {50, 10, 3, 2},
            {26, 30, 0, 0},
            {26, 34, 0, 0},
            {0, 25, 17, 0},
            {26, 4, 18, 2},
            {50, 10, 3, 2},
            {26, 30, 0, 0},
            {10, 60, 0, 0},
            {-1, -1, 0, 0},
    };
    static int[][] M14_LOCATE_3 = {
            {0, 25, 17, 0},
            {26, 4, 18, 2},
            {50, 10, 3, 2},
            {26, 30, 0, 0},
            {26, 34, 0, 0},
            {0, 25, 17, 0},
            {26, 4, 18, 2},
            {50, 10, 3, 2},
            {26, 30, 0, 0},
            {10, 60, 0, 0},
            {-1, -1, 0, 0},
    };
    static int[] M14_OFS_1 = new int[]{
            0, 0, 212, 2, 0, 211, 6, 0, 210, 10, 0, 209, 13, 0, 208,
    };
    static int[] M14_OFS_2 = new int[]{
            0, 0, 208, 0, 1, 209, 4, 4, 210, 7, 6, 211, 10, 8, 212,
    };
    static int[] M14_OFS_3 = new int[]{
            0, 0, 208, -2, 1, 209, -4, 4, 210, -6, 6, 211, -7, 8, 212,
    };
    static int[] M14_OFS_4 = new int[]{
            0, 0, 212, -3, 0, 211, -6, 0, 210, -7, 0, 209, -9, 0, 208,
    };
    static int[][] M14_OFS_TBL = new int[][]{M14_OFS_1, M14_OFS_2, M14_OFS_3, M14_OFS_4};
    static int[] MAGIC_21_DT1 = new int[]{
            0, 1, 13, 1, 0, 13, 0, -1, 13, -1, 0, 13
    };
    static int[] MAGIC_21_DT2 = new int[]{
            -1, 2, 14, 0, 2, 13, 2, 2, 14, 2, 0, 13,
            2, -1, 14, 0, -2, 13, -1, -1, 14, -2, 0, 13
    };
    static int[] MAGIC_21_DT3 = new int[]{
            -2, 3, 14, -1, 3, 13, 1, 3, 13, 3, 3, 14, 3, 1, 13, 3, -1, 13, 3, -2, 14, 1, -3, 13,
            -1, -3, 13, -2, -2, 14, -3, -1, 13, -3, 1, 13
    };
    static int[] MAGIC_21_DT4 = new int[]{
            0, 0, 13, 0, 2, 13, -2, 1, 13, -2, 3, 13, -4, 2, 13, -9, 4, 14
    };
    static int[] MAGIC_21_DT5 = new int[]{
            0, 0, 13, 0, -2, 13, 2, -1, 13, 2, -3, 13, 4, -2, 13, 9, -4, 14
    };
    static int MAGIC_23_OFSY = 0;
    static int MAGIC_23_OFSX = 0;
    static int MAGIC_23_OFSP = 0;
    static int[] OLORA_CC = new int[]{
            0, 1, 2, 0, 4, 6, 5, 6, 4, 5, 7, 2, 3, 7, 3, 1
    };
    static byte[] OLORA_PAL = new byte[]{
            0, 0, 0, 2, 2, 2, 4, 4, 4, 0, 0, 0,
            8, 8, 8, 12, 12, 12, 10, 10, 10, 12, 12, 12,
            8, 8, 8, 10, 10, 10, 14, 14, 14, 4, 4, 4,
            6, 6, 6, 14, 14, 14, 6, 6, 6, 2, 2, 2
    };
    static MAGICS[] MAGIC_29_WORK = new MAGICS[64];
    static int MAKE_HELPCHR_BL = 0;
    static MagicEntry[][] MAGIC_TABLE = new MagicEntry[64][2];
    static byte[] PAL_EDIT = new byte[48];
    static byte[] PAL_SAVE = new byte[48];
    static int MAGIC_FLAG = 0;
    static Fight.FIGHT_S MAGIC_SOURCE = null;
    static Fight.FIGHT_S MAGIC_TARGET = null;
    static int MAGIC1_FLAG = 0;
    static int MAGIC_WAITLOOP = 0;
    static MAGICS[] MAGIC_WORK = new MAGICS[0x40];

    class MAGIC_4_0 extends MagicEntry {
        @Override
        void entry(Fight.FIGHT_S de) {
            F_Init.MAGIC_READ_M5();
            MAGIC_SOURCE = de;
            ANALOG_RED();
        }
    }

    class MAGIC_4_1 extends MagicEntry {
        @Override
        void entry(Fight.FIGHT_S dx) {
            MAGIC_FLAG = 1;
            int chargeCount = 64;
            int ch = chargeCount;
            int cl = -8;
            int al = 0x4;
            int ah = 0;
            MAGICS bx = GET_MAGIC_WORK();
            bx.MAGIC_WRKM[0] =
                    MAGIC_WORK_SET(bx, ch, cl, al, new MAGIC_MOV4_1(), ah);
            bx.MAGIC_WRKM[1] =
                    MAGIC_WORK_SET(GET_MAGIC_WORK(), ch, cl, 0x4, null, 0x2);
            bx.MAGIC_WRKM[2] =
                    MAGIC_WORK_SET(GET_MAGIC_WORK(), ch, cl, 0x4, null, 0x4);
            bx.MAGIC_WRKM[3] =
                    MAGIC_WORK_SET(GET_MAGIC_WORK(), ch, cl, 0x4, null, 0x5);
            bx.MAGIC_WRKM[4] =
                    MAGIC_WORK_SET(GET_MAGIC_WORK(), ch, cl, 0x4, null, 0x6);
            MAGIC_DIRSET(bx, bx.MAGIC_X, bx.MAGIC_Y, 0x1a, 0x22);
        }
    }
}

public class Magic {

    static int MAGIC_FLAG;
    
    
    static Fight.FIGHT_S MAGIC_SOURCE;

    static Fight.FIGHT_S MAGIC_TARGET;

    static int MAGIC1_FLAG;

    static int MAGIC_WAITLOOP;
    

    class MAGIC_MOV12_1 extends MagicExec {

        @Override
        void exec(MAGICS SI)  {
            int ax = ++SI.MAGIC_CNT;
            if ((ax & 7) == 0)
                FSub.SET_DAMAGE_ALL(MAGIC_SOURCE, 1);
            if (MAGIC_MOV_DDA_L(SI, 4) != 0) {
                int BL = SI.MAGIC_TMP;
                int[] BPA = M12_OFS_TBL[BL & 0xf];
                ax = (BL >> 4) & 1;
                if (SI.MAGIC_WRK7 != 0)
                    ax = 7;
                SI.MAGIC_WRKM[0].MAGIC_NO = ax + 0;
                SI.MAGIC_WRKM[1].MAGIC_NO = ax + 2;
                if (SI.MAGIC_WRK7 != 0)
                    SI.MAGIC_WRKM[1].MAGIC_EXIST = Z80._SET(6, SI.MAGIC_WRKM[1].MAGIC_EXIST);
                {
                    int BP = 0;
                    int cx = 0;
                    for (; cx < 5; cx++) {
                        MAGICS DI = SI.MAGIC_WRKM[cx];
                        int AH = SI.MAGIC_X + BPA[BP + 0];
                        int AL = SI.MAGIC_Y + BPA[BP + 1];
                        if (cx != 0) {
                            AH += Tool.RND_X(2) - 1;
                            AL += Tool.RND_X(2) - 1;
                        }
                        DI.MAGIC_X = AH;
                        DI.MAGIC_Y = AL;
                        if (Z80._BIT(1, SI.MAGIC_EXIST)==0)
                            DI.MAGIC_EXIST = Z80._RES(1, DI.MAGIC_EXIST);
                        else
                            DI.MAGIC_EXIST = Z80._SET(1, DI.MAGIC_EXIST);
                        DI.MAGIC_PB.PB_PRIO = BPA[BP + 2];
                        BP += 3;
                    }
                }
                return;
            }
            int bx = ++SI.MAGIC_CNT2;
            {
                int DH = M12_LOCATE[bx][0];
                int DL = M12_LOCATE[bx][1];
                if (DH == 0x80 && DL == 0x80) {
                    SI.MAGIC_WRK7 = 1;
                    bx = ++SI.MAGIC_CNT2;
                    DH = M12_LOCATE[bx][0];
                    DL = M12_LOCATE[bx][1];
                }
                int AL = M12_LOCATE[bx][2];
                int AH = M12_LOCATE[bx][3];
                if (DH == -1) {
                    for (int cx = 0; cx < 5; cx++) {
                        MAGICS si = SI.MAGIC_WRKM[cx];
                        MAGIC_KILL(si);
                        si.MAGIC_EXIST= Z80._SET(6, si.MAGIC_EXIST);
                    }
                    MAGIC_FLAG = 0xff;
                    ANALOG_BACK();
                    return;
                }
                SI.MAGIC_EXIST = Z80._RES(1, SI.MAGIC_EXIST);
                SI.MAGIC_EXIST |= AH;
                SI.MAGIC_TMP = AL;
                MAGIC_DIRSET(SI, SI.MAGIC_X, SI.MAGIC_Y, DH, DL);
            }
            exec(SI); 
        }
    }

    class MAGIC_13_0 extends MagicEntry {
        @Override
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M9();
            MAGIC_TARGET = GET_GROW_CHR(SI);
        }
    }

    class MAGIC_13_1 extends MagicEntry {
        @Override
        void entry(Fight.FIGHT_S SI)  {
            Fight.FIGHT_S[] _DI_p = FSub.GET_UNREV_WORK(SI);
            for (int cx = 0; cx < 6; cx++) {
                Fight.FIGHT_S DI = _DI_p[cx];
                if (DI.FG_EXIST != 0) {
                    MAGIC_TARGET = DI;
                    MAGIC_13_1_ magic = new MAGIC_13_1_();
                    magic.entry(SI);
                }
            }
            MAGIC_WAITLOOP = 40;
        }

    }

    class MAGIC_13_1_ extends MagicEntry {
        @Override
        void entry(Fight.FIGHT_S SI) {
            Fight.FIGHT_S DI = MAGIC_TARGET;
            FSub.XY2VXY(DI.FG_X, DI.FG_Y);
            int CH = FSub.XY2VXY_CX;
            int CL = FSub.XY2VXY_DX / 8;
            int DH = -24;
            int AL = 8;
            int AH = 19;
            MAGICS bx = GET_MAGIC_WORK();
            MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_13_CTRL(DI,DH), AH);
            bx.MAGIC_EXIST = Z80._SET(6, bx.MAGIC_EXIST);
        }

    }

    class MAGIC_13_CTRL extends MagicExec {

        Fight.FIGHT_S _WRK1;

        int _WRK2;

        MAGIC_13_CTRL(Fight.FIGHT_S DI, int w2) {
            _WRK1 = DI;
            _WRK2 = w2;
        }

        @Override
        void exec(MAGICS SI) {
            int ax = ++SI.MAGIC_CNT;
            if (ax == 24) {
                MAGIC_KILL(SI);
                MAGIC_FLAG = 0xff;
            }
            Fight.FIGHT_S DI = _WRK1;
            if (ax >= 12 && (ax & 2) != 0)
                DI.FG_COLOR = 7;
            if ((ax & 1) == 0) {
                int DL = DI.FG_PB.PB_PRIO;
                int[] _di;
                int BH, BL;
                switch (DI.FG_SIZE) {
                case 0:
                    _di = MAGIC_7_MOVTBL1;
                    BH = 2;
                    BL = 4;
                    break;
                case 1:
                    _di = MAGIC_7_MOVTBL2;
                    BH = 0;
                    BL = 6;
                    break;
                default:
                    _di = MAGIC_7_MOVTBL3;
                    BH = 0;
                    BL = 8;
                }
                int CH = SI.MAGIC_X - BH;
                int CL = SI.MAGIC_Y - BL + Tool.RND_X(BL) + _WRK2;
                ax = SI.MAGIC_ID;
                int AH = SI.MAGIC_NO;
                MAGICS bx = GET_MAGIC_WORK();
                MAGIC_WORK_SET(bx, CH, CL, ax, new MAGIC_13_MOV(0, CH, CL, _di, DL), AH);
            }
            _WRK2++;
        }

    }

    class MAGIC_13_MOV extends MagicExec {

        int _WRK1;

        int _WRK2H, _WRK2L;

        int[] _WRK3;

        int _WRK4;

        MAGIC_13_MOV(int w1, int CH, int CL, int[] DI, int DL) {
            _WRK1 = w1;
            _WRK2H = CH;
            _WRK2L = CL;
            _WRK3 = DI;
            _WRK4 = DL;
        }

        @Override
        void exec(MAGICS SI)  {
            if (_WRK1 == 0 || MAGIC_MOV_DDA_L(SI, 2) == 0) {
                int CH = SI.MAGIC_X, CL = SI.MAGIC_Y;
                int bx = _WRK1 * 3;
                int[] di = _WRK3;
                int DH = di[bx + 0];
                int DL = di[bx + 1];
                if (DH == 0x80 && DL == 0x80) {
                    MAGIC_KILL(SI);
                    return;
                }
                DL += _WRK2L;
                DH += _WRK2H;
                MAGIC_DIRSET(SI, CH, CL, DH, DL);

                SI.MAGIC_PB.PB_PRIO = _WRK4 + di[bx + 2];
                _WRK1++;
                exec(SI);
            }
        }

    }

    class MAGIC_14_0 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M6();
            MAGIC_SOURCE = SI;
            ANALOG_BLUE();
        }

    }

    class MAGIC_14_1 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI)  {
            MAGIC_14_2(SI, M14_LOCATE_1);
            MAGIC_14_2(SI, M14_LOCATE_2);
            MAGIC_14_2(SI, M14_LOCATE_3);
            MAGIC_WAITLOOP = 24;
        }

    }

    void MAGIC_14_2(Fight.FIGHT_S SI, int[][] BP) {
        int CH = BP[0][0];
        int CL = BP[0][1];
        MAGIC_FLAG = 1;

        int AL = 5;
        int AH = 0;
        MAGICS bx = GET_MAGIC_WORK();
        bx.MAGIC_WRKM[0] = MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_MOV14_1(BP), AH);
        MAGICS DI = bx;
        bx = GET_MAGIC_WORK();
        AH = 2;
        DI.MAGIC_WRKM[1] = MAGIC_WORK_SET(bx, CH, CL, AL, null, AH);
        bx = GET_MAGIC_WORK();
        AH = 4;
        DI.MAGIC_WRKM[2] = MAGIC_WORK_SET(bx, CH, CL, AL, null, AH);
        bx = GET_MAGIC_WORK();
        AH = 5;
        DI.MAGIC_WRKM[3] = MAGIC_WORK_SET(bx, CH, CL, AL, null, AH);
        bx = GET_MAGIC_WORK();
        AH = 6;
        DI.MAGIC_WRKM[4] = MAGIC_WORK_SET(bx, CH, CL, AL, null, AH);
    }

    class MAGIC_MOV14_1 extends MagicExec {

        int[][] _WRK6;

        MAGIC_MOV14_1(int[][] BP) {
            _WRK6 = BP;
        }

        @Override
        void exec(MAGICS SI)  {
            int ax = ++SI.MAGIC_CNT;
            if ((ax & 7) == 0)
                FSub.SET_DAMAGE_ALL(MAGIC_SOURCE, 1);
            if (MAGIC_MOV_DDA_L(SI, 3) != 0) {
                int BL = SI.MAGIC_TMP;
                int[] BPA = M14_OFS_TBL[BL & 0xf];
                ax = (BL >> 4) & 1;

                SI.MAGIC_WRKM[0].MAGIC_NO = ax + 0;
                SI.MAGIC_WRKM[1].MAGIC_NO = ax + 2;
                {
                    int BP = 0;
                    int cx = 0;
                    for (; cx < 5; cx++) {
                        MAGICS DI = SI.MAGIC_WRKM[cx];
                        int AH = SI.MAGIC_X + BPA[BP + 0];
                        int AL = SI.MAGIC_Y + BPA[BP + 1];
                        if (cx != 0) {
                            AH += Tool.RND_X(2) - 1;
                            AL += Tool.RND_X(2) - 1;
                        }
                        DI.MAGIC_X = AH;
                        DI.MAGIC_Y = AL;
                        if (Z80._BIT(1, SI.MAGIC_EXIST)==0)
                            DI.MAGIC_EXIST = Z80._RES(1, DI.MAGIC_EXIST);
                        else
                            DI.MAGIC_EXIST = Z80._SET(1, DI.MAGIC_EXIST);
                        DI.MAGIC_PB.PB_PRIO = BPA[BP + 2];
                        BP += 3;
                    }
                }
                return;
            }
            int bx = ++SI.MAGIC_CNT2;
            {
                int DH = _WRK6[bx][0];
                int DL = _WRK6[bx][1];
                int AL = _WRK6[bx][2], AH = _WRK6[bx][3];
                if (DH == -1) {
                    for (int cx = 0; cx < 5; cx++) {
                        MAGICS si = SI.MAGIC_WRKM[cx];
                        MAGIC_KILL(si);
                        si.MAGIC_EXIST = Z80._SET(6, si.MAGIC_EXIST);
                    }
                    MAGIC_FLAG = 0xff;
                    ANALOG_BACK();
                    return;
                }
                SI.MAGIC_EXIST = Z80._RES(1, SI.MAGIC_EXIST);
                SI.MAGIC_EXIST |= AH;
                SI.MAGIC_TMP = AL;
                MAGIC_DIRSET(SI, SI.MAGIC_X, SI.MAGIC_Y, DH, DL);
            }
            exec(SI);
        }

    }

    class MAGIC_15_1 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            Fight.FIGHT_S[] _DI_p = FSub.GET_REV_WORK(SI);
            for (int cx = 0; cx < 6; cx++) {
                Fight.FIGHT_S DI = _DI_p[cx];
                if (DI.FG_EXIST != 0) {
                    MAGIC_15_1_ magic = new MAGIC_15_1_();
                    magic.entry(DI);
                }
            }
        }

    }

    class MAGIC_15_1_ extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            FSub.XY2VXY(SI.FG_X,SI.FG_Y);
            int CH = FSub.XY2VXY_CX;
            int CL = FSub.XY2VXY_DX / 8;
            int AL = 0;
            int AH = 0;
            MAGICS bx = GET_MAGIC_WORK();
            MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_15_CTRL(), AH);
            bx.MAGIC_PB.PB_PRIO = SI.FG_PB.PB_PRIO + 1;
            bx.MAGIC_PB.PB_FLAG = Z80._SET(1, bx.MAGIC_PB.PB_FLAG);
            bx.MAGIC_PB.PB_SRCSELEntry = new MAGIC_15_LINE();
            bx.MAGIC_PB.PB_SRCOFS = 0;
        }

    }

    class MAGIC_15_CTRL extends MagicExec {

        @Override
        void exec(MAGICS SI) {
            int ax = ++SI.MAGIC_CNT;
            if (ax >= 16) {
                MAGIC_FLAG = (int) 0xff;
                MAGIC_KILL(SI);
            }
        }

    }

    class MAGIC_15_LINE extends Fight.PUTBUFEntry {

        // draws a striped pattern in a random colour pair, row by row upwards
        @Override
        void proc(Fight.PUTBUF_S SI, int CH, int AX, int DX) {
            int di = (int) DX + 0xa00;
            int dx = (int) AX + 32;
            for (int cx = 0; cx < 2; cx++) {
                byte b0 = (byte) 0x88;
                byte b1 = (byte) 0x88;
                byte b2 = (byte) 0x88;
                byte b3 = (byte) 0x88;
                int ah = Tool.RANDOM();
                int al = Tool.RANDOM();
                GRCG egc = new GRCG(ah, al);
                int _di = di;
                for (int c = dx; c >= 16; c--, _di-=80) {
                    egc.write(_di + 0, b0);
                    egc.write(_di + 1, b1);
                    egc.write(_di + 2, b2);
                    egc.write(_di + 3, b3);
                    egc.write(_di + 4, b0);
                    egc.write(_di + 5, b1);
                    egc.write(_di + 6, b2);
                    egc.write(_di + 7, b3);
                }
            }
        }

    }

    class MAGIC_16_0 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            MAGIC_FLAG = 0xff;
        }

    }

    class MAGIC_17_0 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            MAGIC_FLAG = 0xff;
        }

    }

    class MAGIC_18_0 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            MAGIC_FLAG = 0xff;
        }

    }

    class MAGIC_19_0 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            MAGIC_FLAG = 0xff;
        }

    }

    class MAGIC_20_0 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M9();
            MAGIC_FLAG = 1;
        }

    }

    class MAGIC_20_1 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            MAGIC_SOURCE = SI;
            MAGICS bx = GET_MAGIC_WORK();
            MAGIC_WORK_SET(bx, 0, 0, 0, new MAGIC_MOV20_1(), 0);
            bx.MAGIC_CNT = 0;
            bx.MAGIC_EXIST = Z80._SET(6, bx.MAGIC_EXIST);
            Magic2.KUMORI_RD();
            Fight.BETWEEN = new KUMORI_PUT();
        }

    }

    class KUMORI_PUT extends Fight.BETWEENEntry {

        @Override
        void proc() {
            Magic2.KUMORI_PUT_();
        }

    }

    class MAGIC_MOV20_1 extends MagicExec {

        @Override
        void exec(MAGICS SI) {
            int ax = ++SI.MAGIC_CNT;
            if (ax >= 40) {
                MAGIC_KILL(SI);
                MAGIC_FLAG = 0xff;
                Fight.BETWEEN = null;
                return;
            }
            if ((ax & 7) == 0)
                FSub.SET_DAMAGE_ALL(MAGIC_SOURCE, 1);
            if (ax >= 32)
                return;
            for (int cx = 0; cx < 4; cx++) {
                int CL, DL;
                if (Z80._BIT(0, MAGIC_SOURCE.FG_FLAG) == 0) {
                    CL = 7;
                    DL = 0;
                } else {
                    CL = 0;
                    DL = 7;
                }
                int CH = Tool.RND_X(7), DH = CH;
                FSub.XY2VXY(4,CL);
                int ch = Math.max(FSub.XY2VXY_CX - 6 * CH + (Tool.RND_X(8) - 8), 0);
                int cl = Math.max((FSub.XY2VXY_DX - 24 * CH) / 8 + (Tool.RND_X(8) - 4), 0);
                int AH = Tool.RND_X(4) + 13;
                int AL = 8;
                MAGICS bx = GET_MAGIC_WORK();
                MAGIC_WORK_SET(bx, ch, cl, AL, new MAGIC_MOV20_2(), AH);
                CH = DH;
                CL = DL;
                FSub.XY2VXY(4,CL);
                DH = FSub.XY2VXY_CX - 6 * CH;
                DL = (FSub.XY2VXY_DX - 24 * CH) / 8;
                MAGIC_DIRSET(bx, bx.MAGIC_X, bx.MAGIC_Y, DH, DL);
                bx.MAGIC_PB.PB_PRIO = 0xd0;
            }
        }

    }

    class MAGIC_MOV20_2 extends MagicExec {

        @Override
        void exec(MAGICS SI){
            if (MAGIC_MOV_DDA_L(SI, 4) == 0) {
                MAGIC_KILL(SI);
            }
        }

    }

    class MAGIC_21_0 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M1();
            ANALOG_DARK();
            MAGIC_FLAG = 1;
        }

    }

    class MAGIC_21_1 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            MAGIC_SOURCE = SI;
            FSub.XY2VXY(SI.FG_X, SI.FG_Y);
            int CH = FSub.XY2VXY_CX;
            int CL = FSub.XY2VXY_DX / 8;
            if (Z80._BIT(0, SI.FG_FLAG) == 0) {
                CH += 7;
                CL -= 10;
            } else {
                CH -= 4;
                CL -= 7;
            }
            int AL = 0;
            int AH = 13;
            MAGICS bx = GET_MAGIC_WORK();
            MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_MOV21_0(), AH);
            bx.MAGIC_PB.PB_PRIO = SI.FG_PB.PB_PRIO - 1;
            MAGIC1_FLAG = 1;
        }

    }

    class MAGIC_MOV21_0 extends MagicExec {

        @Override
        void exec(MAGICS SI) {
            int ax = ++SI.MAGIC_CNT;
            if (ax >= 32) {
                MAGIC1_FLAG = 0;
                MAGIC_KILL(SI);
                MAGICS bx = GET_MAGIC_WORK();
                MAGIC_WORK_SET(bx, 0, 0, 0, new MAGIC_MOV21_2(), 0);
                bx.MAGIC_CNT = 0;
                bx.MAGIC_EXIST = Z80._SET(6, bx.MAGIC_EXIST);
                return;
            }
            int[] BX;
            int count;
            if (ax == 8) {
                BX = MAGIC_21_DT1;
                count = 4;
            } else if (ax == 16) {
                BX = MAGIC_21_DT2;
                count = 8;
            } else if (ax == 24) {
                BX = MAGIC_21_DT3;
                count = 12;
            } else {
                return;
            }
            {
                int bxi = 0;
                for (int c = 0; c < count; c++) {
                    int CH = SI.MAGIC_X + BX[bxi + 0];
                    int CL = SI.MAGIC_Y + BX[bxi + 1];
                    int AH = BX[bxi + 2];
                    int AL = 0;
                    {
                        MAGICS bx = GET_MAGIC_WORK();
                        MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_MOV21_1(), AH);
                        bx.MAGIC_PB.PB_PRIO = SI.MAGIC_PB.PB_PRIO;
                    }
                    bxi += 3;
                }
            }
        }

    }

    class MAGIC_MOV21_1 extends MagicExec {

        @Override
        void exec(MAGICS SI){
            if (MAGIC1_FLAG==0)
                MAGIC_KILL(SI);
            else
                SI.MAGIC_NO=(Tool.RND_X(2)+13);
        }
    }

    static int[] MAGIC_7_MOVTBL1;

    static int[] MAGIC_7_MOVTBL2;

    static int[] MAGIC_7_MOVTBL3;

    static int[][] M12_LOCATE;

    static int[][] M12_OFS_TBL;

    static int[][] M14_LOCATE_1;

    static int[][] M14_LOCATE_2;

    static int[][] M14_LOCATE_3;

    static int[][] M14_OFS_TBL;

    static int[] MAGIC_21_DT1;

    static int[] MAGIC_21_DT2;

    static int[] MAGIC_21_DT3;

}

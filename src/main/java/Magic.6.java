public class Magic {

    static int[] OLORA_CC;

    static byte[] OLORA_PAL;

    static int SEARCH_FORWARD_CH;
    static int SEARCH_FORWARD_CL;
    static int MAGIC_FLAG;
    static int MAGIC1_FLAG;

    class MAGIC_26_1 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            Mouse.MOUSE_CL();
            Vram.ACT_();
            Vram.SC_COPY_();
            Vram.ACT_();
            Fight.VRAM_PUSH();
            int color;
            for (int i=0; i<16; i++) {
                if (i != (color= OLORA_CC[i])) {
                    Vram.COLOR_CHANGE(0, 80, 200, i, color);
                }
            }
            Vram.ANALOG_FADE(OLORA_PAL, 0, 8);
            Vram.ANALOG_WAIT();
            Vram.DIS_S();
            Vram.ANALOG_AP_DAT();
            Vram.SC_COPY_();
            Vram.ACT_();
            System.arraycopy(Work.NOW_PAL, 0, PAL_EDIT, 0, 48);
            int wk_de =11560;
            int wk_bc =34;
            int wk_xc =5;
            for (int i=0; i<wk_bc; i++) {
                Magic2.OLORA_VIEW(wk_de, wk_bc, wk_xc);
                PAL_SFT();
                Tool.TIME_I(8);
                wk_xc += 5;
                wk_de -= 340;
            }
            for (int i=0; i<6; i++) {
                PAL_SFT();
                Tool.TIME_I(8);
            }
            Vram.ANALOG_FADE(Work.WHITE_, 0, 8);
            Fight.VRAM_POP();
            Vram.ANALOG_WAIT();
            Vram.DIS_S();
            Vram.ACT_();
            F_Init.DISP_FBACK();
            Fight.VRAM_PUSH();
            MAGIC_FLAG = 0xff;
        }
    }

    static byte[] PAL_EDIT;
    // Rotates palette colours 8..14 up by one slot (colour 14 wraps to 8) and applies the palette.
    static void PAL_SFT() {
        int wk_ix=0x2a;
        int wk_iy=0x2d;
        byte wk_a=PAL_EDIT[0x2a];
        byte wk_b=PAL_EDIT[0x2b];
        byte wk_c=PAL_EDIT[0x2c];
        for (int i=0; i<0x12; i++) {
            PAL_EDIT[--wk_iy] = PAL_EDIT[--wk_ix];
        }
        PAL_EDIT[0x18] = wk_a;
        PAL_EDIT[0x19] = wk_b;
        PAL_EDIT[0x1a] = wk_c;
        Vram.ANALOG(PAL_EDIT, 0);
    }

    class MAGIC_27_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            Magic2.FLARE_RD();
            MAGIC_FLAG = 1;
        }
    }
    class MAGIC_27_1 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            new Magic2.FLARE();
            Vram.ANALOG_FADE(Work.WHITE_, 0, 4);
            FSub.SET_DAMAGE_ALL(fighter, 1);
            Vram.ANALOG_WAIT();
            Vram.ANALOG_FADE(Work.AP_DAT, 0, 4);
            MAGIC_FLAG = 0xff;
        }
    }

    static MAGICS[] MAGIC_29_WORK;
    class MAGIC_28_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M4();
            MAGIC_FLAG = 1;
        }
    }
    static Fight.FIGHT_S MAGIC_SOURCE;
    static Fight.FIGHT_S MAGIC_TARGET;
    class MAGIC_28_1 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            MAGIC_SOURCE = fighter;
            if (null == (MAGIC_TARGET = SEARCH_FORWARD(MAGIC_SOURCE))) {
                MAGIC_FLAG = 0xff;
                return;
            }
            FSub.XY2VXY(SEARCH_FORWARD_CH, SEARCH_FORWARD_CL);
            int wk_ch =FSub.XY2VXY_CX;
            int wk_cl =(FSub.XY2VXY_DX/8) - 14;
            MAGICS wk = GET_MAGIC_WORK();
            MAGIC_WORK_SET(wk, wk_ch, wk_cl, 3, new MAGIC_28_CTRL(), 0);
        }
    }
    class MAGIC_28_CTRL extends MagicExec {
        void exec(MAGICS bx) {
            bx.MAGIC_NO =++bx.MAGIC_CNT & 3;
            if (bx.MAGIC_CNT >= 32) {
                FSub.SET_DAMAGE_1(MAGIC_SOURCE, MAGIC_TARGET, 1);
                MAGIC_KILL(bx);
                MAGIC_FLAG = 0xff;
                return;
            }
            if (bx.MAGIC_CNT >= 15) {
                for (int i=0; i<4; i++) {
                    int wk_ix = bx.MAGIC_X + Tool.RND_X(4);
                    int wk_xh = bx.MAGIC_Y + 4;
                    int wk_dl =Tool.RND_X(6) + 10;
                    MAGICS wk = GET_MAGIC_WORK();
                    MAGIC_WORK_SET(wk, wk_ix, wk_xh, 3, new MAGIC_28_SLAVE(), wk_dl);
                    wk_ix =Tool.RND_X(24);
                    if (wk_ix >= 12) {
                        wk_xh =wk_ix - 12;
                    } else {
                        wk_xh =11 - wk_ix;
                    }
                    if (wk_xh < 9) {
                        wk_xh >>= 1;
                    } else {
                        wk_xh -= 4;
                    }
                    wk_xh =bx.MAGIC_Y + 20 - wk_xh;
                    wk_ix =bx.MAGIC_X + (wk_ix - 12);
                    MAGIC_DIRSET(wk, wk.MAGIC_X, wk.MAGIC_Y, wk_ix, wk_xh);
                }
            }
        }
    }
    class MAGIC_28_SLAVE extends MagicExec {
        void exec(MAGICS bx) {
            if (MAGIC_MOV_DDA_L(bx, 2) == 0) {
                MAGIC_KILL(bx);
            }
        }
    }

    class MAGIC_29_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M4();
            MAGIC_FLAG = 1;
        }
    }
    class MAGIC_29_1 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            MAGIC_SOURCE = fighter;
            MAGICS wk;
            wk = GET_MAGIC_WORK();
            MAGIC_WORK_SET(wk, 0, 0, 0, new MAGIC_29_CTRL(), 0);
            wk.MAGIC_EXIST = Z80._SET(6, wk.MAGIC_EXIST);
            int wk_ix=0;
            for (int i=12; i<80; i+=14) {
                for (int k=12; k!=0; k--) {
                    int wk_ch = i + Tool.RND_X(3) - 1;
                    int wk_cl = (k-1) * 4;
                    int wk_dl =Tool.RND_X(6) + 10;
                    wk = GET_MAGIC_WORK();
                    MAGIC_WORK_SET(wk, wk_ch, wk_cl, 3, new MAGIC_29_SLAVE(), wk_dl);
                    MAGIC_29_WORK[wk_ix++] = wk;
                }
            }
        }
    }
    class MAGIC_29_CTRL extends MagicExec {
        void exec(MAGICS bx) {
            if (++bx.MAGIC_CNT >= 32) {
                MAGIC_KILL(bx);
                MAGIC_FLAG = 0xff;
                return;
            }
            if ((bx.MAGIC_CNT & 7) == 0) {
                FSub.SET_DAMAGE_ALL(MAGIC_SOURCE, 1);
            }
            int bxi=0;
            MAGICS bx2;
            for (int i=0; i<5; i++) {
                bx2 = MAGIC_29_WORK[bxi++];
                int wk_ix = bx2.MAGIC_X + (Tool.RND_X(3) - 1);
                bx2.MAGIC_X = wk_ix;
                for (int k=0; k<11; k++) {
                    bx2 = MAGIC_29_WORK[bxi++];
                    bx2.MAGIC_X =wk_ix + Tool.RND_X(3) - 1;
                }
            }
        }
    }
    class MAGIC_29_SLAVE extends MagicExec {
        void exec(MAGICS bx) {
            if (++bx.MAGIC_CNT >= 30) {
                MAGIC_KILL(bx);
            }
        }
    }

    class MAGIC_30_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M9();
            MAGIC_FLAG = 1;
        }
    }
    class MAGIC_30_1 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            MAGIC_SOURCE = fighter;
            int wk_ix, wk_xh;
            int wk_iy;
            int wk_ch, wk_cl;
            FSub.XY2VXY(fighter.FG_X, fighter.FG_Y);
            wk_ix =FSub.XY2VXY_CX;
            wk_xh =FSub.XY2VXY_DX/8;
            MAGICS wk = GET_MAGIC_WORK();
            MAGIC_WORK_SET(wk, wk_ix, wk_xh, 8, new MAGIC_30_CTRL(), 28);
            wk_iy =fighter.FG_PB.PB_PRIO;
            wk_ix =fighter.FG_X;
            if (Z80._BIT(0, fighter.FG_FLAG) == 0) {
                wk.MAGIC_X += 6;
                wk.MAGIC_Y -= 6;
                wk_xh =0;
                wk_iy -= 15;
            } else {
                wk.MAGIC_X -= 3;
                wk.MAGIC_Y -= 3;
                wk.MAGIC_NO++;
                wk_xh =7;
                wk_iy += 6;
            }
            wk.MAGIC_PB.PB_PRIO = wk_iy;
            FSub.XY2VXY(wk_ix, wk_xh);
            wk_ch =FSub.XY2VXY_CX;
            wk_cl =FSub.XY2VXY_DX/8;
            if (Z80._BIT(0, fighter.FG_FLAG) == 0) {
                wk_ch += 6;
                wk_cl -= 3;
            } else {
                wk_ch -= 6;
                wk_cl += 3;
            }
            wk.MAGIC_WRKmH =wk_ch;
            wk.MAGIC_WRKmL =wk_cl;
            MAGIC1_FLAG = 1;
        }

    }
    class MAGIC_30_CTRL extends MagicExec {
        void exec(MAGICS bx) {
            if (++bx.MAGIC_CNT >= 15) {
                MAGIC_KILL(bx);
                MAGIC_FLAG = 0xff;
                MAGIC1_FLAG = 0;
                return;
            }
            if (Magic2.MAGIC_MOV_ADD(bx) == 0) {
                return;
            }
            int wk_ix =bx.MAGIC_X;
            int wk_xh =bx.MAGIC_Y;
            MAGICS bx2;
            for (int i=0; i<3; i++) {
                bx2 = GET_MAGIC_WORK();
                MAGIC_WORK_SET(bx2, 0, 0, 8, new MAGIC_MOV30_1(), 30);
                int wk_iy =bx.MAGIC_PB.PB_PRIO;
                if (Z80._BIT(0, MAGIC_SOURCE.FG_FLAG) == 0) {
                    wk_ix -= 2;
                    wk_xh++;
                    wk_iy += 5;
                } else {
                    wk_ix += 2;
                    wk_xh--;
                    wk_iy -= 6;
                }
                bx2.MAGIC_PB.PB_PRIO = wk_iy;
                bx2.MAGIC_X = wk_ix + 1;
                bx2.MAGIC_Y = wk_xh + 1;
            }
        }

    }
    class MAGIC_MOV30_1 extends MagicExec {
        void exec(MAGICS bx) {
            if (MAGIC1_FLAG == 0) {
                MAGIC_KILL(bx);
            }
        }

    }

    class MAGIC_31_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M2();
            MAGIC_FLAG = 1;
        }
    }
    class MAGIC_31_1 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            MAGIC_SOURCE = fighter;
            int wk_ix, wk_xh;
            int wk_iy;
            int wk_ch, wk_cl;
            FSub.XY2VXY(fighter.FG_X, fighter.FG_Y);
            wk_ix =FSub.XY2VXY_CX;
            wk_xh =FSub.XY2VXY_DX/8;
            MAGICS wk = GET_MAGIC_WORK();
            MAGIC_WORK_SET(wk, wk_ix, wk_xh, 1, new MAGIC_31_CTRL(), 9);
            wk_iy =fighter.FG_PB.PB_PRIO;
            wk_ix =fighter.FG_X;
            if (Z80._BIT(0, fighter.FG_FLAG) == 0) {
                wk.MAGIC_X += 6;
                wk.MAGIC_Y -= 10;
                wk_xh =0;
                wk_iy -= 15;
            } else {
                wk.MAGIC_X -= 2;
                wk.MAGIC_Y -= 4;
                wk_xh =7;
                wk_iy += 6;
            }
            wk.MAGIC_PB.PB_PRIO = wk_iy;
            FSub.XY2VXY(wk_ix, wk_xh);
            wk_ch =FSub.XY2VXY_CX;
            wk_cl =FSub.XY2VXY_DX/8;
            if (Z80._BIT(0, fighter.FG_FLAG) == 0) {
                wk_ch += 6;
                wk_cl -= 3;
            } else {
                wk_ch -= 6;
                wk_cl += 3;
            }
            wk.MAGIC_WRKmH =wk_ch;
            wk.MAGIC_WRKmL =wk_cl;
            MAGIC1_FLAG = 1;
        }
    }
    class MAGIC_31_CTRL extends MagicExec {
        void exec(MAGICS bx) {
            if (++bx.MAGIC_CNT >= 20) {
                MAGIC_KILL(bx);
                MAGIC_FLAG = 0xff;
                MAGIC1_FLAG = 0;
                return;
            }
            if (Magic2.MAGIC_MOV_ADD(bx) == 0) {
                return;
            }
            int wk_ix =bx.MAGIC_X;
            int wk_xh =bx.MAGIC_Y;
            MAGICS bx2;
            for (int i=0; i<2; i++) {
                bx2 = GET_MAGIC_WORK();
                MAGIC_WORK_SET(bx2, 0, 0, 1, new MAGIC_MOV31_1(), 9);
                int wk_iy =bx.MAGIC_PB.PB_PRIO;
                if (Z80._BIT(0, MAGIC_SOURCE.FG_FLAG) == 0) {
                    wk_ix -= 3;
                    wk_xh++;
                    wk_iy += 7;
                } else {
                    wk_ix += 3;
                    wk_xh--;
                    wk_iy -= 7;
                }
                bx2.MAGIC_PB.PB_PRIO = wk_iy;
                bx2.MAGIC_X = wk_ix;
                bx2.MAGIC_Y = wk_xh;
            }
        }

    }
    class MAGIC_MOV31_1 extends MagicExec {
        void exec(MAGICS bx) {
            if (MAGIC1_FLAG == 0) {
                MAGIC_KILL(bx);
            }
            bx.MAGIC_NO++;
            if (bx.MAGIC_NO >= 12) {
                bx.MAGIC_NO=9;
            }
        }

    }

    class MAGIC_32_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M1();
            MAGIC_FLAG = 1;
        }
    }
    class MAGIC_32_1 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            MAGIC_SOURCE = fighter;
            int wk_ix, wk_xh;
            int wk_iy;
            int wk_ch, wk_cl;
            FSub.XY2VXY(fighter.FG_X, fighter.FG_Y);
            wk_ix =FSub.XY2VXY_CX;
            wk_xh =FSub.XY2VXY_DX/8;
            MAGICS wk = GET_MAGIC_WORK();
            MAGIC_WORK_SET(wk, wk_ix, wk_xh, 0, new MAGIC_32_CTRL(), 6);
            wk_iy =fighter.FG_PB.PB_PRIO;
            wk_ix =fighter.FG_X;
            if (Z80._BIT(0, fighter.FG_FLAG) == 0) {
                wk.MAGIC_X += 6;
                wk.MAGIC_Y -= 10;
                wk_xh =0;
                wk_iy -= 15;
            } else {
                wk.MAGIC_X -= 2;
                wk.MAGIC_Y -= 4;
                wk_xh =7;
                wk_iy += 6;
            }
            wk.MAGIC_PB.PB_PRIO = wk_iy;
            FSub.XY2VXY(wk_ix, wk_xh);
            wk_ch =FSub.XY2VXY_CX;
            wk_cl =FSub.XY2VXY_DX/8;
            if (Z80._BIT(0, fighter.FG_FLAG) == 0) {
                wk_ch += 6;
                wk_cl -= 3;
            } else {
                wk_ch -= 6;
                wk_cl += 3;
            }
            wk.MAGIC_WRKmH =wk_ch;
            wk.MAGIC_WRKmL =wk_cl;
            MAGIC1_FLAG = 1;
        }
    }
    class MAGIC_32_CTRL extends MagicExec {
        void exec(MAGICS bx) {
            if (++bx.MAGIC_CNT >= 20) {
                MAGIC_KILL(bx);
                MAGIC_FLAG = 0xff;
                MAGIC1_FLAG = 0;
                return;
            }
            if (Magic2.MAGIC_MOV_ADD(bx) == 0) {
                return;
            }
            int wk_ix =bx.MAGIC_X;
            int wk_xh =bx.MAGIC_Y;
            MAGICS bx2;
            for (int i=0; i<2; i++) {
                bx2 = GET_MAGIC_WORK();
                MAGIC_WORK_SET(bx2, 0, 0, 0, new MAGIC_MOV32_1(), 6);
                int wk_iy =bx.MAGIC_PB.PB_PRIO;
                if (Z80._BIT(0, MAGIC_SOURCE.FG_FLAG) == 0) {
                    wk_ix -= 3;
                    wk_xh++;
                    wk_iy += 7;
                } else {
                    wk_ix += 3;
                    wk_xh--;
                    wk_iy -= 7;
                }
                bx2.MAGIC_PB.PB_PRIO = wk_iy;
                bx2.MAGIC_X = wk_ix;
                bx2.MAGIC_Y = wk_xh;
            }
        }

    }
    class MAGIC_MOV32_1 extends MagicExec {
        void exec(MAGICS bx) {
            if (MAGIC1_FLAG == 0) {
                MAGIC_KILL(bx);
            }
            bx.MAGIC_NO++;
            if (bx.MAGIC_NO >= 9) {
                bx.MAGIC_NO=6;
            }
        }

    }

    class MAGIC_33_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M4();
            MAGIC_FLAG = 1;
        }
    }
    class MAGIC_33_1 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            MAGIC_SOURCE = fighter;
            int wk_ix, wk_xh;
            int wk_iy;
            int wk_ch, wk_cl;
            FSub.XY2VXY(fighter.FG_X, fighter.FG_Y);
            wk_ix =FSub.XY2VXY_CX;
            wk_xh =FSub.XY2VXY_DX/8;
            MAGICS wk = GET_MAGIC_WORK();
            MAGIC_WORK_SET(wk, wk_ix, wk_xh, 3, new MAGIC_33_CTRL(), 21);
            wk_iy =fighter.FG_PB.PB_PRIO;
            wk_ix =fighter.FG_X;
            if (Z80._BIT(0, fighter.FG_FLAG) == 0) {
                wk.MAGIC_X += 6;
                wk.MAGIC_Y -= 10;
                wk_xh =0;
                wk_iy -= 15;
            } else {
                wk.MAGIC_X -= 2;
                wk.MAGIC_Y -= 4;
                wk_xh =7;
                wk_iy += 6;
            }
            wk.MAGIC_PB.PB_PRIO = wk_iy;
            FSub.XY2VXY(wk_ix, wk_xh);
            wk_ch =FSub.XY2VXY_CX;
            wk_cl =FSub.XY2VXY_DX/8;
            if (Z80._BIT(0, fighter.FG_FLAG) == 0) {
                wk_ch += 6;
                wk_cl -= 3;
            } else {
                wk_ch -= 6;
                wk_cl += 3;
            }
            wk.MAGIC_WRKmH =wk_ch;
            wk.MAGIC_WRKmL =wk_cl;
            MAGIC1_FLAG = 1;
        }
    }
    class MAGIC_33_CTRL extends MagicExec {
        void exec(MAGICS bx) {
            if (++bx.MAGIC_CNT >= 20) {
                MAGIC_KILL(bx);
                MAGIC_FLAG = 0xff;
                MAGIC1_FLAG = 0;
                return;
            }
            if (Magic2.MAGIC_MOV_ADD(bx) == 0) {
                return;
            }
            int wk_ix =bx.MAGIC_X;
            int wk_xh =bx.MAGIC_Y;
            MAGICS bx2;
            for (int i=0; i<2; i++) {
                bx2 = GET_MAGIC_WORK();
                MAGIC_WORK_SET(bx2, 0, 0, 3, new MAGIC_MOV33_1(), 21);
                int wk_iy =bx.MAGIC_PB.PB_PRIO;
                if (Z80._BIT(0, MAGIC_SOURCE.FG_FLAG) == 0) {
                    wk_ix -= 3;
                    wk_xh++;
                    wk_iy += 8;
                } else {
                    wk_ix += 3;
                    wk_xh--;
                    wk_iy -= 8;
                }
                bx2.MAGIC_PB.PB_PRIO = wk_iy;
                bx2.MAGIC_X = wk_ix;
                bx2.MAGIC_Y = wk_xh;
            }
        }

    }
    class MAGIC_MOV33_1 extends MagicExec {
        void exec(MAGICS bx) {
            if (MAGIC1_FLAG == 0) {
                MAGIC_KILL(bx);
            }
        }

    }

    class MAGIC_34_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M4();
            MAGIC_FLAG = 1;
        }
    }
}

public class Magic {
    static void MAGIC_WRITE() {
        for(int c=0;c<64;c++) {
            MAGICS SI=MAGIC_WORK[c];
            if(Z80._BIT(0, SI.MAGIC_EXIST)==0)continue;

            if(SI.MAGIC_ENT!=null)
                SI.MAGIC_ENT.exec(SI);

            // bit 6 of MAGIC_EXIST: no sprite output
            if(Z80._BIT(6, SI.MAGIC_EXIST)==0)
                MAGIC_PUT(SI);
        }
    }

    static void MAGIC_PUT(MAGICS SI) {
        Fight.MAGIC_PATHEAD btop=Fight.MAGIC_PATTBL[SI.MAGIC_ID];
        SI.MAGIC_SX=btop.chrs[SI.MAGIC_NO].xsize;
        SI.MAGIC_SY=btop.chrs[SI.MAGIC_NO].ysize;

        if(Z80._BIT(1, SI.MAGIC_EXIST)==0)
            SI.MAGIC_PB.PB_FLAG=Z80._RES(0, SI.MAGIC_PB.PB_FLAG);
        else
            SI.MAGIC_PB.PB_FLAG=Z80._SET(0, SI.MAGIC_PB.PB_FLAG);

        if(Z80._BIT(7, SI.MAGIC_EXIST)==0)
            SI.MAGIC_PB.PB_FLAG=Z80._RES(7, SI.MAGIC_PB.PB_FLAG);
        else
            SI.MAGIC_PB.PB_FLAG=Z80._SET(7, SI.MAGIC_PB.PB_FLAG);

        SI.MAGIC_PB.PB_XSIZ=SI.MAGIC_SX;
        SI.MAGIC_PB.PB_YSIZ=SI.MAGIC_SY;
        SI.MAGIC_PB.PB_POS=-1;
        SI.MAGIC_PB.PB_NEGCOL=0;
        if(Z80._BIT(1, SI.MAGIC_PB.PB_FLAG)==0) {
            SI.MAGIC_PB.PB_SRCOFS=btop.chrs[SI.MAGIC_NO].addr;
            SI.MAGIC_PB.PB_SRCSEL=btop.page;
        }

        SI.MAGIC_PB.PB_X=SI.MAGIC_X;
        SI.MAGIC_PB.PB_Y=SI.MAGIC_Y*8;
        SI.MAGIC_PB.PB_Y2=(SI.MAGIC_PB.PB_YSIZ+SI.MAGIC_Y)*8;

        Fight.SET_PUTBUF(SI.MAGIC_PB);
    }

    static MAGICS GET_MAGIC_WORK() {
        for(int c=0;c<64;c++) {
            MAGICS BX=MAGIC_WORK[c];
            if(Z80._BIT(0, BX.MAGIC_EXIST)==0)return BX;
        }

        return null;
    }

    static MAGICS MAGIC_WORK_SET(MAGICS BX,int CH,int CL,int AL,MagicExec BP,int AH) {
        BX.MAGIC_EXIST=1;
        BX.MAGIC_Y=CL;
        BX.MAGIC_X=CH;
        BX.MAGIC_ENT=BP;
        BX.MAGIC_ID=AL;
        BX.MAGIC_NO=AH;

        BX.MAGIC_CNT=0;			// Counter
        BX.MAGIC_CNT2=0;

        BX.MAGIC_TMP=0;			// MOVE-DDA Clear
        BX.DDA.clear();

        BX.MAGIC_PB.PB_PRIO=0xd0;
        BX.MAGIC_PB.PB_FLAG=0;
        return BX;
    }

    static void MAGIC_DIRSET(MAGICS bx,int CH,int CL,int DH,int DL) {
        bx.DDA.resetDDA(CH,CL,DH,DL);
    }

    static int MAGIC_MOV_DDA(MAGICS SI) {
        return SI.MAGIC_MOV_DDA();
    }

    static int MAGIC_MOV_DDA_L(MAGICS SI,int CX) {
        for( int c=0;c<CX;c++ )
            if(MAGIC_MOV_DDA(SI)==0)return 0;

        return SI.DDA.BL_D_CNT;
    }

    static void MAGIC_KILL(MAGICS SI) {
        SI.MAGIC_EXIST=Z80._RES(0, SI.MAGIC_EXIST);
    }

    static void MAGIC_INIT() {
        for( int c=0;c<MAGIC_MAX;c++ ) {
            MAGIC_WORK[c].clearMAGICS();
            MAGIC_WORK[c].MAGIC_PB=Fight.MAGIC_PBUF[c];
        }
    }

    class MAGIC_1_0 extends MagicEntry {
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M1();

            Magic.MAGIC_FLAG=1;
            FSub.XY2VXY(SI.FG_X,SI.FG_Y);
            int					CH=FSub.XY2VXY_CX;
            int					CL=FSub.XY2VXY_DX/8;

            if(Z80._BIT(0,SI.FG_FLAG)==0) { CH+=7;			CL-=4; }
            else				{ CH-=4;			CL-=2; }

            int AL	=0;
            int AH	=0;

            MAGICS bx=GET_MAGIC_WORK();
            MAGIC_WORK_SET(bx,CH,CL,AL,new MAGIC_MOV1_0(),AH);
            bx.MAGIC_PB.PB_PRIO=SI.FG_PB.PB_PRIO-1;

            Magic.MAGIC1_FLAG=0;
        }
    }

    class MAGIC_MOV1_0 extends MagicExec {
        void exec(MAGICS SI) {
            int ax=++SI.MAGIC_CNT;
            if(ax<10) {
                ax--;
                SI.MAGIC_NO=ax;
                if(ax==2||ax==4||ax==6) {
                    SI.MAGIC_X--;
                    SI.MAGIC_Y--;
                }
            } else {
                ax-=10;
                if(MAGIC1_FLAG==1)
                    MAGIC_KILL(SI);
                else {
                    ax&=0x0003;
                    int AL=ax;
                    if(AL==3)AL=1;
                    SI.MAGIC_NO=AL+6;
                }
            }
        }
    }

    class MAGIC_1_1 extends MagicEntry {
        void entry(Fight.FIGHT_S SI) {
            MAGIC_SOURCE=SI;

            FSub.XY2VXY(SI.FG_X,SI.FG_Y);
            int					CH=FSub.XY2VXY_CX;
            int					CL=FSub.XY2VXY_DX/8;

            if(Z80._BIT(0,SI.FG_FLAG)==0) { CH+=2;			CL-=6; }
            else				{				CL-=4; }

            int AL	=0;
            int AH	=(Z80._BIT(0,SI.FG_FLAG)==0)?11:9;

            MAGICS bx=GET_MAGIC_WORK();
            MAGIC_WORK_SET(bx,CH,CL,AL,new MAGIC_MOV1_1(),AH);

            Fight.FIGHT_S DI=SEARCH_FORWARD(SI);

            MAGIC_TARGET=DI;
            FSub.XY2VXY(SEARCH_FORWARD_CH,SEARCH_FORWARD_CL);

            MAGIC_DIRSET(bx,
                    bx.MAGIC_X,
                    bx.MAGIC_Y,

                    FSub.XY2VXY_CX,
                    FSub.XY2VXY_DX/8-6);

            bx.MAGIC_PB.PB_PRIO=0xd0;
            MAGIC1_FLAG=1;
        }
    }

    class MAGIC_MOV1_1 extends MagicExec {
        void exec(MAGICS SI) {
            if(MAGIC_MOV_DDA_L(SI,4)!=0)return;
            MAGIC_KILL(SI);

            Fight.FIGHT_S DI=MAGIC_TARGET;
            if(DI==null) {
                MAGIC_FLAG=255;
                return;
            }

            FSub.XY2VXY(DI.FG_X,DI.FG_Y);
            int					CH=FSub.XY2VXY_CX-1;
            int					CL=FSub.XY2VXY_DX/8-10;

            int AL	=0;
            int AH	=15;

            MAGICS bx=GET_MAGIC_WORK();
            MAGIC_WORK_SET(bx,CH,CL,AL,new MAGIC_MOV1_2(),AH);
            bx.MAGIC_CNT=0;
            bx.MAGIC_PB.PB_PRIO=0xd0;
        }
    }

    class MAGIC_MOV1_2 extends MagicExec {
        void exec(MAGICS SI) {
            if(++SI.MAGIC_CNT<8)
                FSub.SET_DAMAGE_1(MAGIC_SOURCE,MAGIC_TARGET,1);
            else {
                MAGIC_KILL(SI);
                MAGIC_FLAG=255;
            }
        }
    }

    class MAGIC_2_0 extends MagicEntry {
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M2();

            ANALOG_DARK();
        }
    }

    class MAGIC_2_1 extends MagicEntry {
        void entry(Fight.FIGHT_S SI) {
            MAGIC_SOURCE=SI;

            MAGIC_FLAG=1;

            MAGICS bx=GET_MAGIC_WORK();
            MAGIC_WORK_SET(bx,
                    0,
                    0,
                    0,
                    new MAGIC_MOV2_1(),
                    0);
            bx.MAGIC_CNT=0;
            bx.MAGIC_PB.PB_PRIO=0xd0;

            // controller only, not drawn
            bx.MAGIC_EXIST=Z80._SET(6,bx.MAGIC_EXIST);
        }
    }

    class MAGIC_MOV2_1 extends MagicExec {
        void exec(MAGICS SI) {
            int ax=++SI.MAGIC_CNT;
            if(ax>=32) {
                MAGIC_KILL(SI);
                MAGIC_FLAG=255;
                ANALOG_BACK();
                return;
            }

            if((ax&7)==0)
                FSub.SET_DAMAGE_ALL(MAGIC_SOURCE,1);

            int CL,DL;
            if(Z80._BIT(0,MAGIC_SOURCE.FG_FLAG)==0) {
                CL=7;
                DL=0;
            } else {
                CL=0;
                DL=7;
            }

            int CH=Tool.RND_X(5);
            int DH=CH;

            FSub.XY2VXY(CH,CL);
            CH=Math.max(FSub.XY2VXY_CX+Tool.RND_X(8)-8,0);
            CL=Math.max(FSub.XY2VXY_DX/8+Tool.RND_X(8)-4,0);

            int AH=Tool.RND_X(3);
            int AL=1;

            MAGICS bx=GET_MAGIC_WORK();
            MAGIC_WORK_SET(bx,CH,CL,AL,new MAGIC_MOV2_2(),AH);

            FSub.XY2VXY(DH,DL);

            MAGIC_DIRSET(bx,
                    bx.MAGIC_X,
                    bx.MAGIC_Y,

                    FSub.XY2VXY_CX,
                    FSub.XY2VXY_DX/8);

            bx.MAGIC_PB.PB_PRIO=0xd0;
        }
    }

    class MAGIC_MOV2_2 extends MagicExec {
        void exec(MAGICS SI) {
            if(MAGIC_MOV_DDA_L(SI,8)==0)
                MAGIC_KILL(SI);
        }
    }

    static int[] MAGIC3_GTBL={
            24,25,26,27,28,29,28,27,26,25,24,24
    };

    static int[] MAGIC3_YTBL;

    static int MAGIC3_CNT;

    class MAGIC_3_1 extends MagicEntry {
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M2();

            int[] DX=MAGIC3_GTBL;
            int					AL=1;
            int					AH=24;

            TAKENOKO(SI,DX,AL,AH);
        }
    }

    void TAKENOKO(Fight.FIGHT_S SI,int[] DX,int AL,int AH) {
        MAGIC_SOURCE=SI;
        MAGIC_FLAG=1;

        FSub.XY2VXY(SI.FG_X,SI.FG_Y);
        int					CH=FSub.XY2VXY_CX;
        int					CL=FSub.XY2VXY_DX/8;

        MAGICS bx=GET_MAGIC_WORK();
        MAGIC_WORK_SET(bx,CH,CL,AL,new MAGIC_MOV3_1(),AH);
        bx.MAGIC_PB.PB_PRIO=0x00;

        bx.MAGIC_WRK8=0;
        bx.MAGIC_WRK1=DX;		// DATA

        Fight.FIGHT_S DI=SEARCH_FORWARD(SI);

        MAGIC_TARGET=DI;
        FSub.XY2VXY(SEARCH_FORWARD_CH,SEARCH_FORWARD_CL);

        MAGIC_DIRSET(bx,
                bx.MAGIC_X,
                bx.MAGIC_Y,

                FSub.XY2VXY_CX,
                FSub.XY2VXY_DX/8);

        MAGIC_MOV_DDA_L(bx,4);

        Work.SORT_MODE=1;
    }

    class MAGIC_MOV3_1 extends MagicExec {
        void exec(MAGICS SI) {
            if(SI.MAGIC_WRK8!=0) {
                // target reached: wait until all trail sprites are gone
                if(MAGIC3_CNT==0) {
                    MAGIC_KILL(SI);
                    MAGIC_FLAG=255;
                    Work.SORT_MODE=0;
                }
                return;
            }

            int CH=SI.MAGIC_X;
            int CL=SI.MAGIC_Y;

            int AL=SI.MAGIC_ID;
            int AH=SI.MAGIC_NO;

            MAGICS bx=GET_MAGIC_WORK();
            MAGIC_WORK_SET(bx,CH,CL,AL,new MAGIC_MOV3_2(),AH);

            MAGIC3_CNT++;

            bx.MAGIC_PB.PB_PRIO=0x00;
            bx.MAGIC_WRK1=SI.MAGIC_WRK1;

            if(MAGIC_MOV_DDA_L(SI,4)==0) {
                Fight.FIGHT_S DI=MAGIC_TARGET;
                if(DI!=null)
                    FSub.SET_DAMAGE_1(MAGIC_SOURCE,DI,1);
                SI.MAGIC_WRK8=1;
            }
        }
    }

    class MAGIC_MOV3_2 extends MagicExec {
        void exec(MAGICS SI) {
            int ax=++SI.MAGIC_CNT;
            if(ax>=11) {
                MAGIC_KILL(SI);
                MAGIC3_CNT--;
            } else {
                int[] DI=SI.MAGIC_WRK1;
                SI.MAGIC_NO	=DI[ax];
                SI.MAGIC_Y		+=MAGIC3_YTBL[ax];
            }
        }
    }

    static int[]		MAGIC6_GTBL;

    static int[][]		M4_LOCATE;
    static int[] M4_OFS_1;

    static int[] M4_OFS_2;

    static int[] M4_OFS_3;

    static int[] M4_OFS_4;

    static int[][]M4_OFS_TBL;

    static int[] MAGIC_7_MOVTBL1;

    static int[] MAGIC_7_MOVTBL2;

    static int[] MAGIC_7_MOVTBL3;

    static int MAGIC_10_OFSY;
    static int MAGIC_10_OFSX;
    static int MAGIC_10_OFSP;

    static int[] INCLINE_TBL1;

    static int[] INCLINE_TBL2;

    static int[][] M12_LOCATE;

    static int[] M12_OFS_1;

    static int[] M12_OFS_2;

    static int[] M12_OFS_3;

    static int[] M12_OFS_4;

    static int[] M12_OFS_5;

    static int[][] M12_OFS_TBL;

    static int[][] M14_LOCATE_1;

    static int[][] M14_LOCATE_2;

    static int[][] M14_LOCATE_3;

    static int[] M14_OFS_1;

    static int[] M14_OFS_2;

    static int[] M14_OFS_3;

    static int[] M14_OFS_4;

    static int[][]M14_OFS_TBL;

    static int[] MAGIC_21_DT1;

    static int[] MAGIC_21_DT2;

    static int[] MAGIC_21_DT3;

    static int[] MAGIC_21_DT4;

    static int[] MAGIC_21_DT5;

    static int MAGIC_23_OFSY;
    static int MAGIC_23_OFSX;
    static int MAGIC_23_OFSP;

    static int[] OLORA_CC;

    static byte[] OLORA_PAL;

    static int MAKE_HELPCHR_BL;

    static int SEARCH_FORWARD_CH,SEARCH_FORWARD_CL;
    static boolean _do01;

    static  MagicEntry[][] MAGIC_TABLE;

    static byte[] PAL_EDIT;

    static byte[] PAL_SAVE;

    static int MAGIC_FLAG;
    static Fight.FIGHT_S		MAGIC_SOURCE;
    static Fight.FIGHT_S		MAGIC_TARGET;

    static int MAGIC1_FLAG;
    static int MAGIC_WAITLOOP;

    static final int MAGIC_MAX=64;
    static MAGICS[] MAGIC_WORK;

    static MAGICS[] MAGIC_29_WORK;
}

/**
 * Runs battle spell effects over a pool of 64 reusable MAGICS work slots. A spell is a row of
 * MAGIC_TABLE: MAGIC_DO1 runs its first MagicEntry and MAGIC_DO2 its second, and these entries
 * claim free slots with GET_MAGIC_WORK and MAGIC_WORK_SET, attaching a MagicExec that gives the
 * slot its per-frame behaviour. MAGIC_WRITE is the per-frame pass that runs the exec of each live
 * slot and queues its sprite through MAGIC_PUT. Effects share state through statics: MAGIC_SOURCE
 * and MAGIC_TARGET for the units involved, MAGIC_FLAG for the spell's state, MAGIC1_FLAG as a
 * handshake between stages, and offset fields that slave sprites copy from their controller. A
 * Magic instance must be built, which fills the table and the slots, and MAGIC_INIT must run
 * before effects start, since it attaches each slot's put buffer.
 */
public class Magic {
    /**
     * One frame of effects. Slots are visited in index order, so a slot that an exec claims at a
     * higher index than the current one is run and drawn in this same pass, while one claimed at a
     * lower index waits for the next frame.
     */
    static void MAGIC_WRITE() {
        for(int c=0;c<MAGIC_MAX;c++) {
            MAGICS SI=MAGIC_WORK[c];
            if(Z80._BIT(0, SI.MAGIC_EXIST)==0)continue;

            // Bit 0 is tested only before exec runs, so a slot that kills itself inside exec is
            // still queued for drawing this frame unless bit 6 is set; the formation heads set bit
            // 6 right after MAGIC_KILL for that reason. A null MAGIC_ENT gives a draw-only slot,
            // as used for formation parts.
            if(SI.MAGIC_ENT!=null)
                SI.MAGIC_ENT.exec(SI);

            // bit 6 of MAGIC_EXIST: no sprite output
            if(Z80._BIT(6, SI.MAGIC_EXIST)==0)
                MAGIC_PUT(SI);
        }
    }

    /**
     * Copies one slot's state into its own put buffer and hands it to Fight.SET_PUTBUF. The sprite
     * size comes from the pattern table: MAGIC_ID selects the MAGIC_PATHEAD and MAGIC_NO the
     * character inside it, so both must be valid indexes for any drawn slot, including slots whose
     * pixels come from elsewhere.
     */
    static void MAGIC_PUT(MAGICS SI) {
        Fight.MAGIC_PATHEAD btop=Fight.MAGIC_PATTBL[SI.MAGIC_ID];
        SI.MAGIC_SX=btop.chrs[SI.MAGIC_NO].xsize;
        SI.MAGIC_SY=btop.chrs[SI.MAGIC_NO].ysize;

        // Slot flag bits are mirrored into the buffer flags: MAGIC_EXIST bit 1 becomes PB_FLAG bit
        // 0 and bit 7 stays bit 7; other PB_FLAG bits, such as bit 1, are left as they are.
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
        // With PB_FLAG bit 1 set, the source offset and page stay as the caller set them;
        // MAGIC_15_1_ uses this to draw through its own PB_SRCSELEntry instead of the pattern
        // table.
        if(Z80._BIT(1, SI.MAGIC_PB.PB_FLAG)==0) {
            SI.MAGIC_PB.PB_SRCOFS=btop.chrs[SI.MAGIC_NO].addr;
            SI.MAGIC_PB.PB_SRCSEL=btop.page;
        }

        SI.MAGIC_PB.PB_X=SI.MAGIC_X;
        // MAGIC_Y counts 8-line rows, so both Y bounds are scaled by 8: MAGIC_Y 3 with a height of
        // 4 gives PB_Y 24 and PB_Y2 56. X is passed through unscaled.
        SI.MAGIC_PB.PB_Y=SI.MAGIC_Y*8;
        SI.MAGIC_PB.PB_Y2=(SI.MAGIC_PB.PB_YSIZ+SI.MAGIC_Y)*8;

        Fight.SET_PUTBUF(SI.MAGIC_PB);
    }

    /**
     * Returns the lowest-index slot whose bit 0 is clear, or null when all MAGIC_MAX slots are
     * live. A slot killed earlier in the same frame counts as free, so it can be handed straight
     * back, even to the exec that just killed it.
     */
    static MAGICS GET_MAGIC_WORK() {
        for(int c=0;c<MAGIC_MAX;c++) {
            MAGICS BX=MAGIC_WORK[c];
            if(Z80._BIT(0, BX.MAGIC_EXIST)==0)return BX;
        }

        return null;
    }

    /**
     * Arms a slot: CH is X, CL is Y in 8-line rows, AL the pattern-table id, AH the character
     * number and BP the per-frame exec. Setting MAGIC_EXIST to 1 drops bits 1, 6 and 7, so callers
     * that want them set them afterwards. MAGIC_WRK1, MAGIC_WRK7, MAGIC_WRK8, MAGIC_WRKM,
     * MAGIC_WRKmH and MAGIC_WRKmL are not reset here, which is why TAKENOKO and MAGIC_12_1 clear
     * their own. Returns BX so the call can be stored straight into a MAGIC_WRKM entry.
     */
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

        // 0xd0 (208) is the default priority; callers that need another layer overwrite it after
        // this call. PB_FLAG is cleared so no flags from the slot's previous user remain.
        BX.MAGIC_PB.PB_PRIO=0xd0;
        BX.MAGIC_PB.PB_FLAG=0;
        return BX;
    }

    /**
     * Restarts the slot's straight-line stepper from (CH,CL) to (DH,DL); callers pass the slot's
     * current position as the start, so a new leg begins where the last one ended.
     */
    static void MAGIC_DIRSET(MAGICS bx,int CH,int CL,int DH,int DL) {
        bx.DDA.resetDDA(CH,CL,DH,DL);
    }

    /**
     * One stepper move: 0 when the slot had no steps left, otherwise the count ThinkDDA reports
     * after moving.
     */
    static int MAGIC_MOV_DDA(MAGICS SI) {
        return SI.MAGIC_MOV_DDA();
    }

    /**
     * Up to CX stepper moves in one call, so CX is the speed in steps per frame. Returns 0 as soon
     * as one move reports 0; callers read 0 as the leg being finished and a nonzero value as still
     * moving.
     */
    static int MAGIC_MOV_DDA_L(MAGICS SI,int CX) {
        for( int c=0;c<CX;c++ )
            if(MAGIC_MOV_DDA(SI)==0)return 0;

        return SI.DDA.BL_D_CNT;
    }

    /**
     * Clears only the live bit; the other MAGIC_EXIST bits and all fields keep their values until
     * the slot is armed again, which lets callers set bit 6 on a killed slot to keep MAGIC_WRITE
     * from drawing it after its exec.
     */
    static void MAGIC_KILL(MAGICS SI) {
        SI.MAGIC_EXIST=Z80._RES(0, SI.MAGIC_EXIST);
    }

    /**
     * Resets all MAGIC_MAX slots and ties slot c to Fight.MAGIC_PBUF[c]. clearMAGICS sets MAGIC_PB
     * to null, so the buffer must be attached after it, as here; MAGIC_WORK_SET keeps this buffer,
     * so it stays bound to the slot from then on.
     */
    static void MAGIC_INIT() {
        for( int c=0;c<MAGIC_MAX;c++ ) {
            MAGIC_WORK[c].clearMAGICS();
            MAGIC_WORK[c].MAGIC_PB=Fight.MAGIC_PBUF[c];
        }
    }

    /**
     * First stage of spell 1: loads the effect graphics, places a charge sprite beside the caster
     * one priority step below it, and leaves it looping until the second stage starts.
     */
    class MAGIC_1_0 extends MagicEntry {
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M1();

            Magic.MAGIC_FLAG=1;
            FSub.XY2VXY(SI.FG_X,SI.FG_Y);
            int					CH=FSub.XY2VXY_CX;
            int					CL=FSub.XY2VXY_DX/8;

            // The side bit (bit 0 of FG_FLAG) picks the offset from the caster's screen point:
            // side 0 adds 7 in X and -4 rows, side 1 adds -4 in X and -2 rows.
            if(Z80._BIT(0,SI.FG_FLAG)==0) { CH+=7;			CL-=4; }
            else				{ CH-=4;			CL-=2; }

            int AL	=0;
            int AH	=0;

            MAGICS bx=GET_MAGIC_WORK();
            MAGIC_WORK_SET(bx,CH,CL,AL,new MAGIC_MOV1_0(),AH);
            bx.MAGIC_PB.PB_PRIO=SI.FG_PB.PB_PRIO-1;

            // MAGIC1_FLAG 0 keeps MAGIC_MOV1_0 cycling; MAGIC_1_1 sets it to 1, which ends the
            // charge sprite.
            Magic.MAGIC1_FLAG=0;
        }
    }

    /**
     * Charge animation driven by MAGIC_CNT. Calls 1 to 9 show characters 0 to 8 and move the
     * sprite by (-1,-1) when showing 2, 4 and 6. From call 10 it either ends, once MAGIC1_FLAG is
     * 1, or loops characters 6, 7, 8, 7.
     */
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
                    // ax counts from 0 at call 10; masking to 0..3 and mapping 3 to 1 gives the 6,
                    // 7, 8, 7 cycle: call 13 gives ax 3, AL 1 and character 7.
                    ax&=0x0003;
                    int AL=ax;
                    if(AL==3)AL=1;
                    SI.MAGIC_NO=AL+6;
                }
            }
        }
    }

    /**
     * Second stage of spell 1: fires a projectile from near the caster toward the first enemy
     * found by SEARCH_FORWARD. The starting character is 11 for side 0 and 9 for side 1, and
     * setting MAGIC1_FLAG to 1 ends the charge sprite of MAGIC_1_0.
     */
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

            // SEARCH_FORWARD may return null, but it still leaves SEARCH_FORWARD_CH/CL at the last
            // cell it checked, so the projectile is aimed at that cell either way; the null case
            // is handled on arrival.
            Fight.FIGHT_S DI=SEARCH_FORWARD(SI);

            MAGIC_TARGET=DI;
            FSub.XY2VXY(SEARCH_FORWARD_CH,SEARCH_FORWARD_CL);

            // The destination is 6 rows above the cell's screen point in Y.
            MAGIC_DIRSET(bx,
                    bx.MAGIC_X,
                    bx.MAGIC_Y,

                    FSub.XY2VXY_CX,
                    FSub.XY2VXY_DX/8-6);

            bx.MAGIC_PB.PB_PRIO=0xd0;
            MAGIC1_FLAG=1;
        }
    }

    /**
     * Moves the projectile 4 steps a frame. On arrival it removes itself and either ends the spell
     * when no target was found, or opens a hit sprite at the target with character 15, at -1 in X
     * and -10 rows from the target's point.
     */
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

            // The projectile is killed before this claim, so its own slot may be returned and
            // re-armed here; in that case MAGIC_WRITE draws the hit sprite in that slot this
            // frame.
            MAGICS bx=GET_MAGIC_WORK();
            MAGIC_WORK_SET(bx,CH,CL,AL,new MAGIC_MOV1_2(),AH);
            bx.MAGIC_CNT=0;
            bx.MAGIC_PB.PB_PRIO=0xd0;
        }
    }

    /**
     * Hit sprite: calls 1 to 7 each apply SET_DAMAGE_1 with 1 from MAGIC_SOURCE to MAGIC_TARGET,
     * seven calls in all, and call 8 removes it and sets MAGIC_FLAG to 255. MAGIC_MOV1_1 creates
     * this sprite only after checking MAGIC_TARGET for null.
     */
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

    /**
     * First stage of spell 2: loads graphics and darkens the palette; ANALOG_DARK saves the
     * current palette first, and MAGIC_MOV2_1 fades back to it.
     */
    class MAGIC_2_0 extends MagicEntry {
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M2();

            ANALOG_DARK();
        }
    }

    /**
     * Second stage of spell 2: arms one invisible controller slot that spawns bolts for 31 frames.
     */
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

    /**
     * Storm controller. Call 32 ends the spell and fades the palette back; before that, calls 8,
     * 16 and 24 run SET_DAMAGE_ALL for MAGIC_SOURCE, and each call launches one bolt from a random
     * board column.
     */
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
            // Bolts run along the board's Y axis from edge row 7 to row 0 for side 0, and from row
            // 0 to row 7 for side 1, the same direction in which SEARCH_FORWARD looks for enemies.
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
            // The start point gets random jitter and is clamped at 0 in both axes, while the
            // destination (column DH at row DL) is exact, so bolts converge on that column's far
            // cell. XY2VXY_DX is divided by 8 to match MAGIC_Y's row units.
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

    /**
     * Bolt: 8 steps a frame, removed on arrival.
     */
    class MAGIC_MOV2_2 extends MagicExec {
        void exec(MAGICS SI) {
            if(MAGIC_MOV_DDA_L(SI,8)==0)
                MAGIC_KILL(SI);
        }
    }

    /**
     * Character numbers for the trail sprites of spell 3, read by MAGIC_MOV3_2 at indexes 1 to 10,
     * which run 25 up to 29 and back to 25.
     */
    static int[] MAGIC3_GTBL={
            24,25,26,27,28,29,28,27,26,25,24,24
    };

    /**
     * Per-call Y change for trail sprites, also read at indexes 1 to 10: five calls of -2 then
     * five of +2 add up to 0, so each trail sprite moves 10 rows and returns to where it was
     * dropped.
     */
    static int[] MAGIC3_YTBL = {
            -2, -2, -2, -2, -2, -2, 2, 2, 2, 2, 2, 2, 0
    };
    /**
     * Number of live trail sprites: MAGIC_MOV3_1 adds one per drop and MAGIC_MOV3_2 subtracts one
     * when it ends; MAGIC_MOV3_1 ends the spell only once this is back to 0.
     */
    static int MAGIC3_CNT = 0;

    /**
     * Spell 3, whose first entry is NOTHING: loads graphics and starts TAKENOKO with pattern id 1,
     * starting character 24 and MAGIC3_GTBL.
     */
    class MAGIC_3_1 extends MagicEntry {
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M2();

            int[] DX=MAGIC3_GTBL;
            int					AL=1;
            int					AH=24;

            TAKENOKO(SI,DX,AL,AH);
        }
    }

    /**
     * Shared by spells 3 and 6: arms a head sprite at the caster with priority 0, stores the trail
     * table in MAGIC_WRK1, aims it at SEARCH_FORWARD's cell and sets Work.SORT_MODE to 1, which
     * MAGIC_MOV3_1 returns to 0 at the end. The head runs MAGIC_MOV3_1 and drops a trail sprite
     * each frame.
     */
    void TAKENOKO(Fight.FIGHT_S SI,int[] DX,int AL,int AH) {
        MAGIC_SOURCE=SI;
        MAGIC_FLAG=1;

        FSub.XY2VXY(SI.FG_X,SI.FG_Y);
        int					CH=FSub.XY2VXY_CX;
        int					CL=FSub.XY2VXY_DX/8;

        MAGICS bx=GET_MAGIC_WORK();
        MAGIC_WORK_SET(bx,CH,CL,AL,new MAGIC_MOV3_1(),AH);
        bx.MAGIC_PB.PB_PRIO=0x00;

        // MAGIC_WORK_SET does not clear MAGIC_WRK8, and MAGIC_MOV3_1 reads a nonzero value as
        // "target reached", so it is cleared here.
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

        // Four steps are taken at once so the head has already left the caster's point before its
        // first frame.
        MAGIC_MOV_DDA_L(bx,4);

        Work.SORT_MODE=1;
    }

    /**
     * Head of the spell 3 and 6 trail. While travelling it drops a MAGIC_MOV3_2 sprite at its
     * current position with its own id, character and table, then moves 4 steps. On arrival it
     * applies SET_DAMAGE_1 to MAGIC_TARGET if there is one and sets MAGIC_WRK8, after which it
     * only waits for MAGIC3_CNT to reach 0.
     */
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

            // The drop happens before the move, so the last trail sprite sits one move short of
            // the arrival point.
            if(MAGIC_MOV_DDA_L(SI,4)==0) {
                Fight.FIGHT_S DI=MAGIC_TARGET;
                if(DI!=null)
                    FSub.SET_DAMAGE_1(MAGIC_SOURCE,DI,1);
                SI.MAGIC_WRK8=1;
            }
        }
    }

    /**
     * Trail sprite: calls 1 to 10 take their character and Y change from the tables at the call
     * number; call 11 removes it and lowers MAGIC3_CNT, so each drop lives 11 frames.
     */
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

    /**
     * Trail table for spell 6, characters 0 to 5 and back, read the same way as MAGIC3_GTBL.
     */
    static int[] MAGIC6_GTBL = {
            0, 1, 2, 3, 4, 5, 4, 3, 2, 1, 0, 0
    };
    /**
     * Path of the spell 4 formation, one row per leg: {destination X, destination Y, MAGIC_TMP
     * value, bits OR'ed into MAGIC_EXIST}. Row 0 matches the first leg that MAGIC_4_1 sets up
     * itself; MAGIC_MOV4_1 reads rows from 1 on and stops at the row with X -1. In MAGIC_TMP the
     * low nibble picks an M4_OFS table and bit 4 the character pair: 17 gives M4_OFS_2 with pair
     * 1/3, 3 gives M4_OFS_4 with pair 0/2. The last column is 0 or 2, deciding bit 1.
     */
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
    /**
     * Five {dX, dY, priority} triplets, one per formation part, relative to the head's position;
     * priorities 208 to 212 order the parts against each other.
     */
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
    /**
     * Indexed by the low nibble of MAGIC_TMP, so values 0 to 3 are valid here.
     */
    static int[][] M4_OFS_TBL = new int[][]{M4_OFS_1, M4_OFS_2, M4_OFS_3, M4_OFS_4};
    /**
     * Sparkle path for size-0 units, read by MAGIC_7_MOV and MAGIC_13_MOV: {dX, dY, priority
     * change} legs relative to the spawn point. Nine legs trace two laps, with +1 on the outward
     * legs and -1 on the return legs relative to the unit's own priority; the 128,128 triplet ends
     * the path.
     */
    static int[] MAGIC_7_MOVTBL1 = new int[]{
            0, 0, 1, 6, 3, 1, 12, 0, 1, 6, -3, -1, 0, 0, -1,
            6, 3, 1, 12, 0, 1, 6, -3, -1, 0, 0, -1, 128, 128, 128
    };
    /**
     * The same path scaled for size-1 units, reaching 18 in X instead of 12; MAGIC_7_MOVTBL3
     * reaches 24 for larger units.
     */
    static int[] MAGIC_7_MOVTBL2 = new int[]{
            0, 0, 1, 9, 3, 1, 18, 0, 1, 9, -3, -1, 0, 0, -1,
            9, 3, 1, 18, 0, 1, 9, -3, -1, 0, 0, -1, 128, 128, 128
    };
    static int[] MAGIC_7_MOVTBL3 = new int[]{
            0, 0, 1, 12, 3, 1, 24, 0, 1, 12, -3, -1, 0, 0, -1,
            12, 3, 1, 24, 0, 1, 12, -3, -1, 0, 0, -1, 128, 128, 128
    };
    /**
     * Offsets shared between MAGIC_10_CTRL and its slaves: slaves add X and Y to their own start
     * point and P to their base character; X and Y both 128 tell them to end.
     */
    static int MAGIC_10_OFSY = 0;
    static int MAGIC_10_OFSX = 0;
    static int MAGIC_10_OFSP = 0;
    /**
     * Character offsets for calls 16 to 19 of MAGIC_10_CTRL: the first table for side 0, the
     * second for side 1.
     */
    static int[] INCLINE_TBL1 = new int[]{6, 6, 6, 6};
    static int[] INCLINE_TBL2 = new int[]{4, 5, 6, 6};
    /**
     * Path of the spell 12 formation, laid out like M4_LOCATE. The 128,128 row is a marker:
     * MAGIC_MOV12_1 sets MAGIC_WRK7 there and reads the next row at once, whose MAGIC_TMP 4
     * selects M12_OFS_5.
     */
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
    /**
     * Offset triplets per part as in M4_OFS_1; the five tables are picked by MAGIC_TMP's low
     * nibble 0 to 4.
     */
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
    /**
     * Spell 14 paths. Table 2 holds the same rows as M4_LOCATE, table 1 adds a first row at
     * (64,-8) in front, and table 3 drops M4_LOCATE's first row. Row 0 of each is only the
     * starting position, so the three formations travel one leg apart on the same route.
     */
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
    /**
     * Same values as M4_OFS_1 to M4_OFS_4.
     */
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
    /**
     * Spell 21 ring of 4 {dX, dY, character} triplets around the charge sprite; DT2 and DT3 give
     * rings of 8 and 12.
     */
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
    /**
     * Bolt offsets {dX, dY, character} for MAGIC_MOV21_2, DT4 for side 0 and DT5 for side 1; a
     * bolt group uses the first 1 or 5 triplets.
     */
    static int[] MAGIC_21_DT4 = new int[]{
            0, 0, 13, 0, 2, 13, -2, 1, 13, -2, 3, 13, -4, 2, 13, -9, 4, 14
    };
    static int[] MAGIC_21_DT5 = new int[]{
            0, 0, 13, 0, -2, 13, 2, -1, 13, 2, -3, 13, 4, -2, 13, 9, -4, 14
    };
    /**
     * Offsets shared between MAGIC_23_CTRL and its slaves, used like the MAGIC_10 offsets, with
     * 0x80 in both X and Y as the end signal.
     */
    static int MAGIC_23_OFSY = 0;
    static int MAGIC_23_OFSX = 0;
    static int MAGIC_23_OFSP = 0;
    /**
     * Colour map for MAGIC_26_1: screen colour i is changed to OLORA_CC[i], skipping the entries
     * where the two match.
     */
    static int[] OLORA_CC = new int[]{
            0, 1, 2, 0, 4, 6, 5, 6, 4, 5, 7, 2, 3, 7, 3, 1
    };
    /**
     * Palette of 16 colours times 3 components that MAGIC_26_1 fades to.
     */
    static byte[] OLORA_PAL = new byte[]{
            0, 0, 0, 2, 2, 2, 4, 4, 4, 0, 0, 0,
            8, 8, 8, 12, 12, 12, 10, 10, 10, 12, 12, 12,
            8, 8, 8, 10, 10, 10, 14, 14, 14, 4, 4, 4,
            6, 6, 6, 14, 14, 14, 6, 6, 6, 2, 2, 2
    };
    /**
     * Slave slots of spell 29 in creation order, 5 columns of 12, so 60 of the 64 entries are
     * filled.
     */
    static MAGICS[] MAGIC_29_WORK = new MAGICS[64];
    /**
     * Board position picked by the last MAKE_HELPCHR call, taken before its size and side
     * adjustment.
     */
    static int MAKE_HELPCHR_BL = 0;
    /**
     * One row per spell, [0] run by MAGIC_DO1 and [1] by MAGIC_DO2; setupMAGIC_TABLE fills rows 0
     * to 46.
     */
    static MagicEntry[][] MAGIC_TABLE = new MagicEntry[64][2];
    /**
     * Working palette, 16 colours times 3 components, built by the ANALOG tints and rotated by
     * PAL_SFT.
     */
    static byte[] PAL_EDIT = new byte[48];
    /**
     * Palette saved by ANALOG_PUSH and restored by ANALOG_POP or ANALOG_BACK.
     */
    static byte[] PAL_SAVE = new byte[48];

    /**
     * Caster and chosen target of the running spell, set by the entries and read by the per-frame
     * code; MAGIC_TARGET may be null when nothing was found.
     */
    static Fight.FIGHT_S MAGIC_SOURCE = null;
    static Fight.FIGHT_S MAGIC_TARGET = null;
    /**
     * Handshake between a spell's stages. For spells 1, 5 and 11 the first-stage sprite loops
     * until the second stage sets it to 1; for spells 21, 22 and 30 to 34 helper sprites end
     * themselves once it is back at 0.
     */
    static int MAGIC1_FLAG = 0;
    /**
     * Set to 16, 40, 40 and 24 by spells 7, 9, 13 and 14.
     */
    static int MAGIC_WAITLOOP = 0;
    /**
     * Slot pool of MAGIC_MAX entries, created by the constructor.
     */
    static MAGICS[] MAGIC_WORK = new MAGICS[0x40];

    /**
     * Cell where SEARCH_FORWARD stopped: the target's cell, or the edge cell when it found none.
     */
    static int SEARCH_FORWARD_CH,SEARCH_FORWARD_CL;
    /**
     * Whether MAGIC_DO1 found a first entry for the spell last started; MAGIC_DO2 reads it.
     */
    static boolean _do01;

    static final int MAGIC_MAX=64;

	static int   MAGIC_FLAG=0;           // 0:NORMAL 1:FREE 255:BREAK!

    /**
     * First stage of spell 4: loads graphics, records the caster and tints the palette with
     * ANALOG_RED, which MAGIC_MOV4_1 undoes with ANALOG_BACK.
     */
    class MAGIC_4_0 extends MagicEntry {
        @Override
        void entry(Fight.FIGHT_S de) {
            F_Init.MAGIC_READ_M5();
            MAGIC_SOURCE = de;
            ANALOG_RED();
        }
    }

    /**
     * Second stage of spell 4: builds a five-part formation at (64,-8). The head, id 4 character
     * 0, runs MAGIC_MOV4_1 and keeps references to all five slots, itself first, in MAGIC_WRKM;
     * the other four, characters 2, 4, 5 and 6, have no exec and are placed by the head. Five free
     * slots are needed.
     */
    class MAGIC_4_1 extends MagicEntry {
        @Override
        void entry(Fight.FIGHT_S dx) {
            MAGIC_FLAG = 1;
            int ch = 64;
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
            // The first leg goes to (26,34), the same point as row 0 of M4_LOCATE.
            MAGIC_DIRSET(bx, bx.MAGIC_X, bx.MAGIC_Y, 0x1a, 0x22);
        }
    }

	/**
	 * Formation head. Moves 2 steps a frame and lays the parts around itself; at the end of each
	 * leg it loads the next M4_LOCATE row, and after the -1 row it ends the spell.
	 */
	class MAGIC_MOV4_1 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			// damage to all targets once every 8 frames
			if ((ax & 7) == 0) {
				FSub.SET_DAMAGE_ALL(Magic.MAGIC_SOURCE, 1);
			}
			if (Magic.MAGIC_MOV_DDA_L(SI, 2) != 0) {
				// still moving: place the five parts around the center
				int BL = SI.MAGIC_TMP;
				// MAGIC_TMP comes from the current row; only parts 0 and 1 change character, the
				// others keep the one set at creation.
				int[] BPA = Magic.M4_OFS_TBL[BL & 0xf];
				int al = BL >> 4 & 1;
				SI.MAGIC_WRKM[0].MAGIC_NO = al + 0;
				SI.MAGIC_WRKM[1].MAGIC_NO = al + 2;
				int BP = 0;
				int cx = 0;
				while (cx < 5) {
					MAGICS DI = SI.MAGIC_WRKM[cx];
					int AH = SI.MAGIC_X + BPA[BP + 0];
					int AL = SI.MAGIC_Y + BPA[BP + 1];
					// Part 0, the head itself, sits exactly on its offset; parts 1 to 4 get
					// RND_X(2)-1 jitter in both axes on each call.
					if (cx != 0) {
						AH += Tool.RND_X(2) - 1;
						AL += Tool.RND_X(2) - 1;
					}
					DI.MAGIC_X = AH;
					DI.MAGIC_Y = AL;
					// Each part copies the head's bit 1, which MAGIC_PUT turns into PB_FLAG bit 0.
					if (Z80._BIT(1, SI.MAGIC_EXIST) == 0) {
						DI.MAGIC_EXIST = Z80._RES(1, DI.MAGIC_EXIST);
					} else {
						DI.MAGIC_EXIST = Z80._SET(1, DI.MAGIC_EXIST);
					}
					DI.MAGIC_PB.PB_PRIO = BPA[BP + 2];
					cx++;
					BP += 3;
				}
				return;
			}
			// destination reached: take the next entry of the locate table
			int bx = ++SI.MAGIC_CNT2;
			int DH = Magic.M4_LOCATE[bx][0];
			int DL = Magic.M4_LOCATE[bx][1];
			int AL = Magic.M4_LOCATE[bx][2];
			int AH = Magic.M4_LOCATE[bx][3];
			if (DH == -1) {
				// end of table: remove all parts
				for (int cx = 0; cx < 5; cx++) {
					MAGICS si = SI.MAGIC_WRKM[cx];
					Magic.MAGIC_KILL(si);
					// For the head, whose exec is running now, bit 6 keeps MAGIC_WRITE from
					// drawing it after this call; parts at higher indexes are skipped anyway
					// because their live bit is now clear.
					si.MAGIC_EXIST = Z80._SET(6, si.MAGIC_EXIST);
				}
				Magic.MAGIC_FLAG = 255;
				// Fades back to the palette ANALOG_RED saved in MAGIC_4_0.
				Magic.ANALOG_BACK();
				return;
			}
			// Bit 1 for the new leg comes only from the row's last column.
			SI.MAGIC_EXIST = Z80._RES(1, SI.MAGIC_EXIST);
			SI.MAGIC_EXIST |= AH;
			SI.MAGIC_TMP = AL;
			Magic.MAGIC_DIRSET(SI, SI.MAGIC_X, SI.MAGIC_Y, DH, DL);
			// The new leg starts in this same frame: the recursive call moves and places the
			// parts, and it also increments MAGIC_CNT a second time, which shifts the 8-frame
			// damage rhythm by one.
			exec(SI);
		}
	}

	/**
	 * First stage of spell 5, set up like MAGIC_1_0 but with pattern id 1 and starting character
	 * 12.
	 */
	class MAGIC_5_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M2();
			Magic.MAGIC_FLAG = 1;
			FSub.XY2VXY(SI.FG_X, SI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				CH += 7;
				CL -= 4;
			} else {
				CH -= 4;
				CL -= 2;
			}
			int AL = 1;
			int AH = 12;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_MOV5_0(), AH);
			bx.MAGIC_PB.PB_PRIO = SI.FG_PB.PB_PRIO - 1;
			Magic.MAGIC1_FLAG = 0;
		}
	}

	/**
	 * Charge animation like MAGIC_MOV1_0 with a shorter lead-in: calls 1 to 8 show characters 4 to
	 * 11, moving (-1,-1) at calls 2, 4 and 6; afterwards it loops 9, 10, 11, 10 (call 12 gives ax
	 * 3, mapped to 1, character 10) until MAGIC1_FLAG is 1.
	 */
	class MAGIC_MOV5_0 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax < 9) {
				SI.MAGIC_NO = ax + 3;
				if (ax == 2 || ax == 4 || ax == 6) {
					SI.MAGIC_X--;
					SI.MAGIC_Y--;
				}
			} else {
				ax -= 9;
				if (Magic.MAGIC1_FLAG == 1) {
					Magic.MAGIC_KILL(SI);
				} else {
					int AL = ax & 3;
					if (AL == 3) {
						AL = 1;
					}
					SI.MAGIC_NO = AL + 9;
				}
			}
		}
	}

	/**
	 * Second stage of spell 5: like MAGIC_1_1 with character 22 for side 0 and 23 for side 1, but
	 * the projectile deals the hit itself.
	 */
	class MAGIC_5_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Magic.MAGIC_SOURCE = SI;
			FSub.XY2VXY(SI.FG_X, SI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				CH += 2;
				CL -= 6;
			} else {
				CH--;
				CL -= 4;
			}
			int AL = 1;
			int AH = Z80._BIT(0, SI.FG_FLAG) == 0 ? 22 : 23;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_MOV5_1(), AH);
			Fight.FIGHT_S DI = Magic.this.SEARCH_FORWARD(SI);
			Magic.MAGIC_TARGET = DI;
			FSub.XY2VXY(Magic.SEARCH_FORWARD_CH, Magic.SEARCH_FORWARD_CL);
			Magic.MAGIC_DIRSET(bx, bx.MAGIC_X, bx.MAGIC_Y, FSub.XY2VXY_CX, FSub.XY2VXY_DX / 8 - 6);
			bx.MAGIC_PB.PB_PRIO = 208;
			Magic.MAGIC1_FLAG = 1;
		}
	}

	/**
	 * Moves 4 steps a frame; on arrival it removes itself, applies one SET_DAMAGE_1 if a target
	 * was found, and ends the spell.
	 */
	class MAGIC_MOV5_1 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			if (Magic.MAGIC_MOV_DDA_L(SI, 4) == 0) {
				Magic.MAGIC_KILL(SI);
				Fight.FIGHT_S DI = Magic.MAGIC_TARGET;
				if (DI != null) {
					FSub.SET_DAMAGE_1(Magic.MAGIC_SOURCE, DI, 1);
				}
				Magic.MAGIC_FLAG = 255;
			}
		}
	}

	/**
	 * Spell 6: TAKENOKO with pattern id 8, starting character 0 and MAGIC6_GTBL.
	 */
	class MAGIC_6_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M9();
			int[] DX = Magic.MAGIC6_GTBL;
			int AL = 8;
			int AH = 0;
			Magic.this.TAKENOKO(SI, DX, AL, AH);
		}
	}

	/**
	 * First stage of spells 7 and 13: GET_GROW_CHR picks the caster's own-side unit with the
	 * lowest HP ratio as MAGIC_TARGET.
	 */
	class MAGIC_7_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M9();
			Magic.MAGIC_TARGET = Magic.GET_GROW_CHR(SI);
		}
	}

	/**
	 * Arms an invisible controller (bit 6) on MAGIC_TARGET's position with id 8 and character 19,
	 * which its sparkles inherit. MAGIC_TARGET must be non-null, since its fields are read at
	 * once. MAGIC_9_1 runs this entry for several targets in turn and overwrites the
	 * MAGIC_WAITLOOP value set here.
	 */
	class MAGIC_7_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Magic.MAGIC_WAITLOOP = 16;
			Fight.FIGHT_S DI = Magic.MAGIC_TARGET;
			FSub.XY2VXY(DI.FG_X, DI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			int AL = 8;
			int AH = 19;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_7_CTRL(DI), AH);
			bx.MAGIC_EXIST = Z80._SET(6, bx.MAGIC_EXIST);
		}
	}

	/**
	 * Controller for spells 7 and 9 on the unit held in _WRK1. For 24 calls it blinks the unit's
	 * colour between 13 and 7 and on even calls spawns a sparkle on a size-dependent path. Call 24
	 * removes it and sets MAGIC_FLAG 255 but still runs the rest of that call, which spawns a last
	 * sparkle and leaves the colour at 7, since 24 & 2 is 0.
	 */
	class MAGIC_7_CTRL extends MagicExec {
		Fight.FIGHT_S _WRK1;

		MAGIC_7_CTRL(Fight.FIGHT_S wrk1) {
			_WRK1 = wrk1;
		}

		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax == 24) {
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
			}
			Fight.FIGHT_S DI = _WRK1;
			// blink the target's color
			DI.FG_COLOR = (ax & 2) != 0 ? 13 : 7;
			if ((ax & 1) == 0) {
				int DL = DI.FG_PB.PB_PRIO;
				int[] MOVTBL;
				int OFS_X;
				int OFS_Y;
				int DH;
				// movement table and offsets depend on the target's size
				switch (DI.FG_SIZE) {
				case 0:
					MOVTBL = Magic.MAGIC_7_MOVTBL1;
					OFS_X = 3;
					OFS_Y = 4;
					DH = 2;
					break;
				case 1:
					MOVTBL = Magic.MAGIC_7_MOVTBL2;
					OFS_X = 9;
					OFS_Y = 6;
					DH = 4;
					break;
				default:
					MOVTBL = Magic.MAGIC_7_MOVTBL3;
					OFS_X = 11;
					OFS_Y = 8;
					DH = 6;
					break;
				}
				// The sparkle starts OFS_X less in X and at MAGIC_Y - OFS_Y plus RND_X(OFS_Y), and
				// moves DH steps a frame, so bigger units get wider and faster paths.
				int CH = SI.MAGIC_X - OFS_X;
				int CL = SI.MAGIC_Y - OFS_Y + Tool.RND_X(OFS_Y);
				int AL = SI.MAGIC_ID;
				int AH = SI.MAGIC_NO;
				MAGICS bx = Magic.GET_MAGIC_WORK();
				// The spawn point is passed as the path origin, and DL, the unit's priority, as
				// the base to which each leg's priority change is added.
				Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_7_MOV(0, CH, CL, MOVTBL, DL, DH), AH);
			}
		}
	}

	/**
	 * Sparkle on a MAGIC_7_MOVTBL path. _WRK1 indexes the next leg, _WRK2H/_WRK2L hold the origin,
	 * _WRK3 the table, _WRK4 the base priority and _WRK5 the steps per frame.
	 */
	class MAGIC_7_MOV extends MagicExec {
		int _WRK1;
		int _WRK2H;
		int _WRK2L;
		int[] _WRK3;
		int _WRK4;
		int _WRK5;

		MAGIC_7_MOV(int wrk1, int wrk2h, int wrk2l, int[] wrk3, int wrk4, int wrk5) {
			_WRK1 = wrk1;
			_WRK2H = wrk2h;
			_WRK2L = wrk2l;
			_WRK3 = wrk3;
			_WRK4 = wrk4;
			_WRK5 = wrk5;
		}

		@Override
		void exec(MAGICS SI) {
			// On the first call (_WRK1 0) the first leg is loaded without moving; after that a new
			// leg is loaded only when the current one finishes.
			if (_WRK1 == 0 || Magic.MAGIC_MOV_DDA_L(SI, _WRK5) == 0) {
				int CH = SI.MAGIC_X;
				int CL = SI.MAGIC_Y;
				int bx = _WRK1 * 3;
				int[] di = _WRK3;
				int DH = di[bx + 0];
				int DL = di[bx + 1];
				// 128,128 ends the movement table
				if (DH == 128 && DL == 128) {
					Magic.MAGIC_KILL(SI);
					return;
				}
				// Leg points are offsets from the fixed origin, not from the sprite's current
				// position.
				DL += _WRK2L;
				DH += _WRK2H;
				Magic.MAGIC_DIRSET(SI, CH, CL, DH, DL);
				SI.MAGIC_PB.PB_PRIO = _WRK4 + di[bx + 2];
				_WRK1++;
				// Recursing starts the new leg in the same frame; with _WRK1 now nonzero the
				// recursive call moves first, and it goes on loading legs as long as they finish
				// at once.
				exec(SI);
			}
		}
	}

	/**
	 * First stage of spell 9 and of row 40: loads graphics only.
	 */
	class MAGIC_9_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M9();
		}
	}

	/**
	 * Second stage of spell 9: runs MAGIC_7_1 for each live unit among the six works from
	 * GET_UNREV_WORK, pointing MAGIC_TARGET at each in turn, so up to six controllers run together
	 * and each sets MAGIC_FLAG 255 when it ends. MAGIC_WAITLOOP is set last, so 40 replaces the 16
	 * written by each MAGIC_7_1 call.
	 */
	class MAGIC_9_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Fight.FIGHT_S[] KABEN_ORG = FSub.GET_UNREV_WORK(SI);
			for (int cx = 0; cx < 6; cx++) {
				Fight.FIGHT_S DI = KABEN_ORG[cx];
				if (DI.FG_EXIST != 0) {
					Magic.MAGIC_TARGET = DI;
					MAGIC_7_1 magic = new MAGIC_7_1();
					magic.entry(SI);
				}
			}
			Magic.MAGIC_WAITLOOP = 40;
		}
	}

	/**
	 * First stage of spell 10: loads graphics only.
	 */
	class MAGIC_10_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M9();
		}
	}

	/**
	 * Second stage of spell 10: arms an invisible controller beside the caster with id 8 and
	 * character 6, at the caster's priority -1 for side 0 and +1 for side 1. The controller spawns
	 * the visible slaves on its first call.
	 */
	class MAGIC_10_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Magic.MAGIC_SOURCE = SI;
			FSub.XY2VXY(SI.FG_X, SI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				CH += 6;
				CL -= 6;
			} else {
				CL -= 4;
			}
			int AL = 8;
			int AH = 6;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			// The constructor takes (counter, X, Y), so the controller's start position is stored
			// as its origin.
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_10_CTRL(0, CH, CL), AH);
			bx.MAGIC_EXIST = Z80._SET(6, bx.MAGIC_EXIST);
			bx.MAGIC_PB.PB_PRIO = SI.FG_PB.PB_PRIO + (Z80._BIT(0, SI.FG_FLAG) == 0 ? -1 : 1);
			Magic.MAGIC1_FLAG = 0;
		}
	}

	/**
	 * Controller of spell 10, counting its calls in _WRK1c. Call 0 spawns eight slaves with jitter
	 * around its position and aims itself at SEARCH_FORWARD's cell; calls 1 to 15 shake the group;
	 * 16 to 19 set an incline frame; from 20 it moves 4 steps a frame and publishes its
	 * displacement, and on arrival it damages the target and ends.
	 */
	class MAGIC_10_CTRL extends MagicExec {
		int _WRK1c;
		int _WRK2L;
		int _WRK2H;

		MAGIC_10_CTRL(int wrk1, int wrk2h, int wrk2l) {
			_WRK1c = wrk1;
			_WRK2L = wrk2l;
			_WRK2H = wrk2h;
		}

		@Override
		void exec(MAGICS SI) {
			int ax = _WRK1c;
			if (ax == 0) {
				// spawn 8 slaves around the center, then aim at the target
				for (int cx = 0; cx < 8; cx++) {
					int CH = SI.MAGIC_X + (Tool.RND_X(8) - 4);
					int CL = SI.MAGIC_Y + (Tool.RND_X(8) - 4);
					int AL = SI.MAGIC_ID;
					int AH = SI.MAGIC_NO;
					MAGICS bx = Magic.GET_MAGIC_WORK();
					Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_10_SLAVE(CH, CL, AH), AH);
					bx.MAGIC_PB.PB_PRIO = SI.MAGIC_PB.PB_PRIO;
				}
				Magic.MAGIC_10_OFSY = 0;
				Magic.MAGIC_10_OFSX = 0;
				Magic.MAGIC_10_OFSP = 0;
				Fight.FIGHT_S DI = Magic.this.SEARCH_FORWARD(Magic.MAGIC_SOURCE);
				Magic.MAGIC_TARGET = DI;
				FSub.XY2VXY(Magic.SEARCH_FORWARD_CH, Magic.SEARCH_FORWARD_CL);
				Magic.MAGIC_DIRSET(SI, SI.MAGIC_X, SI.MAGIC_Y, FSub.XY2VXY_CX, FSub.XY2VXY_DX / 8);
			} else if (ax < 16) {
				// shake up and down
				int al = ax & 3;
				if (al == 3) {
					al = 1;
				}
				if ((ax & 4) == 0) {
					al = -al;
				}
				Magic.MAGIC_10_OFSY = al;
				// For negative offsets the low bit follows two's complement: -1 & 1 is 1 and -2 &
				// 1 is 0.
				Magic.MAGIC_10_OFSP = al & 1;
				if (ax >= 8) {
					Magic.MAGIC_10_OFSP += 2;
				}
			} else if (ax < 20) {
				// incline pattern depends on the caster's direction
				Fight.FIGHT_S DI = Magic.MAGIC_SOURCE;
				// MAGIC_10_OFSY keeps the value from call 15 during these four calls: 15 & 3 is 3,
				// mapped to 1, and bit 2 is set, so +1.
				int[] _di = Z80._BIT(0, DI.FG_FLAG) == 0 ? Magic.INCLINE_TBL1 : Magic.INCLINE_TBL2;
				Magic.MAGIC_10_OFSP = _di[ax - 16];
			} else if (Magic.MAGIC_MOV_DDA_L(SI, 4) != 0) {
				// Slaves follow the controller by the distance it has moved from the origin in
				// _WRK2H/_WRK2L.
				Magic.MAGIC_10_OFSX = SI.MAGIC_X - _WRK2H;
				Magic.MAGIC_10_OFSY = SI.MAGIC_Y - _WRK2L;
			} else {
				Fight.FIGHT_S DI = Magic.MAGIC_TARGET;
				if (DI != null) {
					FSub.SET_DAMAGE_1(Magic.MAGIC_SOURCE, DI, 1);
				}
				// 128,128 tells the slaves to remove themselves
				Magic.MAGIC_10_OFSX = 128;
				Magic.MAGIC_10_OFSY = 128;
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
			}
			_WRK1c++;
		}
	}

	/**
	 * Slave of spell 10: each call places it at its own start point plus the shared offsets and
	 * sets its character to its base plus MAGIC_10_OFSP.
	 */
	class MAGIC_10_SLAVE extends MagicExec {
		int _WRK1L;
		int _WRK1H;
		int _WRK2;

		MAGIC_10_SLAVE(int wrk1_hx, int wrk1_ly, int wrk2) {
			_WRK1L = wrk1_ly;
			_WRK1H = wrk1_hx;
			_WRK2 = wrk2;
		}

		@Override
		void exec(MAGICS SI) {
			if (Magic.MAGIC_10_OFSX == 128 && Magic.MAGIC_10_OFSY == 128) {
				Magic.MAGIC_KILL(SI);
			} else {
				SI.MAGIC_X = _WRK1H + Magic.MAGIC_10_OFSX;
				SI.MAGIC_Y = _WRK1L + Magic.MAGIC_10_OFSY;
				SI.MAGIC_NO = _WRK2 + Magic.MAGIC_10_OFSP;
			}
		}
	}

	/**
	 * First stage of spell 11: charge sprite beside the caster with pattern id 3, one priority
	 * step below the caster.
	 */
	class MAGIC_11_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M4();
			Magic.MAGIC1_FLAG = 0;
			FSub.XY2VXY(SI.FG_X, SI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				CH += 4;
				CL -= 6;
			} else {
				CH -= 6;
				CL -= 4;
			}
			int AL = 3;
			int AH = 0;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_MOV11_0(), AH);
			bx.MAGIC_PB.PB_PRIO = SI.FG_PB.PB_PRIO - 1;
			Magic.MAGIC1_FLAG = 0;
		}
	}

	/**
	 * Calls 1 to 9 cycle characters 1, 2, 3, 0 by MAGIC_CNT & 3; from call 10 the sprite holds
	 * character 1 from call 9 until MAGIC1_FLAG becomes 1.
	 */
	class MAGIC_MOV11_0 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax < 10) {
				SI.MAGIC_NO = ax & 3;
			} else if (Magic.MAGIC1_FLAG == 1) {
				Magic.MAGIC_KILL(SI);
			}
		}
	}

	/**
	 * Second stage of spell 11: like MAGIC_5_1, with character 25 for side 0 and 18 for side 1.
	 */
	class MAGIC_11_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Magic.MAGIC_SOURCE = SI;
			FSub.XY2VXY(SI.FG_X, SI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				CH += 2;
				CL -= 6;
			} else {
				CH--;
				CL -= 4;
			}
			int AL = 3;
			int AH = Z80._BIT(0, SI.FG_FLAG) == 0 ? 25 : 18;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_MOV11_1(), AH);
			Fight.FIGHT_S DI = Magic.this.SEARCH_FORWARD(SI);
			Magic.MAGIC_TARGET = DI;
			FSub.XY2VXY(Magic.SEARCH_FORWARD_CH, Magic.SEARCH_FORWARD_CL);
			Magic.MAGIC_DIRSET(bx, bx.MAGIC_X, bx.MAGIC_Y, FSub.XY2VXY_CX, FSub.XY2VXY_DX / 8 - 6);
			bx.MAGIC_PB.PB_PRIO = 208;
			Magic.MAGIC1_FLAG = 1;
		}
	}

	/**
	 * Same arrival handling as MAGIC_MOV5_1.
	 */
	class MAGIC_MOV11_1 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			if (Magic.MAGIC_MOV_DDA_L(SI, 4) == 0) {
				Magic.MAGIC_KILL(SI);
				Fight.FIGHT_S DI = Magic.MAGIC_TARGET;
				if (DI != null) {
					FSub.SET_DAMAGE_1(Magic.MAGIC_SOURCE, DI, 1);
				}
				Magic.MAGIC_FLAG = 255;
			}
		}
	}

	/**
	 * First stage of spell 12: loads graphics, records the caster and applies ANALOG_BLUE, which
	 * ANALOG_BACK undoes at the end.
	 */
	class MAGIC_12_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M8();
			Magic.MAGIC_SOURCE = SI;
			Magic.ANALOG_BLUE();
		}
	}

	/**
	 * Second stage of spell 12: five-part formation like MAGIC_4_1 with pattern id 7 and parts 0,
	 * 2, 4, 5, 6, first aimed at (26,34).
	 */
	class MAGIC_12_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Magic.MAGIC_FLAG = 1;
			int CH = 64;
			int CL = -8;
			int AL = 7;
			int AH = 0;
			// the first work drives the movement, the other four follow it
			MAGICS bx = Magic.GET_MAGIC_WORK();
			bx.MAGIC_WRKM[0] = Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_MOV12_1(), AH);
			// MAGIC_WORK_SET does not reset MAGIC_WRK7, and MAGIC_MOV12_1 reads it as its marker
			// flag.
			bx.MAGIC_WRK7 = 0;
			MAGICS DI = bx;
			bx = Magic.GET_MAGIC_WORK();
			AH = 2;
			DI.MAGIC_WRKM[1] = Magic.MAGIC_WORK_SET(bx, CH, CL, AL, null, AH);
			bx = Magic.GET_MAGIC_WORK();
			AH = 4;
			DI.MAGIC_WRKM[2] = Magic.MAGIC_WORK_SET(bx, CH, CL, AL, null, AH);
			bx = Magic.GET_MAGIC_WORK();
			AH = 5;
			DI.MAGIC_WRKM[3] = Magic.MAGIC_WORK_SET(bx, CH, CL, AL, null, AH);
			bx = Magic.GET_MAGIC_WORK();
			AH = 6;
			DI.MAGIC_WRKM[4] = Magic.MAGIC_WORK_SET(bx, CH, CL, AL, null, AH);
			Magic.MAGIC_DIRSET(DI, DI.MAGIC_X, DI.MAGIC_Y, 26, 34);
		}
	}

    /**
     * Formation head for spell 12 following M12_LOCATE at 4 steps a frame, with the same part
     * placement and 8-frame SET_DAMAGE_ALL rhythm as MAGIC_MOV4_1.
     */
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
                // After the marker row parts 0 and 1 switch to characters 7 and 9.
                if (SI.MAGIC_WRK7 != 0)
                    ax = 7;
                SI.MAGIC_WRKM[0].MAGIC_NO = ax + 0;
                SI.MAGIC_WRKM[1].MAGIC_NO = ax + 2;
                // Part 1 stays hidden through bit 6 from then on; nothing in this class clears the
                // bit until the slot is armed again.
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
                // The marker row carries no leg of its own; the next row is read in its place.
                if (DH == 0x80 && DL == 0x80) {
                    SI.MAGIC_WRK7 = 1;
                    bx = ++SI.MAGIC_CNT2;
                    DH = M12_LOCATE[bx][0];
                    DL = M12_LOCATE[bx][1];
                }
                int AL = M12_LOCATE[bx][2];
                int AH = M12_LOCATE[bx][3];
                // End of the path: kill the five parts, set bit 6 so the head is not drawn after
                // this call, end the spell and fade the palette back.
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
            // Starts the new leg in the same frame, as in MAGIC_MOV4_1.
            exec(SI); 
        }
    }

    /**
     * First stage of spell 13, the same as MAGIC_7_0.
     */
    class MAGIC_13_0 extends MagicEntry {
        @Override
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M9();
            MAGIC_TARGET = GET_GROW_CHR(SI);
        }
    }

    /**
     * Second stage of spell 13: runs MAGIC_13_1_ for each live unit from GET_UNREV_WORK with
     * MAGIC_TARGET pointing at it, then sets MAGIC_WAITLOOP to 40.
     */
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

    /**
     * Arms an invisible controller on MAGIC_TARGET with id 8 and character 19, and a vertical
     * offset of -24 for its sparkles.
     */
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

    /**
     * Controller of spell 13 on one unit. Like MAGIC_7_CTRL, but from call 12 it sets the unit's
     * colour to 7 on calls with bit 1 set instead of blinking, and its sparkles start from a
     * height that moves one row per call.
     */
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
                // _WRK2 starts at -24 and rises by one each call, so on call n it is n - 25: the
                // first sparkle (call 2) gets -23 and the last (call 24) gets -1.
                int CL = SI.MAGIC_Y - BL + Tool.RND_X(BL) + _WRK2;
                ax = SI.MAGIC_ID;
                int AH = SI.MAGIC_NO;
                MAGICS bx = GET_MAGIC_WORK();
                MAGIC_WORK_SET(bx, CH, CL, ax, new MAGIC_13_MOV(0, CH, CL, _di, DL), AH);
            }
            _WRK2++;
        }

    }

    /**
     * Sparkle of spell 13: the same leg logic as MAGIC_7_MOV with a fixed speed of 2 steps a
     * frame.
     */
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

    /**
     * First stage of spell 14: loads graphics, records the caster and applies ANALOG_BLUE.
     */
    class MAGIC_14_0 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M6();
            MAGIC_SOURCE = SI;
            ANALOG_BLUE();
        }

    }

    /**
     * Second stage of spell 14: three formations, one per M14_LOCATE table, each of five slots, so
     * fifteen free slots are needed.
     */
    class MAGIC_14_1 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI)  {
            MAGIC_14_2(SI, M14_LOCATE_1);
            MAGIC_14_2(SI, M14_LOCATE_2);
            MAGIC_14_2(SI, M14_LOCATE_3);
            MAGIC_WAITLOOP = 24;
        }

    }

    /**
     * Builds one formation at row 0 of BP with pattern id 5 and parts 0, 2, 4, 5, 6. MAGIC_MOV14_1
     * reads rows from index 1, so row 0 only gives the start position.
     */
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

    /**
     * Formation head for spell 14, like MAGIC_MOV4_1 but 3 steps a frame and reading its own table
     * in _WRK6. Each of the three heads calls SET_DAMAGE_ALL on its own 8-frame rhythm, and each
     * sets MAGIC_FLAG 255 and calls ANALOG_BACK when its table ends.
     */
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

    /**
     * Spell 15: runs MAGIC_15_1_ on each live unit from GET_REV_WORK, passing the unit itself.
     */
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

    /**
     * Arms a sprite on the unit, one priority step above it, drawn by MAGIC_15_LINE instead of the
     * pattern table; MAGIC_PUT still takes the size from pattern id 0, character 0. PB_FLAG bit 1
     * has to be set after MAGIC_WORK_SET, which clears PB_FLAG.
     */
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

    /**
     * Ends its sprite on call 16; each of these controllers sets MAGIC_FLAG 255.
     */
    class MAGIC_15_CTRL extends MagicExec {

        @Override
        void exec(MAGICS SI) {
            int ax = ++SI.MAGIC_CNT;
            if (ax >= 16) {
                MAGIC_FLAG = 0xff;
                MAGIC_KILL(SI);
            }
        }

    }

    class MAGIC_15_LINE extends Fight.PUTBUFEntry {

        // draws a striped pattern in a random colour pair, row by row upwards
        @Override
        void proc(Fight.PUTBUF_S SI, int CH, int AX, int DX) {
            // Two passes cover the same rows, each with a GRCG built from two Tool.RANDOM values.
            // Each row gets the 4-byte pattern twice, 8 bytes, and the address moves back 80 bytes
            // per row, for AX + 17 rows in all: AX 0 runs c from 32 down to 16.
            int di = DX + 0xa00;
            int dx = AX + 32;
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

    /**
     * Spells 16 to 19 only set MAGIC_FLAG 255, so they end at once.
     */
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

    /**
     * First stage of spell 20, also run by MAGIC_51_1: loads graphics and sets MAGIC_FLAG 1.
     */
    class MAGIC_20_0 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M9();
            MAGIC_FLAG = 1;
        }

    }

    /**
     * Second stage: arms an invisible controller, loads the cloud data and installs KUMORI_PUT as
     * Fight.BETWEEN, which MAGIC_MOV20_1 removes at the end.
     */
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

    /**
     * Hook installed in Fight.BETWEEN while spell 20 runs; it calls Magic2.KUMORI_PUT_.
     */
    class KUMORI_PUT extends Fight.BETWEENEntry {

        @Override
        void proc() {
            Magic2.KUMORI_PUT_();
        }

    }

    /**
     * Rain controller: call 40 ends the spell and removes the hook. SET_DAMAGE_ALL runs on calls
     * 8, 16, 24 and 32, and drops are launched on calls 1 to 31, four per call.
     */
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
                // Each drop uses board column 4 skewed by a random CH: each unit of CH moves both
                // ends 6 less in X and 3 rows less (24/8) in Y, so drops fall on slanted lines.
                // With CH 2 the start is 12 less in X and 6 rows less than column 4's point,
                // before jitter.
                int CH = Tool.RND_X(7), DH = CH;
                FSub.XY2VXY(4,CL);
                // Only the start is jittered and clamped at 0; the end point is exact.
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

    /**
     * Drop: 4 steps a frame, removed on arrival.
     */
    class MAGIC_MOV20_2 extends MagicExec {

        @Override
        void exec(MAGICS SI){
            if (MAGIC_MOV_DDA_L(SI, 4) == 0) {
                MAGIC_KILL(SI);
            }
        }

    }

    /**
     * First stage of spell 21: loads graphics, darkens the palette and sets MAGIC_FLAG 1.
     */
    class MAGIC_21_0 extends MagicEntry {

        @Override
        void entry(Fight.FIGHT_S SI) {
            F_Init.MAGIC_READ_M1();
            ANALOG_DARK();
            MAGIC_FLAG = 1;
        }

    }

    /**
     * Second stage: arms the charge sprite beside the caster with character 13, one priority step
     * below the caster; MAGIC1_FLAG 1 keeps its ring sparkles alive.
     */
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

    /**
     * Charge controller. On calls 8, 16 and 24 it adds rings of 4, 8 and 12 sparkles from
     * MAGIC_21_DT1 to DT3 around itself. Call 32 clears MAGIC1_FLAG, which ends the sparkles on
     * their next call, removes itself and arms the invisible bolt controller MAGIC_MOV21_2.
     */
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

    /**
     * Ring sparkle: flickers between characters 13 and 14 until MAGIC1_FLAG is 0.
     */
    class MAGIC_MOV21_1 extends MagicExec {

        @Override
        void exec(MAGICS SI){
            if (MAGIC1_FLAG==0)
                MAGIC_KILL(SI);
            else
                SI.MAGIC_NO=(Tool.RND_X(2)+13);
        }
    }

	/**
	 * Bolt controller of spell 21: SET_DAMAGE_ALL on calls 8, 16 and 24, and on even calls a group
	 * of 1 or 5 bolts, chosen by RND_X(2), from a random column; call 32 ends the spell and fades
	 * the palette back.
	 */
	class MAGIC_MOV21_2 extends MagicExec {
		void exec(MAGICS work) {
			work.MAGIC_CNT++;
			if (work.MAGIC_CNT >= 32) {
				MAGIC_KILL(work);
				MAGIC_FLAG = 255;
				ANALOG_BACK();
				return;
			}

			if ((work.MAGIC_CNT & 0x7) == 0)
				FSub.SET_DAMAGE_ALL(MAGIC_SOURCE, 1);

			if ((work.MAGIC_CNT & 0x1) != 0)
				return;

			int y1, y2;
			int[] dt;
			if (Z80._BIT(0, MAGIC_SOURCE.FG_FLAG) == 0) {
				y1 = 7;
				y2 = 0;
				dt = MAGIC_21_DT4;
			} else {
				y1 = 0;
				y2 = 7;
				dt = MAGIC_21_DT5;
			}

			int r1 = Tool.RND_X(5), r2 = r1;
			int r3 = 1;
			if (Tool.RND_X(2) != 0)
				r3 = 5;

			int idx = 0;

			// The group shares one column; each bolt adds its triplet's offset to both ends, and
			// only the start gets random jitter.
			for (int i = 0; i < r3; i++) {
				FSub.XY2VXY(r1, y1);
				int x = FSub.XY2VXY_CX + (Tool.RND_X(8) - 8) + dt[idx + 0];
				int y = FSub.XY2VXY_DX / 8 + (Tool.RND_X(8) - 4) + dt[idx + 1];
				int no = dt[idx + 2];
				int id = 0;

				MAGICS wk = GET_MAGIC_WORK();
				MAGIC_WORK_SET(wk, x, y, id, new MAGIC_MOV21_3(), no);

				FSub.XY2VXY(r2, y2);
				int dx = FSub.XY2VXY_CX + dt[idx + 0];
				int dy = FSub.XY2VXY_DX / 8 + dt[idx + 1];

				MAGIC_DIRSET(wk, wk.MAGIC_X, wk.MAGIC_Y, dx, dy);
				// 13 << 4 is 208, the same 0xd0 default layer.
				wk.MAGIC_PB.PB_PRIO = 13 << 4;
				idx += 3;
			}
		}
	}

	/**
	 * Bolt: 4 steps a frame, removed on arrival.
	 */
	class MAGIC_MOV21_3 extends MagicExec {
		void exec(MAGICS work) {
			int r1 = MAGIC_MOV_DDA_L(work, 4);
			if (r1 == 0)
				MAGIC_KILL(work);
		}
	}

	/**
	 * First stage of spell 22: loads graphics and sets MAGIC_FLAG 1.
	 */
	class MAGIC_22_0 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {
			F_Init.MAGIC_READ_M4();
			MAGIC_FLAG = 1;
		}
	}

	/**
	 * Second stage: arms a projectile at the caster, id 3 character 0x18, one priority step above
	 * the caster, and stores SEARCH_FORWARD's cell in MAGIC_WRKmH/MAGIC_WRKmL as the destination
	 * for Magic2.MAGIC_MOV_ADD.
	 */
	class MAGIC_22_1 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {
			MAGIC_SOURCE = fsrc;
			FSub.XY2VXY(fsrc.FG_X, fsrc.FG_Y);
			int x = FSub.XY2VXY_CX;
			int y = FSub.XY2VXY_DX / 8;
			int id = 3;
			int no = 0x18;

			MAGICS wk = GET_MAGIC_WORK();
			MAGIC_WORK_SET(wk, x, y, id, new MAGIC_MOV22_1(), no);

			wk.MAGIC_PB.PB_PRIO = fsrc.FG_PB.PB_PRIO + 1;

			// Side 0 shifts the sprite 3 in X and sets MAGIC_EXIST bits 1 and 7, which MAGIC_PUT
			// copies into PB_FLAG bits 0 and 7; side 1 shifts it 2 rows in Y.
			if (Z80._BIT(0, fsrc.FG_FLAG) == 0) {
				wk.MAGIC_X += 3;
				wk.MAGIC_EXIST = Z80._SET(1, wk.MAGIC_EXIST);
				wk.MAGIC_EXIST = Z80._SET(7, wk.MAGIC_EXIST);
			} else {
				wk.MAGIC_Y += 2;
			}

			Fight.FIGHT_S target = SEARCH_FORWARD(fsrc);
			MAGIC_TARGET = target;
			FSub.XY2VXY(SEARCH_FORWARD_CH, SEARCH_FORWARD_CL);
			x = FSub.XY2VXY_CX;
			y = FSub.XY2VXY_DX / 8;
			wk.MAGIC_WRKmH = x;
			wk.MAGIC_WRKmL = y;
			MAGIC1_FLAG = 1;

		}
	}

	/**
	 * Moves by Magic2.MAGIC_MOV_ADD until it returns 0; then it removes itself and, with a target,
	 * opens the row effect MAGIC_MOV22_2 at the target, or ends the spell without one.
	 */
	class MAGIC_MOV22_1 extends MagicExec {
		void exec(MAGICS work) {
			int r1 = Magic2.MAGIC_MOV_ADD(work);
			if (r1 != 0)
				return;

			MAGIC_KILL(work);

			Fight.FIGHT_S target = MAGIC_TARGET;
			if (target == null) {
				MAGIC_FLAG = 255;
				return;
			}

			MAGICS wk = GET_MAGIC_WORK();
			FSub.XY2VXY(target.FG_X, target.FG_Y);
			int x = FSub.XY2VXY_CX - 2;
			int y = FSub.XY2VXY_DX / 8 - 4;
			int id = 3;
			int no = 0x16;

			MAGIC_WORK_SET(wk, x, y, id, new MAGIC_MOV22_2(target, x, y), no);

			wk.MAGIC_CNT = 0;
			// OR with 15 sets the low 4 bits of the target's priority: 0x40 becomes 0x4F.
			wk.MAGIC_PB.PB_PRIO = target.FG_PB.PB_PRIO | 15;
		}
	}

	/**
	 * Row effect of spell 22: two fronts start at the target and spread along its row, one toward
	 * column 4 and one toward column 0, dropping debris each call; on call 20 it damages the enemy
	 * units in that row and ends.
	 */
	class MAGIC_MOV22_2 extends MagicExec {
		int _WRK1H;
		int _WRK1L;
		int _WRK2H;
		int _WRK2L;
		int _WRK3H;
		int _WRK3L;
		int _WRK4H;
		int _WRK4L;

		/**
		 * _WRK1 is the column-4 end and _WRK2 the column-0 end of the target's row, each with its
		 * own screen adjustment; _WRK3 and _WRK4 are the two fronts, both starting at (x,y).
		 */
		MAGIC_MOV22_2(Fight.FIGHT_S target, int x, int y) {
			FSub.XY2VXY(4, target.FG_Y);
			int wx = FSub.XY2VXY_CX - 2;
			int wy = FSub.XY2VXY_DX / 8 - 4;
			_WRK1H = wx;
			_WRK1L = wy;
			FSub.XY2VXY(0, target.FG_Y);
			wx = FSub.XY2VXY_CX - 4;
			wy = FSub.XY2VXY_DX / 8 - 4;
			_WRK2H = wx;
			_WRK2L = wy;
			_WRK3H = x;
			_WRK3L = y;
			_WRK4H = x;
			_WRK4L = y;
		}

		void exec(MAGICS work) {
			work.MAGIC_CNT++;
			if (work.MAGIC_CNT >= 20) {
				// damage every enemy standing in the target's row
				Fight.FIGHT_S target = MAGIC_TARGET;
				// Scans five consecutive indexes from XY2POS(0, row); the low nibble of POS_WORK
				// is a unit number, 0 for an empty cell.
				int idx = Fight.XY2POS(0, target.FG_Y);

				for (int i = 0; i < 5; i++) {
					int j = Fight.POS_WORK(idx) & 0x0f;
					idx++;
					if (j == 0)
						continue;
					// Only enemy units are hit: numbers 7 and up for side 0, numbers 1 to 6 for
					// side 1, the same split SEARCH_FORWARD uses; number j is FIGHT_WORK[j - 1].
					if (Z80._BIT(0, MAGIC_SOURCE.FG_FLAG) == 0) {
						if (j < 7)
							continue;
					} else {
						if (j >= 7)
							continue;
					}
					Fight.FIGHT_S fsrc2 = Fight.FIGHT_WORK[j - 1];
					FSub.SET_DAMAGE_1(MAGIC_SOURCE, fsrc2, 1);
				}
				MAGIC_KILL(work);
				MAGIC_FLAG = 255;
				// Clearing MAGIC1_FLAG ends the debris sprites on their next call.
				MAGIC1_FLAG = 0;
				return;
			}

			// The first front moves 2 in X and 1 row per call until it reaches column 4's point;
			// the second moves the opposite way while it is still at or beyond column 0's point.
			if (_WRK3H < _WRK1H) {
				_WRK3H += 2;
				_WRK3L += 1;
				tuika(work, _WRK3H, _WRK3L);
			}

			if (_WRK4H >= _WRK2H) {
				_WRK4H += -2;
				_WRK4L += -1;
				tuika(work, _WRK4H, _WRK4L);
			}

		}
	}

	/**
	 * Drops two debris sprites at (x,y) with the caller's priority and characters 0x13 plus
	 * RND_X(4); the Y jitter accumulates, so the second sprite carries both random shifts.
	 */
	void tuika(MAGICS work, int x, int y) {
		for (int i = 0; i < 2; i++) {
			y += Tool.RND_X(4) - 2;
			int no = Tool.RND_X(4) + 0x13;

			MAGICS wk = GET_MAGIC_WORK();
			MAGIC_WORK_SET(wk, x, y, 3, new MAGIC_MOV22_3(), no);

			wk.MAGIC_PB.PB_PRIO = work.MAGIC_PB.PB_PRIO;
		}
	}

	/**
	 * Debris of spell 22: stays until MAGIC1_FLAG is 0.
	 */
	class MAGIC_MOV22_3 extends MagicExec {
		void exec(MAGICS work) {
			if (MAGIC1_FLAG == 0)
				MAGIC_KILL(work);
		}
	}

	/**
	 * First stage of spell 23: loads graphics and sets MAGIC_FLAG 1.
	 */
	class MAGIC_23_0 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {
			F_Init.MAGIC_READ_M9();
			MAGIC_FLAG = 1;
		}
	}

	/**
	 * Second stage: arms an invisible controller beside the caster, id 8 character 0x15, at the
	 * caster's priority +1 for side 0 and -1 for side 1. The controller receives the caster's
	 * unshifted point as its origin before the side offset is applied, so its published offsets
	 * include that shift.
	 */
	class MAGIC_23_1 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {
			MAGIC_SOURCE = fsrc;
			FSub.XY2VXY(fsrc.FG_X, fsrc.FG_Y);
			int x = FSub.XY2VXY_CX;
			int y = FSub.XY2VXY_DX / 8;

			int id = 8;
			int no = 0x15;

			MAGICS wk = GET_MAGIC_WORK();
			MAGIC_WORK_SET(wk, x, y, id, new MAGIC_23_CTRL(0, x, y), no);

			wk.MAGIC_EXIST = Z80._SET(6, wk.MAGIC_EXIST);

			int prio = fsrc.FG_PB.PB_PRIO;
			if (Z80._BIT(0, fsrc.FG_FLAG) == 0) {
				wk.MAGIC_X += 6;
				wk.MAGIC_Y += -6;
				prio += 1;
			} else {
				wk.MAGIC_X += -3;
				wk.MAGIC_Y += -4;
				prio += -1;
			}

			wk.MAGIC_PB.PB_PRIO = prio;
			MAGIC1_FLAG = 0;
		}
	}

	/**
	 * Controller of spell 23, counting calls in _WRK2. Call 0 spawns eight slaves around itself
	 * and sets its destination to the caster's column at the far row; calls 1 to 29 shake the
	 * slaves and step their character up; from 30 it moves with Magic2.MAGIC_MOV_ADD, and on
	 * arrival damages the enemy units in the caster's column and ends.
	 */
	class MAGIC_23_CTRL extends MagicExec {
		int _WRK2;
		int _WRK3H;
		int _WRK3L;

		MAGIC_23_CTRL(int wrk2, int wrk3h, int wrk3l) {
			_WRK2 = wrk2;
			_WRK3H = wrk3h;
			_WRK3L = wrk3l;
		}

		void exec(MAGICS work) {
			MAGICS wk;

			int i;

			if (_WRK2 == 0) {

				for (i = 0; i < 8; i++) {
					int x = work.MAGIC_X + (Tool.RND_X(8) - 4);
					int y = work.MAGIC_Y + (Tool.RND_X(8) - 4);
					int id = work.MAGIC_ID;
					int no = work.MAGIC_NO;
					wk = GET_MAGIC_WORK();
					MAGIC_WORK_SET(wk, x, y, id, new MAGIC_23_SLAVE(x, y, no), no);
					wk.MAGIC_PB.PB_PRIO = work.MAGIC_PB.PB_PRIO;
				}
				MAGIC_23_OFSY = 0;
				MAGIC_23_OFSX = 0;
				MAGIC_23_OFSP = 0;

				// The far row is 0 for side 0 and 7 for side 1, the end that SEARCH_FORWARD walks
				// toward.
				int y1;
				if (Z80._BIT(0, MAGIC_SOURCE.FG_FLAG) == 0)
					y1 = 0;
				else
					y1 = 7;

				int x1 = MAGIC_SOURCE.FG_X;

				FSub.XY2VXY(x1, y1);
				x1 = FSub.XY2VXY_CX;
				y1 = FSub.XY2VXY_DX / 8;
				work.MAGIC_WRKmH = x1;
				work.MAGIC_WRKmL = y1;

			} else if (_WRK2 < 30) {

				// The Y offset works as in MAGIC_10_CTRL; the character offset adds _WRK2 / 6:
				// call 13 gives +1 and 1 + 2 = 3, call 29 gives +1 and 1 + 4 = 5.
				int a;
				a = _WRK2 & 3;
				if (a == 3)
					a = 1;
				if ((_WRK2 & 4) == 0)
					a = -a;
				MAGIC_23_OFSY = a;
				MAGIC_23_OFSP = a & 1;
				MAGIC_23_OFSP += _WRK2 / 6;

			} else {

				// During the move the character offset stays at 4.
				MAGIC_23_OFSP = 4;
				int r1;
				r1 = Magic2.MAGIC_MOV_ADD(work);
				if (r1 == 0) {
					// damage every enemy standing in the source's column
					int idx;
					idx = MAGIC_SOURCE.FG_X;

					idx = Fight.XY2POS(idx, 0);

					// Scans the eight cells of the caster's column, 8 indexes apart, with the same
					// enemy test as MAGIC_MOV22_2.
					for (i = 0; i < 8; i++, idx += 8) {
						int j;
						j = Fight.POS_WORK(idx);
						j &= 0x0f;
						if (j == 0)
							continue;

						if (Z80._BIT(0, MAGIC_SOURCE.FG_FLAG) == 0) {
							if (j < 7)
								continue;
						} else {
							if (j >= 7)
								continue;
						}

						Fight.FIGHT_S fsrc2 = Fight.FIGHT_WORK[j - 1];
						FSub.SET_DAMAGE_1(MAGIC_SOURCE, fsrc2, 1);
					}

					// 0x80 in both offsets tells the slaves to finish
					MAGIC_23_OFSX = 0x80;
					MAGIC_23_OFSY = 0x80;
					MAGIC_KILL(work);
					MAGIC_FLAG = 255;
				} else {

					// Offsets are measured from the origin in _WRK3, not from the controller's
					// shifted start point.
					MAGIC_23_OFSX = work.MAGIC_X - _WRK3H;
					MAGIC_23_OFSY = work.MAGIC_Y - _WRK3L;

				}

			}

			_WRK2++;

		}
	}

	/**
	 * Slave of spell 23, like MAGIC_10_SLAVE but reading the MAGIC_23 offsets.
	 */
	class MAGIC_23_SLAVE extends MagicExec {
		int _WRK2H;
		int _WRK2L;
		int _WRK3H;

		MAGIC_23_SLAVE(int x, int y, int no) {
			_WRK2H = x;
			_WRK2L = y;
			_WRK3H = no;
		}

		void exec(MAGICS work) {
			int x = MAGIC_23_OFSX;
			int y = MAGIC_23_OFSY;

			if (x == 0x80 && y == 0x80) {
				MAGIC_KILL(work);
				return;
			}

			work.MAGIC_X = _WRK2H + x;
			work.MAGIC_Y = _WRK2L + y;
			work.MAGIC_NO = _WRK3H + MAGIC_23_OFSP;
		}
	}

	/**
	 * First stage of spell 24, also run by MAGIC_50_1: loads graphics and sets MAGIC_FLAG 1.
	 */
	class MAGIC_24_0 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {
			F_Init.MAGIC_READ_M2();
			MAGIC_FLAG = 1;

		}
	}

	/**
	 * Second stage: needs a target, and without one the spell ends at once. Otherwise it arms a
	 * sprite at the target's cell with +2 in X and -12 rows, id 1 character 12.
	 */
	class MAGIC_24_1 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {
			MAGIC_SOURCE = fsrc;
			Fight.FIGHT_S target = SEARCH_FORWARD(fsrc);
			MAGIC_TARGET = target;
			if (target == null) {
				MAGIC_FLAG = 255;
				return;
			}
			FSub.XY2VXY(SEARCH_FORWARD_CH, SEARCH_FORWARD_CL);
			int x = FSub.XY2VXY_CX + 2;
			int y = FSub.XY2VXY_DX / 8 - 12;
			int id = 1;
			int no = 0xc;

			MAGICS wk = GET_MAGIC_WORK();
			MAGIC_WORK_SET(wk, x, y, id, new MAGIC_MOV24_0(), no);

		}
	}

	/**
	 * Calls 1 to 8 show characters 4 to 11, moving (-1,-1) when showing 5, 7 and 9; calls 9 to 19
	 * cycle 9 + MAGIC_CNT % 3 (call 9 gives 9, call 10 gives 10); call 20 replaces it with the
	 * invisible MAGIC_24_CTRL at X + 3 and removes itself.
	 */
	class MAGIC_MOV24_0 extends MagicExec {
		void exec(MAGICS work) {
			int no;

			work.MAGIC_CNT++;
			if (work.MAGIC_CNT >= 20) {
				int x = work.MAGIC_X + 3;
				int y = work.MAGIC_Y;
				int id = 0;
				no = 0;
				MAGICS wk = GET_MAGIC_WORK();
				MAGIC_WORK_SET(wk, x, y, id, new MAGIC_24_CTRL(), no);

				wk.MAGIC_EXIST = Z80._SET(6, wk.MAGIC_EXIST);

				MAGIC_KILL(work);
				return;
			}

			if (work.MAGIC_CNT < 9) {
				no = work.MAGIC_CNT;
				no += 3;
				work.MAGIC_NO = no;
				if (no != 5 && no != 7 && no != 9)
					return;
				work.MAGIC_X += -1;
				work.MAGIC_Y += -1;
				return;
			}

			no = work.MAGIC_CNT;
			no %= 3;
			no += 9;
			work.MAGIC_NO = no;

		}
	}

	/**
	 * Burst controller of spell 24: calls 1 to 6 throw eight shards each; call 15 applies
	 * SET_DAMAGE_1 to MAGIC_TARGET and ends the spell.
	 */
	class MAGIC_24_CTRL extends MagicExec {

		void exec(MAGICS work) {

			work.MAGIC_CNT++;

			if (work.MAGIC_CNT >= 15) {
				FSub.SET_DAMAGE_1(MAGIC_SOURCE, MAGIC_TARGET, 1);
				MAGIC_KILL(work);
				MAGIC_FLAG = 255;
				return;
			}

			if (work.MAGIC_CNT >= 7)
				return;

			for (int i = 0; i < 8; i++) {
				int x = work.MAGIC_X;
				int y = work.MAGIC_Y;
				// a sets the shard's spread: it shifts the start by (a - 12) / 4 in X, truncated
				// toward zero by Java division, and the end by a further a - 12.
				int a = Tool.RND_X(24);
				x += (a - 12) / 4;
				int no;

				// Characters mirror around a = 12: a 3 gives 15 - 1 = 14 and a 20 gives 8 + 6 =
				// 14; a random half add 5.
				if (a < 12)
					no = 0xf - (a / 3);
				else
					no = 8 + (a / 3);

				int id = 1;

				y += Tool.RND_X(4) - 2;
				if (Tool.RND_X(2) != 0)
					no += 5;

				MAGICS wk = GET_MAGIC_WORK();
				MAGIC_WORK_SET(wk, x, y, id, new MAGIC_24_SLAVE(), no);

				// Shards with a of 12 or more get bit 1, copied into PB_FLAG bit 0.
				if (a >= 12) {
					wk.MAGIC_EXIST = Z80._SET(1, wk.MAGIC_EXIST);
					no = a - 12;
				} else {
					no = 11 - a;
				}
				// The drop shrinks with distance d from the middle: d up to 8 is halved, larger d
				// loses 4. Example a = 20: d 8, halved to 4, end +16 rows and +8 in X from the
				// start; a = 0: d 11, 11 - 4 = 7, end +13 rows and -12 in X.
				if (no < 9)
					no /= 2;
				else
					no += -4;

				y += 20 - no;
				x += a - 12;
				MAGIC_DIRSET(wk, wk.MAGIC_X, wk.MAGIC_Y, x, y);

			}

		}
	}

	/**
	 * Shard: its character counts down by one each call until it is 12 or 17 (0x0c or 0x11), then
	 * holds; for example a start of 14 shows 13, then 12. It moves 4 steps a frame and is removed
	 * on arrival.
	 */
	class MAGIC_24_SLAVE extends MagicExec {

		void exec(MAGICS work) {
			if (work.MAGIC_NO != 0x11 && work.MAGIC_NO != 0x0c)
				work.MAGIC_NO -= 1;

			int r1 = MAGIC_MOV_DDA_L(work, 4);

			if (r1 == 0)
				MAGIC_KILL(work);

		}
	}

	/**
	 * First stage of spell 25: loads graphics, sets MAGIC_FLAG 1 and darkens the palette.
	 */
	class MAGIC_25_0 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {

			F_Init.MAGIC_READ_M3();
			MAGIC_FLAG = 1;
			ANALOG_DARK();
		}
	}

	/**
	 * Second stage: arms a sprite at (36,-5), id 2 character 0.
	 */
	class MAGIC_25_1 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {

			MAGIC_SOURCE = fsrc;

			int x = 36;
			int y = -5;
			int id = 2;
			int no = 0;

			MAGICS wk = GET_MAGIC_WORK();
			MAGIC_WORK_SET(wk, x, y, id, new MAGIC_MOV25_0(), no);

		}
	}

	/**
	 * Calls 1 to 14 move the sprite one row each, Y from -5 to 9; calls 15 to 24 alternate
	 * characters 0 and 1; call 25 replaces it with the invisible MAGIC_25_CTRL.
	 */
	class MAGIC_MOV25_0 extends MagicExec {
		void exec(MAGICS work) {

			work.MAGIC_CNT++;

			if (work.MAGIC_CNT >= 25) {
				int x = 0;
				int y = 0;
				int id = 0;
				int no = 0;

				MAGICS wk = GET_MAGIC_WORK();
				MAGIC_WORK_SET(wk, x, y, id, new MAGIC_25_CTRL(), no);

				wk.MAGIC_EXIST = Z80._SET(6, wk.MAGIC_EXIST);

				MAGIC_KILL(work);
				return;
			}

			if (work.MAGIC_CNT >= 15) {
				work.MAGIC_NO ^= 1;
				return;
			}

			work.MAGIC_Y += 1;

		}
	}

	/**
	 * Fall controller: calls 1 to 19 spawn four falling sprites at X 10 plus RND_X(0x3c) and Y 0
	 * plus RND_X(8) - 4, with characters 2 plus RND_X(0x12), and call SET_DAMAGE_ALL when the
	 * count is a multiple of 4; call 20 ends the spell and fades the palette back.
	 */
	class MAGIC_25_CTRL extends MagicExec {

		void exec(MAGICS work) {
			work.MAGIC_CNT++;

			if (work.MAGIC_CNT >= 20) {
				MAGIC_KILL(work);
				ANALOG_BACK();
				MAGIC_FLAG = 255;
				return;
			}

			int r1 = work.MAGIC_CNT;
			r1 &= 3;
			if (r1 == 0)
				FSub.SET_DAMAGE_ALL(MAGIC_SOURCE, 1);

			for (int i = 0; i < 4; i++) {
				int x = Tool.RND_X(0x3c);
				x += 10;
				int y = 0;
				y += Tool.RND_X(8) - 4;
				int no = Tool.RND_X(0x12);
				no += 2;
				int id = 2;
				MAGICS wk = GET_MAGIC_WORK();
				MAGIC_WORK_SET(wk, x, y, id, new MAGIC_25_SLAVE(), no);

			}

		}
	}

	/**
	 * Falls 8 rows a call and is removed once Y reaches 50: from Y 0 it is at 48 on call 6 and is
	 * removed on call 7 at 56.
	 */
	class MAGIC_25_SLAVE extends MagicExec {

		void exec(MAGICS work) {
			work.MAGIC_CNT++;
			work.MAGIC_Y += 8;
			if (work.MAGIC_Y >= 0x32)
				MAGIC_KILL(work);

		}
	}

	/**
	 * First stage of spell 26: loads its data through Magic2.OLORA_RD and sets MAGIC_FLAG 1.
	 */
	class MAGIC_26_0 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {

			Magic2.OLORA_RD();
			MAGIC_FLAG = 1;

		}
	}

    /**
     * Second stage of spell 26 runs the whole effect inside this call and sets MAGIC_FLAG 255 at
     * the end. It recolours the screen through OLORA_CC, fades to OLORA_PAL, calls
     * Magic2.OLORA_VIEW 34 times while rotating the palette, rotates 6 more times, fades to white
     * and restores the field.
     */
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
            // PAL_SFT works on PAL_EDIT, so it is loaded here from the palette now in use.
            System.arraycopy(Work.NOW_PAL, 0, PAL_EDIT, 0, 48);
            int wk_de =11560;
            int wk_bc =34;
            int wk_xc =5;
            // Over the 34 calls de falls by 340 and xc rises by 5: the last call gets de 340 and
            // xc 170, with bc fixed at 34.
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

    // Rotates palette colours 8..14 up by one slot (colour 14 wraps to 8) and applies the palette.
    static void PAL_SFT() {
        // Moves the 3-byte entries at 0x18..0x29 up by three bytes to 0x1b..0x2c, copying from the
        // top down so no source is overwritten before it is read; the three bytes saved from
        // 0x2a..0x2c then fill 0x18..0x1a. PAL_EDIT must hold a palette before the first call.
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

    /**
     * First stage of spell 27, also run by MAGIC_48_1: loads the flare data and sets MAGIC_FLAG 1.
     */
    class MAGIC_27_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            Magic2.FLARE_RD();
            MAGIC_FLAG = 1;
        }
    }
    /**
     * Second stage runs inside this call: creates a Magic2.FLARE, fades to white, calls
     * SET_DAMAGE_ALL for the caster and fades back to Work.AP_DAT, then sets MAGIC_FLAG 255.
     */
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

    /**
     * First stage of spell 28, also run by MAGIC_49_1.
     */
    class MAGIC_28_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M4();
            MAGIC_FLAG = 1;
        }
    }

    /**
     * Second stage: needs a target, otherwise it ends at once; it arms a cloud 14 rows above the
     * target's cell, id 3, driven by MAGIC_28_CTRL.
     */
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
    /**
     * Cloud: cycles characters 1, 2, 3, 0 by MAGIC_CNT & 3; from call 15 it releases four drops a
     * call; call 32 applies SET_DAMAGE_1 to MAGIC_TARGET and ends the spell.
     */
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
                    // The drop's end uses the same spread as MAGIC_24_CTRL, measured from the
                    // cloud: wk_ix 20 gives d 8, halved to 4, so the end is 16 rows below the
                    // cloud's Y and 8 past its X.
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
    /**
     * Drop: 2 steps a frame, removed on arrival.
     */
    class MAGIC_28_SLAVE extends MagicExec {
        void exec(MAGICS bx) {
            if (MAGIC_MOV_DDA_L(bx, 2) == 0) {
                MAGIC_KILL(bx);
            }
        }
    }

    /**
     * First stage of spell 29, also run by MAGIC_47_1.
     */
    class MAGIC_29_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M4();
            MAGIC_FLAG = 1;
        }
    }
    /**
     * Second stage: arms an invisible controller and a grid of 60 slaves, id 3 with characters 10
     * plus RND_X(6), each living 30 calls.
     */
    class MAGIC_29_1 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            MAGIC_SOURCE = fighter;
            MAGICS wk;
            wk = GET_MAGIC_WORK();
            MAGIC_WORK_SET(wk, 0, 0, 0, new MAGIC_29_CTRL(), 0);
            wk.MAGIC_EXIST = Z80._SET(6, wk.MAGIC_EXIST);
            int wk_ix=0;
            // Columns at X 12, 26, 40, 54 and 68 (i below 80, step 14), each with 12 sprites at Y
            // 44 down to 0 in steps of 4, stored in that order in MAGIC_29_WORK.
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
    /**
     * Controller: SET_DAMAGE_ALL every 8th call and the spell's end on call 32. On each call the
     * first sprite of a column takes a random X step and the other eleven are placed around its
     * new X, so each column sways as a unit. The loop relies on MAGIC_29_WORK being filled as 5
     * groups of 12 in this order.
     */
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
    /**
     * Grid sprite: removed on call 30, two calls before the controller ends.
     */
    class MAGIC_29_SLAVE extends MagicExec {
        void exec(MAGICS bx) {
            if (++bx.MAGIC_CNT >= 30) {
                MAGIC_KILL(bx);
            }
        }
    }

    /**
     * First stage of spell 30: loads graphics and sets MAGIC_FLAG 1.
     */
    class MAGIC_30_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M9();
            MAGIC_FLAG = 1;
        }
    }
    /**
     * Second stage: a projectile, id 8, character 28 for side 0 and 29 for side 1, starting beside
     * the caster at priority 15 below (side 0) or 6 above (side 1) the caster's. Its
     * MAGIC_WRKmH/MAGIC_WRKmL target is the caster's column at the far row (0 for side 0, 7 for
     * side 1), shifted 6 in X and 3 rows, for Magic2.MAGIC_MOV_ADD.
     */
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
    /**
     * Projectile: call 15 ends the spell and clears MAGIC1_FLAG, which removes the trail; while
     * MAGIC_MOV_ADD reports movement it drops three trail sprites behind it on each call, so the
     * trail grows until then.
     */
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
            // Positions step back cumulatively from the head, while the priority is read fresh
            // from the head each time, so all three share head priority +5 (side 0) or -6 (side
            // 1). Side 0 with the head at (40,10) gives trail sprites at (39,12), (37,13) and
            // (35,14) after the +1 shift.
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
    /**
     * Trail sprite of spell 30: stays until MAGIC1_FLAG is 0.
     */
    class MAGIC_MOV30_1 extends MagicExec {
        void exec(MAGICS bx) {
            if (MAGIC1_FLAG == 0) {
                MAGIC_KILL(bx);
            }
        }

    }

    /**
     * First stage of spell 31: loads graphics and sets MAGIC_FLAG 1.
     */
    class MAGIC_31_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M2();
            MAGIC_FLAG = 1;
        }
    }
    /**
     * Second stage: set up like MAGIC_30_1 with id 1 and character 9 for both sides, starting at
     * (+6,-10) for side 0 and (-2,-4) for side 1.
     */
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
    /**
     * Like MAGIC_30_CTRL but ending on call 20 and dropping two trail sprites per call, stepping 3
     * in X and 1 row, at head priority +7 (side 0) or -7 (side 1).
     */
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
    /**
     * Trail sprite of spell 31: cycles characters 9, 10, 11 until MAGIC1_FLAG is 0.
     */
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

    /**
     * First stage of spell 32: loads graphics and sets MAGIC_FLAG 1.
     */
    class MAGIC_32_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M1();
            MAGIC_FLAG = 1;
        }
    }
    /**
     * Second stage: set up like MAGIC_31_1 with id 0 and character 6.
     */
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
    /**
     * Like MAGIC_31_CTRL, with trail sprites of id 0 character 6.
     */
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
    /**
     * Trail sprite of spell 32: cycles characters 6, 7, 8 until MAGIC1_FLAG is 0.
     */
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

    /**
     * First stage of spell 33: loads graphics and sets MAGIC_FLAG 1.
     */
    class MAGIC_33_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M4();
            MAGIC_FLAG = 1;
        }
    }
    /**
     * Second stage: set up like MAGIC_31_1 with id 3 and character 21.
     */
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
    /**
     * Like MAGIC_31_CTRL with trail sprites of id 3 character 21 at head priority +8 (side 0) or
     * -8 (side 1).
     */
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
    /**
     * Trail sprite of spell 33: holds its character and stays until MAGIC1_FLAG is 0.
     */
    class MAGIC_MOV33_1 extends MagicExec {
        void exec(MAGICS bx) {
            if (MAGIC1_FLAG == 0) {
                MAGIC_KILL(bx);
            }
        }

    }

    /**
     * First stage of spell 34: loads graphics and sets MAGIC_FLAG 1.
     */
    class MAGIC_34_0 extends MagicEntry {
        void entry(Fight.FIGHT_S fighter) {
            F_Init.MAGIC_READ_M4();
            MAGIC_FLAG = 1;
        }
    }

	/**
	 * Second stage: set up like MAGIC_31_1 with id 3 and character 0.
	 */
	class MAGIC_34_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Magic.MAGIC_SOURCE = SI;
			FSub.XY2VXY(SI.FG_X, SI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			int AL = 3;
			int AH = 0;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_34_CTRL(), AH);
			AL = SI.FG_PB.PB_PRIO;
			CH = SI.FG_X;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				bx.MAGIC_X += 6;
				bx.MAGIC_Y -= 10;
				CL = 0;
				AL -= 15;
			} else {
				bx.MAGIC_X -= 2;
				bx.MAGIC_Y -= 4;
				CL = 7;
				AL += 6;
			}
			bx.MAGIC_PB.PB_PRIO = AL;
			// target point the effect moves toward
			FSub.XY2VXY(CH, CL);
			int DH = FSub.XY2VXY_CX;
			int DL = FSub.XY2VXY_DX / 8;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				DH += 6;
				DL -= 3;
			} else {
				DH -= 6;
				DL += 3;
			}
			bx.MAGIC_WRKmH = DH;
			bx.MAGIC_WRKmL = DL;
			Magic.MAGIC1_FLAG = 1;
		}
	}

	/**
	 * Like MAGIC_33_CTRL with trail sprites of id 3 character 0.
	 */
	class MAGIC_34_CTRL extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax >= 20) {
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
				Magic.MAGIC1_FLAG = 0;
				return;
			}
			if (Magic2.MAGIC_MOV_ADD(SI) == 0) {
				return;
			}
			int DH = SI.MAGIC_X;
			int DL = SI.MAGIC_Y;
			for (int cx = 0; cx < 2; cx++) {
				int AL = 3;
				int AH = 0;
				MAGICS bx = Magic.GET_MAGIC_WORK();
				Magic.MAGIC_WORK_SET(bx, 0, 0, AL, new MAGIC_MOV34_1(), AH);
				AL = SI.MAGIC_PB.PB_PRIO;
				if (Z80._BIT(0, Magic.MAGIC_SOURCE.FG_FLAG) == 0) {
					DH -= 3;
					DL++;
					AL += 8;
				} else {
					DH += 3;
					DL--;
					AL -= 8;
				}
				bx.MAGIC_PB.PB_PRIO = AL;
				bx.MAGIC_X = DH;
				bx.MAGIC_Y = DL;
			}
		}
	}

	/**
	 * Trail sprite of spell 34: cycles characters 0 to 3 until MAGIC1_FLAG is 0.
	 */
	class MAGIC_MOV34_1 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			if (Magic.MAGIC1_FLAG == 0) {
				Magic.MAGIC_KILL(SI);
			}
			SI.MAGIC_NO++;
			if (SI.MAGIC_NO >= 4) {
				SI.MAGIC_NO = 0;
			}
		}
	}

	/**
	 * Spell 35: a fade to white and back inside this call, then the spell ends.
	 */
	class MAGIC_35_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Vram.ANALOG_FADE(Work.WHITE_, 0, 4);
			Vram.ANALOG_WAIT();
			Vram.ANALOG_FADE(Work.AP_DAT, 0, 4);
			Magic.MAGIC_FLAG = 255;
		}
	}

	/**
	 * Spell 46 (row 41): plays the summon animation through Magic2's SAMM_* calls inside this
	 * call, redraws the field, then arms the invisible controller MAGIC_46_CTRL.
	 */
	class MAGIC_46_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Mouse.MOUSE_CL();
			Vram.ACT_();
			Fight.VRAM_PUSH();
			Vram.ACT_();
			Fight.VRAM_POP();
			Magic2.SAMM_RD(1);
			Magic2.SAMM_COMBO(Magic2.ODI_ANIME1, Magic2.ODI_ANIME2, 7, 4);
			Magic2.SAMM_ANI(Magic2.ODI_ANIME3, 7696);
			Magic2.SAMM_RD(2);
			Magic2.SAMM_ANI(Magic2.ODI_ANIME3, 7696);
			Magic2.SAMM_RD(3);
			Magic2.SAMM_ANI(Magic2.ODI_ANIME3, 7696);
			// Seven SAMM_FADE levels, 1 to 7, each followed by Tool.TIME_I(16).
			for (int AH = 1; AH < 8; AH++) {
				Magic2.SAMM_FADE(3, AH, 7696);
				Tool.TIME_I(16);
			}
			Magic2.SAMM_VIEW(1, 255, 0, 1, 1, 0);
			F_Init.MAGIC_READ_MS();
			F_Init.DISP_FBACK();
			Fight.VRAM_PUSH();
			Magic.MAGIC_FLAG = 1;
			Magic.MAGIC_SOURCE = SI;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, 0, 0, 0, new MAGIC_46_CTRL(), 0);
			bx.MAGIC_EXIST = Z80._SET(6, bx.MAGIC_EXIST);
		}
	}

	/**
	 * Controller: SET_DAMAGE_ALL on calls 4, 8, ..., 28, seven times; each call drops one sprite,
	 * id 10, at X 10 plus RND_X(60) near row -26; call 32 ends the spell.
	 */
	class MAGIC_46_CTRL extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax >= 32) {
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
				return;
			}
			if ((ax & 3) == 0) {
				FSub.SET_DAMAGE_ALL(Magic.MAGIC_SOURCE, 1);
			}
			int CH = Tool.RND_X(60) + 10;
			int CL = -26 + (Tool.RND_X(8) - 4);
			int AH = 0;
			int AL = 10;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_46_SLAVE(), AH);
		}
	}

	/**
	 * Falls 12 rows a call and is removed at 50 or below: from -26 it passes -14, -2, 10, 22, 34
	 * and 46 and is removed on call 7 at 58.
	 */
	class MAGIC_46_SLAVE extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			SI.MAGIC_CNT++;
			SI.MAGIC_Y += 12;
			if (SI.MAGIC_Y >= 50) {
				Magic.MAGIC_KILL(SI);
			}
		}
	}

	/**
	 * Spell 47: summon animation, then one 24 by 24 special character in Fight.SPECIAL_INFO,
	 * MAGIC_47_CTRL as its sprite (id 10, priority 207, one below the 0xd0 default), and both
	 * entries of spell 29 for the damaging part.
	 */
	class MAGIC_47_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Mouse.MOUSE_CL();
			Vram.ACT_();
			Fight.VRAM_PUSH();
			Vram.ACT_();
			Fight.VRAM_POP();
			Magic2.SAMM_RD(4);
			Magic2.SAMM_COMBO(Magic2.TOL_ANIME1, Magic2.TOL_ANIME2, 7, 4);
			Magic2.SAMM_ANI(Magic2.TOL_ANIME3, 6426);
			Tool.TRANS_MEM32(Work.PMEM_PAGE, 983040, Work.PMEM_PAGE, 262144, 23040);
			F_Init.DISP_FBACK();
			Fight.VRAM_PUSH();
			Fight.SPECIAL_INFO.count = 1;
			Fight.SPECIAL_INFO.page = Work.PMEM_PAGE;
			Fight.SPECIAL_INFO.chrs[0].addr = 262144;
			Fight.SPECIAL_INFO.chrs[0].xsize = 24;
			Fight.SPECIAL_INFO.chrs[0].ysize = 24;
			Magic.MAGIC_FLAG = 1;
			Magic.MAGIC_SOURCE = SI;
			int CH = 26;
			int CL = 10;
			int AH = 0;
			int AL = 10;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_47_CTRL(), AH);
			bx.MAGIC_PB.PB_PRIO = 207;
			// The spell 29 entries set MAGIC_FLAG to 1 again and take SI as MAGIC_SOURCE; spell
			// 29's controller and MAGIC_47_CTRL each set 255 when they end.
			MAGIC_29_0 magic_29_0 = new MAGIC_29_0();
			magic_29_0.entry(SI);
			MAGIC_29_1 magic_29_1 = new MAGIC_29_1();
			magic_29_1.entry(SI);
		}
	}

	/**
	 * Removes its sprite and sets MAGIC_FLAG 255 on call 32.
	 */
	class MAGIC_47_CTRL extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax >= 32) {
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
			}
		}
	}

	/**
	 * Spell 48: summon animation, then both entries of spell 27 run inside this call.
	 */
	class MAGIC_48_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Mouse.MOUSE_CL();
			Vram.ACT_();
			Fight.VRAM_PUSH();
			Vram.ACT_();
			Fight.VRAM_POP();
			Magic2.SAMM_RD(5);
			Magic2.SAMM_COMBO(Magic2.FRI_ANIME1, Magic2.FRI_ANIME2, 9, 4);
			Magic2.SAMM_ANI(Magic2.FRI_ANIME3, 6430);
			F_Init.DISP_FBACK();
			Fight.VRAM_PUSH();
			Magic.MAGIC_FLAG = 1;
			Magic.MAGIC_SOURCE = SI;
			MAGIC_27_0 magic_27_0 = new MAGIC_27_0();
			magic_27_0.entry(SI);
			MAGIC_27_1 magic_27_1 = new MAGIC_27_1();
			magic_27_1.entry(SI);
		}
	}

	/**
	 * Spell 49: summon animation in 8 passes of 8 frames from HEL_ANIME1: the first pass shows
	 * each frame directly, the later ones fade with SAMM_FADE levels 7 down to 1. Then a 16 by 24
	 * special character, MAGIC_49_CTRL1 as its sprite, spell 28's first stage, and MAGIC_49_CTRL2
	 * as the cloud.
	 */
	class MAGIC_49_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Mouse.MOUSE_CL();
			Vram.ACT_();
			Fight.VRAM_PUSH();
			Vram.ACT_();
			Fight.VRAM_POP();
			Magic2.SAMM_RD(6);
			for (int ah = 0; ah < 8; ah++) {
				for (int cl = 0; cl < 8; cl++) {
					int AH = Magic2.HEL_ANIME1[cl][0];
					int AL = Magic2.HEL_ANIME1[cl][1];
					Magic2.SAMM_VIEW(AL, AH, 0, 16, 96, 6430);
					if (ah == 0) {
						Vram.DIS_S();
						Vram.ACT_();
						Fight.VRAM_POP();
						Tool.TIME_I(1);
					} else {
						Magic2.SAMM_FADE(1, 8 - ah, 6430);
						Tool.TIME_I(1);
					}
				}
			}
			Magic2.SAMM_ANI(Magic2.HEL_ANIME2, 6430);
			Tool.TRANS_MEM32(Work.PMEM_PAGE, 983040, Work.PMEM_PAGE, 262144, 15360);
			F_Init.DISP_FBACK();
			Fight.VRAM_PUSH();
			Fight.SPECIAL_INFO.count = 1;
			Fight.SPECIAL_INFO.page = Work.PMEM_PAGE;
			Fight.SPECIAL_INFO.chrs[0].addr = 262144;
			Fight.SPECIAL_INFO.chrs[0].xsize = 16;
			Fight.SPECIAL_INFO.chrs[0].ysize = 24;
			Magic.MAGIC_FLAG = 1;
			Magic.MAGIC_SOURCE = SI;
			int CH = 30;
			int CL = 10;
			int AH = 0;
			int AL = 10;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_49_CTRL1(), AH);
			bx.MAGIC_PB.PB_PRIO = 207;
			MAGIC_28_0 magic_28_0 = new MAGIC_28_0();
			magic_28_0.entry(SI);
			CH = 34;
			CL = 4;
			AL = 3;
			AH = 0;
			bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_49_CTRL2(), AH);
		}
	}

	/**
	 * Sprite of spell 49, removed on call 32 without touching MAGIC_FLAG; MAGIC_49_CTRL2 ends the
	 * spell.
	 */
	class MAGIC_49_CTRL1 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax >= 32) {
				Magic.MAGIC_KILL(SI);
			}
		}
	}

	/**
	 * Cloud of spell 49, like MAGIC_28_CTRL but ending with SET_DAMAGE_ALL instead of a single
	 * target; its drops, run by MAGIC_28_SLAVE, fall 26 rows to an X of RND_X(50) - 25 from the
	 * cloud.
	 */
	class MAGIC_49_CTRL2 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			SI.MAGIC_NO = ax & 3;
			if (SI.MAGIC_CNT >= 32) {
				FSub.SET_DAMAGE_ALL(Magic.MAGIC_SOURCE, 1);
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
				return;
			}
			if (SI.MAGIC_CNT < 15) {
				return;
			}
			for (int cx = 0; cx < 4; cx++) {
				int CH = SI.MAGIC_X + Tool.RND_X(4);
				int CL = SI.MAGIC_Y + 4;
				int AH = Tool.RND_X(6) + 10;
				int AL = 3;
				MAGICS bx = Magic.GET_MAGIC_WORK();
				Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_28_SLAVE(), AH);
				int DL = SI.MAGIC_Y + 26;
				int DH = SI.MAGIC_X + Tool.RND_X(50) - 25;
				Magic.MAGIC_DIRSET(bx, bx.MAGIC_X, bx.MAGIC_Y, DH, DL);
			}
		}
	}

	/**
	 * Spell 50: three summon animations, an ANALOG_RED tint, a 24 by 24 special character,
	 * MAGIC_50_CTRL as its sprite, and spell 24's first stage for graphics.
	 */
	class MAGIC_50_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Mouse.MOUSE_CL();
			Vram.ACT_();
			Fight.VRAM_PUSH();
			Vram.ACT_();
			Fight.VRAM_POP();
			Magic2.SAMM_RD(7);
			Magic2.SAMM_ANI(Magic2.MUS_ANIME1, 8990);
			Magic2.SAMM_RD(8);
			Magic2.SAMM_ANI(Magic2.MUS_ANIME2, 6424);
			Magic2.SAMM_RD(9);
			Magic2.SAMM_ANI(Magic2.MUS_ANIME3, 6424);
			Tool.TRANS_MEM32(Work.PMEM_PAGE, 983040, Work.PMEM_PAGE, 262144, 23040);
			F_Init.DISP_FBACK();
			Fight.VRAM_PUSH();
			Magic.ANALOG_RED();
			Fight.SPECIAL_INFO.count = 1;
			Fight.SPECIAL_INFO.page = Work.PMEM_PAGE;
			Fight.SPECIAL_INFO.chrs[0].addr = 262144;
			Fight.SPECIAL_INFO.chrs[0].xsize = 24;
			Fight.SPECIAL_INFO.chrs[0].ysize = 24;
			Magic.MAGIC_FLAG = 1;
			Magic.MAGIC_SOURCE = SI;
			int CH = 24;
			int CL = 10;
			int AH = 0;
			int AL = 10;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_50_CTRL(), AH);
			bx.MAGIC_PB.PB_PRIO = 207;
			MAGIC_24_0 magic_24_0 = new MAGIC_24_0();
			magic_24_0.entry(SI);
		}
	}

	class MAGIC_50_CTRL extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			Magic.MAGIC_FLAG = 1;
			int ax = ++SI.MAGIC_CNT;
			if (ax >= 32) {
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
				Magic.ANALOG_BACK();
				return;
			}
			if ((ax & 3) == 0) {
				FSub.SET_DAMAGE_ALL(Magic.MAGIC_SOURCE, 1);
			}
			for (int cx = 0; cx < 4; cx++) {
				int CH = Tool.RND_X(80) - 5;
				int CL = 0;
				int AH = Tool.RND_X(7) + 5;
				int AL = 1;
				MAGICS bx = Magic.GET_MAGIC_WORK();
				Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_50_SLAVE(), AH);
				int DL = bx.MAGIC_Y + 50;
				int DH = bx.MAGIC_X + Tool.RND_X(10) + 5;
				Magic.MAGIC_DIRSET(bx, bx.MAGIC_X, bx.MAGIC_Y, DH, DL);
			}
		}
	}

	class MAGIC_50_SLAVE extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			if (Magic.MAGIC_MOV_DDA_L(SI, 8) == 0) {
				Magic.MAGIC_KILL(SI);
			}
		}
	}

	class MAGIC_51_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Mouse.MOUSE_CL();
			Vram.ACT_();
			Vram.SC_COPY_();
			Vram.ACT_();
			Vram.ANALOG_FADE(Work.WHITE_, 0, 2);
			Magic2.KUMORI_RD();
			Magic2.KUMORI_PUT_();
			Fight.VRAM_PUSH();
			Magic2.SAMM_RD(10);
			Vram.ANALOG_WAIT();
			Magic2.SAMM_VIEW(1, 255, 0, 22, 88, 7708);
			Vram.ANALOG_FADE(Work.AP_DAT, 0, 4);
			Vram.ANALOG_WAIT();
			Tool.TIME_I(30);
			Magic2.SAMM_ANI(Magic2.FEN_ANIME, 7708);
			Tool.TRANS_MEM32(Work.PMEM_PAGE, 983040, Work.PMEM_PAGE, 196608, 19360);
			F_Init.DISP_FBACK();
			Fight.VRAM_PUSH();
			Fight.SPECIAL_INFO.count = 1;
			Fight.SPECIAL_INFO.page = Work.PMEM_PAGE;
			Fight.SPECIAL_INFO.chrs[0].addr = 196608;
			Fight.SPECIAL_INFO.chrs[0].xsize = 22;
			Fight.SPECIAL_INFO.chrs[0].ysize = 22;
			Magic.MAGIC_FLAG = 1;
			Magic.MAGIC_SOURCE = SI;
			int CH = 28;
			int CL = 12;
			int AH = 0;
			int AL = 10;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_51_CTRL(), AH);
			bx.MAGIC_PB.PB_PRIO = 207;
			MAGIC_20_0 magic_20_0 = new MAGIC_20_0();
			magic_20_0.entry(SI);
			MAGIC_20_1 magic_20_1 = new MAGIC_20_1();
			magic_20_1.entry(SI);
		}
	}

	class MAGIC_51_CTRL extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			Magic.MAGIC_FLAG = 1;
			int ax = ++SI.MAGIC_CNT;
			if (ax >= 32) {
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
			}
		}
	}

	// Calls a helper unit onto the caster's side and sets up its work slot and graphics.
	static void MAGIC_HELPUNIT(Fight.FIGHT_S tekiw, int AL) {
		if (!CAN_HELP(tekiw, AL)) {
			MAGIC_FLAG = 255;
			return;
		}
		int eax = Z80._BIT(0, tekiw.FG_FLAG) == 0 ? 0 : 1;
		int ecx = MAKE_HELPCHR(tekiw, AL, eax);
		int edx = MAKE_HELPCHR_BL;
		Fight.FIGHT_S ebp;
		if (Z80._BIT(0, tekiw.FG_FLAG) == 0) {
			F_Init.READ_POS = F_Init.READED_SI;
			F_Init.WORK_NO = F_Init.WORK_NO_SI;
			ebp = Fight.SI_WORK[F_Init.WORK_NO];
			F_Init.SET_1WORK_SI(Work.FIGHT_SI, ebp, ecx, edx);
			F_Init.WORK_NO++;
			F_Init.READED_SI = F_Init.READ_POS;
			F_Init.WORK_NO_SI = F_Init.WORK_NO;
		} else {
			F_Init.READ_POS = F_Init.READED_DI;
			F_Init.WORK_NO = F_Init.WORK_NO_DI;
			// enemy-side work numbers start at 6
			ebp = Fight.DI_WORK[F_Init.WORK_NO - 6];
			F_Init.SET_1WORK_DI(Work.FIGHT_DI, ebp, ecx, edx);
			F_Init.WORK_NO++;
			F_Init.READED_DI = F_Init.READ_POS;
			F_Init.WORK_NO_DI = F_Init.WORK_NO;
		}

		int de = ebp.FG_NUM * 640;
		de += 0xe200;
		TRANS_FCHR(ebp.FG_CLASS, de);
		FSub.SET_POSWORK_CHR(ebp);
		MAGIC_FLAG = 255;
	}

	class MAGICS{

		int     MAGIC_EXIST  ;
				
		int     MAGIC_Y      ;          // Y POS
		int     MAGIC_X      ;          // X POS
		int     MAGIC_SY     ;          // SIZE
		int     MAGIC_SX     ;          // SIZE

		int     MAGIC_ID     ;          // ID number
		int     MAGIC_NO     ;          // MAGIC NUMBER
		int     MAGIC_CNT    ;          // SUB CNT
		int	MAGIC_CNT2   ;		

		int[]   MAGIC_WRK1   ;
		int     MAGIC_WRKmH  ;
		int     MAGIC_WRKmL  ;
		int     MAGIC_WRK3   ;
		int     MAGIC_WRK4   ;
		int     MAGIC_WRK5   ;
		int     MAGIC_WRK6   ;
		int     MAGIC_WRK7   ;
		int     MAGIC_WRK8   ;
		
		MAGICS[] MAGIC_WRKM = new MAGICS[8];   // CHR WORK POINTERS

		int     MAGIC_PAT    ;
		int     MAGIC_WRT    ;
		int     MAGIC_TMP    ;
		
		MagicExec MAGIC_ENT ;         // ENTRY

		ThinkDDA DDA = new ThinkDDA();

		int   MAGIC_DMG    ;
		Fight.PUTBUF_S   MAGIC_PB     ;
		

		void clearMAGICS(){
			MAGIC_EXIST  =  0 ;
					
			MAGIC_Y      =  0 ;          // Y POS
			MAGIC_X      =  0 ;          // X POS
			MAGIC_SY     =  0 ;          // SIZE
			MAGIC_SX     =  0 ;          // SIZE

			MAGIC_ID     =  0 ;          // ID number
			MAGIC_NO     =  0 ;          // MAGIC NUMBER
			MAGIC_CNT    =  0 ;          // SUB CNT
			MAGIC_CNT2   =  0 ;

			MAGIC_WRK1   =  null;
			MAGIC_WRK3   =  0 ;
			MAGIC_WRK4   =  0 ;
			MAGIC_WRK5   =  0 ;
			MAGIC_WRK6   =  0 ;
			MAGIC_WRK7   =  0 ;
			MAGIC_WRK8   =  0 ;
		
			MAGIC_PAT    =  0 ;
			MAGIC_WRT    =  0 ;
			MAGIC_TMP    =  0 ;
		
			MAGIC_ENT = null;

			DDA.clear();
			MAGIC_DMG    =  0 ;
			MAGIC_PB     = null;

		}
		
		int MAGIC_MOV_DDA(){
			if(DDA.isBLzero()){
				return 0;
			}
			
			ThinkDDA.Pair pair = DDA.OneStepDecBL();

			MAGIC_X += pair.delta_x;
			MAGIC_Y += pair.delta_y;
			
			return DDA.BL_D_CNT;
		}
	}

	static void TRANS_FCHR(int chr,int addr){

		Tos.READ_CHR_PAT2(chr,Work.PAGE_BUFF,0);

		Tool.TRANS_MEM32(Work.PAGE_BUFF,0xC80, Work.PAGE_MAP, addr, 2560 / 4);
	}

	static boolean CAN_HELP(Fight.FIGHT_S FIGHT, int classid){

		Work.CLASS_S class_ = Sub.GET_CLASSADR(classid);

		int n = 4;
		switch(class_.CL_SIZE){
			case 0: n=1; 	break;
			case 1: n=2; 	break;
		}

		int READED;

		if(Z80._BIT(0,FIGHT.FG_FLAG)==0){
			READED = F_Init.READED_SI;
		}
		else{
			READED = F_Init.READED_DI - 6 ;
		}
		
		if( READED + n< 7){
			return true;
		}

		return false;
	}

    static int MAKE_HELPCHR(Fight.FIGHT_S fight, int NO, int Z80A){
	    Work.CHR_S HELP_CHR = Work.HELP_CHR[0];

		HELP_CHR.CH_CLASS = NO;
		Work.CLASS_S CLASS = Sub.GET_CLASSADR(NO);
		
		HELP_CHR.CH_HPMAX = 0;
		HELP_CHR.CH_HPNOW = 0;
		HELP_CHR.CH_PAR[0] = 0;
		HELP_CHR.CH_PAR[1] = 0;
		HELP_CHR.CH_PAR[2] = 0;
		HELP_CHR.CH_PAR[3] = 0;

		Init.MEND_CHR_PAR(CLASS, HELP_CHR);

		int ID=Fight.HELP_UNIT_CNT + 50000;
		HELP_CHR.CH_ID = ID;
		HELP_CHR.CH_WEP=0;
		HELP_CHR.CH_ARM=0;
		HELP_CHR.CH_FLAG=3; 					// c=00000011b

		int X;
		int Y;

		// retry random positions until a free one is found
		for(;;){

			X=Tool.RND_X(4);
			Y=Tool.RND_X(2);

			X=Fight.XY2POS(X,Y);

			MAKE_HELPCHR_BL = X;
			
			if(Z80A==0){
				if(CLASS.CL_SIZE>=1){
					X-=8;
				}
			}else{
				if(CLASS.CL_SIZE>= 2) {
					X++;
				}
			}

			X = F_Init.POSCONV(Z80A,X);

			if(CHECK_POS2(X,CLASS.CL_SIZE)){
				return ID;
			}

		}
	}

       

	static boolean CHECK_POS2(int P,int D){
		
		if(D == 0){
			if((Fight.POS_WORK(P+0x0) & 0xF ) != 0 ){
				return false;
			}
		}
		else if(D == 1){
			if((Fight.POS_WORK(P+0x0) & 0xF ) != 0){
				return false;
			}
			if((Fight.POS_WORK(P+0x8) & 0xF ) != 0){
				return false;
			}			
		}
		else{                             // BIGSIZE
			if((Fight.POS_WORK(P+0x0) & 0xF ) != 0){
				return false;
			}
			
			if((Fight.POS_WORK(P+0x1) & 0xF ) != 0){
				return false;
			}				

			if((Fight.POS_WORK(P+0x8) & 0xF ) != 0){
				return false;
			}
			
			if((Fight.POS_WORK(P+0x9) & 0xF ) != 0){
				return false;
			}			
		}
		return true;
	}

	Fight.FIGHT_S SEARCH_FORWARD(Fight.FIGHT_S FIGHT){

		int B = 8; // board height

		int H = FIGHT.FG_X;
		int L = FIGHT.FG_Y;
		int D;
		
		D = 1;
        
		if(Z80._BIT(0,FIGHT.FG_FLAG)==0){
			D=-1;
		}

		for(;;){

			L+=D;
			if(L <  0){
				L = 0;
				break;
			}else if(L >= B){
				L = B-1;
				break;
			}

			SEARCH_FORWARD_CH = H;
			SEARCH_FORWARD_CL = L;

			int POS_base = Fight.XY2POS(H, L);
			int POS = Fight.POS_WORK(POS_base);
			int POS_remainder = POS & 0xF ;

			if( 0 != POS_remainder){
				// a unit stands here: return it unless it is in the skipped index range
				if(D==-1){
					if(POS_remainder < 7){
						continue;
					}
				}else{
					if(POS_remainder >= 7){
						continue;
					}
				}				
				return Fight.FIGHT_WORK[POS_remainder -1];
            }
        	
		}
		
		// not found
		
		SEARCH_FORWARD_CH = H;
		SEARCH_FORWARD_CL = L;
		return null; 
	}

	// ANALOG

	static void ANALOG_DARK(){

		ANALOG_PUSH();

		for(int c=0; c< 48; c++){

			if(((Work.NOW_PAL[c] & 0xF) - 3)>=0){
				PAL_EDIT[c] = (byte) ((Work.NOW_PAL[c] & 0xF) - 3);
			}
			else{
				PAL_EDIT[c] = 0;
			}
			
		}
		
		Vram.ANALOG_FADE(PAL_EDIT,0,7);
	}

	static void ANALOG_RED(){

		ANALOG_PUSH();

		for(int c=0; c< 16; c++){

			if(((Work.NOW_PAL[c*3+0] & 0xF) - 3)>=0){
				PAL_EDIT[c*3+0] = (byte) ((Work.NOW_PAL[c*3+0] & 0xF) - 3);
			}
			else{
				PAL_EDIT[c*3+0] = 0;
			}

			if(((Work.NOW_PAL[c*3+1] & 0xF) + 6)<=15){
				PAL_EDIT[c*3+1] = (byte) ((Work.NOW_PAL[c*3+1] & 0xF) + 6);
			}
			else{
				PAL_EDIT[c*3+1] = 15;
			}			

			if(((Work.NOW_PAL[c*3+2] & 0xF) -3)>=0){
				PAL_EDIT[c*3+2] = (byte) ((Work.NOW_PAL[c*3+2] & 0xF) - 3);
			}
			else{
				PAL_EDIT[c*3+2] = 0;
			}
			
		}
		
		Vram.ANALOG_FADE(PAL_EDIT,0,7);
	}

	static void ANALOG_BLUE(){
		
		ANALOG_PUSH();

		for(int c=0; c< 16; c++){

			if(((Work.NOW_PAL[c*3+0] & 0xF) + 6)<=15){
				PAL_EDIT[c*3+0] = (byte) ((Work.NOW_PAL[c*3+0] & 0xF) + 6);
			}
			else{
				PAL_EDIT[c*3+0] = 15;
			}

			if(((Work.NOW_PAL[c*3+1] & 0xF) - 3)>=0){
				PAL_EDIT[c*3+1] = (byte) ((Work.NOW_PAL[c*3+1] & 0xF) - 3);
			}
			else{
				PAL_EDIT[c*3+1] = 0;
			}			
			
			if(((Work.NOW_PAL[c*3+2] & 0xF) + 6)<=15){
				PAL_EDIT[c*3+2] = (byte) ((Work.NOW_PAL[c*3+2] & 0xF) + 6);
			}
			else{
				PAL_EDIT[c*3+2] = 15;
			}
			
		}
		
		Vram.ANALOG_FADE(PAL_EDIT,0,7);
	}

	static void ANALOG_PUSH() {
		// NOW_PAL -> PAL_SAVE
		System.arraycopy(Work.NOW_PAL, 0,PAL_SAVE,0,48);

	}

	static void ANALOG_POP() {
		// PAL_SAVE -> palette, AP_DAT
		Vram.ANALOG(PAL_SAVE,0);
		System.arraycopy(PAL_SAVE, 0,Work.AP_DAT,0,48);
	}

	static void ANALOG_BACK() {
		// fade back to PAL_SAVE
		Vram.ANALOG_FADE(PAL_SAVE,0,4);
	}

	// unit of the caster's side with the lowest HP ratio
	static Fight.FIGHT_S GET_GROW_CHR(Fight.FIGHT_S FIGHT) {

		int T=-1;
		Fight.FIGHT_S target = null;

		Fight.FIGHT_S PAR[];

		if(Z80._BIT(0,FIGHT.FG_FLAG)==0){
			PAR = Fight.SI_WORK;
		}
		else{
			PAR = Fight.DI_WORK;
		}
		
		for(int c=0; c<6; c++){
			
			Fight.FIGHT_S target_l = PAR[c];

			if(target_l.FG_EXIST==0){
				continue;
			}

			int p = target_l.FG_HPNOW *4 / target_l.FG_HPORG;

			if(T==-1){
				T = p ;
				target = target_l;
			}else if( p < T){
				T=p;
				target = target_l;
			}
			
		}
		return target;
	}

        
	static void FIGHT_HP_UP(Fight.FIGHT_S T,int H){

		if(T ==null ){
			return;
		}

		T.FG_HPNOW += H;

		if(T.FG_HPNOW > T.FG_HPORG){
			T.FG_HPNOW = T.FG_HPORG;
		}
		
	}

	class NOTHING extends MagicEntry {
		void entry(Fight.FIGHT_S Z80HL) {
		}
	}

	static void MAGIC_DO1(Fight.FIGHT_S fight,int number){
		if(MAGIC_TABLE[number][0] != null){
			MAGIC_TABLE[number][0].entry(fight);
			_do01=true;
		}else{
			_do01=false;
		}
	}
  
	static void MAGIC_DO2(Fight.FIGHT_S fight,int number){
		if(MAGIC_TABLE[number][1] != null){
			MAGIC_TABLE[number][1].entry(fight);
		}else{
			if(!_do01 && MAGIC_FLAG==0){
			  	MAGIC_FLAG = 255;
			  	System.out.println("MAGIC Undefined!! = " +number);
			}
		}
	}
	
	void setupMAGIC_TABLE(){
		
		int c = 0	;
		MAGIC_TABLE[c][0] = new MAGIC_1_0();
		MAGIC_TABLE[c][1] = new MAGIC_1_1();
		c++; // 1
		MAGIC_TABLE[c][0] = new MAGIC_2_0();
		MAGIC_TABLE[c][1] = new MAGIC_2_1();
		c++; // 2
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_3_1();
		c++; // 3
		MAGIC_TABLE[c][0] = new MAGIC_4_0();
		MAGIC_TABLE[c][1] = new MAGIC_4_1();
		c++; // 4
		MAGIC_TABLE[c][0] = new MAGIC_5_0();
		MAGIC_TABLE[c][1] = new MAGIC_5_1();
		c++; // 5
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_6_1();
		c++; // 6
		MAGIC_TABLE[c][0] = new MAGIC_7_0();
		MAGIC_TABLE[c][1] = new MAGIC_7_1();
		c++; // 7
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new NOTHING();
		c++; // 8
		MAGIC_TABLE[c][0] = new MAGIC_9_0();
		MAGIC_TABLE[c][1] = new MAGIC_9_1();
		c++; // 9
		MAGIC_TABLE[c][0] = new MAGIC_10_0();
		MAGIC_TABLE[c][1] = new MAGIC_10_1();
		c++; // 10
		MAGIC_TABLE[c][0] = new MAGIC_11_0();
		MAGIC_TABLE[c][1] = new MAGIC_11_1();
		c++; // 11
		MAGIC_TABLE[c][0] = new MAGIC_12_0();
		MAGIC_TABLE[c][1] = new MAGIC_12_1();
		c++; // 12
		MAGIC_TABLE[c][0] = new MAGIC_13_0();
		MAGIC_TABLE[c][1] = new MAGIC_13_1();
		c++; // 13
		MAGIC_TABLE[c][0] = new MAGIC_14_0();
		MAGIC_TABLE[c][1] = new MAGIC_14_1();
		c++; // 14
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_15_1();
		c++; // 15        
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_16_0();
		c++; // 16
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_17_0();
		c++; // 17
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_18_0();
		c++; // 18
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_19_0();
		c++; // 19
		MAGIC_TABLE[c][0] = new MAGIC_20_0();
		MAGIC_TABLE[c][1] = new MAGIC_20_1();
		c++; // 20        
		MAGIC_TABLE[c][0] = new MAGIC_21_0();
		MAGIC_TABLE[c][1] = new MAGIC_21_1();
		c++; // 21
		MAGIC_TABLE[c][0] = new MAGIC_22_0();
		MAGIC_TABLE[c][1] = new MAGIC_22_1();
		c++; // 22
		MAGIC_TABLE[c][0] = new MAGIC_23_0();
		MAGIC_TABLE[c][1] = new MAGIC_23_1();
		c++; // 23
		MAGIC_TABLE[c][0] = new MAGIC_24_0();
		MAGIC_TABLE[c][1] = new MAGIC_24_1();
		c++; // 24        
		MAGIC_TABLE[c][0] = new MAGIC_25_0();
		MAGIC_TABLE[c][1] = new MAGIC_25_1();
		c++; // 25
		MAGIC_TABLE[c][0] = new MAGIC_26_0();
		MAGIC_TABLE[c][1] = new MAGIC_26_1();
		c++; // 26
		MAGIC_TABLE[c][0] = new MAGIC_27_0();
		MAGIC_TABLE[c][1] = new MAGIC_27_1();
		c++; // 27
		MAGIC_TABLE[c][0] = new MAGIC_28_0();
		MAGIC_TABLE[c][1] = new MAGIC_28_1();
		c++; // 28        
		MAGIC_TABLE[c][0] = new MAGIC_29_0();
		MAGIC_TABLE[c][1] = new MAGIC_29_1();
		c++; // 29
		MAGIC_TABLE[c][0] = new MAGIC_30_0();
		MAGIC_TABLE[c][1] = new MAGIC_30_1();
		c++; // 30
		MAGIC_TABLE[c][0] = new MAGIC_31_0();
		MAGIC_TABLE[c][1] = new MAGIC_31_1();
		c++; // 31
		MAGIC_TABLE[c][0] = new MAGIC_32_0();
		MAGIC_TABLE[c][1] = new MAGIC_32_1();
		c++; // 32        	
		MAGIC_TABLE[c][0] = new MAGIC_33_0();
		MAGIC_TABLE[c][1] = new MAGIC_33_1();
		c++; // 33
		MAGIC_TABLE[c][0] = new MAGIC_34_0();
		MAGIC_TABLE[c][1] = new MAGIC_34_1();
		c++; // 34
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_35_1();
		c++; // 35        	
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new NOTHING();
		c++; // 36
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new NOTHING();
		c++; // 37
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new NOTHING();
		c++; // 38        	
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new NOTHING();
		c++; // 39
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new NOTHING();
		c++; // 40	
		MAGIC_TABLE[c][0] = new MAGIC_9_0(); //<- MAGIC_41 9
		MAGIC_TABLE[c][1] = new MAGIC_9_1();
		c++; // 41
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_46_1();
		c++; // 42
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_47_1();
		c++; // 43
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_48_1();
		c++; // 44
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_49_1();
		c++; // 45	
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_50_1();
		c++; // 46
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_51_1();
		c++; // 47		
	}

	Magic(){
		setupMAGIC_TABLE();
		for(int c=0; c< MAGIC_MAX; c++){
			MAGIC_WORK[c] = new MAGICS();
		}
	}

}

/**
 * Runs each call's movement and drawing for 8 friendly units in Work.F_UNIT and 64 enemy units in
 * Work.E_UNIT, which it numbers 1..8 and 9..72 as one ring. CMD_MOVER visits a few slots per call,
 * resuming at CMD_CX. For each unit, CMD_MOV_SUB runs the searches chosen by its CMD_AI bits, then
 * either plans a move through Think.THINKING and Pole.POLEING into the unit's DDA stepper, or
 * checks events and takes one DDA step. CMD_WRITE draws the units inside the view window in Y
 * order, then runs a Bird pass through the UNIT_PCALL walkers, which feed each occupied slot to a
 * callback object. Results often pass between methods through static fields, so each must be read
 * before the next call that rewrites it.
 */
public class Cmder {
    /**
     * The single shared instance, built once by the static initializer below. The callback classes
     * inside Cmder are non-static inner classes, so they need an enclosing Cmder, and only
     * instance methods create them.
     */
    static Cmder cmder;
    
    
    static {
        cmder = new Cmder();
    }
    
    
    
    
    /**
     * Advances a fixed number of slots per call in round-robin order; empty slots still use up a
     * turn. With the default count of 4, each slot comes round every 18 calls (72 / 4). When bit 7
     * of KEYMEM_70H is clear, 53 slots are visited per call instead.
     */
    void CMD_MOVER()
    {
        int cx;

        // While bit 2 of SYS_FLAG is set no unit moves; only the pause window is redrawn.
        if(Z80._BIT(2,Work.SYS_FLAG)!=0) {
            PAUSE_XX();
            return;
        }

        // Cleared before the loop so that the early exit below reacts only to a set made during
        // this call.
        Work.SYS_FLAG2 = Z80._RES(5,Work.SYS_FLAG2);
        cx = CHR_COUNTER_BB;
        if(Z80._BIT(7,Work.KEYMEM_70H)==0)
            cx = 53;

        {
            int idx = CMD_CX;
            for(int c=0;c<cx;c++) {
                Work.UNIT_S si = GET_CMD_ADR(idx);
                if(si.UN_ID!=0)
                    CMD_MOV_SUB(si);
                // Slots run 1..72 and wrap after 72, e.g. starting at 71 with 4 turns visits 71,
                // 72, 1 and 2 and leaves CMD_CX at 3.
                int NEXT_CMDER_IDX = idx+1;
                if(NEXT_CMDER_IDX>72) NEXT_CMDER_IDX = 1;
                idx = NEXT_CMDER_IDX;

                // The index is advanced before this break, so the unit just handled is not
                // repeated, and the saved CMD_CX makes the next call resume at the following slot.
                if(Z80._BIT(5,Work.SYS_FLAG2)!=0||Z80._BIT(1,Work.SYS_FLAG)!=0)
                    break;
                Ragna.main_loop.TIMES();
            }
            CMD_CX = idx;
        }
    }
    
    /**
     * Slots visited per CMD_MOVER call in the default case.
     */
    static final int CHR_COUNTER_BB = 4;
    /**
     * Next slot number (1..72) for CMD_MOVER; it persists between calls.
     */
    static int CMD_CX = 1;
    
    /**
     * Handles one unit's turn. After the Bird step, a nonzero UN_WAIT only counts down. Otherwise
     * CMD_AI bits 6, 5, 3 and 0 run their searches in that order, and any of them may replace the
     * DDA move. A zero DDA.BL_D_CNT means no move is under way, so a new one is planned; otherwise
     * events are checked and one DDA step is added to UN_X/UN_Y.
     */
    void CMD_MOV_SUB(Work.UNIT_S unit)
    {
        if(Z80._BIT(4,unit.UN_ATTR)!=0) Bird.bird.WAIBAN_MOVER(unit);
        if(unit.UN_WAIT!=0)
        {
            unit.UN_WAIT--;
            return;
        }
        if(Z80._BIT(6,unit.CMD_AI)!=0) {
            SEARCH_TARGET_GROUP(unit);
        }
        if(Z80._BIT(5,unit.CMD_AI)!=0) {
            SEARCH_TARGET_DEF(unit);
        }

        if(Z80._BIT(3,unit.CMD_AI)!=0) {
            SEARCH_TARGET_L(unit);
        }
        if(Z80._BIT(0,unit.CMD_AI)!=0) {
            SEARCH_TARGET(unit);
        }
        if(unit.DDA.BL_D_CNT==0) {
            CMD_TARGET_SEARCH(unit);
        }
        else
        {
            CMDER_IVENT(unit);
            // An event may have cleared the move. While WAIT_WAIT is nonzero, enemy units hold
            // still but friendly units keep stepping.
            if(unit.DDA.BL_D_CNT==0||(WAIT_WAIT!=0&&Work.is_E_UNIT(unit)))return;

            ThinkDDA.Pair dxdy = unit.DDA.OneStepDecBL();
            unit.UN_X += dxdy.delta_x;
            unit.UN_Y += dxdy.delta_y;
        }
    }
    
    /**
     * Maps a slot number to a unit: 1..8 give F_UNIT[0..7] and 9..72 give E_UNIT[0..63], e.g. 9
     * gives E_UNIT[0]. Expects 1..72.
     */
    static Work.UNIT_S GET_CMD_ADR(int nn)
    {
        if(nn<=8) {
            return Work.F_UNIT[nn-1];
        }
        return Work.E_UNIT[nn-8-1];
    }
    
    /**
     * Inverse of GET_CMD_ADR: a friendly index plus 1, otherwise an enemy index plus 9, so
     * E_UNIT[3] gives 12.
     */
    int CMD_ADR_NUMBER(Work.UNIT_S si)
    {
        int cx = Work.get_F_UNIT_no(si);
        if(cx>=0) return cx+1;

        cx = Work.get_E_UNIT_no(si);
        return cx + 8+1;
    }
    
    /**
     * Outputs of GET_MY_POS. Every call overwrites them, so callers read them right after the
     * call.
     */
    static int GET_MY_POS_CH=0,GET_MY_POS_CL=0;

    /**
     * Turns a unit position into halved coordinates, with Y taken 3 below UN_Y. For example,
     * UN_X=10 and UN_Y=7 give CH=5 and CL=5. MARK_* and MARK_MID_* are compared in these units.
     */
    static void GET_MY_POS(Work.UNIT_S unit)
    {
        GET_MY_POS_CH = (unit.UN_X) / 2;
        GET_MY_POS_CL = (unit.UN_Y+3) / 2;
    }
    
    /**
     * Copied from Sub.CHECK_ENEMY_CL/CH after each friendly unit's enemy check.
     */
    static int ENEMY_POS_CL=0,ENEMY_POS_CH=0;

    /**
     * Enemy units take the ENEMY_IVENT path. A friendly unit runs the map event check and then the
     * enemy check at (UN_X, UN_Y+3), and both can fire in one call. KAME_FLAG bit 1 is clear
     * during the map check and set during the enemy check.
     */
    static void CMDER_IVENT(Work.UNIT_S unit)
    {
        int x;
        int y;
        int al;

        if(Work.is_E_UNIT(unit))
        {
            ENEMY_IVENT(unit);
            return;
        }
        x = unit.UN_X;
        y = unit.UN_Y + 3;
        KAME_FLAG = Z80._RES(1, KAME_FLAG);
        al = Sub.MAP_IVENT(x,y);
        if(al!=0)IVENT_GO(unit, al);

        x = unit.UN_X;
        y = unit.UN_Y + 3;
        KAME_FLAG = Z80._SET(1, KAME_FLAG);
        al = Sub.CHECK_ENEMY(x,y);
        ENEMY_POS_CL = Sub.CHECK_ENEMY_CL;ENEMY_POS_CH = Sub.CHECK_ENEMY_CH;
        if(al!=0)IVENT_GO(unit, al);
    }
    
    /**
     * Runs event al with this unit stored in Work.CMDTOS_CHR. KAME_FLAG bit 0 is set only for the
     * duration of Sub.TOS_PACK.
     */
    static void IVENT_GO(Work.UNIT_S unit, int al)
    {
        Tos.BIT_RES(5);
        Vram.ANALOG_AP_DAT();
        Work.CMDTOS_CHR = unit;
        KAME_FLAG = Z80._SET(0, KAME_FLAG);
        Sub.TOS_PACK(al);
        KAME_FLAG = Z80._RES(0, KAME_FLAG);
    }
    
    /**
     * Bit flags: bit 0 is set while IVENT_GO runs an event, and bit 1 marks the enemy check in
     * CMDER_IVENT.
     */
    static int KAME_FLAG =0;
    /**
     * While nonzero, enemy units skip their DDA step. ENEMY_IVENT lowers it by one per call until
     * it reaches 0.
     */
    static int WAIT_WAIT =0;
        
    /**
     * Called on each enemy turn that has a move in progress, so WAIT_WAIT drains faster when more
     * enemy units are moving.
     */
    static void ENEMY_IVENT(Work.UNIT_S unit)
    {
        BARD_TAIMN(unit);
        if(WAIT_WAIT==0)return;
        WAIT_WAIT--;
    }

    /**
     * Can start the Bird state on a unit only when all of these hold: MAP_ID bit 0 is set, the
     * unit has neither UN_ATTR bit 1 nor bit 4, WEATHER_STAT bits 0 and 2 are clear, and both
     * random checks pass (the second with (OV_CMP & 7)+1, i.e. 1..8). Once the state starts, bits
     * 1 and 4 block a repeat, and bit 4 makes CMD_MOV_SUB and the JHBEDA pass call the Bird
     * routines. HATO_X/Y keep the halved start position.
     */
    static void BARD_TAIMN(Work.UNIT_S unit)
    {
        if(Z80._BIT(0, Work.MAP_ID)==0) return;
        if(Z80._BIT(1,unit.UN_ATTR)!=0)return;
        if(Z80._BIT(4,unit.UN_ATTR)!=0)return;
        if((Work.WEATHER_STAT & 5)!=0)return;
        if(!Comm.RND_100(4))return;
        if(!Comm.RND_100((Work.OV_CMP & 7)+1))return;
        unit.UN_ATTR = Z80._SET(1,unit.UN_ATTR);
        unit.UN_ATTR = Z80._SET(4,unit.UN_ATTR);
        unit.HATO_X = unit.UN_X / 2;
        unit.HATO_Y = unit.UN_Y / 2;
        // Bit 7 is added only when RND_AND(1) is nonzero.
        if(Comm.RND_AND(1)!=0) unit.UN_ATTR = Z80._SET(7,unit.UN_ATTR);
    }
    
    /**
     * Reads the map byte one step right of (UN_X, UN_Y+3) and returns its CHIKEI_TBL entry.
     */
    static int GET_CHIKEI(Work.UNIT_S unit)
    {
        int x = unit.UN_X;
        int y = unit.UN_Y + 3;
        Scrol.MAP_ADDRESS2(x+1,y);
        byte[] nhl = Scrol.MAP_ADDRESS_BP;
        int sp = Scrol.MAP_ADDRESS_AX;
        int al = Z80.getAL(nhl, sp);
        return Work.CHIKEI_TBL[al];
    }
    
    /**
     * Plans the next move. A MARK of (0,0) means no destination, so NO_WALK may pick one from the
     * route or at random. Reaching the final mark clears all marks; reaching the midpoint clears
     * only the midpoint, and the next call heads for the final mark. The aim is the midpoint if
     * one is set, else the final mark. If AREA_TARGET fails, KONNAN asks Pole for a waypoint.
     */
    static void CMD_TARGET_SEARCH(Work.UNIT_S unit)
    {
        if(unit.MARK_X==0&&unit.MARK_Y==0) {NO_WALK(unit);return;}
        GET_MY_POS(unit);
        if(GET_MY_POS_CH==unit.MARK_X&&GET_MY_POS_CL==unit.MARK_Y) {GOLE_NOW(unit);return;}
        if(GET_MY_POS_CH==unit.MARK_MID_X&&GET_MY_POS_CL==unit.MARK_MID_Y)
        {
            unit.MARK_MID_Y=0;unit.MARK_MID_X=0;
            return;
        }
        // 行き先はある
        int dh=unit.MARK_MID_Y;
        int dl=unit.MARK_MID_X;
        if(dh==0&&dl==0) {
            dh=unit.MARK_Y;
            dl=unit.MARK_X;
        }

        if(AREA_TARGET(unit, dl, dh)==0)
        {
            MOVE_PARA_SET(unit, Think.THINKING_CH, Think.THINKING_CL, Think.THINKING_DH, Think.THINKING_DL);
            return;
        }
        KONNAN(unit);
    }
    
    /**
     * Asks Pole.POLEING for a waypoint from (UN_X, UN_Y+3) to the final mark and stores it as the
     * midpoint. MONDAI runs instead when Pole fails, or when the waypoint equals the current
     * halved position and so gives no progress.
     */
    static void KONNAN(Work.UNIT_S unit)
    {
        int ch;
        int cl;
        int dh;
        int dl;
        ch = unit.UN_X;
        cl = unit.UN_Y + 3;
        dh = unit.MARK_X;
        dl = unit.MARK_Y;
        int cf = Pole.POLEING(ch, cl, dh, dl);
        if(cf!=0) {MONDAI(unit);return;}
        dh=Pole.POLEING_DH;
        dl=Pole.POLEING_DL;
        GET_MY_POS(unit); // 今いる地点の計算
        if(GET_MY_POS_CH==dh&&GET_MY_POS_CL==dl) {
            MONDAI(unit);
            return;
        }
        // 次のポイントも判明
        unit.MARK_MID_Y=dl;unit.MARK_MID_X=dh;
    }

    /**
     * Drops the midpoint; if there was none, it drops the final mark too. A failure with a
     * waypoint therefore retries the final mark on the next call, while a failure without one
     * abandons the trip.
     */
    static void MONDAI(Work.UNIT_S unit)
    {
        int h = unit.MARK_MID_Y;
        int l = unit.MARK_MID_X;

        unit.MARK_MID_Y=0;unit.MARK_MID_X=0;
        if(h==0&&l==0) {
            unit.MARK_Y=0;unit.MARK_X=0;
        }
    }
    
    /**
     * On arrival, clears both the midpoint and the final mark, so the next plan goes to NO_WALK.
     */
    static void GOLE_NOW(Work.UNIT_S unit)
    {
        unit.MARK_MID_Y=0;unit.MARK_MID_X=0;
        unit.MARK_Y=0;unit.MARK_X=0;
    }
    
    /**
     * CMD_AI bit 1 takes precedence over bit 2; with neither bit set the unit stays idle.
     */
    static void NO_WALK(Work.UNIT_S unit)
    {
        if(Z80._BIT(1,unit.CMD_AI)!=0) {
            ONE_WAY(unit);
            return;
        }
        if(Z80._BIT(2,unit.CMD_AI)!=0) {
            RND_WAY(unit);
            return;
        }
    }
    
    /**
     * Follows the six-step route UN_T, with UN_MOV_CNT as the step index and UN_ATTR bit 0 as the
     * backward flag. Each step sets UN_WAIT, and sets a new MARK only when both coordinates are at
     * least 4; smaller values give a pause only. Type 2 ping-pongs in the order
     * 0,1,…,5,4,…,1,0,1,…. Type 3 runs once, clearing CMD_AI bit 1. Other types loop 0..5.
     */
    static void ONE_WAY(Work.UNIT_S unit)
    {
        Work.UNIT_S.UNIT_S_TIME atr = unit.UN_T[unit.UN_MOV_CNT];
        unit.UN_WAIT = atr.UN_Time;
        if(atr.UN_x>=4)
        if(atr.UN_y>=4)
        {
            unit.MARK_X = atr.UN_x;
            unit.MARK_Y = atr.UN_y;
        }
        if(Z80._BIT(0,unit.UN_ATTR)!=0) {PROTNW(unit);return;}
        unit.UN_MOV_CNT++;
        if(unit.UN_MOV_CNT!=6) {
            // check finish
            return;
        }
        if(unit.UN_TYPE==3) {
            unit.CMD_AI = Z80._RES(1,unit.CMD_AI);
            unit.UN_MOV_CNT = 0;
        }
        if(unit.UN_TYPE==2) {
            unit.UN_ATTR = Z80._SET(0,unit.UN_ATTR);
            unit.UN_MOV_CNT--;
            PROTNW(unit);
            return;
        }

        // back to the first step
        unit.UN_MOV_CNT=0;
    }
    
    /**
     * Steps the route index back by one and clears the backward flag at 0, so the next ONE_WAY
     * call reads step 0 and walks forward again.
     */
    static void PROTNW(Work.UNIT_S unit)
    {
        unit.UN_MOV_CNT--;
        if(unit.UN_MOV_CNT==0) {
            unit.UN_ATTR = Z80._RES(0,unit.UN_ATTR);
        }
    }//PROTNW

    /**
     * Acts only when RND_100(4) passes. It then takes entry RND_VAL(6) of UN_T with the same wait
     * and at-least-4 rule as ONE_WAY; otherwise the unit stays idle this call.
     */
    static void RND_WAY(Work.UNIT_S unit)
    {
        if(!Comm.RND_100(4)) return;
        int al = Comm.RND_VAL(6);
        Work.UNIT_S.UNIT_S_TIME atr = unit.UN_T[al];
        unit.UN_WAIT = atr.UN_Time;
        if(atr.UN_x>=4)
        if(atr.UN_y>=4)
        {
            unit.MARK_X = atr.UN_x;
            unit.MARK_Y = atr.UN_y;
        }
    }
    
    /**
     * Callback for the pass after drawing: runs Bird.WAIBAN_WRITE for units with UN_ATTR bit 4. It
     * returns 0 so every occupied slot is visited.
     */
    class JHBEDA extends CmderUNITPCALLEntry
    {
        @Override
        int proc(Work.UNIT_S SI)
        {
            if (Z80._BIT(4, SI.UN_ATTR) != 0) Bird.WAIBAN_WRITE(SI);
            return 0;
        }
    }

    /**
     * Scratch list of the units to draw, sized for all 8 + 64 units, filled and sorted by
     * CMD_WRITE.
     */
    static Work.UNIT_S[] Cmder_TEMP_BUFF = new Work.UNIT_S[72];

    /**
     * Collects units with X in [MAP_X-3, MAP_X+49), Y in [MAP_Y-3, MAP_Y+40) and CMD_AI bit 7
     * clear; for example, MAP_X=10 accepts UN_X 7..58. They are drawn in ascending UN_Y order, so
     * a unit lower down is written after the ones above it.
     */
    void CMD_WRITE()
    {
        int dl = Work.MAP_X-3;
        int dh = Work.MAP_Y-3;
        Work.UNIT_S si;
        
        int cx=0;
        for(int c=0;c<8;c++)
        {
            si = Work.F_UNIT[c];
            if(si.UN_ID==0)continue;
            if(Z80._BIT(7, si.CMD_AI)!=0) continue;
            if(si.UN_X < dl) continue;
            if(si.UN_X >= dl + 49+4-1) continue;
            if(si.UN_Y < dh) continue;
            if(si.UN_Y >= dh + 40+4-1) continue;
            Cmder_TEMP_BUFF[cx++] = si;
        }
        for(int c=0;c<64;c++)
        {
            si = Work.E_UNIT[c];
            if(si.UN_ID==0)continue;
            if(Z80._BIT(7, si.CMD_AI)!=0) continue;
            if(si.UN_X < dl) continue;
            if(si.UN_X >= dl + 49+4-1) continue;
            if(si.UN_Y < dh) continue;
            if(si.UN_Y >= dh + 40+4-1) continue;
            Cmder_TEMP_BUFF[cx++] = si;
        }
        if(cx!=0) {
            cx = BUBLE_UNIT(cx);
            for (int c = 0; c < cx; c++) {
                Work.UNIT_S temp_si = Cmder_TEMP_BUFF[c];
                // Screen cell: the unit position relative to MAP_X/MAP_Y, offset by 16.
                int ch = temp_si.UN_X - Work.MAP_X + 16;
                int cl = temp_si.UN_Y - Work.MAP_Y + 16;

                byte[] nhl = Work.PMEM_PAGE;
                // Frames are 640 bytes. A -1 result means the frame sits in the shared
                // PATTRN_PROT_4 buffer, which the next unit's CHR_ANIME may overwrite, so
                // OVER_BUFFER copies it before the loop moves on.
                int hl = CHR_ANIME(temp_si);
                if(hl==-1) {
                    // the frame was converted into the PATTRN_PROT_4 buffer
                    nhl = PATTRN_PROT_4_BP;
                    hl = PATTRN_PROT_4_BX;
                }
                ChrDrv.OVER_BUFFER(nhl, hl, 640);
                ChrDrv.OVER_CUT(temp_si.UN_X, temp_si.UN_Y, 4, 4);

                nhl = ChrDrv.OVER_CUT_BP;
                hl = ChrDrv.OVER_CUT_BX;
                // With UN_ATTR bit 2, the 4x4 cut-out is masked by HIRAKINAORI before writing, and
                // JUNKASAN draws after writing.
                if (Z80._BIT(2, temp_si.UN_ATTR) != 0) {
                    HIRAKINAORI(nhl, hl);
                }

                int vram = ChrDrv.GET_VRAM_ADR(ch, cl);
                ChrDrv.PATTRN_WRT(nhl, hl, vram, ch, cl, 4, 4);

                if(Z80._BIT(2, temp_si.UN_ATTR) != 0) JUNKASAN(temp_si);

            }
        }

        // Second pass over every occupied slot, not just the visible ones, run after the units are
        // drawn.
        JHBEDA jhbeda = new JHBEDA();
        UNIT_PCALL(jhbeda);
    }

    /***************************************************************************
     * Returns the pattern address of the unit's current animation frame,
     * or -1 when the frame was converted by PATTRN_PROT_4.
     ***************************************************************************/
    static final int MAP_ANIME_COUNTER_DV = 9;
    /**
     * Frames per direction group; MAP_ANIME_COUNTER_DV is the frames per class, i.e. three groups.
     */
    static final int MAP_ANIME_COUNTER_MD = 3;
    static int CHR_ANIME(Work.UNIT_S si)
    {
        int bc;
        int cl;
        int ah;

        // The character class of UN_N[UN_MAP-1] chooses a block of 9 frames of 640 bytes from
        // 131072; classes 0 and 1 share the first block. In DDA.AH_D_ATTR, bit 0 set selects group
        // 1, or group 2 when bit 2 is also set. With bit 0 clear, group 0 is used, and the frame
        // is also converted when bit 1 is clear too. Example: class 2, attr 5 and COUNTER&3=3 give
        // 131072+5760+3840+640 = 141312.
        bc = si.UN_MAP-1;
        bc = si.UN_N[bc].UN_No;

        Work.CHR_S bc_total_adr = Sub.GET_CHRADR(bc);

        bc = bc_total_adr.CH_CLASS;
        if(bc!=0) bc--;

        ah = 0;
        int dl = 640;
        int hl = 131072 + (dl*MAP_ANIME_COUNTER_DV)*bc;
        bc = si.DDA.AH_D_ATTR;// ATTR
        if((bc & 1)==0) {
            if((bc & 2)==0) {
                ah=1;
            }
        }
        else
        {
            hl+= dl*MAP_ANIME_COUNTER_MD;
            if((bc & 4)!=0) {
                hl+= dl*MAP_ANIME_COUNTER_MD;
            }
        }

        bc = Work.COUNTER;
        bc = bc & 3;
        // COUNTER&3 values 0, 1, 2, 3 pick frames 0, 1, 2, 1, a back-and-forth cycle.
        if(bc<MAP_ANIME_COUNTER_MD)cl=bc; else cl=1;
        bc = dl*cl;
        hl = hl+bc;

        if(ah==0) return hl;
        
        PATTRN_PROT_4(Work.PMEM_PAGE, hl);
        return -1;
    }

    // sorts the buffered units by UN_Y, gaps 11, 5 and 1
    static int BUBLE_UNIT(int cx)
    {
        // Each gap repeats until a pass makes no swap, and the final gap-1 passes leave the buffer
        // in ascending UN_Y order. The count is returned unchanged.
        int swapped;
        do {
            swapped = BUBLE_VAL(11, cx);
        } while(swapped!=0);
        do {
            swapped = BUBLE_VAL(5, cx);
        } while(swapped!=0);
        do {
            swapped = BUBLE_VAL(1, cx);
        } while(swapped!=0);
        return cx;
    }

    /**
     * One pass that compares each entry with the one gap places later and swaps them when the
     * later one has the smaller UN_Y; returns 1 if any swap happened. With cx=7 and gap 5, only
     * pairs (0,5) and (1,6) are compared; a gap of at least cx compares nothing.
     */
    static int BUBLE_VAL(int gap, int cx)
    {
        int swapped = 0;
        if(gap>=cx) return swapped;
        cx -= gap;
        for(int c=0;c<cx;c++)
        {
            Work.UNIT_S upper = Cmder_TEMP_BUFF[c];
            Work.UNIT_S lower = Cmder_TEMP_BUFF[c+gap];
            if(lower.UN_Y < upper.UN_Y) {
                Cmder_TEMP_BUFF[c] = lower;
                Cmder_TEMP_BUFF[c+gap] = upper;
                swapped = 1;
            }
        }
        return swapped;
    }
    
    /**
     * 32 rows of two mask bytes, one row for each value of TIME_COUNT & 31, read by HIRAKINAORI.
     */
    static byte[][] X_DAYS = {
            {(byte)0,(byte)0},
            {(byte)0,(byte)0},
            {(byte)0,(byte)0},
            {(byte)0,(byte)0},
            {(byte)8,(byte)66},
            {(byte)8,(byte)66},
            {(byte)41,(byte)74},
            {(byte)41,(byte)74},
            {(byte)173,(byte)106},
            {(byte)173,(byte)106},
            {(byte)239,(byte)122},
            {(byte)239,(byte)122},
            {(byte)239,(byte)122},
            {(byte)239,(byte)250},
            {(byte)255,(byte)251},
            {(byte)255,(byte)255},
            {(byte)255,(byte)255},
            {(byte)255,(byte)251},
            {(byte)239,(byte)250},
            {(byte)239,(byte)122},
            {(byte)239,(byte)122},
            {(byte)239,(byte)122},
            {(byte)173,(byte)106},
            {(byte)173,(byte)106},
            {(byte)57,(byte)74},
            {(byte)57,(byte)74},
            {(byte)8,(byte)66},
            {(byte)8,(byte)66},
            {(byte)0,(byte)0},
            {(byte)0,(byte)0},
            {(byte)0,(byte)0},
            {(byte)0,(byte)0},
    };
    
    /**
     * Clears, across the 640-byte cut-out (80 × 2 × 4 bytes), the bits set in the X_DAYS row for
     * TIME_COUNT & 31, so the mask changes as time advances. The inverted pair is applied as dl,
     * dh, dl, dh to each 4-byte group.
     */
    static void HIRAKINAORI(byte[] nhl, int hl)
    {
        int cl = Work.TIME_COUNT & 31;
        byte dl = X_DAYS[cl][1];
        byte dh = X_DAYS[cl][0];
        
        int c = 80;
        dl = (byte) ~dl;
        dh = (byte) ~dh;
        for(;c>0;c--)
        {
            for(int c2=2;c2>0;c2--)
            {
                nhl[hl] &= dl;
                nhl[hl+1] &= dh;
                nhl[hl+2] &= dl;
                nhl[hl+3] &= dh;
                hl += 4;

                // rotate the 16-bit mask dh:dl left by 4 bits
                int mask = (dh & 0xff) << 8 | dl & 0xff;
                // For example, dh:dl = 0x3412 becomes 0x4123, giving dl=0x23 and dh=0x41: the top
                // nibble wraps to the bottom.
                mask = mask << 4 | mask >> 12 & 0xf;
                dl = (byte) (mask & 0xff);
                dh = (byte) (mask >> 8 & 0xff);
            }
        }
    }//HIRAKINAORI()

    /**
     * Runs only when COUNTER bits 4, 3 and 1 are all set, which is 4 of every 32 counter values.
     * It writes the 8x3 Work.MACHI pattern with its origin 2 cells left of and 1 above the unit's
     * screen cell.
     */
    static void JUNKASAN(Work.UNIT_S unit)
    {
        int cf = Z80._BIT(4, Work.COUNTER);
        if(cf==0) return;
        cf = Z80._BIT(3, Work.COUNTER);
        if(cf==0) return;
        cf = Z80._BIT(1, Work.COUNTER);
        if(cf==0) return;
        // 時々しか無い

        int ch,cl;
        ch = unit.UN_X - Work.MAP_X + 16 - 2; // 2個 手前
        cl = unit.UN_Y - Work.MAP_Y + 16 - 1;

        int hl = ChrDrv.GET_VRAM_ADR(ch, cl);

        ChrDrv.PATTRN_WRT(Work.MACHI, 0, hl, ch, cl, 8,3);
    }
    
    /**
     * Tests each friendly unit's point (UN_X+4, UN_Y+4) against every enemy unit's 8x8 box [UN_X,
     * UN_X+8) × [UN_Y, UN_Y+8). The first hit, searching friendly slots in order, is stored in
     * JUDGE_TOUCH_SI/DI and returns true; on false those fields keep their old values.
     */
    static boolean JUDGE_TOUCH()
    {
        Work.UNIT_S FI,EI;
        int ch,cl;
        int x1,y1,x2,y2;


        for(int c=0;c<8;c++)
        {
            FI = Work.F_UNIT[c];
            if(FI.UN_ID!=0)
            {
                ch = FI.UN_X + 4;
                cl = FI.UN_Y + 4;

                for(int c2=0;c2<64;c2++)
                {
                    EI = Work.E_UNIT[c2];
                    if(EI.UN_ID!=0)
                    {
                        x1=EI.UN_X;
                        y1=EI.UN_Y;
                        x2=x1+8;
                        y2=y1+8;

                        if(ch< x1)continue;
                        if(ch>=x2)continue;
                        if(cl<y1)continue;
                        if(cl>=y2)continue;

                        JUDGE_TOUCH_SI = FI;
                        JUDGE_TOUCH_DI = EI;
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Friendly and enemy units of the last touch found.
     */
    static Work.UNIT_S JUDGE_TOUCH_SI;
    static Work.UNIT_S JUDGE_TOUCH_DI;
    
    /**
     * Wide search, 48 either side, run only when RND_100(8) passes.
     */
    void SEARCH_TARGET_L(Work.UNIT_S unit)
    {
        if(!Comm.RND_100(8))return;
        LOG_MD(unit, 48);
    }

    /**
     * Narrow search, 16 either side, run only when RND_100(10) passes.
     */
    void SEARCH_TARGET(Work.UNIT_S unit)
    {
        if(!Comm.RND_100(10))return;
        LOG_MD(unit, 16);
    }

    /**
     * Finds one opposing unit in range and sends this unit toward it; nothing changes when none is
     * chosen.
     */
    void LOG_MD(Work.UNIT_S unit, int md)
    {
        Work.UNIT_S AREA = AREA_SEARCH(unit, md);
        if(AREA==null) return;
        AREA_TARGET_LockEnemy(unit, AREA);
    }

    /**
     * If the unit has no destination, its current halved position becomes MARK first, so once the
     * move ends CMD_TARGET_SEARCH leads it back there. GET_MY_POS then runs on the target, leaving
     * the target's position in GET_MY_POS_CH/CL for callers.
     */
    void AREA_TARGET_LockEnemy(Work.UNIT_S unit, Work.UNIT_S AREA)
    {
        if(unit.MARK_Y==0&&unit.MARK_X==0)
        {
            GET_MY_POS(unit);
            unit.MARK_Y = GET_MY_POS_CL;
            unit.MARK_X = GET_MY_POS_CH;
        }
        GET_MY_POS(AREA);
        AREA_TARGET_GO(unit, GET_MY_POS_CH, GET_MY_POS_CL);
    }


    /**
     * Picks the first unit whose position lies in (x-range, x] × (y-range, y], skipping a
     * candidate when RND_AND(1) is nonzero. With x = UN_X+md and range = 2md, as AREA_SEARCH
     * passes them, UN_X=100 and md=16 accept X 85..116. Earlier slots are tried first.
     */
    class SEA_TAR extends CmderUNITPCALLEntry {

        int x;
        int y;
        int range;
        Work.UNIT_S unit;

        SEA_TAR(int x, int y, int range) {
            this.x = x;
            this.y = y;
            this.range = range;
        }

        @Override
        int proc(Work.UNIT_S unit) {
            if(unit.UN_ID==0) return 0;

            if(x < unit.UN_X) return 0;
            if(x >= unit.UN_X + range) return 0;

            if(y < unit.UN_Y) return 0;
            if(y >= unit.UN_Y + range) return 0;
            if(Comm.RND_AND(1)!=0) return 0;
            this.unit = unit;
            return 1;
        }
    }

    /**
     * Slot number (1..72) of the unit AREA_SEARCH last returned.
     */
    static int AREA_SEARCH_AL =0;
    /**
     * Enemy units search the friendly slots and friendly units search the enemy slots, within md
     * either side. Returns null when the random skips leave nothing chosen.
     */
    Work.UNIT_S AREA_SEARCH(Work.UNIT_S unit, int md)
    {
        int x,y;
        Work.UNIT_S TFI=null;
        if(Work.is_E_UNIT(unit))
        {
            x = unit.UN_X + md;
            y = unit.UN_Y + md;
            md += md;
            SEA_TAR SEA_TAR = new SEA_TAR(x,y,md);
            if(UNIT_PCALL_M(SEA_TAR)==0) return null;
            TFI = SEA_TAR.unit;
        }
        else
        {
            x = unit.UN_X + md;
            y = unit.UN_Y + md;
            md += md;
            SEA_TAR SEA_TAR = new SEA_TAR(x,y,md);
            if(UNIT_PCALL_E(SEA_TAR)==0) return null;
            TFI = SEA_TAR.unit;
        }
        int cx = CMD_ADR_NUMBER(TFI);
        AREA_SEARCH_AL = cx;
        return TFI;
    }

    /**
     * Converts a 640-byte frame (160 groups of 4) into the fixed buffer at 0x10F000 of PMEM_PAGE.
     * Each byte goes through PROT_TABLE, and the four bytes of a group are stored in reverse
     * order. PATTRN_PROT_4_BP/BX then point at that buffer.
     */
    static int PATTRN_PROT_4(byte[] bp, int bx)
    {
        int nhl = 0x10F000;
        int cx = 160;
        for(int c=0;c<cx;c++)
        {
            Work.PMEM_PAGE[nhl+3] = (byte) Work.PROT_TABLE[bp[bx+c*4+0]&0xff];
            Work.PMEM_PAGE[nhl+2] = (byte) Work.PROT_TABLE[bp[bx+c*4+1]&0xff];
            Work.PMEM_PAGE[nhl+1] = (byte) Work.PROT_TABLE[bp[bx+c*4+2]&0xff];
            Work.PMEM_PAGE[nhl+0] = (byte) Work.PROT_TABLE[bp[bx+c*4+3]&0xff];
            nhl+= 4;
        }
        PATTRN_PROT_4_BP = Work.PMEM_PAGE;
        PATTRN_PROT_4_BX = 0x10F000;
        return 0x10F000;
    }
    static byte[] PATTRN_PROT_4_BP;
    static int PATTRN_PROT_4_BX;
    
    /**
     * Searches 60 either side. It goes for the target only when the sum of CH_PAR[1] over this
     * unit's roster is at least the target's; a weaker unit keeps its current plan.
     */
    void SEARCH_TARGET_DEF(Work.UNIT_S unit)
    {
        Work.UNIT_S AREA = AREA_SEARCH(unit, 60);
        if(AREA==null) return;

        GC_DEF GC = new GC_DEF(0);
        UNIT_CHR_PCALL_(GC, unit);
        int ch = GC.ch_de;
        GC = new GC_DEF(0);
        UNIT_CHR_PCALL_(GC, AREA);
        int dl = GC.ch_de;
        if(ch< dl) {return;}

        AREA_TARGET_LockEnemy(unit, AREA);
    }

    /**
     * Adds CH_PAR[1] of each visited character to ch_de and returns 0, so every roster entry
     * counts.
     */
    class GC_DEF extends CmderCHRPCALLEntry {

        int ch_de=0;
        GC_DEF(int ch_de) {
            this.ch_de = ch_de;
        }

        @Override
        int proc(Work.CHR_S SI) {
            ch_de += SI.CH_PAR[1];
            return 0;
        }
    }

    /**
     * Runs only when RND_100(24) passes. It counts friendly units (DX) and enemy units (AX) within
     * 28 either side, and acts only when AX is at least DX and not exactly 1. AX includes the unit
     * itself when it is an enemy.
     */
    void SEARCH_TARGET_GROUP(Work.UNIT_S unit)
    {
        if(!Comm.RND_100(24))return;
        Work.UNIT_S AREA;
        AREA_ENE_COUNTER(unit, 28);

        if(AREA_ENE_COUNTER_AX<AREA_ENE_COUNTER_DX)return;

        if(AREA_ENE_COUNTER_AX==1)return;
        AREA = AREA_SEARCH(unit, 20);
        if(AREA==null) return;

        AREA_TARGET_LockEnemy(unit, AREA);
        // The leader waits 32 turns. GET_MY_POS_CH/CL still hold the target's position from
        // AREA_TARGET_LockEnemy, and every enemy unit within 28 either side is sent there too.
        unit.UN_WAIT = 32;
        int ch = GET_MY_POS_CH;
        int cl = GET_MY_POS_CL;
        int md = 28;
        MINCAL MINCAL = new MINCAL(unit.UN_X+md,unit.UN_Y+md,md+md,ch,cl);
        UNIT_PCALL_E(MINCAL);
    }

    /**
     * Uses the same box test as SEA_TAR. Every unit inside is sent toward (targetx, targety), and
     * 0 is returned so the walk covers all slots.
     */
    class MINCAL extends CmderUNITPCALLEntry
    {
        int x;
        int y;
        int range;

        int targetx;
        int targety;

        MINCAL(int x, int y, int range, int targetx, int targety)
        {
            this.x = x;
            this.y = y;
            this.range = range;
            this.targetx = targetx;
            this.targety = targety;
        }

        @Override
        int proc(Work.UNIT_S SI)
        {
            // 四角の領域の中に入っているかを判定
            if(SI.UN_ID==0)return 0;
            if(x < SI.UN_X)return 0;
            if(x >= SI.UN_X + range)return 0;

            if(y < SI.UN_Y)return 0;
            if(y >= SI.UN_Y+ range)return 0;

            AREA_TARGET_GO(SI, targetx, targety);
            return 0;
        }
    }

    /**
     * Replaces the unit's move with a line to (ch, cl) when AREA_TARGET succeeds; on failure the
     * current move and marks stay.
     */
    static void AREA_TARGET_GO(Work.UNIT_S unit, int ch, int cl)
    {
        if(AREA_TARGET(unit, ch, cl)!=0) return;
        MOVE_PARA_SET(unit, Think.THINKING_CH, Think.THINKING_CL, Think.THINKING_DH, Think.THINKING_DL);
    }
    
    /**
     * Enemy count (AX) and friendly count (DX) from AREA_ENE_COUNTER.
     */
    static int AREA_ENE_COUNTER_AX=0;
    static int AREA_ENE_COUNTER_DX=0;
    
    /**
     * Both counts use the same box, md either side of the unit.
     */
    void AREA_ENE_COUNTER(Work.UNIT_S unit, int md)
    {
        SEA_ENE SEA_ENE = new SEA_ENE(unit.UN_X+md,unit.UN_Y+md,md+md);
        UNIT_PCALL_M(SEA_ENE);
        AREA_ENE_COUNTER_DX = SEA_ENE.AH;

        SEA_ENE = new SEA_ENE(unit.UN_X+md,unit.UN_Y+md,md+md);
        UNIT_PCALL_E(SEA_ENE);
        AREA_ENE_COUNTER_AX = SEA_ENE.AH;
    }

    /**
     * Counts the occupied units inside the box into AH and returns 0, so every slot is counted.
     */
    class SEA_ENE extends CmderUNITPCALLEntry
    {
        int x;
        int y;
        int range;
        int AH=0;

        SEA_ENE(int x ,int y, int range)
        {
            this.x = x;
            this.y = y;
            this.range = range;
        }

        @Override
        int proc(Work.UNIT_S SI)
        {
            // 四角の領域の中に入っているかを判定
            if(SI.UN_ID==0)return 0;
            if(x < SI.UN_X)return 0;
            if(x >= SI.UN_X + range)return 0;

            if(y < SI.UN_Y)return 0;
            if(y >= SI.UN_Y + range)return 0;

            AH++;
            return 0;
        }
    }
    
    /**
     * Returns -1 when (ch, cl) lies outside [MAP_FROM_CX, MAP_FROM_CX+MAP_TO_CX) and the matching
     * Y range. Otherwise it returns the result of Think.THINKING from (UN_X, UN_Y+3). Callers
     * treat 0 as success and then read Think.THINKING_CH/CL/DH/DL.
     */
    static int AREA_TARGET(Work.UNIT_S unit, int ch, int cl)
    {
        if(ch < Work.MAP_FROM_CX)return -1;
        if(ch >= Work.MAP_FROM_CX + Work.MAP_TO_CX) return -1;

        if(cl < Work.MAP_FROM_CY)return -1;
        if(cl >= Work.MAP_FROM_CY + Work.MAP_TO_CY) return -1;

        int ch2 = unit.UN_X;
        int cl2 = unit.UN_Y + 3;
        return Think.think.THINKING(ch2,cl2,ch,cl);
    }
    
    /**
     * Runs PROC on the characters of the unit's six roster slots, skipping empty numbers and null
     * lookups. A negative PROC result stops the walk with -1.
     */
    static int UNIT_CHR_PCALL_(CmderCHRPCALLEntry PROC, Work.UNIT_S si)
    {
        for(int c=0;c<6;c++) {
            int nhl = si.UN_N[c].UN_No;

            if(nhl==0) continue;
            Work.CHR_S chr_s = Sub.GET_CHRADR(nhl);
            if(chr_s==null)continue;
            if(PROC.proc(chr_s)<0) return -1;
        }
        return 0;
    }
    
    /**
     * Offsets run 0..8 and back to 1 over 16 counter values, so the pause window's X swings
     * between 38 and 46.
     */
    static int[] WINWINWIN ={0,1,2,3,4,5,6,7,8,7,6,5,4,3,2,1};
    /**
     * Redraws the pause window at the swinging X and prints the text Tos.GET_TALK finds for index
     * 1 of Work.KAME_T.
     */
    static void PAUSE_XX()
    {
        int dl = WINWINWIN[Work.COUNTER&15];
        Work.WIN_EFFE = 1;
        Window.WINDOW3(38 + dl, 36, 16, 1);
        int hl = Tos.GET_TALK(Work.KAME_T,1);
        Kanji.KANJI2(Work.KAME_T,hl);
    }

    /**
     * Returns the first empty friendly slot. When all 8 are used it returns slot 0, which is
     * occupied, so callers must check UN_ID.
     */
    static Work.UNIT_S UNIT_PCALL_ARIA()
    {
        Work.UNIT_S si;
        for(int c=0;c<8;c++)
        {
            si = Work.F_UNIT[c];
            if(si.UN_ID==0)
                return si;
        }

        return Work.F_UNIT[0];
    }
    
    /**
     * Visits the 8 friendly slots, skipping UN_ID 0, and stops with 1 at the first nonzero PROC
     * result. A return of 0 means no callback stopped the walk.
     */
    static int UNIT_PCALL_M(CmderUNITPCALLEntry PROC)
    {
        Work.UNIT_S si;

        for(int c=0;c<8;c++)
        {
            si = Work.F_UNIT[c];
            if(si.UN_ID==0)
            {
                continue;
            }
            if(PROC.proc(si)!=0)return 1;
        }
        return 0;
    }
    
    /**
     * Same as UNIT_PCALL_M, for the 64 enemy slots.
     */
    static int UNIT_PCALL_E(CmderUNITPCALLEntry PROC)
    {
        Work.UNIT_S si;
        for(int c=0;c<64;c++)
        {
            si = Work.E_UNIT[c];
            if(si.UN_ID==0)
            {
                continue;
            }
            if(PROC.proc(si)!=0)return 1;
        }
        return 0;
    }

    /**
     * Friendly slots first, then enemy slots; a stop among friendly units skips the enemy units.
     */
    static int UNIT_PCALL(CmderUNITPCALLEntry PROC)
    {
        if(UNIT_PCALL_M(PROC)!=0)return 1;
        if(UNIT_PCALL_E(PROC)!=0)return 1;
        return 0;
    }
    
    /**
     * Starts a new DDA line from Think's output, then doubles the BL_D_CNT that resetDDA set, e.g.
     * 5 becomes 10.
     */
    static void MOVE_PARA_SET(Work.UNIT_S unit, int ch, int cl, int dh, int dl)
    {
        unit.DDA.resetDDA(ch,cl, dh,dl);
        unit.DDA.BL_D_CNT += unit.DDA.BL_D_CNT;
    }
}

/**
 * Shared static helpers for the map and unit code, all reading and writing the global tables in
 * Work. Ids are turned into character, unit, class and item records by linear searches whose table
 * depends on the id range, and CMDER_CALL walks every occupied character slot with a callback.
 * Coordinates arrive four times larger than frame units. FRAME_SEARCH and MAP_IVENT turn them into
 * talk numbers through T_FRAME and T_BITMAP. MOVE_FRAME_SEARCH and FRP_SET store the scroll limits
 * that VIEW_CHK, MOVE_AREA_CHECK and the SCREEN_MEND clamps read, so MAIN_WARP sets the limits
 * before clamping the view. The rest draws text and digits and restores the screen after message
 * windows.
 */
public class Sub {
    /**
     * Stride of one T_FRAME entry: value 0 is the result, 1 and 2 are X start and width, 3 and 4
     * are Y start and height.
     */
    static final int TF_LEN = 5;      //テーブルの大きさ
    static final int TF_MAX = 204;      //項目の数

    /**
     * Stride of one M_FRAME entry: X start, X width, Y start, Y height.
     */
    static final int MF_LEN = 4;      //テーブルの大きさ
    static final int MF_MAX = 64;      //項目の数

    // キャラのいるframeのT_FRAME内の位置
    static int FRAME_SEARCH_SI;
    // 見つかった敵の位置
    static int CHECK_ENEMY_CH;
    /**
     * Set together with CHECK_ENEMY_CH only on a hit, so after a miss both keep their previous
     * values.
     */
    static int CHECK_ENEMY_CL;

    /**
     * Tool.INPUT_ and the screen restore run only when INPUT_FLAG is set.
     */
    static void INFORM_(int ai) {
        Tos._SYS(ai);
        if( Work.INPUT_FLAG != 0 ) {
            Tool.INPUT_();
            SCREN_RETURN();
        }
    }

    static void SCREN_RETURN() {
        Vram.ACT_();
        Vram.DIS_();
        Vram.SC_COPY_();
        Vram.ACT_();
    }

    /**
     * The text table base is read from I_WORK offset 8 and message a is drawn in colour 4.
     */
    static void PRINTI(int a) {
        int hl = Z80.getAX(Work.I_WORK, 8);
        hl = Tos.GET_TALK2(Work.I_WORK, hl, a);
        Work.K_COLOR = 4;
        Kanji.KANJI(Work.I_WORK, hl);
    }

    static int GET_CMD_CLASS(Work.UNIT_S ix) {
        Work.CHR_S hl = GET_CMD_CHRADR(ix);
        return hl.CH_CLASS;
    }

    /**
     * UN_MAP, passed through Comm.DECNZ, picks which UN_N member leads the unit; null comes back
     * when its id matches no record.
     */
    static Work.CHR_S GET_CMD_CHRADR(Work.UNIT_S ix) {
        int a = ix.UN_MAP;
        int i = ix.UN_N[Comm.DECNZ(a)].UN_No;
        Work.CHR_S hl = GET_CHRADR(i);
        return hl;
    }

    static int GET_CHR_CLASS(Work.UNIT_S ix, int Ai) {
        Work.CHR_S hl = GET_CHRADR(ix.UN_N[Ai].UN_No);
        return hl.CH_CLASS;
    }

    /**
     * The id range picks the table: 50000 and up searches 10 HELP_CHR, 1000 and up searches 384
     * E_CHR, lower ids search 256 CHR; for example 1203 is looked up in E_CHR. Returns null when
     * nothing matches.
     */
    static Work.CHR_S GET_CHRADR(int a) {
        if (a >= 50000) {
            for (int i = 0; i < 10; i++) {
                if (Work.HELP_CHR[i].CH_ID == a) {
                    return Work.HELP_CHR[i];
                }
            }
            return null;
        }
        if (a >= 1000) {
            for (int i = 0; i < 384; i++) {
                if (Work.E_CHR[i].CH_ID == a) {
                    return Work.E_CHR[i];
                }
            }
            return null;
        }
        for (int i = 0; i < 256; i++) {
            if (Work.CHR[i].CH_ID == a)
                return Work.CHR[i];
        }
        return null;
    }

    /**
     * Ids of 1000 and up are matched against E_UNIT by UN_CHR, lower ids against UNIT by UN_ID.
     */
    static Work.UNIT_S GET_UNITADR(int a) {
        if (a >= 1000) {
            for (int i = 0; i < 64; i++) {
                if (Work.E_UNIT[i].UN_CHR == a)
                    return Work.E_UNIT[i];
            }
            return null;
        }

        for (int i = 0; i < 256; i++) {
            if (Work.UNIT[i].UN_ID == a)
                return Work.UNIT[i];
        }
        return null;
    }

    static Work.CLASS_S GET_CLASSADR(int a) {
        int ax = Comm.DECNZ(a);
        return Work.CLASS[ax];
    }

    static Work.ITEM_S GET_ITEMADR(int a) {
        return Work.ITEM_WORK[a];
    }

    static int GET_CHR_NAMENO(Work.CHR_S a) {
        int al = Work.get_CHR_no(a);
        return al;
    }

    /**
     * Ids below 1000 print name number plus one from the table at I_WORK offset 4; others print
     * their class from the table at offset 2, with class 0 printed as 1.
     */
    static void DISP_CHR_NAME(Work.UNIT_S ix) {
        Work.CHR_S hl = GET_CMD_CHRADR(ix);
        int hl2, a;
        if (hl.CH_ID < 1000) {
            a = GET_CHR_NAMENO(hl);
            hl2 = Z80.getAX(Work.I_WORK, 4);
            a++;
        } else {
            a = hl.CH_CLASS;
            hl2 = Z80.getAX(Work.I_WORK, 2);
            if (a == 0)
                a++;
        }
        hl2 = Tos.GET_TALK2(Work.I_WORK, hl2, a);
        Kanji.KANJI(Work.I_WORK, hl2);
    }

    /**
     * Bit 7 of b is cleared first, so b 0x82 counts as 2: a=10, e=1 gives 10 + 5760 + 1280 = 7050.
     */
    static int CALC_CHRADR(int a, int e, int b) {
        b = Z80._RES(7, b);
        int ix = a + (e * 64 * 5 * 3 * 6);
        ix += 640 * b;
        return ix;
    }

    // 味方キャラ全員にexprを実行し、0以外が返れば1
    static int CMDER_CALL_P(SubCMDERCALLEntry expr) {
        for (int i = 0; i < 256; i++) {
            // CH_ID 0 marks an empty slot; the walk stops at the first nonzero result, so later
            // characters are not visited.
            if (Work.CHR[i].CH_ID == 0)
                continue;
            if (expr.proc(Work.CHR[i]) != 0)
                return 1;
        }
        return 0;
    }

    // 敵キャラ全員にexprを実行し、0以外が返れば1
    static int CMDER_CALL_E(SubCMDERCALLEntry expr) {
        for (int i = 0; i < 384; i++) {
            if (Work.E_CHR[i].CH_ID == 0)
                continue;
            if (expr.proc(Work.E_CHR[i]) != 0)
                return 1;
        }
        return 0;
    }

    // 味方、敵の順に全キャラにexprを実行する
    static int CMDER_CALL(SubCMDERCALLEntry expr) {
        // Enemies are visited only when no friendly character returned nonzero.
        if (CMDER_CALL_P(expr) != 0)
            return 1;
        if (CMDER_CALL_E(expr) != 0)
            return 1;
        return 0;
    }

    static void WRT_AREA_NAME(int a) {
        int hl = Z80.getAX(Work.I_WORK, 6);
        hl = Tos.GET_TALK2(Work.I_WORK, hl, a);
        Work.K_COLOR = 3;
        Kanji.KANJI(Work.I_WORK, hl);
    }

    static void WRT_AREA_NAME_CENT(int a) {
        int hl = Z80.getAX(Work.I_WORK, 6);
        hl = Tos.GET_TALK2(Work.I_WORK, hl, a);
        // Width c centres the name in 16 columns: c=10 moves LOCATE_X right by 3.
        int c = Tos.tos.AUTO_WIN_SIZ_x(Work.I_WORK, hl);
        Work.LOCATE_X += (16 - c) / 2;
        Work.K_COLOR = 4;
        Kanji.KANJI(Work.I_WORK, hl);
    }

    static int MOVE_AREA_CHECK(int bc, int de) {
        //Ｘ軸チェック
        if (bc < Work.MAP_FROM_X)
            return -1;
        // MAP_TO_X plus 49 gives back the frame's right end stored by FRP_SET, so the accepted
        // range is from the start up to but not including the end; Y works the same with 40.
        if (bc >= Work.MAP_TO_X + 49)
            return -1;
        //Ｙ軸チェック
        if (de < Work.MAP_FROM_Y)
            return -1;
        if (de >= Work.MAP_TO_Y + 40)
            return -1;
        //範囲内
        return 0;
    }

    //引数は四倍されたキャラのＸＹ座標
    static int FRAME_SEARCH(int bc, int de) {
        // Input is scaled down to frame units: 80 becomes 20, which an entry starting at 16 with
        // width 8 contains.
        bc /= 4;
        de /= 4;
        int ix = 0;
        for (int i = 0; i < TF_MAX; i++) {
            int a = Work.T_FRAME[ix + 1];
            int b = Work.T_FRAME[ix + 2];

            // An entry with zero start and zero width ends the table.
            if( a == 0 && b == 0)
                break;

            Work.FRAME_FIND_X_L = a;
            Work.FRAME_FIND_X_H = b;
            if( bc >= a && bc < a + b) {
                a = Work.T_FRAME[ix + 3];
                b = Work.T_FRAME[ix + 4];

                Work.FRAME_FIND_Y_L = a;
                Work.FRAME_FIND_Y_H = b;
                if( de >= a && de < a + b ) {
                    // The matched entry's offset is kept for later use; the FRAME_FIND values hold
                    // the last entry examined even when nothing matches.
                    FRAME_SEARCH_SI = ix;
                    int al = Work.T_FRAME[ix];
                    return al;
                }
            }
            ix += TF_LEN;
        }
        return -1;
    }

    //引数は四倍されたキャラのＸＹ座標
    static int MAP_IVENT(int bc, int de) {
        bc /= 4;
        de /= 4;
        // SHL_X and SHL_Y cache the last tile, so no event fires until the position changes.
        if( bc == Work.SHL_X && de == Work.SHL_Y)
            return 0;

        Work.SHL_X = bc;
        Work.SHL_Y = de;
        int a = ((de * Work.MAP_MAX_X)/4) + bc;
        int b = a & 7;
        a /= 8;
        // Bit index 13 selects byte 1 with mask 0x80 >>> 5 = 0x04, leftmost bit first.
        b = 0x80 >>> b;
        int ah = Work.T_BITMAP[a];
        if( (ah & b) == 0)
            return 0;

        // Coordinates are scaled back up because FRAME_SEARCH divides by 4 again; a set bit with
        // no frame reports error 14.
        int hl = FRAME_SEARCH(bc*4, de*4);
        if( hl == -1) {
            Dos.ERROR_M(14);
            return 0;
        }
        return hl + Work.OF_TALK_NUM;
    }

    static int CHECK_ENEMY(int bc, int de) {
        // The offset position is tested against each of 20 slots with EXIST bit 0 set, using boxes
        // widened by 3 in X and 2 in Y.
        bc += 19;
        de += 16;
        int ix = 0;
        int ret = 0;
        for (int i = 0; i < 20; i++) {
            if(Z80._BIT(0, Work.ENEWOK[ix].EXIST) != 0) {
                int a = Work.ENEWOK[ix].EPOSX;
                if( bc >= a && bc < a + Work.ENEWOK[ix].SIZE_X + 3) {
                    a = Work.ENEWOK[ix].EPOSY;
                    if( de >= a && de < a + Work.ENEWOK[ix].SIZE_Y + 2) {
                        ret = Work.ENEWOK[ix].TALK_NUM;
                        break;
                    }
                }
            }
            ix++;
        }
        // ix still indexes the matched slot because the break skips the increment; EPOSX 100 with
        // SIZE_X 20 gives 100 + 10 - 18 = 92.
        if (ret != 0) {
            CHECK_ENEMY_CH = Work.ENEWOK[ix].EPOSX + Work.ENEWOK[ix].SIZE_X/2 - 18;
            CHECK_ENEMY_CL = Work.ENEWOK[ix].EPOSY + Work.ENEWOK[ix].SIZE_Y/2 - 18;
        }

        return ret;
    }

    static void TOS_PACK(int a) {
        Vram.ACT_D();
        Tos._SUB(a);
        TOS_RETURN();
        Vram.ACT_P();
    }

    /**
     * With WINDOP zero the screen is rebuilt only if WARP_F is set; otherwise input is read when
     * flagged and the screen is always rebuilt.
     */
    static void TOS_RETURN() {
        if (Work.WINDOP == 0) {
            if (Work.WARP_F == 0)
                return;
        }
        else {
            if (Work.INPUT_FLAG != 0) {
                Tool.INPUT_();
            }
        }
        SC_INIT();
    }

    static void SC_INIT() {
        // A nonzero MAP_CLUSH reports error 38 and skips the whole rebuild.
        if( Work.MAP_CLUSH != 0) {
            Dos.ERROR_M(38);
            return;
        }
        Scrol.CHIP_TRANS_ALL();
        Vram.ACT_P();
        Scrol.SCROLL_PACK();
        Vram.DIS_M();
        Vram.SC_COPY_();
        Main.ANOTHER_CLEAR();
    }

    static void MAIN_WARP(int bc, int de) {
        MOVE_FRAME_SEARCH(bc,de);
        VIEW_CHK(bc,de);
    }

    static void VIEW_CHK(int bc, int de) {
        int h = Work.CENTER_X;
        int l = Work.CENTER_Y;
        // Subtracting the centre gives the top-left scroll position; any part clamped off the
        // range moves into the on-screen position instead. CENTER_X 24, bc 10, MAP_FROM_X 0 gives
        // MAP_X 0 and MPOS_X 10.
        bc -= h;
        if( bc < 0 || bc < Work.MAP_FROM_X) {
            bc -= Work.MAP_FROM_X;
            h += bc;
            bc = Work.MAP_FROM_X;
        }
        else if (bc >= Work.MAP_TO_X) {
            bc -= Work.MAP_TO_X;
            h += bc;
            bc = Work.MAP_TO_X;
         }
        de -= l;
        if( de < 0 || de < Work.MAP_FROM_Y) {
            de -= Work.MAP_FROM_Y;
            l += de;
            de = Work.MAP_FROM_Y;
        }
        else if( de >= Work.MAP_TO_Y) {
            de -= Work.MAP_TO_Y;
            l += de;
            de = Work.MAP_TO_Y;
        }
        Work.MAP_X = bc;
        Work.MAP_Y = de;
        Work.MPOS_X = h;
        Work.MPOS_Y = l;
    }

    /**
     * The first M_FRAME entry containing the position has its bounds scaled back by 4 and passed
     * as start and end: X start 10, width 5 becomes 40 to 60. With no match the whole map is used.
     */
    static void MOVE_FRAME_SEARCH(int bc, int de) {
        bc /= 4;
        de /= 4;
        int ix = 0;
        for (int i = 0; i < MF_MAX; i++) {
            int a = Z80.getAL(Work.M_FRAME, ix);
            int b = Z80.getAL(Work.M_FRAME, ix + 1);

            if( a == 0 && b == 0)
                break;
            if( bc < a + b) {
                if (bc >= a) {
                    a = Z80.getAL(Work.M_FRAME, ix + 2);
                    b = Z80.getAL(Work.M_FRAME, ix + 3);
                    if( de < a + b) {
                        if (de >= a) {
                            a *= 4;
                            int cl = (a + b * 4);
                            b = Z80.getAL(Work.M_FRAME, ix);
                            int ch = Z80.getAL(Work.M_FRAME, ix + 1);
                            b *= 4;
                            ch = (b + ch * 4);
                            FRP_SET(b, a, ch, cl);
                            return;
                        }
                    }
                }
            }
            ix += MF_LEN;
        }
        FRP_SET(0,0,Work.MAP_MAX_X,Work.MAP_MAX_Y);
    }

    /**
     * MAP_TO_X and MAP_TO_Y store the end minus 49 and 40; the raw ends go to the *2 fields, and
     * MAP_TO_CX and MAP_TO_CY hold half the width and height, not half the end.
     */
    static void FRP_SET(int l, int b, int e, int d) {
        Work.MAP_FROM_X = l;
        Work.MAP_TO_X = e - 49;
        Work.MAP_FROM_Y = b;
        Work.MAP_TO_Y = d - 40;
        Work.MAP_TO_X2 = e;
        Work.MAP_TO_Y2 = d;
        Work.MAP_FROM_CX = l /2;
        Work.MAP_TO_CX = (e - l) / 2;
        Work.MAP_FROM_CY = b /2;
        Work.MAP_TO_CY = (d - b) / 2;
    }

    /**
     * The low bound is 0 rather than MAP_FROM_X: d=10 gives 0, d=30 gives 7.
     */
    static int SCREEN_MEND_X(int d) {
        d -= 23;
        if( d < 0)
            d = 0;
        else if( Work.MAP_TO_X < d)
            return Work.MAP_TO_X;
        return d;
    }

    static int SCREEN_MEND_Y(int e) {
        e -= 18;
        if( e < 0)
            e = 0;
        else if( Work.MAP_TO_Y < e)
            return Work.MAP_TO_Y;
        return e;
    }

    /**
     * Clamps against the whole map, ignoring the current frame limits.
     */
    static int SCREEN_MEND_X2(int bc) {
        if(bc < 0)
            bc = 0;
        else if(Work.MAP_MAX_X - 49 < bc)
            return Work.MAP_MAX_X - 49;
        return bc;
    }

    static int SCREEN_MEND_Y2(int de) {
        if(de < 0)
            de = 0;
        else if(Work.MAP_MAX_Y - 40 < de)
            return Work.MAP_MAX_Y - 40;
        return de;
    }

    /**
     * Prints three digits with leading zeros, one byte column each: 247 prints 2, 4, 7 and 7
     * prints 0, 0, 7.
     */
    static void NUM_DISP(int hl, int a) {
        int bc = 100;
        int c = a / bc;
        a = a % bc;
        NUM_DISP_DIGIT(hl, c);
        bc = 10;
        hl++;
        c = a / bc;
        a = a % bc;
        NUM_DISP_DIGIT(hl, c);
        hl++;
        NUM_DISP_DIGIT(hl, a);
    }

    /**
     * Each digit uses 32 DECIMAL2 values starting at digit times 32; the first 16 go down 16 rows
     * of 80 bytes in GRCG mode 13, then hl is rewound and the next 16 overwrite the same rows in
     * mode 0.
     */
    static void NUM_DISP_DIGIT(int hl, int a) {
        int b = 16;
        short[] ix = Work.DECIMAL2;
        int iy = a * 2 * b;

        GRCG egc = new GRCG(13);
        do {
            egc.write(hl,(byte)ix[iy ++]);
            hl += 80;
        }while (--b != 0);
        hl -= 80 * 16;

        egc = new GRCG(0);
        b = 16;
        do {
            egc.write(hl,(byte)ix[iy ++]);
            hl += 80;
        }while (--b != 0);
    }

    static void DDA_CLEAR(Work.UNIT_S ix) {
        ix.MARK_Y = 0;
        ix.MARK_MID_Y = 0;
        ix.DDA.clearF();
        ix.CMD_AI = 0;
        ix.UN_MOV_CNT = 0;
        // Only bit 1 of UN_ATTR survives the reset.
        ix.UN_ATTR &= 2;
        ix.HATO_X = 0;
        ix.HATO_Y = 0;
    }
}

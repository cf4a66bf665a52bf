/**
 * Runs the byte-coded talk scripts. TOS_MID picks a pack array and TOS_ENTRY gives each run a
 * fresh call and loop stack. T_LOOP then finds the talk by number, hands its text to Kanji, and
 * dispatches command bytes 5 to 21 to the inner COM_ENTRY handlers in COM_TBL, or through a
 * following sub-number to SUB_TBL. Handlers read their parameters with PARAM_ from the static
 * Work.PARA_PNT, which nested runs started by _SYS and similar entries also use, and they steer
 * the talk by leaving a talk number or -2 in Work.JUMP_NUMBER, or by moving dx_ptr. They act on
 * static state in Work and other classes: flags, talk variables, items, units, maps, windows,
 * palettes, music and stored pictures. Static tables in the class also hold background chip
 * animation, map-cell animation and the picture animation channels that the ANIMATION hook
 * advances.
 */
public class Tos {

    /**
     * FACE_T sets this to 1 after pushing the palette, and FACEPAL_BACK pops the palette and
     * clears it. So a pushed palette is restored once, at the end of a talk run or when SCLS_T,
     * SRES_T, COMPLE or DEFEAT reset the screen.
     */
    static int FACEPAL_FLG = 0;
    /**
     * Copies of Work.LOCATE_X and Work.LOCATE_Y taken by T_LOOP whenever a talk block ends, before
     * any return from a call is resumed.
     */
    static int TOS_ENTRY_RET_CH = 0, TOS_ENTRY_RET_CL = 0;
    /**
     * Shared instance through which the static RND_GET_I_ reaches the instance method WIN_PAC.
     */
    static Tos tos = new Tos();

    /**
     * Runs talk dx of the KAME_T pack. The TOS_ENTRY_ helpers below differ only in the pack they
     * hand to TOS_MID; the MESS and SYS ones also print a trace line first.
     */
    static void TOS_ENTRY_KAME(int dx) {
        TOS_MID(Work.KAME_T, dx);
    }

    static void TOS_ENTRY_HELP(int dx) {
        TOS_MID(Work.HELP_T, dx);
    }

    static void _HELP(int dl) {
        TOS_ENTRY_HELP(dl);
        return;
    }

    static void TOS_ENTRY_MESS(int dx) {
        System.out.println("TOS_ENTRY_MESS : " + dx);
        TOS_MID(Work.MESS_T, dx);
    }

    static void _MESS(int dl) {
        TOS_ENTRY_MESS(dl);
        return;
    }

    static void TOS_ENTRY_SYS(int dx) {
        System.out.println("TOS_ENTRY_SYS : " + dx);
        TOS_MID(Work.SYS_T, dx);
    }

    /**
     * Runs talk dl of the SYS_T pack as a nested run. FIGHT_MID, SYS_MES, MAP_INIT and RND_GET_I_
     * call it in the middle of another talk, and TOS_MID puts the caller's pack back afterwards.
     */
    static void _SYS(int dl) {
        TOS_ENTRY_SYS(dl);
        return;
    }

    static void TOS_ENTRY_SUB(int dx) {
        TOS_MID(Work.SUB_T, dx);
        return;
    }

    /**
     * Runs talk dl of the SUB_T pack. STAGE_END_T_ and GAME_OVER use talk 0xfb, and STAGE_END_T_
     * loads talk/end-1.tos into SUB_T before running talk 1 from it.
     */
    static void _SUB(int dl) {
        TOS_ENTRY_SUB(dl);
        return;
    }

    /**
     * Swaps the active pack for the length of one nested run. The caller's Work.TOS_PAC_ADR is
     * saved and replaced by pac while a new Tos, with its own dispatch tables, runs talk dx; then
     * the saved array is put back.
     */
    static void TOS_MID(byte[] pac, int dx) {

        byte[] push_pac = Work.TOS_PAC_ADR;
        {
            Work.TOS_PAC_ADR = pac;
            new Tos().TOS_ENTRY(dx);
        }
        // This restore lets a caller such as FIGHT_MID go on reading its own talk after _SYS
        // returns. PACK_NAME, SUB_T and Work.PARA_PNT are not restored here, so callers that need
        // them after a nested run save them themselves.
        Work.TOS_PAC_ADR = push_pac;
    }
    
    /**
     * Names a pack for trace output by reference identity (==), not by content, so another array
     * holding the same bytes yields "???".
     */
    static String getTosName(byte[] src) {
        if (src == Work.KAME_T) return "KAME_T";
        if (src == Work.HELP_T) return "HELP_T";
        if (src == Work.MESS_T) return "MESS_T";
        if (src == Work.SYS_T) return "SYS_T";
        if (src == Work.SUB_T) return "SUB_T";
        return "???";        
    }

    /**
     * Starts one talk run. It clears INPUT_FLAG, WARP_F and WINDOP and installs a fresh CD_STK as
     * the static CD_STACK_PNT, so the calls and loops of this run cannot mix with those of an
     * enclosing run. The enclosing stack is restored when T_LOOP returns.
     */
    void TOS_ENTRY(int al) {
        Work.INPUT_FLAG = 0;
        Work.WARP_F = 0;
        Work.WINDOP = 0;
        Tos.CD_STK push_cdp = Tos.CD_STACK_PNT;
        {
            Tos.CD_STACK_PNT = new CD_STK();
            T_LOOP(al);
        }
        Tos.CD_STACK_PNT = push_cdp;
        // Any face palette is popped at the end of every run, nested ones included, so a FACE_T
        // inside a nested talk does not outlive that talk.
        FACEPAL_BACK();
    }

    /**
     * Main interpreter loop. The outer loop looks up talk al in the current pack; the inner loop
     * runs text and commands from dx_ptr. A command result of -1 goes on to the next byte and -2
     * ends the run. A positive result restarts the outer loop with that talk number. A result of
     * 0, or the zero byte that ends a talk, resumes the latest CALL_T if one is on the call stack
     * and otherwise ends the run.
     */
    void T_LOOP(int al) {
        for (;;) {
            // Reloaded on every lookup because PACK_T, PACK_CALL and returns from other packs
            // change Work.TOS_PAC_ADR, and the next talk must be searched in the pack they left.
            toc_data = Work.TOS_PAC_ADR;
            dx_ptr = GET_TALK(toc_data, al);
            // GET_TALK has already shown error 15 when the number is not found; the run simply
            // ends.
            if (dx_ptr < 0) {
                return;
            }
            for (;;) {
                int bl = 0;
                // al is the byte at dx_ptr. A zero here ends the talk with bl still 0, which leads
                // to the call-stack check below.
                al = getAL(toc_data, dx_ptr);
                while (al != 0) {
                    // Bytes 5 to 21 become 0 to 16 here, the size of COM_TBL, and are commands;
                    // any other nonzero byte is text. For example byte 6 becomes 1 and runs WIN_T,
                    // while byte 5 becomes 0 and takes the sub-command path in COMMAND_T.
                    al -= 5;
                    if (al >= 17 || al < 0) {
                        // Kanji.KANJI handles text until a byte it does not take. Its position
                        // minus one is used as the offset of that byte, and lastByte as its value,
                        // so the loop re-examines it as a command or as the talk's end.
                        Kanji kanji_result = Kanji.KANJI(toc_data, dx_ptr);

                        dx_ptr = kanji_result.position - 1;
                        al = kanji_result.lastByte;
                    } else {
                        // COMMAND_T moves dx_ptr past the command byte, any sub-number and the
                        // whole parameter list before the handler runs.
                        bl = COMMAND_T(al);
                        break;
                    }
                }
                // -1 (_T_MIDD) is the usual result, since COMMAND_T resets Work.JUMP_NUMBER to -1
                // after every command; a jump to a mark also yields -1, with dx_ptr already moved.
                if (bl == _T_MIDD) {
                    continue;
                }
                if (bl == _T_EXIST) {
                    return;
                }
                if (bl != 0) {
                    // jump to another talk number
                    al = bl;
                    break;
                }
                // The text cursor is saved each time a block ends, whether or not a call is
                // resumed afterwards.
                TOS_ENTRY_RET_CH = Work.LOCATE_X;
                TOS_ENTRY_RET_CL = Work.LOCATE_Y;
                // An empty call stack means this talk has finished for the run.
                if (CD_STACK_PNT.CD_COUNT == 0) {
                    return;
                }
                // Pops the most recent CALL_T entry. CD_WORK 0 marks a call within the same pack;
                // 1 marks a call into another pack file.
                CD_STACK_PNT.CD_COUNT--;
                int ax = CD_STACK_PNT.CD_COUNT;
                String name = CD_STACK_PNT.CD_NAME[ax];
                CdList cd = CD_STACK_PNT.CD_ADR[ax];

                if (CD_STACK_PNT.CD_WORK[ax] == 0) {

                    // Same-pack return: only the read offset is restored, and toc_data still
                    // refers to the current pack.
                    dx_ptr = cd.CD_DATA_PTR;
                    continue;
                }
                // Cross-pack return: the caller's pack array and name are reinstated, TALK_READ
                // reloads the named file into Work.SUB_T, and reading resumes at the saved offset
                // of the saved array.
                Work.TOS_PAC_ADR = cd.CD_ADR_PTR;
                Work.setName(Work.PACK_NAME, name);
                TALK_READ();
                toc_data = cd.CD_ADR_PTR;
                dx_ptr = cd.CD_DATA_PTR;
            }
        }
    }

    /**
     * Finds a talk by number. From offset 8 each block starts with its number byte. On a match the
     * offset after that byte is returned; otherwise L_LOOP skips to the next block. Running past
     * the array shows error 15 and returns -1. With blocks numbered 1 and 3, asking for 3 skips
     * block 1 and returns the offset just after the byte 3.
     */
    static int GET_TALK(byte[] pac, int al) {
        int dx = 8;
        int bl;
        do {
            bl = getAL(pac, dx);
            if (bl == al) {
                dx++;
                return dx;
            }
            dx++;
            dx = L_LOOP(pac, dx);
        } while (dx < pac.length);
        System.out.println("GET_TALK OVER (" + getTosName(pac) + ")" + bl + ":");
        Dos.ERROR_M(15);
        return -1;
    }

    // skips one talk block up to its terminating zero
    static int L_LOOP(byte[] bx, int dx) {
        // Text bytes are passed over one at a time. A command byte (5 to 21) is followed by its
        // parameter list, with one extra sub-number byte after byte 5, and the list ends at 255. A
        // parameter byte with bit 7 set, other than 255, is the high half of a two-byte value, so
        // its low byte is skipped as well. The returned offset is the one just after the zero
        // byte.
        for (;;) {
            int al = getAL(bx, dx++);
            if (al == 0) {
                return dx;
            }
            int cl = al - 5;
            if (cl >= 17 || cl < 0) {
                continue;
            }
            if (cl == 0) {
                dx++;
            }
            for (;;) {
                al = getAL(bx, dx++);
                if (Z80._BIT(7, al) == 0) {
                    continue;
                }
                if (al == 255) {
                    break;
                }
                dx++;
            }
        }
    }

    /**
     * Second result of GET_TALK2: how many of the zero bytes it passed came directly after another
     * zero.
     */
    static int GET_TALK2_AL;

    /**
     * Starts 9 bytes after dx and steps past ax-1 zero bytes, staying within a 2048-byte window
     * from dx; leaving the window shows error 15 and returns -1. For ax below 2 it returns dx+9
     * with GET_TALK2_AL set to 0. Example: ax 3 passes two zero bytes, and if the second directly
     * follows the first, GET_TALK2_AL becomes 1.
     */
    static int GET_TALK2(byte[] pac, int dx, int ax) {
        int cx = dx + 2048;
        int dl = 0;
        dx += 9;
        if (ax >= 2) {
            int ah = ax - 1;
            for (;;) {
                if (dx >= cx) {
                    Dos.ERROR_M(15);
                    return -1;
                }
                if (getAL(pac, dx++) == 0) {
                    // dx has already moved past the zero just read, so dx-2 is the byte before it;
                    // a zero there makes two zeros in a row, which is what dl counts.
                    if (getAL(pac, dx - 2) == 0) {
                        dl++;
                    }
                    if (--ah == 0) {
                        break;
                    }
                }
            }
        }
        GET_TALK2_AL = dl;
        return dx;
    }

    /**
     * Base of every command handler. COMMAND_T calls T_NAME and then T_ENTRY with the running Tos.
     * Handlers read parameters through that Tos and steer the talk through Work.JUMP_NUMBER or
     * dx_ptr.
     */
    abstract class COM_ENTRY {

        abstract void T_ENTRY(Tos tos);

        abstract void T_NAME();

        void dumpCommand(String ptr) {
        }
    }

    /**
     * Fills slot 0 of COM_TBL. COMMAND_T sends command value 0 to SUB_TBL instead, so this entry
     * is not reached from there.
     */
    class SUB_ENTRY extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            return;
        }

        @Override
        void T_NAME() {
            dumpCommand("SUB_ENTRY");
        }
    }

    /**
     * Dispatches one command. On entry dx_ptr is at the command byte and al is its value minus 5.
     * Value 0 reads the next byte as a 1-based index into SUB_TBL, so bytes 5, 3 run SUB_TBL[2],
     * which is UNBIT_T; other values index COM_TBL. Work.PARA_PNT is set to the first parameter,
     * PARAM_COUNT moves dx_ptr past the list and fills cl_pcount, and then the handler runs. The
     * result is the jump number the handler left, or -1 when it left none.
     */
    int COMMAND_T(int al) {
        COM_ENTRY[] di;

        dx_ptr++;

        if (al == 0) {
            di = SUB_TBL;
            al = getAL(toc_data, dx_ptr);
            dx_ptr++;
            al--;
        } else {
            di = COM_TBL;
        }
        Work.PARA_PNT = dx_ptr;
        // A slot with no handler only prints a notice; PARAM_COUNT still skips its parameters, so
        // reading continues after them.
        if (di[al] == null) {
            if (di == COM_TBL) {
                System.out.println("CMD = " + al + "not Ready");
            } else {
                System.out.println("SUBCMD = " + al + "not Ready");
            }
        }

        cl_pcount = PARAM_COUNT();

        if (di[al] != null) {
            di[al].T_NAME();
            di[al].T_ENTRY(this);
        }

        // Work.JUMP_NUMBER is reset to -1 at once, so the next command starts with no pending
        // jump.
        int dx = Work.JUMP_NUMBER;
        Work.JUMP_NUMBER = -1;

        // The three constants equal -2, -1 and 0, so every branch below returns the stored jump
        // number unchanged.
        if (dx == _T_EXIST) {
            return -2;
        }
        if (dx == _T_MIDD) {
            return -1;
        }
        if (dx == _T_RET) {
            return 0;
        }
        int ax = dx;
        return ax;
    }

    /**
     * Counts the parameters from dx_ptr and leaves dx_ptr after the closing 0xff. A byte with bit
     * 7 clear is a one-byte value; a byte with bit 7 set starts a two-byte value. Example: bytes
     * 03 81 02 ff give 2 parameters and move dx_ptr by 4. Each byte of an inline file name counts
     * as one parameter.
     */
    int PARAM_COUNT() {
        int cl = 0;

        for (;;) {
            int al = getAL(toc_data, dx_ptr);
            if (Z80._BIT(7, al) != 0) {
                if (al == 0xff) {
                    dx_ptr++;
                    return cl;
                }
                dx_ptr++;
            }
            dx_ptr++;
            cl++;
        }
    }

    /**
     * Reads one parameter at Work.PARA_PNT and advances past it. A first byte with bit 7 set gives
     * ((byte & 0x7f) << 8) + next byte. Bytes FD 01 give 0x7D01 = 32001, which is then replaced by
     * TK_VAL[0]; values from 32101 up read as 0.
     */
    int PARAM_() {
        int dx = Work.PARA_PNT;
        int al = getAL(toc_data, dx);
        dx++;
        if (Z80._BIT(7, al) != 0) {
            int _7 = Z80._RES(7, al);
            al = getAL(toc_data, dx);
            al += (_7) << 8;
            dx++;
        }
        Work.PARA_PNT = dx;
        // values from 32001 refer to talk variables
        if (al >= 32001) {
            al -= 32001;
            if (al < 100) {
                al = Work.TK_VAL[al];
            } else {
                al = 0;
            }
        }
        return al;
    }
    /**
     * Path prefixes and extensions for file names built by FILE_NAME_EDIT: talk packs (.TOS) under
     * TK_PATH, and the .MP2, .CT2 and .CP2 files of maps and chip sets under TM_PATH.
     */
    static String TK_PATH = "S:TALK\\";
    static String TK_ATR = ".TOS";
    static String TM_PATH = "A:MAP\\";
    static String TM_ATR = ".MP2";
    static String TT_ATR = ".CT2";
    static String TP_ATR = ".CP2";

    /**
     * Builds a path from the zero-terminated name in data at si. The name's first byte replaces
     * the first character of path, and the rest of the name and then atr are passed through
     * Dos.TR_DC. The shared buffer Dos.DXFAC is replaced on every call. The name must have at
     * least one byte before its zero.
     */
    static String FILE_NAME_EDIT(String path, byte[] data, int si, String atr) {
        Dos.DXFAC = new StringBuffer(32);
        Dos.TR_DC(Dos.DXFAC, path);
        int len = 0;
        int pos = si;

        while (data[pos++] != 0) len++;
        String driv = new String(data, si, 1);
        String fnn = new String(data, si + 1, len - 1);
        Dos.DXFAC.replace(0, 1, driv);
        Dos.TR_DC(Dos.DXFAC, fnn);
        Dos.TR_DC(Dos.DXFAC, atr);

        return Dos.DXFAC.toString();
    }

    /**
     * String form used by TALK_READ and the map loaders. It drops the name's first character,
     * passes path, the rest of the name and atr through Dos.TR_DC in that order, and lowercases
     * the whole result, prefix included.
     */
    static String FILE_NAME_EDIT(String path, String name, String atr) {
        Dos.DXFAC = new StringBuffer(32);
        Dos.TR_DC(Dos.DXFAC, path);
        Dos.TR_DC(Dos.DXFAC, name.substring(1));
        Dos.TR_DC(Dos.DXFAC, atr);
        return Dos.DXFAC.toString().toLowerCase();
    }

    /**
     * Takes the zero-terminated name at Work.PARA_PNT without advancing past it, puts Work.VPATH
     * before it and atr after it, and lowercases all. A numeric parameter in front of the name
     * must be read with PARAM_ first, so that PARA_PNT stands on the name, as READ_IMG_T does.
     */
    String FILE_NAME_EDIT2(String atr) {
        Dos.DXFAC = new StringBuffer(32);
        Dos.TR_DC(Dos.DXFAC, Work.VPATH);
        int len = 0;
        int pos = Work.PARA_PNT;


        while (getAL(toc_data, pos++) != 0) len++;
        String fnn = new String(toc_data, Work.PARA_PNT, len);
        fnn = fnn.toLowerCase();
        Dos.TR_DC(Dos.DXFAC, fnn);
        Dos.TR_DC(Dos.DXFAC, atr);

        return Dos.DXFAC.toString().toLowerCase();
    }

    /**
     * Reads the zero-terminated name at Work.PARA_PNT, lowercases it, optionally passes it to
     * cuff, and moves PARA_PNT past the zero so the next PARAM_ reads what follows. For bytes
     * "map1", 0, 5 it returns "map1" and the next PARAM_ gives 5.
     */
    String F_NAME_SAVE(StringBuffer cuff) {
        int len = 0;
        int pos = Work.PARA_PNT;


        while (getAL(toc_data, pos++) != 0) len++;
        String fnn = new String(toc_data, Work.PARA_PNT, len);
        fnn = fnn.toLowerCase();
        if (cuff != null) {
            Dos.TR_DC(cuff, fnn);
        }
        Work.PARA_PNT += len + 1;
        return fnn;
    }

    /**
     * Error helpers: each shows its Dos.ERROR_M message and then calls T_EXIST, so the running
     * talk ends once the current command returns.
     */
    static void ERR_2() {
        Dos.ERROR_M(27);
        T_EXIST();
    }

    static void ERR_3() {
        Dos.ERROR_M(28);
        T_EXIST();
    }

    static void ERR_4() {
        Dos.ERROR_M(29);
        T_EXIST();
    }

    static void ERR_5() {
        Dos.ERROR_M(30);
        T_EXIST();
    }

    static void ERR_6() {
        Dos.ERROR_M(31);
        T_EXIST();
    }

    static void TMM_OV() {
        Dos.ERROR_M(19);
        T_EXIST();
    }

    static void FSZ_OV() {
        Dos.ERROR_M(199);
        T_EXIST();
    }

    static void OV_SEG() {
        Dos.ERROR_M(39);
        T_EXIST();
    }

    static void TRTOV() {
        Dos.ERROR_M(9);
        T_EXIST();
    }

    static void LPOVER() {
        Dos.ERROR_M(197);
        T_EXIST();
    }

    static void WSZER() {
        Dos.ERROR_M(16);
        T_EXIST();
    }

    static void XPOSS() {
        Dos.ERROR_M(32);
        T_EXIST();
    }

    static void ERR_16() {
        Dos.ERROR_M(35);
        T_EXIST();
    }

    static void NOUSE() {
        Dos.ERROR_M(10);
        T_EXIST();
    }

    static void NOSIZ() {
        Dos.ERROR_M(18);
        T_EXIST();
    }

    static void PROTER() {
        Dos.ERROR_M(100);
        T_EXIST();
    }

    /**
     * Pushes a return point: the current pack and dx_ptr, which is already past the parameters.
     * With a single parameter it is a call within the pack; CD_WORK stays 0 and that parameter is
     * the target. With more, the parameters are a pack name and a talk number; CD_WORK becomes 1,
     * the caller's PACK_NAME is saved, and PACK_CALL loads the other pack. At CD_MAX (10) open
     * calls it shows error 17 and does not jump.
     */
    class CALL_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int cl = 0;
            if (CD_STACK_PNT.CD_COUNT < CD_MAX) {
                int ax = CD_STACK_PNT.CD_COUNT;
                CD_STACK_PNT.CD_COUNT++;
                CD_STACK_PNT.CD_WORK[ax] = cl;
                CD_STACK_PNT.CD_ADR[ax].CD_ADR_PTR = toc_data;
                CD_STACK_PNT.CD_ADR[ax].CD_DATA_PTR = dx_ptr;
                if (cl_pcount != 1) {
                    CD_STACK_PNT.CD_WORK[ax] = 1;
                    CD_STACK_PNT.CD_NAME[ax] = Work.getName(Work.PACK_NAME);
                    tos.PACK_CALL();
                } else {
                    tos._JUMP_T();
                }
            } else {
                Dos.ERROR_M(17);
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("CALL_T");
        }
    }
    
    class JUMP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {            
            tos._JUMP_T();
        }

        @Override
        void T_NAME() {
            dumpCommand("JUMP_T");
        }
    }

    void _JUMP_T() {
        int ax = PARAM_();
        JUMP_AX(ax);
    }

    /**
     * Targets below 9801 are talk numbers, stored in Work.JUMP_NUMBER for T_LOOP to look up.
     * Targets of 9801 and up jump to a mark recorded by MARK_STORE; 9803, for example, sets dx_ptr
     * to MARKS_[2], and T_LOOP keeps reading there in the same talk.
     */
    void JUMP_AX(int dx) {
        if (dx < 9801) {
            Work.JUMP_NUMBER = dx;
        } else {
            // jump to a mark inside the current talk
            dx -= 9801;
            dx_ptr = Work.MARKS_[dx];
        }
    }

    /**
     * Loads another pack into Work.SUB_T and jumps into it. The talk number is read before
     * TALK_READ because the parameter bytes may lie in SUB_T itself, which TALK_READ2 clears and
     * overwrites.
     */
    void PACK_CALL() {
        String ax = F_NAME_SAVE(null);
        Work.setName(Work.PACK_NAME, ax);
        Work.TOS_PAC_ADR = Work.SUB_T;
        int dx = PARAM_();
        TALK_READ();
        JUMP_AX(dx);
    }
    

    /**
     * Jumps to one of its parameters at random. Tool.RND_X is given the parameter count plus one.
     * A nonzero result n makes JUMP_FAC read n parameters, the last one read being the target; a
     * zero result means no jump.
     */
    class RND_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int cl = cl_pcount + 1;
            int al = Tool.RND_X(cl);
            int dl = al;
            if (dl != 0) {
                tos.JUMP_FAC(dl);
            }

        }

        @Override
        void T_NAME() {
            dumpCommand("RND_T");
        }
    }

    /**
     * Reads dl parameters and jumps to each in turn, so the dl-th one decides the outcome. dl must
     * be at least 1, because the loop stops only when the count reaches exactly zero.
     */
    void JUMP_FAC(int dl) {
        int cl = dl;
        do {
            _JUMP_T();
            cl--;
        } while (cl != 0);
    }

    /**
     * Sets flags like SET_T, then clears and reinitialises the enemy data through Enemy.ENE_CL and
     * Enemy.ENEMY_INIT. RESCHR_T does the same after resetting.
     */
    class SETCHR_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            tos._SET_T();
            Enemy.ENE_CL();
            Enemy.ENEMY_INIT();
        }

        @Override
        void T_NAME() {
            dumpCommand("SETCHR_T");
        }
    }
    
    
    class SET_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {            
            tos._SET_T();
        }

        @Override
        void T_NAME() {
            dumpCommand("SET_T");
        }
    }
    
    
    /**
     * Sets the flag named by each parameter. As a do-while it reads at least one parameter, and it
     * uses cl_pcount as its counter, which leaves cl_pcount at 0.
     */
    void _SET_T() {
        do {
            int al = PARAM_();
            BIT_SET(al);
            cl_pcount--;
        } while (cl_pcount != 0);
    }

    /**
     * BIT_MAP_ADR selects the flag in Work.BITMAP and bitSet then acts on that selection, so the
     * two calls must stay in this order; BIT_RES and BIT_BIT follow the same pattern.
     */
    static void BIT_SET(int al) {
        BIT_MAP_ADR(al);
        Work.BITMAP.bitSet();
    }

    static void _SET(int cl) {
        BIT_SET(cl);
    }

    /**
     * Parameters are a flag number and a target; the jump is taken when the flag is set. COM_TBL
     * holds this handler in two slots.
     */
    class BIT_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int al = tos.PARAM_();
            if (BIT_BIT(al) != 0) {
                tos._JUMP_T();
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("BIT_T");
        }
    }

    /**
     * Returns the state of flag al as bitTest reports it; callers treat nonzero as set.
     */
    static int BIT_BIT(int al) {
        BIT_MAP_ADR(al);
        return Work.BITMAP.bitTest();
    }

    static int _BIT(int cl) {
        int al = cl;
        return BIT_BIT(al);
    }    
    
    class RESCHR_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            tos._RESET_T();
            Enemy.ENE_CL();
            Enemy.ENEMY_INIT();
        }

        @Override
        void T_NAME() {
            dumpCommand("RESCHR_T");
        }
    }

    class RESET_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {            
            tos._RESET_T();
        }

        @Override
        void T_NAME() {
            dumpCommand("RESET_T");
        }

    }

    /**
     * Clears each listed flag, the reset counterpart of _SET_T, also counting cl_pcount down to 0.
     */
    void _RESET_T() {
        do {
            int al = PARAM_();
            BIT_RES(al);
            cl_pcount--;
        } while (cl_pcount != 0);
    }

    static void BIT_RES(int al) {
        BIT_MAP_ADR(al);
        Work.BITMAP.bitReset();
    } 

    /**
     * Error 33 is shown when Work.BITMAP rejects the flag number; the set, reset or test that
     * follows still runs.
     */
    static void BIT_MAP_ADR(int al) {
        if (Work.BITMAP.bitMapAdr(al) == false) {
            Dos.ERROR_M(33);
        } 
    }

    /**
     * Every parameter but the last is a flag, and the last is the target. The jump is taken only
     * when all the flags are set. The first clear flag returns early and leaves the rest unread,
     * which is harmless because the target is then not needed.
     */
    class BITAND_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            for (int cl = 0; cl < tos.cl_pcount - 1; cl++) {
                int al = tos.PARAM_();
                if (BIT_BIT(al) == 0) {                    
                    return;
                }
            }             
            tos._JUMP_T();
            return;
        }

        @Override
        void T_NAME() {
            dumpCommand("BITAND_T");
        }
    }

    /**
     * Reads every flag even after a set one is found, so that Work.PARA_PNT ends on the target
     * parameter before _JUMP_T reads it.
     */
    class BITOR_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            boolean found = false;
            for (int cl = 0; cl < tos.cl_pcount - 1; cl++) {
                int al = tos.PARAM_();
                if (BIT_BIT(al) != 0) {
                    found = true;
                }
            }
            if (found) {
                tos._JUMP_T();
            }
            return;
        }

        @Override
        void T_NAME() {
            dumpCommand("BITOR_T");
        }
    }

    /**
     * Jumps to the second parameter when the flag in the first is clear.
     */
    class UNBIT_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int al = tos.PARAM_();
            if (BIT_BIT(al) == 0) {
                tos._JUMP_T();
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("UNBIT_T");
        }
    }

    /**
     * Parameters come in pairs of talk variable and value, assigned in order. Example: 32001, 7,
     * 32002, 32001 sets TK_VAL[0] to 7 and then TK_VAL[1] to the new TK_VAL[0], also 7. Each value
     * is cast to short.
     */
    class MOV_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            for (int dl = 0; dl < tos.cl_pcount; dl += 2) {
                int dh = tos.VAL_CHK();
                int ax = tos.PARAM_();
                Work.TK_VAL[dh] = (short) ax;
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("MOV_T");
        }
    }

    /**
     * Adds the second parameter, cast to short, to the talk variable named by the first; SUB_TK
     * subtracts it in the same way.
     */
    class ADD_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int dh = tos.VAL_CHK();
            int ax = tos.PARAM_();
            Work.TK_VAL[dh] += (short) ax;
        }

        @Override
        void T_NAME() {
            dumpCommand("ADD_T");
        }
    }

    class SUB_TK extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int dh = tos.VAL_CHK();
            int ax = tos.PARAM_();
            Work.TK_VAL[dh] -= (short) ax;
        }

        @Override
        void T_NAME() {
            dumpCommand("SUB_T");
        }
    }

    /**
     * Parameters are a left value, an operator, a right value and a target. Operator 1 jumps on
     * equal, 2 on less, 3 on greater and 4 on not equal; any other operator shows error 31.
     * Example: 32001, 2, 10, 5 jumps to talk 5 while TK_VAL[0] is below 10.
     */
    class IF_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            int bx = ax;
            int dh = tos.PARAM_();
            ax = tos.PARAM_();
            switch (dh) {
                case 1: {
                    if (bx == ax) {
                        tos._JUMP_T();
                    }
                    break;
                }
                case 2: {
                    if (bx < ax) {
                        tos._JUMP_T();
                    }
                    break;
                }
                case 3: {
                    if (bx > ax) {
                        tos._JUMP_T();
                    }
                    break;
                }
                case 4: {
                    if (bx != ax) {
                        tos._JUMP_T();
                    }
                    break;
                }
                default:
                    Dos.ERROR_M(31);
                    break;
            }
            return;
        }

        @Override
        void T_NAME() {
            dumpCommand("IF_T");
        }
    }

    /**
     * Decodes a parameter as PARAM_ does, but returns it as a talk-variable index, the value minus
     * 32001; 32005, for example, gives 4. Outside 0 to 99 it shows error 31.
     */
    int VAL_CHK() {
        int dx = Work.PARA_PNT;
        int al = getAL(toc_data, dx);
        dx++;
        if (Z80._BIT(7, al) != 0) {
            int _7 = Z80._RES(7, al);
            al = getAL(toc_data, dx);
            al = al + (_7 << 8);
            dx++;
        }
        Work.PARA_PNT = dx;
        al = al - 32001;
        if (al < 0 || al >= 100) {
            Dos.ERROR_M(31);
        }
        return al;
    }

    /**
     * Item number 0 is ignored; any other item gets one more through GET_ITEM.
     */
    class GETI_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int al = tos.PARAM_();
            if (al == 0) {
                return;
            }
            GET_ITEM(al);
        }

        @Override
        void T_NAME() {
            dumpCommand("GETI_T");
        }
    }

    /**
     * Counts stop growing at 99: a count already at 99 or more is left as it is.
     */
    static void GET_ITEM(int dx) {
        if (Work.ITEM[dx] >= 99) {
            return;
        }
        Work.ITEM[dx]++;
    }

    /**
     * Takes one of the item away. Item number 0 is ignored, and a count of 0 is left alone.
     */
    class RETI_T extends COM_ENTRY {
        @Override
        void T_ENTRY(Tos tos) {
            int al = tos.PARAM_();
            if (al == 0) {
                return;
            }
            if (Work.ITEM[al] == 0) {
                return;
            }

            Work.ITEM[al]--;
        }

        @Override
        void T_NAME() {
            dumpCommand("RETI_T");
        }
    }

    /**
     * Parameters are an item number and a target; the jump is taken when the item's count is
     * nonzero.
     */
    class CHECK_I_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int al = tos.PARAM_();
            if (al == 0) {
                return;
            }
            int dh = Work.ITEM[al];
            if (dh == 0) {
                return;
            }
            tos._JUMP_T();
        }

        @Override
        void T_NAME() {
            dumpCommand("CHECK_I_T");
        }
    }

    class RND_GET_I_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            RND_GET_I_();
        }

        @Override
        void T_NAME() {
            dumpCommand("RND_GET_I_T");
        }
    }

    /**
     * Gives one random item from the list MAKE_RND_ITEM builds. Comm.RND_VAL picks an index from
     * the list length, the item is added with GET_ITEM, window preset 4 opens, Comm.PRINT_ITEM
     * receives the item, and system talk 60 runs.
     */
    static void RND_GET_I_() {
        int ax = MAKE_RND_ITEM();
        ax = Comm.RND_VAL(ax);
        int bx = ITEM_TEMP_BUFF[ax];
        GET_ITEM(bx);
        tos.WIN_PAC(4);
        Comm.PRINT_ITEM(bx);
        _SYS(60);
    }

    /**
     * Scratch list filled by MAKE_RND_ITEM; its 128 slots match the 128 ITEM_WORK entries scanned.
     */
    static int[] ITEM_TEMP_BUFF = new int[128];

    /**
     * Copies the nonzero IT_ID of ITEM_WORK entries 0 to 127 into ITEM_TEMP_BUFF, stopping at the
     * first entry whose IT_TYPE is 6, and returns how many were copied.
     */
    static int MAKE_RND_ITEM() {
        int bx = 0;
        int dx = 0;
        for (int ah = 0; bx < 128; bx++) {
            ah = Work.ITEM_WORK[bx].IT_TYPE;
            if (ah == 6)
            {
                break;
            }
            ah = Work.ITEM_WORK[bx].IT_ID;
            if (ah == 0) {
                continue;
            }
            ITEM_TEMP_BUFF[dx++] = ah;
        }
        return dx;
    }


    class KEY_SIZE_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            Menu.menu.TOS_KEY_SIZE(ax);
        }

        @Override
        void T_NAME() {
            dumpCommand("KEY_SIZE_T");
        }
    }

    class KEY_ESC_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            tos._KEY_T(1);
        }

        @Override
        void T_NAME() {
            dumpCommand("KEY_ESC_T");
        }
    }

    class KEY_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            tos._KEY_T(0);
        }

        @Override
        void T_NAME() {
            dumpCommand("KEY_T");
        }
    }

    /**
     * Passes this Tos, the parameter count and the mode to Menu.TOS_KEY; KEY_T passes 0, while
     * KEY_ESC_T and KEY_X_T pass 1. Afterwards TOS_KEY_SIZE(2) replaces whatever size KEY_SIZE_T
     * set.
     */
    void _KEY_T(int cl) {
        Menu.menu.TOS_KEY(this, cl_pcount, cl);
        Menu.menu.TOS_KEY_SIZE(2);
        return;
    }

    /**
     * Runs the key command with Work.WIN_Y moved 96 down and BOROI_YES set, puts both back
     * afterwards, and then sets bit 1 of SYS_FLAG.
     */
    class KEY_X_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Work.BOROI_YES = 1;
            Work.WIN_Y += 96;
            tos._KEY_T(1);
            Work.WIN_Y -= 96;
            Work.BOROI_YES = 0;
            Work.SYS_FLAG = Z80._SET(1, Work.SYS_FLAG);
        }

        @Override
        void T_NAME() {
            dumpCommand("KEY_X_T");
        }
    }

    /**
     * Same sequence as PACK_CALL, also recording the talk number in PACK_NUM. Unlike CALL_T it
     * pushes no return point, so reaching the end of the new talk does not come back here.
     */
    class PACK_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            String ax = F_NAME_SAVE(null);
            Work.setName(Work.PACK_NAME, ax);
            Work.TOS_PAC_ADR = Work.SUB_T;
            int dx = tos.PARAM_();
            Work.PACK_NUM = dx;
            Tos.TALK_READ();
            tos.JUMP_AX(dx);
        }

        @Override
        void T_NAME() {
            dumpCommand("PACK_T");
        }
    }

    /**
     * An empty PACK_NAME (first byte zero) leaves SUB_T as it is. Otherwise the name becomes a
     * lowercased path under TK_PATH with the TK_ATR extension.
     */
    static void TALK_READ() {
        String ax;
        if (Work.PACK_NAME[0] == '\0') {
            return;
        }
        ax = Work.getName(Work.PACK_NAME);
        ax = FILE_NAME_EDIT(TK_PATH, ax, TK_ATR);
        TALK_READ2(ax);
    }

    /**
     * Clears the first 4096 bytes of SUB_T, loads the file into it and records its marks with
     * MARK_STORE, so jumps by mark number after a load use the new file's marks.
     */
    static void TALK_READ2(String ax) {
        {
            Tool.MEM_CL(Work.SUB_T, 0, 4096);
            Dos.DIET_RD_MD(ax, Work.SUB_T, 0);
            MARK_STORE(Work.SUB_T, 4096);
        }
    }

    class POS_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Work.POS_NUM = tos.PARAM_();
            Tos.POS_READ();
        }

        @Override
        void T_NAME() {
            dumpCommand("POS_T");
        }
    }

    /**
     * Header bytes that Tool.HEADER_SEARCH matches in front of each numbered block of pos.bin.
     */
    static byte[] POS_HD = {80, 79, 83, 95};

    /**
     * Loads position set POS_NUM from etc/pos.bin, doing nothing when it is 0. HEADER_SEARCH gives
     * the block offset, and HEADER_SEARCH_CX its size, which is taken to include the 4 header
     * bytes skipped here. A missing block or a size of 640 or more ends the talk through XPOSS.
     * The rest is read as 10-byte records, so a size of 44 gives 4 positions, and the enemy data
     * is rebuilt afterwards.
     */
    static void POS_READ() {
        Work.POS_CNT = 0;
        if (Work.POS_NUM == 0) {
            return;
        }
        Dos.DIET_READ("etc/pos.bin", Work.PAGE_BUFF, 0);
        int dx = Tool.HEADER_SEARCH(Work.PAGE_BUFF, 0, Work.POS_NUM, POS_HD);
        int cx = Tool.HEADER_SEARCH_CX;

        if (dx == -1 || cx >= 640) {
            XPOSS();
            return;
        }
        dx += 4;
        Work.POS_CNT = (cx - 4) / 10;
        ReadBin si = new ReadBin(Work.PAGE_BUFF, 512, dx);
        for (int i = 0; i < Work.POS_CNT; i++) {
            Work.POSITION[i].loadPOS_S(si);
            System.out.println("POS " + i + ":(" + Work.POSITION[i].POS_X + "," + Work.POSITION[i].POS_Y + 
                    ").." + Work.POSITION[i].POS_CHR);
        }
        Enemy.ENE_CL();
        Enemy.ENEMY_INIT();

    }

    class MAP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            MAP_T_();
        }

        @Override
        void T_NAME() {
            dumpCommand("MAP_T");
        }
    }

    /**
     * Loads a map by the name parameter: the .MP2 file goes to MAP_TOP and the .CT2 file to
     * PAGE_BUFF, whose header and tables are copied out below. The map-cell animation records and
     * UI_NUM from USE_I_T are reset first.
     */
    void MAP_T_() {
        String ax = F_NAME_SAVE(null);
        Work.setName(Work.MAP_NAME, ax);

        LC_INIT();
        Work.LC_CLUSH = 1;

        UI_NUM = 0;

        ax = Work.getName(Work.MAP_NAME);
        ax = FILE_NAME_EDIT(TM_PATH, ax, TM_ATR);
        Dos.DIET_RD_MD(ax, Work.MAP_TOP, 0);
        ax = Work.getName(Work.MAP_NAME);
        ax = FILE_NAME_EDIT(TM_PATH, ax, TT_ATR);
        Dos.DIET_RD_MD(ax, Work.PAGE_BUFF, 0);

        // Header layout: width and height as 2-byte words (stored as read and doubled into
        // MAP_MAX_X and MAP_MAX_Y), then the OV_CMP and MAP_ID bytes and 2 skipped bytes. The
        // tables follow at offsets 8 (48 bytes), 56 (256), 312 (1024), 1336 (1024), 2360 (256),
        // 2616 (256) and 2872 (256).
        int dx = 0;
        int bx = Z80.getAX(Work.PAGE_BUFF, dx);
        dx += 2;
        Work.MAP_MAX_X2 = bx;
        Work.MAP_MAX_X = bx * 2;
        bx = Z80.getAX(Work.PAGE_BUFF, dx);
        dx += 2;
        Work.MAP_MAX_Y2 = bx;
        Work.MAP_MAX_Y = bx * 2;
        int al = Z80.getAL(Work.PAGE_BUFF, dx);
        dx += 1;
        Work.OV_CMP = al;
        al = Z80.getAL(Work.PAGE_BUFF, dx);
        dx += 1;
        Work.MAP_ID = al;

        dx += 2;
        System.arraycopy(Work.PAGE_BUFF, dx, Work.AP_DAT, 0, 48);
        dx += 48;
        System.arraycopy(Work.PAGE_BUFF, dx, Work.C_BITTBL, 0, 256);
        dx += 256;
        System.arraycopy(Work.PAGE_BUFF, dx, Work.T_BITMAP, 0, 1024);
        dx += 1024;
        System.arraycopy(Work.PAGE_BUFF, dx, Work.T_FRAME, 0, 1024);
        dx += 1024;

        System.arraycopy(Work.PAGE_BUFF, dx, Work.M_FRAME, 0, 256);
        dx += 256;

        System.arraycopy(Work.PAGE_BUFF, dx, Work.EXCPTBL, 0, 256);
        dx += 256;

        System.arraycopy(Work.PAGE_BUFF, dx, Work.CHIKEI_TBL, 0, 256);
        dx += 256;

        // OVER_TBL keeps bits 1 to 4 of each C_BITTBL entry through the mask 0x1e; 0x3f, for
        // example, becomes 0x1e.
        int cx = 256;
        do {
            al = Work.C_BITTBL[cx - 1];
            al = al & 0x1e;
            Work.OVER_TBL[cx - 1] = (byte) al;
            cx--;
        } while (cx != 0);
        Work.MAP_CLUSH = 0;
        {
            Tool.TIME_I(0);

        }
        Sub.MOVE_FRAME_SEARCH(1, 1);
    }

    /**
     * Runs the system talk numbered by the selected map, with map 1 using talk 37 instead, after
     * clearing BG_FORCE.
     */
    static void MAP_INIT() {
        Work.BG_FORCE = 0;
        int al = Work.SEL_MAP;
        if (al == 1) {
            al = 37;
        }
        _SYS(al);
    }

    class CHIP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            tos.CHIP_T_();
        }

        @Override
        void T_NAME() {
            dumpCommand("CHIP_T");
        }
    }

    /**
     * Clears the background animation records with BG_INIT, loads the .CP2 chip file into
     * CHIP_TOP, and hands Comm.TR_MM the chip data at offset 32768 together with OVER_CHIP and a
     * length of 4 KB.
     */
    void CHIP_T_() {
        String ax = F_NAME_SAVE(null);
        Work.setName(Work.CHIP_NAME, ax);
        BG_INIT();
        ax = Work.getName(Work.CHIP_NAME);
        ax = FILE_NAME_EDIT(TM_PATH, ax, TP_ATR);
        Dos.DIET_RD_MD(ax, Work.CHIP_TOP, 0);
        Comm.TR_MM(Work.CHIP_TOP, 32768, Work.OVER_CHIP, 0, 1024 * 4);
        Work.MAP_CLUSH = 1;
    }

    class MAP_CHIP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            // The chip and map files share one name: PARA_PNT is put back after CHIP_T_ has moved
            // it past the name, so that MAP_T_ reads the same name again.
            int bx = Work.PARA_PNT;
            tos.CHIP_T_();
            Work.PARA_PNT = bx;
            tos.MAP_T_();
        }

        @Override
        void T_NAME() {
            dumpCommand("MAP_CHIP_T");
        }
    }
    
    class CHR_T extends COM_ENTRY {
        
        @Override
        void T_ENTRY(Tos tos) {            
            new TosCHR_ALLREAD();
        }

        @Override
        void T_NAME() {
            dumpCommand("CHR_T");
        }
    }
    
    /**
     * Loads pattern file number al of the fchr/f set into ds at dx.
     */
    static void READ_CHR_PAT(int al, byte[] ds, int dx) {
        Dos.PATTRN_READ("fchr/f", al, "chr", ds, dx);
    }

    /**
     * After Comm.DECNZ the number is split into file al/10 and entry al%10, with entries 4624
     * bytes apart. A value of 23 reads file 2 and takes the entry at offset 13872.
     */
    static void READ_CHR_PAT2(int al, byte[] ds, int dx) {
        al = Comm.DECNZ(al);
        Dos.DIET_READ("fchr/fp", al / 10, "chr", Work.DIET_SEL, 0);
        Dos.NEG_EDIT(Work.DIET_SEL, (al % 10) * 4624, ds, dx);
    }


    /**
     * Clears bit 0 of the character's CH_FLAG and sets its CH_MAPNO to the selected map.
     */
    class WITH_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            Work.CHR_S bx = Sub.GET_CHRADR(ax);
            bx.CH_FLAG = Z80._RES(0, bx.CH_FLAG);
            bx.CH_MAPNO = Work.SEL_MAP;
        }

        @Override
        void T_NAME() {
            dumpCommand("WITH_T");
        }
    }

    class MUSIC_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int bx = tos.PARAM_();
            Work.MUSIC_NUM = bx;
            MUSIC_REPLAY();
        }

        @Override
        void T_NAME() {
            dumpCommand("MUSIC_T");
        }
    }

    static void MUSIC_REPLAY() {
        int bx = Work.MUSIC_NUM;
        MUSIC_READ(bx);
    }

    /**
     * Starts piece ax unless bit 0 of the driver status is set and ax is already PLAY_NUM. With
     * flag 2 set it only stops the music. MUSIC_VOL is used as the fader value for this start and
     * then set back to 10, so a changed volume applies to one start.
     */
    static void MUSIC_READ(int ax) {
        int stat = Ragna.gmdrv.getMusicStat();
        if ((stat & 1) != 0) {
            if (ax == Work.PLAY_NUM) return;
        }
        Work.PLAY_NUM = ax;
        Ragna.gmdrv.stopMusic();
        if (_BIT(2) != 0) return;
        Ragna.gmdrv.setMusicFader(Work.MUSIC_VOL);
        Ragna.gmdrv.startMusic(ax);
        Work.MUSIC_VOL = 10;
    }

    class MUSIC_TEST_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Ragna.gmdrv.stopMusic();
            if (BIT_BIT(2) != 0) return;
            // Clearing PLAY_NUM keeps the repeat check in MUSIC_READ from skipping the restart of
            // MUSIC_NUM.
            Work.PLAY_NUM = 0;
            MUSIC_REPLAY();
        }

        @Override
        void T_NAME() {
            dumpCommand("MUSIC_TEST_T");
        }
    }

    /**
     * Values 0 and 16 or more are also passed to ctrlMusicFader first; every value then goes to
     * FADOUT_M.
     */
    class MUSIC_FADE_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int cl = tos.PARAM_();
            if (cl == 0) {
                Ragna.gmdrv.ctrlMusicFader(cl);
            } else if (cl >= 16) {
                Ragna.gmdrv.ctrlMusicFader(cl);
            } 
            FADOUT_M(cl);
        }

        @Override
        void T_NAME() {
            dumpCommand("MUSIC_FADE_T");
            
        }
    }

    /**
     * PLAY_NUM -1 makes the next MUSIC_READ start its piece even if it is the one just faded.
     */
    static void FADOUT_M(int ax) {
        Work.PLAY_NUM = -1;
        Ragna.gmdrv.setMusicFadeout(ax);
    }

    /**
     * Keeps the main loop running through _sync until the driver status reads 0.
     */
    class MUSIC_WAIT_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            for ( ; ; ) {
                int stat = Ragna.gmdrv.getMusicStat();
                if (stat == 0) break;
                Ragna.main_loop._sync();
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("MUSIC_WAIT_T");
        }                
    }

    static void EFFECT_T2(int ax) {
    }

    /**
     * Fades to a palette. With one parameter the source is AP_DAT; otherwise the first parameter
     * picks one through GET_AN. The last parameter goes to Vram.ANALOG_FADE.
     */
    class ANA_IN_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            byte[] ds = Work.getAP_DAT();
            int si = 0;
            if (tos.cl_pcount != 1) {
                _GET_ANALOG al = tos.GET_AN();
                ds = al.buf;
                si = al.off;
            }
            int ah = tos.PARAM_();
            int al = ah;            
            Vram.ANALOG_FADE(ds, si, al);
        }

        @Override
        void T_NAME() {
            dumpCommand("ANA_IN");
        }
    }

    class ANALOG_WAIT_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Vram.ANALOG_WAIT();
        }

        @Override
        void T_NAME() {
            dumpCommand("ANALOG_WAIT");
        }
    }

    /**
     * Palette selector: 0 gives BLACK_, 100 gives FACE_ and 101 gives WHITE_. Any other n selects
     * an 80-byte entry in PALL_BUFF at (n-1)*80 + 32, so n 3 gives offset 192.
     */
    class _GET_ANALOG {

        byte[] buf;
        int off;

        _GET_ANALOG(int dx) {
            if (dx == 0) {
                buf = Work.BLACK_;
                off = 0;
            } else if (dx == 100) {
                buf = Work.FACE_;
                off = 0;
            } else if (dx == 101) {
                buf = Work.WHITE_;
                off = 0;
            } else {
                buf = Work.PALL_BUFF;
                dx--;
                dx = dx * 80;
                dx += 32;
                off = dx;
            }
        }
    }

    _GET_ANALOG GET_AN() {
        int dx = PARAM_();

        return new _GET_ANALOG(dx);
    }

    /**
     * Sets a palette at once: AP_DAT without parameters, otherwise the one GET_AN selects from the
     * first parameter.
     */
    class PALL_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {

            byte[] ds = Work.getAP_DAT();
            int si = 0;
            if (tos.cl_pcount != 0) {
                _GET_ANALOG al = tos.GET_AN();
                ds = al.buf;
                si = al.off;
            }
            Vram.ANALOG(ds, si);
        }

        @Override
        void T_NAME() {
            dumpCommand("PALL_T");
        }
    }

    /**
     * The enemy unit number is built as first*1000 + second, so 2, 15 gives 2015, which is then
     * handed to GET_UNITADR in FIGHT_MID.
     */
    class FIGHT2_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            int dx = ax;
            ax = tos.PARAM_();
            tos.FIGHT_MID(tos, dx * 1000 + ax);
        }

        @Override
        void T_NAME() {
            dumpCommand("FIGHT2_T");
        }
    }

    class FIGHT_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            tos.FIGHT_MID(tos, ax);
        }

        @Override
        void T_NAME() {
            dumpCommand("FIGHT_T");
        }
    }

    /**
     * Fights between the commander unit Work.CMDTOS_CHR and unit ax, then jumps by outcome. After
     * the unit number the command carries three targets. The first is used when FIGHT_AH is 0, and
     * the second when RUN_FLAG is set, which wins over the first; otherwise the third is used. A
     * game over ends the talk instead of jumping.
     */
    void FIGHT_MID(Tos tos, int ax) {

        Work.UNIT_S bx, al_cmd;
        bx = Sub.GET_UNITADR(ax);

        al_cmd = Work.CMDTOS_CHR;

        // Work.PARA_PNT is saved because the system talks and the fight start nested runs that
        // reuse this static field.
        int dx = Work.PARA_PNT;

        Vram.ACT_D();
        _SYS(63);


        Sub.DISP_CHR_NAME(al_cmd);
        _SYS(64);


        Vram.ACT_P();

        Scrol.SCROLL_TO_CHR(al_cmd, 8);

        Work.PARA_PNT = dx;

        int al = Main.CHECK_AMBUSH(al_cmd, bx);
        int ah = 1;

        Ragna.fight.FIGHT(al_cmd, bx, al, ah);

        al = Fight.FIGHT_AL;
        ah = Fight.FIGHT_AH;

        // Restored again because the fight may also have run talks; the three targets are read
        // from here.
        Work.PARA_PNT = dx;

        int si = tos.PARAM_();
        int di = tos.PARAM_();
        int cx = tos.PARAM_();

        Ragna.main_loop.FIGHT_AFTER(al, ah, al_cmd, bx);

        if (Main.CHECK_GAMEOVER() != 0) {
            GAME_OVER_T();
            return;
        }

        ax = cx;
        if (ah == 0) {
            ax = si;
        }
        if (Work.RUN_FLAG != 0) {
            ax = di;
        }
        tos.JUMP_AX(ax);
    }

    class MAGIC_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
        }

        @Override
        void T_NAME() {
            dumpCommand("MAGIC_T");
        }
    }

    /**
     * Queues enemy number ax, from 1 to 19, for CHRGO_T with a destination; 20 or more ends the
     * talk through ERR_5. With 3 parameters the point is both the midpoint and the end. With 5,
     * the last two replace the end, so 4, 10, 12, 20, 30 goes by (10, 12) to (20, 30).
     */
    class CHRMOV_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            if (ax >= 0x14) {
                ERR_5();
                return;
            }
            Work.ENEMYS cl = Work.ENEWOK[ax - 1];

            Work.CHRMOV_BUF[Work.CHRMOV_CNT++] = cl;
            cl.DDA.BL_D_CNT = 0;

            ax = tos.PARAM_();
            cl.EMARK_X = ax;
            cl.EMARK_MID_X = ax;
            ax = tos.PARAM_();
            cl.EMARK_Y = ax;
            cl.EMARK_MID_Y = ax;

            if (tos.cl_pcount != 3) {
                ax = tos.PARAM_();
                cl.EMARK_X = ax;
                ax = tos.PARAM_();
                cl.EMARK_Y = ax;
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("CHRMOV_T");
        }
    }

    /**
     * Runs field frames until every queued character has both EMARK_X and EMARK_Y at 0, then
     * empties the queue. At least one frame runs, even with an empty queue.
     */
    class CHRGO_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            boolean dh;
            do {
                Main.FIELD_LOOP();
                dh = true;
                for (int bx = 0; bx < Work.CHRMOV_CNT; bx++) {
                    Work.ENEMYS al = Work.CHRMOV_BUF[bx];
                    if (al.EMARK_X != 0 || al.EMARK_Y != 0) {
                        dh = false;
                        break;
                    }
                }
            } while (!dh);
            Work.CHRMOV_CNT = 0;
            Vram.DIS_M();
            return;
        }

        @Override
        void T_NAME() {
            dumpCommand("CHRGO_T");
        }
    }

    /**
     * Runs exactly cx field frames, none for 0, then calls Vram.DIS_M.
     */
    class UNIT_WAIT_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int cx = tos.PARAM_();

            for (int i = 0; i < cx; i++) {
                Main.FIELD_LOOP();
            }
            Vram.DIS_M();
            return;
        }

        @Override
        void T_NAME() {
            dumpCommand("UNIT_WAIT_T");
        }
    }

    /**
     * Adds 10000 HP to each character of the commander's unit; GC_HP caps the result.
     */
    class UP_HP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Work.UNIT_S bx = Work.CMDTOS_CHR;
            int ax = 10000;
            tos.UP_UP_MID(bx, ax);
        }

        @Override
        void T_NAME() {
            dumpCommand("UP_HP_T");
        }
    }

    void UP_UP_MID(Work.UNIT_S bx, int ax) {
        GC_HP gc_hp = new GC_HP(ax);
        Cmder.UNIT_CHR_PCALL_(gc_hp, bx);
    }

    class GC_HP extends CmderCHRPCALLEntry {
        int dx;
        GC_HP(int ax) {
            dx = ax;
        }

        @Override
        int proc(Work.CHR_S cl) {
            // Capped first at 65535 and then at CH_HPMAX, so 300 now with a maximum of 500 ends at
            // 500.
            cl.CH_HPNOW += dx;
            if (cl.CH_HPNOW >= 65536) cl.CH_HPNOW = 65535;
            if (cl.CH_HPNOW >= cl.CH_HPMAX) cl.CH_HPNOW = cl.CH_HPMAX;
            return 0;
        }
    }

    /**
     * Shows the commander's name, or with one parameter the name of that unit number.
     */
    class CMD_NAME_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Work.UNIT_S bx = Work.CMDTOS_CHR;
            if (cl_pcount == 1) {
                int ax = tos.PARAM_();
                bx = Sub.GET_UNITADR(ax);
            }
            Sub.DISP_CHR_NAME(bx);
        }

        @Override
        void T_NAME() {
            dumpCommand("CMD_NAME_T");
        }
    }

    

    /**
     * Draws a face window. It waits for any palette fade, opens window preset 2 and pushes the
     * palette, setting FACEPAL_FLG so that FACEPAL_BACK pops it later. Back image p1 and face
     * image p2 are then written at the window's inner corner, and bit 1 of SYS_FLAG is set.
     */
    class FACE_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Vram.ANALOG_WAIT();
            tos.WIN_PAC(2);

            Magic.ANALOG_PUSH();
            int al = tos.PARAM_();

            Dos.DIET_READ("face/back", al, "img", Work.PAGE_BUFF, 0);
            // At 80 bytes per screen line the picture goes 8 lines below and 1 byte right of the
            // window origin; WIN_Y 10 and WIN_X 4 give 80*18 + 5 = 1445.
            int ax = 80 * (Work.WIN_Y + 8);
            ax = ax + (Work.WIN_X + 1);
            int dx = ax;
            Vram.ANALOG(Work.AP_DAT, 0);

            FACEPAL_FLG = 1;
            Pict.WRITE(Work.PAGE_BUFF, 80, dx);


            al = tos.PARAM_();

            Dos.DIET_READ("face/face", al, "img", Work.PAGE_BUFF, 0);
            // The face is expanded at offset 32768 of PAGE_BUFF, and Dos.NEG_EDIT_S1 then places
            // it in PMEM_PAGE for the Tool.TRANS_COMP draw at the same screen address as the back
            // image.
            Pict.WRITE_MEMORY(Work.PAGE_BUFF, 0, Work.PAGE_BUFF, 32768);
            Dos.NEG_EDIT_S1(Work.PAGE_BUFF, 32768, Work.PMEM_PAGE, 0x000f0000, 7520, 1);

            Tool.TRANS_COMP(Work.PMEM_PAGE, 0x000f0000, dx, 47, 80, 47);
            Work.SYS_FLAG = Z80._SET(1, Work.SYS_FLAG);
        }

        @Override
        void T_NAME() {
            dumpCommand("FACE");
        }
    }

    

    /**
     * Coordinates are doubled, and a 0 keeps that axis at its current value (MAP plus MPOS).
     * WARP_F is set here and cleared by TOS_ENTRY at the start of each run.
     */
    class WARP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_() * 2;
            int dx = tos.PARAM_() * 2;
            if (ax == 0) {
                ax = Work.MAP_X + Work.MPOS_X;
            }
            if (dx == 0) {
                dx = Work.MAP_Y + Work.MPOS_Y;
            }
            Sub.MAIN_WARP(ax, dx);
            Work.WARP_F = 1;
        }

        @Override
        void T_NAME() {
            dumpCommand("WARP_T");
        }
    }

    class SCREEN_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Sub.SC_INIT();
        }

        @Override
        void T_NAME() {
            dumpCommand("SCREEN_T");
        }
    }


    /**
     * No parameters: AUTO_WIN sizes the window to the text that follows. One parameter: a preset
     * from WIN_PAC_WOK. Otherwise a 1-based position, made 0-based, and two sizes. Every form sets
     * INPUT_FLAG.
     */
    class WIN_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int cl, ch, dl, dh;
            if (tos.cl_pcount == 0) {
                tos.AUTO_WIN();
            } else if (tos.cl_pcount == 1) {
                int ax = tos.PARAM_();
                tos.WIN_PAC(ax);
            } else {
                dl = tos.PARAM_();
                dl--;
                dh = tos.PARAM_();
                dh--;
                cl = tos.PARAM_();
                ch = tos.PARAM_();
                TK_WIN(dl, dh, cl, ch);
            }
            Work.INPUT_FLAG = 1;
        }

        @Override
        void T_NAME() {
            dumpCommand("WIN_T");
        }
    }

    /**
     * Opens preset ax; posY, posX, sizeY and sizeX become TK_WIN's dl, dh, cl and ch.
     */
    void WIN_PAC(int ax) {
        WinPac bx = WINPAC_ADR(ax);
        TK_WIN(bx.posY, bx.posX, bx.sizeY, bx.sizeX);
    }

    /**
     * Sets K_COLOR and WINDOP to 1 and draws a window with Window.WINDOW2. The exception is cl 43
     * with ch 5 or 6: then FACEWIN picture 2 (for ch 5) or 1 (for ch 6) is written at the window
     * address while the mouse cursor is hidden, and WK_INT sets the window up.
     */
    static void TK_WIN(int dl, int dh, int cl, int ch) {
        Work.K_COLOR = 1;
        Work.WINDOP = 1;

        if (cl != 43) {
            Window.WINDOW2(dl, dh, cl, ch);
            return;
        }
        if ((ch != 5) && (ch != 6)) {
            Window.WINDOW2(dl, dh, cl, ch);
            return;
        }
        // face window sizes use a prepared frame picture
        int al = 2;
        if (ch != 5) al = 1;
        Window.WIN_POINT2(dl, dh);
        Window.WIN_SIZE(cl, ch);
        Mouse.MOUSE_PUSH();
        Mouse.MOUSE_CLR();
        int dx = Window.WW_ADR();
        int bp = Pict.PICT_SEARCH(Work.FACEWIN, al);
        Pict.WRITE(Work.FACEWIN, bp, dx);
        Mouse.MOUSE_POP();
        Window.WK_INT(cl, ch);
    }

    /**
     * Centres a text-sized window. AUTO_WIN_SIZ measures the text after this command, and
     * WINDOW_CENTER_PNT places it with base 28, 2 and limits 49, 40.
     */
    class WINC_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {

            AUTO_WIN_SIZ dxch = new AUTO_WIN_SIZ(tos);

            WINDOW_CENTER_PNT w = new WINDOW_CENTER_PNT(28, 2, 49, 40, dxch.sizeY, dxch.sizeX);
            TK_WIN(w.posY, w.posX, dxch.sizeY, dxch.sizeX);
        }

        @Override
        void T_NAME() {
            dumpCommand("WINC_T");
        }
    }

    /**
     * Centres on each axis: posY = baseY + max(limitY - (sizeY + 6), 0) / 2 and posX = baseX +
     * max(limitX - 3*(sizeX + 1), 0) / 2. With WINC_T's values and sizes 20 and 3 this gives posY
     * = 28 + (49 - 26) / 2 = 39 and posX = 2 + (40 - 12) / 2 = 16.
     */
    class WINDOW_CENTER_PNT {
        int posX, posY;

        WINDOW_CENTER_PNT(int baseY, int baseX, int limitY, int limitX, int sizeY, int sizeX) {
            sizeX++;
            sizeY += 6;
            limitY = limitY - sizeY;
            if (limitY < 0) {
                limitY = 0;
            }
            limitY = limitY / 2;
            limitY += baseY;
            this.posY = limitY;
            limitX = limitX - sizeX * 3;
            if (limitX < 0) {
                limitX = 0;
            }
            limitX = limitX / 2;
            this.posX = limitX;
            this.posX += baseX;
        }
    }

    /**
     * Measures the text after the current command. Window.WIN_INT(0, 78, 12) sets the area, SSMRK
     * is 1 while Kanji.KANJI2 runs, and SKIP_COMMAND first passes over any further commands. The
     * widest extent, X_MAX, goes to sizeY, and the row count goes to sizeX, plus one when the
     * column is nonzero.
     */
    public class AUTO_WIN_SIZ {
        int sizeY, sizeX;
        
        AUTO_WIN_SIZ(Tos tos) {
            Window.WIN_INT(0, 78, 12);
            Work.SSMRK = 1;
            Work.X_MAX = 0;
            int dx = tos.dx_ptr;
            dx = SKIP_COMMAND(tos.toc_data, dx);
            Kanji kanji = Kanji.KANJI2(tos.toc_data, dx);
            Work.SSMRK = 0;
            int cl = kanji.row;
            int ch = kanji.col;
            if (ch != 0) cl++;
            sizeX = cl;
            sizeY = Work.X_MAX;          
        }
    }

    /**
     * Measures text at si of data outside a running talk by building a temporary Tos, and returns
     * X_MAX. LOCATE_X, LOCATE_Y and TXTOFF are saved and restored because measuring can change
     * them; SKIP_COMMAND, for one, adds to LOCATE_X.
     */
    int AUTO_WIN_SIZ_x(byte[] data, int si) {
        int pLOCATE_Y = Work.LOCATE_Y;
        int pLOCATE_X = Work.LOCATE_X;
        int pTXTOFF = Work.TXTOFF;
        Tos tos = new Tos(data, si);
        AUTO_WIN_SIZ dxch = new AUTO_WIN_SIZ(tos);
        int ch = dxch.sizeY;
        Work.LOCATE_Y = pLOCATE_Y;
        Work.LOCATE_X = pLOCATE_X;
        Work.TXTOFF = pTXTOFF;
        return ch;
    }
    
    /**
     * Skips consecutive command bytes (5 to 21) with their parameter lists and returns the offset
     * of the first other byte, which is text or the zero at a talk's end. A sub-command whose
     * number byte is 22 adds 16 to LOCATE_X.
     */
    static int SKIP_COMMAND(byte[] data, int si) {
        for (;;) {
            int al = getAL(data, si);
            int cl = al;
            cl -= 5;
            if ((cl >= 17) || (cl < 0)) return si;
            si++;
            if (cl == 0) {
                al = getAL(data, si++);
                if (al == 16 + 6) {
                    Work.LOCATE_X += 16;
                }
            }
            for (;;) {
                al = getAL(data, si++);
                if (Z80._BIT(7, al) != 0) {
                    if (al == 0xff) break;
                    si++;
                }
            }
        }
    }

    /**
     * Works like AUTO_WIN_SIZ, but measures from dx_ptr, which COMMAND_T has already moved past
     * WIN_T's parameters, and opens the window directly with Window.WINDOW(width, rows),
     * uncentred.
     */
    void AUTO_WIN() {
        Window.WIN_INT(0, 78, 12);
        Work.SSMRK = 1;
        Work.X_MAX = 0;
        Kanji kanji = Kanji.KANJI2(toc_data, dx_ptr);
        Work.SSMRK = 0;
        int cl = kanji.row;
        int ch = kanji.col;
        if (ch != 0) cl++;
        ch = cl;
        cl = Work.X_MAX;

        Work.K_COLOR = 1;
        Work.WINDOP = 1;
        Window.WINDOW(cl , ch);
    }


    /**
     * Fills preset p1 with posY, posX, sizeY and sizeX from the next four parameters, for later
     * use by WIN_T or WIN_PAC.
     */
    class WIN_SET_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            WinPac bx = tos.WINPAC_ADR(ax);
            ax = tos.PARAM_();
            bx.posY = ax;
            ax = tos.PARAM_();
            bx.posX = ax;
            ax = tos.PARAM_();
            bx.sizeY = ax;
            ax = tos.PARAM_();
            bx.sizeX = ax;
        }

        @Override
        void T_NAME() {
            dumpCommand("WIN_SET_T");
        }
    }

    /**
     * Presets are numbered from 1 and created on first use. WIN_PAC_WOK is static, so a preset set
     * in one run stays for later ones. A number above WIN_PAC_MAX shows error 16.
     */
    WinPac WINPAC_ADR(int dl) {
        dl--;
        if (dl >= WIN_PAC_MAX) {
            Dos.ERROR_M(16);
        }
        if (WIN_PAC_WOK[dl] == null) {
            WIN_PAC_WOK[dl] = new WinPac();
        }
        return WIN_PAC_WOK[dl];
    }
    static WinPac[] WIN_PAC_WOK = new WinPac[Tos.WIN_PAC_MAX];

    /**
     * Jump results: 0 returns from a call or ends the talk, -1 carries on reading, and -2 ends the
     * run, as set by T_EXIST.
     */
    static final int _T_RET = 0;
    static final int _T_MIDD = -1;

    static final int _T_EXIST = -2;

    static final int GTG1 = 6144;
    static final int GTG2 = 2048;

    // records the positions of the jump marks of a loaded talk
    static void MARK_STORE(byte[] si, int cx) {
        // Walks every block from offset 8 the way L_LOOP does. For a sub-command whose number byte
        // n is below 21, it stores in MARKS_[n-1] the offset two bytes past that number byte, so
        // number byte 3 at offset 100 gives MARKS_[2] = 102. All blocks share one array, so a
        // later block's mark n replaces an earlier one. It stops at a zero number byte or at the
        // end of si.
        int dx_ret = 8;

        while (getAL(si, dx_ret) != 0) {
            dx_ret++;
            while (dx_ret < si.length) {
                int al = getAL(si, dx_ret++);
                if (al == 0) break;

                al -= 5;
                if ((al >= 17) || (al < 0)) {
                    continue;
                }
                if (al == 0) {
                    al = getAL(si, dx_ret++);
                    if (al < 21) {
                        dx_ret++;
                        Work.MARKS_[al - 1] = dx_ret;
                        continue;
                    }
                }
                for (;;) {
                    al = getAL(si, dx_ret++);
                    if (Z80._BIT(7, al) != 0) {
                        if (al == 0xff) {
                            break;
                        }
                        dx_ret++;
                    }
                }
            }
            if (dx_ret >= si.length) {
                return;
            }
        }
    }

    /**
     * Shows system talk cl in a Comm.WINDOW_1 box with the mouse state pushed and cleared, waits
     * for Tool.INPUT_ with the cursor on, then pops the mouse state and copies the screen through
     * SC_COPY_ between Vram.ACT_ calls.
     */
    static void SYS_MES(int bp, int dx, int cl) {
        Mouse.MOUSE_PUSH();
        Mouse.MOUSE_CLR();
        Vram.DIS_S();
        Comm.WINDOW_1(bp, dx);
        Tool.KEY_CL();
        _SYS(cl);
        Mouse.MOUSE_ON();
        Tool.INPUT_();
        Mouse.MOUSE_POP();
        Vram.ACT_();
        Vram.DIS_S();
        Vram.SC_COPY_();
        Vram.ACT_();
        return;
    }

    /**
     * Same sequence as SYS_MES, with Comm.WINDOW_2 drawing the box from ah, al, bh and bl.
     */
    static void SYS_MES2(int ah, int al, int bh, int bl, int cl) {
        Mouse.MOUSE_PUSH();
        Mouse.MOUSE_CLR();
        Vram.DIS_S();
        Comm.WINDOW_2(ah, al, bh, bl);
        Tool.KEY_CL();
        _SYS(cl);
        Mouse.MOUSE_ON();
        Tool.INPUT_();
        Mouse.MOUSE_POP();
        Vram.ACT_();
        Vram.DIS_S();
        Vram.SC_COPY_();
        Vram.ACT_();
    }

    /**
     * Empties the LC animation store: write point and record count both go back to 0.
     */
    static void LC_INIT() {
        Work.LA_WPT = 0;
        Work.LA_COUNT = 0;
    }

    /**
     * With one parameter it sets LA_TIME, the Tool.TIME_I wait OPEN_T uses between frames.
     * Otherwise it records animation p1 at LA_WPT: three values, of which OPEN_T reads the second
     * and third as width and height, then each x, y pair as a map address after doubling, then
     * 65535. Example: 1, a, 2, 3, 10, 4 stores a, 2, 3, the address of doubled (10, 4), and 65535.
     * Error 173 is shown when the store reaches 128 entries.
     */
    class LC_ANI_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            if (tos.cl_pcount == 1) {
                int ax = tos.PARAM_();
                Work.LA_TIME = ax;
                return;
            }
            int bx = Work.LA_WPT;
            int ax = tos.PARAM_();
            Work.LA_POINT[ax] = bx;
            int dx = tos.PARAM_();
            Work.LA_WORK[bx++] = dx;
            dx = tos.PARAM_();
            Work.LA_WORK[bx++] = dx;
            dx = tos.PARAM_();
            Work.LA_WORK[bx++] = dx;
            int cx = tos.cl_pcount - 4;
            for (int i = 0; i < cx; i += 2) {
                dx = tos.PARAM_();
                dx *= 2;
                int dh = dx;
                dx = tos.PARAM_();
                dx *= 2;
                int dl = dx;
                ax = Scrol.MAP_ADDRESS2(dh, dl);
                Work.LA_WORK[bx++] = ax;
            }
            Work.LA_WORK[bx++] = 65535;
            Work.LA_WPT = bx;
            if (bx >= 128) {
                Dos.ERROR_M(173);
                return;
            }
            Work.LA_COUNT++;
        }

        @Override
        void T_NAME() {
            dumpCommand("LC_ANI_T");
        }
    }

    /**
     * Plays animation p1 at map point (p2, p3), doubled. Each stored source address is one frame:
     * a block of width by height map cells copied onto the target with rows MAP_MAX_X2 apart, then
     * a LA_TIME wait and a redraw. With width 2, height 3 and MAP_MAX_X2 64, cells are copied at
     * target, target+64 and target+128, two per row. LA_TIME returns to 3 afterwards.
     */
    class OPEN_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            if (ax > Work.LA_COUNT) {
                Dos.ERROR_M(173);
                return;
            }
            int dx = tos.PARAM_();
            dx *= 2;
            int dh = dx;
            dx = tos.PARAM_();
            dx *= 2;
            int dl = dx;
            int di = Scrol.MAP_ADDRESS2(dh, dl);
            int l_si = Work.LA_POINT[ax];
            // the first entry is not used here
            l_si++;
            int w = Work.LA_WORK[l_si++];
            int h = Work.LA_WORK[l_si++];
            while (Work.LA_WORK[l_si] != 65535) {
                int si = Work.LA_WORK[l_si++];
                int bx = di;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        Work.MAP_TOP[bx + x] = Work.MAP_TOP[si + x];
                    }
                    si += Work.MAP_MAX_X2;
                    bx += Work.MAP_MAX_X2;
                }

                Tool.TIME_I(Work.LA_TIME);
                Sub.SC_INIT();
            }
            Work.LA_TIME = 3;
        }

        @Override
        void T_NAME() {
            dumpCommand("OPEN_T");
        }
    }

    /**
     * Registers an animated background chip. Chip p1, mapped through EXCPTBL, gets the record's
     * word index, BG_POINT / 2, in BG_EX_TBL. The record holds a counter of 0, the frame count
     * (parameters minus 2), p2, and each frame chip mapped through EXCPTBL. It is padded to an
     * even length so the next record's word index is exact. Error 37 is shown once BG_POINT
     * reaches 512.
     */
    class BG_ANI_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            ax = Z80.getAL(Work.EXCPTBL, ax);
            int di = Work.BG_POINT / 2;
            Work.BG_EX_TBL[ax] = (byte) di;
            int bx = Work.BG_POINT;
            Work.BG_WORK[bx++] = 0;
            int cx = tos.cl_pcount - 2;
            int dl = cx;
            Work.BG_WORK[bx++] = (byte) dl;
            int dx = tos.PARAM_();
            Work.BG_WORK[bx++] = (byte) dx;
            for (int i = 0; i < cx; cx--) {
                int si = tos.PARAM_();
                ax = si;
                ax = Z80.getAL(Work.EXCPTBL, ax);
                Work.BG_WORK[bx++] = (byte) ax;
            }
            if ((bx & 1) != 0) {
                bx++;
            }
            Work.BG_POINT = bx;
            if (bx >= 512) {
                Dos.ERROR_M(37);
                return;
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("BG_ANI_T");
        }
    }

    /**
     * Clears BG_EX_TBL and starts records at byte 2, so word index 0 stays free and a 0 in
     * BG_EX_TBL means the chip has no animation.
     */
    static void BG_INIT() {
        Tool.MEM_CL(Work.BG_EX_TBL, 0, 256);
        Work.BG_POINT = 2;
    }

    /**
     * Does nothing when bit 3 of SWITCH is set or no record exists. When COUNTER has changed since
     * the last call, the counter of every animated chip moves on by one. Then each of the 25 by 20
     * cells from the current map position whose chip is animated is drawn into PAGE_BUFF with its
     * current frame.
     */
    static void BG_ANIMATION() {
        if (Z80._BIT(3, Work.SWITCH) != 0) return;
        if (Work.BG_POINT == 2)             return;
        int cl = Work.COUNTER;
        if (cl != Work.ANC_AND) {
            Work.ANC_AND = cl;
            // advance the frame counter of every animated chip
            for (int si = 0; si < 256; si++) {
                int ax = Work.BG_EX_TBL[si] & 0xff;
                if (ax == 0) continue;
                int bx = ax * 2;
                // Byte 0 of a record is the counter and byte 1 the frame count; a count of 3 makes
                // the counter run 0, 1, 2, 0.
                ax = Work.BG_WORK[bx] + 1;
                if (ax >= Work.BG_WORK[bx + 1]) {
                    ax = 0;
                }
                Work.BG_WORK[bx] = (byte) ax;
            }
        }
        Scrol.GET_POSITION(0, 0);
        int dx = Scrol.GET_POSITION_DX;
        int si = Scrol.MAP_ADDRESS2(Scrol.GET_POSITION_BX, Scrol.GET_POSITION_AX);
        // An odd map position shifts the drawing by one byte on one axis, or by 400 bytes, half of
        // the 800 per cell row, on the other.
        if (Z80._BIT(0, Scrol.MAP_ADDRESS_CH) != 0) {
            dx--;
        }
        if (Z80._BIT(0, Scrol.MAP_ADDRESS_CL) != 0) {
            dx -= 400;
        }
        // Destination addresses advance 2 bytes per cell across and 800 bytes per cell row down,
        // matching CHIP_WRT28's 16 lines of 50 bytes per cell.
        for (int y = 0; y < 20; y++) {
            int di = si;
            int _dx = dx;
            for (int x = 0; x < 25; x++) {
                int dl = Z80.getAL(Work.MAP_TOP, di++);
                int bx = Work.BG_EX_TBL[dl] & 0xff;
                if (bx != 0)  LOOK_BG(bx, _dx);
                _dx += 2;
            }
            si += Work.MAP_MAX_X2;
            dx += 800;
        }
    }

    /**
     * Draws the current frame of record bx. Frame chips start at byte 3 of the record, so counter
     * 1 draws the chip stored at byte 4. At counter 0 a nonzero byte 2 is handed to EFFECT_T2.
     */
    static void LOOK_BG(int bx, int dx) {
        bx = bx * 2;

        int cou = Work.BG_WORK[bx];

        if (cou == 0) {
            int se = Work.BG_WORK[bx + 2];
            if (se != 0) EFFECT_T2(se);
        }
        int al = Z80.getAL(Work.BG_WORK, bx + (cou + 3));
        CHIP_WRT28(al, dx);
    }

    /**
     * Copies one 128-byte chip, 4 planes of 16 lines of 2 bytes, from CHIP_TOP into PAGE_BUFF.
     * Lines are 50 bytes apart, and each plane starts 16400 bytes (800 + 15600) after the previous
     * one. Indexes wrap at 64 KB through & 0xffff.
     */
    static void CHIP_WRT28(int al, int di) {
        byte[] si = Work.CHIP_TOP;
        byte[] es = Work.PAGE_BUFF;
        int s = al * 128;
        for (int cx = 0; cx < 4; cx++) {
            for (int i = 0; i < 16; i++) {
                es[di++ & 0xffff] = si[s++];
                es[di++ & 0xffff] = si[s++];
                di += 48;
            }
            di += 15600;
        }
    }

    class LC_WRT_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
        }

        @Override
        void T_NAME() {
            dumpCommand("LC_WRT_T");
        }
    }

    class SCLS_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Tos.FACEPAL_BACK();
            Sub.SC_INIT();
        }

        @Override
        void T_NAME() {
            dumpCommand("SCLS_T");
        }
    }

    class SRES_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {

            Enemy.ENE_CL();
            Enemy.ENEMY_INIT();
            FACEPAL_BACK();
            Sub.SC_INIT();

        }

        @Override
        void T_NAME() {
            dumpCommand("SRES_T");
        }
    }

    /**
     * Pops the palette FACE_T pushed; without a pending push it does nothing, so calling it at
     * each run's end pops at most once per push.
     */
    static void FACEPAL_BACK() {
        if (FACEPAL_FLG == 0) return;
        Magic.ANALOG_POP();
        FACEPAL_FLG = 0;
    }


    /**
     * Passes the commander unit and p1 to Scrol.SCROLL_TO_CHR, then calls Vram.DIS_M.
     */
    class ROLL_IN_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int dx = tos.PARAM_();
            int ax = dx;
            Work.UNIT_S fa = Work.CMDTOS_CHR;
            Scrol.SCROLL_TO_CHR(fa, ax);
            Vram.DIS_M();
        }

        @Override
        void T_NAME() {
            dumpCommand("ROLL_IN_T");
        }
    }

    class ROLL_OUT_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            ROLL_OUT_IN(ax);
        }

        @Override
        void T_NAME() {
            dumpCommand("ROLL_OUT_T");
        }
    }

    static void ROLL_OUT() {
        ROLL_OUT_IN(4);
    }

    /**
     * Restores TMPMAP_X and TMPMAP_Y from ROLL_BACK_X and ROLL_BACK_Y and calls SCROLL_TO with ax;
     * ROLL_OUT uses 4. CHASE_BACK is read before the scroll and written into CHASE_MODE after it.
     */
    static void ROLL_OUT_IN(int ax) {
        Work.TMPMAP_X = Work.ROLL_BACK_X;
        Work.TMPMAP_Y = Work.ROLL_BACK_Y;
        int bl = Work.CHASE_BACK;
        Scrol.SCROLL_TO(ax);
        Work.CHASE_MODE = bl;
        Vram.DIS_M();
    }

    /**
     * Scrolls to (p1, p2) after Sub.SCREEN_MEND_X and SCREEN_MEND_Y adjust them, passing p3 to
     * SCROLL_TO.
     */
    class ROLL__T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {

			int ax=tos.PARAM_();
			ax=Sub.SCREEN_MEND_X(ax);
			Work.TMPMAP_X=ax;
			ax=tos.PARAM_();
			ax=Sub.SCREEN_MEND_Y(ax);
			Work.TMPMAP_Y=ax;
			int dx=tos.PARAM_();
			Scrol.SCROLL_TO(dx);
			Vram.DIS_M();
        }

        @Override
        void T_NAME() {
            dumpCommand("ROLL__T");
        }
    }

    /**
     * Branches on the commander's character. With two parameters it jumps to p2 when CH_ID equals
     * p1. Otherwise six targets are read, and the index is chosen in this order: CH_ID 1 means no
     * jump, CH_SEX 1 gives index 1, CH_CLASS 50 to 52 gives 4, 34 or 35 gives 2, 38 and up gives
     * 3, and anything else gives 0. So the sex test wins over the class tests.
     */
    class CHECK_C_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int di;
            Work.UNIT_S al = Work.CMDTOS_CHR;
            Work.CHR_S bx = Sub.GET_CMD_CHRADR(al);
            int dl = bx.CH_ID;
            int dh = bx.CH_CLASS;
            int sex = bx.CH_SEX;
            if (tos.cl_pcount == 2) {
                int ax = tos.PARAM_();
                if (dl != ax) return;
                ax = tos.PARAM_();
                tos.JUMP_AX(ax);
                return;
            }
            int[] TMP_JUMP = new int[8 * 2];
            int t_i = 0;
            int ax = tos.PARAM_();
            TMP_JUMP[t_i++] = ax;
            ax = tos.PARAM_();
            TMP_JUMP[t_i++] = ax;
            ax = tos.PARAM_();
            TMP_JUMP[t_i++] = ax;
            ax = tos.PARAM_();
            TMP_JUMP[t_i++] = ax;
            ax = tos.PARAM_();
            TMP_JUMP[t_i++] = ax;

            ax = tos.PARAM_();
            TMP_JUMP[t_i] = ax;
            t_i++;
            if (dl == 1) return;
            if (sex == 1) {
                di = 1;
            } else if ((dh == 50) || (dh == 51) || (dh == 52)) {
                di = 4;
            } else if ((dh == 34) || (dh == 35)) {
                di = 2;
            } else if (dh >= 38) {
                di = 3;
            } else {
                di = 0;
            }
            ax = TMP_JUMP[di];
            tos.JUMP_AX(ax);
        }

        @Override
        void T_NAME() {
            dumpCommand("CHECK_C_T");
        }
    }

    /**
     * Places the commander at doubled (p1, p2) and clears its DDA step count and all marks, so no
     * earlier move target remains.
     */
    class UNIT_WARP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();

            int bx = ax * 2;
            ax = tos.PARAM_();

            int dx = ax * 2;
            Work.UNIT_S bx0 = Work.CMDTOS_CHR;
            bx0.UN_X = bx;
            bx0.UN_Y = dx;
            bx0.DDA.BL_D_CNT = 0;
            bx0.MARK_MID_Y = 0;
            bx0.MARK_MID_X = 0;
            bx0.MARK_Y = 0;
            bx0.MARK_X = 0;
        }

        @Override
        void T_NAME() {
            dumpCommand("UNIT_WARP_T");
        }
    }

    /**
     * Walks the commander to (p1, p2), given in the halved units of UN_X/2, entirely inside this
     * command. A field frame runs on every pass, and the DDA takes one step every third frame, as
     * UNITM_WAIT counts 2, 1, 0. With a parameter count other than 2 the facing cycles through
     * UNITM_DIR by COUNTER & 3. The command returns when isDecBLzero reports the end, after
     * clearing the marks.
     */
    class UNITMOV_T extends COM_ENTRY {
        int UNITM_ROT;
        int UNITM_WAIT;

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();

            int bx = ax;
            ax = tos.PARAM_();

            int dx = ax;
            Work.UNIT_S cl_cmd = Work.CMDTOS_CHR;
            Work.CHASE_MODE = 1;
            Work.COM_UNITADR = Work.get_F_UNIT_no(cl_cmd);
            ax = tos.cl_pcount;
            UNITM_ROT = ax;
            UNITM_WAIT = 2;
            int si = cl_cmd.UN_X / 2;
            int sd = cl_cmd.UN_Y / 2;
            ThinkDDA dda = new ThinkDDA(si, sd, bx, dx);
            dda.BL_D_CNT *= 2;

            cl_cmd.DDA.AH_D_ATTR = dda.AH_D_ATTR;
            bx = cl_cmd.UN_X;
            dx = cl_cmd.UN_Y;
            Vram.ACT_();
            for (; ; ) {
                cl_cmd.UN_X = bx;
                cl_cmd.UN_Y = dx;
                if (UNITM_ROT != 2) {
                    ax = Work.COUNTER;
                    ax &= 3;
                    ax = UNITM_DIR[ax];
                    cl_cmd.DDA.AH_D_ATTR = ax;
                }
                Main.FIELD_LOOP();

                if (UNITM_WAIT == 0) {
                    UNITM_WAIT = 2;
                    ThinkDDA.Pair pair = dda.OneStep();
                    bx += pair.delta_x;
                    dx += pair.delta_y;
                    if (dda.isDecBLzero()) {
                        cl_cmd.DDA.BL_D_CNT = 0;
                        cl_cmd.MARK_MID_Y = 0;
                        cl_cmd.MARK_MID_X = 0;
                        cl_cmd.MARK_Y = 0;
                        cl_cmd.MARK_X = 0;
                        return;
                    }
                    continue;
                } else {
                    UNITM_WAIT--;
                }
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("UNITMOV_T");
        }
    }

    /**
     * Facing values that UNITMOV_T cycles through, indexed by COUNTER & 3.
     */
    static int UNITM_DIR[] = {1, 0, 5, 2};

    /**
     * Sets the map view from doubled (p1, p2) through SCREEN_MEND and places the eight field units
     * around that point with ONSTAGE_TAB offsets, also doubled; unit 0 goes to (2*p1, 2*(p2 - 4)).
     */
    class ON_STAGE_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            Work.MAP_X = Sub.SCREEN_MEND_X(ax * 2);
            int dx = tos.PARAM_();
            Work.MAP_Y = Sub.SCREEN_MEND_Y(dx * 2);
            Work.RMAP_TOPX = 0;
            Work.RMAP_TOPY = 0;
            for (int i = 0; i < 8; i++) {
                Work.UNIT_S fa = Work.F_UNIT[i];
                fa.UN_X = (ax + ONSTAGE_TAB[i][0]) * 2;
                fa.UN_Y = (dx + ONSTAGE_TAB[i][1]) * 2;
            }
            Work.ONSTAGE_FLG = 1;
        }

        @Override
        void T_NAME() {
            dumpCommand("ON_STAGE_T");
        }
    }

    /**
     * Offsets (x, y) for units 0 to 7, forming a diamond of radius 4 around the centre.
     */
    static int[][] ONSTAGE_TAB = {
            { 0, -4},
            { 2, -2},
            { 4, 0},
            { 2, 2},
            { 0, 4},
            {-2, 2},
            {-4, 0},
            {-2, -2}
                                 };
    class PREPARE_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Ragna.main_loop.PREPARE();
            return;
        }

        @Override
        void T_NAME() {
            dumpCommand("PREPARE_T");
        }
    }
    /**
     * Sets flag 0x2f, clears bit 2 of WEATHER_STAT and calls Init.ZAP_EUNIT.
     */
    class ROOM_IN_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            BIT_SET(0x2f);
            Work.WEATHER_STAT = Z80._RES(2, Work.WEATHER_STAT);
            Init.ZAP_EUNIT();
            return;
        }

        @Override
        void T_NAME() {
            dumpCommand("ROOM_IN_T");
        }
    }

    /**
     * Moves bp away from si. Both positions are halved, with y raised by 3 first; PROT_MOVS sets
     * the target, and then up to 32 DDA steps are applied at once, stopping when isBLzero or
     * isDecBLzero reports the end.
     */
    static void PROT_COMDER(Work.UNIT_S bp, Work.UNIT_S si) {
        int xx = bp.UN_X / 2;
        int yy = (bp.UN_Y + 3) / 2;
        int xx2 = si.UN_X / 2;
        int yy2 = (si.UN_Y + 3) / 2;
        PROT_MOVS(bp, xx, yy, xx2, yy2);

        for (int cl = 0; cl < 32; cl++) {
            ThinkDDA.Pair pair = bp.DDA.OneStep();
            bp.UN_X += pair.delta_x;
            bp.UN_Y += pair.delta_y;
            if (bp.DDA.isBLzero() || bp.DDA.isDecBLzero()) {
                break;
            }
        }
    }

    /**
     * Requires bit 0 of Cmder.KAME_FLAG, otherwise PROTER ends the talk. With bit 1 also set, the
     * commander moves away from the enemy position. Otherwise it moves away from the centre of the
     * T_FRAME area that contains it, and does not move when no area contains it.
     */
    class PROT_T extends COM_ENTRY {
        @Override
        void T_ENTRY(Tos tos) {
            int ch = Cmder.KAME_FLAG;
            if (Z80._BIT(0, ch) != 0) {
                Work.UNIT_S bp = Work.CMDTOS_CHR;
                int bx = bp.UN_X;
                int dx = bp.UN_Y + 3;
                int xx = bx / 2;
                int yy = dx / 2;
                int xx2 = Cmder.ENEMY_POS_CH / 2;
                int yy2 = (Cmder.ENEMY_POS_CL + 3) / 2;
                if (Z80._BIT(1, Cmder.KAME_FLAG) != 0) {
                    PROT_MOVS(bp, xx, yy, xx2, yy2);
                    return;
                }
                int al = Sub.FRAME_SEARCH(bx, dx);
                int si = Sub.FRAME_SEARCH_SI;
                if (al == -1) return;
                int x1 = Work.T_FRAME[si + 1];
                int x2 = Work.T_FRAME[si + 2];
                int y1 = Work.T_FRAME[si + 3];
                int y2 = Work.T_FRAME[si + 4];
                // The centre is (x1 + x2 / 2) * 2 on each axis from entries 1 to 4 of the frame
                // record; x1 10 and x2 6 give 26.
                yy2 = (y1 + y2 / 2) * 2;
                xx2 = (x1 + x2 / 2) * 2;
                PROT_MOVS(bp, xx, yy, xx2, yy2);
                return;
            } else {
                PROTER();
                return;
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("PROT_T");
        }
    }

    // moves the unit one step away from the target position
    static void PROT_MOVS(Work.UNIT_S bp, int ax, int dx, int cx, int bx) {
        // Sets a target on the far side of (ax, dx) from (cx, bx). The difference is divided by
        // half the Chebyshev distance, so a difference of (8, -4) gives gap 4 and a step of (2,
        // -1). When that half is 0 the difference is kept as it is. Equal points get dx raised by
        // 1, so a direction exists. The marks are cleared after Cmder.AREA_TARGET_GO.
        if (ax == cx && dx == bx) {
            dx++;
        }
        int si = ax - cx;
        int di = dx - bx;
        int gap = GET_GAP(si, di) / 2;
        if (gap != 0) {
            si /= gap;
            di /= gap;
        }
        cx = ax + si;
        bx = dx + di;
        Cmder.AREA_TARGET_GO(bp, cx, bx);
        bp.MARK_Y = 0;
        bp.MARK_X = 0;
        bp.MARK_MID_Y = 0;
        bp.MARK_MID_X = 0;
    }

    /**
     * Chebyshev distance: the larger of the two absolute differences.
     */
    static int GET_GAP(int ax, int dx) {
        return Math.max(Math.abs(ax), Math.abs(dx));
    }

    /**
     * Needs at least six characters with class below 38 and bit 2 of CH_FLAG set. Each pick
     * becomes class 20, with result 1, or class 21, with result 2, when CH_SEX is nonzero,
     * provided CH_FCNT is 30 or more; any other pick becomes class 53, with result 3. The highest
     * result n then makes the n-th parameter the jump target.
     */
    class RET_CHR_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {

            DEAD_COUNT cl = new DEAD_COUNT(0);
            Sub.CMDER_CALL_P(cl);
            if (cl.count < 6) {
                return;
            }
            int cx = cl.count;
            int bh = 0;
            // six fallen characters at random come back with a new class
            for (int i = 0; i < 6; i++) {
                int ax = 0;
                // With one candidate left, the index is 0 without a random call.
                if (cx > 1) {
                    ax = Comm.RND_VAL(cx);
                }
                DEAD_SELECT select = new DEAD_SELECT(0, ax);
                int dl = 0;
                if (Sub.CMDER_CALL_P(select) != 0) {
                    Work.CHR_S si = select.found;
                    int dh = si.CH_CLASS;
                    int after = 53;
                    dl = 3;
                    if (si.CH_FCNT >= 30) {
                        after = 20;
                        dl = 1;
                        if (si.CH_SEX != 0) {
                            after = 21;
                            dl = 2;
                        }
                    }
                    si.CH_CLASS = after;
                    Person.CCHG_SUB(si, dh, after);
                    // Clearing bit 2 removes the character from the pool, which keeps cx,
                    // decremented each round, equal to the number of candidates left.
                    si.CH_FLAG = Z80._RES(2, si.CH_FLAG);
                    si.CH_MAPNO = Work.SEL_MAP;
                }
                bh = Math.max(dl, bh);
                cx--;
            }

            if (bh == 0) {
                return;
            }
            int ax;
            do {
                ax = tos.PARAM_();
            } while (--bh != 0);
            tos.JUMP_AX(ax);
        }

        @Override
        void T_NAME() {
            dumpCommand("RET_CHR_T");
        }
    }

    /**
     * Counts characters with class below 38 and bit 2 of CH_FLAG set; proc returns 0 for every
     * character.
     */
    class DEAD_COUNT extends SubCMDERCALLEntry {

        int count;

        DEAD_COUNT(int dx) {
            super();
            count = dx;
        }

        @Override
        int proc(Work.CHR_S si) {
            if (si.CH_CLASS >= 38) return 0;
            int al = si.CH_FLAG;
            al = Z80._BIT(2, al);
            if (al == 0) return 0;
            count++;
            return 0;
        }
    }

    /**
     * Finds the target-th character, counting from 0, that passes the same test as DEAD_COUNT;
     * proc stores it in found and returns 1 at the match.
     */
    class DEAD_SELECT extends SubCMDERCALLEntry {
        Work.CHR_S found ;
        int cur, target;
        DEAD_SELECT(int start, int index) {
            super();
            cur = start;
            target = index;
        }
        @Override
        int proc(Work.CHR_S si) {
            if (si.CH_CLASS >= 38) return 0;
            int al = si.CH_FLAG;
            al = Z80._BIT(2, al);
            if (al == 0) return 0;
            if (cur == target) {
                found = si;
                return 1;
            }
            cur++;
            return 0;
        }
    }

    class STAGE_END_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            STAGE_END_T_(tos.cl_pcount);
        }

        @Override
        void T_NAME() {
            dumpCommand("STAGE_END_T");
        }
    }

    /**
     * Ends a stage. It runs sub talk 0xfb, shows etc/occup.img through COMPLE and sets bit 1 of
     * SYS_FLAG. When the command had no parameters, it also sets bit 5 and NOW_MODE to 0.
     * WMap.SET_OCCUP then gets the map and FEEDBACK_FUNIT updates the unit table. With flag 46
     * set, talk 1 of talk/end-1.tos runs and the loop after it does not return.
     */
    static void STAGE_END_T_(int dl) {
        int bl = dl;
        _SUB(0xfb);
        Vram.ACT_D();
        COMPLE();
        Work.SYS_FLAG = Z80._SET(1, Work.SYS_FLAG);
        if (bl == 0) {
            Work.SYS_FLAG = Z80._SET(5, Work.SYS_FLAG);
            Work.NOW_MODE = 0;
        }
        WMap.SET_OCCUP(Work.SEL_MAP);

        FEEDBACK_FUNIT();
        if (_BIT(46) != 0) {
            Dos.DIET_READ("talk/end-1.tos", Work.SUB_T, 0);
            _SUB(1);
            for(;;)                Tool.TIME_I(4);

        }
    }

    /**
     * Copies each unit visited by Cmder.UNIT_PCALL_M into the Work.UNIT entry that GET_UNITADR
     * gives for its UN_ID, stamping UN_T[0].UN_Time with the map number. Then it clears the ID,
     * character and six member slots of every one of the 256 entries whose UN_Time is still 0.
     */
    static void FEEDBACK_FUNIT() {
        MAPSET_UNIT cp = new MAPSET_UNIT();
        Cmder.UNIT_PCALL_M(cp);
        for (int i = 0; i < 256; i++) {
            Work.UNIT_S si = Work.UNIT[i];
            if (si.UN_T[0].UN_Time != 0) continue;
            si.UN_ID = 0;
            si.UN_CHR = 0;
            for (int n = 0; n < 6; n++) {
                si.UN_N[n].UN_No = 0;
                si.UN_N[n].UN_Pos = 0;
            }
        }
    }

    static class MAPSET_UNIT extends CmderUNITPCALLEntry {
        @Override
        int proc(Work.UNIT_S si) {
            Work.UNIT_S bx = Sub.GET_UNITADR(si.UN_ID);
            bx.copy(si);
            bx.UN_T[0].UN_Time = Work.SEL_MAP;
            return 0;
        }
    }

    /**
     * Plays piece 13 and writes etc/occup.img at offset 10256 with the mouse cursor hidden. It
     * then waits with Tool.TIME_X(250), pops any face palette and redraws; DEFEAT does the same
     * with piece 4 and etc/defeat.img.
     */
    static void COMPLE() {
        Vram.SC_COPY_();
        MUSIC_READ(13);
        Dos.DIET_READ("etc/occup.img", Work.PAGE_BUFF, 0);
        int di = 10256;
        Mouse.MOUSE_PUSH();
        Mouse.MOUSE_CLR();
        Pict.WRITE(Work.PAGE_BUFF, 0,di);
        Mouse.MOUSE_POP();
        Tool.TIME_X(250);
        FACEPAL_BACK();
        Sub.SC_INIT();
    }

    /**
     * Runs GAME_OVER, which returns only after LOAD_BOOT has set Work.LOADED, and then ends the
     * current talk through T_EXIST.
     */
    static void GAME_OVER_T() {
        GAME_OVER();
        T_EXIST();
    }

    /**
     * Sets the pending jump to -2; COMMAND_T returns it and T_LOOP ends the run.
     */
    static void T_EXIST() {
        Work.JUMP_NUMBER = -2;
    }

    static void GAME_OVER() {
        _SUB(0xfb);
        Vram.ACT_D();
        DEFEAT();
        Work.LOADED = 0;
        do {
            Menu.menu.LOAD_BOOT();
        } while (Work.LOADED == 0);
    }


    static void DEFEAT() {
        Vram.SC_COPY_();
        MUSIC_READ(4);
        Dos.DIET_READ("etc/defeat.img", Work.PAGE_BUFF, 0);
        int di = 10256;
        Mouse.MOUSE_PUSH();
        Mouse.MOUSE_CLR();
        Pict.WRITE(Work.PAGE_BUFF, 0,di);
        Mouse.MOUSE_POP();
        Tool.TIME_X(250);
        FACEPAL_BACK();
        Sub.SC_INIT();
    }

    /**
     * Fires the pack talk set by T_IVENT_T once, when TIME_CNT equals the stored time. The time is
     * cleared first so the talk does not fire again, and a time of 0 means none is set.
     */
    static void TIME_TALK() {
        if (Work.F_TIME_TALK[0] == 0) return;
        if (Work.TIME_CNT != Work.F_TIME_TALK[0]) return;
        int ax = Work.F_TIME_TALK[1];
        Work.F_TIME_TALK[0] = 0;
        Sub.TOS_PACK(ax);
    }

    /**
     * Unit p1*1000 + p2 is placed at (p3, p4) exactly as given, without doubling.
     */
    class PET_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            ax *= 1000;
            int dx = tos.PARAM_();
            ax += dx;
            Work.UNIT_S fa = Sub.GET_UNITADR(ax);
            dx = tos.PARAM_();
            fa.UN_X = (dx);
            dx = tos.PARAM_();
            fa.UN_Y = (dx);
        }

        @Override
        void T_NAME() {
            dumpCommand("PET_T");
        }
    }

    /**
     * Reads character pattern p1 + 144 into PMEM_PAGE at 0x000e9180; p1 2 reads pattern 146.
     */
    class FORT_READ_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int dx = tos.PARAM_();
            dx += 144;
            Tos.READ_CHR_PAT(dx, Work.PMEM_PAGE, 0x000e9180);
        }

        @Override
        void T_NAME() {
            dumpCommand("FORT_READ_T");
        }
    }
    
    class UP_FP_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Work.UNIT_S bx = Work.CMDTOS_CHR;

            int al = tos.PARAM_();
            tos.UP_FP_(bx, al);
        }

        @Override
        void T_NAME() {
            dumpCommand("UP_FP_T");
        }
    }

    class UP_JP_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Work.UNIT_S bx = Work.CMDTOS_CHR;        
            int al = tos.PARAM_();
            tos.UP_JP_(bx, al);
        }

        @Override
        void T_NAME() {
            dumpCommand("UP_JP_T");
        }
    }

    class UP_AP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Work.UNIT_S bx = Work.CMDTOS_CHR;        
            int al = tos.PARAM_();
            tos.UP_AP_(bx, al);            
        }

        @Override
        void T_NAME() {
            dumpCommand("UP_AP_T");
        }
    }

    class UP_DP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Work.UNIT_S bx = Work.CMDTOS_CHR;        
            int al = tos.PARAM_();
            tos.UP_DP_(bx, al);            
        }

        @Override
        void T_NAME() {
            dumpCommand("UP_DP_T");
        }
    }

    void UP_JP_(Work.UNIT_S fa, int al) {
        GC_JP gc_jp = new GC_JP(al);
        Cmder.UNIT_CHR_PCALL_(gc_jp, fa);
    }

    void UP_AP_(Work.UNIT_S fa, int al) {
        GC_AP gc_ap = new GC_AP(al);
        Cmder.UNIT_CHR_PCALL_(gc_ap, fa);
    }

    void UP_DP_(Work.UNIT_S fa, int al) {
        GC_DP gc_dp = new GC_DP(al);
        Cmder.UNIT_CHR_PCALL_(gc_dp, fa);
    }

    /**
     * Applies the adder to each character of unit fa through Cmder.UNIT_CHR_PCALL_; the other UP_
     * methods do the same with their own adders.
     */
    void UP_FP_(Work.UNIT_S fa, int al) {
        GC_FP gc_fp = new GC_FP(al);
        Cmder.UNIT_CHR_PCALL_(gc_fp, fa);
    }

    /**
     * Adds to CH_PAR[0] with a ceiling of 255; GC_JP, GC_AP and GC_DP do the same for CH_PAR
     * entries 2, 3 and 1.
     */
    class GC_FP extends CmderCHRPCALLEntry {
        int fp;
        GC_FP(int dx) {
            fp = dx;
        }

        @Override
        int proc(Work.CHR_S si) {
            si.CH_PAR[0] += fp;
            si.CH_PAR[0] = Math.min(si.CH_PAR[0], 255) ;
            return 0;
        }
    }
    class GC_JP extends CmderCHRPCALLEntry {
        int jp;
        GC_JP(int dx) {
            jp = dx;
        }

        @Override
        int proc(Work.CHR_S si) {
            si.CH_PAR[2] += jp;
            si.CH_PAR[2] = Math.min(si.CH_PAR[2], 255);
            return 0;
        }
    }

    class GC_AP extends CmderCHRPCALLEntry {
        int ap;
        GC_AP(int dx) {
            ap = dx;
        }

        @Override
        int proc(Work.CHR_S si) {
            si.CH_PAR[3] += ap;
            si.CH_PAR[3] = Math.min(si.CH_PAR[3], 255);
            return 0;
        }
    }

    class GC_DP extends CmderCHRPCALLEntry {
        int dp;
        GC_DP(int dx) {
            dp = dx;
        }

        @Override
        int proc(Work.CHR_S si) {
            si.CH_PAR[1] += dp;
            si.CH_PAR[1] = Math.min(si.CH_PAR[1], 255);
            return 0;
        }
    }

    /**
     * Stores the time and the pack talk number that TIME_TALK later fires.
     */
    class T_IVENT_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Work.F_TIME_TALK[0] = tos.PARAM_();
            Work.F_TIME_TALK[1] = tos.PARAM_();
        }

        @Override
        void T_NAME() {
            dumpCommand("T_IVENT_T");
        }
    }

    /**
     * Values from USE_I_T: an item number, two pairs of coordinates and a jump target. MAP_T_ sets
     * UI_NUM back to 0.
     */
    static int UI_NUM;

    static int UI_FPS_Y;
    static int UI_FPS_X;
    static int UI_TPS_Y;
    static int UI_TPS_X;
    static int UI_JMP;

    class USE_I_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            UI_NUM = ax;
            ax = tos.PARAM_();
            UI_FPS_X = ax;
            ax = tos.PARAM_();
            UI_FPS_Y = ax;
            ax = tos.PARAM_();
            UI_TPS_X = ax;
            ax = tos.PARAM_();
            UI_TPS_Y = ax;
            ax = tos.PARAM_();
            UI_JMP = ax;
        }

        @Override
        void T_NAME() {
            dumpCommand("USE_I_T");
        }
    }

    class BG_FORCE_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            Work.BG_FORCE = ax;
        }

        @Override
        void T_NAME() {
            dumpCommand("BG_FORCE_T");
        }
    }

    class DOS_MOUSE_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            Work.DOS_MOUSE = ax;
        }

        @Override
        void T_NAME() {
            dumpCommand("DOS_MOUSE_T");
        }
    }

    /**
     * Loads an image file into the block of memory number p1 and makes that bank TOP_IMG. The name
     * follows the number, so PARAM_ must run before FILE_NAME_EDIT2. Error 39 is shown when the
     * block's offset is not 0 or when the file reaches 64 KB from it.
     */
    class READ_IMG_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            String fnn = tos.FILE_NAME_EDIT2(Work.VP_IMG);
            GET_MEM_NUM mem_big = new GET_MEM_NUM(ax);
            Dos.DIET_RD_MD(fnn, mem_big.buf, mem_big.off);
            Work.TOP_IMG = mem_big.buf;
            if (mem_big.off != 0) {
                Dos.ERROR_M(39);
            }
            if ((mem_big.off + Dos.F_SIZE) >= 0x10000) {
                Dos.ERROR_M(39);
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("READ_IMG_T");
        }
    }

    /**
     * Loads the named palette file into PALL_BUFF, the source that GET_AN takes numbered palettes
     * from.
     */
    class READ_PAL_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            String fnn = tos.FILE_NAME_EDIT2(Work.VP_PAL);
            Dos.DIET_RD_MD(fnn, Work.PALL_BUFF, 0);
        }

        @Override
        void T_NAME() {
            dumpCommand("READ_PAL_T");
        }
    }

    /**
     * Sets VPATH, the prefix FILE_NAME_EDIT2 uses, to the name followed by Work.IENN.
     */
    class PATH_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            String ax = tos.F_NAME_SAVE(null);
            Work.VPATH = (new StringBuilder().append(ax).append(Work.IENN).toString());
        }

        @Override
        void T_NAME() {
            dumpCommand("PATH_T");
        }
    }

    // centers the picture on screen and returns its write address
    static int GPOINT(Pict bx) {
        // x = (80 - width) / 2 bytes, and y = (screen height - height) / 2 rounded down to a
        // multiple of 16. Both are also stored in TK_VAL[0] and TK_VAL[1], where the script can
        // read them as 32001 and 32002. Width 40 and height 100 on 400 lines give x 20, y 144 and
        // address 20 + 144*80 = 11540.
        int dx = (80 - bx.getSizeX()) / 2;
        Work.TK_VAL[0] = (short) dx;
        int ax = (Vram._vram_size_y - bx.getSizeY()) / 2 & 0xfff0;
        Work.TK_VAL[1] = (short) ax;
        return dx + ax * 80;
    }

    class PICT_IMG_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            tos._PICT_IMG_T();
        }

        @Override
        void T_NAME() {
            dumpCommand("PICT_IMG_T");
        }
    }

    /**
     * Draws picture p1 of TOP_IMG, centred with one parameter or at (p2, p3) through GET_WRITE_POS
     * otherwise. The address is kept in SCREEN_SHL, where ANIMA_T takes its base from.
     */
    void _PICT_IMG_T() {
        int ax, dx;
        int di;
        if (cl_pcount == 1) {
            ax = PARAM_();
            ax = Pict.PICT_SEARCH(Work.TOP_IMG, ax);
            Pict bx = new Pict(Work.TOP_IMG, ax);
            dx = GPOINT(bx);
        } else {
            ax = PARAM_();
            dx = GET_WRITE_POS();
            ax = Pict.PICT_SEARCH(Work.TOP_IMG, ax);
        }

        di = dx;
        Work.SCREEN_SHL = di;


        Pict.WRITE(Work.TOP_IMG, ax, dx);
    }

    /**
     * Reads x in bytes and y in lines and returns x + y*80, with a negative y taken as 0; 10, 100
     * gives 8010.
     */
    int GET_WRITE_POS() {
        int al, dx;

        al = PARAM_();
        dx = al;
        al = PARAM_();
        al = Math.max(al, 0);
        dx += al * 80;
        return dx;
    }

    class PICT_MEM_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            tos._PICT_MEM_T();
        }

        @Override
        void T_NAME() {
            dumpCommand("PICT_MEM_T");
        }
    }

    /**
     * Stores each listed picture in the table entry with the same number, counting cl_pcount down
     * to 0.
     */
    void _PICT_MEM_T() {
        TR_TABLE bx;
        int ax;
        do {
            ax = PARAM_();
            bx = GET_TABLE_ADR(ax);
            PICT_MEM_SB(bx, ax);
        } while (--cl_pcount != 0);
    }

    /**
     * Copies picture ax into the current memory bank and records its place and size in bx. The
     * byte size is planes * width * height. If that would reach 64 KB from SHL_MEM_ADR, the next
     * bank is taken first, and the bank also moves on when the pointer reaches 64 KB after
     * writing. Three planes at width 40 and height 100 need 12000 bytes, so at address 60000 the
     * picture goes to the next bank at 0.
     */
    static void PICT_MEM_SB(TR_TABLE bx, int ax) {
        ax = Pict.PICT_SEARCH(Work.TOP_IMG, ax);
        Pict di = new Pict(Work.TOP_IMG, ax);
        int sx = di.getSizeX();
        int sy = di.getSizeY();
        bx.size_Y2 = sy / 2;
        bx.size_X = sx;
        bx.color = di.getColor();
        int cl = bx.getColorPlane() * sx * sy;
        if ((cl + Work.SHL_MEM_ADR) >= 0x10000) {
            NEXT_SEG_PNT();
        }
        bx.data_seg = Work.SHL_MEM_SEG;
        bx.data_adr = Work.SHL_MEM_ADR;
        Pict.WRITE_MEMORY(Work.TOP_IMG, ax, bx.data_seg , bx.data_adr);
       

        Work.SHL_MEM_ADR += cl;
        if (Work.SHL_MEM_ADR >= 0x10000) {
            NEXT_SEG_PNT();
        }
    }

    /**
     * Moves to the next entry of BANK_TBL, starting at its offset 0.
     */
    static void NEXT_SEG_PNT() {
        Work.MEM_POINT++;
        Work.SHL_MEM_SEG = Work.BANK_TBL[Work.MEM_POINT];
        Work.SHL_MEM_ADR = 0;
    }

    /**
     * Sets the storage point for PICT_MEM to the block of memory number p1, which defaults to 1.
     */
    class MEM_SET_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = 1;
            if (tos.cl_pcount != 0) {
                ax = tos.PARAM_();
            }
            GET_MEM_NUM dxdi = new GET_MEM_NUM(ax);
            Work.SHL_MEM_SEG = dxdi.buf;
            Work.SHL_MEM_ADR = dxdi.off;
            Work.MEM_POINT = dxdi.bank;
        }

        @Override
        void T_NAME() {
            dumpCommand("MEM_SET_T");
        }
    }
    
    /**
     * Next table entry, counted from 0, that PICT_MEM2_T fills; TBL_SET_T sets it from a 1-based
     * number.
     */
    static int TR_TABLE_CNT = 0;
    class TBL_SET_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = 1;
            if (tos.cl_pcount != 0) {
                ax = tos.PARAM_();
            }
            TR_TABLE_CNT = ax - 1;
        }

        @Override
        void T_NAME() {
            dumpCommand("TBL_SET_T");
        }
    }

    static final int TR_TABLE_MAX = 64;
    
    /**
     * Where a stored picture lives, as a bank array and offset, together with its width in bytes,
     * half its height and its colour mask. copy assigns the same bank array reference, so both
     * entries then point at the same bytes.
     */
    class TR_TABLE {
        byte[] data_seg;
        int data_adr;
        int size_Y2, size_X;
        int color;

        void copy(TR_TABLE bx) {
            this.data_seg = bx.data_seg;
            this.data_adr = bx.data_adr;
            this.size_Y2 = bx.size_Y2;
            this.size_X = bx.size_X;
            this.color = bx.color;
        }

        /**
         * Counts the set bits among the low four bits of color; 0x0b gives 3 planes.
         */
        int getColorPlane() {
            int al = 0;
            for (int bh = 8; bh != 0; bh >>>= 1) {
                if ((bh & color) != 0) {
                    al++;
                }
            }
            return al;
        }
    }

    static TR_TABLE VIS_TABLE[] = new TR_TABLE[TR_TABLE_MAX];
    
    /**
     * Entries are created on first use. VIS_TABLE is static, so stored pictures stay known across
     * talk runs.
     */
    TR_TABLE get_VIS_TABLE(int no) {
        TR_TABLE tmp = VIS_TABLE[no];
        if (tmp == null) {
            tmp = new TR_TABLE();
            VIS_TABLE[no] = tmp;
        }
        return tmp;
    }

    // memory number: 64 blocks of 1 KB per bank
    class GET_MEM_NUM {
        /**
         * Number n-1 is split into bank (n-1) >> 6 and offset ((n-1) & 63) * 1024; 66 gives bank 1
         * and offset 1024.
         */
        byte[] buf;
        int off;
        int bank;

        GET_MEM_NUM(int al) {
            al--;
            int ah = al & 0xffc0;
            ah >>= 6;
            buf = Work.BANK_TBL[ah];
            bank = ah;
            off = (al & 0x3f) * 1024;
        }
    }

    /**
     * Table numbers start at 1; a number above TR_TABLE_MAX shows error 9.
     */
    TR_TABLE GET_TABLE_ADR(int al) {
        al--;
        if (al >= TR_TABLE_MAX) {            
            Dos.ERROR_M(9);
        }
        return get_VIS_TABLE(al);
    }

    /**
     * Makes entry p2 describe the same stored picture as entry p1.
     */
    class NUM_COPY_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            TR_TABLE pax = tos.GET_TABLE_ADR(ax);
            ax = tos.PARAM_();
            TR_TABLE pbx = tos.GET_TABLE_ADR(ax);
            pbx.copy(pax);
        }

        @Override
        void T_NAME() {
            dumpCommand("NUM_COPY_T");
        }
    }

    /**
     * Copies the bytes of picture p1 over those of p2. Both must match in size and colour mask,
     * otherwise error 18. The length, half height * 2 * width * planes, covers the whole picture.
     */
    class MEM_COPY_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            TR_TABLE pax = tos.GET_TABLE_ADR(ax);
            ax = tos.PARAM_();
            TR_TABLE pbx = tos.GET_TABLE_ADR(ax);
            if (pbx.size_Y2 != pax.size_Y2 || pbx.size_X != pax.size_X || pbx.color != pax.color) {
                Dos.ERROR_M(18);
                return;
            }
            int cx = pax.size_Y2 * pax.size_X * 2;
            cx *= pbx.getColorPlane();
            Tool.TRANS_MEM32(pax.data_seg , pax.data_adr, pbx.data_seg,
                    pbx.data_adr, cx);
        }

        @Override
        void T_NAME() {
            dumpCommand("MEM_COPY_T");
        }
    }

    class MS_ON_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Mouse.MS_ON();
        }

        @Override
        void T_NAME() {
            dumpCommand("MS_ON_T");
        }
    }

    class MOUSE_CL_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Mouse.MOUSE_CLR();
        }

        @Override
        void T_NAME() {
            dumpCommand("MOUSE_CL_T");
        }
    }

    class MOUSE_POINT_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Window.MOUSE_POINT();
        }

        @Override
        void T_NAME() {
            dumpCommand("MOUSE_POINT_T");
        }
    }

    /**
     * Stores pictures in consecutive entries starting at TR_TABLE_CNT, moving it on by one each
     * time; error 9 is shown once it reaches 64.
     */
    class PICT_MEM2_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax;

            do {
                TR_TABLE bx = tos.get_VIS_TABLE(TR_TABLE_CNT);
                ax = tos.PARAM_();
                PICT_MEM_SB(bx, ax);
                int dl = TR_TABLE_CNT + 1;
                TR_TABLE_CNT = dl;
                if (dl >= TR_TABLE_MAX) {
                    Dos.ERROR_M(9);
                }
            } while (--cl_pcount != 0);
        }

        @Override
        void T_NAME() {
            dumpCommand("PICT_MEM2_T");
        }
    }

    /**
     * Transfers stored picture p1 to screen position (p2, p3) with Tool.TRANS_MV, using the colour
     * mask with bit 5 set as the mode. TR_VM_T and TR_CP_T read their parameters the same way, and
     * TR_NEG_T reads one more value after the position.
     */
    class TR_MV_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            TR_TABLE bx = tos.GET_TABLE_ADR(ax);
            ax = tos.GET_WRITE_POS();
            int dx = ax;
            ax = bx.color | 0x20;
            Tool.TRANS_MV(bx.data_seg, bx.data_adr , dx, bx.size_X, bx.size_Y2, ax);
        }

        @Override
        void T_NAME() {
            dumpCommand("TR_MV_T");
        }
    }

    class TR_VM_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            TR_TABLE bx = tos.GET_TABLE_ADR(ax);
            ax = tos.GET_WRITE_POS();
            int cx = ax;
            Tool.TRANS_VM(cx, bx.data_seg, bx.data_adr, bx.size_X, bx.size_Y2, bx.color | 0x20);
        }

        @Override
        void T_NAME() {
            dumpCommand("TR_VM_T");
        }
    }

    class TR_CP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            TR_TABLE bx = tos.GET_TABLE_ADR(ax);
            ax = tos.GET_WRITE_POS();
            int cx = ax;
            ax = bx.color | 0x20;
            Tool.TRANS_COMP2(bx.data_seg, bx.data_adr , cx, bx.size_X, bx.size_Y2, ax);
        }

        @Override
        void T_NAME() {
            dumpCommand("TR_CP_T");
        }
    }

    class TR_NEG_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            TR_TABLE bx = tos.GET_TABLE_ADR(ax);
            ax = tos.GET_WRITE_POS();
            int cx = ax;
            ax = tos.PARAM_();
            int ch = ax;

            ax = bx.color | 0x20;

            Tool.TRANS_NEG(bx.data_seg, bx.data_adr , cx, bx.size_X, bx.size_Y2, ax, ch);
        }

        @Override
        void T_NAME() {
            dumpCommand("TR_NEG_T");
        }
    }    
    
    /**
     * Screen-to-screen transfer: source (p1, p2), width p3, height p4 halved, destination (p5,
     * p6).
     */
    class TR_VV_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.GET_WRITE_POS();
            int si = ax;
            int cl = tos.PARAM_();
            int dl = cl;
            cl = tos.PARAM_() / 2;
            int ch = cl;
            ax = tos.GET_WRITE_POS();
            int di = ax;
            Tool.TRANS_VV(si,di,dl,ch);
        }

        @Override
        void T_NAME() {
            dumpCommand("TR_VV_T");
        }
    }

    /**
     * Reads a part of stored picture p1: source offset data_adr + p2 + p3 * width, size p4 by
     * p5/2, and destination (p6, p7). Tool.SIZE_X1 becomes the stored width, and Work.DT_SKP
     * becomes (half height - h) * width * 2, so width 40, half height 50 and h 20 give 2400. The
     * callers set these back to 80 and 0 after their transfer.
     */
    class VIEW_PARAM {
        byte[] buf ;
        int off ;
        int dst ;
        int w ;
        int h ;
        int mode ;
        
        VIEW_PARAM(Tos tos) {
            int ax = tos.PARAM_();
            TR_TABLE bx = tos.GET_TABLE_ADR(ax);
            ax = bx.data_adr;
            off = ax;            
            ax = tos.PARAM_();
            ax += off;
            off = ax;
            ax = tos.PARAM_();
            ax *= bx.size_X;
            ax += off;            
            off = ax;
            ax = tos.PARAM_();
            w = ax;
            ax = tos.PARAM_();
            ax /= 2;
            h = ax;
            Tool.SIZE_X1 = bx.size_X;
            ax = bx.size_Y2;
            ax -= h;
            ax *= bx.size_X;
            ax <<= 1;
            Work.DT_SKP = ax;
            ax = tos.GET_WRITE_POS();
            dst = ax;
            buf = bx.data_seg;
            ax = bx.color;
            ax |= 0x60;
            mode = ax;
        }
    }
    class TR_VIEW_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            VIEW_PARAM sub = new VIEW_PARAM(tos);
            Tool.TRANS_MV(sub.buf , sub.off
              , sub.dst, sub.w, sub.h, sub.mode);
            Work.DT_SKP = 0;
            Tool.SIZE_X1 = 80;
        }

        @Override
        void T_NAME() {
            dumpCommand("TR_VIEW_T");
        }
    }

    class TR_VIEW_CP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            VIEW_PARAM sub = new VIEW_PARAM(tos);
            Tool.TRANS_COMP2(sub.buf , sub.off
              , sub.dst, sub.w, sub.h, sub.mode);
            Work.DT_SKP = 0;
            Tool.SIZE_X1 = 80;
        }

        @Override
        void T_NAME() {
            dumpCommand("TR_VIEW_CP_T");
        }
    }

    class TR_VIEW_NEG_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            VIEW_PARAM sub = new VIEW_PARAM(tos);
            int neg = tos.PARAM_();
            Tool.TRANS_NEG(sub.buf , sub.off
              , sub.dst, sub.w, sub.h, sub.mode, neg);
            Work.DT_SKP = 0;
            Tool.SIZE_X1 = 80;
        }

        @Override
        void T_NAME() {
            dumpCommand("TR_VIEW_NEG_T");
        }
    }

    class ACT_T   extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Vram.ACT_();
        }

        @Override
        void T_NAME() {
            dumpCommand("ACT_");
        }
    }

    class DIS_S_T   extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Vram.DIS_S();
        }

        @Override
        void T_NAME() {
            dumpCommand("DIS_S");
        }
    }

    class ACT_D_T   extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Vram.ACT_D();
        }

        @Override
        void T_NAME() {
            dumpCommand("ACT_D");
        }
    }

    class ACT_P_T    extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Vram.ACT_P();
        }

        @Override
        void T_NAME() {
            dumpCommand("ACT_P");
        }
    }

    class CLS_1_T   extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
        }

        @Override
        void T_NAME() {
            dumpCommand("CLS_1");
        }
    }

    class CLS_2_T   extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Vram.CLS_2();
        }

        @Override
        void T_NAME() {
            dumpCommand("CLS_2");
        }
    }

    class SC_COPY_T   extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Vram.SC_COPY_();
        }

        @Override
        void T_NAME() {
            dumpCommand("SC_COPY");
        }
    }

    static int TA1;
    static int TA2;

    static final int WIN_PAC_MAX = 16;
    
    /**
     * A window preset stored by WIN_SET_T and opened by WIN_PAC.
     */
    class WinPac {
        int posY, posX;
        int sizeY, sizeX;
    }
    
    /**
     * Builds the sub-command table: sub number n, the byte after command byte 5, runs slot n-1, so
     * 0x48 runs slot 0x47, TIME_T. Empty slots only print a notice when used. TOS_MID creates a
     * new Tos for every run, so each run has its own handler objects.
     */
    Tos() {
        super();
        COM_ENTRY ent[] = new COM_ENTRY[0x9a];
        ent[0] = new RND_T();
        ent[1] = new PACK_T();
        ent[3] = new UNBIT_T();
        ent[4] = new WARP_T();
        ent[5] = new KEY_T();
        ent[6] = new KEY_ESC_T();
        ent[8] = new BITAND_T();
        ent[9] = new BITOR_T();
        ent[0xb] = new MUSIC_T();
        ent[0xc] = new MUSIC_FADE_T();
        ent[0xd] = new MUSIC_WAIT_T();
        ent[0xf] = new ANA_IN_T();
        ent[0x10] = new ANALOG_WAIT_T();
        ent[0x11] = new PALL_T();
        ent[0x13] = new WIN_SET_T();
        ent[0x14] = new IF_T();
        ent[0x15] = new CHRGO_T();
        ent[0x18] = new MON_T();
        ent[0x1a] = new MAP_T();
        ent[0x1b] = new CHIP_T();
        ent[0x1c] = new MAP_CHIP_T();
        ent[0x1d] = new CHR_T();
        ent[0x1e] = new POS_T();
        ent[0x1f] = new BG_ANI_T();
        ent[0x20] = new LC_ANI_T();
        ent[0x21] = new OPEN_T();
        ent[0x23] = new LC_WRT_T();
        ent[0x25] = new PATH_T();
        ent[0x26] = new READ_IMG_T();
        ent[0x27] = new READ_PAL_T();
        ent[0x29] = new PICT_IMG_T();
        ent[0x2a] = new PICT_MEM_T();
        ent[0x2b] = new PICT_MEM2_T();
        ent[0x2c] = new MEM_SET_T();
        ent[0x2d] = new TR_MV_T();
        ent[0x2e] = new TR_VM_T();
        ent[0x2f] = new TR_VV_T();
        ent[0x30] = new TR_NEG_T();
        ent[0x31] = new TR_CP_T();
        ent[0x32] = new TR_VIEW_T();
        ent[0x33] = new TR_VIEW_CP_T();
        ent[0x34] = new CLS_1_T();
        ent[0x35] = new CLS_2_T();
        ent[0x37] = new ACT_T();
        ent[0x38] = new DIS_S_T();
        ent[0x39] = new ACT_D_T();
        ent[0x3a] = new ACT_P_T();
        ent[0x3b] = new SC_COPY_T();
        ent[0x46] = new VRTC_T();
        ent[0x47] = new TIME_T();
        ent[0x48] = new DIET_T();
        ent[0x4b] = new STOP_T();
        ent[0x4c] = new ANIMA_T();
        ent[0x4d] = new ANIMA_WAIT_T();
        ent[0x4e] = new ANIMA_STOP_T();
        ent[0x4f] = new ANIMA_POINT_T();
        ent[0x50] = new ANIMA_BUFF_T();
        ent[0x53] = new FULL_T();
        ent[0x54] = new DUBLE_T();
        ent[0x55] = new SC_FADE_T();
        ent[0x59] = new DATA_T();
        ent[0x5a] = new DATA_ADD_T();
        ent[0x5b] = new REGULAR_T();
        ent[0x60] = new NUM_COPY_T();
        ent[0x61] = new TBL_SET_T();
        ent[0x62] = new MEM_COPY_T();
        ent[0x63] = new MS_ON_T();
        ent[0x64] = new MOUSE_CL_T();
        ent[0x65] = new MOUSE_POINT_T();
        ent[0x66] = new GETI_T();
        ent[0x67] = new RETI_T();
        ent[0x68] = new CHECK_I_T();
        ent[0x6b] = new WITH_T();
        ent[0x6d] = new SCREEN_T();
        ent[0x70] = new UNIT_WAIT_T();
        ent[0x71] = new PREPARE_T();
        ent[0x72] = new FIGHT_T();
        ent[0x77] = new CMD_NAME_T();
        ent[0x7a] = new SCLS_T();
        ent[0x7b] = new SRES_T();
        ent[0x7c] = new ROLL_IN_T();
        ent[0x7d] = new ROLL_OUT_T();
        ent[0x7e] = new ROLL__T();
        ent[0x7f] = new UNIT_WARP_T();
        ent[0x80] = new CHECK_C_T();
        ent[0x81] = new MUSIC_TEST_T();
        ent[0x82] = new MEM_FADE_T();
        ent[0x83] = new ON_STAGE_T();
        ent[0x84] = new ROOM_IN_T();
        ent[0x85] = new PROT_T();
        ent[0x86] = new STAGE_END_T();
        ent[0x87] = new KEY_SIZE_T();
        ent[0x88] = new RET_CHR_T();
        ent[0x89] = new WINC_T();
        ent[0x8a] = new KEY_X_T();
        ent[0x8b] = new FIGHT2_T();
        ent[0x8c] = new FORT_READ_T();
        ent[0x8d] = new UNITMOV_T();
        ent[0x8e] = new RND_GET_I_T();
        ent[0x8f] = new PET_T();
        ent[0x90] = new UP_FP_T();
        ent[0x91] = new UP_JP_T();
        ent[0x92] = new UP_AP_T();
        ent[0x93] = new UP_DP_T();
        ent[0x94] = new UP_HP_T();
        ent[0x95] = new T_IVENT_T();
        ent[0x96] = new USE_I_T();
        ent[0x97] = new TR_VIEW_NEG_T();
        ent[0x98] = new BG_FORCE_T();
        ent[0x99] = new DOS_MOUSE_T();
        SUB_TBL = ent;
    }

    /**
     * Same table, plus the data array and read offset; AUTO_WIN_SIZ_x uses it to measure text
     * outside a running talk.
     */
    Tos(byte[] tos, int offset) {
        super();
        COM_ENTRY ent[] = new COM_ENTRY[0x9a];
        ent[0] = new RND_T();
        ent[1] = new PACK_T();
        ent[3] = new UNBIT_T();
        ent[4] = new WARP_T();
        ent[5] = new KEY_T();
        ent[6] = new KEY_ESC_T();
        ent[8] = new BITAND_T();
        ent[9] = new BITOR_T();
        ent[0xb] = new MUSIC_T();
        ent[0xc] = new MUSIC_FADE_T();
        ent[0xd] = new MUSIC_WAIT_T();
        ent[0xf] = new ANA_IN_T();
        ent[0x10] = new ANALOG_WAIT_T();
        ent[0x11] = new PALL_T();
        ent[0x13] = new WIN_SET_T();
        ent[0x14] = new IF_T();
        ent[0x15] = new CHRGO_T();
        ent[0x18] = new MON_T();
        ent[0x1a] = new MAP_T();
        ent[0x1b] = new CHIP_T();
        ent[0x1c] = new MAP_CHIP_T();
        ent[0x1d] = new CHR_T();
        ent[0x1e] = new POS_T();
        ent[0x1f] = new BG_ANI_T();
        ent[0x20] = new LC_ANI_T();
        ent[0x21] = new OPEN_T();
        ent[0x23] = new LC_WRT_T();
        ent[0x25] = new PATH_T();
        ent[0x26] = new READ_IMG_T();
        ent[0x27] = new READ_PAL_T();
        ent[0x29] = new PICT_IMG_T();
        ent[0x2a] = new PICT_MEM_T();
        ent[0x2b] = new PICT_MEM2_T();
        ent[0x2c] = new MEM_SET_T();
        ent[0x2d] = new TR_MV_T();
        ent[0x2e] = new TR_VM_T();
        ent[0x2f] = new TR_VV_T();
        ent[0x30] = new TR_NEG_T();
        ent[0x31] = new TR_CP_T();
        ent[0x32] = new TR_VIEW_T();
        ent[0x33] = new TR_VIEW_CP_T();
        ent[0x34] = new CLS_1_T();
        ent[0x35] = new CLS_2_T();
        ent[0x37] = new ACT_T();
        ent[0x38] = new DIS_S_T();
        ent[0x39] = new ACT_D_T();
        ent[0x3a] = new ACT_P_T();
        ent[0x3b] = new SC_COPY_T();
        ent[0x46] = new VRTC_T();
        ent[0x47] = new TIME_T();
        ent[0x48] = new DIET_T();
        ent[0x4b] = new STOP_T();
        ent[0x4c] = new ANIMA_T();
        ent[0x4d] = new ANIMA_WAIT_T();
        ent[0x4e] = new ANIMA_STOP_T();
        ent[0x4f] = new ANIMA_POINT_T();
        ent[0x50] = new ANIMA_BUFF_T();
        ent[0x53] = new FULL_T();
        ent[0x54] = new DUBLE_T();
        ent[0x55] = new SC_FADE_T();
        ent[0x59] = new DATA_T();
        ent[0x5a] = new DATA_ADD_T();
        ent[0x5b] = new REGULAR_T();
        ent[0x60] = new NUM_COPY_T();
        ent[0x61] = new TBL_SET_T();
        ent[0x62] = new MEM_COPY_T();
        ent[0x63] = new MS_ON_T();
        ent[0x64] = new MOUSE_CL_T();
        ent[0x65] = new MOUSE_POINT_T();
        ent[0x66] = new GETI_T();
        ent[0x67] = new RETI_T();
        ent[0x68] = new CHECK_I_T();
        ent[0x6b] = new WITH_T();
        ent[0x6d] = new SCREEN_T();
        ent[0x70] = new UNIT_WAIT_T();
        ent[0x71] = new PREPARE_T();
        ent[0x72] = new FIGHT_T();
        ent[0x77] = new CMD_NAME_T();
        ent[0x7a] = new SCLS_T();
        ent[0x7b] = new SRES_T();
        ent[0x7c] = new ROLL_IN_T();
        ent[0x7d] = new ROLL_OUT_T();
        ent[0x7e] = new ROLL__T();
        ent[0x7f] = new UNIT_WARP_T();
        ent[0x80] = new CHECK_C_T();
        ent[0x81] = new MUSIC_TEST_T();
        ent[0x82] = new MEM_FADE_T();
        ent[0x83] = new ON_STAGE_T();
        ent[0x84] = new ROOM_IN_T();
        ent[0x85] = new PROT_T();
        ent[0x86] = new STAGE_END_T();
        ent[0x87] = new KEY_SIZE_T();
        ent[0x88] = new RET_CHR_T();
        ent[0x89] = new WINC_T();
        ent[0x8a] = new KEY_X_T();
        ent[0x8b] = new FIGHT2_T();
        ent[0x8c] = new FORT_READ_T();
        ent[0x8d] = new UNITMOV_T();
        ent[0x8e] = new RND_GET_I_T();
        ent[0x8f] = new PET_T();
        ent[0x90] = new UP_FP_T();
        ent[0x91] = new UP_JP_T();
        ent[0x92] = new UP_AP_T();
        ent[0x93] = new UP_DP_T();
        ent[0x94] = new UP_HP_T();
        ent[0x95] = new T_IVENT_T();
        ent[0x96] = new USE_I_T();
        ent[0x97] = new TR_VIEW_NEG_T();
        ent[0x98] = new BG_FORCE_T();
        ent[0x99] = new DOS_MOUSE_T();
        SUB_TBL = ent;
        toc_data = tos;
        dx_ptr = offset;
    }

    static int getAL(byte[] data, int pos) {
        return Z80.getAL(data, pos);
    }

    /**
     * Script bytes being read, and the read offset within them; mark jumps and LOOP_T move dx_ptr
     * directly.
     */
    byte[] toc_data;
    int dx_ptr;
    /**
     * Parameter count of the current command, set by PARAM_COUNT; several handlers count it down
     * as they read.
     */
    int cl_pcount;

    /**
     * Call and loop stack of the innermost running talk; TOS_ENTRY swaps in a fresh one for every
     * run and restores the old one after it.
     */
    static CD_STK CD_STACK_PNT = null;
    static final int CD_MAX = 10;

    /**
     * A return point: the pack array and the offset to resume at.
     */
    class CdList {
      byte[] CD_ADR_PTR ;
      int CD_DATA_PTR ;
    }
    
    static final int LP_MAX = 8;

    /**
     * Holds up to CD_MAX call frames, each with a return point, a saved pack name and a CD_WORK of
     * 0 for the same pack or 1 for another. Also holds up to LP_MAX open loops, each with a start
     * offset and a remaining count.
     */
    class CD_STK {

        int DUMY_P = 0;
        int CD_COUNT = 0;
        CdList CD_ADR[] = new CdList[CD_MAX];
        String CD_NAME[] = new String[CD_MAX];
        int CD_WORK[] = new int[CD_MAX];
        int LOP_COUNT = 0;
        int LOP_ADR[] = new int[LP_MAX];
        int LOP_WORK[] = new int[LP_MAX];

        CD_STK() {
            for (int i = 0; i < CD_MAX; i++) {
                CD_ADR[i] = new CdList();
                CD_NAME[i] = new String();
            }
        }
    }

    /**
     * Main commands, indexed by command byte minus 5: byte 6 is WIN_T, 7 JUMP_T, 8 CALL_T, and so
     * on up to byte 21, FACE_T. BIT_T sits at both index 6 and index 9.
     */
    COM_ENTRY COM_TBL[] = {new SUB_ENTRY(), new WIN_T(), new JUMP_T(),
        new CALL_T(), new SET_T(), new RESET_T(),
        new BIT_T(), new SETCHR_T(), new RESCHR_T(),
        new BIT_T(), new CHRMOV_T(), new MARK_T(),
        new MOV_T(), new ADD_T(), new SUB_TK(),
        new LOOP_T(), new FACE_T()
    };
    COM_ENTRY SUB_TBL[];

    /**
     * Pushes a loop start: the offset after this command's parameters, with a count of 0 meaning
     * LOOP_T has not yet read its count. At LP_MAX (8) open loops it shows error 197.
     */
    class MARK_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            CD_STK fa = CD_STACK_PNT;
            if (fa.LOP_COUNT >= LP_MAX) {
                Dos.ERROR_M(197);
                return;
            }
            int LOP_NUM = fa.LOP_COUNT;
            fa.LOP_COUNT++;
            fa.LOP_ADR[LOP_NUM] = tos.dx_ptr;
            fa.LOP_WORK[LOP_NUM] = 0;
        }

        @Override
        void T_NAME() {
            dumpCommand("MARK");
        }
    }
    
    /**
     * Closes the innermost loop. The first arrival reads the count, each arrival subtracts one and
     * jumps back to the mark while the count stays above 0, and then the loop is popped. A count
     * of 3 runs the body three times: 3 to 2 goes back, 2 to 1 goes back, 1 to 0 pops. The count
     * must be at least 1.
     */
    class LOOP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            CD_STK fa = CD_STACK_PNT;

            int LOP_NUM = fa.LOP_COUNT;
            LOP_NUM--;
            if (LOP_NUM < 0) {
                Dos.ERROR_M(197);
                return;
            } 
            if (fa.LOP_WORK[LOP_NUM] == 0) {
                int ax = tos.PARAM_();
                fa.LOP_WORK[LOP_NUM] = ax;
            }
            fa.LOP_WORK[LOP_NUM]--;
            if (fa.LOP_WORK[LOP_NUM] != 0) {
                tos.dx_ptr = fa.LOP_ADR[LOP_NUM];
                return;
            }

            fa.LOP_COUNT = LOP_NUM;
        }

        @Override
        void T_NAME() {
            dumpCommand("LOOP");
        }
    }

    /**
     * Waits for input through Tool.INPUT_; with one parameter it jumps to that target unless bit 6
     * of the input value is set.
     */
    class STOP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = Tool.INPUT_();
            if (tos.cl_pcount != 1) {
                return;
            }

            int al = ax;
            if (Z80._BIT(6, al) != 0) {
                return;
            }
            tos._JUMP_T();
        }

        @Override
        void T_NAME() {
            dumpCommand("STOP_T");
        }
    }

    /**
     * Stores the value picked by DATA_SUB into the chosen talk variable, cast to short.
     */
    class DATA_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            DATA_SUB dxbx = new DATA_SUB(tos);
            Work.TK_VAL[dxbx.varIndex] = (short) dxbx.value;
        }

        @Override
        void T_NAME() {
            dumpCommand("DATA");
        }
    }

    class MON_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();

            System.out.println("MON = " + ax);
        }

        @Override
        void T_NAME() {
        }
    }

    /**
     * With no parameters it resets TIME_COUNT. Otherwise the main loop runs through _sync until
     * TIME_COUNT reaches p1.
     */
    class TIME_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            if (tos.cl_pcount == 0) {
                Work.TIME_COUNT = 0;
                return;
            } 

            int ax = tos.PARAM_();
            while (Work.TIME_COUNT < ax) {
                Ragna.main_loop._sync();
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("TIME_T");
        }
    }

    class VRTC_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            Tool.TIME_I(ax);
        }

        @Override
        void T_NAME() {
            dumpCommand("VRTC_T");
        }
    }

    class DIET_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            Dos.DIET_OFF = tos.PARAM_();
        }

        @Override
        void T_NAME() {
            dumpCommand("DUBLE");
        }
    }

    /**
     * Sets DUBLE_FACE, to 1 when there is no parameter; while it is nonzero, WR_SUB also copies
     * each frame between two Vram.ACT_ calls.
     */
    class DUBLE_T
    extends COM_ENTRY 
    {
        @Override
        void T_ENTRY(Tos tos) {
            if (tos.cl_pcount == 0) {
                Work.DUBLE_FACE = 1;
            } else  {
                Work.DUBLE_FACE = tos.PARAM_();
            } 
        }

        @Override
        void T_NAME() {
            dumpCommand("DUBLE");
        }
    }

    /**
     * Fills a box at (p1, p2) with width p3 and height p4 halved. Parameters 5 to 7 set BF_COLOR,
     * BF_PATTRN and BF_MASK when present; otherwise those keep their earlier values.
     */
    class FULL_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {

            int bx = tos.GET_WRITE_POS();
            int dl = tos.PARAM_();
            int ax = tos.PARAM_();
            int dh = ax / 2;
            if (tos.cl_pcount > 4) {
                ax = tos.PARAM_();
                Work.BF_COLOR = ax;
            }
            if (tos.cl_pcount > 5) {
                ax = tos.PARAM_();
                Work.BF_PATTRN = ax;
            }
            if (tos.cl_pcount > 6) {
                ax = tos.PARAM_();
                Work.BF_MASK = ax;
            }

            Vram.BOX_FULL(bx, dl, dh);
        }

        @Override
        void T_NAME() {
            dumpCommand("FULL_T");
        }
    }

    class ANIMA_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            tos._ANIMA_T();
        }

        @Override
        void T_NAME() {
            dumpCommand("ANIMA_T");
        }
    }

    /**
     * Starts an animation on the first free channel, one with no frame list and a wait below 2;
     * with no free channel nothing starts. The parameters are the frame list and, last, the loop
     * count. ANI_SUB reads frames as raw bytes from the script, so every frame number must be a
     * one-byte parameter. Starting also installs the ANIMATION hook and takes SCREEN_SHL as the
     * drawing base.
     */
    void _ANIMA_T() {
        int bx = Work.PARA_PNT;
        int dl = cl_pcount - 1;
        int ax = 0;
        // the last parameter is the loop count
        for (int i = 0; i < cl_pcount; i++) {
            ax = PARAM_();
        }
        Work.F_TYPE = 2;
        Work.CODE_S = 0;
        for (int i = 0; i < ACHAN; i++) {
            if (AD_PNT[i] == null) {
                AD_PNT[i] = new ANIMAS();
                AD_PNT[i].clear();
            }
            if (AD_PNT[i].ANIMA_PNT == 0 && AD_PNT[i].ANIMA_TIME < 2) {
                AD_PNT[i].ANIMA_SEG = toc_data;
                AD_PNT[i].ANIMA_PNT = bx;
                AD_PNT[i].ANIMA_LOP = ax;
                AD_PNT[i].ANIMA_MAX = dl;
                Work.SUBADR2 = new ANIMATION();
                SCREEN_PNT = Work.SCREEN_SHL;
                A_USE = 1;
                return;
            }
        }
    }

    /**
     * Hook installed as Work.SUBADR2. Between the two Vram.ACT2DISP calls it advances every
     * channel. A_USE is cleared first and set again by ANI_SUB for any busy channel, so it stays 0
     * only when all channels are idle, which is what ANIMA_WAIT_T waits for.
     */
    static class ANIMATION extends Entry {
        @Override
        void proc() {
            Vram.ACT2DISP();
            Tos.A_USE = 0;
            for (int i = 0; i < ACHAN; i++) {
                if (Tos.AD_PNT[i] != null) {
                    Tos.ANI_SUB(Tos.AD_PNT[i]);
                }
            }
            Vram.ACT2DISP(Vram.SELECT);
        }
    }

    /**
     * A wait of 2 or more just counts down. Otherwise the next frame byte is drawn and the
     * picture's time becomes the wait; a frame of 0 draws nothing and waits 30. After ANIMA_MAX
     * frames the list restarts and the loop count drops, and reaching 0 frees the channel. Frames
     * 3, 0, 5 with loop 2 show 3, a pause and 5, twice, then stop. Channel 0 holds still under the
     * F_TYPE and CODE_S values tested below.
     */
    static void ANI_SUB(ANIMAS si) {
        if (si.ANIMA_TIME >= 2) {
            si.ANIMA_TIME--;
            A_USE = 1;
            return;
        }
        if (si.ANIMA_PNT == 0) {
            return;
        }
        A_USE = 1;
        if (si == AD_PNT[0] && (Work.F_TYPE == 1 || Work.CODE_S == 8486)) {
            return;
        }
        int al = si.ANIMA_SEG[si.ANIMA_PNT + si.ANIMA_CNT];
        si.ANIMA_TIME = 30;
        if (al != 0) {
            int bx = Pict.PICT_SEARCH(Work.TOP_IMG, al);
            Pict pict = new Pict(Work.TOP_IMG, bx);
            si.ANIMA_TIME = pict.getTime();
            WR_SUB(Work.TOP_IMG, bx, pict);
        }
        si.ANIMA_CNT++;
        if (si.ANIMA_CNT < si.ANIMA_MAX) {
            return;
        }
        si.ANIMA_CNT = 0;
        if (--si.ANIMA_LOP == 0) {
            si.ANIMA_PNT = 0;
        }
    }

    /**
     * Copies the target area, ch bytes wide and 2*cl lines high, from the active page into the
     * buffer planes; Pict.WRITE_ANI then draws the frame there, and the result is copied back.
     * With DUBLE_FACE set it is also copied once between two Vram.ACT_ calls.
     */
    static void WR_SUB(byte[] bp, int bx, Pict pict) {
        int ch = pict.getSizeX();
        int cl = pict.getSizeY() / 2;
        int dx = pict.getWriteAddr() + SCREEN_PNT;
        TRANS_VM_LINE(dx, 0, ch, cl);
        Pict.WRITE_ANI(bp, bx, TO_ANI, 0);
        if (Work.DUBLE_FACE != 0) {
            Vram.ACT_();
            TRANS_MV_LINE(0, dx, ch, cl);
            Vram.ACT_();
        }
        TRANS_MV_LINE(0, dx, ch, cl);
    }

    /**
     * Copies ATLNY lines of ch bytes from the buffer planes, 16384 bytes apart, into
     * Vram.vram_act, whose planes are 32768 apart, advancing 80 bytes per line on both sides.
     * BYTE_A sets ATLNY as a side effect, so it must run before the loop; TRANS_VM_LINE copies the
     * other way.
     */
    static void TRANS_MV_LINE(int bx, int dx, int ch, int cl) {
        int ax = BYTE_A(ch, cl);
        _MV_TBL[] bp = MV_TBL;
        for (int y = 0; y < ATLNY; y++) {
            for (int p = 0; p < 4; p++) {
                System.arraycopy(bp[p].bank, bp[p].offset + bx, Vram.vram_act, dx + bp[p].plane, ax);
            }
            bx += 80;
            dx += 80;
        }
    }

    static void TRANS_VM_LINE(int bx, int dx, int ch, int cl) {
        int ax = BYTE_A(ch, cl);
        _VM_TBL[] bp = VM_TBL;
        for (int y = 0; y < ATLNY; y++) {
            for (int p = 0; p < 4; p++) {
                System.arraycopy(Vram.vram_act, bx + bp[p].plane, bp[p].bank, bp[p].offset + dx, ax);
            }
            bx += 80;
            dx += 80;
        }
    }

    /**
     * Stores 2*cl in ATLNY and returns ch unchanged.
     */
    static int BYTE_A(int ch, int cl) {
        ATLNY = cl * 2;
        return ch;
    }

    /**
     * One animation channel: the script array, the frame-list offset (0 means idle), the current
     * frame, the wait, the loops left and the frame count.
     */
    class ANIMAS {
        byte[] ANIMA_SEG;
        int ANIMA_PNT;
        int ANIMA_CNT;
        int ANIMA_TIME;
        int ANIMA_LOP;
        int ANIMA_MAX;

        void clear() {
            ANIMA_SEG = null;
            ANIMA_PNT = 0;
            ANIMA_CNT = 0;
            ANIMA_TIME = 0;
            ANIMA_LOP = 0;
            ANIMA_MAX = 0;
        }
    }

    static class _TO_ANI {
        byte[] bank;
        int offset;

        _TO_ANI(byte[] b, int o) {
            bank = b;
            offset = o;
        }
    }

    static class _MV_TBL {
        byte[] bank;
        int offset;
        int plane;

        _MV_TBL(byte[] b, int o, int p) {
            bank = b;
            offset = o;
            plane = p;
        }
    }

    static class _VM_TBL {
        int plane;
        byte[] bank;
        int offset;

        _VM_TBL(int p, byte[] b, int o) {
            plane = p;
            bank = b;
            offset = o;
        }
    }

    /**
     * Default buffer for the animation planes; ANIMA_BUFF_T rebinds all three tables to another
     * bank.
     */
    static final byte[] KSBNK = Work.PAGE_BUFF;
    static final int ACHAN = 8;
    static int SCREEN_PNT = 0;
    static int ATLNY = 0;
    static _TO_ANI[] TO_ANI = {new _TO_ANI(KSBNK, 0), new _TO_ANI(KSBNK, 16384), new _TO_ANI(KSBNK, 32768),
            new _TO_ANI(KSBNK, 49152)};
    static ANIMAS[] AD_PNT = new ANIMAS[ACHAN];
    /**
     * Written by the animation hook and polled by ANIMA_WAIT_T; volatile makes each poll read the
     * latest value.
     */
    static volatile int A_USE = 0;
    /**
     * Plane p uses buffer offset p*16384 and vram offset p*32768; VM_TBL holds the same pairs for
     * the copy in the other direction.
     */
    static _MV_TBL[] MV_TBL = {new _MV_TBL(KSBNK, 0, 0), new _MV_TBL(KSBNK, 16384, 32768),
            new _MV_TBL(KSBNK, 32768, 65536), new _MV_TBL(KSBNK, 49152, 98304)};
    static _VM_TBL[] VM_TBL = {new _VM_TBL(0, KSBNK, 0), new _VM_TBL(32768, KSBNK, 16384),
            new _VM_TBL(65536, KSBNK, 32768), new _VM_TBL(98304, KSBNK, 49152)};

    class ANIMA_POINT_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int dx = tos.GET_WRITE_POS();
            Work.SCREEN_SHL = dx;
        }

        @Override
        void T_NAME() {
            dumpCommand("ANIMA_POINT_T");
        }
    }

    class ANIMA_WAIT_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            while (A_USE != 0) {
                Ragna.main_loop._sync();
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("ANIMA_WAIT_T");
        }
    }

    class ANIMA_STOP_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            for (int i = 0; i < ACHAN; i++) {
                if (AD_PNT[i] != null) {
                    AD_PNT[i].clear();
                }
            }
            A_USE = 0;
            Work.SUBADR2 = null;
        }

        @Override
        void T_NAME() {
            dumpCommand("ANIMA_STOP_T");
        }
    }

    /**
     * Points the three animation tables, and the PICT_MEM bank, at the bank of memory number p1.
     * Only the bank array is taken; the offsets in the tables stay as they are.
     */
    class ANIMA_BUFF_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            GET_MEM_NUM mem = new GET_MEM_NUM(ax);
            Work.SHL_MEM_SEG = mem.buf;
            Work.MEM_POINT = mem.bank;
            STTBLA(MV_TBL, mem.buf);
            STTBLA(VM_TBL, mem.buf);
            for (int cx = 0; cx < 4; cx++) {
                TO_ANI[cx].bank = mem.buf;
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("ANIMA_BUFF_T");
        }
    }

    static void STTBLA(_MV_TBL[] bx, byte[] bp) {
        for (int cx = 0; cx < 4; cx++) {
            bx[cx].bank = bp;
        }
    }

    static void STTBLA(_VM_TBL[] bx, byte[] bp) {
        for (int cx = 0; cx < 4; cx++) {
            bx[cx].bank = bp;
        }
    }

    /**
     * Fades a screen area at (p1, p2) with width p3 and height p4 / 8. Four parameters use SCFADE,
     * five pass one more value to SCFADE_2, and more than five pass two more values to SCFADE2.
     */
    class SC_FADE_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int bx = tos.GET_WRITE_POS();
            int cx = tos.PARAM_();
            int dx = tos.PARAM_() / 8;
            if (tos.cl_pcount == 4) {
                Vram.SCFADE(bx, cx, dx, 8);
            } else if (tos.cl_pcount == 5) {
                int al = tos.PARAM_();
                Vram.SCFADE_2(bx, cx, dx, 8, al);
            } else {
                int al = tos.PARAM_();
                int dh = tos.PARAM_();
                Vram.SCFADE2(bx, cx, dx, 0, al, dh);
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("SC_FADE_T");
        }
    }

    /**
     * Fades stored picture p1 to level p2 in memory: planes * half height passes, each covering
     * two lines of width / 2 two-byte steps.
     */
    class MEM_FADE_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int ax = tos.PARAM_();
            TR_TABLE bx = tos.GET_TABLE_ADR(ax);
            int di = bx.getColorPlane() * bx.size_Y2;
            int dx = bx.size_X / 2;
            ax = tos.PARAM_();
            MEM_FADE_SUB(bx.data_seg, bx.data_adr, dx, di, ax);
        }

        @Override
        void T_NAME() {
            dumpCommand("MEM_FADE_T");
        }
    }

    // masks a picture in memory with a dither pattern, two lines at a time
    static void MEM_FADE_SUB(byte[] bp, int bx, int dx, int di, int al) {
        // Level al uses F_DATA entry 2*al-2 as bl and entry 2*al-1 as bh, so level 3 uses entries
        // 4 and 5 and the table covers levels 1 to 7. Each pass ANDs one line with bh and the next
        // with bl, so di passes cover di * 2 lines.
        int bl = F_DATA[(al - 1) * 2];
        int bh = F_DATA[(al - 1) * 2 + 1];
        for (int p = 0; p < di; p++) {
            for (int c = 0; c < dx; c++) {
                bp[bx++] &= bh;
                bp[bx++] &= bh;
            }
            for (int c = 0; c < dx; c++) {
                bp[bx++] &= bl;
                bp[bx++] &= bl;
            }
        }
    }

    static byte[] F_DATA = {0x77, (byte) 0xff, 0x77, (byte) 0xbb, 0x55, (byte) 0xbb, 0x55, (byte) 0xaa,
            0x11, (byte) 0xaa, 0x11, 0x22, 0x00, 0x22};

    /**
     * Conditional jump driven by a counter. The first parameter's byte in the script is raised by
     * one on each run, kept within 0 to 127, and ANDed with p2; a nonzero result jumps to p3. With
     * p2 3, counter values 1, 2, 3, 4 give 1, 2, 3, 0, so the jump is taken three times in four.
     */
    class REGULAR_T extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            int dx = Work.PARA_PNT;
            int dathi = tos.PARAM_();
            int datlow = tos.PARAM_();
            tos.toc_data[dx] += 1;
            tos.toc_data[dx] &= 0x7f;
            int ax = tos.toc_data[dx];
            ax = ax & datlow;
            if (ax != 0) {
                tos._JUMP_T();
            }
        }

        @Override
        void T_NAME() {
            dumpCommand("REGULAR");
        }
    }

    /**
     * Adds the value picked by DATA_SUB to the chosen talk variable, cast to short.
     */
    class DATA_ADD_T  extends COM_ENTRY {

        @Override
        void T_ENTRY(Tos tos) {
            DATA_SUB dxbx = new DATA_SUB(tos);
            Work.TK_VAL[dxbx.varIndex] += (short) dxbx.value;
        }

        @Override
        void T_NAME() {
            dumpCommand("DATA_ADD");
        }
    }

    // picks the next value of a data list and advances its counter in the script
    class DATA_SUB {

        /**
         * Parameters are a counter byte, a talk variable, then the list. value is the list entry
         * at the counter's position, counting from 1; a counter of 0 gives 0. The counter then
         * moves on and wraps to 1 after the last entry, so with three entries it runs 1, 2, 3, 1.
         * It is written back into the script byte and lasts only while those bytes stay loaded.
         */
        int value;
        int varIndex;

        DATA_SUB(Tos tos) {
            int pos = Work.PARA_PNT;
            int count = tos.PARAM_();
            varIndex = tos.VAL_CHK();

            for (int i = 0; i < count; i++) {
                value = tos.PARAM_();
            }

            count++;
            if (count >= tos.cl_pcount - 1) {
                count = 1;
            }
            tos.toc_data[pos] = (byte) count;
        }
    }

}

/**
 * Runs two unit commands and the flight of a scouting pigeon (鳩). WAIT_ENTRY toggles a waiting
 * state held in UN_ATTR bits 2 and 3. BARD_ENTRY offers either reinforcement, which counts units
 * and places a new one near the commander, or scouting, which launches a pigeon from the unit's
 * halved position and sets bit 4. While flying, WAIBAN_MOVER steps the pigeon through ARIA_CHK,
 * looks for enemies near it, and re-rolls its direction bits 5 and 6. MOVING passes its step count
 * to WAIBAN_MOVER through the static SIDE_OVV, and WAIBAN_WRITE draws the pigeon and its shadow.
 */
public class Bird {

static Bird bird=new Bird();
/**
 * Fixed offset on one axis in DONATU_POS, so a reinforcement lands exactly 28 units from the
 * commander on that axis.
 */
static final int GAPLEN=28;

void WAIT_ENTRY() {
	Work.UNIT_S SI=GET_CMD_SI();
	if (SI==null) return;
	Scrol.SCROLL_TO_CHR(SI,8);
	// When bit 2 is already set, confirming clears it; bit 3 stays set.
	if (Z80._BIT(2,SI.UN_ATTR)!=0) {
		Comm.TOS_KAME(7);
		Tool.TIME_X_(60);
		Comm.TOS_KAME(190);
		if (Tos._BIT(19)!=0)
			SI.UN_ATTR=Z80._RES(2,SI.UN_ATTR);
		Work.SYS_FLAG=Z80._SET(1,Work.SYS_FLAG);
		return;
	}
	// Bit 3 without bit 2 refuses the command and leaves SYS_FLAG unchanged.
	if (Z80._BIT(3,SI.UN_ATTR)!=0) {
		Comm.TOS_KAME(5);
		return;
	}
	Vram.DIS_();
	Tos._SYS(190);
	// Confirming sets bits 2 and 3 and zeroes the mark and DDA counters.
	if (Tos._BIT(19)!=0) {
		SI.UN_ATTR=Z80._SET(2,SI.UN_ATTR);
		SI.UN_ATTR=Z80._SET(3,SI.UN_ATTR);
		SI.MARK_Y=0;
		SI.MARK_X=0;
		SI.MARK_MID_Y=0;
		SI.MARK_MID_X=0;
		SI.DDA.BL_D_CNT=0;
		SI.DDA.BH_D_BUF=0;
		SI.UN_WAIT=0;
		Comm.TOS_KAME(6);
	}
	Work.SYS_FLAG=Z80._SET(1,Work.SYS_FLAG);
	return;

}

/**
 * Callers rely on a null result to abort when the command slot holds no unit (UN_ID 0).
 */
static Work.UNIT_S GET_CMD_SI() {
		Work.UNIT_S SI=Work._COM_UNITADR();
		if (SI.UN_ID==0) return null;
		return SI;
}


void BARD_ENTRY() {
    Work.UNIT_S SI=GET_CMD_SI();
    if (SI==null) return;

    Scrol.SCROLL_TO_CHR(SI,8);

    // Both panel actions clear bit 1 on the commander, so they can be used once until bit 1 is set
    // again.
    if (Z80._BIT(1,SI.UN_ATTR)==0) {
        Comm.TOS_KAME(8);
        return;
    }

    if ((Work.MAP_ID&1)==0) {
        Comm.TOS_KAME(16);
        return;
    }

    // Entry 0 is reinforcement and entry 1 is scouting.
    PanelWin panel=new PanelWin(129,2,2);
    panel.setEntry(0,new ENNGUNN_());
    panel.setEntry(1,new TEISATU_());
    Menu.menu.WINDOW_MENU_(30,panel);
    Work.SYS_FLAG=Z80._SET(1,Work.SYS_FLAG);
    
    return;
}

/**
 * 偵察
 */
class TEISATU_ extends PanelEntry {
    @Override
    int proc(Panel panel,int dx,Tos tos) {
        Vram.ACT_D();
        // Scouting works only when WEATHER_STAT bits 0 and 2 are both clear.
        if ((Work.WEATHER_STAT&5)==0) {
            Comm.TOS_KAME(33);
            Work.UNIT_S SI=Work._COM_UNITADR();
            SI.UN_ATTR=Z80._RES(1,SI.UN_ATTR);
            SI.UN_ATTR=Z80._SET(4,SI.UN_ATTR);

            // The pigeon is kept in halved coordinates, and drawing and searching double them
            // again. For example, UN_X 37 gives HATO_X 18, which is drawn at 36.
            SI.HATO_X=SI.UN_X/2;
            SI.HATO_Y=SI.UN_Y/2;

            // Bit 7 is set half the time, and WAIBAN_MOVER uses it to keep the pigeon flying
            // straight.
            if (Comm.RND_AND(1)!=0)
                SI.UN_ATTR=Z80._SET(7,SI.UN_ATTR);

            return 1;

        } else {
            if (Comm.RND_AND(1)!=0)
                Comm.TOS_KAME(9);
            else
                Comm.TOS_KAME(13);
            return 1;
        }
    }
}

/**
 * 援軍: ユニット数が8未満なら呼び寄せる
 */
class ENNGUNN_ extends PanelEntry {
    @Override
    int proc(Panel panel,int dx,Tos tos) {
        Vram.ACT_D();
        Comm.TOS_KAME(31);
        Work.UNIT_S SI=Work._COM_UNITADR();

        // AL grows by one for each unit visited.
        GETBB bb=new GETBB(0);// 数える
        Cmder.UNIT_PCALL_M(bb);
        if (bb.AL<8) {
            return GET_BUBU(SI);
        } else {
            Comm.TOS_KAME(4);
            return 1;
        }
    }
}

/**
 * ユニットの数を数える
 */
class GETBB extends CmderUNITPCALLEntry {

    int AL;

    GETBB(int i) {
        AL=i;
    }

    @Override
    int proc(Work.UNIT_S SI) {
        AL++;
        return 0;
    }
}

int GET_BUBU(Work.UNIT_S SI) {
	// The help check can refuse the reinforcement, and in that case the commander keeps bit 1.
	Work.UNIT_S DI=Cmder.UNIT_PCALL_ARIA();
	if (Main.wmap.GET_HELP_UNIT(DI)!=0) {
		Comm.TOS_KAME(15);
		return 1;
	}

	SI.UN_ATTR=Z80._RES(1,SI.UN_ATTR);
	int BX=SI.UN_X;
	int CX=SI.UN_Y;

	// 空いている場所を探す (最大64回)
	for (int ax=0;ax<64;ax++) {
		// Each try offsets from the commander's own position, because BX and CX change only on
		// success. If all 64 tries fail, the unit is placed on the commander. Halving and doubling
		// rounds to even: 41 becomes 20 and then 40.
		DONATU_POS bxcx=new DONATU_POS(BX,CX);
		int DH=(bxcx.BX-0)/2;
		int DL=(bxcx.CX-0)/2;
		
		if (Cmder.AREA_TARGET(SI,DH,DL)==0) {
			BX=DH*2+0;
			CX=DL*2+0;
			break;
		}
	}

	// The new unit's mark is set to the commander's halved position.
	int DH=SI.UN_X/2;
	int DL=SI.UN_Y/2;
	DI.UN_X=BX;
	DI.UN_Y=CX;
	DI.MARK_Y=DL;
	DI.MARK_X=DH;
	DI.MARK_MID_Y=0;
	DI.MARK_MID_X=0;
	DI.DDA.DL_DY_G=0;
	DI.DDA.DH_DX_G=0;
	DI.DDA.BL_D_CNT=0;
	DI.DDA.BH_D_BUF=0;
	DI.CMD_AI=0;
	DI.UN_WAIT=0;
	// Attributes are reset. Bit 1 then allows BARD_ENTRY, and bit 3 makes WAIT_ENTRY refuse.
	DI.UN_ATTR=0;
	DI.UN_ATTR=Z80._SET(1,DI.UN_ATTR);
	DI.UN_ATTR=Z80._SET(3,DI.UN_ATTR);
	Comm.TOS_KAME(14);
	return 1;
}

/**
 * DONATU_POS
 *   (BX, CX) の周りの位置
 *   片方の軸は ±GAPLEN, もう片方は -24~+24 ずらす
 */
class DONATU_POS {

    int BX,CX;

    DONATU_POS(int bx,int cx) {
        BX=bx;
        CX=cx;
        get_DONATU_POS();
    }
    
    void get_DONATU_POS() {
	// For example, with UN_X 40 and the x axis chosen at +28, BX becomes 68 while CX shifts by -24
	// to +24.
	if (Comm.RND_AND(1)==0) {
		CX+=Comm.RND_AND(1)==0?-GAPLEN:GAPLEN;
		BX+=Comm.RND_VAL(49)-24;
	}else{
		BX+=Comm.RND_AND(1)==0?-GAPLEN:GAPLEN;
		CX+=Comm.RND_VAL(49)-24;
	}
    }
}

void WAIBAN_MOVER(Work.UNIT_S SI) {
    MOVING(SI);
    // bit 7 が立っていて両軸とも動けたときは、たいてい向きを変えない
    if (Z80._BIT(7,SI.UN_ATTR)!=0 && SIDE_OVV==2 && Comm.RND_AND(15)!=0) return;
    if (Comm.RND_AND(1)!=0)
        SI.UN_ATTR=Z80._SET(5,SI.UN_ATTR);
    else
        SI.UN_ATTR=Z80._RES(5,SI.UN_ATTR);
    if (Comm.RND_AND(1)!=0)
        SI.UN_ATTR=Z80._SET(6,SI.UN_ATTR);
    else
        SI.UN_ATTR=Z80._RES(6,SI.UN_ATTR);
}

void MOVING(Work.UNIT_S SI) {

    int DL=ARIA_CHK(SI);

    // SIDE_OVV must be set here, before WAIBAN_MOVER reads it.
    SIDE_OVV=DL;
    {
        Work.UNIT_S DI=HATO_SEARCH(SI,14);
        if (DI!=null) {
            ENEMY_EMT(SI,DI);
        }
    }
}

static int SIDE_OVV=0;

/**
 * 敵が近くにいる処理
 * SI=自分,DI=敵
 * 20%で鳩が戻る
 * @param DI
 * @param SI
 */
    void ENEMY_EMT(Work.UNIT_S SI,Work.UNIT_S DI) {
        if (Comm.RND_100(20)) {
            HATO_OUT(SI);
            return;
        } else {
            // Clearing these two bits removes the enemy from SEA_TA2's candidates, so it is not
            // reported again while both stay clear.
            DI.CMD_AI=Z80._RES(7,DI.CMD_AI);
            DI.UN_ATTR=Z80._RES(2,DI.UN_ATTR);

            SCROLL_TO_HATO(SI,8);
            Comm.WINDOW_2(30,8,10,4);
            Vram.DIS_();
            {
                Kanji cx=new Kanji(Work.LOCATE_Y,Work.LOCATE_X);
                int dx=cx.T_VRAM();
                Ragna.main_loop.UNIT_BUB_BUB(DI,dx);
            }
            Comm.TOS_KAME(11);
	    Sub.DISP_CHR_NAME(DI);
            Comm.TOS_KAME(12);
            Scrol.SCROLL_TO(8);
            return;
        }
    }

    void HATO_OUT(Work.UNIT_S SI) {
        SCROLL_TO_HATO(SI,8);
        // Player units get message 10 and E units get message 100.
        int AL=!Work.is_E_UNIT(SI)?10:100;
        Comm.TOS_KAME(AL);
        Scrol.SCROLL_TO(8);
        // Clearing bit 4, which was set at launch, ends the flight.
        SI.UN_ATTR=Z80._RES(4,SI.UN_ATTR);	
        return;
    }

    /**
     * 鳩の位置に画面移動
     * @param SI
     * @param AX
     */
    void SCROLL_TO_HATO(Work.UNIT_S SI,int AX) {
        int back_x=Work.MAP_X;
        int back_y=Work.MAP_Y;
        Work.TMPMAP_X=Sub.SCREEN_MEND_X(SI.HATO_X*2);
        Work.TMPMAP_Y=Sub.SCREEN_MEND_Y(SI.HATO_Y*2);
        Scrol.SCROLL_TO(AX);
        // After the scroll, TMPMAP_X and TMPMAP_Y hold the MAP_X and MAP_Y read before it.
        Work.TMPMAP_X=back_x;
        Work.TMPMAP_Y=back_y;
    }

    int ARIA_CHK(Work.UNIT_S SI) {
        int ax,DL=0;
        // Each axis moves one step in the direction given by its bit, but only if it stays within
        // 0 up to the map size minus one. The return value counts the axes that moved, from 0 to
        // 2. For example, HATO_X 0 with bit 5 clear stays at 0.
        ax=SI.HATO_X+(Z80._BIT(5,SI.UN_ATTR)!=0?+1:-1);
        if (ax>=0 && ax<Work.MAP_TO_CX) {
            SI.HATO_X=ax;
            DL++;
        }
    
        ax=SI.HATO_Y+(Z80._BIT(6,SI.UN_ATTR)!=0?+1:-1);
        if (ax>=0 && ax<Work.MAP_TO_CY) {
            SI.HATO_Y=ax;
            DL++;
        }
        
        return DL;
    }

    
/**
 * #hato_search
 * AX:range
 */
Work.UNIT_S HATO_SEARCH(Work.UNIT_S SI,int AX) {
    Work.UNIT_S DI;
    // Player units search enemy units, and E units search the other list.
    if (!Work.is_E_UNIT(SI)) {
        SEA_TA2 bp=new SEA_TA2(SI,AX);
        if (Cmder.UNIT_PCALL_E(bp)!=0) {
            DI=bp.DI;
            return DI;
        }
    } else {
        SEA_TA2 bp=new SEA_TA2(SI,AX);
        if (Cmder.UNIT_PCALL_M(bp)!=0) {
            DI=bp.DI;
            return DI;
        }
    }
    return null;
}

class SEA_TA2 extends CmderUNITPCALLEntry {

    int hato_x;
    int hato_y;
    int range;
    Work.UNIT_S DI;

    SEA_TA2(Work.UNIT_S SI,int AX) {
        hato_x=SI.HATO_X*2;
        hato_y=SI.HATO_Y*2;
        range=AX;
    }

    @Override
    int proc(Work.UNIT_S SI) {
		// A unit qualifies if it has CMD_AI bit 7 or UN_ATTR bit 2 set. The box is half-open: with
		// UN_X 100 and range 14, hato_x 86 to 113 hits. A hit is still skipped half the time.
		if (SI.UN_ID==0) return 0;
				int AL=SI.CMD_AI&0x80;
				int AH=SI.UN_ATTR&0x4;
				if ((AL|AH)==0) return 0;
				if (this.hato_x >= SI.UN_X-this.range &&
					this.hato_x < SI.UN_X+this.range) {
					if (this.hato_y >= SI.UN_Y-this.range &&
						this.hato_y < SI.UN_Y+this.range) {
						if(Comm.RND_AND(1)!=0)
							return 0;
						DI=SI;
						return 1;
					}
				}
			return 0;
    }
    
}

    
/**
 * #waiban_writer
 *   鳩を書き込む
 */
static void WAIBAN_WRITE(Work.UNIT_S SI) {
    WAIBAN_WRITE_KAGE(SI);

    int bx=GET_WAI_PATT(SI);
    int dx;
    /*x*/
    int px=SI.HATO_X*2-Work.MAP_X;
    // Only positions from -3 to 47 (x) and -4 to 38 (y) are drawn. Adding 16 turns them into
    // ChrDrv coordinates.
    if (px < -3 || px >= (48)) return;
    /*y*/
    int py=SI.HATO_Y*2-Work.MAP_Y;
    if (py < -(4) || py >= (39)) return;
	int CH=px+16;
    int CL=py+16;
    dx=ChrDrv.GET_VRAM_ADR(CH,CL);
    ChrDrv.PATTRN_WRT(Work.BARD_CHR,bx,dx,CH,CL,4,4);
}

    /**
     * #waibankage<br>
     *   鳩の影を書き込む
     * @param SI
     */
static void WAIBAN_WRITE_KAGE(Work.UNIT_S SI) {
    int bx=GET_WAI_PATT(SI);
    
    /*x*/
    int px=SI.HATO_X*2+3-Work.MAP_X;
    if (px < -3 || px >= (48)) return;
    /*y*/
    int py=SI.HATO_Y*2+6-Work.MAP_Y;
    if (py < -(4) || py >= (39)) return;
	int CH=px+16;
    int CL=py+16;
    int dx=ChrDrv.GET_VRAM_ADR(CH,CL);
    ChrDrv.PATTRN_WRT_NEG(Work.BARD_CHR,bx,dx,CH,CL,4,4);
}

    /**
     * 鳩のパターンを選ぶ
     * @param SI
     * @return 
     */
    static int GET_WAI_PATT(Work.UNIT_S SI) {
    // COUNTER&3 picks one of four frames, and E units use frames 4 to 7, each 640 apart. For
    // example, COUNTER 6 on an E unit gives (2+4)*640=3840.
    int ax=Work.COUNTER&3;
    if(Work.is_E_UNIT(SI)) ax+=4;
return ax*640;
    }
}

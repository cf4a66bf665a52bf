/**
 * Runs a turn-based battle between two groups of up to six units on a grid of 5 by 8 positions,
 * and draws every frame of it. FIGHT prepares the unit work, then loops: SCREEN_JOB draws a frame,
 * SORT_CHR orders the units, FIGHT_MAIN lets the current actor act (FThink for FG_FLAG bit 0 set,
 * mouse input otherwise), and LEFT_CHECK stops the loop when a side is empty or an end flag is
 * set. Drawing goes through a per-frame list of PUTBUF_S requests. CHR_WRITE, MARK_WRITE and magic
 * code fill the list, WRT_PUTBUF sorts and blits it, and CLEAR_PUTBUF empties it. Almost all state
 * is static and shared with FSub, Magic and FThink, so the constructor must run before FIGHT to
 * fill FIGHT_WORK, the put buffers and POSTAB.
 */
public class Fight {

	/**
	 * Shared helper instances: f_init builds the unit work at battle start and fthink decides
	 * enemy turns.
	 */
	static F_Init f_init = new F_Init();
	static FSub fsub = new FSub();
	static Magic magic = new Magic();
	static FThink fthink = new FThink();

static final int SCHR_XOFS	=	3;
static final int SCHR_YOFS	=	64;
static final int MCHR_XOFS	=	7;
static final int MCHR_YOFS	=	88;
static final int LCHR_XOFS	=	8;
static final int LCHR_YOFS	=	100;

/**
 * Results of POS2XY, kept in statics, so read them before the next POS2XY call overwrites them.
 */
static int POS2XY_CH;
static int POS2XY_CL;
/**
 * Mark bits OR'd into a POS_WORK cell above its low nibble, which holds a 1-based FIGHT_WORK slot
 * number.
 */
static final int PATR_MOVE = 0x10;
static final int PATR_ACT  = 0x20;

/**
 * A position index keeps the column in its low 3 bits and the row above them, e.g. 19 gives CH=3,
 * CL=2; only columns 0 to 4 are used.
 */
static void POS2XY(int AL /*INT*/) {
	POS2XY_CH = (AL & 7);
	POS2XY_CL = (AL >> 3);
}

/**
 * Inverse of POS2XY with a row stride of 8, e.g. CH=3, CL=2 gives 19.
 */
static int XY2POS(int CH /*INT*/,int CL /*INT*/) {
	return (CL * 8 + CH);
}

/**
 * Survivor counts from the last LEFT_CHECK; FIGHT_AH is forced to 0 when the battle ends by boss
 * death or by the bit 5 exit.
 */
static int FIGHT_AL = 0;
static int FIGHT_AH = 0;
/**
 * Enters battle mode 3, builds the unit work through FIGHT_INIT, saves the screen, installs the
 * icon panel, resets the per-battle flags and runs frames until an end condition; afterwards it
 * restores mode 1 and may give the post-battle roll.
 */
void FIGHT(Work.UNIT_S SI, Work.UNIT_S DI, int AL /*INT*/, int AH /*INT*/) {
	Work.NOW_MODE = 3;
	f_init.FIGHT_INIT(SI, DI, AL, AH);
	// The saved screen lives in PMEM_PAGE and is copied back by VRAM_POP at the end of every
	// SCREEN_JOB, so each frame starts from this background.
	VRAM_PUSH();
	Tool.KEY_CL();
	Mouse.PANEL_CL();
	Mouse.PANEL_SET_REP(FICON_PANEL);
	Work.SYS_FLAG = Z80._RES(5, Work.SYS_FLAG);
	Work.SYS_FLAG2 = Z80._SET(0, Work.SYS_FLAG2);
	JOB_MODE = 0;
	Work.RUN_FLAG = 0;
	Work.RUNE_FLAG = Z80._RES(0, Work.RUNE_FLAG);
	Work.FILIA_DEAD = 0;
	Work.BOSS_DEAD = 0;
	HELP_UNIT_CNT = 0;
	// -1 means no icon pressed and no damage on show; DAMAGE_TO null keeps DWINDOW_PUT from
	// drawing a damage bar.
	Work.ICON_PUSHED = -1;
	Work.ICON_PSTAT = -1;
	Work.DAMAGE_VAL = -1;
	DAMAGE_TO = null;
	RUNE_CMD = 0;
	Magic.MAGIC_INIT();
	// Empties the draw list so the first frame starts with no leftover requests.
	CLEAR_PUTBUF();
	Vram.ACT_D();
	// Each pass is one frame plus one step of the current actor; a player's turn may span many
	// passes because PLAYER_OPERATE returns early until input completes it.
	do {
		PANEL_CALLED = 0;
		SCREEN_JOB();
		FSub.POS_ATR_CLEAR();
		SORT_CHR();
		// Reset every pass so the status window falls back to ATTACK_CHR unless hovering, a hit or
		// a grid click picks a unit this pass.
		STAT_CHR = null;
		FIGHT_MAIN();
		LEFT_CHECK AH_AL = new LEFT_CHECK();
		FIGHT_AL = AH_AL._AL;
		FIGHT_AH = AH_AL._AH;
		// Ends when either side has no existing slot whose CH_ID is below 50000.
		if (AH_AL.isBothLeft() == 0) break;
		if (Work.FILIA_DEAD != 0) break;
		if (Work.RUN_FLAG != 0) break;
		// Boss death and the bit 5 exit that RUN_AWAY sets report the second side as empty.
		if (Work.BOSS_DEAD != 0) {
			FIGHT_AH = 0;
			break;
		}
		if (Z80._BIT(5, Work.SYS_FLAG) != 0) {
			FIGHT_AH = 0;
			break;
		}
	} while (true);
	// The end-of-battle cleanup runs the same way for every exit path above.
	FSub.REMOVE_CHR();
	Work.SYS_FLAG = Z80._RES(5, Work.SYS_FLAG);
	Work.SYS_FLAG2 = Z80._RES(0, Work.SYS_FLAG2);
	Work.SYS_FLAG = Z80._SET(1, Work.SYS_FLAG);
	Tool.KEY_CL();
	Work.NEG_COL = 0;
	Work.NOW_MODE = 1;
	Work.ICON_PUSHED = -1;
	Work.ICON_PSTAT = -1;
	Work.CHR_BROKEN = 1;
	// The roll happens only when the first side still has units and neither FILIA_DEAD nor
	// RUN_FLAG is set; RND_VAL(100) below 42 gives 42 of its 100 values.
	if (FIGHT_AL != 0) {
		if (Work.FILIA_DEAD == 0)
		if (Work.RUN_FLAG == 0)
		if (Comm.RND_VAL(100) < 42) {
			Vram.ACT_D();
			Tos.RND_GET_I_();
		}
	}
}

/**
 * Counts the living units of each side: SI_WORK for _AL, DI_WORK for _AH, counting an existing
 * slot only when its CH_ID is below 50000.
 */
class LEFT_CHECK {
	/*INT*/int _AL = 0;
	/*INT*/int _AH;

	/**
	 * Both counts are built fresh on construction, so a new LEFT_CHECK must be made for each
	 * check.
	 */
	LEFT_CHECK() {
		for (int c = 0; c < 6; c++) {
			FIGHT_S SI = SI_WORK[c];
			if (SI.FG_EXIST == 0) continue;
			/*CHR_PTR*/Work.CHR_S DI = SI.FG_SCHR;	// 取出所指的 CHR_S
			if (DI.CH_ID < 50000) _AL++;
		}

		_AH = 0;
		for (int c = 0; c < 6; c++) {
			FIGHT_S SI = DI_WORK[c];
			if (SI.FG_EXIST == 0) continue;
			/*CHR_PTR*/Work.CHR_S DI = SI.FG_SCHR;	// 取出所指的 CHR_S
			if (DI.CH_ID < 50000) _AH++;
		}
	}

	/*BOL*/int isBothLeft() {
		// 両側にまだユニットが残っていれば１
		return ((_AL != 0 && _AH != 0) ? 1 : 0);
	}
}

/**
 * Draws one frame in a fixed order: magic, units and marks are queued into PUTBUF and drawn
 * sorted, then the list is cleared for the next frame; windows and the action icons come after the
 * sprites so they sit on top, and VRAM_POP restores the saved background last.
 */
void SCREEN_JOB() {
	Magic.MAGIC_WRITE();
	CHR_WRITE();					// 人物 表示
	MARK_WRITE();					// ▼ 記号

	WRT_PUTBUF();					// PUTBUF を書き込む

	CLEAR_PUTBUF();

	// Optional hook that runs after the sprites and before the windows are drawn.
	if (BETWEEN != null) {
		BETWEEN.proc();				// BETWEEN
	}

	DWINDOW_PUT();					// ダメージウィンドウ
	SWINDOW_PUT();					// ステータスウィンドウ
	WINDOWS_PUT();					// ウィンドウ表示
	ACT_ICON_PUT();					// 動作アイコン 表示

	Tool.DISP_CYCLE();
	Tool.TIME_I(6);
	Vram.DIS_M();
	Vram.ACT_();
	VRAM_POP();						// バックグラウンドロード
	Mouse.MOUSE_PATTRN(Work.MS_DEF, 0);			// マウスパターン

	// FANIME_CNT grows without bound and readers mask it with &2 or &3; FANIME3_CNT cycles 0, 1,
	// 2.
	FANIME_CNT++;					// アニメカウンタ
	FANIME3_CNT++;
	if (FANIME3_CNT >= 3) FANIME3_CNT = 0;
}

/**
 * Converts a width and height into the corner form Panel takes, e.g. (64,296,4,40) becomes
 * (64,296,68,336).
 */
class PanelR extends Panel {
/*RECT_PTR*/ PanelR(/*INT*/int x0,/*INT*/int y0,
		/*INT*/int x_len,/*INT*/int y_len,PanelEntry iconEntry,PanelEntry entry) {
		super(x0, y0, x0 + x_len, y0 + y_len, iconEntry, entry);
	}
}

/*RCT_LST_PTR*/ Panel[] FICON_PANEL = {
/*+0*/	new PanelR(64,296, 4,40, new ICONR(),	new RUNE_P()),		// RUNE
/*+1*/	new PanelR(72,296, 4,40, new ICONR(),	new WIN_ON_OFF()),		// WINDOW
/*+2*/	new PanelR(56,344, 4,40, new ICONR(),	new RUN_AWAY()),		// RUN AWAY
/*+3*/	new PanelR(64,344, 4,40, new ICONR(),	new DWIN_ON_OFF()),		// DWINDOW
/*+4*/	new PanelR(72,344, 4,40, new ICONR(),	new SWIN_ON_OFF()),		// SWINDOW
/*+5*/	new Panel(	0,  0,80+0,  0+408, new PUSHED_CLEAR(), null),
};

/**
 * Shows help message AL through Tos._HELP between screen copies, saving and restoring the mouse
 * state around the message.
 */
static void HELP_FIGHT(int AL /*INT*/) {
	Mouse.MOUSE_PUSH();
	Vram.ACT_D();
	Vram.SC_COPY_();
	Mouse.MOUSE_ON();
	Tos._HELP(AL);
	Vram.ACT_();
	Vram.DIS_M();
	Vram.SC_COPY_();
	Vram.ACT_D();
	Mouse.MOUSE_POP();
}

/**
 * RUNE icon: stores the chosen rune in RUNE_CMD, which PLAYER_OPERATE carries out as ACTION 4 on a
 * later pass, then reinstalls FICON_PANEL.
 */
class RUNE_P extends PanelEntry {
	 int proc(/*RCT_LST_PTR*/Panel BX,/*INT*/int CL,Tos tos) {
		ICONP(BX);
		HELP_FIGHT(0x0F);
		RUNE_CMD = Rune.rune.RUNE_USE();
		Mouse.PANEL_CL();
		Mouse.PANEL_SET_REP(FICON_PANEL);
		return 0;
	}
}

/**
 * RUN AWAY icon: when Tool.CTRL_DX() is 0 it shows system message 0x41 and sets SYS_FLAG bit 5
 * without RUN_FLAG; otherwise a RND_CP(50) roll either sets RUN_FLAG and bit 5, ending the loop,
 * or shows 0x42 and passes the turn through NEXT_ATCHR.
 */
class RUN_AWAY extends PanelEntry {
	 int proc(/*RCT_LST_PTR*/Panel BX,/*INT*/int CL,Tos tos) {
		ICONP(BX);
		HELP_FIGHT(0x11);
		Vram.ACT_D();
		if (Tool.CTRL_DX() == 0) {
			Tos._SYS(0x41);
			Work.SYS_FLAG = Z80._SET(5, Work.SYS_FLAG);
		} else {
			boolean isKo = Comm.RND_CP(50);
			if (isKo) {
				Work.RUN_FLAG = 1;
				Work.SYS_FLAG = Z80._SET(5, Work.SYS_FLAG);
			} else {
				Tos._SYS(0x42);
				FSub.NEXT_ATCHR();
			}
		}
		return 0;
	}
}

/**
 * Toggles the position window; the drag flag is cleared so a hidden window is never left in the
 * middle of a drag.
 */
class WIN_ON_OFF extends PanelEntry {
	 int proc(/*RCT_LST_PTR*/Panel BX,/*INT*/int CL,Tos tos) {
		ICONP(BX);
		HELP_FIGHT(0x10);
		Work.WINDOW_FLG ^= 1;
		Work.WINDOW_DRAG = 0;
		return 0;
	}
}

/**
 * Toggles the status window and cancels any drag of it.
 */
class SWIN_ON_OFF extends PanelEntry {
	 int proc(/*RCT_LST_PTR*/Panel BX,/*INT*/int CL,Tos tos) {
		ICONP(BX);
		HELP_FIGHT(0x13);
		Work.SWINDOW_FLG ^= 1;
		Work.SWINDOW_DRAG = 0;
		return 0;
	}
}

/**
 * Toggles the damage window and cancels any drag of it.
 */
class DWIN_ON_OFF extends PanelEntry {
	 int proc(/*RCT_LST_PTR*/Panel BX,/*INT*/int CL,Tos tos) {
		ICONP(BX);
		HELP_FIGHT(0x12);
		Work.DWINDOW_FLG ^= 1;
		Work.DWINDOW_DRAG = 0;
		return 0;
	}
}

/**
 * At JOB_MODE 0 a new round starts: done flags are wiped, the order is sorted by agility and
 * ATTACK_NUM is set to -1 so NEXT_ATCHR moves to the first actor. An enemy turn always advances to
 * the next actor here, while a player turn advances only inside PLAYER_OPERATE once an action
 * completes.
 */
void FIGHT_MAIN() {
	FLASH_MODE = 0;
	/*WK_FG_PTR*/FIGHT_S SI;
	if (JOB_MODE == 0) {
		JOB_MODE++;
		FSub.WIPE_DONE();			// 行動済みフラグ更新
		FSub.SORT_AGL();			// 行動順並び替え
		ATTACK_NUM = -1;			// 行動順番号を -1 に
		FSub.NEXT_ATCHR();		// 次の攻撃キャラへ
	}
	SI = ATTACK_CHR;	// "ATTACK_CHR" = 行動する人
	if (Z80._BIT(0, SI.FG_FLAG) != 0) {
		ENEMY_OPERATE(SI);
		FSub.NEXT_ATCHR();	// 次の攻撃キャラへ
	} else {
		PLAYER_OPERATE(SI);
	}
}

/*	In:	SI ←キャラワークアドレス
 *		AX ←行動番号（２なら攻撃、３なら道具、４ならルーン）
 *	Out:AX ←０なら行動なし
 */
int ACTION(/*WK_FG_PTR*/FIGHT_S SI, int AX) {
	// Action numbers follow the four action icons: 0 plays a plain attack, 1 does nothing but
	// counts as acted, 2 uses the unit's line attack, 3 uses an item and 4 uses the pending rune.
	switch (AX) {
	case 0:
		SI.FG_ATTACK = 1;	// 攻撃フラグセット
		SI.FG_ATANM = 0;	// 攻撃アニメ番号=0
		SET_1FGANM(SI);		// WAIT カウンタセット
		// Runs frames until CHR_WRITE sets ATANM_END at the end of the animation table; it is
		// reset afterwards so the next animation waits again.
		do {
			if (SI.FG_ATANM == 2) {	// 戻り中 ?
				int i1w = SI.FG_ATWAIT;
			}
			SCREEN_JOB();
			Tool.KEY_CL();
			SORT_CHR();	// Ｙ座標ソート
		} while (ATANM_END == 0);
		ATANM_END = 0;
		// AH 2 marks the plain attack; AREA_DAMAGE maps it to area mode 1.
		AREA_DAMAGE(SI, 2);	// ダメージ判定
		AX = 1;
		break;
	case 1:
		AX = 1;
		break;
	// 「通常の攻撃」
	case 2:
		AX = FSub.GET_LINE_ACT(SI);	// AX = 使用できる攻撃番号
		DO_AC_TBL(SI, AX);
		AX = 1;
		break;
	// 「道具」
	case 3:
		// FIGHT_ITEM returning 0 leaves AX 0, which tells PLAYER_OPERATE to put the unit back at
		// FG_POSSAV.
		AX = Stat.stat.FIGHT_ITEM(null);	// AX = 使用する行動番号
		if (AX != 0) DO_AC_TBL(SI, AX);
		Mouse.PANEL_CL();	// パネル消去
		Mouse.PANEL_SET_REP(FICON_PANEL);	// パネルセット
		break;
	// 「ルーン」
	case 4:
		AX = RUNE_CMD;
		SI.FG_CLIT = AX;	// 使用するルーン
		DO_AC_TBL(SI, AX);
		AX = 1;
		break;
	}
	// Runs after every case, including a cancelled item choice.
	FSub.DAMAGE_COUNT();	// 攻撃対象に対する全ダメージカウント
	return AX;
}

/*	『ACTION_TABLE』を実行
 *	In:	SI ←キャラワークアドレス
 *		AX ←行動番号（１起点）
 */
void DO_AC_TBL(/*WK_FG_PTR*/FIGHT_S SI, int AX /*INT*/) {
	// AX is 1-based, and Comm.DECNZ gives the ACTION_TABLE row; column 3 holds a magic number or
	// -1, and column 2 holds the effect code.
	int ano = Comm.DECNZ(AX);

	int AL;		// AL = 魔法番号（-1 なら魔法なし）
	AL = Work.ACTION_TABLE[ano][3];

	// Prints every action and magic number to standard output.
	System.out.println("Action = " + AX + " / MAGIC = " + AL);
	if (AL != -1) {
		Magic.MAGIC_WAITLOOP = 0;
		SI.FG_MAGIC = AL;
		SI.FG_ATTACK = 1;
		SI.FG_ATANM = 0;
		SET_1FGANM(SI);
		// With SWITCH bit 4 clear and KEYMEM_70H bit 7 set, the magic runs through MAGIC_DO1 and
		// then DO_ACTION until MAGIC_FLAG reaches 255; otherwise only the attack animation plays
		// before the effect is applied.
		if (Z80._BIT(4, Work.SWITCH) == 0 && Z80._BIT(7, Work.KEYMEM_70H) != 0) {
			Magic.MAGIC_FLAG = 0;
			Magic.MAGIC_DO1(SI, SI.FG_MAGIC);
			ATANM_END = 0;
			boolean ret = false;
			do {
				if (SI.FG_ATANM == 2) {	// 戻り中 ?
					int i1w = SI.FG_ATWAIT;
				}
				ret = DO_ACTION(SI);
				SCREEN_JOB();
				Tool.KEY_CL();
				SORT_CHR();	// Ｙ座標ソート
			} while (ret == false);
		} else {
			do {
				if (SI.FG_ATANM == 2) {
					int i1w = SI.FG_ATWAIT;
				}
				SCREEN_JOB();
				Tool.KEY_CL();
				SORT_CHR();	// Ｙ座標ソート
			} while (ATANM_END == 0);
			ATANM_END = 0;
		}
		// Effect codes below 30 deal damage through AREA_DAMAGE with AH 0; 30 and up go to
		// AREA_SPECIAL.
		AL = Work.ACTION_TABLE[ano][2];	// AL ← （行動）効果
		if (AL < 30) {
			AREA_DAMAGE(SI, 0);
		} else {
			AREA_SPECIAL(SI, AL);
		}
		// MAGIC_WAITLOOP was zeroed before the magic ran, so these extra frames occur only if the
		// magic code sets a count.
		for (int cx = 0; cx < Magic.MAGIC_WAITLOOP; cx++) {
			SCREEN_JOB();
			SORT_CHR();
		}
		Tool.KEY_CL();
		return;
	}
	// Non-magic rows play the attack animation and then deal damage.
	SI.FG_ATTACK = 1;	// 攻撃フラグセット
	SI.FG_ATANM = 0;	// 攻撃アニメ番号=0
	SET_1FGANM(SI);		// WAIT カウンタセット
	do {
		if (SI.FG_ATANM == 2) {	// 戻り中 ?
			int i1w = SI.FG_ATWAIT;
		}
		SCREEN_JOB();
		Tool.KEY_CL();
		SORT_CHR();	// Ｙ座標ソート
	} while (ATANM_END == 0);
	ATANM_END = 0;
	AREA_DAMAGE(SI, 0);	// ダメージ計算
}

/**
 * Effect codes 30 to 48 choose a special effect; any other code does nothing. Codes 39 and 40 heal
 * the actor with items 93 and 94, and 41 and 42 heal all allies with items 95 and 96.
 */
void AREA_SPECIAL(/*WK_FG_PTR*/FIGHT_S SI,/*INT*/int AL) {
	switch (AL) {
	case 30:	// 一人のＨＰ回復
		AREA_HEAL(SI);
		break;
	case 31:	// 味方全部のＨＰ回復
		AREA_HEAL_ALL(SI);
		break;
	case 32:	// 味方全部の守備力アップ
		AREA_SENT(SI);
		break;
	case 33:	// 味方全部の攻撃力アップ
		AREA_OLORA(SI);
		break;
	case 34:	// 味方全部の HP 最大にする
		AREA_HEAL_MAX(SI);
		break;
	case 35:	// 味方全部の素早さアップ
		AREA_AGLUP(SI);
		break;
	case 36:	// 全員の能力を元に戻す
		AREA_NOTZOK(SI);
		break;
	case 37:
		AREA_MGOFF(SI);
		break;
	case 38:	// 敵全部をバラバラに移動
		AREA_EFORM(SI);
		break;
	case 39:	// アイテムで自分のＨＰ回復
		AREA_USEUP(SI, 93);
		break;
	case 40:	// アイテムで自分のＨＰ回復
		AREA_USEUP(SI, 94);
		break;
	case 41:	// アイテムで味方全部のＨＰ回復
		AREA_USEUP_A(SI, 95);
		break;
	case 42:	// アイテムで味方全部のＨＰ回復
		AREA_USEUP_A(SI, 96);
		break;
	case 43:	// 自分と敵全部のＨＰを０に
		AREA_USESOL(SI);
		break;
	case 44:	// 敵全部の防御力ダウン
		AREA_E_DEFDW(SI);
		break;
	case 45:	// 助けを呼ぶ
		AREA_HELP_TONA(SI);
		break;
	case 46:
		AREA_HELP_AKUMA(SI);
		break;
	case 47:
		AREA_HELP_AKUR(SI);
		break;
	case 48:
		AREA_HELP_BIRD(SI);
		break;
	}
}

/**
 * Heals the single unit chosen by Magic.GET_GROW_CHR; a null result skips the heal.
 */
void AREA_HEAL(/*WK_FG_PTR*/FIGHT_S SI) {
	/*WK_FG_PTR*/FIGHT_S DI = Magic.GET_GROW_CHR(SI);
	if (DI != null) ONE_HEAL(DI);
}

/**
 * GET_UNREV_WORK returns the actor's own six-slot side; every existing ally gets ONE_HEAL.
 */
void AREA_HEAL_ALL(/*WK_FG_PTR*/FIGHT_S SI) {
	/*WK_FG_PTR*/FIGHT_S[] _DI_p = FSub.GET_UNREV_WORK(SI);
	for (int cx = 0; cx < 6; cx++) {
		FIGHT_S DI = _DI_p[cx];
		if (DI.FG_EXIST != 0) {
			ONE_HEAL(DI);
		}
	}
}

void AREA_SENT(/*WK_FG_PTR*/FIGHT_S SI) {
	/*WK_FG_PTR*/FIGHT_S[] _DI_p = FSub.GET_UNREV_WORK(SI);
	for (int cx = 0; cx < 6; cx++) {
		/*WK_FG_PTR*/FIGHT_S DI = _DI_p[cx];
		if (DI.FG_EXIST != 0) {
			// Recomputed from the original value, so repeated casts do not stack: FG_DEFORG 40
			// gives 50 every time.
			DI.FG_DEF = DI.FG_DEFORG + DI.FG_DEFORG / 4;	// +25%
		}
	}
}

void AREA_OLORA(/*WK_FG_PTR*/FIGHT_S SI) {
	/*WK_FG_PTR*/FIGHT_S[] _DI_p = FSub.GET_UNREV_WORK(SI);
	for (int cx = 0; cx < 6; cx++) {
		/*WK_FG_PTR*/FIGHT_S DI = _DI_p[cx];
		if (DI.FG_EXIST != 0) {
			// Integer division rounds down, e.g. FG_ATKORG 7 gives 7 + 1 = 8.
			DI.FG_ATK = DI.FG_ATKORG + DI.FG_ATKORG / 4;	// +25%
		}
	}
}

void AREA_HEAL_MAX(/*WK_FG_PTR*/FIGHT_S SI) {
	/*WK_FG_PTR*/FIGHT_S[] _DI_p = FSub.GET_UNREV_WORK(SI);
	for (int cx = 0; cx < 6; cx++) {
		FIGHT_S DI = _DI_p[cx];
		if (DI.FG_EXIST != 0) {
			// Passes 1000 to FIGHT_HP_UP for each existing ally, as the heal-to-max amount.
			Magic.FIGHT_HP_UP(DI, 1000);	// MAX HP
		}
	}
}

void AREA_AGLUP(/*WK_FG_PTR*/FIGHT_S SI) {
	/*WK_FG_PTR*/FIGHT_S[] _DI_p = FSub.GET_UNREV_WORK(SI);
	for (int cx = 0; cx < 6; cx++) {
		FIGHT_S DI = _DI_p[cx];
		if (DI.FG_EXIST != 0) {
			// FG_AGLORG 20 gives 25, and a second cast still gives 25.
			DI.FG_AGL = DI.FG_AGLORG + DI.FG_AGLORG / 4;	// +25%
		}
	}
}

/**
 * Covers all twelve slots on both sides and restores attack, defence, magic and agility to their
 * originals; HP is left as it is.
 */
void AREA_NOTZOK(/*WK_FG_PTR*/FIGHT_S SI) {
	for (int cx = 0; cx < FIGHT_CNT; cx++) {
		FIGHT_S DI = FIGHT_WORK[cx];
		if (DI.FG_EXIST == 0) continue;
		DI.FG_ATK = DI.FG_ATKORG;
		DI.FG_DEF = DI.FG_DEFORG;
		DI.FG_MAG = DI.FG_MAGORG;
		DI.FG_AGL = DI.FG_AGLORG;
	}
}

/**
 * In every existing unit, each of the three FG_LINE entries below 30 is replaced by 36; entries of
 * 30 or more are kept.
 */
void AREA_MGOFF(/*WK_FG_PTR*/FIGHT_S SI) {
	for (int cx = 0; cx < FIGHT_CNT; cx++) {
		FIGHT_S DI = FIGHT_WORK[cx];
		if (DI.FG_EXIST == 0) continue;
		for (int m = 0; m < 3; m++) {
			if (DI.FG_LINE[m] < 30) {
				DI.FG_LINE[m] = 36;
			}
		}
	}
}

/**
 * Moves each existing opposing unit to a random cell in columns 0 to 4 and rows 0 to 3. The retry
 * has no limit, so it relies on Magic.CHECK_POS2 accepting some cell for the unit's FG_SIZE.
 */
void AREA_EFORM(/*WK_FG_PTR*/FIGHT_S SI) {
	int ax;
	/*WK_FG_PTR*/FIGHT_S[] _DI_p = FSub.GET_REV_WORK(SI);
	for (int cx = 0; cx < 6; cx++) {
		FIGHT_S DI = _DI_p[cx];
		if (DI.FG_EXIST == 0) continue;		// DI = プロセスアドレス
		boolean isOK = false;
		do {
			// Ｘ（０～４）、Ｙ（０～３）をランダムに
			int ch = Comm.RND_VAL(5);
			int cl = Comm.RND_VAL(4);
			// E.g. ch=2 and cl=3 give position 26.
			ax = XY2POS(ch,cl);			// 位置
			isOK = Magic.CHECK_POS2(ax,DI.FG_SIZE);
		} while (isOK != true);
		// The unit is erased while FG_POS still holds the old cell, then set again at the new one,
		// so POS_WORK never keeps a stale entry.
		FSub.ERS_POSWORK_CHR(DI);		// 位置ワークのキャラクタを消す
		DI.FG_POS = ax;					// 位置セーブ
		FSub.SET_POSWORK_CHR(DI);		// 位置ワークにセット
		POS2XY(ax);
		DI.FG_X = POS2XY_CH;			// Ｘ座標更新
		DI.FG_Y = POS2XY_CL;			// Ｙ座標更新
	}
}

/**
 * Heals the actor by the item's IT_HP; colour 13 lasts until SORT_CHR resets colours to 0.
 */
void AREA_USEUP(/*WK_FG_PTR*/FIGHT_S SI, int AX /*INT*/) {
	/*ITEM_PTR*/Work.ITEM_S si_i = Sub.GET_ITEMADR(AX);
	Magic.FIGHT_HP_UP(SI, si_i.IT_HP);
	SI.FG_COLOR = 13;					// 自分の人プロセスの カラー=ＨＰ回復
}

/**
 * Heals every existing ally by the same item's IT_HP and tints each one.
 */
void AREA_USEUP_A(/*WK_FG_PTR*/FIGHT_S SI, int AX /*INT*/) {
	int cx;
	FIGHT_S DI;	// /*WK_FG_PTR*/
	/*WK_FG_PTR*/FIGHT_S[] _DI_p;
	/*ITEM_PTR*/Work.ITEM_S si_i;

	_DI_p = FSub.GET_UNREV_WORK(SI);
	si_i = Sub.GET_ITEMADR(AX);
	for (cx = 0; cx < 6; cx++) {
		DI = _DI_p[cx];
		if (DI.FG_EXIST == 0) continue;
		Magic.FIGHT_HP_UP(DI, si_i.IT_HP);
		DI.FG_COLOR = 13;	// カラー=ＨＰ回復
	}
}

/**
 * Sets the actor's HP and the HP of all six opposing slots to 0, whether each slot exists or not.
 */
void AREA_USESOL(/*WK_FG_PTR*/FIGHT_S SI) {
	int cx;
	/*WK_FG_PTR*/FIGHT_S[] _DI_p;
	FIGHT_S DI;
	SI.FG_HPNOW = 0;
	_DI_p = FSub.GET_REV_WORK(SI);
	for (cx = 0; cx < 6; cx++) {
		DI = _DI_p[cx];
		DI.FG_HPNOW = 0;
	}
}

/**
 * Lowers each existing enemy to three quarters of its original defence, e.g. 50 - 12 = 38, with
 * the result kept at 0 or above.
 */
void AREA_E_DEFDW(/*WK_FG_PTR*/FIGHT_S SI) {
	int cx;
	/*WK_FG_PTR*/FIGHT_S[] _DI_p;
	FIGHT_S DI;
	_DI_p = FSub.GET_REV_WORK(SI);
	for (cx = 0; cx < 6; cx++) {
		DI = _DI_p[cx];
		if (DI.FG_EXIST == 0) continue;
		DI.FG_DEF = Math.max(DI.FG_DEFORG - DI.FG_DEFORG / 4, 0);
	}
}

/**
 * Calls helper unit 74 through MAGIC_HELPUNIT.
 */
void AREA_HELP_TONA(/*WK_FG_PTR*/FIGHT_S SI) {
	Magic.MAGIC_HELPUNIT(SI, 74);
}

void AREA_HELP_AKUMA(/*WK_FG_PTR*/FIGHT_S SI) {
	int[] RND_HELP17 = {
/*+0*/	75,
/*+1*/	77,
/*+2*/	78,
/*+3*/	96,
/*+4*/	97,
/*+5*/	99
	};
	// RND_VAL(6) yields 0 to 5, one index for each of the six entries.
	Magic.MAGIC_HELPUNIT(SI, RND_HELP17[Comm.RND_VAL(6)]);
}

void AREA_HELP_AKUR(/*WK_FG_PTR*/FIGHT_S SI) {
	int[] RND_HELP18 = {
/*+0*/ 79,
/*+1*/ 80,
/*+2*/ 81,
/*+3*/ 82
	};
	// Picks one of four helper numbers with RND_VAL(4).
	Magic.MAGIC_HELPUNIT(SI, RND_HELP18[Comm.RND_VAL(4)]);
}

void AREA_HELP_BIRD(/*WK_FG_PTR*/FIGHT_S SI) {
	int[] RND_HELP19 = {
/*+0*/ 70,
/*+1*/ 71,
/*+2*/ 72,
/*+3*/ 73};
	// Picks one of four helper numbers with RND_VAL(4).
	Magic.MAGIC_HELPUNIT(SI, RND_HELP19[Comm.RND_VAL(4)]);
}

void ONE_HEAL(/*WK_FG_PTR*/FIGHT_S SI) {
	// Heals a quarter of (max HP plus a random 0 to 15), e.g. FG_HPORG 100 and a roll of 7 give
	// 107 / 4 = 26.
	int upp = (Comm.RND_VAL(16) + SI.FG_HPORG) / 4;
	Magic.FIGHT_HP_UP(SI, upp);
	SI.FG_COLOR = 13;	// 自分の人プロセスの カラー=ＨＰ回復
}

/*	ダメージ計算処理
 *	In:	AH ←攻撃種類（０なら通常、１以上なら魔法）
 *		SI ←攻撃キャラワーク
 *	Out:キャラワーク攻撃ダメージセット
 */

void AREA_DAMAGE(/*WK_FG_PTR*/FIGHT_S SI, int AH /*INT*/) {
	// Marks the action area, applies damage to each existing opposing unit whose standing cells
	// hit it, and leaves STAT_CHR on the last unit hit. The marks are cleared at the end so they
	// do not carry into the next area calculation.
	FSub.MAKE_ACT_AREA(SI, SI.FG_POS, AH == 2 ? 1 : AH);	// 行動範囲マークセット
	/*WK_FG_PTR*/FIGHT_S[] _DI_p = FSub.GET_REV_WORK(SI);	// 攻撃キャラの相手側キャラワーク
	for (int cx = 0; cx < 6; cx++) {
		FIGHT_S DI = _DI_p[cx];
		if (DI.FG_EXIST == 0) continue;
		if (!(FSub.HIT_STAND_POS(DI, DI.FG_POS))) continue;
		FSub.SET_DAMAGE_1(SI, DI, AH);			// ダメージセット
		STAT_CHR = DI;							// ステータス表示キャラ
	}
	FSub.CLEAR_ACT_AREA();					// 行動範囲マーククリア
}

/**
 * Each time an animation ends, the flag is cleared and the magic moves on through MAGIC_DO2; it
 * returns true once MAGIC_FLAG is 255, which ends DO_AC_TBL's loop.
 */
boolean DO_ACTION(/*WK_FG_PTR*/FIGHT_S SI) {
	if (ATANM_END != 0) {
		ATANM_END = 0;
		Magic.MAGIC_DO2(SI, SI.FG_MAGIC);
	}
	if (Magic.MAGIC_FLAG == 255)
		return true;
	return false;
}

/**
 * Runs once per frame during a player unit's turn. It highlights the actor, shows the move area
 * and reads the mouse. While MS_BTN bit 7 is set, it only previews the target cell; on a frame
 * where bit 7 is clear it walks the unit there and runs the icon menu loop until an icon is chosen
 * or the choice is dropped.
 */
void PLAYER_OPERATE(/*WK_FG_PTR*/FIGHT_S SI) {
	int CX, DX, AL;
	SI.FG_COLOR = 7;
	SI.FG_FLAG = Z80._SET(2, SI.FG_FLAG);
	FSub.MAKE_MOVE_AREA(SI, SI.FG_POS);// 移動場所マークセット
	FSub.MARK_STAND_POS(SI, SI.FG_POS, 200, 6);
	if (Work.WINDOW_DRAG != 0) return;		// ウィンドウの移動操作中
	if (Work.SWINDOW_DRAG != 0) return;		// ウィンドウの移動操作中
	if (Work.DWINDOW_DRAG != 0) return;		// ウィンドウの移動操作中
	// A rune chosen through RUNE_P on an earlier frame is carried out here and takes the whole
	// turn.
	if (RUNE_CMD != 0) {
		ACTION(SI, 4);
		RUNE_CMD = 0;
		FSub.NEXT_ATCHR();		// 次の攻撃キャラへ
		return;
	}
	CX = Work.MOUS_X;
	DX = Work.MOUS_Y;
	AL = WHERE_WIN(CX, DX);
	// WHERE_WIN codes from 0x81 up either end the frame or start a window drag; 0x80 and grid
	// indexes carry on below.
	switch (AL) {
	case 0x80:						// どこでもない
		break;
	case 0x81:						// フレーム
		return;
	case 0x82:						// ウィンドウのタイトル部分
		// Records the mouse and window origin; WINDOWS_DRAG later moves the window by the mouse's
		// offset from this base.
		Work.WINDOW_DRAG = 1;			// ドラッグON
		DRAG_BASEX = CX;				// 基準Ｘ座標
		DRAG_BASEY = DX;				// 基準Ｙ座標
		DRAG_WINX = Work.WINDOW_X;	// ウィンドウＸ座標
		DRAG_WINY = Work.WINDOW_Y;	// ウィンドウＹ座標
		return;
	case 0x92:						// SWINDOW中
		Work.SWINDOW_DRAG = 1;			// ドラッグON
		DRAG_BASEX = CX;				// 基準Ｘ座標
		DRAG_BASEY = DX;				// 基準Ｙ座標
		DRAG_WINX = Work.SWINDOW_X;	// ウィンドウＸ座標
		DRAG_WINY = Work.SWINDOW_Y;	// ウィンドウＹ座標
		return;
	case 0xA2:						// DWINDOW中
		Work.DWINDOW_DRAG = 1;			// ドラッグON
		DRAG_BASEX = CX;				// 基準Ｘ座標
		DRAG_BASEY = DX;				// 基準Ｙ座標
		DRAG_WINX = Work.DWINDOW_X;	// ウィンドウＸ座標
		DRAG_WINY = Work.DWINDOW_Y;	// ウィンドウＹ座標
		return;
	}
	WINDOW_XY = AL;
	// A grid index from the position window selects the unit standing there: a POS_WORK low nibble
	// of 3 shows FIGHT_WORK[2] in the status window.
	if (AL >= 0 && AL < 64+1) {
		int al = POS_WORK(AL) & 0xF;
		if (al != 0) STAT_CHR = FIGHT_WORK[al - 1];
	}
	// Outside all windows, the icon panel is tested and the cell comes from the diamond hit test;
	// -1 means no cell, so the frame ends.
	if (AL == 0x80) {		// どこでもない
		PANEL_CALLED = 1;
		Mouse.PANEL_(null);
		/*WK_FG_PTR*/FIGHT_S _si = WHERE_CHR(CX, DX);
		if (_si != null) STAT_CHR = _si;
		AL = WHERE_HISI(CX, DX);
		if (AL == -1) return;
	}
	// Only cells this unit may stand on get past this point.
	if (FSub.CHECK_STAND_POS(SI, AL) == false) return;
	Mouse.MOUSE_PATTRN(4);			// マウスパターン
	FSub.MARK_STAND_POS(SI, AL, 200, 2);		// 移動場所マーク
	/*WK_FG_PTR*/FIGHT_S _si = WHERE_CHR(CX, DX);
	if (_si != null) FLASH_MODE = 1;			// 点滅スピードアップ
	if (Z80._BIT(7, Work.MS_BTN) != 0) return;
	FLASH_MODE = 0;
	// FG_POSSAV lets a cancelled action or a dropped drag put the unit back.
	SI.FG_POSSAV = SI.FG_POS;				// 元座標セーブ
	if (AL != SI.FG_POS) {
		DDA_MOVE(SI, AL);					// ＤＤＡ移動
		CHR_MOVE(SI, AL);					// 位置ワークセット
	}
	// The icon bar opens near the mouse, and DRAG_CHR tells SELECT_ACTION which unit it acts on.
	SET_AICON_1(SI, Work.MOUS_X, Work.MOUS_Y);			// アイコンセット
	DRAG_CHR = SI;							// ドラッグキャラセット
	FSub.CLEAR_MOVE_AREA();			// マーククリア
	Tool.KEY_CL();
	// The menu loop draws its own frames; the pushed icon index 0 to 3 becomes ACTION's action
	// number, and a result of 0 restores the saved position.
	do {
		if (SELECT_ACTION() != false) {
			Tool.KEY_CL();
			/*INT*/int ax = ACTION(SI, ACT_ICON_PUSH);		// 行動処理
			if (ax != 0) FSub.NEXT_ATCHR();	// 次の攻撃キャラへ
			else {
				FSub.ERS_POSWORK_CHR(SI);				// キャラを消す
				SI.FG_POS = SI.FG_POSSAV;				// 元座標セット
				FSub.SET_POSWORK_CHR(SI);				// 位置ワークセット
				POS2XY(SI.FG_POSSAV);
				SI.FG_X = POS2XY_CH;			// Ｘ座標更新
				SI.FG_Y = POS2XY_CL;			// Ｙ座標更新
			}
		}
		// Hovering icon 0 previews area mode 1 and icon 2 previews mode 0; the marks are cleared
		// after each frame.
		if (ACT_ICON_TOUCH == 0) {
			FSub.MAKE_ACT_AREA(SI, SI.FG_POS, 1);	// 行動場所計算
		} else if (ACT_ICON_TOUCH == 2) {
			FSub.MAKE_ACT_AREA(SI, SI.FG_POS, 0);	// 行動場所計算
		}
		SCREEN_JOB();
		FSub.CLEAR_ACT_AREA();
	} while (ACT_ICON_FLG != 0);
	Tool.KEY_CL();
}

/**
 * Enemy turns are decided entirely by FThink.ENEMY_MAIN.
 */
void ENEMY_OPERATE(/*ATK_PTR*/FIGHT_S SI) {
	fthink.ENEMY_MAIN(SI);
}

/**
 * After an icon push, ACT_ICON_WAIT counts down from 4, so the fourth call closes the bar, marks
 * DRAG_CHR as done and returns true. A frame with MS_BTN bit 5 clear sends the unit back to
 * FG_POSSAV and closes the bar, returning false.
 */
boolean SELECT_ACTION() {
	if (ACT_ICON_PUSH != -1) {	// 行動を決定
		if (--ACT_ICON_WAIT == 0) {	// ウェイトカウンタ
			ACT_ICON_FLG = 0;
			DRAG_CHR.FG_DONE = 1;
			return true;
		}
	}
	if (Z80._BIT(5, Work.MS_BTN) == 0) {
		FIGHT_S SI = DRAG_CHR;		// ドラッグキャラ
		CHR_MOVE(SI, SI.FG_POSSAV);
		ACT_ICON_FLG = 0;
	}
	return false;
}

/**
 * Current screen point of a unit moving through DDA_MOVE; V_Y is at half scale and is doubled when
 * drawn.
 */
static int V_Y = 0;
static int V_X = 0;
static _POSTAB POSTAB;
static int WINDOWS_DRAG_CX;
static int WINDOWS_DRAG_DX;

/**
 * Animates a unit walking from its cell to cell AL. Both cells are turned into screen points with
 * POS2XY and FSub.XY2VXY(), with Y halved for the stepper. While it walks, FG_COLOR -1 hides the
 * normal draw and SORT_MODE 1 sorts put requests by bottom edge only. Each frame takes up to four
 * DDA steps and draws the unit at priority 0 through CHR_PUT_FREE. FG_POS and FG_COLOR are
 * restored afterwards, and the caller's CHR_MOVE commits the cell.
 */
void DDA_MOVE(/*WK_FG_PTR*/FIGHT_S SI, int AL /*INT*/) {
	POS2XY(AL);
	FSub.XY2VXY();
	int dh = FSub.XY2VXY_CX;
	int dl = FSub.XY2VXY_DX / 2;
	int M1L = SI.FG_POS;
	POS2XY(SI.FG_POS);
	FSub.XY2VXY();
	int ch = FSub.XY2VXY_CX;
	int cl = FSub.XY2VXY_DX / 2;
	V_Y = cl;
	V_X = ch;
	SI.DDA.resetDDA(ch, cl, dh, dl);
	int p_AL = SI.FG_POS;
	int p_AH = SI.FG_COLOR;
	SI.FG_POS = -1;				// 移動中は通常表示しない
	SI.FG_COLOR = -1;
	Work.SORT_MODE = 1;
	while (!ANYSTEP_DDA(SI, 4)) {
		int cx = V_X - SI.FG_XOFSB;
		int dx = V_Y * 2 - SI.FG_YOFS;
		int bx = NORM_ANIME(SI, CHR_OFS[SI.FG_GNUM]);
		CHR_PUT_FREE(SI, cx, dx, 5, Work.PMEM_PAGE, bx);
		FSub.MAKE_MOVE_AREA(SI, M1L);
		SCREEN_JOB();
		Tool.KEY_CL();
	}
	Work.SORT_MODE = 0;
	SI.FG_POS = p_AL;
	SI.FG_COLOR = p_AH;
}

/**
 * Takes up to CX steps and returns true as soon as the stepper reports it has finished.
 */
boolean ANYSTEP_DDA(/*WK_FG_PTR*/FIGHT_S SI, int CX) {
	for (int c = 0; c < CX; c++) {
		if (ONESTEP_DDA(SI)) return true;
	}
	return false;
}

/**
 * Adds one step's deltas to V_X and V_Y unless the counter is already zero, and reports whether it
 * is zero now.
 */
boolean ONESTEP_DDA(/*WK_FG_PTR*/FIGHT_S SI) {
	if (!SI.DDA.isBLzero()) {
		ThinkDDA.Pair pair = SI.DDA.OneStepDecBL();
		V_X += pair.delta_x;
		V_Y += pair.delta_y;
	}
	return SI.DDA.isBLzero();
}

/**
 * Erases the unit while FG_POS still holds the old cell, then stores the new cell and grid
 * coordinates.
 */
void CHR_MOVE(/*WK_FG_PTR*/FIGHT_S SI, int AL /*INT*/) {
	FSub.ERS_POSWORK_CHR(SI);		// 位置ワークのキャラクタを消す
	SI.FG_POS = AL;
	FSub.SET_POSWORK_CHR(SI);		// 位置ワークにセット
	POS2XY(AL);
	SI.FG_X = POS2XY_CH;			// Ｘ座標更新
	SI.FG_Y = POS2XY_CL;			// Ｙ座標更新
}

/**
 * Returns 0 for a point inside x 400 to 447 and y 328 to 385, and -1 anywhere else.
 */
int WHERE_ICON(int CX, int DX) {
	if (CX >= 400 && CX < 448) {
		if (DX >= 328 && DX < 386) {
			return 0;
		}
		return -1;
	}
	return -1;
}

/*	Out:	位置番号, 0x81:フレーム, 0x82:タイトル,
 *		0x92:SWINDOW, 0xA2:DWINDOW, 0x80:どこでもない
 */
int WHERE_WIN(int CX, int DX) {
	// Tests the windows in a fixed order, so where windows overlap the position window wins over
	// the status window, which wins over the damage window.
	int AL = _WHERE_WIN(CX, DX);
	if (AL != -1) return AL;
	AL = WHERE_SWIN(CX, DX);
	if (AL != -1) return 0x92;
	AL = WHERE_DWIN(CX, DX);
	if (AL != -1) return 0xA2;
	return 0x80;
}

/**
 * The window X is in 8-pixel columns and Y is in pixels, for a box of 96 by 152. The top 16 rows
 * are the title, and the 8-pixel edges are the frame. Inside, 16-pixel cells give row*8+column:
 * offset (40,50) gives column 2, row 2, so 18. The largest index is 7*8+4 = 60.
 */
int _WHERE_WIN(int CX, int DX) {
	if (Work.WINDOW_FLG == 0) return -1;
	CX -= Work.WINDOW_X * 8;
	DX -= Work.WINDOW_Y;
	if (CX >= 0 && CX < 96) {
		if (DX >= 0 && DX < 152) {
			if (DX < 16) return 0x82;
			if (CX < 8) return 0x81;
			if (CX >= 88) return 0x81;
			if (DX >= 144) return 0x81;
			CX = (CX - 8) / 16;
			DX = (DX - 16) / 16;
			return DX * 8 + CX;
		}
		return -1;
	}
	return -1;
}

/**
 * A hit anywhere in the visible 128 by 168 box counts.
 */
int WHERE_SWIN(int CX, int DX) {
	if (Work.SWINDOW_FLG == 0) return -1;
	CX -= Work.SWINDOW_X * 8;
	DX -= Work.SWINDOW_Y;
	if (CX >= 0 && CX < 128) {
		if (DX >= 0 && DX < 168) {
			return 0x92;
		}
		return -1;
	}
	return -1;
}

/**
 * A hit anywhere in the visible 208 by 40 box counts.
 */
int WHERE_DWIN(int CX, int DX) {
	if (Work.DWINDOW_FLG == 0) return -1;
	CX -= Work.DWINDOW_X * 8;
	DX -= Work.DWINDOW_Y;
	if (CX >= 0 && CX < 208) {
		if (DX >= 0 && DX < 40) {
			return 0xA2;
		}
		return -1;
	}
	return -1;
}

/*WK_FG_PTR*/FIGHT_S WHERE_CHR(int CX, int DX) {
	// SORT_WORK is ordered by FG_POS, so scanning from the end checks the front-most units first
	// and returns the first bounding box that holds the point.
	for (int cx = 0; cx < SORT_CNT; cx++) {
		FIGHT_S SI = SORT_WORK[SORT_CNT - cx - 1];	// 手前から調べる
		int ax = SI.FG_Y * 8 + SI.FG_X;
		int px = (POS_TABLE[ax][0] - SI.FG_XOFSB) * 8;
		if (px < 0) px = 0;
		int py = POS_TABLE[ax][1] - SI.FG_YOFS;
		if (py < 0) py = 0;
		if (CX >= px && CX < px + SI.FG_XSIZE && DX >= py && DX < py + SI.FG_YSIZE) {
			return SI;
		}
	}
	return null;
}

int WHERE_HISI(int CX, int DX) {
	// Diamond test against each cell centre, with width counting half: centre (392,96) and mouse
	// (410,100) give 18/2 + 4 = 13, below 25, so cell 0. The scan stops at the xt -1 sentinel.
	for (int si = 0; POSTAB.data[si].xt != -1; si++) {
		int ax = CX - POSTAB.data[si].xt;
		int bx = DX - POSTAB.data[si].yt;
		if (ax < 0) ax = -ax;
		if (bx < 0) bx = -bx;
		if (ax / 2 + bx < 25) {		// ひし形の内側
			return POSTAB.data[si].pnum;
		}
	}
	return -1;
}

/**
 * Holds 8 rows of 5 cell centres plus a sentinel, 41 entries. Moving one column goes 48 right and
 * 24 down, and each new row starts 48 left and 24 lower; e.g. row 1, column 0 is (344,120) with
 * pnum 8.
 */
class _POSTAB {
	final int XSIZE = 48;
	final int YSIZE = 24;
	POSTAB_DATA[] data = new POSTAB_DATA[41];

	class POSTAB_DATA {
		/*POS*/int pnum;
		/*POSTB*/int xt;
		/*POSTB*/int yt;
		POSTAB_DATA(int p,int x,int y) {
			pnum = p;
			xt = x;
			yt = y;
		}
	}

	_POSTAB() {
		int XBASE = 392;
		int YBASE = 96;
		int PNUM = 0;
		int dp = 0;
		for (int y = 0; y < 8; y++) {
			int XT = XBASE;
			int YT = YBASE;
			for (int x = 0; x < 5; x++) {
				data[dp++] = new POSTAB_DATA(PNUM + x, XT, YT);
				XT += XSIZE;
				YT += YSIZE;
			}
			XBASE -= XSIZE;
			YBASE += YSIZE;
			PNUM += 8;
		}
		data[dp++] = new POSTAB_DATA(-1,-1,-1);
	}
}

/**
 * CX and DX come in as the window's width in columns and its height, and become the largest
 * allowed X (80-CX) and Y (400-DY). While MS_BTN bit 7 is clear, the new origin is the start
 * origin plus the mouse offset: base X 100, mouse 140 and WINX 4 give (40+32)/8 = 9. A set bit 7
 * returns -1, which ends the drag.
 */
int WINDOWS_DRAG(/*INT*/int CX,/*INT*/int DX) {
	if (Z80._BIT(7, Work.MS_BTN) == 0) {
		CX = 80 - CX;
		DX = 400 - DX;
		Mouse.MOUSE_PATTRN(8);
		WINDOWS_DRAG_CX = (Work.MOUS_X - DRAG_BASEX + DRAG_WINX * 8) / 8;
		WINDOWS_DRAG_DX = Work.MOUS_Y - DRAG_BASEY + DRAG_WINY;
		if (WINDOWS_DRAG_CX < 0) WINDOWS_DRAG_CX = 0;
		if (WINDOWS_DRAG_CX >= CX) WINDOWS_DRAG_CX = CX;
		if (WINDOWS_DRAG_DX < 0) WINDOWS_DRAG_DX = 0;
		if (WINDOWS_DRAG_DX >= DX) WINDOWS_DRAG_DX = DX;
	} else {
		WINDOWS_DRAG_CX = -1;
	}
	return WINDOWS_DRAG_CX;
}

/**
 * Moves the window if it is being dragged, copies its image, then overlays unit arrows and marked
 * cells for the 5 by 8 grid; SUDENI is reset so each unit's arrow is drawn at most once per frame.
 */
void WINDOWS_PUT() {
	if (Work.WINDOW_FLG == 0) return;
	if (Work.WINDOW_DRAG != 0) {
		Mouse.MOUSE_PATTRN(4);
		if (WINDOWS_DRAG(96 / 8, 152) != -1) {
			Work.WINDOW_X = WINDOWS_DRAG_CX;
			Work.WINDOW_Y = WINDOWS_DRAG_DX;
		} else {
			Work.WINDOW_DRAG = 0;
		}
	}
	for (int c = 0; c < 12; c++) SUDENI[c] = 0;

/* ウィンドウ表示 */
	int DX = Work.WINDOW_Y * 80 + Work.WINDOW_X;	// 位置
	// SI keeps running across planes, so each plane's image follows the previous plane's image in
	// PMEM_PAGE.
	int SI = 1101840;

	byte[] dst_vram = Vram.vram_act;
	for (int plane = 0; plane < Vram._p_max; plane += Vram._plane) {
		/*MEM_PTR*/int di = DX;
		for (int cx = 0; cx < 152; cx++) {
			for (int rept = 0; rept < 12; rept++) {
				dst_vram[plane + di + rept] = Work.PMEM_PAGE[SI++];
			}
			di += 80;
		}
	}

	int si = 0;
	// 1281 is 16 lines of 80 bytes plus one byte, which skips the title bar and the left border to
	// reach cell 0; cells are 2 bytes apart across and 1280 apart down.
	DX += 1281;
	for (int cy = 0; cy < 8; cy++) {
		/*MEM_PTR*/int _dx = DX;
		for (int cx = 0; cx < 5; cx++) {
			int al = POS_WORK(si + cx);
			if ((al & 0xF) != 0) PUT_ARROW(al & 0xF, _dx);
			if ((al & 0xF0) != 0) FILL_ATR(_dx);
			_dx += 2;
		}
		si += 8;
		DX += 1280;
	}
}

/**
 * AL's low nibble is a 1-based slot number, and the SUDENI guard draws one arrow per unit even
 * when it covers several cells. Colour 13 with pattern offset 224 goes to units whose FG_FLAG bit
 * 0 is clear, and colour 2 with offset 0 to the others; FG_SIZE selects the pattern shape.
 */
void PUT_ARROW(int AL /*INT*/,/*MEM_PTR*/int DX) {
	AL = Comm.DECNZ(AL);
	if (SUDENI[AL] != 0) return;
	SUDENI[AL] = 1;
	/*WK_FG_PTR*/FIGHT_S SI = SEARCH_FGID(AL);		// ＩＤ番号ワークアドレス
	if (SI == null) return;
	int AH = (Z80._BIT(0, SI.FG_FLAG) == 0 ? 13 : 2);
	GRCG egc = new GRCG(AH);
	switch (SI.FG_SIZE) {
	case 0:
		PUT_ARROW_siz_s(egc, DX, AH == 13 ? 224 : 0);
		break;
	case 1:
		PUT_ARROW_siz_m(egc, DX, AH == 13 ? 224 : 0);
		break;
	case 2:
		PUT_ARROW_siz_l(egc, DX, AH == 13 ? 224 : 0);
		break;
	}
}

/**
 * Sixteen lines of 2 bytes each.
 */
void PUT_ARROW_siz_s(GRCG egc,/*MEM_PTR*/int di,int psi) {
	int si = Work._ARROW_S + psi;
	for (int cx = 0; cx < 16; cx++) {
		egc.write(di + 0, Work.ARROW[si++]);
		egc.write(di + 1, Work.ARROW[si++]);
		di += 80;
	}
}

/**
 * Thirty-two lines of 2 bytes each.
 */
void PUT_ARROW_siz_m(GRCG egc,/*MEM_PTR*/int di,int psi) {
	int si = Work._ARROW_M + psi;
	for (int cx = 0; cx < 32; cx++) {
		egc.write(di + 0, Work.ARROW[si++]);
		egc.write(di + 1, Work.ARROW[si++]);
		di += 80;
	}
}

/**
 * Thirty-two lines of 4 bytes each.
 */
void PUT_ARROW_siz_l(GRCG egc,/*MEM_PTR*/int di,int psi) {
	int si = Work._ARROW_L + psi;
	for (int cx = 0; cx < 32; cx++) {
		egc.write(di + 0, Work.ARROW[si++]);
		egc.write(di + 1, Work.ARROW[si++]);
		egc.write(di + 2, Work.ARROW[si++]);
		egc.write(di + 3, Work.ARROW[si++]);
		di += 80;
	}
}

/*	In:	AL ←ＩＤ番号
 *	Out:見つかれば キャラワーク、無ければ null
 */
/*WK_FG_PTR*/FIGHT_S SEARCH_FGID(int AL /*INT*/) {
	// Linear search of all twelve slots, existing or not; the first FG_ID match wins.
	for (int c = 0; c < FIGHT_CNT; c++) {
		FIGHT_S SI = FIGHT_WORK[c];
		if (SI.FG_ID == AL) return SI;
	}
	return null;
}

/**
 * One flag per FIGHT_WORK slot, marking arrows already drawn this frame.
 */
static int SUDENI[] = new int[12];

/**
 * Picture offsets for action icons 0, 1 and 3; ACT_ICON_PUT adds 0x100000 before drawing.
 */
static final int AICN_1 = 64 * 300;
static final int AICN_2 = 64 * 308;
static final int AICN_3 = 64 * 316;

/**
 * Inverts a 16-line by 2-byte cell in the green plane; XOR means a second call restores it.
 */
void FILL_ATR(/*MEM_PTR*/int dx) {	// 背景アトリビュート
	byte[] dst_vram = Vram.vram_act;
	/*MEM_PTR*/int di = dx + Vram._green;
	for (int line = 0; line < 16; line++) {
		dst_vram[di + 80 * line + 0] ^= 0xff;
		dst_vram[di + 80 * line + 1] ^= 0xff;
	}
}

/**
 * Shows STAT_CHR, or ATTACK_CHR when STAT_CHR is null, after any drag update.
 */
void SWINDOW_PUT() {
	if (Work.SWINDOW_FLG == 0) return;
	if (Work.SWINDOW_DRAG != 0) {
		Mouse.MOUSE_PATTRN(4);
		if (WINDOWS_DRAG(16, 168) != -1) {
			Work.SWINDOW_X = WINDOWS_DRAG_CX;
			Work.SWINDOW_Y = WINDOWS_DRAG_DX;
		} else {
			Work.SWINDOW_DRAG = 0;
		}
	}
	/*WK_FG_PTR*/FIGHT_S SI = STAT_CHR;
	if (SI == null) SI = ATTACK_CHR;
	if (SI != null) {
		int DX = Work.SWINDOW_Y * 80 + Work.SWINDOW_X;
		FSub.FPERSON_STAT(SI, DX);
	}
}

/**
 * Draws the damage window frame, then HP figures and a bar while DAMAGE_TO is set. The bar is
 * min(damage, max HP)*64/max/4 byte columns: 30 damage on 120 HP gives 16/4 = 4. Once DAMAGE_CNT
 * reaches 16 the display is cleared.
 */
void DWINDOW_PUT() {
	if (Work.DWINDOW_FLG == 0) return;
	if (Work.DWINDOW_DRAG != 0) {
		Mouse.MOUSE_PATTRN(4);
		if (WINDOWS_DRAG(26, 40) != -1) {
			Work.DWINDOW_X = WINDOWS_DRAG_CX;
			Work.DWINDOW_Y = WINDOWS_DRAG_DX;
		} else {
			Work.DWINDOW_DRAG = 0;
		}
	}
	int DX = Work.DWINDOW_Y * 80 + Work.DWINDOW_X;
	Pict.WRITE(Work.DSTAT, 0, DX);
	if (DAMAGE_TO == null) return;
	/*WK_FG_PTR*/FIGHT_S SI = DAMAGE_TO;
	Sub.NUM_DISP(DX + 1298, SI.FG_HPNOW);
	Sub.NUM_DISP(DX + 1298 + 4, SI.FG_HPORG);
	int AX = Work.DAMAGE_VAL;
	int BX = SI.FG_HPORG;
	// A zero max HP is treated as 1 so the division cannot fail.
	if (BX == 0) BX = 1;
	if (AX >= BX) AX = BX;
	AX = AX * 64 / BX / 4;		// ダメージバーの長さ
	DX += 1361;
	for (int ax = 0; ax < AX; ax++) {
		DWINDOW_put1_12(DX++);
	}
	if (++Work.DAMAGE_CNT >= 16) {
		Work.DAMAGE_CNT = -1;
		DAMAGE_TO = null;
		Work.DAMAGE_VAL = -1;
	}
}

/**
 * Writes one byte column 12 lines tall on each plane, taking 12 bytes of DBAR_PAT per plane.
 */
void DWINDOW_put1_12(/*MEM_PTR*/int dx) {
	byte[] dst_vram = Vram.vram_act;
	int si = 0;
	for (int plane = 0; plane < Vram._p_max; plane += Vram._plane) {
		for (int rept = 0; rept < 12; rept++) {
			dst_vram[plane + dx + rept * 80] = DBAR_PAT[si++];
		}
	}
}

/**
 * The mouse X becomes a byte column 6 to the left, kept in 0 to 60; Y moves 24 down, kept in 0 to
 * 336. Four icons 4 columns wide and 32 tall sit 4 columns apart.
 */
void SET_AICON_1(FIGHT_S SI,/*INT*/int CX,/*INT*/int DX) {
	if ((CX = (CX / 8 - 6)) < 0) CX = 0;
	if (CX >= 60) CX = 60;
	DX = DX + 24;
	if (DX < 0) DX = 0;
	if (DX >= 336) DX = 336;
	ACT_ICON_X = CX;
	ACT_ICON_Y = DX;
	ACT_ICON_FLG = 1;
	ACT_ICON_NUM = 4;
	ACT_ICON_PUSH = -1;
	ACT_ICON_WAIT = 0;
	ACT_ICON_S DI;	// ACT_ICON_PTR
	DI = ACT_ICON_WORK[0];DI.AI_X = CX + 1;DI.AI_Y = DX + 8;
						DI.AI_XSIZE = 4;DI.AI_YSIZE = 32;
						DI.AI_NORM = AICN_1;
	DI = ACT_ICON_WORK[1];DI.AI_X = CX + 5;DI.AI_Y = DX + 8;
						DI.AI_XSIZE = 4;DI.AI_YSIZE = 32;
						DI.AI_NORM = AICN_2;
	DI = ACT_ICON_WORK[2];DI.AI_X = CX + 9;DI.AI_Y = DX + 8;
						DI.AI_XSIZE = 4;DI.AI_YSIZE = 32;
	/*INT*/int ax = FSub.GET_LINE_ACT(SI);	// AX = 使用できる攻撃番号
	/*INT*/int bx = Comm.DECNZ(ax);
	// The attack icon picture comes from GET_LINE_ACT: 5 gives bx 4, so 6400 + 2048 = 8448. Values
	// 30 to 52 share picture 25, and 60 and up drop by 31 (61 gives 29).
	if (ax >= 30) {
		if (ax <= 52) {
			bx = 25;
		}
	}
	if (ax >= 60) {
		bx = bx - 31;
	}
	DI.AI_NORM = 6400 + 64 * 8 * bx;	// 攻撃用アイコン番号

	DI = ACT_ICON_WORK[3];DI.AI_X = CX + 13;DI.AI_Y = DX + 8;
						DI.AI_XSIZE = 4;DI.AI_YSIZE = 32;
						DI.AI_NORM = AICN_3;
}

/**
 * Draws the bar background, then each icon; the pushed icon, or the hovered one, is inverted.
 * Hovering records ACT_ICON_TOUCH, and SPACE bit 6 over an icon pushes it and starts a wait of 4
 * frames. A SPACE bit 6 press away from every icon is cleared with KEY_CL.
 */
void ACT_ICON_PUT() {
	if (ACT_ICON_FLG == 0) return;
	MARK_TMP = 0;
	int dx = ACT_ICON_Y * 80 + ACT_ICON_X;
	int bx = 1051296;
	Vram.PUT_PATTRN(Work.PMEM_PAGE, bx, dx, 16 + 2, 48);
	/*INT*/int AX = 0;
	ACT_ICON_TOUCH = -1;
	for (int cx = 0; cx < ACT_ICON_NUM; cx++) {
		ACT_ICON_S SI = ACT_ICON_WORK[cx];
		int BX = SI.AI_NORM;
		/*INT*/int DI = 0;		// 色変え無し
		if (ACT_ICON_PUSH != -1) {
			if (AX == ACT_ICON_PUSH) DI = 2;
		}					// 色変え
		else if (CHECK_IN_RECT(SI) != 0) {
			MARK_TMP = 1;	// マークタイミング
			ACT_ICON_TOUCH = AX;
			if (Z80._BIT(6, Work.SPACE) != 0) {
				DI = 2;		// 色変え
				ACT_ICON_PUSH = AX;
				ACT_ICON_WAIT = 4;
			} else {
				Mouse.MOUSE_PATTRN(4);
				// Any non-zero DI just triggers the inversion; the value itself is not used.
				DI = 8;
			}
		}
		dx = SI.AI_Y * 80 + SI.AI_X;
		Vram.PUT_PATTRN(Work.PMEM_PAGE, 0x100000 + BX, dx, SI.AI_XSIZE, SI.AI_YSIZE);
		if (DI != 0) EFFECT_PATTRN(dx);
		AX++;
	}
	if (MARK_TMP == 0)
	if (Z80._BIT(6, Work.SPACE) != 0) {
		Tool.KEY_CL();
	}
}

static int MARK_TMP = 0;
/**
 * Inverts 32 lines of 4 bytes at the _half plane offset, and a second call restores them.
 */
void EFFECT_PATTRN(/*MEM_PTR*/int dx) {
	byte[] dst_vram = Vram.vram_act;
	/*MEM_PTR*/int di = dx + Vram._half;
	for (int cx = 0; cx < 32; cx++) {
		dst_vram[di + 0] ^= 0xff;
		dst_vram[di + 1] ^= 0xff;
		dst_vram[di + 2] ^= 0xff;
		dst_vram[di + 3] ^= 0xff;
		di += 80;
	}
}

/*BOL*/int CHECK_IN_RECT(ACT_ICON_S SI) {
	// The mouse X is turned into a byte column to match AI_X and AI_XSIZE.
	int CX = Work.MOUS_X / 8;
	int DX = Work.MOUS_Y;
	if (CX >= SI.AI_X && CX < SI.AI_X + SI.AI_XSIZE) {
		if (DX >= SI.AI_Y && DX < SI.AI_Y + SI.AI_YSIZE) {
			return 1;
		}
	}
	return 0;
}

/**
 * Hands out the next of 64 scratch entries; CLEAR_PUTBUF resets the count every frame.
 */
PUTBUF_S GET_PUTBUF() {
	return COMMON_PB[COMMON_PBCNT++];
}

void COPY_PUTBUF(PUTBUF_S SI, PUTBUF_S DI) {
	DI.copy(SI);
}

/**
 * Resets the draw list and the scratch count together; they are always emptied as one.
 */
void CLEAR_PUTBUF() {
	PUTBUF_SCNT = 0;
	PUTBUF_PTR = 0;
	COMMON_PBCNT = 0;
}

/**
 * Stores a reference, not a copy, so an entry must stay unchanged until WRT_PUTBUF draws it.
 */
static void SET_PUTBUF(PUTBUF_S SI) {
	PUTBUF_SCNT++;
	PUTBUF[PUTBUF_PTR++] = SI;
}

//---- MARK ...
void MARK_WRITE() {
	// With FLASH_MODE set, marks are skipped while FANIME_CNT bit 1 is clear, i.e. 2 frames out of
	// every 4.
	if (FLASH_MODE != 0) {
		if ((FANIME_CNT & 2) == 0) return;
	}
	MARK_CTRL();
	MARK_STAT();
}

/**
 * Copies the actor's put request and turns it into a 2 by 4 mark 24 lines above it, with priority
 * 0xF0 so it sorts after the units. The animation frame goes 0, 1, 2, 1 as FANIME_CNT&3 maps 3 to
 * 1.
 */
void MARK_CTRL() {
	/*PUTBUF_PTR*/PUTBUF_S SI = GET_PUTBUF();
	FIGHT_S SI_fs = ATTACK_CHR;				// ▼するキャラプロセスのアドレス
	if (SI_fs == null) return;
	/*PUTBUF_PTR*/PUTBUF_S SI_pb = SI_fs.FG_PB;
	COPY_PUTBUF(SI_pb, SI);
	// For PB_XSIZ 6 the mark sits 2 columns in, or 1 column in when the status mark would land on
	// the same unit.
	int AL = (SI.PB_XSIZ / 2) - 1;
	if (Work.SWINDOW_FLG != 0) {
		if (STAT_CHR == null || STAT_CHR == ATTACK_CHR) {
			AL--;			// 左へ移動
		}
	}
	SI.PB_X = SI.PB_X + AL;
	SI.PB_Y = SI.PB_Y - 24;
	SI.PB_XSIZ = 2;
	SI.PB_YSIZ = 4;
	SI.PB_PRIO = 0xF0;
	SI.PB_POS = -1;
	SI.PB_NEGCOL = 0;
	SI.PB_SRCSEL = Work.FMARK;
	int AX = FANIME_CNT & 3;
	if (AX == 3) AX = 1;
	SI.PB_SRCOFS = 64 * 5 * AX;
	SET_PUTBUF(SI);
}

/**
 * Same mark shape, placed over STAT_CHR (or ATTACK_CHR when it is null) at PB_XSIZ/2 and drawn
 * from frames three patterns further on.
 */
void MARK_STAT() {
	if (Work.SWINDOW_FLG == 0) return;
	/*PUTBUF_PTR*/PUTBUF_S SI = GET_PUTBUF();
	FIGHT_S SI_fs = STAT_CHR;				// ▼するキャラプロセス、または
	if (SI_fs == null) {
		SI_fs = ATTACK_CHR;			// 現在攻撃中のキャラプロセス
		if (SI_fs == null) return;
	}
	/*PUTBUF_PTR*/PUTBUF_S SI_pb = SI_fs.FG_PB;
	COPY_PUTBUF(SI_pb, SI);
	SI.PB_X = SI.PB_X + (SI.PB_XSIZ / 2);
	SI.PB_Y = SI.PB_Y - 24;
	SI.PB_XSIZ = 2;
	SI.PB_YSIZ = 4;
	SI.PB_PRIO = 0xF0;
	SI.PB_POS = -1;
	SI.PB_NEGCOL = 0;
	SI.PB_SRCSEL = Work.FMARK;
	int AX = FANIME_CNT & 3;
	if (AX == 3) AX = 1;
	SI.PB_SRCOFS = 64 * 5 * AX + 64 * 5 * 3;
	SET_PUTBUF(SI);
}

//---- CHR_WRITE ...
/*	人物の描画（キャラクタ）
 *	In:	(FIGHT_WORK)
 *	Out:PUTBUF に描画データセット
 *		(ATANM_END)
 */
void CHR_WRITE() {
	// Queues each existing unit. Idle units use NORM_ANIME; attacking units show the table picture
	// for FG_ATANM and step to the next entry when FG_ATWAIT reaches 0, setting ATANM_END once
	// SET_1FGANM returns -1. FANIME_ADD grows per slot so neighbouring units animate out of phase.
	if (FLASH_MODE != 0) {
		if ((FANIME_CNT & 2) == 0) return;
	}
	for (int c = 0; c < FIGHT_CNT; c++) {	// 対象全部
		/*WK_FG_PTR*/FIGHT_S SI = FIGHT_WORK[c];	// 人物プロセスアドレス
		if (SI.FG_EXIST != 0) {
			int bx = CHR_OFS[SI.FG_GNUM];	// キャラパターン位置
			if (SI.FG_ATTACK == 0) {
				bx = NORM_ANIME(SI, bx);	// 通常アニメ計算
				CHR_PUT(SI, SI.FG_X, SI.FG_Y, SI.FG_COLOR, Work.PMEM_PAGE, bx);
			} else {
				/*INT[]*/int[] DI = SI.FG_ANMTBL;		// アニメテーブル
				/*INT*/int Ax = DI[SI.FG_ATANM * 2 + 1];
				bx = FIGHT_ANIME(SI, bx, Ax);
				CHR_PUT(SI,SI.FG_X, SI.FG_Y, SI.FG_COLOR, Work.PMEM_PAGE, bx);
				if (SI.FG_ATWAIT == 0) {
					SI.FG_ATANM++;
					if (SET_1FGANM(SI) == -1) {
						SI.FG_ATWAIT = 0;
						SI.FG_ATTACK = 0;
						ATANM_END = 1;
					}
				} else SI.FG_ATWAIT--;
			}
		}
		FANIME_ADD++;
	}
}

/**
 * A non-zero table header gives the 4-step cycle 0, 1, 2, 1, otherwise a 3-step cycle 0, 1, 2;
 * e.g. FANIME_ADD 5 and FANIME_CNT 6 give (1+6)&3 = 3, shown as 1.
 */
int NORM_ANIME(/*WK_FG_PTR*/FIGHT_S SI, int BX /*INT*/) {
	/*INT[]*/int[] DI = SI.FG_ANMTBL;		// アニメテーブル
	/*INT*/int ano = FANIME_ADD & 3;
	if (DI[0] != 0) {
		ano = ano + FANIME_CNT;
		ano = ano & 3;
		if (ano == 3) ano = 1;
	} else {
		ano = ano + FANIME3_CNT;
		if (ano >= 3) ano -= 3;
	}
	return BX + GET_1SIZE(SI) * ano;
}

/**
 * After a header at index 0, each entry n is a picture at 1+2n and a wait at 2+2n; the wait is
 * stored and returned, and -1 ends the table.
 */
int SET_1FGANM(/*WK_FG_PTR*/FIGHT_S SI) {
	/*INT[]*/int[] DI = SI.FG_ANMTBL;		// アニメテーブル
	/*INT*/int ax = DI[1 + SI.FG_ATANM * 2 + 1];
	return SI.FG_ATWAIT = ax;
}

/**
 * Attack pictures start two pictures past the base. L size takes picture 0 there and higher
 * numbers from BX+77760 with AX-1; e.g. M size with AX 1 gives BX + 12960*3.
 */
int FIGHT_ANIME(/*WK_FG_PTR*/FIGHT_S SI,/*INT*/int BX,/*INT*/int AX) {
	/*INT*/int DX;
	if (SI.FG_SIZE == 2) {
		if (AX == 0) {
			DX = GET_1SIZE(SI) * 2;
			BX = BX + DX;
		} else {
			BX = BX + 77760;
			AX--;
		}
	} else {
		DX = GET_1SIZE(SI) * 2;
		BX = BX + DX;
	}
	DX = GET_1SIZE(SI) * AX;			// アニメ位置計算
	return BX + DX;
}

/**
 * Bytes per picture: S 5760, M 12960, L 23040.
 */
int GET_1SIZE(/*WK_FG_PTR*/FIGHT_S SI) {
	switch (SI.FG_SIZE) {
	case 0:	// Ｓ
		return 80 * 8 * 9;			// Ｓサイズ 一枚のサイズ
	case 1:	// Ｍ
		return 12960;				// Ｍサイズ 一枚のサイズ
	default:	// Ｌ
		return 80 * 8 * 9 * 4;		// Ｌサイズ 一枚のサイズ
	}
}

/**
 * Collects the existing units, resets their colour to 0, clears FG_FLAG bit 2, then sorts by
 * FG_POS with gap-3 passes and then gap-1 passes until no swap, so lower positions are drawn and
 * scanned first.
 */
void SORT_CHR() {
	int cx = 0;
	for (int c = 0; c < FIGHT_CNT; c++) {
		FIGHT_S SI = FIGHT_WORK[c];
		if (SI.FG_EXIST == 0) continue;
		SI.FG_COLOR = 0;			// 色を通常に戻す
		SI.FG_FLAG = Z80._RES(2, SI.FG_FLAG);
		SORT_WORK[cx++] = SI;
	}
	/*BOL*/int DX;
	do {
		DX = BUBLE_CHR(3, cx);
		if (DX == 0) {
			break;
		}
	} while (true);
	do {
		DX = BUBLE_CHR(1, cx);
		if (DX == 0) {
			break;
		}
	} while (true);
	SORT_CNT = cx;
}

/* バブルソート */

/*BOL*/int BUBLE_CHR(/*INT*/int BX,/*INT*/int CX) {
	/*BOL*/int DX = 0;			// DX = 0: No change
	// One pass compares entries BX apart and returns 1 if any pair was swapped; a gap of at least
	// the count returns 0 at once.
	if (BX >= CX) {
		return DX;
	}
	CX -= BX;
	for (int c = 0; c < CX; c++) {
		/*WK_FG_PTR*/FIGHT_S BP = SORT_WORK[c];
		/*WK_FG_PTR*/FIGHT_S DI = SORT_WORK[c + BX];
		if (DI.FG_POS >= BP.FG_POS) {
			continue;
		}
		SORT_WORK[c] = DI;		// 交換
		SORT_WORK[c + BX] = BP;
		DX = 1;					// CHANGE
	}
	return DX;
}

/*	キャラクタセット
 *	In:	CH,CL ←位置座標
 *		AL ←色（-1 なら表示しない）
 *		BP,BX ←パターン
 */
void CHR_PUT
(/*WK_FG_PTR*/FIGHT_S SI,/*INT*/int CH,/*INT*/int CL,
 /*INT*/int AL,/*MEM_PTR*/byte[] BP,/*INT*/int BX) {
	// Colour -1 hides the unit. Priority is (row+4)*16 + column*2, e.g. column 2, row 3 gives
	// 7*16+4 = 116, always above the 0 of free draws.
	if (AL == -1) {
		return;
	}
	/*PUTBUF_PTR*/PUTBUF_S SI_pb = SI.FG_PB;
	SI_pb.PB_XSIZ = SI.FG_XSIZEB;
	SI_pb.PB_YSIZ = SI.FG_YSIZE / 8;
	SI_pb.PB_NEGCOL = AL;
	SI_pb.PB_POS = -1;
	SI_pb.PB_PRIO = (CL + 4)*16 + CH*2;
	SI_pb.PB_SRCOFS = BX;
	SI_pb.PB_SRCSEL = BP;
	FSub.XY2VXY(CH, CL);
	SI_pb.PB_X = FSub.XY2VXY_CX - SI.FG_XOFSB;	// 画面表示Ｘ座標
	SI_pb.PB_Y = FSub.XY2VXY_DX - SI.FG_YOFS;	// 画面表示Ｙ座標
	SI_pb.PB_Y2 = SI_pb.PB_Y + (SI_pb.PB_YSIZ * 8);
	SI_pb.PB_FLAG = 0;
	SET_PUTBUF(SI_pb);
	// FG_DMANM 1, 2, 3 shows overlay frames 0, 1, 2 and then returns to 0. The overlay is drawn
	// right after the unit with priority+1, and enemy units take patterns 17280 further on.
	if (SI.FG_DMANM != 0) {	/* ダメージアニメ中 */
		/*INT*/int ax = SI.FG_DMANM - 1;
		if (ax == 2) {
			SI.FG_DMANM = 0;
		} else {
			SI.FG_DMANM++;
		}
		/*MEM_PTR*/PUTBUF_S SI_pb2 = GET_PUTBUF();
		COPY_PUTBUF(SI_pb, SI_pb2);
		int bx = 5760 * ax + 7808;
		if (Z80._BIT(0, SI.FG_FLAG) != 0) {
			bx = bx + 17280;	// 敵用パターン
		}
		SI_pb2.PB_SRCSEL = Work.PMEM_PAGE;
		SI_pb2.PB_SRCOFS = 917504 + bx;
		SI_pb2.PB_PRIO++;
		SI_pb2.PB_XSIZ = 12;
		SI_pb2.PB_YSIZ = 12;
		SET_PUTBUF(SI_pb2);
	}
}

/**
 * Priority 0 puts the request first in SORT_PUTBUF's order.
 */
void CHR_PUT_FREE
(/*WK_FG_PTR*/FIGHT_S SI,/*INT*/int CX,/*INT*/int DX,
 /*INT*/int AL,/*MEM_PTR*/byte[] BP,/*INT*/int BX) {
	if (AL == -1) return;
	/*PUTBUF_PTR*/PUTBUF_S SI_pb = SI.FG_PB;
	SI_pb.PB_XSIZ = SI.FG_XSIZEB;
	SI_pb.PB_YSIZ = SI.FG_YSIZE / 8;
	SI_pb.PB_NEGCOL = AL;
	SI_pb.PB_POS = -1;
	SI_pb.PB_PRIO = 0;		// 最大優先
	SI_pb.PB_SRCOFS = BX;
	SI_pb.PB_SRCSEL = BP;
	SI_pb.PB_X = CX;
	SI_pb.PB_Y = DX;
	SI_pb.PB_Y2 = SI_pb.PB_Y + (SI_pb.PB_YSIZ * 8);
	SI_pb.PB_FLAG = 0;
	SET_PUTBUF(SI_pb);
}

/**
 * Draws every queued request in sorted order. PB_FLAG bit 1 hands drawing to the entry's callback;
 * otherwise bit 0 mirrors the picture into PAGE_BUFF at 0, and bit 7 flips it into PAGE_BUFF at
 * 32768, after the mirror when both are set.
 */
void WRT_PUTBUF() {
	/*PUTBUF_PTR*/PUTBUF_S SI;
	SORT_PUTBUF();
	for (int cx = 0; cx < PUTBUF_SCNT; cx++) {
		SI = PUTBUF[cx];
		int dx = SI.PB_Y * 80 + SI.PB_X;
		int CH, CL;
		/*MEM_PTR*/byte[] BP;

		if (Z80._BIT(1, SI.PB_FLAG) != 0) {
			SI.PB_SRCSELEntry.proc(SI, SI.PB_X, SI.PB_Y, dx);
		} else {
			CH = SI.PB_XSIZ;
			CL = SI.PB_YSIZ;
			BP = SI.PB_SRCSEL;
			int BX = SI.PB_SRCOFS;
			if (Z80._BIT(0, SI.PB_FLAG) != 0) {	// 左右反転
				PATTRN_PROT(BP, BX, CH, CL);
				BP = Work.PAGE_BUFF;
				BX = 0;
			}
			if (Z80._BIT(7, SI.PB_FLAG) != 0) {	// 上下反転
				PATTRN_PROT_Y(BP, BX, CH,CL);
				BP = Work.PAGE_BUFF;
				BX = 32768;
			}
			Work.NEG_COL = SI.PB_NEGCOL;
			int _cl = (SI.PB_Y + 256) / 8 - 2;
			int _ch = (SI.PB_X + 48) - 2;
			ChrDrv.PATTRN_WRT2(BP, BX, dx, _ch, _cl, CH, CL);
		}
	}
}

/* バブルソート */

void SORT_PUTBUF() {
	// First a stable split puts every priority-0 request ahead of the rest, then gap-3 and gap-1
	// passes repeat until nothing moves.
	int DI, DX;
	PUTBUF_S[] TMPBUF = new PUTBUF_S[PUTBUF_CNT];
	DI = 0;
	for (int cx = 0; cx < PUTBUF_SCNT; cx++) {
		PUTBUF_S bx = PUTBUF[cx];
		if (bx.PB_PRIO == 0) {
			TMPBUF[DI++] = bx;
		}
	}
	for (int cx = 0; cx < PUTBUF_SCNT; cx++) {
		PUTBUF_S bx = PUTBUF[cx];
		if (bx.PB_PRIO != 0)
			TMPBUF[DI++] = bx;
	}
	for (int cx = 0; cx < PUTBUF_SCNT; cx++) {
		PUTBUF[cx] = TMPBUF[cx];
	}
	do {
		DX = BUBLE_PUTBUF(3, PUTBUF_SCNT);
		if (DX != 0) continue;
		break;
	} while (true);
	do {
		DX = BUBLE_PUTBUF(1, PUTBUF_SCNT);
		if (DX != 0) continue;
		break;
	} while (true);
}

/*	In:	BX ←BUBLE間隔
 *		CX ←最後尾
 *	Out:DX ←１なら交換あり
 */
int BUBLE_PUTBUF(int BX,int CX) {
	// In SORT_MODE 0 the order is by priority, and equal priorities go by bottom edge PB_Y2;
	// SORT_MODE 1, set by DDA_MOVE, orders by PB_Y2 alone.
	int DX = 0;			// DX = 0: No change
	if (BX >= CX) {
		return DX;
	}
	CX -= BX;
	for (int c = 0; c < CX; c++) {
		/*PUTBUF_PTR*/PUTBUF_S BP = PUTBUF[c];
		/*PUTBUF_PTR*/PUTBUF_S DI = PUTBUF[c + BX];
		if (Work.SORT_MODE == 0) {
			if (DI.PB_PRIO == BP.PB_PRIO) {
				if (DI.PB_Y2 >= BP.PB_Y2) {
					continue;
				}
				PUTBUF[c] = DI;		// 交換
				PUTBUF[c + BX] = BP;
				DX = 1;					// CHANGE
			} else {
				if (DI.PB_PRIO >= BP.PB_PRIO) {
					continue;
				}
				PUTBUF[c] = DI;		// 交換
				PUTBUF[c + BX] = BP;
				DX = 1;					// CHANGE
			}
		} else {
			if (DI.PB_Y2 >= BP.PB_Y2) {
				continue;
			}
			PUTBUF[c] = DI;		// 交換
			PUTBUF[c + BX] = BP;
			DX = 1;					// CHANGE
		}
	}
	return DX;
}

/*	PUTBUFの絵部分を左右反転
 *	In:	BP ←元のデータ
 *		BX ←元データ位置
 *		AH,AL ←絵のサイズ
 */
void PATTRN_PROT(/*MEM_PTR*/byte[] BP,/*INT*/int BX,/*INT*/int AH,/*INT*/int AL) {
	/*MEM_PTR*/int di = AH;
	// Handles 5 planes of AL*8 rows; each row of AH bytes is written in reverse order through
	// PROT_TABLE. With AH 2, di starts at 2, fills bytes 1 and 0, then jumps to 4 to fill 3 and 2.
	for (int edx = 0; edx < (AL * 5 * 8); edx++) {
		for (int cl = 0; cl < AH; cl++) {
			int al = Work.PROT_TABLE[BP[BX++] & 0xff];
			Work.PAGE_BUFF[--di] = (byte)al;
		}
		di += (AH * 2);
	}
}

/**
 * EAX is one plane's size. Each of the 5 planes is copied line by line from its last line upward
 * into PAGE_BUFF from 0x8000, so the source's first line lands last.
 */
void PATTRN_PROT_Y(/*MEM_PTR*/byte[] BP,/*INT*/int BX,/*INT*/int AH,/*INT*/int AL) {
	int EDI, EAX;
	EAX = AL * AH * 8;
	EDI = 0x8000 + EAX;
	for (int bp = 0; bp < 5; bp++) {
		int _di = EDI;
		for (int _bx = 0; _bx < AL * 8; _bx++) {
			_di -= AH;
			for (int ecx = 0; ecx < AH; ecx++) {
				Work.PAGE_BUFF[_di + ecx] = BP[BX++];
			}
		}
		EDI += EAX;
	}
}

/**
 * Copies four 32768-byte planes to consecutive blocks of PMEM_PAGE from 327680; VRAM_POP reverses
 * it with the same offsets.
 */
static void VRAM_PUSH() {
	System.arraycopy(Vram.vram_act,     0, Work.PMEM_PAGE, 327680, 32768);
	System.arraycopy(Vram.vram_act, 32768, Work.PMEM_PAGE, 360448, 32768);
	System.arraycopy(Vram.vram_act, 65536, Work.PMEM_PAGE, 393216, 32768);
	System.arraycopy(Vram.vram_act, 98304, Work.PMEM_PAGE, 425984, 32768);
}

static void VRAM_POP() {
	System.arraycopy(Work.PMEM_PAGE, 327680, Vram.vram_act,     0, 32768);
	System.arraycopy(Work.PMEM_PAGE, 360448, Vram.vram_act, 32768, 32768);
	System.arraycopy(Work.PMEM_PAGE, 393216, Vram.vram_act, 65536, 32768);
	System.arraycopy(Work.PMEM_PAGE, 425984, Vram.vram_act, 98304, 32768);
}

/*	戦闘コマンドアイコンに触れたときの処理
 */

class ICONR extends PanelEntry {
	 /**
	  * Hover handler for the command icons: it changes the cursor and draws picture
	  * FICON_GTBL[AL][1]+1 at the icon's VRAM address; ICONP uses +2 for the pressed picture.
	  */
	 int proc(/*RCT_LST_PTR*/Panel BX,/*INT*/int CL,Tos tos) {
		Mouse.MOUSE_PATTRN(Work.ICON, 32 * 100);	// アイコンパターン変化
		int AL = WHICH_ICON(BX);
		_PUSHED_CLEAR();
		Work.ICON_PUSHED = AL;
		Work.ICON_PSTAT = 1;
		/*INT*/int vram_dx = FICON_GTBL[AL][0];
		/*INT*/int pict_ax = FICON_GTBL[AL][1];
		pict_ax += 1;
		/*INT*/int bx = Pict.PICT_SEARCH(Work.FICON, pict_ax);
		Pict.WRITE(Work.FICON, bx, vram_dx);
		return 0;
	}
}

/**
 * Marks the icon as pressed (state 2) and draws its pressed picture.
 */
void ICONP(/*RCT_LST_PTR*/Panel bx) {
	/*INT*/int al = WHICH_ICON(bx);
	_PUSHED_CLEAR();
	Work.ICON_PUSHED = al;
	Work.ICON_PSTAT = 2;
	PUSH_ANIME(al);
}

void PUSH_ANIME(/*INT*/int AL) {
	/*INT*/int vram_dx = FICON_GTBL[AL][0];
	/*INT*/int pict_ax = FICON_GTBL[AL][1];
	pict_ax += 2;
	/*INT*/int bx = Pict.PICT_SEARCH(Work.FICON, pict_ax);
	Pict.WRITE(Work.FICON, bx, vram_dx);
}

class PUSHED_CLEAR extends PanelEntry {
	 int proc(/*RCT_LST_PTR*/Panel BX,/*INT*/int CL,Tos tos) {
		_PUSHED_CLEAR();
		return 0;
	}
}

/**
 * Returns early when no icon is marked, so repeated calls do nothing.
 */
static void _PUSHED_CLEAR() {
	if (Work.ICON_PUSHED == -1) return;
	Work.ICON_PUSHED = -1;
	Work.ICON_PSTAT = -1;
}

/*INT*/int WHICH_ICON(/*RCT_LST_PTR*/Panel bx) {	// 見つからなければ'0'
	// Matches by top-left corner among the five command icons; no match gives 0, the RUNE icon.
	for (int c = 0; c < 4 + 1; c++) {
		// RUNE,WINDOW,RUN_AWAY, DWINDOW,SWINDOW
		if (FICON_PANEL[c].x0 != bx.x0) continue;
		if (FICON_PANEL[c].y0 != bx.y0) continue;
		return c;
	}
	return 0;
}

//--------------------------------------------------------
abstract static class BETWEENEntry { abstract void proc(); }
/**
 * Frame hook run by SCREEN_JOB when not null; the constructor sets it to null.
 */
static BETWEENEntry BETWEEN = null;
static int RUNE_CMD = 0;
static int PANEL_CALLED = 0;

static int STAT_MODE = 0;

//---- FLASH_MODE ...
static int FLASH_MODE = 0;		// 点滅スピードアップフラグ

/**
 * 0 asks FIGHT_MAIN to start a new round; FIGHT sets it to 0 at battle start.
 */
static int JOB_MODE = 0;

static int FANIME_CNT = 0;		// アニメカウンタ
static int FANIME3_CNT = 0;
static int FANIME_ADD = 0;		// アニメ時に加算される

/**
 * Grid anchor per position index, X in byte columns and Y in pixels; only columns 0 to 4 of each
 * row of 8 are filled. POSTAB centres lie 24 pixels right and 12 below, e.g. cell 0 at (368,84)
 * against (392,96).
 */
static /*POS2TB*/int[][] POS_TABLE = {
{46, 84},  {52, 108}, {58, 132}, {64, 156}, {70, 180}, {0, 0}, {0, 0}, {0, 0},
{40, 108}, {46, 132}, {52, 156}, {58, 180}, {64, 204}, {0, 0}, {0, 0}, {0, 0},
{34, 132}, {40, 156}, {46, 180}, {52, 204}, {58, 228}, {0, 0}, {0, 0}, {0, 0},
{28, 156}, {34, 180}, {40, 204}, {46, 228}, {52, 252}, {0, 0}, {0, 0}, {0, 0},
{22, 180}, {28, 204}, {34, 228}, {40, 252}, {46, 276}, {0, 0}, {0, 0}, {0, 0},
{16, 204}, {22, 228}, {28, 252}, {34, 276}, {40, 300}, {0, 0}, {0, 0}, {0, 0},
{10, 228}, {16, 252}, {22, 276}, {28, 300}, {34, 324}, {0, 0}, {0, 0}, {0, 0},
{ 4, 252}, {10, 276}, {16, 300}, {22, 324}, {28, 348}, {0, 0}, {0, 0}, {0, 0}};

// RAM 配置 POS_WORK

static final int _POS_WORK_TOP = 32;
/**
 * Accessors add 32, so indexes -32 to 95 fit the 128 entries. setPOS_WORK only ORs bits in, so
 * clearing takes andPOS_WORK.
 */
static int[] _POS_WORK_BUF = new int[64*2];

static int POS_WORK(int bx) {
	return _POS_WORK_BUF[bx + _POS_WORK_TOP];
}
static void setPOS_WORK(int bx, int ax) {
	_POS_WORK_BUF[bx + _POS_WORK_TOP] |= ax;
}
static void andPOS_WORK(int bx, int ax) {
	_POS_WORK_BUF[bx + _POS_WORK_TOP] &= ax;
}
static void setPOS_WORK_MOVE(int bx) {
	_POS_WORK_BUF[bx + _POS_WORK_TOP] |= PATR_MOVE;
}
static void setPOS_WORK_ACT(int bx) {
	_POS_WORK_BUF[bx + _POS_WORK_TOP] |= PATR_ACT;
}

//---- ATANM_END ...
static int ATANM_END = 0;		// 攻撃アニメ終了フラグ

/**
 * State of the floating action icon bar shared by SET_AICON_1, ACT_ICON_PUT and SELECT_ACTION.
 */
static int ACT_ICON_FLG = 0;		// アイコン表示中ならば０以外
static int ACT_ICON_X = 16;		// アイコンＸ座標
static int ACT_ICON_Y = 300;		// アイコンＹ座標
static int ACT_ICON_PUSH = -1;	// 押されたアイコン番号
static int ACT_ICON_WAIT = 0;		// 押されたアイコンのウェイトカウンタ
static int ACT_ICON_TOUCH = -1;	// 範囲マーク

/**
 * Icon rectangle with X and width in byte columns, Y and height in pixels, and AI_NORM as the
 * picture offset.
 */
class ACT_ICON_S {
	int AI_X;
	int AI_Y;
	int AI_XSIZE;
	int AI_YSIZE;
	int AI_NORM;
}

static int ACT_ICON_NUM = 0;
/**
 * Eight entries are built; SET_AICON_1 fills and uses four.
 */
static ACT_ICON_S[] ACT_ICON_WORK = new ACT_ICON_S[8];

static byte[] WINDOWS_CHR1 = {
	0, 0, 1, -128, 3, -64, 3, -64, 7, -32, 7, -32, 15, -16, 15, -16,
	30, 120, 30, 120, 60, 60, 61, -68, 121, -98, 121, -98, 113, -114, 0, 0};
static byte[] WINDOWS_CHR2 = {
	0, 0, 113, -114, 121, -98, 121, -98, 61, -68, 60, 60, 30, 120, 30, 120,
	15, -16, 15, -16, 7, -32, 7, -32, 3, -64, 3, -64, 1, -128, 0, 0};

static int WINDOW_XY = 0;
/**
 * Unit shown in the status window; null means ATTACK_CHR is shown.
 */
static FIGHT_S STAT_CHR = null;
static int DAMAGE_CHR = 0;
static int DRAG_WINX = 4;
static int DRAG_WINY = 32;
static FIGHT_S DAMAGE_TO = null;

/**
 * Twelve unit slots: 0 to 5 are one side (SI_WORK) and 6 to 11 the other (DI_WORK).
 */
static final int FIGHT_CNT = 12;
static FIGHT_S[] FIGHT_WORK = new FIGHT_S[FIGHT_CNT];
static FIGHT_S[] SI_WORK = new FIGHT_S[6];
static FIGHT_S[] DI_WORK = new FIGHT_S[6];
static final int PUTBUF_CNT = 128;
static PUTBUF_S[] All_PB = new PUTBUF_S[FIGHT_CNT];
static PUTBUF_S[] SI_PB = new PUTBUF_S[6];
static PUTBUF_S[] DI_PB = new PUTBUF_S[6];
static int COMMON_PBCNT = 0;
/**
 * Scratch requests for marks and damage overlays, handed out by GET_PUTBUF.
 */
static PUTBUF_S[] COMMON_PB = new PUTBUF_S[64];
static PUTBUF_S[] MAGIC_PBUF = new PUTBUF_S[PUTBUF_CNT];
/**
 * Per-frame draw list filled through SET_PUTBUF and counted by PUTBUF_SCNT.
 */
static PUTBUF_S[] PUTBUF = new PUTBUF_S[PUTBUF_CNT];
static int PUTBUF_SCNT = 0;
static int PUTBUF_PTR = 0;
static FIGHT_S[] SORT_WORK = new FIGHT_S[FIGHT_CNT];
static int SORT_CNT = 0;
static FIGHT_S DRAG_CHR = null;
static int DRAG_BASEX = 0;
static int DRAG_BASEY = 0;
/**
 * Picture base per graphic number, 38880 bytes apart, e.g. 458752 + 38880 = 497632.
 */
static int[] CHR_OFS = {
	458752, 497632, 536512, 575392,
	614272, 653152, 692032, 730912,
	769792, 808672, 847552, 886432
	};

static _M1_PATINFO M1_PATINFO;
static _M2_PATINFO M2_PATINFO;
static _M3_PATINFO M3_PATINFO;
static _M4_PATINFO M4_PATINFO;
static _M5_PATINFO M5_PATINFO;
static _M6_PATINFO M6_PATINFO;
static _M7_PATINFO M7_PATINFO;
static _M8_PATINFO M8_PATINFO;
static _M9_PATINFO M9_PATINFO;
static _M10_PATINFO M10_PATINFO;

static _SPECIAL_INFO SPECIAL_INFO;		// 特殊絵用

/**
 * Eleven entries filled by setupMAGIC_PATTBL.
 */
static MAGIC_PATHEAD[] MAGIC_PATTBL; // 魔法パターンテーブル

static FIGHT_S[] ATTACK_SORT = new FIGHT_S[FIGHT_CNT];
static int ATTACK_SORTCNT = 0;		// 行動順の数
/**
 * Unit whose turn it is; it also provides the default for the status window and the turn mark.
 */
static FIGHT_S ATTACK_CHR = null;		// 攻撃キャラプロセスアドレス
static int ATTACK_WAIT = 0;
static int ATTACK_NUM = 0;

/**
 * Reset to 0 by FIGHT at every battle start.
 */
static int HELP_UNIT_CNT = 0;		// 戦闘中助けを呼んだ回数（０なら初呼び）

/**
 * One row per command icon: a VRAM address and a base picture number, with hover at +1 and pressed
 * at +2.
 */
static short[][] FICON_GTBL = {
/*+0*/	{0x5CC0,1,1,0},
/*+1*/	{0x5CC8,4,1,0},
/*+2*/	{0x6BB8,7,1,0},
/*+3*/	{0x6BC0,10,1,0},
/*+4*/	{0x6BC8,13,1,0}
};

// ダメージバーのパターン（４プレーン×１２ライン）
static byte[] DBAR_PAT = {
	126, -67, -61, -61, -61, -61, -61, -61, -61, -61, -3, 126,
	-127, 66, 60, 60, 60, 60, 60, 60, 60, 60, 2, -127,
	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	126, -68, -64, -64, -64, -64, -64, -64, -64, -64, -64, 0};

	/**
	 * Battle record for one unit, reused across battles through clearFIGHT_S.
	 */
	class FIGHT_S {
		/**
		 * Bit 0 set hands the unit to FThink; bit 2 is set while the player moves the unit and
		 * cleared by SORT_CHR.
		 */
		int FG_FLAG;		// 行動完了フラグ、等
		int FG_EXIST;		// 存在フラグ
		int FG_ID;			// プロセスＩＤ
		int FG_CHR;			// ＣＨＲ＿番号
		int FG_NUM;			// ユニット番号
		int FG_GNUM;			// グラフィック番号
		int FG_COLOR;			// カラー
		int FG_CLASS;		// 前衛or中衛or後衛
		int FG_SIZE;			// サイズ「Ｓ」or「Ｍ」or「Ｌ」
		int FG_XSIZEB;		// Ｘサイズ（描画用）
		int FG_XSIZE;		// Ｘサイズ（実用）
		int FG_YSIZE;		// Ｙサイズ（実用）
		int FG_XOFSB;		// Ｘオフセット（描画用）
		int FG_XOFS;		// Ｘオフセット
		int FG_YOFS;		// Ｙオフセット
		/**
		 * Cell index row*8+column; DDA_MOVE sets it to -1 while the unit walks.
		 */
		int FG_POS;			// 現在位置
		int FG_X;			// Ｘ座標
		int FG_Y;			// Ｙ座標
		int FG_POSSAV;		// 位置セーブ
		int FG_DONE;			// 行動済みフラグ
		int FG_ATTACK;		// 攻撃中フラグ
		int FG_ATANM;		// 攻撃アニメ番号
		int FG_ATWAIT;		// 攻撃ウェイト
		/**
		 * Header at index 0 selects the idle cycle; entries after it alternate picture and wait,
		 * and a wait of -1 ends the table.
		 */
		int[] FG_ANMTBL;		// 攻撃アニメテーブル
		/**
		 * 0 means no damage overlay; 1 to 3 step through its frames.
		 */
		int FG_DMANM;		// ダメージアニメ番号
		int FG_MOVE;			// 移動範囲
		int FG_RANGE;		// 近接攻撃範囲
		int[] FG_LINE = new int[3];		// 攻撃ライン（３列）
		int FG_CLIT;			// 使用アイテム
		int FG_CLITPOS;		// 位置
		int FG_ATK;			// 攻撃力
		int FG_DEF;			// 防御力
		int FG_MAG;			// 魔法力
		int FG_AGL;			// 素早さ
		/**
		 * Originals from which every buff and AREA_NOTZOK recompute the current values.
		 */
		int FG_ATKORG;		// 元攻撃力
		int FG_DEFORG;		// 元防御力
		int FG_MAGORG;		// 元魔法力
		int FG_AGLORG;		// 元素早さ
		int FG_HPORG;		// 元ＨＰ
		int FG_HPNOW;		// 現ＨＰ
		int FG_MAGIC;		// 魔法番号
		int FG_DAMAGE;		// ダメージ値
		int FG_TMP;
		Work.CHR_S FG_SCHR;		// 対応するキャラ構造体
		FIGHT_S FG_TARGET;
		int FG_ACTION;		// 魔法以外の行動番号
		int FG_CANACT;
		ThinkDDA DDA = new ThinkDDA();
		PUTBUF_S FG_PB;
		/**
		 * Keeps the FG_LINE array and the DDA object and clears them in place.
		 */
		void clearFIGHT_S() {
			FG_FLAG = 0;
			FG_EXIST = 0;
			FG_ID = 0;
			FG_CHR = 0;
			FG_NUM = 0;
			FG_GNUM = 0;
			FG_COLOR = 0;
			FG_CLASS = 0;
			FG_SIZE = 0;
			FG_XSIZEB = 0;
			FG_XSIZE = 0;
			FG_YSIZE = 0;
			FG_XOFSB = 0;
			FG_XOFS = 0;
			FG_YOFS = 0;
			FG_POS = 0;
			FG_X = 0;
			FG_Y = 0;
			FG_POSSAV = 0;
			FG_DONE = 0;
			FG_ATTACK = 0;
			FG_ATANM = 0;
			FG_ATWAIT = 0;
			FG_ANMTBL = null;
			FG_DMANM = 0;
			FG_MOVE = 0;
			FG_RANGE = 0;
			for (int c = 0; c < 3; c++) FG_LINE[c] = 0;
			FG_CLIT = 0;
			FG_CLITPOS = 0;
			FG_ATK = 0;
			FG_DEF = 0;
			FG_MAG = 0;
			FG_AGL = 0;
			FG_ATKORG = 0;
			FG_DEFORG = 0;
			FG_MAGORG = 0;
			FG_AGLORG = 0;
			FG_HPORG = 0;
			FG_HPNOW = 0;
			FG_MAGIC = 0;
			FG_DAMAGE = 0;
			FG_TMP = 0;
			FG_SCHR = null;
			FG_TARGET = null;
			FG_ACTION = 0;
			FG_CANACT = 0;
			DDA.clear();
			FG_PB = null;
		}
	}

/**
 * Drawing callback used by WRT_PUTBUF when PB_FLAG bit 1 is set.
 */
abstract static class PUTBUFEntry { abstract void proc(PUTBUF_S S,int B,int C,int D); }

/**
 * One draw request: the target is PB_Y*80+PB_X with X in byte columns, PB_PRIO and PB_Y2 are the
 * sort keys, and PB_FLAG bits 0, 7 and 1 ask for mirroring, flipping or a callback.
 */
class PUTBUF_S {
	int PB_PRIO;
	int PB_POS;
	int PB_X;
	int PB_XSIZ;
	int PB_Y;
	int PB_YSIZ;
	int PB_Y2;
	byte[] PB_SRCSEL;
	PUTBUFEntry PB_SRCSELEntry;
	int PB_SRCOFS;
	int PB_NEGCOL;
	int PB_FLAG;

	void clear() {
		PB_PRIO		= 0;
		PB_POS		= 0;
		PB_X		= 0;
		PB_XSIZ		= 0;
		PB_Y		= 0;
		PB_YSIZ		= 0;
		PB_Y2		= 0;
		PB_SRCSEL	= null;
		PB_SRCSELEntry = null;
		PB_SRCOFS	= 0;
		PB_NEGCOL	= 0;
		PB_FLAG		= 0;
	}

	/**
	 * Field-by-field copy that shares the source array and callback objects.
	 */
	void copy(PUTBUF_S src) {
		PB_PRIO		= src.PB_PRIO;
		PB_POS		= src.PB_POS;
		PB_X		= src.PB_X;
		PB_XSIZ		= src.PB_XSIZ;
		PB_Y		= src.PB_Y;
		PB_YSIZ		= src.PB_YSIZ;
		PB_Y2		= src.PB_Y2;
		PB_SRCSEL	= src.PB_SRCSEL;
		PB_SRCSELEntry = src.PB_SRCSELEntry;
		PB_SRCOFS	= src.PB_SRCOFS;
		PB_NEGCOL	= src.PB_NEGCOL;
		PB_FLAG		= src.PB_FLAG;
	}
}

/**
 * Magic picture header holding a list of picture entries sized by each subclass.
 */
class MAGIC_PATHEAD {
	int count;
	byte[] page;
	MAGIC_CHRS[] chrs;

	class MAGIC_CHRS {
		int addr;
		int xsize;
		int ysize;
	}

	void allocCHRS(int n) {
		chrs = new MAGIC_CHRS[n];
		for (int c = 0; c < n; ++c) {
			chrs[c] = new MAGIC_CHRS();
		}
	}
}

class _M1_PATINFO extends MAGIC_PATHEAD {
	_M1_PATINFO() {
		super();
		allocCHRS(17);
	}
}
class _M2_PATINFO extends MAGIC_PATHEAD {
	_M2_PATINFO() {
		super();
		allocCHRS(32);
	}
}
class _M3_PATINFO extends MAGIC_PATHEAD {
	_M3_PATINFO() {
		super();
		allocCHRS(32);
	}
}
class _M4_PATINFO extends MAGIC_PATHEAD {
	_M4_PATINFO() {
		super();
		allocCHRS(32);
	}
}
class _M5_PATINFO extends MAGIC_PATHEAD {
	_M5_PATINFO() {
		super();
		allocCHRS(7);
	}
}
class _M6_PATINFO extends MAGIC_PATHEAD {
	_M6_PATINFO() {
		super();
		allocCHRS(7);
	}
}
class _M7_PATINFO extends MAGIC_PATHEAD {
	_M7_PATINFO() {
		super();
		allocCHRS(7);
	}
}
class _M8_PATINFO extends MAGIC_PATHEAD {
	_M8_PATINFO() {
		super();
		allocCHRS(32);
	}
}
class _M9_PATINFO extends MAGIC_PATHEAD {
	_M9_PATINFO() {
		super();
		allocCHRS(32);
	}
}
class _M10_PATINFO extends MAGIC_PATHEAD {
	_M10_PATINFO() {
		super();
		allocCHRS(7);
	}
}

class _SPECIAL_INFO extends MAGIC_PATHEAD {
	_SPECIAL_INFO() {
		super();
		allocCHRS(7);
	}
}

/**
 * The build order fixes the indexes: M1 to M10 at 0 to 9, SPECIAL_INFO at 10.
 */
void setupMAGIC_PATTBL() {
	MAGIC_PATTBL = new MAGIC_PATHEAD[10+1];
	int c = 0;
	M1_PATINFO = new _M1_PATINFO();	MAGIC_PATTBL[c++] = M1_PATINFO;
	M2_PATINFO = new _M2_PATINFO();	MAGIC_PATTBL[c++] = M2_PATINFO;
	M3_PATINFO = new _M3_PATINFO();	MAGIC_PATTBL[c++] = M3_PATINFO;
	M4_PATINFO = new _M4_PATINFO();	MAGIC_PATTBL[c++] = M4_PATINFO;
	M5_PATINFO = new _M5_PATINFO();	MAGIC_PATTBL[c++] = M5_PATINFO;
	M6_PATINFO = new _M6_PATINFO();	MAGIC_PATTBL[c++] = M6_PATINFO;
	M7_PATINFO = new _M7_PATINFO();	MAGIC_PATTBL[c++] = M7_PATINFO;
	M8_PATINFO = new _M8_PATINFO();	MAGIC_PATTBL[c++] = M8_PATINFO;
	M9_PATINFO = new _M9_PATINFO();	MAGIC_PATTBL[c++] = M9_PATINFO;
	M10_PATINFO = new _M10_PATINFO();MAGIC_PATTBL[c++] = M10_PATINFO;
	SPECIAL_INFO = new _SPECIAL_INFO();MAGIC_PATTBL[c++] = SPECIAL_INFO;
}

/**
 * Fills the static arrays. SI_WORK, DI_WORK, SI_PB and DI_PB are views onto the same objects as
 * FIGHT_WORK and All_PB, so a change through one view shows in the other. Building another Fight
 * replaces every one of these objects.
 */
Fight() {
	for (int c = 0; c < 8; c++) {
		ACT_ICON_WORK[c] = new ACT_ICON_S();
	}
	for (int c = 0; c < FIGHT_CNT; c++) {
		FIGHT_WORK[c] = new FIGHT_S();
	}
	for (int c = 0; c < 6; c++) {
		SI_WORK[c] = FIGHT_WORK[c];			// 味方側
	}
	for (int c = 0; c < 6; c++) {
		DI_WORK[c] = FIGHT_WORK[c + 6];		// 敵側
	}
	for (int c = 0; c < FIGHT_CNT; c++) {
		All_PB[c] = new PUTBUF_S();
	}
	for (int c = 0; c < 6; c++) {
		SI_PB[c] = All_PB[c];
	}
	for (int c = 0; c < 6; c++) {
		DI_PB[c] = All_PB[c + 6];
	}
	for (int c = 0; c < PUTBUF_CNT; c++) {
		MAGIC_PBUF[c] = new PUTBUF_S();
	}
	for (int c = 0; c < 64; c++) {
		COMMON_PB[c] = new PUTBUF_S();
	}
	setupMAGIC_PATTBL();
	BETWEEN = null;
	POSTAB = new _POSTAB();
}

void clear() {}

}

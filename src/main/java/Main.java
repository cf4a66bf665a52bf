// メインループ（ゲームのスレッド）
public class Main extends Thread {

	/**
	 * Created in run on the game thread, before any field code uses it.
	 */
	static Mouse mouse;
	static WMap wmap;

	/**
	 * Frames granted but not yet run. _notify increments it and _sync decrements it, so each
	 * _notify lets the game thread pass through _sync once.
	 */
	int TICK;				// まだ処理していないフレーム
	/**
	 * True only while the game thread is inside _sync and has not yet taken a tick. _notify waits
	 * for this together with TICK == 0.
	 */
	boolean PARKED;			// _sync で待機中
	/**
	 * Set by run and each time _sync returns. _sync uses it to measure how long the game thread
	 * ran since it last woke.
	 */
	long RUN_START;

	//--------------------------------------------
	// フレーム同期
	// ゲームスレッドが _sync で待つ間だけ Ragna.run の割り込み処理が動く
	synchronized void _sync() {
		// Nanoseconds are divided by 1,000,000 to get milliseconds, so 7,400,000 ns of game work
		// stores 7.
		Ragna.sync_exec = (System.nanoTime() - RUN_START) / 1000000;
		// PARKED must be set and notifyAll called before waiting. Otherwise a thread blocked in
		// _notify would sleep until its one-second deadline.
		PARKED = true;
		notifyAll();
		// The loop re-checks TICK, so a spurious wakeup cannot start a frame. An interrupt returns
		// without taking a tick and leaves PARKED true.
		while (TICK == 0) {
			try { wait(); } catch (InterruptedException e) { return; }
		}
		// Only one tick is taken per call. If _notify ran twice before this point, the next _sync
		// returns at once with TICK already 1.
		TICK--;
		PARKED = false;
		RUN_START = System.nanoTime();
	}

	/**
	 * Runs on another thread. It grants one frame and then blocks until the game thread has used
	 * every pending tick and parked again. It also stops when the game thread is no longer alive
	 * or about one wall-clock second has passed.
	 */
	synchronized void _notify() {
		TICK++;
		notifyAll();
		long end = System.currentTimeMillis() + 1000;
		// Both PARKED and TICK == 0 are required. Being parked with a tick still pending means the
		// frame has not started yet.
		while (!(PARKED && TICK == 0) && isAlive()) {
			long w = end - System.currentTimeMillis();
			// The remaining wait is recomputed on each wakeup, so the total block never exceeds
			// the deadline set just above.
			if (w <= 0) break;
			try { wait(w); } catch (InterruptedException e) { return; }
		}
	}

	//--------------------------------------------
	public void run() {
		RUN_START = System.nanoTime();
		mouse = new Mouse();
		wmap = new WMap();
		// The mouse entry setup and DATA_STANDBY run before the two talk files are read into
		// KAME_T and HELP_T; DATA_STANDBY2 and MOUSE_ON come after.
		mouse.MOUSE_ENTRY_INIT();
		Ragna.init.DATA_STANDBY();
		Dos.DIET_READ("talk/kame.tos", Work.KAME_T, 0);
		Dos.DIET_READ("talk/help.tos", Work.HELP_T, 0);
		Ragna.init.DATA_STANDBY2();
		Mouse.MOUSE_ON();
		// Never exits. Each pass shows the world map and then runs field sessions for as long as
		// NOW_MODE stays 1.
		for (;;) {
			wmap.WORLD_MAP();
			// With flag 14 clear, a field is entered after the world map. With it set, NOW_MODE is
			// left as WORLD_MAP set it, and FIELD_MODE skips READ_MAPUNIT.
			if (Tos._BIT(14) == 0) Work.NOW_MODE = 1;		// 侵攻
			while (Work.NOW_MODE == 1) FIELD_MODE();
		}
	}

	//--------------------------------------------
	// ワールドマップ
	static void DAY_DISP(int vram, int day) {
		// Caps the display at three digits, so day 1234 is shown as 999.
		Sub.NUM_DISP(vram, Math.min(day, 999));
	}

	// 侵攻ユニット選択パネルのユニットの状態（人数、ＨＰ）
	void CHR_STATUS_PRINT(int mode, int vram, Work.UNIT_S unit) {
		// Counts the six slots whose character number is nonzero and whose record is found, and
		// sums their current HP.
		int n = 0, hp = 0;
		for (int i = 0; i < 6; i++) {
			Work.CHR_S c = Sub.GET_CHRADR(unit.UN_N[i].UN_No);
			if (unit.UN_N[i].UN_No == 0 || c == null) continue;
			n++;
			hp += c.CH_HPNOW;
		}
		Window.WIN_INT(vram, 6, 2);
		Kanji.PRINT_B(n, 7, 1);
		// 1920 bytes is 24 lines at 80 bytes per line, one text line below the count.
		Window.WIN_INT(vram + 1920, 6, 1);
		Kanji.PRINT_B(hp, 7, 1);
	}

	//--------------------------------------------
	// フィールド
	//   地図 28..76 バイト × 16..335 ライン、左にサイドパネル（縮小マップ 16..207、アイコン、時計）
	static final int VIEW_X = 28, VIEW_Y = 16;
	static final int TIME_VRAM = 80*296 + 2;	// 空（time.img）
	static final int HOUR_VRAM = 80*304 + 9;	// 時
	static final int WEATHER_VRAM = 80*296 + 13;	// 天候マーク（wemark.chr）
	static final int DAY_VRAM = 80*304 + 19;	// 日数
	/**
	 * TIMES must be called this many times for one game hour to pass.
	 */
	static final int HOUR_STEP = 1200;			// １時間のユニット移動回数
	/**
	 * The index is the weather kind. The value is what WEATHER_STAT holds under mask 0x0B, so the
	 * night bit 2 is ignored.
	 */
	static final int[] WEATHER_BITS = {0, 1, 2, 9, 3};	// 晴れ、雨、霧、嵐、霧雨
	/**
	 * Indexed by class size 0..2 and terrain 0..12. EVAL_CHIKEI returns 0 outside that range.
	 */
	static final int[][] CHIKEI_MOD = {			// 地形効果 [サイズ][地形]
		{0, -2, 4, 2, -4, -4, 0, 0, 2, 0, 0, 0, 0},
		{0, -4, 0, -2, -6, -6, 0, 0, 0, 0, 0, 0, 0},
		{2, -2, -6, -8, -8, -10, 0, 0, -2, 0, 0, 0, 0}};

	static Panel[] FIELD_PANEL;
	static int FIELD_MUSIC;
	static byte[] FIELD_PAL = new byte[48];
	/**
	 * Set to 1 after SIDE_STATE draws on the current page. ANOTHER_PAGE then redraws once on a
	 * later frame and clears it.
	 */
	static int ANOTHER;			// もう一方のページのサイドパネルが古い
	static int TIME_STEP;

	// 侵攻した国、またはロードしたフィールドを動かす
	void FIELD_MODE() {
		Work.NOW_MODE = 1;
		// Unit placement is read only when flag 14 is clear. The flag is cleared just after, so
		// the next entry reads placement again.
		if (Tos._BIT(14) == 0) Ragna.init.READ_MAPUNIT();
		Ragna.init.FIELD_DATAREAD();
		Tos.MAP_INIT();
		Tos.BIT_RES(14);
		FIELD_REDRAW();
		int space = 0;
		// The session ends when SYS_FLAG bit 5 is set.
		while (Z80._BIT(5, Work.SYS_FLAG) == 0) {
			FIELD_LOOP();
			// Keeps only bits that went from 0 to 1 since the last frame. For example, previous
			// 0x00 and now 0x80 gives 0x80; holding the key next frame gives 0.
			int trigger = (space ^ Work.SPACE) & Work.SPACE;
			space = Work.SPACE;
			if (Work.PN_TWK[0] == null) Mouse.PANEL_SET_REP(FIELD_PANEL);	// 選択肢の会話がパネルを消した
			Mouse.PANEL_(null);
			// A new press on bit 7 clears the keys and opens the system menu, the same as icon 4.
			if (Z80._BIT(7, trigger) != 0) {
				Tool.KEY_CL();
				F_COMMAND(4);
			}
			Cmder.cmder.CMD_MOVER();
			// Bit 5 is checked again because CMD_MOVER or a menu may have ended the field; a
			// contact must not start after that.
			if (Z80._BIT(5, Work.SYS_FLAG) == 0 && Cmder.JUDGE_TOUCH()) {
				CONTACT(Cmder.JUDGE_TOUCH_SI, Cmder.JUDGE_TOUCH_DI);
			}
			// Bit 1 is the full-redraw request set by F_COMMAND.
			if (Z80._BIT(1, Work.SYS_FLAG) != 0 && Z80._BIT(5, Work.SYS_FLAG) == 0) FIELD_REDRAW();
		}
		// Clears the end, redraw and pause bits so the next session starts unpaused with no stale
		// requests.
		Work.SYS_FLAG = Z80._RES(5, Work.SYS_FLAG);
		Work.SYS_FLAG = Z80._RES(1, Work.SYS_FLAG);
		Work.SYS_FLAG = Z80._RES(2, Work.SYS_FLAG);
	}

	// フィールドの１フレーム
	static void FIELD_LOOP() {
		// Runs once per frame in this order: timing, page flip, side panel on the other page,
		// reduced-map position, reduced-map units and frame, then scroll.
		Tool.DISP_CYCLE();
		Tool.TIME_I(Work.SCROLL_TO_SYNC);
		Vram.DIS_M();
		Vram.ACT_();
		ANOTHER_PAGE();
		RMAP_FOLLOW();
		Map.REDU_UNIT();
		Map.REDU_FLAME();
		Scrol.SCROLL_PACK();
	}

	// マップスクリプトから：経路、縮小マップ、サイドパネル、パネル
	void PREPARE() {
		Pole.POLE_INIT();
		FIELD_MUSIC = Work.MUSIC_NUM;
		// The field palette and music are saved here so FIGHT_AFTER can restore them after a
		// battle.
		System.arraycopy(Work.AP_DAT, 0, FIELD_PAL, 0, 48);
		// Slot 0 is the map view (49 bytes by 320 lines), slot 1 is the reduced map, and slots
		// 2..7 are the icons. Slot 8 is left null.
		FIELD_PANEL = new Panel[9];
		FIELD_PANEL[0] = new Panel(VIEW_X, VIEW_Y, VIEW_X + 49, VIEW_Y + 320, new F_VIEWR(), new F_VIEWP());
		FIELD_PANEL[1] = new Panel(2, 16, 26, 208, null, new F_RMAPP());
		for (int i = 0; i < 6; i++) {
			// ICON_ST holds four bytes per icon: x at i*4 and y at i*4+2.
			int x = Z80.getAX(Work.ICON_ST, i * 4), y = Z80.getAX(Work.ICON_ST, i * 4 + 2);
			FIELD_PANEL[2 + i] = new Panel(x, y, x + 6, y + 32, null, new F_ICONP());
		}
		// If the selected slot is empty, the loop runs downward so the lowest occupied slot wins.
		// If every slot is empty, COM_UNITADR is left unchanged.
		if (Work._COM_UNITADR().UN_ID == 0) {
			for (int i = 7; i >= 0; i--) if (Work.F_UNIT[i].UN_ID != 0) Work.COM_UNITADR = i;
		}
		FIELD_REDRAW();
	}

	// サイドパネルと地図を両ページに描き直す
	static void FIELD_REDRAW() {
		// Bit 1 is cleared first, so the redraw request counts as handled.
		Work.SYS_FLAG = Z80._RES(1, Work.SYS_FLAG);
		Mouse.PANEL_CL();
		Mouse.PANEL_SET_REP(FIELD_PANEL);
		Vram.ACT_P();
		Vram.CLS_2();
		Map.REDU_MAP();
		// Picture 1 is drawn at offset 0, then all six icons are drawn in their released state.
		Pict.WRITE(Work.ICON_F, Pict.PICT_SEARCH(Work.ICON_F, 1), 0);
		for (int i = 0; i < 6; i++) ICON_PUT(i, 0);
		SIDE_STATE();
		RMAP_FOLLOW();
		Map.REDU_UNIT();
		Sub.SC_INIT();
	}

	static void ICON_PUT(int i, int pushed) {
		int x = Z80.getAX(Work.ICON_ST, i * 4), y = Z80.getAX(Work.ICON_ST, i * 4 + 2);
		// Each icon has two pictures, released and pushed. For example, icon 3 pushed is picture 2
		// + 6 + 1 = 9.
		Pict.WRITE(Work.ICON_F, Pict.PICT_SEARCH(Work.ICON_F, 2 + i * 2 + pushed), y * 80 + x);
	}

	// 時計、日数、天候、一時停止
	static void SIDE_STATE() {
		// Each sky picture covers six hours: hours 0..5 use picture 1 and hours 18..23 use picture
		// 4.
		int t = Work.TIME_CNT / 6;
		Pict.WRITE(Work.I_TIME, Pict.PICT_SEARCH(Work.I_TIME, t + 1), TIME_VRAM);
		Sub.NUM_DISP(HOUR_VRAM, Work.TIME_CNT);
		DAY_DISP(DAY_VRAM, Work.DAY_CNT);
		int kind = 0;
		// A value not in the table leaves kind 0. For example, WEATHER_STAT 0x0D masked gives
		// 0x09, which is kind 3.
		for (int k = 0; k < WEATHER_BITS.length; k++) if (WEATHER_BITS[k] == (Work.WEATHER_STAT & 0x0B)) kind = k;
		// Each weather mark takes 640 bytes in I_WSTAT.
		ChrDrv.COMP_WRITE(Work.I_WSTAT, kind * 640, WEATHER_VRAM, 4, 4);
		// The pause icon is drawn pushed while SYS_FLAG bit 2 is set.
		ICON_PUT(5, Z80._BIT(2, Work.SYS_FLAG));
	}

	static void ANOTHER_PAGE() {
		if (ANOTHER == 0) return;
		ANOTHER = 0;
		SIDE_STATE();
	}

	static void ANOTHER_CLEAR() {
		ANOTHER = 0;
	}

	// 縮小マップの表示位置を地図の表示位置に合わせる
	static void RMAP_FOLLOW() {
		// Centres a 192-wide window on the view centre and clamps it to 0..min(64, MAP_TO_X2-192).
		// The x value is then rounded down to a multiple of 8. For example, MAP_X 100 gives 28,
		// which becomes 24.
		Work.RMAP_TOPX = Math.max(0, Math.min(Work.MAP_X + 24 - 96, Math.min(64, Work.MAP_TO_X2 - 192))) & ~7;
		Work.RMAP_TOPY = Math.max(0, Math.min(Work.MAP_Y + 20 - 96, Math.min(64, Work.MAP_TO_Y2 - 192)));
	}

	// 地図：ユニットの選択、行き先
	class F_VIEWP extends PanelEntry {
		int proc(Panel panel, int code, Tos tos) {
			int cx = Work.MAP_X + Work.MOUS_X / 8 - VIEW_X;
			int cy = Work.MAP_Y + (Work.MOUS_Y - VIEW_Y) / 8;
			for (int i = 0; i < 8; i++) {
				Work.UNIT_S u = Work.F_UNIT[i];
				// Each unit covers 4x4 cells. The first slot hit becomes the commander, and no
				// destination is set.
				if (u.UN_ID != 0 && cx >= u.UN_X && cx < u.UN_X + 4 && cy >= u.UN_Y && cy < u.UN_Y + 4) {
					Work.COM_UNITADR = i;
					return 0;
				}
			}
			Work.UNIT_S u = Work._COM_UNITADR();
			// No destination is set when there is no commander or when UN_ATTR bit 2 is set.
			if (u.UN_ID == 0 || Z80._BIT(2, u.UN_ATTR) != 0) return 0;
			// Destinations are kept at half resolution, so cell 37 becomes 18. The midpoint is
			// reset.
			u.MARK_X = cx / 2;
			u.MARK_Y = cy / 2;
			u.MARK_MID_X = 0;
			u.MARK_MID_Y = 0;
			return 0;
		}
	}

	// 地図の端でスクロール
	class F_VIEWR extends PanelEntry {
		int proc(Panel panel, int code, Tos tos) {
			// Positions are relative to the 392x320-dot view. Only the 16-dot edges set a
			// direction; elsewhere SC_DIR_H and SC_DIR_L are left unchanged.
			int x = Work.MOUS_X - VIEW_X * 8, y = Work.MOUS_Y - VIEW_Y;
			if (x < 16) Work.SC_DIR_H = -1;
			if (x >= 392 - 16) Work.SC_DIR_H = 1;
			if (y < 16) Work.SC_DIR_L = -1;
			if (y >= 320 - 16) Work.SC_DIR_L = 1;
			return 0;
		}
	}

	// 縮小マップ：その場所へ
	class F_RMAPP extends PanelEntry {
		int proc(Panel panel, int code, Tos tos) {
			// The mouse position minus the panel origin (16,16) is added to the reduced-map
			// top-left.
			Sub.VIEW_CHK(Work.RMAP_TOPX + Work.MOUS_X - 16, Work.RMAP_TOPY + Work.MOUS_Y - 16);
			return 0;
		}
	}

	// アイコン：待ち伏せ、鳩、ユニット、ルーン、システム、一時停止
	class F_ICONP extends PanelEntry {
		int proc(Panel panel, int code, Tos tos) {
			// The panel code minus 3 is taken as the icon index for F_COMMAND.
			F_COMMAND(code - 3);
			return 0;
		}
	}

	/**
	 * Icons 0..4 open a command; icon 5 toggles pause.
	 */
	static void F_COMMAND(int i) {
		if (i == 5) {
			// Toggles bit 2, redraws this page and marks the other page stale. KEY_REP waits for
			// release, so one press gives one toggle.
			Work.SYS_FLAG ^= 4;
			SIDE_STATE();
			ANOTHER = 1;
			Tool.KEY_REP();		// 離すまで待つ：１回押して１回切り替え
			return;
		}
		Work.UNIT_S u = Work._COM_UNITADR();
		Vram.ACT_D();
		// The icon stays pushed while the command runs. Setting bit 1 afterwards makes FIELD_MODE
		// redraw everything, which also restores the released icon.
		ICON_PUT(i, 1);
		switch (i) {
		case 0: Bird.bird.WAIT_ENTRY(); break;
		case 1: Bird.bird.BARD_ENTRY(); break;
		case 2: if (u.UN_ID != 0) Stat.UNIT_STATUS(u); break;
		case 3: Rune.rune.RUNE_USE(); break;
		case 4: Menu.menu.SYSTEM_MENU(); break;
		}
		Tool.KEY_CL();
		Work.SYS_FLAG = Z80._SET(1, Work.SYS_FLAG);
	}

	// 鳩が見つけたユニットを小窓に描く
	void UNIT_BUB_BUB(Work.UNIT_S unit, int vram) {
		// The pattern index is the class number minus 1. LOCATE_X moves 5 bytes so successive
		// calls sit side by side.
		WMap.PUT_1_CHR(Work.PMEM_PAGE, 0x20000, vram, Sub.GET_CMD_CLASS(unit) - 1, 4);
		Work.LOCATE_X += 5;
	}

	//--------------------------------------------
	// 時間と天候
	void TIMES() {
		// Counts calls; only every 1200th call advances the hour.
		if (++TIME_STEP < HOUR_STEP) return;
		TIME_STEP = 0;
		// Hour 24 wraps to 0 and adds a day.
		if (++Work.TIME_CNT >= 24) {
			Work.TIME_CNT = 0;
			Work.DAY_CNT++;
		}
		// Night is hours 19..5. Bit 2 is set only at night while flag 47 is clear.
		boolean night = Work.TIME_CNT < 6 || Work.TIME_CNT >= 19;
		Work.WEATHER_STAT = (night && Tos._BIT(47) == 0) ? Z80._SET(2, Work.WEATHER_STAT) : Z80._RES(2, Work.WEATHER_STAT);
		// When RND_VAL(8) returns 0, a new kind from RND_VAL over the five kinds is forced.
		if (Comm.RND_VAL(8) == 0) WEATHER_FORCE_SET(Comm.RND_VAL(WEATHER_BITS.length));
		SIDE_STATE();
		ANOTHER = 1;
		Tos.TIME_TALK();
	}

	static void WEATHER_FORCE_SET(int kind) {
		// Only the bits under 0x0B are replaced, so the night bit survives.
		Work.WEATHER_STAT = (Work.WEATHER_STAT & ~0x0B) | WEATHER_BITS[kind];
		SIDE_STATE();
		ANOTHER = 1;
	}

	//--------------------------------------------
	// 接触による戦闘
	void CONTACT(Work.UNIT_S si, Work.UNIT_S di) {
		// CMDTOS_CHR tells system scripts 63 and 64 which unit's name is being shown.
		Work.CMDTOS_CHR = si;
		Vram.ACT_D();
		Tos._SYS(63);
		Sub.DISP_CHR_NAME(si);
		Tos._SYS(64);
		Vram.ACT_P();
		Scrol.SCROLL_TO_CHR(si, 8);
		Ragna.fight.FIGHT(si, di, CHECK_AMBUSH(si, di), 0);
		// FIGHT_AL and FIGHT_AH give each side's outcome. FIGHT_AFTER uses them to remove a unit
		// whose value is 0.
		FIGHT_AFTER(Fight.FIGHT_AL, Fight.FIGHT_AH, si, di);
		if (CHECK_GAMEOVER() != 0) Tos.GAME_OVER();
	}

	// 0: 通常、1: 味方が先制（待ち伏せ）、2: 敵が先制（隠れていた敵）
	static int CHECK_AMBUSH(Work.UNIT_S own, Work.UNIT_S enemy) {
		// Own bit 2 is checked first, so an own ambush wins even against a hidden enemy.
		if (Z80._BIT(2, own.UN_ATTR) != 0) return 1;
		if (Z80._BIT(7, enemy.CMD_AI) != 0 || Z80._BIT(2, enemy.UN_ATTR) != 0) return 2;
		return 0;
	}

	void FIGHT_AFTER(int al, int ah, Work.UNIT_S own, Work.UNIT_S enemy) {
		// Constructed only for what its constructor does; the object is not kept.
		new TosCHR_ALLREAD();
		Work.MUSIC_NUM = FIELD_MUSIC;
		Tos.MUSIC_REPLAY();
		System.arraycopy(FIELD_PAL, 0, Work.AP_DAT, 0, 48);
		Vram.ANALOG_AP_DAT();
		if (al == 0) own.UN_ID = 0;
		if (ah == 0) enemy.UN_ID = 0;
		// When RUN_FLAG is set, PROT_COMDER also runs with both units.
		if (Work.RUN_FLAG != 0) Tos.PROT_COMDER(own, enemy);
		FIELD_REDRAW();
	}

	// 負け：ヒロイン（キャラ１）の死亡、またはフィールドの味方全滅
	static int CHECK_GAMEOVER() {
		// FILIA_DEAD decides first. Otherwise any occupied field slot means the game goes on, and
		// no slots left means game over.
		if (Work.FILIA_DEAD != 0) return 1;
		for (int i = 0; i < 8; i++) if (Work.F_UNIT[i].UN_ID != 0) return 0;
		return 1;
	}

	// 地形効果：ユニットのいる地形とクラスの大きさから
	static int EVAL_CHIKEI(Work.UNIT_S unit, Work.CHR_S chr) {
		// For example, terrain 4 with size 2 gives -8. Terrain 13 or above, or size above 2, gives
		// 0.
		int t = Cmder.GET_CHIKEI(unit) & 0xFF;
		int size = Sub.GET_CLASSADR(chr.CH_CLASS).CL_SIZE;
		if (t >= 13 || size > 2) return 0;
		return CHIKEI_MOD[size][t];
	}

	// 属性ビット 0x02..0x40 に対するクラスの相性（CL_IMM[1..6]）の合計
	static int EVAL_CLASS_ATTR(Work.CHR_S chr, Work.CLASS_S cls, int attr) {
		int v = 0;
		// Bit i selects CL_IMM[i], and CL_IMM[0] is never read. For example, attr 0x06 sums
		// CL_IMM[1] and CL_IMM[2].
		for (int i = 1; i <= 6; i++) if ((attr & (1 << i)) != 0) v += cls.CL_IMM[i];
		return v;
	}
}

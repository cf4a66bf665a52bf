// メインループ（ゲームのスレッド）
public class Main extends Thread {

	static Mouse mouse;
	static WMap wmap;

	int TICK;				// まだ処理していないフレーム
	boolean PARKED;			// _sync で待機中
	long RUN_START;

	//--------------------------------------------
	// フレーム同期
	// ゲームスレッドが _sync で待つ間だけ Ragna.run の割り込み処理が動く
	synchronized void _sync() {
		Ragna.sync_exec = (System.nanoTime() - RUN_START) / 1000000;
		PARKED = true;
		notifyAll();
		while (TICK == 0) {
			try { wait(); } catch (InterruptedException e) { return; }
		}
		TICK--;
		PARKED = false;
		RUN_START = System.nanoTime();
	}

	synchronized void _notify() {
		TICK++;
		notifyAll();
		long end = System.currentTimeMillis() + 1000;
		while (!(PARKED && TICK == 0) && isAlive()) {
			long w = end - System.currentTimeMillis();
			if (w <= 0) break;
			try { wait(w); } catch (InterruptedException e) { return; }
		}
	}

	//--------------------------------------------
	public void run() {
		RUN_START = System.nanoTime();
		mouse = new Mouse();
		wmap = new WMap();
		mouse.MOUSE_ENTRY_INIT();
		Ragna.init.DATA_STANDBY();
		Dos.DIET_READ("talk/kame.tos", Work.KAME_T, 0);
		Dos.DIET_READ("talk/help.tos", Work.HELP_T, 0);
		Ragna.init.DATA_STANDBY2();
		Mouse.MOUSE_ON();
		for (;;) {
			wmap.WORLD_MAP();
			if (Tos._BIT(14) == 0) Work.NOW_MODE = 1;		// 侵攻
			while (Work.NOW_MODE == 1) FIELD_MODE();
		}
	}

	//--------------------------------------------
	// ワールドマップ
	static void DAY_DISP(int vram, int day) {
		Sub.NUM_DISP(vram, Math.min(day, 999));
	}

	// 侵攻ユニット選択パネルのユニットの状態（人数、ＨＰ）
	void CHR_STATUS_PRINT(int mode, int vram, Work.UNIT_S unit) {
		int n = 0, hp = 0;
		for (int i = 0; i < 6; i++) {
			Work.CHR_S c = Sub.GET_CHRADR(unit.UN_N[i].UN_No);
			if (unit.UN_N[i].UN_No == 0 || c == null) continue;
			n++;
			hp += c.CH_HPNOW;
		}
		Window.WIN_INT(vram, 6, 2);
		Kanji.PRINT_B(n, 7, 1);
		Window.WIN_INT(vram + 1920, 6, 1);
		Kanji.PRINT_B(hp, 7, 1);
	}

	//--------------------------------------------
	// フィールド
	void FIELD_MODE() {
		Work.NOW_MODE = 0;
	}

	static void FIELD_LOOP() {
	}

	void PREPARE() {
	}

	static void ANOTHER_PAGE() {
	}

	static void ANOTHER_CLEAR() {
	}

	void UNIT_BUB_BUB(Work.UNIT_S unit, int vram) {
	}

	void TIMES() {
	}

	static void WEATHER_FORCE_SET(int kind) {
	}

	static int CHECK_AMBUSH(Work.UNIT_S own, Work.UNIT_S enemy) {
		return 0;
	}

	void FIGHT_AFTER(int al, int ah, Work.UNIT_S own, Work.UNIT_S enemy) {
	}

	static int CHECK_GAMEOVER() {
		return 0;
	}

	static int EVAL_CHIKEI(Work.UNIT_S unit, Work.CHR_S chr) {
		return 0;
	}

	static int EVAL_CLASS_ATTR(Work.CHR_S chr, Work.CLASS_S cls, int attr) {
		return 0;
	}
}

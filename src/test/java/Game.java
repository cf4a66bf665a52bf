/*
 * Headless harness: it builds the game objects, runs a Main body as a daemon thread and steps
 * frames from the test thread. Each tick does the per-frame work, wakes the game thread and parks
 * until that thread waits again, so the two threads take turns. booted, Work and Ragna.main_loop
 * are statics shared by every test in one JVM.
 */
import java.util.function.BooleanSupplier;

// テストの土台：画面なしでゲームのスレッドを動かし、Ragna.run の代わりにフレームを刻む
class Game {
	static boolean booted;

	// Ragna のコンストラクタと同じ準備（ウィンドウなし、音楽なし）
	static void boot() {
		// Only the first call builds anything; later calls keep the objects already made.
		if (booted) return;
		booted = true;
		Ragna.work = new Work();
		Ragna.dos = new Dos();
		Ragna.init = new Init();
		Vram.setupVram();
		Ragna.fight = new Fight();
		Ragna.gmdrv = new Music();
		Tos.BIT_SET(2);
	}

	// ゲームのスレッドを始める（body が null なら Main.run そのもの）
	static Main start(Runnable body) {
		boot();
		// The override replaces the main loop with the test's body, which still runs on a Main
		// thread, so its waits behave the same.
		Main m = body == null ? new Main() : new Main() { public void run() { body.run(); } };
		Ragna.main_loop = m;
		// A daemon thread left waiting does not keep the JVM alive after the tests.
		m.setDaemon(true);
		m.start();
		// Parks before returning, so the first tick cannot start while the thread is still
		// starting up.
		PARK(m);
		return m;
	}

	// done になるまで（最大 frames）フレームを刻む
	static boolean until(BooleanSupplier done, int frames) {
		for (int i = 0; i < frames; i++) {
			if (done.getAsBoolean()) return true;
			tick();
		}
		// One last check after the final frame; with frames 0 it is the only check.
		return done.getAsBoolean();
	}

	// Ragna.run の１フレーム
	static void tick() {
		Mouse.MOUSE_();
		if (Work.SUBADR != null) Work.SUBADR.proc();
		if (Work.SUBADR2 != null) Work.SUBADR2.proc();
		if (Work.SUBADR3 != null) Work.SUBADR3.proc();
		// A cleared bit 7 of MS_BTN sets bit 6 of SPACE; otherwise SPACE keeps only bits 6 and 7.
		// A cleared bit 5 sets bit 7.
		if ((~Work.MS_BTN & 0x80) != 0) Work.SPACE = Z80._SET(6, Work.SPACE);
		else Work.SPACE &= 0xC0;
		if ((~Work.MS_BTN & 0x20) != 0) Work.SPACE = Z80._SET(7, Work.SPACE);
		if (Work.INTER != 0) Work.INTER--;
		Work.INTERJ++;
		Work.TIME_COUNT++;
		// COUNTER advances once every 8 frames, since 8 * 32 = 256.
		Work.COUNTER_W += 32;
		Work.COUNTER = Work.COUNTER_W >> 8;
		Ragna.main_loop._notify();
		PARK(Ragna.main_loop);
	}

	// テストでは時間切れなしで、ゲームのスレッドが _sync で待つか終わるまで待つ
	static void PARK(Main m) {
		synchronized (m) {
			// Waits in 100 ms slices until the thread is parked with no tick pending or has died;
			// an interrupt ends the wait.
			while (!(m.PARKED && m.TICK == 0) && m.isAlive()) {
				try { m.wait(100); } catch (InterruptedException e) { return; }
			}
		}
	}

	// マウスのボタン（1 左、2 右）を数フレーム押して離す
	static void click(int x, int y, int button) {
		Mouse.setMousePosition(x, y);
		// 8 frames to move, 4 held and 4 released make 16 frames per click.
		for (int i = 0; i < 8; i++) tick();
		Mouse.setMouseButton(button, 1);
		for (int i = 0; i < 4; i++) tick();
		Mouse.setMouseButton(button, 0);
		for (int i = 0; i < 4; i++) tick();
	}
}

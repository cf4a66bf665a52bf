/*
 * Drives the SAVE and LOAD menu entries and a class change on the game thread while clicking menu
 * items from the test thread. It checks the bytes written to mark.sav and the state restored by a
 * load. One test checks the formation drop areas. Each newGame call saves to a fresh temporary
 * folder, so no test sees another test's slots.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MenuTest {

	static volatile int step;

	// 新しいゲームのデータ、セーブ先は一時フォルダ（最初の一覧で save/mark.sav から作られる）
	static void newGame() throws Exception {
		// A new temporary folder for each call.
		Path dir = Files.createTempDirectory("ragna").resolve("RagnaSaveData");
		Dos.save_folder = "./" + Paths.get("").toAbsolutePath().relativize(dir);	// "." で始まる名前はファイルから読む
		Game.start(() -> {
			Ragna.init.DATA_STANDBY();
			Ragna.init.DATA_STANDBY2();
			Work.NOW_MODE = 0;
			Work.SEL_MAP = 1;
			step = 1;
		});
		assertTrue(Game.until(() -> step == 1, 600));
	}

	// 窓メニューの n 番目の項目をクリック（count 項目のパネルが出て、KEY_REP を抜けるまで待つ）
	static void choose(int n, int count) {
		// Waits until the menu is PN_TWK[0] with exactly count items (slot count - 1 filled, slot
		// count empty), then lets 8 idle frames pass.
		assertTrue(Game.until(() -> Work.PN_TWK[0] == Menu.WP_WOK[0] && Menu.WP_WOK[count - 1] != null && Menu.WP_WOK[count] == null, 600));
		Game.until(() -> false, 8);
		Panel p = Menu.WP_WOK[n];
		// x0 counts 8-dot byte columns and y0 counts two-line steps; the click lands 8 dots right
		// of and 4 lines below the item's corner.
		Game.click(p.x0 * 8 + 8, p.y0 * 2 + 4, 1);
	}

	// Menu の SAVE / LOAD エントリを、ゲームのスレッドで動かす
	static void entry(PanelEntry e, int next) {
		// Starts a new game thread for each entry; step is set only after proc returns.
		Game.start(() -> { e.proc(null, 0, null); step = next; });
	}

	// セーブ → 状態を変える → ロードで、日数、フラグ、アイテム、部隊、キャラクターが戻る
	@Test
	void saveAndLoadASlot() throws Exception {
		newGame();
		Work.DAY_CNT = 17;
		Tos.BIT_SET(30);
		Work.ITEM[93] = 3;
		Work.UNIT[3].UN_N[2].UN_No = 5;
		Work.UNIT[3].UN_N[2].UN_Pos = 8;
		Work.CHR[0].CH_CLASS = 8;
		Work.CHR[0].CH_HPNOW = 12;
		entry(Menu.menu.new SAVE_(), 2);
		choose(0, 8);
		assertTrue(Game.until(() -> step == 2, 600));
		// Slot k's record starts at 128 + 8k. Slot 0 now holds 1 at 128 and day 17 at 134, while
		// slot 1 at 136 keeps the 0xFF of an empty slot.
		byte[] mark = Files.readAllBytes(new File(Dos.save_folder, "mark.sav").toPath());
		assertEquals(1, mark[128]);
		assertEquals(17, mark[134]);
		assertEquals(255, mark[136] & 255);

		// Every saved value is changed, so the load must restore each one.
		Work.DAY_CNT = 1;
		Tos.BIT_RES(30);
		Work.ITEM[93] = 0;
		Work.UNIT[3].UN_N[2].UN_No = 0;
		Work.CHR[0].CH_CLASS = 1;
		Work.CHR[0].CH_HPNOW = 30;
		entry(Menu.menu.new LOAD_(), 3);
		// Slot 0 of 8, then the first of the two confirm choices.
		choose(0, 8);
		choose(0, 2);
		assertTrue(Game.until(() -> step == 3, 600));
		assertEquals(17, Work.DAY_CNT);
		assertEquals(1, Tos._BIT(30));
		assertEquals(1, Tos._BIT(14));
		assertEquals(3, Work.ITEM[93]);
		assertEquals(5, Work.UNIT[3].UN_N[2].UN_No);
		assertEquals(8, Work.UNIT[3].UN_N[2].UN_Pos);
		assertEquals(8, Work.CHR[0].CH_CLASS);
		assertEquals(12, Work.CHR[0].CH_HPNOW);
	}

	// 使用中の枠：上書きするか聞き、「やめる」なら前のセーブのまま
	@Test
	void usedSlotAsksBeforeOverwriting() throws Exception {
		newGame();
		Work.DAY_CNT = 5;
		entry(Menu.menu.new SAVE_(), 2);
		choose(0, 8);
		assertTrue(Game.until(() -> step == 2, 600));
		Work.DAY_CNT = 9;
		entry(Menu.menu.new SAVE_(), 3);
		choose(0, 8);
		// Slot 0 is in use, so a two-choice question follows. Choice 1 cancels and mark.sav keeps
		// day 5; choice 0 in the next save overwrites it with day 9.
		choose(1, 2);
		assertTrue(Game.until(() -> step == 3, 600));
		byte[] mark = Files.readAllBytes(new File(Dos.save_folder, "mark.sav").toPath());
		assertEquals(5, mark[134]);
		entry(Menu.menu.new SAVE_(), 4);
		choose(0, 8);
		choose(0, 2);
		assertTrue(Game.until(() -> step == 4, 600));
		mark = Files.readAllBytes(new File(Dos.save_folder, "mark.sav").toPath());
		assertEquals(9, mark[134]);
	}

	// クラスチェンジ：剣士(2) → 騎士(3)、HP と能力はクラスの差だけ変わり、M サイズになって隊列の２段目以降へ
	@Test
	void classChangeUpdatesParametersAndPlace() throws Exception {
		newGame();
		Work.CHR_S ares = Work.CHR[1];
		Work.CLASS_S from = Sub.GET_CLASSADR(2), to = Sub.GET_CLASSADR(3);
		int hp = ares.CH_HPMAX, def = ares.CH_PAR[1];
		// CCHANGE works on STATUS_CHR in STATUS_UNIT; stat.tos is loaded into SUB_T on the game
		// thread first, for the messages it shows.
		Const.STATUS_CHR = ares;
		Const.STATUS_UNIT = Work.UNIT[0];
		Game.start(() -> {
			Dos.DIET_READ("talk/stat.tos", Work.SUB_T, 0);
			Person.CCHANGE(3);
			step = 2;
		});
		assertTrue(Game.until(() -> Mouse.MS_ADR == 800 * 20, 600));
		Game.click(300, 200, 1);
		assertTrue(Game.until(() -> step == 2, 600));
		assertEquals(3, ares.CH_CLASS);
		// HP changes by the class difference: with class.dat giving class 2 HP 28 and class 3 HP
		// 40, HPMAX rises by 12.
		assertEquals(hp + to.CL_HP - from.CL_HP, ares.CH_HPMAX);
		assertEquals(ares.CH_HPMAX, ares.CH_HPNOW);
		assertEquals(def + to.CL_PAR[1] - from.CL_PAR[1], ares.CH_PAR[1]);
		int pos = -1;
		for (Work.UNIT_S.UNIT_S_N n : Work.UNIT[0].UN_N) if (n.UN_No == 2) pos = n.UN_Pos;
		// Cell = row * 8 + column, so pos >= 8 means row 1 or later.
		assertTrue(pos >= 8, "row " + pos / 8);
	}

	// 編成：枠の少し左や上を指しても、どの枠のマスにも当たらない
	@Test
	void formationHitsOnlyTheCellsOfAPanel() {
		Game.boot();
		// Each row is {mouse x, mouse y, expected AL, expected AH}. The first three points fall
		// just outside the cells and give 0, 0; the point 112, 176 gives 2 and 9.
		Const.MOUS_XX = Const.MOUS_YY = 0;
		int[][] at = {{60, 40, 0, 0}, {20, 60, 0, 0}, {100, 130, 0, 0}, {72 + 40, 136 + 40, 2, 9}};
		for (int[] a : at) {
			Work.MOUS_X = a[0];
			Work.MOUS_Y = a[1];
			Const.DROP_POINT.checkWhereMouse();
			assertEquals(a[2], Const.DROP_POINT.AL, a[0] + "," + a[1]);
			assertEquals(a[3], Const.DROP_POINT.AH, a[0] + "," + a[1]);
		}
	}
}

/*
 * Drives field mode on a headless game thread started through Game.start. It covers the map set-up
 * scripts, village and NPC events, walking to a mark, map and minimap clicks, pause, contact
 * fights, the clock, rain drawing, wall checks, talk commands and the pigeon's reinforcement pick.
 * Game-thread bodies report progress through the volatile step. The test thread steps frames with
 * Game.until and Game.click and reads the shared static Work, Tos and Main state. Several tests
 * clear enemy units' UN_ID so no contact fight cuts in, and wallCheckSeesTheCellsUnderTheUnit
 * writes back the tables it overwrites.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FieldTest {

	/**
	 * Written on the game thread and polled from the test thread, hence volatile; tests that use
	 * it set it to 0 before starting the thread.
	 */
	static volatile int step;

	// 新しいゲーム、部隊１だけで国２へ（導入の会話は見たことにする）
	static void newGame() {
		Ragna.init.DATA_STANDBY();
		Dos.DIET_READ("talk/kame.tos", Work.KAME_T, 0);
		Ragna.init.DATA_STANDBY2();
		Work.F_UNIT[0].copy(Work.UNIT[0]);
		for (int i = 1; i < 8; i++) Work.F_UNIT[i].clearUNIT_S();
		Work.SEL_MAP = 2;
		Tos.BIT_SET(20);
		Tos.BIT_RES(23);
		Main.FIELD_PANEL = null;
	}

	// マップの準備スクリプト（地図、NPC、敵、着地点）と村のイベント（顔、仲間、部隊とNPCの歩き）
	@Test
	void mapScriptAndEventTalk() {
		step = 0;
		Game.start(() -> {
			newGame();
			Work.NOW_MODE = 1;
			Ragna.init.READ_MAPUNIT();
			Ragna.init.FIELD_DATAREAD();
			Tos.MAP_INIT();
			step = 1;
			Work.CMDTOS_CHR = Work.F_UNIT[0];
			Sub.TOS_PACK(15);
			step = 2;
		});
		// Once step is 1 the map set-up has run, before TOS_PACK plays the event.
		assertTrue(Game.until(() -> step == 1, 2000));
		assertEquals(128, Work.MAP_MAX_X2);
		assertEquals(4, Work.POS_CNT);
		// The sixth enemy unit is the castle boss, with UN_CHR = country * 1000 + number = 2 *
		// 1000 + 9 = 2009.
		assertEquals(2009, Work.E_UNIT[5].UN_CHR);
		assertEquals(12, Work.F_UNIT[0].UN_X);
		// UN_ID 0 takes an enemy unit off the field, so none can touch the party and start a fight
		// while the event plays.
		for (Work.UNIT_S e : Work.E_UNIT) e.UN_ID = 0;
		// NPC 0's x before the event; the event must leave it 8 further on.
		int x = Work.ENEWOK[0].EPOSX;
		// The event stops twice on cursor 20, the click-wait animation (MS_WRT places each cursor
		// 800 bytes after the previous one), and each stop is answered with a left click.
		for (int k = 0; k < 2; k++) {
			assertTrue(Game.until(() -> Mouse.MS_ADR == 800 * 20, 3000));
			Game.click(400, 200, 1);
		}
		assertTrue(Game.until(() -> step == 2, 200));
		// After the event, character 13 (CHR index 12) has flag bit 0 cleared and map 2, the party
		// stands at x 33, bit 23 is set and all four NPC records exist.
		assertEquals(0, Work.CHR[12].CH_FLAG & 1);
		assertEquals(2, Work.CHR[12].CH_MAPNO);
		assertEquals(33, Work.F_UNIT[0].UN_X);
		assertEquals(x + 8, Work.ENEWOK[0].EPOSX);
		assertEquals(1, Tos._BIT(23));
		int npc = 0;
		for (Work.ENEMYS e : Work.ENEWOK) npc += e.EXIST;
		assertEquals(4, npc);
	}

	// フィールドのループ：行き先を与えた部隊が壁を回り込んで着く。選択肢の会話のあとの地図のクリック、縮小マップ、一時停止、NPC の会話のあと
	@Test
	void unitWalksToItsMark() {
		Game.start(() -> {
			newGame();
			Ragna.main_loop.FIELD_MODE();
		});
		assertTrue(Game.until(() -> Main.FIELD_PANEL != null && Work.PN_TWK[0] == Main.FIELD_PANEL[0], 2000));
		for (Work.UNIT_S e : Work.E_UNIT) e.UN_ID = 0;
		Work.UNIT_S u = Work.F_UNIT[0];
		// UN_X and UN_Y count half chips while MARK_X and MARK_Y count chips; the start and the
		// mark lie on either side of a wall.
		u.UN_X = 32;
		u.UN_Y = 53;
		u.MARK_X = 14;
		u.MARK_Y = 20;
		// The field loop zeroes both mark coordinates when the unit arrives.
		assertTrue(Game.until(() -> u.MARK_X == 0 && u.MARK_Y == 0, 20000));
		// Arrival is checked in chips: UN_X 28 gives 14, and UN_Y 37 or 38 gives (37 + 3) / 2 =
		// 20.
		assertEquals(14, u.UN_X / 2);
		assertEquals(20, (u.UN_Y + 3) / 2);
		// 立て札（選択肢の会話）を「読まない」で閉じても、地図のクリックで行き先が決まる
		u.UN_X = 28;
		u.UN_Y = 58;
		u.MARK_X = 15;
		u.MARK_Y = 31;
		// Standing on the signpost opens its talk, which replaces FIELD_PANEL[0] as PN_TWK[0]; the
		// click at 360,174 picks the "do not read" choice.
		assertTrue(Game.until(() -> Work.PN_TWK[0] != null && Work.PN_TWK[0] != Main.FIELD_PANEL[0], 2000));
		Game.click(360, 174, 1);
		assertTrue(Game.until(() -> u.MARK_X == 0, 2000));
		// A left click on the map sets the mark from the byte column: x 300 is column 300 / 8 =
		// 37, shifted by the scroll MAP_X and the view origin VIEW_X, then halved into chips.
		Game.click(300, 280, 1);
		assertEquals((Work.MAP_X + 300 / 8 - Main.VIEW_X) / 2, u.MARK_X);
		// 縮小マップの右端：スクロールできる範囲の端まで
		Game.click(190, 60, 1);
		assertEquals(Work.MAP_TO_X, Work.MAP_X);
		// 一時停止：押している間に何フレーム経っても１回だけ切り替わる
		Game.click(168, 272, 1);
		assertEquals(1, Z80._BIT(2, Work.SYS_FLAG));
		Game.click(168, 272, 1);
		assertEquals(0, Z80._BIT(2, Work.SYS_FLAG));
		// 老人のところへ：答えると部隊は一歩離れ、会話はもう開かず、地図のクリックで行き先が決まる
		Sub.DDA_CLEAR(u);
		u.UN_X = 44;
		u.UN_Y = 62;
		u.MARK_X = 23;
		u.MARK_Y = 35;
		// The old man's question opens; 360,174 picks the first answer, and the click-wait that
		// follows is answered.
		assertTrue(Game.until(() -> Work.PN_TWK[0] != Main.FIELD_PANEL[0], 2000));
		Game.click(360, 174, 1);
		assertTrue(Game.until(() -> Mouse.MS_ADR == 800 * 20, 2000));
		Game.click(400, 200, 1);
		// For 300 frames the talk must not reopen, even though the unit is still beside the NPC.
		assertFalse(Game.until(() -> Work.PN_TWK[0] != Main.FIELD_PANEL[0], 300));
		Game.click(300, 280, 1);
		assertEquals((Work.MAP_X + 300 / 8 - Main.VIEW_X) / 2, u.MARK_X);
	}

	// 接触：敵の部隊に触れると戦闘、勝つと敵はフィールドから消え、スプライト、曲、パネルが戻る
	@Test
	void contactFightAndAfter() {
		Game.start(() -> {
			newGame();
			// UNIT[1] becomes the party, the unit FightTest shows ending its fight with action 94.
			Work.F_UNIT[0].copy(Work.UNIT[1]);
			Ragna.main_loop.FIELD_MODE();
		});
		assertTrue(Game.until(() -> Main.FIELD_PANEL != null && Work.PN_TWK[0] == Main.FIELD_PANEL[0], 2000));
		// Only E_UNIT[0] stays on the field.
		for (int i = 1; i < 64; i++) Work.E_UNIT[i].UN_ID = 0;
		Work.UNIT_S own = Work.F_UNIT[0], foe = Work.E_UNIT[0];
		Sub.DDA_CLEAR(foe);
		// The foe is placed 2 half chips right and down of the party, so it touches the party.
		foe.UN_X = own.UN_X + 2;
		foe.UN_Y = own.UN_Y + 2;
		assertTrue(Game.until(() -> {
			Fight.FIGHT_S c = Fight.ATTACK_CHR;
			// In a fight (NOW_MODE 3), the acting player-side character (FG_FLAG bit 0 clear) gets
			// rune command 94 when none is pending. Outside fights, each click-wait is answered.
			if (Work.NOW_MODE == 3 && c != null && c.FG_EXIST != 0 && (c.FG_FLAG & 1) == 0 && Fight.RUNE_CMD == 0) Fight.RUNE_CMD = 94;
			if (Work.NOW_MODE != 3 && Mouse.MS_ADR == 800 * 20) Game.click(400, 200, 1);
			// Done when the foe is gone from the field and the field panel is showing again.
			return foe.UN_ID == 0 && Work.PN_TWK[0] == Main.FIELD_PANEL[0];
		}, 8000));
		// Checks that the game is back in field mode 1, with no broken character, field music
		// restored, the party unit still present and no game over.
		assertEquals(1, Work.NOW_MODE);
		assertEquals(0, Work.CHR_BROKEN);
		assertEquals(Main.FIELD_MUSIC, Work.MUSIC_NUM);
		assertNotEquals(0, own.UN_ID);
		assertEquals(0, Main.CHECK_GAMEOVER());
	}

	// 時計：時と日が進み、19 時に夜のビットが立ち、6 時に消える
	@Test
	void clockRunsOverADay() {
		// Main is never started here, so TIMES runs on the test thread; HOUR_STEP calls make one
		// hour.
		Game.boot();
		Ragna.init.FIELD_DATAREAD();
		Work.F_TIME_TALK[0] = 0;
		Tos.BIT_RES(47);
		Work.TIME_CNT = 18;
		Work.DAY_CNT = 3;
		Main m = new Main();
		// From 18, one hour gives 19 and sets night bit 2 of WEATHER_STAT. Eleven more hours give
		// 30, which wraps to 6 of the next day: day 3 becomes 4 and the bit is cleared.
		for (int i = 0; i < Main.HOUR_STEP; i++) m.TIMES();
		assertEquals(19, Work.TIME_CNT);
		assertEquals(1, Z80._BIT(2, Work.WEATHER_STAT));
		for (int i = 0; i < Main.HOUR_STEP * 11; i++) m.TIMES();
		assertEquals(6, Work.TIME_CNT);
		assertEquals(4, Work.DAY_CNT);
		assertEquals(0, Z80._BIT(2, Work.WEATHER_STAT));
	}

	// 雨：絵を 80 行ずつ下へずらし、後ろの 80 行を上に、先頭をその下に描く
	@Test
	void rainScrollsDown() {
		Game.boot();
		// The span 0xc000..0xfd40 is 15680 bytes, one 49 x 320 plane, and only its first byte is
		// marked.
		Arrays.fill(Work.PMEM_PAGE, 0xc000, 0xfd40, (byte)0);
		Work.PMEM_PAGE[0xc000] = (byte)0x80;
		Scrol.RAIN_VCNT = 0;
		Scrol.RAIN_VADR = 0xfd40;
		for (int i = 0; i < 2; i++) {
			// vram_act is cleared before each call, so the asserts see only the second RAIN's
			// drawing: the marked byte 80 lines (80 bytes a line) below offset 1308, and nothing
			// at 1308 itself.
			Arrays.fill(Vram.vram_act, (byte)0);
			Scrol.scrol.RAIN();
		}
		assertEquals((byte)0x80, Vram.vram_act[1308 + 80 * 80]);
		assertEquals(0, Vram.vram_act[1308]);
	}

	// 進路の壁：半マス単位の位置が偶数なら１マス、奇数なら右隣のマスも見る（マス 4 と 7 が壁）
	@Test
	void wallCheckSeesTheCellsUnderTheUnit() {
		Game.boot();
		// MAP_TOP and C_BITTBL are shared tables; copies are kept and written back at the end.
		byte[] map = Work.MAP_TOP.clone(), bits = Work.C_BITTBL.clone();
		Arrays.fill(Work.MAP_TOP, (byte)0);
		// Chip 1 is the only wall chip, and it sits in cells 4 and 7 of row 0.
		Work.C_BITTBL[0] = 0;
		Work.C_BITTBL[1] = 1;
		Work.MAP_TOP[4] = Work.MAP_TOP[7] = 1;
		Work.MAP_MAX_X2 = 128;
		Work.MAP_FROM_X = Work.MAP_FROM_Y = 0;
		Work.MAP_TO_X = Work.MAP_TO_Y = 100;
		// Half-chip 6 is even and sees cell 3 only, giving 0. 7 sees cells 3 and 4, giving -1 for
		// wall 4. 13 sees cells 6 and 7, giving -1 for wall 7.
		assertEquals(0, Think.think.THINK_MAP_CHK_W(6, 0));
		assertEquals(-1, Think.think.THINK_MAP_CHK_W(7, 0));
		assertEquals(-1, Think.think.THINK_MAP_CHK_W(13, 0));
		System.arraycopy(map, 0, Work.MAP_TOP, 0, map.length);
		System.arraycopy(bits, 0, Work.C_BITTBL, 0, bits.length);
	}

	// 会話のコマンド：パックを呼んだ会話は戻って続きを実行する。256 より後ろに置いた背景アニメも進む
	@Test
	void talkGoesOnAfterAPackCall() {
		step = 0;
		// A hand-built script copied over KAME_T: talk 1 must come back from its pack call and set
		// bit 99, and talk 2 sets a background animation.
		byte[] t = {0, 0, 0, 0, 0, 0, 0, 0,
			1, 8, 'x', 'p', '0', '1', 0, 3, (byte)0xFF, 9, 99, (byte)0xFF, 0,
			2, 5, 0x20, 4, 0, 4, 11, (byte)0xFF, 0, 0, 0};
		Game.start(() -> {
			newGame();
			System.arraycopy(t, 0, Work.KAME_T, 0, t.length);
			Tos.BIT_RES(99);
			Tos.TOS_ENTRY_KAME(1);
			step = 1;
			Tos.BG_INIT();
			// BG_POINT 300 puts the animation entry past index 256. ANC_AND is set one past
			// COUNTER before BG_ANIMATION, and BG_WORK[300] must read 1 afterwards.
			Work.BG_POINT = 300;
			Tos.TOS_ENTRY_KAME(2);
			Work.ANC_AND = Work.COUNTER + 1;
			Tos.BG_ANIMATION();
			step = 2;
		});
		assertTrue(Game.until(() -> step == 2, 600));
		assertEquals(1, Tos._BIT(99));
		assertEquals(1, Work.BG_WORK[300]);
	}

	// 鳩の援軍：出撃していない部隊から乱数で選ぶ（乱数が 0 のときも選んで終わる）
	@Test
	void helpUnitIsAnUndeployedUnit() {
		// Runs on the test thread after boot only; F_UNIT is cleared so just the unit copied in
		// each round is deployed.
		Game.boot();
		Ragna.init.DATA_STANDBY();
		Ragna.init.DATA_STANDBY2();
		for (Work.UNIT_S f : Work.F_UNIT) f.clearUNIT_S();
		Work.SEL_MAP = 2;
		WMap wmap = new WMap();
		Work.UNIT_S help = new Work.UNIT_S();
		for (int out = 0; out < 2; out++) {
			Work.F_UNIT[0].copy(Work.UNIT[out]);
			// Each deployed unit gets 2000 random picks; every pick must return 0 and choose a
			// unit other than the deployed one. The 30 s preemptive timeout turns a pick that
			// never ends into a failure.
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
				for (int i = 0; i < 2000; i++) {
					assertEquals(0, wmap.GET_HELP_UNIT(help));
					assertNotEquals(Work.F_UNIT[0].UN_ID, help.UN_ID);
				}
			});
		}
	}
}

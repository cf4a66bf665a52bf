/*
 * Fight tests: a whole fight played to its end, the enemy AI reaching an attack, turn order by AGL
 * with a preemptive side, the reach of a back-row spell, and the ambush rule. Whole fights run on
 * the game thread through Game.start while the test thread steps frames. The other tests call
 * FSub, Fight and Main routines directly on the shared FIGHT_WORK, SI_WORK and DI_WORK records,
 * clearing them first. move and put are helpers that place one fighter record.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FightTest {

	static volatile int step;

	// 部隊２（騎士、弓兵、魔法使い）がゴブリン２体と戦う。味方の番にはルーンの道（RUNE_CMD）で自爆の特殊行動（94）を使わせる
	@Test
	void aSpellRunsToItsEndAndEndsTheFight() {
		step = 0;
		Game.start(() -> {
			Ragna.init.DATA_STANDBY();
			Ragna.init.DATA_STANDBY2();
			Work.SEL_MAP = 2;
			Ragna.init.READ_MAPUNIT();
			Ragna.fight.FIGHT(Work.UNIT[1], Work.E_UNIT[0], 1, 0);
			step = 1;
		});
		// Player-side actors get command 94 whenever none is pending, the loot window's click-wait
		// after the fight is answered, and the loop ends once FIGHT returns.
		boolean ok = Game.until(() -> {
			Fight.FIGHT_S c = Fight.ATTACK_CHR;
			if (step == 0 && Work.NOW_MODE == 3 && c != null && c.FG_EXIST != 0 && (c.FG_FLAG & 1) == 0 && Fight.RUNE_CMD == 0) Fight.RUNE_CMD = 94;
			if (step == 0 && Work.NOW_MODE == 1 && Mouse.MS_ADR == 800 * 20) Game.click(400, 200, 1);	// 戦利品の窓
			return step == 1;
		}, 6000);
		assertTrue(ok);
		assertEquals(2, Fight.FIGHT_AL);		// 先に動く弓兵（AGL 最大）が自爆、騎士と魔法使いが残る
		assertEquals(0, Fight.FIGHT_AH);
		assertEquals(4, Work.CHR[6].CH_FLAG & 4);	// 弓兵（キャラ７）は死亡、部隊から外れる
		for (Work.UNIT_S.UNIT_S_N n : Work.UNIT[1].UN_N) assertNotEquals(7, n.UN_No);
		// Characters 3 and 10 (CHR[2] and CHR[9]) end the fight at full HP.
		assertEquals(Work.CHR[2].CH_HPMAX, Work.CHR[2].CH_HPNOW);
		assertEquals(Work.CHR[9].CH_HPMAX, Work.CHR[9].CH_HPNOW);
		for (Fight.FIGHT_S e : Fight.DI_WORK) assertEquals(0, e.FG_EXIST);
	}

	// 敵の番：同じ行か手前の行にいる相手を狙って近づき、届けば攻撃する
	@Test
	void anEnemyAttacksAnOpponentOnItsRow() {
		step = 0;
		int[] acted = {0};
		FThink ai = Fight.fthink;
		// ACTION_ENEMY is stubbed to count calls, so ENEMY_MAIN's decision to attack is seen
		// without running the attack.
		Fight.fthink = new FThink() { void ACTION_ENEMY(Fight.FIGHT_S FI) { acted[0]++; } };
		Game.start(() -> {
			Ragna.init.DATA_STANDBY();
			Ragna.init.DATA_STANDBY2();
			Work.SEL_MAP = 2;
			Ragna.init.READ_MAPUNIT();
			Fight.f_init.FIGHT_INIT(Work.UNIT[1], Work.E_UNIT[0], 0, 0);
			Fight.FIGHT_S me = Fight.SI_WORK[0], foe = Fight.DI_WORK[0];
			// Every fighter except the two is erased from the position grid and marked absent.
			for (Fight.FIGHT_S f : Fight.FIGHT_WORK) if (f != me && f != foe) {
				FSub.ERS_POSWORK_CHR(f);
				f.FG_EXIST = 0;
			}
			for (int i = 0; i < 10; i++) {
				// Both fighters are put back every round, since ENEMY_MAIN may move the foe.
				move(me, 1, 2);
				move(foe, 2, 2);
				Fight.fthink.ENEMY_MAIN(foe);
			}
			step = 1;
		});
		boolean done = Game.until(() -> step == 1, 3000);
		// The real AI is restored before the asserts, so a failure leaves no stub behind for other
		// tests.
		Fight.fthink = ai;
		assertTrue(done);
		// At least one call means the enemy reached an attack.
		assertNotEquals(0, acted[0]);
	}

	/**
	 * The old cell is erased from the position grid while FG_POS still holds it, then the new
	 * position is set and registered.
	 */
	static void move(Fight.FIGHT_S f, int x, int y) {
		FSub.ERS_POSWORK_CHR(f);
		f.FG_POS = Fight.XY2POS(x, y);
		f.FG_X = x;
		f.FG_Y = y;
		FSub.SET_POSWORK_CHR(f);
	}

	/**
	 * Resets a record and makes it a present fighter with the given AGL, FG_FLAG (bit 0 marks the
	 * enemy side in these tests) and cell pos = row * 8 + column.
	 */
	static Fight.FIGHT_S put(Fight.FIGHT_S f, int agl, int flag, int pos) {
		f.clearFIGHT_S();
		f.FG_EXIST = 1;
		f.FG_AGL = agl;
		f.FG_FLAG = flag;
		f.FG_POS = pos;
		return f;
	}

	// 行動順：先制 1 は味方が先、2 は敵が先、どちらも両陣営が素早さ順に並ぶ
	@Test
	void turnOrderWithThePreemptiveSide() {
		Game.boot();
		for (Fight.FIGHT_S f : Fight.FIGHT_WORK) f.clearFIGHT_S();
		Fight.FIGHT_S a = put(Fight.SI_WORK[0], 5, 0, 40), b = put(Fight.SI_WORK[3], 9, 0, 42);
		Fight.FIGHT_S c = put(Fight.DI_WORK[1], 7, 1, 2), d = put(Fight.DI_WORK[4], 12, 1, 4);
		int[] pre = {0, 1, 2};
		// AGL is a 5 and b 9 on the player side, c 7 and d 12 on the enemy side. PREEMPTIVE 0
		// orders all by AGL: d, b, c, a. 1 puts the player side first: b, a, d, c. 2 puts the
		// enemies first: d, c, b, a.
		Fight.FIGHT_S[][] want = {{d, b, c, a}, {b, a, d, c}, {d, c, b, a}};
		for (int i = 0; i < 3; i++) {
			Work.PREEMPTIVE = pre[i];
			FSub.SORT_AGL();
			assertEquals(4, Fight.ATTACK_SORTCNT);
			for (int k = 0; k < 4; k++) assertSame(want[i][k], Fight.ATTACK_SORT[k]);
			// SORT_AGL sets PREEMPTIVE back to 0 after using it.
			assertEquals(0, Work.PREEMPTIVE);
		}
	}

	// 魔法の範囲：後列（行７）から「一人」（行動１）は同じ列の最初の敵に届く、味方は越える
	@Test
	void aBackRowSpellReachesTheFirstEnemyInItsColumn() {
		Game.boot();
		Ragna.init.DATA_STANDBY2();
		for (Fight.FIGHT_S f : Fight.FIGHT_WORK) f.clearFIGHT_S();
		FSub.POS_WORK_CLEAR();
		// All four are in column 2: me in row 7 (58), mate in row 5 (42), near in row 2 (18) and
		// far in row 0 (2).
		Fight.FIGHT_S me = put(Fight.SI_WORK[0], 5, 0, 7 * 8 + 2), mate = put(Fight.SI_WORK[1], 5, 0, 5 * 8 + 2);
		Fight.FIGHT_S near = put(Fight.DI_WORK[0], 5, 1, 2 * 8 + 2), far = put(Fight.DI_WORK[1], 5, 1, 0 * 8 + 2);
		// FG_ID is set to the slot index before the fighters enter the position grid.
		for (int i = 0; i < 12; i++) Fight.FIGHT_WORK[i].FG_ID = i;
		for (Fight.FIGHT_S f : new Fight.FIGHT_S[] {me, mate, near, far}) FSub.SET_POSWORK_CHR(f);
		// RUNE_CMD 1 makes the area that of action 1, the one-target spell; it is reset right
		// after, so no command stays pending.
		Fight.RUNE_CMD = 1;
		me.FG_CLIT = 1;
		FSub.MAKE_ACT_AREA(me, me.FG_POS, 0);
		Fight.RUNE_CMD = 0;
		// The area passes the mate and stops at the first enemy in the column, so the enemy beyond
		// it is out of reach.
		assertTrue(FSub.HIT_STAND_POS(near, near.FG_POS));
		assertFalse(FSub.HIT_STAND_POS(far, far.FG_POS));
		// Clears the shared action area so later code starts without it.
		FSub.CLEAR_ACT_AREA();
	}

	// 待ち伏せ：隠れた味方は先制 1、隠れた敵・待ち伏せ AI の敵は 2
	@Test
	void ambushDecidesWhoActsFirst() {
		Work.UNIT_S own = new Work.UNIT_S(), foe = new Work.UNIT_S();
		// With nothing set the result is 0. A foe with CMD_AI 0x81 or UN_ATTR 4 gives 2. When the
		// own unit also has UN_ATTR 4, the own side goes first and the result is 1.
		assertEquals(0, Main.CHECK_AMBUSH(own, foe));
		foe.CMD_AI = 0x81;
		assertEquals(2, Main.CHECK_AMBUSH(own, foe));
		foe.CMD_AI = 0;
		foe.UN_ATTR = 4;
		assertEquals(2, Main.CHECK_AMBUSH(own, foe));
		own.UN_ATTR = 4;
		assertEquals(1, Main.CHECK_AMBUSH(own, foe));
	}
}

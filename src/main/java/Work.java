// ワークエリア（全体の状態、レコード、テーブル）
public class Work {

	//--------------------------------------------
	// 読み込みバッファ
	static byte[] PMEM_PAGE	= new byte[0x120000];	// パターンメモリ
	static byte[] PAGE_BUFF	= new byte[0x10000];
	static byte[] PAGE_MAP	= new byte[0x10000];
	static byte[] DIET_SEL	= new byte[0x10000];
	static byte[] MAP_TOP	= new byte[0x8000];		// マップ
	static byte[] CHIP_TOP	= new byte[36864];		// チップ
	static byte[] OVER_CHIP	= new byte[4096];
	static byte[] TEMP_BUFF	= new byte[0x1000];
	static byte[] OVER_BUFF	= new byte[800];
	static byte[] I_WORK	= new byte[0x4000];		// data.dat
	static byte[] MESS_T	= new byte[0x10000];	// トーク
	static byte[] SYS_T		= new byte[0x10000];
	static byte[] SUB_T		= new byte[0x10000];
	static byte[] KAME_T	= new byte[0x10000];
	static byte[] HELP_T	= new byte[0x10000];
	static byte[] TOS_PAC_ADR;
	static byte[] ICON		= new byte[23200];		// マウスアイコン
	static byte[] BK_SHL	= new byte[1024];
	static byte[] ICON_ST	= new byte[0x1000];		// フィールドのアイコン
	static byte[] ICON_F	= new byte[0x8000];
	static byte[] FACEWIN	= new byte[0x8000];
	static byte[] I_TIME	= new byte[0x8000];
	static byte[] I_WSTAT	= new byte[0x2000];
	static byte[] MACHI		= new byte[960];
	static byte[] HATO_CHR	= new byte[0x1000];
	static byte[] BARD_CHR	= new byte[5120];
	static byte[] WICON		= new byte[0x8000];		// ワールドマップ
	static byte[] WICON2	= new byte[0x8000];
	static byte[] WCHBACK	= new byte[0x400];
	static byte[] WFLAG		= new byte[3840];
	static byte[] WSTAR		= new byte[320];
	static byte[] CICON		= new byte[0x8000];		// 編成
	static byte[] FICON		= new byte[0x8000];		// 戦闘
	static byte[] FSTAT		= new byte[0x4000];
	static byte[] DSTAT		= new byte[0x4000];
	static byte[] FMARK		= new byte[1920];
	static byte[] ARROW		= new byte[448];
	static byte[] DEADNEG	= new byte[2592];
	static byte[] PALL_BUFF	= new byte[0x1000];
	static byte[] TOP_IMG;
	/**
	 * Four separate 64 KB picture banks.
	 */
	static byte[][] BANK_TBL = new byte[4][0x10000];	// 画像バンク
	static byte[] READ_PAT_SIZE = new byte[6];
	static byte[] DFAC		= new byte[16];

	// パレット（青、赤、緑 0..15）
	static byte[] AP_DAT	= new byte[48];
	static byte[] AP_BUF	= new byte[48];
	static byte[] NOW_PAL	= new byte[48];
	static byte[] BLACK_	= new byte[48];
	static byte[] WHITE_	= new byte[48];
	static byte[] FACE_		= new byte[48];
	static {
		for (int c = 0; c < 16; c++) {
			// Bit 0 sets blue, bit 1 red and bit 2 green. Bit 3 picks level 15 instead of 10. For
			// example, c=9 gives blue 15; c=4 gives green 10.
			int i = (c & 8) != 0 ? 15 : 10;
			AP_DAT[c*3+0] = (byte)((c & 1) != 0 ? i : 0);
			AP_DAT[c*3+1] = (byte)((c & 2) != 0 ? i : 0);
			AP_DAT[c*3+2] = (byte)((c & 4) != 0 ? i : 0);
		}
		// Colour 8 is overridden to level 5 on all three components.
		AP_DAT[8*3] = AP_DAT[8*3+1] = AP_DAT[8*3+2] = 5;
		// BLACK_ is left all zero. FACE_ copies the palette as it stands after the override.
		java.util.Arrays.fill(WHITE_, (byte)15);
		System.arraycopy(AP_DAT, 0, FACE_, 0, 48);
	}
	static byte[] getAP_DAT() { return AP_DAT; }

	//--------------------------------------------
	// マップ
	static byte[] C_BITTBL	= new byte[256];
	static byte[] T_BITMAP	= new byte[1024];
	static byte[] T_FRAME	= new byte[1024];
	static byte[] M_FRAME	= new byte[256];
	static byte[] EXCPTBL	= new byte[256];
	static byte[] CHIKEI_TBL = new byte[256];
	static byte[] OVER_TBL	= new byte[256];
	static byte[] BG_EX_TBL	= new byte[256];
	static byte[] BG_WORK	= new byte[1024];
	static int[] LA_WORK	= new int[256];
	static int[] LA_POINT	= new int[64];
	/**
	 * MAP_X and MAP_Y are the view's top-left cell, read by RMAP_FOLLOW and the view panel.
	 */
	static int MAP_X, MAP_Y, MPOS_X, MPOS_Y, TMPMAP_X, TMPMAP_Y, ROLL_BACK_X, ROLL_BACK_Y;
	static int MAP_MAX_X, MAP_MAX_Y, MAP_MAX_X2, MAP_MAX_Y2, MAPING_X;
	static int MAP_FROM_X, MAP_FROM_Y, MAP_TO_X, MAP_TO_Y, MAP_TO_X2, MAP_TO_Y2;
	static int MAP_FROM_CX, MAP_FROM_CY, MAP_TO_CX, MAP_TO_CY;
	/**
	 * CENTER_X and CENTER_Y hold the same 24 and 20 that RMAP_FOLLOW writes as literals.
	 */
	static int MAP_ID, OV_CMP, MAP_CLUSH, LC_CLUSH, CENTER_X = 24, CENTER_Y = 20;
	/**
	 * SC_DIR_H and SC_DIR_L are set by the view-edge panel. SCROLL_TO_SYNC is passed to TIME_I on
	 * every field frame.
	 */
	static int SCR_OA, SC_DIR_L, SC_DIR_H, SCROLL_TO_SYNC = 1, WARP_F, SHL_X, SHL_Y;
	static int FRAME_FIND_X_L, FRAME_FIND_X_H, FRAME_FIND_Y_L, FRAME_FIND_Y_H;
	static int RMAP_TOPX, RMAP_TOPY, REDU_FORCE, CHASE_MODE, CHASE_BACK;
	static int BG_POINT = 2, ANC_AND, LA_WPT, LA_COUNT, LA_TIME = 3;
	static int OF_TALK_NUM = 1, ONSTAGE_FLG, BG_FORCE;
	static char[] MAP_NAME	= new char[16];
	static char[] CHIP_NAME	= new char[16];
	static char[] PACK_NAME	= new char[16];

	static void setName(char[] dst, String name) {
		// Clears first, then copies at most 16 chars. A 16-char name fills the array with no
		// terminator, and getName still reads it back whole.
		java.util.Arrays.fill(dst, '\0');
		name.getChars(0, Math.min(name.length(), dst.length), dst, 0);
	}
	static String getName(char[] src) {
		int n = 0;
		while (n < src.length && src[n] != '\0') n++;
		return new String(src, 0, n);
	}

	//--------------------------------------------
	// 経路
	static int[][] POL_POS	= new int[1][2];
	/**
	 * Starts out pointing at the same one-entry array as POL_POS.
	 */
	static int[][] NOW_POLE_ADR = POL_POS;
	static int[] POLE_TABLE	= new int[256];
	static int[] POLE_WITH_BUF = new int[4096];
	static int POLE_S, S_WIDE1, S_WIDE2, OVER_WORK, BUF_CNT;
	static int MY_POS_X, MY_POS_Y, MY_POS_CH, MY_POS_CL, TAGET_POS_DH, TAGET_POS_DL;
	static int DDA_ADD_C_X, DDA_ADD_C_Y;

	//--------------------------------------------
	// システム
	static int SYS_FLAG, SYS_FLAG2, NOW_MODE, SEL_MAP = 1, LOAD_MODE, LOADED, LOAD_FLAG;
	/**
	 * DAY_CNT starts at 1 and TIME_CNT at hour 6. SYS_FLAG bits 1, 2 and 5 are redraw, pause and
	 * end field.
	 */
	static int SWITCH, D_FLAG, DOS_MOUSE, WM_CNT, PLAY_NUM = -1, MUSIC_NUM, MUSIC_VOL = 10;
	static int DAY_CNT = 1, TIME_CNT = 6, WEATHER_STAT;
	static int[] F_TIME_TALK = new int[2];
	static int INTER, INTERJ, TIME_COUNT, COUNTER, COUNTER_W, KEYBUF;
	static int KEYMEM_2AH = 0x80, KEYMEM_60H = 0x80, KEYMEM_70H = 0x80, KEYMEM_74H = 0x80;
	static int MS_BTN = 0xFF, SPACE, MOUS_X, MOUS_Y, SMP_X, SMP_Y, BEFOM = -1, MS_ACT, OFF_ADR;
	static int PCLR_F, INPUT_FLAG, BOROI_YES;
	/**
	 * FIELD_MODE takes a null first entry to mean the panels were cleared.
	 */
	static Panel[] PN_TWK = new Panel[48];
	/**
	 * Shares the ICON array itself; it does not hold a copy.
	 */
	static byte[] MS_DEF = ICON;
	static Entry SUBADR, SUBADR2, SUBADR3;
	static int ACCNT, AFCNT;
	static int ICON_PUSHED = -1, ICON_PSTAT = -1, ICON_HOLD = -1;
	static int RUNE_FLAG, CHR_BROKEN = 1;
	static int SORT_MODE;

	//--------------------------------------------
	// テキスト、ウィンドウ
	static int TXTOFF, TXS_X, TXS_Y, LOCATE_X, LOCATE_Y, WBACK, WBACKX, WBACKY;
	static int WIN_X, WIN_Y, WINS_X, WIN_EFFE, CLS_COL, WINDOP;
	static int K_COLOR = 7, K_WAIT, F_TYPE = 2, X_MAX, SSMRK, TENOV, TX_TIME, CODE_S, DUBLE_FACE;
	static int LIGHT_COL, OLINE_COL, BASE_COL;
	static int BF_COLOR, BF_INDEX, BF_MASK, BF_PATTRN, BF_ROLL;
	static int LIST_EX, LIST_NUM, EX_ADR, EX_CNT, EX_SIZE, BGA_PNT, FGA_PNT;
	static int NEG_COL, VA_FORM, WMAP_YTOP, DT_SKP;
	static int SCREEN_SHL, SHL_MEM_ADR, MEM_POINT;
	static byte[] SHL_MEM_SEG;
	static String VPATH = "", IENN = "\\", VP_IMG = ".img", VP_PAL = ".pal";

	//--------------------------------------------
	// スクリプト
	static int JUMP_NUMBER = -1, PARA_PNT, PACK_NUM;
	/**
	 * All 100 values are saved and loaded as words by saveWork and loadWork.
	 */
	static short[] TK_VAL	= new short[100];
	static int[] MARKS_		= new int[32];
	static BitMap BITMAP	= new BitMap();
	static int POS_NUM, POS_CNT, C_TALK, C_CHRNO, C_ATTR, SCTRL;
	static int CHRMOV_CNT;
	static ENEMYS[] CHRMOV_BUF = new ENEMYS[20];
	static UNIT_S CMDTOS_CHR;
	/**
	 * An index into F_UNIT. _COM_UNITADR maps a negative value to slot 0.
	 */
	static int COM_UNITADR;

	// フラグ（番号 0..2047）
	static class BitMap {
		/**
		 * 256 bytes hold 2048 flags, most significant bit first. Flag 10 is byte 1, mask 0x80>>2 =
		 * 0x20.
		 */
		byte[] map = new byte[256];
		int adr, bit;
		boolean bitMapAdr(int no) {
			// An out-of-range number returns false and leaves adr and bit from the previous call.
			if (no < 0 || no >= map.length * 8) return false;
			adr = no >> 3;
			bit = 0x80 >> (no & 7);
			return true;
		}
		/**
		 * These act on adr and bit from the last successful bitMapAdr.
		 */
		int bitTest() { return (map[adr] & bit) != 0 ? 1 : 0; }
		void bitSet() { map[adr] |= bit; }
		void bitReset() { map[adr] &= ~bit; }
	}

	//--------------------------------------------
	// 戦闘
	static UNIT_S FIGHT_SI, FIGHT_DI;
	/**
	 * FILIA_DEAD is what CHECK_GAMEOVER checks first.
	 */
	static int PREEMPTIVE, RUN_FLAG, BOSS_DEAD, FILIA_DEAD, DAMAGE_CNT, DAMAGE_VAL = -1;
	static int WINDOW_FLG = 1, WINDOW_X = 2, WINDOW_Y = 200, WINDOW_DRAG;
	static int SWINDOW_FLG = 1, SWINDOW_X = 60, SWINDOW_Y = 8, SWINDOW_DRAG;
	static int DWINDOW_FLG = 1, DWINDOW_X = 28, DWINDOW_Y = 352, DWINDOW_DRAG;

	//--------------------------------------------
	// 行動テーブル {属性, 倍率, 範囲(<30)または効果(30..48), 魔法番号(-1 なし)}
	// 行動 1..29 魔法、30.. 打撃、80..94 特殊、100..103 道具（アイテム番号+7）
	static int[][] ACTION_TABLE = new int[136][];
	static {
		// Equal to its index except at 7, which holds 40.
		int[] MAGIC_NO = {0,1,2,3,4,5,6,40,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28};
		// Used cyclically as M_AREA[i % 10].
		int[] M_AREA = {11,10,5,12,11,13,10,12,6,11};	// 一人（列の最初）、全体、半径 6/7、命中点の 3x3、その列の横一列
		for (int i = 0; i < ACTION_TABLE.length; i++) {
			// The attribute bit 2<<(i%6) runs 0x02..0x40, matching EVAL_CLASS_ATTR bits 1..6. The
			// multiplier cycles 10, 12, 14. For example, i=7 gives attr 0x04, multiplier 12, area
			// 12 and magic 40.
			if (i < 29) ACTION_TABLE[i] = new int[] {2 << (i % 6), 10 + (i % 3) * 2, M_AREA[i % 10], MAGIC_NO[i]};
			else if (i < 36) ACTION_TABLE[i] = new int[] {0, 10, new int[] {0,1,2,10,11,12,0}[i-29], -1};
			else ACTION_TABLE[i] = new int[] {0, 10, 0, -1};
		}
		int[][] SPECIAL = {			// 行動 80..94
			{30,29},{31,30},{32,31},{33,32},{34,33},{35,34},{36,20},{37,21},
			{38,22},{44,23},{45,41},{46,42},{47,43},{48,44},{43,45}};
		// Overwrites entries 79..93 with {effect, magic}. The row index is the action number minus
		// 1.
		for (int i = 0; i < SPECIAL.length; i++) ACTION_TABLE[79+i] = new int[] {0, 10, SPECIAL[i][0], SPECIAL[i][1]};
		// Overwrites entries 99..102 with effects 39..42, all using magic 46.
		for (int i = 0; i < 4; i++) ACTION_TABLE[99+i] = new int[] {0, 10, 39+i, 46};
	}

	// 移動範囲 {dx,dy,...,0,0}（S: 1..10、M: 11..20、L: 21..30）、攻撃範囲 0..29
	static int[][] WAREAS_TBL = AREA_TABLE(10, 0);
	/**
	 * For M, each cell also adds the cell at offset (0,-1). For L, three offsets are added.
	 */
	static int[][] WAREAM_TBL = BODY_AREA(WAREAS_TBL, 0,-1);			// M・L は体のマスも移動範囲に要る（CHECK_STAND_POS）
	static int[][] WAREAL_TBL = BODY_AREA(WAREAS_TBL, 0,-1, 1,0, 1,-1);
	/**
	 * 30 entries: 10..13 are special markers, and the rest are diamonds of radius n%10+1, so n=25
	 * has radius 6.
	 */
	static int[][] AAREAS_TBL = AREA_TABLE(30, 10);
	/**
	 * M and L share the S array itself for attack ranges.
	 */
	static int[][] AAREAM_TBL = AAREAS_TBL;
	static int[][] AAREAL_TBL = AAREAS_TBL;
	static int[] AREA_NOTHING = {0, 0};
	// 基点の範囲に体の他のマス（表の向き：dy は前方）を足す、(0,0) は終端なので除く
	static int[][] BODY_AREA(int[][] src, int... body) {
		// Duplicates are dropped and first-seen order is kept. (0,0) is removed because it ends a
		// list; the zero-filled final pair of the new array becomes the terminator.
		int[][] tbl = new int[src.length][];
		for (int n = 0; n < src.length; n++) {
			java.util.LinkedHashSet<java.util.List<Integer>> set = new java.util.LinkedHashSet<>();
			// Stops before the source's terminator pair. For radius 1 with body (0,-1), this
			// yields 7 pairs plus the terminator, 16 ints.
			for (int i = 0; i + 2 < src[n].length; i += 2) {
				set.add(java.util.List.of(src[n][i], src[n][i + 1]));
				for (int b = 0; b < body.length; b += 2) set.add(java.util.List.of(src[n][i] + body[b], src[n][i + 1] + body[b + 1]));
			}
			// The body offsets are added alone too, so the unit's own extra cells always count.
			for (int b = 0; b < body.length; b += 2) set.add(java.util.List.of(body[b], body[b + 1]));
			set.remove(java.util.List.of(0, 0));
			tbl[n] = new int[set.size() * 2 + 2];
			int i = 0;
			for (java.util.List<Integer> d : set) { tbl[n][i++] = d.get(0); tbl[n][i++] = d.get(1); }
		}
		return tbl;
	}
	// 半径 n+1 のひし形、10: 全体、11..13: 特殊
	static int[][] AREA_TABLE(int count, int special) {
		// Cells with |dx|+|dy| <= r are listed row by row, excluding the origin and ending with
		// 0,0. Radius r has 2r(r+1) cells: 4 for r=1 and 12 for r=2.
		int[][] tbl = new int[count][];
		for (int n = 0; n < count; n++) {
			if (special != 0 && n >= special && n < special + 4) {
				// A special entry is a single pair (128+k, 128) with k 0..3, then the terminator.
				tbl[n] = new int[] {128 + n - special, 128, 0, 0};
				continue;
			}
			int r = n % 10 + 1;
			java.util.ArrayList<Integer> a = new java.util.ArrayList<Integer>();
			for (int dy = -r; dy <= r; dy++)
				for (int dx = -r; dx <= r; dx++)
					if ((dx != 0 || dy != 0) && Math.abs(dx) + Math.abs(dy) <= r) { a.add(dx); a.add(dy); }
			a.add(0); a.add(0);
			tbl[n] = new int[a.size()];
			for (int i = 0; i < a.size(); i++) tbl[n][i] = a.get(i);
		}
		return tbl;
	}

	// 矢印・死亡ネガのオフセット（arrow.dat、deadneg.bin）
	static final int _ARROW_S = 0, _ARROW_M = 32, _ARROW_L = 96;
	/**
	 * Byte offsets: 12*48 is 576 and 30*48 is 1440.
	 */
	static final int _DEADN1 = 0, _DEADN2 = 12*48, _DEADN3 = 30*48;

	// ビット反転（左右反転用）
	static int[] PROT_TABLE = new int[256];
	static byte[] PROT_TBLJ = new byte[256];
	static {
		// Integer.reverse moves bit 0 to bit 31, and >>>24 brings the top byte back down. So 0x01
		// becomes 0x80 and 0x03 becomes 0xC0.
		for (int i = 0; i < 256; i++) PROT_TABLE[i] = Integer.reverse(i) >>> 24;
	}

	// マウスアイコンのアニメーション
	static int[] A_TBL = {0, 800, 1600, 2400};

	// 文字色 {LIGHT, OLINE, BASE}×9、マクロ文字色、記号 0x16..0x20（bit7: ウェイト）、行末禁則の小文字
	static int[] COLOR_TBL = {15,15,0, 15,2,0, 15,3,0, 15,11,0, 15,5,0, 15,6,0, 15,13,0, 15,8,0, 15,9,0};	// 4 と 7 は Menu.LIST_PNT が塗り替える 11、13
	/**
	 * COLOR_TBL holds nine {LIGHT, OLINE, BASE} triples; entries 4 and 7 are repainted by
	 * Menu.LIST_PNT.
	 */
	static int[] STR_COLOR = {0};
	static int[] EXFTBL = {0x22, 0xA3, 0xAA, 0xA9, 0x44, 0x3C, 0x56, 0x57, 0x26, 0x41, 0x21};
	static int[] KSCODE = {0x00, 0x02, 0x04, 0x06, 0x08, 0x42, 0x62, 0x64, 0x66};

	// 反転バー（左端、中、右端 各24ライン）
	static byte[] COS_ = new byte[72];
	static {
		// 24 lines each of left end 0x7F, middle 0xFF and right end 0xFE.
		for (int y = 0; y < 24; y++) { COS_[y] = 0x7F; COS_[24+y] = (byte)0xFF; COS_[48+y] = (byte)0xFE; }
	}

	// 数字フォント 8x16（背景16ライン + 文字16ライン）
	static short[] DECIMAL2 = new short[320];
	static {
		// Each string gives seven rows of a 3-bit pattern, one digit per row.
		String[] F = {"7555557", "2622227", "7117447", "7117117", "5557111", "7447117", "7447557", "7111222", "7557557", "7557117"};
		for (int d = 0; d < 10; d++)
			for (int y = 0; y < 16; y++) {
				DECIMAL2[d*32+y] = 0xFF;
				int r = y / 2 - 1;
				int b = (r >= 0 && r < 7) ? F[d].charAt(r) - '0' : 0;
				// Pattern bits 4, 2 and 1 become two-pixel masks 0x60, 0x18 and 0x06. Each digit
				// takes 32 shorts: 16 lines of 0xFF background, then 16 glyph lines.
				DECIMAL2[d*32+16+y] = (short)(((b & 4) != 0 ? 0x60 : 0) | ((b & 2) != 0 ? 0x18 : 0) | ((b & 1) != 0 ? 0x06 : 0));
			}
	}

	//--------------------------------------------
	// レコード
	static UNIT_S[] UNIT	= new UNIT_S[256];
	static UNIT_S[] F_UNIT	= new UNIT_S[8];
	static UNIT_S[] E_UNIT	= new UNIT_S[64];
	static CHR_S[] CHR		= new CHR_S[256];
	static CHR_S[] E_CHR	= new CHR_S[384];
	static CHR_S[] HELP_CHR	= new CHR_S[10];
	static CLASS_S[] CLASS	= new CLASS_S[150];
	static ITEM_S[] ITEM_WORK = new ITEM_S[128];
	static int[] ITEM		= new int[128];		// 所持数
	static POS_S[] POSITION	= new POS_S[64];
	static ENEMYS[] ENEWOK	= new ENEMYS[20];
	static ENEMYS[] SORT_WORK = new ENEMYS[20];
	static CHR_S[] CPANEL_BUFF = new CHR_S[256];
	static UNIT_S[] FPANEL_BUFF = new UNIT_S[256];
	/**
	 * One entry more than WMap.FLAG_CNT; the last entry is the sentinel set below.
	 */
	static S_FLAG[] FLAG_WORK = new S_FLAG[WMap.FLAG_CNT + 1];
	static {
		// Every record slot is filled here, so the arrays hold no nulls; CPANEL_BUFF, FPANEL_BUFF,
		// SORT_WORK and CHRMOV_BUF are the exceptions.
		for (int i = 0; i < UNIT.length; i++) UNIT[i] = new UNIT_S();
		for (int i = 0; i < F_UNIT.length; i++) F_UNIT[i] = new UNIT_S();
		for (int i = 0; i < E_UNIT.length; i++) E_UNIT[i] = new UNIT_S();
		for (int i = 0; i < CHR.length; i++) CHR[i] = new CHR_S();
		for (int i = 0; i < E_CHR.length; i++) E_CHR[i] = new CHR_S();
		for (int i = 0; i < HELP_CHR.length; i++) HELP_CHR[i] = new CHR_S();
		for (int i = 0; i < CLASS.length; i++) CLASS[i] = new CLASS_S();
		for (int i = 0; i < ITEM_WORK.length; i++) ITEM_WORK[i] = new ITEM_S();
		for (int i = 0; i < POSITION.length; i++) POSITION[i] = new POS_S();
		for (int i = 0; i < ENEWOK.length; i++) ENEWOK[i] = new ENEMYS();
		// 国旗の位置（ワールドマップ 608x800 ドット上）
		for (int i = 0; i < WMap.FLAG_CNT; i++) {
			S_FLAG f = FLAG_WORK[i] = new S_FLAG();
			// Five flags per row, 112 dots apart from x 48. Rows are 108 apart from y 32, and odd
			// indices drop 24. For example, i=7 is at (272, 164).
			f.FLG_X = 48 + (i % 5) * 112;
			f.FLG_Y = 32 + (i / 5) * 108 + (i % 2) * 24;
			f.FLG_FLG = 1;
		}
		FLAG_WORK[0].FLG_PAT = 1;		// 本拠地
		FLAG_WORK[WMap.FLAG_CNT] = new S_FLAG();
		// FLG_X -1 marks the end of the flag list.
		FLAG_WORK[WMap.FLAG_CNT].FLG_X = -1;
	}

	static class S_FLAG {
		int FLG_X, FLG_Y, FLG_FLG, FLG_PAT, FLG_UNIT, FLG_CHR;
	}

	// ユニット
	static class UNIT_S {
		static class UNIT_S_N {
			int UN_No, UN_Pos;		// キャラ番号、隊列位置
		}
		static class UNIT_S_TIME {
			int UN_Time, UN_x, UN_y;	// 経路、待ち時間
		}
		int UN_ID, UN_CHR, UN_X, UN_Y, UN_MAP;
		UNIT_S_N[] UN_N = new UNIT_S_N[6];
		UNIT_S_TIME[] UN_T = new UNIT_S_TIME[6];
		int UN_TYPE, UN_ATTR, CMD_AI, UN_MOV_CNT, UN_WAIT;
		int MARK_X, MARK_Y, MARK_MID_X, MARK_MID_Y, MARK_STAND_POS, HATO_X, HATO_Y;
		/**
		 * Each unit owns its DDA state. copy fills it from the source, while load and save leave
		 * it out.
		 */
		ThinkDDA DDA = new ThinkDDA();

		UNIT_S() {
			for (int i = 0; i < 6; i++) { UN_N[i] = new UNIT_S_N(); UN_T[i] = new UNIT_S_TIME(); }
		}
		void clearUNIT_S() {
			// Copies from a fresh record into this one, so the UN_N, UN_T and DDA objects are kept
			// and only their values reset.
			copy(new UNIT_S());
		}
		void copy(UNIT_S s) {
			UN_ID = s.UN_ID; UN_CHR = s.UN_CHR; UN_X = s.UN_X; UN_Y = s.UN_Y; UN_MAP = s.UN_MAP;
			for (int i = 0; i < 6; i++) {
				UN_N[i].UN_No = s.UN_N[i].UN_No; UN_N[i].UN_Pos = s.UN_N[i].UN_Pos;
				UN_T[i].UN_Time = s.UN_T[i].UN_Time; UN_T[i].UN_x = s.UN_T[i].UN_x; UN_T[i].UN_y = s.UN_T[i].UN_y;
			}
			UN_TYPE = s.UN_TYPE; UN_ATTR = s.UN_ATTR; CMD_AI = s.CMD_AI; UN_MOV_CNT = s.UN_MOV_CNT; UN_WAIT = s.UN_WAIT;
			MARK_X = s.MARK_X; MARK_Y = s.MARK_Y; MARK_MID_X = s.MARK_MID_X; MARK_MID_Y = s.MARK_MID_Y;
			MARK_STAND_POS = s.MARK_STAND_POS; HATO_X = s.HATO_X; HATO_Y = s.HATO_Y;
			DDA.copy(s.DDA);
		}
		void loadUNIT_S(ReadBin R) {
			// Field order and widths must match saveUNIT_S exactly, or every later record in the
			// file shifts.
			UN_ID = R.readDWU(); UN_CHR = R.readDWU(); UN_X = R.readDW(); UN_Y = R.readDW(); UN_MAP = R.readDBU();
			for (int i = 0; i < 6; i++) { UN_N[i].UN_No = R.readDWU(); UN_N[i].UN_Pos = R.readDBU(); }
			for (int i = 0; i < 6; i++) { UN_T[i].UN_Time = R.readDW(); UN_T[i].UN_x = R.readDW(); UN_T[i].UN_y = R.readDW(); }
			UN_TYPE = R.readDBU(); UN_ATTR = R.readDBU(); CMD_AI = R.readDBU(); UN_MOV_CNT = R.readDW(); UN_WAIT = R.readDW();
			MARK_X = R.readDW(); MARK_Y = R.readDW(); MARK_MID_X = R.readDW(); MARK_MID_Y = R.readDW();
			MARK_STAND_POS = R.readDW(); HATO_X = R.readDW(); HATO_Y = R.readDW();
		}
		void saveUNIT_S(ReadBin W) {
			W.writeDWU(UN_ID); W.writeDWU(UN_CHR); W.writeDW(UN_X); W.writeDW(UN_Y); W.writeDBU(UN_MAP);
			for (int i = 0; i < 6; i++) { W.writeDWU(UN_N[i].UN_No); W.writeDBU(UN_N[i].UN_Pos); }
			for (int i = 0; i < 6; i++) { W.writeDW(UN_T[i].UN_Time); W.writeDW(UN_T[i].UN_x); W.writeDW(UN_T[i].UN_y); }
			W.writeDBU(UN_TYPE); W.writeDBU(UN_ATTR); W.writeDBU(CMD_AI); W.writeDW(UN_MOV_CNT); W.writeDW(UN_WAIT);
			W.writeDW(MARK_X); W.writeDW(MARK_Y); W.writeDW(MARK_MID_X); W.writeDW(MARK_MID_Y);
			W.writeDW(MARK_STAND_POS); W.writeDW(HATO_X); W.writeDW(HATO_Y);
		}
	}

	// キャラクタ
	static class CHR_S {
		int CH_ID, CH_CLASS, CH_SEX, CH_HPMAX, CH_HPNOW;
		int[] CH_PAR = new int[4];
		int CH_WEP, CH_ARM, CH_FLAG, CH_MAPNO, CH_FCNT;

		void clearCHR_S() {
			CH_ID = CH_CLASS = CH_SEX = CH_HPMAX = CH_HPNOW = 0;
			java.util.Arrays.fill(CH_PAR, 0);
			CH_WEP = CH_ARM = CH_FLAG = CH_MAPNO = CH_FCNT = 0;
		}
		void loadCHR_S(ReadBin R) {
			// Read in the same order and widths that saveCHR_S writes.
			CH_ID = R.readDWU(); CH_CLASS = R.readDBU(); CH_SEX = R.readDBU(); CH_HPMAX = R.readDWU(); CH_HPNOW = R.readDWU();
			for (int i = 0; i < 4; i++) CH_PAR[i] = R.readDBU();
			CH_WEP = R.readDBU(); CH_ARM = R.readDBU(); CH_FLAG = R.readDBU(); CH_MAPNO = R.readDBU(); CH_FCNT = R.readDWU();
		}
		void saveCHR_S(ReadBin W) {
			W.writeDWU(CH_ID); W.writeDBU(CH_CLASS); W.writeDBU(CH_SEX); W.writeDWU(CH_HPMAX); W.writeDWU(CH_HPNOW);
			for (int i = 0; i < 4; i++) W.writeDBU(CH_PAR[i]);
			W.writeDBU(CH_WEP); W.writeDBU(CH_ARM); W.writeDBU(CH_FLAG); W.writeDBU(CH_MAPNO); W.writeDWU(CH_FCNT);
		}
	}

	// クラス
	static class CLASS_S {
		int CL_ID, CL_SIZE, CL_HP;
		int[] CL_PAR = new int[4];
		int[] CL_IMM = new int[7];
		int CL_MOVE, CL_RANGE, CL_ATK1, CL_ATK2, CL_ATK3, CL_CLIT;

		void clearCLASS_S() {
			CL_ID = CL_SIZE = CL_HP = 0;
			java.util.Arrays.fill(CL_PAR, 0);
			java.util.Arrays.fill(CL_IMM, 0);
			CL_MOVE = CL_RANGE = CL_ATK1 = CL_ATK2 = CL_ATK3 = CL_CLIT = 0;
		}
		void loadCLASS_S(ReadBin R) {
			CL_ID = R.readDBU(); CL_SIZE = R.readDBU(); CL_HP = R.readDW();
			// CL_PAR and CL_IMM are signed bytes, so a class can have a negative modifier.
			for (int i = 0; i < 4; i++) CL_PAR[i] = R.readDBS();
			for (int i = 0; i < 7; i++) CL_IMM[i] = R.readDBS();
			CL_MOVE = R.readDBU(); CL_RANGE = R.readDBU();
			CL_ATK1 = R.readDBU(); CL_ATK2 = R.readDBU(); CL_ATK3 = R.readDBU(); CL_CLIT = R.readDBU();
		}
	}

	// アイテム
	static class ITEM_S {
		int IT_ID, IT_TYPE, IT_HP;
		int[] IT_PAR = new int[4];
		int IT_USE, IT_ATTR;

		void loadITEM_S(ReadBin R) {
			IT_ID = R.readDBU(); IT_TYPE = R.readDBU(); IT_HP = R.readDW();
			for (int i = 0; i < 4; i++) IT_PAR[i] = R.readDBS();
			IT_USE = R.readDBU(); IT_ATTR = R.readDBU();
		}
	}

	// イベントキャラの配置
	static class POS_S {
		int POS_X, POS_Y, POS_CHR, POS_ATTR, POS_TALK, POS_BIT, POS_UNIT;

		void loadPOS_S(ReadBin R) {
			POS_X = R.readDW(); POS_Y = R.readDW(); POS_CHR = R.readDBU(); POS_ATTR = R.readDBU();
			POS_TALK = R.readDBU(); POS_BIT = R.readDBU(); POS_UNIT = R.readDWU();
		}
	}

	// イベントキャラ
	static class ENEMYS {
		int EXIST, EPOSX, EPOSY, SIZE_X, SIZE_Y, CONT1, TALK_NUM;
		int EMARK_X, EMARK_Y, EMARK_MID_X, EMARK_MID_Y, OF_ADR, WRT_ADR;
		byte[] WRT_SEL;
		ThinkDDA DDA = new ThinkDDA();
	}

	//--------------------------------------------
	// セーブ、ロード（work.svN 2048 バイト、datas.svN）
	static void saveWork(ReadBin W) {
		// The write order must match loadWork: 256 flag bytes, 100 words, 128 item counts, the
		// flag patterns, three 16-char names, then the word values.
		for (int i = 0; i < BITMAP.map.length; i++) W.writeDBU(BITMAP.map[i]);
		for (int i = 0; i < TK_VAL.length; i++) W.writeDW(TK_VAL[i]);
		for (int i = 0; i < ITEM.length; i++) W.writeDBU(ITEM[i]);
		for (int i = 0; i < WMap.FLAG_CNT; i++) W.writeDBU(FLAG_WORK[i].FLG_PAT);
		for (char[] n : new char[][] {MAP_NAME, CHIP_NAME, PACK_NAME})
			for (int i = 0; i < n.length; i++) W.writeDBU(n[i]);
		// The order of this array is the read order in loadWork.
		int[] v = {SEL_MAP, NOW_MODE, DAY_CNT, TIME_CNT, WEATHER_STAT, SWITCH, RUNE_FLAG, MAP_X, MAP_Y,
				MUSIC_NUM, F_TIME_TALK[0], F_TIME_TALK[1], COM_UNITADR, BG_FORCE, OF_TALK_NUM};
		for (int i = 0; i < v.length; i++) W.writeDW(v[i]);
	}
	static void loadWork(ReadBin R) {
		for (int i = 0; i < BITMAP.map.length; i++) BITMAP.map[i] = (byte)R.readDBU();
		for (int i = 0; i < TK_VAL.length; i++) TK_VAL[i] = (short)R.readDW();
		for (int i = 0; i < ITEM.length; i++) ITEM[i] = R.readDBU();
		for (int i = 0; i < WMap.FLAG_CNT; i++) FLAG_WORK[i].FLG_PAT = R.readDBU();
		for (char[] n : new char[][] {MAP_NAME, CHIP_NAME, PACK_NAME})
			for (int i = 0; i < n.length; i++) n[i] = (char)R.readDBU();
		SEL_MAP = R.readDW(); NOW_MODE = R.readDW(); DAY_CNT = R.readDW(); TIME_CNT = R.readDW();
		WEATHER_STAT = R.readDW(); SWITCH = R.readDW(); RUNE_FLAG = R.readDW(); MAP_X = R.readDW(); MAP_Y = R.readDW();
		MUSIC_NUM = R.readDW(); F_TIME_TALK[0] = R.readDW(); F_TIME_TALK[1] = R.readDW(); COM_UNITADR = R.readDW();
		BG_FORCE = R.readDW(); OF_TALK_NUM = R.readDW();
	}
	static void saveData(ReadBin W) {
		// Units are written before characters, and each array's length is fixed, so every record
		// sits at a fixed offset.
		for (UNIT_S[] t : new UNIT_S[][] {UNIT, F_UNIT, E_UNIT})
			for (int i = 0; i < t.length; i++) t[i].saveUNIT_S(W);
		for (CHR_S[] t : new CHR_S[][] {CHR, E_CHR, HELP_CHR})
			for (int i = 0; i < t.length; i++) t[i].saveCHR_S(W);
	}
	static void loadData(ReadBin R) {
		for (UNIT_S[] t : new UNIT_S[][] {UNIT, F_UNIT, E_UNIT})
			for (int i = 0; i < t.length; i++) { t[i].loadUNIT_S(R); t[i].DDA.clearF(); }
		for (CHR_S[] t : new CHR_S[][] {CHR, E_CHR, HELP_CHR})
			for (int i = 0; i < t.length; i++) t[i].loadCHR_S(R);
	}

	static boolean is_E_UNIT(UNIT_S u) {
		// UNIT_S defines no equals, so indexOf matches only the same object. An equal-valued copy
		// gives -1.
		return get_E_UNIT_no(u) >= 0;
	}
	// 配列の何番目か（レコードは同一性で比べる）、無ければ -1
	static int get_E_UNIT_no(UNIT_S u) { return java.util.Arrays.asList(E_UNIT).indexOf(u); }
	static int get_F_UNIT_no(UNIT_S u) { return java.util.Arrays.asList(F_UNIT).indexOf(u); }
	static int get_UNIT_no(UNIT_S u) { return java.util.Arrays.asList(UNIT).indexOf(u); }
	static int get_CHR_no(CHR_S c) { return java.util.Arrays.asList(CHR).indexOf(c); }
	static UNIT_S _COM_UNITADR() {
		// A negative index falls back to slot 0. Values above 7 are not checked here.
		return F_UNIT[COM_UNITADR < 0 ? 0 : COM_UNITADR];
	}
}

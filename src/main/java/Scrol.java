/**
 * Builds the map view in an off-screen chip buffer, copies it to video memory each frame, then
 * draws enemies, commands, optional debug boxes and weather overlays. Each map cell is a 2x2 block
 * of 8x8 chips: MAP_ADDRESS2 finds the cell, CHIP_WRT_si picks the quarter, and CHIP_WRT2 copies
 * its four planes into Work.PAGE_BUFF. GET_POSITION and MAP_ADDRESS2 leave results in static
 * fields that the CHIP_TRANS methods read right after, so they must run first. SCROLL_TO steps the
 * view toward Work.TMPMAP_X/Y and presents a frame for each step.
 */
public class Scrol {
	static Scrol scrol = new Scrol();
	static final int GL = (50 - 0);
	/**
	 * Plane stride in PAGE_BUFF: 320 lines of GL bytes plus 8 spare lines, 50*328 = 16400.
	 */
	static final int PLL = GL * 328;

	static void SCROLL_PACK() {
		SCROLL();
		// Clearing the step means the next SCROLL_PACK does not move again unless a new direction
		// is set.
		Work.SC_DIR_L = 0;
		Work.SC_DIR_H = 0;
		Tos.BG_ANIMATION();
		SCREEN_PON();
		//実体出力
		Enemy.ENEMY_WRITE();
		Cmder.cmder.CMD_WRITE();
		//アタリ判定
		if (Tos.BIT_BIT(5) != 0) {
			// Each T_FRAME record is 5 ints, with x, width, y and height in fields 1-4, scaled by
			// 4 into chip units. A record with zero x and width ends the list, and at most 204
			// records are read.
			int tp = 0;
			for (int i = 0; i < 204; i++) {
				if (Work.T_FRAME[tp + 1] == 0 && Work.T_FRAME[tp + 2] == 0) break;
				int _d1 = Work.T_FRAME[tp + 1] * 4;
				int _d3 = Work.T_FRAME[tp + 1] * 4 + Work.T_FRAME[tp + 2] * 4;
				int _d2 = Work.T_FRAME[tp + 3] * 4;
				int _d4 = Work.T_FRAME[tp + 3] * 4 + Work.T_FRAME[tp + 4] * 4;
				debug_box_line(_d1, _d2, _d3, _d4, 13);
				tp += 5;
			}
			//UI
			if (Tos.UI_NUM != 0) {
				int _d1 = Tos.UI_FPS_X * 2;
				int _d3 = Tos.UI_TPS_X * 2;
				int _d2 = Tos.UI_FPS_Y * 2;
				int _d4 = Tos.UI_TPS_Y * 2;
				// The UI area, doubled into chip units, is drawn as a grid of 2x2-chip boxes.
				for (int _d5 = _d2; _d5 < _d4; _d5 += 2) {
					for (int _d6 = _d1; _d6 < _d3; _d6 += 2)
						debug_box_line(_d6, _d5, _d6 + 2, _d5 + 2, 13);
				}
			}
		}

		if (Z80._BIT(0, Work.WEATHER_STAT) != 0) scrol.RAIN();
		if (Z80._BIT(1, Work.WEATHER_STAT) != 0) scrol.FOG();
		if (Z80._BIT(2, Work.WEATHER_STAT) != 0) scrol.DARK();
		if (Z80._BIT(3, Work.WEATHER_STAT) != 0) scrol.RAIN();
	}

	/**
	 * Boxes are in map chip coordinates. Both corners must lie within 0..49 by 0..40 after the
	 * scroll is subtracted, or nothing is drawn. Pixels are (x+28)*8 and y*8+16, so x 10 past
	 * MAP_X gives 304; this matches the screen origin 1308 = 16*80+28.
	 */
	static void debug_box_line(int _d1, int _d2, int _d3, int _d4, int _d6) {
		_d1 = _d1 - Work.MAP_X;
		_d3 = _d3 - Work.MAP_X;
		_d2 = _d2 - Work.MAP_Y;
		_d4 = _d4 - Work.MAP_Y;

		if (_d1 >= 0)
		if (_d1 <= 49)
		if (_d2 >= 0)
		if (_d2 <= 40)
		{
			if (_d3 >= 0)
			if (_d3 <= 49)
			if (_d4 >= 0)
			if (_d4 <= 40)
			{
				_d1 = (_d1 + 28) * 8;
				_d2 = _d2 * 8 + 16;
				_d3 = (_d3 + 28) * 8;
				_d4 = _d4 * 8 + 16;
				PSet.BOXLINE_(_d1, _d2, _d3, _d4, _d6);
			}
		}
	}

	/**
	 * Adds the pending SC_DIR_H/L step to MAP_X/MAP_Y. Each axis moves only if the new value stays
	 * in [MAP_FROM, MAP_TO). The whole view is redrawn whether or not it moved.
	 */
	static void SCROLL() {
		int _d1 = Work.SC_DIR_L;
		int _d3 = Work.SC_DIR_H;
		int _d5 = _d3 + Work.MAP_X;
		int _d6 = _d1 + Work.MAP_Y;
		_d3 = VIEW_X(_d5, _d6, _d3);
		_d1 = VIEW_Y(_d5, _d6, _d1);
		CHIP_TRANS_ALL();
	}

	static int VIEW_X(int _d5, int _d6, int _d3) {
		if (_d5 < Work.MAP_FROM_X) return 0;
		if (_d5 >= Work.MAP_TO_X) return 0;
		Work.MAP_X = _d5;
		return _d3;
	}

	/**
	 * Unlike VIEW_X, a rejected vertical move also clears SC_DIR_L.
	 */
	static int VIEW_Y(int _d5, int _d6, int _d1) {
		if (_d6 < Work.MAP_FROM_Y) {
			Work.SC_DIR_L = 0;
			return 0;
		}
		if (_d6 >= Work.MAP_TO_Y) {
			Work.SC_DIR_L = 0;
			return 0;
		}
		Work.MAP_Y = _d6;
		return _d1;
	}

	/**
	 * Redraws _d1 columns from 48 leftward. _d1 must be positive, because the do-while stops only
	 * when it counts down to zero.
	 */
	static void R_SIDE(int _d1) {
		int _d2 = 48;
		int _d3 = 0;
		do {
			CHIP_TRANS_Y(_d2--, _d3);
		} while (--_d1 != 0);
	}

	/**
	 * Takes a negative count: redraws -_d1 columns from 0 rightward, counting up to zero.
	 */
	static void L_SIDE(int _d1) {
		int _d2 = 0;
		int _d3 = 0;
		do {
			CHIP_TRANS_Y(_d2++, _d3);
		} while (++_d1 != 0);
	}

	/**
	 * Redraws _d1 rows from 39 upward; _d1 must be positive.
	 */
	static void D_SIDE(int _d1) {
		int _d2 = 0;
		int _d3 = 39;
		do {
			CHIP_TRANS_X(_d2, _d3--);
		} while (--_d1 != 0);
	}

	/**
	 * Takes a negative count and redraws -_d1 rows from 0 downward.
	 */
	static void U_SIDE(int _d1) {
		int _d2 = 0;
		int _d3 = 0;
		do {
			CHIP_TRANS_X(_d2, _d3++);
		} while (++_d1 != 0);
	}

	static void CHIP_TRANS_ALL() {
		int _d1 = 0;
		// An odd MAP_X shifts every drawn row one byte further into PAGE_BUFF through SCR_OA, and
		// SCREEN_PON begins reading at SCR_OA.
		if (Z80._BIT(0, Work.MAP_X) != 0) _d1++;
		Work.SCR_OA = _d1;
		CHIP_TRANS_BOX(0,0,49,40);
		Work.WARP_F = 0;
	}

	/**
	 * Draws dey rows of dex chips; dey must be at least 1. After each row, AX moves to the next
	 * map row and DX moves down 8 pixel lines (GL*8 bytes).
	 */
	static void CHIP_TRANS_BOX(int chrx, int chry, int dex, int dey) {
		GET_POSITION(chrx, chry);
		int _d1 = dex;
		do {
			CHIP_TRANS_X2(_d1);
			GET_POSITION_AX++;
			GET_POSITION_DX += GL * 8;
			if (--dey == 0)
				break;
		} while (true);
	}

	static void SCREEN_PON() {
		int _a6 = Work.SCR_OA;
		// 4 planes, 0x8000 bytes apart in VRAM
		for (int plane = 0; plane < 0x20000; plane += 0x8000) {
			byte[] _a1 = Vram.vram_act;
			int dst = 1308 + plane;//表示位置
			for (int line = 0; line < 40; line++) {
				for (int y = 0; y < 8; y++) {
					// Only 49 of the GL bytes in each line are shown, and the source index wraps
					// at 16 bits.
					System.arraycopy(Work.PAGE_BUFF, _a6 & 0xffff, _a1, dst, GL - 1);
					_a6 += GL;
					dst += 80;
				}
			}
			// After 320 lines _a6 has moved 16000; adding 400 gives PLL, 16400, so each plane
			// starts at plane*PLL + SCR_OA.
			_a6 += GL * 8;
		}
	}

	static void CHIP_TRANS_X(int _d1, int _d2) {
		GET_POSITION(_d1, _d2);
		_d1 = GL - 1;
		CHIP_TRANS_X2(_d1);
	}

	/**
	 * Draws _d1 chips along one row. An even column draws the left byte and then the right one
	 * (src+1). The map offset advances only after an odd column, so a row starting on an odd
	 * column draws a right half first.
	 */
	static void CHIP_TRANS_X2(int _d1) {
		int offset = MAP_ADDRESS2(GET_POSITION_BX, GET_POSITION_AX);
		int _d2 = MAP_ADDRESS_CH;
		int _d3 = MAP_ADDRESS_CL;
		byte[] _a1 = Work.PAGE_BUFF;
		int dest = GET_POSITION_DX;

		do {
			int src = CHIP_WRT_si(Work.MAP_TOP, offset, _d2, _d3);
			CHIP_WRT2(Work.CHIP_TOP, src, _a1, dest);
			if (--_d1 == 0) return;
			_d2++;
			dest++;
			// odd column: right half of the same map chip
			if (Z80._BIT(0, _d2) != 0) {
				src++;
				CHIP_WRT2(Work.CHIP_TOP, src, _a1, dest);
				if (--_d1 == 0) return;
				_d2++;
				dest++;
			}
			offset++;
		} while (_d1 != 0);
	}

	/**
	 * Walks down a column of 40 chips: dest moves 8 lines per chip, an odd row uses the lower half
	 * (src+16), and the offset moves one map row (MAP_MAX_X2) after it.
	 */
	static void CHIP_TRANS_Y(int _d1, int _d2) {
		GET_POSITION(_d1, _d2);
		int offset = MAP_ADDRESS2(GET_POSITION_BX, GET_POSITION_AX);
		_d1 = MAP_ADDRESS_CH;
		_d2 = MAP_ADDRESS_CL;
		byte[] _a1 = Work.PAGE_BUFF;
		int dest = GET_POSITION_DX;
		int _d3 = 40;

		do {
			int src = CHIP_WRT_si(Work.MAP_TOP, offset, _d1, _d2);
			CHIP_WRT2(Work.CHIP_TOP, src, _a1, dest);
			if (--_d3 == 0) return;
			_d2++;
			dest += GL * 8;
			// odd row: lower half of the same map chip
			if (Z80._BIT(0, _d2) != 0) {
				src += 16;
				CHIP_WRT2(Work.CHIP_TOP, src, _a1, dest);
				if (--_d3 == 0) return;
				_d2++;
				dest += GL * 8;
			}
			offset += Work.MAP_MAX_X2;
		} while (_d3 != 0);
	}

	/**
	 * Each map byte selects a 128-byte chip made of 4 planes of 16 rows by 2 bytes. An odd row
	 * adds 16 and an odd column adds 1, so value 3 on an odd row and even column gives 400.
	 */
	static int CHIP_WRT_si(byte[] _a5, int _d3, int _d2, int _d4) {
		int w;
		w = Z80.getAL(_a5,_d3)*128;
		if (Z80._BIT(0, _d4)!= 0) w = w + 16;
		if (Z80._BIT(0, _d2)!= 0) w = w + 1;
		return w;
	}

	// one 8x8 chip, 4 planes of 8 rows each
	static void CHIP_WRT2(byte[] _a0, int src, byte[] _a1, int dest) {
		for (int plane = 0; plane < 4; plane++) {
			for (int i = 0; i < 8; i++) {
				// Source rows are 2 bytes apart and planes 32 bytes apart. Destination rows are GL
				// apart and planes PLL apart, with the whole index masked to 16 bits.
				_a1[dest + plane * PLL + i * GL & 0xffff] = _a0[src + plane * 32 + i * 2];
			}
		}
	}

	static void SCROLL_TO_CHR(Work.UNIT_S unit, int _d1) {
		Work.TMPMAP_X = Sub.SCREEN_MEND_X(unit.UN_X);
		Work.TMPMAP_Y = Sub.SCREEN_MEND_Y(unit.UN_Y);
		SCROLL_TO(_d1);
	}

	/**
	 * _d6 is the largest step per frame. The start position goes to ROLL_BACK_X/Y and CHASE_MODE
	 * goes to CHASE_BACK; chasing stays off, and neither value is restored here.
	 */
	static void SCROLL_TO(int _d6) {
		int _d1, _d2, _d3, _d4, _d5;
		Work.CHASE_BACK = Work.CHASE_MODE;
		Work.CHASE_MODE = 0;
		_d3 = Work.MAP_X;
		Work.ROLL_BACK_X = _d3;
		_d4 = Work.MAP_Y;
		Work.ROLL_BACK_Y = _d4;
		while (true) {
			//一往復で0か1か2が返る
			_d2 = 0;
			_d5 = Work.TMPMAP_X;//目的地
			_d1 = _d5 - _d3;
			if (_d1 != 0) {
				if (_d1 < 0) {
					_d1 = -_d1;
					_d1 = GET_ADD(_d1, _d6);
					_d3 -= _d1;
				} else {
					_d1 = GET_ADD(_d1, _d6);
					_d3 += _d1;
				}
				_d2++;
			}
			_d5 = Work.TMPMAP_Y;//目的地
			_d1 = _d5 - _d4;
			if (_d1 != 0) {
				if (_d1 < 0) {
					_d1 = -_d1;
					_d1 = GET_ADD(_d1, _d6);
					_d4 -= _d1;
				} else {
					_d1 = GET_ADD(_d1, _d6);
					_d4 += _d1;
				}
				_d2++;
			}
			// _d3/_d4 keep the unadjusted position, so progress toward the target does not depend
			// on what SCREEN_MEND_*2 returns.
			Work.MAP_X = Sub.SCREEN_MEND_X2(_d3);
			Work.MAP_Y = Sub.SCREEN_MEND_Y2(_d4);
			// Reached only once both axes are on target.
			if (_d2 == 0) {
				CHIP_TRANS_ALL();
				SCROLL_PACK();
				Vram.DIS_M();
				Vram.ACT_();
				SCROLL_PACK();
				return;
			}
			CHIP_TRANS_ALL();
			Tool.DISP_CYCLE();
			Tool.TIME_I(Work.SCROLL_TO_SYNC);
			Vram.DIS_M();
			Vram.ACT_();
			Main.ANOTHER_PAGE();
			Work.REDU_FORCE = 1;
			Map.REDU_UNIT();
			Map.REDU_FLAME();
			Work.REDU_FORCE = 0;
			SCROLL_PACK();
		}
	}

	/**
	 * Halves _d6 until it fits within the distance _d1, with a minimum of 1, so a step never
	 * overshoots. For distance 5 and _d6 8, 8 > 5 gives 4; the remaining 1 then gives 1.
	 */
	static int GET_ADD(int _d1, int _d6) {
		while (true) {
			if (_d6 == 0) break;
			if (_d1 < _d6) {
				_d6 /= 2;
				continue;
			} else
				break;
		}
		if (_d6 == 0) _d6 = 1;
		return _d6;
	}

	/**
	 * Set by GET_POSITION: DX is the PAGE_BUFF offset, and BX/AX are the map column and row. The
	 * CHIP_TRANS methods read and advance them.
	 */
	static int GET_POSITION_DX = 0;
	static int GET_POSITION_BX = 0;
	static int GET_POSITION_AX = 0;
	/**
	 * Low bytes of the last column and row given to MAP_ADDRESS2; only their parity is used here.
	 */
	static int MAP_ADDRESS_CH;
	static int MAP_ADDRESS_CL;
	static byte[] MAP_ADDRESS_BP;//mapのアドレス
	static int MAP_ADDRESS_AX;//mapのオフセット

	/**
	 * DX = row*GL*8 + column + SCR_OA, so chip (3,2) with SCR_OA 1 gives 804.
	 */
	static void GET_POSITION(int _d1, int _d2) {
		int _d3 = _d2;
		_d3 = _d3 * (GL * 8);
		int _d4 = _d1 + Work.SCR_OA;
		_d3 += _d4;
		GET_POSITION_DX = _d3;
		GET_POSITION2(_d1,_d2);
	}

	static void GET_POSITION2(int _d1, int _d2) {
		GET_POSITION_BX = _d1 + Work.MAP_X;
		GET_POSITION_AX = _d2 + Work.MAP_Y;
	}

	static int MAP_ADDRESS() {
		int _d3 = Work.MAP_X + Work.MPOS_X;
		int _d4 = Work.MAP_Y + Work.MPOS_Y;
		return MAP_ADDRESS2(_d3, _d4);
	}

	/**
	 * Cell index = (y/2)*MAP_MAX_X2 + x/2, set to 0 outside 0..0x7fff. For x 5, y 7 and width 64
	 * this gives 194.
	 */
	static int MAP_ADDRESS2(int _d3, int _d4) {
		int _d2 = _d3 & 0xff;
		MAP_ADDRESS_CH = _d2;
		_d2 = _d4 & 0xff;
		MAP_ADDRESS_CL = _d2;
		_d2 = _d4;
		_d2 = _d2 / 2;
		_d2 = _d2 * Work.MAP_MAX_X2;
		int mapchipaddr = _d3 / 2;
		_d2 += mapchipaddr;
		if (_d2 < 0) _d2 = 0;
		if (_d2 >= 0x8000) _d2 = 0;
		MAP_ADDRESS_BP = Work.MAP_TOP;
		MAP_ADDRESS_AX = _d2;
		return _d2;
	}

	static int RAIN_VCNT = 0;
	/**
	 * RAIN_VCNT is the line shift (0, 80, 160, 240); RAIN_VADR is where the source of the top part
	 * starts.
	 */
	static int RAIN_VADR = 0xfd40;
	static int FOG_VCNT = 0;

	void DARK() {
		FOG_DARK_COMMON(0);
	}

	void FOG() {
		int src = 0xc000;

		GRCG egc = new GRCG(13);

		int dst = 1308;
		// FOG_VCNT/256 is a byte shift of 0..48; 12544 = 49*256, so it wraps after 49 frames.
		int _d2 = FOG_VCNT / 256;
		MASK_ONE_X(egc,Work.PMEM_PAGE,src,dst,_d2);
		FOG_VCNT += 256;
		if (FOG_VCNT < 12544) return;
		FOG_VCNT = 0;
	}

	/**
	 * Draws the 320-line pattern at 0xc000 shifted down RAIN_VCNT lines, with wraparound. 0xc000 +
	 * 320*49 = 0xfd40 is the end of the pattern. RAIN_VADR moves back 3920 = 80*49 bytes per step,
	 * so the top lines are always the last ones of the pattern.
	 */
	void RAIN() {
		GRCG egc = new GRCG(13);

		int src = RAIN_VADR;
		int dst = 1308;
		if (RAIN_VCNT != 0) MASK_ONE(egc,Work.PMEM_PAGE,src,dst,RAIN_VCNT);

		int _d1 = 320 - RAIN_VCNT;
		src = 0xc000;
		if (_d1 != 0) MASK_ONE(egc,Work.PMEM_PAGE,src,dst + RAIN_VCNT * 80,_d1);

		RAIN_VCNT += 80;
		if (RAIN_VCNT >= 320) {
		RAIN_VCNT = 0;
		RAIN_VADR = 0xfd40;
			return;
		}
		RAIN_VADR -= 3920;
	}

	void FOG_DARK_COMMON(int col) {
		GRCG egc = new GRCG(col);

		int src = 0x8000;
		int dst = 1308;
		int _d2 = 320;
		MASK_ONE(egc,Work.PMEM_PAGE,src,dst,_d2);
	}

	/**
	 * Writes _d2 lines of 49 bytes, read contiguously from srcp, to 80-byte screen lines through
	 * egc.
	 */
	static void MASK_ONE(GRCG egc ,byte[] src,int srcp, int dst, int _d2) {
		int y, x;
		int _d1;
		for (y = 0; y < _d2; y++) {
			for (x = 0; x < GL - 1; x++) {//49
				_d1 = (src[srcp++] & 0xff);
				egc.write(dst + x, (byte) _d1);
			}
			dst += 80;
		}
	}

	// draws 320 lines, each rotated left by _d2 bytes
	static void MASK_ONE_X(GRCG egc ,byte[] src,int srcp, int dst, int _d2) {
		int y, x;
		int _d1;
		for (y = 0; y < 320; y++) {
			// Source lines are 49 bytes; for _d2 3 this writes bytes 3..48 and then 0..2.
			for (x = 0; x < (GL - 1) - _d2; x++) {
				_d1 = (src[srcp + _d2 + x] & 0xff);
				egc.write(dst + x, (byte) _d1);
			}

			for (x = 0; x < _d2; x++) {
				_d1 = (src[srcp + x] & 0xff);
				egc.write(dst + (GL - 1) - _d2 + x, (byte) _d1);
			}
			dst += 80;
			srcp += (GL - 1);
		}
	}

}

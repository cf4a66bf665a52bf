/**
 * Draws a byte-coded text stream into a text window, one glyph at a time, keeping shared state in
 * Work. KANJI and KANJI2 set the colour, start the cursor at Work.LOCATE_Y/LOCATE_X, run
 * KANJI_MAIN and then call KCLOSE. K_LOOP reads bytes: 0x21 and above become glyph codes for
 * COM_MD, and smaller values are control codes such as a line break, a skip, a string reference or
 * a command. A string reference parses Work.I_WORK recursively through sub_KANJI_MAIN. T_VRAM
 * wraps and pages the cursor before each glyph is placed.
 */
public class Kanji {

	int row, col;
	byte[] buffer;
	int position;
	int lastByte;

	static final int _K_LOOP = 0;
	static final int _COM_MD = -1;

	/**
	 * 从指定位置开始解析
	 * 
	 * @param buffer
	 * @param position
	 * @param row
	 * @param col
	 */
	Kanji(byte[] buffer, int position, int row, int col) {
		this.buffer = buffer;
		this.position = position;
		this.row = row;
		this.col = col;
	}

	/**
	 * 从指定位置开始解析(使用指定的行列)
	 * 
	 * @param buffer
	 * @param position
	 * @param sup
	 */
	Kanji(byte[] buffer, int position, Kanji sup) {
		this.buffer = buffer;
		this.position = position;
		this.row = sup.row;
		this.col = sup.col;
	}

	Kanji(int row, int col) {
		this.row = row;
		this.col = col;
	}

	/**
	 * 从指定位置开始解析
	 * 
	 * @param buffer
	 * @param position
	 */
	static Kanji KANJI(byte[] buffer, int position) {
		T_COLOR(Work.K_COLOR);
		Kanji self = new Kanji(buffer, position, Work.LOCATE_Y,
				Work.LOCATE_X);
		self.KANJI_MAIN();
		KCLOSE();
		return self;
	}

	static void KCLOSE() {
		// After every print this restores colour 7, two-column glyph width and zero wait, so
		// settings made by commands or PRINT_B end with the string.
		Work.K_COLOR = 7;
		Work.F_TYPE = 2;
		Work.K_WAIT = 0;
	}

	/**
	 * 从指定位置开始解析
	 * 
	 * @param buffer
	 * @param position
	 */
	static Kanji KANJI2(byte[] buffer, int position) {
		T_COLOR(Work.K_COLOR);
		Kanji self = new Kanji(buffer, position, Work.LOCATE_Y,
				Work.LOCATE_X);
		self.KANJI_MAIN();
		KCLOSE();
		return self;
	}

	/**
	 * The nested parse starts at this cursor, and its final row and col are copied back so the
	 * text continues after the inserted string.
	 */
	void sub_KANJI_MAIN(byte[] buffer, int position) {
		Kanji kanji = new Kanji(buffer, position, this);
		kanji.KANJI_MAIN();
		this.row = kanji.row;
		this.col = kanji.col;
	}

	void KANJI_MAIN() {
		while (true) {
			// K_LOOP returns 0 only through K_EXT, for byte 0 or bytes 5 to 21, which ends the
			// text. It returns -1 after a glyph and 1 after a command, and both keep the loop
			// going.
			int retVal = K_LOOP();
			if (retVal == _K_LOOP) {
				break;
			}
			if ((Work.K_WAIT & 0x7f) != 0)
				TEXT_WAIT();
		}
	}

	int K_LOOP() {
		int bx;
		while (true) {
			lastByte = Z80.getAL(buffer, position++);
			// A byte from 0x21 to 0x4f is the high half of a two-byte code whose low half follows.
			// A byte of 0x50 or more is a one-byte code that COMM_2 maps.
			if (lastByte >= 0x21) {
				if (lastByte >= 0x50) {
					bx = COMM_2(lastByte);
				} else {
					bx = (lastByte << 8) | Z80.getAL(buffer, position++);
				}
				break;
			}
			if (lastByte != 0) {
				if (lastByte != 1) {
					if (lastByte != 2) {
						if (lastByte != 3) {
							if (lastByte == 4) {
								INCB_();
								continue;
							}
							if (lastByte < 22) {
								return K_EXT();
							}
							// Bytes from 22 up index EXFTBL from zero, so byte 22 reads entry 0. A
							// set bit 7 is moved out of the code and into bit 7 of K_WAIT.
							bx = Work.EXFTBL[lastByte - 22] + 0x2100;
							Work.TENOV = 1;
							if (Z80._BIT(7, bx) != 0) {
								bx = Z80._RES(7, bx);
								Work.K_WAIT = Z80._SET(7, Work.K_WAIT);
							}
							break;
						}
						K_CC();
						return 1;
					}
					// K_STR returns a code only when the referenced string is one character.
					// Otherwise it has already printed the string and returns 0.
					bx = K_STR();
					if (bx == 0) {
						continue;
					}
					break;
				}
				K_RET();
				continue;
			}
			return K_EXT();
		}
		COM_MD(bx);
		return _COM_MD;
	}

	/**
	 * 输出一个文字
	 */
	void COM_MD(int code) {
		// Drawing is skipped when SSMRK is nonzero, yet col still advances by F_TYPE, so cursor
		// positions stay the same.
		Work.CODE_S = code;
		int offset = T_VRAM();
		if (Work.SSMRK == 0) {
			Vram.KPUT_(offset, code);
		}
		col += Work.F_TYPE;
	}

	void TEXT_WAIT() {
	}

	int K_EXT() {
		Work.LOCATE_X = col;
		Work.LOCATE_Y = row;
		X_MAX_();
		return 0;
	}

	void K_RET() {
		X_MAX_();
		col = 0;
		row++;
		T_COLOR(Work.K_COLOR == 1 ? 7 : Work.K_COLOR);
	}

	void X_MAX_() {
		if (Work.X_MAX < col)
			Work.X_MAX = col;
	}

	void INCB_() {
		col++;
	}

	int K_STR() {
		int ix = Z80.getAL(buffer, position++) - 0x15;
		int BX = Z80.getAX(Work.I_WORK, 0);
		BX = Tos.GET_TALK2(Work.I_WORK, BX, ix);
		// The colour from STR_COLOR[0] applies only when nonzero and is restored afterwards.
		if (Tos.GET_TALK2_AL == 0) {
			int tmpColor = Work.K_COLOR;
			int cc = Work.STR_COLOR[Tos.GET_TALK2_AL];
			if (cc != 0) {
				T_COLOR(cc);
			}
			sub_KANJI_MAIN(Work.I_WORK, BX);
			T_COLOR(tmpColor);
		} else if (Z80.getAL(Work.I_WORK, BX + 2) != 0) {
			sub_KANJI_MAIN(Work.I_WORK, BX);
		} else {
			int ah = Z80.getAL(Work.I_WORK, BX);
			int al = Z80.getAL(Work.I_WORK, BX + 1);
			// For example, bytes 0x52 and 0x30 pack into 0x5230.
			if (ah >= 0x50 && ah < 0x74 && al >= 0x21 && al < 0x7f) {
				// 单个文字时直接返回其代码
				BX = (ah << 8) | al;
				return BX;
			} else {
				sub_KANJI_MAIN(Work.I_WORK, BX);
			}
		}
		return 0;
	}

	void K_CC() {
		KCC_SUB();
	}

	void KCC_SUB() {
		// 0x03 toggles F_TYPE between 1 and 2 and 0x04 waits for input. Values below 0x1d other
		// than these do nothing.
		int al = Z80.getAL(buffer, position++);
		if (al == 0x03) {
			Work.F_TYPE ^= 0x03;
		} else if (al == 0x04) {
			Tool.INPUT_();
		} else {
			if (al == 0x1d) {
				W_BACK();
				TCLEAR();
			} else if (al >= 0x1d) {
				if (al < 40) {
					EFFEC(al);
				} else if (al < 60) {
					SPEED(al);
				} else if (al < 80) {
					T_VRAM();
					// This moves right by 2*(al-57) columns, so 60 gives 6 and 79 gives 44.
					col += ((al - 57) << 1);
				} else if (al == 0x50) {
					TCLEAR();
				} else if (al < 90) {
					COL_X(al);
				} else {
					// The timer starts only when SSMRK is 0 and SUBADR3 is null, but TX_TIME is
					// always stored.
					al -= 0x5a;
					if (Work.SSMRK == 0) {
						if (Work.SUBADR3 == null) {
							Tool.TIME_R(al);
						}
					}
					Work.TX_TIME = al;
				}
			}
		}
	}

	void COL_X(int al) {
		al -= 0x50;
		if (al != 8) {
			T_COLOR(al);
		}
	}

	static void W_BACK() {
		// Swapping twice restores the original window.
		int tmp = Work.WBACK;
		Work.WBACK = Work.TXTOFF;
		Work.TXTOFF = tmp;

		tmp = Work.TXS_X;
		Work.TXS_X = Work.WBACKX;
		Work.WBACKX = tmp;

		tmp = Work.TXS_Y;
		Work.TXS_Y = Work.WBACKY;
		Work.WBACKY = tmp;
	}

	void EFFEC(int al) {
		// The argument is ignored, so K_WAIT always becomes 0x2b-0x28 = 3.
		al = 0x2b;
		SPEED(al);
	}

	void SPEED(int al) {
		al -= 0x28;
		Work.K_WAIT = al;
	}

	void TCLEAR() {
		T_CLS();
		THOME();
	}

	static void THOME() {
		Work.LOCATE_X = 0;
		Work.LOCATE_Y = 0;
		Work.K_WAIT = 0;
		T_COLOR(1);
	}

	static void CR_RET() {
		Work.LOCATE_X = 0;
		Work.LOCATE_Y++;
	}

	int COMM_2(int al) {
		int bx;
		// For example, 0x53 gives 0x2333. Byte 0xa9 gives 0x2470, which is replaced by 0x2132.
		if (al < 0x5a) {
			bx = 0x2330;
			al -= 0x50;
		} else if (al < 0xad) {
			bx = 0x2421;
			al -= 0x5a;
			KSCHECK(al);
		} else {
			bx = 0x2521;
			al -= 0xad;
			KSCHECK(al);
		}
		bx += al;
		if (bx == 0x2470) {
			bx = 0x2132;
		}
		return bx;
	}

	static void KSCHECK(int al) {
		// A match sets TENOV, which lets this glyph sit one column past TXS_X.
		for (int i = 0; i < 9; i++) {
			if (Work.KSCODE[i] == al) {
				Work.TENOV = 1;
				return;
			}
		}
		return;
	}

	int T_VRAM() {
		// x座標を補正
		if (col > Work.TXS_X + Work.TENOV) {
			col = 0;
			row++;
		}
		// y座標を補正
		if (row >= Work.TXS_Y)
			PAGE_FULL();

		// Clearing TENOV here limits the extra column to the current glyph.
		Work.TENOV = 0;
		// Each row spans 240*8 = 1920 bytes, so row 2, col 5 lands at 3845+TXTOFF.
		int offset = ((row * 240) << 3) + col + Work.TXTOFF;
		return offset;
	}

	void PAGE_FULL() {
		Mouse.MOUSE_ON();
		Tool.INPUT_();
		Mouse.MOUSE_CLR();
		int de = Work.TXTOFF - (32 * 5);
		int bc = Work.TXS_X + 2;
		// With TXS_Y = 4 this gives 48, then 12, then a height of 13.
		int hl = ((Work.TXS_Y * 24) >> 1) & ~7;
		hl /= 4;
		hl++;

		Vram.SCFADE(de, bc, hl, 1, Work.CLS_COL);
		col = 0;
		row = 0;
	}

	static void T_COLOR(int al) {
		Work.K_COLOR = al;
		al--;
		// COLOR_TBL holds three entries per colour, starting at colour 1, so colour 3 reads
		// entries 6 to 8.
		int bc = al + (al << 1);
		Work.LIGHT_COL = Work.COLOR_TBL[bc++];
		Work.OLINE_COL = Work.COLOR_TBL[bc++];
		Work.BASE_COL = Work.COLOR_TBL[bc++];
	}

	void T_CLS() {
		if (Work.DUBLE_FACE != 0) {
			Vram.ACT_();
			T_CLS2();
			Vram.ACT_();
		}
		T_CLS2();
	}

	void T_CLS2() {
		int offset = Work.TXTOFF;
		int x = Work.TXS_X + 2;
		// TXS_Y*12 is rounded down to a multiple of 8, so TXS_Y = 4 gives 48 and a box height of
		// 50.
		int y = ((Work.TXS_Y * 24) >> 1) & ~7;
		Work.BF_COLOR = Work.CLS_COL;
		Work.BF_MASK = 0;
		Work.BF_PATTRN = 0xff;
		Vram.BOX_FULL(offset, x + 1, y + 2);
		Work.LOCATE_X = 0;
		Work.LOCATE_Y = 0;
		col = 0;
		row = 0;
	}

	static void PRINT_B(int a, int color, int type) {
		// A negative colour keeps the current one, and a nonzero type forces one-column glyphs
		// until KCLOSE.
		byte[] str = Tool.ANDH_(a);
		if (color >= 0) {
			Work.K_COLOR = color;
		}
		if (type != 0) {
			Work.F_TYPE = 1;
		}
		KANJI(str, Tool.ANDH_CL);
	}

	static void PRINT_W(int a, int color, int type) {
		PRINT_B(a, color, type);
	}
}

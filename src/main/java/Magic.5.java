public class Magic {

	class MAGIC_MOV21_2 extends MagicExec {
		void exec(MAGICS work) {
			work.MAGIC_CNT++;
			if (work.MAGIC_CNT >= 32) {
				MAGIC_KILL(work);
				MAGIC_FLAG = 255;
				ANALOG_BACK();
				return;
			}

			if ((work.MAGIC_CNT & 0x7) == 0)
				FSub.SET_DAMAGE_ALL(MAGIC_SOURCE, 1);

			if ((work.MAGIC_CNT & 0x1) != 0)
				return;

			int val, col;
			int[] dt;
			if (Z80._BIT(0, MAGIC_SOURCE.FG_FLAG) == 0) {
				val = 7;
				col = 0;
				dt = MAGIC_21_DT4;
			} else {
				val = 0;
				col = 7;
				dt = MAGIC_21_DT5;
			}

			int r1 = Tool.RND_X(5), r2 = r1;
			int r3 = 1;
			if (Tool.RND_X(2) != 0)
				r3 = 5;

			int idx = 0;

			for (int i = 0; i < r3; i++) {
				FSub.XY2VXY(r1, val);
				int x = FSub.XY2VXY_CX + (Tool.RND_X(8) - 8) + dt[idx + 0];
				int y = FSub.XY2VXY_DX / 8 + (Tool.RND_X(8) - 4) + dt[idx + 1];
				int no = dt[idx + 2];
				int id = 0;

				MAGICS wk = GET_MAGIC_WORK();
				MAGIC_WORK_SET(wk, x, y, id, new MAGIC_MOV21_3(), no);

				FSub.XY2VXY(r2, col);
				int dx = FSub.XY2VXY_CX + dt[idx + 0];
				int dy = FSub.XY2VXY_DX / 8 + dt[idx + 1];

				MAGIC_DIRSET(wk, wk.MAGIC_X, wk.MAGIC_Y, dx, dy);
				wk.MAGIC_PB.PB_PRIO = 13 << 4;
				idx += 3;
			}
		}
	}

	class MAGIC_MOV21_3 extends MagicExec {
		void exec(MAGICS work) {
			int r1 = MAGIC_MOV_DDA_L(work, 4);
			if (r1 == 0)
				MAGIC_KILL(work);
		}
	}

	class MAGIC_22_0 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {
			F_Init.MAGIC_READ_M4();
			MAGIC_FLAG = 1;
		}
	}

	class MAGIC_22_1 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {
			MAGIC_SOURCE = fsrc;
			FSub.XY2VXY(fsrc.FG_X, fsrc.FG_Y);
			int x = FSub.XY2VXY_CX;
			int y = FSub.XY2VXY_DX / 8;
			int a = 3;
			int b = 0x18;

			MAGICS wk = GET_MAGIC_WORK();
			MAGIC_WORK_SET(wk, x, y, a, new MAGIC_MOV22_1(), b);

			wk.MAGIC_PB.PB_PRIO = fsrc.FG_PB.PB_PRIO + 1;

			if (Z80._BIT(0, fsrc.FG_FLAG) == 0) {
				wk.MAGIC_X += 3;
				wk.MAGIC_EXIST = Z80._SET(1, wk.MAGIC_EXIST);
				wk.MAGIC_EXIST = Z80._SET(7, wk.MAGIC_EXIST);
			} else {
				wk.MAGIC_Y += 2;
			}

			Fight.FIGHT_S target = SEARCH_FORWARD(fsrc);
			MAGIC_TARGET = target;
			FSub.XY2VXY(SEARCH_FORWARD_CH, SEARCH_FORWARD_CL);
			x = FSub.XY2VXY_CX;
			y = FSub.XY2VXY_DX / 8;
			wk.MAGIC_WRKmH = x;
			wk.MAGIC_WRKmL = y;
			MAGIC1_FLAG = 1;

		}
	}

	class MAGIC_MOV22_1 extends MagicExec {
		void exec(MAGICS work) {
			int r1 = Magic2.MAGIC_MOV_ADD(work);
			if (r1 != 0)
				return;

			MAGIC_KILL(work);

			Fight.FIGHT_S target = MAGIC_TARGET;
			if (target == null) {
				MAGIC_FLAG = 255;
				return;
			}

			MAGICS copy = GET_MAGIC_WORK();
			FSub.XY2VXY(target.FG_X, target.FG_Y);
			int x = FSub.XY2VXY_CX - 2;
			int y = FSub.XY2VXY_DX / 8 - 4;
			int a = 3;
			int b = 0x16;

			MAGIC_WORK_SET(copy, x, y, a, new MAGIC_MOV22_2(target, x, y), b);

			copy.MAGIC_CNT = 0;
			copy.MAGIC_PB.PB_PRIO = target.FG_PB.PB_PRIO | 15;
		}
	}

	class MAGIC_MOV22_2 extends MagicExec {
		int _WRK1H;
		int _WRK1L;
		int _WRK2H;
		int _WRK2L;
		int _WRK3H;
		int _WRK3L;
		int _WRK4H;
		int _WRK4L;

		MAGIC_MOV22_2(Fight.FIGHT_S target, int x, int y) {
			FSub.XY2VXY(4, target.FG_Y);
			int wx = FSub.XY2VXY_CX - 2;
			int wy = FSub.XY2VXY_DX / 8 - 4;
			_WRK1H = wx;
			_WRK1L = wy;
			FSub.XY2VXY(0, target.FG_Y);
			wx = FSub.XY2VXY_CX - 4;
			wy = FSub.XY2VXY_DX / 8 - 4;
			_WRK2H = wx;
			_WRK2L = wy;
			_WRK3H = x;
			_WRK3L = y;
			_WRK4H = x;
			_WRK4L = y;
		}

		void exec(MAGICS work) {
			work.MAGIC_CNT++;
			if (work.MAGIC_CNT >= 20) {
				// damage every enemy standing in the target's row
				Fight.FIGHT_S fsrc = MAGIC_TARGET;
				int idx = Fight.XY2POS(0, fsrc.FG_Y);

				for (int i = 0; i < 5; i++) {
					int j = Fight.POS_WORK(idx) & 0x0f;
					idx++;
					if (j == 0)
						continue;
					if (Z80._BIT(0, MAGIC_SOURCE.FG_FLAG) == 0) {
						if (j < 7)
							continue;
					} else {
						if (j >= 7)
							continue;
					}
					Fight.FIGHT_S fsrc2 = Fight.FIGHT_WORK[j - 1];
					FSub.SET_DAMAGE_1(MAGIC_SOURCE, fsrc2, 1);
				}
				MAGIC_KILL(work);
				MAGIC_FLAG = 255;
				MAGIC1_FLAG = 0;
				return;
			}

			if (_WRK3H < _WRK1H) {
				_WRK3H += 2;
				_WRK3L += 1;
				tuika(work, _WRK3H, _WRK3L);
			}

			if (_WRK4H >= _WRK2H) {
				_WRK4H += -2;
				_WRK4L += -1;
				tuika(work, _WRK4H, _WRK4L);
			}

		}
	}

	void tuika(MAGICS work, int x, int y) {
		for (int i = 0; i < 2; i++) {
			y += Tool.RND_X(4) - 2;
			int no = Tool.RND_X(4) + 0x13;

			MAGICS wk = GET_MAGIC_WORK();
			MAGIC_WORK_SET(wk, x, y, 3, new MAGIC_MOV22_3(), no);

			wk.MAGIC_PB.PB_PRIO = work.MAGIC_PB.PB_PRIO;
		}
	}

	class MAGIC_MOV22_3 extends MagicExec {
		void exec(MAGICS work) {
			if (MAGIC1_FLAG == 0)
				MAGIC_KILL(work);
		}
	}

	class MAGIC_23_0 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {
			F_Init.MAGIC_READ_M9();
			MAGIC_FLAG = 1;
		}
	}

	class MAGIC_23_1 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {
			MAGIC_SOURCE = fsrc;
			FSub.XY2VXY(fsrc.FG_X, fsrc.FG_Y);
			int x = FSub.XY2VXY_CX;
			int y = FSub.XY2VXY_DX / 8;

			int a = 8;
			int b = 0x15;

			MAGICS wk = GET_MAGIC_WORK();
			MAGIC_WORK_SET(wk, x, y, a, new MAGIC_23_CTRL(0, x, y), b);

			wk.MAGIC_EXIST = Z80._SET(6, wk.MAGIC_EXIST);

			int a1 = fsrc.FG_PB.PB_PRIO;
			if (Z80._BIT(0, fsrc.FG_FLAG) == 0) {
				wk.MAGIC_X += 6;
				wk.MAGIC_Y += -6;
				a1 += 1;
			} else {
				wk.MAGIC_X += -3;
				wk.MAGIC_Y += -4;
				a1 += -1;
			}

			wk.MAGIC_PB.PB_PRIO = a1;
			MAGIC1_FLAG = 0;
		}
	}

	class MAGIC_23_CTRL extends MagicExec {
		int _WRK2;
		int _WRK3H;
		int _WRK3L;

		MAGIC_23_CTRL(int x, int y, int z) {
			_WRK2 = x;
			_WRK3H = y;
			_WRK3L = z;
		}

		void exec(MAGICS work) {
			MAGICS wk;

			int i;

			if (_WRK2 == 0) {

				for (i = 0; i < 8; i++) {
					int x = work.MAGIC_X + (Tool.RND_X(8) - 4);
					int y = work.MAGIC_Y + (Tool.RND_X(8) - 4);
					int id = work.MAGIC_ID;
					int no = work.MAGIC_NO;
					wk = GET_MAGIC_WORK();
					MAGIC_WORK_SET(wk, x, y, id, new MAGIC_23_SLAVE(x, y, no), no);
					wk.MAGIC_PB.PB_PRIO = work.MAGIC_PB.PB_PRIO;
				}
				MAGIC_23_OFSY = 0;
				MAGIC_23_OFSX = 0;
				MAGIC_23_OFSP = 0;

				int y1;
				if (Z80._BIT(0, MAGIC_SOURCE.FG_FLAG) == 0)
					y1 = 0;
				else
					y1 = 7;

				int x1 = MAGIC_SOURCE.FG_X;

				FSub.XY2VXY(x1, y1);
				x1 = FSub.XY2VXY_CX;
				y1 = FSub.XY2VXY_DX / 8;
				work.MAGIC_WRKmH = x1;
				work.MAGIC_WRKmL = y1;

			} else if (_WRK2 < 30) {

				int a;
				a = _WRK2 & 3;
				if (a == 3)
					a = 1;
				if ((_WRK2 & 4) == 0)
					a = -a;
				MAGIC_23_OFSY = a;
				MAGIC_23_OFSP = a & 1;
				MAGIC_23_OFSP += _WRK2 / 6;

			} else {

				MAGIC_23_OFSP = 4;
				int r1;
				r1 = Magic2.MAGIC_MOV_ADD(work);
				if (r1 == 0) {
					// damage every enemy standing in the source's column
					int idx;
					idx = MAGIC_SOURCE.FG_X;

					idx = Fight.XY2POS(idx, 0);

					for (i = 0; i < 8; i++, idx += 8) {
						int j;
						j = Fight.POS_WORK(idx);
						j &= 0x0f;
						if (j == 0)
							continue;

						if (Z80._BIT(0, MAGIC_SOURCE.FG_FLAG) == 0) {
							if (j < 7)
								continue;
						} else {
							if (j >= 7)
								continue;
						}

						Fight.FIGHT_S fsrc2 = Fight.FIGHT_WORK[j - 1];
						FSub.SET_DAMAGE_1(MAGIC_SOURCE, fsrc2, 1);
					}

					// 0x80 in both offsets tells the slaves to finish
					MAGIC_23_OFSX = 0x80;
					MAGIC_23_OFSY = 0x80;
					MAGIC_KILL(work);
					MAGIC_FLAG = 255;
				} else {

					MAGIC_23_OFSX = work.MAGIC_X - _WRK3H;
					MAGIC_23_OFSY = work.MAGIC_Y - _WRK3L;

				}

			}

			_WRK2++;

		}
	}

	class MAGIC_23_SLAVE extends MagicExec {
		int _WRK2H;
		int _WRK2L;
		int _WRK3H;

		MAGIC_23_SLAVE(int x, int y, int z) {
			_WRK2H = x;
			_WRK2L = y;
			_WRK3H = z;
		}

		void exec(MAGICS work) {
			int x = MAGIC_23_OFSX;
			int y = MAGIC_23_OFSY;

			if (x == 0x80 && y == 0x80) {
				MAGIC_KILL(work);
				return;
			}

			work.MAGIC_X = _WRK2H + x;
			work.MAGIC_Y = _WRK2L + y;
			work.MAGIC_NO = _WRK3H + MAGIC_23_OFSP;
		}
	}

	class MAGIC_24_0 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {
			F_Init.MAGIC_READ_M2();
			MAGIC_FLAG = 1;

		}
	}

	class MAGIC_24_1 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {
			MAGIC_SOURCE = fsrc;
			Fight.FIGHT_S target = SEARCH_FORWARD(fsrc);
			MAGIC_TARGET = target;
			if (target == null) {
				MAGIC_FLAG = 255;
				return;
			}
			FSub.XY2VXY(SEARCH_FORWARD_CH, SEARCH_FORWARD_CL);
			int x = FSub.XY2VXY_CX + 2;
			int y = FSub.XY2VXY_DX / 8 - 12;
			int a = 1;
			int b = 0xc;

			MAGICS wk = GET_MAGIC_WORK();
			MAGIC_WORK_SET(wk, x, y, a, new MAGIC_MOV24_0(), b);

		}
	}

	class MAGIC_MOV24_0 extends MagicExec {
		void exec(MAGICS work) {
			int no;

			work.MAGIC_CNT++;
			if (work.MAGIC_CNT >= 20) {
				int x = work.MAGIC_X + 3;
				int y = work.MAGIC_Y;
				int id = 0;
				no = 0;
				MAGICS wk = GET_MAGIC_WORK();
				MAGIC_WORK_SET(wk, x, y, id, new MAGIC_24_CTRL(), no);

				wk.MAGIC_EXIST = Z80._SET(6, wk.MAGIC_EXIST);

				MAGIC_KILL(work);
				return;
			}

			if (work.MAGIC_CNT < 9) {
				no = work.MAGIC_CNT;
				no += 3;
				work.MAGIC_NO = no;
				if (no != 5 && no != 7 && no != 9)
					return;
				work.MAGIC_X += -1;
				work.MAGIC_Y += -1;
				return;
			}

			no = work.MAGIC_CNT;
			no %= 3;
			no += 9;
			work.MAGIC_NO = no;

		}
	}

	class MAGIC_24_CTRL extends MagicExec {

		void exec(MAGICS work) {

			work.MAGIC_CNT++;

			if (work.MAGIC_CNT >= 15) {
				FSub.SET_DAMAGE_1(MAGIC_SOURCE, MAGIC_TARGET, 1);
				MAGIC_KILL(work);
				MAGIC_FLAG = 255;
				return;
			}

			if (work.MAGIC_CNT >= 7)
				return;

			for (int i = 0; i < 8; i++) {
				int x = work.MAGIC_X;
				int y = work.MAGIC_Y;
				int a = Tool.RND_X(24);
				x += (a - 12) / 4;
				int no;

				if (a < 12)
					no = 0xf - (a / 3);
				else
					no = 8 + (a / 3);

				int id = 1;

				y += Tool.RND_X(4) - 2;
				if (Tool.RND_X(2) != 0)
					no += 5;

				MAGICS wk = GET_MAGIC_WORK();
				MAGIC_WORK_SET(wk, x, y, id, new MAGIC_24_SLAVE(), no);

				if (a >= 12) {
					wk.MAGIC_EXIST = Z80._SET(1, wk.MAGIC_EXIST);
					no = a - 12;
				} else {
					no = 11 - a;
				}
				if (no < 9)
					no /= 2;
				else
					no += -4;

				y += 20 - no;
				x += a - 12;
				MAGIC_DIRSET(wk, wk.MAGIC_X, wk.MAGIC_Y, x, y);

			}

		}
	}

	class MAGIC_24_SLAVE extends MagicExec {

		void exec(MAGICS work) {
			if (work.MAGIC_NO != 0x11 && work.MAGIC_NO != 0x0c)
				work.MAGIC_NO -= 1;

			int r1 = MAGIC_MOV_DDA_L(work, 4);

			if (r1 == 0)
				MAGIC_KILL(work);

		}
	}

	class MAGIC_25_0 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {

			F_Init.MAGIC_READ_M3();
			MAGIC_FLAG = 1;
			ANALOG_DARK();
		}
	}

	class MAGIC_25_1 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {

			MAGIC_SOURCE = fsrc;

			int x = 36;
			int y = -5;
			int a = 2;
			int b = 0;

			MAGICS wk = GET_MAGIC_WORK();
			MAGIC_WORK_SET(wk, x, y, a, new MAGIC_MOV25_0(), b);

		}
	}

	class MAGIC_MOV25_0 extends MagicExec {
		void exec(MAGICS work) {

			work.MAGIC_CNT++;

			if (work.MAGIC_CNT >= 25) {
				int x = 0;
				int y = 0;
				int id = 0;
				int no = 0;

				MAGICS wk = GET_MAGIC_WORK();
				MAGIC_WORK_SET(wk, x, y, id, new MAGIC_25_CTRL(), no);

				wk.MAGIC_EXIST = Z80._SET(6, wk.MAGIC_EXIST);

				MAGIC_KILL(work);
				return;
			}

			if (work.MAGIC_CNT >= 15) {
				work.MAGIC_NO ^= 1;
				return;
			}

			work.MAGIC_Y += 1;

		}
	}

	class MAGIC_25_CTRL extends MagicExec {

		void exec(MAGICS work) {
			work.MAGIC_CNT++;

			if (work.MAGIC_CNT >= 20) {
				MAGIC_KILL(work);
				ANALOG_BACK();
				MAGIC_FLAG = 255;
				return;
			}

			int r1 = work.MAGIC_CNT;
			r1 &= 3;
			if (r1 == 0)
				FSub.SET_DAMAGE_ALL(MAGIC_SOURCE, 1);

			for (int i = 0; i < 4; i++) {
				int x = Tool.RND_X(0x3c);
				x += 10;
				int y = 0;
				y += Tool.RND_X(8) - 4;
				int no = Tool.RND_X(0x12);
				no += 2;
				int id = 2;
				MAGICS wk = GET_MAGIC_WORK();
				MAGIC_WORK_SET(wk, x, y, id, new MAGIC_25_SLAVE(), no);

			}

		}
	}

	class MAGIC_25_SLAVE extends MagicExec {

		void exec(MAGICS work) {
			work.MAGIC_CNT++;
			work.MAGIC_Y += 8;
			if (work.MAGIC_Y >= 0x32)
				MAGIC_KILL(work);

		}
	}

	class MAGIC_26_0 extends MagicEntry {
		void entry(Fight.FIGHT_S fsrc) {

			Magic2.OLORA_RD();
			MAGIC_FLAG = 1;

		}
	}

	static int MAGIC_21_DT4[];

	static int MAGIC_21_DT5[];

	static int MAGIC_23_OFSX, MAGIC_23_OFSY, MAGIC_23_OFSP;

	static int SEARCH_FORWARD_CH;
	static int SEARCH_FORWARD_CL;

	static int MAGIC_FLAG;
	static Fight.FIGHT_S MAGIC_SOURCE;
	static Fight.FIGHT_S MAGIC_TARGET;

	static int MAGIC1_FLAG;

}

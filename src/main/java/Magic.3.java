public class Magic {
	static int[] MAGIC6_GTBL;
	static int[][] M4_LOCATE;
	static int[][] M4_OFS_TBL;
	static int[] MAGIC_7_MOVTBL1;
	static int[] MAGIC_7_MOVTBL2;
	static int[] MAGIC_7_MOVTBL3;
	static int MAGIC_10_OFSY;
	static int MAGIC_10_OFSX;
	static int MAGIC_10_OFSP;
	static int[] INCLINE_TBL1;
	static int[] INCLINE_TBL2;
	static int SEARCH_FORWARD_CH;
	static int SEARCH_FORWARD_CL;
	static int MAGIC_FLAG;
	static Fight.FIGHT_S MAGIC_SOURCE;
	static Fight.FIGHT_S MAGIC_TARGET;
	static int MAGIC1_FLAG;
	static int MAGIC_WAITLOOP;

	class MAGIC_MOV4_1 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			// damage to all targets once every 8 frames
			if ((ax & 7) == 0) {
				FSub.SET_DAMAGE_ALL(Magic.MAGIC_SOURCE, 1);
			}
			if (Magic.MAGIC_MOV_DDA_L(SI, 2) != 0) {
				// still moving: place the five parts around the center
				int BL = SI.MAGIC_TMP;
				int[] BPA = Magic.M4_OFS_TBL[BL & 0xf];
				int al = BL >> 4 & 1;
				SI.MAGIC_WRKM[0].MAGIC_NO = al + 0;
				SI.MAGIC_WRKM[1].MAGIC_NO = al + 2;
				int BP = 0;
				int cx = 0;
				while (cx < 5) {
					MAGICS DI = SI.MAGIC_WRKM[cx];
					int AH = SI.MAGIC_X + BPA[BP + 0];
					int AL = SI.MAGIC_Y + BPA[BP + 1];
					if (cx != 0) {
						AH += Tool.RND_X(2) - 1;
						AL += Tool.RND_X(2) - 1;
					}
					DI.MAGIC_X = AH;
					DI.MAGIC_Y = AL;
					if (Z80._BIT(1, SI.MAGIC_EXIST) == 0) {
						DI.MAGIC_EXIST = Z80._RES(1, DI.MAGIC_EXIST);
					} else {
						DI.MAGIC_EXIST = Z80._SET(1, DI.MAGIC_EXIST);
					}
					DI.MAGIC_PB.PB_PRIO = BPA[BP + 2];
					cx++;
					BP += 3;
				}
				return;
			}
			// destination reached: take the next entry of the locate table
			int bx = ++SI.MAGIC_CNT2;
			int DH = Magic.M4_LOCATE[bx][0];
			int DL = Magic.M4_LOCATE[bx][1];
			int AL = Magic.M4_LOCATE[bx][2];
			int AH = Magic.M4_LOCATE[bx][3];
			if (DH == -1) {
				// end of table: remove all parts
				for (int cx = 0; cx < 5; cx++) {
					MAGICS si = SI.MAGIC_WRKM[cx];
					Magic.MAGIC_KILL(si);
					si.MAGIC_EXIST = Z80._SET(6, si.MAGIC_EXIST);
				}
				Magic.MAGIC_FLAG = 255;
				Magic.ANALOG_BACK();
				return;
			}
			SI.MAGIC_EXIST = Z80._RES(1, SI.MAGIC_EXIST);
			SI.MAGIC_EXIST |= AH;
			SI.MAGIC_TMP = AL;
			Magic.MAGIC_DIRSET(SI, SI.MAGIC_X, SI.MAGIC_Y, DH, DL);
			exec(SI);
		}
	}

	class MAGIC_5_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M2();
			Magic.MAGIC_FLAG = 1;
			FSub.XY2VXY(SI.FG_X, SI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				CH += 7;
				CL -= 4;
			} else {
				CH -= 4;
				CL -= 2;
			}
			int AL = 1;
			int AH = 12;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_MOV5_0(), AH);
			bx.MAGIC_PB.PB_PRIO = SI.FG_PB.PB_PRIO - 1;
			Magic.MAGIC1_FLAG = 0;
		}
	}

	class MAGIC_MOV5_0 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax < 9) {
				SI.MAGIC_NO = ax + 3;
				if (ax == 2 || ax == 4 || ax == 6) {
					SI.MAGIC_X--;
					SI.MAGIC_Y--;
				}
			} else {
				ax -= 9;
				if (Magic.MAGIC1_FLAG == 1) {
					Magic.MAGIC_KILL(SI);
				} else {
					int AL = ax & 3;
					if (AL == 3) {
						AL = 1;
					}
					SI.MAGIC_NO = AL + 9;
				}
			}
		}
	}

	class MAGIC_5_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Magic.MAGIC_SOURCE = SI;
			FSub.XY2VXY(SI.FG_X, SI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				CH += 2;
				CL -= 6;
			} else {
				CH--;
				CL -= 4;
			}
			int AL = 1;
			int AH = Z80._BIT(0, SI.FG_FLAG) == 0 ? 22 : 23;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_MOV5_1(), AH);
			Fight.FIGHT_S DI = Magic.this.SEARCH_FORWARD(SI);
			Magic.MAGIC_TARGET = DI;
			FSub.XY2VXY(Magic.SEARCH_FORWARD_CH, Magic.SEARCH_FORWARD_CL);
			Magic.MAGIC_DIRSET(bx, bx.MAGIC_X, bx.MAGIC_Y, FSub.XY2VXY_CX, FSub.XY2VXY_DX / 8 - 6);
			bx.MAGIC_PB.PB_PRIO = 208;
			Magic.MAGIC1_FLAG = 1;
		}
	}

	class MAGIC_MOV5_1 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			if (Magic.MAGIC_MOV_DDA_L(SI, 4) == 0) {
				Magic.MAGIC_KILL(SI);
				Fight.FIGHT_S DI = Magic.MAGIC_TARGET;
				if (DI != null) {
					FSub.SET_DAMAGE_1(Magic.MAGIC_SOURCE, DI, 1);
				}
				Magic.MAGIC_FLAG = 255;
			}
		}
	}

	class MAGIC_6_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M9();
			int[] DX = Magic.MAGIC6_GTBL;
			int AL = 8;
			int AH = 0;
			Magic.this.TAKENOKO(SI, DX, AL, AH);
		}
	}

	class MAGIC_7_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M9();
			Magic.MAGIC_TARGET = Magic.GET_GROW_CHR(SI);
		}
	}

	class MAGIC_7_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Magic.MAGIC_WAITLOOP = 16;
			Fight.FIGHT_S DI = Magic.MAGIC_TARGET;
			FSub.XY2VXY(DI.FG_X, DI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			int AL = 8;
			int AH = 19;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_7_CTRL(DI), AH);
			bx.MAGIC_EXIST = Z80._SET(6, bx.MAGIC_EXIST);
		}
	}

	class MAGIC_7_CTRL extends MagicExec {
		Fight.FIGHT_S _WRK1;

		MAGIC_7_CTRL(Fight.FIGHT_S wrk1) {
			_WRK1 = wrk1;
		}

		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax == 24) {
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
			}
			Fight.FIGHT_S DI = _WRK1;
			// blink the target's color
			DI.FG_COLOR = (ax & 2) != 0 ? 13 : 7;
			if ((ax & 1) == 0) {
				int DL = DI.FG_PB.PB_PRIO;
				int[] MOVTBL;
				int OFS_X;
				int OFS_Y;
				int DH;
				// movement table and offsets depend on the target's size
				switch (DI.FG_SIZE) {
				case 0:
					MOVTBL = Magic.MAGIC_7_MOVTBL1;
					OFS_X = 3;
					OFS_Y = 4;
					DH = 2;
					break;
				case 1:
					MOVTBL = Magic.MAGIC_7_MOVTBL2;
					OFS_X = 9;
					OFS_Y = 6;
					DH = 4;
					break;
				default:
					MOVTBL = Magic.MAGIC_7_MOVTBL3;
					OFS_X = 11;
					OFS_Y = 8;
					DH = 6;
					break;
				}
				int CH = SI.MAGIC_X - OFS_X;
				int CL = SI.MAGIC_Y - OFS_Y + Tool.RND_X(OFS_Y);
				int AL = SI.MAGIC_ID;
				int AH = SI.MAGIC_NO;
				MAGICS bx = Magic.GET_MAGIC_WORK();
				Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_7_MOV(0, CH, CL, MOVTBL, DL, DH), AH);
			}
		}
	}

	class MAGIC_7_MOV extends MagicExec {
		int _WRK1;
		int _WRK2H;
		int _WRK2L;
		int[] _WRK3;
		int _WRK4;
		int _WRK5;

		MAGIC_7_MOV(int wrk1, int wrk2h, int wrk2l, int[] wrk3, int wrk4, int wrk5) {
			_WRK1 = wrk1;
			_WRK2H = wrk2h;
			_WRK2L = wrk2l;
			_WRK3 = wrk3;
			_WRK4 = wrk4;
			_WRK5 = wrk5;
		}

		@Override
		void exec(MAGICS SI) {
			if (_WRK1 == 0 || Magic.MAGIC_MOV_DDA_L(SI, _WRK5) == 0) {
				int CH = SI.MAGIC_X;
				int CL = SI.MAGIC_Y;
				int bx = _WRK1 * 3;
				int[] di = _WRK3;
				int DH = di[bx + 0];
				int DL = di[bx + 1];
				// 128,128 ends the movement table
				if (DH == 128 && DL == 128) {
					Magic.MAGIC_KILL(SI);
					return;
				}
				DL += _WRK2L;
				DH += _WRK2H;
				Magic.MAGIC_DIRSET(SI, CH, CL, DH, DL);
				SI.MAGIC_PB.PB_PRIO = _WRK4 + di[bx + 2];
				_WRK1++;
				exec(SI);
			}
		}
	}

	class MAGIC_9_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M9();
		}
	}

	class MAGIC_9_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Fight.FIGHT_S[] KABEN_ORG = FSub.GET_UNREV_WORK(SI);
			for (int cx = 0; cx < 6; cx++) {
				Fight.FIGHT_S DI = KABEN_ORG[cx];
				if (DI.FG_EXIST != 0) {
					Magic.MAGIC_TARGET = DI;
					MAGIC_7_1 magic = new MAGIC_7_1();
					magic.entry(SI);
				}
			}
			Magic.MAGIC_WAITLOOP = 40;
		}
	}

	class MAGIC_10_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M9();
		}
	}

	class MAGIC_10_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Magic.MAGIC_SOURCE = SI;
			FSub.XY2VXY(SI.FG_X, SI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				CH += 6;
				CL -= 6;
			} else {
				CL -= 4;
			}
			int AL = 8;
			int AH = 6;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_10_CTRL(0, CH, CL), AH);
			bx.MAGIC_EXIST = Z80._SET(6, bx.MAGIC_EXIST);
			bx.MAGIC_PB.PB_PRIO = SI.FG_PB.PB_PRIO + (Z80._BIT(0, SI.FG_FLAG) == 0 ? -1 : 1);
			Magic.MAGIC1_FLAG = 0;
		}
	}

	class MAGIC_10_CTRL extends MagicExec {
		int _WRK1c;
		int _WRK2L;
		int _WRK2H;

		MAGIC_10_CTRL(int wrk1, int wrk2h, int wrk2l) {
			_WRK1c = wrk1;
			_WRK2L = wrk2l;
			_WRK2H = wrk2h;
		}

		@Override
		void exec(MAGICS SI) {
			int ax = _WRK1c;
			if (ax == 0) {
				// spawn 8 slaves around the center, then aim at the target
				for (int cx = 0; cx < 8; cx++) {
					int CH = SI.MAGIC_X + (Tool.RND_X(8) - 4);
					int CL = SI.MAGIC_Y + (Tool.RND_X(8) - 4);
					int AL = SI.MAGIC_ID;
					int AH = SI.MAGIC_NO;
					MAGICS bx = Magic.GET_MAGIC_WORK();
					Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_10_SLAVE(CH, CL, AH), AH);
					bx.MAGIC_PB.PB_PRIO = SI.MAGIC_PB.PB_PRIO;
				}
				Magic.MAGIC_10_OFSY = 0;
				Magic.MAGIC_10_OFSX = 0;
				Magic.MAGIC_10_OFSP = 0;
				Fight.FIGHT_S DI = Magic.this.SEARCH_FORWARD(Magic.MAGIC_SOURCE);
				Magic.MAGIC_TARGET = DI;
				FSub.XY2VXY(Magic.SEARCH_FORWARD_CH, Magic.SEARCH_FORWARD_CL);
				Magic.MAGIC_DIRSET(SI, SI.MAGIC_X, SI.MAGIC_Y, FSub.XY2VXY_CX, FSub.XY2VXY_DX / 8);
			} else if (ax < 16) {
				// shake up and down
				int al = ax & 3;
				if (al == 3) {
					al = 1;
				}
				if ((ax & 4) == 0) {
					al = -al;
				}
				Magic.MAGIC_10_OFSY = al;
				Magic.MAGIC_10_OFSP = al & 1;
				if (ax >= 8) {
					Magic.MAGIC_10_OFSP += 2;
				}
			} else if (ax < 20) {
				// incline pattern depends on the caster's direction
				Fight.FIGHT_S DI = Magic.MAGIC_SOURCE;
				int[] _di = Z80._BIT(0, DI.FG_FLAG) == 0 ? Magic.INCLINE_TBL1 : Magic.INCLINE_TBL2;
				Magic.MAGIC_10_OFSP = _di[ax - 16];
			} else if (Magic.MAGIC_MOV_DDA_L(SI, 4) != 0) {
				Magic.MAGIC_10_OFSX = SI.MAGIC_X - _WRK2H;
				Magic.MAGIC_10_OFSY = SI.MAGIC_Y - _WRK2L;
			} else {
				Fight.FIGHT_S DI = Magic.MAGIC_TARGET;
				if (DI != null) {
					FSub.SET_DAMAGE_1(Magic.MAGIC_SOURCE, DI, 1);
				}
				// 128,128 tells the slaves to remove themselves
				Magic.MAGIC_10_OFSX = 128;
				Magic.MAGIC_10_OFSY = 128;
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
			}
			_WRK1c++;
		}
	}

	class MAGIC_10_SLAVE extends MagicExec {
		int _WRK1L;
		int _WRK1H;
		int _WRK2;

		MAGIC_10_SLAVE(int wrk1_hx, int wrk1_ly, int wrk2) {
			_WRK1L = wrk1_ly;
			_WRK1H = wrk1_hx;
			_WRK2 = wrk2;
		}

		@Override
		void exec(MAGICS SI) {
			if (Magic.MAGIC_10_OFSX == 128 && Magic.MAGIC_10_OFSY == 128) {
				Magic.MAGIC_KILL(SI);
			} else {
				SI.MAGIC_X = _WRK1H + Magic.MAGIC_10_OFSX;
				SI.MAGIC_Y = _WRK1L + Magic.MAGIC_10_OFSY;
				SI.MAGIC_NO = _WRK2 + Magic.MAGIC_10_OFSP;
			}
		}
	}

	class MAGIC_11_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M4();
			Magic.MAGIC1_FLAG = 0;
			FSub.XY2VXY(SI.FG_X, SI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				CH += 4;
				CL -= 6;
			} else {
				CH -= 6;
				CL -= 4;
			}
			int AL = 3;
			int AH = 0;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_MOV11_0(), AH);
			bx.MAGIC_PB.PB_PRIO = SI.FG_PB.PB_PRIO - 1;
			Magic.MAGIC1_FLAG = 0;
		}
	}

	class MAGIC_MOV11_0 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax < 10) {
				SI.MAGIC_NO = ax & 3;
			} else if (Magic.MAGIC1_FLAG == 1) {
				Magic.MAGIC_KILL(SI);
			}
		}
	}

	class MAGIC_11_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Magic.MAGIC_SOURCE = SI;
			FSub.XY2VXY(SI.FG_X, SI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				CH += 2;
				CL -= 6;
			} else {
				CH--;
				CL -= 4;
			}
			int AL = 3;
			int AH = Z80._BIT(0, SI.FG_FLAG) == 0 ? 25 : 18;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_MOV11_1(), AH);
			Fight.FIGHT_S DI = Magic.this.SEARCH_FORWARD(SI);
			Magic.MAGIC_TARGET = DI;
			FSub.XY2VXY(Magic.SEARCH_FORWARD_CH, Magic.SEARCH_FORWARD_CL);
			Magic.MAGIC_DIRSET(bx, bx.MAGIC_X, bx.MAGIC_Y, FSub.XY2VXY_CX, FSub.XY2VXY_DX / 8 - 6);
			bx.MAGIC_PB.PB_PRIO = 208;
			Magic.MAGIC1_FLAG = 1;
		}
	}

	class MAGIC_MOV11_1 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			if (Magic.MAGIC_MOV_DDA_L(SI, 4) == 0) {
				Magic.MAGIC_KILL(SI);
				Fight.FIGHT_S DI = Magic.MAGIC_TARGET;
				if (DI != null) {
					FSub.SET_DAMAGE_1(Magic.MAGIC_SOURCE, DI, 1);
				}
				Magic.MAGIC_FLAG = 255;
			}
		}
	}

	class MAGIC_12_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M8();
			Magic.MAGIC_SOURCE = SI;
			Magic.ANALOG_BLUE();
		}
	}

	class MAGIC_12_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Magic.MAGIC_FLAG = 1;
			int CH = 64;
			int CL = -8;
			int AL = 7;
			int AH = 0;
			// the first work drives the movement, the other four follow it
			MAGICS bx = Magic.GET_MAGIC_WORK();
			bx.MAGIC_WRKM[0] = Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_MOV12_1(), AH);
			bx.MAGIC_WRK7 = 0;
			MAGICS DI = bx;
			bx = Magic.GET_MAGIC_WORK();
			AH = 2;
			DI.MAGIC_WRKM[1] = Magic.MAGIC_WORK_SET(bx, CH, CL, AL, null, AH);
			bx = Magic.GET_MAGIC_WORK();
			AH = 4;
			DI.MAGIC_WRKM[2] = Magic.MAGIC_WORK_SET(bx, CH, CL, AL, null, AH);
			bx = Magic.GET_MAGIC_WORK();
			AH = 5;
			DI.MAGIC_WRKM[3] = Magic.MAGIC_WORK_SET(bx, CH, CL, AL, null, AH);
			bx = Magic.GET_MAGIC_WORK();
			AH = 6;
			DI.MAGIC_WRKM[4] = Magic.MAGIC_WORK_SET(bx, CH, CL, AL, null, AH);
			Magic.MAGIC_DIRSET(DI, DI.MAGIC_X, DI.MAGIC_Y, 26, 34);
		}
	}
}

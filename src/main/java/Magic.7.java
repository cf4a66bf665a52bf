public class Magic {
	static int MAKE_HELPCHR_BL;
	static int MAGIC_FLAG;
	static Fight.FIGHT_S MAGIC_SOURCE;
	static int MAGIC1_FLAG;

	class MAGIC_20_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M9();
			Magic.MAGIC_FLAG = 1;
		}
	}

	class MAGIC_24_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M2();
			Magic.MAGIC_FLAG = 1;
		}
	}

	class MAGIC_27_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Magic2.FLARE_RD();
			Magic.MAGIC_FLAG = 1;
		}
	}

	class MAGIC_27_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			new Magic2.FLARE();
			Vram.ANALOG_FADE(Work.WHITE_, 0, 4);
			FSub.SET_DAMAGE_ALL(SI, 1);
			Vram.ANALOG_WAIT();
			Vram.ANALOG_FADE(Work.AP_DAT, 0, 4);
			Magic.MAGIC_FLAG = 255;
		}
	}

	class MAGIC_28_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M4();
			Magic.MAGIC_FLAG = 1;
		}
	}

	class MAGIC_28_SLAVE extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			if (Magic.MAGIC_MOV_DDA_L(SI, 2) == 0) {
				Magic.MAGIC_KILL(SI);
			}
		}
	}

	class MAGIC_29_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			F_Init.MAGIC_READ_M4();
			Magic.MAGIC_FLAG = 1;
		}
	}

	class MAGIC_34_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Magic.MAGIC_SOURCE = SI;
			FSub.XY2VXY(SI.FG_X, SI.FG_Y);
			int CH = FSub.XY2VXY_CX;
			int CL = FSub.XY2VXY_DX / 8;
			int AL = 3;
			int AH = 0;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_34_CTRL(), AH);
			AL = SI.FG_PB.PB_PRIO;
			CH = SI.FG_X;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				bx.MAGIC_X += 6;
				bx.MAGIC_Y -= 10;
				CL = 0;
				AL -= 15;
			} else {
				bx.MAGIC_X -= 2;
				bx.MAGIC_Y -= 4;
				CL = 7;
				AL += 6;
			}
			bx.MAGIC_PB.PB_PRIO = AL;
			// target point the effect moves toward
			FSub.XY2VXY(CH, CL);
			int DH = FSub.XY2VXY_CX;
			int DL = FSub.XY2VXY_DX / 8;
			if (Z80._BIT(0, SI.FG_FLAG) == 0) {
				DH += 6;
				DL -= 3;
			} else {
				DH -= 6;
				DL += 3;
			}
			bx.MAGIC_WRKmH = DH;
			bx.MAGIC_WRKmL = DL;
			Magic.MAGIC1_FLAG = 1;
		}
	}

	class MAGIC_34_CTRL extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax >= 20) {
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
				Magic.MAGIC1_FLAG = 0;
				return;
			}
			if (Magic2.MAGIC_MOV_ADD(SI) == 0) {
				return;
			}
			int DH = SI.MAGIC_X;
			int DL = SI.MAGIC_Y;
			for (int cx = 0; cx < 2; cx++) {
				int AL = 3;
				int AH = 0;
				MAGICS bx = Magic.GET_MAGIC_WORK();
				Magic.MAGIC_WORK_SET(bx, 0, 0, AL, new MAGIC_MOV34_1(), AH);
				AL = SI.MAGIC_PB.PB_PRIO;
				if (Z80._BIT(0, Magic.MAGIC_SOURCE.FG_FLAG) == 0) {
					DH -= 3;
					DL++;
					AL += 8;
				} else {
					DH += 3;
					DL--;
					AL -= 8;
				}
				bx.MAGIC_PB.PB_PRIO = AL;
				bx.MAGIC_X = DH;
				bx.MAGIC_Y = DL;
			}
		}
	}

	class MAGIC_MOV34_1 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			if (Magic.MAGIC1_FLAG == 0) {
				Magic.MAGIC_KILL(SI);
			}
			SI.MAGIC_NO++;
			if (SI.MAGIC_NO >= 4) {
				SI.MAGIC_NO = 0;
			}
		}
	}

	class MAGIC_35_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Vram.ANALOG_FADE(Work.WHITE_, 0, 4);
			Vram.ANALOG_WAIT();
			Vram.ANALOG_FADE(Work.AP_DAT, 0, 4);
			Magic.MAGIC_FLAG = 255;
		}
	}

	class MAGIC_46_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Mouse.MOUSE_CL();
			Vram.ACT_();
			Fight.VRAM_PUSH();
			Vram.ACT_();
			Fight.VRAM_POP();
			Magic2.SAMM_RD(1);
			Magic2.SAMM_COMBO(Magic2.ODI_ANIME1, Magic2.ODI_ANIME2, 7, 4);
			Magic2.SAMM_ANI(Magic2.ODI_ANIME3, 7696);
			Magic2.SAMM_RD(2);
			Magic2.SAMM_ANI(Magic2.ODI_ANIME3, 7696);
			Magic2.SAMM_RD(3);
			Magic2.SAMM_ANI(Magic2.ODI_ANIME3, 7696);
			for (int AH = 1; AH < 8; AH++) {
				Magic2.SAMM_FADE(3, AH, 7696);
				Tool.TIME_I(16);
			}
			Magic2.SAMM_VIEW(1, 255, 0, 1, 1, 0);
			F_Init.MAGIC_READ_MS();
			F_Init.DISP_FBACK();
			Fight.VRAM_PUSH();
			Magic.MAGIC_FLAG = 1;
			Magic.MAGIC_SOURCE = SI;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, 0, 0, 0, new MAGIC_46_CTRL(), 0);
			bx.MAGIC_EXIST = Z80._SET(6, bx.MAGIC_EXIST);
		}
	}

	class MAGIC_46_CTRL extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax >= 32) {
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
				return;
			}
			if ((ax & 3) == 0) {
				FSub.SET_DAMAGE_ALL(Magic.MAGIC_SOURCE, 1);
			}
			int CH = Tool.RND_X(60) + 10;
			int CL = -26 + (Tool.RND_X(8) - 4);
			int AH = 0;
			int AL = 10;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_46_SLAVE(), AH);
		}
	}

	class MAGIC_46_SLAVE extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			SI.MAGIC_CNT++;
			SI.MAGIC_Y += 12;
			if (SI.MAGIC_Y >= 50) {
				Magic.MAGIC_KILL(SI);
			}
		}
	}

	class MAGIC_47_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Mouse.MOUSE_CL();
			Vram.ACT_();
			Fight.VRAM_PUSH();
			Vram.ACT_();
			Fight.VRAM_POP();
			Magic2.SAMM_RD(4);
			Magic2.SAMM_COMBO(Magic2.TOL_ANIME1, Magic2.TOL_ANIME2, 7, 4);
			Magic2.SAMM_ANI(Magic2.TOL_ANIME3, 6426);
			Tool.TRANS_MEM32(Work.PMEM_PAGE, 983040, Work.PMEM_PAGE, 262144, 23040);
			F_Init.DISP_FBACK();
			Fight.VRAM_PUSH();
			Fight.SPECIAL_INFO.count = 1;
			Fight.SPECIAL_INFO.page = Work.PMEM_PAGE;
			Fight.SPECIAL_INFO.chrs[0].addr = 262144;
			Fight.SPECIAL_INFO.chrs[0].xsize = 24;
			Fight.SPECIAL_INFO.chrs[0].ysize = 24;
			Magic.MAGIC_FLAG = 1;
			Magic.MAGIC_SOURCE = SI;
			int CH = 26;
			int CL = 10;
			int AH = 0;
			int AL = 10;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_47_CTRL(), AH);
			bx.MAGIC_PB.PB_PRIO = 207;
			MAGIC_29_0 magic_29_0 = new MAGIC_29_0();
			magic_29_0.entry(SI);
			MAGIC_29_1 magic_29_1 = new MAGIC_29_1();
			magic_29_1.entry(SI);
		}
	}

	class MAGIC_47_CTRL extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax >= 32) {
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
			}
		}
	}

	class MAGIC_48_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Mouse.MOUSE_CL();
			Vram.ACT_();
			Fight.VRAM_PUSH();
			Vram.ACT_();
			Fight.VRAM_POP();
			Magic2.SAMM_RD(5);
			Magic2.SAMM_COMBO(Magic2.FRI_ANIME1, Magic2.FRI_ANIME2, 9, 4);
			Magic2.SAMM_ANI(Magic2.FRI_ANIME3, 6430);
			F_Init.DISP_FBACK();
			Fight.VRAM_PUSH();
			Magic.MAGIC_FLAG = 1;
			Magic.MAGIC_SOURCE = SI;
			MAGIC_27_0 magic_27_0 = new MAGIC_27_0();
			magic_27_0.entry(SI);
			MAGIC_27_1 magic_27_1 = new MAGIC_27_1();
			magic_27_1.entry(SI);
		}
	}

	class MAGIC_49_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Mouse.MOUSE_CL();
			Vram.ACT_();
			Fight.VRAM_PUSH();
			Vram.ACT_();
			Fight.VRAM_POP();
			Magic2.SAMM_RD(6);
			for (int ah = 0; ah < 8; ah++) {
				for (int cl = 0; cl < 8; cl++) {
					int AH = Magic2.HEL_ANIME1[cl][0];
					int AL = Magic2.HEL_ANIME1[cl][1];
					Magic2.SAMM_VIEW(AL, AH, 0, 16, 96, 6430);
					if (ah == 0) {
						Vram.DIS_S();
						Vram.ACT_();
						Fight.VRAM_POP();
						Tool.TIME_I(1);
					} else {
						Magic2.SAMM_FADE(1, 8 - ah, 6430);
						Tool.TIME_I(1);
					}
				}
			}
			Magic2.SAMM_ANI(Magic2.HEL_ANIME2, 6430);
			Tool.TRANS_MEM32(Work.PMEM_PAGE, 983040, Work.PMEM_PAGE, 262144, 15360);
			F_Init.DISP_FBACK();
			Fight.VRAM_PUSH();
			Fight.SPECIAL_INFO.count = 1;
			Fight.SPECIAL_INFO.page = Work.PMEM_PAGE;
			Fight.SPECIAL_INFO.chrs[0].addr = 262144;
			Fight.SPECIAL_INFO.chrs[0].xsize = 16;
			Fight.SPECIAL_INFO.chrs[0].ysize = 24;
			Magic.MAGIC_FLAG = 1;
			Magic.MAGIC_SOURCE = SI;
			int CH = 30;
			int CL = 10;
			int AH = 0;
			int AL = 10;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_49_CTRL1(), AH);
			bx.MAGIC_PB.PB_PRIO = 207;
			MAGIC_28_0 magic_28_0 = new MAGIC_28_0();
			magic_28_0.entry(SI);
			CH = 34;
			CL = 4;
			AL = 3;
			AH = 0;
			bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_49_CTRL2(), AH);
		}
	}

	class MAGIC_49_CTRL1 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			if (ax >= 32) {
				Magic.MAGIC_KILL(SI);
			}
		}
	}

	class MAGIC_49_CTRL2 extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			int ax = ++SI.MAGIC_CNT;
			SI.MAGIC_NO = ax & 3;
			if (SI.MAGIC_CNT >= 32) {
				FSub.SET_DAMAGE_ALL(Magic.MAGIC_SOURCE, 1);
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
				return;
			}
			if (SI.MAGIC_CNT < 15) {
				return;
			}
			for (int cx = 0; cx < 4; cx++) {
				int CH = SI.MAGIC_X + Tool.RND_X(4);
				int CL = SI.MAGIC_Y + 4;
				int AH = Tool.RND_X(6) + 10;
				int AL = 3;
				MAGICS bx = Magic.GET_MAGIC_WORK();
				Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_28_SLAVE(), AH);
				int DL = SI.MAGIC_Y + 26;
				int DH = SI.MAGIC_X + Tool.RND_X(50) - 25;
				Magic.MAGIC_DIRSET(bx, bx.MAGIC_X, bx.MAGIC_Y, DH, DL);
			}
		}
	}

	class MAGIC_50_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Mouse.MOUSE_CL();
			Vram.ACT_();
			Fight.VRAM_PUSH();
			Vram.ACT_();
			Fight.VRAM_POP();
			Magic2.SAMM_RD(7);
			Magic2.SAMM_ANI(Magic2.MUS_ANIME1, 8990);
			Magic2.SAMM_RD(8);
			Magic2.SAMM_ANI(Magic2.MUS_ANIME2, 6424);
			Magic2.SAMM_RD(9);
			Magic2.SAMM_ANI(Magic2.MUS_ANIME3, 6424);
			Tool.TRANS_MEM32(Work.PMEM_PAGE, 983040, Work.PMEM_PAGE, 262144, 23040);
			F_Init.DISP_FBACK();
			Fight.VRAM_PUSH();
			Magic.ANALOG_RED();
			Fight.SPECIAL_INFO.count = 1;
			Fight.SPECIAL_INFO.page = Work.PMEM_PAGE;
			Fight.SPECIAL_INFO.chrs[0].addr = 262144;
			Fight.SPECIAL_INFO.chrs[0].xsize = 24;
			Fight.SPECIAL_INFO.chrs[0].ysize = 24;
			Magic.MAGIC_FLAG = 1;
			Magic.MAGIC_SOURCE = SI;
			int CH = 24;
			int CL = 10;
			int AH = 0;
			int AL = 10;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_50_CTRL(), AH);
			bx.MAGIC_PB.PB_PRIO = 207;
			MAGIC_24_0 magic_24_0 = new MAGIC_24_0();
			magic_24_0.entry(SI);
		}
	}

	class MAGIC_50_CTRL extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			Magic.MAGIC_FLAG = 1;
			int ax = ++SI.MAGIC_CNT;
			if (ax >= 32) {
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
				Magic.ANALOG_BACK();
				return;
			}
			if ((ax & 3) == 0) {
				FSub.SET_DAMAGE_ALL(Magic.MAGIC_SOURCE, 1);
			}
			for (int cx = 0; cx < 4; cx++) {
				int CH = Tool.RND_X(80) - 5;
				int CL = 0;
				int AH = Tool.RND_X(7) + 5;
				int AL = 1;
				MAGICS bx = Magic.GET_MAGIC_WORK();
				Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_50_SLAVE(), AH);
				int DL = bx.MAGIC_Y + 50;
				int DH = bx.MAGIC_X + Tool.RND_X(10) + 5;
				Magic.MAGIC_DIRSET(bx, bx.MAGIC_X, bx.MAGIC_Y, DH, DL);
			}
		}
	}

	class MAGIC_50_SLAVE extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			if (Magic.MAGIC_MOV_DDA_L(SI, 8) == 0) {
				Magic.MAGIC_KILL(SI);
			}
		}
	}

	class MAGIC_51_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S SI) {
			Mouse.MOUSE_CL();
			Vram.ACT_();
			Vram.SC_COPY_();
			Vram.ACT_();
			Vram.ANALOG_FADE(Work.WHITE_, 0, 2);
			Magic2.KUMORI_RD();
			Magic2.KUMORI_PUT_();
			Fight.VRAM_PUSH();
			Magic2.SAMM_RD(10);
			Vram.ANALOG_WAIT();
			Magic2.SAMM_VIEW(1, 255, 0, 22, 88, 7708);
			Vram.ANALOG_FADE(Work.AP_DAT, 0, 4);
			Vram.ANALOG_WAIT();
			Tool.TIME_I(30);
			Magic2.SAMM_ANI(Magic2.FEN_ANIME, 7708);
			Tool.TRANS_MEM32(Work.PMEM_PAGE, 983040, Work.PMEM_PAGE, 196608, 19360);
			F_Init.DISP_FBACK();
			Fight.VRAM_PUSH();
			Fight.SPECIAL_INFO.count = 1;
			Fight.SPECIAL_INFO.page = Work.PMEM_PAGE;
			Fight.SPECIAL_INFO.chrs[0].addr = 196608;
			Fight.SPECIAL_INFO.chrs[0].xsize = 22;
			Fight.SPECIAL_INFO.chrs[0].ysize = 22;
			Magic.MAGIC_FLAG = 1;
			Magic.MAGIC_SOURCE = SI;
			int CH = 28;
			int CL = 12;
			int AH = 0;
			int AL = 10;
			MAGICS bx = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(bx, CH, CL, AL, new MAGIC_51_CTRL(), AH);
			bx.MAGIC_PB.PB_PRIO = 207;
			MAGIC_20_0 magic_20_0 = new MAGIC_20_0();
			magic_20_0.entry(SI);
			MAGIC_20_1 magic_20_1 = new MAGIC_20_1();
			magic_20_1.entry(SI);
		}
	}

	class MAGIC_51_CTRL extends MagicExec {
		@Override
		void exec(MAGICS SI) {
			Magic.MAGIC_FLAG = 1;
			int ax = ++SI.MAGIC_CNT;
			if (ax >= 32) {
				Magic.MAGIC_KILL(SI);
				Magic.MAGIC_FLAG = 255;
			}
		}
	}

	// Calls a helper unit onto the caster's side and sets up its work slot and graphics.
	static void MAGIC_HELPUNIT(Fight.FIGHT_S tekiw, int AL) {
		if (!CAN_HELP(tekiw, AL)) {
			MAGIC_FLAG = 255;
			return;
		}
		int eax = Z80._BIT(0, tekiw.FG_FLAG) == 0 ? 0 : 1;
		int ecx = MAKE_HELPCHR(tekiw, AL, eax);
		int edx = MAKE_HELPCHR_BL;
		Fight.FIGHT_S ebp;
		if (Z80._BIT(0, tekiw.FG_FLAG) == 0) {
			F_Init.READ_POS = F_Init.READED_SI;
			F_Init.WORK_NO = F_Init.WORK_NO_SI;
			ebp = Fight.SI_WORK[F_Init.WORK_NO];
			F_Init.SET_1WORK_SI(Work.FIGHT_SI, ebp, ecx, edx);
			F_Init.WORK_NO++;
			F_Init.READED_SI = F_Init.READ_POS;
			F_Init.WORK_NO_SI = F_Init.WORK_NO;
		} else {
			F_Init.READ_POS = F_Init.READED_DI;
			F_Init.WORK_NO = F_Init.WORK_NO_DI;
			// enemy-side work numbers start at 6
			ebp = Fight.DI_WORK[F_Init.WORK_NO - 6];
			F_Init.SET_1WORK_DI(Work.FIGHT_DI, ebp, ecx, edx);
			F_Init.WORK_NO++;
			F_Init.READED_DI = F_Init.READ_POS;
			F_Init.WORK_NO_DI = F_Init.WORK_NO;
		}

		int de = ebp.FG_NUM * 640;
		de += 0xe200;
		TRANS_FCHR(ebp.FG_CLASS, de);
		FSub.SET_POSWORK_CHR(ebp);
		MAGIC_FLAG = 255;
	}
}

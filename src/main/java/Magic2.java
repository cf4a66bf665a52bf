/**
 * Loads packed pictures into the shared work buffers (Work.PAGE_BUFF, Work.PAGE_MAP,
 * Work.PMEM_PAGE) and draws them as spell effects. Each *_RD routine fills a buffer that its
 * matching draw routine later reads, so the load must come first. The flare effect plots rings
 * from a bitmask and colour stream. SAMM pictures are drawn through the SAMM_X/SAMM_Y size fields
 * and stepped by the tables. Tool.SIZE_X1 and Work.DT_SKP are changed only while drawing and then
 * set back to 80 and 0.
 */
public class Magic2 {
	// **********************
	// KUMORI
	// **********************
	static void KUMORI_RD() {
		// The picture at offset 0 is expanded into PAGE_MAP, and 32000 bytes go to PMEM_PAGE at
		// 0x40000, the region KUMORI_PUT_ draws from.
		Dos.DIET_READ("etc/kumori.img", Work.PAGE_BUFF, 0);
		Pict.WRITE_MEMORY(Work.PAGE_BUFF, 0, Work.PAGE_MAP, 0);
		Tool.TRANS_MEM32(Work.PAGE_MAP, 0, Work.PMEM_PAGE, 0x40000, 32000);
	}
	static void KUMORI_PUT_() {
		Tool.TRANS_NEG(Work.PMEM_PAGE, 0x40000, 0, 80, 200, 33, 13);
	}


	// **********************
	// OLORA
	// **********************
	static void OLORA_RD() {
		Dos.DIET_READ("etc/olora.img", Work.PAGE_BUFF, 0);
		// PICT_SEARCH gives the offset of picture 1. Picture 1 goes to 0x20000 and picture 2 to
		// 0x30000, the two sources that OLORA_VIEW draws.
		int bx = Pict.PICT_SEARCH(Work.PAGE_BUFF, 1);
		Pict.WRITE_MEMORY(Work.PAGE_BUFF, bx, Work.PAGE_MAP, 0);
		Dos.NEG_EDIT_S2(Work.PAGE_MAP, 0, Work.PMEM_PAGE, 0x20000, 11900);
		bx = Pict.PICT_SEARCH(Work.PAGE_BUFF, 2);
		Pict.WRITE_MEMORY(Work.PAGE_BUFF, bx, Work.PAGE_MAP, 0);
		Dos.NEG_EDIT_S2(Work.PAGE_MAP, 0, Work.PMEM_PAGE, 0x30000, 11900);
	}
	static void OLORA_VIEW(int bx, int ch, int cl) {
		Tool.SIZE_X1 = 34;
		// Rows below cl are skipped within the 175-row, 34-byte-wide picture. For example, cl=100
		// gives (175-100)*34*2 = 5100.
		Work.DT_SKP = (175 - cl) * 34 * 2;
		Tool.TRANS_COMP(Work.PMEM_PAGE, 0x20000, 0x502, ch, cl, 111);
		// 0x524 is 0x22 = 34 bytes right of 0x502, so the two 34-wide halves sit side by side.
		Tool.TRANS_COMP(Work.PMEM_PAGE, 0x30000, 0x524, ch, cl, 111);
		Vram.DIS_S(); Vram.ACT_();
		Work.DT_SKP = 0;
		Tool.SIZE_X1 = 80;
	}

	// **********************
	// FLARE
	// **********************
	static class FLARE {
		int image_count;
		int color_count;
		int si;
		int di;
		byte[] flare_data;
		FLARE_DAT bx;

		class FLARE_DAT {
			int _cx;
			int _cy;
			int _r;
			int _r1;
			int _r2;
			int[] _pal;
			int _bsize;

			void read(ReadBin in) {
				_cx = in.readDW();
				_cy = in.readDW();
				_r = in.readDW();
				_r1 = in.readDW();
				_r2 = in.readDW();
				_pal = new int[4];
				for (int c = 0; c < 4; c++)
					_pal[c] = in.readDBU();
				_bsize = in.readDW();
			}
		}

		FLARE() {
			flare_data = Work.PAGE_MAP;
			ReadBin in = new ReadBin(flare_data, 0x10000);
			bx = new FLARE_DAT();
			bx.read(in);
			Vram.ACT_();
			si = in.m_ptr;
			// si starts the one-bit-per-point mask stream. di starts the two-bit colour stream, 2
			// + _bsize bytes after it.
			di = si + 2 + bx._bsize;
			image_count = 8;
			color_count = 4;
			// Draws rings of radius 1 to _r2-1 with one tick between them. From _r1 on, the radius
			// steps by 2. For example, _r1=10 and _r2=14 draw 1..9, 10 and 12.
			for (int cx = 1; cx < bx._r2; cx++) {
				circle_proc(cx);
				Tool.TIME_I(1);
				if (cx >= bx._r1) cx++;
			}
			Vram.ACT_();
		}
		// traces one ring of radius cx, plotting the four symmetric points per step
		void circle_proc(int cx) {
			int xi = 0;
			int yi = cx;
			// dd is the error term. At each point the step moves x only, y only, or both,
			// depending on dd. The loop ends once yi drops below 0.
			int dd = (1 - cx) * 2;
			while (yi >= 0) {
				// Offsets are halved, so neighbouring steps can land on the same pixel, and each
				// such plot still uses up a mask bit.
				int ax = xi / 2;
				int dx = yi / 2;
				flare_pset(bx._cx + ax, bx._cy + dx);
				flare_pset(bx._cx - ax, bx._cy + dx);
				flare_pset(bx._cx + ax, bx._cy - dx);
				flare_pset(bx._cx - ax, bx._cy - dx);
				int dl;
				if (dd < 0) {
					dl = (dd + yi) * 2 - 1;
					if (dl <= 0) {
						xi++;
						dd += 2 * xi + 1;
						continue;
					}
				} else if (dd > 0) {
					dl = (dd - xi) * 2 - 1;
					if (dl > 0) {
						yi--;
						dd += -2 * yi + 1;
						continue;
					}
				}
				xi++;
				yi--;
				dd += (1 + xi - yi) * 2;
			}
		}
		void flare_pset(int x, int y) {
			// Points off screen return here before any stream bit is consumed.
			if (x < 0 || x >= Vram._vram_size_x) return;
			if (y < 0 || y >= Vram._vram_size_y) return;
			// Each on-screen point shifts one mask bit out of flare_data[si], low bit first, eight
			// per byte. Only a set bit consumes two colour bits from flare_data[di], four pairs
			// per byte. The shifts change PAGE_MAP itself, so the data must be read again before
			// another run.
			if ((flare_data[si] & 1) != 0) {
				int cl = bx._pal[flare_data[di] & 3];
				// Each row is 80 bytes, plus 0x508. For example, x=13 and y=2 give byte
				// 160+1+0x508 and bit 5.
				PSet.PSET_(y * 80 + (x / 8) + 0x508, x & 7, 0, cl);
				flare_data[di] >>= 2;
				if (--color_count == 0) {
					color_count = 4;
					di++;
				}
			}
			flare_data[si] >>= 1;
			if (--image_count == 0) {
				image_count = 8;
				si++;
			}
		}
	}
	static void FLARE_RD() {
		// The FLARE constructor reads its header at 0x10000 in this buffer.
		Dos.DIET_READ("etc/flare.dat", Work.PAGE_MAP, 0);
	}


	// **********************
	// SAMM
	// **********************
	static int[][] ODI_ANIME1 = {
			{10, 1},
			{8, 1},
			{1, 1},
			{0xff, 1}
	};
	/**
	 * Each group of four is BX, CH, CL, DX for SAMM_VIEW. BX follows the row-skip formula, for
	 * example (120-30)*30*2 = 5400 for CL=30.
	 */
	static int[] ODI_ANIME2 = {
			5400, 30, 30, 0x501,
			5400, 30, 30, 0x501,
			5400, 30, 30, 0x501,
			3600, 30, 60, 0x504,
			1800, 30, 90, 0x507,
			0,    30, 120, 0x50a,
			0,    30, 120, 0x17cd,
			0,    30, 120, 0x1e10,
			0,    30, 120, 0x1e10,
			0,    30, 120, 0x1e10
	};
	/**
	 * The first value is the frame count for SAMM_ANI, followed by that many picture numbers.
	 */
	static int[] ODI_ANIME3 = {
			3, 1, 2, 3
	};
	static int[][] TOL_ANIME1 = {
			{5, 1},
			{4, 1},
			{3, 1},
			{0xff, 1}
	};
	static int[] TOL_ANIME2 = {
			4320, 24, 6, 0x50b,
			4320, 24, 6, 0x50b,
			4320, 24, 6, 0x50b,
			2880, 24, 36, 0x50e,
			1440, 24, 66, 0x511,
			0,    24, 96, 0x514,
			0,    24, 96, 0x17d7,
			0,    24, 96, 0x191a,
			0,    24, 96, 0x191a,
			0,    24, 96, 0x191a
	};
	static int[] TOL_ANIME3 = {
			6, 1, 2, 3, 4, 5, 6
	};
	static int[][] FRI_ANIME1 = {
	 		{5, 1},
			{4, 1},
			{3, 1},
			{0xff, 1}
	};
	static int[] FRI_ANIME2 = {
			2560, 16, 16, 0x51e,
			2560, 16, 16, 0x51e,
			2560, 16, 16, 0x51e,
			2048, 16, 32, 0x51e,
			1536, 16, 48, 0x51e,
			1024, 16, 64, 0x51e,
			512, 16, 80, 0x51e,
			0,    16, 96, 0x51e,
			0,    16, 96, 0xf1e,
			0,    16, 96, 0x191e,
			0,    16, 96, 0x191e,
			0,    16, 96, 0x191e,
	};
	static int[] FRI_ANIME3 = {
			0xc, 1, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0xa
	};
	static int[][] HEL_ANIME1 = new int[][] {
		new int[] {0,1}, new int[] {1,1}, new int[] {3,1}, new int[] {0xb,1},
		new int[] {0,1}, new int[] {1,1}, new int[] {3,1}, new int[] {0xb,1}
	};
	static int[] HEL_ANIME2 = {
			5, 1, 2, 3, 4, 5
	};
	static int[] MUS_ANIME1 = {
			0x12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf, 0xd, 0xe, 0xf, 0xd, 0xe, 0xf
	};
	static int[] MUS_ANIME2 = {
			9, 1, 2, 3, 1, 2, 3, 1, 2, 3
	};
	static int[] MUS_ANIME3 = {
			4, 1, 2, 3, 4
	};
	static int[] FEN_ANIME = {
			5, 1, 2, 3, 4, 5
	};

	static void SAMM_RD(int AL) {
		Dos.DIET_READ("etc/samm", AL, "img", Work.PAGE_BUFF, 0);
	}

	static int SAMM_X = 0;
	static int SAMM_Y = 0;
	static void SAMM_FADE(int AL, int AH, int DX) {
		int bx = Pict.PICT_SEARCH(Work.PAGE_BUFF, AL);
		SAMM_X = Z80.getAL(Work.PAGE_BUFF, bx + 5);
		// The height is byte 6, plus 256 when bit 7 of byte 8 is set. Only half of it, SAMM_Y/2,
		// is used as the row count.
		SAMM_Y = Z80.getAL(Work.PAGE_BUFF, bx + 6) +
				((Work.PAGE_BUFF[bx + 8] & 0x80) == 0 ? 0 : 256);
		Pict.WRITE_MEMORY(Work.PAGE_BUFF, bx, Work.PAGE_MAP, 0);
		Tos.MEM_FADE_SUB(Work.PAGE_MAP, 0, SAMM_X / 2, SAMM_Y / 2, AH);
		SAMM_DISP_SUB(DX, SAMM_X, SAMM_Y / 2, 47);
	}

	static void SAMM_VIEW(int AL, int AH, int BX, int CH, int CL, int DX) {
		int bx = Pict.PICT_SEARCH(Work.PAGE_BUFF, AL);
		SAMM_X = Z80.getAL(Work.PAGE_BUFF, bx + 5);
		SAMM_Y = Z80.getAL(Work.PAGE_BUFF, bx + 6) +
				((Work.PAGE_BUFF[bx + 8] & 0x80) == 0 ? 0 : 256);
		Tool.SIZE_X1 = SAMM_X;
		// For example, SAMM_X=30, SAMM_Y=240 and CL=60 give (120-60)*30*2 = 3600.
		Work.DT_SKP = (SAMM_Y / 2 - CL) * SAMM_X * 2;
		Pict.WRITE_MEMORY(Work.PAGE_BUFF, bx, Work.PAGE_MAP, 0);
		// AH = 0xff draws through SAMM_DISP_SUB. Any other AH value is passed to TRANS_NEG.
		if (AH == 0xff) {
			SAMM_DISP_SUB(DX, CH, CL, 111);
		} else {
			Tool.TRANS_NEG(Work.PAGE_MAP, BX, DX, CH, CL, 111, AH);
		}
		Work.DT_SKP = 0;
		Tool.SIZE_X1 = 80;
	}
	static void SAMM_DISP_SUB(int DX, int CH, int CL2, int AL) {
		// Relies on SAMM_X and SAMM_Y being set by the caller for the picture now in PAGE_MAP.
		Dos.NEG_EDIT_S1(Work.PAGE_MAP, 0, Work.PMEM_PAGE, 0xf0000, SAMM_X * SAMM_Y, 1);
		Tool.TRANS_COMP(Work.PMEM_PAGE, 0xf0000, DX, CH, CL2, AL);
		Vram.DIS_S(); Vram.ACT_();
		Fight.VRAM_POP();
	}
	static void SAMM_ANI(int[] BX, int DX) {
		int bxp = 0;
		int cx = BX[bxp++];
		for (int c = 0; c < cx; c++) {
			int bx = Pict.PICT_SEARCH(Work.PAGE_BUFF, BX[bxp++]);
			SAMM_X = Z80.getAL(Work.PAGE_BUFF, bx + 5);
			SAMM_Y = Z80.getAL(Work.PAGE_BUFF, bx + 6) +
					((Work.PAGE_BUFF[bx + 8] & 0x80) == 0 ? 0 : 256);
			Pict.WRITE_MEMORY(Work.PAGE_BUFF, bx, Work.PAGE_MAP, 0);
			SAMM_DISP_SUB(DX, SAMM_X, SAMM_Y / 2, 47);
			Tool.TIME_I(8);
		}
	}
	static void SAMM_COMBO(int[][] DI, int[] SI, int CH, int CL) {
		for (int ch = 0; ch < CH; ch++) {
			for (int cl = 0; cl < CL; cl++) {
				int al = DI[cl][1];
				int ah = DI[cl][0];
				// Step cl reads DI row cl together with SI row ch+cl, so each outer pass shifts
				// the position rows by one. SI therefore needs CH+CL-1 rows. For example, ch=2 and
				// cl=1 read entries 12 to 15.
				int _bx = SI[(ch + cl) * 4 + 0];
				int _ch = SI[(ch + cl) * 4 + 1];
				int _cl = SI[(ch + cl) * 4 + 2];
				int _dx = SI[(ch + cl) * 4 + 3];
				SAMM_VIEW(al, ah, _bx, _ch, _cl, _dx);
				Tool.TIME_I(1);
			}
		}
	}

	static int MAGIC_MOV_ADD(Magic.MAGICS SI) {
		int CH = SI.MAGIC_X;
		int CL = SI.MAGIC_Y;
		int AL = SI.MAGIC_PB.PB_PRIO;
		// Bit 0 clear moves the sprite +6 in x and -3 in y and lowers the priority by 0x10. Bit 1
		// set does the opposite. The move is refused, returning 0 with nothing changed, once x
		// would reach or pass MAGIC_WRKmH. For example, with the bit clear, x=10 and a limit of 20
		// move to 16 and return 1, but the next call (22) returns 0.
		if (Z80._BIT(0, Magic.MAGIC_SOURCE.FG_FLAG) == 0) {
			AL -= 0x10;
			CH += 6;
			CL -= 3;
			if (CH >= SI.MAGIC_WRKmH)
				return 0;
		} else {
			AL += 0x10;
			CH -= 6;
			CL += 3;
			if (CH <= SI.MAGIC_WRKmH)
				return 0;
		}
		SI.MAGIC_PB.PB_PRIO = AL;
		SI.MAGIC_X = CH;
		SI.MAGIC_Y = CL;
		return 1;
	}
}

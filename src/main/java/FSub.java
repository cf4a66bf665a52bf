/*
 * ============== 
 *     Fight Sub
 * ============== 
 */
public class FSub {
	/**
	 * XY2VXY stores its result in these two fields instead of returning it: the column value and
	 * the row value from POS_TABLE for the last cell it converted. Callers read them right after
	 * the call.
	 */
	static int XY2VXY_CX, XY2VXY_DX;
	/**
	 * The cell index y*8+x selects a POS_TABLE entry. Its second value is treated as a row and its
	 * first as a column, 80 bytes to a row, and the fixed base 19246 is subtracted. Example: x=2,
	 * y=1 gives index 10, and the result is POS_TABLE[10][1]*80+POS_TABLE[10][0]-19246.
	 */
	static int XY2VADR (int x, int y) {
		int vadr;
		
		vadr = (y*8+x);
		vadr = Fight.POS_TABLE [vadr][1]*80+Fight.POS_TABLE [vadr][0];
		vadr -= 19246;
		return vadr;
	}
	/**
	 * Uses the same y*8+x lookup as XY2VADR, but leaves the two raw table values in XY2VXY_CX and
	 * XY2VXY_DX.
	 */
	static void XY2VXY (int x, int y) {
		int vxy;
		
		vxy = (y*8+x);
		XY2VXY_CX = Fight.POS_TABLE [vxy][0];
		XY2VXY_DX = Fight.POS_TABLE [vxy][1];
	}
	/**
	 * Takes x and y from Fight.POS2XY_CH and POS2XY_CL, so a Fight.POS2XY call must come first to
	 * set them.
	 */
	static void XY2VXY () {
		XY2VXY (Fight.POS2XY_CH, Fight.POS2XY_CL);
	}
	static void FPERSON_STAT (Fight.FIGHT_S si, int pos) {
		Fight.FIGHT_S fs = si;
		int work;
		
		Pict.WRITE (Work.FSTAT, 0, pos);
		work = 57856;
		work += fs.FG_NUM*640;
		Work.NEG_COL = 0;
		ChrDrv.COMP_WRITE (Work.PAGE_MAP, work, pos+30*48+6, 4, 4);
		
		Sub.NUM_DISP (pos+80*56+7, fs.FG_HPNOW);	// HPNOW
		Sub.NUM_DISP (pos+80*56+11, fs.FG_HPORG);	// HPORG
		Sub.NUM_DISP (pos+80*76+7, fs.FG_ATK);		// ATKNOW
		Sub.NUM_DISP (pos+80*76+11, fs.FG_ATKORG);	// ATKORG
		Sub.NUM_DISP (pos+80*96+7, fs.FG_DEF);		// DEFNOW
		Sub.NUM_DISP (pos+80*96+11, fs.FG_DEFORG);	// DEFORG
		Sub.NUM_DISP (pos+80*116+7, fs.FG_MAG);		// MAGNOW
		Sub.NUM_DISP (pos+80*116+11, fs.FG_MAGORG);	// MAGORG
		Sub.NUM_DISP (pos+80*136+7, fs.FG_AGL);		// AGLNOW
		Sub.NUM_DISP (pos+80*136+11, fs.FG_AGLORG);	// AGLORG
		return;
	}
	/**
	 * Fills Fight.ATTACK_SORT with the turn order, fastest first, and sets ATTACK_SORTCNT to the
	 * number of existing fighters placed. With PREEMPTIVE 0, all FIGHT_CNT entries of FIGHT_WORK
	 * are sorted as one group. With 1, the six SI_WORK slots are sorted first and the six DI_WORK
	 * slots are appended and sorted separately. With any other value DI_WORK goes first.
	 */
	static void SORT_AGL () {
		int a = 0;	// HL : Count of Sort
		Fight.FIGHT_S[] fis = Fight.FIGHT_WORK;		// IX

		if (Work.PREEMPTIVE == 0) {
			Fight.ATTACK_SORTCNT = SORT_AGL_MID (fis, a, Fight.FIGHT_CNT);
			return;
		}
		if (Work.PREEMPTIVE == 1)
			fis = Fight.SI_WORK;
		else
			fis = Fight.DI_WORK;
		Fight.ATTACK_SORTCNT = SORT_AGL_MID (fis, a, 6);
		a += Fight.ATTACK_SORTCNT;
		// Switches to the side that was not sorted first; its entries start at index a, right
		// after the first side's.
		fis = (fis == Fight.SI_WORK) ? Fight.DI_WORK : Fight.SI_WORK;
		Fight.ATTACK_SORTCNT += SORT_AGL_MID (fis, a, 6);
		// The preemptive ordering applies to a single sort only.
		Work.PREEMPTIVE = 0;
		return;
	}
	/**
	 * Copies each existing fighter from fis[0..count) into ATTACK_SORT starting at index a, using
	 * FG_AGL as the sort key in FG_TMP. SORT_TOP is set so BUBLE_AGL works on this segment only.
	 * The segment is then passed over with gap 3 until nothing swaps, then with gap 1 until
	 * nothing swaps, leaving it in descending agility. The do-while reads fis[0] even when count
	 * is 0.
	 */
	static int SORT_AGL_MID (Fight.FIGHT_S[] fis, int a, int count) {
		Fight.FIGHT_S fs;		// IY
		int found = 0;
		
		SORT_TOP = a;
		int n = 0;
		do {
			fs = fis [n];
			if (fs.FG_EXIST != 0) {
				fs.FG_TMP = fs.FG_AGL;
				Fight.ATTACK_SORT [a++] = fs;
				found++;
			}
		} while (++n < count);
		do {
			n = BUBLE_AGL (3, found);
		} while (n != 0);
		do {
			n = BUBLE_AGL (1, found);
		} while (n != 0);
		return found;
	}
	/**
	 * Makes one pass over the n-entry segment at SORT_TOP, comparing entries gap apart. The later
	 * entry moves forward only if its FG_TMP is strictly larger, so equal agilities keep their
	 * order. Returns 1 if anything swapped. Example: n=4, gap=3 compares only slots 0 and 3. If
	 * gap >= n there is no pair, and the result is 0.
	 */
	static int BUBLE_AGL (int gap, int n) {
		int check;
		Fight.FIGHT_S fs1, fs2;		// IY, IX
		
		check = 0;
		if (gap >= n)
			return check;
		n -= gap;
		int i = 0;
		do {
			fs1 = Fight.ATTACK_SORT [SORT_TOP+i];				// IY-data
			fs2 = Fight.ATTACK_SORT [SORT_TOP+i+gap];			// IX-data
			// Inside a do-while, continue jumps to the ++i test, so a pair with no swap still
			// advances i.
			if (fs2.FG_TMP <= fs1.FG_TMP)
				continue;
			Fight.ATTACK_SORT [SORT_TOP+i] = fs2;
			Fight.ATTACK_SORT [SORT_TOP+i+gap] = fs1;
			check = 1;
		} while (++i < n);
		return check;
	}
	
	/**
	 * Start index in ATTACK_SORT of the segment being sorted. It is written by SORT_AGL_MID and
	 * read by BUBLE_AGL.
	 */
	static int SORT_TOP = 0;
	static final boolean Hoee_modify = true;
	
	/**
	 * Clears FG_DONE for existing fighters. The do-while assumes FIGHT_CNT is at least 1.
	 */
	static void WIPE_DONE () {
		Fight.FIGHT_S fs;
		
		int i = 0;
		do {
			fs = Fight.FIGHT_WORK [i];
			if (fs.FG_EXIST != 0)
				fs.FG_DONE = 0;
		} while (++i < Fight.FIGHT_CNT);
	}
	
	/**
	 * Advances ATTACK_NUM through the first ATTACK_SORTCNT entries of ATTACK_SORT, wrapping to 0
	 * and setting ATTACK_CHR. It skips entries whose FG_EXIST was cleared, as DEAD does. Wrapping
	 * also resets JOB_MODE to 0. Example: ATTACK_NUM 4 with SORTCNT 5 wraps to 0. After 12 tries
	 * it stops, even if the last entry checked does not exist.
	 */
	static int NEXT_ATCHR () {
		Fight.FIGHT_S fs = null;
		
		int a = 0;
		int n = 0;
		do {
			a = Fight.ATTACK_NUM+1;
			if (a >= Fight.ATTACK_SORTCNT) {
				a = 0;
				Fight.JOB_MODE = a;	// Reset..
			}
			Fight.ATTACK_NUM = a;				// Index.
			fs = Fight.ATTACK_SORT [a];
			Fight.ATTACK_CHR = fs;
			if (fs.FG_EXIST != 0)			// Break : IY-Data when exist.
				break;
			n++;
		} while (n < 12);
		return a;
	}
	/*
	 * Common
	 */
	static Fight.FIGHT_S[] GET_UNREV_WORK (Fight.FIGHT_S fs) {	// IY
		// Bit 0 of FG_FLAG tells the sides apart: clear returns SI_WORK, set returns DI_WORK.
		// GET_REV_WORK returns the opposite array.
		int check;
		check = Z80._BIT (0, fs.FG_FLAG);
		if (check == 0) 
			return Fight.SI_WORK;
		else
			return Fight.DI_WORK;
	}
	static Fight.FIGHT_S[] GET_REV_WORK (Fight.FIGHT_S fs) {	// IY
		int ret;
		ret = Z80._BIT (0, fs.FG_FLAG);
		if (ret == 0) 
			return Fight.DI_WORK;
		else
			return Fight.SI_WORK;
	}
	static int GET_LINE_ACT (Fight.FIGHT_S si) {	// IY
		int ret;
		ret = WHERE_LINE (si);
		if (ret < 3) {
			ret = si.FG_LINE[ret];
		} else {
			ret = si.FG_CLIT;
		}
		if (ret == 0)
			ret = 30;
		return ret;
	}
	/**
	 * Counts the row from the fighter's own edge. With bit 0 clear it is 7-FG_Y, one less for size
	 * 1 or more; with bit 0 set it is FG_Y. Example: bit 0 clear, FG_Y 6, size 1 gives 0. Lines
	 * past 2 are capped at 2, and a nonzero RUNE_CMD forces 3.
	 */
	static int WHERE_LINE (Fight.FIGHT_S bp) { // IY
		Fight.FIGHT_S fs;		// IY
		int ret;		// A
		
		fs = bp;
		ret = Z80._BIT (0, fs.FG_FLAG);
		if (ret == 0) {
			ret = 7-fs.FG_Y;
			if (fs.FG_SIZE >= 1)
				ret--;
		} else
			ret = fs.FG_Y;
		if (Fight.RUNE_CMD != 0)
			ret = 3;
		else if (ret >= 3)
			ret = 2;
		return ret;
	}
	/*
	 * MAKE_MOVE_AREA
	 */
	static void MAKE_MOVE_AREA (Fight.FIGHT_S fs, int pos) { // IY, IX
		int[] warea;
		int bc;
		
		// Flags and highlights the fighter's own cells. Cell indexes are row*8+column, so +8 is
		// the next row and +1 the next column: the footprint is p, plus p+8 for size 1 or more,
		// plus p+1 and p+9 for size 2.
		bc = pos;
		Fight.setPOS_WORK_MOVE (bc);
		HISI_PUT (pos, 200, 13);

		if (fs.FG_SIZE >= 1) {
			Fight.setPOS_WORK_MOVE (bc+8);
			HISI_PUT (pos+8, 200, 13);
		}
		if (fs.FG_SIZE >= 2) {
			Fight.setPOS_WORK_MOVE (bc+9);
			HISI_PUT (pos+9, 200, 13);
			Fight.setPOS_WORK_MOVE (bc+1);
			HISI_PUT (pos+1, 200, 13);
		}
		
		// bc 1 (bit 0 set) makes y offsets add instead of subtract. On that side, a fighter of
		// size 1 or more measures offsets from its lower cell.
		bc = 0;
		if (Z80._BIT (0, fs.FG_FLAG) != 0) {
			bc++;
			if (fs.FG_SIZE >= 1)
				pos += 8;
		}

		warea = GET_WAREA (fs, fs.FG_MOVE);
		int wi = 0;
		Fight.POS2XY (pos);
		int x_base, y_base;
		x_base = Fight.POS2XY_CH;
		y_base = Fight.POS2XY_CL;
		// Offsets come in (x,y) pairs ending with (0,0). A cell is kept if x is 0 to 4, y is 1 to
		// 7 for bc 0 or 0 to 6 for bc 1, and its occupant id (low 4 bits) is 0. Example: base
		// (2,5), bc 0, offset (1,2) gives (3,3).
		do {
			int x = warea [wi++];
			int y = warea [wi++];
			if (x == 0 && y == 0)
				return;
			x += x_base;
			y = y_base + (bc == 0 ? -y : +y);
			if (x >= 0 && x < 5 && (bc == 0 ? (y > 0 && y < 8) : (y >= 0 && y < 7))) {
				int p = Fight.XY2POS (x, y);
				if ((Fight.POS_WORK (p) & 15) == 0) {
					Fight.setPOS_WORK_MOVE (p);
					HISI_PUT (p, 200, 13);
				}
			}
		} while (true);
	}
	/**
	 * Each size has its own table. Move values start at 21 for size 2 and at 11 for size 1. For
	 * size 2, move 23 picks entry 2.
	 */
	static int[] GET_WAREA (Fight.FIGHT_S fs, int move) { // IY : Return = HL
		if (fs.FG_SIZE == 2)
			return Work.WAREAL_TBL [move-21];
		else if (fs.FG_SIZE == 1)
			return Work.WAREAM_TBL [move-11];
		else
			return Work.WAREAS_TBL [Comm.DECNZ (move)];
	}
	/*
	 * MAKE_ACT_AREA
	 */
	static void MAKE_ACT_AREA (Fight.FIGHT_S fs, int pos, int mode) { // IY, IX
		int[] aarea;	// HL
		int a;
		int bc;
		
		// FG_X and FG_Y are overwritten with the origin cell while the area is built and restored
		// at the end.
		int push_FG_X = fs.FG_X;
		int push_FG_Y = fs.FG_Y;
		
		bc = Z80._BIT (0, fs.FG_FLAG) != 0 ? 1 : 0;
		// With mode set, the area index comes from FG_RANGE, folded by 20 or 10 (23 gives 3, 14
		// gives 4). Otherwise it is column 2 of the ACTION_TABLE row for the current line action.
		if (mode != 0) {
			a = Comm.DECNZ (fs.FG_RANGE);
			if (a >= 20)
				a -= 20;
			else if (a >= 10)
				a -= 10;
		}
		else {
			a = Comm.DECNZ (GET_LINE_ACT (fs));
			a = Work.ACTION_TABLE [a][2];
		}
		aarea = GET_AAREA (fs, a);

		if (Z80._BIT (0, fs.FG_FLAG) != 0) {
			if (fs.FG_SIZE >= 1)
				pos += 8;
		}
		Fight.POS2XY (pos);
		int x_base, y_base;
		int x = Fight.POS2XY_CH;
		int y = Fight.POS2XY_CL;
		fs.FG_X = x;
		fs.FG_Y = y;
		x_base = x;
		y_base = y;
		
		int wi = 0;
		// Offsets end at (0,0). A pair with dy 128 is a marker: dx 128 covers the whole board;
		// 129, 130 and 131 start a ray down the column. Plain offsets are flipped for bc 0, as in
		// the move area, and clipped by CHECK_OVER.
		do {
			int dx = aarea [wi++];
			int dy = aarea [wi++];
			if (dx == 0 && dy == 0)
				break;
			if (dy == 128 && dx == 128) {
				ALL_ACT_AREA ();
				break;
			}
			if (dy == 128 && dx == 129) {
				ACT_AREA_SPC1 (x, y, bc);
				break;
			}
			if (dy == 128 && dx == 130) {
				ACT_AREA_SPC2 (x, y, bc);
				break;
			}
			if (dy == 128 && dx == 131) {
				ACT_AREA_SPC3 (x, y, bc);
				break;
			}		
			x = x_base + dx;
			y = y_base + (bc == 0 ? -dy : +dy);
			if (CHECK_OVER (x, y))
				ONE_ACTATR (x, y);
		} while (true);
		
		fs.FG_X = push_FG_X;
		fs.FG_Y = push_FG_Y;
		
		return;
	}
	/**
	 * Walks the column from (x,y), upward (y decreasing) for bc 0 and downward for bc 1, marking
	 * each cell. The last marked cell is kept in ACT_AREA_SPC_CH and CL. Going up it stops at an
	 * occupant id of 7 or more; going down at an id of 1 to 6. Returns that id, or 0 if the ray
	 * leaves the board.
	 */
	static int ACT_AREA_SPC1 (int x, int y, int bc) {	// A
		int a;
		
		int amari = bc == 0 ? -1 : +1;
		while (CHECK_OVER (x, y)) {
			ACT_AREA_SPC_CH = x;
			ACT_AREA_SPC_CL = y;
			int p = ONE_ACTATR (x, y);
			a = Fight.POS_WORK (p) & 15;
			if (a != 0) {
				if (amari == -1) {											// dec y
					if (a >= 7)	{
						return a;
					}
				} else {														// inc y
					if (a < 7)
						return a;
				}
			}
			y += amari;
		}
		return 0;
	}
	/**
	 * The last cell ACT_AREA_SPC1 marked; this is the hit cell when it returns nonzero.
	 */
	static int ACT_AREA_SPC_CH, ACT_AREA_SPC_CL;
	/**
	 * If the ray hits, the 3x3 block around the hit cell is also marked, minus cells off the
	 * board.
	 */
	static void ACT_AREA_SPC2 (int x, int y, int bc) {
		int a;
		
		a = ACT_AREA_SPC1 (x, y, bc);
		if (a == 0) {
			return;
		}
		x = ACT_AREA_SPC_CH;
		y = ACT_AREA_SPC_CL;
		int yy = -1;
		do {
			int xx = -1;
			do {
				if (CHECK_OVER (x+xx, y+yy))
					ONE_ACTATR (x+xx, y+yy);
				xx += 1;
			} while (xx <= 1);
			yy += 1;
		} while (yy <= 1);
		return;
	}
	/**
	 * If the ray hits, all five cells of the hit row are marked. In this do-while, continue still
	 * increments x.
	 */
	static void ACT_AREA_SPC3 (int x, int y, int bc) {
		int a;
		
		a = ACT_AREA_SPC1 (x, y, bc);
		if (a == 0) {
			return;
		}
		y = ACT_AREA_SPC_CL;	// (check over)
		x = 0;
		do {
			if (!CHECK_OVER (x, y))
				continue;
			ONE_ACTATR (x, y);
		} while (++x < 5);
	}
	
	/**
	 * The board is 5 columns (x 0 to 4) by 8 rows (y 0 to 7).
	 */
	static boolean CHECK_OVER (int x, int y) {
		if (x < 0 || x >= 5)
			return false;
		else if (y < 0 || y >= 8)
			return false;
		else
			return true;
	}
	
	/**
	 * Sets the action flag and draws color 4, where move cells use 13. Returns the cell index so
	 * ACT_AREA_SPC1 can read its occupant.
	 */
	static int ONE_ACTATR (int x, int y) {
		int p;
		p = Fight.XY2POS (x, y);
		Fight.setPOS_WORK_ACT (p);
		HISI_PUT (p, 200, 4);
		return p;
	}
	
	/**
	 * Marks all 40 cells, row by row.
	 */
	static void ALL_ACT_AREA () {
		int x = 0;
		int y = 0;
		do {
			ONE_ACTATR (x, y);
			x += 1;
			if (x >= 5) {
				x = 0;
				y += 1;
				if (y >= 8)
					break;
			}
		} while (true);
		return;
	}
	/**
	 * Area indexes of 30 or more give AREA_NOTHING; otherwise the table is chosen by size.
	 */
	static int[] GET_AAREA (Fight.FIGHT_S fs, int a) {
		if (a >= 30)
			return Work.AREA_NOTHING;
		else if (fs.FG_SIZE == 2)
			return Work.AAREAL_TBL [a];
		else if (fs.FG_SIZE == 1)
			return Work.AAREAM_TBL [a];
		else
			return Work.AAREAS_TBL [a];
	}
	
	static void CLEAR_MOVE_AREA () {
		POS_ATR_AND (~Fight.PATR_MOVE);	// Clear bit 4
	}
	static void CLEAR_ACT_AREA () {
		POS_ATR_AND (~Fight.PATR_ACT);	// Clear bit 5
	}
	static void POS_ATR_CLEAR () {
		// Mask 0x0f drops all flag bits but keeps the occupant id.
		POS_ATR_AND (0x0f);	// Clear upper 4 bits.
	}
	static void POS_WORK_CLEAR () {
		POS_ATR_AND (0x00);	// Clear.
	}
	/**
	 * Visits cell index outer*8+inner for 8 outer by 5 inner values, so the indexes 5 to 7 of each
	 * group of 8 are never touched.
	 */
	static void POS_ATR_AND (int num) {
		int x = 0;
		do {
			int y = 0;
			do {
				Fight.andPOS_WORK (x*8+y, num);	// POS_WORK
			} while (++y < 5);
		} while (++x < 8);
	}
	/**
	 * Visits the same 40 cells as POS_ATR_AND, passing num to Fight.setPOS_WORK.
	 */
	static void POS_ATR_OR (int num) {
		int x = 0;
		do {
			int y = 0;
			do {
				Fight.setPOS_WORK (x*8+y, num);	// POS_WORK
			} while (++y < 5);
		} while (++x < 8);
	}
	/*
	 *	SET_POSWORK_CHR (IX)
	 */
	static void SET_POSWORK_CHR (Fight.FIGHT_S fs) { // IX
		// Writes FG_ID+1 into the low four bits of every footprint cell, so an id of 0 means the
		// cell is free. Example: FG_ID 3 stores 4. The 0xf0 mask keeps the move and action flags.
		int p = fs.FG_POS;
		int fgid = fs.FG_ID+1;
		
		Fight.andPOS_WORK (p, 0xf0);
		Fight.setPOS_WORK (p, fgid);
		if (fs.FG_SIZE >= 1) {
			Fight.andPOS_WORK (p+8, 0xf0);
			Fight.setPOS_WORK (p+8, fgid);
		}
		if (fs.FG_SIZE == 2) {
			Fight.andPOS_WORK (p+1, 0xf0);
			Fight.setPOS_WORK (p+1, fgid);
			Fight.andPOS_WORK (p+9, 0xf0);
			Fight.setPOS_WORK (p+9, fgid);
		}
	}
	/*
	 *	ERS_POSWORK_CHR (IX)
	 */
	static void ERS_POSWORK_CHR (Fight.FIGHT_S fs) { // IX
		// Clears only the occupant id on the footprint; the move and action flags stay.
		int p = fs.FG_POS;
		
		Fight.andPOS_WORK (p+0, 0xf0);
		if (fs.FG_SIZE >= 1) {
			Fight.andPOS_WORK (p+8, 0xf0);
		}
		if (fs.FG_SIZE == 2) {
			Fight.andPOS_WORK (p+1, 0xf0);
			Fight.andPOS_WORK (p+9, 0xf0);
		}
		return;
	}
	/*
	 *	MARK_STAND_POS (IX, HL, BC)
	 */
	static void MARK_STAND_POS (Fight.FIGHT_S fs, int hl, int b, int c) { 	// IX, HL, BC
		// Draws the footprint with mode b and color c; POS_WORK is not changed.
		if (fs.FG_SIZE == 0) {
			HISI_PUT (hl, b, c);
		}
		else if (fs.FG_SIZE == 1) {
			HISI_PUT (hl, b, c);
			HISI_PUT (hl+8, b, c);
		}
		else {
			HISI_PUT (hl, b, c);
			HISI_PUT (hl+8, b, c);
			HISI_PUT (hl+1, b, c);
			HISI_PUT (hl+9, b, c);			
		}
	}
	/*
	 *	CHECK_STAND_POS (IX, HL)
	 */
	static boolean CHECK_STAND_POS (Fight.FIGHT_S fs, int pos) { 	// IX, HL
		int a, p;
		
		// True only if every footprint cell has PATR_MOVE, so the whole fighter fits inside the
		// area built by MAKE_MOVE_AREA.
		p = pos;
		if (fs.FG_SIZE == 0) {
			a = Fight.POS_WORK (p+0) & Fight.PATR_MOVE;
			if (a == 0)
				return false;
		}
		else if (fs.FG_SIZE == 1) {
			a = Fight.POS_WORK (p+0) & Fight.PATR_MOVE;
			if (a == 0)
				return false;
			a = Fight.POS_WORK (p+8) & Fight.PATR_MOVE;
			if (a == 0)
				return false;
		}
		else {
			a = Fight.POS_WORK (p+0) & Fight.PATR_MOVE;
			if (a == 0)
				return false;
			a = Fight.POS_WORK (p+1) & Fight.PATR_MOVE;
			if (a == 0)
				return false;
			a = Fight.POS_WORK (p+8) & Fight.PATR_MOVE;
			if (a == 0)
				return false;
			a = Fight.POS_WORK (p+9) & Fight.PATR_MOVE;
			if (a == 0)
				return false;
		}
		return true;
	}
	/*
	 *	HIT_STAND_POS (IX, HL)
	 */
	static boolean HIT_STAND_POS (Fight.FIGHT_S fs, int pos) {	// IX, HL
		int a, p;
		
		// True if any footprint cell has PATR_ACT, so touching the action area with one cell is
		// enough.
		p = pos;
		if (fs.FG_SIZE == 0) {
			a = Fight.POS_WORK (p+0) & Fight.PATR_ACT;
			if (a != 0)
				return true;
		}
		else if (fs.FG_SIZE == 1) {
			a = Fight.POS_WORK (p+0) & Fight.PATR_ACT;
			if (a != 0)
				return true;
			a = Fight.POS_WORK (p+8) & Fight.PATR_ACT;
			if (a != 0)
				return true;
		}
		else {
			a = Fight.POS_WORK (p+0) & Fight.PATR_ACT;
			if (a != 0)
				return true;
			a = Fight.POS_WORK (p+1) & Fight.PATR_ACT;
			if (a != 0)
				return true;
			a = Fight.POS_WORK (p+8) & Fight.PATR_ACT;
			if (a != 0)
				return true;
			a = Fight.POS_WORK (p+9) & Fight.PATR_ACT;
			if (a != 0)
				return true;
		}
		return false;
	}
	/*
	 *	HISI_PUT
	 *		pos : Position.
	 */
	static void HISI_PUT (int pos, int mode, int color) { // BC, DE
		int i;
		
		// The drawing origin is 12 rows above and 3 bytes left of the cell's table point. A
		// 12-byte by 48-row pattern from PMEM_PAGE at 0x10f010 is drawn through a GRCG set to
		// color and mode, 80 bytes a row.
		int vadr = (Fight.POS_TABLE [pos][1]-12)*80+Fight.POS_TABLE [pos][0]-3;
		int src = 0x10f010;
		byte[] work;
		int vi, wi;
		vi = vadr;
		wi = src;
		work = Work.PMEM_PAGE;
		GRCG egc = new GRCG (color, mode);
		for (int j = 0; j < 48; j++) {
			for (i = 0; i < 12; i++)
				egc.write (vi+i, work [wi++]);
			vi += 80;
		}
		return;
	}
	/*
	 * REMOVE_CHR
	 */
	static void REMOVE_CHR () {
		Work.CHR_S cs;			// CHR data.
		Fight.FIGHT_S fs;			// En./Sally Fight data.
		Work.UNIT_S ui;
		
		// Each side has six slots. A fighter still present writes its HP back to its CHR data. One
		// with bit 1 (set by DEAD) and a CH_ID of 1 to 49999 is removed from its camp with
		// Const.SUB_CHR. If that returns 0 while UN_MAP is 0, UN_MAP becomes 1. Only SI fighters
		// also get CH_FLAG bit 2 set and bit 1 cleared.
		int i = 0;
		do {
			fs = Fight.SI_WORK [i];
			if (fs.FG_EXIST != 0) {				// Sally.
				cs = fs.FG_SCHR;				// CHR data.
				cs.CH_HPNOW = fs.FG_HPNOW;		// HP.
			}
			else if (Z80._BIT (1, fs.FG_FLAG) != 0) {	// Defeated.
				cs = fs.FG_SCHR;
				if (cs.CH_ID >= 50000) {
					// Inside the do-while, continue goes to ++i, moving on to the next slot.
					continue;
				}
				ui = Work.FIGHT_SI;					// Sally Camp.
				if (cs.CH_ID == 0) {	
					continue;
				}
				cs.CH_FLAG = Z80._SET (2, cs.CH_FLAG);	// Set DEAD Flag / Reset TAKE Flag.
				cs.CH_FLAG = Z80._RES (1, cs.CH_FLAG);
				if (Const.SUB_CHR (ui, cs.CH_ID) == 0 && ui.UN_MAP == 0) {
					ui.UN_MAP = 1;
				}
				continue;
			}
		} while (++i < 6);
		
		i = 0;
		do {
			fs = Fight.DI_WORK [i];
			if (fs.FG_EXIST != 0) {				// Enemies.
				cs = fs.FG_SCHR;				// CHR data.
				cs.CH_HPNOW = fs.FG_HPNOW;		// HP.
			}
			else if (Z80._BIT (1, fs.FG_FLAG) != 0) {	// Defeated.
				cs = fs.FG_SCHR;
				if (cs.CH_ID >= 50000) {
					continue;
				}
				ui = Work.FIGHT_DI;					// Enemy Camp.
				if (cs.CH_ID == 0) {	
					continue;
				}
				if (Const.SUB_CHR (ui, cs.CH_ID) == 0 && ui.UN_MAP == 0) {
					ui.UN_MAP = 1;
				}
				continue;
			}
		} while (++i < 6);
	}
	
	/*
	 * ================
	 *	Check Hit
	 * ================
	 */
	static boolean CHECK_HIT (Fight.FIGHT_S bp, Fight.FIGHT_S cp) {
		// The threshold is defender agility minus attacker agility plus 50, clamped to 25..75, and
		// the hit lands when the roll reaches it. Example: attacker 20, defender 30 gives 60, so
		// the roll must be at least 60.
		int b, c;
		int a, e;
		a = cp.FG_AGL;
		e = bp.FG_AGL;
		b = a-e+50;			// Agility check

		if (b < 25)
			b = 25;
		if (b >= 75)
			b = 75;
			
		c = Comm.RND_VAL (100);
		System.out.println ("Check Hit " + bp.FG_AGL + "->" + cp.FG_AGL + " .. " + (cp.FG_AGL-bp.FG_AGL) + " = " + b + "<=" + c + "??");
		if (c >= b)
			return true;
		else
			return false;
	}
	
	/*
	 * =========================
	 * 		Damage Taken.
	 * =========================
	 */
	static void SET_DAMAGE_1 (Fight.FIGHT_S fs_si, Fight.FIGHT_S fs_di, int type) {	// IX, IY
		// Type 1 only starts the hit animation. Type 0 takes the multiplier and attribute from the
		// ACTION_TABLE row of the attacker's line action. Other types use multiplier 10 with
		// physical damage. Damage is scaled by multiplier/10, so 34 at multiplier 15 gives 51. It
		// replaces FG_DAMAGE; HP changes later, in DAMAGE_COUNT.
		int a, c, e;
		int atr = 0, bairitu = 0;
		
		if (type == 1) {
			fs_di.FG_DMANM = 1;
			fs_di.FG_COLOR = 2;
			return;
		}
		else if (type == 0) {
			a = GET_LINE_ACT (fs_si);
			e = Comm.DECNZ (a);
			bairitu = Work.ACTION_TABLE [e][1];
			atr = Work.ACTION_TABLE [e][0];
		}
		else {
			bairitu = 10;
			a = 30;
		}

		if (!CHECK_HIT (fs_si, fs_di)) {		// Not Hit
			System.out.println ("Damage Missed");
			return;
		}
		if (a >= 30)
			c = GET_PSYDMG (fs_si, fs_di);
		else
			c = GET_MAGICDMG (fs_si, fs_di, atr);
		
		c = c*bairitu/10;
		
		System.out.println ("Damage AX * " + bairitu + "/10 = " + c);
		fs_di.FG_COLOR = 2;
		fs_di.FG_DAMAGE = c;		// DAMAGE VAL
		Work.DAMAGE_VAL = c;
		Fight.DAMAGE_TO = fs_di;
		Work.DAMAGE_CNT = 0;				// Counter.
		fs_di.FG_DMANM = 1;
	}
	/**
	 * The weapon attribute, adjusted by class, is divided by 4 and taken off the target's DEF,
	 * which is floored at 0. ATK minus that DEF is clamped to 0..15, then times 4, plus 10, plus
	 * RND_VAL(16). Example: ATK 12, DEF 8, attribute 8 gives 12-6=6, so 34 plus the roll.
	 */
	static int GET_PSYDMG (Fight.FIGHT_S fs_si, Fight.FIGHT_S fs_di) {
		int atr, aa, dd;
		int b, c;
		
		Work.CHR_S cs = fs_si.FG_SCHR;
		Work.CLASS_S class_adr = Sub.GET_CLASSADR (fs_si.FG_CLASS);
		Work.ITEM_S wep_adr = Sub.GET_ITEMADR (cs.CH_WEP);
		atr = wep_adr.IT_ATTR;
		atr = Main.EVAL_CLASS_ATTR (cs, class_adr, atr);
		dd = atr/4;					// Compute.
		aa = fs_si.FG_ATK;
		dd = fs_di.FG_DEF-dd;
		if (dd < 0)
			dd = 0;
		
		c = aa-dd;
		if (c < 0)
			c = 0;
		if (c >= 15)
			c = 15;
		
		b = c;
		c = b*4;
		aa = c;
		c = Comm.RND_VAL (16);
		aa += 10;
		aa += c;
		System.out.println ("Physical Damage " + fs_si.FG_ATK + "->" + fs_di.FG_DEF + "(-" + atr + "/4) = " + b + ".." + aa + ".");
		return aa;
	}
	/**
	 * The caster's MAG plus a quarter of the class-adjusted attribute, minus the target's MAG, is
	 * clamped to 0..10. Damage is that times 4, plus RND_VAL(16), plus 2. Example: 9+1-5=5 gives
	 * 22 plus the roll.
	 */
	static int GET_MAGICDMG(Fight.FIGHT_S fs_si, Fight.FIGHT_S fs_di, int atr) {
		int d, bb, aa, dd;
		
		Work.CHR_S cs = fs_si.FG_SCHR;
		Work.CLASS_S class_adr = Sub.GET_CLASSADR (fs_si.FG_CLASS);
		atr = Main.EVAL_CLASS_ATTR (cs, class_adr, atr);
		dd = atr/4;					// Compute.
		aa = fs_si.FG_MAG;
		d = fs_di.FG_MAG;
		bb = aa+dd-d;

		if (bb < 0)
			bb = 0;
		if (bb >= 10)
			bb = 10;
		aa = bb*4+Comm.RND_VAL (16)+2;
		System.out.println ("Magic Damage " + fs_si.FG_MAG + "(+" + atr + "/4)->" + fs_di.FG_MAG + " = " + bb + ".." + aa + ".");
		return aa;
	}
	
	static void SET_DAMAGE_ALL (Fight.FIGHT_S cp, int mode) {
		Fight.FIGHT_S[] bp;
		Fight.FIGHT_S fs;		// IY
		
		// Targets the side opposite cp, like GET_REV_WORK. Each existing target rolls its own hit,
		// and DAMAGE_TO ends up as the last target hit.
		if (Z80._BIT (0, cp.FG_FLAG) == 0) 
			bp = Fight.DI_WORK;
		else
			bp = Fight.SI_WORK;
		int i = 0;
		do {
			fs = bp [i];
			if (fs.FG_EXIST != 0)
				SET_DAMAGE_1 (cp, fs, mode);
		} while (++i < 6);
		return;
	}
	
	/*
	 * ==========================
	 * 		DAMAGE COUNT
	 * ==========================
	 */
	static void DAMAGE_COUNT () {
		Fight.FIGHT_S fs;		// IX
		
		int i = 0;
		do {
			// Applies each existing fighter's pending FG_DAMAGE to HP and zeroes it. Example: HP
			// 20 and damage 25 give -5, clamped to 0, and the fighter dies. Deaths of CH_ID 1 and
			// of EVENT_BOSS_NO set FILIA_DEAD and BOSS_DEAD.
			fs = Fight.FIGHT_WORK [i];
			if (fs.FG_EXIST == 0)
				continue;
			
			int a = fs.FG_HPNOW;
			int b = fs.FG_DAMAGE;
			a -= b;
			fs.FG_HPNOW = a;
			fs.FG_DAMAGE = 0;
			
			if (a > 0)
				continue;
			fs.FG_HPNOW = 0;
			DEAD (fs);
			Work.CHR_S cs = fs.FG_SCHR;
			if (cs.CH_ID == 1) {
				Work.FILIA_DEAD = 1;
			}
			if (cs.CH_ID == F_Init.EVENT_BOSS_NO)
				Work.BOSS_DEAD = 1;
		} while (++i < Fight.FIGHT_CNT);
		return;
	}
	static void DEAD (Fight.FIGHT_S fs) { // HL, IX
		// Each pass moves the sprite down 8 rows and redraws the screen with SCREEN_JOB, so a
		// YSIZE of 48 takes 6 frames. Afterwards the fighter is cleared from the board, FG_EXIST
		// is cleared, and bit 1 marks it defeated for REMOVE_CHR.
		int m = fs.FG_YSIZE;
		while (m != 0) {
			int gnum = Fight.CHR_OFS [fs.FG_GNUM];
			fs.FG_COLOR = 2;
			DOWN_1CHR (Work.PMEM_PAGE, gnum, fs.FG_XSIZEB, fs.FG_YSIZE);
			Ragna.fight.SCREEN_JOB ();
			m -= 8;
		}
		ERS_POSWORK_CHR (fs);
		fs.FG_EXIST = 0;
		fs.FG_FLAG = Z80._SET (1, fs.FG_FLAG);
		return;
	}
	
	static void JABU_NEG (byte[] work, int wi, int cdxp, int height) {
		// Handles two groups of three blocks, each block made of five planes of cdxp*height bytes.
		// Each block is masked 64 rows from the bottom and its last 16 rows are cleared. With cdxp
		// 24, the second group starts at wi+77760 rather than right after the first.
		int di = wi; // PARM1
		int cdxp2 = cdxp;
		
		int m;

		m = 3;
		do {
			DOWN_NEG (work, di, cdxp2, height, 64);
			CLR_REST (work, di, cdxp2, height);
			di += (cdxp2*height*5);
		} while (--m != 0);

		if (cdxp == 24)
			di = wi+77760;
		m = 3;
		do {
			DOWN_NEG (work, di, cdxp2, height, 64);
			CLR_REST (work, di, cdxp2, height);
			di += (cdxp2*height*5);
		} while (--m != 0);
	}
	static void CLR_REST (byte[] work, int di, int cdxp2, int height) {
		int c, m, b;
		
		// Clears the last 16 rows of each of the five planes. After clearing, it skips the next
		// plane's first height-16 rows. Example: height 48, cdxp 6 starts at 192, clears 96 bytes,
		// skips 192.
		int hl = height-16;
		int de = hl*cdxp2+di;
		c = 16*cdxp2;
		b = 5;
		do {
			m = c;
			do {
				work [de] = 0;	// Clear
				de++;
			} while (--m != 0);
			de += hl*cdxp2;
		} while (--b != 0);
		return;
	}
	static void DOWN_1CHR (byte[] work, int wi, int cdxp, int height) {
		// Changes three blocks of five planes in place: each is shifted down 8 rows, then masked
		// starting 48 rows from its bottom.
		int b = 3;
		int si = wi;
		int di = wi;
		do {
			DOWN_1 (work, si, di, cdxp, height);
			DOWN_NEG (work, di, cdxp, height, 48);
			si += (cdxp*height*5);
			di += (cdxp*height*5);
		} while (--b != 0);
	}
	static void DOWN_NEG (byte[] work, int wi, int cdxp2, int height, int up) {
		int hl, de;
		int b, c, m;
		int neg;
	
		// The mask starts at row height-up, so height should be at least up. It is chosen by byte
		// width (24, 18, or other). Each plane ANDs 48 rows with the same mask, because the index
		// restarts for each plane.
		hl = height-up;
		hl *= cdxp2;
		de = wi+hl;
		if (cdxp2 == 24) {
			neg = Work._DEADN3;
		}
		else if (cdxp2 == 18) {
			neg = Work._DEADN2;
		}
		else {
			neg = Work._DEADN1;
		}
		
		b = 5;
		do {
			int ni = neg;	// Mask restarts for each plane.
			hl = de;
			c = 48;
			do {
				m = cdxp2;
				do {
					work [hl] &= Work.DEADNEG [ni++];
					hl++;
				} while (--m != 0);
			} while (--c != 0);
			de += height*cdxp2;
		} while (--b != 0);
		return;
	}
	static void DOWN_1 (byte[] work, int si, int di, int cdxp, int height) {
		int hl, de, bc;
		int m, n;
		int cdxp2 = 8*cdxp;
		
		// For each plane, every row except the last 8 is copied 8 rows lower and the top 8 rows
		// are zeroed. Example: cdxp 6, height 48 copies 240 bytes and clears 48.
		hl = si+cdxp*height-cdxp2;
		de = di+cdxp*height;
		
		n = 5;
		do {
			int s = hl;
			int d = de;
			// Copying from the end backward keeps source rows from being overwritten before they
			// are read, since source and target overlap.
			for (bc = 0; bc < cdxp*height-cdxp2; bc++)
				work [--d] = work [--s];	// Shift down, from the bottom.
			for (m = 0; m < cdxp2; m++)
				work [--d] = 0;	// Clear!
			hl += cdxp*height;
			de += cdxp*height;
		} while (--n != 0);
		return;
	}

}

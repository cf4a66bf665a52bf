/*
 * Tracks the mouse cursor and dispatches clicks to registered panels, with all state held in
 * static fields and in Work. setMousePosition and setMouseButton store input into Work. PANEL__
 * turns the pointer position into a grid cell and calls the first registered Panel whose rectangle
 * contains it. MOUSE_DISP restores the previously saved background, saves the new one and writes
 * the pattern, all through the installed MouseEntry. With the standard entry, writing only records
 * the pattern and sets mm_write, and loadMouse later decodes that pattern into a BufferedImage.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

public class Mouse {

	/**
	 * Holds 17 RGBA entries: 16 colours copied from Vram.clut, and index 16 as fully transparent.
	 */
	static byte[]				mouse_clut		= new byte [17 * 4];
	static IndexColorModel		mouse_color		= null;
	static BufferedImage		mouse_image		= null;

	static DataBufferByte		mouse_pixel		= null;
	static WritableRaster		mouse_raster	= null;

	/**
	 * 0 lets MOUSE_ draw the cursor; MS_OFF sets it to 1 to hide it.
	 */
	static int					MM_FLAG			= 0x01;
	/**
	 * MS_WRT sets this and M_RET clears it; loadMouse builds an image only while it is nonzero.
	 */
	static int					mm_write		= 0;

	/**
	 * MOUSE_PUSH and MOUSE_POP must be balanced, with at most 32 saved flags.
	 */
	static int []				MM_STACK		= new int [32];
	static int					MM_STACK_PT		= 0;

	static byte[]				MS_PAT			= Work.ICON;
	static int					MS_ADR			= 0;

	static int					Panel_AH		= 0;
	static int					Panel_AL		= 0;

	static void MOUSE_ON ()					{ MS_ON (); }
	static void MOUSE_OFF ()				{ MS_OFF (); }

	static void MOUSE_PUSH ()				{ MM_STACK [MM_STACK_PT ++] = MM_FLAG; }
	static void MOUSE_POP ()				{ MM_FLAG = MM_STACK [-- MM_STACK_PT]; }

	static void MOUSE_CLR ()				{ MOUSE_CL (); }
	static void MOUSE_WRT ()				{ MOUSE_WW (); }

	/**
	 * Icons in Work.ICON are 800 bytes apart, which is five planes of 5×32 bytes, so icon 3 starts
	 * at 2400.
	 */
	static void MOUSE_PATTRN (int x)		{ MS_PAT = Work.ICON; MS_ADR = 800 * x; }
	static void MOUSE_PATTRN (byte[] a, int hl)	{ MS_PAT = a; MS_ADR = hl; }

	static int PANEL_EX (Tos window)					{ Work.PCLR_F = 1; return PANEL__(window); }
	static int PANEL_ (Tos window)						{ Work.PCLR_F = 0; return PANEL__(window); }

	static int PANEL__ (Tos window) {
	/* クリックされた場所を検出し、登録済パネルの処理を呼び出す。
	   カーソル位置が定義済以外なら 0 を返す. */

		Panel[] p = Work.PN_TWK;

		int px = Work.MOUS_X;
		int de = Work.MOUS_Y;
		Work.SMP_X = px;
		Work.SMP_Y = de;

		// Uses 8-pixel columns and 2-pixel rows, so pixel (100,51) gives cell (12,25).
		int x = (px + 0x0000) /   8;
		int y = (de + 0x0000) /   2;
		int i2 = 0;

		Panel_AH = x;
		Panel_AL = y;
		int n = 0;
		// Bounds are half-open, and the first match wins. The index passed on is 1-based because
		// i2 is incremented before the call.
		for (int c = 0; c < 48; c ++) {
			Panel pn = p[i2++];
			if (pn == null) break;
			if (x < pn.x0 || x >= pn.x1 || y < pn.y0 || y >= pn.y1) continue;

			// Bit 6 of SPACE selects a click over hover handling. Hover leaves n at 0, and a click
			// returns the panel's result.
			if (Z80._BIT(6, Work.SPACE) == 0) {
				pn.doOnMouse(i2, window);
			} else {
				if (Z80._BIT(6, Work.SYS_FLAG2) == 0) {
					Tool.KEY_CL();
				}
				n = pn.doClickMouse(i2, window);
			}
			return n;
		}
		// A miss clears bit 6 of SPACE, so the next call treats the position as hover again.
		Work.SPACE &= ~0x40;
		return 0;
	}

	static void PANEL_CL () {
		for (int n = 0; n < 48; n ++)
			Work.PN_TWK [n] = null;
		// Clearing every slot also resets bit 6 of SYS_FLAG2.
		Work.SYS_FLAG2 = Z80._RES (6, Work.SYS_FLAG2);
	}

	static void PANEL_SET (Panel p) {
	/* パネル設定 */

		for (int n = 0; n < 48; n ++)
			if (Work.PN_TWK [n] == null) {
				Work.PN_TWK [n] = p;
				return;
			}

		// Runs only when all 48 slots are occupied.
		Dos.ERROR_M(9);
	}

	static void PANEL_SET_REP (Panel[] a) {
	/* null を番兵とする配列をパネル設定する */

		for (int i2 = 0; i2 < a.length && a [i2] != null; i2 ++)
			PANEL_SET (a [i2]);
	}

	/**
	 * Button 1 maps to bit 7 and any other button to bit 5. The bit is cleared when on_off is 1
	 * and set otherwise.
	 */
	static void setMouseButton(int button, int on_off) {

		if (button == 1) {
			if (on_off != 1) Work.MS_BTN = (Work.MS_BTN | 0x80);
			else Work.MS_BTN = (Work.MS_BTN & ~0x80);
		} else {
			if (on_off != 1) Work.MS_BTN = (Work.MS_BTN | 0x20);
			else Work.MS_BTN = (Work.MS_BTN & ~0x20);
		}
	}

	static void setMousePosition(int x, int y) {
		// Clamps x to 0..608 and y to 0..372; for example, x = 700 becomes 608.
		if (x < 0) x = 0; else if (x >= 608) x = 608;
		Work.MOUS_X = x;
		if (y < 0) y = 0; else if (y >= 372) y = 372;
		Work.MOUS_Y = y;
	}

/* ================================================= */

	private static MouseEntry entry = null;
	static byte[] mouse_bp; static int mouse_bx;

	static void MOUSE_ () {
		if (MM_FLAG != 0) return;
		MOUSE_DISP (Work.MOUS_X, Work.MOUS_Y);
	}

	static void MOUSE_DISP (int px, int py) {

		MOUSE_RET ();
		MOUSE_shl (px, py);
		byte[] pattern = MS_PAT;
		int pos = MS_ADR;

		if (pattern == Work.ICON && pos != 0) {
		}

	/* 一部のアイコンはカウンタに合わせてパターンを切り替える */
		if (pattern == Work.ICON && (pos == 0x3e80 || pos == 0x4b00)) {
			// Offsets 0x3e80 and 0x4b00 are icons 20 and 24, shifted by A_TBL using the low two
			// bits of COUNTER.
			pos += Work.A_TBL [Work.COUNTER & 0x03];
		}

		MOUSE_wrt (pattern, pos, (Work.BEFOM));
		Vram.OUT_A6H (Vram.SELECT);
	}

	static void MOUSE_RET () {

		if (entry == null) return;

		// BEFOM is -1 when nothing is saved; resetting it before the restore makes a repeated call
		// do nothing.
		if (Work.BEFOM != -1) {
			int prev = Work.BEFOM;
			Work.BEFOM = -1;
			Vram.OUT_A6H (Work.MS_ACT);
			entry.M_RET_ENTRY (Work.BK_SHL, prev);
		}
	}

	static void MOUSE_shl (int px, int py) {

		if (entry == null) return;

		// Uses 80 bytes per row plus px/8 plus OFF_ADR, wrapped to 15 bits; (100,51) with OFF_ADR
		// 0 gives 4092.
		int pos = (py * 80 + px / 8 + Work.OFF_ADR) & 0x7fff;
		Work.BEFOM = pos;
		byte[] shl = Work.BK_SHL;
		Work.MS_ACT = Vram.DISP_;
		Vram.OUT_A6H (Work.MS_ACT);
		entry.M_SHL_ENTRY (pos, shl);
	}

	static void MOUSE_wrt (byte[] pattern, int pos, int prev) {

		if (entry == null) return;
		entry.M_WRT_ENTRY (pattern, pos, prev);
	}

	/**
	 * 標準ルーチン
	 */

	class MOUSE_ENTRY_std extends MouseEntry {

		void M_RET_ENTRY (byte[] shl, int pos) {
			M_RET ();
		}

		void M_SHL_ENTRY (int pos, byte[] shl) {
			M_SHL ();
		}

		void M_WRT_ENTRY (byte[] pattern, int pos, int prev) {
			MS_WRT (pattern, pos);
		}
	}

	/**
	 * This is an instance method because MOUSE_ENTRY_std is an inner class that needs an enclosing
	 * Mouse.
	 */
	void MOUSE_ENTRY_INIT () {

		MOUSE_ENTRY_SET (this.new MOUSE_ENTRY_std ());
	}

	static void MOUSE_ENTRY_SET (MouseEntry ent) {
	/* マウスアクセスルーチンを設定する */

		entry = ent;
	}

/*
 *  マウスを物理的に 表示／非表示／消去 するルーチン -------
 */

	static void MS_ON () {					// --- 表示

		int n = 0x00;
		MM_FLAG = n;
	}

	static void MS_OFF () {					// --- 非表示

		int n = 0x01;
		MM_FLAG = n;
	}

	static void MOUSE_CL () {				// --- 非表示、消去
		MOUSE_OFF ();
		MOUSE_RET ();
		Vram.OUT_A6H (Vram.SELECT);
	}

	static void MOUSE_WW () {				// --- 消去後、表示
		MOUSE_DISP (Work.MOUS_X, Work.MOUS_Y);
	}

	static void MOUSE_WW2 () {				// --- 表示して、表示状態にする

		MOUSE_DISP (Work.MOUS_X, Work.MOUS_Y);
		MOUSE_ON ();
	}

	/**
	 * 標準ルーチン
	 */

	static void M_SHL () {

		// ダミー
	}

	static void M_RET () {

		mm_write = 0;
	}

	static void MS_WRT (byte[] pattern, int pos) {

		mouse_bp = pattern;
		mouse_bx = pos;
		mm_write = 1;
	}

	/**
	 * Plane 0 is the mask and planes 1–4 are colour bits 0–3. Each byte yields 8 pixels, most
	 * significant bit first, and a clear mask bit gives transparent index 16.
	 */
	static void MS_WRT__ (int size_x, int size_y) {

		byte[] pattern = mouse_bp;
		int pos = mouse_bx;

		int size_p = size_x * size_y;

		// The buffer and raster are created once, sized by the first call, and reused afterwards.
		if (mouse_pixel == null) {
	    	mouse_pixel = new DataBufferByte (size_x * size_y * 8, 1);
	    }
		byte[] pixel = mouse_pixel.getData();

		// プレーン毎のオフセット
		int no = 0;
		int bo = size_p;
		int ro = size_p * 2;
		int go = size_p * 3;
		int ho = size_p * 4;

		int a, bc, de, hl, gn, ye;
		int n4 = 0;

		int src = pos;
		for (int n = 0; n < size_y; n ++) {
			for (int m = 0; m < size_x; m ++) {
				 bc = pattern [src + no];
				 de = pattern [src + bo];
				 hl = pattern [src + ro];
				 gn = pattern [src + go];
				 ye = pattern [src + ho];
				 src ++;
				for (a = 0x80; a != 0; a >>= 1) {
					if ((bc & a) != 0) {
						int u1 = ((de & a) != 0) ? 0x01 : 0x00;
						int u2 = ((hl & a) != 0) ? 0x02 : 0x00;
						int u4 = ((gn & a) != 0) ? 0x04 : 0x00;
						int u8 = ((ye & a) != 0) ? 0x08 : 0x00;
						pixel [n4] = (byte) (u1 | u2 | u4 | u8);
					} else {
						pixel [n4] = 16;
					}
					n4 ++;
				}
			}
	  	}

	    if (mouse_raster == null)
			 mouse_raster = WritableRaster.createPackedRaster (mouse_pixel, size_x * 8, size_y, 8, null);

		// The palette is rebuilt on each call, so changes to Vram.clut appear in the cursor.
		for (int n = 0; n < 16; n ++) {
			mouse_clut [n * 4 + 0] = Vram.clut [n * 3 + 0];
			mouse_clut [n * 4 + 1] = Vram.clut [n * 3 + 1];
			mouse_clut [n * 4 + 2] = Vram.clut [n * 3 + 2];
			mouse_clut [n * 4 + 3] = (byte) 0xff;
		}
		mouse_clut [ 4 * 16 + 0] = (byte) 0x00;		// transparent
		mouse_clut [ 4 * 16 + 1] = (byte) 0x00;
		mouse_clut [ 4 * 16 + 2] = (byte) 0x00;
		mouse_clut [ 4 * 16 + 3] = (byte) 0x00;

		mouse_color = new IndexColorModel (8, 17, mouse_clut, 0, true);
		mouse_image = new BufferedImage (mouse_color, mouse_raster, false, null);
	}

	static Image loadMouse () {

	    if (mm_write != 0) {
			// The cursor is 5 bytes (40 pixels) wide and 32 rows high.
			MS_WRT__ (5, 32);
			return mouse_image;
		}
		else return null;
	}

}

// テキストウィンドウ
//   WIN_X: バイト桁、WIN_Y: ドット、WINS_X: 枠を含む幅（バイト）
//   テキストは枠の 16 ドット下、1 バイト右から 24 ドット行
public class Window {

	static final int WIN_COLOR = 1;		// 背景色
	static final int WIN_FRAME = 15;	// 枠の色
	static int WINS_Y;					// 枠を含む高さ（ドット）

	// 画面中央（フィールドでは地図の中央）に開く
	static void WINDOW(int width, int lines) {
		WIN_SIZE(width, lines);
		// In field mode the window is centred on the 49-byte map: width 20 gives WINS_X 22 and
		// column 28+13 = 41. The row is half the free height in 8-line units.
		if (Work.NOW_MODE == 1) WIN_POINT2(Main.VIEW_X + Math.max(0, 49 - Work.WINS_X) / 2, (352 - WINS_Y) / 16);
		else WIN_POINT2((80 - Work.WINS_X) / 2, (400 - WINS_Y) / 16);
		WIN_OPEN(width, lines);
	}

	// 桁、8 ドット単位の行を指定して開く
	static void WINDOW2(int col, int row8, int width, int lines) {
		WIN_POINT2(col, row8);
		// Position is set before size. WIN_OPEN needs both WIN_X/WIN_Y and WINS_X/WINS_Y.
		WIN_SIZE(width, lines);
		WIN_OPEN(width, lines);
	}

	// 毎フレーム書き直すウィンドウ（WIN_EFFE: 開く効果なし）
	static void WINDOW3(int col, int row8, int width, int lines) {
		WINDOW2(col, row8, width, lines);
		// Set after the open, so it applies to the next window opened.
		Work.WIN_EFFE = 0;
	}

	static void WIN_POINT2(int col, int row8) {
		Work.WIN_X = col;
		Work.WIN_Y = row8 * 8;
	}

	static void WIN_SIZE(int width, int lines) {
		Work.WINS_X = width + 2;
		// One extra 24-line row covers the frame margins, so 2 lines give 72 dots.
		WINS_Y = lines * 24 + 24;
	}

	static int WW_ADR() {
		return Work.WIN_Y * 80 + Work.WIN_X;
	}

	// 枠の中をテキスト領域にする
	static void WK_INT(int width, int lines) {
		Work.CLS_COL = WIN_COLOR;
		WIN_INT(WW_ADR() + 16 * 80 + 1, width, lines);
	}

	// 枠なしのテキスト領域
	static void WIN_INT(int vram, int width, int lines) {
		Work.TXTOFF = vram;
		Work.TXS_X = width;
		Work.TXS_Y = lines;
		Work.LOCATE_X = 0;
		Work.LOCATE_Y = 0;
	}

	static void WIN_OPEN(int width, int lines) {
		// The cursor is saved and cleared before drawing and restored afterwards, so it is not
		// drawn over.
		Mouse.MOUSE_PUSH();
		Mouse.MOUSE_CLR();
		if (Work.WIN_EFFE == 0) {
			Vram.SCFADE(WW_ADR(), Work.WINS_X, WINS_Y / 8, 1, WIN_COLOR);
		} else {
			Work.BF_COLOR = WIN_COLOR;
			Vram.BOX_FULL(WW_ADR(), Work.WINS_X, WINS_Y / 2);
		}
		int x0 = Work.WIN_X * 8, y0 = Work.WIN_Y;
		int x1 = x0 + Work.WINS_X * 8 - 1, y1 = y0 + WINS_Y - 1;
		// The frame is drawn one dot inside the filled box on every side.
		PSet.BOXLINE_(x0 + 1, y0 + 1, x1 - 1, y1 - 1, WIN_FRAME);
		Mouse.MOUSE_POP();
		WK_INT(width, lines);
	}

	// マウスをウィンドウ内へ
	static void MOUSE_POINT() {
		if (!Ragna.IF_DO_MOUSE_POSMOVE) return;
		Mouse.setMousePosition(Work.WIN_X * 8 + 16, Work.WIN_Y + 24);
	}
}

// Writes the placeholder content under src/main/resources.
// Run from the repository root:  java tools/MakeData.java
// Every picture is a flat colour or a simple shape in the standard palette; sizes and
// picture counts follow the code that reads them (see the comments at each file).
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class MakeData {

	static final String OUT = "src/main/resources/";
	/**
	 * Sorted by name, so the final listing comes out in path order.
	 */
	static final TreeMap<String, Integer> WRITTEN = new TreeMap<>();

	// standard palette, the same as Work.AP_DAT: colour c = blue, red, green (0..15)
	static final byte[] PAL = new byte[48];
	static {
		// Bit 0 blue, bit 1 red, bit 2 green, bit 3 brightness 15 instead of 10. For example,
		// colour 9 is 15, 0, 0 and colour 7 is 10, 10, 10.
		for (int c = 0; c < 16; c++) {
			int i = (c & 8) != 0 ? 15 : 10;
			PAL[c*3] = (byte)((c & 1) != 0 ? i : 0);
			PAL[c*3+1] = (byte)((c & 2) != 0 ? i : 0);
			PAL[c*3+2] = (byte)((c & 4) != 0 ? i : 0);
		}
		// Colour 8 would be all 0 from the loop. It is set to grey 5.
		PAL[24] = PAL[25] = PAL[26] = 5;
	}

	// battle sprite size of the classes that fight: 0 = S, 1 = M, 2 = L (CL_SIZE for class.dat)
	static final int[][] CLASS_SIZES = {
		{0, 1, 2, 4, 5, 7, 8, 9, 10, 13, 14, 15, 17, 18, 70, 72, 73, 74, 76, 78, 80, 82, 96},
		{1, 3, 11, 16, 19, 71, 77, 79, 81, 97},
		{2, 6, 12, 20, 75, 99},
	};
	/**
	 * s[0] is the size. Classes start at index 1. -1 means the class has no battle sprites, and
	 * fight() skips it.
	 */
	static int classSize(int c) {
		for (int[] s : CLASS_SIZES)
			for (int i = 1; i < s.length; i++)
				if (s[i] == c) return s[0];
		return -1;
	}
	// colour of class c in every sprite file (1..14)
	static int classColour(int c) {
		// Always 1..14, never 0 (transparent) or 15 (black). For example, class 3 gives 1 + 15 %
		// 14 = 2.
		return 1 + c * 5 % 14;
	}

	public static void main(String[] args) throws IOException {
		put("etc/icon_m.chr", chr(5, 32, 28, MakeData::cursor));
		worldMap();
		subScreens();
		field();
		fight();
		spells();
		music();
		put("save/mark.sav", markSav());
		scripts();
		data();
		maps();
		writePacks();
		int total = 0;
		for (String n : WRITTEN.keySet()) {
			System.out.println(WRITTEN.get(n) + "\t" + n);
			total += WRITTEN.get(n);
		}
		System.out.println(WRITTEN.size() + " files, " + total + " bytes");
	}

	// mouse cursors 5x32 (Mouse.MS_WRT__ shows the four planes as the colour, so 7 is light grey):
	// 0..19 arrows outlined in 15 (opaque black), 20..27 click/busy animation, a box filling up
	static int cursor(int k, int x, int y) {
		if (k >= 20) {
			if (x < 2 || y < 2 || x > 21 || y > 21) return 0;
			return x == 2 || y == 2 || x == 21 || y == 21 ? 15 : y > 20 - (k % 4 + 1) * 4 ? 14 : 7;
		}
		// The arrow colours repeat every 6 cursors: cursor 0 is 7 and cursor 1 is 13, as MainTest
		// checks.
		if (inArrow(x, y)) return new int[] {7, 13, 11, 14, 5, 3}[k % 6];
		// Any pixel next to the arrow becomes the black outline.
		return inArrow(x - 1, y) || inArrow(x + 1, y) || inArrow(x, y - 1) || inArrow(x, y + 1) ? 15 : 0;
	}

	static boolean inArrow(int x, int y) {
		return y >= 1 && y < 20 && x >= 1 && x <= 1 + y * 2 / 3 || y >= 12 && y < 27 && x >= 4 + (y - 12) / 2 && x < 8 + (y - 12) / 2;
	}

	//--------------------------------------------
	// World map (WMap.WMAP_INIT, WCPANEL_DISP)
	static void worldMap() {
		// the frame shows the three icons (invade, formation, system) where WM_PNAL has them
		Pix frame = win(80, 400, 8, 7);
		// The An header goes first, so the PICT starts at 80.
		img("etc/wmframe.img", an(), pict(80, 400, 15, 0, (k, x, y) -> y >= 336 && y < 384 && (x >= 96 && x < 144 || x >= 248 && x < 296) ? (x < 200 ? 2 : 1)
				: y >= 336 && y < 376 && x >= 176 && x < 208 ? 4 : frame.c(k, x, y)));
		// the 608x800 map in four strips of 200 lines, stored by WMap.ONE_DIET
		String[] wm = {"wm01u", "wm01d", "wm02u", "wm02d"};
		int[] wmc = {4, 12, 6, 5};
		for (int q = 0; q < 4; q++) {
			int col = wmc[q], top = q * 200;
			// top carries the strip's place in the whole map, so the 64-dot grid lines run across
			// strip borders.
			img("etc/" + wm[q] + ".img", pict(76, 200, 15, 0, (k, x, y) -> x % 64 == 0 || (y + top) % 64 == 0 ? 1 : col));
		}
		// icons (WICON_GTBL, WM_PNAL): invade 1..3 and system 7..12 are 6x48, formation 4..6 is 4x40
		int[] ic = {2, 10, 14, 4, 12, 14, 1, 9, 13, 11, 13, 9};
		byte[][] wi = new byte[12][];
		for (int i = 0; i < 12; i++) {
			// Icons 3..5 are the formation icons, 4 x 40. The others are 6 x 48.
			int w = i >= 3 && i < 6 ? 4 : 6, h = w == 4 ? 40 : 48;
			wi[i] = pict(w, h, 15, 0, win(w, h, ic[i], 15));
		}
		img("etc/wmicon.img", wi);
		// unit panel (22x64 at each WCHRPANEL_GTBL slot) and the scroll strip at 1354 (CHR_PANEL 74,16..332)
		img("etc/wmicon2.img", pict(22, 64, 15, 0, win(22, 64, 1, 15)), pict(4, 320, 15, 0, win(4, 320, 8, 7)));
		// 16 header bytes, then raw planes.
		put("etc/chrback.img", new byte[16], raw(4, 32, 0, flat(1)));
		// flags: patterns 0..2 free country, 3..5 occupied, 3 waving frames each
		put("etc/flag.chr", chr(4, 32, 6, (k, x, y) -> x >= 2 && x < 4 && y >= 2 && y < 30 ? 7
				: x >= 4 && x < 22 + k % 3 * 3 && y >= 3 + k % 3 && y < 15 + k % 3 ? (k < 3 ? 10 : 9) : 0));
		put("etc/star.chr", chr(2, 16, 2, (k, x, y) -> Math.abs(x - 8) + Math.abs(y - 8) < 7 ? (k == 0 ? 14 : 6) : 0));
		byte[] bar = new byte[0];
		for (int p = 1; p <= 10; p++) {
			int pp = p;
			// Every piece is preceded by its own 16-byte header.
			bar = cat(bar, new byte[16], p <= 5 ? raw(1, 16, 0, (k, x, y) -> barPiece(pp, x, y, 8, 16)) : raw(2, 8, 0, (k, x, y) -> barPiece(pp, x, y, 16, 8)));
		}
		put("etc/bar.img", bar);
		// "go" button of the invade panel, written at 26920 (CHR_PANEL 40,345 4x32)
		img("etc/wmfover.img", pict(4, 48, 15, 0, win(4, 48, 10, 15)));
	}

	// scroll bar pieces (Bar.java): 1..3 knob ends/middle, 4..5 track (1x16); 6..8 knob, 9..10 track (2x8)
	static int barPiece(int p, int x, int y, int W, int h) {
		// Pieces 1..3 and 6..8 are knob parts, 4..5 and 9..10 track. End pieces carry a border on
		// their outer edge only.
		boolean knob = p <= 3 || p >= 6 && p <= 8;
		boolean edge = p <= 5 ? y == 0 || y == h - 1 || (p == 1 || p == 4) && x == 0 || p == 2 && x == W - 1
				: x == 0 || x == W - 1 || (p == 6 || p == 9) && y == 0 || p == 7 && y == h - 1;
		return edge ? 0 : knob ? 15 : 8;
	}

	//--------------------------------------------
	// Formation, status, items, runes (Const.CONST_INIT, Person, Rune.RUNE_USE_INIT)
	static void subScreens() {
		// icons (CICON_GTBL, CICON_PANEL 4x40): normal, pressed, then 4/2/2/4 animation frames
		int[] first = {1, 7, 11, 15, 21}, base = {2, 4, 5, 6};
		// the frame shows the icons (byte column, line) and the scroll arrows at the ends of the bars
		// (units: bar line 360, panels 16..240 / 240..464; characters: bar line 264, panels 472..536 / 552..616)
		int[][] oicon = {{64, 296}, {72, 296}, {60, 344}, {68, 344}};
		Pix oback = win(80, 400, 3, 7);
		img("etc/oframe.img", pict(80, 400, 15, 0, (k, x, y) -> {
			for (int i = 0; i < 4; i++)
				if (x >= oicon[i][0] * 8 && x < oicon[i][0] * 8 + 32 && y >= oicon[i][1] && y < oicon[i][1] + 40)
					return win(4, 40, base[i], 15).c(k, x - oicon[i][0] * 8, y - oicon[i][1]);
			return arrow(x, y, 44, 368, -1) || arrow(x, y, 444, 368, 1) || arrow(x, y, 484, 272, -1) || arrow(x, y, 604, 272, 1) ? 7 : oback.c(k, x, y);
		}));
		byte[][] oi = new byte[20][];
		for (int i = 0; i < 4; i++)
			for (int n = first[i]; n < first[i+1]; n++) {
				// First frame in the base colour, second in its bright form (+8). Further frames
				// alternate 14 and 15.
				int col = n == first[i] ? base[i] : n == first[i] + 1 ? base[i] + 8 : (n & 1) != 0 ? 14 : 15;
				oi[n-1] = pict(4, 40, 15, 0, win(4, 40, col, 15));
			}
		img("etc/oicon.img", oi);
		put("chr/item.chr", chr(4, 32, 72, (k, x, y) -> x >= 4 && x < 28 && y >= 4 && y < 28 ? (x + y + k) % 8 < 2 ? 15 : 1 + k % 14 : 0));
		// 1 unit panel (FORMPANEL_GTBL step 28x112), 2 empty panel, 3 character panel at 1282 (above
		// the item panel at line 200), 4 item panel at VA_ITEM (4x3 items of 8 bytes, ITEM_YL 136),
		// 5..7 formation cell frames S/M/L (DISP_1FORM)
		img("etc/stat.img", pict(28, 112, 15, 0, win(28, 112, 1, 15)), pict(28, 112, 15, 0, win(28, 112, 8, 7)),
				pict(49, 184, 15, 0, win(49, 184, 1, 15)), pict(34, 136, 15, 0, (k, x, y) -> arrow(x, y, 18, 120, -1) || arrow(x, y, 258, 120, 1) ? 7 : win(34, 136, 1, 15).c(k, x, y)),
				pict(4, 32, 15, 0, win(4, 32, 0, 12)), pict(4, 64, 15, 0, win(4, 64, 0, 13)), pict(8, 64, 15, 0, win(8, 64, 0, 14)));
		// stones 1..25, then the same stones lifted (Rune.RUNE_PUSH_ draws stone + 25)
		int[] rcol = {1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14};		// not 5, the panel's colour
		// Lifted stones (k >= 25) are drawn 3 lines higher over a grey shadow. k % 25 picks the
		// same stone, and % 13 its colour.
		put("chr/rstone.chr", chr(4, 32, 50, (k, x, y) -> { int yy = y + k / 25 * 3;
			return (x - 16) * (x - 16) + (yy - 16) * (yy - 16) < 196 ? (Math.abs(x - 16) < 2 && Math.abs(yy - 16) < 7 ? 15 : rcol[k % 25 % 13]) : k >= 25 && (x - 16) * (x - 16) + (y - 13) * (y - 13) < 240 ? 7 : 0; }));
		// panel at 0xa24 (bytes 36..60, lines 32..272 around the stones), with the 3 slots at 4518 (bytes 2, 6, 10,
		// line 24) and the switch at 4532 (byte 16); then 3 switch frames
		Pix rback = win(24, 240, 5, 15), rswitch = win(4, 32, 6, 15);
		img("etc/rpanel.img", pict(24, 240, 15, 0, (k, x, y) -> y >= 24 && y < 56 && x >= 128 && x < 160 ? rswitch.c(k, x - 128, y - 24)
				: y >= 24 && y < 56 && x >= 16 && x < 112 ? (y == 24 || y == 55 || (x - 16) % 32 == 0 || (x - 16) % 32 == 31 ? 7 : 0) : rback.c(k, x, y)),
				pict(4, 32, 15, 0, win(4, 32, 6, 15)),
				pict(4, 32, 15, 0, win(4, 32, 14, 15)), pict(4, 32, 15, 0, win(4, 32, 15, 0)));
	}

	// a triangle of 12 x 12 pointing left (dir -1) or right (1) from its tip at tx, cy
	static boolean arrow(int x, int y, int tx, int cy, int dir) {
		// d is the distance from the tip against the pointing direction. The triangle is 12 wide
		// and opens by half a line per dot.
		int d = (x - tx) * -dir;
		return d >= 0 && d < 12 && Math.abs(y - cy) * 2 <= d;
	}

	static byte[] markSav() {
		byte[] b = new byte[1024];
		// 0xFF at 128 + 8 * k marks each of the 8 save slots empty. A save overwrites its slot's
		// mark.
		for (int k = 0; k < 8; k++) b[128 + 8*k] = (byte)0xFF;
		return b;
	}

	//--------------------------------------------
	// Field (Init.FIELD_DATAREAD, FACE_T, COMPLE/DEFEAT, FORT_READ_T, TosCHR_ALLREAD)
	static void field() {
		// icon places: u16 byte column, u16 line, for wait, pigeon, status, rune, system, pause
		byte[] st = new byte[24];
		for (int i = 0; i < 6; i++) {
			int col = 2 + i % 3 * 8, row = i < 3 ? 216 : 256;
			st[i*4] = (byte)col;
			st[i*4+2] = (byte)row;
			st[i*4+3] = (byte)(row >> 8);
		}
		put("etc/icon_st.dat", st);
		// side panel 28x400 (the 192x192 minimap at x 16..208, y 16..208 shown dark), then 6 icons normal/pressed
		byte[][] fi = new byte[13][];
		Pix side = win(28, 400, 8, 7);
		// The minimap area is colour 0.
		fi[0] = pict(28, 400, 15, 0, (k, x, y) -> x >= 16 && x < 208 && y >= 16 && y < 208 ? 0 : side.c(k, x, y));
		int[] icol = {2, 4, 1, 5, 6, 3};
		// Entry 1 + i: even i is the normal icon and odd i the pressed one, the same colour plus
		// 8.
		for (int i = 0; i < 12; i++) fi[i+1] = pict(6, 32, 15, 0, win(6, 32, icol[i/2] + i % 2 * 8, 15));
		img("etc/icon.img", fi);
		// text frames for TK_WIN(.., 43, 6) and (.., 43, 5): WINS_X 45, WINS_Y 168 / 144
		img("etc/facewin.img", pict(45, 168, 15, 0, win(45, 168, 1, 15)), pict(45, 144, 15, 0, win(45, 144, 1, 15)));
		// sky: night, morning, day, evening
		int[] sky = {1, 5, 13, 2};
		byte[][] ti = new byte[4][];
		for (int i = 0; i < 4; i++) ti[i] = pict(6, 32, 15, 0, win(6, 32, sky[i], 7));
		img("etc/time.img", ti);
		// weather: fine, rain, fog, storm, snow
		int[] wc = {14, 9, 13, 11, 7};
		put("etc/wemark.chr", chr(4, 32, 5, (k, x, y) -> x > 0 && y > 0 && x < 31 && y < 31 ? wc[k] : 0));
		// night mask: PICT 49x320 one plane at 0, decoded to PAGE_BUFF+0x8000 and copied with the
		// rest of PAGE_BUFF to PMEM_PAGE 0x8000..0xFFFF; the rain/fog mask read at PMEM_PAGE 0xC000
		// (Scrol.FOG/RAIN, 49x320 raw) therefore comes from file offset 0xC000
		byte[] dark = pict(49, 320, 1, 0, (k, x, y) -> (x & 1) == 0 && (y & 1) == 0 ? 1 : 0);
		byte[] rain = planes(49, 320, 0, (k, x, y) -> (x + 1000 - y / 3) % 23 == 0 && (x / 23 + y / 40) % 3 != 0 ? 1 : 0)[0];
		// The padding makes the rain mask start exactly at file offset 0xC000. It only works while
		// the night mask stays under 0xC000 bytes.
		img("etc/dark.img", dark, new byte[0xC000 - dark.length], rain);
		put("etc/kame.chr", chr(8, 24, 1, 12));
		put("etc/hato.chr", chr(2, 48, 1, 7));
		// birds: frames 0..3 (+4 for the enemy's), wings up and down
		put("etc/bard.chr", chr(4, 32, 8, (k, x, y) -> Math.abs(y - ((k & 1) == 0 ? 10 + Math.abs(x - 16) / 2 : 22 - Math.abs(x - 16) / 2)) < 2 && x > 2 && x < 30 ? (k < 4 ? 7 : 10) : 0));
		put("etc/hatom.chr", chr(2, 16, 1, 14));
		put("etc/hatobs.dat", new byte[16]);
		// stage clear / game over, written at 10256 (byte 16, line 128)
		img("etc/occup.img", pict(48, 144, 15, 0, win(48, 144, 9, 15)));
		img("etc/defeat.img", pict(48, 144, 15, 0, win(48, 144, 2, 15)));
		// faces: back = An header + 47x160 at 80; face = 47x160, colour 0 transparent
		int[] back = {1, 4, 5}, skin = {14, 6, 13};
		for (int n = 1; n <= 3; n++) {
			int s = skin[n-1];
			img(String.format("face/back%03d.img", n), an(), pict(47, 160, 15, 0, win(47, 160, back[n-1], 7)));
			img(String.format("face/face%03d.img", n), pict(47, 160, 15, 0, (k, x, y) -> face(x, y, s)));
		}
		// field sprites of classes 1..140: 10 blocks of 4624 bytes per file; class c = 10*file + block + 1
		for (int f = 0; f < 14; f++) {
			byte[] fp = new byte[0];
			for (int b = 0; b < 10; b++) fp = cat(fp, chr(4, 32, 9, walker(classColour(10*f + b + 1))));
			put(String.format("fchr/fp%03d.chr", f), fp);
		}
		// 141: the leader mark of the formation grids (Const.FORM_DISP), a small flag in the cell's top-left corner
		put("fchr/f141.chr", chr(4, 32, 9, (k, x, y) -> x >= 1 && x < 14 && y >= 1 && y < 11 ? (x == 1 || y == 1 || x == 13 || y == 10 ? 15 : 14) : 0));
		put("fchr/f142.chr", chr(4, 32, 9, walker(13)));
		put("fchr/f143.chr", chr(4, 32, 9, walker(11)));
		put("fchr/f144.chr", chr(4, 32, 9, walker(7)));
	}

	// field sprite: a box, the black bar marks the frame
	static Pix walker(int col) {
		return (k, x, y) -> x < 4 || x >= 28 || y < 2 ? 0 : y >= 4 + 3*k && y < 6 + 3*k ? 15 : col;
	}

	// an oval face with eyes and a mouth (15 = opaque black)
	static int face(int x, int y, int skin) {
		// dx²/3600 + dy²/4096 <= 1: an oval with a half-width of 60 and a half-height of 64 around
		// 188, 84.
		long dx = x - 188, dy = y - 84;
		if (dx * dx * 4096 + dy * dy * 3600 > 3600L * 4096) return 0;
		if ((x - 166) * (x - 166) + (y - 70) * (y - 70) < 30 || (x - 210) * (x - 210) + (y - 70) * (y - 70) < 30) return 15;
		if (y >= 112 && y < 116 && x >= 170 && x < 206) return 15;
		return skin;
	}

	//--------------------------------------------
	// Fight (F_Init.FIGHT_INIT, DISP_FBACK, READ_1CHR)
	static final String[] TERRAIN = {"sogen", "iwaba", "mori", "jungle", "river", "swamp", "tori_s", "tori_k", "iseki", "hasi", "so_jyou", "t_siro", "t_siro1"};
	static final int[] TERRAIN_COL = {12, 8, 4, 6, 9, 5, 14, 3, 7, 2, 11, 10, 13};

	static final int[] FC = {2, 4, 5, 6, 3};
	// which of rune, window, run away, damage window, status window is at x, y (Fight.FICON_PANEL), or -1
	static int ficonAt(int x, int y) {
		// Byte column and line of each icon. Each icon is 32 dots wide and 40 lines high.
		int[][] p = {{64, 296}, {72, 296}, {56, 344}, {64, 344}, {72, 344}};
		for (int i = 0; i < 5; i++) if (x >= p[i][0] * 8 && x < p[i][0] * 8 + 32 && y >= p[i][1] && y < p[i][1] + 40) return i;
		return -1;
	}

	static void fight() {
		for (int t = 0; t < TERRAIN.length; t++) {
			int col = TERRAIN_COL[t];
			Pix bg = (k, x, y) -> y < 120 ? 1 : y == 120 ? 15 : col;
			img("bg/" + TERRAIN[t] + "1.img", an(), pict(40, 400, 15, 0, bg));
			// The second half covers screen x 320..639, so the icon lookup is shifted by 320.
			img("bg/" + TERRAIN[t] + "2.img", pict(40, 400, 15, 0, (k, x, y) -> ficonAt(x + 320, y) >= 0 ? FC[ficonAt(x + 320, y)] : bg.c(k, x, y)));
		}
		// 5 icons (FICON_GTBL, FICON_PANEL 4x40): normal, hover, pressed; the right half of the background shows them
		int[] fc = FC;
		byte[][] ficon = new byte[15][];
		// For each icon: normal in its colour, hover 8 brighter, pressed in black with a colour 0
		// line.
		for (int i = 0; i < 15; i++) ficon[i] = pict(4, 40, 15, 0, win(4, 40, i % 3 == 0 ? fc[i/3] : i % 3 == 1 ? fc[i/3] + 8 : 15, i % 3 == 2 ? 0 : 15));
		img("etc/ficon.img", ficon);
		// target marks 0..2 and status marks 3..5 (Fight.MARK_STAT), 2x32
		put("etc/fmark.chr", chr(2, 32, 6, (k, x, y) -> k < 3 ? (y >= 4 + 2*k && y < 12 + 2*k && Math.abs(2*x - 15) < 2 * (12 + 2*k - y) ? 14 : 0)
				: (Math.abs(x - 8) + Math.abs(y - 16) < 7 ? 13 : 0)));
		// status window (SWINDOW, WINDOWS_DRAG 16,168) and damage window (DWINDOW 26,40)
		img("etc/fstat2.img", pict(16, 168, 15, 0, win(16, 168, 1, 15)));
		img("etc/dmgstat.img", pict(26, 40, 15, 0, win(26, 40, 1, 10)));
		byte[] neg = new byte[2592];
		Arrays.fill(neg, (byte)0xFF);
		put("etc/deadneg.bin", neg);
		// one-plane arrows S 2x16 at 0, M 2x32 at 32, L 4x32 at 96; enemy copies (pointing up) at +224
		byte[] ar = new byte[448];
		for (int e = 0; e < 2; e++) {
			arrow(ar, e*224, 2, 16, e == 1);
			arrow(ar, e*224 + 32, 2, 32, e == 1);
			arrow(ar, e*224 + 96, 4, 32, e == 1);
		}
		put("etc/arrow.dat", ar);
		// action panel 18x48 raw at +2720 (ACT_ICON_PUT reads 0x100AA0); file ends where acticng.dat starts
		byte[] act = new byte[6400];
		byte[] panel = raw(18, 48, 0, win(18, 48, 1, 15));
		// The panel is 18 * 48 * 4 = 3456 bytes from 2720, ending at 6176, inside the 6400.
		System.arraycopy(panel, 0, act, 2720, panel.length);
		put("etc/acticn.img", act);
		// action icons 4x32 raw, 512 bytes each: icon = action-1 (1..29), 25 (30..52), action-32 (>= 60);
		// 72 icons cover every action number up to 103 (0x101900 + 36864 < windows.img at 0x10D000)
		byte[] ag = new byte[0];
		// 4 x 32 x 4 planes = 512 bytes each. 72 icons make 36864 bytes.
		for (int i = 0; i < 72; i++) ag = cat(ag, raw(4, 32, 0, win(4, 32, 1 + i % 14, 15)));
		put("etc/acticng.dat", ag);
		// formation window 12x152 raw at +16: 8 rows x 5 cells of 2x16 from line 16, byte 1
		put("etc/windows.img", new byte[16], raw(12, 152, 0, (k, x, y) -> {
			// Lines every 16 dots: x 8..88 is 5 cells and y 16..144 is 8 rows.
			boolean grid = x >= 8 && x <= 88 && y >= 16 && y <= 144 && ((x - 8) % 16 == 0 || (y - 16) % 16 == 0);
			return grid ? 8 : win(12, 152, 1, 15).c(k, x, y);
		}));
		put("etc/hisi.img", new byte[16], planes(12, 48, 0, (k, x, y) -> {
			int d = Math.abs(2*x - 95) + 2 * Math.abs(2*y - 47);
			return d >= 80 && d < 96 ? 1 : 0;
		})[0]);
		put("chr/dam_1.chr", chr(12, 96, 6, (k, x, y) -> {
			int m = 4 + 12 * (k % 3);
			return x >= m && x < 96 - m && y >= m && y < 96 - m ? (k < 3 ? 14 : 10) : 0;
		}));
		// battle sprites: S 12x96x6, M 18x144x6, L 24x192x3 + "la" 24x192x3; r = player side, f = enemy side
		String[] sz = {"s", "m", "l"};
		int[][] geo = {{12, 96, 6}, {18, 144, 6}, {24, 192, 3}};
		for (int c = 1; c < 150; c++) {
			int s = classSize(c);
			if (s < 0) continue;
			for (int side = 0; side < 2; side++) {
				String name = String.format("chr/b%03d%s%s", c, side == 0 ? "r" : "f", sz[s]);
				int[] g = geo[s];
				put(name + ".chr", chr(g[0], g[1], g[2], fighter(g[0], g[1], classColour(c), side == 1, 0)));
				// L sprites hold 3 frames per file. The "a" file draws frames 3..5 through frame0.
				if (s == 2) put(name + "a.chr", chr(g[0], g[1], g[2], fighter(g[0], g[1], classColour(c), side == 1, 3)));
			}
		}
	}

	// one-plane arrow pointing down (up for the enemy), w bytes x h lines
	static void arrow(byte[] a, int off, int w, int h, boolean up) {
		int W = w * 8;
		byte[] p = planes(w, h, 0, (k, x, y) -> {
			int yy = up ? h - 1 - y : y;
			return Math.abs(2*x - W + 1) < (yy < h / 2 ? W / 3 : 2 * (h - yy) * W / h) ? 1 : 0;
		})[0];
		System.arraycopy(p, 0, a, off, p.length);
	}

	// battle sprite: box in the class colour; a black stripe on the facing side; attack frames (3..5) carry a yellow bar
	static Pix fighter(int w, int h, int col, boolean enemy, int frame0) {
		int W = w * 8, m = h / 8;
		return (k, x, y) -> {
			if (x < m || x >= W - m || y < m || y >= h - 1) return 0;
			if (x == m || x == W - m - 1 || y == m || y == h - 2) return 15;		// outline: seen on every background
			// Frame 3 puts the bar at m + h / 8, and each later frame moves it down h / 8.
			int f = k + frame0, bar = m + (f - 2) * h / 8;
			if (f >= 3 && y >= bar && y < bar + h / 16) return 14;
			// Black stripe on the side the sprite faces: left for enemies, right for the player's
			// side.
			if (enemy ? x < m + W / 16 : x >= W - m - W / 16) return 15;
			return col;
		};
	}

	//--------------------------------------------
	// Spells (F_Init.MAGIC_READ_M*, Magic2)
	static void spells() {
		// raw frames, colour 15 = transparent; counts = MAGIC_PATHEAD sizes (more frames -> AIOOBE)
		String[] mf = {"m1", "m2", "m3", "m4", "m5", "m6", "m8", "m9", "ms"};
		int[] mn = {17, 32, 32, 32, 7, 7, 32, 32, 7};
		for (int i = 0; i < mf.length; i++) {
			byte[][] fr = new byte[mn[i]][];
			for (int k = 0; k < mn[i]; k++) {
				int col = 1 + (i * 3 + k) % 14;
				// The box leaves a margin of colour 15, the transparent colour of these frames.
				fr[k] = rawPict(6, 48, (kk, x, y) -> x > 3 && x < 44 && y > 3 && y < 44 ? col : 15);
			}
			img("chr/" + mf[i] + ".img", fr);
		}
		img("etc/kumori.img", pict(80, 400, 1, 0, (k, x, y) -> (x / 64 + y / 48) % 3 == 0 && ((x + y) & 1) == 0 ? 1 : 0));
		// aurora: two 34x350 curtains, 15 = transparent
		byte[][] ol = new byte[2][];
		for (int i = 0; i < 2; i++) {
			int ii = i;
			ol[i] = pict(34, 350, 15, 0, (k, x, y) -> ((x + y / 7 + ii * 20) / 24) % 3 == 0 && y > 20 && y < 330 ? 10 + (y / 80 + ii) % 4 : 15);
		}
		img("etc/olora.img", ol);
		put("etc/flare.dat", flare());
		// summons (Magic2.SAMM_*): frames x width x height; colour 0 transparent
		int[][] sm = {{10, 30, 240}, {3, 30, 240}, {3, 30, 240}, {6, 24, 192}, {10, 16, 192}, {5, 16, 192}, {15, 20, 160}, {3, 24, 192}, {4, 24, 192}, {5, 22, 176}};
		for (int n = 1; n <= 10; n++) {
			int[] s = sm[n-1];
			byte[][] fr = new byte[s[0]][];
			for (int k = 0; k < s[0]; k++) {
				int W = s[1] * 8, h = s[2], col = 1 + (n * 3 + k) % 14;
				fr[k] = pict(s[1], h, 15, 0, (kk, x, y) -> {
					long dx = 2 * x - W + 1, dy = 2 * y - h + 1;
					// long, because W² * h² overflows int. For example, 240⁴ = 3,317,760,000.
					return dx * dx * h * h + dy * dy * W * W < (long)W * W * h * h ? col : 0;
				});
			}
			img(String.format("etc/samm%03d.img", n), fr);
		}
	}

	// flare (Magic2.FLARE): header, one bit per plotted point, then 2-bit colour codes
	static byte[] flare() {
		int cx = 196, cy = 160, r1 = 120, r2 = 240;
		int n = 0;
		// Rings 1..r2 - 1, one per radius up to r1, every second radius after it. The count must
		// equal what FLARE plots, or the bit table is the wrong length.
		for (int r = 1; r < r2; r++) {
			n += ring(cx, cy, r);
			if (r >= r1) r++;
		}
		byte[] bits = new byte[(n + 7) / 8];
		ByteArrayOutputStream cols = new ByteArrayOutputStream();
		int seed = 12345, ones = 0, cb = 0;
		for (int i = 0; i < n; i++) {
			// Fixed seed with wrapping int arithmetic, so every run writes the same file.
			seed = seed * 1103515245 + 12345;
			if ((seed >>> 16) % 3 != 0) continue;
			bits[i / 8] |= 1 << (i % 8);
			// Two bits per set point, 4 to a byte, lowest bits first.
			cb |= (seed >>> 20 & 3) << (ones % 4 * 2);
			if (++ones % 4 == 0) {
				cols.write(cb);
				cb = 0;
			}
		}
		// The last, partial byte is always written, even when it is empty.
		cols.write(cb);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		s16(o, cx); s16(o, cy); s16(o, r2); s16(o, r1); s16(o, r2);
		o.write(14); o.write(15); o.write(11); o.write(13);
		s16(o, bits.length);
		// Header, point bits, 2 zero bytes, then the colour codes.
		return cat(o.toByteArray(), bits, new byte[2], cols.toByteArray());
	}

	// number of points FLARE.circle_proc plots (inside the screen) for ring cx
	static int ring(int cx0, int cy0, int cx) {
		// The same steps as FLARE.circle_proc, with coordinates halved. Only points inside 640 x
		// 400 are counted.
		int n = 0, xi = 0, yi = cx, dd = (1 - cx) * 2;
		while (yi >= 0) {
			int ax = xi / 2, dx = yi / 2;
			int[][] p = {{cx0 + ax, cy0 + dx}, {cx0 - ax, cy0 + dx}, {cx0 + ax, cy0 - dx}, {cx0 - ax, cy0 - dx}};
			for (int[] q : p)
				if (q[0] >= 0 && q[0] < 640 && q[1] >= 0 && q[1] < 400) n++;
			if (dd < 0) {
				if ((dd + yi) * 2 - 1 <= 0) {
					xi++;
					dd += 2 * xi + 1;
					continue;
				}
			} else if (dd > 0) {
				if ((dd - xi) * 2 - 1 > 0) {
					yi--;
					dd += -2 * yi + 1;
					continue;
				}
			}
			xi++;
			yi--;
			dd += (1 + xi - yi) * 2;
		}
		return n;
	}

	//--------------------------------------------
	// Music: midi/m-01..m-20
	static final int[] PROGS = {0, 4, 11, 19, 24, 40, 46, 48, 52, 56, 60, 68, 71, 73, 80, 88, 6, 13, 33, 105};

	static void music() {
		for (int n = 1; n <= 20; n++) put(String.format("midi/m-%02d.mid", n), midi(n));
	}

	// format-0 SMF; Music plays the track from byte 0x16, 48 ticks per quarter note; the loop marker
	// (SysEx of maker 67, length 7, bytes 4 and 5 = 0F 00) makes the end of the track jump back to it
	static byte[] midi(int n) {
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		// Microseconds per quarter note. For example, n = 3 gives 500000, which is 120 a minute.
		int tempo = 400000 + n % 5 * 50000, root = 48 + n * 5 % 12, seed = n * 7919 + 17;
		int[] scale = {0, 2, 4, 7, 9, 12, 14, 16};
		ev(t, 0, 0xFF, 0x51, 3, tempo >> 16, tempo >> 8 & 255, tempo & 255);
		ev(t, 0, 0xC0, PROGS[n - 1]);
		ev(t, 0, 0xC1, 32 + n % 8);
		ev(t, 0, 0xB0, 7, 100);
		ev(t, 0, 0xB1, 7, 80);
		ev(t, 0, 0xF0, 6, 67, 0, 0, 0x0F, 0, 0xF7);
		for (int i = 0; i < 16; i++) {
			seed = seed * 1103515245 + 12345;
			// The bass alternates between root and fifth every 4 notes.
			int note = root + 12 + scale[(seed >>> 16) % scale.length], bass = root - 12 + (i / 4 % 2 == 0 ? 0 : 7);
			ev(t, 0, 0x90, note, 96);
			ev(t, 0, 0x91, bass, 80);
			// 24 ticks is an eighth note at 48 per quarter. Every fourth note is held twice as
			// long.
			ev(t, i % 4 == 3 ? 48 : 24, 0x80, note, 0);
			ev(t, 0, 0x81, bass, 0);
		}
		ev(t, 24, 0xFF, 0x2F, 0);
		byte[] tr = t.toByteArray();
		int l = tr.length;
		// Header: length 6, format 0, 1 track, 48 ticks per quarter. The track length is
		// big-endian.
		return cat(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 48, 'M', 'T', 'r', 'k', (byte)(l >> 24), (byte)(l >> 16), (byte)(l >> 8), (byte)l}, tr);
	}

	static void ev(ByteArrayOutputStream t, int delta, int... b) {
		// At most 2 bytes of delta, enough for values up to 16383. The deltas used here are at
		// most 48.
		if (delta > 127) t.write(0x80 | delta >> 7);
		t.write(delta & 127);
		for (int x : b) t.write(x);
	}

	//--------------------------------------------
	// Scripts (talk/*.tos), written with talk() and tos() below. Packs other than mess, system,
	// kame and help share Work.SUB_T and are padded to one length by writePacks().
	static void scripts() {
		// errors (Dos.ERROR_M prints talk 3, then talk n, in its own window)
		List<byte[]> t = new ArrayList<>();
		t.add(talk(3, "エラーが起きました", text("\n")));
		int[] errors = {9, 10, 14, 15, 16, 17, 18, 19, 27, 28, 29, 30, 31, 32, 33, 35, 37, 38, 39, 41, 100, 173, 197, 199};
		for (int e : errors) t.add(talk(e, "番号 " + e));
		tos("mess", t.toArray(new byte[0][]));

		t = new ArrayList<>();
		// map set-up: talk = country (37 for country 1): map, sprites, NPCs, river animation (chips 4, 11; system
		// menu "背景アニメ"), music, landing, then the map's pack
		for (int m = 2; m <= 37; m++) {
			// Country 1 uses talk 37, so there is no talk 36.
			if (m == 36) continue;
			int c = m == 37 ? 1 : m;
			t.add(talk(m, sub(0x1D, "xm01"), sub(0x12), sub(0x1E), sub(0x8D, 0), sub(0x1F, 1), sub(0x20, 4, 0, 4, 11), sub(0x0C, 1 + c % 3),
				cmd(0x11, var(1), c, var(2), bossNo(c)), cmd(0x0B, 14, 240),
				sub(0x84, 6, 32), sub(0x02, "xp01", 1)));
		}
		t.add(talk(240, sub(0x02, "xp01", 2)));		// resuming a saved field: no landing
		t.add(talk(60, "を手に入れた！", sub(0x4C)));
		t.add(talk(63, cmd(6, 31, 10, 40, 1)));
		t.add(talk(64, "の部隊が敵と戦闘！", sub(0x4C)));
		t.add(talk(0x41, cmd(6), "（デバッグ）戦闘を終わります", sub(0x4C)));
		t.add(talk(0x42, cmd(6), "逃げられなかった！", sub(0x4C)));
		t.add(talk(0x72, cmd(6), "敵の国の城を落とせば、その国を占領できます\n全部の国を占領すれば勝ちです"));
		String[] labels = {"ＨＰ", "攻撃", "防御", "魔力", "敏捷"};
		for (int i = 0; i < 5; i++) t.add(talk(100 + i, labels[i]));
		t.add(talk(110, "部隊を選んでください"));
		t.add(talk(111, "出撃する部隊を選択"));
		t.add(talk(115, "部隊もキャラクターもいません"));
		t.add(talk(116, "出撃できる部隊がいません"));
		t.add(talk(119, cmd(6), "この国には、４、７、２１、２６の国を\n占領してからでないと攻め込めません"));
		t.add(yesNo(190, "待ち伏せしますか？", true));
		t.add(yesNo(192, "ゲームを終了しますか？", true));
		t.add(yesNo(206, "この国から撤退しますか？", false));
		t.add(talk(235, cmd(6, 20, 18, 40, 1), "この国は占領しています", cmd(6, 26, 24, 20, 2), "移動だけする\n中に入る", sub(0x88, 1), sub(0x06, 249, 250)));
		t.add(talk(249, cmd(0x0A, 19)));
		t.add(talk(250, cmd(0x09, 19)));
		t.add(talk(200, "セーブ      ロード\n勝利条件    表示\n戦闘アニメ  背景アニメ\n音楽        終了"));
		t.add(talk(201, "セーブ      ロード\n撤退        表示\n戦闘アニメ  背景アニメ\n音楽        終了"));
		t.add(talk(208, "カラー\nモノクロ"));
		t.add(talk(210, "背景アニメあり\n背景アニメなし"));
		t.add(talk(211, "戦闘アニメあり\n戦闘アニメなし"));
		t.add(talk(220, "（空き）"));
		t.add(talk(221, "日数"));		// save list: area, 日数 + day, members + 人
		t.add(talk(222, "人"));
		t.add(talk(224, "セーブしました"));
		t.add(talk(226, "上書きする\nやめる"));
		t.add(talk(227, "ロードする\nやめる"));
		t.add(talk(228, "ワールドマップ"));
		t.add(talk(237, "使う\nやめる"));
		// the jukebox: a tune per line, right click leaves
		StringBuilder list = new StringBuilder();
		Object[] jump = new Object[11];
		// One jump per line, including "やめる", which goes to 180.
		for (int i = 0; i < 10; i++) {
			list.append("曲 " + (i + 1) + "\n");
			jump[i] = 170 + i;
			t.add(talk(170 + i, sub(0x0C, new int[] {1, 2, 3, 4, 6, 9, 12, 13, 15, 18}[i]), cmd(7, 230)));
		}
		list.append("やめる");
		jump[10] = 180;
		t.add(talk(230, cmd(6, 34, 4, 16, 11), list.toString(), sub(0x88, 1), sub(0x07, jump)));
		t.add(talk(180, cmd(0x0A, 12)));
		tos("system", t.toArray(new byte[0][]));

		// KAME: the pause banner, ambush and pigeon messages (talk 30 is a menu)
		t = new ArrayList<>();
		t.add(talk(1, "一時停止中"));
		String[][] kame = {{"4", "これ以上、部隊を呼べません"}, {"5", "この部隊は待ち伏せできません"},
			{"6", "部隊は待ち伏せしています"}, {"7", "待ち伏せをやめますか？"}, {"8", "この部隊は鳩を持っていません"},
			{"9", "雨で鳩が飛べません"}, {"10", "鳩が戻ってきました"}, {"13", "暗くて鳩が飛べません"},
			{"14", "援軍がやってきました！"}, {"15", "呼べる部隊がいません"}, {"16", "屋内では鳩は使えません"},
			{"31", "援軍を呼びます"}, {"33", "鳩を偵察に飛ばしました"}, {"100", "敵の鳩が飛んでいきました"}};
		// 5, 7, 8, 16 follow Scrol.SCROLL_TO_CHR, which leaves the hidden page active: draw on the shown one (ACT_D_T)
		for (String[] k : kame) t.add(talk(Integer.parseInt(k[0]), List.of("5", "7", "8", "16").contains(k[0]) ? sub(0x3A) : new byte[0], cmd(6), k[1], sub(0x4C)));
		t.add(talk(11, ""));
		t.add(talk(12, "を発見！", sub(0x4C)));
		t.add(talk(30, "援軍を呼ぶ\n偵察する"));
		t.add(yesNo(190, "待ち伏せをやめますか？", true));
		t.add(talk(249, cmd(0x0A, 19)));
		t.add(talk(250, cmd(0x09, 19)));
		tos("kame", t.toArray(new byte[0][]));

		// HELP: what each icon does
		t = new ArrayList<>();
		String[][] help = {{"2", "侵攻：隣の国へ部隊を出します"}, {"3", "編成：部隊を組み替えます"}, {"4", "システム：セーブ、ロードなど"},
			{"5", "ワールドマップに戻ります"}, {"6", "キャラクターをここに置くと解雇します"}, {"7", "新しい部隊を作ります"},
			{"8", "空の部隊を消します"}, {"15", "ルーンを使います"}, {"16", "隊列の表示を切り替えます"},
			{"17", "戦闘から逃げます"}, {"18", "ダメージの表示を切り替えます"}, {"19", "ステータスの表示を切り替えます"}};
		for (String[] h : help) t.add(talk(Integer.parseInt(h[0]), cmd(6), h[1], sub(0x4C)));
		tos("help", t.toArray(new byte[0][]));

		// country names for the world map
		t = new ArrayList<>();
		for (int m = 1; m <= 35; m++) t.add(talk(m, COUNTRY[m - 1]));
		tos("w_name", t.toArray(new byte[0][]));
	}

	// a question in its own window with a yes / no choice: flag 19 set for "yes" when yesSets
	static byte[] yesNo(int n, String q, boolean yesSets) {
		// The first choice jumps to the first talk. 250 sets flag 19 and 249 clears it.
		return talk(n, cmd(6, 31, 18, 28, 1), q, cmd(6, 37, 24, 12, 2), "はい\nいいえ", sub(0x88, 1),
			sub(0x06, yesSets ? 250 : 249, yesSets ? 249 : 250));
	}

	// Tables (data/*.dat), written with the record writers below
	static final String[] COUNTRY = {
		"アルス", "ベルナ", "カリス", "ドーラ", "エルム", "フォルス", "ガイア", "ハーン", "イリス", "ジール",
		"ケルン", "ラウム", "ミネア", "ノルド", "オルガ", "パルム", "クレタ", "リオン", "サラス", "タウル",
		"ウルス", "ヴェガ", "ワイズ", "ゼノン", "アクア", "ボルタ", "セレス", "ディオ", "エスタ", "ファーン",
		"グラン", "ヘルム", "ニブル", "アスガ", "ミドガ"};
	// class: no, name, hp, ATK, DEF, MAG, AGL, move, range, row actions (front, middle, back: Work.ACTION_TABLE,
	// 1..29 spells, 30.. blows, 80..93 heal/support/summon); the cast's classes and the enemies between them show every kind
	static final Object[][] CLASSES = {
		{1, "ヒロイン", 30, 8, 6, 8, 8, 2, 1, 30, 1, 80},
		{2, "剣士", 28, 10, 7, 2, 6, 2, 1, 30, 31, 82},
		{3, "騎士", 40, 10, 10, 2, 4, 12, 11, 31, 30, 85},
		{4, "魔法使い", 20, 4, 4, 12, 6, 2, 1, 30, 4, 2},
		{5, "僧侶", 22, 5, 5, 10, 6, 2, 1, 30, 81, 90},
		{6, "巨人", 60, 14, 10, 0, 2, 21, 21, 32, 30, 89},
		{7, "弓兵", 22, 8, 5, 3, 8, 3, 2, 30, 33, 34},
		{8, "勇者", 40, 12, 9, 8, 9, 3, 1, 30, 5, 83},
		{9, "賢者", 30, 6, 6, 14, 8, 2, 2, 30, 27, 84},
		{10, "ゴブリン", 16, 6, 4, 0, 6, 2, 1, 30, 30, 30},
		{11, "オーク", 30, 9, 7, 0, 4, 12, 11, 31, 30, 30},
		{12, "ドラゴン", 90, 14, 12, 10, 5, 21, 22, 32, 20, 27},
		{13, "盗賊", 20, 7, 4, 2, 11, 3, 1, 30, 88, 35},
		{14, "魔剣士", 30, 10, 7, 8, 7, 2, 1, 30, 6, 87},
		{15, "聖騎士", 36, 10, 10, 6, 6, 2, 1, 30, 82, 93},
		{16, "ケンタウロス", 34, 10, 7, 2, 10, 13, 12, 30, 33, 30},
		{17, "司祭", 26, 5, 6, 12, 6, 2, 1, 30, 84, 91},
		{18, "大司祭", 32, 6, 7, 14, 7, 2, 2, 30, 86, 92},
		{19, "ゴーレム", 44, 12, 14, 0, 2, 11, 11, 31, 30, 30},
		{20, "魔王", 120, 16, 14, 14, 7, 22, 22, 32, 26, 11},
		{70, "ワシ", 18, 7, 4, 0, 12, 4, 1, 30, 30, 30}, {71, "グリフォン", 30, 9, 6, 0, 10, 13, 11, 30, 30, 30},
		{72, "フクロウ", 16, 5, 4, 6, 9, 4, 1, 30, 1, 1}, {73, "カラス", 14, 6, 3, 0, 12, 4, 1, 30, 30, 30},
		{74, "トナカイ", 24, 8, 6, 0, 8, 3, 1, 30, 30, 30}, {75, "ベヒモス", 70, 14, 12, 0, 3, 21, 21, 32, 30, 30},
		{76, "インプ", 16, 6, 4, 8, 9, 3, 1, 30, 2, 2}, {77, "デーモン", 40, 11, 9, 9, 6, 12, 11, 31, 4, 4},
		{78, "ガーゴイル", 26, 9, 10, 0, 5, 2, 1, 30, 30, 30}, {79, "スケルトン", 24, 8, 6, 0, 5, 12, 11, 30, 30, 30},
		{80, "ゴースト", 18, 5, 4, 9, 8, 3, 1, 3, 3, 3}, {81, "ゾンビ", 30, 8, 8, 0, 3, 12, 11, 30, 30, 30},
		{82, "ワイト", 22, 7, 6, 7, 6, 2, 1, 30, 6, 6}, {96, "サキュバス", 22, 6, 5, 10, 9, 3, 1, 30, 8, 8},
		{97, "バンパイア", 40, 10, 8, 10, 8, 12, 11, 30, 9, 9}, {99, "アークデーモン", 80, 14, 12, 12, 6, 22, 21, 32, 12, 12},
	};
	// characters: id, name, class, sex, hp, unit or 0 (reserve), CH_FLAG
	static final Object[][] CAST = {
		{1, "フィリア", 1, 1, 6, 1, 0}, {2, "アレス", 2, 0, 4, 1, 0}, {3, "ガイ", 3, 0, 4, 2, 0},
		{4, "ミナ", 4, 1, 2, 3, 0}, {5, "セラ", 5, 1, 2, 1, 0}, {6, "ボルグ", 6, 0, 8, 3, 0},
		{7, "リク", 7, 0, 2, 2, 0}, {8, "ノア", 2, 1, 4, 4, 0}, {9, "カイ", 7, 0, 2, 4, 0},
		{10, "エマ", 4, 1, 2, 2, 0}, {11, "ジン", 13, 0, 2, 0, 0}, {12, "ロイ", 2, 0, 4, 0, 0},
		{13, "ルカ", 17, 1, 2, 0, 1}};
	// items: id, name, type (1 weapon, 2 armour, 3 class change, 4 parameter, 5 use, 6 key), hp, ATK, DEF, MAG, AGL, use, attribute
	static final Object[][] ITEMS = {
		{1, "短剣", 1, 0, 2, 0, 0, 1, 0, 0}, {2, "炎の剣", 1, 0, 4, 0, 0, 0, 0, 0x02}, {3, "魔法の杖", 1, 0, 0, 0, 3, 0, 0, 0x04},
		{4, "革の鎧", 2, 0, 0, 2, 0, 0, 0, 0}, {5, "氷の鎧", 2, 0, 0, 4, 0, -1, 0, 0x08},
		{12, "力の実", 4, 0, 2, 0, 0, 0, 0, 0}, {17, "命の実", 4, 5, 0, 0, 0, 0, 0, 0},
		{61, "勇者の証", 3, 0, 0, 0, 0, 0, 0, 0},
		{93, "薬草", 5, 10, 0, 0, 0, 0, 0, 0}, {94, "上薬草", 5, 30, 0, 0, 0, 0, 0, 0},
		{95, "回復の水", 5, 10, 0, 0, 0, 0, 0x80, 0}, {96, "聖水", 5, 30, 0, 0, 0, 0, 0x04, 0},
		{97, "古い鍵", 6, 0, 0, 0, 0, 0, 0, 0}};
	// player units: members {character, formation cell row*8+col, row 0 front .. 2 back}; the first is the leader
	static final int[][][] UNITS = {
		{{1, 2}, {2, 0}, {5, 12}}, {{3, 9}, {7, 12}, {10, 20}}, {{6, 10}, {4, 8}}, {{8, 2}, {9, 20}}};
	static final int[][] EQUIP = {{1, 1, 4}, {2, 2, 0}, {3, 0, 5}, {4, 3, 0}};	// character, weapon, armour

	static void data() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int top = 0;
		for (Object[] c : CLASSES) top = Math.max(top, (Integer)c[0]);
		String[] cname = new String[top + 1];
		for (int n = 1; n <= top; n++) {
			Object[] c = null;
			for (Object[] x : CLASSES) if ((Integer)x[0] == n) c = x;
			// Missing class numbers get an all-zero record, so record n - 1 is still class n.
			if (c == null) { cls(o, 0, 0, 0, null, null, 0, 0, 0, 0, 0, 0); continue; }
			cname[n] = (String)c[1];
			int[] a = new int[10];
			for (int i = 0; i < 10; i++) a[i] = (Integer)c[i + 2];
			// Derived resistances. For example, class 6 gets {0, 0, 6, 2, 0, 0, 12}.
			int[] imm = {0, n % 3 * 4, n % 4 * 3, n % 5 * 2, n % 2 * 5, n % 6 * 2, n % 7 * 2};
			cls(o, n, classSize(n), a[0], new int[] {a[1], a[2], a[3], a[4]}, imm, a[5], a[6], a[7], a[8], a[9], 0);
		}
		put("data/class.dat", o.toByteArray());
		o = new ByteArrayOutputStream();
		String[] chname = new String[CAST.length + 1];
		for (int i = 0; i < CAST.length; i++) {
			Object[] c = CAST[i];
			int hp = (Integer)c[4], unit = (Integer)c[5];
			chname[i + 1] = (String)c[1];
			int wep = 0, arm = 0;
			for (int[] e : EQUIP) if (e[0] == (Integer)c[0]) { wep = e[1]; arm = e[2]; }
			chr(o, (Integer)c[0], (Integer)c[2], (Integer)c[3], hp, hp, new int[] {1, 1, 1, 1}, wep, arm, (Integer)c[6], unit == 0 ? 1 : 0, 0);
		}
		put("data/chr.dat", o.toByteArray());
		o = new ByteArrayOutputStream();
		for (int u = 0; u < UNITS.length; u++)
			unit(o, u + 1, u + 1, 0, 0, 1, UNITS[u], new int[][] {{1, 0, 0}}, 0, u < 2 ? 2 : 0, 0);		// units 1 and 2 carry a pigeon
		put("data/unit.dat", o.toByteArray());
		o = new ByteArrayOutputStream();
		String[] iname = new String[98];
		for (int n = 0; n < 98; n++) {
			Object[] it = null;
			for (Object[] x : ITEMS) if ((Integer)x[0] == n) it = x;
			// Empty records keep record n at item id n for 0..97.
			if (it == null) { item(o, 0, 0, 0, null, 0, 0); continue; }
			iname[n] = (String)it[1];
			item(o, n, (Integer)it[2], (Integer)it[3], new int[] {(Integer)it[4], (Integer)it[5], (Integer)it[6], (Integer)it[7]}, (Integer)it[8], (Integer)it[9]);
		}
		put("data/item.dat", o.toByteArray());
		// data.dat: 5 pointers, then tables of 9 ignored bytes and 00-ended strings
		String[][] tables = {{"フィリア", "ラグナロック"}, cname, chname, COUNTRY, iname};
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		int[] at = new int[5];
		for (int t = 0; t < 5; t++) {
			// 10 = the 5 two-byte pointers in front of the tables.
			at[t] = 10 + d.size();
			d.writeBytes(new byte[9]);
			// Tables 0 and COUNTRY start at index 0. The others skip their unused index 0. A null
			// entry writes only its 00, so the positions stay.
			for (int i = tables[t] == COUNTRY ? 0 : t == 0 ? 0 : 1; i < tables[t].length; i++) {
				if (tables[t][i] != null) d.writeBytes(enc(tables[t][i]));
				d.write(0);
			}
		}
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		for (int t = 0; t < 5; t++) u16(h, at[t]);
		put("data/data.dat", h.toByteArray(), d.toByteArray(), new byte[16]);
	}

	// Field maps (map/*.mp2, .ct2, .cp2) and etc/pos.bin
	// One map "m01" for every country, 48 x 40 chips of 16 x 16: walls, a river with a bridge, terrains, a castle.
	// chips: 0 grass, 1 rocks, 2 forest, 3 jungle, 4 river, 5 swamp, 6 road, 7 wall, 8 castle floor, 9 bridge,
	// 10 ruins, 11 river (second animation frame), 12 castle wall
	static final int[] CHIP_COL = {4, 8, 12, 4, 1, 5, 6, 7, 11, 14, 8, 1, 3};
	static final int[] CHIP_DOT = {12, 7, 4, 12, 9, 8, 14, 8, 3, 6, 7, 9, 11};
	static final int[] CHIP_TERRAIN = {0, 1, 2, 3, 4, 5, 0, 0, 11, 9, 8, 4, 11};
	static final int MW = 128, MH = 40;		// Map.REDU_MAP reads 128 chips a row: the map is 48 wide, walled up to 128
	// events: T_FRAME id (talk = id + 1), x, w, y, h in 32-dot cells
	static final int[][] FRAMES = {{10, 7, 1, 15, 1}, {11, 2, 2, 13, 1}, {12, 3, 1, 15, 1}, {13, 20, 1, 7, 1}, {14, 7, 2, 17, 1}};
	// enemy units of every country: x, y (chips), CMD_AI, route {wait, x, y}, members {class, cell}
	static final Object[][] ENEMIES = {
		{30, 28, 0x02, new int[][] {{20, 30, 28}, {20, 36, 24}, {20, 30, 20}, {20, 26, 24}, {20, 30, 28}, {20, 36, 24}}, new int[][] {{10, 1}, {10, 3}}},
		{29, 32, 0x04, new int[][] {{30, 27, 30}, {30, 31, 33}, {30, 28, 27}, {30, 32, 29}, {30, 26, 33}, {30, 30, 31}}, new int[][] {{11, 9}, {10, 0}}},
		{27, 7, 0x09, null, new int[][] {{10, 2}, {13, 0}, {13, 4}}},
		{8, 6, 0x81, null, new int[][] {{80, 2}, {10, 4}}},
		{33, 18, 0x60, null, new int[][] {{19, 9}, {10, 2}}}};
	static final int BOSS = 9;		// unit number of the castle's boss (UN_CHR = country * 1000 + number)

	static void maps() {
		byte[] mp = new byte[MW * MH];
		for (int y = 0; y < MH; y++)
			for (int x = 0; x < MW; x++) {
				int c = 0;
				if (x >= 4 && x <= 12 && y >= 4 && y <= 10) c = 2;
				if (x >= 24 && x <= 30 && y >= 4 && y <= 8) c = 1;
				if (x >= 8 && x <= 14 && y >= 16 && y <= 22) c = 5;
				if (x >= 26 && x <= 32 && y >= 26 && y <= 34) c = 3;
				if (x >= 4 && x <= 8 && y >= 26 && y <= 30) c = 10;
				if (y == 31 && x >= 2 && x < 44) c = 6;
				// The river is 2 chips wide, with bridges on rows 18, 19 and 31.
				if (x == 20 || x == 21) c = y == 18 || y == 19 || y == 31 ? 9 : 4;
				// The castle's wall rings 36..46 x 2..14, with the gate at 40..41 on its south
				// row.
				if (x >= 36 && x <= 46 && y >= 2 && y <= 14) c = x == 36 || x == 46 || y == 2 || y == 14 ? 12 : 8;
				if (y == 14 && (x == 40 || x == 41)) c = 8;
				// Walls around the edge and everything from x 47 to 127.
				if (x == 0 || y == 0 || x >= 47 || y == MH - 1) c = 7;
				if (y == 24 && x >= 10 && x <= 18) c = 7;
				mp[y * MW + x] = (byte)c;
			}
		put("map/m01.mp2", mp);
		// 128 bytes per chip: 4 planes x 16 rows x 2 bytes.
		byte[] cp = new byte[36864];
		for (int c = 0; c < CHIP_COL.length; c++)
			for (int p = 0; p < 4; p++)
				for (int r = 0; r < 16; r++)
					for (int b = 0; b < 2; b++) {
						int v = 0;
						for (int bit = 0; bit < 8; bit++) {
							int x = b * 8 + bit;
							// Chip 11 shifts the dots by 4, so it differs from chip 4 as a second
							// frame.
							boolean dot = (x + r * 3 + (c == 11 ? 4 : 0)) % 7 == 0;
							if (c == 7 || c == 12) dot = r % 8 == 7 || (x + (r / 8) * 8) % 16 == 15;
							int col = dot ? CHIP_DOT[c] : CHIP_COL[c];
							if ((col >> p & 1) != 0) v |= 0x80 >> bit;
						}
						cp[c * 128 + p * 32 + r * 2 + b] = (byte)v;
					}
		put("map/m01.cp2", cp);
		byte[] ct = new byte[3128];
		ct[0] = (byte)MW; ct[2] = MH; ct[4] = 0; ct[5] = 1;		// no overlap chips; birds fly on this map
		System.arraycopy(PAL, 0, ct, 8, 48);
		for (int c = 0; c < 256; c++) {
			// River and wall chips get 1. The bridge, 9, stays 0.
			ct[56 + c] = (byte)(c == 4 || c == 7 || c == 11 || c == 12 ? 1 : 0);
			ct[2616 + c] = (byte)c;
			ct[2872 + c] = (byte)(c < CHIP_TERRAIN.length ? CHIP_TERRAIN[c] : 0);
		}
		// 24 x 20 cells of 32 dots = 48 x 40 chips.
		ct[2360] = 0; ct[2361] = 24; ct[2362] = 0; ct[2363] = 20;		// scroll area: the left 48 x 40 chips
		for (int i = 0; i < FRAMES.length; i++) {
			int[] f = FRAMES[i];
			for (int k = 0; k < 5; k++) ct[1336 + i * 5 + k] = (byte)f[k];
			for (int y = f[3]; y < f[3] + f[4]; y++)
				for (int x = f[1]; x < f[1] + f[2]; x++) {
					// 64 bits a row, one per 32-dot cell across 128 chips. For example, frame 10
					// at 7, 15 is bit 967: byte 312 + 120, mask 0x01.
					int bit = y * (MW * 2 / 4) + x;
					ct[312 + bit / 8] |= (byte)(0x80 >> bit % 8);
				}
		}
		put("map/m01.ct2", ct);
		// NPCs: block 1 = a villager, an old man, a guard who comes after the village event, and the fort
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The records sit between two "POS_" markers.
		o.writeBytes("POS_".getBytes());
		pos(o, 30, 50, 13, 0, 21, 0, 0);		// walks 4 chips right in the village talk (CHRMOV: +16 cells in EPOS)
		pos(o, 44, 72, 17, 0, 22, 0, 0);
		pos(o, 74, 34, 11, 0, 23, 23, 0);
		pos(o, 78, 24, 144, 0, 0, 0, 0);
		o.writeBytes("POS_".getBytes());
		put("etc/pos.bin", o.toByteArray());
		// enemies of each country: five units with the AIs of Cmder, and the boss in the castle
		for (int m = 1; m <= 35; m++) {
			ByteArrayOutputStream u = new ByteArrayOutputStream(), ch = new ByteArrayOutputStream();
			int boss = bossNo(m);
			// One more pass than ENEMIES: that pass writes the boss unit at 41, 8 inside the
			// castle.
			for (int e = 0; e <= ENEMIES.length; e++) {
				Object[] d = e < ENEMIES.length ? ENEMIES[e] : new Object[] {41, 8, 0, null, new int[][] {{m == 34 || m == 35 ? 20 : 12, 10}, {10, 0}, {10, 4}}};
				int[][] mem = (int[][])d[4];
				int[][] list = new int[mem.length][];
				for (int k = 0; k < mem.length; k++) {
					// For example, the boss pass (e = 5) gives character ids 1050..1052.
					int id = 1000 + e * 10 + k;
					list[k] = new int[] {id, mem[k][1]};
					int cl = mem[k][0];
					chr(ch, id, cl, 0, 4 + m / 4, 4 + m / 4, new int[] {m / 5, m / 5, m / 6, m / 8}, 0, 0, 0, m, 0);
				}
				int no = e < ENEMIES.length ? e + 1 : boss;
				// UN_CHR = country * 1000 + number. For example, country 2's boss is 2009.
				unit(u, e + 1, m * 1000 + no, (Integer)d[0], (Integer)d[1], 1, list, (int[][])d[3], 0, 0, (Integer)d[2]);
			}
			String nn = (m < 10 ? "0" : "") + m;
			put("data/map" + nn + "fu.dat", u.toByteArray());
			put("data/map" + nn + "fc.dat", ch.toByteArray());
		}
		packs();
	}

	// the boss's unit number: those of F_Init.MUSEX_TABLE get their own fight music
	static int bossNo(int m) {
		return m == 4 ? 49 : m == 7 ? 61 : m == 21 ? 59 : m == 26 ? 56 : m == 35 ? 62 : BOSS;
	}

	// event packs: the map's pack p01, the status screens' stat, the rune board's rune, the ending
	static void packs() {
		byte[] win = cat(sub(0x14, 2, 28, 2, 47, 6), sub(0x14, 1, 30, 24, 43, 5), sub(0x14, 4, 36, 14, 26, 2),
			sub(0x97, 97, 4, 26, 9, 31, 31));
		List<byte[]> t = new ArrayList<>();
		t.add(talk(1, win, sub(0x96, 12, 30), sub(0x72), cmd(0x0B, 20, 3), cmd(0x09, 20),
			cmd(0x15, 1, 1), cmd(6, 1), "フィリア：ついに来たわ。\n東の城の敵将を倒して、\nこの国を解放しましょう！", sub(0x4C)));
		t.add(talk(2, win, sub(0x72)));
		t.add(talk(3));
		// events on the map
		t.add(talk(11, cmd(6, 31, 10, 40, 1), "立て札がある。読みますか？", cmd(6, 42, 16, 16, 2), "読む\n読まない", sub(0x88, 1), sub(0x06, 16, 3)));
		t.add(talk(16, cmd(6, 31, 10, 40, 2), "東の城に敵将がいる。\n川は橋でしか渡れない。"));
		t.add(talk(12, cmd(0x0B, 22, 3), cmd(0x09, 22), cmd(6), "宝箱を見つけた！\n薬草や勇者の証、古い鍵などが入っていた",
			sub(0x67, 93), sub(0x67, 93), sub(0x67, 93), sub(0x67, 61), sub(0x67, 12), sub(0x67, 17), sub(0x67, 95), sub(0x67, 96), sub(0x67, 97)));
		t.add(talk(13, cmd(0x0B, 24, 3), cmd(6), "古い扉がある。鍵がかかっている"));
		t.add(talk(14, cmd(6), "敵将が現れた！", sub(0x4C), sub(0x8C, var(1), var(2), 40, 41, 42)));
		t.add(talk(40, sub(0x15, var(1), 1, 34, 43), cmd(6), "敵将を倒した！", sub(0x4C), sub(0x87)));
		t.add(talk(43, cmd(0x09, 46), cmd(6), "最後の敵将を倒した！", sub(0x4C), sub(0x87)));
		t.add(talk(41, cmd(6), "いったん退いた…"));
		t.add(talk(42, cmd(6), "敵将は手強い…"));
		t.add(talk(15, cmd(0x0B, 23, 3), cmd(0x0C, 23), cmd(0x15, 2, 2), cmd(6, 1), "村人：旅の方、ルカを\n連れて行ってください", sub(0x4C),
			sub(0x6C, 13), sub(0x8E, 17, 34), cmd(0x0F, 1, 27, 33), sub(0x16), cmd(6), "ルカが仲間になった！"));
		// NPCs and the timed event
		t.add(talk(21, cmd(6), "村人：このあたりは雨が多いよ", sub(0x86)));
		t.add(talk(22, cmd(6, 31, 10, 40, 1), "老人：薬草をあげようかね？", cmd(6, 42, 16, 16, 2), "もらう\nいらない", sub(0x88, 1), sub(0x06, 25, 26)));
		t.add(talk(25, sub(0x67, 93), cmd(6), "薬草を手に入れた", sub(0x86)));
		t.add(talk(26, cmd(6), "老人：そうかい", sub(0x86)));
		t.add(talk(23, cmd(6), "兵士：城の門は南にある", sub(0x86)));
		t.add(talk(30, cmd(6), "正午の鐘が鳴った"));
		t.add(talk(31, cmd(0x09, 24), sub(0x68, 97), sub(0x67, 94), cmd(6), "鍵で扉が開いた！\n中に上薬草があった", sub(0x4C)));
		t.add(talk(251, cmd(6), "この地での戦いは終わった", sub(0x4C)));
		t.add(talk(253, cmd(6), "東の城にいる敵将を倒せば、\nこの国を占領できます", sub(0x4C)));
		tos("p01", t.toArray(new byte[0][]));

		t = new ArrayList<>();
		for (Object[] it : ITEMS) t.add(talk((Integer)it[0], itemText((Integer)it[2])));
		t.add(talk(123, cmd(6), "ここでは使えません"));
		t.add(talk(124, cmd(6), "隊列に入りきりません"));
		t.add(talk(130, "部隊"));
		t.add(talk(131, "を作りました"));
		t.add(talk(132, "を消しました"));
		t.add(talk(140, cmd(6, 31, 10, 40, 1), "どちらになりますか？", cmd(6, 42, 16, 16, 2), "勇者\n賢者", sub(0x88, 1), sub(0x06, 141, 142)));
		t.add(talk(141, cmd(0x11, var(36), 8)));
		t.add(talk(142, cmd(0x11, var(36), 9)));
		t.add(talk(160, cmd(6, 31, 10, 40, 1), "どちらになりますか？", cmd(6, 42, 16, 16, 2), "大司祭\n聖騎士", sub(0x88, 1), sub(0x06, 161, 162)));
		t.add(talk(161, cmd(0x11, var(36), 18)));
		t.add(talk(162, cmd(0x11, var(36), 15)));
		t.add(talk(170, cmd(0x11, var(36), 44)));
		t.add(talk(180, "キャラクターを選んでください"));
		t.add(talk(181, cmd(6, 31, 10, 40, 1), "このキャラクターでいいですか？", cmd(6, 42, 16, 16, 2), "はい\nいいえ", sub(0x88, 1), sub(0x06, 182, 183)));
		t.add(talk(182, cmd(0x11, var(36), 1)));
		t.add(talk(183, cmd(0x11, var(36), 0)));
		t.add(talk(0x79, "は"));
		t.add(talk(0x7A, "になった！"));
		tos("stat", t.toArray(new byte[0][]));

		t = new ArrayList<>();
		String[] rune = {"その人には効きません", "時が止まった！", "時間が進んだ", "何も起こらなかった", "このルーンはもう使えません", "このルーンは１回の戦闘で１度だけです"};
		for (int i = 0; i < rune.length; i++) t.add(talk(i + 1, cmd(6), rune[i]));
		String[] weather = {"晴れ", "雨", "霧", "嵐", "霧雨"};
		for (int i = 0; i < weather.length; i++) t.add(talk(10 + i, cmd(6), "天候が" + weather[i] + "になった"));
		t.add(talk(0x7B, "は倒れた…"));
		t.add(talk(0x79, "は"));			// the sex change rune calls Person.CCHANGE with this pack loaded
		t.add(talk(0x7A, "になった！"));
		t.add(talk(124, cmd(6), "隊列に入りきりません"));
		tos("rune", t.toArray(new byte[0][]));

		tos("end-1", talk(1, cmd(6), "すべての国が解放された。\nフィリアたちの旅は終わった。\n\n        おわり"));
	}

	/**
	 * Indexed by item type 0..6.
	 */
	static String itemText(int type) {
		return new String[] {"", "武器：装備すると攻撃が上がる", "防具：装備すると防御が上がる", "クラスを変える証", "能力を上げる実",
			"ＨＰを回復する", "大切なもの"}[type];
	}

	//--------------------------------------------
	// Pictures
	interface Pix {
		int c(int k, int x, int y);		// colour of pixel x, y in picture / pattern k
	}

	static Pix flat(int col) {
		return (k, x, y) -> col;
	}

	// window: background bg with a 1-pixel line of colour fg one pixel inside the edge
	static Pix win(int w, int h, int bg, int fg) {
		int W = w * 8;
		// The outermost pixel stays bg, and the line is one pixel in.
		return (k, x, y) -> (x == 1 || y == 1 || x == W - 2 || y == h - 2) && x > 0 && y > 0 && x < W - 1 && y < h - 1 ? fg : bg;
	}

	// 4 planes (blue, red, green, intensity) of w bytes x h lines, each row-major
	static byte[][] planes(int w, int h, int k, Pix f) {
		byte[][] p = new byte[4][w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w * 8; x++) {
				int c = f.c(k, x, y);
				if (c < 0 || c > 15) throw new IllegalArgumentException("colour " + c);
				// Plane i takes bit i of the colour. For example, colour 13 sets planes 0, 2 and
				// 3.
				for (int i = 0; i < 4; i++)
					if ((c >> i & 1) != 0) p[i][y * w + x / 8] |= 0x80 >> (x & 7);
			}
		return p;
	}

	// raw 4-plane data (Vram.PUT_PATTRN, pattern files)
	static byte[] raw(int w, int h, int k, Pix f) {
		byte[][] p = planes(w, h, k, f);
		return cat(p[0], p[1], p[2], p[3]);
	}

	// one PICT record in one colour (0..15)
	static byte[] pict(int w, int h, int colour) {
		return pict(w, h, colour, 0x0F);
	}

	static byte[] pict(int w, int h, int colour, int mask) {
		return pict(w, h, mask, 0, flat(colour));
	}

	// one PICT record, type 6 (nibble RLE, overwrite), of the planes set in mask
	static byte[] pict(int w, int h, int mask, int k, Pix f) {
		return pictEnc(w, h, mask, planes(w, h, k, f));
	}

	static byte[] pictEnc(int w, int h, int mask, byte[][] pl) {
		// The height must fit 9 bits: the low 8 in the header byte and bit 8 as flag 0x80 in the
		// type byte.
		if (w < 1 || w > 255 || h < 1 || h > 511) throw new IllegalArgumentException("PICT size " + w + "x" + h);
		ByteArrayOutputStream nib = new ByteArrayOutputStream(), flag = new ByteArrayOutputStream();
		int n = w * h;
		for (int p = 0; p < 4; p++) {
			if ((mask >> p & 1) == 0) continue;
			// column by column, runs may cross columns but not planes
			for (int j = 0; j < n; ) {
				// j runs down each byte column: row j % h, column j / h.
				int v = pl[p][j % h * w + j / h] & 255, run = 1;
				while (j + run < n && run < 256 && (pl[p][(j + run) % h * w + (j + run) / h] & 255) == v) run++;
				// Flag 1 starts a run. Runs of 2..16 then take flag 0 and one nibble run - 1.
				// Longer ones take flag 1 and two nibbles. For example, a run of 5 gives flags 1,
				// 0 and nibbles hi, lo, 4.
				flag.write(run > 1 ? 1 : 0);
				nib.write(v >> 4);
				nib.write(v & 15);
				if (run > 16) {
					flag.write(1);
					nib.write(run >> 4 & 15);
					nib.write(run & 15);
				} else if (run > 1) {
					flag.write(0);
					nib.write(run - 1);
				}
				j += run;
			}
		}
		byte[] nb = nib.toByteArray(), fb = flag.toByteArray();
		byte[] data = new byte[(nb.length + 1) / 2], bits = new byte[(fb.length + 7) / 8];
		// High nibble first.
		for (int i = 0; i < nb.length; i++) data[i / 2] |= nb[i] << (i % 2 == 0 ? 4 : 0);
		for (int i = 0; i < fb.length; i++) if (fb[i] != 0) bits[i / 8] |= 0x80 >> (i % 8);
		// 11 header bytes, so the offset points at the flag bits.
		int off = 11 + data.length;
		if (off > 0xFFFF) throw new IllegalArgumentException("PICT too big");
		byte[] head = {'P', 'I', 'C', 'T', 0, (byte)w, (byte)h, (byte)mask, (byte)(6 | (h > 255 ? 0x80 : 0)), (byte)off, (byte)(off >> 8)};
		byte[] r = cat(head, data, bits);
		// Padded to an even length, because the search steps 2 bytes at a time and the next PICT
		// must start on an even offset.
		return r.length % 2 == 0 ? r : cat(r, new byte[1]);
	}

	// raw spell frame (NEGS_MAKE): PICT header, 4 planes of w*h bytes at +16
	static byte[] rawPict(int w, int h, Pix f) {
		byte[] head = {'P', 'I', 'C', 'T', 0, (byte)w, (byte)h, 0x0F, 0x0A, 0, 0, 0, 0, 0, 0, 0};
		return cat(head, raw(w, h, 0, f));
	}

	// "An" header: palette at 32..79, the picture follows at 80
	static byte[] an() {
		byte[] b = new byte[80];
		b[0] = 'A';
		b[1] = 'n';
		System.arraycopy(PAL, 0, b, 32, 48);
		return b;
	}

	// "CH" pattern file: n patterns of w bytes x h lines, 4 planes each (colour 0 = transparent, 15 = opaque black)
	static byte[] chr(int w, int h, int n, Pix f) {
		byte[] head = {'C', 'H', 0, 0, (byte)w, (byte)h, (byte)n, 1, 0, 0, 0, 0, 0, 0, 0, 0};
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes(head);
		for (int k = 0; k < n; k++) o.writeBytes(raw(w, h, k, f));
		return o.toByteArray();
	}

	// boxes of one colour with a 1-pixel transparent margin
	static byte[] chr(int w, int h, int n, int colour) {
		return chr(w, h, n, (k, x, y) -> x > 0 && y > 0 && x < w * 8 - 1 && y < h - 1 ? colour : 0);
	}

	// a picture file: the parts back to back; every PICT part must be found by Pict.PICT_SEARCH where it was put
	static void img(String name, byte[]... parts) {
		byte[] f = cat(parts);
		List<Integer> want = new ArrayList<>(), got = new ArrayList<>();
		int o = 0;
		for (byte[] p : parts) {
			if (p.length >= 4 && p[0] == 'P' && p[1] == 'I' && p[2] == 'C' && p[3] == 'T') want.add(o);
			o += p.length;
		}
		// Searches as Pict.PICT_SEARCH does: 2 bytes on no "PI", 4 on "PI" without "CT", first
		// 0x10000 bytes only. A stray "PICT" inside data, or a part on an odd offset, fails here.
		for (int i = 0; i + 3 < f.length && i < 0x10000; ) {
			if (f[i] != 'P' || f[i+1] != 'I') i += 2;
			else if (f[i+2] != 'C' || f[i+3] != 'T') i += 4;
			else {
				got.add(i);
				i += 4;
			}
		}
		if (!want.equals(got)) throw new IllegalStateException(name + ": PICT found at " + got + ", put at " + want);
		put(name, f);
	}

	//--------------------------------------------
	// Text (Kanji.K_LOOP): one-byte kana and digits, 0x16..0x20 symbols of Work.EXFTBL, else JIS X 0208 rows 0x21..0x4F
	static final int[] EXFTBL = {0x22, 0xA3, 0xAA, 0xA9, 0x44, 0x3C, 0x56, 0x57, 0x26, 0x41, 0x21};
	static final CharsetEncoder JIS = Charset.forName("ISO-2022-JP").newEncoder();
	static final String ALIAS = "\"”'’-−~〜～〜－−―—";		// pairs: character, what to encode instead

	static byte[] enc(String s) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (char c : s.toCharArray()) {
			int a = ALIAS.indexOf(c);
			// The even entry in ALIAS is replaced by the character after it.
			if (a >= 0 && a % 2 == 0) c = ALIAS.charAt(a + 1);
			if (c == '\n') { o.write(1); continue; }
			if (c == ' ') { o.write(4); continue; }
			if (c >= '0' && c <= '9') { o.write(0x50 + c - '0'); continue; }
			// Printable ASCII goes to the full-width form. For example, 'A' 0x41 becomes 0xFF21.
			if (c > ' ' && c < 0x7F) c = (char)(c - 0x21 + 0xFF01);
			int j = jis(c, s), hi = j >> 8, lo = j & 255, e = -1;
			for (int i = 0; i < EXFTBL.length; i++) if (0x2100 + (EXFTBL[i] & 0x7F) == j) e = i;
			// Symbols in EXFTBL take one byte 0x16 + i. Full-width digits share the ASCII digit
			// bytes. Hiragana is 0x5A + lo - 0x21, so lo 0x22 gives 0x5B. Katakana starts at 0xAD.
			// Other rows 0x21..0x4F take two bytes.
			if (e >= 0) o.write(0x16 + e);
			else if (hi == 0x23 && lo >= 0x30 && lo <= 0x39) o.write(0x50 + lo - 0x30);
			else if (hi == 0x24 && lo <= 0x73 && lo != 0x70) o.write(0x5A + lo - 0x21);	// not ゐ: byte 0xA9 shows ＿
			else if (hi == 0x25 && lo <= 0x73) o.write(0xAD + lo - 0x21);
			else if (hi >= 0x21 && hi <= 0x4F) { o.write(hi); o.write(lo); }
			else throw new IllegalArgumentException("cannot encode '" + c + "' in \"" + s + "\"");
		}
		return o.toByteArray();
	}

	static int jis(char c, String s) {
		try {
			ByteBuffer b = JIS.encode(CharBuffer.wrap(String.valueOf(c)));
			// ISO-2022-JP encodes one JIS X 0208 character as ESC $ B, 2 bytes, ESC ( B = 8 bytes.
			// Anything else is rejected.
			if (b.remaining() == 8 && b.get(0) == 0x1B && b.get(1) == '$' && b.get(2) == 'B') return (b.get(3) & 255) << 8 | b.get(4) & 255;
		} catch (CharacterCodingException e) {
		}
		throw new IllegalArgumentException("cannot encode '" + c + "' in \"" + s + "\"");
	}

	//--------------------------------------------
	// TOS scripts: a file = 8 zero bytes, blocks [talk no.][content][00], a zero tail.
	// Content: text (String or text()), ctl(), cmd(), sub(). Parameters: Integer 0..0x7EFF, String = file name etc.
	static final String SUBS = "1-2,4-7,9-10,12-14,16-18,20-22,25,27-34,36,38-40,42-54,56-60,71-73,76-81,84-86,90-92,97-105,108,110,113-115,120,123-154";
	static final List<String> PACK_NAMES = new ArrayList<>();
	static final List<byte[]> PACKS = new ArrayList<>();

	static byte[] text(String s) {
		return enc(s);
	}

	// 03 c: 03 half width, 04 wait for a click, 1D..4F effects, speed, move, 50 clear, 51..59 colour, 5A.. timed wait
	static byte[] ctl(int c) {
		// Only 3..4 and 0x16..0xFF are accepted.
		if (c < 3 || c > 255 || c >= 5 && c <= 0x15) throw new IllegalArgumentException("ctl " + c);
		return new byte[] {3, (byte)c};
	}

	// 02 x: string i (1..) of data.dat table 0
	static byte[] macro(int i) {
		if (i < 1 || i > 0xEA) throw new IllegalArgumentException("macro " + i);
		// The byte is 0x15 + i, so i stops at 0xEA.
		return new byte[] {2, (byte)(0x15 + i)};
	}

	// talk variable i (0..99) as a parameter
	static int var(int i) {
		// For example, var(1) = 32002 = 0x7D02, written as FD 02.
		return 32001 + i;
	}

	// command 0x06..0x15 (COM_TBL)
	static byte[] cmd(int op, Object... p) {
		if (op < 6 || op > 0x15) throw new IllegalArgumentException("command " + op);
		return cat(new byte[] {(byte)op}, params(p));
	}

	// sub-command 05 s (SUB_TBL[s-1])
	static byte[] sub(int s, Object... p) {
		boolean ok = false;
		// Each entry is one number or a range a-b.
		for (String r : SUBS.split(",")) {
			String[] ab = r.split("-");
			ok |= s >= Integer.parseInt(ab[0]) && s <= Integer.parseInt(ab[ab.length - 1]);
		}
		if (!ok) throw new IllegalArgumentException("sub-command " + s + " is null in Tos.SUB_TBL");
		return cat(new byte[] {5, (byte)s}, params(p));
	}

	// string parameter: ASCII ended by 00 (file names lose their first character: "xfoo" -> talk/foo.tos)
	static byte[] str(String s) {
		byte[] b = new byte[s.length() + 1];
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// 1..0x7F keeps the string clear of the terminating 00 and of the list end 0xFF.
			if (c < 1 || c > 0x7F) throw new IllegalArgumentException("string parameter \"" + s + "\"");
			b[i] = (byte)c;
		}
		return b;
	}

	static byte[] params(Object... p) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (Object x : p) {
			if (x instanceof String) o.writeBytes(str((String)x));
			else if (x instanceof byte[]) o.writeBytes((byte[])x);
			else {
				int v = (Integer)x;
				// Values above 0x7F take two bytes, high byte with 0x80 set. The cap 0x7EFF keeps
				// that byte below 0xFF, which ends the list.
				if (v < 0 || v > 0x7EFF) throw new IllegalArgumentException("parameter " + v);
				if (v > 0x7F) o.write(v >> 8 | 0x80);
				o.write(v & 255);
			}
		}
		// 0xFF ends every parameter list.
		o.write(0xFF);
		return o.toByteArray();
	}

	// one talk block: number 1..255, parts = String (text) or byte[] (text(), ctl(), cmd(), sub())
	static byte[] talk(int n, Object... parts) {
		// One byte, and 0 would end the block.
		if (n < 1 || n > 255) throw new IllegalArgumentException("talk number " + n);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(n);
		for (Object x : parts) o.writeBytes(x instanceof String ? enc((String)x) : (byte[])x);
		o.write(0);
		return o.toByteArray();
	}

	// a .tos file (name without path and extension, e.g. "mess")
	static void tos(String name, byte[]... talks) {
		byte[] f = cat(new byte[8], cat(talks));
		// GET_TALK steps through the zero tail 2 bytes at a time: end the blocks on an even offset
		if (f.length % 2 != 0) f = cat(f, new byte[] {0, 4, 0});
		int dx = 8;
		boolean[] seen = new boolean[256];
		for (byte[] t : talks) {
			int n = t[0] & 255;
			if (seen[n]) throw new IllegalStateException(name + ".tos: talk " + n + " twice");
			seen[n] = true;
			int end;
			try {
				end = lLoop(f, dx + 1);
			} catch (ArrayIndexOutOfBoundsException e) {
				end = -1;
			}
			// Every block must be skipped by L_LOOP exactly to the next block. A read past the
			// file counts as a failure.
			if (end != dx + t.length) throw new IllegalStateException(name + ".tos: talk " + n + " cannot be skipped by Tos.L_LOOP");
			dx = end;
		}
		// A zero tail after the last block.
		f = cat(f, new byte[64]);
		// Must fit the 0x10000-byte talk buffer.
		if (f.length > 0x10000) throw new IllegalStateException(name + ".tos too big");
		if (List.of("mess", "system", "kame", "help").contains(name)) put("talk/" + name + ".tos", f);
		else {
			markStore(name, f);
			PACK_NAMES.add(name);
			PACKS.add(f);
		}
	}

	// Tos.L_LOOP: skips one block, returns the offset after its 00
	static int lLoop(byte[] b, int dx) {
		for (;;) {
			int al = b[dx++] & 255;
			if (al == 0) return dx;
			// Bytes 0..4 and above 0x15 are text. 05 is followed by its sub number, then the
			// parameters up to 0xFF. Bytes of 0x80 and up have a second byte.
			if (al < 5 || al > 0x15) continue;
			if (al == 5) dx++;
			for (;;) {
				al = b[dx++] & 255;
				if (al < 0x80) continue;
				if (al == 255) break;
				dx++;
			}
		}
	}

	// Tos.MARK_STORE on a pack in SUB_T (0x10000 bytes): must not index MARKS_[-1] or run off the buffer
	static void markStore(String name, byte[] f) {
		byte[] si = Arrays.copyOf(f, 0x10000);
		int dx = 8;
		try {
			while (si[dx] != 0) {
				dx++;
				while (dx < si.length) {
					int al = si[dx++] & 255;
					if (al == 0) break;
					if (al < 5 || al > 0x15) continue;
					if (al == 5) {
						al = si[dx++] & 255;
						// Here sub numbers below 21 take one byte and no parameter list, unlike
						// L_LOOP.
						if (al < 21) {
							if (al == 0) throw new IllegalStateException(name + ".tos: Tos.MARK_STORE reads 05 00 at " + (dx - 2));
							dx++;
							continue;
						}
					}
					for (;;) {
						al = si[dx++] & 255;
						if (al >= 0x80) {
							if (al == 255) break;
							dx++;
						}
					}
				}
				// Runs to the end of the 0x10000 buffer, as the game's copy would.
				if (dx >= si.length) return;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IllegalStateException(name + ".tos: Tos.MARK_STORE runs off the buffer");
		}
	}

	// packs loaded into SUB_T get one length, so no stale blocks of a longer pack show behind a shorter one
	static void writePacks() {
		int len = 0;
		for (byte[] p : PACKS) len = Math.max(len, p.length);
		// Rounded up to 16. For example, 1000 becomes 1008.
		len = (len + 15) & ~15;
		for (int i = 0; i < PACKS.size(); i++) put("talk/" + PACK_NAMES.get(i) + ".tos", Arrays.copyOf(PACKS.get(i), len));
	}

	//--------------------------------------------
	// Records (Work.load*_S, little-endian; DW = 2 bytes, DB = 1 byte)
	static void u8(ByteArrayOutputStream o, int v) { range(v, 0, 255); o.write(v); }
	static void s8(ByteArrayOutputStream o, int v) { range(v, -128, 127); o.write(v & 255); }
	static void u16(ByteArrayOutputStream o, int v) { range(v, 0, 65535); o.write(v & 255); o.write(v >> 8 & 255); }
	static void s16(ByteArrayOutputStream o, int v) { range(v, -32768, 32767); o.write(v & 255); o.write(v >> 8 & 255); }
	static void range(int v, int min, int max) {
		if (v < min || v > max) throw new IllegalArgumentException(v + " not in " + min + ".." + max);
	}
	static int at(int[] a, int i) {
		// 0 for a missing entry or a null array, so short lists pad with zero records.
		return a != null && i < a.length ? a[i] : 0;
	}

	// UNIT_S, 84 bytes: members = up to 6 {chr id, formation cell}, route = up to 6 {time, x, y}; run-time fields 0
	static void unit(ByteArrayOutputStream o, int id, int chr, int x, int y, int leader, int[][] members, int[][] route, int type, int attr, int ai) {
		// 9 + 6 x 3 + 6 x 6 + 3 + 9 x 2 = 84 bytes.
		u16(o, id); u16(o, chr); s16(o, x); s16(o, y); u8(o, leader);
		for (int i = 0; i < 6; i++) {
			int[] m = members != null && i < members.length ? members[i] : null;
			u16(o, at(m, 0)); u8(o, at(m, 1));
		}
		for (int i = 0; i < 6; i++) {
			int[] r = route != null && i < route.length ? route[i] : null;
			s16(o, at(r, 0)); s16(o, at(r, 1)); s16(o, at(r, 2));
		}
		u8(o, type); u8(o, attr); u8(o, ai);
		for (int i = 0; i < 9; i++) s16(o, 0);
	}

	// CHR_S, 18 bytes: par = FP, DP, JP, AP
	static void chr(ByteArrayOutputStream o, int id, int cls, int sex, int hpMax, int hpNow, int[] par, int wep, int arm, int flag, int map, int fights) {
		// 2 + 1 + 1 + 2 + 2 + 4 + 4 + 2 = 18 bytes.
		u16(o, id); u8(o, cls); u8(o, sex); u16(o, hpMax); u16(o, hpNow);
		for (int i = 0; i < 4; i++) u8(o, at(par, i));
		u8(o, wep); u8(o, arm); u8(o, flag); u8(o, map); u16(o, fights);
	}

	// CLASS_S, 21 bytes: size 0 S, 1 M, 2 L (see CLASS_SIZES)
	static void cls(ByteArrayOutputStream o, int id, int size, int hp, int[] par, int[] imm, int move, int range, int atk1, int atk2, int atk3, int clit) {
		// 1 + 1 + 2 + 4 + 7 + 6 = 21 bytes.
		u8(o, id); u8(o, size); s16(o, hp);
		for (int i = 0; i < 4; i++) s8(o, at(par, i));
		for (int i = 0; i < 7; i++) s8(o, at(imm, i));
		u8(o, move); u8(o, range); u8(o, atk1); u8(o, atk2); u8(o, atk3); u8(o, clit);
	}

	// ITEM_S, 10 bytes
	static void item(ByteArrayOutputStream o, int id, int type, int hp, int[] par, int use, int attr) {
		u8(o, id); u8(o, type); s16(o, hp);
		for (int i = 0; i < 4; i++) s8(o, at(par, i));
		u8(o, use); u8(o, attr);
	}

	// POS_S, 10 bytes (etc/pos.bin records after "POS_")
	static void pos(ByteArrayOutputStream o, int x, int y, int chr, int attr, int talk, int bit, int unit) {
		s16(o, x); s16(o, y); u8(o, chr); u8(o, attr); u8(o, talk); u8(o, bit); u16(o, unit);
	}

	//--------------------------------------------
	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) o.writeBytes(p);
		return o.toByteArray();
	}

	static void put(String name, byte[]... parts) {
		byte[] b = cat(parts);
		try {
			Path p = Path.of(OUT + name);
			// Creates the parent folders, so a fresh checkout needs no setup.
			Files.createDirectories(p.getParent());
			Files.write(p, b);
		} catch (IOException e) {
			throw new RuntimeException(name, e);
		}
		// Sizes are recorded for the listing printed by main.
		WRITTEN.put(name, b.length);
	}
}

/**
 * Runs the unit formation screen. CONSTRUCTION loads the images, builds a scrollable list of units
 * (six panels, scrolled three at a time) and a list of characters (28 cells, scrolled seven at a
 * time), installs CONST_PANEL as the panel table, and polls until bit 5 of Work.SYS_FLAG is set.
 * BUTTON_DOWN is the core of the screen. It locates the press with WHERE_MOUSE and lifts a
 * character out of the list or out of a unit. It then swaps the cursor for that character's
 * picture, waits for release, and drops the character into a unit, back into the list, onto the
 * 0x11 area, or back where it came from. The steps share static state: DRAG_WORK, the DRAG_FLAG
 * bits (1 leader lifted, 2 leader mark dragged, 0x80 press near a cell's top-left corner),
 * DRAG_POINT.AH, the panel tops and work arrays, and the MOUS_XX/MOUS_YY hit offsets.
 */
public class Const {
/**
 * Character list origin, with X in byte columns (8 pixels each, 80 per line) and Y in lines.
 * CHR_Y*80+CHR_X = 2620 is its VRAM offset, and CHR_X*8 = 480 is its pixel x for hit tests.
 */
static final int CHR_X = 60;
static final int CHR_Y = 32;
/**
 * CLICK_CHR turns these origins into VA_PERS = 16*80+2 = 1282 and VA_ITEM = 200*80+10 = 16010.
 */
static final int PERS_X = 2;
static final int PERS_Y = 16;
static final int ITEM_X = 10;
static final int ITEM_Y = 200;
/**
 * The constructor fills DRAG_POINT and DROP_POINT, so those static fields are non-null only after
 * this instance exists.
 */
static Const constuction = new Const();

static void _monitor() {
}

void CONSTRUCTION() {
	STATUS_MODE = 0;
	FORMPANEL_TOP = 0;
	CHRPANEL_TOP = 0;
	CONST_INIT();
	Mouse.PANEL_CL();
	Mouse.PANEL_SET_REP(CONST_PANEL);
	Tool.KEY_REP();
	do{
		_monitor();
		Vram.DIS_M();
		Vram.ACT_();
		Mouse.MOUSE_PATTRN(Work.MS_DEF,0);
		Mouse.PANEL_(null);
		// Bit 7 of Work.SPACE takes the same exit path as clicking the return icon, then clears
		// the key state.
		if (Z80._BIT(7,Work.SPACE)!=0) {
			RET_WMAP_(CICON_PANEL[0]);
			Tool.KEY_CL();
			}
		} while(Z80._BIT(5,Work.SYS_FLAG)==0);
	// Bit 5 is cleared after the loop ends so that a later call to CONSTRUCTION loops again
	// instead of returning at once.
	Init.ALLCHR_FLAGINIT();
	Work.SYS_FLAG = Z80._RES(5, Work.SYS_FLAG);
	}
	
class PanelLR extends Panel {
	/**
	 * Converts width and height into the far corner that Panel takes. For example, (2,352,28,32)
	 * spans x 2..30 and y 352..384.
	 */
	PanelLR(int x, int y, int xLen, int yLen, PanelEntry L, PanelEntry R) {
		super(x, y, x + xLen, y + yLen,L, R);
		}
	}
/**
 * Holds the unit-list arrows, the character-list arrows and the four icons, with a full-screen
 * entry (0,0,80,408) listed last that clears a pushed icon and starts drags.
 */
Panel[] CONST_PANEL = {
	new PanelLR( 2,352, 28, 32, new SCROL_R(),     new FSCROL_LP()),
	new PanelLR(30,352, 28, 32, new SCROL_R(),     new FSCROL_RP()),
	new PanelLR(59,256,  8, 26, new SCROL_R(),     new CSCROL_LP()),
	new PanelLR(69,256,  8, 26, new SCROL_R(),     new CSCROL_RP()),

	new PanelLR(64,296,  4, 40, new ICONR(),       new RET_WMAP()),
	new PanelLR(72,296,  4, 40, new ICONR(),       new LOST_CHR_H()),
	new PanelLR(60,344,  4, 40, new ICONR(),       new APP_UNIT()),
	new PanelLR(68,344,  4, 40, new ICONR(),       new DEL_UNIT()),
	
	new PanelLR( 0,  0, 80,408, new PUSHED_CLEAR(),new BUTTON_DOWN()) };
/**
 * WHICH_ICON matches a panel against the first four entries here, so their order gives the row
 * index into CICON_GTBL.
 */
Panel[] CICON_PANEL = {
	new PanelLR(64,296,  4, 40, new ICONR(),       new RET_WMAP()),
	new PanelLR(72,296,  4, 40, new ICONR(),       new LOST_CHR_H()),
	new PanelLR(60,344,  4, 40, new ICONR(),       new APP_UNIT()),
	new PanelLR(68,344,  4, 40, new ICONR(),       new DEL_UNIT()),
	
	new PanelLR( 0,  0, 80,408, new PUSHED_CLEAR(),new BUTTON_DOWN()) };

// per icon: vram address, picture number, animation frame count
static short CICON_GTBL[][] = { 
		{0x5cc0,0x0001,0x0004,0},
		{0x5cc8,0x0007,0x0002,0},
		{0x6bbc,0x000b,0x0002,0},
		{0x6bc4,0x000f,0x0004,0} };
static int STATUS_MODE = 0;
static Work.UNIT_S STATUS_UNIT = null;
static Work.CHR_S STATUS_CHR = null;
static Work.ITEM_S STATUS_ITEM = null;
/**
 * Person.PARAM_GET fills this array, and FORM_PARAM_DISP sums entries 0, 2, 4 and 6 of it.
 */
static int[] DISP_PARA = new int[20];
static WHERE_MOUSE DRAG_POINT;
static WHERE_MOUSE DROP_POINT;
static Work.CHR_S DRAG_WORK = null;
static int DRAG_FLAG = 0;
/**
 * Index into Work.FPANEL_BUFF of the first unit shown. It moves in steps of 3, one column of
 * panels, and FORMPANEL_WORK mirrors the six units on screen.
 */
static int FORMPANEL_TOP = 0;
static Work.UNIT_S[] FORMPANEL_WORK = new Work.UNIT_S[6];
/**
 * Index into Work.CPANEL_BUFF of the first character shown. It moves in steps of 7, one column of
 * the 4x7 grid in CHRPANEL_WORK.
 */
static int CHRPANEL_TOP = 0;
static Work.CHR_S[] CHRPANEL_WORK = new Work.CHR_S[28];
static int ITEMPANEL_TOP = 0;
static Work.ITEM_S[] ITEMPANEL_WORK = new Work.ITEM_S[12];
static Work.ITEM_S[] IPANEL_BUFF = new Work.ITEM_S[128];
static int VA_PERS = 0;
static int VA_ITEM = 0;
static int[] FORMPANEL_GTBL = {1282, 10242, 19202, 1310, 10270, 19230};
static int[][] FORMPANEL_XYTBL = {{72, 24}, {72, 136}, {72, 248}, {296, 24}, {296, 136}, {296, 248}};
/**
 * Occupancy grid built by SRH_FORMCHR, 8 cells per row, holding the character id that covers each
 * cell.
 */
static int[] FORM_BUFF = new int[32];
static int PARAM_HP = 0;
static int PARAM_ST = 0;
static int PARAM_DF = 0;
static int PARAM_MG = 0;
/**
 * Added to the mouse position in every hit test, so that a dragged picture is tested at its anchor
 * cell rather than at the cursor's corner.
 */
static int MOUS_XX = 0;
static int MOUS_YY = 0;
/**
 * BLEN is the number of list columns and BITI the column currently at the left. Both feed
 * Bar.SCROL_BAR.
 */
static int FORM_BLEN = 0;
static int FORM_BITI = 0;
static int CHR_BLEN = 0;
static int CHR_BITI = 0;

class RET_WMAP extends PanelEntry {
	int proc(Panel p, int button, Tos xy) {
		RET_WMAP_(p);
		return 0;
		}
	}
/**
 * Setting bit 5 ends the CONSTRUCTION loop after the current pass, once the press animation and
 * help text have run.
 */
void RET_WMAP_(Panel p) {
	Work.SYS_FLAG = Z80._SET(5, Work.SYS_FLAG);
	ICONP(p);
	WMap.HELP_WMAP(5);
	Tool.KEY_REP();
	}
class LOST_CHR_H extends PanelEntry {
	/**
	 * Only shows the help text; the 0x11 drop target in BUTTON_DOWN is what actually removes a
	 * character.
	 */
	int proc(Panel p, int button, Tos xy) {
		WMap.HELP_WMAP(6);
		Tool.KEY_REP();
		return 0;
		}
	}

class APP_UNIT extends PanelEntry {
	/**
	 * Takes the first of the 256 unit slots whose UN_Time is 0, numbers it slot+1, and tags it
	 * with the selected map with no leader. It then scrolls the list to the new unit and reports
	 * its number with message 131. If no slot is free, only the help is shown.
	 */
	int proc(Panel p, int button, Tos xy) {
		ICONP(p);
		WMap.HELP_WMAP(7);	
		for (int i =0; i<256; i++) {
			if (Work.UNIT[i].UN_T[0].UN_Time == 0) {
				Work.UNIT[i].UN_ID = i + 1;
				Work.UNIT[i].UN_T[0].UN_Time = Work.SEL_MAP;
				Work.UNIT[i].UN_MAP = 0;
				int _id = Work.UNIT[i].UN_ID;
				PICKUP_UNIT(Work.UNIT[i]);
				MESS_1(_id, 131);
				break;
				}
			}
		Tool.KEY_REP();
		return 0;
		}
	}
class DEL_UNIT extends PanelEntry {
	/**
	 * Frees each unit on the selected map whose first member slot is empty. UNIT_CONDE packs
	 * members to the front, so an empty first slot means no members. Each deleted unit is scrolled
	 * into view and reported with message 132 before it is freed, and the last PICKUP_UNIT redraws
	 * the list.
	 */
	int proc(Panel p, int button, Tos xy) {
		ICONP(p);
		WMap.HELP_WMAP(8);	
		Work.UNIT_S unit = FORMPANEL_WORK[0];
		for (int j=0, k; j<256;j++) {
			if ((Work.UNIT[j].UN_T[0].UN_Time == Work.SEL_MAP )
					&& (Work.UNIT[j].UN_N[0].UN_No ==0)){
				k = Work.UNIT[j].UN_ID;
				PICKUP_UNIT(Work.UNIT[j]);
				MESS_1(k,132);
				Work.UNIT[j].UN_T[0].UN_Time = 0;
				unit = Work.UNIT[j];
				}
			}
		PICKUP_UNIT(unit);
		Tool.KEY_REP();
		return 0;
	}}

void MESS_1(int id, int mess) {
	// Prints the id as hundreds, tens and ones, with leading zeros drawn too, so 7 shows as 0,0,7.
	// It waits for input via Tool.INPUT_ and then redraws the screen.
	Vram.ACT_D();
	Comm.WINDOW_2(10,20,26,1);
	Comm.TOS_SUB(130);
	byte[] DE = Tool.ANDH_(id / 100);
	Kanji.KANJI(DE, Tool.ANDH_CL);
	id %= 100;
	DE = Tool.ANDH_(id /10);
	Kanji.KANJI(DE, Tool.ANDH_CL);
	id %= 10;
	DE=Tool.ANDH_(id);
	Kanji.KANJI(DE, Tool.ANDH_CL);
	Comm.TOS_SUB(mess);
	Tool.INPUT_();
	Vram.ACT_();
	Vram.DIS_M();
	Vram.SC_COPY_();
	Vram.ACT_();
}


static class SCROL_R extends PanelEntry {
	int proc(Panel p, int button, Tos xy) {
		Mouse.MOUSE_PATTRN(Work.ICON,3200);
		return 0;
		}
	}

class FSCROL_LP extends PanelEntry {
	/**
	 * Steps back one column of three units, and moves the bar position down one to match.
	 */
	int proc(Panel p, int button, Tos xy) {
		if (FORMPANEL_TOP>0) {
			FORMPANEL_TOP -=3;
			DISP_FORM_PANELS();
			FORM_BITI--;
			BAR_DISP_F();
			Vram.DIS_M();
			Vram.SC_COPY_();
			Vram.ACT_();
			}
		Tool.KEY_REP();
		return 0;
		}
	}
	
class FSCROL_RP extends PanelEntry {
	int proc(Panel p, int button, Tos xy) {
		// Advances only when the slot just past the six on screen holds a unit. For example, with
		// 7 units and top 0, slot 6 is set, so top becomes 3 and slots 7 and 8 show as empty
		// panels.
		if (Work.FPANEL_BUFF[FORMPANEL_TOP + 6]!=null) {
			FORMPANEL_TOP +=3;
			DISP_FORM_PANELS();
			FORM_BITI++;
			BAR_DISP_F();
			Vram.DIS_M();
			Vram.SC_COPY_();
			Vram.ACT_();
			}
		Tool.KEY_REP();
		return 0;
		}
	}

class CSCROL_LP extends PanelEntry {
	int proc(Panel p, int button, Tos xy) {
		// Steps back one column of seven characters and moves the bar down one.
		if (CHRPANEL_TOP>0) {
			CHRPANEL_TOP -=7;
			DISP_CHR_PANELS();
			CHR_BITI--;
			BAR_DISP_C();
			Vram.DIS_M();
			Vram.SC_COPY_();
			Vram.ACT_();
			}
		Tool.KEY_REP();
		return 0;
		}
	}
	
class CSCROL_RP extends PanelEntry {
	int proc(Panel p, int button, Tos xy) {
		// Advances only if a character exists just past the 28 on screen.
		if (Work.CPANEL_BUFF[CHRPANEL_TOP + 28]!=null) {
			CHRPANEL_TOP +=7;
			DISP_CHR_PANELS();
			CHR_BITI++;
			BAR_DISP_C();
			Vram.DIS_M();
			Vram.SC_COPY_();
			Vram.ACT_();
			}
		Tool.KEY_REP();
		return 0;
		}
	}

class BUTTON_DOWN extends PanelEntry {
	/**
	 * A drag starts from a list cell (0x10) or a formation panel (1..6); any other area is
	 * ignored.
	 */
	int proc(Panel p, int button, Tos xy) {
		DRAG_FLAG = 0;
		DRAG_POINT.checkWhereMouse();
		if (DRAG_POINT.AL == 0x10) {
			DRAG_CHR_C(DRAG_POINT);
			}
		else {
			if (DRAG_POINT.AL <= 0 || DRAG_POINT.AL > 6) return 0;
			DRAG_CHR_F(DRAG_POINT);
			}
		if (DRAG_WORK == null) return 0;
		// If the button is already released after the short wait, bit 7 of MS_BTN is set and the
		// press counts as a click on the character rather than a drag.
		Tool.TIME_X(10);
		if (Z80._BIT(7, Work.MS_BTN) != 0) {
			CLICK_CHR();
			return 0;
			}
		// Redraws before the wait so that the character is shown as lifted out of its old place.
		CONST_REINIT();
		SET_MOUSE_CHR(DRAG_WORK.CH_CLASS);
		do {
			_monitor();
			Vram.DIS_M();
			Vram.ACT_();
			} while (Z80._BIT(7, Work.MS_BTN) == 0);
		DROP_POINT.checkWhereMouse();
		// A lifted leader (flag 1) that is dropped in a different area is put back where it came
		// from instead of being moved.
		if ((DRAG_FLAG & 1) != 0 && DROP_POINT.AL != DRAG_POINT.AL) {
			DROP_CHR_R();
			}
		else if (DROP_POINT.AL == 0x11) {
			LOST_CHR();
			}
		else if (DROP_POINT.AL == 0x10) {
			DROP_CHR_C(DROP_POINT);
			}
		else if (DROP_POINT.AL > 0 && DROP_POINT.AL <= 6) {
			DROP_CHR_F(DROP_POINT);
			}
		else {
			DROP_CHR_R();
			}
		CLR_MOUSE_CHR();
		CONST_REINIT();
		Tool.KEY_REP();
		return 0;
		}
	}

/**
 * Puts the character back first, then opens the personal screen for it. Afterwards it redraws and
 * reinstalls CONST_PANEL as the panel table.
 */
void CLICK_CHR() {
	DROP_CHR_R();
	STATUS_CHR = DRAG_WORK;
	VA_PERS = PERS_Y*80+PERS_X;
	VA_ITEM = ITEM_Y*80+ITEM_X;
	Person.person.PERSONAL();
	CONST_REINIT();
	Mouse.PANEL_CL();
	Mouse.PANEL_SET_REP(CONST_PANEL);
	}

static void DRAG_CHR_C(WHERE_MOUSE where) {
	// Flag value 2 is set on a character lifted from the list; DROP_CHR_C clears it and ADD_CHR
	// sets it again.
	if (CHRPANEL_WORK[where.AH] != null) {
		CHRPANEL_WORK[where.AH].CH_FLAG |= 2;
		}
	DRAG_WORK = CHRPANEL_WORK[where.AH];
	}

static void DRAG_CHR_F(WHERE_MOUSE where) {
	DRAG_WORK = null;
	// AL 1..6 selects the panel, and STATUS_UNIT is set to it. Any nonzero occupant of cell AH is
	// removed from the unit and becomes DRAG_WORK.
	Work.UNIT_S unit = FORMPANEL_WORK[where.AL - 1];
	if (unit != null) {
		STATUS_UNIT = unit;
		int no = SRH_FORMCHR(unit, 1, where.AH);
		if (no != 0) {
			SUB_CHR(unit, no);
			DRAG_WORK = Sub.GET_CHRADR(no);
			}
		}
	}

static void DROP_CHR_C(WHERE_MOUSE where) {
	Work.CHR_S chr = DRAG_WORK;
	// Returning a character to the list tags it with the selected map and clears the low two flag
	// bits.
	chr.CH_MAPNO = Work.SEL_MAP;
	chr.CH_FLAG &= 0xfc;
	}

static void DROP_CHR_F(WHERE_MOUSE where) {
	// If the leader mark is dropped on a member, that member becomes leader. If a character is
	// dropped on free cells and ADD_CHR accepts it, it joins the unit. Every other case falls
	// through to DROP_CHR_R.
	Work.UNIT_S unit = FORMPANEL_WORK[where.AL - 1];
	if (unit != null) {
		Work.CHR_S chr = DRAG_WORK;
		int no = SRH_FORMCHR(unit, chr.CH_ID, where.AH);
		if ((DRAG_FLAG & 2) != 0) {
			if (no != 0) {
				MOV_CAP(unit, no);
				return;
				}
			}
		else if (no == 0 && ADD_CHR(unit, DRAG_WORK.CH_ID, where.AH) == 0) {
			return;
			}
		}
	DROP_CHR_R();
	}

static void DROP_CHR_R() {
	// Uses DRAG_POINT, whose AH SUB_CHR overwrote with the member's anchor cell, so a character
	// returns to its own position. A failed leader-mark drag leaves the member in its slot, so
	// MOV_CAP makes it leader again.
	if (DRAG_POINT.AL == 0x10) {
		DROP_CHR_C(DRAG_POINT);
		}
	else if (DRAG_POINT.AL > 0 && DRAG_POINT.AL <= 6) {
		DROP_CHR_F(DRAG_POINT);
		}
	}

// formation grid: 8 cells per row, returns the occupant at pos, -1 if out of range, 0 if free
static int SRH_FORMCHR(Work.UNIT_S unit, int id, int pos) {
	// Each member marks its anchor cell, plus the cell above for size 1 and above, and the cell to
	// the right and above-right for size 2. For example, a size-2 member anchored at 9 fills cells
	// 9, 1, 10 and 2.
	for (int i = 0; i < 32; i++) FORM_BUFF[i] = 0;
	for (int i = 0; i < 6; i++) {
		int no = unit.UN_N[i].UN_No;
		if (no != 0) {
			Work.CHR_S chr = Sub.GET_CHRADR(no);
			Work.CLASS_S cls = Sub.GET_CLASSADR(chr.CH_CLASS);
			int at = unit.UN_N[i].UN_Pos;
			FORM_BUFF[at] = no;
			if (cls.CL_SIZE >= 1) {
				FORM_BUFF[at - 8] = no;
				}
			if (cls.CL_SIZE >= 2) {
				FORM_BUFF[at + 1] = no;
				FORM_BUFF[at - 7] = no;
				}
			}
		}
	// The anchor must lie in columns 0..4 and rows 0..2, matching what WHERECHK_FORM returns.
	if ((pos & 7) >= 5) return -1;
	if (pos >= 24) return -1;
	Work.CHR_S chr = Sub.GET_CHRADR(id);
	Work.CLASS_S cls = Sub.GET_CLASSADR(chr.CH_CLASS);
	int at = pos;
	if (FORM_BUFF[at] != 0) return FORM_BUFF[at];
	if (cls.CL_SIZE >= 1) {
		// A tall character needs a row above its anchor, and a size-2 character also needs column
		// 4 or less for its right half.
		if (pos < 8) return -1;
		if (FORM_BUFF[at - 8] != 0) return FORM_BUFF[at - 8];
		}
	if (cls.CL_SIZE >= 2) {
		if ((pos & 7) >= 4) return -1;
		if (FORM_BUFF[at + 1] != 0) return FORM_BUFF[at + 1];
		if (FORM_BUFF[at - 7] != 0) return FORM_BUFF[at - 7];
		}
	return 0;
	}

static int ADD_CHR(Work.UNIT_S unit, int id, int pos) {
	// Counts space used by walking the packed slots. Size 0 counts 1 and size s counts 2s. The
	// first empty slot then receives the new character if the total stays within 6.
	int used = 0;
	int CLC = 1;
	int i = 0;
	while (i < 6) {
		if (unit.UN_N[i].UN_No != 0) {
			Work.CHR_S chr = Sub.GET_CHRADR(unit.UN_N[i].UN_No);
			Work.CLASS_S cls = Sub.GET_CLASSADR(chr.CH_CLASS);
			if (cls.CL_SIZE == 0) {
				used++;
				}
			else {
				used += cls.CL_SIZE * 2;
				}
			i++;
			continue;
			}
		Work.CHR_S chr = Sub.GET_CHRADR(id);
		Work.CLASS_S cls = Sub.GET_CLASSADR(chr.CH_CLASS);
		// Example: two size-1 members use 4, so a size-2 newcomer (4+4 > 6) returns -1 while a
		// size-0 newcomer fits. If all six slots are full, CLC stays 1.
		if (cls.CL_SIZE == 2 && used >= 3) return -1;
		if (cls.CL_SIZE == 1 && used >= 5) return -1;
		if (cls.CL_SIZE == 0 && used >= 6) return -1;
		unit.UN_N[i].UN_No = id;
		unit.UN_N[i].UN_Pos = pos;
		CLC = 0;
		break;
		}
	if (CLC == 0) {
		// The first member of an empty unit becomes its leader. A lifted leader (flag 1) makes its
		// new slot the leader, so moving the leader within its unit keeps leadership.
		if (i == 0) {
			unit.UN_MAP = 1;
			}
		if ((DRAG_FLAG & 1) != 0) {
			unit.UN_MAP = i + 1;
			}
		Work.CHR_S chr = Sub.GET_CHRADR(id);
		chr.CH_MAPNO = Work.SEL_MAP;
		chr.CH_FLAG |= 2;
		}
	return CLC;
	}

static int SUB_CHR(Work.UNIT_S unit, int id) {
	// Finds the member, records its anchor cell in DRAG_POINT.AH, and clears its slot. The member
	// list is then repacked. Returns 1 if the id is absent.
	int CLC = 1;
	int i = 0;
	while (i < 6) {
		if (unit.UN_N[i].UN_No != id) {
			i++;
			continue;
			}
		int pos = unit.UN_N[i].UN_Pos;
		DRAG_POINT.AH = pos;
		if (i == unit.UN_MAP - 1) {
			DRAG_FLAG |= 1;
			unit.UN_MAP = 0;
			// Lifting the leader by a cell's top-left corner drags only the leader mark. The
			// member stays in its slot with UN_MAP 0 and zero hit offsets until MOV_CAP or
			// DROP_CHR_R sets a leader again.
			if ((DRAG_FLAG & 0x80) != 0 && id != 1) {
				DRAG_FLAG |= 2;
				MOUS_XX = 0;
				MOUS_YY = 0;
				CLC = 0;
				break;
				}
			}
		unit.UN_N[i].UN_No = 0;
		unit.UN_N[i].UN_Pos = 0;
		UNIT_CONDE(unit);
		CLC = 0;
		break;
		}
	// Character id 1 is always treated as a lifted leader and never as a mark drag, so it is sent
	// back if dropped in another area.
	if (CLC == 0 && id == 1) {
		DRAG_FLAG |= 1;
		DRAG_FLAG &= 0xfd;
		}
	return CLC;
	}

// packs the members to the front, keeping the leader index in step
static void UNIT_CONDE(Work.UNIT_S unit) {
	// Example: members in slots 0 and 2 with leader 3 (slot 2) become slots 0 and 1 with leader 2.
	int leader = unit.UN_MAP;
	int leaderIdx = leader - 1;
	int to = 0;
	for (int from = 0; from < 6; from++) {
		if (unit.UN_N[from].UN_No != 0) {
			if (to != from) {
				unit.UN_N[to].UN_No = unit.UN_N[from].UN_No;
				unit.UN_N[to].UN_Pos = unit.UN_N[from].UN_Pos;
				unit.UN_N[from].UN_No = 0;
				unit.UN_N[from].UN_Pos = 0;
				if (leaderIdx == from) {
					leader = to + 1;
					leaderIdx = 0;
					}
				}
			to++;
			}
		}
	// In an empty unit, bit 0 of DRAG_FLAG is cleared so its last member, though it was leader,
	// may be dropped anywhere.
	if (to == 0) {
		leader = 0;
		DRAG_FLAG &= 0xfe;
		}
	unit.UN_MAP = leader;
	}

static void MOV_CAP(Work.UNIT_S unit, int id) {
	// Makes the slot holding this id the leader; the unit is unchanged if the id is not a member.
	for (int i = 0; i < 6; i++) {
		if (unit.UN_N[i].UN_No == id) {
			unit.UN_MAP = i + 1;
			break;
			}
		}
	}

void LOST_CHR() {
	// The weapon and armour each add one back to the Work.ITEM count for their item number before
	// the character record is cleared.
	ICONP(CICON_PANEL[1]);
	if (DRAG_WORK.CH_WEP != 0) {
		Work.ITEM[DRAG_WORK.CH_WEP]++;
		}
	if (DRAG_WORK.CH_ARM != 0) {
		Work.ITEM[DRAG_WORK.CH_ARM]++;
		}
	DRAG_WORK.clearCHR_S();
	}

void PICKUP_UNIT(Work.UNIT_S unit) {
	// Rebuilds the unit list, then moves in steps of three until the unit number exceeds the given
	// unit's, and backs off two columns. For example, with the target at index 4, top reaches 6,
	// then 0, showing indices 0..5. A null unit gives 0.
	FORMPANEL_TOP = 0;
	FORM_PANELS();
	int top = 0;
	if (unit != null) {
		do {
			top += 3;
			} while (Work.FPANEL_BUFF[top] != null && Work.get_UNIT_no(Work.FPANEL_BUFF[top]) <= Work.get_UNIT_no(unit));
		}
	top -= 6;
	if (top < 0) top = 0;
	FORMPANEL_TOP = top;
	DISP_FORM_PANELS();
	FORM_BITI = FORMPANEL_TOP / 3;
	BAR_DISP_F();
	Vram.DIS_M();
	Vram.SC_COPY_();
	Vram.ACT_();
	}

static void SET_MOUSE_CHR(int cl) {
	Work.CLASS_S cls = Sub.GET_CLASSADR(cl);
	// The offsets aim hit tests at the anchor cell of the picture: (16,16) is the centre of a
	// single cell, (16,32) the lower cell of a tall picture, and (0,32) the lower-left of a 2x2
	// picture.
	switch (cls.CL_SIZE) {
		case 0:
			MOUS_XX = 16;
			MOUS_YY = 16;
			break;
		case 1:
			MOUS_XX = 16;
			MOUS_YY = 32;
			break;
		case 2:
			MOUS_XX = 0;
			MOUS_YY = 32;
			break;
		default:
			break;
		}
	Mouse.MOUSE_CLR();
	int dir;
	// A leader-mark drag uses picture 140 at direction 0 with an (8,8) offset; otherwise the class
	// picture is used at direction 4.
	if ((DRAG_FLAG & 2) != 0) {
		cl = 140;
		dir = 0;
		MOUS_XX = 8;
		MOUS_YY = 8;
		}
	else {
		cl--;
		dir = 4;
		}
	int adr = Sub.CALC_CHRADR(131072, cl, dir);
	// The 640 bytes copied are five 128-byte blocks (32 lines of 4 bytes), which is what MS_WRT2
	// reads for each cursor draw.
	Tool.TRANS_MEM32(Work.PMEM_PAGE, adr, Work.ICON, 22400, 640);
	Mouse.MOUSE_ENTRY_SET(new MOUSE_ENTRY_Const());
	Mouse.MOUSE_OFF();
	Mouse.MOUSE_PATTRN(28);
	}

static void CLR_MOUSE_CHR() {
	// Restores the default cursor and clears the hit offsets so later tests use the plain mouse
	// position.
	Mouse.MOUSE_CLR();
	Mouse.MOUSE_PATTRN(0);
	Main.mouse.MOUSE_ENTRY_INIT();
	MOUS_XX = 0;
	MOUS_YY = 0;
	}

void CONST_INIT() {
	// PAGE_BUFF is loaded twice. The frame image is drawn first, and stat.img then replaces it
	// with the pictures that later PICT_SEARCH calls look up.
	Dos.DIET_READ("talk/stat.tos", Work.SUB_T, 0);
	Dos.DIET_READ("etc/oframe.img", Work.PAGE_BUFF, 0);
	Pict.WRITE(Work.PAGE_BUFF, 0, 0);
	Dos.DIET_READ("etc/oicon.img", Work.CICON, 0);
	Dos.PATTRN_READ("chr/item.chr", Work.PMEM_PAGE, 65536);
	Dos.DIET_READ("etc/bar.img", Work.OVER_BUFF, 0);
	Dos.DIET_READ("etc/stat.img", Work.PAGE_BUFF, 0);
	FORM_PANELS();
	CHR_PANELS();
	Vram.DIS_M();
	Vram.SC_COPY_();
	Vram.ACT_();
	}

/**
 * Redraws the unit panels from the existing buffer but rebuilds the character list, since a drag
 * changes who is free.
 */
void CONST_REINIT() {
	DISP_FORM_PANELS();
	CHR_PANELS();
	Vram.DIS_M();
	Vram.SC_COPY_();
	Vram.ACT_();
	}

void CHR_PANELS() {
	// Calls get_NEXTCHR until its count reaches 0. The entry stored on the final call is then
	// cleared, leaving n-1 characters followed by null. For example, 15 characters give CHR_BLEN =
	// (15+6)/7 = 3 columns.
	for (int i = 0; i < 256; i++) Work.CPANEL_BUFF[i] = null;
	int n = 0;
	WMap.GET_NEXTCHR next = new WMap.GET_NEXTCHR(-1, 256);
	do {
		next.get_NEXTCHR();
		Work.CPANEL_BUFF[n++] = next.chr;
		} while (next.count != 0);
	Work.CPANEL_BUFF[n - 1] = null;
	sort_CHR_PANELS(n - 1);
	DISP_CHR_PANELS();
	CHR_BLEN = (n - 1 + 6) / 7;
	CHR_BITI = CHRPANEL_TOP / 7;
	BAR_DISP_C();
	}

// by class ascending, then max HP descending
void sort_CHR_PANELS(int count) {
	int swaps;
	do {
		swaps = 0;
		for (int i = 0; i < count - 1; i++) {
			Work.CHR_S p1 = Work.CPANEL_BUFF[i];
			Work.CHR_S p2 = Work.CPANEL_BUFF[i + 1];
			if (p1.CH_CLASS >= p2.CH_CLASS && (p1.CH_CLASS != p2.CH_CLASS || p1.CH_HPMAX < p2.CH_HPMAX)) {
				Work.CPANEL_BUFF[i] = p2;
				Work.CPANEL_BUFF[i + 1] = p1;
				swaps++;
				}
			}
		} while (swaps != 0);
	}

static void DISP_CHR_PANELS() {
	// Cells past the last character read null and are drawn as background only.
	for (int i = 0; i < 28; i++) {
		Work.CHR_S chr = Work.CPANEL_BUFF[CHRPANEL_TOP + i];
		CHRPANEL_WORK[i] = chr;
		CHR_PANEL_DISP(chr, i);
		}
	}

static void CHR_PANEL_DISP(Work.CHR_S chr, int index) {
	// The cell grid is column-major. For example, index 8 is column 1, row 1, at 2620 + 4 + 2560.
	// A class outside 1..140 leaves only the background.
	int va = VRAM_CHR(index, CHR_Y*80+CHR_X);
	Vram.PUT_PATTRN(Work.WCHBACK, 16, va, 4, 32);
	if (chr == null) return;
	int cl = chr.CH_CLASS - 1;
	if (cl >= 0 && cl < 140) {
		WMap.PUT_1_CHR(Work.PMEM_PAGE, 131072, va, cl, 4);
		}
	}

void FORM_PANELS() {
	// Builds the unit list the same way as CHR_PANELS; FORM_BLEN rounds up to columns of three, so
	// 7 units give 3.
	for (int i = 0; i < 256; i++) Work.FPANEL_BUFF[i] = null;
	int n = 0;
	WMap.GET_NEXTUNIT next = new WMap.GET_NEXTUNIT(-1, 256);
	do {
		next.get_NEXTUNIT();
		Work.FPANEL_BUFF[n++] = next.unit;
		} while (next.count != 0);
	Work.FPANEL_BUFF[n - 1] = null;
	DISP_FORM_PANELS();
	FORM_BLEN = (n - 1 + 2) / 3;
	FORM_BITI = FORMPANEL_TOP / 3;
	BAR_DISP_F();
	}

static void DISP_FORM_PANELS() {
	// As a side effect, STATUS_UNIT is left pointing at the last unit drawn, because
	// FORM_PANEL_DISP reads the unit from it.
	int n = 0;
	for (int i = 0; i < 6; i++) {
		Work.UNIT_S unit = Work.FPANEL_BUFF[FORMPANEL_TOP + i];
		FORMPANEL_WORK[n++] = unit;
		int va = FORMPANEL_GTBL[i];
		if (unit == null) {
			DUMY_PANEL_DISP(va);
			}
		else {
			STATUS_UNIT = unit;
			Work.VA_FORM = va;
			FORM_PANEL_DISP();
			}
		}
	}

static void FORM_PANEL_DISP() {
	// Draws the panel frame, then the unit number 1282 bytes in (16 lines, 2 bytes), then the
	// totals, then the grid.
	Pict.WRITE(Work.PAGE_BUFF, 0, Work.VA_FORM);
	int va = Work.VA_FORM + 1282;
	Sub.NUM_DISP(va, STATUS_UNIT.UN_ID);
	FORM_PARAM_DISP();
	FORM_DISP();
	}

/**
 * Totals come from DISP_PARA for each member, using Main.EVAL_CHIKEI only when STATUS_MODE is
 * nonzero. They are drawn from 3202 (40 lines, 2 bytes in), one line of digits every 1280 bytes
 * (16 lines).
 */
static void FORM_PARAM_DISP() {
	PARAM_HP = 0;
	PARAM_ST = 0;
	PARAM_DF = 0;
	PARAM_MG = 0;
	for (int i = 0; i < 6; i++) {
		int no = STATUS_UNIT.UN_N[i].UN_No;
		if (no != 0) {
			Work.CHR_S chr = Sub.GET_CHRADR(no);
			int chikei = 0;
			if (STATUS_MODE != 0) {
				chikei = Main.EVAL_CHIKEI(STATUS_UNIT, chr);
				}
			Person.PARAM_GET(chikei, chr);
			PARAM_HP += DISP_PARA[0];
			PARAM_ST += DISP_PARA[2];
			PARAM_DF += DISP_PARA[4];
			PARAM_MG += DISP_PARA[6];
			}
		}
	int va = Work.VA_FORM + 3202;
	NUM_DISP2(va, PARAM_HP);
	va += 1280;
	NUM_DISP2(va, PARAM_ST);
	va += 1280;
	NUM_DISP2(va, PARAM_DF);
	va += 1280;
	NUM_DISP2(va, PARAM_MG);
	}

static void FORM_DISP() {
	// Pos 255 marks a unit with no leader. For a tall leader the mark is drawn one row up, on the
	// top cell of its picture.
	int leader = STATUS_UNIT.UN_MAP;
	int pos;
	int size;
	if (leader == 0) {
		pos = 255;
		size = 0;
		}
	else {
		int no = STATUS_UNIT.UN_N[leader - 1].UN_No;
		Work.CHR_S chr = Sub.GET_CHRADR(no);
		Work.CLASS_S cls = Sub.GET_CLASSADR(chr.CH_CLASS);
		pos = STATUS_UNIT.UN_N[leader - 1].UN_Pos;
		size = cls.CL_SIZE;
		}
	for (int i = 0; i < 6; i++) {
		int no = STATUS_UNIT.UN_N[i].UN_No;
		int at = STATUS_UNIT.UN_N[i].UN_Pos;
		DISP_1FORM(no, at);
		}
	// leader mark
	if (pos != 255) {
		if (size >= 1) {
			pos -= 8;
			}
		int va = VRAM_FORM(pos, Work.VA_FORM);
		int adr = Sub.CALC_CHRADR(131072, 140, 0);
		ChrDrv.COMP_WRITE(Work.PMEM_PAGE, adr, va, 4, 4);
		}
	}

static void DISP_1FORM(int no, int pos) {
	// Tall and wide frames (pictures 6 and 7) start 2560 bytes, 32 lines, above the anchor. The
	// character is drawn 16 lines higher for size 1, and 16 lines higher and 2 bytes right for
	// size 2 (1280-2 = 1278).
	if (no == 0) return;
	Work.CHR_S chr = Sub.GET_CHRADR(no);
	if (chr.CH_CLASS == 0) return;
	Work.CLASS_S cls = Sub.GET_CLASSADR(chr.CH_CLASS);
	int va = VRAM_FORM(pos, Work.VA_FORM);
	int frameVa = va;
	int frame = 0;
	if (cls.CL_SIZE == 0) {
		frame = 5;
		}
	else if (cls.CL_SIZE == 1) {
		frame = 6;
		frameVa -= 2560;
		}
	else if (cls.CL_SIZE == 2) {
		frame = 7;
		frameVa -= 2560;
		}
	int adr = Pict.PICT_SEARCH(Work.PAGE_BUFF, frame);
	Pict.WRITE(Work.PAGE_BUFF, adr, frameVa);
	adr = Sub.CALC_CHRADR(131072, cls.CL_ID - 1, 4);
	if (cls.CL_SIZE == 1) {
		va -= 1280;
		}
	else if (cls.CL_SIZE == 2) {
		va -= 1278;
		}
	ChrDrv.COMP_WRITE(Work.PMEM_PAGE, adr, va, 4, 4);
	}

static void DUMY_PANEL_DISP(int va) {
	// Picture 2 of PAGE_BUFF fills a panel slot that has no unit.
	int adr = Pict.PICT_SEARCH(Work.PAGE_BUFF, 2);
	Pict.WRITE(Work.PAGE_BUFF, adr, va);
	}

class ICONR extends PanelEntry {
	/**
	 * Hover draws the icon's picture+1. It is skipped when the icon is already hovered (PSTAT 1)
	 * or is ICON_HOLD; any other pushed icon is reset first.
	 */
	int proc(Panel p, int button, Tos xy) {
		Mouse.MOUSE_PATTRN(Work.ICON, 3200);
		int icon = WHICH_ICON(p);
		if (Work.ICON_PUSHED == icon && Work.ICON_PSTAT == 1) return 0;
		if (Work.ICON_HOLD == icon) return 0;
		_PUSHED_CLEAR();
		Work.ICON_PUSHED = icon;
		Work.ICON_PSTAT = 1;
		int va = CICON_GTBL[icon][0];
		int pict = CICON_GTBL[icon][1];
		pict++;
		int adr = Pict.PICT_SEARCH(Work.CICON, pict);
		Mouse.MOUSE_PUSH();
		Mouse.MOUSE_CLR();
		Vram.ACT_();
		Pict.WRITE(Work.CICON, adr, va);
		Vram.ACT_();
		Pict.WRITE(Work.CICON, adr, va);
		Mouse.MOUSE_POP();
		return 0;
		}
	}

/**
 * PSTAT 2 marks the icon as pressed rather than hovered, so a following hover does not overwrite
 * the press image.
 */
void ICONP(Panel p) {
	int icon = WHICH_ICON(p);
	_PUSHED_CLEAR();
	Work.ICON_PUSHED = icon;
	Work.ICON_PSTAT = 2;
	PUSH_ANIME(icon);
	}

static void PUSH_ANIME(int icon) {
	// The CICON_GTBL row gives normal picture p, hover p+1, and press frames from p+2. For
	// example, icon 0 plays pictures 3..6, waiting 8 ticks after each. The 6-byte by 24-line area
	// is then copied.
	int va = CICON_GTBL[icon][0];
	int pict = CICON_GTBL[icon][1];
	int frames = CICON_GTBL[icon][2];
	pict += 2;
	Mouse.MOUSE_PUSH();
	Mouse.MOUSE_CLR();
	Vram.ACT_();
	for (int i = 0; i < frames; i++) {
		int adr = Pict.PICT_SEARCH(Work.CICON, pict);
		Pict.WRITE(Work.CICON, adr, va);
		Tool.TIME_I(8);
		pict++;
		}
	Vram.CUT_COPY_(va, va, 6, 24);
	Vram.ACT_();
	Mouse.MOUSE_POP();
	}

class PUSHED_CLEAR extends PanelEntry {
	int proc(Panel p, int button, Tos xy) {
		_PUSHED_CLEAR();
		return 0;
		}
	}

static void _PUSHED_CLEAR() {
	// ICON_PUSHED -1 means no icon is pushed; otherwise the normal picture is redrawn and both
	// states reset to -1.
	if (Work.ICON_PUSHED == -1) return;
	int icon = Work.ICON_PUSHED;
	int va = CICON_GTBL[icon][0];
	int pict = CICON_GTBL[icon][1];
	int adr = Pict.PICT_SEARCH(Work.CICON, pict);
	Mouse.MOUSE_PUSH();
	Mouse.MOUSE_CLR();
	Vram.ACT_();
	Pict.WRITE(Work.CICON, adr, va);
	Vram.ACT_();
	Pict.WRITE(Work.CICON, adr, va);
	Work.ICON_PUSHED = -1;
	Work.ICON_PSTAT = -1;
	Mouse.MOUSE_POP();
	}

/**
 * Matches by top-left corner, so CONST_PANEL entries with the same coordinates also resolve to
 * their icon index.
 */
int WHICH_ICON(Panel p) {
	for (int i = 0; i < 4; i++) {
		if (CICON_PANEL[i].x0 == p.x0 && CICON_PANEL[i].y0 == p.y0) return i;
		}
	return 0;
	}

// AL: area (1-6 form panel, 0x10 character list, 0x11 wolf), AH: cell index
class WHERE_MOUSE {
	int AL = 0;
	int AH = 0;
	/**
	 * Tests the six formation panels in order (AL 1..6), then the character list (AL 0x10), then
	 * the 0x11 area. It leaves 0,0 when nothing matches.
	 */
	void checkWhereMouse() {
		int e = 1;
		for (int i = 0; i<6;i++) {
			int _x = FORMPANEL_XYTBL[i][0];
			int _y = FORMPANEL_XYTBL[i][1];
			AH = Const.WHERECHK_FORM(_x, _y);
			if (AH != -1) {
				AL = e;
				return;
				}
			e++;
			}
		AH = Const.WHERECHK_CHR(CHR_X*8,CHR_Y);
		if (AH != -1) {
			AL = 0x10;
			return;
			}
		AH = Const.WHERECHK_WOLF();
		if (AH != -1) {
			AL = 0x11;
			return;
			}
		AH = 0;
		AL = 0;
		}

	void checkWhereMousePerson() {
		// Converts the stored VRAM offsets back to coordinates, and multiplies CX by 8 to turn
		// bytes into pixels.
		Person.GET_XY get_xy = new Person.GET_XY(VA_PERS);
		AH = Person.WHERECHK_PERS(get_xy.CX * 0x8, get_xy.DX);
		if (AH != -1) {
			AL = 1;
			return;
			}
		get_xy = new Person.GET_XY(VA_ITEM);
		AH = Person.WHERECHK_ITEM(get_xy.CX * 0x8, get_xy.DX);
		if (AH != -1) {
			AL = 2;
			return;
			}
		AL = 0;
		AH = 0;
		}

	void checkWhereMouseStat() {
		// Mode 3 skips the formation grid at (368,72). Mode 4, or a unit for which Work.is_E_UNIT
		// is true, skips the item area.
		if (STATUS_MODE != 3) {
			AH = WHERECHK_FORM(0x170,0x48);
			if (AH != -1) {
				AL = 1;
				return;
				}
			}
		if (STATUS_MODE != 4 && (!Work.is_E_UNIT(STATUS_UNIT))) {
			AH = Person.WHERECHK_ITEM(0x120,0xc8);
			if (AH != -1) {
				AL = 2;
				return;
				}
			}
		AL = 0;
		AH = 0;
		}
}

static int WHERECHK_FORM(int x0, int y0) {
	// Bit 0x80 is cleared on every call and set when the point lies within 10 pixels of a cell's
	// top-left corner. For example, offsets (38,70) give col 1, row 2 with in-cell (6,6),
	// returning 17 with the bit set.
	DRAG_FLAG &= 0x7f;
	if (Work.MOUS_X + MOUS_XX < x0) return -1;
	if (Work.MOUS_Y + MOUS_YY < y0) return -1;
	int inX = Work.MOUS_X + MOUS_XX - x0 & 0x1f;
	int col = (Work.MOUS_X + MOUS_XX - x0) / 32;
	int inY = Work.MOUS_Y + MOUS_YY - y0 & 0x1f;
	int row = (Work.MOUS_Y + MOUS_YY - y0) / 32;
	// near the top-left corner of a cell
	if (inX < 10 && inY < 10) {
		DRAG_FLAG |= 0x80;
		}
	if (row >= 3) return -1;
	if (col >= 5) return -1;
	return col + row * 8;
	}

static int WHERECHK_CHR(int x0, int y0) {
	// Returns a column-major index matching VRAM_CHR. For example, offsets (70,40) give col 2, row
	// 1, which is index 15.
	if (Work.MOUS_X + MOUS_XX < x0) return -1;
	int col = (Work.MOUS_X + MOUS_XX - x0) / 32;
	if (col >= 4) return -1;
	if (Work.MOUS_Y + MOUS_YY < y0) return -1;
	int row = (Work.MOUS_Y + MOUS_YY - y0) / 32;
	if (row >= 7) return -1;
	return row + col * 7;
	}

static int WHERECHK_WOLF() {
	// A 64x64 square at (560,280); any point inside returns cell 0.
	int x = Work.MOUS_X + MOUS_XX - 560;
	if (x >= 0 && x < 64) {
		int y = Work.MOUS_Y + MOUS_YY - 280;
		if (y >= 0 && y < 64) return 0;
		return -1;
		}
	return -1;
	}

static int VRAM_CHR(int index, int va) {
	// index/7 picks the column (4 bytes wide), and index%7 the row (32 lines of 80 bytes).
	va += index / 7 * 4 + index % 7 * 2560;
	return va;
	}

static int VRAM_FORM(int pos, int va) {
	// For example, pos 9 (col 1, row 1) adds 4 + 2560 + 647 to the panel's offset.
	va += (pos & 7) * 4 + pos / 8 * 2560 + 647;
	return va;
	}

static void BAR_DISP_C() {
	Bar bar = new Bar();
	bar.SCROL_BAR(CHR_BLEN, CHR_BITI, 21184, 4, 8, 1);
	}

static void BAR_DISP_F() {
	Bar bar = new Bar();
	bar.SCROL_BAR(FORM_BLEN, FORM_BITI, 28812, 2, 37, 1);
	}

static class MOUSE_ENTRY_Const extends MouseEntry {
	/**
	 * Installed by SET_MOUSE_CHR so the cursor is saved, restored and drawn as a 32x32 block.
	 */
	void M_RET_ENTRY(byte[] buff, int va) {
		M_RET2(buff, va);
		}
	void M_SHL_ENTRY(int va, byte[] buff) {
		M_SHL2(va, buff);
		}
	void M_WRT_ENTRY(byte[] buff, int adr, int va) {
		MS_WRT2(buff, adr, va);
		}
	}

// saves a 32x32 block of the four planes
static void M_SHL2(int va, byte[] buff) {
	// The four planes lie 32768 bytes apart. Each contributes 32 lines of 4 bytes, for 512 bytes
	// in buff.
	byte[] vram = Vram.vram_act;
	int dst = 0;
	for (int plane = 0; plane < 131072; plane += 32768) {
		int src = va;
		for (int line = 0; line < 32; line++) {
			System.arraycopy(vram, plane + src, buff, dst, 4);
			src += 80;
			dst += 4;
			}
		}
	}

static void M_RET2(byte[] buff, int va) {
	// The exact inverse of M_SHL2's layout, written back to the same offset.
	byte[] vram = Vram.vram_act;
	int src = 0;
	for (int plane = 0; plane < 131072; plane += 32768) {
		int dst = va;
		for (int line = 0; line < 32; line++) {
			System.arraycopy(buff, src, vram, plane + dst, 4);
			dst += 80;
			src += 4;
			}
		}
	}

static void MS_WRT2(byte[] buff, int adr, int va) {
	// Draws five consecutive 128-byte blocks starting at adr, 640 bytes in all. Each block goes
	// through the GRCG with a different mode setting, and each MX_TRANS returns where the next
	// block begins.
	GRCG egc = new GRCG(0);
	int src = adr;
	egc._ON_MD(0, 192);
	src = MX_TRANS(egc, buff, src, Vram.vram_act, va);
	egc._ON_MD(255, 206);
	src = MX_TRANS(egc, buff, src, Vram.vram_act, va);
	egc._ON_MD(255, 205);
	src = MX_TRANS(egc, buff, src, Vram.vram_act, va);
	egc._ON_MD(255, 203);
	src = MX_TRANS(egc, buff, src, Vram.vram_act, va);
	egc._ON_MD(255, 199);
	src = MX_TRANS(egc, buff, src, Vram.vram_act, va);
	}

static int MX_TRANS(GRCG egc, byte[] src, int si, byte[] dst, int va) {
	// Writes 32 lines of 4 bytes at an 80-byte stride, advancing the source by 128 in all.
	int di = va;
	for (int line = 0; line < 32; line++) {
		egc.write(di + 0, src[si + 0]);
		egc.write(di + 1, src[si + 1]);
		egc.write(di + 2, src[si + 2]);
		egc.write(di + 3, src[si + 3]);
		di += 80;
		si += 4;
		}
	return si;
	}

// three digits, leading zeros suppressed
static void NUM_DISP2(int va, int num) {
	GRCG egc = new GRCG(13);
	int div = 100;
	int shown = 0;
	for (int i = 0; i < 2; i++) {
		int rest = num % div;
		num /= div;
		shown += num;
		if (shown != 0) {
			P1_8(egc, va, num);
			}
		va++;
		div /= 10;
		num = rest;
		}
	P1_8(egc, va, num);
	}

static void P1_8(GRCG egc, int va, int digit) {
	// Each digit takes 32 font entries, 16 lines drawn under GRCG setting 13 followed by 16 lines
	// under setting 0.
	short[] font = Work.DECIMAL2;
	int idx = digit * 32;
	egc._ON(13);
	for (int line = 0; line < 16; line++) {
		egc.write(va + line * 80, (byte) font[idx++]);
		}
	egc._ON(0);
	for (int line = 0; line < 16; line++) {
		egc.write(va + line * 80, (byte) font[idx++]);
		}
	}

Const() {
	DRAG_POINT = new WHERE_MOUSE();
	DROP_POINT = new WHERE_MOUSE();
	}

void clear() {
	}
}

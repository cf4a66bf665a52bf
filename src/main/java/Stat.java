/**
 * Runs a unit status screen and two variants of it. UNIT_STATUS, FIGHT_ITEM and CHR_SELECT each
 * set the shared Const fields (STATUS_MODE 1, 3 or 4, the unit and the item panel top), load
 * assets, install USTAT_PANEL and loop on redraw and panel polling. The loop ends when a DRAG_FLAG
 * bit is set or bit 7 of Work.SPACE is set. Clicks on the large panel reach BUTTON_DOWN, which
 * picks up a member or item under the pointer. It then opens the personal view, uses the item, or
 * drags the member and drops it through DROP_CHR_F.
 */
public class Stat {
	static void UNIT_STATUS(Work.UNIT_S i)
	{
		Tool.KEY_REP();
		Const.DRAG_FLAG = 0;
		Const.STATUS_MODE = 1;
		Const.STATUS_UNIT = i;
		Const.ITEMPANEL_TOP = 0;
		Stat.UNIT_STAT_INIT();
		Mouse.PANEL_CL();
		Mouse.PANEL_SET_REP(stat.USTAT_PANEL);
		
		do {
			Vram.DIS_M(); Vram.ACT_();
			Mouse.MOUSE_PATTRN(Work.MS_DEF, 0);
			Mouse.PANEL_(null);
		} while((Const.DRAG_FLAG & 0x40) == 0 &&
				Z80._BIT(7, Work.SPACE) == 0);
		Tos.TALK_READ();
		Work.SYS_FLAG=Z80._SET(1, Work.SYS_FLAG);
		Tool.KEY_REP();
		// Bit 0x40 is the only loop exit that goes on to a further TOS call with the status unit.
		if((Const.DRAG_FLAG & 0x40) != 0) {
			Work.CMDTOS_CHR = Const.STATUS_UNIT;
			Vram.ACT_D(); Comm.TOS_SUB(Tos.UI_JMP);
		}
		return;
	}

	final static int FORM_X=+39;
	final static int FORM_Y=+64;
	final static int FITM_X=+36;
	final static int FITM_Y=200;
	final static int PERS_X=+28;
	final static int PERS_Y=16;
	final static int PITM_X=+36;
	final static int PITM_Y=200;

	/**
	 * Turns a width and height into the end corner Panel expects, so x 39 with w 18 ends at 57.
	 */
	class PanelLR extends Panel
	{
		PanelLR(int x,int y,int w,int h,PanelEntry l,PanelEntry r)
		{
			super(x,y,x+w,y+h,l,r);
		}
	}
	
	/**
	 * Two 18x32 regions at FORM_X and FORM_X+12 carry the left and right scroll handlers. The
	 * third region, 80x408 from the origin, has only a second handler.
	 */
	Panel[] USTAT_PANEL=new Panel[] {
		new PanelLR(FORM_X,FORM_Y+240,18,32,new Const.SCROL_R(),new Person.PSCROL_LP()),
		new PanelLR(FORM_X+12,FORM_Y+240,18,32,new Const.SCROL_R(),new Person.PSCROL_RP()),
		new PanelLR(0,0,80,408,null,new BUTTON_DOWN())
	};
	
	class BUTTON_DOWN extends PanelEntry
	{
		int proc(Panel p,int d,Tos t)
		{
			Const.DRAG_FLAG = 0;
			Const.DRAG_POINT.checkWhereMouseStat();
			// AL 1 marks a member slot and AL 2 an item slot. Anything else is ignored.
			if(Const.DRAG_POINT.AL == 1) {
				Stat.this.DRAG_CHR_F(Const.DRAG_POINT.AH);
			}
			else if(Const.DRAG_POINT.AL == 2){
				Stat.this.DRAG_ITEM_F(Const.DRAG_POINT.AH);
			}
			else return 0;
	
			// Both pick-up methods clear these fields on an empty slot, so nothing further
			// happens.
			if(Const.DRAG_WORK==null && DRAG_WORK_i==null) return 0;
	
			if(Work.is_E_UNIT(Const.STATUS_UNIT)) {
				Stat.this.CLICK_CHR(); return 0;
			}
			if(Const.STATUS_MODE == 4){
				Stat.this.CLICK_CHR(); return 0;
			}
			if(Const.DRAG_POINT.AL == 2) {
				Person.person.CLICK_ITEM(DRAG_WORK_i);
				UNIT_STAT_REINIT();
				Mouse.PANEL_CL();
				Mouse.PANEL_SET_REP(Stat.this.USTAT_PANEL);
				return 0;
			}
			// After the pause, a set bit 7 in MS_BTN counts as a click. Otherwise a drag starts
			// and the loop below waits for that bit.
			Tool.TIME_X(10);
			if(Z80._BIT(7, Work.MS_BTN) != 0) {
				Stat.this.CLICK_CHR();
				return 0;
			}
			UNIT_STAT_REINIT();
			Const.SET_MOUSE_CHR(Const.DRAG_WORK.CH_CLASS);
			do {
				Vram.DIS_M(); Vram.ACT_();
			} while (Z80._BIT(7, Work.MS_BTN)==0);
	
			Const.DROP_POINT.checkWhereMouseStat();
			// A drop outside any member slot returns the member to the slot it came from.
			if(Const.DROP_POINT.AL == 1) {
				DROP_CHR_F(Const.DROP_POINT);
			}
			else DROP_CHR_R();
			Const.CLR_MOUSE_CHR();
			UNIT_STAT_REINIT();
			Tool.KEY_REP();
			return 0;	
		}
	}
	
	static Stat stat=new Stat();

	void CLICK_CHR() //表示を人のそれにする
	{
		// DRAG_CHR_F already removed the member from the unit, so it is put back before the
		// personal view opens.
		DROP_CHR_R();
		Const.STATUS_CHR = Const.DRAG_WORK;
		// Mode 1 becomes 2 only while PERSONAL runs, then is restored.
		if(Const.STATUS_MODE == 1) Const.STATUS_MODE = 2;
		Const.VA_PERS = 1308;
		Const.VA_ITEM = 16036;
		Person.person.PERSONAL();
		if(Const.STATUS_MODE == 2) Const.STATUS_MODE = 1;
		Const.ITEMPANEL_TOP = 0;
		UNIT_STAT_REINIT();
		Mouse.PANEL_CL();
		Mouse.PANEL_SET_REP(USTAT_PANEL);
		return;
	}

	//ユニットの持つ加入メンバーをドラッグ
	void DRAG_CHR_F(int d)
	{
		Work.UNIT_S i = Const.STATUS_UNIT;
		d=Const.SRH_FORMCHR(i,1,d);
		// The member leaves the unit as soon as it is picked up, so every drop path must add it
		// somewhere.
		if(d!=0) {Const.SUB_CHR(i,d); Const.DRAG_WORK = Sub.GET_CHRADR(d);}
		else
		{Const.DRAG_WORK = null; DRAG_WORK_i = null;}
		return;
	}

	void DRAG_ITEM_F(int d)
	{
		// Slots count from 1, so AH 1 reads ITEMPANEL_WORK[0].
		d--; if(d < 0) {DRAG_WORK_i=null;Const.DRAG_WORK = null; return;}
		DRAG_WORK_i=Const.ITEMPANEL_WORK[d];
		return;
	}

	//ドロップ処理のメイン
	static void DROP_CHR_F(Const.WHERE_MOUSE c)
	{
		Work.UNIT_S i = Const.STATUS_UNIT;
		Work.CHR_S a = Const.DRAG_WORK;

		int d = Const.SRH_FORMCHR(i,a.CH_ID,c.AH);
		// With DRAG_FLAG bit 2 set, a member already at the drop slot is passed to MOV_CAP.
		// Otherwise an empty slot gets ADD_CHR, and a zero result ends the drop there.
		if((Const.DRAG_FLAG & 2) != 0) {
			if(d == 0) ;//no action ?
			else		{ Const.MOV_CAP(i,d);  return; }
		}
		else {
			if(d != 0) ;//no action ?
			else if (Const.ADD_CHR(i,Const.DRAG_WORK.CH_ID,c.AH) == 0) return;
		}
		// Any drop that was not accepted falls back to the original slot.
		DROP_CHR_R();
	}

	static void DROP_CHR_R()
	{
		// Only drags that began on a member slot have a member to return.
		if(Const.DRAG_POINT.AL == 1) DROP_CHR_F(Const.DRAG_POINT);
		return;
	}

	static Work.ITEM_S  DRAG_WORK_i=null ;

	static void UNIT_STAT_INIT()
	{
		Dos.DIET_READ("talk/stat.tos",Work.SUB_T,0);
		Dos.PATTRN_READ("chr/item.chr",Work.PMEM_PAGE,65536); 
		Dos.DIET_READ("etc/bar.img",Work.OVER_BUFF,0);
		Dos.DIET_READ("etc/stat.img",Work.PAGE_BUFF,0);
		UNIT_STAT_REINIT();
		return;
	}

	static void UNIT_STAT_REINIT()
	{
		// Mode 3 draws only the item panel. Other modes shade the background and draw the
		// formation. For units where is_E_UNIT is false, they then draw a prompt window in mode 4
		// or the item panel otherwise.
		if(Const.STATUS_MODE == 3) {
			Const.VA_ITEM = 16036;
			Person.person.ITEM_PANEL_DISP();
		}
		else {
			Stat.AMIKAKE();
			Work.VA_FORM=5159;
			Const.FORM_PANEL_DISP();
			if(!Work.is_E_UNIT(Const.STATUS_UNIT)) {
				if(Const.STATUS_MODE == 4){
					Comm.WINDOW_2(FITM_X+1, FITM_Y-172, 26,1);
					Comm.TOS_SUB(180);
				}
				else {
					Const.VA_ITEM = 16036;
					Person.person.ITEM_PANEL_DISP();
				}
			}
		}
		Vram.DIS_M(); Vram.SC_COPY_(); Vram.ACT_();
		return;
	}

	static void AMIKAKE()//網掛けパターンで背景を塗る
	{
		GRCG g =new GRCG(0);
		int VA=0x51c;
		// Each row shifts the doubled byte right by 2, so 0x77 becomes 0xDD and then 0x77 again,
		// alternating per row. There are 320 rows of 49 bytes with an 80-byte stride.
		int h,b=0x77;
		int cnt=320;
		while(cnt-->0) {
			int cnt2=49;
			while(cnt2-->0) g.write(VA++,(byte)b);
			VA+=80-49;
			h=(b | (b<<8))>>2;
			b=h&0xff;
		}
		return;
	}

	int FIGHT_ITEM(Work.UNIT_S i)
	{
		Tool.KEY_REP();
		Vram.ACT_D(); Vram.SC_COPY_(); Vram.ACT_();
		Const.DRAG_FLAG = 0;
		Const.STATUS_MODE = 3;
		Const.STATUS_UNIT = i;
		Const.ITEMPANEL_TOP = 0;
		UNIT_STAT_INIT();
		Mouse.PANEL_CL();
		Mouse.PANEL_SET_REP(USTAT_PANEL);
		do {
			Vram.DIS_M(); Vram.ACT_();
			Mouse.MOUSE_PATTRN(Work.MS_DEF, 0);
			Mouse.PANEL_(null);
		} while((Const.DRAG_FLAG & 0x60) == 0 &&		// 0x20: 道具を選んだ（USE_ITEM5）
				Z80._BIT(7, Work.SPACE) == 0);
		Tos.TALK_READ();
		Tool.KEY_REP();
		int r=0;
		// An exit by Work.SPACE returns 0. A chosen item returns its IT_ID plus 7.
		if((Const.DRAG_FLAG & 0x20) != 0) r=Const.STATUS_ITEM.IT_ID+7;
		return r;
	}

	int CHR_SELECT(Work.UNIT_S i)
	{
		Tool.KEY_REP();
		Vram.ACT_D(); Vram.SC_COPY_();
		Vram.ACT_D(); Const.DRAG_FLAG = 0;
		Const.STATUS_MODE = 4;
		Const.STATUS_UNIT = i;
		Const.ITEMPANEL_TOP = 0;
		UNIT_STAT_INIT();
		Mouse.PANEL_CL();
		Mouse.PANEL_SET_REP(USTAT_PANEL);
		do {
			Vram.DIS_M(); Vram.ACT_();
			Mouse.MOUSE_PATTRN(Work.MS_DEF, 0);
			Mouse.PANEL_(null);
		} while((Const.DRAG_FLAG & 0x10) == 0 &&
				Z80._BIT(7, Work.SPACE) == 0);
		Tos.TALK_READ();
		Tool.KEY_REP();
		Sub.SC_INIT();
		int ret=0;
		// Returns the chosen member's CH_ID, or 0 when the screen was left by Work.SPACE.
		if((Const.DRAG_FLAG & 0x10) != 0) ret=Const.STATUS_CHR.CH_ID;
		return ret;
	}

}

/**
 * Runs the character status screen: a person panel with the selected character's name, class,
 * stats, equipped weapon and armor and a resistance hexagon, beside a scrollable item panel of
 * twelve slots. PERSONAL registers two scroll buttons and a press handler, draws both panels
 * through PERSON_INIT, then loops until bit 7 of Work.SPACE is set; in STATUS_MODE 4 it runs
 * CHR_SEL_OK and returns instead. A press on a slot takes the item out of its source into
 * DRAG_WORK_p, then equips it, returns it to inventory or puts it back, or opens an info window
 * with a use menu. State is shared through Const and Work statics: STATUS_CHR, STATUS_UNIT and
 * STATUS_ITEM choose what is shown and changed, IPANEL_BUFF holds the filtered item list and
 * ITEMPANEL_TOP its first shown entry.
 */
public class Person {

   /**
    * The person panel is 49 columns of 8 dots (392 dots) wide and 184 lines tall; WHERECHK_PERS
    * rejects mouse offsets outside this box.
    */
   static final int PERS_XL = 49;
   static final int PERS_YL = 184;
   static final int PERS_WX = 21;
   static final int PERS_WY = 56;
   static final int PERS_AX = 21;
   static final int PERS_AY = 96;
   /**
    * Item panel bounds used by WHERECHK_ITEM: 34 columns (272 dots) by 136 lines.
    */
   static final int ITEM_XL = 34;
   static final int ITEM_YL = 136;
   static final int ITEM_SX = 1;
   static final int ITEM_SY = 8;
   static Person person = new Person();

   void PERSONAL() {
      Tool.KEY_REP();
      // The item list starts at its first entry each time the screen opens; the scroll handlers
      // then move it in steps of 3.
      Const.ITEMPANEL_TOP = 0;
      // VA_ITEM is a byte offset in a plane of 80 bytes per line, so GET_XY yields its line (DX)
      // and byte column (CX).
      GET_XY get_xy = new GET_XY(Const.VA_ITEM);
      int x1 = get_xy.CX + 1;
      int x2 = get_xy.CX + 31;
      //偶数ラインに揃える
      int y1 = (get_xy.DX + 104)/2*2;
      int yh = 32;
      // Both scroll buttons are 32 lines tall; the left one starts at x1 and the right one spans
      // around x2.
      PERSON_PANEL[0] = new Panel(x1, y1, x1 + 2 + 16, y1 + yh, new Const.SCROL_R(), new PSCROL_LP());
      PERSON_PANEL[1] = new Panel(x2 - 16, y1, x2 + 2 + 16, y1 + yh, new Const.SCROL_R(), new PSCROL_RP());
      // The third panel covers 0..80 by 0..408 and sends any press there to BUTTON_DOWN, which
      // works out which slot was hit.
      PERSON_PANEL[2] = new Panel(0, 0, 80, 408, null, new BUTTON_DOWN());
      PERSON_INIT();
      // In mode 4 no panels are registered and no loop runs; CHR_SEL_OK reports its result through
      // DRAG_FLAG.
      if (Const.STATUS_MODE == 4) {
         CHR_SEL_OK();
         Tool.KEY_REP();
         return;
      } else {
         Mouse.PANEL_CL();
         // For a unit that is_E_UNIT reports on, the panels stay cleared, so nothing on the screen
         // reacts until the exit bit is set.
         if (!Work.is_E_UNIT(Const.STATUS_UNIT)) {
            Mouse.PANEL_SET_REP(PERSON_PANEL);
         }
         do {
            Vram.DIS_M();
            Vram.ACT_();
            Mouse.MOUSE_PATTRN(Work.MS_DEF, 0);
            Mouse.PANEL_(null);
            // Only bit 7 of Work.SPACE ends the loop; each pass refreshes the display and calls
            // Mouse.PANEL_ once.
            if( Z80._BIT(7, Work.SPACE) != 0 ){
            	break;
            }
         } while (true);
         Tool.KEY_REP();
         return;
      }
   }

   /**
    * Slots 0 and 1 are the scroll buttons and slot 2 the press handler; each PERSONAL call fills
    * them again.
    */
   static Panel[] PERSON_PANEL = new Panel[3];

   static class PSCROL_LP extends PanelEntry {
      int proc(Panel panel, int MOUS_BT, Tos tos) {
         // ITEMPANEL_TOP moves only by 3, one column of three slots, so it stays a multiple of 3
         // and ITEM_BITI follows it as TOP/3.
         if (Const.ITEMPANEL_TOP > 0) {
            Const.ITEMPANEL_TOP -= 3;
            DISP_ITEM_PANELS();
            ITEM_BITI--;
            BAR_DISP_I();
            Vram.DIS_M();
            Vram.SC_COPY_();
            Vram.ACT_();
         }
         Tool.KEY_REP();
         return 0;
      }
   }

   static class PSCROL_RP extends PanelEntry {
      int proc(Panel panel, int MOUS_BT, Tos tos) {
         // Entry TOP+12 is the first one past the twelve visible slots. A non-null entry there
         // means another column exists, and ITEM_PANEL_DISP leaves a null after the list, so
         // scrolling stops at the end.
         if (Const.IPANEL_BUFF[Const.ITEMPANEL_TOP + 9 + 3] != null) {
            Const.ITEMPANEL_TOP += 3;
            DISP_ITEM_PANELS();
            ITEM_BITI++;
            BAR_DISP_I();
            Vram.DIS_M();
            Vram.SC_COPY_();
            Vram.ACT_();
         }
         Tool.KEY_REP();
         return 0;
      }
   }

   void CHR_SEL_OK(){
      Vram.ACT_();
      Comm.TOS_SUB( 181 );
      // Script 181 leaves its answer in TK_VAL[36]; only a value of 1 sets DRAG_FLAG bit 0x10, and
      // any other value clears it.
      if( Work.TK_VAL[ 36 ] != 1 ){
    	  Const.DRAG_FLAG &= ~0x10;
      }else{
    	  Const.DRAG_FLAG |= 0x10;
      }
   }

   class BUTTON_DOWN extends PanelEntry{
      public int proc(Panel panel, int MOUS_BT, Tos tos){
         // DRAG_POINT.AL gives the area hit (1 person panel, 2 item panel) and AH the slot: 1
         // weapon or 2 armor, or the item slot index plus 1.
         Const.DRAG_POINT.checkWhereMousePerson();
         if( Const.DRAG_POINT.AL == 1 ){
            // Both drag helpers take the item out of its source at once, and leave DRAG_WORK_p
            // null when the slot is empty.
            DRAG_ITEM_P( Const.DRAG_POINT.AH );
         }else if( Const.DRAG_POINT.AL == 2 ){
            DRAG_ITEM_I( Const.DRAG_POINT.AH );
         }else return 0;

         if( DRAG_WORK_p == null ) return 0;

         // If bit 7 of MS_BTN is already set after the short wait, the press counts as a click:
         // the item goes back unchanged and is shown in the info window instead of being dragged.
         Tool.TIME_X( 10 );
         if( Z80._BIT( 7, Work.MS_BTN ) != 0 ){
            DROP_ITEM_R();
            CLICK_ITEM( DRAG_WORK_p );
            PERSON_INIT();
            Mouse.PANEL_CL();
            Mouse.PANEL_SET_REP( PERSON_PANEL );
            return 0;
         }
         // Only types below 3 can move to a new place; any other type goes straight back to its
         // source.
         if( DRAG_WORK_p.IT_TYPE < 3 ){
            PERSON_INIT();
            // The icon becomes the mouse cursor while the loop below waits for bit 7 of MS_BTN.
            SET_MOUSE_ITEM( DRAG_WORK_p.IT_ID );
            do{
               Vram.DIS_M();
               Vram.ACT_();
            }while( Z80._BIT( 7, Work.MS_BTN ) == 0 );

            // A drop on the person panel equips by item type and a drop on the item panel returns
            // it to inventory; anywhere else restores it to where the drag began.
            Const.DROP_POINT.checkWhereMousePerson();
            if( Const.DROP_POINT.AL == 1 ){
               DROP_ITEM_P();
            }else if( Const.DROP_POINT.AL == 2 ){
               DROP_ITEM_I();
            }else DROP_ITEM_R();
         }else DROP_ITEM_R();
         Const.CLR_MOUSE_CHR();
         PERSON_INIT();
         Tool.KEY_REP();
         return 0;
      }
   }

   void SET_MOUSE_ITEM(int IT_ID_id){
      // Icons are 640 bytes each from offset 0x10000 of PMEM_PAGE. For example, item 9 maps to
      // icon 6, index 5, offset 0x10000+3200, and those bytes go to ICON at 0x5780.
      int i = ITEMNO_TBL[IT_ID_id] - 1;
      Mouse.MOUSE_CLR();
      Tool.TRANS_MEM32( Work.PMEM_PAGE, 0x10000 + i * 640, Work.ICON, 0x5780, 640 );
      Mouse.MOUSE_ENTRY_SET( new Const.MOUSE_ENTRY_Const() );
      Mouse.MOUSE_OFF();
      Mouse.MOUSE_PATTRN( 0x1C );
   }

   void DRAG_ITEM_P(int i){
      // Slot 1 takes the weapon and slot 2 the armor. The slot is zeroed, so a later DROP_ITEM_P
      // can put the id back by its type.
      Work.CHR_S chr = Const.STATUS_CHR;
      int a = 0;
      if( i == 1 ){
         a = chr.CH_WEP;
         chr.CH_WEP = 0;
      }else if( i == 2 ){
         a = chr.CH_ARM;
         chr.CH_ARM = 0;
      }
      // Id 0 means nothing is equipped in that slot.
      if( a == 0 ) DRAG_WORK_p = null;
      else DRAG_WORK_p = Sub.GET_ITEMADR( a );
   }

   void DRAG_ITEM_I(int i){
      // AH holds the slot index plus 1, so 0 (not on a slot) becomes -1.
      i--;
      if( i < 0 ){
         DRAG_WORK_p = null;
         return;
      }
      Work.ITEM_S a = Const.ITEMPANEL_WORK[ i ];
      // Slots beyond the listed items hold null.
      if( a == null ){
         DRAG_WORK_p = null;
         return;
      }
      // The count drops by one while the item is held; DROP_ITEM_I, or DROP_ITEM_R for an
      // item-panel source, adds it back.
      Work.ITEM[ a.IT_ID ]--;
      DRAG_WORK_p = a;
   }

   void DROP_ITEM_P(){
      Work.ITEM_S a = DRAG_WORK_p;
      Work.CHR_S chr = Const.STATUS_CHR;
      // Type 1 goes to the weapon slot and type 2 to the armor slot, and whatever was equipped
      // there is counted back into inventory.
      if( a.IT_TYPE == 1 ){
         if( chr.CH_WEP != 0 ) Work.ITEM[ chr.CH_WEP ]++;
         chr.CH_WEP = a.IT_ID;
      }
      if( a.IT_TYPE == 2 ){
         if( chr.CH_ARM != 0 ) Work.ITEM[ chr.CH_ARM ]++;
         chr.CH_ARM = a.IT_ID;
      }
   }

   void DROP_ITEM_I(){
      Work.ITEM_S a = DRAG_WORK_p;
      Work.ITEM[ a.IT_ID ]++;
   }

   void DROP_ITEM_R(){
      // Puts the held item back according to where the drag started, as recorded in DRAG_POINT.AL.
      if( Const.DRAG_POINT.AL == 1 ) DROP_ITEM_P();
      else if( Const.DRAG_POINT.AL == 2 ) DROP_ITEM_I();
   }

   void CLICK_ITEM( Work.ITEM_S item_p ){
      Tool.KEY_REP();
      Vram.ACT_D();
      GET_XY get_xy = new GET_XY( Const.VA_ITEM );
      // The info window sits 8 bytes left of the item panel at text row DX/8, 42 wide and 5 tall.
      Window.WINDOW2( get_xy.CX - 8, get_xy.DX / 8, 42, 5 );
      Kanji cx = new Kanji( Work.LOCATE_Y, Work.LOCATE_X );
      // The text cursor is turned into a VRAM address so the icon lands at the start of the line,
      // and the name follows 8 columns on.
      int a = cx.T_VRAM();
      PUT_1_ITEM( a, item_p.IT_ID );
      Work.LOCATE_X += 8;
      Comm.PRINT_ITEM( item_p.IT_ID );
      Kanji.CR_RET();
      Kanji.CR_RET();
      // The description script is numbered by item id; INPUT_ waits before any use menu opens.
      Comm.TOS_SUB( item_p.IT_ID );
      Tool.INPUT_();
      USE_ITEM( item_p );
      Vram.ACT_();
      Vram.DIS_M();
      Vram.SC_COPY_();
      Vram.ACT_();
   }

   void USE_ITEM( Work.ITEM_S item_p ){
      // The USE_ITEM3..6 entries and CCHANGE read the item back from STATUS_ITEM. Types outside
      // 3..6 get only the info window.
      Const.STATUS_ITEM = item_p;
      switch( item_p.IT_TYPE ){
      case 3: USE_ITEM3CK( item_p );
         break;
      case 4: USE_ITEM4CK( item_p );
         break;
      case 5: USE_ITEM5CK( item_p );
         break;
      case 6: USE_ITEM6CK( item_p );
         break;
      }
   }

   void USE_ITEM3CK( Work.ITEM_S item_p ){
      // Class-change items work only in mode 0.
      if( Const.STATUS_MODE != 0 ) return;
      // CCC_ADR rows belong to item ids 61 to 72. For example, id 63 reads row 2, {3, 1, 7, 8},
      // which allows classes 1, 7 and 8.
      int[] a = CCC_ADR[ item_p.IT_ID - 61 ];
      int b = a[ 0 ];
      Work.CHR_S chr = Const.STATUS_CHR;
      for( int i = 1; i <= b; i++)
         if( a[ i ] == chr.CH_CLASS ){
            PanelWin panel_w = new PanelWin( 1, 2, 2 );
            panel_w.setEntry( 0, new USE_ITEM3() );
            panel_w.setEntry( 1, new USE_ITEM_RET() );
            // Menu 237 offers apply (USE_ITEM3) or cancel (USE_ITEM_RET); no menu appears when the
            // class is not listed.
            Menu.menu.WINDOW_MENU_( 237, panel_w );
            return;
         }
   }

   //先頭は件数、続いてそのアイテムを使えるクラス番号
   static int[][] CCC_ADR = {
      { 9, 1, 2, 4, 5, 11, 13, 14, 27, 28 },
      { 7, 17, 18, 22, 23, 31, 32, 94 },
      { 3, 1, 7, 8 },
      { 1, 33 },
      { 2, 24, 29 },
      { 1, 9 },
      { 4, 41, 43, 47, 48 },
      { 15, 50, 51, 53, 54, 56, 57, 59, 60, 61, 63, 65, 66, 79, 80, 81 },
      { 1, 15 },
      { 1, 1 },
      { 1, 1 },
      { 1, 1 },
   };

   static final int LINE_COL = 5;

   //アイテム番号 -> アイコン番号(0はアイコンなし)
   static int[] ITEMNO_TBL = {
      0, 1, 2, 3, 4, 5, 0, 0,
      0, 6, 7, 8, 9, 0, 0, 0,
      0, 10, 11, 12, 13, 14, 0, 0,
      0, 15, 16, 17, 18, 19, 20, 21,
      22, 23, 24, 0, 0, 0, 0, 0,
      0, 25, 26, 27, 0, 0, 0, 0,
      0, 28, 29, 30, 31, 32, 33, 34,
      35, 0, 0, 0, 0, 36, 37, 38,
      39, 40, 41, 42, 43, 44, 45, 46,
      47, 0, 0, 0, 0, 0, 0, 0,
      48, 49, 50, 51, 52, 53, 54, 55,
      56, 0, 0, 0, 0, 57, 58, 59,
      60, 61, 0, 0, 0, 0, 0, 0,
      0, 62, 63, 64, 65, 66, 67, 68,
      69, 70, 71, 72, 0, 0, 0, 0,
   };

   //「×」の16ラインパターン、前半と後半を2回に分けて描く
   static byte[] KAKERU_D = {
      0x00, 0x00, 0x00, 0x66, 0x66, 0x7E, 0x3C, 0x3C,
      0x3C, 0x3C, 0x7E, 0x66, 0x66, 0x00, 0x00, 0x00,
      0x00, 0x00, (byte)0xFF, (byte)0x99, (byte)0x99, (byte)0x81, (byte)0xC3, 0x42,
      0x42, (byte)0xC3, (byte)0x81, (byte)0x99, (byte)0x99, (byte)0xFF, 0x00, 0x00,
   };

   /**
    * The item held by the current drag, already removed from its source; null when the press hit
    * an empty slot.
    */
   static Work.ITEM_S DRAG_WORK_p = null;

   void USE_ITEM4CK( Work.ITEM_S item_p ){
      Work.CHR_S chr = Const.STATUS_CHR;
      // No use menu opens when a stat the item raises is already at its cap: 999 for max HP or 255
      // for a parameter.
      if( item_p.IT_HP != 0 && chr.CH_HPMAX == 999 ) return;
      for( int i = 0; i < 4; i++ )
         if( item_p.IT_PAR[ i ] != 0 && chr.CH_PAR[ i ] == 255 ) return;
      PanelWin panel_w = new PanelWin( 1, 2, 2 );
      panel_w.setEntry( 0, new USE_ITEM4() );
      panel_w.setEntry( 1, new USE_ITEM_RET() );
      Menu.menu.WINDOW_MENU_( 237, panel_w );
   }

   void USE_ITEM5CK( Work.ITEM_S item_p ){
      // Not usable in mode 0, and an item with IT_USE bit 4 works only in mode 3.
      if( Const.STATUS_MODE == 0 ) return;
      if( (item_p.IT_USE & 4) != 0 && Const.STATUS_MODE != 3 ) return;
      PanelWin panel_w = new PanelWin( 1, 2, 2 );
      panel_w.setEntry( 0, new USE_ITEM5() );
      panel_w.setEntry( 1, new USE_ITEM_RET() );
      Menu.menu.WINDOW_MENU_( 237, panel_w );
   }

   void USE_ITEM6CK( Work.ITEM_S item_p ){
      // Not usable in mode 0; the location check comes later, in USE_ITEM6.
      if( Const.STATUS_MODE == 0 ) return;
      PanelWin panel_w = new PanelWin( 1, 2, 2 );
      panel_w.setEntry( 0, new USE_ITEM6() );
      panel_w.setEntry( 1, new USE_ITEM_RET() );
      Menu.menu.WINDOW_MENU_( 237, panel_w );
   }

   class USE_ITEM3 extends PanelEntry{
      public int proc(Panel panel, int MOUS_BT, Tos tos){
         Work.ITEM_S item_p = Const.STATUS_ITEM;
         // The item is consumed before the new class is chosen; CCHANGE counts it back if the
         // character cannot be placed.
         Work.ITEM[ item_p.IT_ID ]--;
         Work.CHR_S chr = Const.STATUS_CHR;
         int a = chr.CH_CLASS;
         // Class 1 passes the item id to script 140 through TK_VAL[36], and classes 17 and 43 run
         // their own scripts; all three take the new class from TK_VAL[36]. Classes 33 and 94 have
         // fixed targets, and any other class moves to the next number.
         if( chr.CH_CLASS == 1 ){
            Work.TK_VAL[ 36 ] = (short)item_p.IT_ID;
            Comm.TOS_SUB( 140 );
            a = Work.TK_VAL[ 36 ];
         }else
         	if( chr.CH_CLASS == 17 ){
            Comm.TOS_SUB( 160 );
            a = Work.TK_VAL[ 36 ];
         }else
         	if( chr.CH_CLASS == 33 ){ a = 25; }
         else
         	if( chr.CH_CLASS == 43 ){
            Comm.TOS_SUB( 170 );
            a = Work.TK_VAL[ 36 ];
         }else
        	 if( chr.CH_CLASS == 94 ){ a = 31; }
         else
        	 a = chr.CH_CLASS + 1;
         CCHANGE( a );
         return 1;
      }
   }

   static void CCHANGE(int NEW_CL_id){
      Work.CHR_S chr = Const.STATUS_CHR;
      boolean _ok = false;
      int OLD_CL_id = chr.CH_CLASS;
      // The class is set first so the formation calls below see it; it is restored on failure.
      chr.CH_CLASS = NEW_CL_id;
      // With CH_FLAG bit value 2 clear, no formation work is needed. Otherwise the character is
      // taken out of its unit and added back, which can fail.
      if( (chr.CH_FLAG & 2) == 0 ) _ok = true;
      else{
         Const.DRAG_FLAG = 0;
         Const.SUB_CHR( Const.STATUS_UNIT, chr.CH_ID );
         // The slot from DRAG_POINT.AH is tried first. If SRH_FORMCHR reports nonzero there, slots
         // from 8 upward are tried, at most 16, until one reports 0.
         int i = Const.DRAG_POINT.AH;
         int a = Const.SRH_FORMCHR( Const.STATUS_UNIT, chr.CH_ID, i );
         if( a != 0 ){
            i = 8;
            for( int b = 0; b < 16; b++ ){
               a = Const.SRH_FORMCHR( Const.STATUS_UNIT, chr.CH_ID, i );
               if( a == 0 ) break;
               i++;
            }
         }
         a = Const.ADD_CHR( Const.STATUS_UNIT, chr.CH_ID, i );
         // ADD_CHR returns 0 on success. On failure the old class and slot come back, message 124
         // shows and the consumed item is counted back.
         if( a == 0 ) _ok = true;
         else{
            chr.CH_CLASS = OLD_CL_id;
            Const.ADD_CHR( Const.STATUS_UNIT, chr.CH_ID, Const.DRAG_POINT.AH );
            Vram.ACT_D();
            Comm.TOS_SUB( 124 );
            Tool.INPUT_();
            Work.ITEM[ Const.STATUS_ITEM.IT_ID ]++;
         }
      }
      if( _ok ){
         // Stats shift by the class difference, then a window shows the name (I_WORK word at
         // offset 4) and the new class name (offset 2) around messages 0x79 and 0x7A.
         CCHG_SUB( Const.STATUS_CHR, OLD_CL_id, NEW_CL_id );
         Vram.ACT_D();
         Comm.WINDOW_1( 42, 2 );
         int a = Sub.GET_CHR_NAMENO( Const.STATUS_CHR ) + 1;
         int BX = Z80.getAX( Work.I_WORK, 4 );
         BX = Tos.GET_TALK2( Work.I_WORK, BX, a );
         Work.K_COLOR = 4;
         Kanji.KANJI( Work.I_WORK, BX );
         Comm.TOS_SUB( 0x79 );
         Kanji.CR_RET();
         BX = Z80.getAX( Work.I_WORK, 2 );
         BX = Tos.GET_TALK2( Work.I_WORK, BX, NEW_CL_id );
         Work.K_COLOR = 4;
         Kanji.KANJI( Work.I_WORK, BX );
         Comm.TOS_SUB( 0x7A );
         Tool.INPUT_();
      }
      Vram.ACT_();
      Vram.DIS_M();
      Vram.SC_COPY_();
      Vram.ACT_();
   }

   static void CCHG_SUB(Work.CHR_S chr, int i, int a){
      // cl is the new class and cl2 the old one. For example, old CL_HP 30, new CL_HP 45 and HPMAX
      // 100 give HPMAX 115, and HP is refilled to it.
      Work.CLASS_S cl = Sub.GET_CLASSADR( a );
      Work.CLASS_S cl2 = Sub.GET_CLASSADR( i );
      chr.CH_HPMAX += cl.CL_HP - cl2.CL_HP;
      chr.CH_HPNOW = chr.CH_HPMAX;
      // Parameter i is reused as the loop counter once the old class has been read. Each parameter
      // shifts by the class difference and is floored at 0.
      for( i = 0; i < 4; i++ ){
         chr.CH_PAR[ i ] += cl.CL_PAR[ i ] - cl2.CL_PAR[ i ];
         if( chr.CH_PAR[ i ] < 0 ) chr.CH_PAR[ i ] = 0;
      }
   }

   class USE_ITEM4 extends PanelEntry{
      public int proc(Panel panel, int MOUS_BT, Tos tos){
         Work.ITEM_S item_p = Const.STATUS_ITEM;
         Work.ITEM[ item_p.IT_ID ]--;
         Work.CHR_S chr_p = Const.STATUS_CHR;
         chr_p.CH_HPMAX += item_p.IT_HP;
         // For example, HPMAX 990 with IT_HP 20 gives 1010, which is held at 999; parameters are
         // held at 255.
         if( chr_p.CH_HPMAX >= 1000 ) chr_p.CH_HPMAX = 999;
         chr_p.CH_HPNOW += item_p.IT_HP;
         if( chr_p.CH_HPNOW >= 1000 ) chr_p.CH_HPNOW = 999;
         for( int i = 0; i < 4; i++ ){
            chr_p.CH_PAR[ i ] += item_p.IT_PAR[ i ];
            if( chr_p.CH_PAR[ i ] >= 256 ) chr_p.CH_PAR[ i ] = 255;
         }
         return 1;
      }
   }

   class USE_ITEM5 extends PanelEntry{
      public int proc(Panel panel, int MOUS_BT, Tos tos){
         Work.ITEM_S item_p = Const.STATUS_ITEM;
         Work.ITEM[ item_p.IT_ID ]--;
         // In mode 3 the item only sets DRAG_FLAG bit 0x20 for the caller and changes no HP here.
         if( Const.STATUS_MODE == 3 ){
            Const.DRAG_FLAG |= 0x20;
            return 1;
         }
         // IT_USE bit 0x80 applies IT_HP to the whole unit through UP_UP_MID; otherwise only the
         // shown character heals, up to CH_HPMAX.
         if( (item_p.IT_USE & 0x80) != 0 ){
            Tos.tos.UP_UP_MID( Const.STATUS_UNIT, item_p.IT_HP );
            return 1;
         }else{
            Work.CHR_S chr_p = Const.STATUS_CHR;
            chr_p.CH_HPNOW += item_p.IT_HP;
            if( chr_p.CH_HPNOW >= chr_p.CH_HPMAX ) chr_p.CH_HPNOW = chr_p.CH_HPMAX;
         }
         return 1;
      }
   }

   class USE_ITEM6 extends PanelEntry{
      public int proc(Panel panel, int MOUS_BT, Tos tos){
         Work.ITEM_S item_p = Const.STATUS_ITEM;
         Work.UNIT_S unit_p = Const.STATUS_UNIT;
         // Unit coordinates are halved and compared with the UI_FPS/UI_TPS box, whose upper bounds
         // are exclusive. For example, UN_X 21 and UN_Y 10 give (10, 6).
         int a = unit_p.UN_X / 2;
         int B = (unit_p.UN_Y+3) / 2;
         // Only the item matching Tos.UI_NUM inside that box sets DRAG_FLAG bit 0x40; any other
         // case shows message 123. The item count is not changed here.
         if( item_p.IT_ID != Tos.UI_NUM || a < Tos.UI_FPS_X || a >= Tos.UI_TPS_X || B < Tos.UI_FPS_Y
        		 || B >= Tos.UI_TPS_Y ){
            Comm.TOS_SUB( 123 );
            Tool.INPUT_();
            return 1;
         }else{
            Const.DRAG_FLAG |= 0x40;
            return 1;
         }
      }
   }

   class USE_ITEM_RET extends PanelEntry{
      public int proc(Panel panel, int MOUS_BT, Tos tos){
         // Cancel entry: returns 1 like the other entries but changes nothing.
         return 1;
      }
   }

   //-1:枠外 0:枠内 1:武器欄 2:防具欄
   static int WHERECHK_PERS(int XDOT, int YDOT){
      // Offsets are in dots from (XDOT, YDOT). The weapon box is x 168..199, y 56..87, and the
      // armor box has the same x with y 96..127. For example, offset (180, 100) returns 2.
      int a = Work.MOUS_X - XDOT;
      if( a < 0 ) return -1;
      if( a >= PERS_XL*8 ) return -1;
      int b = Work.MOUS_Y - YDOT;
      if( b < 0 ) return -1;
      if( b >= PERS_YL ) return -1;
      if( a < 21*8 ) return 0;
      if( a >= 25*8 ) return 0;
      if( b < 7*8 ) return 0;
      if( b < 11*8 ) return 1;
      if( b < 12*8 ) return 0;
      if( b < 16*8 ) return 2;
      return 0;
   }

   //-1:枠外 0:枠内 1以上:アイテム欄番号+1
   static int WHERECHK_ITEM(int XDOT, int YDOT){
      // After an 8-dot margin, slots are 32 dots wide on a 64-dot pitch, with bit 0x20 marking the
      // gap, and 32 lines tall. Slots count down each column: offset (80, 50) gives column 72/64 =
      // 1 and row 42/32 = 1, so the result is 1*3+1+1 = 5.
      int a = Work.MOUS_X - XDOT;
      if( a < 0 ) return -1;
      if( a >= ITEM_XL*8 ) return -1;
      int b = Work.MOUS_Y - YDOT;
      if( b < 0 ) return -1;
      if( b >= ITEM_YL ) return -1;
      a -= 8;
      if( a < 0 ) return 0;
      if( (a & 0x20) != 0 ) return 0;
      a /= 64;
      if( a >= 4 ) return 0;
      b -= 8;
      if( b < 0 ) return 0;
      b /= 32;
      if( b >= 3 ) return 0;
      return (a * 3 + b + 1);
   }

   static class GET_XY{
      int CX;
      int DX;
      GET_XY(int XXYY){
         DX = XXYY / 80;
         CX = XXYY % 80;
      }
   }

   void PERSON_INIT(){
      PERSON_PANEL_DISP();
      // The item panel is skipped for is_E_UNIT units and in mode 4.
      if( !Work.is_E_UNIT(Const.STATUS_UNIT) && Const.STATUS_MODE != 4 ) ITEM_PANEL_DISP();
      Vram.DIS_M();
      Vram.SC_COPY_();
      Vram.ACT_();
   }

   void PERSON_PANEL_DISP(){
      int a = Const.VA_PERS;
      // The panel background is picture 3 in PAGE_BUFF; everything else is drawn over it.
      int i = Pict.PICT_SEARCH( Work.PAGE_BUFF, 3 );
      Pict.WRITE( Work.PAGE_BUFF, i, a );
      Work.CHR_S chr = Const.STATUS_CHR;
      DISP_NAME( chr, a );
      int b = Const.VA_PERS + 0x502;
      int c = chr.CH_CLASS - 1;
      // The class sprite index is the class minus 1, drawn from offset 0x20000 of PMEM_PAGE.
      WMap.PUT_1_CHR( Work.PMEM_PAGE, 0x20000, b, c, 4 );
      STAT_STRS( Const.VA_PERS );
      int BL = 0;
      // The terrain bonus from EVAL_CHIKEI applies only outside mode 0.
      if( Const.STATUS_MODE != 0 ){
         Work.UNIT_S unit = Const.STATUS_UNIT;
         BL = Main.EVAL_CHIKEI( unit, chr );
      }
      PARAM_GET( BL, chr );
      a = Const.VA_PERS;
      // Ten values go in five rows of two. Each row is 0x780 bytes (24 lines) lower and the second
      // value sits 4 bytes (32 dots) right, 9 bytes past the labels from STAT_STRS.
      a += 0x113C;
      Const.NUM_DISP2( a, Const.DISP_PARA[ 0 ] );
      Const.NUM_DISP2( a + 4, Const.DISP_PARA[ 1 ] );
      a += 0x780;
      Const.NUM_DISP2( a, Const.DISP_PARA[ 2 ] );
      Const.NUM_DISP2( a + 4, Const.DISP_PARA[ 3 ] );
      a += 0x780;
      Const.NUM_DISP2( a, Const.DISP_PARA[ 4 ] );
      Const.NUM_DISP2( a + 4, Const.DISP_PARA[ 5 ] );
      a += 0x780;
      Const.NUM_DISP2( a, Const.DISP_PARA[ 6 ] );
      Const.NUM_DISP2( a + 4, Const.DISP_PARA[ 7 ] );
      a += 0x780;
      Const.NUM_DISP2( a, Const.DISP_PARA[ 8 ] );
      Const.NUM_DISP2( a + 4, Const.DISP_PARA[ 9 ] );
      PUT_1_ITEM( Const.VA_PERS + 0x1195, chr.CH_WEP );
      PUT_1_ITEM( Const.VA_PERS + 0x1E15, chr.CH_ARM );
      // Armor IT_ATTR bit (1 << k) zeroes CL_IMM[k] for k = 1..6.
      a = Sub.GET_ITEMADR( chr.CH_ARM ).IT_ATTR;
      Work.CLASS_S cl = Sub.GET_CLASSADR( Const.STATUS_CHR.CH_CLASS );
      //耐性値の六角形を描く。防具の属性ビットが立つ耐性は0扱い
      int CH, CL, DH, DL;
      // Vertices lie around (64, 64) and move outward as the resistance grows: vertex 1 goes up
      // from (64, 32), vertex 2 goes down from (64, 96), and the others move diagonally. The
      // drawing order is 1, 4, 3, 2, 5, 6 and back to 1, which is kept in push_CH/push_CL.
      i = cl.CL_IMM[ 1 ];
      if( (a & 2) != 0 ) i = 0;
      CH = 64;
      CL = 32 - i;
      int push_CH = CH;
      int push_CL = CL;
      i = cl.CL_IMM[ 4 ];
      if( (a & 0x10) != 0 ) i = 0;
      DH = 96 + i / 2;
      DL = 48 - i / 2;
      STAT_LINE( CH, CL, DH, DL );
      i = cl.CL_IMM[ 3 ];
      if( (a & 8) != 0 ) i = 0;
      CH = 96 + i / 2;
      CL = 78 + i / 2;
      STAT_LINE( CH, CL, DH, DL );
      i = cl.CL_IMM[ 2 ];
      if( (a & 4) != 0 ) i = 0;
      DH = 64;
      DL = 96 + i;
      STAT_LINE( CH, CL, DH, DL );
      i = cl.CL_IMM[ 5 ];
      if( (a & 0x20) != 0 ) i = 0;
      CH = 32 - i / 2;
      CL = 78 + i / 2;
      STAT_LINE( CH, CL, DH, DL );
      i = cl.CL_IMM[ 6 ];
      if( (a & 0x40) != 0 ) i = 0;
      DH = 32 - i / 2;
      DL = 48 - i / 2;
      STAT_LINE( CH, CL, DH, DL );
      CH = push_CH;
      CL = push_CL;
      STAT_LINE( CH, CL, DH, DL );
   }

   void DISP_NAME(Work.CHR_S chr, int b){
      if( !Work.is_E_UNIT( Const.STATUS_UNIT ) ){
         // Names are drawn only for units that is_E_UNIT does not report on, while the class line
         // is always drawn. Name text is indexed by name number plus 1, class text by class.
         Window.WIN_INT( Const.VA_PERS + 0x3C8, 32, 1 );
         int a = Sub.GET_CHR_NAMENO( chr ) + 1;
         int BX = Z80.getAX( Work.I_WORK, 4 );
         BX = Tos.GET_TALK2( Work.I_WORK, BX, a );
         Work.K_COLOR = 7;
         Kanji.KANJI( Work.I_WORK, BX );
      }
      Window.WIN_INT( Const.VA_PERS + 0xAA8, 32, 1 );
      int a = chr.CH_CLASS;
      int BX = Z80.getAX( Work.I_WORK, 2 );
      BX = Tos.GET_TALK2( Work.I_WORK, BX, a );
      Work.K_COLOR = 7;
      Kanji.KANJI( Work.I_WORK, BX );
   }

   static void PARAM_GET(int BL, Work.CHR_S chr){
      // Even entries feed the left column and odd entries the right: HP now and max, then each
      // parameter twice, both copies including weapon and armor bonuses.
      Const.DISP_PARA[ 0 ] = chr.CH_HPNOW;
      Const.DISP_PARA[ 1 ] = chr.CH_HPMAX;
      for( int i = 0; i < 4; i++ ){
         Const.DISP_PARA[ 2 + i*2 ] = chr.CH_PAR[ i ];
         Const.DISP_PARA[ 2 + i*2 + 1 ] = chr.CH_PAR[ i ];
      }
      if( chr.CH_WEP != 0 ){
         Work.ITEM_S wep_p = Sub.GET_ITEMADR( chr.CH_WEP );
         for( int i = 0; i < 4; i++ ){
            Const.DISP_PARA[ 2 + i*2 + 0 ] += wep_p.IT_PAR[ i ];
            Const.DISP_PARA[ 2 + i*2 + 1 ] += wep_p.IT_PAR[ i ];
         }
      }
      if( chr.CH_ARM != 0 ){
         Work.ITEM_S arm_p = Sub.GET_ITEMADR( chr.CH_ARM );
         for( int i = 0; i < 4; i++ ){
            Const.DISP_PARA[ 2 + i*2 + 0 ] += arm_p.IT_PAR[ i ];
            Const.DISP_PARA[ 2 + i*2 + 1 ] += arm_p.IT_PAR[ i ];
         }
      }
      // Terrain changes only the left copy: the full BL goes to parameter 3 and BL/4 to parameters
      // 0..2, each clamped to 0..255. For example, BL 10 adds 10 and 2, and BL -6 adds -6 and -1,
      // since Java division truncates toward zero.
      Const.DISP_PARA[ 8 ] += BL;
      if( Const.DISP_PARA[ 8 ] < 0 ) Const.DISP_PARA[ 8 ] = 0;
      if( Const.DISP_PARA[ 8 ] >= 256 ) Const.DISP_PARA[ 8 ] = 255;
      BL /= 4;
      for( int i = 0; i < 3; i++ ){
         Const.DISP_PARA[ 2 + i*2 ] += BL;
         if( Const.DISP_PARA[ 2 + i*2 ] < 0 ) Const.DISP_PARA[ 2 + i*2 ] = 0;
         if( Const.DISP_PARA[ 2 + i*2 ] >= 256 ) Const.DISP_PARA[ 2 + i*2 ] = 255;
      }
   }

   void ITEM_PANEL_DISP(){
      // All 0x80 buffer entries are cleared first.
      for( int i = 0; i < 0x80; i++ )
         Const.IPANEL_BUFF[ i ] = null;

      int i = 0;
      // The scan starts at -1 so the first call looks at ITEM_WORK[0], and 0x80 caps how many
      // entries are examined.
      GET_NEXTITEM next_item = new GET_NEXTITEM( -1, 0x80 );
      do{
         next_item.get_NEXTITEM();
         Const.IPANEL_BUFF[ i++ ] = next_item.item;
      }while( next_item.remaining != 0 );
      // The last stored entry is replaced by null; the right scroll handler stops at that marker.
      Const.IPANEL_BUFF[ i - 1 ] = null;

      DISP_ITEM_PANELS();
      // Columns of three, rounded up: 7 entries before the null give (7+2)/3 = 3 columns.
      ITEM_BLEN = (i - 1 + 2) / 3;
      ITEM_BITI = Const.ITEMPANEL_TOP / 3;
      BAR_DISP_I();
   }

   /**
    * Column count of the item list; ITEM_BITI below is the first shown column, and both feed the
    * scroll bar.
    */
   static int ITEM_BLEN;
   static int ITEM_BITI;

   //現在のモードで表示するアイテムを順に取り出す
   class GET_NEXTITEM{
      Work.ITEM_S item = null;
      int remaining;
      int i;
      GET_NEXTITEM(int X, int B){
         // i is the last ITEM_WORK index examined, and remaining counts entries left to examine,
         // not items found.
         i = X;
         remaining = B;
      }
      int get_NEXTITEM(){
         Work.ITEM_S item_p;
         if( remaining != 0 ){
            // continue jumps to the while test, so skipped entries also decrement remaining. Mode
            // 0 lists every owned item. Mode 1 lists only types above 4, and type 5 needs IT_USE
            // bit 0x80 or 0x04. Mode 2 lists all but type 6 and type 5 with bit 0x80. Mode 3 lists
            // only type 5, and other modes list nothing.
            do{
               item_p = Work.ITEM_WORK[ ++i ];
               item = item_p;
               if( item_p.IT_ID != 0 ){
                  int a = Work.ITEM[ item_p.IT_ID ];
                  if( a != 0 ){
                     if( Const.STATUS_MODE == 0 ) return --remaining;
                     if( Const.STATUS_MODE == 1 ){
                        if( item_p.IT_TYPE < 5 ) continue;
                        if( item_p.IT_TYPE == 5 ){
                           a = (item_p.IT_USE & 0x84);
                           if( a != 0 ) return --remaining;
                           continue;
                        }
                        return --remaining;
                     }else if( Const.STATUS_MODE == 2 ){
                       if( item_p.IT_TYPE == 5 ){
                          a = (item_p.IT_USE & 0x80);
                          if( a == 0 ) return --remaining;
                          continue;
                       }
                       if( item_p.IT_TYPE == 6 ) continue;
                       return --remaining;
                    }else if( Const.STATUS_MODE == 3 ){
                       if( item_p.IT_TYPE != 5 ) continue;
                       return --remaining;
                    }
                  }
               }
            }while( --remaining != 0 );
         }
         // item is reset so the final call stores null.
         item = null;
         return 0;
      }
   }

   static void DISP_ITEM_PANELS(){
      int a = Pict.PICT_SEARCH( Work.PAGE_BUFF, 4 );
      Pict.WRITE( Work.PAGE_BUFF, a, Const.VA_ITEM );
      a = Const.ITEMPANEL_TOP;
      // Twelve visible slots are filled from TOP; ITEMPANEL_WORK keeps them so DRAG_ITEM_I can map
      // a slot back to its item.
      for( int i = 0, B = 9 + 3; i < B; i++ ){
         Work.ITEM_S item_p = Const.IPANEL_BUFF[ a++ ];
         Const.ITEMPANEL_WORK[ i ] = item_p;
         ITEM_DISP( item_p, i );
      }
   }

   static void ITEM_DISP(Work.ITEM_S item_p, int a){
      // An empty slot keeps the background as drawn.
      if( item_p == null ) return;
      a = VRAM_ITEM( a, Const.VA_ITEM + 0x281 );
      PUT_1_ITEM( a, item_p.IT_ID );
      // 0x3C4 is 12 lines and 4 bytes further on; both the mark and the owned count are drawn at
      // that address.
      a += 0x3C4;
      KAKERU_DISP( a );
      Const.NUM_DISP2( a, Work.ITEM[ item_p.IT_ID ] );
   }

   static void PUT_1_ITEM(int a, int IT_ID_id){
      // Icon 0 means none, so nothing is drawn; icon n is read from 0x10000+(n-1)*0x280.
      if( ITEMNO_TBL[ IT_ID_id ] == 0 ) return;
      int BX = ITEMNO_TBL[ IT_ID_id ] - 1;
      BX *= 0x280;
      ChrDrv.COMP_WRITE( Work.PMEM_PAGE, 0x10000 + BX, a, 4, 4 );
   }

   static void KAKERU_DISP(int a){
      // Two passes cover the same 16 lines, 80 bytes apart: bytes 0..15 with GRCG mode 13, then
      // bytes 16..31 after _ON(0). Going back 15 lines returns to the top row.
      GRCG egc = new GRCG( 13 );
      egc.write( a, KAKERU_D[0] );    a += 80;
      egc.write( a, KAKERU_D[1] );    a += 80;
      egc.write( a, KAKERU_D[2] );    a += 80;
      egc.write( a, KAKERU_D[3] );    a += 80;
      egc.write( a, KAKERU_D[4] );    a += 80;
      egc.write( a, KAKERU_D[5] );    a += 80;
      egc.write( a, KAKERU_D[6] );    a += 80;
      egc.write( a, KAKERU_D[7] );    a += 80;
      egc.write( a, KAKERU_D[8] );    a += 80;
      egc.write( a, KAKERU_D[9] );    a += 80;
      egc.write( a, KAKERU_D[0xA] );  a += 80;
      egc.write( a, KAKERU_D[0xB] );  a += 80;
      egc.write( a, KAKERU_D[0xC] );  a += 80;
      egc.write( a, KAKERU_D[0xD] );  a += 80;
      egc.write( a, KAKERU_D[0xE] );  a += 80;
      egc.write( a, KAKERU_D[0xF] );
      egc._ON( 0 );
      a -= 80*15;
      egc.write( a, KAKERU_D[0x10] );  a += 80;
      egc.write( a, KAKERU_D[0x11] );  a += 80;
      egc.write( a, KAKERU_D[0x12] );  a += 80;
      egc.write( a, KAKERU_D[0x13] );  a += 80;
      egc.write( a, KAKERU_D[0x14] );  a += 80;
      egc.write( a, KAKERU_D[0x15] );  a += 80;
      egc.write( a, KAKERU_D[0x16] );  a += 80;
      egc.write( a, KAKERU_D[0x17] );  a += 80;
      egc.write( a, KAKERU_D[0x18] );  a += 80;
      egc.write( a, KAKERU_D[0x19] );  a += 80;
      egc.write( a, KAKERU_D[0x1a] );  a += 80;
      egc.write( a, KAKERU_D[0x1b] );  a += 80;
      egc.write( a, KAKERU_D[0x1c] );  a += 80;
      egc.write( a, KAKERU_D[0x1d] );  a += 80;
      egc.write( a, KAKERU_D[0x1e] );  a += 80;
      egc.write( a, KAKERU_D[0x1f] );  a += 80;
   }

   void STAT_STRS(int a){
      Work.K_COLOR = 7;
      Window.WIN_INT( a + 0x1133, 32, 1 );
      Tos._SYS( 100 );
      Window.WIN_INT( a + 0x18B3, 32, 1 );
      Tos._SYS( 101 );
      Window.WIN_INT( a + 0x2033, 32, 1 );
      Tos._SYS( 102 );
      Window.WIN_INT( a + 0x27B3, 32, 1 );
      Tos._SYS( 103 );
      Window.WIN_INT( a + 0x2F33, 32, 1 );
      Tos._SYS( 104 );
   }

   //(CH,CL)から(DH,DL)へDDAで1点ずつ進めて太線を描く
   static void STAT_LINE(int CH, int CL, int DH, int DL){
      // BL counts the steps left: a zero-length line plots its one point and returns, and
      // otherwise the loop plots each point through the end.
      ThinkDDA dda = new ThinkDDA( CH, CL, DH, DL );
      do{
         _pset( CH, CL );
         if( dda.isBLzero() ) return;
         ThinkDDA.Pair pair = dda.OneStep();
         CH += pair.delta_x;
         CL += pair.delta_y;
      }while( !dda.isDecBLzero() );
   }

   static void _pset(int CH, int CL){
      // Each point is a 2x2 block in color 5 relative to VA_PERS+0x9CD, so lines come out two dots
      // thick.
      PSet.PSET_( Const.VA_PERS + 0x9CD, CH, CL, 5 );
      PSet.PSET_( Const.VA_PERS + 0x9CD, CH, CL+1, 5 );
      PSet.PSET_( Const.VA_PERS + 0x9CD, CH+1, CL, 5 );
      PSet.PSET_( Const.VA_PERS + 0x9CD, CH+1, CL+1, 5 );
   }

   static int VRAM_ITEM(int a, int X){
      // Maps a slot index to an address in column-major order: column a/3 adds 8 bytes (64 dots)
      // and row a%3 adds 0xA00 bytes (32 lines). For example, slot 7 gives X+0x10+0xA00.
      int b = a / 3;
      a -= b*3;
      b *= 8;
      a *= 0xA00;
      a += b;
      a += X;
      return a;
   }

   static void BAR_DISP_I(){
      Bar bar = new Bar();
      int bstart = 0x2300;
      int bend = 0x1A;
      // The scroll bar is sized by ITEM_BLEN columns, uses ITEM_BITI as its position and is drawn
      // 0x2300 bytes below VA_ITEM+4.
      bar.SCROL_BAR( ITEM_BLEN, ITEM_BITI, Const.VA_ITEM + 4 + bstart, 4, bend, 1 );
   }

}

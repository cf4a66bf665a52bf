/**
 * Builds the system menu and its submenus as grids of PanelEntry handlers: most handlers return
 * M_EXIT's 1, while those that open a nested menu return 0. WINDOW_MENU_ pushes a window onto
 * WinStack at depth Work.WM_CNT. It measures the prompt with a silent text pass, opens the window
 * and lays out clickable panels in the static WP_WOK array through PANEL_WIN. It then polls in
 * SUB_MAIN, and on return it redraws the window beneath. Save and load share the slot table read
 * from mark.sav into Work.TEMP_BUFF, and the slot chosen in SAVE1 or LOAD1 is kept in m_sno for
 * SAVEING and LOADING.
 */
public class Menu
{
  /**
   * Choice grid laid out by TOS_KEY; its column count _KEY_X and entry count _KEY_A are
   * overwritten before use, and DOS_ and MUS_ switch it to one column for their prompt and back to
   * two afterwards.
   */
  static PanelWin TK_KEY;

  class _TK_KEY extends PanelWin
  {
    _TK_KEY()
    {
      super(2,0,12,new JUMP_FC());
    }
  }

  /**
   * Copy of TOS_KEY's escFlag; when nonzero, space bit 7 ends the choice loop and sets Tos bit 12.
   */
  static int ESCFL = 0;
  static int INP_TIMER = 900;
  /**
   * WP_WOK has WPMAX+1 slots so a null always fits after the last panel; PANEL_WIN raises error 9
   * for a count of 0 or above WPMAX.
   */
  static final int WPMAX = 24;

  class JUMP_FC extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      // Hands the clicked index straight to the script; returning 0 leaves the exit decision to
      // TOS_KEY, which checks Work.JUMP_NUMBER.
      tos.JUMP_FAC(sel);
      return 0;
    }
  }

  static Panel[] WP_WOK= new Panel[WPMAX+1];
  static Menu menu = new Menu();
  /**
   * Number of save slots: the rows DIR_LIST prints and the entries in SAVE_PANN and LOAD_PANN.
   */
  static final int LST_CNT = 8;

  Menu()
  {
    // _TK_KEY is an inner class and needs a Menu instance, so creating the static menu instance is
    // what fills this static field.
    TK_KEY = new _TK_KEY();
    for(int c=0; c<WPMAX; c++) WP_WOK[c] = null;
    WP_WOK[WPMAX] = null;
  }

  void SYSTEM_MENU()
  {
    Mouse.MOUSE_PATTRN(Work.MS_DEF, 0);
    // Mode 1 on an occupied selected map swaps HOW_WIN_ for PULLOUT_ at index 2 and uses talk 201
    // instead of 200; the other seven entries are identical.
    if (Work.NOW_MODE == 1 && WMap.CHECK_OCCUP(Work.SEL_MAP)) {
      //買い取り済
        PanelWin panel = new PanelWin(2,8,8);
        panel.setEntry(0,new SAVE_());
        panel.setEntry(1,new LOAD_());
        panel.setEntry(2,new PULLOUT_());
        panel.setEntry(3,new DISPS_());
        panel.setEntry(4,new FANIME_());
        panel.setEntry(5,new BGS_());
        panel.setEntry(6,new MUS_());
        panel.setEntry(7,new DOS_());
        WINDOW_MENU_(201,panel);
    } else {
        PanelWin panel = new PanelWin(2,8,8);
        panel.setEntry(0,new SAVE_());
        panel.setEntry(1,new LOAD_());
        panel.setEntry(2,new HOW_WIN_());
        panel.setEntry(3,new DISPS_());
        panel.setEntry(4,new FANIME_());
        panel.setEntry(5,new BGS_());
        panel.setEntry(6,new MUS_());
        panel.setEntry(7,new DOS_());
      WINDOW_MENU_( 200, panel );
    }
  }

  class PULLOUT_ extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      tos._SYS(206);
      // Shows prompt 206 and pulls out only when Tos bit 19 is clear afterwards.
      if(tos._BIT(19) == 0) PULLOUT_SET();
      return M_EXIT();
    }
  }

  //-ー-ー-ー-ー-ー-ー-ー-ー-ー-ー-ー-ー-ー-ー-ー-ー-ー-ー-ー-ー-ー-
  void PULLOUT_SET()
  {
    Tos._SUB(251);
    // Bit 5 of SYS_FLAG is also set by LOAD_SB, so both paths mark the same mode change.
    Work.SYS_FLAG = Z80._SET(5,Work.SYS_FLAG);
    Work.NOW_MODE = 0;
    Tos.FEEDBACK_FUNIT();
  }

  class SAVE_ extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      // DIR_LIST runs its own input loop, so the system menu closes only after the slot list is
      // done.
      DIR_LIST(new SAVE_PANN());
      return M_EXIT();
    }
  }

  class LOAD_ extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      DIR_LIST(new LOAD_PANN());
      return M_EXIT();
    }
  }

  class HOW_WIN_ extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
     // Mode 0 shows talk 0x72 and waits for input; otherwise CTRL_DX() returning 0 ends the stage,
     // and any other value runs subroutine 0xfd with the mouse state saved and restored around it.
     if( Work.NOW_MODE == 0 ) {
      /* win set */
      Tos._SYS(0x72);
      Tool.INPUT_();
     } else {
      /* win check */
      if(Tool.CTRL_DX() == 0) {
        Tos.STAGE_END_T_( 0 );
        return M_EXIT();
      }
      Mouse.MOUSE_PUSH();
      Vram.DIS_S();
      Mouse.MOUSE_ON();
      Tos._SUB(0xfd);
      Mouse.MOUSE_POP();
      Vram.ACT_();
      Vram.DIS_S(); Vram.SC_COPY_();
      Vram.ACT_();
     }
     return M_EXIT();
    }
  }

  class DISPS_ extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      // LIST_EX marks the current choice for LIST_PNT: bit 5 clear highlights row 1 (MONI1), set
      // highlights row 2 (MONI2).
      Work.LIST_EX = tos._BIT(5) == 0?1:2;

      PanelWin menuPanel = new PanelWin(1,2,2);
      menuPanel.setEntry(0,new MONI1());
      menuPanel.setEntry(1,new MONI2());
      WINDOW_MENU_(208,menuPanel );
      return 0;
    }
  }

  class MONI1 extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      Tos.BIT_RES(5);
      Vram.ANALOG_AP_DAT();
      return M_EXIT();
    }
  }

  class MONI2 extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      Tos.BIT_SET(5);
      Vram.ANALOG_AP_DAT();
      return M_EXIT();
    }
  }

  class BGS_ extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      // BGE1 and BGE2 store sel in BGA_PNT, so the last choice is highlighted the next time this
      // submenu opens.
      Work.LIST_EX = Work.BGA_PNT;
      PanelWin menuPanel = new PanelWin(1,2,2);
      menuPanel.setEntry(0,new BGE1());
      menuPanel.setEntry(1,new BGE2());
      WINDOW_MENU_(210,menuPanel);
      return 0;
    }
  }

  class BGE1 extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      // BGE1 clears SWITCH bit 3 and BGE2 sets it; FAE1 and FAE2 do the same with bit 4.
      Work.SWITCH = Z80._RES(3,Work.SWITCH);
      Work.BGA_PNT = sel;
      return M_EXIT();
    }
  }

  class BGE2 extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      Work.SWITCH = Z80._SET(3,Work.SWITCH);
      Work.BGA_PNT = sel;
      return M_EXIT();
    }
  }

  class FANIME_ extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      Work.LIST_EX = Work.FGA_PNT;
      PanelWin menuPanel = new PanelWin(1,2,2);
      menuPanel.setEntry(0,new FAE1());
      menuPanel.setEntry(1,new FAE2());
      WINDOW_MENU_(211,menuPanel );
      return 0;
    }
  }

  class FAE1 extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      Work.SWITCH = Z80._RES(4,Work.SWITCH);
      Work.FGA_PNT = sel;
      return M_EXIT();
    }
  }

  class FAE2 extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      Work.SWITCH = Z80._SET(4,Work.SWITCH);
      Work.FGA_PNT = sel;
      return M_EXIT();
    }
  }

  // Each save slot is 8 bytes from offset 128 of mark.sav:
  // +0 map number (255 = empty), +1 value or 255 to print the day count,
  // +2 character count, +4 mode, +6 day count
  void DIR_LIST(PanelWin panel)
  {
    // The whole file stays in TEMP_BUFF; SAVE1 edits it there and SAVEING writes 0x400 bytes back.
    Dos.FILE_READ("save/mark.sav",Work.TEMP_BUFF,0);
    Window.WINDOW(30,8);
    Mouse.PANEL_CL();
    PanelEntry exitEntry = new EX_WRT();
    PANEL_WIN( panel, exitEntry );

    int offset = 128;
    // Slot i starts at 128+8*i, so the third row reads offset 144; SAVE1's (sel-1)*8+128 maps sel
    // 1 to row 0.
    for(int i=0; i<LST_CNT; i++)
    {
      int mapNo = Z80.getAL(Work.TEMP_BUFF,offset);
      if( mapNo == 255 )
      {
        Tos._SYS(220);//[EMPTY
      }
      else
      {
        // Printing the name moves the cursor, so the position is restored and advanced a fixed 18
        // columns, keeping the next column aligned whatever the name length.
        int push_loc_x = Work.LOCATE_X;
        int push_loc_y = Work.LOCATE_Y;
        if(Z80.getAL(Work.TEMP_BUFF,offset + 4) == 0)
          Tos._SYS(228);
        else
          Sub.WRT_AREA_NAME(mapNo);//エリア名
        Work.LOCATE_X = push_loc_x;
        Work.LOCATE_Y = push_loc_y;
        Work.LOCATE_X += 18;
        Tos._SYS(221);
        push_loc_x = Work.LOCATE_X;
        push_loc_y = Work.LOCATE_Y;
        mapNo = Z80.getAL(Work.TEMP_BUFF,offset + 1);
        // SAVE1 always stores 255 at +1, so slots written here show the day count word from +6.
        if(mapNo != 255) Kanji.PRINT_B( mapNo, -1, 1 );
        else Kanji.PRINT_W(Z80.getAX(Work.TEMP_BUFF,offset + 6), -1, 1 );
        Work.LOCATE_X = push_loc_x;
        Work.LOCATE_Y = push_loc_y;
        Work.LOCATE_X += 4;
        Kanji.PRINT_B(Z80.getAL(Work.TEMP_BUFF,offset + 2), -1, 1 );
        Tos._SYS( 222 );
      }
      Kanji.CR_RET();
      offset += 8;
    }

    Window.MOUSE_POINT();
    Tool.KEY_REP();
    // DIR_LIST leaves WM_CNT at 1 after its loop; LOAD_BOOT resets it to 0 afterwards.
    SUB_MAIN();
    Work.WM_CNT = 1;
  }

  int HOW_CHR()
  {
    int count=0;
    // Scans all 256 CHR entries, skipping id 0 and any with flag bit 0 or bit 2 set.
    for(int cx=0; cx<256; cx++) {
      if(Work.CHR[cx].CH_ID == 0) continue;
      if((Work.CHR[cx].CH_FLAG & 1) != 0 || (Work.CHR[cx].CH_FLAG & 4) != 0) continue;
      count++;
    }
    return count;
  }

  class SAVE_PANN extends PanelWin
  {
    SAVE_PANN()
    {
      super(1,8,LST_CNT,new SAVE1());
    }
  }

  class LOAD_PANN extends PanelWin
  {
    LOAD_PANN()
    {
      super(1,8,LST_CNT,new LOAD1());
    }
  }

  /**
   * Slot of the last SAVE1 or LOAD1 pick, appended to the file names, e.g. slot 3 gives
   * "save/work.sv3" and "save/datas.sv3".
   */
  static int m_sno;

  class SAVE1 extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      int offset = (sel-1) * 8 + 128;
      m_sno = sel;
      // Read before the header is overwritten, so the check below sees the slot's old state; the
      // new header only reaches disk in SAVEING.
      int prevMap = Z80.getAL(Work.TEMP_BUFF,offset);
      Z80.putAL(Work.TEMP_BUFF,offset,Work.SEL_MAP);
      Z80.putAL(Work.TEMP_BUFF,offset+1,255);
      Z80.putAX(Work.TEMP_BUFF,offset+6,Work.DAY_CNT);
      Z80.putAX(Work.TEMP_BUFF,offset+2,HOW_CHR());
      Z80.putAL(Work.TEMP_BUFF,offset+4,Work.NOW_MODE);

      if(prevMap != 255)
      {
        // slot already used: ask before overwriting
        Work.WM_CNT = 0;
        PanelWin menuPanel = new PanelWin(1,2,2);
        menuPanel.setEntry(0,new SAVEING_());
        menuPanel.setEntry(1,new M_EXIT_());
        WINDOW_MENU_(new WindowMenuPack(226,menuPanel) );
        return M_EXIT();
      }

      return SAVEING();
    }
  }

  class SAVEING_ extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      return SAVEING();
    }
  }

  static int SAVEING()
  {
    Dos.FILE_WRITE("save/mark.sav",Work.TEMP_BUFF, 0, 0x0400);

    // One 64 KiB scratch buffer: work state is capped at 2048 bytes, then the buffer is reused and
    // written whole, so datas.sv is always 0x10000 bytes.
    byte[] write_tmp = new byte[0x10000];
    ReadBin out = new ReadBin(write_tmp,2048);
    Work.saveWork( out );
    Dos.FILE_WRITE("save/work.sv"+m_sno,write_tmp,0,2048);

    out = new ReadBin(write_tmp, write_tmp.length );
    Work.saveData(out);
    Dos.FILE_WRITE("save/datas.sv"+m_sno,write_tmp,0,write_tmp.length);

    Window.WINDOW(24,1);
    Tos._SYS(224);//[end for saving
    Tool.TIME_R_(0x30);
    return M_EXIT();
  }

  void LOAD_BOOT()
  {
      PanelWin bx = new LOAD_PANN();
      menu.DIR_LIST(bx);
      // DIR_LIST sets WM_CNT to 1; this path starts with no menu stack, so it goes back to 0.
      Work.WM_CNT = 0;
  }

  class LOAD1 extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      Work.LOADED = 0;
      int offset = (sel-1) * 8 + 128;
      m_sno = sel;
      int prevMap = Z80.getAL(Work.TEMP_BUFF,offset);//mapno
      // An empty slot closes the list without loading.
      if(prevMap == 0xff)
      {
        return M_EXIT();
      }
      // A nonzero LOAD_FLAG loads immediately without confirmation and is consumed.
      if(Work.LOAD_FLAG != 0)
      {
        Work.LOAD_FLAG = 0;
        LOADING();
        return M_EXIT();
      }

      Work.LOAD_FLAG = 0;
      Work.WM_CNT = 0;
      // Mode byte of the slot, kept for LOAD_SB's comparison after talk 227 asks for confirmation.
      Work.LOAD_MODE = Z80.getAL(Work.TEMP_BUFF,offset+4);//モード
      PanelWin menuPanel = new PanelWin(1,2,2);
      menuPanel.setEntry(0,new LOAD_SB_());
      menuPanel.setEntry(1,new M_EXIT_());
      WINDOW_MENU_(new WindowMenuPack(227,menuPanel) );
      return M_EXIT();
    }
  }

  class LOAD_SB_ extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      return LOAD_SB();
    }
  }

  static int LOAD_SB()
  {
    // Bit 5 is set before loading when the current mode is 1 or differs from the saved mode; mode
    // 0 loading a mode 0 slot leaves it unchanged.
    if(Work.NOW_MODE == 1) Work.SYS_FLAG = Z80._SET(5,Work.SYS_FLAG);
    if(Work.NOW_MODE != Work.LOAD_MODE) Work.SYS_FLAG = Z80._SET(5,Work.SYS_FLAG);
    LOADING();
    Work.PLAY_NUM = -1;
    return M_EXIT();
  }

  static void LOADING()
  {
    Work.LOADED = 1;
    byte[] read_tmp = new byte[0x10000];
    Dos.FILE_READ("save/work.sv" + m_sno,read_tmp,0);
    // Each ReadBin is bounded by Dos.F_SIZE from the read just before it, not by the buffer
    // length.
    ReadBin _in = new ReadBin( read_tmp, Dos.F_SIZE );
    Work.loadWork(_in);
    Dos.FILE_READ("save/datas.sv" + m_sno,read_tmp,0 );
    _in = new ReadBin( read_tmp, Dos.F_SIZE );
    Work.loadData(_in);
    Tos.BIT_SET(14);
  }
  
  
  class DOS_  extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      TK_KEY._KEY_X = 1;
      tos._SYS(192);//[お店を出る]
      TK_KEY._KEY_X = 2;
      // Bit 19 clear returns to the menu; otherwise the JVM exits.
      if(tos._BIT(19) == 0) return M_EXIT();
      System.exit(0);
      return M_EXIT();
    }
  }

  class MUS_ extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      TK_KEY._KEY_X = 1;
      tos._SYS(230);//[音楽を聴く
      TK_KEY._KEY_X = 2;
      // TOS_KEY sets bit 12 when the prompt is escaped, so escaping skips the replay.
      if(Tos.BIT_BIT(12)!=0) return M_EXIT();
      Work.PLAY_NUM = -1;
      Tos.MUSIC_REPLAY();
      return M_EXIT();
    }
  }

  class M_EXIT_ extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      return M_EXIT();
    }
  }

  /**
   * 1 is the nonzero result that handlers return to close their menu; entries that open a submenu
   * return 0 instead.
   */
  static int M_EXIT()
  {
    return 1;
  }

  void TOS_KEY_SIZE(int size)
  {
    TK_KEY._KEY_X = size;
  }

  void TOS_KEY( Tos tos, int key, int escFlag )
  {
    Mouse.MOUSE_PATTRN( Work.MS_DEF, 0 );
    ESCFL = escFlag;
    TK_KEY._KEY_A = key;
    Tos.BIT_RES(12);
    Tool.KEY_REP();
    Mouse.PANEL_CL();
    PanelEntry exitEntry = new EX_WRT();
    PANEL_WIN( TK_KEY, exitEntry );
    // Narrows the first two panels: x0 moves right by 2 and x1 left by 4, 6 units less in width.
    if(Work.BOROI_YES != 0)
    {
      WP_WOK[0].x0 += 2; WP_WOK[0].x1 -= 4;
      WP_WOK[1].x0 += 2; WP_WOK[1].x1 -= 4;
    }
    for(;;) {
      Tool.TIME_I(1);
      Mouse.MOUSE_CLR();
      EX_CLR();
      int ret = Mouse.PANEL_( tos );
      // This early return skips the INPUT_FLAG reset and PANEL_CL below.
      if(ret!=0) return;
      // JUMP_NUMBER other than -1 ends the loop; space bit 7 ends it only when ESCFL is set, after
      // setting Tos bit 12.
      if(Work.JUMP_NUMBER == -1 )
      {
        Mouse.MOUSE_WRT();
        if(Z80._BIT(7,Work.SPACE)!=0 && ESCFL!=0) {
          Tos.BIT_SET(12);
          break;
        }
        continue;
      }
      break;
    }
    Work.INPUT_FLAG = 0;
    Mouse.PANEL_CL();
    Tool.KEY_REP();
  }

  class WindowMenuPack
  {
    int talk_no;
    PanelWin panel_win;
    WindowMenuPack( int no, PanelWin win )
    {
      talk_no=no; panel_win=win;
    }
  }

  //===========================
  //  窓メニュースタック
  //===========================
  public class WindowMenuStack
  {
    int mouse_x,mouse_y;
    WindowMenuPack menu_pack;
    WindowMenuStack( int mouseX, int mouseY, WindowMenuPack pack ){
      mouse_x=mouseX; mouse_y=mouseY;
      menu_pack=pack;
    }
  }

  /**
   * Indexed by WM_CNT after its increment, so the first window sits at 1 and slot 0 is not filled
   * by WINDOW_MENU_.
   */
  static WindowMenuStack[] WinStack = new WindowMenuStack[64];

  void WINDOW_MENU_(int no,PanelWin win){ WINDOW_MENU_(new WindowMenuPack(no,win)); }

  void WINDOW_MENU_(WindowMenuPack pack)
  {
    Vram.DIS_M();
    Work.WM_CNT++;
    WindowMenuPack current = pack;
    int mouseX=Work.MOUS_X, mouseY=Work.MOUS_Y;
    WinStack[Work.WM_CNT] = new WindowMenuStack(mouseX,mouseY,current);
    WIN_TALK(current);

    Mouse.MOUSE_PUSH();
    SUB_MAIN();
    // Cleared so the child's highlight row is not applied when the parent window is redrawn.
    Work.LIST_EX = 0;
    Tool.KEY_REP();
    Mouse.MOUSE_POP();
    {
      // For example, DISPS_ opened from the system menu raises the depth from 1 to 2; on return it
      // falls to 1 and the system menu is rebuilt from WinStack[1].
      if(--Work.WM_CNT!=0){
        current = WinStack[Work.WM_CNT].menu_pack;
        WIN_TALK(current);//窓 reload
      }
    }
  }

  static int GET_WIN_SIZE_CH_X;
  static int GET_WIN_SIZE_CL_Y;

  void WIN_TALK(WindowMenuPack pack)
  {
    GET_WIN_SIZE(pack);
    Window.WINDOW(GET_WIN_SIZE_CH_X,GET_WIN_SIZE_CL_Y);
    PanelEntry exitEntry = new EX_WRT();
    // PANEL_WIN places panels from Work.WIN_X, WIN_Y and WINS_X, so it runs after the window is
    // opened and before the text is written.
    PANEL_WIN(pack.panel_win, exitEntry);
    TTOOSS(pack.talk_no,pack);
    LIST_PNT();
    Tool.KEY_REP();
  }

  // measures the text without drawing it to size the window
  void GET_WIN_SIZE(WindowMenuPack pack)
  {
    Window.WIN_INT(0,64,11);
    Work.SSMRK = 1;
    Work.X_MAX = 0;
    // Width comes from the widest line in X_MAX; height is TOS_ENTRY_RET_CL, plus one when
    // TOS_ENTRY_RET_CH is nonzero.
    TTOOSS(pack.talk_no,pack);
    Work.SSMRK = 0;
    GET_WIN_SIZE_CH_X = Work.X_MAX;
    GET_WIN_SIZE_CL_Y = Tos.TOS_ENTRY_RET_CL;
    if(Tos.TOS_ENTRY_RET_CH != 0) GET_WIN_SIZE_CL_Y++;
  }

  void TTOOSS(int talkNo,WindowMenuPack pack)
  {
    // Bit 7 of _KEY_X selects TOS_ENTRY_KAME; PANEL_WIN masks that bit off with 0x7f to get the
    // column count.
    if((pack.panel_win._KEY_X&0x80)==0)
      Tos._SYS(talkNo);
    else
      Tos.TOS_ENTRY_KAME(talkNo);
  }


//-ーー-ーー-ーー-ーー-ーー-ーー-ーー-ーー-
  void LIST_PNT()
  {
    if(Work.LIST_EX != 0)
    {
      // Each row is 1920 apart: LIST_EX 1 starts at TXTOFF, and LIST_EX 2 at TXTOFF+1920.
      int pos = (Work.LIST_EX-1)*1920+Work.TXTOFF;
      int x = Work.TXS_X;
      int y = 10;
      Vram.COLOR_CHANGE(pos,x,y, 11, 7 );
      Vram.COLOR_CHANGE(pos,x,y, 13, 7 );
    }
  }

//-ーー-ーー-ーー-ーー-ーー-ーー-ーー-ーー-
  static void SUB_MAIN()
  {
    for(;;)
    {
      Tool.TIME_I(1);
      Mouse.MOUSE_CLR();
      EX_CLR();
      int ret = Mouse.PANEL_( null );
      if( ret != 0 ) return;
      // Space bit 7 cancels the menu, also dropping any hover highlight and INPUT_FLAG.
      if( Z80._BIT(7,Work.SPACE) != 0 )
      {
        EX_CLR();
        Work.INPUT_FLAG = 0;
        return;
      }
      Mouse.MOUSE_WRT();
    }
  }

//=====================
//  PANEL set
//=====================
  static void PANEL_WIN(PanelWin panel,PanelEntry entry)
  {
    Work.LIST_NUM = panel._KEY_X & 0x7f;
    int total_key = panel._KEY_A;
    int curr_key = 0;
    if(total_key==0 || total_key >= WPMAX+1) Dos.ERROR_M(9);

    // Columns split the window width less 2; with WINS_X 30 and two columns, wx is 14 and panels
    // start at WIN_X+1 and WIN_X+15.
    int wx = (Work.WINS_X -2) / Work.LIST_NUM;
    int py = Work.WIN_Y / 2 + 0x08;
    for(;;)
    {
      int px = 1;
      for(int cx=0; cx< Work.LIST_NUM; cx++)
      {
        Panel wp_wok = new Panel();
        wp_wok.x0 = Work.WIN_X+px;
        wp_wok.x1 = wp_wok.x0 + wx;
        wp_wok.y0 = py;
        wp_wok.y1 = wp_wok.y0 + 12;
        // The hover handler is the shared EX_WRT, while the click handler is the entry at the same
        // index; the last row may be only partly filled.
        wp_wok.procOnMouse = entry;
        wp_wok.procClickMouse = panel._ENTRY[curr_key];//panel handler
        WP_WOK[curr_key++] = wp_wok;
        WP_WOK[curr_key] = null;//next end
        if(--total_key == 0) break;
        px += wx;
      }
      if(total_key==0) break;
      py += 12;
    }

    Mouse.PANEL_CL();
    Mouse.PANEL_SET_REP( WP_WOK );
    Work.EX_ADR = 0;
  }

  class EX_WRT extends PanelEntry
  {
    int proc(Panel panel,int sel,Tos tos)
    {
      GP_ADR gp_adr = new GP_ADR(panel);
      // Resets the hover timeout to 24 ticks; EX_CLR removes the highlight once the pointer has
      // stayed off every panel that long.
      Work.EX_CNT = 24;
      if(Work.EX_ADR != gp_adr.bx)
      {
        // EX_OFF calls PN_NOT again with the stored address and size to take the old highlight off
        // before the new one is drawn.
        EX_OFF();
        Work.EX_ADR = gp_adr.bx;
        Work.EX_SIZE = gp_adr.ch;
        Vram.PN_NOT(gp_adr.bx, gp_adr.ch);
      }
      return 0;
    }
  }

  static void EX_CLR()
  {
    if(Work.EX_CNT != 0 && --Work.EX_CNT == 0) EX_OFF();
  }

  static void EX_OFF()
  {
    if(Work.EX_ADR != 0) Vram.PN_NOT(Work.EX_ADR, Work.EX_SIZE);
    Work.EX_ADR = 0;
  }

  class GP_ADR
  {
    int bx,ch;
    GP_ADR(Panel panel)
    {
      // Rows are 160 units apart, so y0 20 and x0 5 give 3205.
      bx = panel.y0*160 + panel.x0;
      ch = panel.x1-panel.x0;
    }
  }
}

/**
 * Runs the world-map screen. WORLD_MAP calls WMAP_INIT to load images and expand the two-bank map
 * into Work.PMEM_PAGE, then loops on SCREEN_JOB_W and Mouse.PANEL_ until bit 5 of Work.SYS_FLAG is
 * set. The WM_PNAL handlers pick a country from the cursor with ON_FLAG_CHECK and open the invade,
 * construct or system actions. Invasion runs a second loop over CHR_PANEL that registers up to 8
 * units in the parallel REGIST_* arrays, then walks them along paths kept in DDAMOV_BUF. State is
 * shared through Work statics, chiefly SEL_MAP, WMAP_YTOP, FLAG_WORK and the ICON_* fields, and
 * through the static fields here.
 */
public class WMap { boolean wmap_lock_scroll;


	/**
	 * Value of Work.SPACE seen on the previous frame, kept for edge detection.
	 */
	int B_SPACE;
	/**
	 * Bits of Work.SPACE that changed from 0 to 1 since the last frame. With B_SPACE 0x00 and
	 * SPACE 0x40 this is 0x40; on the next frame with SPACE still 0x40 it is 0.
	 */
	int TRIGGER;


	/**
	 * Sets FLG_PAT to 1 for the flag at Comm.DECNZ(index). CHECK_OCCUP reads the same field
	 * through the same index, and the map click and invade code branch on whether FLG_PAT is zero.
	 */
	static void SET_OCCUP( int index ) {

	Work.FLAG_WORK[  Comm.DECNZ( index ) ].FLG_PAT = 1;
}

	WMap(){

	this.wmap_lock_scroll = false;
	this.B_SPACE = 0;
}

//; ワールドマップにはいる
	void WORLD_MAP(){
	// Both are reset on every entry. Because B_SPACE starts at 0, a key already held on entry
	// counts as a new press on the first frame.
	wmap_lock_scroll = false;
	B_SPACE = 0;

			Tos.BIT_RES( 14 );
			Tos.BIT_RES( 47 );

			// W_SYSTEM_ tests NOW_MODE for 0 after a load before it resets Tos bit 14 again.
			Work.NOW_MODE = 0;

			Work.MUSIC_NUM =  4;

			Tos.MUSIC_READ( 4 );

			// The instance is not kept; only constructing it matters here.
			new TosCHR_ALLREAD();

	//;最新データに画面をリニューアルしてから世界地図画面にいく
			Vram.ANALOG_FADE( Work.BLACK_, 0, 1 );

		// The map, icons and panel set must be in place before the first frame draws from them.
		WMAP_INIT();
	do {
		SCREEN_JOB_W();

			// TRIGGER is computed before Mouse.PANEL_ runs, so W_SCRENP sees this frame's fresh
			// presses in bit 6.
			TRIGGER=(B_SPACE ^ Work.SPACE ) & Work.SPACE; B_SPACE= Work.SPACE;


			Mouse.PANEL_( null );

			// A fresh press in bit 7 opens the system menu, the same action as clicking the
			// WM_PNAL[4] icon.
			if ( Z80._BIT( 7, TRIGGER ) !=0) {

			W_SYSTEM_( WM_PNAL[4] );

			Tool.KEY_CL();

		}

	} while ( Z80._BIT( 5, Work.SYS_FLAG) == 0);
		// 0xFFFFFFFF is -1 as an int, and _PUSHED_CLEAR takes it to mean no icon is pushed.
		// Resetting all three stops a stale icon from being redrawn on the next screen.
		Work.ICON_PUSHED=0xFFFFFFFF; Work.ICON_PSTAT=0xFFFFFFFF; Work.ICON_HOLD=0xFFFFFFFF;

	Work.RUNE_FLAG = 0;

	// Bit 5 is the exit signal for this loop and for the invade loop, so it must be cleared here
	// or it would end the next loop that tests it.
	Work.SYS_FLAG =  Z80._RES( 5, Work.SYS_FLAG);
       }


	/**
	 * Draws one world-map frame: the map from line WMAP_YTOP, all flags and the cursor. It then
	 * advances the animation counters and steps the auto-scroll. WORLD_MAP and WMAP_CHRMOVE both
	 * call it once per frame.
	 */
	void SCREEN_JOB_W(){
		Tool.DISP_CYCLE();

		Tool.TIME_I( 4 );

		Vram.DIS_M();


		Vram.ACT_();


			ONE_PUT( Work.WMAP_YTOP );

		FLAGS();


			Mouse.MOUSE_PATTRN( Work.MS_DEF, 0 );

			// WANIME_CNT is never wrapped here; readers use only its low bits (&3, or /2 then &3).
			WANIME_CNT++;

		WANIME3_CNT++;
	// WANIME3_CNT alternates between 0 and 1, and ONE_FLAG uses it to pick between two frames of
	// the selected flag.
	if ( WANIME3_CNT >= 2 ) WANIME3_CNT = 0;

			// 選択した国の旗へ少しずつスクロールする
			if (wmap_lock_scroll && Work.SEL_MAP > 0) {
				// While locked, the view moves 8 lines per frame toward the clamped target, but
				// only while the gap is at least 64. From WMAP_YTOP 0 toward 200 it stops at 144,
				// because 200-144=56 is less than 64. The lock stays set until a scroll arrow or
				// roll_to_flag clears it.
				int pos = get_to_flag( Work.SEL_MAP -1);
				if (Math.abs(pos - Work.WMAP_YTOP) >= 8*8) {
					int dir = pos - Work.WMAP_YTOP;
					Work.WMAP_YTOP += Math.min(Math.max(dir, -8), 8);
				}
			}
       }
//;-------------------------------------------------------------------------
//;		ワールドマップ・パネルのたくさん


	Panel[] WM_PNAL= { new Panel(2,0,78,32, new W_DDR4(), new W_SCROL4()),
	  new Panel(2,288, 78,336, new W_DDR3(), new W_SCROL3() ),
	  new Panel(12,336, 18,384, new ICONR(), new W_INVADEP() ),
	  new Panel(22,336, 26,376, new ICONR(), new W_CONST() ),
	  new Panel(31,336, 37,384, new ICONR(), new W_SYSTEM() ),
	  new Panel(2,16, 76, 320, new W_SCRENR(), new W_SCRENP()),
	  new Panel(0,0, 80, 408, new PUSHED_CLEAR(), null )

} ;
	//;[[　ワールドマップ表示　]]
	class W_SCRENR extends PanelEntry {
		/**
		 * Hover handler for the map area. It restores any pushed icon and shows the icon cursor
		 * while the pointer is over a flag.
		 */
		int proc( Panel panel,int code, Tos tos){

			WMap._PUSHED_CLEAR();
			int mapNo = ON_FLAG_CHECK();
			if ( mapNo != 0 ) {

				Mouse.MOUSE_PATTRN( Work.ICON, 3200 );

			}
			return 0;
		}
	};



	class W_SCRENP extends PanelEntry {
		/**
		 * Click handler for the map area. A press on a country other than SEL_MAP only selects it,
		 * redraws its name and starts the auto-scroll. A fresh press on the already-selected
		 * country invades it when FLG_PAT is 0, as long as there are candidate units, or opens
		 * construction when it holds units or characters.
		 */
		int proc( Panel panel,int code, Tos tos){

			WMap._PUSHED_CLEAR();
			int mapNo = ON_FLAG_CHECK();
			if ( mapNo != 0 ) {

				Mouse.MOUSE_PATTRN( Work.ICON, 3200 );

				//;違うマップが選んであったなら、まずSEL_MAPを選択
				if ( Work.SEL_MAP != mapNo ) {

					Work.SEL_MAP = mapNo;

					WMap.DISP_MAPNAME();


					wmap_lock_scroll=true;

				} else {

					// Only a fresh press in TRIGGER bit 6 acts, so holding the button over the
					// selected country does not repeat the action.
					if ( Z80._BIT( 6, TRIGGER) != 0) {

						if (Work.FLAG_WORK[ mapNo-1 ].FLG_PAT==0) {

							// WCPANEL_count counts the units in SEL_MAP or in a country listed in
							// its CONNECT_TBL row.
							if ( WCPANEL_count() !=0 )
								W_INVADEP_( WM_PNAL[ 2 ]);
						} else {

							if (( Work.FLAG_WORK[ mapNo-1 ].FLG_UNIT
									+Work.FLAG_WORK[ mapNo-1 ].FLG_CHR ) != 0)
								W_CONST_( WM_PNAL[ 3 ] );
						}
					}
				}
			}
			return 0;

	}
	}


	/**
	 * Shows help entry helpNo with the mouse state saved around it. The screen is then restored
	 * with Vram.SC_COPY_, with Vram.ACT_ called before and after.
	 */
	static void HELP_WMAP( int helpNo) {


			Mouse.MOUSE_PUSH();


			Vram.DIS_S();


			Mouse.MOUSE_ON();
			Tos._HELP( helpNo );

			Mouse.MOUSE_POP();



			Vram.ACT_();

			Vram.DIS_S();


			Vram.SC_COPY_();


			Vram.ACT_();
       }
//;-------------------------------------------------------------------------

	int ON_FLAG_CHECK(){

	//;カーソルの合致している国を索引する
	//;0 --> カーソルが接近している国なし
	//;1- --> その番号の国の上にある

		int px= Work.MOUS_X-16;
		// Both cursor coordinates are shifted by 16, and Y is moved into map space by adding
		// WMAP_YTOP.
		int py= Work.MOUS_Y+Work.WMAP_YTOP-16;
		// The result is 1-based so that 0 can mean no flag.
		int ret_no = 1;
		int index=0;

			// FLAG_WORK is scanned until an entry with FLG_X of -1; that sentinel must be present.
			// The first flag whose 33x33 box, offsets 0 to 32 inclusive, contains the point wins.
			// With a flag at (100,200), WMAP_YTOP 160 and the mouse at (120,60), px=104 and
			// py=204, so sx=4 and sy=4 and that flag's index+1 is returned.
			while (Work.FLAG_WORK[index].FLG_X != -1) {
				int sx = px - Work.FLAG_WORK[index].FLG_X;
				if (!(sx < 0 || sx > 32)) {
					int sy = py - Work.FLAG_WORK[index].FLG_Y;
					if (!(sy < 0 || sy > 32)) {
						return ret_no;
					}
				}
				index++;
				ret_no++;
			}

			return 0;
       }

//;-------------------------------------------------------------------------
//;		パネルアイコンたちの表現

	class ICONR extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){

			ICONR_( panel);
			return 0;
		}
	};


	/**
	 * Draws the hover picture (frame+1 from WICON_GTBL) for the icon under the cursor. It first
	 * restores any other pushed icon and records this one in ICON_PUSHED with state 1.
	 */
	void ICONR_( Panel panel) {

			Mouse.MOUSE_PATTRN( Work.ICON, 3200 );

			int ok=0;
			int icon = WHICH_ICON( panel );
			// An icon already shown in hover state 1 needs no redraw. A pushed icon (state 2)
			// falls through and is replaced by its hover picture.
			if ( Work.ICON_PUSHED == icon) {

				if ( Work.ICON_PSTAT == 1) return;

			}

			// An icon equal to ICON_HOLD is never given the hover picture.
			if ( Work.ICON_HOLD != icon) ok=1;

			if ( ok !=0) {

				_PUSHED_CLEAR();

				Work.ICON_PUSHED = icon;

				Work.ICON_PSTAT = 1;



				int dst = WICON_GTBL[ icon][0];


				int frame = WICON_GTBL[ icon][ 1];


				int pict = Pict.PICT_SEARCH( Work.WICON, frame+1 );



				Mouse.MOUSE_PUSH();


				Mouse.MOUSE_CLR();


				Vram.ACT_();


				// The same picture is written after each of two Vram.ACT_ calls; _PUSHED_CLEAR and
				// DISP_MAPNAME use the same pair.
				Pict.WRITE( Work.WICON, pict, dst );


				Vram.ACT_();


				Pict.WRITE( Work.WICON, pict, dst );

				Mouse.MOUSE_POP();

			}
       }
	//;
	//; [[　Ｐａｎｅｌ＿ｐｕｓｈ　]]
	//;
	void ICONP( Panel panel) {

	// Marks the panel's icon as pushed (state 2) after restoring the previous icon, then plays its
	// press animation.
	int icon = WHICH_ICON( panel );

			_PUSHED_CLEAR();

	//;プッシュ　カウンタＩＤ
			Work.ICON_PUSHED = icon;

	//;プッシュ　ステータス
			Work.ICON_PSTAT = 2;

				PUSH_ANIME( icon);
       }


	/**
	 * Plays count pictures starting at frame+2, waiting TIME_I(8) after each, and leaves the last
	 * one on screen. For the system icon (frame 7, count 4) it shows pictures 9, 10, 11 and 12,
	 * and writes 12 again after the loop.
	 */
	void PUSH_ANIME( int icon) {

			int dst = WICON_GTBL[ icon][0];

			int frame = WICON_GTBL[ icon][ 1];

			int count = WICON_GTBL[ icon][ 2];


	frame += 2;


			Mouse.MOUSE_PUSH();


			Mouse.MOUSE_CLR();


			Vram.ACT_();
	for ( int c=0; c<count; c++ ) {


			int pict = Pict.PICT_SEARCH( Work.WICON, frame );


			Pict.WRITE( Work.WICON, pict, dst );


			Tool.TIME_I( 8 );


			frame++;

	}

			Vram.ACT_();

	// The loop leaves frame one past the last picture shown, so it is stepped back before the
	// final write.
	frame--;


			int pict = Pict.PICT_SEARCH( Work.WICON, frame);


			Pict.WRITE( Work.WICON, pict, dst );

			Mouse.MOUSE_POP();
       }


	class PUSHED_CLEAR extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){

			WMap._PUSHED_CLEAR();
			return 0;
		}
	};


	/**
	 * Puts the base picture (column 1 of WICON_GTBL) back on the pushed icon and marks no icon
	 * pushed. It does nothing when ICON_PUSHED is already -1.
	 */
	static void _PUSHED_CLEAR() {

	if ( Work.ICON_PUSHED != 0xFFFFFFFF ) {

			int dst = WICON_GTBL[ Work.ICON_PUSHED][0];

			int frame = WICON_GTBL[ Work.ICON_PUSHED][ 1];


			int pict = Pict.PICT_SEARCH( Work.WICON, frame );



			Mouse.MOUSE_PUSH();


			Mouse.MOUSE_CLR();


			Vram.ACT_();


			Pict.WRITE( Work.WICON, pict, dst );


			Vram.ACT_();


			Pict.WRITE( Work.WICON, pict, dst );


			Work.ICON_PUSHED=0xFFFFFFFF; Work.ICON_PSTAT=0xFFFFFFFF;

			Mouse.MOUSE_POP();

	}
       }


	int WHICH_ICON( Panel panel) {

	//;パネルの位置からアイコン番号(0-2)を求める

			int c;
	// WM_PNAL[2..4] are the three icon panels. Matching the top-left corner maps them to 0
	// (invade), 1 (construct) and 2 (system), which index WICON_GTBL. Any other panel yields 0.
	for ( c=2; c<5; c++ ) {

		if ((WM_PNAL[ c ].x0 == panel.x0) &&
	      (WM_PNAL[ c ].y0 == panel.y0) ) {
			return c-2;
		}
	}


			return 0;
       }

	static boolean CHECK_OCCUP( int index ) {

	// Uses the same Comm.DECNZ index as SET_OCCUP and returns true when FLG_PAT is nonzero.
	index = Comm. DECNZ( index );

	if(Work.FLAG_WORK[index].FLG_PAT !=0) {return true;}

	return false;
       }
//;-------------------------------------------------------------------------

	class W_INVADEP extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){
	W_INVADEP_(panel) ;return 0;
	}
	}

	/**
	 * Invades SEL_MAP. It checks the access rule for 33 and 34, lists the candidate units, and
	 * runs a selection loop on CHR_PANEL until GO or a cancel. It then animates the chosen units
	 * and either hands them to F_UNIT or moves them onto the map.
	 */
	void W_INVADEP_( Panel panel ) {

	ICONP( panel);


			HELP_WMAP( 2 );

	//;33,34 へは 4,7,21,26 をすべて占領していないと進入できない
	if(Work.SEL_MAP ==33||Work.SEL_MAP ==34){
	// Any one of the four countries not occupied blocks entry: message 119 is shown and the method
	// waits for input before returning.
	if (!CHECK_OCCUP( 4 ) || !CHECK_OCCUP( 7 ) ||
	   !CHECK_OCCUP( 21 ) || !CHECK_OCCUP( 26 ))
		{
			Tos._SYS( 119);

			Vram.DIS_();


			Tool.INPUT_();

			  return;
		}


	}




	// Cleared before WCPANEL_INIT draws the panels, so CHECK_REGISTED marks no panel with a cross.
	CHR_REGISTED = 0;
	// With no candidate units and a nonzero Tool.CTRL_DX, message 116 is shown and the invasion
	// ends before the selection loop.
	if ( WCPANEL_INIT() ==0 && Tool.CTRL_DX() !=0) {

				Tos.SYS_MES2( 16,16,42,1, 116 );
				return;
	}


			Tos.SYS_MES2( 24,16,28,1, 111 );

	// Replaces the WM_PNAL handlers with CHR_PANEL for the selection loop; WMAP_INIT puts WM_PNAL
	// back afterwards.
	Mouse.PANEL_CL();


			Mouse.PANEL_SET_REP( CHR_PANEL );



			do {
				Tool.DISP_CYCLE();

				Vram.DIS_M();


				Vram.ACT_();

			// Reset to -1 every frame, so only a C_PANELR or C_PANELP handler running in this
			// frame's Mouse.PANEL_ can set them.
			CPANEL_TOUCH = 0xFFFFFFFF;
			CPANEL_PUSH = 0xFFFFFFFF;

			Mouse.MOUSE_PATTRN( Work.MS_DEF, 0 );



			TRIGGER=(B_SPACE^ Work.SPACE ) & Work.SPACE; B_SPACE=  Work.SPACE;


			Mouse.PANEL_( null );

				// Bit 5 is set only by C_GO_P here, and it confirms the selection.
				if ( Z80._BIT( 5, Work.SYS_FLAG) !=0) break;

				if ( CPANEL_PUSH != 0xFFFFFFFF ) REGIST_CHR( CPANEL_PUSH );


				// ANIME_CHR must run after Mouse.PANEL_ so that it sees this frame's CPANEL_TOUCH.
				ANIME_CHR();


				REGIST_ANIME();

				WANIME_CNT++;



				Tool.TIME_I( 4 );


			} while ( Z80._BIT( 5, Work.MS_BTN) !=0);

			// Restores the map screen and WM_PNAL after either way out of the loop.
			WMAP_INIT();

	// Leaving because bit 5 of MS_BTN cleared, without GO, cancels: no unit moves.
	if ( Z80._BIT( 5, Work.SYS_FLAG) ==0) {


				Work.SYS_FLAG =  Z80._RES( 5, Work.SYS_FLAG );

				Tool.KEY_REP();

				return;
	}

	// WMAP_INIT has just reset WMAPMOV_CANCEL to 0 above.
	if ( WMAPMOV_CANCEL == 0)
				WMAP_CHRMOVE( Work.SEL_MAP);


	//		;ユニット属性の更新！

	if (Work.FLAG_WORK[ Comm.DECNZ( Work.SEL_MAP)].FLG_PAT ==0) {

				// On this path bit 5 of SYS_FLAG stays set, so WORLD_MAP's loop ends once this
				// call returns.
				SET_FUNIT();
	} else {

				Vram.ACT_();


				Tos._SYS( 235 );


					if ( Tos._BIT( 19 ) == 0) {	//;条件変数
					// Only when Tos bit 19 is 0 do the units move onto the selected country, the
					// counts refresh and bit 5 clears, so the map stays open. Otherwise SET_FUNIT
					// runs and bit 5 stays set, as in the unoccupied case.
					SET_MAPNO();

				MAP_COUNT();

						Work.SYS_FLAG =  Z80._RES( 5, Work.SYS_FLAG );
						Vram.ACT_();


						WMAP_INIT();

			} else {

						SET_FUNIT();


			}
	}
        }
//;-------------------------------------------------------------------------
//;		Invasion ...

	void SET_MAPNO() {
	//;潜入されている場合の処理


	  for ( int c=0; c<CHR_REGISTED; c++){

		// REGIST_UNIT holds the Work.UNIT objects themselves, so this changes the stored unit's
		// country, which MAP_COUNT and GET_NEXTUNIT2 read.
		Work.UNIT_S unit = REGIST_UNIT[c];
		  unit.UN_T[0].UN_Time=Work.SEL_MAP;
	}
       }
//;-------------------------------------------------------------------------

	void SET_FUNIT() {

	//		;潜入されていない場合の処理

	int c=0;
	for (  ; c < CHR_REGISTED; c++ ) {

			// unit is the shared Work.UNIT entry, so zeroing UN_Time also takes it off the map for
			// MAP_COUNT. The zero is set before the copy, so F_UNIT carries it too.
			Work.UNIT_S unit = REGIST_UNIT[c];

			unit.UN_T[0].UN_Time = 0;


			Work.F_UNIT[ c].copy(unit) ;


			Work.F_UNIT[ c].UN_ATTR = 2;

			Work.F_UNIT[ c].MARK_Y = 0;

			Work.F_UNIT[ c].MARK_X = 0;

			Work.F_UNIT[ c].MARK_MID_Y = 0;

			Work.F_UNIT[ c].MARK_MID_X = 0;

			Work.F_UNIT[ c].DDA.clearF();
	}

	// Slots from CHR_REGISTED up to 8 are cleared, so F_UNIT must have at least 8 entries.
	for (  ; c < 8; c++)
       {

			Work.F_UNIT[ c].clearUNIT_S();
	}

	  }
//;-------------------------------------------------------------------------
//;		選択チェック処理

	int CHECK_REGISTED( int id ) {


	  // The return value is inverted: 0 means id is already registered and 1 means it is free. id
	  // is an FPANEL_BUFF index, not a panel slot.
	  for ( int c=0; c<CHR_REGISTED; c++ ) {
		if ( REGIST_WORK[c] == id) return 0;
	}


			return 1;
       }


	/**
	 * Registers the unit in panel slot slot of the current page. With FORMPANEL_TOP 3 and slot 4
	 * it stores FPANEL_BUFF index 7. Full lists (8) and duplicates are ignored.
	 */
	void REGIST_CHR( int slot ) {

	//;最大 8
	if ( CHR_REGISTED >= 8) {return;}

	if ( CHECK_REGISTED(Const.FORMPANEL_TOP+slot)==0){return;}


			// WCPANEL_DISP adds the same 2257 to the same table entry, so crosses redrawn after
			// paging land in the same place.
			int dst = WCHRPANEL_GTBL[ slot ] + 2257;


			Mouse.MOUSE_PUSH();

			Mouse.MOUSE_CLR();


			BATTEN( dst );


			Vram.ACT_();


			BATTEN( dst );


			Vram.ACT_();

			Mouse.MOUSE_POP();


			REGIST_WORK[ CHR_REGISTED ] = Const.FORMPANEL_TOP + slot;


		Work.UNIT_S unit =
	 Work.FPANEL_BUFF[Const.FORMPANEL_TOP + slot ];


		// The unit's current country becomes the start of its walk in WMAP_CHRMOVE.
		int mapNo = unit.UN_T[0].UN_Time;

		REGIST_MAPNO[ CHR_REGISTED] = mapNo;


			REGIST_UNIT[ CHR_REGISTED ] = unit;


			CHR_REGISTED++;
       }


	void BATTEN( int dst ) {

			GRCG egc= new GRCG(2);
			Tool.TRANS_MV_GRCG( egc,BATU_MARK, 0, dst, 4, 16, 32 );
       }


	/**
	 * CPANEL_PUSH and CPANEL_TOUCH hold 0-based slots, with -1 for none. LAST_ANIME is the slot
	 * ANIME_CHR animated on the previous frame.
	 */
	static int CPANEL_PUSH=0;	//;じぶんの順番
	static int CPANEL_TOUCH=0;	//;さわっている順番
	static int LAST_ANIME=0;

	/**
	 * CHR_REGISTED counts the filled entries of the parallel REGIST_WORK, REGIST_MAPNO and
	 * REGIST_UNIT arrays; W_INVADEP_ resets it to 0.
	 */
	static int CHR_REGISTED = 8;	//;現在登録されているキャラクタ
	static int[] REGIST_WORK = new int[8];
	static int[] REGIST_MAPNO = new int[8];
	static Work.UNIT_S[] REGIST_UNIT = new Work.UNIT_S[8];

	/**
	 * One 256-int block per registered unit. Element 0 holds the step count, and steps of x, y,
	 * attr plus one unused int start at element 2, so a block fits (256-2)/4=63 steps.
	 */
	static int []DDAMOV_BUF = new int[256*8];

	int get_to_flag( int no)
	{
		Work.S_FLAG flag = Work.FLAG_WORK [no];
		// The target is FLG_Y rounded down to a multiple of 16, less 160, clamped to 0..480. FLG_Y
		// 345 gives 336-160=176, and FLG_Y 100 gives a negative value that becomes 0.
		int y = (flag.FLG_Y & 0xFFF0) - 10*16;
		if (y < 0) y = 0;
		if ( y >= 480) y = 480;
		return y;
	}

	/**
	 * Jumps straight to the flag and ends any gradual scroll that SCREEN_JOB_W was doing.
	 */
	void roll_to_flag( int no)
	{
		Work.WMAP_YTOP = get_to_flag(no);
		this.wmap_lock_scroll = false;
	}



	void WMAP_CHRMOVE( int map )
	{
		map=Comm.DECNZ(map);

		// Must come before MAKE_DDA, which makes flag Y relative to the current WMAP_YTOP.
		roll_to_flag( map);

	if ( CHR_REGISTED ==0)
	{
			return;
	}

		int offset=0;
		int c=0;
		for (; c<CHR_REGISTED; c++)
		{
			int mapNo =REGIST_MAPNO[c];

			mapNo = Comm.DECNZ( mapNo );

			MAKE_DDA( offset, mapNo , map );

			// Each unit's path gets its own 256-int block, 8*32.
			offset += 8*32;
		}

			int bxPos =0;
			offset= 0;
		int result =0;
	// Starts are staggered: unit c draws step bxPos-4*c, and bxPos grows every second frame. Unit
	// 1 therefore starts on frame 8, when bxPos reaches 4. The loop ends on the first frame in
	// which WM_1CHRMOV counts no unit.
	do {

			SCREEN_JOB_W();


		int bpOff =0;
			int col=bxPos;
			c=0;
			// 移動中のキャラクタ数を数える
			result = 0;
		for ( ; c<CHR_REGISTED; c++)
		{
			int id = REGIST_WORK[c];

				result = WM_1CHRMOV( bpOff, id, col , result);

				col-=4;

			bpOff += 8*32;
		}


			offset++;
		// offset counts frames, so bxPos rises on frames 2, 4, 6 and so on.
		if ( (offset &1)==0) bxPos++;

	} while ( result != 0);
	}


	/**
	 * Draws step c of the path at base and returns result+1 while the unit is still active. A
	 * negative c means the unit has not started yet, and it still counts. A c at or past the step
	 * count means the unit has finished, and it adds nothing.
	 */
	static int WM_1CHRMOV( int base, int id, int c, int result )
	{
		if ( c < 0 ) return result +1;
		if ( c >= DDAMOV_BUF[base+0]) return result;

			int x = DDAMOV_BUF[base + 2 + c*4 + 0];
			int y = DDAMOV_BUF[base + 2 + c*4 + 1];
			int attr = DDAMOV_BUF[base + 2 + c*4 +2];

			chrwrt(  x, y,  attr, id);

		return result+1;
	}


	/**
	 * The screen offset is (x+2)+(y+2)*640, with x and y from MAKE_DDA.
	 */
	static void chrwrt( int x,int y,int attr, int id)
	{
			int off = (x+2) ;
			off  += (y+2) * 80*8;


			// attr bit 0 clear gives mode 0, or 0x80 when bit 1 is also clear. Bit 0 set gives 3,
			// or 6 with bit 2. Bit 7 sends PUT_1_CHR through PROT_TABLE. attr 5 gives 6 plus the
			// walk frame.
			int mode=0;
		if ( (attr&1)==0)
		{

			if ((attr&2)==0) mode = 0x80;
		} else
		{
				mode=3; if ( (attr&4)!=0 ) mode +=3;
	   }

		// WANIME_CNT&3 maps 0,1,2,3 to frames 0,1,2,1.
		int frame = WANIME_CNT &3;
		if (frame == 3) frame = 1;

		mode += frame;

			Work.UNIT_S unit = Work.FPANEL_BUFF[id];

			int lead= Sub.GET_CMD_CLASS( unit );

			lead = Comm.DECNZ(lead);

			PUT_1_CHR( Work.PMEM_PAGE, 0x20000 ,off, lead, mode );
	}


	/**
	 * Clears the strip at 0x6BAC with colour 3 on every frame, then draws each registered unit's
	 * leader 4 bytes apart. Its frame, (WANIME_CNT/2)&3, changes half as often as the walking
	 * units.
	 */
	void REGIST_ANIME() {

		int dst = 0x6BAC;


			Work.BF_COLOR = 3;
			Work.BF_MASK = 0;
			Vram.BOX_FULL( dst, 0x20, 0x10 );

		if ( CHR_REGISTED == 0 ) return;

		for ( int c=  0; c < CHR_REGISTED; c++ ){

		int no = REGIST_WORK[ c ];



			int lead = Sub. GET_CMD_CLASS( Work.FPANEL_BUFF[no]);

			lead =  Comm.DECNZ( lead);




			int frame = (WANIME_CNT / 2) & 3;
			if (frame==3) frame = 1;


			PUT_1_CHR( Work.PMEM_PAGE, 0x20000, dst, lead, frame );

			dst += 4;

	}
       }
//;-------------------------------------------------------------------------
//;		編成


	class W_CONST extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){
	W_CONST_(panel);

	return 0;
       }
	}

	/**
	 * Opens the construction screen for SEL_MAP when it has units or characters, and shows message
	 * 115 otherwise.
	 */
	void W_CONST_( Panel panel ) {

	ICONP(panel);
			HELP_WMAP( 3 );

	int mapNo = Work.SEL_MAP;


			mapNo = Comm.DECNZ(mapNo) ;

	if ( (Work.FLAG_WORK[mapNo].FLG_UNIT+
	  Work.FLAG_WORK[mapNo].FLG_CHR) ==0) {



			Vram.ACT_();


			Tos.SYS_MES2( 22,16,32,1, 115);
			//;ここには　ユニットも　キャラもいません

			return;
	}




			Const construction = new Const();



			construction.CONSTRUCTION();


			// Const.CONSTRUCTION leaves the screen in its own state, so the map is reloaded and
			// WM_PNAL is registered again.
			WMAP_INIT();
       }
//;-------------------------------------------------------------------------

	class W_SYSTEM extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){
	W_SYSTEM_(panel) ;return 0;
	}
	}

	void W_SYSTEM_( Panel panel ){
	ICONP( panel);


			HELP_WMAP( 4 );




			Vram.ACT_();


			Menu.menu.SYSTEM_MENU();


			// After the menu, a nonzero Work.LOADED with bit 5 clear reloads the whole map.
			// Otherwise only WM_PNAL and the screen are restored.
			if (( Work.LOADED !=0 ) && (Z80._BIT( 5, Work.SYS_FLAG) == 0)) {

				WMAP_INIT();
				if (Work.NOW_MODE == 0) Tos.BIT_RES( 14 );

			} else {


			Mouse.PANEL_CL();


			Mouse.PANEL_SET_REP( WM_PNAL );


			Mouse.MOUSE_OFF();


			Vram.ACT_();


			Vram.DIS_M();


			Vram.SC_COPY_();
	}
       }
//;-------------------------------------------------------------------------
//;		パネルたち


	class PanelLR extends Panel {
		/**
		 * Takes a width and height instead of far corners: PanelLR(2,16,22,64) builds
		 * Panel(2,16,24,80).
		 */
		PanelLR(int PRM1,int PRM2,int PRM3,int PRM4, PanelEntry PRM5,PanelEntry PRM6) {
			super(PRM1,PRM2,PRM3+PRM1,PRM4+PRM2,PRM5,PRM6);
		}
	}
	/**
	 * Fifteen unit panels, three columns by five rows, then the up and down scroll bars and the GO
	 * button. The handlers treat code as a 1-based panel slot.
	 */
	Panel[] CHR_PANEL ={

	new PanelLR(2,16,22,64, new C_PANELR(), new C_PANELP() ),
	new PanelLR(26,16,22,64,  new C_PANELR(), new C_PANELP() ),
	new PanelLR(50,16,22,64,  new C_PANELR(), new C_PANELP() ),
	new PanelLR(2,80,22,64,   new C_PANELR(), new C_PANELP() ),
	new PanelLR(26,80,22,64,  new C_PANELR(), new C_PANELP() ),
	new PanelLR(50,80,22,64,  new C_PANELR(), new C_PANELP() ),
	new PanelLR(2,144,22,64,  new C_PANELR(), new C_PANELP() ),
	new PanelLR(26,144,22,64, new C_PANELR(), new C_PANELP() ),
	new PanelLR(50,144,22,64, new C_PANELR(), new C_PANELP() ),
	new PanelLR(2,208,22,64,  new C_PANELR(), new C_PANELP() ),
	new PanelLR(26,208,22,64, new C_PANELR(), new C_PANELP() ),
	new PanelLR(50,208,22,64, new C_PANELR(), new C_PANELP() ),
	new PanelLR(2,272,22,64,  new C_PANELR(), new C_PANELP() ),
	new PanelLR(26,272,22,64, new C_PANELR(), new C_PANELP() ),
	new PanelLR(50,272,22,64, new C_PANELR(), new C_PANELP() ),
	new PanelLR(74,16,4,144, new C_SCUP_R(), new C_SCUP_P() ),
	new PanelLR(74,188,4,144, new C_SCDW_R(), new C_SCDW_P() ),
	new PanelLR(40,345,4,32, new C_GO_R(), new C_GO_P() ),
	};


	class C_SCUP_P extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){


		// Moves up one row of three units and keeps FORM_BITI, the scroll bar position, in step.
		if ( Const.FORMPANEL_TOP > 0 )
		{

			Const.FORMPANEL_TOP -= 3;
			FORM_BITI--;

			WCPANEL_DISP();
	}

			Tool.KEY_REP();
			return 0;
       }

	}




	class C_SCDW_P extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){


	// Pages down only when an entry exists past the 15 now shown. WCPANEL_INIT nulls the unused
	// FPANEL_BUFF entries, so a null marks the end.
	if ( Work.FPANEL_BUFF[Const.FORMPANEL_TOP+15]!= null) {

			Const.FORMPANEL_TOP+=3;
			FORM_BITI++;

			WCPANEL_DISP();
	}

			Tool.KEY_REP();
			return 0;
       }

	}




	class C_SCUP_R extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){


			Mouse.MOUSE_PATTRN( Work.ICON, 0xC80 );
			return 0;
       }

	}


	class C_SCDW_R extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){


			Mouse.MOUSE_PATTRN( Work.ICON, 0xC80 );
			return 0;
       }

	}


	class C_GO_R extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){


			Mouse.MOUSE_PATTRN( Work.ICON, 0xC80 );
			return 0;
       }

	}





	class C_GO_P extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){


		// GO with nothing registered shows message 110 and stays in the loop.
		if ( CHR_REGISTED == 0)
		{
			Tos.SYS_MES( 28,1,110 );
			return 0 ;
		}



			// Bit 5 ends W_INVADEP_'s selection loop as a confirmation.
			Work.SYS_FLAG = Z80._SET( 5, Work.SYS_FLAG );

			return 0;

       }

	}



	class C_PANELR extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){

			// Slots beyond CHPANEL_CNT are empty this page and are ignored.
			if ( CHPANEL_CNT >= code)
			{

			CPANEL_TOUCH = code-1;
	}
			return 0;
       }

	}






	class C_PANELP extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){

			if ( CHPANEL_CNT >= code )
			{

			CPANEL_PUSH = code-1;
	}
			return 0;
       }

	}

//;-------------------------------------------------------------------------
//;		マップまわり……

	int WCPANEL_INIT()  {
		// Clears all 256 entries, so every entry past the list is null for C_SCDW_P and
		// WCPANEL_DISP.
		for (int c=0; c<256; c++)
		{
			Work.FPANEL_BUFF[c]= null;

	}

			int di=0;

			GET_NEXTUNIT2 next = new GET_NEXTUNIT2(-1,256);
			// Every call stores next.unit, including the final one that finds nothing and leaves
			// it null. The di-- and null write below drop that last entry, so di ends as the
			// number of units stored.
			do {
				next.get_NEXTUNIT2();

				Work.FPANEL_BUFF[ di ++] = next.unit;
			} while (next.count != 0);

		 di--;
		 Work.FPANEL_BUFF[ di ] = null;

	if ( di != 0)
		{

			Const.FORMPANEL_TOP = 0;

			// For example, di 7 gives FORM_BLEN (7+1)/3=2 and FORM_BITI 0.
			FORM_BLEN = (di+1 )/3;

			FORM_BITI= Const.FORMPANEL_TOP /3;



			WCPANEL_DISP();

	}
	return di;}




	/**
	 * Uses the same walk as WCPANEL_INIT but only counts the calls. The final call, which ends the
	 * walk, is subtracted.
	 */
	int WCPANEL_count() {

		int count=0;
			GET_NEXTUNIT2 next = new GET_NEXTUNIT2(-1,256);
			do {
				next.get_NEXTUNIT2();

				count ++ ;
			} while (next.count != 0);

		count--;
	return count; }




	/**
	 * Redraws the map and flags, then up to 15 unit panels from FORMPANEL_TOP, stopping at the
	 * first null. It caches each leader and unit in CPANEL_LEAD and CPANEL_WORK for the hover
	 * animation, then draws the frame and scroll bar and copies the screen.
	 */
	void WCPANEL_DISP() {



			ONE_PUT( Work.WMAP_YTOP  );

			FLAGS();





		CHPANEL_CNT = 0;

		int idx = Const.FORMPANEL_TOP;

		int remain = 15 ;
		for ( ; remain != 0; remain-- ) {

			Work.UNIT_S unit= Work.FPANEL_BUFF[idx++];

		if ( unit== null) break;
			CPANEL_LEAD[CHPANEL_CNT] = Sub. GET_CMD_CLASS( unit  );
			CPANEL_WORK[CHPANEL_CNT] = unit;

			DISP_1WCPANEL(unit,CHPANEL_CNT);


		// 登録済みならばつ印
		if ( CHECK_REGISTED( idx-1) ==0)
			{
			int dst = WCHRPANEL_GTBL[CHPANEL_CNT];




				BATTEN( dst+2257 );
	}

			CHPANEL_CNT++;
		}



		int pict = Pict.PICT_SEARCH( Work.WICON2, 2 );

			Pict.WRITE(Work.WICON2, pict, 1354);

			Dos.DIET_READ( "etc/wmfover.img", Work.PAGE_BUFF,0 );

			Pict.WRITE(Work.PAGE_BUFF, 0, 26920);




			BAR_DISP_W();





			Vram.DIS_S();


			Vram.SC_COPY_();


			Vram.ACT_();
       }





	/**
	 * Passes the total (FORM_BLEN) and current row (FORM_BITI) to Bar.SCROL_BAR at a fixed
	 * position.
	 */
	static void BAR_DISP_W() {

	Bar bar = new Bar();

			bar. SCROL_BAR( FORM_BLEN, FORM_BITI,
		6475 , 5, 24, 2 );
       }
//;-------------------------------------------------------------------------
//;		ヘルプキャラクタ選択処理


	int GET_HELP_UNIT( Work.UNIT_S dst ){

	//; 出撃していないユニットから乱数で1体選ぶ
	//; 戻り値 0:取得成功  -1:失敗

			GET_NEXTUNIT2 next = new GET_NEXTUNIT2(-1,256);

			if (next.count == 0) return -1;
			//;ユニット一匹もいない


			int rnd = Tool.RANDOM() & 0xFF;
			// rnd is 1..256. Counting down over the candidates that check_funit reports as 0, it
			// selects the rnd-th one, wrapping around the list as needed.
			if (rnd == 0) rnd = 256;	//; 0 は 256 番目

			int prev=0;
			do {

			next.get_NEXTUNIT2();

			if ( next.count == 0)
			{
				// If a full pass ends with rnd unchanged since the previous wrap, no candidate is
				// eligible and -1 is returned. With rnd 3 and eligible units A and B: the first
				// pass leaves 1, then the second pass reaches 0 on A, so A is copied.
				if ( prev == rnd) return -1;
					prev = rnd;

					next = new GET_NEXTUNIT2(-1,256);




			} else {

				int f= check_funit(next.unit);
				if(f ==0){rnd--;}

			}

			} while ( rnd != 0 );

		dst.copy(next.unit );


			return 0;
       }




     /**
      * Returns how many units passed by Cmder.UNIT_PCALL_M to check_one have this UN_ID; 0 means
      * none.
      */
     int check_funit( Work.UNIT_S unit ){

	check_one ck = new check_one(0, unit.UN_ID);
	Cmder. UNIT_PCALL_M(ck);


	return ck.count;
	}
	class check_one extends CmderUNITPCALLEntry {

			 int id;
			 int count;


			check_one(int count,int id){
				this.id =id;
				this.count = count;
			}


			int proc ( Work.UNIT_S unit) {


			if ( unit.UN_ID == id )
		{
				count++;
		}
				return 0;
	  }
	  }

//;-------------------------------------------------------------------------
//;		ＦＬＡＧ



	static final int FLAG_CNT=35;



	/**
	 * Scans Work.UNIT from index+1 for units whose UN_Time equals SEL_MAP. Each call resumes where
	 * the last stopped, with count as the number of slots left to scan. When none remain, unit is
	 * set to null and 0 is returned.
	 */
	static class GET_NEXTUNIT {



		Work.UNIT_S unit;
		int count;
		int index;

		 GET_NEXTUNIT(int index, int count) {this.unit=null; this.index=index; this.count=count; }

		int get_NEXTUNIT() {

		 	if ( count != 0 ) do { unit=Work.UNIT[++index];
		 		if ( unit.UN_T[ 0 ].UN_Time == Work.SEL_MAP ) { count--; return count;
				} } while ( --count != 0);

		 	unit=null; return 0;
	 }

}


	static class GET_NEXTUNIT2 {

		Work.UNIT_S unit;
		int count;
		int index;

		 GET_NEXTUNIT2(int index, int count) {this.unit=null; this.index=index; this.count=count; }

		// 選択中の国か、それに隣接する国にいるユニットを順に返す
		int get_NEXTUNIT2(){

			// SEL_MAP must be at least 1, because its CONNECT_TBL row is read here. Each row ends
			// with a 0.
			if ( count != 0 ) { int[] connect=WMap.CONNECT_TBL[ Work.SEL_MAP-1] ;
				do { unit=Work.UNIT[++index];
					// In a do-while, continue jumps to the --count test, so skipped slots still
					// use up count.
					if ( unit.UN_ID == 0 ) continue;
					if ( unit.UN_N[0].UN_No == 0 ) continue;
					if ( unit.UN_T[ 0 ].UN_Time == Work.SEL_MAP) return -- count;
					if ( unit.UN_T[ 0 ].UN_Time != Work.SEL_MAP ) {
						for (int k=0; connect[k] != 0 ; k++ ) {
							if ( connect[k] == unit.UN_T[ 0 ].UN_Time) return -- count; } }
				} while ( --count != 0);

		 }

		unit=null; return 0;

	}

	}


	/**
	 * Same scanning scheme for Work.CHR. It accepts characters in SEL_MAP whose CH_FLAG bits 0, 1
	 * and 2 are all clear, the same filter MAP_COUNT uses.
	 */
	static class GET_NEXTCHR {

		Work.CHR_S chr;
		int count;
		int index;

		 GET_NEXTCHR(int index, int count) {this.chr=null; this.index=index; this.count=count; }

		int get_NEXTCHR() {

		 	if ( count != 0 ) do { chr=Work.CHR[++index];
		 		if ( (chr.CH_FLAG & 2) == 0 && (chr.CH_FLAG & 1) == 0 && (chr.CH_FLAG & 4) == 0
		 				&& chr.CH_MAPNO == Work.SEL_MAP ) { count--; return count;
				} } while ( --count != 0);

		 	chr=null; return 0;
	 }

}


	/**
	 * Fills panel slot slot: background, character name, leader picture at mode 4, country name,
	 * then the status line. The country name uses colour 7 when the unit is already in SEL_MAP and
	 * colour 4 otherwise.
	 */
	void DISP_1WCPANEL( Work.UNIT_S unit, int slot ) {

			int dst = WCHRPANEL_GTBL[ slot ];

			Pict.WRITE( Work.WICON2, 0, dst );

			// キャラクタ名
			Window.WIN_INT( dst+483, 32, 1 );

			Work.CHR_S chr = Sub.GET_CMD_CHRADR( unit );

			int nameNo = Sub.GET_CHR_NAMENO( chr ) + 1;

			int talk = Z80.getAX( Work.I_WORK, 4 );

			int msg = Tos.GET_TALK2( Work.I_WORK, talk, nameNo );

			Kanji.KANJI( Work.I_WORK, msg );

			int lead = Sub.GET_CMD_CLASS( unit );

			lead = Comm.DECNZ( lead );

			PUT_1_CHR( Work.PMEM_PAGE, 0x20000, dst+1921, lead, 4 );

			// いる国の名前（選択中の国なら色を変える）
			Window.WIN_INT( dst+2253, 16, 16 );

			int mapNo = unit.UN_T[0].UN_Time;

		if ( mapNo == Work.SEL_MAP ) {
			Work.K_COLOR = 7;
		} else {
			Work.K_COLOR = 4;
		}

			talk = Z80.getAX( Work.I_WORK, 6 );

			msg = Tos.GET_TALK2( Work.I_WORK, talk, mapNo );

			Work.F_TYPE = 1;

			Kanji.KANJI( Work.I_WORK, msg );

			Ragna.main_loop.CHR_STATUS_PRINT( -2, dst+1926, unit );
       }


	/**
	 * When the touched slot changes, the old slot is put back to its still picture, mode 4, on
	 * both drawings. The touched slot then cycles through modes 3, 4, 5, 4 from WANIME_CNT&3 plus
	 * 3. The background is repainted first so frames do not overlap.
	 */
	static void ANIME_CHR() {

			int touch = CPANEL_TOUCH;

		if ( LAST_ANIME != touch ) {

			// 前にさわっていたパネルのキャラを止めた絵に戻す
			Mouse.MOUSE_PUSH();

			Mouse.MOUSE_CLR();

			Vram.ACT_();

			PUT_PANEL_CHR( LAST_ANIME );

			Mouse.MOUSE_POP();

			Mouse.MOUSE_WRT();

			Vram.ACT_();

			PUT_PANEL_CHR( LAST_ANIME );
		}

			LAST_ANIME = touch;

		if ( touch == -1 ) return;

		if ( CPANEL_WORK[ touch ] == null ) return;

			int dst = WCHRPANEL_GTBL[ touch ];

			dst += 1921;

			Vram.PUT_PATTRN( Work.WCHBACK, 16, dst, 4, 32 );

			int frame = WANIME_CNT & 3;
			if ( frame == 3 ) frame = 1;

			frame += 3;

			int lead = CPANEL_LEAD[ touch ];

			lead = Comm.DECNZ( lead );

			PUT_1_CHR( Work.PMEM_PAGE, 0x20000, dst, lead, frame );
       }


	static void PUT_PANEL_CHR( int slot ) {

		if ( slot == -1 ) return;

		if ( CPANEL_WORK[ slot ] == null ) return;

			int dst = WCHRPANEL_GTBL[ slot ];

			dst += 1921;

			Vram.PUT_PATTRN( Work.WCHBACK, 16, dst, 4, 32 );

			int lead = CPANEL_LEAD[ slot ];

			lead = Comm.DECNZ( lead );

			PUT_1_CHR( Work.PMEM_PAGE, 0x20000, dst, lead, 4 );
       }


	/**
	 * The address comes from mode with bit 7 still set. When bit 7 is set, the pattern is
	 * converted into PAGE_MAP and drawn from there instead of from page.
	 */
	static void PUT_1_CHR( byte[] page, int base, int dst, int lead, int mode ) {

			byte[] src = page;

			int adr = Sub.CALC_CHRADR( base, lead, mode );

			// bit7 : PROT_TABLE で変換したパターンを PAGE_MAP に作って描く
		if ( Z80._BIT( 7, mode ) != 0 ) {

			mode = Z80._RES( 7, mode );

			adr = PATTRN_PROT_4_2( src, adr );

			src = Work.PAGE_MAP;
		}

			ChrDrv.COMP_WRITE( src, adr, dst, 4, 4 );
       }


	/**
	 * Builds the path from flag from to flag to in 8-pixel columns and rows, with Y relative to
	 * WMAP_YTOP. The starting point is stored first, and each ThinkDDA step adds one entry until
	 * the DDA reports it is done. Element head+1 is never written.
	 */
	static void MAKE_DDA( int offset, int from, int to ) {

			Work.S_FLAG src = Work.FLAG_WORK[ from ];

			int x = src.FLG_X / 8;

			int y = ( src.FLG_Y - Work.WMAP_YTOP ) / 8;

			Work.S_FLAG dstFlag = Work.FLAG_WORK[ to ];

			int toX = dstFlag.FLG_X / 8;

			int toY = ( dstFlag.FLG_Y - Work.WMAP_YTOP ) / 8;

			// 先頭に歩数、以降 x,y,属性 を4個単位で並べる
			int head = offset;

			DDAMOV_BUF[ head ] = 0;

			offset += 2;

			ThinkDDA dda = new ThinkDDA( x, y, toX, toY );

	do {

			DDAMOV_BUF[ offset ] = x;

			DDAMOV_BUF[ offset+1 ] = y;

			DDAMOV_BUF[ offset+2 ] = dda.AH_D_ATTR;

			offset += 4;

			DDAMOV_BUF[ head ]++;

		if ( dda.isBLzero() ) return;

			ThinkDDA.Pair step = dda.OneStep();

			x += step.delta_x;

			y += step.delta_y;

	} while ( !dda.isDecBLzero() );
       }


	class W_SCROL3 extends PanelEntry {
		/**
		 * Scrolls down 16 lines, clamped at 480, so 470 becomes 480. A manual scroll ends the
		 * auto-scroll lock.
		 */
		int proc( Panel panel,int code, Tos tos){

			WMap._W_DDR3();

		if ( Work.WMAP_YTOP < 480 ) {

			Work.WMAP_YTOP += 16;

			Work.WMAP_YTOP = Math.min( Work.WMAP_YTOP, 480 );

			wmap_lock_scroll = false;
		}

			Work.SYS_FLAG = Z80._SET( 0, Work.SYS_FLAG );

			// SPACE is cleared so the button is not also seen by this frame's TRIGGER update.
			Work.SPACE = 0;

			return 0;
       }

	}


	class W_SCROL4 extends PanelEntry {
		/**
		 * Scrolls up 16 lines, clamped at 0, and ends the auto-scroll lock.
		 */
		int proc( Panel panel,int code, Tos tos){

			WMap._W_DDR4();

		if ( Work.WMAP_YTOP > 0 ) {

			Work.WMAP_YTOP -= 16;

			Work.WMAP_YTOP = Math.max( Work.WMAP_YTOP, 0 );

			wmap_lock_scroll = false;
		}

			Work.SYS_FLAG = Z80._SET( 0, Work.SYS_FLAG );

			Work.SPACE = 0;

			return 0;
       }

	}


	class W_DDR3 extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){

			WMap._W_DDR3();
			return 0;
       }

	}


	static void _W_DDR3() {

			_PUSHED_CLEAR();

			Mouse.MOUSE_PATTRN( Work.ICON, 14400 );
       }


	class W_DDR4 extends PanelEntry {
		int proc( Panel panel,int code, Tos tos){

			WMap._W_DDR4();
			return 0;
       }

	}


	static void _W_DDR4() {

			_PUSHED_CLEAR();

			Mouse.MOUSE_PATTRN( Work.ICON, 11200 );
       }


	/**
	 * Only the selected flag gets bit 1, the animation bit. SEL_MAP must be 1..35, as 0 would
	 * index -1.
	 */
	static void FLAGS() {

			FANIME_CLEAR();

			// 選択中の国の旗だけアニメーション
			Work.FLAG_WORK[ Work.SEL_MAP-1 ].FLG_FLG |= 2;

		for ( int c=0; c<FLAG_CNT; c++ ) {

			ONE_FLAG( c );
		}
       }


	static void FANIME_CLEAR() {

		for ( int c=0; c<FLAG_CNT; c++ ) {

			Work.FLAG_WORK[ c ].FLG_FLG &= ~2;
		}
       }


	/**
	 * Draws a flag whose FLG_FLG bit 0 is set, and only when it is 0..287 lines below WMAP_YTOP.
	 * The source is pattern FLG_PAT at 1920 bytes each, and the animated flag adds
	 * WANIME3_CNT*640. The destination is row-major with a stride of 80 at row y+16, byte x+2,
	 * matching ONE_PUT's 1282 start.
	 */
	static void ONE_FLAG( int index ) {

			int attr = Work.FLAG_WORK[ index ].FLG_FLG;

		if ( (attr & 1) != 0 ) {

			int x = Work.FLAG_WORK[ index ].FLG_X / 8;

			int y = Work.FLAG_WORK[ index ].FLG_Y;

			int pat = Work.FLAG_WORK[ index ].FLG_PAT;

			int src = 0;

			if ( (attr & 2) != 0 ) src += WANIME3_CNT * 4*32*5;

			src += pat * 1920;

			y -= Work.WMAP_YTOP;

			if ( y < 0 ) return;

			if ( y >= 288 ) return;

			int dst = 80 * ( y+16 ) + ( x+2 );

			ChrDrv.COMP_WRITE( Work.WFLAG, src, dst, 4, 4 );

			if ( y < 0 ) return;

			// The unit and character marks sit 32 rows below the flag, so they are skipped in the
			// bottom 16 visible lines.
			if ( y >= 272 ) return;

			// ユニット数の星と数字
			int units = Work.FLAG_WORK[ index ].FLG_UNIT;

			if ( units != 0 ) {

				dst = 80 * ( y+16+32 ) + ( x+2-3 );

				ChrDrv.COMP_WRITE( Work.WSTAR, 0, dst, 2, 2 );

				// The unit count is printed at a fixed offset from the star.
				Sub.NUM_DISP( dst-1278, units );
			}

			// キャラクタがいる印
			int chrs = Work.FLAG_WORK[ index ].FLG_CHR;

			if ( chrs != 0 ) {

				dst = 80 * ( y+16+32 ) + ( x+2+2 );

				ChrDrv.COMP_WRITE( Work.WSTAR, 160, dst, 2, 2 );
			}
		}
       }


	void WMAP_INIT() {

			WMAPMOV_CANCEL = 0;

			Vram.ACT_P();

			Dos.DIET_READ( "talk/w_name.tos", Work.SUB_T, 0 );

			Dos.DIET_READ( "etc/wmicon.img", Work.WICON, 0 );

			Dos.DIET_READ( "etc/wmicon2.img", Work.WICON2, 0 );

			Dos.DIET_READ( "etc/chrback.img", Work.WCHBACK, 0 );

			Dos.PATTRN_READ( "etc/flag.chr", Work.WFLAG, 0 );

			Dos.PATTRN_READ( "etc/star.chr", Work.WSTAR, 0 );

			Dos.DIET_READ( "etc/wmframe.img", Work.PAGE_BUFF, 0 );

			Vram.ANALOG_WAIT();

			Pict.WRITE( Work.PAGE_BUFF, 80, 0 );

			// 地図の上半分(0-399ライン)と下半分をメモリへ展開
			int dst = 0;

			dst = ONE_DIET( F_WM01U, Work.PMEM_PAGE, dst );

			dst = ONE_DIET( F_WM01D, Work.PMEM_PAGE, dst );

			dst = 0x100000;

			dst = ONE_DIET( F_WM02U, Work.PMEM_PAGE, dst );

			dst = ONE_DIET( F_WM02D, Work.PMEM_PAGE, dst );

			ONE_PUT( Work.WMAP_YTOP );

			Main.DAY_DISP( 28305, Work.DAY_CNT );

			Vram.DIS_M();

			Vram.SC_COPY_();

			Vram.ACT_();

			DISP_MAPNAME();

			Mouse.PANEL_CL();

			Mouse.PANEL_SET_REP( WM_PNAL );

			MAP_COUNT();

			Vram.ANALOG_FADE( Work.AP_DAT, 0, 2 );

			Tool.KEY_CL();

			Work.ICON_PUSHED=0xFFFFFFFF; Work.ICON_PSTAT=0xFFFFFFFF; Work.ICON_HOLD=0xFFFFFFFF;

			Dos.DIET_READ( "etc/bar.img", Work.OVER_BUFF, 0 );
       }


	/**
	 * UN_Time and CH_MAPNO are 1-based countries, with 0 for none; values must stay at or below
	 * FLAG_CNT. The per-country totals go into FLG_UNIT and FLG_CHR, which FLAGS and the click
	 * checks read.
	 */
	void MAP_COUNT() {

			// 国ごとのユニット数
			short[] counts = new short[ FLAG_CNT ];

		for ( int c=0; c<FLAG_CNT; c++ ) counts[c] = 0;

		for ( int c=0; c<256; c++ ) {

			if ( Work.UNIT[c].UN_T[0].UN_Time != 0 ) {

				counts[ Work.UNIT[c].UN_T[0].UN_Time - 1 ]++;
			}
		}

		for ( int c=0; c<FLAG_CNT; c++ ) Work.FLAG_WORK[c].FLG_UNIT = counts[c];

			// 国ごとのキャラクタ数
		for ( int c=0; c<FLAG_CNT; c++ ) counts[c] = 0;

		for ( int c=0; c<256; c++ ) {

			if ( (Work.CHR[c].CH_FLAG & 2) == 0 && (Work.CHR[c].CH_FLAG & 1) == 0 && (Work.CHR[c].CH_FLAG & 4) == 0
					&& Work.CHR[c].CH_MAPNO != 0 ) {

				counts[ Work.CHR[c].CH_MAPNO - 1 ]++;
			}
		}

		for ( int c=0; c<FLAG_CNT; c++ ) Work.FLAG_WORK[c].FLG_CHR = counts[c];
       }


	/**
	 * The name is drawn once after each of the two Vram.ACT_ calls.
	 */
	static void DISP_MAPNAME() {

			Vram.ACT_();

			DISP_MAPNAME_insub();

			Vram.ACT_();

			DISP_MAPNAME_insub();
       }


	static void DISP_MAPNAME_insub() {

			Window.WIN_INT( 28204, 16, 1 );

			Work.BF_COLOR = 3;

			Work.BF_MASK = 0;

			Work.BF_PATTRN = 255;

			// The name box is cleared with colour 3 before Tos._SUB prints the SEL_MAP entry in
			// colour 7.
			Vram.BOX_FULL( Work.TXTOFF, 16, 10 );

			Work.K_COLOR = 7;

			Tos._SUB( Work.SEL_MAP );
       }


	/**
	 * Decodes one 200-line picture and interleaves it into page at dst. It returns the next free
	 * offset, since 200 lines of 4*76 bytes are 60800.
	 */
	static int ONE_DIET( String file, byte[] page, int dst ) {

			Dos.DIET_RD_MD( file, Work.PAGE_MAP, 0 );

			Pict.WRITE_MEMORY( Work.PAGE_MAP, 0, Work.PAGE_BUFF, 0 );

			ONE_TRANS( page, dst );

			dst += 60800;

			return dst;
       }


	/**
	 * PAGE_BUFF holds four 15200-byte planes (200*76). Each output line is one 76-byte row from
	 * each plane in turn, 304 bytes per line.
	 */
	static void ONE_TRANS( byte[] page, int dst ) {

			// 4プレーンを1ラインずつ交互に並べ替える
			byte[] src = Work.PAGE_BUFF;

			int off = 0;

		for ( int line=200; line != 0; line-- ) {

			System.arraycopy( src, off, page, dst, 76 );
			dst += 76;

			System.arraycopy( src, off+15200, page, dst, 76 );
			dst += 76;

			System.arraycopy( src, off+30400, page, dst, 76 );
			dst += 76;

			System.arraycopy( src, off+45600, page, dst, 76 );
			dst += 76;

			off += 76;
		}
       }


	/**
	 * Copies 320 map lines from map line line into VRAM at 1282 = 80*16+2. Lines below 400 come
	 * from bank 0 and the rest from 0x100000. The four plane rows of a line go 32768 apart, and
	 * the -98224 returns to the first plane one 80-byte row lower, since 3*32768-80=98224.
	 */
	static void ONE_PUT( int line ) {

			int bank;

		if ( line < 400 ) {
			bank = 0;
		} else {
			bank = 0x100000;
			line -= 400;
		}

			int src = line * 304;

			byte[] mem = Work.PMEM_PAGE;

			byte[] vram = Vram.S_VRAM_THROUGH();

			int dst = 1282;

			int cur = line;

		for ( int n=320; n != 0; n-- ) {

			// 上半分の終わりで下半分へ切り替え
			if ( cur == 400 ) {
				bank = 0x100000;
				src = 0;
			}

			System.arraycopy( mem, bank+src, vram, dst, 76 );
			dst += 32768;
			src += 76;

			System.arraycopy( mem, bank+src, vram, dst, 76 );
			dst += 32768;
			src += 76;

			System.arraycopy( mem, bank+src, vram, dst, 76 );
			dst += 32768;
			src += 76;

			System.arraycopy( mem, bank+src, vram, dst, 76 );
			dst -= 98224;
			src += 76;

			cur++;
		}
       }


	/**
	 * Writes 160 four-byte groups to PAGE_MAP at 63488. Each group has its byte order reversed and
	 * every byte mapped through PROT_TABLE. It returns 63488 as the new address.
	 */
	static int PATTRN_PROT_4_2( byte[] src, int adr ) {

			int dst = 63488;

		for ( int c=0; c<160; c++ ) {

			Work.PAGE_MAP[ dst+3 ] = (byte) Work.PROT_TABLE[ src[ adr + c*4 + 0 ] & 0xff ];

			Work.PAGE_MAP[ dst+2 ] = (byte) Work.PROT_TABLE[ src[ adr + c*4 + 1 ] & 0xff ];

			Work.PAGE_MAP[ dst+1 ] = (byte) Work.PROT_TABLE[ src[ adr + c*4 + 2 ] & 0xff ];

			Work.PAGE_MAP[ dst+0 ] = (byte) Work.PROT_TABLE[ src[ adr + c*4 + 3 ] & 0xff ];

			dst += 4;
		}

			return 63488;
       }


	// 隣接する国の番号（0で終わり）
	static int[] CONNECT_01 = {2,0 };

	static int[] CONNECT_02 = {1,3,5,10,0 };

	static int[] CONNECT_03 = {2,8,0 };

	static int[] CONNECT_04 = {5,6,11,0 };

	static int[] CONNECT_05 = {2,4,0 };

	static int[] CONNECT_06 = {4,11,14,27,0 };

	static int[] CONNECT_07 = {8,9,12,0 };

	static int[] CONNECT_08 = {3,7,10,0 };

	static int[] CONNECT_09 = {7,0 };

	static int[] CONNECT_10 = {2,8,11,0 };

	static int[] CONNECT_11 = {4,6,10,0 };

	static int[] CONNECT_12 = {7,18,22,0 };

	static int[] CONNECT_13 = {16,18,0 };

	static int[] CONNECT_14 = {6,15,16,27,0 };

	static int[] CONNECT_15 = {14,0 };

	static int[] CONNECT_16 = {13,14,17,19,0 };

	static int[] CONNECT_17 = {16,0 };

	static int[] CONNECT_18 = {12,13,19,22,0 };

	static int[] CONNECT_19 = {16,18,30,0 };

	static int[] CONNECT_20 = {22,0 };

	static int[] CONNECT_21 = {23,24,25,0 };

	static int[] CONNECT_22 = {12,18,20,25,0 };

	static int[] CONNECT_23 = {21,31,0 };

	static int[] CONNECT_24 = {21,31,33,0 };

	static int[] CONNECT_25 = {21,22,0 };

	static int[] CONNECT_26 = {27,28,29,30,0 };

	static int[] CONNECT_27 = {6,14,26,0 };

	static int[] CONNECT_28 = {26,32,34,0 };

	static int[] CONNECT_29 = {26,0 };

	static int[] CONNECT_30 = {19,26,31,0 };

	static int[] CONNECT_31 = {23,24,30,32,0 };

	static int[] CONNECT_32 = {28,31,0 };

	static int[] CONNECT_33 = {24,35,0 };

	static int[] CONNECT_34 = {28,35,0 };

	static int[] CONNECT_35 = {33,34,0 };

	/**
	 * Indexed by country-1; each row lists 1-based neighbouring countries and ends with 0.
	 * GET_NEXTUNIT2 uses it to admit units from the countries next to SEL_MAP.
	 */
	static int[][] CONNECT_TBL ={ CONNECT_01, CONNECT_02,
	   CONNECT_03, CONNECT_04,
	   CONNECT_05, CONNECT_06,
	   CONNECT_07, CONNECT_08,
	   CONNECT_09, CONNECT_10,
	   CONNECT_11, CONNECT_12,
	   CONNECT_13, CONNECT_14,
	   CONNECT_15, CONNECT_16,
	   CONNECT_17, CONNECT_18,
	   CONNECT_19, CONNECT_20,
	   CONNECT_21, CONNECT_22,
	   CONNECT_23, CONNECT_24,
	   CONNECT_25, CONNECT_26,
	   CONNECT_27, CONNECT_28,
	   CONNECT_29, CONNECT_30,
	   CONNECT_31, CONNECT_32,
	   CONNECT_33, CONNECT_34,
	   CONNECT_35 };


	/**
	 * WANIME_CNT counts frames freely, while WANIME3_CNT alternates 0/1 and is reset by
	 * SCREEN_JOB_W.
	 */
	static int WANIME_CNT=0;
	static int WANIME3_CNT=0;
	/**
	 * Upper and lower halves of the two map banks, read in this order by WMAP_INIT.
	 */
	static String F_WM01U="etc/wm01u.img";
	static String F_WM01D="etc/wm01d.img";
	static String F_WM02U="etc/wm02u.img";
	static String F_WM02D="etc/wm02d.img";

	//;1ユニット用のパネル位置
	static int[] WCHRPANEL_GTBL = {1282, 1306, 1330, 6402, 6426, 6450, 11522, 11546, 11570,
			16642, 16666, 16690, 21762, 21786, 21810};
	/**
	 * CPANEL_WORK and CPANEL_LEAD cache the unit and leader shown in each of the 15 panels.
	 * Entries past CHPANEL_CNT keep values from an earlier page.
	 */
	static Work.UNIT_S[] CPANEL_WORK = new Work.UNIT_S[15] ;

	static int CHPANEL_CNT=0;
	static int[] CPANEL_LEAD = new int[ 15];


	/**
	 * Each row gives the destination, the base picture and the press animation length; the fourth
	 * column is not read here. The base picture is the idle look, base+1 the hover and base+2
	 * onward the press frames.
	 */
	static int[][] WICON_GTBL ={

	//;[ワールドマップアイコンのテーブル]
	//; 表示位置, 絵の番号, アニメーション数

			 //[0] 戦闘着手
			{26892,1,1,0},

			 //[1] 編成
				{26902,4,1,0},

			//[2] システム
				{26911,7,4,0},
	};

	static byte[] BATU_MARK ={

				0x08,0x00,0x00,0x10,
				0x1C,0x00,0x00,0x38,
				0x3E,0x00,0x00,0x7C,
				0x7F,0x00,0x00,(byte) 0xFE,

				(byte) 0xFF,(byte) 0x80,0x01,(byte) 0xFF,
				0x7F,(byte) 0xC0,0x03,(byte) 0xFE,
				0x3F,(byte) 0xE0,0x07,(byte) 0xFC,
				0x1F,(byte) 0xF0,0x0F,(byte) 0xF8,

				0x0F,(byte) 0xF8,0x1F,(byte) 0xF0,
				0x07,(byte) 0xFC,0x3F,(byte) 0xE0,
				0x03,(byte) 0xFE,0x7F,(byte) 0xC0,
				0x01,(byte) 0xFF,(byte) 0xFF,(byte) 0x80,

				0x00,(byte) 0xFF,(byte) 0xFF,0x00,
				0x00,0x7F,(byte) 0xFE,0x00,
				0x00,0x3F,(byte) 0xFC,0x00,
				0x00,0x1F,(byte) 0xF8,0x00,

				0x00,0x1F,(byte) 0xF8,0x00,
				0x00,0x3F,(byte) 0xFC,0x00,
				0x00,0x7F,(byte) 0xFE,0x00,
				0x00,(byte) 0xFF,(byte) 0xFF,0x00,

				0x01,(byte) 0xFF,(byte) 0xFF,(byte) 0x80,
				0x03,(byte) 0xFE,0x7F,(byte) 0xC0,
				0x07,(byte) 0xFC,0x3F,(byte) 0xE0,
				0x0F,(byte) 0xF8,0x1F,(byte) 0xF0,

				0x1F,(byte) 0xF0,0x0F,(byte) 0xF8,
				0x3F,(byte) 0xE0,0x07,(byte) 0xFC,
				0x7F,(byte) 0xC0,0x03,(byte) 0xFE,
				(byte) 0xFF,(byte) 0x80,0x01,(byte) 0xFF,

				0x7F,0x00,0x00,(byte) 0xFE,
				0x3E,0x00,0x00,0x7C,
				0x1C,0x00,0x00,0x38,
				0x08,0x00,0x00,0x10
	};

	/**
	 * Reset to 0 by WMAP_INIT; a nonzero value stops W_INVADEP_ from running WMAP_CHRMOVE.
	 */
	static int WMAPMOV_CANCEL = 0;

	/**
	 * FORM_BLEN and FORM_BITI are the scroll bar's length and current row for BAR_DISP_W.
	 */
	static int FORM_BLEN=0;
	static int FORM_BITI=0;
       }

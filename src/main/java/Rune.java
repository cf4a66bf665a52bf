/**
 * Runs a rune-placing screen. A 5-by-5 grid of stones is drawn, and pointing at a stone lifts it
 * for a while. Clicking a stone places it into one of three slots. A second panel then compares
 * the placed sequence with the RUNE_MAGIC table and fires the first matching effect. RUNE_USE owns
 * the frame loop, and the panel entries it calls share the static rune state. RUNE_SET ends the
 * loop by setting bit 5 of Work.SYS_FLAG. The result is ACT_NO, which only FIGHT_RUNE effects
 * change from the 0 set at start.
 */
public class Rune {

	static final int RUNE_X =36;
	static final int RUNE_Y= 32;
	static Rune rune = new Rune();

	int RUNE_USE()
	{
//		08C2D
		 
		Tool.KEY_REP();			 
		// State must be reset and the grid drawn before the panels are registered, because the
		// panel handlers read RUNE_CNT, RUNE_NO and the lifted-stone fields.
		RUNE_USE_INIT();
		Mouse.PANEL_CL();
		Mouse.PANEL_SET_REP(RUNEU_PANEL);
		do{
			Tool.TIME_I(1);
			Mouse.MOUSE_CLR();
			Mouse.MOUSE_PATTRN(Work.MS_DEF,0);					 
			// Runs once per pass, before the panels are handled, so a lifted stone drops back
			// after eight passes unless RUNE_ON runs again and resets the count.
			RUNE_DEC();

			Mouse.PANEL_( null	);
            
			Mouse.MOUSE_WRT();
		}while(Z80._BIT(7,Work.SPACE)==0 && Z80._BIT(5,Work.SYS_FLAG)==0 );

		Vram.ACT_();

		Vram.DIS_M();

		Vram.SC_COPY_();

		Vram.ACT_();

		Mouse.PANEL_CL();

		Tos.TALK_READ();
//    DONE:
		 
		Work.SYS_FLAG=Z80._RES( 5,Work.SYS_FLAG);
		// Bit 5 is cleared so that a later call's loop does not end after its first pass.
		Work.SYS_FLAG=Z80._SET( 1,Work.SYS_FLAG);
         
		// Stays 0 unless a FIGHT_RUNE effect stored its parameter, e.g. 80 for the sequence 11,16.
		return ACT_NO;
	}


 /** ルーンパネルＤＡＴＡ */
    class PanelLR extends Panel{
    	/**
    	 * Takes a width and height and passes the opposite corner, so the grid panel spans columns
    	 * 37 to 57 and rows 96 to 256.
    	 */
    	PanelLR(int x,int y,int lx,int ly,
    PanelEntry l,PanelEntry  r)
{ 
	super((x),
            (y),
    (x+lx),
    (y+ly),
    (l),
    (r) );
}
    }
    
	/**
	 * The first panel covers 20 columns by 160 rows, which is 5 cells of 32 each way, since 37
	 * columns times 8 is the 296 that RUNE_NOGET subtracts; the second panel carries RUNE_SWR and
	 * RUNE_SET.
	 */
	Panel[] RUNEU_PANEL = {
		new PanelLR(RUNE_X+1,96,   20, 5*32,
				new RUNE_ON(),
			new RUNE_CLICK()  ),
		new PanelLR(RUNE_X+16, 56, 4,32,
			new RUNE_SWR(),
			new RUNE_SET() ),
	};

	class RUNE_ON extends PanelEntry{

		int proc(Panel panel,int right, Tos talk){
			//08E4A
			int no;
			int adr;
        
		    no=RUNE_NOGET();
        
		    // Pointing at the stone that is already lifted only refreshes its eight-pass timer and
		    // skips the redraw.
		    if ( RUNE_ON_NO==no){
		    	RUNE_ON_CNT=8;
		    	return 0;
		    }
  
		    // Any other lifted stone is put back before the new one is recorded, so at most one
		    // stone shows its second image.
		    RUNE_OFF();
		    adr=RUNE_NTOA(no);
		    RUNE_ON_CNT=8;
		    RUNE_ON_NO=no;
		    RUNE_ON_ADR=adr;	 
		    RUNE_PUSH_();

		    return 0;
	    }
    }
       
	class RUNE_CLICK extends PanelEntry{

		int proc(Panel panel,int right, Tos talk){
			int no;
			int adr;
        
			// RUNE_NO has only three slots; further clicks are ignored until RUNE_USE_INIT clears
			// the count on the next call.
			if (RUNE_CNT>=3 ){
				return 0;       //3つまでしか置けないのさ～。
			}
   
			no=RUNE_NOGET();
			// Slots sit 4 address units apart, matching the 4-wide stone image, e.g. the third
			// slot is at 4526.
			adr=4518+RUNE_CNT*4;
			RUNE_NO[RUNE_CNT++]=no;
			PUT_1_RUNE(adr,no);
	        
			Tool.KEY_REP();
			return 0; 
		}
	}

	class RUNE_SWR extends PanelEntry{


		int proc(Panel panel,int right, Tos talk){
			// Only swaps the mouse pattern to offset 3200 of Work.ICON; no rune state changes.
			Mouse.MOUSE_PATTRN(Work.ICON,5*32*20);     //回転ボタンだよ！
			return 0;
		}
	}


	/** 置かれたルーンの組み合わせを調べて発動 */
	class RUNE_SET extends PanelEntry{

		int proc(Panel panel,int right, Tos talk){

			boolean msg_fg;
			//////

			SWITCH_ANI();
//RUNE_CHK:
			int ai = 0;
			int n = 0;
			msg_fg=false;
			// Scans in table order and stops at the -1 sentinel; the first row whose three numbers
			// equal RUNE_NO exactly wins. Placement order therefore matters, and unused slots must
			// be 0, e.g. rune 14 alone matches (14,0,0) with parameter 1. ai and n always hold the
			// same index.
			while(n<RUNE_MAGIC.length &&  RUNE_MAGIC[ai].push[0]!=-1)
			{
				if (RUNE_MAGIC[ai].push[0]==RUNE_NO[0] &&
						RUNE_MAGIC[ai].push[1]==RUNE_NO[1] &&
						RUNE_MAGIC[ai].push[2]==RUNE_NO[2]){

//RUNE_HIT:
				// 9  　性別転換法
				// 10  　一撃死
				// 11      time stop
				// 12  　天候変化
				// 13  　時間変化

					{//       RUNE_CHK2:  
						// Types below 9 need NOW_MODE 3 and the others need NOW_MODE 1; failing
						// this breaks out with msg_fg still false, so message 4 is shown.
						if (RUNE_MAGIC[n].types<9){
							if (Work.NOW_MODE!=3){	
								// 　戦闘中しか使えません。
								break;
							}
						} 
						else{
									if (Work.NOW_MODE!=1){
								   // 　町では使えません。
										break;
									}
						}
						{   	//RUNE_CHK3: 
							// Each type owns one bit of Work.RUNE_FLAG, e.g. type 12 uses bit 11,
							// so all rows sharing a type, such as the many type 1 rows, share one
							// once-only bit.
							int bit_a=1<<(RUNE_MAGIC[n].types-1);
							if ((bit_a & Work.RUNE_FLAG)!=0){
					     // 一回しか使えん。
								//08EA5
								Comm.TOS_SUB(RUNE_MAGIC[n].types==1?6:5);
								Tool.INPUT_();
							} 
							else{
								//08EBF
								Work.RUNE_FLAG |= bit_a;
								// The bit is set before the effect runs, and SEX_CHANGE and
								// KILL_ONE clear their own bit again when they give up.
								RUNE_MAGIC[n].entry.proc(RUNE_MAGIC[n].param);
							}
						}
//DONE2:
						msg_fg=true;
						break;
					}
				}
				n++;
				ai++;
			}

//DONE:
    	
			if (!msg_fg){
				Comm.TOS_SUB(4);
				Tool.INPUT_();
			}
			// Ends RUNE_USE's loop after this pass, whether or not anything was cast.
			Work.SYS_FLAG=Z80._SET(5,Work.SYS_FLAG);
			return 0;
		}
	}

	/**
	 * Draws pictures 2, 3 and 4 of PAGE_BUFF in turn at the same address, with a one-tick pause
	 * after each, as a three-frame animation.
	 */
	void SWITCH_ANI()
	{
		int ch=2;
		int de=4532;
		   
		for(int a=0;a<3;a++){
			int hl=Pict.PICT_SEARCH(Work.PAGE_BUFF, ch++);
			Pict.WRITE(Work.PAGE_BUFF,hl,de);
			Tool.TIME_I(1);
		}
    }


//////////////////////////////////
	static int RUNE_CNT = 0;   //置かれたルーンの数
	static int[] RUNE_NO=new int[3];   //置かれたルーンＮＯ
	static int VA_RUNE = 0;
	static int RUNE_ON_ADR = 0;      //持ち上げているルーンのアドレス
	static int RUNE_ON_NO = 0; //       ルーンの取り番号
	static int RUNE_ON_CNT = 0; //     ルーンが持ち上がっている時間
	static int ACT_NO = 0;

		 
	/**
	 * Clears the placed and lifted state and ACT_NO, loads the rune text, stone images and panel
	 * picture, then draws all 25 stones.
	 */
	void RUNE_USE_INIT()
	{
		       
        
		RUNE_CNT = 0;
		RUNE_ON_NO = RUNE_ON_ADR = 0;
		RUNE_NO[0] = RUNE_NO[1] = RUNE_NO[2] = 0;
		ACT_NO = 0;
    
		Vram.ACT_D();
		Vram.SC_COPY_();
		
		Vram.ACT_();
		//DONE:
		Dos.DIET_READ("talk/rune.tos",Work.SUB_T,0);	//'talk/rune.tos'
		// Stone images go to offset 0x010000 of PMEM_PAGE, the base PUT_1_RUNE reads from.
		Dos.PATTRN_READ("chr/rstone.chr",Work.PMEM_PAGE,0x010000);

		Dos.DIET_READ("etc/rpanel.img",Work.PAGE_BUFF,0);	
		Pict.WRITE(Work.PAGE_BUFF,0,0xa24);   //ページ0パネル書き込み

//    09E79        
		RSTONE_DISP();
		Vram.DIS_M();
    }

	void RSTONE_DISP()
	{
		int b=1;

		for(int a=0;a<25;a++)
		{
			int adr=RUNE_NTOA(b);	//ＨＬ行き
			PUT_1_RUNE(adr,b);
			b++;
		}
	}

	void PUT_1_RUNE(int adr,int no)
	{
		// Each image takes 640 bytes, so stone no starts at 0x010000+640*(no-1); numbers 26 to 50
		// select the second set that RUNE_PUSH_ uses.
		ChrDrv.COMP_WRITE(Work.PMEM_PAGE,0x010000+640*(no-1),adr,4,4);
	}

	void RUNE_DEC()
	{
 //RUNE_DEC:
		if (RUNE_ON_CNT==0){
			 return;
		}
		// Only the decrement that reaches zero triggers the put-back, so it happens once per lift,
		// and a count already at zero does nothing.
		if (--RUNE_ON_CNT!=0){
			return;
		}

//    RUNE_DOWN:
		RUNE_OFF();
	}

	void RUNE_OFF()
	{
 //RUNE_OFF:
		if (RUNE_ON_ADR==0){
			return;
		}
//DOFF:
		RUNE_POP_();
		// With the address cleared, later RUNE_OFF calls do nothing until another stone is lifted.
		RUNE_ON_ADR=0;
	}

	void RUNE_PUSH_()
	{
		PUT_1_RUNE(RUNE_ON_ADR,RUNE_ON_NO+25);
    }

	void RUNE_POP_()
	{
		PUT_1_RUNE(RUNE_ON_ADR,RUNE_ON_NO);
	}

	int RUNE_NOGET()
	{
		int hl= Work.MOUS_X;
		int de = Work.MOUS_Y;
     
		// Subtracts the grid origin 296,96 and divides by the 32-unit cell, e.g. mouse 330,130
		// gives column 1, row 1 and number 1*5+1+1=7.
		hl-=(RUNE_X<<3)+8;
		de-=(RUNE_Y*3);

/* hl=mouse_x-296  de =mouse_y-96 */
		hl/=32;
		de/=32;                      /* no=y*5+x */
  
		de*=5;
		hl+=de+1;                         /* hl=no */
		return hl;
	}

	int RUNE_NTOA(int no)
	{
		// Inverse of RUNE_NOGET: each column adds 4 and each row adds 32*80=2560 to base 7717,
		// e.g. stone 7 gives 7717+4+2560=10281.
		int de=(no-1)%5;
		de*=4;
		int hl=(no-1)/5;
		hl*=32*80;
		de+=7717+hl;
		return de;
    }
         
/////////////////////////////////////////////////////////////////////
	class FIGHT_RUNE extends RuneMagicEntry{
		void proc(int value)
		{
			// The value 65535 leaves ACT_NO unchanged.
			if (value==65535)
				return;
			ACT_NO=value;
		}
	}

	class SEX_CHANGE extends RuneMagicEntry{
		void proc(int value)
		{
			Tos.TALK_READ();

			Work.UNIT_S unit=Work._COM_UNITADR();

			// The selection decides the case: 0 gives up silently, 1 gives up with message 1, and
			// any other value is the chosen character.
			value=Stat.stat.CHR_SELECT(unit);

			// Reloads the rune text before the TOS_SUB messages that follow.
			Dos.DIET_READ("talk/rune.tos",Work.SUB_T,0);	//'talk/rune.tos'
			if ( value==0){
				SEX_CHANGE_NG(false);
				return;
			}
			if ( value==1){
				SEX_CHANGE_NG(true);
				return;
			}
			//09069
			Work.CHR_S hl= Sub.GET_CHRADR(value);

			// Classes above 0x21 are refused, except 0x5e.
			if ( hl.CH_CLASS>0x21&& hl.CH_CLASS!=0x5e   ){  //モンスターだった時
				SEX_CHANGE_NG(true);
				return;
			}
			//790d
			Person.CCHANGE(hl.CH_SEX!=0?1:17);      //人間、ＮＰＣだよ。

			// CCHANGE receives 1 or 17 based on the old value, and then bit 0 of CH_SEX is
			// toggled.
			hl.CH_SEX^=1;                           //逆転たらね。
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////
// SEX_CHANGE_NG:
	void SEX_CHANGE_NG(boolean msg_fg)
	{
		if( msg_fg){
			Comm.TOS_SUB(1);
			Tool.INPUT_();
		}
		// Clears bit 8, the type 9 bit that RUNE_SET set, so a refused change does not use up the
		// rune.
		Work.RUNE_FLAG=Z80._RES( 8,Work.RUNE_FLAG); //　戻す
	}

	class KILL_ONE extends RuneMagicEntry{
		void proc(int value)
		{

			Tos.TALK_READ();

			Work.UNIT_S unit=Work._COM_UNITADR();

			value=Stat.stat.CHR_SELECT(unit);
			Dos.DIET_READ("talk/rune.tos",Work.SUB_T,0);	//'talk/rune.tos'
			if ( value==0){
				KILL_ONE_NG(false);
				return;
			}
			if ( value==1){
				KILL_ONE_NG(true);
				return;
			}

			//--- kill one
			if ( unit.UN_N[1].UN_No==0){
				KILL_ONE_NG(true);       //一人のみの場合は
				return;
			}
			else{
//09017
				Const.SUB_CHR(unit,value);

				// After the member is removed, a UN_MAP of 0 becomes 1.
				if ( unit.UN_MAP==0)
					unit.UN_MAP=1;
			}
			//
			Work.CHR_S hl=Sub.GET_CHRADR( value);

			// Clears the low two flag bits and sets bit 2.
			hl.CH_FLAG &= 0xfc;
			hl.CH_FLAG |= 4;

			hl.CH_MAPNO=Work.SEL_MAP;     ///そして死んだ場所を設定。。
			hl.CH_FCNT+=0x28;  //40
			Vram.ACT_D();
			Comm.WINDOW_1  ( 42, 1);

			{
				// Prints the character's name text in color 4 in the window, before message 0x7b.
				int  de=Sub.GET_CHR_NAMENO( hl) +1;
				int hl2= Z80.getAX(Work.I_WORK,4);
				int hl3 =Tos.GET_TALK2(Work.I_WORK,hl2,de);
				Work.K_COLOR=4;
				Kanji.KANJI(Work.I_WORK,hl3);
			}
			Comm.TOS_SUB(0x7b);
			Tool.INPUT_();
		}
	}

	void KILL_ONE_NG(boolean msg_fg)
	{

//KILL_ONE_NG:
		if( msg_fg)
		{
			Comm.TOS_SUB(1);
			Tool.INPUT_();
		}
		// Clears bit 9, the type 10 bit, so a refused attempt does not use up the rune.
		Work.RUNE_FLAG=Z80._RES( 9,Work.RUNE_FLAG);  //　戻す
	}

	class ENEMY_STOP extends RuneMagicEntry{
		void proc(int value)
		{

			Cmder.WAIT_WAIT = 1000;
			Vram.ACT_D();

			Comm.TOS_SUB(2);                //time stop
			Tool.INPUT_();
		}
	}


	class WEATH_CHG extends RuneMagicEntry{
		void proc(int value)
		{

			Main.WEATHER_FORCE_SET(value);
			Vram.ACT_D();
			// Table parameters 0 to 4 select messages 10 to 14.
			Comm.TOS_SUB(value+10);         // 天候かえる。
			Tool.INPUT_();
		}
	}

	class TIME_CHG extends RuneMagicEntry{
		void proc(int value)
		{
		// The incoming value is ignored; the time moves 12 ahead and wraps at 24, e.g. 15 becomes
		// 3.
		value=Work.TIME_CNT+12;      //１２じていど
		if ( value>=24)
			value-=24;

		Work.TIME_CNT=value;

		Vram.ACT_D();

		Comm.TOS_SUB(3);                //time change
		Tool.INPUT_();
		}
	}

////////////////////////////////////////////////////////

	abstract class RuneMagicEntry{
		abstract void proc(int value);
	}
	/**
	 * One table row holds the three rune numbers to match in order, the type that picks the mode
	 * check and once-only bit, the effect to run, and the parameter passed to it.
	 */
	class RuneMagic{
		int[] push=new int[3];
		int types;
		RuneMagicEntry entry;
		int param;
		RuneMagic(int a,int b,int c,int t, RuneMagicEntry e,int p)
		{
			push[0]=a;
			push[1]=b;
			push[2]=c;
			types=t;
			entry=e;
			param=p;
			
		}
	}
////////////////////////////////////////////////////////    
//種類
// 9         性別転換法
// 10  　一撃死
// 11      time stop
// 12  　天候変化
// 13  　時間変化

	RuneMagic[] RUNE_MAGIC=
	{
		new RuneMagic(  11,   16,    0 ,   3, new FIGHT_RUNE(),80),
		new RuneMagic(  11,   17,    0 ,   4, new FIGHT_RUNE(), 81),
    
		new RuneMagic(  10,   0 ,    0 ,   5, new FIGHT_RUNE(), 82),
		new RuneMagic(1   ,   0 ,    0 ,   6, new FIGHT_RUNE(), 83),   

		new RuneMagic(5   ,   0 ,    0 ,   9, new SEX_CHANGE(),0), 

		new RuneMagic( 23 ,   2,     0,   10, new KILL_ONE(), 0),

		new RuneMagic(  7 ,   0,     0,   11, new ENEMY_STOP(), 0),	//火、時間 

		new RuneMagic(18  ,   0,     0,    7, new FIGHT_RUNE(), 84),   //精神

		new RuneMagic(2   ,  12,     0,  12, new WEATH_CHG(), 0),
		new RuneMagic(2   ,   7,     0,  12, new WEATH_CHG(), 1),
		new RuneMagic(2   ,  18,     0,  12, new WEATH_CHG(), 2),
		new RuneMagic(2   ,   6,     0,  12, new WEATH_CHG(), 3),  
		new RuneMagic(2   ,  23,     0,  12, new WEATH_CHG(), 4),  

		new RuneMagic(22  , 0 ,      0 ,  13, new TIME_CHG(), 0),
/////////////////////////////////////////////////////////////////////////////////////
		  
		new RuneMagic( 24 ,   15,   3  ,   2, new FIGHT_RUNE(), 86),//土伝
		new RuneMagic( 19 ,   21,   3  ,   2, new FIGHT_RUNE(), 87),//闇霧＝＝魔法攻撃異常状態

		new RuneMagic( 12 ,   8 ,  3   ,   2, new FIGHT_RUNE(), 88),     //光伝
		new RuneMagic( 2  ,    7 ,  3   ,   2, new FIGHT_RUNE(), 89),     //雨風

		new RuneMagic( 23 ,   14 ,  3   ,   2, new FIGHT_RUNE(), 90), //声伝

		new RuneMagic( 7  ,  5 ,    3   ,   2, new FIGHT_RUNE(), 91),	//風伝
//////////////////////////////////////////////////

		new RuneMagic( 14 ,   0,     0 ,   1, new FIGHT_RUNE(), 1),            	//言葉完全復活

		new RuneMagic( 14,15,0  ,   1, new FIGHT_RUNE(), 2),
		new RuneMagic( 14,4 , 0 ,   1, new FIGHT_RUNE(), 3),
		new RuneMagic( 14,5 , 0 ,   1, new FIGHT_RUNE(), 4),

		new RuneMagic( 22,20 ,   0 ,   1, new FIGHT_RUNE(), 5),          //土  02
		new RuneMagic( 22,18 ,   0 ,   1, new FIGHT_RUNE(), 6),          //星  02
		new RuneMagic( 22,4  ,   0 ,   1, new FIGHT_RUNE(), 7),          //氷  02
		new RuneMagic( 22,19,4 ,   1, new FIGHT_RUNE(), 8),              //テレポート＆言葉暗夜復活
////////////////////////////////////////////////

		new RuneMagic( 23 ,   20,     0 ,   1, new FIGHT_RUNE(), 9),          //飛空
		new RuneMagic( 23 ,   15,   0  , 1, new FIGHT_RUNE(), 10),
		new RuneMagic( 23 ,   5 ,  0   , 1, new FIGHT_RUNE(), 11),
		new RuneMagic( 23,    8,   4   , 1, new FIGHT_RUNE(), 12),
		new RuneMagic(1   ,   23,   0   , 1, new FIGHT_RUNE(), 13),     //不破
		new RuneMagic( 7  ,   11,   0  , 1, new FIGHT_RUNE(), 14),     //筋力
		new RuneMagic( 24 ,   7,     0 ,   1, new FIGHT_RUNE(), 15),
		new RuneMagic( 7  ,  4 , 0     ,   1, new FIGHT_RUNE(), 16),
		new RuneMagic( 24 ,   4 , 0   ,  1, new FIGHT_RUNE(), 17),
		new RuneMagic(19 ,   20 , 11    ,   1, new FIGHT_RUNE(), 18),    //闇 幻＝＝魔法攻撃
		new RuneMagic( 16,   0,  0   , 1, new FIGHT_RUNE(), 19),
		new RuneMagic( 22,16,   0  , 1, new FIGHT_RUNE(), 20),    //土　天
/////////////////////////////////////
		new RuneMagic( 9  ,   0,    0    , 1, new FIGHT_RUNE(), 21),
    
		new RuneMagic( 15 ,   0,    0   , 1, new FIGHT_RUNE(), 22),   
      
		new RuneMagic( 12 ,   16,   0  , 1, new FIGHT_RUNE(), 23),    //声　光
		new RuneMagic( 12 ,   19,   0   , 1, new FIGHT_RUNE(), 24),    //言葉回復

		new RuneMagic( 12 ,   24,  21    , 1, new FIGHT_RUNE(), 25), //invisible

		new RuneMagic( -1   ,   0,   0   , 0, null, 0),    //終了
	};

}

public class FThink {
	static int CHECK_YLINE_CH,CHECK_YLINE_CL;
	static int CHECK_1POS_DH,CHECK_1POS_DL,CHECK_1POS_AH;
	static int GET_DISTANCE_DH, GET_DISTANCE_DL;
	static int GET_RND_MOVE_CH, GET_RND_MOVE_CL;

	void ENEMY_MAIN(Fight.FIGHT_S FI)
	{
		// Redraws the move area of the same unit six times with colour 7, calling SCREEN_JOB after
		// each pass, before any choice is made.
		for(int fNum=0;fNum<6;fNum++)
		{
			FI.FG_COLOR=7;
			FSub.MAKE_MOVE_AREA(FI,FI.FG_POS);
			Ragna.fight.SCREEN_JOB();
		}
		FI.FG_ACTION=GET_ACTION(FI);
		FI.FG_TARGET=GET_TARGET(FI);
		// When Comm.RND_100(7) is true the unit wanders to a random standable cell. Otherwise, an
		// entry found by CHECK_YLINE replaces the target from GET_TARGET.
		if (Comm.RND_100(7))
		{
			RANDOM_MOVE(FI);
		}
		else
		{
			Fight.FIGHT_S FF=CHECK_YLINE(FI);
			if(FF!=null)
			{
				FI.FG_TARGET=FF;
				MOVE_TO_TARGET(FI,FF);
			}
			else
			{
				MOVE_TO_TARGET(FI,FI.FG_TARGET);
			}
		}
		// In this file only MOVE_TO_TARGET sets FG_CANACT to 1, when the unit can act on its
		// target from the cell it reached. A second RND_100(7) draw can still skip the action.
		if(FI.FG_CANACT!=0&&!Comm.RND_100(7))
		{
			ACTION_ENEMY(FI);
		}
	}

	void ACTION_ENEMY(Fight.FIGHT_S FI) {
		Ragna.fight.ACTION(FI,2);
	}

	int GET_ACTION(Fight.FIGHT_S FI) {
		return 1;
	}

	Fight.FIGHT_S GET_TARGET(Fight.FIGHT_S FI)
	{
		int MLEN=-1;
		Fight.FIGHT_S FF=null;
		// Returns the first existing entry the unit can act on from some cell (doGET_MOVE gives
		// 128). Otherwise it returns the entry with the smallest distance, keeping the earlier one
		// on a tie. It returns null when no entry gets a distance.
		Fight.FIGHT_S[] FIO=FSub.GET_REV_WORK(FI);
		for(int fN=0;fN<6;fN++)
		{
			Fight.FIGHT_S AF=FIO[fN];
			if(AF.FG_EXIST==0)
			{
				continue;
			}
			GET_MOVE GM=new GET_MOVE();
			int MLEN2=GM.doGET_MOVE(FI,AF);
			if (MLEN2 == 128)
			{
				return AF;
			}
			if (MLEN2 != -1)
			{
				if (MLEN == -1 || MLEN2 < MLEN)
				{
					MLEN=MLEN2;
					FF=AF;
				}
			}
		}
		return FF;
	}

	Fight.FIGHT_S CHECK_YLINE(Fight.FIGHT_S FI)
	{
		int YPOS=FI.FG_Y;
		int BEST=8;
		Fight.FIGHT_S FF=null;
		Fight.FIGHT_S[] FIO=FSub.GET_REV_WORK(FI);
		for(int fN=0;fN<6;fN++)
		{
			Fight.FIGHT_S AF=FIO[fN];
			if(AF.FG_EXIST==0)
			{
				continue;
			}
			// Only entries at or above the unit's own Y count. Adding 16 puts every such
			// difference past the starting BEST of 8, so the farthest entry wins and a tie goes to
			// the later one. With own Y 5 and entries at Y 2 and 4, the values are 19 and 17, so
			// the entry at Y 2 is picked.
			int MLEN=YPOS-AF.FG_Y;
			if(MLEN>=0)
			{
				MLEN+=16;
				if(MLEN>=BEST)
				{
					BEST=MLEN;
					FF=AF;
				}
			}
		}
		if(FF!=null)
		{
			CHECK_YLINE_CH=FF.FG_X;
			CHECK_YLINE_CL=FF.FG_Y;
		}
		return FF;
	}

	void RANDOM_MOVE(Fight.FIGHT_S FI) /* move to a random standable cell */
	{
		GET_RND_MOVE(FI);
		int POS=Fight.XY2POS(GET_RND_MOVE_CH,GET_RND_MOVE_CL);
		if(POS!=FI.FG_POS)
		{
			Ragna.fight.DDA_MOVE(FI, POS);
			Ragna.fight.CHR_MOVE(FI, POS);
		}
	}

	void MOVE_TO_TARGET(Fight.FIGHT_S FI, Fight.FIGHT_S FT)
	{
		GET_MOVE GM=new GET_MOVE();
		int RET=GM.doGET_MOVE(FI,FT);
		// On 128, posX/posY hold the cell where the scan stopped, because doGET_MOVE returns
		// before it restores the best cell.
		if (RET==128)
		{
			FI.FG_CANACT=1;
		}
		int POS=Fight.XY2POS(GM.posX,GM.posY);
		if(POS!=FI.FG_POS)
		{
			Ragna.fight.DDA_MOVE(FI, POS);
			Ragna.fight.CHR_MOVE(FI, POS);
		}
	}

	class FThink_GET_MOVE_CL{

		boolean myFg;
		int y;

		FThink_GET_MOVE_CL(Fight.FIGHT_S FI)
		{
			// A clear bit 0 in FG_FLAG scans rows 7 down to 0, and a set bit scans rows 0 up to 7.
			// next_y returns false after the eighth row.
			myFg=Z80._BIT(0,FI.FG_FLAG)==0;
			y=myFg?7:0;
		}

		boolean next_y()
		{
			if(myFg)
			{
				y--;
				if(y==-1)
				{
					return false;
				}
			}
			else
			{
				y++;
				if(y==8)
				{
					return false;
				}
			}
			return true;
		}
	}

	class GET_MOVE{
		Fight.FIGHT_S SI,DI;
		int posX,posY;
		int MREG_Y,MREG_X,MREG_YDIS,MREG_XDIS,MREG_DIS,MREG_WORK;

		int doGET_MOVE(Fight.FIGHT_S _SI, Fight.FIGHT_S _DI)
		{
			SI=_SI;
			DI=_DI;
			MREG_X=0;
			MREG_Y=0;
			MREG_DIS=-1;
			SI.FG_CANACT=0;
			FThink_GET_MOVE_CL cL=new FThink_GET_MOVE_CL(SI);
			// Scans all 40 cells, five columns per row. The <= test lets a later cell at an equal
			// distance replace the stored one.
			do
			{
				for(posY=cL.y, posX=0;posX<5;)
				{
					int ACT=CHECK_1POS(SI,DI,posX,posY);
					if(ACT!=0)
					{
						return 128;
					}
					else
					{
						if(CHECK_1POS_AH>=0)
						{
							if(MREG_DIS==-1||CHECK_1POS_AH<=MREG_DIS)
							{
								MREG_Y=posY;
								MREG_X=posX;
								MREG_YDIS=CHECK_1POS_DL;
								MREG_XDIS=CHECK_1POS_DH;
								MREG_DIS=CHECK_1POS_AH;
							}
						}
					}
					posX++;
				}
			}while(cL.next_y());
			posY=MREG_Y;
			posX=MREG_X;
			return MREG_DIS;
		}
	}

	int CHECK_1POS(Fight.FIGHT_S SI, Fight.FIGHT_S DI, int X, int Y)
	{
		int POS=Fight.XY2POS(X,Y);
		if(FSub.CHECK_STAND_POS(SI,POS))
		{
			FSub.MAKE_ACT_AREA(SI,POS,0);
			// The act area built from POS is tested at the target's cell and then cleared before
			// the next cell is checked.
			int CHK=Fight.POS_WORK(DI.FG_POS)&Fight.PATR_ACT;
			FSub.CLEAR_ACT_AREA();
			CHECK_1POS_AH=GET_DISTANCE(DI,X,Y);
			CHECK_1POS_DH=GET_DISTANCE_DH;
			CHECK_1POS_DL=GET_DISTANCE_DL;
			return CHK!=0?1:0;
		}
		CHECK_1POS_AH=-1;
		CHECK_1POS_DH=-1;
		CHECK_1POS_DL=-1;
		return 0;
	}

	int GET_DISTANCE(Fight.FIGHT_S DI, int X,int Y)
	{
		// Manhattan distance to (DI.FG_X, DI.FG_Y-1). For DI at (2,5) and cell (4,1) it gives
		// 2+3=5.
		GET_DISTANCE_DH=Math.abs(DI.FG_X-X);
		GET_DISTANCE_DL=Math.abs(DI.FG_Y-1-Y);
		return GET_DISTANCE_DH+GET_DISTANCE_DL;
	}

	void GET_RND_MOVE(Fight.FIGHT_S FI)
	{
		class Cell{
			int x,y;
			Cell(int _x,int _y){
				y=_y;
				x=_x;
			}
		}
		// Forty slots fit every cell of the 5 by 8 grid.
		Cell[] RNM=new Cell[40];
		int RNMC=0;
		FI.FG_CANACT=0;
		FThink_GET_MOVE_CL cL=new FThink_GET_MOVE_CL(FI);
		do{
			int y=cL.y;
			for(int x=0;x<5;x++)
			{
				int POS=Fight.XY2POS(x,y);
				if(FSub.CHECK_STAND_POS(FI, POS))
				{
					RNM[RNMC++]=(new Cell(x,y));
				}
			}
		}while(cL.next_y());
		Cell CL=RNM[Tool.RND_X(RNMC)];
		GET_RND_MOVE_CH=CL.x;
		GET_RND_MOVE_CL=CL.y;
	}
}

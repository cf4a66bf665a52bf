/**
 * Spawns enemies from the position table into a fixed pool of 20 slots, moves them toward mark
 * points and draws the ones on screen. ENEMY_INIT scans positions through ENEMY_SEARCH, GETCHR and
 * CHR_INIT, which put the talk number, character number and attribute in Work's C_ fields before a
 * free slot is claimed. ENE_CL empties every slot and then fills SORT_WORK from ENEWOK.
 * ENEMY_WRITE bubble-sorts SORT_WORK, moves each active enemy and draws it. ENEMY_CHECK maps a
 * coordinate back to a position entry's unit.
 */
public class Enemy {
static void	ENEMY_SEARCH(){
	if(Work.POS_CNT==0) return;
	for(int i = 0;i < Work.POS_CNT; i++)GETCHR(Work.POSITION[i]);
}
 
static void GETCHR(Work.POS_S P){
	
	Work.C_TALK=P.POS_TALK;
	// A nonzero POS_BIT ties the entry to a bitmap flag; when that bit tests clear, no enemy is
	// spawned.
	if(P.POS_BIT!=0){
		Tos.BIT_MAP_ADR(P.POS_BIT);
		if(Work.BITMAP.bitTest()==0) return;
	}
	Work.C_CHRNO=P.POS_CHR;
	Work.C_ATTR=P.POS_ATTR;
	CHR_INIT(P.POS_X+16,P.POS_Y+16);
	
}
/**
 * Returns -1 when all 20 slots are taken, else 0; CHR_ADR_ST must run first so SIZE_Y is set when
 * E is shifted to a bottom row, e.g. SIZE_Y 16 at E 40 gives EPOSY 25.
 */
static int CHR_INIT(int A,int E){
	Work.ENEMYS C = GET_ENE_WORK();
	if(C==null) return -1;
	C.EXIST = 1;
	C.EPOSY = E;
	C.EPOSX = A;
	C.TALK_NUM = Work.C_TALK;
	CHR_ADR_ST(C);
	C.EPOSY = C.EPOSY - (C.SIZE_Y-1);
	C.CONT1 = Work.C_ATTR;
	C.DDA.AH_D_ATTR = 1;
	return 0;
}
static void CHR_ADR_ST(Work.ENEMYS C){
	int DE = Work.C_CHRNO;
	DE = Comm.DECNZ(DE);
	if(DE>=140){
		System.out.println("Chr ID = "+DE);
	}
	// Each character takes 48*15*8 = 5760 units, so character 2 gives OF_ADR 11520 and WRT_ADR
	// 0x20000+11520.
	DE = DE*(48*15*8);
	C.OF_ADR = DE;
	DE = DE+0x20000;
	C.WRT_ADR = DE;
	C.WRT_SEL = Work.PMEM_PAGE;
	// The attribute's low three bits pick the width and height row.
	C.SIZE_X = SIZE_TAB[Work.C_ATTR&0x07][0];
	C.SIZE_Y = SIZE_TAB[Work.C_ATTR&0x07][1];

}
static int SIZE_TAB[][] = {{4,4},{9*2,8*2},{11*2,9*2},{8,8},{8,12}};
static int ENE_ANIME_DX;

static Work.ENEMYS GET_ENE_WORK(){
	for(int i = 0;i <20;i++) if(Work.ENEWOK[i].EXIST==0) return Work.ENEWOK[i];
	return null;
	
}

static void ENE_CL(){
	for(int i = 0;i <20;i++) E_EXIT(Work.ENEWOK[i]);
	BUBLE_INT();
}

static void E_EXIT(Work.ENEMYS C){
	C.EXIST = 0;int A = C.EPOSY = 128;
	C.TALK_NUM = A;
}
//--------------------

//-------------------------------------------------------------------------------------------------------------------------

static void ENEMY_INIT(){

	Work.SCTRL = 0;
	ENEMY_SEARCH();
	Work.SCTRL = 26;
	return;
}
//-------------------------------------------------------------------------------------------------------------------------
static void ENEMY_WRITE(){
	BUBLE_();
	for(int i = 0;i < 20;i++){
		Work.ENEMYS C = Work.SORT_WORK[i];
		if(Z80._BIT(0, C.EXIST)==0) continue;
		//move
		ENE_MOVER(C);
		int HL = C.EPOSX;
		int DE = C.EPOSY;
		int AL = HL-Work.MAP_X;
		// Enemies are drawn only when their offset from the map origin lies within 3..70 across
		// and 3..61 down.
		if(AL<3) continue;
		if(AL>=71) continue;
		AL = DE-Work.MAP_Y;
		if(AL<3) continue;
		if(AL>=62) continue;
		int CHAR_X = HL-Work.MAP_X;
		int CHAR_Y = DE-Work.MAP_Y;

		byte[] bp = C.WRT_SEL;
		int bx = ENE_ANIME_(C);
		int dx = ENE_ANIME_DX;
		// -1 means PATTRN_PROT_4 built the frame, so its buffer and offset are drawn instead.
		if(bx==-1){
			bp = Cmder.PATTRN_PROT_4_BP;
			bx = Cmder.PATTRN_PROT_4_BX;
		}
		// 4x4 sprites go through the overlay buffer and are cut at their map position before
		// drawing.
		if(C.SIZE_X==4 && C.SIZE_Y==4){
			ChrDrv.OVER_BUFFER(bp,bx,dx);
			ChrDrv.OVER_CUT(C.EPOSX-16,C.EPOSY-16,C.SIZE_X,C.SIZE_Y);
			bp = ChrDrv.OVER_CUT_BP;
			bx = ChrDrv.OVER_CUT_BX;			
		}
		dx = ChrDrv.GET_VRAM_ADR(CHAR_X,CHAR_Y);
		ChrDrv.PATTRN_WRT(bp,bx,dx,CHAR_X,CHAR_Y,C.SIZE_X,C.SIZE_Y);
		
	}
	return ;
}

/**
 * Each frame spans SIZE_Y*SIZE_X*40 units, saved in ENE_ANIME_DX; e.g. a 4x4 enemy with AH_D_ATTR
 * 1 and COUNTER 3 yields WRT_ADR+1920+640.
 */
static int ENE_ANIME_(Work.ENEMYS C){
	int HL = C.WRT_ADR;
	int DE = (C.SIZE_Y*C.SIZE_X*8*5);
	ENE_ANIME_DX = DE;
	if(Z80._BIT(3, C.CONT1)!=0){
		return HL;
	}
	int AH = C.DDA.AH_D_ATTR;
		boolean PROTF = false;
		if((AH&1)==0){
			if((AH&2)==0) PROTF = true;
		}else{
			HL = HL + DE*3;
			if((AH&4)!=0){
				HL = HL + DE*3;
			}
		}
	// Counter values 0, 1, 2, 3 select frames 0, 1, 2, 1.
	AH = Work.COUNTER&3;
	if(AH<3){
		HL = HL +DE*AH;
	}else{
		HL = HL +DE;
	}
	if(PROTF){
		Cmder.PATTRN_PROT_4(C.WRT_SEL,HL);
		return -1;
	}
	return HL;
}
//-------------------------------------------------------------------------------------------------------------------------
static void	BUBLE_INT(){
	for(int i = 0;i < 20; i++) Work.SORT_WORK[i] = Work.ENEWOK[i];
}
static void BUBLE_(){
	while(BUBLE_SB()!=0);
}
/**
 * One pass swaps neighbours whose bottom edge (EPOSY+SIZE_Y) is out of order and returns the swap
 * count; BUBLE_ repeats until zero, so lower enemies come later and are drawn over higher ones.
 */
static int BUBLE_SB(){
	int C=0;
	for(int i = 0;i < 19; i++){
		Work.ENEMYS A = Work.SORT_WORK[i];
		Work.ENEMYS B = Work.SORT_WORK[i+1];
		int A_P = A.EPOSY+A.SIZE_Y;
		int B_P = B.EPOSY+B.SIZE_Y;
		if(B_P>=A_P) continue;
		Work.SORT_WORK[i] = B;
		Work.SORT_WORK[i+1] = A;
		C++;
	}
	return C;
}
//-------------------------------------------------------------------------------------------------------------------------
static void ENE_MOVER(Work.ENEMYS C){
	// With no mark set at all the enemy stays put.
	if(C.EMARK_MID_Y==0&&C.EMARK_MID_X==0&&C.EMARK_Y==0&&C.EMARK_X==0) return;
	// While DDA steps remain, the enemy advances one step per call.
	if(C.DDA.BL_D_CNT!=0){
		ThinkDDA.Pair pair = C.DDA.OneStepDecBL();
		C.EPOSX += pair.delta_x;
		C.EPOSY += pair.delta_y;
	}else{
		int CH = C.EPOSX;
		int CL = C.EPOSY;
		CL += C.SIZE_Y-1;
		int DL = C.EMARK_MID_Y;
		int DH = C.EMARK_MID_X;
		if(DL==0&&DH==0){
			DL = C.EMARK_Y;
			DH = C.EMARK_X;
		}
		// Positions are compared at half resolution, using the enemy's bottom row.
		if(CH/2==DH&&CL/2==DL){
			C.EMARK_Y = 0;
			C.EMARK_X = 0;
			return;
		}
		if(Think.think.THINKING(CH, CL, DH, DL)==0){
			CH = Think.THINKING_CH;
			CL = Think.THINKING_CL;
			DH = Think.THINKING_DH;
			DL = Think.THINKING_DL;
			C.DDA.resetDDA(CH, CL, DH, DL);
			// The reset path's step count is doubled, and the midpoint is cleared so the final
			// mark is the next target.
			C.DDA.BL_D_CNT*=2;
			C.EMARK_MID_Y = 0;
			C.EMARK_MID_X = 0;
		}else{
			int F = Work.D_FLAG;
		}
	}
	return;
}
//-------------------------------------------------------------------------------------------------------------------------

static Work.UNIT_S ENEMY_CHECK(int HL,int DE){
	// Inputs are doubled (Y also gets +4), and the first position within 0..3 on both axes decides
	// the result; e.g. HL 10, DE 5 compare 20 and 14 with POS_X and POS_Y.
	int A = DE*2+4;
	DE = HL*2;
	for(int i = 0;i<Work.POS_CNT;i++){
		Work.POS_S P = Work.POSITION[i];
		HL = DE-P.POS_X;
		if(HL<0) continue;
		if(HL>=4) continue;
		HL = A-P.POS_Y;
		if(HL<0) continue;
		if(HL>=4) continue;
		if(P.POS_BIT!=0){
			Tos.BIT_MAP_ADR(P.POS_BIT);
			if(Work.BITMAP.bitTest()==0) return null;
		}
		if(P.POS_UNIT==0) return null;
		// Only unit numbers of 1000 or more are looked up.
		if(P.POS_UNIT>=1000){
			Work.UNIT_S u = Sub.GET_UNITADR(P.POS_UNIT);
			if(u==null) return null;
			return u;
		}
		return null;
	}
	return null;
}

}

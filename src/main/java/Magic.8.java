public class Magic {

	class MAGICS{

		int     MAGIC_EXIST  ;
				
		int     MAGIC_Y      ;          // Y POS
		int     MAGIC_X      ;          // X POS
		int     MAGIC_SY     ;          // SIZE
		int     MAGIC_SX     ;          // SIZE

		int     MAGIC_ID     ;          // ID number
		int     MAGIC_NO     ;          // MAGIC NUMBER
		int     MAGIC_CNT    ;          // SUB CNT
		int	MAGIC_CNT2   ;		

		int[]   MAGIC_WRK1   ;
		int     MAGIC_WRKmH  ;
		int     MAGIC_WRKmL  ;
		int     MAGIC_WRK3   ;
		int     MAGIC_WRK4   ;
		int     MAGIC_WRK5   ;
		int     MAGIC_WRK6   ;
		int     MAGIC_WRK7   ;
		int     MAGIC_WRK8   ;
		
		MAGICS[] MAGIC_WRKM = new MAGICS[8];   // CHR WORK POINTERS

		int     MAGIC_PAT    ;
		int     MAGIC_WRT    ;
		int     MAGIC_TMP    ;
		
		MagicExec MAGIC_ENT ;         // ENTRY

		ThinkDDA DDA = new ThinkDDA();

		int   MAGIC_DMG    ;
		Fight.PUTBUF_S   MAGIC_PB     ;
		

		void clearMAGICS(){
			MAGIC_EXIST  =  0 ;
					
			MAGIC_Y      =  0 ;          // Y POS
			MAGIC_X      =  0 ;          // X POS
			MAGIC_SY     =  0 ;          // SIZE
			MAGIC_SX     =  0 ;          // SIZE

			MAGIC_ID     =  0 ;          // ID number
			MAGIC_NO     =  0 ;          // MAGIC NUMBER
			MAGIC_CNT    =  0 ;          // SUB CNT
			MAGIC_CNT2   =  0 ;

			MAGIC_WRK1   =  null;
			MAGIC_WRK3   =  0 ;
			MAGIC_WRK4   =  0 ;
			MAGIC_WRK5   =  0 ;
			MAGIC_WRK6   =  0 ;
			MAGIC_WRK7   =  0 ;
			MAGIC_WRK8   =  0 ;
		
			MAGIC_PAT    =  0 ;
			MAGIC_WRT    =  0 ;
			MAGIC_TMP    =  0 ;
		
			MAGIC_ENT = null;

			DDA.clear();
			MAGIC_DMG    =  0 ;
			MAGIC_PB     = null;

		}
		
		int MAGIC_MOV_DDA(){
			if(DDA.isBLzero()){
				return 0;
			}
			
			ThinkDDA.Pair pair = DDA.OneStepDecBL();

			MAGIC_X += pair.delta_x;
			MAGIC_Y += pair.delta_y;
			
			return DDA.BL_D_CNT;
		}
	}

	static boolean _do01;

	static MagicEntry[][] MAGIC_TABLE;

	static int   MAGIC_FLAG=0;           // 0:NORMAL 1:FREE 255:BREAK!

	static void TRANS_FCHR(int chr,int addr){

		Tos.READ_CHR_PAT2(chr,Work.PAGE_BUFF,0);

		Tool.TRANS_MEM32(Work.PAGE_BUFF,0xC80, Work.PAGE_MAP, addr, 2560 / 4);
	}

	static int MAKE_HELPCHR_BL;

	static boolean CAN_HELP(Fight.FIGHT_S Fight, int classid){

		Work.CLASS_S class_ = Sub.GET_CLASSADR(classid);

		int n = 4;
		switch(class_.CL_SIZE){
			case 0: n=1; 	break;
			case 1: n=2; 	break;
		}

		int READED = 0;

		if(Z80._BIT(0,Fight.FG_FLAG)==0){
			READED = F_Init.READED_SI;
		}
		else{
			READED = F_Init.READED_DI - 6 ;
		}
		
		if( READED + n< 7){
			return true;
		}

		return false;
	}

    static int MAKE_HELPCHR(Fight.FIGHT_S fight, int NO, int Z80A){
	    Work.CHR_S HELP_CHR = Work.HELP_CHR[0];

		HELP_CHR.CH_CLASS = NO;
		Work.CLASS_S CLASS = Sub.GET_CLASSADR(NO);
		
		HELP_CHR.CH_HPMAX = 0;
		HELP_CHR.CH_HPNOW = 0;
		HELP_CHR.CH_PAR[0] = 0;
		HELP_CHR.CH_PAR[1] = 0;
		HELP_CHR.CH_PAR[2] = 0;
		HELP_CHR.CH_PAR[3] = 0;

		Init.MEND_CHR_PAR(CLASS, HELP_CHR);

		int ID=Fight.HELP_UNIT_CNT + 50000;
		HELP_CHR.CH_ID = ID;
		HELP_CHR.CH_WEP=0;
		HELP_CHR.CH_ARM=0;
		HELP_CHR.CH_FLAG=3; 					// c=00000011b

		int X;
		int Y;

		// retry random positions until a free one is found
		for(;;){

			X=Tool.RND_X(4);
			Y=Tool.RND_X(2);

			X=Fight.XY2POS(X,Y);

			MAKE_HELPCHR_BL = X;
			
			if(Z80A==0){
				if(CLASS.CL_SIZE>=1){
					X-=8;
				}
			}else{
				if(CLASS.CL_SIZE>= 2) {
					X++;
				}
			}

			X = F_Init.POSCONV(Z80A,X);

			boolean a = CHECK_POS2(X,CLASS.CL_SIZE);
	        
			if(a){
				return ID;
			}

		}
	}

       

	static boolean CHECK_POS2(int POSw,int D){
		
		int P = POSw;

		if(D == 0){
			if((Fight.POS_WORK(P+0x0) & 0xF ) != 0 ){
				return false;
			}
		}
		else if(D == 1){
			if((Fight.POS_WORK(P+0x0) & 0xF ) != 0){
				return false;
			}
			if((Fight.POS_WORK(P+0x8) & 0xF ) != 0){
				return false;
			}			
		}
		else{                             // BIGSIZE
			if((Fight.POS_WORK(P+0x0) & 0xF ) != 0){
				return false;
			}
			
			if((Fight.POS_WORK(P+0x1) & 0xF ) != 0){
				return false;
			}				

			if((Fight.POS_WORK(P+0x8) & 0xF ) != 0){
				return false;
			}
			
			if((Fight.POS_WORK(P+0x9) & 0xF ) != 0){
				return false;
			}			
		}
		return true;
	}

	static int SEARCH_FORWARD_CH;
	static int SEARCH_FORWARD_CL;

	Fight.FIGHT_S SEARCH_FORWARD(Fight.FIGHT_S FIGHT){

		int B = 8; // board height

		int H = FIGHT.FG_X;
		int L = FIGHT.FG_Y;
		int D;
		
		D = 1;
        
		if(Z80._BIT(0,FIGHT.FG_FLAG)==0){
			D=-1;
		}

		for(;;){

			L+=D;
			if(L <  0){
				L = 0;
				break;
			}else if(L >= B){
				L = B-1;
				break;
			}

			SEARCH_FORWARD_CH = H;
			SEARCH_FORWARD_CL = L;

			int POS_base = Fight.XY2POS(H, L);
			int POS = Fight.POS_WORK(POS_base);
			int POS_remainder = POS & 0xF ;

			if( 0 != POS_remainder){
				// a unit stands here: return it unless it is in the skipped index range
				if(D==-1){
					if(POS_remainder < 7){
						continue;
					}
				}else{
					if(POS_remainder >= 7){
						continue;
					}
				}				
				return Fight.FIGHT_WORK[POS_remainder -1];
            }
        	
		}
		
		// not found
		
		SEARCH_FORWARD_CH = H;
		SEARCH_FORWARD_CL = L;
		return null; 
	}


	// ANALOG
	static byte[] PAL_EDIT;
	static byte[] PAL_SAVE;
	
	static void ANALOG_DARK(){

		ANALOG_PUSH();

		for(int c=0; c< 48; c++){

			if(((Work.NOW_PAL[c] & 0xF) - 3)>=0){
				PAL_EDIT[c] = (byte) ((Work.NOW_PAL[c] & 0xF) - 3);
			}
			else{
				PAL_EDIT[c] = 0;
			}
			
		}
		
		Vram.ANALOG_FADE(PAL_EDIT,0,7);
	}

	static void ANALOG_RED(){

		ANALOG_PUSH();

		for(int c=0; c< 16; c++){

			if(((Work.NOW_PAL[c*3+0] & 0xF) - 3)>=0){
				PAL_EDIT[c*3+0] = (byte) ((Work.NOW_PAL[c*3+0] & 0xF) - 3);
			}
			else{
				PAL_EDIT[c*3+0] = 0;
			}

			if(((Work.NOW_PAL[c*3+1] & 0xF) + 6)<=15){
				PAL_EDIT[c*3+1] = (byte) ((Work.NOW_PAL[c*3+1] & 0xF) + 6);
			}
			else{
				PAL_EDIT[c*3+1] = 15;
			}			

			if(((Work.NOW_PAL[c*3+2] & 0xF) -3)>=0){
				PAL_EDIT[c*3+2] = (byte) ((Work.NOW_PAL[c*3+2] & 0xF) - 3);
			}
			else{
				PAL_EDIT[c*3+2] = 0;
			}
			
		}
		
		Vram.ANALOG_FADE(PAL_EDIT,0,7);
	}

	static void ANALOG_BLUE(){
		
		ANALOG_PUSH();

		for(int c=0; c< 16; c++){

			if(((Work.NOW_PAL[c*3+0] & 0xF) + 6)<=15){
				PAL_EDIT[c*3+0] = (byte) ((Work.NOW_PAL[c*3+0] & 0xF) + 6);
			}
			else{
				PAL_EDIT[c*3+0] = 15;
			}

			if(((Work.NOW_PAL[c*3+1] & 0xF) - 3)>=0){
				PAL_EDIT[c*3+1] = (byte) ((Work.NOW_PAL[c*3+1] & 0xF) - 3);
			}
			else{
				PAL_EDIT[c*3+1] = 0;
			}			
			
			if(((Work.NOW_PAL[c*3+2] & 0xF) + 6)<=15){
				PAL_EDIT[c*3+2] = (byte) ((Work.NOW_PAL[c*3+2] & 0xF) + 6);
			}
			else{
				PAL_EDIT[c*3+2] = 15;
			}
			
		}
		
		Vram.ANALOG_FADE(PAL_EDIT,0,7);
	}

	static void ANALOG_PUSH() {
		// NOW_PAL -> PAL_SAVE
		System.arraycopy(Work.NOW_PAL, 0,PAL_SAVE,0,48);

	}

	static void ANALOG_POP() {
		// PAL_SAVE -> palette, AP_DAT
		Vram.ANALOG(PAL_SAVE,0);
		System.arraycopy(PAL_SAVE, 0,Work.AP_DAT,0,48);
	}

	static void ANALOG_BACK() {
		// fade back to PAL_SAVE
		Vram.ANALOG_FADE(PAL_SAVE,0,4);
	}

	// unit of the caster's side with the lowest HP ratio
	static Fight.FIGHT_S GET_GROW_CHR(Fight.FIGHT_S FIGHT) {

		int T=-1;
		Fight.FIGHT_S target = null;

		Fight.FIGHT_S PAR[];

		if(Z80._BIT(0,FIGHT.FG_FLAG)==0){
			PAR = Fight.SI_WORK;
		}
		else{
			PAR = Fight.DI_WORK;
		}
		
		for(int c=0; c<6; c++){
			
			Fight.FIGHT_S target_l = PAR[c];

			if(target_l.FG_EXIST==0){
				continue;
			}

			int p = target_l.FG_HPNOW *4 / target_l.FG_HPORG;

			if(T==-1){
				T = p ;
				target = target_l;
			}else if( p < T){
				T=p;
				target = target_l;
			}
			
		}
		return target;
	}

        
	static void FIGHT_HP_UP(Fight.FIGHT_S T,int H){

		if(T ==null ){
			return;
		}

		T.FG_HPNOW += H;

		if(T.FG_HPNOW > T.FG_HPORG){
			T.FG_HPNOW = T.FG_HPORG;
		}
		
	}

	class MAGIC_1_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S fight) {
			F_Init.MAGIC_READ_M1();
			Magic.MAGIC_FLAG = 1;

			FSub.XY2VXY(fight.FG_X, fight.FG_Y);
			int H = FSub.XY2VXY_CX;
			int L = FSub.XY2VXY_DX / 8;

			// place the effect next to the caster, depending on its side
			if(Z80._BIT(0,fight.FG_FLAG)==0){
				H += 7;
				L -= 4;
			}else{
				H -= 4;
				L -= 2;
			}

			MAGICS work = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(work, H, L, 0, new MAGIC_MOV1_0(), 0);
			work.MAGIC_PB.PB_PRIO = fight.FG_PB.PB_PRIO - 1;
			Magic.MAGIC1_FLAG = 0;
		}
	}

	class MAGIC_2_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S fight) {
			F_Init.MAGIC_READ_M2();
			Magic.ANALOG_DARK();
		}
	}

	class MAGIC_2_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S fight) {
			Magic.MAGIC_SOURCE = fight;
			Magic.MAGIC_FLAG = 1;

			MAGICS work = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(work, 0, 0, 0, new MAGIC_MOV2_1(), 0);
			work.MAGIC_CNT = 0;
			work.MAGIC_PB.PB_PRIO = 208;
			work.MAGIC_EXIST = Z80._SET(6, work.MAGIC_EXIST);
		}
	}

	class MAGIC_3_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S fight) {
			F_Init.MAGIC_READ_M2();
			TAKENOKO(fight, Magic.MAGIC3_GTBL, 1, 24);
		}
	}

	class MAGIC_4_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S fight) {
			F_Init.MAGIC_READ_M5();
			Magic.MAGIC_SOURCE = fight;
			Magic.ANALOG_RED();
		}
	}

	class MAGIC_5_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S fight) {
			F_Init.MAGIC_READ_M2();
			Magic.MAGIC_FLAG = 1;

			FSub.XY2VXY(fight.FG_X, fight.FG_Y);
			int H = FSub.XY2VXY_CX;
			int L = FSub.XY2VXY_DX / 8;

			// place the effect next to the caster, depending on its side
			if(Z80._BIT(0,fight.FG_FLAG)==0){
				H += 7;
				L -= 4;
			}else{
				H -= 4;
				L -= 2;
			}

			MAGICS work = Magic.GET_MAGIC_WORK();
			Magic.MAGIC_WORK_SET(work, H, L, 1, new MAGIC_MOV5_0(), 12);
			work.MAGIC_PB.PB_PRIO = fight.FG_PB.PB_PRIO - 1;
			Magic.MAGIC1_FLAG = 0;
		}
	}

	class MAGIC_6_1 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S fight) {
			F_Init.MAGIC_READ_M9();
			TAKENOKO(fight, Magic.MAGIC6_GTBL, 8, 0);
		}
	}

	class MAGIC_7_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S fight) {
			F_Init.MAGIC_READ_M9();
			Magic.MAGIC_TARGET = Magic.GET_GROW_CHR(fight);
		}
	}

	class MAGIC_9_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S fight) {
			F_Init.MAGIC_READ_M9();
		}
	}

	class MAGIC_10_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S fight) {
			F_Init.MAGIC_READ_M9();
		}
	}

	class MAGIC_16_0 extends MagicEntry {
		@Override
		void entry(Fight.FIGHT_S fight) {
			Magic.MAGIC_FLAG = 255;
		}
	}

	class NOTHING extends MagicEntry {
		void entry(Fight.FIGHT_S Z80HL) {
		}
	}

	static void MAGIC_DO1(Fight.FIGHT_S fight,int number){
		if(MAGIC_TABLE[number][0] != null){
			MAGIC_TABLE[number][0].entry(fight);
			_do01=true;
		}else{
			_do01=false;
		}
	}
  
	static void MAGIC_DO2(Fight.FIGHT_S fight,int number){
		if(MAGIC_TABLE[number][1] != null){
			MAGIC_TABLE[number][1].entry(fight);
		}else{
			if(!_do01 && MAGIC_FLAG==0){
			  	MAGIC_FLAG = 255;
			  	System.out.println("MAGIC Undefined!! = " +number);
			}
		}
	}
	
	void setupMAGIC_TABLE(){
		
		int c = 0	;
		MAGIC_TABLE[c][0] = new MAGIC_1_0();
		MAGIC_TABLE[c][1] = new MAGIC_1_1();
		c++; // 1
		MAGIC_TABLE[c][0] = new MAGIC_2_0();
		MAGIC_TABLE[c][1] = new MAGIC_2_1();
		c++; // 2
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_3_1();
		c++; // 3
		MAGIC_TABLE[c][0] = new MAGIC_4_0();
		MAGIC_TABLE[c][1] = new MAGIC_4_1();
		c++; // 4
		MAGIC_TABLE[c][0] = new MAGIC_5_0();
		MAGIC_TABLE[c][1] = new MAGIC_5_1();
		c++; // 5
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_6_1();
		c++; // 6
		MAGIC_TABLE[c][0] = new MAGIC_7_0();
		MAGIC_TABLE[c][1] = new MAGIC_7_1();
		c++; // 7
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new NOTHING();
		c++; // 8
		MAGIC_TABLE[c][0] = new MAGIC_9_0();
		MAGIC_TABLE[c][1] = new MAGIC_9_1();
		c++; // 9
		MAGIC_TABLE[c][0] = new MAGIC_10_0();
		MAGIC_TABLE[c][1] = new MAGIC_10_1();
		c++; // 10
		MAGIC_TABLE[c][0] = new MAGIC_11_0();
		MAGIC_TABLE[c][1] = new MAGIC_11_1();
		c++; // 11
		MAGIC_TABLE[c][0] = new MAGIC_12_0();
		MAGIC_TABLE[c][1] = new MAGIC_12_1();
		c++; // 12
		MAGIC_TABLE[c][0] = new MAGIC_13_0();
		MAGIC_TABLE[c][1] = new MAGIC_13_1();
		c++; // 13
		MAGIC_TABLE[c][0] = new MAGIC_14_0();
		MAGIC_TABLE[c][1] = new MAGIC_14_1();
		c++; // 14
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_15_1();
		c++; // 15        
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_16_0();
		c++; // 16
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_17_0();
		c++; // 17
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_18_0();
		c++; // 18
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_19_0();
		c++; // 19
		MAGIC_TABLE[c][0] = new MAGIC_20_0();
		MAGIC_TABLE[c][1] = new MAGIC_20_1();
		c++; // 20        
		MAGIC_TABLE[c][0] = new MAGIC_21_0();
		MAGIC_TABLE[c][1] = new MAGIC_21_1();
		c++; // 21
		MAGIC_TABLE[c][0] = new MAGIC_22_0();
		MAGIC_TABLE[c][1] = new MAGIC_22_1();
		c++; // 22
		MAGIC_TABLE[c][0] = new MAGIC_23_0();
		MAGIC_TABLE[c][1] = new MAGIC_23_1();
		c++; // 23
		MAGIC_TABLE[c][0] = new MAGIC_24_0();
		MAGIC_TABLE[c][1] = new MAGIC_24_1();
		c++; // 24        
		MAGIC_TABLE[c][0] = new MAGIC_25_0();
		MAGIC_TABLE[c][1] = new MAGIC_25_1();
		c++; // 25
		MAGIC_TABLE[c][0] = new MAGIC_26_0();
		MAGIC_TABLE[c][1] = new MAGIC_26_1();
		c++; // 26
		MAGIC_TABLE[c][0] = new MAGIC_27_0();
		MAGIC_TABLE[c][1] = new MAGIC_27_1();
		c++; // 27
		MAGIC_TABLE[c][0] = new MAGIC_28_0();
		MAGIC_TABLE[c][1] = new MAGIC_28_1();
		c++; // 28        
		MAGIC_TABLE[c][0] = new MAGIC_29_0();
		MAGIC_TABLE[c][1] = new MAGIC_29_1();
		c++; // 29
		MAGIC_TABLE[c][0] = new MAGIC_30_0();
		MAGIC_TABLE[c][1] = new MAGIC_30_1();
		c++; // 30
		MAGIC_TABLE[c][0] = new MAGIC_31_0();
		MAGIC_TABLE[c][1] = new MAGIC_31_1();
		c++; // 31
		MAGIC_TABLE[c][0] = new MAGIC_32_0();
		MAGIC_TABLE[c][1] = new MAGIC_32_1();
		c++; // 32        	
		MAGIC_TABLE[c][0] = new MAGIC_33_0();
		MAGIC_TABLE[c][1] = new MAGIC_33_1();
		c++; // 33
		MAGIC_TABLE[c][0] = new MAGIC_34_0();
		MAGIC_TABLE[c][1] = new MAGIC_34_1();
		c++; // 34
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_35_1();
		c++; // 35        	
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new NOTHING();
		c++; // 36
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new NOTHING();
		c++; // 37
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new NOTHING();
		c++; // 38        	
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new NOTHING();
		c++; // 39
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new NOTHING();
		c++; // 40	
		MAGIC_TABLE[c][0] = new MAGIC_9_0(); //<- MAGIC_41 9
		MAGIC_TABLE[c][1] = new MAGIC_9_1();
		c++; // 41
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_46_1();
		c++; // 42
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_47_1();
		c++; // 43
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_48_1();
		c++; // 44
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_49_1();
		c++; // 45	
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_50_1();
		c++; // 46
		MAGIC_TABLE[c][0] = new NOTHING();
		MAGIC_TABLE[c][1] = new MAGIC_51_1();
		c++; // 47		
	}

	Magic(){
		setupMAGIC_TABLE();
		for(int c=0; c< 64; c++){
			MAGIC_WORK[c] = new MAGICS();
		}
	}
	
}

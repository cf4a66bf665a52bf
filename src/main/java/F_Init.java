/**
 * Sets up a battle scene. FIGHT_INIT records both parties, picks a background and music, loads the
 * shared battle graphics, then fills one work entry per occupied unit slot with stats, screen
 * position and character graphics, and finally builds the position table. Each unit goes through
 * SET_1WORK_SI or SET_1WORK_DI, which share SAME_SET, POSCONV, POS2XY_I and READ_1CHR. These
 * methods share static cursors, READ_POS for the next graphics slot and WORK_NO for the next work
 * entry, so they only work in the order FIGHT_INIT calls them. The MAGIC_READ_ methods separately
 * load effect pattern sets and record a header for each pattern through NEGS_MAKE.
 */
public class F_Init {

	/**
	 * Set by FIGHT_INIT to a value from 0 to 12; DISP_FBACK uses it to choose a pair of BGNAME_TBL
	 * entries.
	 */
	static int		FIGHT_BGNO		=	0;//戦闘背景番号

	/**
	 * Rows of {class, table number}. GET_ANMTBL scans from the top until the -1 class, so the
	 * first matching row wins and any class not listed uses table 16.
	 */
	static int[][]	ANEX_TBL	=	{	//クラス番号, アニメーションテーブル番号
			{1, 0},		{4, 0},		{13, 0},	{14, 0},	{15, 0},	{16, 0},
			{2, 1},		{3, 1},		{22, 1},	{77, 1},	{17, 1},	{110, 1},	{116, 1},
			{11, 2},	{12, 2},
			{22, 3},	{23, 3},	{24, 3},
			{25, 4},	{30, 4},	{112, 4},
			{27, 5},	{28, 5},	{29, 5},
			{31, 6},	{32, 6},	{33, 6},	{94, 6},	{117, 6},
			{47, 7},	{48, 7},	{49, 7},
			{50, 8},	{51, 8},	{52, 8},	{53, 8},	{54, 8},	{55, 8},
			{63, 9},
			{64, 10},
			{74, 11},	{85, 11},	{98, 11},
			{79, 12},	{80, 12},	{81, 12},	{82, 12},
			{83, 13},	{95, 13},
			{87, 14},
			{88, 15},
			{-1, -1},	//終端
	};
	static int[]	ATBL_00	=	{0, 1, 2, 2, 1, 3, 2, -1, -1};
	static int[]	ATBL_01	=	{0, 1, 1, 2, 2, 3, 2, -1, -1};
	static int[]	ATBL_02	=	{0, 1, 2, 2, 1, 3, 2, 1, 1, -1, -1};
	static int[]	ATBL_03	=	{0, 1, 1, 2, 1, 3, 2, -1, -1};
	static int[]	ATBL_04	=	{0, 1, 2, 2, 1, 3, 1, 2, 1, 3, 1, -1, -1};
	static int[]	ATBL_05	=	{0, 2, 1, 1, 2, 2, 1, 3, 1, 2, 1, 3, 1, -1, -1};
	static int[]	ATBL_06	=	{1, 1, 3, 2, 1, 3, 2, -1, -1};
	static int[]	ATBL_07	=	{0, 1, 1, 2, 1, 3, 1, 1, 1, 2, 1, 3, 1, -1, -1};
	static int[]	ATBL_08	=	{0, 1, 1, 2, 2, 3, 2, -1, -1};
	static int[]	ATBL_09	=	{0, 1, 2, 2, 1, 3, 1, 2, 1, 3, 1, 2, 1, -1, -1};
	static int[]	ATBL_10	=	{1, 1, 1, 2, 2, 3, 3, -1, -1};
	static int[]	ATBL_11	=	{0, 1, 1, 2, 2, 3, 2, -1, -1};
	static int[]	ATBL_12	=	{0, 1, 2, 2, 1, 3, 1, -1, -1};
	static int[]	ATBL_13	=	{0, 1, 1, 2, 1, 3, 2, -1, -1};
	static int[]	ATBL_14	=	{0, 1, 1, 2, 1, 3, 1, 2, 1, 1, 1, 2, 1, -1, -1};
	static int[]	ATBL_15	=	{1, 1, 2, 2, 1, 3, 1, 2, 1, 3, 1, -1, -1};
	static int[]	ATBL_16	=	{1, 0, 3, 1, 2, 2, 1, 3, 2, -1, -1};
	/**
	 * Indexed by the table number from ANEX_TBL, so entry n must stay ATBL_n.
	 */
	static int[][]	ANMTBL_TBL	=	{
			ATBL_00,	ATBL_01,	ATBL_02,	ATBL_03,	ATBL_04,	ATBL_05,	ATBL_06,	ATBL_07,	ATBL_08,
			ATBL_09,	ATBL_10,	ATBL_11,	ATBL_12,	ATBL_13,	ATBL_14,	ATBL_15,	ATBL_16 }	;//アニメーションテーブル一覧
	//--------	--------	--------	--------	--------	--------	--------	--------	--------	--------
	
	static String 	BG_FILE1_1	=	"bg/sogen1.img";
	static String	BG_FILE1_2	=	"bg/sogen2.img";
	static String	BG_FILE2_1	=	"bg/iwaba1.img";
	static String	BG_FILE2_2	=	"bg/iwaba2.img";
	static String	BG_FILE3_1	=	"bg/mori1.img";
	static String	BG_FILE3_2	=	"bg/mori2.img";
	static String	BG_FILE4_1	=	"bg/jungle1.img";
	static String	BG_FILE4_2	=	"bg/jungle2.img";
	static String	BG_FILE5_1	=	"bg/river1.img";
	static String	BG_FILE5_2	=	"bg/river2.img";
	static String	BG_FILE6_1	=	"bg/swamp1.img";
	static String	BG_FILE6_2	=	"bg/swamp2.img";
	static String	BG_FILE7_1	=	"bg/tori_s1.img";
	static String	BG_FILE7_2	=	"bg/tori_s2.img";
	static String	BG_FILE8_1	=	"bg/tori_k1.img";
	static String	BG_FILE8_2	=	"bg/tori_k2.img";
	static String	BG_FILE9_1	=	"bg/iseki1.img";
	static String	BG_FILE9_2	=	"bg/iseki2.img";
	static String	BG_FILEA_1	=	"bg/hasi1.img";
	static String	BG_FILEA_2	=	"bg/hasi2.img";
	static String	BG_FILEB_1	=	"bg/so_jyou1.img";
	static String	BG_FILEB_2	=	"bg/so_jyou2.img";
	static String	BG_FILEC_1	=	"bg/t_siro1.img";
	static String	BG_FILEC_2	=	"bg/t_siro2.img";
	static String	BG_FILED_1	=	"bg/t_siro11.img";
	static String	BG_FILED_2	=	"bg/t_siro12.img";
	
	/**
	 * Two files per background number: DISP_FBACK draws entry 2n first and entry 2n+1 second.
	 */
	static String[]	BGNAME_TBL	=	{
			BG_FILE1_1,	BG_FILE1_2,	BG_FILE2_1,
			BG_FILE2_2,	BG_FILE3_1,	BG_FILE3_2,
			BG_FILE4_1,	BG_FILE4_2,	BG_FILE5_1,
			BG_FILE5_2,	BG_FILE6_1,	BG_FILE6_2,
			BG_FILE7_1,	BG_FILE7_2,	BG_FILE8_1,
			BG_FILE8_2,	BG_FILE9_1,	BG_FILE9_2,
			BG_FILEA_1,	BG_FILEA_2,	BG_FILEB_1,
			BG_FILEB_2,	BG_FILEC_1,	BG_FILEC_2,
			BG_FILED_1,	BG_FILED_2,	BG_FILE5_1,
			BG_FILE5_2,
	};
	
	//特殊戦闘の曲指定 {敵ユニットのキャラ, 曲番号}
	static int[][]	MUSEX_TABLE	=	{
			{
				4049,
				15,
			},
			{
				7061,
				15,
			},
			{
				21059,
				15,
			},
			{
				26056,
				15,
			},
			{
				35063,
				15,
			},
			{
				35062,
				18,
			},
			{
				0,//終端
				0,
			}};

	/******FIGHT_INIT***INIT*******************************
	INPUT :
	FIGHT_SI:	自パーティのユニット
	FIGHT_DI:	敵パーティのユニット
	PREEMPTIVE:先制攻撃のフラグ
	FIGHT_KIND:戦闘の種類　一般戦闘＝０・特殊戦闘＝１

	AFFECT:PAGEMAP,PAGEBUFF,各ワーク
	**********************************************************/
	void FIGHT_INIT(Work.UNIT_S FIGHT_SI ,Work.UNIT_S FIGHT_DI ,int PREEMPTIVE ,int FIGHT_KIND){

		// This is an instance method because it constructs the inner class TRANS_CLASSCHR. The
		// parties are stored in Work first because TRANS_CLASSCHR reads them from Work, not from
		// these parameters.
		Work.FIGHT_SI = FIGHT_SI;
		Work.FIGHT_DI = FIGHT_DI;
		Work.PREEMPTIVE = PREEMPTIVE;
		F_Init.FIGHT_KIND = FIGHT_KIND;

		F_CHIKEI = Cmder.GET_CHIKEI(FIGHT_SI);//地形

		// A BG_FORCE of zero lets the terrain choose the background; any other value maps to
		// BG_FORCE + 5, so 3 gives 8.
		if(Work.BG_FORCE == 0){

			FIGHT_BGNO = F_CHIKEI;	//地形を背景番号として使う
		}
		else{
			FIGHT_BGNO = Work.BG_FORCE + 5;
		}

		// Keeps the index within the 13 pairs DISP_FBACK may read; terrain 13 or a forced value of
		// 8 gives 13 and falls back to 0.
		if(FIGHT_BGNO >= 13){
			FIGHT_BGNO =0;
		}

		// This track stays when a special battle's enemy is not found in MUSEX_TABLE.
		int MUSIC_NUM = 12;

//------------------------------
// 戦闘音楽の指定
//------------------------------

		if(FIGHT_KIND != 0){	//特殊戦闘
			// Linear scan that stops at the zero sentinel row and compares against the enemy
			// unit's UN_CHR; the first match sets the track.
			for(int i = 0 ;MUSEX_TABLE[i][0] != 0 ;i++){
				if(MUSEX_TABLE[i][0] == FIGHT_DI.UN_CHR){
					MUSIC_NUM = MUSEX_TABLE[i][1];
					break;
				}
			}
		}else{//一般戦闘
			// Terrain 0 and 1 get track 6; every terrain from 2 up gets 9.
			if(F_CHIKEI >= 2){
				MUSIC_NUM = 9;
			}
			else{
				MUSIC_NUM = 6;
			}
		}
		Work.MUSIC_NUM = MUSIC_NUM;
		Tos.MUSIC_READ(MUSIC_NUM);

//-----------------------------
// EVENT_BOSSのCHR_IDをセット
//-----------------------------

		EVENT_BOSS_NO = 0;

		// General battles leave EVENT_BOSS_NO at zero; special ones take the CH_ID of the
		// character that Sub.GET_CMD_CHRADR returns for the enemy party.
		if(FIGHT_KIND != 0){
			//特殊戦闘なら

			Work.CHR_S boss_chr = Sub.GET_CMD_CHRADR(Work.FIGHT_DI);
			EVENT_BOSS_NO = boss_chr.CH_ID;
		}

//-----------------------------
//		クラスＣＨＲ転送
//-----------------------------

		new TRANS_CLASSCHR();

//-----------------------------
//	ＢＧ表示
//-----------------------------

		DISP_FBACK();
		Vram.DIS_();

		Vram.SC_COPY_();

//**********************************************************
//		戦闘用データのロード
//**********************************************************
		Dos.DIET_READ("etc/ficon.img", Work.FICON, 0);	//Lv表示
		// Fixed battle assets load before the units. Each goes into its own Work buffer or to a
		// fixed offset of PMEM_PAGE; unit graphics later go to Fight.CHR_OFS offsets in that same
		// PMEM_PAGE.
		Dos.PATTRN_READ("etc/fmark.chr", Work.FMARK, 0);	//状態表示
		Dos.DIET_READ("etc/fstat2.img", Work.FSTAT, 0);	//状態表示
		Dos.DIET_READ("etc/dmgstat.img", Work.DSTAT, 0);	//被害率表示
		Dos.DIET_READ("etc/deadneg.bin", Work.DEADNEG, 0);  //死亡ネガ
		Dos.DIET_READ("etc/arrow.dat", Work.ARROW, 0);	//矢印表示
		Dos.FILE_READ("etc/acticn.img", Work.PMEM_PAGE, 0x100000);
		Dos.DIET_READ("etc/acticng.dat", Work.PMEM_PAGE, 0x101900);
		Dos.DIET_READ("etc/windows.img", Work.PMEM_PAGE, 0x10D000);	//各窓枠
		Dos.FILE_READ("etc/hisi.img", Work.PMEM_PAGE, 0x10F000);
		Dos.PATTRN_READ("chr/dam_1.chr", Work.PMEM_PAGE, 0xE1E80);

//**********************************************************
//		ワークエリア初期化
//**********************************************************

		for(int i = 0 ; i < Fight.FIGHT_CNT ; i++){
			 // Every work entry is cleared first, so entries that no unit fills keep cleared data.
			 Fight.FIGHT_S FIGHT_WORK_i = Fight.FIGHT_WORK[i];
			FIGHT_WORK_i.clearFIGHT_S();//WORKをクリア
		}

		//各キャラのＣＨＲをWork.PMEM_PAGEへ

		READ_POS = 0;
		// Own units take graphics slots and work entries starting from 0.
		WORK_NO = 0;

		for(int j = 0 ; j < 6 ;j++){	//自パーティルーチン

			// The entry is indexed by WORK_NO, not j. An empty slot does not advance WORK_NO, so
			// the next unit overwrites that entry and the filled entries stay packed. Example:
			// UN_No values of 5, 0, 7 put unit 5 in SI_WORK[0] and unit 7 in SI_WORK[1].
			Fight.FIGHT_S FIGHT_WORK_i = Fight.SI_WORK[WORK_NO];
			
			if(SET_1WORK_SI(FIGHT_SI, FIGHT_WORK_i, FIGHT_SI.UN_N[j].UN_No, FIGHT_SI.UN_N[j].UN_Pos)){
				WORK_NO++;
			}
		}

		// READED_SI records how far the graphics slots got, and WORK_NO_SI is the count of own
		// units set.
		READED_SI = READ_POS;
		WORK_NO_SI = WORK_NO;		

		// Enemy graphics and work numbering restart at 6 however many slots the own side used;
		// DI_WORK is indexed from 0 by subtracting 6.
		READ_POS = 6;		//ＣＨＲエリアは6からセットされる
		WORK_NO = 6;

		for(int j = 0 ;j< 6 ;j++){		//対ＥＮＥＭＹパーティルーチン

			Fight.FIGHT_S FIGHT_WORK_i = Fight.DI_WORK[WORK_NO - 6];	//0から
			
			if(SET_1WORK_DI(FIGHT_DI, FIGHT_WORK_i, FIGHT_DI.UN_N[j].UN_No, FIGHT_DI.UN_N[j].UN_Pos)){
				WORK_NO++;
			}
		}


		// WORK_NO_DI is 6 plus the enemy count, so three enemies give 9.
		READED_DI = READ_POS;
		WORK_NO_DI = WORK_NO;

//**********************************************************
//	ＰＢ処理（全ＰＢ保管エリアから該当のＰＢを転送）
//**********************************************************
		for(int i = 0 ; i < Fight.FIGHT_CNT ;i++){
			// Runs for every entry, filled or empty, and sets FG_ID to the entry's FIGHT_WORK
			// index.
			Fight.FIGHT_WORK[i].FG_PB = Fight.All_PB[i];
			Fight.FIGHT_WORK[i].FG_ID = i;
		}

//**********************************************************
//		位置表作成
//**********************************************************
		FSub.POS_WORK_CLEAR();		//マスター位置表クリア
		
		
//-------------------
//		キャラセット
//-------------------		
		for(int i = 0 ; i < Fight.FIGHT_CNT ;i++){
			// Only entries marked FG_EXIST by SAME_SET go into the master position table, which is
			// cleared just before so an earlier battle leaves nothing behind.
			if(Fight.FIGHT_WORK[i].FG_EXIST != 0) FSub.SET_POSWORK_CHR(Fight.FIGHT_WORK[i]);//マスター位置表作成
		}

//-------------------
//		地形によるジャブネガ
//-------------------
		if(F_CHIKEI == 4 || F_CHIKEI == 5){

			// Applies to terrain 4 and 5 only. It must follow the unit loops because it works on
			// the graphics those loops loaded.
			for(int i = 0; i < Fight.FIGHT_CNT ; i++){

				if(Fight.FIGHT_WORK[i].FG_EXIST == 0) continue;
				
				int FG_GNUM = Fight.FIGHT_WORK[i].FG_GNUM;
				// The graphics slot the unit was loaded into, turned into its PMEM_PAGE offset.
				int desofs = Fight.CHR_OFS[FG_GNUM];
				int FG_XSIZEB = Fight.FIGHT_WORK[i].FG_XSIZEB;
				int FG_YSIZE = Fight.FIGHT_WORK[i].FG_YSIZE;
				
				FSub.JABU_NEG(Work.PMEM_PAGE , desofs , FG_XSIZEB , FG_YSIZE);		//ネガ作成
				
				
			}
		}
	}

	/********************************************************/
	/*		自軍データセットルーチン			*/
	/********************************************************/
	static boolean SET_1WORK_SI(Work.UNIT_S FIGHT_SI ,Fight.FIGHT_S FIGHT_WKi, int unit_num ,int unit_pos){

		// Returns whether an entry was filled, and the caller advances WORK_NO only on true. An
		// empty entry still gets FG_NUM, so every entry has a number.
		if(unit_num == 0){//キャラ番号がゼロのときはデータセットしない
			FIGHT_WKi.FG_EXIST = 0;
			FIGHT_WKi.FG_NUM = WORK_NO;
			
			return false;
		}

		FIGHT_WKi.FG_FLAG = 0;		//自軍か対ＥＮＥＭＹかのフラグ セット
		SAME_SET(FIGHT_SI ,FIGHT_WKi ,unit_num);//基本データエリアにセット

		// FG_SIZE is only known after SAME_SET, so this check must come after that call. Medium
		// and large own units move one row up: pos 18 (row 2, column 2) becomes 10.
		if(FIGHT_WKi.FG_SIZE >= 1){	//更に位置情報セット
			unit_pos -= 8;
		}

		int CHR_FLAG = 0;
		// Both calls take the same input position, so FG_X and FG_Y match FG_POS: pos 10 gives
		// FG_POS 50, FG_X 2 and FG_Y 6.
		FIGHT_WKi.FG_POS = POSCONV(CHR_FLAG, unit_pos);
		POS2XY_I(CHR_FLAG, unit_pos);

		FIGHT_WKi.FG_X = POS2XY_I_CH;
		FIGHT_WKi.FG_Y = POS2XY_I_CL;
		// Recorded before READ_1CHR, which advances READ_POS past the slots this unit takes.
		FIGHT_WKi.FG_GNUM  = READ_POS;	//ＣＨＲが読み込まれた番号

		// Setting 0x10 picks the r-facing files. With FG_SIZE 2 the value is 0x12, so bit 1 also
		// loads the extra a plane.
		READ_1CHR(FIGHT_WKi.FG_CLASS, FIGHT_WKi.FG_SIZE | 0x10);	//自軍は r 向き

		FIGHT_WKi.FG_NUM = WORK_NO;	//自分の番号を代入

		return true;
	}

	/********************************************************/
	/*		対ＥＮＥＭＹデータセットルーチン		*/
	/********************************************************/
	static boolean SET_1WORK_DI(Work.UNIT_S FIGHT_DI ,Fight.FIGHT_S FIGHT_WKi ,int unit_num ,int unit_pos){

		// Same empty-slot rule as SET_1WORK_SI.
		if(unit_num == 0){		//キャラ番号がない時は、データセットしない
			FIGHT_WKi.FG_EXIST = 0;
			FIGHT_WKi.FG_NUM = WORK_NO;
			
			return false;
		}

		FIGHT_WKi.FG_FLAG = 1;	//自軍か敵軍かのフラグ

		SAME_SET(FIGHT_DI ,FIGHT_WKi, unit_num);

		// Only large enemies shift, by one column before mirroring, so they end one column further
		// left: pos 1 maps to 18 instead of 19.
		if(FIGHT_WKi.FG_SIZE >= 2){
			unit_pos += 1;	
		}

		int CHR_FLAG = 1;
		FIGHT_WKi.FG_POS = POSCONV(CHR_FLAG, unit_pos);
		// Gets the converted FG_POS with flag 1, which adds no row offset, so FG_X and FG_Y
		// describe the mirrored square.
		POS2XY_I(CHR_FLAG, FIGHT_WKi.FG_POS);

		FIGHT_WKi.FG_X = POS2XY_I_CH;
		FIGHT_WKi.FG_Y = POS2XY_I_CL;
		FIGHT_WKi.FG_GNUM  = READ_POS;	//ＣＨＲが読み込まれた番号

		// Without the 0x10 bit enemies use the f-facing files; size 2 still sets bit 1 for the
		// extra plane.
		READ_1CHR(FIGHT_WKi.FG_CLASS, FIGHT_WKi.FG_SIZE);

		FIGHT_WKi.FG_NUM = WORK_NO;

		return true;
		
	}

	/****************************************************/
	/*		自軍／対ＥＮＥＭＹ共通セットルーチン	*/
	/****************************************************/
	static void SAME_SET(Work.UNIT_S FIGHT_UN ,Fight.FIGHT_S FIGHT_WKi, int unit_num){


		// Marks the entry filled and ties it to the source character; FG_SCHR keeps a reference to
		// that character's record.
		FIGHT_WKi.FG_EXIST = 1;
		FIGHT_WKi.FG_CHR = unit_num;

	//元データ転送＆実データ位置セット

		Work.CHR_S CH = FIGHT_WKi.FG_SCHR = Sub.GET_CHRADR(unit_num);
		FIGHT_WKi.FG_HPORG = CH.CH_HPMAX;
		FIGHT_WKi.FG_HPNOW = CH.CH_HPNOW;

	//装備＋地形込みでパラメータ取得

		Person.PARAM_GET(Main.EVAL_CHIKEI(FIGHT_UN, CH), CH);

		// PARAM_GET leaves its results in the shared Const.DISP_PARA array, which is read straight
		// away in pairs: each even index gives the working value and the odd index after it gives
		// the ORG copy.
		FIGHT_WKi.FG_ATK = Const.DISP_PARA[2];
		FIGHT_WKi.FG_ATKORG = Const.DISP_PARA[3];

		FIGHT_WKi.FG_DEF = Const.DISP_PARA[4];
		FIGHT_WKi.FG_DEFORG = Const.DISP_PARA[5];

		FIGHT_WKi.FG_MAG = Const.DISP_PARA[6];
		FIGHT_WKi.FG_MAGORG = Const.DISP_PARA[7];

		FIGHT_WKi.FG_AGL = Const.DISP_PARA[8];
		FIGHT_WKi.FG_AGLORG = Const.DISP_PARA[9];

		// The class comes from the character record and selects both the animation table and the
		// class record below.
		FIGHT_WKi.FG_CLASS = FIGHT_WKi.FG_SCHR.CH_CLASS;

	//使用ＣＨＲデータセット
		CH.CH_FCNT += 1;	//ＣＨＲ使用回数を１プラス
		// GET_ANMTBL returns the shared ATBL array itself, so writing into FG_ANMTBL would change
		// it for every class mapped to that table.
		FIGHT_WKi.FG_ANMTBL = GET_ANMTBL(FIGHT_WKi.FG_CLASS);//アニメーションテーブルセット

		Work.CLASS_S CL = Sub.GET_CLASSADR(FIGHT_WKi.FG_CLASS);
		FIGHT_WKi.FG_SIZE = CL.CL_SIZE;
		FIGHT_WKi.FG_MOVE = CL.CL_MOVE;
		FIGHT_WKi.FG_RANGE = CL.CL_RANGE;

		// The order is reversed: FG_LINE[0] takes CL_ATK3 and FG_LINE[2] takes CL_ATK1.
		FIGHT_WKi.FG_LINE[0] = CL.CL_ATK3;
		FIGHT_WKi.FG_LINE[1] = CL.CL_ATK2;
		FIGHT_WKi.FG_LINE[2] = CL.CL_ATK1;

		FIGHT_WKi.FG_CLIT = CL.CL_CLIT;

		// Must follow the FG_SIZE assignment above, since the size factors depend on it.
		SET_SIZE_FACTOR(FIGHT_WKi, FIGHT_WKi.FG_SIZE);

	//残りワークエリアクリア
		FIGHT_WKi.FG_DONE  = 0;
		FIGHT_WKi.FG_DAMAGE  = 0;
		FIGHT_WKi.FG_DMANM  = 0;
		FIGHT_WKi.FG_COLOR  = 0;

		FIGHT_WKi.FG_ATTACK  = 0;
		FIGHT_WKi.FG_ATANM  = 0;
		FIGHT_WKi.FG_ATWAIT  = 0;
				
	}
	


	/********************************************************/
	/*		アニメーションテーブルセットルーチン		*/
	/********************************************************/
	static int[] GET_ANMTBL(int FG_CLASS){

		// Fallback table number when the class is not listed.
		int b = 16;		//見つからない時のテーブル番号
		
		for(int i = 0 ;ANEX_TBL[i][0] != -1 ;i++){
			if(ANEX_TBL[i][0] == FG_CLASS){
				b = ANEX_TBL[i][1];

				break;
			}
		}

		// Example: class 25 matches row {25, 4} and returns ATBL_04, while class 5 matches no row
		// and returns ATBL_16.
		return ANMTBL_TBL[b];
	}

	/**********************************************************/
	/*		ＣＨＲサイズ計算ルーチン	*/
	/**********************************************************/
	static void SET_SIZE_FACTOR(Fight.FIGHT_S FIGHT_WKi ,int FG_SIZE){

		// Any size other than 0 and 1 is treated as large. Byte widths are pixel widths divided by
		// eight: 96 gives 12, 144 gives 18, 192 gives 24.
		switch(FG_SIZE){
		case 0:	//小さい

			FIGHT_WKi.FG_XSIZE = 96;//元のＣＨＲサイズ（ピクセル数）
			FIGHT_WKi.FG_XSIZEB = 12;//元のＣＨＲサイズ幅（バイト数）
			FIGHT_WKi.FG_YSIZE = 96;//元のＣＨＲサイズＹ

			FIGHT_WKi.FG_XOFSB = Fight.SCHR_XOFS;//Ｘオフセット（バイト数）
			FIGHT_WKi.FG_XOFS = 24;//出力オフセット（ターゲット表示のため）
			FIGHT_WKi.FG_YOFS = Fight.SCHR_YOFS;//
			break;

		case 1 :	//中

			FIGHT_WKi.FG_XSIZE = 144;//元のＣＨＲサイズ（ピクセル数）
			FIGHT_WKi.FG_XSIZEB = 18;//元のＣＨＲサイズ幅（バイト数）
			FIGHT_WKi.FG_YSIZE = 144;//元のＣＨＲサイズＹ

			FIGHT_WKi.FG_XOFSB = Fight.MCHR_XOFS;//Ｘオフセット（バイト数）
			FIGHT_WKi.FG_XOFS = 56;//出力オフセット（ターゲット表示のため）
			FIGHT_WKi.FG_YOFS = Fight.MCHR_YOFS;//
			
			break;
			
		case 2 ://大きい
		default:
			FIGHT_WKi.FG_XSIZE = 192;//元のＣＨＲサイズ（ピクセル数）
			FIGHT_WKi.FG_XSIZEB = 24;//元のＣＨＲサイズ幅（バイト数）
			FIGHT_WKi.FG_YSIZE = 192;//元のＣＨＲサイズＹ

			FIGHT_WKi.FG_XOFSB = Fight.LCHR_XOFS;//Ｘオフセット（バイト数）
			
			FIGHT_WKi.FG_XOFS = 64;//出力オフセット（ターゲット表示のため）
			FIGHT_WKi.FG_YOFS = Fight.LCHR_YOFS;//
			
			break;
		}
	}

	/***********************************************************/
	/*	１キャラ読み込みルーチン	*/
	/*	INPUT		FG_CLASS...クラス番号*/
	/*			log	下位４bit＝０		ｓ	*/
	/*					１		ｍ	*/
	/*					それ以外	ｌ	*/
	/*				0x10＝０		ｆ	*/
	/*					１		ｒ	*/
	/*				bit1＝１	追加プレーン（ａ）も読む	*/
	/*	OUTPUT		無し*/
	/***********************************************************/
	static void READ_1CHR(int FG_CLASS ,int log)
	{
		// The log value selects the file name parts and the number of slots used; READCHR_MAIN
		// shows both.
		READCHR_MAIN(FG_CLASS, log, "");	//基本キャラ読みこみ

		// Bit 1 is set for sizes 2 and 3 but not for 0 or 1. The extra plane lands in the next
		// slot because READ_POS has already moved.
		if((log & 2) != 0){	//追加プレーン

			READCHR_MAIN(FG_CLASS, log, "a");
		}
	}

	/**************************************************************/
	/*		キャラ読み込み実行ルーチン*/
	/**************************************************************/
	static void READCHR_MAIN(int FG_CLASS, int log ,String FCHR_ADD)
	{
		String FCHR_NAME = "chr/b";
		String FCHR_DIR,FCHR_ext=".chr",FCHR_SIZ;

		// The address is taken from READ_POS before it advances, so each file lands at the slot
		// where it starts.
		int adr = Fight.CHR_OFS[READ_POS];

		if((log & 0x10) == 0){
			FCHR_DIR = "f";
		}
		else{
			FCHR_DIR = "r";
		}

		// A small unit takes one slot and medium and large take two each, so a large unit with its
		// extra plane takes four.
		switch(log & 0x0f){	//サイズ切り替え

		case 0 :	//小さい
			FCHR_SIZ = "s";
			READ_POS++;
			break;
		case 1 :	//中くらい
			FCHR_SIZ = "m";
			READ_POS += 2;
			break;
		default:	//大きい
			FCHR_SIZ = "l";
			READ_POS += 2;
			break;
		}

		// Zero-pads the class to at least three digits and keeps the last three: 7 becomes "007"
		// and 110 stays "110".
		String FCHR_NUM = "000" + String.valueOf(FG_CLASS);
		FCHR_NUM = FCHR_NUM.substring(FCHR_NUM.length() - 3 ,FCHR_NUM.length());	//下３桁

		//文字データ結合
		FCHR_NAME = FCHR_NAME + FCHR_NUM + FCHR_DIR + FCHR_SIZ + FCHR_ADD + FCHR_ext;

		// Example: class 25 with log 0x12 reads chr/b025rl.chr here, then chr/b025rla.chr on the
		// second call.
		Dos.PATT_RD_MD(FCHR_NAME, Work.PMEM_PAGE, adr);
	}

	/***********************************************************/
	/*	背景表示ルーチン	*/
	/*	INPUT		FIGHT_BGNO...背景番号*/
	/*	OUTPUT		無し*/
	/***********************************************************/
	static void DISP_FBACK()
	{
		// Pair index: FIGHT_BGNO 3 gives entries 6 and 7, the jungle pair.
		int de = FIGHT_BGNO * 2;
		
		// Each half is read into DIET_SEL, copied to PAGE_BUFF and drawn, the first at (80, 0) and
		// the second at (0, 40). The palette is sent only after both are drawn.
		Dos.DIET_RD_MD(BGNAME_TBL[de + 0], Work.DIET_SEL, 0);
		Tool.TRANS_MEM32(Work.DIET_SEL, 0 ,Work.PAGE_BUFF, 0, 0xffff);
		Pict.WRITE(Work.PAGE_BUFF,80,0);
		Dos.DIET_RD_MD(BGNAME_TBL[de + 1], Work.DIET_SEL, 0);
		Tool.TRANS_MEM32(Work.DIET_SEL, 0 ,Work.PAGE_BUFF, 0, 0xffff);
		Pict.WRITE(Work.PAGE_BUFF,0,40);
		Vram.ANALOG(Work.AP_DAT, 0);	//パレットを転送
	}

	/************************************************************/
	/* 戦闘用ＣＨＲ座標演算ルーチン				*/
	/* ｉｎｐｕｔ	CHR_FLAG＝０ 自軍（Ｙに５を足す）	*/
	/*				　１ 敵軍			*/
	/*		POS＝Ｙ＊８＋Ｘ				*/
	/* ｏｕｔ	POS2XY_I_CL＝Ｙ座標			*/
	/*		POS2XY_I_CH＝Ｘ座標			*/
	/************************************************************/
	static int POS2XY_I_CH;
	/**
	 * POS2XY_I returns its results in these statics (CH is X, CL is Y); callers read them right
	 * after the call, before another call replaces them.
	 */
	static int POS2XY_I_CL;
	static void POS2XY_I(int CHR_FLAG, int POS){

		// POS is row * 8 + column, so 21 gives Y 2 and X 5, and an own unit then gets Y 7.
		POS2XY_I_CL = POS / 8;
		POS2XY_I_CH = POS & 7;
		
		if(CHR_FLAG == 0){
			
			POS2XY_I_CL = POS2XY_I_CL + 5;
		}
		
		return ;
	}

	/************************************************************/
	/*	戦闘用位置変換ルーチン				*/
	/*	Ｉｎｐｕｔ	CHR_FLAG＝０ 自軍（Ｙに５を足す）	*/
	/*			　　　　１ 敵軍（上下左右を反転）	*/
	/*			POS＝Ｙ＊８＋Ｘ			*/
	/*	Ｏｕｔｐｕｔ	変換後のＹ＊８＋Ｘ			*/
	/************************************************************/
	static int POSCONV(int CHR_FLAG, int POS)
	{

		int FG_Y = POS / 8;
		int FG_X = POS  & 7;
		
		if(CHR_FLAG == 0){//自軍

			FG_Y += 5;
		}
		else{
			//敵軍
			FG_Y = 2 - FG_Y;
			// Enemy squares mirror on both axes within rows 0 to 2 and columns 0 to 4: pos 0
			// becomes row 2, column 4, which is 20, and pos 20 maps back to 0. An own pos 10
			// becomes row 6, column 2, which is 50.
			FG_X = 4 - FG_X;
		}

		return (FG_Y * 8) + FG_X;
	}

	/*************************************************************/
	/*	魔法ＣＨＲ読み込みルーチン１	*/
	/*************************************************************/

	static void MAGIC_READ_M1()
	{
		// Each MAGIC_READ_ variant reads its file into PAGE_BUFF and builds patterns from
		// PMEM_PAGE address 0x20000 into its own header. All of them start at that address, so
		// loading one set overwrites the pattern data of the set loaded before it. Dos.F_SIZE is
		// passed right after the read so it limits the search.
		Dos.DIET_READ("chr/m1.img", Work.PAGE_BUFF, 0);
		NEGS_MAKE(0x20000, 0x0000, Fight.M1_PATINFO, Dos.F_SIZE);
	}

	/*************************************************************/
	/*	魔法ＣＨＲ読み込みルーチン２			*/
	/*************************************************************/
	static void MAGIC_READ_M2()
	{
		Dos.DIET_READ("chr/m2.img", Work.PAGE_BUFF, 0);
		NEGS_MAKE(0x20000, 0x0000, Fight.M2_PATINFO, Dos.F_SIZE);
	}

	/*************************************************************/
	/*	魔法ＣＨＲ読み込みルーチン３	*/
	/*************************************************************/
	static void MAGIC_READ_M3()
	{
		Dos.DIET_READ("chr/m3.img", Work.PAGE_BUFF, 0);
		NEGS_MAKE(0x20000, 0x0000, Fight.M3_PATINFO, Dos.F_SIZE);
	}

	/*************************************************************/
	/*	魔法ＣＨＲ読み込みルーチン４	*/
	/*************************************************************/
	static void MAGIC_READ_M4()
	{
		Dos.DIET_READ("chr/m4.img", Work.PAGE_BUFF, 0);
		NEGS_MAKE(0x20000, 0x0000, Fight.M4_PATINFO, Dos.F_SIZE);
	}


	/*************************************************************/
	/*	魔法ＣＨＲ読み込みルーチン５	*/
	/*************************************************************/
	static void MAGIC_READ_M5()
	{
		Dos.DIET_READ("chr/m5.img", Work.PAGE_BUFF, 0);
		NEGS_MAKE(0x20000, 0x0000, Fight.M5_PATINFO, Dos.F_SIZE);
	}

	/*************************************************************/
	/*	魔法ＣＨＲ読み込みルーチン６	*/
	/*************************************************************/
	static void MAGIC_READ_M6()
	{
		Dos.DIET_READ("chr/m6.img", Work.PAGE_BUFF, 0);
		NEGS_MAKE(0x20000, 0x0000, Fight.M6_PATINFO, Dos.F_SIZE);
	}

	/*************************************************************/
	/*	魔法ＣＨＲ読み込みルーチン８	*/
	/*************************************************************/
	static void MAGIC_READ_M8()
	{
		Dos.DIET_READ("chr/m8.img", Work.PAGE_BUFF, 0);
		NEGS_MAKE(0x20000, 0x0000, Fight.M8_PATINFO, Dos.F_SIZE);
	}

	/*************************************************************/
	/*	魔法ＣＨＲ読み込みルーチン９	*/
	/*************************************************************/
	static void MAGIC_READ_M9()
	{
		Dos.DIET_READ("chr/m9.img", Work.PAGE_BUFF, 0);
		NEGS_MAKE(0x20000, 0x0000, Fight.M9_PATINFO, Dos.F_SIZE);
	}

	/*************************************************************/
	/* 特殊ＣＨＲ読み込みルーチン		*/
	/*************************************************************/
	static void MAGIC_READ_MS()
	{
		Dos.DIET_READ("chr/ms.img", Work.PAGE_BUFF, 0);
		NEGS_MAKE(0x20000, 0, Fight.SPECIAL_INFO, Dos.F_SIZE);
	}

	/******************************************************/
	/*	ネガ作成ルーチン	*/
	/*	Ｉｎｐｕｔ	hl＋bc＝ネガ作成先アドレス	*/
	/*			ix＝パターン情報の格納先	*/
	/*			F_SIZE＝読み込んだデータのサイズ	*/
	/******************************************************/
	static void NEGS_MAKE(int hl, int bc, Fight.MAGIC_PATHEAD ix, int F_SIZE){

		// ad is the next write address and moves past each finished pattern; l indexes the header
		// slots and no is the pattern number being searched for.
		int ad = hl + bc;
		int no = 1;	//パターン番号
		int l = 0;

		while(true){
			
			int b = Pict.PICT_SEA_M(Work.PAGE_BUFF, no);

			// Stops when no pattern is found (a negative offset) or when the offset lies at or
			// past the end of the data read.
			if(b < 0 || b >= F_SIZE) break;

			// The sizes come from offsets 5 and 6 past the found position, and the height value is
			// divided by 8. NEG_EDIT2 returns the address just after the pattern it wrote, so
			// patterns are packed end to end.
			ix.chrs[l].addr = ad;
			ix.chrs[l].xsize = Z80.getAL(Work.PAGE_BUFF, b + 5);
			ix.chrs[l].ysize = Z80.getAL(Work.PAGE_BUFF, b + 6) / 8;
			ad = Dos.NEG_EDIT2(b, Work.PMEM_PAGE, ad);	//ネガ作成

			l++;
			no++;
		}

		ix.count = no;
		ix.page = Work.PMEM_PAGE;
	}



	/**
	 * Copies one 0x280 block for each of the six member slots of the own party and then of the
	 * enemy party into PAGE_MAP, so the twelve blocks fill 0xe200 up to 0x10000. A new instance is
	 * made for each battle, so dest restarts at 0xe200 each time.
	 */
	class TRANS_CLASSCHR{
		int	dest	=	0xe200;
		
		TRANS_CLASSCHR(){
			
			oneunit(Work.FIGHT_SI);
			oneunit(Work.FIGHT_DI);
		}

		void oneunit(Work.UNIT_S x){
			for(int i = 0 ;i < 6 ;i++){
				onechr(Sub.GET_CHR_CLASS(x, i));
			}
		}
		void onechr(int r){
			int src = Sub.CALC_CHRADR(0x20000, Comm.DECNZ(r), 5);
			Tool.TRANS_MEM32(Work.PMEM_PAGE, src, Work.PAGE_MAP, dest, 0x280);
			
			// The cursor advances by the block length, so consecutive blocks sit next to each
			// other without overlapping.
			dest += 0x280;
		}
	}



	/**
	 * Graphics slot index into Fight.CHR_OFS. READCHR_MAIN advances it, and FIGHT_INIT resets it
	 * to 0 for the own party and to 6 for the enemy party.
	 */
	static int 		READ_POS	=	0;//現在のＣＨＲ読み込み位置
	static int 		READED_SI	=	0;//自軍のＣＨＲ読み込み終了位置
	static int 		READED_DI	=	0;//敵軍のＣＨＲ読み込み終了位置
	static int 		WORK_NO_SI	=	0;//自軍ワークエリア番号
	static int 		WORK_NO_DI	=	0;//敵軍ワークエリア番号

	static int 		F_CHIKEI	=	0;//地形

	static int 		FIGHT_KIND	=	0;//戦闘の種類
	
	/**
	 * Next work entry number, shared between FIGHT_INIT and the SET_1WORK_ methods, which copy it
	 * into FG_NUM.
	 */
	static int 		WORK_NO		=	0;

	/**
	 * Stays zero unless the battle is special.
	 */
	static int		EVENT_BOSS_NO	=	0;

}

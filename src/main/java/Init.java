/**
 * Loads game data from files into the shared Work tables. DATA_STANDBY reads text, icons and up to
 * 128 item records. DATA_STANDBY2 clears and reloads units, characters and classes, marks the
 * characters held by units, and adds class bonuses. READ_MAPUNIT does the same for the enemy units
 * and characters of one map.
 */
public class Init {
	static boolean Init_P1=false;

	void DATA_STANDBY()
	{
		Vram.ANALOG_AP_DAT();
		Tool.CLEAR_MEM32(Work.ICON,0,23200);
		Dos.DIET_READ("talk/mess.tos",Work.MESS_T,0);
		Dos.DIET_READ("talk/system.tos",Work.SYS_T,0);
		Dos.PATTRN_READ("etc/icon_m.chr",Work.ICON,0);
		Dos.DIET_READ("data/data.dat",Work.I_WORK,0);
		byte[] tmp = new byte[65536];
		Dos.DIET_READ("data/item.dat",tmp,0);
		ReadBin R = new ReadBin(tmp,Dos.F_SIZE);
		// Stops at the end of the item data, so a shorter file leaves the later entries unchanged.
		for(int i=0;i<128;i++){
			if(R.isEoF()){
				break;
			}
			Work.ITEM_WORK[i].loadITEM_S(R);
		}
		for(int i=0;i<256;++i){
			Work.PROT_TBLJ[i]=(byte)Work.PROT_TABLE[i];
		}
	}

	void DATA_STANDBY2()
	{
		byte[] tmp = new byte[65536];
		for(int i=0;i<256;++i){
			Work.UNIT[i].clearUNIT_S();
		}
		Dos.DIET_READ("data/unit.dat",tmp,0);
		ReadBin R = new ReadBin(tmp,Dos.F_SIZE);
		for(int i=0;i<256&&!R.isEoF();++i){
			Work.UNIT[i].loadUNIT_S(R);
		}
		for(int i=0;i<256;++i){
			Work.CHR[i].clearCHR_S();
		}
		Dos.DIET_READ("data/chr.dat",tmp,0);
		R = new ReadBin(tmp,Dos.F_SIZE);
		for(int i=0;i<256&&!R.isEoF();++i){
			Work.CHR[i].loadCHR_S(R);
		}
		for(int i=0;i<150;++i){
			Work.CLASS[i].clearCLASS_S();
		}
		Dos.DIET_READ("data/class.dat",tmp,0);
		R = new ReadBin(tmp,Dos.F_SIZE);
		for(int i=0;i<150&&!R.isEoF();++i){
			Work.CLASS[i].loadCLASS_S(R);
		}
		// Runs after all three tables are loaded, because the flags depend on UNIT slots that name
		// CHR entries.
		ALLCHR_FLAGINIT();
		for(int i=0;i<256;++i)
		{
			Work.UNIT[i].DDA.AH_D_ATTR=1;
		}
		// Class bonuses are added to freshly loaded values. Entries with CH_ID 0 are skipped.
		for(int i=0;i<256;++i)
		{
			if(Work.CHR[i].CH_ID!=0)
			{
				Work.CLASS_S CL=Sub.GET_CLASSADR(Work.CHR[i].CH_CLASS);
				MEND_CHR_PAR(CL, Work.CHR[i]);
			}
		}
	}

	static void MEND_CHR_PAR(Work.CLASS_S CL, Work.CHR_S C)
	{
		// HP grows with no limit, while ADDMCR clamps each of the four parameters.
		C.CH_HPMAX+=CL.CL_HP;
		C.CH_HPNOW+=CL.CL_HP;
		for(int e=0;e<4;e++)
		{
			C.CH_PAR[e]=ADDMCR(CL.CL_PAR[e],C.CH_PAR[e]);
		}
	}

	private static int ADDMCR(int cL_PAR, int cH_PAR) {
		// Clamps the sum to 0..255: 200+100 gives 255, and -5+3 gives 0.
		int e=cL_PAR+cH_PAR;
		if(e<0)
		{
			e=0;
		}
		else if(e>=256)
		{
			e=255;
		}
		return e;
	}

	void READ_MAPUNIT()
	{
		byte[] tmp = new byte[65536];
		WIPE_MAPUNIT();
		// SEL_MAP 3 gives data/map03fu.dat. Numbers above 99 keep only their last two digits.
		String FEUNIT_NAME="data/map"+SET_DEC10(Work.SEL_MAP)+"fu.dat";
		Dos.DIET_READ(FEUNIT_NAME,tmp,0);
		ReadBin R = new ReadBin(tmp,Dos.F_SIZE);
		for(int i=0;i<64&&!R.isEoF();++i){
			Work.E_UNIT[i].loadUNIT_S(R);
		}
		// On an occupied map, ZAP_EUNIT parks each unit with a nonzero ID at 1000,1000. The
		// doubling below then moves enemy units to 2000.
		if(WMap.CHECK_OCCUP(Work.SEL_MAP))
		{
			ZAP_EUNIT();
		}
		WIPE_MAPCHR();
		String FECHR_NAME="data/map"+SET_DEC10(Work.SEL_MAP)+"fc.dat";
		Dos.DIET_READ(FECHR_NAME,tmp,0);
		R = new ReadBin(tmp,Dos.F_SIZE);
		for(int i=0;i<384&&!R.isEoF();++i){
			Work.E_CHR[i].loadCHR_S(R);
		}
		for(int e=0;e<64;e++)
		{
			Work.E_UNIT[e].UN_X*=2;
			Work.E_UNIT[e].UN_Y*=2;
			Work.E_UNIT[e].DDA.AH_D_ATTR=1;
		}
		for(int e=0;e<384;e++)
		{
			if(Work.E_CHR[e].CH_ID!=0)
			{
				Work.CLASS_S CL=Sub.GET_CLASSADR(Work.E_CHR[e].CH_CLASS);
				MEND_CHR_PAR(CL, Work.E_CHR[e]);
			}
		}
	}

	void WIPE_MAPUNIT()
	{
		for(int i=0;i<64;++i){
			Work.E_UNIT[i].clearUNIT_S();
		}
	}

	void WIPE_MAPCHR()
	{
		for(int i=0;i<384;++i){
			Work.E_CHR[i].clearCHR_S();
		}
	}

	static void ZAP_EUNIT()
	{
		for(int e=0;e<8;e++)
		{
			if(Work.F_UNIT[e].UN_ID!=0)
			{
				Work.F_UNIT[e].UN_X=1000;
				Work.F_UNIT[e].UN_Y=1000;
				Sub.DDA_CLEAR(Work.F_UNIT[e]);
			}
		}
		for(int e=0;e<64;e++)
		{
			if(Work.E_UNIT[e].UN_ID!=0)
			{
				Work.E_UNIT[e].UN_X=1000;
				Work.E_UNIT[e].UN_Y=1000;
				Sub.DDA_CLEAR(Work.E_UNIT[e]);
			}
		}
	}

	void FIELD_DATAREAD()
	{
		Dos.DIET_READ("etc/icon_st.dat",Work.ICON_ST,0);
		Dos.DIET_READ("etc/icon.img",Work.ICON_F,0);
		Dos.DIET_READ("etc/facewin.img",Work.FACEWIN,0);
		Dos.FILE_READ("etc/time.img",Work.I_TIME,0);

		Dos.PATTRN_READ("etc/wemark.chr",Work.I_WSTAT,0);
		Dos.DIET_READ("etc/dark.img",Work.PAGE_BUFF,0);
		// WRITE_MEMORY fills PAGE_BUFF from 0x8000 using the image at 0. That 32768-byte half is
		// then copied to PMEM_PAGE, so the write must come first.
		Pict.WRITE_MEMORY(Work.PAGE_BUFF,0,Work.PAGE_BUFF,0x8000);
		Tool.TRANS_MEM32(Work.PAGE_BUFF,0x8000,Work.PMEM_PAGE,0x8000,32768);
		Dos.PATTRN_READ("etc/kame.chr",Work.MACHI, 0);
		Dos.PATTRN_READ("etc/hato.chr",Work.HATO_CHR, 0);
		Dos.PATTRN_READ("etc/bard.chr",Work.BARD_CHR, 0);
		Dos.PATTRN_READ("etc/hatom.chr",Work.HATO_CHR,480);
		Dos.DIET_READ("etc/hatobs.dat",Work.HATO_CHR,640);
	}

	String SET_DEC10(int WNum)
	{
		String FF="00"+WNum;
		FF=FF.substring(FF.length()-2,FF.length());
		return FF;
	}

	static void ALLCHR_FLAGINIT()
	{
		for(int i=0;i<256;++i){
			// Bit value 2 is cleared on every character, then set again for each one named in any
			// of the six slots of a unit.
			Work.CHR[i].CH_FLAG &= ~2; //USED
		}
		for(int y=0;y<256;y++)
		{
			for(int f=0;f<6;f++)
			{
				int CNO=Work.UNIT[y].UN_N[f].UN_No;
				if(CNO!=0)
				{
					Work.CHR_S C=Sub.GET_CHRADR(CNO);
					if(C!=null)
					{
						C.CH_FLAG|=2;
					}
				}
			}
		}
	}

}

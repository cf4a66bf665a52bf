/**
 * Rebuilds character pattern memory in Work.PMEM_PAGE only when Work.CHR_BROKEN is nonzero, then
 * clears that flag. CHR_140 unpacks 14 files of 10 blocks each, placed 5760 bytes apart from
 * 0x20000. Three more patterns are then read after them.
 */
public class TosCHR_ALLREAD {
	
TosCHR_ALLREAD()
	{
		if(Work.CHR_BROKEN==0) return;			//変化の無い場合


		CHR_140 chr140=new CHR_140(0x20000,0);

		// targetLow ends at 14*10*5760 = 806400, so dx = 0x20000 + 806400 = 937472.
		int dx=chr140.targetLow+chr140.targetHigh;
		
		//HEADER BLOCK READ
		//
		Tos.READ_CHR_PAT(141,Work.PMEM_PAGE,dx);
		dx+=5760;
		Tos.READ_CHR_PAT(142,Work.PMEM_PAGE,dx);
		dx+=5760;
		Tos.READ_CHR_PAT(143,Work.PMEM_PAGE,dx);
		
		
		Work.CHR_BROKEN=0;
		
		return;
	}





	class CHR_140
	{



CHR_140(int Count,int Target)
{
	targetLow=Target;
	targetHigh=Count;

	int Counter=0;
	for(int i=0;i<14;i++)
	{
		CHR_UNPACK_ONE(Counter++);
	}
	return;
}

	int targetLow;
	int targetHigh;
//*******************************************
//* UNPACKER
//******************************************

//		      AX      読み込むファイル番号
//		fchr/fpのAX番を読み込み、10ブロックに展開する

	void CHR_UNPACK_ONE(int AX)
{
	
	Dos.DIET_READ("fchr/fp",AX,"chr",Work.DIET_SEL,0);

	int si=0;
	for(int cx=0;cx<10;cx++)
	{

		Dos.NEG_EDIT(Work.DIET_SEL,si,Work.PMEM_PAGE,targetHigh+targetLow);			// si:offset to memory
		targetLow+=5760;
		si+=4624;
	}
	
	
	
	}
}	
}

/*
 * Loads and saves game data files into caller-supplied byte arrays, and converts four-plane
 * pattern data into a mask plane followed by four planes. Names pass through FILE_NAME_ADR, which
 * redirects "save/" names to a local save folder, or through FILE_NAME_ADR_NUM, which builds
 * numbered names. They then go through AB_CUT and FILE_READ_DX, which reads from disk for names
 * starting with "." and from class resources otherwise. Every read records its buffer and offset
 * in static fields and then checks the file header, so a size header loaded just before NEG_EDIT_K
 * supplies its dimensions. IOExceptions are printed and not rethrown.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

//DOS関連

public class Dos {
/**
 * Holds the count returned by the last read call, or -1 if the stream was already at its end; it
 * is reset to 0 before each read.
 */
static int F_SIZE = 0;
static String F_ADR = null;
/**
 * Holds the buffer and offset of the most recent read; PALETTE_CHECKP inspects the header found
 * there.
 */
static int READ_ADDRESS = 0;
static byte[] READ_SEGMENT = null;
static int DIET_OFF = 8192;
/**
 * Replaced by a fresh buffer on each FILE_NAME_ADR_NUM call, so it holds only the last built name.
 */
static StringBuffer DXFAC = new StringBuffer(32);
static String NUM_FAC = null;
static int READING = 0;

static void DIET_READ_ENT(String iName,byte[] buff,int offset){
	iName = FILE_NAME_ADR(iName);
	DIET_RD_MD(iName,buff,offset);
}
static void DIET_READ(String iName,byte[] buff,int offset){	DIET_READ_ENT(iName,buff,offset);	}
static void DIET_READ(String h,int l,String e,byte[] buff,int offset){	DIET_READ_NUMBER(h,l,e,buff,offset);	}
/**
 * Goes through the shared Ragna.dos instance because FILE_READ_DX is an instance method that needs
 * getClass() for resource lookup.
 */
static void DIET_RD_MD(String jName,byte[] buff,int offset){

	Ragna.dos.FILE_READ_DX(jName,buff,offset);
}
static void DIET_READ_NUMBER(String h,int n,String e,byte[] buff,int offset){
	String jName = FILE_NAME_ADR_NUM(h,n,e);
	DIET_RD_MD(jName,buff,offset);
}
//------補正

static void  PATT_READ_ENT(String jName,byte[] buff,int offset){
	jName = FILE_NAME_ADR(jName);
	PATT_RD_MD(jName,buff,offset);
}
static void PATTRN_READ(String jName,byte[] buff,int offset){ PATT_READ_ENT(jName,buff,offset);}
static void PATTRN_READ(String h,int l,String e,byte[] buff,int offset){ PATT_READ_NUMBER(h,l,e,buff,offset);}
/**
 * Reads the raw file into Work.DIET_SEL first. That read runs PALETTE_CHECKP, which fills
 * Work.READ_PAT_SIZE from a "CH" header, and only then does NEG_EDIT_K use those sizes, skipping
 * the 16-byte header. Swapping these two calls would convert with stale sizes.
 */
static void PATT_RD_MD(String jName,byte[] buff,int offset){
	DIET_RD_MD(jName,Work.DIET_SEL,0);
	NEG_EDIT_K(Work.DIET_SEL,16, buff,offset);
	return;
}
static void PATT_READ_NUMBER(String h,int l,String e,byte[] buff,int offset){
	String jName = FILE_NAME_ADR_NUM(h,l,e);
	PATT_RD_MD(jName,buff,offset);
}
//-------読み込み

static void FILE_READ_ENT(String iName,byte[] buff,int offset){
	iName = FILE_NAME_ADR(iName);
	Ragna.dos.FILE_READ_DX(iName,buff,offset);
}
static void FILE_READ(String iName,byte[] buff,int offset) {FILE_READ_ENT(iName,buff,offset);}
static void FILE_READ(String h,int l,String e,byte[] buff,int offset){ FILE_READ_NUMBER(h,l,e,buff,offset);}
void FILE_READ_DX(String iName,byte[] buff,int offset){
	iName = AB_CUT(iName);
	System.out.println("FName = "+iName);

	if(Work.DOS_MOUSE!=0){
		Mouse.MOUSE_PUSH();
		Mouse.MOUSE_ON();
		Mouse.MOUSE_PATTRN(24);
	}
	READ_ADDRESS = offset;
	READ_SEGMENT = buff;
	F_ADR = iName;
	F_SIZE = 0;
	READING = 1;
	try{
		BufferedInputStream fp;
		// Names starting with ".", including those built by SaveFileConstruct such as
		// "./RagnaSaveData/a.dat", are read from the file system; any other name is loaded as a
		// class resource relative to this class.
		if(iName.startsWith(".")){
			InputStream in = new FileInputStream(iName);
			fp = new BufferedInputStream(in);
		}else{
			URL url = this.getClass().getResource(iName);
			InputStream in = (InputStream)url.getContent();
			fp = new BufferedInputStream(in);		}
		// A single read call fills at most the space left after offset, so a file larger than that
		// space is cut off at the buffer end.
		F_SIZE = fp.read(buff, offset, buff.length-offset);
		fp.close();
	}catch(IOException e){
		e.printStackTrace();
	}
	READING = 0;
	// The pointer pattern is reset to 0 whatever DOS_MOUSE is, while the push/pop pair runs only
	// when DOS_MOUSE is nonzero.
	Mouse.MOUSE_PATTRN(0);
	if(Work.DOS_MOUSE!=0){
		Mouse.MOUSE_CLR();
		Mouse.MOUSE_POP();
	}
	PALETTE_CHECKP();
}
/**
 * Writes size bytes starting at offset, creating or overwriting the file. The name is resolved as
 * for a read, but the data always goes to the file system.
 */
static void FILE_WRITE_ENT(String iName,byte[] buff,int offset,int size){
	iName = FILE_NAME_ADR(iName);
	iName = AB_CUT(iName);
	System.out.println("Save = "+iName);
	
	if(Work.DOS_MOUSE!=0){
		Mouse.MOUSE_PUSH();
		Mouse.MOUSE_ON();
		Mouse.MOUSE_PATTRN(24);
	}
	F_ADR = iName;
	try{
		OutputStream out;
		out = new BufferedOutputStream(new FileOutputStream(iName));
		BufferedOutputStream fp = new BufferedOutputStream(out);
		fp.write(buff, offset, size);
		fp.flush();
		fp.close();
	}catch(IOException e){
		e.printStackTrace();
	}
	if(Work.DOS_MOUSE!=0){
		Mouse.MOUSE_CLR();
		Mouse.MOUSE_POP();
		Mouse.MOUSE_PATTRN(0);
	}
}
static void FILE_WRITE(String iName,byte[] segName,int off,int cnt){
	FILE_WRITE_ENT(iName,segName,off,cnt);
	}
//-------保存
static String save_folder = "./RagnaSaveData";
static String save_mark_file = "mark.sav";
static String save_rsc_folder = "save/";
static String save_rsc_mark = save_rsc_folder+save_mark_file;
	
	/**
	 * Makes sure ./RagnaSaveData and its mark.sav exist, copying mark.sav from the bundled save/
	 * resource in 1024-byte chunks when either is missing, then maps the name into that folder. It
	 * expects iName to start with "save/": "save/a.dat" becomes "./RagnaSaveData/a.dat". If the
	 * folder still does not exist, the name comes back unchanged and is later looked up as a
	 * resource.
	 */
	String SaveFileConstruct(String iName){
		File sf = new File(save_folder);
		File sfm = new File(save_folder+"/"+save_mark_file);
		if(!sf.exists() || !sfm.exists()){
			sf.mkdirs();
			try{
				URL url = this.getClass().getResource(save_rsc_mark);
				InputStream in = (InputStream)url.getContent();
				FileOutputStream out = new FileOutputStream(sfm);
				BufferedInputStream bis = new BufferedInputStream(in);
				BufferedOutputStream bos = new BufferedOutputStream(out); 
				byte[] buf = new byte[1024];int rf;
				while((rf=bis.read(buf, 0, 1024))!=-1){
					bos.write(buf, 0, rf);
				}
				bis.close();
				bos.close();
				
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		sf = new File(save_folder);
		if(sf.exists()){
			return save_folder+"/"+iName.substring(save_rsc_folder.length());
		}
		
		return iName;
	}
//-------------------------------------------------------------------------------------------------------------------------
	
static void ERROR_M(int U){
	System.out.println("ERROR_M = "+U);
	
	int A;
	Mouse.MOUSE_PUSH();
	Vram.DIS_S();
	Vram.ANALOG_AP_DAT(); //PALETTE
	Mouse.MOUSE_CLR();
	A = 3;
	Window.WINDOW(36,A);
	Tool.KEY_CL();
	Work.SSMRK = 0;
	Tos._MESS(3);
	Tos._MESS(U);
	Tool.INPUT_();
	Mouse.MOUSE_POP();		
}
//-------------------------------------------------------------------------------------------------------------------------

static String AB_CUT(String fName){
	int dp=fName.indexOf(":");
	if(dp>=0){
		fName = fName.substring(dp+1);
	}
	if(fName.substring(0,1).equals("\\")){
		fName = fName.substring(1);
	}
	fName = fName.replace('\\', '/');
	return fName;
}
//-------------------------------------------------------------------------------------------------------------------------

static String FILE_NAME_ADR(String iName){
	// Only names beginning with "save/" are redirected to the local save folder; all others pass
	// through unchanged.
	if(iName.startsWith("save/")){
		return Ragna.dos.SaveFileConstruct(iName);
	}
	return iName;
}

//---------------------------------------------------------------------------------------------------
static void PALETTE_CHECKP(){
	byte[] a = READ_SEGMENT;
	int p = READ_ADDRESS;

	if(a[p+0]==(byte)'A'&&a[p+1]==(byte)'n'){
		System.arraycopy(a, p+32, Work.AP_DAT, 0, 48);
		System.out.println("Load Analog");
	}else
	if(a[p+0]==(byte)'C'&&a[p+1]==(byte)'H'){
		System.arraycopy(a, p+4, Work.READ_PAT_SIZE, 0, 6);
	}
}

//-------------------------------------------------------------------------------------------------------------------------

static void FILE_READ_NUMBER(String h,int n,String e,byte[] buff,int offset){
		
	h = FILE_NAME_ADR_NUM(h,n,e);	

	Ragna.dos.FILE_READ_DX(h,buff,offset);
}

/**
 * Joins the prefix, a three-digit number with a dot, and the suffix: "DAT", 12 and "PAT" give
 * "DAT012.PAT".
 */
static String FILE_NAME_ADR_NUM(String h,int n,String e){
	DXFAC = new StringBuffer(32);
	TR_DC(DXFAC,h);
	TR_DC(DXFAC,AND_D(n));
	TR_DC(DXFAC,e);
	return DXFAC.toString();
}


static void TR_DC(StringBuffer b,String char12){
	b.append(char12);
	
}
//---------------------
static String AND_D(int D){
	// Pads with zeros and keeps the last three digits: 7 gives "0007" and then "007.", while 1234
	// keeps only "234.".
	String NUM_FAC = "000"+D;
	NUM_FAC = NUM_FAC.substring(NUM_FAC.length()-3,NUM_FAC.length())+".";
	return NUM_FAC;
}
//-------------------------------------------------------------------------------------------------------------------------
static void NEG_EDIT_K(byte[] src,int srcp,byte[] out,int outp){
				// Bytes 0 and 1 of the size record multiply to the plane size; bytes 2 and 3
				// multiply to the pattern count.
				int AL = Z80.getAL(Work.READ_PAT_SIZE,0);
				int AH = Z80.getAL(Work.READ_PAT_SIZE,1);
				int pl_size = AL*AH;
				int BL = Z80.getAL(Work.READ_PAT_SIZE,2);
				int BH = Z80.getAL(Work.READ_PAT_SIZE,3);
				NEG_EDIT_IN(src,srcp,out,outp, pl_size , BL*BH);
}
static void NEG_EDIT_S1(byte[] src,int srcp,byte[] out,int outp,int pl_size,int len){
				NEG_EDIT_IN(src,srcp,out,outp,pl_size , len);
}
static void NEG_EDIT(byte[] src,int srcp,byte[] out,int outp){
		// Works like NEG_EDIT_K but takes the sizes from bytes 4 to 7 of the source header and
		// skips that 16-byte header.
		int AL = Z80.getAL(src,srcp+4+0);
		int AH = Z80.getAL(src,srcp+4+1);
		int pl_size = AL*AH;
		int BL = Z80.getAL(src,srcp+4+2);
		int BH = Z80.getAL(src,srcp+4+3);
		srcp = srcp + 16;
		NEG_EDIT_IN(src,srcp,out,outp,pl_size , BL*BH);
	}
	
// Each pattern: 4 source planes become 1 mask plane (OR of all planes)
// followed by the 4 planes with pixels set in every plane cleared.
static void NEG_EDIT_IN(byte[] src,int srcp,byte[] out,int outp,int pl_size,int len){
	
		// These are plane offsets within one pattern, which is stored as four consecutive planes
		// of pl_size bytes.
		int PL_1 = 0;
		int PL_2 = pl_size;
		int PL_3 = pl_size*2;
		int PL_4 = pl_size*3;
		
		
		for(int i = 0;i<len;i++){			
			int si = srcp;
			
			int OU = outp;
			
			
			
			// The mask goes at OU and the four edited planes start at OU+pl_size; with pl_size 2
			// and len 3, 24 bytes are read and 30 written.
			for(int p = 0; p < pl_size; p++) out[OU+p] = (byte)(src[si+PL_1+p]|src[si+PL_2+p]|src[si+PL_3+p]|src[si+PL_4+p]);
									
			
			for(int p = 0; p < pl_size; p++){
				// Per pixel bit, planes 1,0,1,0 keep their bits with mask 1, while 1,1,1,1 gives
				// mask 1 and all four planes 0.
				int CH = ~(src[si+PL_1+p] &src[si+PL_2+p] &src[si+PL_3+p] &src[si+PL_4+p]);
				out[OU+PL_1+pl_size+p] = (byte)(src[si+PL_1+p]&CH);
				out[OU+PL_2+pl_size+p] = (byte)(src[si+PL_2+p]&CH);
				out[OU+PL_3+pl_size+p] = (byte)(src[si+PL_3+p]&CH);
				out[OU+PL_4+pl_size+p] = (byte)(src[si+PL_4+p]&CH);
			}
			
			
			
			// Advances by one pattern: five planes out for each four planes in.
			outp = outp + pl_size*5;
			srcp = srcp + pl_size*4;
		}
	}
static void NEG_EDIT_S2(byte[] src,int srcp,byte[] out,int outp,int pl_size){
			NEG_EDIT_IN2(src,srcp,out,outp,pl_size);
	}
	
	
/**
 * Uses Work.PAGE_BUFF as the source, reading the dimensions at iP+5 and iP+6 and the planes from
 * iP+16. It returns the next free output offset, so successive calls can be chained.
 */
static int NEG_EDIT2(int iP,byte[] out,int oP){
		byte[] src = Work.PAGE_BUFF;
		int AL = Z80.getAL(src,iP+5);
		int AH = Z80.getAL(src,iP+6);
		return NEG_EDIT_IN2(src,iP+16,out,oP,AL*AH);
	}

/**
 * Edits src in place as well as writing out. Per pixel bit, the first pass swaps 0000 and 1111,
 * the OR of the swapped planes becomes the mask, and the third pass clears pixels set in all four
 * planes. As a result, 0000 stays 0000 with mask 1, 1111 becomes 0000 with mask 0, and any other
 * value keeps its bits with mask 1.
 */
static int NEG_EDIT_IN2(byte[] src,int srcp,byte[] out,int outp,int pl_size){
	int si = srcp;
	for(int i = 0;i<pl_size;i++){
		byte CH = 0;
		byte CL = -1;
		
		for(int p = 0;p < 4;p++){
			CH |= src[si+pl_size*p];
			CL &= src[si+pl_size*p];		
		}
		CH ^= 255;
		CL ^= 255;
		for(int p = 0;p < 4;p++){
			src[si+pl_size*p] |= CH;
			src[si+pl_size*p] &= CL;
		}		
		si++;
	}
	
	si = srcp;
	for(int i = 0;i<pl_size;i++){
		byte CH = 0;
		for(int p = 0;p < 4;p++){
			CH |= src[si+pl_size*p];
		}
		// outp moves past the mask here, so the planes are copied right after it and the return
		// value points just past all five planes.
		out[outp++] = CH;
		si++;
	}
	
	si = srcp;
	for(int i = 0;i<pl_size;i++){
		byte CL = -1;
		for(int p = 0;p < 4;p++){
			CL &= src[si+pl_size*p];
		}
		CL ^= 255;
		for(int p = 0;p < 4;p++){
			src[si+pl_size*p] &= CL;
		}
		si++;
	}
	
	System.arraycopy(src, srcp, out, outp, pl_size*4);
	
	return outp + pl_size*4;
}
}

/*
 * Emulates a 640×400 sixteen-colour planar screen with two pages, each holding blue, red, green
 * and half planes one _plane apart, one bit per pixel and 80 bytes per row. Drawing methods write
 * into vram_act, while vram_disp is the page that is shown. SELECT and DISP_ record which page is
 * which, and the page-switching methods keep vram_act in step with them. refreshVram expands
 * vram_disp into an 8-bit indexed raster whose colour model the ANALOG methods rebuild from clut.
 * Palette fades run through AP_MOV, which is installed in Work.SUBADR.
 */
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

public class Vram {
	static final int _vram_size_x=640;
	static final int _vram_size_y=400;
	
	/**
	 * Offset between planes; one plane needs 80×400 = 32000 bytes, so it fits in 0x8000.
	 */
	static final int _plane =0x08000;
	/**
	 * Two pages of four planes each; SELECT and DISP_ index this array, so they must stay 0 or 1.
	 */
	static byte[][] _vram = new byte[2][0x20000];
	static byte[] vram_act = _vram[0];
	static byte[] vram_disp = _vram[0];
	
	/**
	 * Sixteen palette entries of three bytes, laid out as the red, green, blue triplets that
	 * IndexColorModel reads.
	 */
	static byte[] clut = new byte[0x30];
	
	static final int _blue =           0x0000;
	static final int _red  =_plane*1   ;
	static final int _green=_plane*2   ;
	static final int _half =_plane*3   ;
	static final int _p_max=_plane*4   ;
	
	static IndexColorModel now_color;
	static BufferedImage now_image;
	static DataBufferByte vram_pixel;
	static WritableRaster vram_raster;
	
	static void setupVram(){
		// The raster wraps this buffer, so writing its bytes changes now_image without rebuilding
		// it.
		vram_pixel=new DataBufferByte(_vram_size_x*_vram_size_y,1);
		vram_raster = WritableRaster.createPackedRaster(vram_pixel,
				_vram_size_x,_vram_size_y,8,null);
		ANALOG_AP_DAT();
	}
	
	static void resetVram(){
		// Rebuilt on each palette change, because an IndexColorModel cannot be changed once made.
		now_color=new IndexColorModel(8,16,clut,0,false);
		now_image=new BufferedImage(now_color,vram_raster,false,null);
	}
	
	static void refreshVram(){
		if(vram_pixel==null)return;
		
		int _bc,_rc,_gc,_hc;
		int _bp,_rp,_gp,_hp;
		byte[] pixel=vram_pixel.getData();
		int vp=0,pm;
		int idx=0;
		
		
		// Each of the 80 bytes in a row gives 8 pixels, most significant bit leftmost; for example
		// blue 0x80 and green 0x80 make the first pixel index 1|4 = 5.
		for(int py=0;py<_vram_size_y;py++){
		for(int px=0;      px<80 ;px++){
			_bp=vram_disp[vp +_blue ];
			_rp=vram_disp[vp +_red];
			_gp=vram_disp[vp +_green];
			_hp=vram_disp[vp +_half];
			vp++;
			
			for(pm=0x80;pm!=0;pm>>=1){
				_bc=((_bp & pm)!=0)?1:0;
				_rc=((_rp & pm)!=0)?2:0;
				_gc=((_gp & pm)!=0)?4:0;
				_hc=((_hp & pm)!=0)?8:0;
				
				pixel[idx]=(byte)(_bc|_rc|_gc|_hc);
				idx++;
			}
		}
		}
	}
	
	static Image loadVram(){
		refreshVram();
		return now_image;
	}
	
	static byte[] S_VRAM_THROUGH(){
		return(vram_act);
	}
	
	static void ACT_(){
		SELECT^=0x01;
		vram_act=_vram[SELECT];
	}
	
	/**
	 * Makes the page opposite x active, for example x = 0 selects page 1.
	 */
	static void ACMD1(int x){
		SELECT=x ^ 0x01;
		vram_act=_vram[SELECT];
	}
	
	static void ACMD2(int x){
		SELECT=x;
		vram_act=_vram[SELECT];
	}
	
	
	/**
	 * Changes only vram_act and leaves SELECT alone, so a later ACT_ toggles from the old SELECT.
	 */
	static void OUT_A6H(int x){
		vram_act=_vram[x];
	}
	
	
	static int SELECT=0x00;
	static int DISP_=0x00;
	
	static void DIS_M(){      /* 表示ページを切り替えてマウスを描く */
		DIS_S();
		Comm.MOUSE_WRT();
	};
	
	static void DIS_S(){
		Tool.SCAN_();
		DIS_();
	};
	
	static void DIS_(){
		DISP_=SELECT;
		vram_disp=_vram[DISP_];
	};
	
	static void ACT_D(){     /* DISPLAY に戻す */
		ACMD2(DISP_);
	};
	
	static void ACT_P(){
		ACMD1(DISP_);
	};
	
	static void ACT2DISP(){      /* act vram を disp vram へ */
		vram_act=vram_disp;
	};
	
	static void ACT2DISP(int x){      /* act vram を その vram へ */
		vram_act=_vram[x];
	};
	
	static void CLS_2(){
		for(int c=0;c<_p_max;c++){
			vram_act[c]=0x00;
		}
	}
	
	/**
	 * Copies all four planes of the selected page onto the other page.
	 */
	static void SC_COPY_(){
		byte[] source=_vram[SELECT         ];
		byte[] dest  =_vram[SELECT^0x01    ];
		System.arraycopy(source,0,dest,0,_p_max);
	}
	
	/**
	 * Takes the block off the active page, toggles to the other page to write it, then toggles
	 * back; the mouse is cleared first so it is not copied with the block.
	 */
	static void CUT_COPY_(int _VRAM,int _DES,int _WD,int _CL){
		Mouse.MOUSE_PUSH();
		Mouse.MOUSE_CLR();
		Tool.TRANS_VM(_VRAM,Work.PAGE_BUFF,_plane,_WD,_CL,79);
			ACT_();
		Tool.TRANS_MV(Work.PAGE_BUFF,_plane,_DES,_WD,_CL,47);
			ACT_();
		Mouse.MOUSE_POP();
	}
	
	static int BOX_FULL(int _VRAM,int _BX,int _CL){
			/*  ＢＯＸ ＦＵＬＬ   */
			int bx=Work.BF_INDEX-_BX;
			int pBU=Work.BF_COLOR & 0x01;
			int pRU=Work.BF_COLOR & 0x02;
			int pGU=Work.BF_COLOR & 0x04;
			int pHU=Work.BF_COLOR & 0x08;
			
			// A set colour bit writes the pattern and a clear bit writes its inverse; with
			// BF_COLOR 5 and pattern 0xff, the planes get ff, 00, ff, 00, which is colour 5.
			byte pBlue =(byte)((pBU!=0)?Work.BF_PATTRN:(~Work.BF_PATTRN));
			byte pRed  =(byte)((pRU!=0)?Work.BF_PATTRN:(~Work.BF_PATTRN));
			byte pGreen=(byte)((pGU!=0)?Work.BF_PATTRN:(~Work.BF_PATTRN));
			byte pHalf =(byte)((pHU!=0)?Work.BF_PATTRN:(~Work.BF_PATTRN));
			
			// Fills _CL*2 rows and returns the address after the last one, so calls can be
			// chained.
			for(int cl=_CL;cl>0;cl--){
				for(int x=0;x<2;x++){
					for(int cx=0;cx<_BX;cx++){
						vram_act[_VRAM + _blue ]=pBlue ;
						vram_act[_VRAM + _red  ]=pRed  ;
						vram_act[_VRAM + _green]=pGreen;
						vram_act[_VRAM + _half ]=pHalf ;
						
						_VRAM++;
					}
					
					_VRAM+=bx;
					int ah=Work.BF_ROLL;
				}
			}
			// Resets the fill settings, so each call uses them only once.
			BOX_FULL_INIT();
		
		return(_VRAM);
	}
	
	
	static void BOX_FULL_INIT() {
		Work.BF_COLOR	 =	0x00;
		Work.BF_PATTRN   =0xff;
		Work.BF_MASK     =0x00;
		Work.BF_INDEX    =80;
		Work.BF_ROLL     =0;
	}
	
	
	
	
	
	static void SCFADE(int _VRAM,int _WD,int _CL,int _TM        ){ SCFADE_(_VRAM,_WD,_CL,_TM,0           ,8);}
	static void SCFADE(int _VRAM,int _WD,int _CL,int _TM,int _CO){ SCFADE_(_VRAM,_WD,_CL,_TM,_CO         ,8);}
	static void SCFADE_2(int _VRAM,int _WD,int _CL,int _TM,int _CO){ SCFADE_(_VRAM,_WD,_CL,_TM,_CO         ,8);}
	static void SCFADE2(int _VRAM,int _WD,int _CL,int _TM,int _CO,int _ST){ SCFADE_(_VRAM,_WD,_CL,_TM,_CO,_ST);}
	static void SCFADE_(int _VRAM,int _WD,int _CL,int _TM,int _CO,int _ST){
		GRCG EGC=new GRCG(_CO);
			// A one-bit mask that rotates right by 3 per step; (v|v<<8)>>3 turns 0x01 into 0x20.
			// Since 3 and 8 share no factor, eight steps pass through all eight bit positions.
			int bp=1;
			for(int x=0;x<_ST;x++){
				int a=_VRAM;
				Tool.TIME_I(_TM);                   /* TIME */
				int si=bp;
				for(int lopy4=0;lopy4<8;lopy4++){
					int b=a;
					// b moves 640 bytes, which is 8 rows, so each pass of lopy4 covers one row in
					// every 8-row band, for _CL bands.
					for(int lopy2=0;lopy2<_CL;lopy2++){
						for(int lopx2=0;lopx2<_WD;lopx2++){
							EGC.write(b+lopx2,(byte)si);
							/* 1バイト内で右に回転 */
							si=(((si | si<<8)>>1 ) & 0xff);
						}
						b+=640;
					}
					si=(((si | si<<8)>>3 ) & 0xff);
					
					a+=80;
				}
				
				bp=(((bp | bp<<8)>>3 ))& 0xff;
				
			}
	};
	
	/* 指定色 color のドットだけを _DUB の色に塗り替える */
	static void COLOR_CHANGE(int _VRAM,int _WD,int _CL,int color,int _DUB){
		// Rows count in pairs, like BOX_FULL. A pixel whose four plane bits equal color gets
		// _DUB's bits; for example color 5 and _DUB 2 clear blue and green and set red.
		for(int line=0;line<_CL*2;line++){
			int PB=_VRAM+_blue ;
			int PR=_VRAM+_red  ;
			int PG=_VRAM+_green;
			int PH=_VRAM+_half ;
			for(int cx=0;cx<_WD;cx++){
				byte VB=vram_act[PB];
				byte VR=vram_act[PR];
				byte VG=vram_act[PG];
				byte VH=vram_act[PH];
				
				int VGB = 0x80;
				for(int m=0;m<8;m++){
					int ref  =(VB  & VGB)!=0?Z80.Bit0:0;
					ref |=(VR  & VGB)!=0?Z80.Bit1:0;
					ref |=(VG  & VGB)!=0?Z80.Bit2:0;
					ref |=(VH  & VGB)!=0?Z80.Bit3:0;
					
					if(ref == color){
						int unmask=~VGB;
						if((_DUB & 0x01)==0)VB&=unmask;  else VB|=VGB;
						if((_DUB & 0x02)==0)VR&=unmask;  else VR|=VGB;
						if((_DUB & 0x04)==0)VG&=unmask;  else VG|=VGB;
						if((_DUB & 0x08)==0)VH&=unmask;  else VH|=VGB;
					}
					VGB>>=1;
				}
				
				vram_act[PB++]=VB;
				vram_act[PR++]=VR;
				vram_act[PG++]=VG;
				vram_act[PH++]=VH;
			}
			_VRAM+=80;
		}
	}
	
	static void PUT_PATTRN(byte[] _PAT,int si,int _VRAM,int _WD,int _CL){
		// _PAT holds all of the blue block first, then red, green and half; si keeps going across
		// planes, so 4×_WD×_CL bytes are read.
		for(int lopx=0;lopx<_p_max;lopx+=_plane){
			int a=_VRAM;
			for(int lopy=0;lopy<_CL;lopy++){
				int di=a;
				for(int x=0;x<_WD;x++){
					vram_act[lopx+di]=_PAT[si];
					si++;
					di++;
				}
				a+=80;
			}
		}
	}
	
	
	static void ANALOG_AP_DAT(){
		int sel=0;
		ANALOG(Work.getAP_DAT(),sel);
	}
	
	static void ANALOG(byte[] DAT,int si) {
		for(int cx=0;cx<16;cx++) {
			// The first byte of each triplet ends up as blue, the second as red and the third as
			// green.
			int BH=DAT[si+cx*3+0] & 0xff;
			int DH=DAT[si+cx*3+1] & 0xff;
			int RH=DAT[si+cx*3+2] & 0xff;
			
			Work.NOW_PAL[cx*3+0]=(byte)BH;
			Work.NOW_PAL[cx*3+1]=(byte)DH;
			Work.NOW_PAL[cx*3+2]=(byte)RH;
			
			//グレースケール
			if(Tos.BIT_BIT(5)!=0) {
				// Weighted grey over 16; full white 15,15,15 gives (135+75+30)/16 = 15.
				int RB=(RH*9+DH*5+BH*2)/16;
				BH=RB;
				DH=RB;
				RH=RB;
			}
			
			// Widens a 4-bit level to 8 bits, for example 0x0A becomes 0xAA.
			BH|=(BH<<4);
			DH|=(DH<<4);
			RH|=(RH<<4);
			
			clut[cx*3+0]=(byte)DH;
			clut[cx*3+1]=(byte)RH;
			clut[cx*3+2]=(byte)BH;
		}
		resetVram();
	}
	
	static void ANALOG(int[] DAT) {
		for(int cx=0;cx<16;cx++) {
			int BH=DAT[cx*3+0] & 0xff;
			int DH=DAT[cx*3+1] & 0xff;
			int RH=DAT[cx*3+2] & 0xff;
			
			Work.NOW_PAL[cx*3+0]=(byte)BH;
			Work.NOW_PAL[cx*3+1]=(byte)DH;
			Work.NOW_PAL[cx*3+2]=(byte)RH;
			
			BH|=(BH<<4);
			DH|=(DH<<4);
			RH|=(RH<<4);
			
			clut[cx*3+0]=(byte)DH;
			clut[cx*3+1]=(byte)RH;
			clut[cx*3+2]=(byte)BH;
		}
		
		resetVram();
	}
	
	static void ANALOG_FADE(byte[] DAT,int si,int CL){
		// CL is the number of proc calls between palette steps; AP_BUF receives the 48 target
		// bytes.
		CL&=0x7f;
		Work.ACCNT=CL;
		Work.AFCNT=CL;
			
			System.arraycopy(DAT,si,Work.AP_BUF,0,0x30);
			
			Work.SUBADR=new AP_MOV();
	}
	
	static class AP_MOV extends Entry{
		@Override
		void proc() {
			// Every component moves at most one level per step, so the longest fade needs 15
			// steps.
			if(--Work.AFCNT==0) {
				Work.AFCNT =Work.ACCNT;
				
				byte[] V_NOW=Work.NOW_PAL;
				byte[] ANAL=Work.AP_BUF;
				int b=0;
				
				
				for(int cx=0;cx<16;cx++) {
					b+=P_MOV(V_NOW,ANAL,cx*3+0);
					b+=P_MOV(V_NOW,ANAL,cx*3+1);
					b+=P_MOV(V_NOW,ANAL,cx*3+2);
				}
				
				
				/* 移動回数がなければ delete */
				if(b  == 0)Work.SUBADR  = null;
					
					
				// Runs even on the last step, so the final palette is applied before the fade is
				// removed.
				Vram.ANALOG(Work.NOW_PAL,0);
			}
		}
		
		/* 移動 */
		int P_MOV(byte[] now,byte[] anal,int cx) {
			int b = 0;
			
			// Only low nibbles are compared; now 3 and target 7 take four moves, and the fifth
			// call returns 0.
			int REG=now[cx]& 0xf;
			int REG2=anal[cx]& 0x0f;
			
			if(REG!=REG2) {
				b=1;
				if(REG<REG2) {
					REG++;
				}else {
					REG--;
				}
			}
			
			now[cx]=(byte)(REG&0x0f);
			return(b);
		}
	}
	
	static void ANALOG_WAIT() {
		// Blocks until AP_MOV, or anything else, clears Work.SUBADR.
		while(Work.SUBADR!= null) {
			Ragna.main_loop._sync();
		}
	}
	
	
	/* ISO-2022-JP の漢字エスケープ + 2バイトの文字コード */
	static byte[] ktext={0x1b, 0x24, 0x42, 00, 00};
	static void KPUT_(int di,int be){
		// In double-face mode the glyph is drawn on the other page first, and the page is then
		// toggled back.
		if(Work.DUBLE_FACE!=0) {
			ACT_();
			KPUT_SINGLE_(di,be);
			ACT_();
		}
		
		KPUT_SINGLE_(di,be);
	}
	
	
	static void KPUT_SINGLE_(int di,int be){
		BufferedImage font_image=new BufferedImage(16,16,BufferedImage.TYPE_BYTE_GRAY);
		Graphics g =font_image.getGraphics();
		
		// Stays "X" if the escape sequence fails to decode.
		String kput="X";
		try {
			
			ktext[3]=(byte)((be >>8)&0xff);
			ktext[4]=(byte)((be  )&0xff);
			kput=new String(ktext, "ISO-2022-JP");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Font font=new Font("ＭＳ ゴシック",Font.PLAIN,(Work.F_TYPE==1)?10:16);
		g.setFont(font);
		g.drawString(kput, 0, 15);
		g.dispose();
		
		WritableRaster raster=font_image.getRaster();
		DataBufferByte buffer=(DataBufferByte) raster.getDataBuffer();
		byte[] kimg=buffer.getData();
		
		int color=Work.OLINE_COL;
		
		byte B=(byte)(((color & 1)!=0)?0xff:0);
		byte R=(byte)(((color & 2)!=0)?0xff:0);
		byte G=(byte)(((color & 4)!=0)?0xff:0);
		byte H=(byte)(((color & 8)!=0)?0xff:0);
		
		
		// The glyph is 16 rows of two bytes; di moves on 2 and then 78, so it lands on the next
		// row. Blank pixels leave VRAM untouched, and set pixels take OLINE_COL's plane bits.
		for(int y=0;y<16;y++) {
			for(int x=0;x<2;x++) {
				int si=128;
				for(int c=0;c<8;c++) {
					int mask=0xff ^ si;
					if(kimg[y * 16 + x * 8 + c]!=0) {
						if(B!=0) {
							vram_act[di + _blue ]|=si;
						}else {
							vram_act[di + _blue ]&=mask;
						}
						
						if(R!=0) {
							vram_act[di + _red  ]|=si;
						}else {
							vram_act[di + _red  ]&=mask;
						}
						
						if(G!=0) {
							vram_act[di + _green]|=si;
						}else {
							vram_act[di + _green]&=mask;
						}
						
						if(H!=0) {
							vram_act[di + _half ]|=si;
						}else {
							vram_act[di + _half ]&=mask;
						}
					}
					si >>=1;
				}
				di++;
			}
			di+=80-2;
		}
		
		
	}
	
	
	static void PN_NOT(int bx,int dx) {
		
		// Starts 320 bytes, which is 4 rows, above bx.
		bx-=320;
		
		// COS_ offsets 0, 0x18 and 0x30 choose 24-byte columns for the left end, the middle and
		// the right end; dx = 5 draws 1 + 2 + 1 bytes.
		WRTY(bx++,0x00);
		
		for(int cx=0;cx<dx-3;cx++)WRTY(bx++,0x18);
		
		WRTY(bx++,0x30);
	}
	
	
	static void WRTY(int bx,int dx)  {
		int PPLANE=0;
		
		for( int lopy=0;lopy<24;lopy++) {
			
			// XOR on the blue plane only, so a second call with the same arguments undoes the
			// first.
			vram_act[PPLANE+ bx +80*lopy] ^= Work.COS_[dx+lopy];
		}
		
	}
	
}

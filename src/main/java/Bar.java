/**
 * Sizes and positions a scroll-bar knob from a content total, visible count and position, and
 * keeps the results in shared static fields. It then draws the track and knob into Work.OVER_BUFF
 * with one of two pattern sets.
 */
public class Bar {

static final int BAR_DAT1=   16;
static final int BAR_DAT2=   96;
static final int BAR_DAT3=  176;
static final int BAR_DAT4=  256;
static final int BAR_DAT5=  336;
static final int BAR_DAT6=  416;
static final int BAR_DAT7=  496;
static final int BAR_DAT8=  576;
static final int BAR_DAT9=  656;
static final int BAR_DAT10= 736;

static int BAR_ITI;
static int BAR_LEN;
static int BAR_WIN;


void SCROL_BAR(int bx,int cx,int dx,int ah,int al,int bp) {
	BAR_WIN=al;
	if (bx<=ah) {
		BAR_LEN=al;
		BAR_ITI=0;
	} else {
		// Knob length scales the track by visible over total, e.g. al=20, ah=5, bx=50 gives 2,
		// floored at 2 so both end caps fit.
		int ax=al*ah/bx;
		if (ax<2) ax=2;
		BAR_LEN=ax;
		// Offset rounds up, e.g. al=20, cx=7, bx=50 gives (140+49)/50=3.
		int len_ah=(al*cx+(bx-1))/bx;
		// keep the knob inside the window
		if (BAR_WIN-BAR_LEN<len_ah) len_ah=BAR_WIN-BAR_LEN;
		BAR_ITI=len_ah;
	}
	// A bp of 1 selects BAR_DISP_Y; any other value selects BAR_DISP_T.
	if (bp==1)
		BAR_DISP_Y(dx);
	else
		BAR_DISP_T(dx);
}

void BAR_DISP_Y(int dx) {
	Vram.PUT_PATTRN(Work.OVER_BUFF,BAR_DAT4,dx,1,16) ;
	int c;
	// The track is drawn first so the knob patterns overwrite it.
	for( c=1; c<BAR_WIN; c++ ){
	Vram.PUT_PATTRN(Work.OVER_BUFF,BAR_DAT5,dx+c,1,16) ;
}
	dx=BAR_ITI+dx;
	Vram.PUT_PATTRN(Work.OVER_BUFF,BAR_DAT1,dx,1,16) ;
	// A BAR_LEN of 2 skips this loop, leaving just the two caps.
	for( c=1; c<BAR_LEN-1; c++ ){
		Vram.PUT_PATTRN(Work.OVER_BUFF,BAR_DAT3,dx+c,1,16) ;
	}
	Vram.PUT_PATTRN(Work.OVER_BUFF,BAR_DAT2,dx+(BAR_LEN-1),1,16) ;
}


void BAR_DISP_T(int dx) {
	Vram.PUT_PATTRN(Work.OVER_BUFF,BAR_DAT9,dx,2,8) ;
	int c;
	for( c=1; c<BAR_WIN; c++ ){
		// Each cell advances 8*80 buffer units, where BAR_DISP_Y advances by 1.
		Vram.PUT_PATTRN(Work.OVER_BUFF,BAR_DAT10,dx+c*8*80,2,8) ;
	}
	dx=BAR_ITI*8*80+dx;
	Vram.PUT_PATTRN(Work.OVER_BUFF,BAR_DAT6,dx,2,8) ;
	for( c=1; c<BAR_LEN-1; c++ ){
		Vram.PUT_PATTRN(Work.OVER_BUFF,BAR_DAT8,dx+c*8*80,2,8) ;
	}
	Vram.PUT_PATTRN(Work.OVER_BUFF,BAR_DAT7,dx+((BAR_LEN-1)*8*80),2,8) ;
	 
	return;
}

}

// ピクセル関係の処理

public class PSet {
	static void PSET_( int offset, int x,int y,int color ) {
		GRCG  egc;
		int   addr;
		byte  bit;
		egc = new GRCG( color );
		// Memory is laid out 80 bytes per row and 8 pixels per byte, so x=13, y=2 gives 160+1=161,
		// plus offset.
		addr = y*80+x/8+offset;

		// The leftmost pixel is the high bit: x=13 gives x&7=5, so the mask is 0x80>>5=0x04.
		bit = (byte)( 0x80>>(x&7) );
		egc.write( addr, bit );
		return;
	}
	
	static void LINE_( int x0, int y0, int x1, int y1, int color ){
		ThinkDDA dda = new ThinkDDA( x0, y0, x1, y1 );
		ThinkDDA.Pair pair;
		do{
			// Each point is plotted before the end check, so a zero-length line still draws one
			// pixel.
			PSET_( 0, x0, y0, color );
			if( dda.isBLzero() ){ return; }
			pair = dda.OneStep();
			x0 += pair.delta_x;
			y0 += pair.delta_y;
		}while( !dda.isDecBLzero() );
		return;
	}

	// 四角形を描く
	static void BOXLINE_( int x0, int y0, int x1, int y1, int color ) {
		// The edges are drawn in this order, so each corner is plotted twice.
		LINE_( x0, y0, x0, y1, color );
		LINE_( x0, y1, x1, y1, color );
		LINE_( x1, y1, x1, y0, color );
		LINE_( x1, y0, x0, y0, color );
		return;
	}
}

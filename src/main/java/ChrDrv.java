/**
 * Draws sprite patterns into the planar buffer, which has 80 bytes per scanline and planes 32768
 * bytes apart. A pattern lying wholly inside the window is copied whole; one that crosses an edge
 * is clipped by byte column and by 8-line row. Source data is a mask plane followed by four colour
 * planes, and the GRCG writers pass the source index along so each call starts on the next plane.
 * A nonzero Work.NEG_COL adds a shadow plane built in Work.PMEM_PAGE. OVER_CUT separately ANDs a
 * pattern copied into Work.OVER_BUFF with map chip masks and leaves the result in
 * OVER_CUT_BP/OVER_CUT_BX.
 */
public class ChrDrv {
	static byte[] OVER_CUT_BP;
	static int OVER_CUT_BX;

	static void PATTRN_WRT( byte[] buf, int idx, int dstAdr, int x, int y, int ch, int cl ){
		// Example: x=20, ch=4 gives 24 < 66, so the fast path runs; x=64, ch=4 gives 68, so the
		// clipped path runs with coordinates made relative to the window corner (16,16).
		if( x<16 || x+ch >= 66 || y< 16 || y+cl >= 57 ){
			FRAME_WRT( buf, idx, dstAdr, x-16, y-16, ch, cl );
		    return;
		}
		COMP_WRITE( buf, idx, dstAdr, ch, cl );
	}
	
	static void PATTRN_WRT2( byte[] buf, int idx, int dstAdr, int x, int y, int ch, int cl ){
		if( x<48 || x+ch >= 125 || y< 32 || y+cl >= 79 ){
			FRAME_WRT2( buf, idx, dstAdr, x-48, y-32,ch,cl );
			return;
		}
		COMP_WRITE( buf, idx, dstAdr, ch, cl );
	}
	
	// Source holds a mask plane followed by the B, R, G and H planes, each ch*cl*8 bytes.
	static void COMP_WRITE( byte[] buf, int idx, int dstAdr, int ch, int cl ){
		if( Work.NEG_COL != 0 ){ 
			COMP_WRITE_S( buf, idx, dstAdr, ch, cl );
		    return;
		}
		byte[] sbuf = buf;
		int si = idx;
		byte[] dbuf = Vram.vram_act;
		int di = dstAdr;
		int si_n = si;
		// Each plane is ch*cl*8 bytes; for ch=2, cl=3 that is 48, so B starts at idx+48 and H at
		// idx+192.
		int si_b = si + ch * cl * 8;
		int si_r = si + ch * cl * 8 * 2;
		int si_g = si + ch * cl * 8 * 3;
		int si_h = si + ch * cl * 8 * 4;
		
		int adr_b = di;
		int adr_r = di + 32768;
		int adr_g = di + 65536;
		int adr_h = di + 98304;

		for( int y=0; y<cl; y++ ){
			for( int i=0; i<8; i++ ){
				for( int j=0; j<ch; j++ ){
					// The mask byte clears destination bits and the colour byte ORs new ones in,
					// so a zero mask byte with zero colour leaves the background unchanged.
					dbuf[adr_b + j] = (byte)( dbuf[adr_b + j] & ~sbuf[si_n + j] | sbuf[si_b + j] );
					dbuf[adr_r + j] = (byte)( dbuf[adr_r + j] & ~sbuf[si_n + j] | sbuf[si_r + j] );
					dbuf[adr_g + j] = (byte)( dbuf[adr_g + j] & ~sbuf[si_n + j] | sbuf[si_g + j] );
					dbuf[adr_h + j] = (byte)( dbuf[adr_h + j] & ~sbuf[si_n + j] | sbuf[si_h + j] );
				}

				// One pass of the i loop is one scanline; eight of them make one cl row.
				adr_b += 80;
				adr_r += 80;
				adr_g += 80;
				adr_h += 80;
				si_n += ch;
				si_b += ch;
				si_r += ch;
				si_g += ch;
				si_h += ch;
			}
		}
	}
	
	static void COMP_WRITE_S( byte[] buf, int idx, int dstAdr, int ch, int cl ){
		int si = idx;

		byte[] sbuf = buf;
		int di = dstAdr;
		// The shadow must exist in PMEM_PAGE before it is drawn below.
		MAKE_NEGSHADOW( sbuf, idx, ch, cl );

		
		GRCG egc = new GRCG( 0 );
		egc._ON_MD( Work.NEG_COL, 192 );
		// V_TRNS returns the index just past the plane it wrote, which moves si on to the B plane.
		si = V_TRNS( egc, sbuf, si, di, ch, cl );

		egc._ON_MD( 0, 192 );
		// The returned index is discarded so si still points at the B plane for the colour passes.
		V_TRNS( egc, Work.PMEM_PAGE, 983040, di, ch, cl );
			
		egc._ON_MD( 15, 206 );
		si = V_TRNS( egc, sbuf, si, di, ch, cl );

		egc._ON_MD( 15, 205 );
		si = V_TRNS( egc, sbuf, si, di, ch, cl );

		egc._ON_MD( 15, 203 );
		si = V_TRNS( egc, sbuf, si, di, ch, cl );

		egc._ON_MD( 15, 199 );
		V_TRNS( egc, sbuf, si, di, ch, cl );
	}
	
	// ORs the four colour planes together into the shadow work area.
	static void MAKE_NEGSHADOW( byte[] sbuf, int idx, int ch, int cl ){
		int bp = ch * cl * 8;
		// Skips the mask plane; the loop then reads the B, R, G and H planes back to back.
		int si = idx + bp;
		
		for(int i=0; i<4; i++ ){
			// di restarts on every pass so all four planes fold into the same bp bytes, and pass 0
			// copies rather than ORs so stale data is overwritten.
			int di = 983040;
			for(int j=0; j<bp; j++ ){
				if(i==0){
					Work.PMEM_PAGE[di] = sbuf[si];
				}else {
					Work.PMEM_PAGE[di] |= sbuf[si];
				}
				di++;
				si++;
			}
		}
	}
	
	static int V_TRNS( GRCG egc, byte[] d_buf, int idx, int dstAdr, int ch, int cl ){
		int g_count = cl * 8;
		int si = idx;
		int di = dstAdr;
		int cx = ch;
	
		for(int i=0; i<g_count; i++ ){
			for(int j=0; j<cx; j++ ){
				egc.write( di, d_buf[si] );
				di++;
				si++;
			}
			// Net step is 80-cx, landing on the start of the next scanline below.
			di += 80;
			di -= cx;
		}
		return (si);
	}
	
	
	static void FRAME_WRT( byte[] buf, int idx, int dstAdr, int x, int y, int ch, int cl ){
		int si = idx;
		GRCG egc = new GRCG( 0 );
		egc._ON_MD( 0, 192 );
		si = SS_CUT( egc, buf, si, dstAdr, ch, cl, x, y );

		egc._ON_MD( 15, 206 );
		si = SS_CUT( egc, buf, si, dstAdr, ch, cl, x, y );

		egc._ON_MD( 15, 205 );
		si = SS_CUT( egc, buf, si, dstAdr, ch, cl, x, y );

		egc._ON_MD( 15, 203 );
		si = SS_CUT( egc, buf, si, dstAdr, ch, cl, x, y );

		egc._ON_MD( 15, 199 );
		SS_CUT( egc, buf, si, dstAdr, ch, cl, x, y );
	}
					
	// Writes one plane, skipping columns and 8-line rows that fall outside the frame.
	static int  SS_CUT( GRCG egc, byte[] d_buf, int idx, int dstAdr, int ch, int cl, int x, int y ){
		int si = idx;
		int di = dstAdr;
		int ax = x;

		for(int i=0; i<ch; i++ ){
			// Only columns 0..48 and rows 0..39 are written; for x=-2 the first two columns are
			// skipped.
			if( ax>=0 && ax<49 ){
				int bp = y;
				int s = si + i;
				int d = di + i;
				for(int j=0; j<cl; j++ ){
					if( bp>=0 && bp<40 ){
						for(int k=0; k<8; k++ ){
							egc.write( d, d_buf[s] );
							s += ch;
							d += 80;
						}
					} else {
						// A hidden row still advances source and destination by eight lines so
						// later rows stay aligned.
						s += ch * 8;
						d += 80 * 8;
					}
					bp++;
				}
			}
			ax++;
		}
		
		// The result is computed from the plane size because s is local to each column.
		return( si + ( ch * cl * 8 ) );
	}
				
	static void FRAME_WRT2( byte[] buf, int idx, int dstAdr, int x, int y, int ch, int cl ){
		if( Work.NEG_COL != 0 ){
			FRAME_WRT2_S( buf, idx, dstAdr, x, y, ch, cl );
		    return;
		}
		int si = idx;
		GRCG egc = new GRCG( 0 );
		egc._ON_MD( 0, 192 );
		si = SS_CUT2( egc, buf, si, dstAdr, ch, cl, x, y );

		egc._ON_MD( 15, 206 );
		si = SS_CUT2( egc, buf, si, dstAdr, ch, cl, x, y );

		egc._ON_MD( 15, 205 );
		si = SS_CUT2( egc, buf, si, dstAdr, ch, cl, x, y );

		egc._ON_MD( 15, 203 );
		si = SS_CUT2( egc, buf, si, dstAdr, ch, cl, x, y );

		egc._ON_MD( 15, 199 );
		SS_CUT2( egc, buf, si, dstAdr, ch, cl, x, y );
	}
	
	static void FRAME_WRT2_S( byte[] buf, int idx, int dstAdr, int x, int y, int ch, int cl ){
		int si = idx;
		MAKE_NEGSHADOW( buf, idx, ch, cl );
		
		GRCG egc = new GRCG( 0 );
		egc._ON_MD( Work.NEG_COL, 192 );
		si = SS_CUT2( egc, buf, si, dstAdr, ch, cl, x, y );

		egc._ON_MD( 0, 192 );
		SS_CUT2( egc, Work.PMEM_PAGE, 983040, dstAdr, ch, cl, x, y );
	
		egc._ON_MD( 15, 206 );
		si = SS_CUT2( egc, buf, si, dstAdr, ch, cl, x, y );

		egc._ON_MD( 15, 205 );
		si = SS_CUT2( egc, buf, si, dstAdr, ch, cl, x, y );

		egc._ON_MD( 15, 203 );
		si = SS_CUT2( egc, buf, si, dstAdr, ch, cl, x, y );

		egc._ON_MD( 15, 199 );
		SS_CUT2( egc, buf, si, dstAdr, ch, cl, x, y );
	}

	static int  SS_CUT2( GRCG egc, byte[] d_buf, int idx, int dstAdr, int ch, int cl, int x, int y ){
		int si = idx;
		int di = dstAdr;
		int bx = x;
	
		for(int i=0; i<ch; i++ ){
			// Same clipping as SS_CUT, with a window of 76 columns and 46 rows.
			if( bx>=0 && bx<76 ){
				int dx = y;
				int s = si + i;
				int d = di + i;
				for(int j=0; j<cl; j++ ){
					if( dx>=0 && dx<46 ){
						for(int k=0; k<8; k++ ){
							egc.write( d, d_buf[s] );
							s += ch;
							d += 80;
						}
					} else {
						s += ch * 8;
						d += 80 * 8;
					}
					dx++;
				}
			}
			bx++;
		}
		return( si + (ch*cl*8) );
	}
	
	static void PATTRN_WRT_NEG( byte[] buf, int idx, int dstAdr, int x, int y, int ch, int cl ){
		if( x<16 || x+ch >= 66 || y< 16 || y+cl >= 57 ){
			FRAME_WRT_NEG( buf, idx, dstAdr, x-16, y-16, ch, cl );
		    return;
		}
		GRCG egc = new GRCG( 0 );
		egc._ON_MD( 0, 192 );
		// Only the single plane at idx is written, with mode (0,192).
		V_TRNS( egc, buf, idx, dstAdr, ch, cl );
	}
	
	static void FRAME_WRT_NEG( byte[] buf, int idx, int dstAdr, int x, int y, int ch, int cl ){
		GRCG egc = new GRCG( 0 );
		egc._ON_MD( 0, 192 );
		SS_CUT( egc, buf, idx, dstAdr, ch, cl, x, y );
	}
	
	static void OVER_BUFFER( byte[] buf, int idx, int len ){
		// The copy starts at offset 0, which OVER_CUT then masks in place.
		Tool.TRANS_MEM32( buf, idx, Work.OVER_BUFF, 0, len );
	}
	
	// Masks the pattern in OVER_BUFF with the overlapping map chips; cl is the width, dh the height.
	static void OVER_CUT( int ax, int ch, int cl, int dh ){
    	Scrol.MAP_ADDRESS2( ax, ch );
		byte[] mapBuf = Scrol.MAP_ADDRESS_BP;
		int mapIdx = Scrol.MAP_ADDRESS_AX;
		int mapCh = Scrol.MAP_ADDRESS_CH;
		int mapCl = Scrol.MAP_ADDRESS_CL;
		int bx = 0;
		// bp is one plane of OVER_BUFF: cl bytes wide, dh rows of 8 lines.
		int bp = cl * dh * 8;

		for( int i=0; i<cl; i++ ){
			// Each call masks one byte column over the full height, passing cl as the line stride
			// and dh as the row count.
			COMPO_( mapBuf, mapIdx, Work.OVER_BUFF, bx, mapCh, mapCl, bp, cl, dh );
			mapCh++;
			// One map byte covers two chip columns, so mapIdx moves only when mapCh becomes even;
			// for example 3 to 4 moves it, 4 to 5 does not.
			if( (mapCh & 0x0001) == 0 ){
				mapIdx++;
			}
			bx++;
		}

		OVER_CUT_BP = Work.OVER_BUFF;
		OVER_CUT_BX = 0;
	}
	
	static void COMPO_( byte[] srcMapBuf, int srcMapIdx, byte[] dstBuf, int dstIdx, int ax, int ch, int cx, int dhLen, int count ){
		int bx = dstIdx;
		int si = srcMapIdx;
		// count must be positive, because the loop tests only after the first tile.
		do{
			int tileID = Z80.getAL( srcMapBuf, si );

			// count is the number of rows still to go, compared with the tile's entry in OVER_TBL.
			if( tileID < Work.OV_CMP && count < Work.OVER_TBL[tileID] ){
				CUT_X( dstBuf, bx, ax, ch, cx, dhLen, tileID );
			}
			
			// Moves down eight lines, since dhLen is the line width in bytes.
			bx += dhLen * 8;
			ch++;
			if( (ch & 0x0001) == 0 ){
				si += Work.MAP_MAX_X2;
			}
		} while( --count != 0 );
	}
	
	static void CUT_X( byte[] dstBuf, int ax, int ah, int ch, int bp, int dx, int tileID ){
		// Each chip has 32 mask bytes in four 8-byte quarters: odd row parity adds 16 and odd
		// column parity adds 8.
		int si = tileID * 32;
		if( (ch & 0x0001) != 0 ){
			si += 16;
		}
		if( (ah & 0x0001) != 0 ){
			si += 8;
		}
		
		for( int i=0; i<8; i++ ){
			int al = Z80.getAL( Work.OVER_CHIP, si++ );
			// The same mask byte is ANDed into all five planes, which are bp bytes apart.
			dstBuf[ax] &= al;
			dstBuf[ax + bp] &= al;
			dstBuf[ax + bp * 2] &= al;
			dstBuf[ax + bp * 3] &= al;
			dstBuf[ax + bp * 4] &= al;
			ax += dx;
		}
	}
	
	static int GET_VRAM_ADR(int x, int y ){
		// 640 is 8 lines of 80 bytes, so y counts 8-line rows and x byte columns; for y=20, x=30
		// the result is 12830-8948=3882.
		int adr = (( y * 640 ) + x);
		adr -= 8948;
		return( adr );
	}
}

/**
 * Finds "PICT" records in a byte buffer and decodes them into destination buffers that hold the
 * image as separate planes. The static entry points WRITE, WRITE_MEMORY and WRITE_ANI each set the
 * shared static plane gap and row stride, then call W_SUB. W_SUB reads the header, picks a decoder
 * by type and runs it. Each decoder walks a flag bitmap that chooses between single bytes and
 * runs, and writes column by column. Because PLANE_GAP and WRT_SKIP_Y are static, W_SUB uses
 * whatever the last entry point set. WRITE_MEMORY and WRITE_ANI therefore restore the Vram
 * defaults afterwards.
 */
public class Pict {
	static int PSCNT			 = -1;
	static int PLANE_GAP		 = 0;
	/**
	 * Row stride added after every byte a decoder writes; 0x50 is the value the entry points
	 * restore after a call.
	 */
	static int WRT_SKIP_Y		 = 0x50;
	static int WRT_SKIP_Y2		 = 0x4f;
	
	byte[] 		data_seg;
	int			data_top;
	/**
	 * Read cursor advanced by loadByte; getByte peeks at it without moving it.
	 */
	int			data_cur;
	int			size_x;
	int			size_y;
	int 		pict_color;
	int			pict_type;
	
    public Pict(byte[] data,int index){
    	data_seg	= data;
    	data_top	= index;
    	data_cur	= index;
    }
    Pict(Pict s){
    	data_seg	= s.data_seg;
    	data_top	= s.data_top;
    	data_cur	= s.data_cur;
    	size_x		= s.size_x;
    	size_y		= s.size_y;	
    	pict_color	= s.pict_color;
    	pict_type	= s.pict_type;
    }
	int getSizeX(){
		return Z80.getAL(data_seg, data_top + 5);
	}
	int getSizeY(){
		int l = Z80.getAL(data_seg, data_top + 6);
		// bit 7 of the type byte holds bit 8 of the height
		int h = ((data_seg[data_top + 8] & 0x80) == 0) ? 0 : 0x100;
		return l+h;
	}
	int getColor(){
			return Z80.getAL(data_seg, data_top + 7);
	}
	int getType(){
		int b = data_seg[data_top + 8] & 0x7f;
		return b;
	}
	int getWriteAddr(){
		return Z80.getAX(data_seg, data_top + 9);
	}
	int getTime(){
		return Z80.getAL(data_seg, data_top + 11);
	}

	/**
	 * Little-endian, low byte first: bytes 0x34 then 0x12 give 0x1234.
	 */
	int loadWord(){
		int l = loadByte();
		int h = loadByte();
		int w = l+(h<<8);
		return w;
	}
	int getByte(){
		int b = Z80.getAL(data_seg, data_cur);
		return b;
	}
	int loadByte(){
		int b = getByte();
		data_cur++;
		return b;
	}
	public static int PICT_SEARCH( byte[] bx, int no ){
		int index =	PICT_SEA_M( bx, no );
	    return index;
	}
	static int[]	PICT_HD		= { 'P','I','C','T'};
	static int		PICT_COUNT	= 0;

	// Returns the offset of the no-th "PICT" header, counting the headers passed in PICT_COUNT.
	static int PICT_SEA_M( byte[] bx, int no ){
		int index = 0;
		// Only even offsets are tested, since a mismatch skips 2 or 4 bytes, and the scan stops
		// within the first 0x10000 bytes. no is 1-based; a no of 0, or one larger than the headers
		// found, scans to the end and returns -1, leaving the total seen in PICT_COUNT.
		for( PICT_COUNT = 0; index + 3 < bx.length && index < 0x10000; ){;
	    	if( bx[index + 0] != PICT_HD[0] || bx[index + 1] != PICT_HD[1]){
	    		index += 2;
	    		continue;
	    	}
	    	if( bx[index + 2] != PICT_HD[2] || bx[index + 3] != PICT_HD[3]){
	    		index += 4;
	    		continue;
	    	}
	    	PICT_COUNT++;
	    	if( --no  == 0    ){
	    		return index;
	    	}
	    	index += 4;
	    }
  		return -1;
	}
	static int GET_PICT_CNT(){
		// Asking for the 1000th header lets the scan pass every earlier one, so PICT_COUNT ends as
		// the number found, capped at 1000.
		PICT_SEA_M( Dos.READ_SEGMENT, 1000 );
		return PICT_COUNT;
	}
	static void WRITE_MEMORY( byte[] data, int offset, byte[] dest, int dest_index ){
		Pict pict = new Pict(data, offset);
		int sizeX = pict.getSizeX();
		int sizeY = pict.getSizeY();;
		// The destination is a bare buffer: rows are sizeX bytes apart and each plane is
		// sizeX*sizeY bytes, so a 4x10 picture starts plane 2 at offset 40.
		Pict.PLANE_GAP		= sizeY * sizeX;
		Pict.WRT_SKIP_Y		= sizeX;
		Pict.WRT_SKIP_Y2	= sizeX-1;
		pict.W_SUB(dest, dest_index);
		// Restores the Vram layout so a later direct W_SUB call does not inherit this buffer's
		// strides.
		Pict.PLANE_GAP		= Vram._plane;
		Pict.WRT_SKIP_Y 	= 0x50;
		Pict.WRT_SKIP_Y2	= 0x4f;
	}
	static void WRITE_ANI( byte[] data, int offset, Tos._TO_ANI[] anis, int dest_index ){
		Pict pict = new Pict(data, offset);;
		// Planes are anis[1].offset bytes apart inside anis[0].bank, with rows at the default
		// stride.
		Pict.PLANE_GAP		= anis[1].offset;
		Pict.WRT_SKIP_Y		= 0x50;
		Pict.WRT_SKIP_Y2	= 0x4f;
		pict.W_SUB(anis[0].bank, dest_index);
		Pict.PLANE_GAP		= Vram._plane;
		Pict.WRT_SKIP_Y 	= 0x50;
		Pict.WRT_SKIP_Y2	= 0x4f;
	}
	public static void WRITE( byte[] data, int offset, int dest_index ){
		Pict pict = new Pict(data, offset);
		Pict.PLANE_GAP		= Vram._plane;
		Pict.WRT_SKIP_Y 	= 0x50;
		Pict.WRT_SKIP_Y2	= 0x4f;
		pict.W_SUB(Vram.vram_act, dest_index);
	}
	public void W_SUB( byte[] dest, int dest_index ){
		PictWrite	pict_write = null;
			size_x = getSizeX();
			size_y = getSizeY();
			pict_color = getColor();
			pict_type = getType();
		// Points at the bitmap offset word, moved past the optional 7-byte extension below.
		data_cur = data_top + 9;
		// bit 6 of the type marks an extended header
		if( Z80._BIT( 6, pict_type  ) != 0  ){ data_cur += 7; }
		// Types 0x0a and 0x0b go straight to the pattern writer; any type outside these and 5 to 8
		// writes nothing.
		switch( pict_type & 0x3f ){
			case 0x0a:
			case 0x0b:
				Vram.PUT_PATTRN( data_seg, data_cur, dest_index,  size_x, size_y );
				return;
			case 0x05:
				pict_write = new WRITEM(this, dest, dest_index);
				break;
			case 0x06:
			case 0x07:
			case 0x08:
				pict_write = new WRITEV(this, dest, dest_index);
				break;
			default:
				break;
		}
		if(pict_write != null){
			pict_write.WRITE_();
		}
	}
	abstract class PictWrite {
		int PL_GAP;
		int WX_CNT;
		byte[] dest;
		int dest_index;
		int bitmap_index;
		int bitmap_mask;
		int CH;
		int data_top;
		abstract void W_ENTRY();
		PictWrite(Pict s, byte[] dst, int index){
			data_top	= s.data_top;
			dest = dst;
			dest_index = index;
		}
		void WRITE_( ){
			// After W_ENTRY the index has moved size_x columns, so adding PLANE_GAP - size_x
			// starts each plane exactly PLANE_GAP after the previous one; a gap of 0x4000 and a
			// width of 10 add 0x3FF6.
			PL_GAP = PLANE_GAP - size_x;
			// The word at data_cur is the flag bitmap's offset from the header, and reading it
			// leaves data_cur on the pixel data. The minus one, together with a mask of 1, makes
			// the first TestNextBitmap roll over to bit 7 of the first bitmap byte.
			bitmap_index = data_top + loadWord() - 1;
			// CH, the bitmap position and the data cursor are not reset between planes, so all
			// planes read one continuous stream.
			CH = 0;
			bitmap_mask = 1;
			// one pass per plane whose bit is set in the color mask
			for( int c=0;c < 4;c++){
				int do_color = pict_color & 1;
				// The shift consumes pict_color, which W_SUB rereads from the header before every
				// decode.
				pict_color >>= 1;
				if( do_color == 0){
					continue;
				}
				WX_CNT = size_x;
				W_ENTRY();
				dest_index += PL_GAP;
			}
		}
		/**
		 * Reads flags most significant bit first, moving to the next bitmap byte after bit 0.
		 */
		boolean TestNextBitmap(){
			bitmap_mask >>= 1;
			if( bitmap_mask == 0){
				bitmap_mask = 0x80;
				bitmap_index ++;
			}
			int b = Z80.getAL(data_seg, bitmap_index);
			if ((b & bitmap_mask) != 0){
				return true;
			}	
			return false;
		}
	}
	class WRITEM extends PictWrite {
		WRITEM(Pict s, byte[] dst, int index){
			super(s, dst, index);
		}
		void W_ENTRY( ){
				// Bytes go down a column WRT_SKIP_Y apart; after size_y bytes the next column
				// starts one byte to the right. The method returns after size_x columns, even in
				// the middle of a run.
				for( int count_y = size_y, dptr = dest_index;;) {
					if (TestNextBitmap()){
						// Set flag: a value byte and a count follow; a count of 0 gives 256 copies
						// because of the (--len & 0xff) test.
						int dat = loadByte();
						int len = loadByte();
						do{
							dptr = WritePictExt( dptr, dat );
							if(--count_y == 0){
								dest_index ++;
								if( --WX_CNT == 0 ) {
									return;
								}
								dptr = dest_index;
								count_y = size_y;
							}
						}while((--len & 0xff) != 0);
						continue;
					}
					else {
						// Clear flag: one literal byte.
						int dat = loadByte();
						dptr = WritePictExt( dptr, dat );
						if(--count_y != 0) {
							continue;
						}
						dest_index ++;
						if( --WX_CNT == 0 ) {
							return;
						}
						dptr = dest_index;
						count_y = size_y;
					}
				}
		}
		int WritePictExt( int dptr, int dat )	{
			// XORs instead of storing, so drawing the same picture twice restores the destination.
			dest[dptr] ^= dat;
			dptr += WRT_SKIP_Y;
			return dptr;
		}
	}
	class WRITEV extends PictWrite {
		WRITEV(Pict s, byte[] dst, int index){
			super(s, dst, index);
		}
		void W_ENTRY( ){
			L0:
			for( int count_y = size_y, dptr = dest_index;;) {
				// Same column walk as WRITEM, but over a nibble stream. A set flag means a run
				// whose value takes two nibbles; a second flag chooses a two-nibble length (0
				// means 256) or a one-nibble length plus one, giving 1 to 16.
				if (TestNextBitmap()) {
					int l = GETDTL();
					int r = GETDTR();
					// Nibbles 3 then A give 0x3A.
					int dat = l | r;
					int len;
					if (TestNextBitmap()) {
						l = GETDTL();
						r = GETDTR();
						len = l | r;
					}
					else {
						len = GETDTR() + 1;
					}
					do {
						dptr = WritePict( dptr, dat);
						if( --count_y == 0 ) {
							dest_index ++;
							if( --WX_CNT == 0 ) {
								break L0;
							}
							dptr = dest_index;
							count_y = size_y;
						}
					}while( (--len & 0xff) != 0);
					continue;
				}
				else {
					int l = GETDTL();;
					int r = GETDTR();
					int dat = l | r;
					dptr = WritePict( dptr, dat);
					if( --count_y != 0) {
						continue;
					}
					dest_index ++;
					if( --WX_CNT == 0 ) {
						break L0;
					}	;
					dptr = dest_index;
	 				count_y = size_y;
				}
			}
		}
		int WritePict( int dptr, int dat ){
			dest[dptr] = (byte)dat;
			dptr += WRT_SKIP_Y;
			return dptr;
		}
		// high nibble of the packed data, alternating with GETDTR
		int GETDTL( ){
			int dat;
			// When CH bit 0 is set the current byte's high nibble was already used, so its low
			// nibble is shifted to the top and the cursor moves on; when clear, the high nibble is
			// read in place.
			if (Z80._BIT( 0, CH )!= 0){
				dat = loadByte();
				dat <<= 4;
			}
			else {
				dat = getByte()	;
			}
			dat &= 0xf0;
			CH ^= 1;
			return dat;
		}
		// low nibble of the packed data, alternating with GETDTL
		int GETDTR() {
			int dat;
			// Same cursor rule as GETDTL, with the nibble returned in the low four bits.
			if (Z80._BIT( 0, CH )!= 0){
				dat = loadByte();
			}
			else{
				dat = getByte()	;
				dat >>= 4;
			}
			dat &= 0xf;
			CH ^= 1;
			return dat;
		}
	}
	class WRITE10 extends PictWrite {
		WRITE10(Pict s, byte[] dst, int index){
			super(s, dst, index);
		}
		void W_ENTRY( ){
		}
	}
}

/**
 * Static helpers, most of them one-line forwards that pass their arguments unchanged to Sub,
 * Window, Dos, Mouse, Tool and Tos. A few compute locally: random checks built on Tool.RANDOM, a
 * decrement that stops at zero, and two-digit hex formatting. The class keeps no fields, so calls
 * share no state here.
 */
public class Comm {

	static void PRINT_ITEM( int dx ){
		Sub.PRINTI( dx );
	}
	
	static void WINDOW_1( int PRM1, int PRM2 ){
		Window.WINDOW( PRM1, PRM2 );
	}
	
	static void WINDOW_2( int PRM1, int PRM2, int PRM3, int PRM4 ){
		Window.WINDOW2( PRM1, PRM2, PRM3, PRM4 );
	}
	
	static void FILE_READ( String fname, byte[] buf, int idx ){ 
		Dos.FILE_READ( fname, buf, idx );
	}
	/**
	 * This overload takes the name as separate path, number and extension arguments and passes
	 * them on in that order.
	 */
	static void FILE_READ( String path, int no, String ext, byte[] buf, int idx ){
		Dos.FILE_READ( path, no, ext, buf, idx );
	}
	
	static void DIET_READ( String fname, byte[] buf, int idx ){
		Dos.DIET_READ( fname, buf, idx );
	}
	static void DIET_READ( String path, int no, String ext, byte[] buf, int idx ){
		Dos.DIET_READ( path, no, ext, buf, idx );
	}

	static void PATTRN_READ( String path, byte[] buf, int idx ){
		Dos.PATTRN_READ( path, buf, idx );
	}

	static void PATTRN_READ( String path, int no, String ext, byte[] buf, int idx ){
		Dos.PATTRN_READ( path, no, ext, buf, idx );
	}
	
	static void FILE_WRITE( String fname, byte[] buf, int idx, int cnt ){
		Dos.FILE_WRITE( fname, buf, idx, cnt );
	}
	
	static void MOUSE_ON(){ 
        Mouse.MS_ON();	
	}
	
	static void MOUSE_OFF(){
        Mouse.MS_OFF(); 
	}
	
	static void MOUSE_PUSH(){ 
        Mouse.MOUSE_PUSH();     
	}
	
	static void MOUSE_POP(){
        Mouse.MOUSE_POP();  
	}
	
	static void MOUSE_CLR(){
        Mouse.MOUSE_CL();      
	}
	
	static void MOUSE_WRT(){
        Mouse.MOUSE_WW();      
	}
	
	static void MOUSE_PATTRN( int dx ){
        Mouse.MOUSE_PATTRN( dx );
	}
	static void MOUSE_PATTRN( byte[] buf, int idx ){
        Mouse.MOUSE_PATTRN( buf, idx );
    }
		
	static void TR_MM( byte[] d_buf, int di, byte[] buf, int idx, int cx ){
		Tool.TRANS_MEMORY( d_buf, di, buf, idx, cx );
	}
		
	static void TOS_MESS( int dh ){
		Tos._MESS( dh );
	}
	static void TOS_SYS( int dh ){
		Tos._SYS( dh );
	}
	static void TOS_SUB( int dh ){
		Tos._SUB( dh );
	}
	static void TOS_HLP( int dx ){
		Tos._HELP(dx);
	}
	static void TOS_KAME( int dx ) {
		Tos.TOS_ENTRY_KAME( dx );
	}
	
	static int TOS_BIT( int ax ){ 
		return(  Tos.BIT_BIT( ax ) ); 
	}
	
	static int RND_VAL( int cx ){
		return( Tool.RND_X( cx ) );
	}
	
	static int RND_AND( int ax ){
		// The mask keeps only the bits set in ax, so ax = 7 always yields a value from 0 to 7.
		return( Tool.RANDOM() & ax );
	}
	static boolean RND_CP( int ax ){
		int dh = Tool.RANDOM();
		// The comparison is strict, so a random value equal to ax returns false.
		if( dh < ax ){ 
			return true;
		} else {
			return false;
		}
	}
	static boolean RND_100( int ax ){
		return( Tool.RND_100_( ax ) );
	}
	
	static int DECNZ( int ax ) {
		// Zero stays zero, so 1 becomes 0 and 0 stays 0. Negative values are still decremented, so
		// -1 gives -2.
		if( ax != 0 ) {
			ax--;
		}
		
		return ax;
	}

	static void SYSMES1( int ach, int dh, int bonus ) {
		Tos.SYS_MES( ach, dh, bonus );
	}
	static void SYSMES2( int dx, int ch, int dh, int dl, int bonus ){
		Tos.SYS_MES2( dx, ch, dh, dl, bonus );
	}
	
    static  String toHex8( int val ){ 
        // Masking to the low byte gives one or two hex digits, and padding then keeping the last
        // two gives a fixed width. For example, 5 gives "0005" and then "05", and 0x1A5 gives "a5"
        // in lowercase.
        String NUM_FAC = "000".concat( Integer.toHexString(val&0xff) );
        NUM_FAC = NUM_FAC.substring( NUM_FAC.length()-2, NUM_FAC.length() );
        return( NUM_FAC );
    }
}

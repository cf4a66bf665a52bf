/**
 * Plans movement through a graph of waypoints called poles. POLE_INIT lays a staggered grid of
 * poles across the map, and WITH_TABLE_EDIT records, for each pole, the other poles inside its
 * view square that pass Think.THINKING. These are stored as -1-terminated lists in
 * Work.POLE_WITH_BUF, indexed by Work.POLE_TABLE. POLEING finds reachable poles near the start and
 * the target, searches these lists depth-first for a path, and stores in POLEING_DH/DL the pole
 * nearest the target end that the start can reach directly. Path and visited poles live in static
 * buffers, so calls must not overlap.
 */
public class Pole {
	static final int	POLE_MAX				= 96;
	static final int 	LOCUS_MAX 	= 96;
	static int			POLE_WITH_PNT	    	= 0;
	static int			POLE_NUMBER;
	static int			POLE_TO_NUM;
	static int			POLE_OUT;
	static int			FROM_POLE;
	static int			TO_POLE;
	static int			TEMP_POS_Y;
	static int			TEMP_POS_X;
	static int			P_POSX;
	static int			P_POSY;
	/**
	 * Pairs a pole with the position in its link list where the search left off.
	 */
	class PoleStack{
		int	Pole_Offset;
		int	Pole_No;
	}
	static 	PoleStack[] POLE_BUFF = new PoleStack[POLE_MAX];
	static	int POLE_COUNT = 0;
	static 	int [] LOCUS_BUFF = new int[LOCUS_MAX];
	static	int LOCUS_COUNT = 0;
	/**
	 * Creating this instance fills POLE_BUFF with entries through the constructor.
	 */
	static	Pole pole = new Pole();
	Pole(){
		for(int c=0; c< POLE_MAX; c++){
			POLE_BUFF[c] = new PoleStack();
		}
	}
	void clear(){
		;
	}
	static final int POL_DIV_X = 14;
	static final int POL_DIV_Y = 12;
	static final int POLG1 = 8;
	static final int POLI1 = 12;
	
	static void POLE_INIT(){
		int wx = Work.MAP_MAX_X2 / POL_DIV_X;
		int wy = Work.MAP_MAX_Y2 / POL_DIV_Y;
		Work.POL_POS = new int[wy*wx+1][2];
		int n = 0;
		int x,y;
		int flag = 0;
		// staggered grid of poles, every other row shifted by half a step
		for( y = POL_DIV_Y/2; y < Work.MAP_MAX_Y2; y+=POL_DIV_Y){
			// Rows start at y 6 and step 12; columns start at x 7 on one row and 14 on the next,
			// stepping 14. Points within 4 of an edge are skipped.
			for( x = (flag == 0) ? POL_DIV_X/2 : POL_DIV_X; x < Work.MAP_MAX_X2; x+=POL_DIV_X){
				if (x < 4 || x >= Work.MAP_MAX_X2-4
				||  y < 4 || y >= Work.MAP_MAX_Y2-4)	continue;
				Work.POL_POS[n][0] = x;
				Work.POL_POS[n][1] = y;
				n ++;
			}
			flag ^= 1;
		}
		// (0,0) ends the list for GET_POLE_CNT; no grid point can equal it, since points below 4
		// are skipped.
		Work.POL_POS[n][0] = 0;
		Work.POL_POS[n][1] = 0;
		// Initial view square reaches 32 back and is 64 wide; SET_POLE_NUM narrows it if the link
		// table overflows.
		Work.S_WIDE1 = 32;
		Work.S_WIDE2 = 64;
		WITH_TABLE_EDIT( );
		return;
	}
	static int POLEING_DH;
	static int POLEING_DL;
	static int POLEING(int a2x, int a2y, int d2x, int d2y ){
		Work.SYS_FLAG2 = Z80._SET( 5, Work.SYS_FLAG2 );
		POLE_COUNT		= 0;
		LOCUS_COUNT	= 0;
		P_POSX		= a2x;
		P_POSY		= a2y;
		// The start is halved into pole units, while the target is used as given; P_POSX/P_POSY
		// keep the unhalved start for GET_NICE_POLE.
		a2x /= 2;
		a2y /= 2;
		if( RAST_CHK( d2x, d2y ) != 0){
			return -1;
		}
		if( GET_POLE_TWO( a2x, a2y, d2x, d2y ) != 0){
			return -1;
		}
		if( GET_POLE_WAYS( ) == 0 ){
			if(GET_NICE_POLE( ) == 0 ) {
				return 0;
			}
		}
		return -1;
	}
	static int RAST_CHK( int x, int y ){
		return Think.THINK_MAP_CHK_C( x, y );
	}
	
	static int GET_NICE_POLE( ){
		PoleStack	st;
		for(;;){
			// The stack top is the target pole, so poles are tried from the target end back toward
			// the start, and the first one THINKING accepts wins.
			st = POP_POLE( );
			int x = Work.NOW_POLE_ADR[st.Pole_No][0];
			int y = Work.NOW_POLE_ADR[st.Pole_No][1];
			if( Think.think.THINKING( P_POSX, P_POSY, x, y ) == 0 ){
				POLEING_DH = x;
				POLEING_DL = y;
				return 0;
			}
			if( POLE_COUNT == 0 ){
				return -1;
			}
		}
	}
	// Depth-first search through the pole links from FROM_POLE to TO_POLE.
	static int GET_POLE_WAYS( ){
		PoleStack	st;
		int from_pole = FROM_POLE;
		// Start and target share a pole, so the path is that single entry.
		if( from_pole == TO_POLE ){
			PUSH_POLE( from_pole, 0  );
			return 0;
		}
		// Each pole entered is marked visited; filling LOCUS_BUFF (96 poles) ends the search with
		// -1.
		while( PUSH_LOCUS( from_pole ) == 0 ) {
			int a2 = GET_TABLE_ADDRESS(from_pole);
			int a3d0 = from_pole;
			int a3d1 = -1;
			for(;;){
				a3d1++;
				from_pole = Work.POLE_WITH_BUF[a2 + a3d1];
				// At the end of this list, pop the parent and resume its list after the entry
				// taken, since a3d1 is incremented first. Visited marks stay, so no pole is
				// entered twice.
				if( from_pole == -1 ){
					st = POP_POLE( );
					if( st==null ){
						return -1;
					}
					a3d0 = st.Pole_No;
					a3d1 = st.Pole_Offset;
					from_pole = a3d0;
					a2 = GET_TABLE_ADDRESS( from_pole );
					continue;
				}
				// The stack now holds the path, with FROM_POLE at the bottom and TO_POLE on top.
				if( from_pole == TO_POLE )	{
					if(PUSH_POLE( a3d0, a3d1 ) == -1){
						return -1;
					}
					PUSH_POLE( from_pole, a3d1);
					return 0;
				}
				// LOCUS_CHECK returns 0 for a visited pole, so nonzero means unvisited: the
				// current pole and offset are pushed and the search descends.
				if( LOCUS_CHECK(  from_pole ) != 0     ){
					break;
				}
			}
			if( PUSH_POLE( a3d0, a3d1 ) == -1){
				return -1;
			}
		}
		return -1;
	 }
    static int PUSH_POLE( int d0, int d1 ){
    	POLE_BUFF[POLE_COUNT].Pole_Offset	= d1;
    	POLE_BUFF[POLE_COUNT].Pole_No		= d0;
    	POLE_COUNT ++;
    	// The entry is stored before the check, so the 96th push stores it but reports -1.
    	if (POLE_COUNT >= POLE_MAX) {
    		   return -1;
    	}
    	return 0;
    }
    static PoleStack POP_POLE( ){
    	if (POLE_COUNT == 0 ) {
    	  return null;
    	}
    	return POLE_BUFF[--POLE_COUNT];
    }
    static int PUSH_LOCUS( int d0 ){
       LOCUS_BUFF[LOCUS_COUNT] = d0;
       LOCUS_COUNT ++;
       if (LOCUS_COUNT >= LOCUS_MAX ) {
    	   return -1;
       }
       return 0;
    }
	static int LOCUS_CHECK( int d0 ){
	   	for(int c=0;c< LOCUS_COUNT;c++){
	   	  if( LOCUS_BUFF[c] == d0){
	   		return 0;
	   	  }
	   	}
	   	return -1;
	}
	static int GET_TABLE_ADDRESS( int d0 ){
		return Work.POLE_TABLE[d0];
	}
	static int GET_POLE_TWO( int a2x, int a2y, int d2x, int d2y ){
		FROM_POLE = GET_POLE_NUM( a2x, a2y );
		if( FROM_POLE            < 0    ){
			return -1;
		}
		TO_POLE = GET_POLE_NUM( d2x, d2y );
		if( TO_POLE            < 0    ){
			return -1;
		}
		return 0;
	}
	// Finds a reachable pole in widening squares around the position.
	static int GET_POLE_NUM( int ax, int ay ){
		int half = 8;
		int wide = 16;
		TEMP_POS_X = ax;
		TEMP_POS_Y = ay;
		// Squares of half-size 8, 20 and 32 (widths 16, 40 and 64) are tried in turn, with lower
		// edges clamped at 0.
		while( half < 38 ) {
			int gbx = TEMP_POS_X - half;
			if( gbx < 0 ){ gbx = 0; }
			int gby = TEMP_POS_Y - half;
			if( gby < 0 ){ gby = 0; }
		  int cnt = 0;
	      int si = 0;
		  for( int gcnt = 0; gcnt < Work.POLE_S; gcnt++ ) {
			  int x = Work.NOW_POLE_ADR[si][0];
			  int y = Work.NOW_POLE_ADR[si][1];
			  if (x >= gbx && x < gbx + wide && y >= gby && y < gby + wide) {
				  // The position is doubled for THINKING, as POLE_LOCUS_CHK doubles a pole's own
				  // coordinates.
				  int x2 = TEMP_POS_X * 2;
				  int y2 = TEMP_POS_Y * 2;
				  if (Think.think.THINKING( x2, y2, x, y ) == 0) {
					// Returns the first pole in table order inside the smallest square that holds
					// a reachable pole, not necessarily the nearest.
					return cnt;
				  }
			  }
			  cnt++;
			  si++;
		  }
		  half = half + POL_DIV_Y;
		  wide = wide + POL_DIV_Y * 2;
		}
		return -1;
	}
	static int WITH_TABLE_EDIT( ) {
		for(;;){
			POLE_OUT = 0;
			GET_POLE_CNT( );
			// Pole numbers must fit in a byte: 256 or more reports error 41 and leaves the table
			// unbuilt.
			if( Work.POLE_S >= 0x100){
				Dos.ERROR_M( 41 );
				return -1;
			}
			POLE_NUMBER = 0;
			POLE_WITH_PNT	= 0;
	   		for( int cnt = 0; cnt < Work.POLE_S; cnt++ ){
	   			SET_TABLE( );
	   			POLE_LOCUS_CHK( POLE_NUMBER );
	   			POLE_NUMBER ++;
	   			SET_POLE_NUM( -1 );
	   			if( POLE_OUT != 0 )    	break;
	   		}
	   		// A rebuild happens only after SET_POLE_NUM narrowed the view square, so each pass
	   		// tries a smaller square until the table fits.
	   		if( POLE_OUT == 0)  break;
			
		}
		return 0;
	}
	static void POLE_LOCUS_CHK( int d0 ){
		int a3x = Work.NOW_POLE_ADR[d0][0];
		int a3y = Work.NOW_POLE_ADR[d0][1];
		int x2 = a3x * 2;
		int y2 = a3y * 2;
		d0 = 0;
		POLE_TO_NUM	= 0;
		int cnt = Work.POLE_S;
		for(;cnt > 0; cnt --, d0++ ) {
		   	// Skips the pole itself; d0 and POLE_TO_NUM both start at 0 and advance together, so
		   	// both equal the candidate's index.
		   	if( POLE_NUMBER       == POLE_TO_NUM ){
		   		POLE_TO_NUM ++;
		   		continue;
		   	}
		   	int x3 = Work.NOW_POLE_ADR[d0][0];
		   	int y3 = Work.NOW_POLE_ADR[d0][1];
		   	if( 	P_VIEW_CHK( x3, y3, a3x, a3y ) == 0 ) {
		   		if( Think.think.THINKING( x2, y2, x3, y3 ) == 0 ){
		   			SET_POLE_NUM( POLE_TO_NUM );
		   		}
		   	}
		   	POLE_TO_NUM ++;
		}
	}
	static void SET_POLE_NUM( int d0 ){
		if( POLE_OUT != 0 ){
			return;
		}
		Work.POLE_WITH_BUF[POLE_WITH_PNT]	= d0;
		++POLE_WITH_PNT;
		// table full: narrow the view range and rebuild
		if(POLE_WITH_PNT >= Work.POLE_WITH_BUF.length){
			Work.S_WIDE1 -=8;
			Work.S_WIDE2 -= 16;
			POLE_OUT = 1;
		}
		return;
	}
	static int P_VIEW_CHK( int DH, int DL, int CH, int CL ){
		// The square starts at the center minus S_WIDE1, clamped to 0, and is S_WIDE2 wide: with
		// 32/64, a pole at x 20 accepts x 0 to 63, and one at x 50 accepts 18 to 81.
		CH = CH - Work.S_WIDE1;
		if( CH < 0        ){	CH = 0;	}
		if( DH < CH ){	return -1;	}
		if( DH >= CH + Work.S_WIDE2) {	return -1;	}
		CL = CL - Work.S_WIDE1;
		if( CL < 0  ){ CL = 0;}
		if( DL < CL ){ return -1; }
		if(DL >= CL + Work.S_WIDE2){ return -1; }
		return 0;
	}
	static void SET_TABLE( ){
		int a3 = POLE_NUMBER;
		// Records where this pole's list starts before POLE_LOCUS_CHK appends to it.
		Work.POLE_TABLE[a3] = POLE_WITH_PNT;
		return;
	}
	static void GET_POLE_CNT( ){
		Work.NOW_POLE_ADR = Work.POL_POS;
		Work.POLE_S	= 0;
		int bx = 0;
		while (Work.NOW_POLE_ADR[bx][0] != 0 || Work.NOW_POLE_ADR[bx][1] != 0) {
			++Work.POLE_S;
			++bx;
		}
	}

}

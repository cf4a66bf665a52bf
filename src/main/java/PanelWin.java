//--------------------------------------------
//  パネルウインドウ基本ウインドウ
//
class PanelWin{
	int         _KEY_X;
	int         _KEY_A;
	PanelEntry[]  _ENTRY;
	PanelWin( int _x,int _a,int e_count ){
		_KEY_X = _x;
		_KEY_A = _a;
		// Each slot stays null until setEntry fills it.
		_ENTRY = new PanelEntry[e_count];
	}
	PanelWin( int _x,int _a,int e_count,PanelEntry entry ){
		this( _x, _a, e_count );
		// The same entry object is shared by every slot; an index outside 0..e_count-1 throws.
		for ( int c=0; c<e_count; ++c ) setEntry( c, entry );
	}
	void setEntry( int index, PanelEntry entry ) {
		_ENTRY[index] = entry;
	}
}

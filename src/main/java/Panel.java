//--------------------------------------------
// パネル
//
class Panel{
	int x0, y0; //左上x,y座標
	int x1, y1; //右下x,y座標
	PanelEntry procOnMouse = null;
	PanelEntry procClickMouse = null;
	static final int PANELLR = 1;
	
	Panel(){}
	Panel(int _x0,int _y0,int _x1,int _y1){ // x,y でPanelの処理
		x0 = _x0; y0 = _y0;
		x1 = _x1; y1 = _y1;
	}
	Panel(int PRM1,int PRM2,int PRM3,int PRM4,PanelEntry PRM5,PanelEntry PRM6){
		// This constructor halves both y values, while the four-int constructor stores them
		// unchanged.
		x0 = PRM1; y0 = PRM2/2;
		x1 = PRM3; y1 = PRM4/2;
		procOnMouse   = PRM5;
		procClickMouse = PRM6;
	}

	// 幅と高さを指定するバージョン
	Panel(int PRM1,int PRM2,int PRM3,int PRM4,PanelEntry PRM5,PanelEntry PRM6,int LR){
		// The width and height are added to the origin before halving; for example, PRM2=10 and
		// PRM4=20 give y0=5 and y1=15.
		x0 = PRM1;         y0 = PRM2/2;
		x1 = PRM3 + PRM1;  y1 = (PRM4 + PRM2)/2;
		procOnMouse   = PRM5;
		procClickMouse = PRM6;
	}
	int doOnMouse(int code,Tos tos) {
		// With no handler set, 0 is returned and nothing is called.
		if ( procOnMouse==null ) return 0;
		return procOnMouse.proc(this,code,tos);
	}
	int doClickMouse(int code,Tos tos) {
		// This mirrors doOnMouse, passing this panel to the click handler.
		if ( procClickMouse==null ) return 0;
		return procClickMouse.proc(this,code,tos);
	}
}

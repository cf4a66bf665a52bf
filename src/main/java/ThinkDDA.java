/**
 * Steps along a line between two points one unit at a time using an integer error term: resetDDA
 * records absolute deltas and direction bits, and each OneStep call moves the major axis by one
 * and the minor axis when the error goes negative, while the caller counts the steps down through
 * BL_D_CNT.
 */
class	ThinkDDA {
	int DL_DY_G;
	int DH_DX_G;
	int BL_D_CNT;
	int BH_D_BUF;
	int	AH_D_ATTR; 

    ThinkDDA() {
        clear();
    }

    ThinkDDA(int x0, int y0, int x1, int y1) {
        resetDDA (x0, y0, x1, y1);
	}

	void clear() {
        DL_DY_G = 0;
        DH_DX_G = 0;
        BL_D_CNT = 0;
        BH_D_BUF = 0;
        AH_D_ATTR = 0;
        return;
	}
	void clearF() {
        clear();
        AH_D_ATTR = 1;
        return;
	}
	
	void copy(ThinkDDA dda) {
        DL_DY_G = dda.DL_DY_G;
        DH_DX_G = dda.DH_DX_G;
        BL_D_CNT = dda.BL_D_CNT;
        BH_D_BUF = dda.BH_D_BUF;
        AH_D_ATTR = dda.AH_D_ATTR;
	}

	boolean isBLzero() {
	    return (BL_D_CNT == 0) ? true : false;
	}

	/**
	 * Decrements before testing, so a count already at zero goes negative and never reports zero.
	 */
	boolean isDecBLzero() {
	    return --BL_D_CNT == 0 ? true : false;
	}

	/**
	 * Bit 2 marks x decreasing, bit 4 marks y decreasing, and bit 1 marks y as the major axis,
	 * with ties counting as y-major; the step count is the major delta, and the error starts at
	 * half of it.
	 */
	void resetDDA(int x0, int y0, int x1, int y1) {
        AH_D_ATTR=0;
        if (x1 < x0) {
			DH_DX_G = x0 - x1;
			AH_D_ATTR |= 2;
        } else {
			DH_DX_G = x1 - x0;
		}

		if (y1 < y0) {
			DL_DY_G = y0 - y1;
			AH_D_ATTR |= 4;
		} else {
			DL_DY_G = y1 - y0;
		}

        if (DL_DY_G < DH_DX_G) {
			BL_D_CNT = DH_DX_G;
			BH_D_BUF = DH_DX_G / 2;
	    } else {
    	    BL_D_CNT = DL_DY_G;
        	BH_D_BUF = DL_DY_G / 2;
			AH_D_ATTR |= 1;
		}
    }

	class Pair
	{
	    int delta_x;
    	int delta_y;
    	Pair() {
    		delta_x = 0;
    		delta_y = 0;
    	}
    	Pair(int dx, int dy) {
    		delta_x = dx;
    		delta_y = dy;
    	}
	}

    Pair OneStep() {
    	return	OneStep(new Pair());
    }
    Pair OneStepDecBL() {
    	Pair ret = OneStep(new Pair());
        BL_D_CNT--;
    	return	ret;
    }
    /**
     * Adds one step to pos and returns it; for example, (0,0) to (4,2) starts with error 2 and
     * gives +x, then +x+y with the error reset to 2, then +x, then +x+y, ending at (4,2). With
     * both deltas zero, pos is unchanged.
     */
    Pair OneStep(Pair pos) {
        if (DH_DX_G != 0 || DL_DY_G != 0) {
			if ((AH_D_ATTR & 1) == 0) {
				if ((AH_D_ATTR & 2) == 0) {
					pos.delta_x++;
				} else {
					pos.delta_x--;
				}
				if ((BH_D_BUF -= DL_DY_G) < 0) {
					BH_D_BUF += DH_DX_G;
					if ((AH_D_ATTR & 4) == 0) {
						pos.delta_y++;
					} else {
						pos.delta_y--;
					}
				}
			} else {
				if ((AH_D_ATTR & 4) == 0) {
					pos.delta_y++;
				} else {
					pos.delta_y--;
				}
				if ((BH_D_BUF -= DH_DX_G) < 0) {
					BH_D_BUF += DL_DY_G;
					if ((AH_D_ATTR & 2) ==0) {
						pos.delta_x++;
					} else {
						pos.delta_x--;
					}
				}
			}
        }
    	return	pos;
    }
}

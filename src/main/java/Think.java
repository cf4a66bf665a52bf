/**
 * Plans a route across the tile map from a start to a target by walking a straight line with
 * ThinkDDA, and where a cell blocks it, sliding along the obstacle while recording corners on a
 * stack. THINKING repeats line walks and THINK_MOVE slides until a line reaches the target.
 * GET_NICE_POS then picks the latest recorded point reachable in a straight line from the start,
 * and FEELE_POS falls back to a single step. Coarse cells are half the fine positions in
 * Work.MY_POS_X/Y. State lives in statics, Work fields and THINK_TEMP_BUFF (top index
 * Work.BUF_CNT), so calls must not overlap; methods return 0 on success and -1 on failure.
 */
public class Think {

	final static int	MAP_REP			= 2;
	static int	THINKING_CH		= 0;
	static int	THINKING_CL		= 0;
	/**
	 * THINKING_DH/THINKING_DL start as the target and are overwritten by GET_NICE_POS or FEELE_POS
	 * with the chosen waypoint.
	 */
	static int	THINKING_DH		= 0;
	static int	THINKING_DL		= 0;

	/**
	 * Position saved by SCHK_X/SCHK_Y before their last step; SLIDE_X and SLIDE_Y read it to push
	 * the corner after a successful turn.
	 */
	static int	PointLog_DH	= 0;
	static int	PointLog_DL		= 0;

	final static int	THINK_TEMP_MAX		= 8192 * 2;
	/**
	 * A stacked search position; attr bit 0 picks which axis THINK_MOVE slides first, bit 1 the X
	 * direction, bit 2 the Y direction, and bit 7 marks an entry whose direction was already
	 * flipped.
	 */
	class PointLog {
		int		attr;
		int		y;
		int		x;
		PointLog() {
			attr = 0;
			y = 0;
			x = 0;
		}
		PointLog(final int _attr, final int _x, final int _y) {
			attr = _attr;
			y = _y;
			x = _x;
		}
		PointLog(PointLog src) {
			this.copy(src); 
		}
		void copy(final PointLog _org) {
			this.attr = _org.attr;
			this.y = _org.y;
			this.x = _org.x;
		}

		/**
		 * Steps x by +1 when attr bit 1 is clear and by -1 when it is set; a blocked cell restores
		 * the position and returns -1. Either way the pre-step position stays in PointLog_DH/DL.
		 */
		int SCHK_X() {
			int work;
			PointLog_DH = x;
			PointLog_DL = y;

			work = (Z80._BIT(1, attr) == 0) ? 1 : -1;
			x += work;
			if (THINK_MAP_CHK_C((x), (y)) != 0) {
				x = PointLog_DH;
				y = PointLog_DL;
				return -1;
			}
			return 0;
		}

		/**
		 * Same as SCHK_X on the Y axis, with attr bit 2 giving the direction.
		 */
		int SCHK_Y() {
			int work;
			PointLog_DH = x;
			PointLog_DL = y;

			work = (Z80._BIT(2, attr) == 0) ? 1 : -1;
			y += work;
			if (THINK_MAP_CHK_C((x), (y)) != 0) {
				x = PointLog_DH;
				y = PointLog_DL;
				return -1;
			}
			return 0;
		}
	};
	/**
	 * Stack of search positions shared by the slide, backtrack and waypoint code.
	 */
	static PointLog[]	THINK_TEMP_BUFF		= new PointLog[THINK_TEMP_MAX];

	static Think think = new Think();

	Think() {
	}

	/**
	 * Returns 0 when a waypoint was stored in THINKING_DH/DL or the start already equals the
	 * target, and -1 when the search fails. _ax/_ay are fine positions halved to cells, while
	 * _cx/_cy are compared with the cells directly.
	 */
	int THINKING(final int _ax, final int _ay, final int _cx, final int _cy) {
		Work.MY_POS_X = _ax;
		Work.MY_POS_Y = _ay;
		int MY_POS_CH = Work.MY_POS_CH = _ax / 2;
		int MY_POS_CL = Work.MY_POS_CL = _ay / 2;
		Work.TAGET_POS_DH = _cx;
		Work.TAGET_POS_DL = _cy;
		// These locals shadow the statics, so the loop below advances only the local copies.
		int THINKING_CH = Think.THINKING_CH = MY_POS_CH;
		int THINKING_CL = Think.THINKING_CL = MY_POS_CL;

		THINKING_DH = _cx;
		THINKING_DL = _cy;
		if ((THINKING_CH == THINKING_DH) && (THINKING_CL == THINKING_DL)) {
			return 0;
		}

		ThinkDDA DDA;
		PointLog pointlog = null;

		// Resets the stack and the map-check count that THINK_MOVE caps at 220.
		Work.BUF_CNT = 0;
		Work.OVER_WORK = 0;

calc: {
		  while (true) {
			DDA = new ThinkDDA(THINKING_CH, THINKING_CL, Work.TAGET_POS_DH,
					Work.TAGET_POS_DL);
			// A free straight line ends the search. When it is blocked, DDA_MOVE_PACK leaves the
			// last free cell in DDA_MOVE_PACK_CH/CL and sliding starts from there.
			if ((DDA.isBLzero()) || (DDA_MOVE_PACK(DDA, THINKING_CH, THINKING_CL) == 0)) {
				break calc;
			}
			pointlog = THINK_MOVE(DDA, DDA_MOVE_PACK_CH, DDA_MOVE_PACK_CL);
			if (pointlog == null) {
				return -1;
			}
			THINKING_CL = pointlog.y;
			THINKING_CH = pointlog.x;
		}
	  }
	  if (GET_NICE_POS() == 0) {
		  return 0;
	  }
	  return FEELE_POS();
	}

    /**
     * Slides around an obstacle from (_CX,_BP) and returns the position just past a corner.
     * Returns null when the map-check count is spent, when the point is already on the stack (a
     * loop), or when backtracking empties the stack.
     */
    PointLog THINK_MOVE(final ThinkDDA AH_D, final int _CX, final int _BP)
	{
		int attr = 0;
		PointLog now = new PointLog(AH_D.AH_D_ATTR, _CX, _BP);

		if (Work.OVER_WORK >= 220) {
			return null;
		}

	    if ((Work.BUF_CNT != 0) && (EQUAL_CHK(_CX, _BP) != 0)) {
	       	return null;
		}
		// With bit 0 clear, X is tried before Y; the else branch mirrors this with the axes
		// swapped.
		if ((Z80._BIT(0, now.attr) == 0)) {
			if (SLIDE_X(now) == 0) {
				return now;
			}
			if (SLIDE_Y(now) == 0) {
				return now;
			}
			while (true) {
				// Reverses the Y direction and sets bit 7 so backtracking will not flip this point
				// again.
				now.attr ^= 4;
				now.attr = Z80._SET(7, now.attr);
				if (SLIDE_Y(now) == 0) {
					return now;
				}
				  while ( true ) {
					if (Work.BUF_CNT == 0) {return null;}
					// Each successful slide pushed its start and then a corner, so two pops undo
					// one slide and yield its start. Already-flipped starts are skipped until an
					// unflipped one is found.
					POP_DATA();
					now = POP_DATA();
					attr = now.attr;
					if (Z80._BIT(7, attr) == 0) {
						break;
					}
				  }
			}
		} else {
			if (SLIDE_Y(now) == 0) {
				return now;
			}
			if (SLIDE_X(now) == 0) {
				return now;
			}
			while (true) {
				now.attr ^= 2;
				now.attr = Z80._SET(7, now.attr);
				if (SLIDE_X(now) == 0) {
					return now;
				}
			  while ( true ) {
				if (Work.BUF_CNT == 0) {return null;}
				POP_DATA();
				now = POP_DATA();
				attr = now.attr;
				if (Z80._BIT(7, attr) == 0) {
					break;
				}
			  }
			}
		}
	}

    /**
     * Pushes the start, then steps along X until a Y step opens. On success it pushes the corner,
     * the cell before that Y step, and leaves now one Y step past it. If an X step is blocked
     * first, now is restored from the popped start and -1 is returned.
     */
    int SLIDE_X(final PointLog now) {

        if (PUSH_DATA(now) != 0) {
            return -1;
        }
        while ( true ) {
  	        if (now.SCHK_X() != 0) {
		   		PointLog org = POP_DATA();
		       	now.copy(org);
		        return -1;
	        }
	        if (now.SCHK_Y() == 0) {
	        	break;
	        }
	   	}
	   	if (PUSH_DATA(new PointLog(now.attr, PointLog_DH, PointLog_DL)) != 0) {
            return -1;
        }
	   	return 0;
    }

    
    /**
     * Mirror of SLIDE_X with the axes swapped.
     */
    int SLIDE_Y(final PointLog now) {
        if (PUSH_DATA(now) != 0) {
            return -1;
        }
        while ( true ) {
	        if (now.SCHK_Y() != 0) {
		       	final PointLog org = POP_DATA();
		       	now.copy(org);
		        return -1;
	        }
	        if (now.SCHK_X() == 0) {
	        	break;
	        }
	    }
	    if (PUSH_DATA(new PointLog(now.attr, PointLog_DH, PointLog_DL)) != 0) {
	        return -1;
	    }
	    return 0;
    }


  /**
   * Checks a coarse cell. It increments OVER_WORK, rejects positions outside the move area at
   * doubled coordinates, and blocks when bit 0 of C_BITTBL is set for either byte at index
   * MAP_MAX_X2*_ay+_ax or the next one. Example: _ax=5, _ay=3 reads 3*MAP_MAX_X2+5 and +6.
   */
  static int THINK_MAP_CHK_C(final int _ax, final int _ay) {
		Work.OVER_WORK++;

		if (Sub.MOVE_AREA_CHECK(_ax * 2, _ay * 2) != 0) {
			return	-1;
		}
		int wk = Work.MAP_MAX_X2 * (_ay) + (_ax);
		int wkA = Z80.getAL(Work.MAP_TOP, wk);
		int wk0 = Z80.getAL(Work.MAP_TOP, wk + 1);

		wk 	= Work.C_BITTBL[wkA];

		if (Z80._BIT(0, wk) == 0) {
			wk 	= Work.C_BITTBL[wk0];
			if (Z80._BIT(0, wk) == 0) {
				return 0;
			}
		}
		return -1;
	}
	/**
	 * Stores a copy, so later changes to data leave the stack alone; returns -1 once the stack
	 * holds THINK_TEMP_MAX entries, with that entry still stored.
	 */
	int PUSH_DATA(final PointLog data) {
		final PointLog log = new PointLog(data);
		THINK_TEMP_BUFF[Work.BUF_CNT++] = log;
		if (Work.BUF_CNT >= THINK_TEMP_MAX) {
			return	-1;
		}
		return 0;
	}
	/**
	 * Returns the stored object rather than a copy; the slot keeps it until the next push
	 * overwrites it.
	 */
	PointLog POP_DATA() {
		Work.BUF_CNT--;
		return THINK_TEMP_BUFF[Work.BUF_CNT];
	} 
	/**
	 * Linear search of the stack; returns -1 if any entry has this x and y.
	 */
	int EQUAL_CHK(final int x, final int y) {
		for (int c = 0; c < Work.BUF_CNT; c++) {
			if ((THINK_TEMP_BUFF[c].x != x) || (THINK_TEMP_BUFF[c].y != y)) {
				continue;
			}
			return -1;
		}
		return 0;
	}

	/**
	 * ThinkDDA variant that tracks its own position and publishes each step's deltas in
	 * Work.DDA_ADD_C_X/Y.
	 */
	class DDA extends ThinkDDA {
	 	int y;
	 	int x;
	 	int cx;
	 	int bp;
	 	
	 	DDA() {
	 		super();
	 	}

		DDA(int _x0, int _y0, int _x1, int _y1) {
            super (_x0, _y0, _x1, _y1);
			x = _x0;
			y = _y0;
	 	}
	 	
	 	void ONE_STEP_C() {
	 		Pair pair = OneStep();
	 		Work.DDA_ADD_C_X = pair.delta_x;
	 		Work.DDA_ADD_C_Y = pair.delta_y;
	        x += pair.delta_x;
	        y += pair.delta_y;
	 	}
	}

	/**
	 * Last free cell DDA_MOVE_PACK reached before a blocked or final step.
	 */
	static int DDA_MOVE_PACK_CH;
	static int DDA_MOVE_PACK_CL;
	/**
	 * Walks the line one step at a time with THINK_MAP_CHK_C. Returns -1 at the first blocked cell
	 * and 0 when isDecBLzero reports the steps used up. Saving the position before each step keeps
	 * the fields on the last free cell.
	 */
	int DDA_MOVE_PACK(ThinkDDA dda, final int _CX, final int _BP) {
	       	int		CX = _CX;
	       	int		BP = _BP;

	       	while (true) {

				DDA_MOVE_PACK_CL = BP;
				DDA_MOVE_PACK_CH = CX;
	   	        ThinkDDA.Pair pair = dda.OneStep();
	            CX += pair.delta_x;
	            BP += pair.delta_y;

	            if (THINK_MAP_CHK_C (CX, BP) != 0) {
	               return -1;
	            }
	            if (dda.isDecBLzero()) {
	                return 0;
	            }
	        }
		}

	/**
	 * Tries stack entries from newest to oldest and keeps the first one a clear line from the
	 * start reaches. With an empty stack it tests the target itself, leaving THINKING_DH/DL as
	 * THINKING set them.
	 */
	int GET_NICE_POS() {
        int wk;
		int TAGET_CH = Work.MY_POS_CH; 
		int TAGET_CL = Work.MY_POS_CL; 
		int TAGET_DH = Work.TAGET_POS_DH; 
		int TAGET_DL = Work.TAGET_POS_DL; 

        if( (Work.BUF_CNT) == 0) {
            return BYPAS_CHK(TAGET_CH, TAGET_CL, TAGET_DH, TAGET_DL); 
        }
        for(int X = 0; X < Work.BUF_CNT; X++) {
            wk = Work.BUF_CNT - 1 - X;
			TAGET_DH = THINK_TEMP_BUFF[wk].x;
            TAGET_DL = THINK_TEMP_BUFF[wk].y;
            if (BYPAS_CHK(TAGET_CH, TAGET_CL, TAGET_DH, TAGET_DL) == 0) {
				THINKING_DH = TAGET_DH;
	       		THINKING_DL = TAGET_DL;
	            return 0;
            }
        }
        return -1;
	}

    /**
     * Rejects a zero-length move. The step count is doubled because the walk starts from the fine
     * MY_POS_X/MY_POS_Y, where each cell is two units.
     */
    int BYPAS_CHK(int CH, int CL, int DH, int DL) {
        if( (CH == DH) && (CL == DL)) {
            return -1;
        }

		ThinkDDA H_D = new ThinkDDA(CH, CL, DH, DL);
        H_D.BL_D_CNT *= 2;

        return DDA_MOVE_PACK2(H_D, Work.MY_POS_X, Work.MY_POS_Y);
    }
    
    
	int DDA_MOVE_PACK2(final  ThinkDDA dda, final int _CX, final int _BP) {
	       	int CX = _CX; 
	       	int BP = _BP;

           	while ( true ) {
   	            ThinkDDA.Pair pair = dda.OneStep();
                CX += pair.delta_x;
                BP += pair.delta_y;
	
                if(THINK_MAP_CHK_W(CX, BP) != 0) {
                   return -1;
                }
	            if (dda.isDecBLzero()) {
	                return 0;
	            }
	        }
	}
	
	/**
	 * Checks a fine position against the map cells it covers. Example: _cx=5 checks cells 2 and 3,
	 * while _cx=4 checks cell 2 twice.
	 */
	int THINK_MAP_CHK_W(final int _cx, final int _bp)
	{
        int wk;
        int DL, SI;

		if (Sub.MOVE_AREA_CHECK(_cx, _bp) != 0) {
			return	-1;
		}

		SI  = Work.MAP_MAX_X2 * (_bp / 2) + _cx / 2; 

		DL = _cx;

		// check two neighbouring map cells, advancing the cell index after an odd position
		for (int count = 0; count < 2; count++) {
	        wk = Z80.getAL(Work.MAP_TOP, SI);
	        wk = Work.C_BITTBL[wk];
	        if (Z80._BIT(0, wk) != 0) {
	            return -1;
	        }
		    DL++;
		    if ((DL & 1) == 0) {
				SI++;
			}
		}
	    return 0;
	}

    /**
     * Fallback when no straight path is found: takes one DDA step from the start cell toward the
     * target and accepts that neighbour if reachable. Otherwise it retries once with AH_D_ATTR set
     * to 1 and returns -1 if both fail.
     */
    int FEELE_POS() {
       	int TAGET_CH = Work.MY_POS_CH;
        int TAGET_CL = Work.MY_POS_CL;
        int TAGET_DH = Work.TAGET_POS_DH;
        int TAGET_DL = Work.TAGET_POS_DL;

        ThinkDDA dda = new ThinkDDA(TAGET_CH, TAGET_CL, TAGET_DH, TAGET_DL);
		dda.BH_D_BUF = 100;

		ThinkDDA.Pair pair = dda.OneStep();
		if (BYPAS_CHK(TAGET_CH, TAGET_CL, TAGET_CH + pair.delta_x, TAGET_CL + pair.delta_y) == 0) {
			THINKING_DH = TAGET_CH + pair.delta_x;
			THINKING_DL = TAGET_CL + pair.delta_y;
			return 0;
		}
       	TAGET_CH = Work.MY_POS_CH;
        TAGET_CL = Work.MY_POS_CL;
        TAGET_DH = Work.TAGET_POS_DH;
        TAGET_DL = Work.TAGET_POS_DL;

        dda = new ThinkDDA(TAGET_CH, TAGET_CL, TAGET_DH, TAGET_DL);
		dda.BH_D_BUF = 100;
		dda.AH_D_ATTR = 1;
		pair = dda.OneStep();
		if (BYPAS_CHK(TAGET_CH, TAGET_CL, TAGET_CH + pair.delta_x, TAGET_CL + pair.delta_y) == 0) {
			THINKING_DH = TAGET_CH + pair.delta_x;
			THINKING_DL = TAGET_CL + pair.delta_y;
			return 0;
		}
		return -1;
	}
}

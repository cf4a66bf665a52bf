/**
 * Subclasses implement proc for one Work.UNIT_S and return an int status.
 */
abstract class CmderUNITPCALLEntry {
	static final int PCALL_NEXT		= 0;
	static final int PCALL_EXIT		= 1;

	abstract int proc(Work.UNIT_S unit);
}

/**
 * Subclasses implement proc for one Work.CHR_S and return an int status.
 */
abstract class CmderCHRPCALLEntry {
	static final int PCALL_NEXT		= 0;
	static final int PCALL_EXIT		= 1;
	
	abstract int proc(Work.CHR_S chr);
}

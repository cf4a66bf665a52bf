/**
 * Declares three abstract byte-array operations for subclasses to implement, with no shared state.
 */
abstract class MouseEntry {

	abstract void M_RET_ENTRY (byte[] shl, int pos);
	/**
	 * Parameter order here is position first, then array, unlike the neighbouring methods.
	 */
	abstract void M_SHL_ENTRY (int pos, byte[] shl);
	abstract void M_WRT_ENTRY (byte[] pattern, int pos, int prev);
}

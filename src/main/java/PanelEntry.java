/**
 * A callback that a Panel calls with itself, an event code and a Tos, returning an int.
 */
abstract class PanelEntry {
	abstract int proc(Panel panel,int code,Tos tos);
}

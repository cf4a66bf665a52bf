/**
 * Abstract base whose subclasses each supply one no-argument proc action.
 */
abstract class Entry{
	abstract void proc();
}

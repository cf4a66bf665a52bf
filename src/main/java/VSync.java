/**
 * Empty public class with no fields or methods, only Java's implicit default constructor.
 */
public class VSync {
	}

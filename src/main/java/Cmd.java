/**
 * Class with no fields or methods.
 */
public class Cmd {
}

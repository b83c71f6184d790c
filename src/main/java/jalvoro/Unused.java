/*
 * Declares an empty public class with no fields or methods.
 */
package jalvoro;

public class Unused {
}

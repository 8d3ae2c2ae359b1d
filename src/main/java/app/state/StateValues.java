/*
 * Holds two mutable process-wide ints: mode starts at 1 and counter at 0.
 */
package app.state;

public class StateValues {
    public static int mode = 1;
    public static int counter;
}

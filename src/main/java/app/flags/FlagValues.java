/*
 * Holds two mutable process-wide ints: mode starts at 1 and counter at 0.
 */
package app.flags;

public class FlagValues {
    public static int counter;
    public static int mode = 1;

}

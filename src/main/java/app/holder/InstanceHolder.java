/*
 * Holds one process-wide static InstanceHolder slot, which stays null until something assigns it.
 */
package app.holder;

public class InstanceHolder {
    public static InstanceHolder instance;
}

/*
 * Holds one public static int id that isn't final, so any code can reassign it.
 */
package app.resources;

public abstract class LayoutResources {
    public static int layoutId = 2130968767;
}

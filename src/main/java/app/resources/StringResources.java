/*
 * Holds one public static int id that isn't final, so any code can reassign it.
 */
package app.resources;

public abstract class StringResources {
    public static int stringId = 2131821078;
}

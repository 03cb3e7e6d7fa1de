/*
 * Holds three attribute resource ids as public static int fields.
 */
package app.res;

public abstract class AttrIds {
    public static int attrFirst = 2130968618;
    public static int attrSecond = 2130968912;
    public static int attrThird = 2130968965;
}

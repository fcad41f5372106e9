/*
 * Holds three layout int ids, item1 to item3, whose values increase with item number.
 */
package app.res2;

public final class LayoutIds {
    public static int item1 = 2131230804;
    public static int item2 = 2131230858;
    public static int item3 = 2131230897;
}

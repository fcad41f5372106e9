/*
 * Holds six drawable int ids whose values run consecutively from icon1 at 0x7F020000 to icon6.
 */
package app.res2;

public final class DrawableIds {
    public static int icon2 = 0x7F020001;

    public static int icon5 = 0x7F020004;

    public static int icon6 = 0x7F020005;

    public static int icon3 = 0x7F020002;

    public static int icon1 = 0x7F020000;

    public static int icon4 = 0x7F020003;
}

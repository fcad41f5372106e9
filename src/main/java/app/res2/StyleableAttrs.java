/*
 * Holds integer attribute arrays plus index fields that pick positions within frameAttrs and
 * compoundAttrs, the only arrays here with index fields.
 */
package app.res2;

public final class StyleableAttrs {
    public static int[] spinnerAttrs = {2130903176, 2130903177, 2130903178, 2130903179, 2130903180, 2130903181, 2130903182};

    public static int[] themeAttrs = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    public static int[] textAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903174, 2130903183, 2130903184, 2130903185, 2130903326};

    public static int[] stateAttrs = {16843173, 16844052};

    // Index into frameAttrs
    public static int disabled = 2;

    /**
     * Three entries, so disabled (2), visible (1) and mapContent (defaulting to 0) each select a
     * valid element.
     */
    public static int[] frameAttrs = {16842755, 16842960, 16842961};

    // Index into frameAttrs
    public static int visible = 1;

    // Index into frameAttrs
    public static int mapContent;

    // Index into compoundAttrs
    public static int contractId = 1;

    // Index into compoundAttrs
    public static int serviceId;

    public static int[] viewAttrs = {16843173, 16843551, 16844359, 2130903081, 2130903201};

    /**
     * Two entries: contractId (1) and serviceId (default 0) select its second and first elements.
     */
    public static int[] compoundAttrs = {16842755, 16842961};
}

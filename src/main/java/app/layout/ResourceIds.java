/*
 * Holds a single static int view id field, viewId, and nothing else.
 */
package app.layout;

public final class ResourceIds {
	public static int viewId = 2131230893;
}

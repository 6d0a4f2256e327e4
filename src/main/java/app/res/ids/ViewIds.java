package app.res.ids;

/**
 * View ids; each value must match the id the resource build assigns.
 */
public abstract class ViewIds {

	public static int browseButton = 0x7f0900d8;

}

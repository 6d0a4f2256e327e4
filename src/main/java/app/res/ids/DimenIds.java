package app.res.ids;

/**
 * Dimension resource ids; each value must match the id the resource build assigns.
 */
public abstract class DimenIds {

	public static int dialogPadding = 0x7f070095;
	public static int listPadding = 0x7f070096;
	public static int itemPadding = 0x7f070097;
	public static int iconSize = 0x7f0700a8;
	public static int textSize = 0x7f0700a9;
	public static int marginSmall = 0x7f0700aa;

}

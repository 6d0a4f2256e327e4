package app.res.ids;

/**
 * Resource ids for attributes; each value must match the id the resource build assigns.
 */
public abstract class AttrIds {

	public static int themeAttr = 0x7f040381;

}

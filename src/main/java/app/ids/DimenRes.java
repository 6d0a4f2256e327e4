package app.ids;

/**
 * Non-final static ids, so callers read whatever value is stored when they use it.
 */
public abstract class DimenRes {
    static public int smallDimen = 2131230839;
    static public int largeDimen = 2131230840;
}

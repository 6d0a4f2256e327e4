// Stand-in for the Google Mobile Ads SDK's close-button settings, which no registry serves.
package ads.overlay;

public final class CloseButtonParams {
    public int size;
    public int paddingLeft;
    public int paddingRight;
    public int paddingBottom;
}

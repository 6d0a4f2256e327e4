// Stand-in for the Google Mobile Ads SDK's overlay listener, which no registry serves.
package ads.overlay;

public interface DragListener {
    void onClose();
}

// Stand-in for the Google Mobile Ads SDK's ad request (AdRequest), which no registry serves.
package mobileads;

public class AdLoadRequest {
    public static class Builder {
        public AdLoadRequest build() {
            return new AdLoadRequest();
        }
    }
}

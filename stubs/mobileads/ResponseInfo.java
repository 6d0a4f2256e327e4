// Stand-in for the Google Mobile Ads SDK's ResponseInfo, which no registry serves.
package mobileads;

public class ResponseInfo {
    public String getResponseId() {
        return null;
    }
}

// Stand-in for the Google Mobile Ads SDK's load error (LoadAdError), which no registry serves.
package mobileads;

public class AdLoadError {
}

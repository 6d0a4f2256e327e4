// Stand-in for the Google Mobile Ads SDK's show error (AdError), which no registry serves.
package mobileads;

/**
 * Has no code, message or domain, unlike the SDK's AdError.
 */
public class AdShowError {
}

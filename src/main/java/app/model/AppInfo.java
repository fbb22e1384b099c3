/*
 * Immutable holder for the app details reply: fifteen values set once by the constructor and kept
 * exactly as given.
 */
package app.model;

/**
 * The app details reply (app_details), kept in ApiUrls.appInfo.
 */
public class AppInfo {

    private final String appName;
    private final String appLogo;
    private final String appVersion;
    private final String appAuthor;
    private final String appContact;
    private final String appEmail;
    private final String appWebsite;
    private final String appDescription;
    private final String policyText;
    private final String publisherId;
    private final String interstitialAdId;
    private final String interstitialAdClick;
    private final String bannerAdId;
    /**
     * The two flags arrive already as booleans; the constructor parses nothing, so turning reply
     * values into these types is up to the caller.
     */
    private final boolean interstitialAd;
    private final boolean bannerAd;

    public AppInfo(String appName, String appLogo, String appVersion, String appAuthor,
                   String appContact, String appEmail, String appWebsite, String appDescription,
                   String policyText, String publisherId, String interstitialAdId,
                   String interstitialAdClick, String bannerAdId, boolean interstitialAd,
                   boolean bannerAd) {
        // Every field is final and assigned only here, so an AppInfo never changes after it is
        // built, and a null argument stays null.
        this.appName = appName;
        this.appLogo = appLogo;
        this.appVersion = appVersion;
        this.appAuthor = appAuthor;
        this.appContact = appContact;
        this.appEmail = appEmail;
        this.appWebsite = appWebsite;
        this.appDescription = appDescription;
        this.policyText = policyText;
        this.publisherId = publisherId;
        this.interstitialAdId = interstitialAdId;
        this.interstitialAdClick = interstitialAdClick;
        this.bannerAdId = bannerAdId;
        this.interstitialAd = interstitialAd;
        this.bannerAd = bannerAd;
    }

    /** app_privacy_policy, as HTML. */
    public String getPolicyText() {
        // Returned as stored, HTML markup included; rendering it is left to the caller.
        return policyText;
    }
}

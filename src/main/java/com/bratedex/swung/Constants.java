/*
 * Static link targets and HTML link snippets built from them with String.format when the class is
 * initialized. The fields are public, static and not final, so reassigning a URL later does not
 * change a snippet that was already formatted.
 */
package com.bratedex.swung;

public class Constants {

    // list of constants - URLs
    public static String troubleshootingUrl = "https://www.blog.heartlink.example/post/heartlink-does-not-work-troubleshooting?from=android";
    public static String monitorsMiBand = "https://www.blog.heartlink.example/monitors?from=androidMiBand";
    public static String contactUrl = "https://heartlink.example/contact?from=android";
    public static String registrationUrl = "https://heartlink.example/s/registration-android";
    public static String resetPasswordUrl = "https://heartlink.example/s/reset-android";
    public static String bratedexTerms = "https://heartlink.example/s/terms-of-service-android";
    public static String privacyPolicy = "https://heartlink.example/s/privacy-policy-android";
    public static String discordLink = "https://heartlink.example/s/discord-android";
    public static String compatibleDevice = "https://heartlink.example/s/monitors-android";

    // list of constants - HTML link texts
    public static String DeviceActivityContactUs = String.format("<a href='%s'> Contact us </a>", contactUrl);
    public static String MiBandInfo = String.format("Note, Mi Band provides lower heart rate measurement accuracy than <a href='%s'> recommended heart rate monitors</a>.", monitorsMiBand);
    /**
     * The two %s slots take the troubleshooting link and then the contact link, in that order.
     */
    public static String TroubleshootingLink = String.format("Read <a href='%s'>troubleshooting</a> or <a href='%s'>contact us  </a>", Constants.troubleshootingUrl, Constants.contactUrl);

}

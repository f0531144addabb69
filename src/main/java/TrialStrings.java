/**
 * Static trial limit and expiry message text, shared by trial checks.
 */
public final class TrialStrings {
    public static int limit = 2;
    public static String expiredMessage = "This trial application has expired. Please download the full version";
    public static String emptyText = "";
}

package unnamed;

/**
 * The error messages that actions report, by number.
 */
public final class ErrorMessages
{
    private static final String[] messages = {
        null,
        "No index screen.",
        "Service not found.",
        "Unknown element type.",
        "Missing host name."
    };

    public static String get(int n)
    {
        return messages[n];
    }
}

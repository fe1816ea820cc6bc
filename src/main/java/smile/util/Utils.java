package smile.util;

import java.io.File;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Timer;

/**
 * Static helpers shared by the client, the SIP stack and the media layer.
 */
public final class Utils
{
    /**
     * One generator is shared by all the random helpers below.
     */
    private static final SecureRandom random = new SecureRandom();
    private static Timer timer;
    private static String terminalId;

    private Utils()
    {
    }

    /**
     * One daemon timer for every delayed task of the library.
     */
    public static synchronized Timer getTimer()
    {
        // Created lazily under the class lock. A daemon thread, so pending tasks never keep the
        // JVM alive.
        if (timer == null)
            timer = new Timer("smile-timer", true);
        return timer;
    }

    public static long longRandom()
    {
        return random.nextLong();
    }

    public static int intRandom()
    {
        return random.nextInt();
    }

    public static int intRandom(int bound)
    {
        // bound must be positive, or nextInt throws IllegalArgumentException.
        return random.nextInt(bound);
    }

    /**
     * Unique id in the form of a SIP Call-ID.
     */
    public static String createCallId()
    {
        // Masking the sign bit keeps a minus sign out of the first part. Neither part is padded,
        // so the length varies.
        return Long.toHexString(longRandom() & Long.MAX_VALUE) + Long.toHexString(System.currentTimeMillis());
    }

    /**
     * Unique id that sorts by the given time: 16 hex digits of the time, then 16 random ones.
     */
    public static String generateGUID(long time)
    {
        // Both parts are padded to 16 digits, so string order follows time order for non-negative
        // times.
        return String.format("%016x%016x", time, longRandom());
    }

    /**
     * Drops the formatting of a phone number (spaces, dashes, brackets, dots, slashes, a '+' not in
     * front); service prefixes such as PICKUP* stay.
     */
    public static String normalizePhoneNumber(String number)
    {
        StringBuilder sb = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++)
        {
            char c = number.charAt(i);
            // A '+' is kept only when nothing has been kept before it. For example, "(030) 12-34"
            // gives "0301234" and "0+1" gives "01".
            if (!Character.isWhitespace(c) && "-()[]./".indexOf(c) == -1 && (c != '+' || sb.length() == 0))
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Normalizes a number and brings it to E.164 digits (no plus) for the given country.
     */
    public static String normalizePhoneNumber(String number, String countryCode)
    {
        number = normalizePhoneNumber(number);
        // A leading plus means the number is already international, so only the plus is dropped.
        if (number.startsWith("+"))
            return number.substring(1);
        return CountryCodes.getE164(number, countryCode);
    }

    public static String encodeBase64String(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Gives everyone full access to a directory after a self-update; only Windows needs it.
     */
    public static void setWindowsAllPermissions(File dir)
    {
        if (!System.getProperty("os.name", "").startsWith("Windows"))
            return;
        try
        {
            // S-1-1-0 is the Everyone SID. (OI)(CI)F grants full control inherited by files and
            // subdirectories, and /T also applies it to existing contents. waitFor blocks until
            // icacls ends.
            new ProcessBuilder("icacls", dir.getAbsolutePath(), "/grant", "*S-1-1-0:(OI)(CI)F", "/T")
                .inheritIO().start().waitFor();
        }
        catch (Exception e)
        {
            ResourceStore.error("setWindowsAllPermissions", e);
        }
    }

    /**
     * Id of this machine: a digest of its host name and the user, the same on every run.
     */
    public static synchronized String getTerminalId()
    {
        // Computed once per process, then cached.
        if (terminalId != null)
            return terminalId;
        String name = System.getProperty("user.name", "") + "@";
        try
        {
            name += InetAddress.getLocalHost().getHostName();
            byte[] d = MessageDigest.getInstance("SHA-256").digest(name.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // The first 16 bytes of the digest give 32 hex digits.
            for (int i = 0; i < 16; i++)
                sb.append(String.format("%02x", d[i]));
            terminalId = sb.toString();
        }
        catch (Exception e)
        {
            // On failure the id is the undigested text, "user@" or "user@host".
            terminalId = name;
        }
        return terminalId;
    }
}

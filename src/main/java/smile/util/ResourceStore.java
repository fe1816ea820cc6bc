/*
 * Provides static logging helpers and a cache of device drivers. error, syslog and toLog(tag,
 * message) all pass through toLog(String), which stamps each line with the time, appends it to
 * log.txt in the user's home directory and echoes it to standard output. getDeviceDriver creates a
 * driver by class name on first request and caches it by that name.
 */
package smile.util;

import com.smile.enterprise.cti.deviceDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public final class ResourceStore
{

    /**
     * SimpleDateFormat is not thread-safe, so toLog, its one user here, is synchronized.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH.mm.ss.SSS");
    public static File LOG_FILE = new File(System.getProperty("user.home"), "log.txt");
    private static Hashtable enterprisedrv;
    private static Hashtable classLoaders = new Hashtable();

    static 
    {
        enterprisedrv = new Hashtable();
    }

    public static void error(String message, Throwable ex)
    {
        String emess = message + " " + ex.toString();
        // For most exceptions, only the first stack frame from the application's own packages is
        // appended. A NullPointerException gets its whole trace instead, one frame per line.
        StackTraceElement stacktrace[] = ex.getStackTrace();
        if (!(ex instanceof NullPointerException))
        {
            for (int i = 0; i < stacktrace.length; i++)
            {
                String s = stacktrace[i].toString();
                if (s.startsWith("smile.") || s.startsWith("com.smile.") || s.startsWith("cubik."))
                {
                    emess = emess + "(at " + s + ")";
                    break;
                }
            }

        } else
        {
            for (int i = 0; i < stacktrace.length; i++)
                emess = emess + "\n" + stacktrace[i];

        }
        error(emess);
    }

    public static void error(String message)
    {
        toLog(message);
    }

    public static void dberror(String message)
    {
    }

    public static void syslog(String message)
    {
        toLog(message);
    }

    public static void toLog(String tag, String message)
    {
        toLog(tag + ": " + message);
    }

    public static synchronized void toLog(String text)
    {
        String line = sdf.format(new Date()) + "\t" + text + "\r\n";
        try
        {
            // The file is opened in append mode on each call and closed in finally, so no handle
            // stays open between calls.
            FileOutputStream fos = new FileOutputStream(LOG_FILE, true);
            try
            {
                fos.write(line.getBytes());
            }
            finally
            {
                fos.close();
            }
        }
        catch (Exception e)
        {
            // When the write fails, the line is printed with the error message here and then
            // printed again below.
            System.out.println(line + " - " + e.getMessage());
        }
        System.out.println(line);
    }

    public static void toLog(String filename, String message, boolean timestamp)
    {
    }

    public static deviceDriver getDeviceDriver(String name)
    {
        Object drv = enterprisedrv.get(name);
        if (drv == null)
            try
            {
                // Creating the instance needs a public no-argument constructor. Any failure, or a
                // class that is not a deviceDriver, gives null, and null is not cached, so the
                // next call with that name tries again.
                drv = Class.forName(name).newInstance();
                if (drv instanceof deviceDriver)
                    enterprisedrv.put(name, drv);
                else
                    drv = null;
            }
            catch (Throwable t)
            {
                drv = null;
            }
        return (deviceDriver) drv;
    }

}

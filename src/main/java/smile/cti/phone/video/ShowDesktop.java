/*
 * Grabs the whole screen with one AWT Robot made on first use, scales it onto a width x height
 * image and hands back its pixels reordered from BGR to RGB. The method is synchronized on the
 * class, so captures run one at a time and share the robot; headless runs and any exception give
 * null.
 */
package smile.cti.phone.video;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Screen grabs for desktop sharing.
 */
public class ShowDesktop
{
    private static Robot robot;

    /**
     * @return the screen scaled to width x height as RGB24 (width*height*3 bytes), or null when
     * there is no screen
     */
    public static synchronized byte[] getImage(int width, int height)
    {
        if (GraphicsEnvironment.isHeadless())
            return null;
        try
        {
            if (robot == null)
                robot = new Robot();
            BufferedImage shot = robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
            // TYPE_3BYTE_BGR backs the raster with a single byte array of three bytes per pixel in
            // blue, green, red order.
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = img.createGraphics();
            g.drawImage(shot, 0, 0, width, height, null);
            g.dispose();
            byte[] b = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
            // Swapping the first and third byte of each pixel turns BGR into RGB24 in place; the
            // array returned is the raster's own data.
            for (int i = 0; i < b.length; i += 3)
            {
                byte t = b[i];
                b[i] = b[i+2];
                b[i+2] = t;
            }
            return b;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}

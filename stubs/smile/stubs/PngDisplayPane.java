/*
 * Stand-in for the video surface a user interface supplies (smile.cti.phone.video.DisplayPane):
 * counts the frames drawn and keeps the last one, which it can save as a PNG file.
 */
package smile.stubs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import smile.cti.phone.video.DisplayPane;

public class PngDisplayPane implements DisplayPane
{
    private int frames;
    private byte[] pixels;
    private int width, height, bytesPerRow;

    public synchronized void drawImage(byte[] pixels, int width, int height, int bytesPerRow, boolean local)
    {
        frames++;
        this.pixels = pixels.clone();
        this.width = width;
        this.height = height;
        this.bytesPerRow = bytesPerRow;
    }

    public synchronized int getFrames()
    {
        return frames;
    }

    public synchronized int getWidth()
    {
        return width;
    }

    public synchronized int getHeight()
    {
        return height;
    }

    /**
     * @return the last frame as RGB; its format is told by bytesPerRow: 3*width RGB24, 4*width
     * RGBA, else NV21
     */
    public synchronized BufferedImage getImage()
    {
        if (pixels == null)
            return null;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
            {
                int r, g, b;
                if (bytesPerRow == width*3 || bytesPerRow == width*4)
                {
                    int i = y*bytesPerRow+x*(bytesPerRow/width);
                    r = pixels[i]&0xFF;
                    g = pixels[i+1]&0xFF;
                    b = pixels[i+2]&0xFF;
                }
                else
                {
                    // NV21: Y plane, then interleaved V,U at half resolution (BT.601, limited range)
                    int c = width*height+(y/2)*width+(x&~1);
                    int yy = (pixels[y*width+x]&0xFF)-16, v = (pixels[c]&0xFF)-128, u = (pixels[c+1]&0xFF)-128;
                    r = clip((298*yy+409*v+128) >> 8);
                    g = clip((298*yy-100*u-208*v+128) >> 8);
                    b = clip((298*yy+516*u+128) >> 8);
                }
                img.setRGB(x, y, r << 16 | g << 8 | b);
            }
        return img;
    }

    private static int clip(int v)
    {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    public void save(File file) throws IOException
    {
        ImageIO.write(getImage(), "png", file);
    }
}

package smile.cti.phone.video;

/**
 * A video surface the user interface supplies: the remote picture (decoder output, NV21 unless set
 * otherwise by VideoDevice.setOutputFormat) and the local preview (camera output, RGB24).
 */
public interface DisplayPane
{
    /**
     * @param bytesPerRow 3*width for RGB24, 4*width for RGBA, 1.5*width for 4:2:0 formats
     * @param local true for the local camera preview
     */
    public void drawImage(byte[] pixels, int width, int height, int bytesPerRow, boolean local);
}

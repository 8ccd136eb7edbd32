/*
 * Wraps a MIDP Image so it can be made blank or from ARGB pixel data and then shared through the
 * public image field.
 */
import javax.microedition.lcdui.Image;

public final class Bitmap {
    public Image image;

    public static Bitmap create(int width, int height) {
        return new Bitmap(Image.createImage(width, height));
    }

    public static Bitmap createFromRgb(int[] rgb, int width, int height, boolean processAlpha) {
        return new Bitmap(Image.createRGBImage(rgb, width, height, processAlpha));
    }

    public Bitmap(Image image) {
        this.image = image;
    }

    public Bitmap() {
    }
}

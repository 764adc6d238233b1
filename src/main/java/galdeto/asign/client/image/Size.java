package galdeto.asign.client.image;

/**
 * Width and height of an image in pixels. The no-argument size is empty (0x0).
 */
public class Size {

    private final int mWidth;
    private final int mHeight;

    public Size() {
        this(0, 0);
    }

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public boolean isEmpty() {
        return mWidth <= 0 || mHeight <= 0;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}

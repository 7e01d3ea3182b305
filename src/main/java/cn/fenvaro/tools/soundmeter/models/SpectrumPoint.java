package cn.fenvaro.tools.soundmeter.models;

/**
 * One point of a scrolling trace: height is its y and width its x. The constructor takes them in
 * (y, x) order.
 */
public class SpectrumPoint {
    private final float height;
    private float width;

    public SpectrumPoint(float height, float width) {
        this.height = height;
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * A widget that implements the progress-bar style of <code>Gauge</code>.
 */
public final class ProgressBar2 extends Gauge {
    private boolean vertical = false;

    // The three values that make up the range.
    private int value = 0;
    private int maximum = 1;
    /**
     * Both limits start at 1, so a new bar has min equal to max.
     */
    private int minimum = 1;

    /**
     * Constructs a new instance of <code>ProgressBar</code>.
     *
     * @param   isVertical  the vertical flag of the bar.
     */
    public ProgressBar2(final boolean isVertical) {
        vertical = isVertical;
    }

    /**
     * Sets the value and the maximum for the progress bar, with a minimum of 1.
     *
     * @param   val the value of the progress bar.
     * @param   max the highest value for the progress bar.
     */
    public final void setRange(final int val, final int max) {
        setValues(val, 1, max);
    }

    /**
     * Sets all three values to the ranges.
     *
     * @param   val the value of the progress bar.
     * @param   min the minimum value for the progress bar.
     * @param   max the highest value for the progress bar.
     */
    public final void setValues(final int val, final int min, final int max) {
        value = val;
        maximum = max;
        minimum = min;

        // When min is above max the value becomes 0; otherwise it is clamped to 0 through max
        // minus min, for example val 12, min 1, max 10 gives 9.
        if (minimum > maximum) {
            value = 0;
        } else

            // If < 0, set to 0
            if (value <= 0) {
                value = 0;
            } else

                // If >= maximum - minimum, set to maximum - minimum
                if (value >= (maximum - minimum)) {
                    value = (maximum - minimum);
                }
    }
    /**
     * Returns the value of the progress bar.
     */
    public final int getValue() {
        return value;
    }
    /**
     * Returns the maximum of the progress bar.
     */
    public final int getMaximum() {
        return maximum;
    }
    /**
     * Returns the minimum of the progress bar.
     */
    public final int getMinimum() {
        return minimum;
    }
    /**
     * Returns the bash width
     *
     * @return int
     */
    public final int getBarWidth() {
        final Skin skin = SkinManager.getInstance().getPendingSkin();

        // Get the value.
        return skin.getInt((short) 508, 6);
    }
    /**
     * getMinThumb
     *
     * @param skin Skin
     * @return int
     */
    private static int getMinThumb(final Skin skin) {
        // Get the value.
        return skin.getInt((short) 509, 9);
    }
    /**
     * paintSegments
     *
     * @param graphics Graphics
     * @param image Bitmap
     * @param startPos int
     * @param x int
     * @param y int
     * @param dstLength int
     */
    private void paintSegments(final Graphics graphics, final Bitmap image, final int[] rgns, final int startPos, final int x, final int y, final int dstLength) {
        int crtY = y;

        // Determine landmarks.
        int startHeight = rgns[startPos + 1];
        int endHeight = rgns[startPos + 4 + 1];
        // The center takes what is left after the start and end, so it is negative when dstLength
        // is below their sum, and nothing is painted for it.
        int centerHeight = (dstLength - startHeight - endHeight);

        // Paint the start segment.
        paintSegment(graphics, image, rgns, startPos + 0, x, crtY, startHeight);
        crtY += startHeight;

        // Paint the center segment.
        paintSegment(graphics, image, rgns, startPos + 2, x, crtY, centerHeight);
        crtY += centerHeight;

        // Paint the end segment.
        paintSegment(graphics, image, rgns, startPos + 4, x, crtY, endHeight);
    }
    /**
     * paintSegment
     *
     * @param graphics Graphics
     * @param image Bitmap
     * @param region int
     * @param x int
     * @param y int
     * @param dstLength int
     */
    private static void paintSegment(final Graphics graphics, final Bitmap image, final int[] rgns, final int startPos, final int x, int y, int dstLength) {
        final int width = image.getWidth();
        int step = rgns[startPos + 1];

        // Tiles the source region down the length, with the last tile cut short; for example step
        // 4 and length 10 draws 4, 4 and 2.
        while (dstLength > 0) {
            // Clamp the step and decrement the remaining length.
            if (step > dstLength) {
                step = dstLength;
            }
            dstLength -= step;

            // Draw a region at the current y position.
            image.drawRegion(graphics, 0, rgns[startPos], width, step, x, y);

            // Increment the y position by the step.
            y += step;
        }
    }
    /**
     * Paints the progress bar onto the graphics.
     */
    public final void paint(final Graphics graphics) {
        // Only paint if vertical or min < max.
        if (vertical || (minimum < maximum)) {
            final Bounds view = getView();
            final int height = view.getHeight();

            // Get current skin.
            final Skin skin = SkinManager.getInstance().getPendingSkin();
            final int[] rgns = (int[])skin.getValue((short) 500);
            final Bitmap image = skin.getImage((short) 507);
            if ((rgns == null) || (image == null)) {
                return;
            }

            // Create a set of (offset, length) regions, one for each segment.
            final int[] segments = new int[] {
               00, rgns[0],
               rgns[0], rgns[1] - (rgns[0]),
               rgns[1], rgns[2] - (rgns[1]),
               rgns[2], rgns[3] - (rgns[2]),

               rgns[3], rgns[4] - (rgns[3]),
               rgns[4], rgns[5] - (rgns[4]),
            };

            // Paint the background.
            paintSegments(graphics, image, segments, 0, 0, 0, height);

            // Paint the bash.
            int origin, crtHeight;
            if (this.minimum >= this.maximum) {
                origin = 0;
                crtHeight = height;
            } else {
                // Thumb height is height times min over max, at least the skin minimum; for
                // example height 100, min 1, max 10 gives 10.
                crtHeight = ((height * this.minimum) / this.maximum);
                if (crtHeight < getMinThumb(skin)) {
                    crtHeight = getMinThumb(skin);
                }
                // The thumb is pinned to the bottom once value plus min reaches max.
                if ((this.value + this.minimum) >= this.maximum) {
                    origin = height - crtHeight;
                } else {
                    origin = (this.value) * height / this.maximum;
                }
            }

            paintSegments(graphics, image, segments, 6, 0, origin, crtHeight);
        }
    }
}

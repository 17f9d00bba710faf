public class Bounds {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private boolean changed = false;
    
    public void setBounds(int x, int y, int width, int height)
    {
        if (width >= 0 && height >= 0) {
            synchronized (Widget.getLock())
            {
                this.x      = x;
                this.y      = y;
                this.width  = width;
                this.height = height;
                changed     = false;
            }
        } else {
            throw new IllegalArgumentException("Negative dimensions");
        }
    }

    public final boolean isChanged()
    {
        return changed;
    }

    /**
     * @return int
     */
    public final int getX()
    {
        return x;
    }

    /**
     * @return int
     */
    public final int getY()
    {
        return y;
    }

    /**
     * @return int
     */
    public final int getWidth()
    {
        return width;
    }

    /**
     * @return int
     */
    public final int getHeight()
    {
        return height;
    }

    public void markChanged(Bounds bounds) {
        changed = true;
    }

    public final void clearChanged()
    {
        changed = false;
    }
}

/*
 * Draws a level from 0 to 100 as 11 rising bars between two arrow triangles, with a margin of a
 * tenth of the width at each side.
 */
import javax.microedition.lcdui.Graphics;

public final class VolumeIndicator extends Widget {
    private int level = 50;

    /**
     * Clamps to the range 0 to 100 before repainting; for example, 130 becomes 100.
     */
    public final void setLevel(int level) {
        if (level < 0) {
            this.level = 0;
        } else if (level > 100) {
            this.level = 100;
        } else {
            this.level = level;
        }
        this.refresh();
    }

    public final void paint(Graphics g) {
        int width = this.getView().getWidth();
        int height = this.getView().getHeight();
        int bars = 11;
        int barHeight = height / bars;
        int crossWidth = (int) (0.1 * (double) width);
        int crossSize = (int) (0.7 * (double) crossWidth);
        int graphWidth = width - 2 * crossWidth;
        // With a width of 200: crossWidth is 20, crossSize 14, graphWidth 160, barWidth 96/11 = 8
        // and spacing 64/10 = 6.
        int barWidth = (int) (0.6 * (double) graphWidth) / 11;
        int spacing = (int) (0.4 * (double) graphWidth) / 10;
        Skin skin = SkinManager.getInstance().getPendingSkin();
        g.setColor(skin.getInt((short) 150, 0));
        g.fillTriangle(crossWidth / 2 - crossSize / 2, height / 2,
                crossWidth / 2 + crossSize / 2, height / 2 - crossSize / 2,
                crossWidth / 2 + crossSize / 2, height / 2 + crossSize / 2);
        g.translate(width - crossWidth, 0);
        g.fillTriangle(crossWidth / 2 + crossSize / 2, height / 2,
                crossWidth / 2 - crossSize / 2, height / 2 - crossSize / 2,
                crossWidth / 2 - crossSize / 2, height / 2 + crossSize / 2);
        int yOffset = barWidth + spacing;
        // Resets the horizontal translation to zero. Right-to-left layouts start at the right edge
        // and step leftward by the same distance.
        g.translate(-g.getTranslateX(), 0);
        if (AppStartupTask.isRightToLeft()) {
            g.translate(width - crossWidth - barWidth, 0);
            yOffset = -(barWidth + spacing);
        } else {
            g.translate(crossWidth, 0);
        }
        for (int i = 0; i < 11; ++i) {
            // Bar i is lit when i*10 <= level, so level 50 lights bars 0 to 5; bar 0 has a height
            // of 0 and draws nothing.
            if (i * 10 <= this.level) {
                g.setColor(skin.getInt((short) 152, 255));
            } else {
                g.setColor(skin.getInt((short) 153, 0));
            }
            int h = i * barHeight;
            g.fillRect(0, height - h, barWidth, h);
            g.translate(yOffset, 0);
        }
    }
}

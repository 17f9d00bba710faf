/**
 * Screen with a title, an optional heading image and a scrollable content container.
 */
public class TitledScreen extends SceneCanvas {

    /** Content placed inside the scrolling container. */
    private ComponentGroup rootContainer = new PanelLayout();
    /**
     * Scroll wrapper around rootContainer that becomes the scene; the heading logo is added to it,
     * while text lines go into rootContainer.
     */
    private ComponentGroup contentContainer;

    public TitledScreen(String caption, boolean backOnHold) {
        super();
        final ProgressBar2 statusBar = new ProgressBar2(backOnHold);
        // Scrolling is set up according to AppStartupTask.isRightToLeft(); addText applies the same
        // state to margins.
        this.contentContainer = new ScrollBehavior(this.rootContainer, statusBar, AppStartupTask.isRightToLeft());
        setScene(this.contentContainer);
        addHeading(this.contentContainer);
        this.setTitle(caption);
    }

    public TitledScreen(String caption, String itemT, String detail, boolean backOnHold) {
        // Builds the base screen with backOnHold true, then adds detail as a title line; a null
        // detail adds nothing.
        this(caption, true);

        SkinManager.getInstance();
        final Skin skinData = SkinManager.getInstance().getPendingSkin();
        addFooter(rootContainer, null, skinData);
        addTitle(rootContainer, detail, skinData);
    }

    private static void addHeading(ComponentGroup contentContainer) {
        final Skin skinData = SkinManager.getInstance().getPendingSkin();
        // Image 202 is optional: without it no heading is added, with it the layout is positioned
        // with 0 and the image height.
        final Bitmap logoData = skinData.getImage((short) 202);
        if (logoData != null) {
            final Decoration logo = new Decoration(logoData, (short) 0, 0);
            final Layout layout = new Layout();
            layout.setPosition(0, logoData.getHeight());
            logo.setLayout(layout);
            contentContainer.addChild(logo, true);
        }
    }

    static void addTitle(ComponentGroup container, String title, Skin skinData) {
        if (title != null) {
            // Style 406 with a line count of Integer.MAX_VALUE, and the buffer size value with bit
            // 0x10 set as alignment.
            final TextRenderer font = skinData.getStyle((short) 406);

            addText(container, title, font, Integer.MAX_VALUE, AppStartupTask.getBufferSize()
                    | 0x10);
        }
    }

    private static void addFooter(ComponentGroup container, String status, Skin skinData) {
        if (status != null) {
            final TextRenderer font = skinData.getStyle((short) 410);
            // Status text uses style 410, at most 2 lines and alignment 17.
            addText(container, status, font, 2, 17);
        }
    }

    static void addCaption(ComponentGroup container, String itemT, String detail, Skin skinData) {
        final TextRenderer bold = skinData.getStyle((short) 406);

        skinData.getStyle((short) 407);

        // String 305 receives itemT and detail as its two arguments.
        addText(container, Strings.getString(305, new String[] { itemT, detail }), bold, Integer.MAX_VALUE, AppStartupTask.getBufferSize()
                | 0x10);
    }

    static void addText(ComponentGroup container, String text, TextRenderer font, int lines,
                        int alignment) {
        // Right-to-left layouts get margins -1 and 1, others 1 and -1, following the same flag
        // passed to the scroll container.
        if (AppStartupTask.isRightToLeft()) {
            addTextBlock(container, text, font, lines, alignment, -1, 1);
            return;
        }
        addTextBlock(container, text, font, lines, alignment, 1, -1);
    }

    static void addTextBlock(ComponentGroup container, String text, TextRenderer font,
                             int lines, int alignment, int skip, int style) {
        final TextBlockItem block = new TextBlockItem();
        block.setContent(text, font, lines, alignment);
        final Layout layout = new Layout();
        layout.setMargins(skip, style);
        block.setLayout(layout);
        // Added with false, while the heading logo is added with true.
        container.addChild(block, false);
    }

    public final ComponentGroup getRootContainer() {
        return this.rootContainer;
    }

}

/*
 * Draws an advertisement's action entries as a rounded panel at the bottom of the screen, over the
 * parent screen dimmed by a translucent overlay. The constructor builds one TransportIcon per type
 * 13 entry and sizes the panel from the title and the item count; paint, keyPressed and
 * onScreenChanged reuse those measurements. items and entries share indices, so selectedIndex
 * picks both the highlighted row and the entry passed to the controller on BACK or EXIT. The
 * select command opens a form with the full label, and REFRESH closes that form or this screen.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class SuiteDetailScreen extends SceneCanvas implements ScreenListener
{
    /**
     * Offered only when the selected label wraps past two lines; it opens the full-text form.
     */
    private CommandSpec selectCommand = new CommandSpec( 439,
                                                         430,
                                                         Command.ITEM,
                                                         33);
    /**
     * One ARGB value per screen pixel, drawn over the parent on every paint.
     */
    private int[] pixelBuffer;
    /**
     * Index into items and entries alike; keyPressed moves it with wrap-around.
     */
    private int selectedIndex = 0;
    private int top = 0;
    /**
     * Y of the panel's top edge, fixed in the constructor from panelHeight.
     */
    private int listTop = 0;
    /**
     * Screen width minus one; used as the panel width and as the title wrap width.
     */
    private int rightEdge = 0;
    private int panelHeight = 0;
    /**
     * Height reserved for the title: one text line, or two when the title wraps; paint draws the
     * title only when it is above zero.
     */
    private int lineHeight = 0;
    private TextRenderer textRenderer;
    private String title = Strings.getMessage( 348);
    private Vector items;

    /**
     * The action entries of the advertisement, one per item.
     */
    private Vector entries;
    private Advertisement controller;
    private Record listener;
    /**
     * Row count fixed at construction; the wrap-around in keyPressed depends on it.
     */
    private int itemCount = 0;
    private Displayable parentScreen;
    /**
     * Last form opened by the select command; onCommand compares against it to tell which screen
     * sent REFRESH.
     */
    private Form detailForm;
    private final Font font = Font.getFont( Font.FACE_PROPORTIONAL,
                                            Font.STYLE_BOLD,
                                            Font.SIZE_SMALL);

    public SuiteDetailScreen( Advertisement controller,
                              Record listener,
                              Displayable parentScreen)
    {
        entries = controller.getItemsByType( 13);
        if ( items == null)
            items = new Vector();
        
        if (entries != null)
        {
            String label = "";
            int type = -1;
            for (Enumeration e = entries.elements();
                 e.hasMoreElements();)
            {
                Named element = (Named)e.nextElement();
                label = "";

                // Type 15 becomes row type 1 (EXIT command) and type 14 row type 2 (BACK command);
                // the message text is only a fallback label.
                if ( element.getType() == 15)
                {
                    type = 1;
                    label = Strings.getMessage( 91);
                }

                else if ( element.getType() == 14)
                {
                    type = 2;
                    label = Strings.getMessage( 75);
                }

                // The display name replaces the fallback label; if reading it throws
                // NullPointerException, the fallback stays.
                try
                {
                    label = element.getDisplayName();
                }
                catch ( NullPointerException ne)
                {}
                // One TransportIcon per entry in the same order, which keeps items and entries
                // index-aligned.
                TransportIcon tIcon = new TransportIcon( label, (short)type, null);
                items.addElement( tIcon);
            }
        }
        
        itemCount = items.size();
        this.listener = listener;
        this.controller = controller;
        this.parentScreen = parentScreen;

        // Translucent overlay covering the whole screen
        pixelBuffer = new int[ getWidth() * getHeight()];

        // Half transparent black
        for ( int i = 0;
              i < pixelBuffer.length;
              i++)
        {
            // Integer.MIN_VALUE is 0x80000000: alpha 0x80 with zero red, green and blue.
            pixelBuffer[i] = Integer.MIN_VALUE;
        }

        rightEdge = getWidth() - 1;

        // Text renderer used to measure the title
        textRenderer = new TextRenderer( font, 0);

        // Figure things out
        lineHeight = textRenderer.getLineHeight();
        Vector v;
        // The title stays message 348 unless there is a type 12 item, whose label then replaces
        // it.
        if ( (v = controller.getItemsByType( 12)).size() > 0)
        {
            // Get the text of the first item, and determine how many lines
            // its broken into
            title = ((TextCreative)v.elementAt( 0)).getLabel();
            // wrapText is asked for at most 2 lines at the panel width; more than one line doubles
            // the title height.
            if ( textRenderer.wrapText( title, rightEdge, 2).size() > 1)
                lineHeight = textRenderer.getLineHeight() * 2;
        }

        // Panel height: title, two text lines per item and margins
        int lineCount = itemCount;
        // Example with a line height of 12, a one-line title and 3 items: 10 + 12 + 72 + 5 = 99,
        // then 104 after the next line, so on a 320-pixel screen listTop is 320 - 104 - 2 = 214.
        panelHeight = 10 + lineHeight + (textRenderer.getLineHeight() * 2) * lineCount + 5;
        panelHeight += 5;

        // Start rendering the panel at a particular Y coord
        listTop = getHeight() - panelHeight;
        listTop -= 2;
    }

    public final void paint(Graphics g)
    {
        // Paint parent screen, if any present in the graphics we received
        if ( g.getClipY() == 0 && g.getClipX() == 0 && parentScreen != null)
        {
            // Reached only when the clip starts at the origin; the partial repaint from keyPressed
            // starts lower, so the parent is not redrawn then. A parent that is not a SceneCanvas
            // is skipped.
            try
            {
                ((SceneCanvas)parentScreen).paint( g);
            }
            catch ( ClassCastException ce) {}
        }

        // Paint our screen
        g.drawRGB( pixelBuffer,
                   0,
                   getWidth(),
                   0,
                   0,
                   getWidth(),
                   getHeight(),
                   true);

        int index = 0;
        int backgroundColor = 0xFFFFFF;
        int selectionColor = 0xA8BBD4;
        int foregroundColor = 0;

        // Rows start 5 pixels below the separator line drawn at listTop + lineHeight + 10.
        int y = listTop + lineHeight + 10 + 5;
        g.setColor( backgroundColor);
        // The panel is filled white and outlined black with 15-pixel corner arcs.
        g.fillRoundRect( 0, listTop,
                          rightEdge,
                          panelHeight,
                          15, 15);
        g.setColor( 0);
        g.drawRoundRect( 0, listTop,
                         rightEdge,
                         panelHeight,
                         15, 15);
        if ( lineHeight > 0)
        {
            textRenderer.drawWrapped( g,
                                      title,
                                      getWidth() / 2,
                                      listTop + 5,
                                      rightEdge - 5,
                                      lineHeight,
                                      Graphics.TOP | Graphics.HCENTER);
            g.drawLine( 0 + 5,
                        listTop + lineHeight + 10,
                        0 + rightEdge - 5,
                        listTop + lineHeight + 10);
        }
        boolean selected = false;
        // This local renderer shadows the field; a new one with the foreground color is made for
        // each row.
        TextRenderer textRenderer = null;
        TransportIcon entry = null;
        int itemHeight = 0;
        Image icon = null;
        int iconWidth = 28;
        int textMaxWidth = rightEdge - iconWidth - 5 - 5;
        for ( int i = 0;
              i < items.size();
              i++)
        {
            selected = (i == selectedIndex);
            textRenderer = new TextRenderer( font,
                                             foregroundColor);

            // Each row is two text lines high, the same per-item height used for panelHeight.
            itemHeight = textRenderer.getLineHeight() * 2;

            entry = (TransportIcon)items.elementAt( i);
            
            g.setColor( (selected ? selectionColor : backgroundColor));
            
            g.fillRect( 0 + 1,
                        y,
                         rightEdge - 1,
                        itemHeight);

            icon = entry.getIcon();
            // Without an icon, 28 pixels are still reserved, so labels line up with rows that have
            // one.
            iconWidth = 27 + 1;
            textMaxWidth = rightEdge - iconWidth - 5 - 5;
            if ( icon != null)
            {
                iconWidth = icon.getWidth();
                // In right-to-left mode the icon sits at the right edge and the label is
                // right-aligned just left of it.
                if ( AppStartupTask.isRightToLeft())
                    g.drawImage( icon,
                                 rightEdge - iconWidth,
                                 y,
                                 Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage( icon,
                                 0 + 5,
                                 y,
                                 Graphics.TOP | Graphics.LEFT);
            }

            g.setColor( foregroundColor);
            if ( AppStartupTask.isRightToLeft())
                textRenderer.drawWrapped( g,
                                          entry.getLabel(),
                                          rightEdge - iconWidth - 5,
                                          y,
                                          textMaxWidth,
                                          itemHeight,
                                          Graphics.TOP | Graphics.RIGHT);
            else
                textRenderer.drawWrapped( g,
                                          entry.getLabel(),
                                          0 + iconWidth + 5,
                                          y,
                                          textMaxWidth,
                                          itemHeight,
                                          Graphics.TOP | Graphics.LEFT);

            y += itemHeight;
        }
    }

    /**
     * A held key repeats the same move as a single press.
     */
    protected final void keyRepeated( int keyCode)
    {
        keyPressed( keyCode);
    }

    protected final void keyPressed( int keyCode)
    {
        switch ( getGameAction( keyCode))
        {
            case Canvas.UP:
            case Canvas.LEFT:
                try
                {
                    // UP and LEFT wrap from the first row to the last: with 3 items, 0 becomes 2.
                    selectedIndex = ((selectedIndex == 0) ? (itemCount - 1) : selectedIndex - 1);
                }
                catch ( Exception e) { }
                break;

            case Canvas.DOWN:
            case Canvas.RIGHT:
                try
                {
                    // DOWN and RIGHT wrap from the last row to the first: with 3 items, 2 becomes
                    // 0. With no items the modulo throws ArithmeticException, which is caught, so
                    // the index stays.
                    selectedIndex = ((selectedIndex + 1) % itemCount);
                }
                catch ( Exception e) { }
                break;

            default:
                // Other keys return before the repaint, leaving the screen untouched.
                return;
        }
        // Repaints only the row area below the title separator; because this clip does not start
        // at the origin, paint skips the parent screen.
        repaint( 0, listTop + lineHeight + 10 + 5, rightEdge, panelHeight - lineHeight - 10 - 5);
        ScreenManager.getInstance().refresh( this);
    }

    public final void onScreenChanged( ScreenCommandHandler handler,
                                       Displayable d)
    {
        try
        {
            // Offer the details command when the label needs more than
            // two lines
            TransportIcon entry = (TransportIcon)items.elementAt( selectedIndex);
            Image i = entry.getIcon();

            TextRenderer textRenderer = new TextRenderer( font,
                                                          0xFFFFFF) ;
            
            // Asks for up to 3 lines; more than 2 means the row truncates the label, so the
            // full-text command is offered. An entry without an icon is measured with the default
            // icon width.
            Vector v = textRenderer.wrapText( entry.getLabel(),
                                              rightEdge - (i != null ? i.getWidth() : 27 + 1),
                                              3);
            if ( v.size() > 2)
                handler.showCommand( selectCommand);

            // Row type 2 gets BACK and type 1 gets EXIT; onCommand answers both by passing the
            // matching entry to the controller.
            if ( entry.getType() == 2)
                handler.showCommand( MainCommands.BACK_ACTION);
            else if ( entry.getType() == 1)
                handler.showCommand( MainCommands.EXIT_ACTION);
        }
        catch ( Exception e) {}
        // REFRESH is offered even when the lookup above failed, for example when there are no
        // items.
        handler.showCommand( MainCommands.REFRESH_ACTION);
    }

    public final void onCommand( CommandSpec spec, Displayable d)
    {
        if ( spec == MainCommands.REFRESH_ACTION)
        {
            // REFRESH from the detail form closes only that form; from this screen it closes this
            // screen.
            if ( d == detailForm)
            {
                ScreenManager.getInstance().remove( detailForm);
                return;
            }

            ScreenManager.getInstance().remove( this);
            return;
        }
        else if ( spec == MainCommands.BACK_ACTION || spec == MainCommands.EXIT_ACTION)
        {
            try
            {
                // entries holds the original action at the row's index, so the controller receives
                // the element the row was built from.
                controller.handleClick( (Named)entries.elementAt( selectedIndex), listener);
            }
            catch ( Exception e) {}
            return;
        }
        else if ( spec == selectCommand)
        {
            // The form takes the parent screen's title; in right-to-left mode only the label is
            // shown, without the icon.
            detailForm = new Form( parentScreen.getTitle());
            TransportIcon entry = (TransportIcon)items.elementAt( selectedIndex);

            if ( !AppStartupTask.isRightToLeft())
            {
                // The ImageItem carries the label as its alternate text, and a StringItem repeats
                // it next to it.
                ImageItem ii = new ImageItem( null,
                                              entry.getIcon(),
                                              Item.LAYOUT_LEFT,
                                              entry.getLabel());

                StringItem si = new StringItem( null, entry.getLabel());
                si.setLayout( Item.LAYOUT_LEFT);
                detailForm.append( ii);
                detailForm.append( si);
            }
            else
            {
                StringItem si = new StringItem( null, entry.getLabel());
                si.setLayout( Item.LAYOUT_RIGHT);
                detailForm.append( si);
            }

            // The dialog actions depend on the entry type: BACK for type 2, EXIT for type 1, and
            // REFRESH always.
            int actions = ScreenDialog.REFRESH_ACTION;

            if ( entry.getType() == 2)
                actions = ScreenDialog.REFRESH_ACTION | ScreenDialog.BACK_ACTION;
            
            else if ( entry.getType() == 1)
                actions = ScreenDialog.REFRESH_ACTION | ScreenDialog.EXIT_ACTION;

            ScreenDialog.show( detailForm, actions, this);
        }
    }

    public final void onKey( short key, Displayable d)
    {}
}

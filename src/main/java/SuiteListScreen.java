/*
 * Lists installed suites of status 3 with scaled icons in an implicit List, and offers launch,
 * info, remove and update actions on the selected one. The suites Vector stays in row order, so
 * getSelectedIndex indexes both; populate rebuilds both and removeSuite drops one from both. The
 * constructor records the single instance and registers for file system events, and REFRESH undoes
 * both before closing. When a root is removed, rootChanged repopulates from the current suites.
 * The info and remove dialogs report back to onCommand with the dialog as the displayable.
 */
import com.nokia.mid.impl.jms.core.JADFile;
import com.nokia.mid.impl.jms.core.MIDletRegistry;
import com.nokia.mid.impl.jms.core.MIDletSuite;

import java.util.Vector;

import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * We need to add a listener to the Filehandler to listen when the root changes.
 * If the root changes, then the list should be repopulated
 */

public final class SuiteListScreen extends List implements ScreenListener,FileSystemListener
{
    // Management of unique instance
    protected static SuiteListScreen instance = null;

    /**
     * Suites shown, in row order: List row i is suites.elementAt(i).
     */
    private Vector suites = new Vector();
    /**
     * Icon size comes from the font width and height, so icons match the text line.
     */
    private int iconWidth;
    private int iconHeight;
    protected SuiteListScreen()
    {
        super(Strings.getMessage( 47),
              Choice.IMPLICIT);
        // The newest screen becomes the shared instance; REFRESH clears it.
        instance = this;
        iconHeight = ScreenManager.getInstance().getFontHeight();
        iconWidth = ScreenManager.getInstance().getFontWidth();
        // Registration makes rootChanged get called; REFRESH removes it again.
        FileSystemRegistry.addFileSystemListener(this);
    }

    /**
     * suites is replaced by a new Vector before vp is read, so passing the current suites as vp
     * still iterates the old contents intact.
     */
    protected final synchronized void populate(Vector vp)
    {
        suites = new Vector();
        deleteAll();
        MIDletSuite suite;
        Image icon;
        String name;
        Image defaultIcon = MIDletRegistry.getMIDletRegistry().getDefaultIcon();

        // Repopulate it with new stuff.
        for(int i=0; vp != null && i < vp.size(); i++)
        {
            suite = (MIDletSuite)vp.elementAt(i);

            // Only suites with status 3 are listed
            if (suite.getMIDletStatus() != 3)
                continue;

            // Each suite is added right before its row is appended, keeping suites and the List
            // aligned.
            suites.addElement(suite);

            name = FileUtils.getMidletName(null,suite);
            
            // Read the icon, if any
            byte [] rawIcon = MIDletRegistry.getMIDletRegistry().getMIDletIcon(suite.getMIDletId(),1);
            icon = null;
            if (rawIcon != null)
                icon = Image.createImage(rawIcon,0,rawIcon.length);
            else
            {
                rawIcon = MIDletRegistry.getMIDletRegistry().getMIDletIcon(suite.getMIDletId());
                if (rawIcon != null)
                    icon = Image.createImage(rawIcon,0,rawIcon.length);
            }

            if (icon == null)
                icon = defaultIcon;

            if (icon != null)
            {
                BitmapImage bm = new BitmapImage(icon);
                // Scaled to the font-based size so every row has the same icon size.
                icon = bm.scale(iconWidth,iconHeight).getImage();
            }

            append(name, icon);
        }
    }

    protected final void removeSuite(MIDletSuite suite)
    {
        // A suite that fails MimeValidator validation is ignored and the screen is not refreshed.
        if (!MimeValidator.validate(suite))
            return;
        MIDletSuite s1;
        // Find a suite with same name and same root in this list
        for ( int i = 0; suites != null && i < suites.size(); i++)
        {
            s1 = (MIDletSuite)suites.elementAt(i);
            // A match needs both the same path and the same JAD file path; only the first match is
            // removed, at the same index in suites and in the List.
            if (s1.getPath().equals(suite.getPath()) &&
                s1.getJADFilePath().equals(suite.getJADFilePath()))
            {
                suites.removeElement(s1);
                delete(i);
                break;
            }
        }
        ScreenManager.getInstance().refresh( this);
    }

    public final void onScreenChanged( ScreenCommandHandler handler,
                                       Displayable d)
    {
        handler.setSelectCommand( MainCommands.APPLICATION_ACTION);
        handler.showCommand( MainCommands.REFRESH_ACTION);
        handler.showCommand( MainCommands.REFRESH_ACTION);
        try
        {
            // The info (DOWNLOAD_ACTION) and remove (RETRY_ACTION) commands appear only when the
            // selected index is in range.
            if (size() > 0 && getSelectedIndex() < size())
            {
                handler.showCommand(MainCommands.DOWNLOAD_ACTION);
                handler.showCommand(MainCommands.RETRY_ACTION);    
                try
                {
                    MIDletSuite suite = (MIDletSuite)suites.elementAt(getSelectedIndex());
                    // Add update command, only if the suite has a Nokia-Update property
                    JADFile content = new JADFile(suite.getJADFilePath());
                    String s = content.getProperty("Nokia-Update");
                    // The update command appears only when the JAD has a non-empty update
                    // property; a NullPointerException while reading it only hides the command.
                    if (s != null && !"".equals(s))
                        handler.showCommand(MainCommands.UPDATE_SUITE_ACTION);
                }
                catch(NullPointerException ne){}
            }
        }
        catch (Exception e)
        {}
    }

    /**
     * Handles commands on this screen and on the dialogs it opened.
     */
    public final void onCommand( CommandSpec spec, Displayable d)
    {
        /**
         * If (d == this) it is a call back to the listener on current screen
         */
        if (d == this)
        {
            if (spec == MainCommands.REFRESH_ACTION)
            {
                // Clears the shared instance and stops file system events before the screen is
                // removed.
                instance = null;
                FileSystemRegistry.removeFileSystemListener(this);
                ScreenManager.getInstance().remove( this);
                return;
            }
            // Launch the selected suite
            else if ( spec == MainCommands.APPLICATION_ACTION)
            {
                int sIdx = getSelectedIndex();
                // A negative index means no row is selected.
                if (sIdx < 0) return;
                MIDletSuite ms = ((MIDletSuite) suites.elementAt(sIdx));
                MidletSuiteTask.startLaunch(ms);
                return;
            }
            // Show the information of the selected suite
            else if (spec == MainCommands.DOWNLOAD_ACTION)
            {
                MIDletSuite suite = (MIDletSuite)suites.elementAt(getSelectedIndex());
                // Message 160 stays as the summary when the JAD cannot be read or described.
                String summary = Strings.getMessage( 160);
                try
                {
                    JADFile content = new JADFile(suite.getJADFilePath());
                    summary = SuiteInfo.describeJad( content);
                }
                catch ( Exception e)
                {}
                Form f = new Form( Strings.getMessage( 197));
                f.append( summary);
                ScreenDialog.show( f,
                                   ScreenDialog.OPTIONS_ACTION,
                                   this);
                return;
            }
            else if (spec == MainCommands.RETRY_ACTION)
            {
                // The confirmation names the suite by its row label, cut to 15 characters by
                // Encoder.truncate.
                String s = Strings.getMessageWithArgs( 50,
                                                        new String[] {Encoder.truncate( getString( getSelectedIndex()), 15)});
                ScreenDialog.showResourcePanel( s,
                                                ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION,
                                                this);
                return;
            }
            // Update the selected suite
            else if ( spec == MainCommands.UPDATE_SUITE_ACTION)
            {
                MIDletSuite suite = (MIDletSuite)suites.elementAt(getSelectedIndex());
                MidletSuiteTask.startUpdate( suite);
                return;
            }
        }
        else
        {
            // For an Alert2 dialog, CANCEL_ACTION starts removal of the selected suite, and any
            // command closes the dialog.
            if (d instanceof Alert2)
            {
                if ( spec == MainCommands.CANCEL_ACTION)
                {
                    MIDletSuite suite = (MIDletSuite)suites.elementAt(getSelectedIndex());
                    MidletSuiteTask.startRemove(suite,Encoder.truncate( getString( getSelectedIndex()), 15));
                }
                ScreenManager.getInstance().remove( d);
            }
            else if ( d instanceof Form)
            {
                // OPTIONS_ACTION closes the info form opened by DOWNLOAD_ACTION.
                if (spec == MainCommands.OPTIONS_ACTION)
                {
                    ScreenManager.getInstance().remove( d);
                }
            }
        }
    }

    public final void onKey( short key, Displayable d)
    {}

    /**
     * Called by FileSystemRegistry, as this screen is registered
     * as a listener.
     */
    public final void rootChanged( int evt, String rootName)
    {
        // Root removed. Repopulate the list.
        if ( evt == FileSystemListener.ROOT_REMOVED)
            populate(suites);
    }

}

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;

/**
 * Content item backed by a preview callback and an advertisement set
 */
final public class NamedContentSource extends ItemBase
   implements ScreenListener
{
   /** Flag indicating if the item has been made live for browsing */
   private boolean active = false;

   /** Flag that blocks new resources while the detail screen is shown */
   private boolean busy = false;

   /** The preview callback in use by this object */
   private PreviewCallback source;

   /** The configuration reference in use by this object */
   private AdCollection config;

   /** UI Screen listener */
   private SuiteDetailScreen activeScreen;

   /** The icon image from the preview callback to use in the UI */
   private Bitmap icon;

   /** The advertisement set linked to this service  for use in preview mode */
   private Advertisement resourceSet;

   /** The UI listener related to this service */
   private ItemCellView listener;

   /**
    * Create a new advertisement with the specified configuration. This
    * constructor is used to create a new, inactive service.
    * @param ad - The advertisement configuration to map
    */
   public NamedContentSource (String ad, AdCollection config)
   {
      super (ad, "NADMO", Strings.get (427));

      this.config = config;
   }

   /**
    * Construct a new untitled advertisement.
    */
   public NamedContentSource ()
   {
      // Each field is a single space rather than empty text.
      super (" ", " ", " ");
   }

   /**
    * @return The advertisement configuration used by this service
    */
   public final AdCollection getConfig ()
   {
      return config;
   }

   public final Bitmap bindListener (ItemCellView listener)
   {
      this.listener = listener;

      return icon;
   }

   /**
    * Attach a new set of resources to this service. This operation is not
    * possible while the detail screen is shown.
    * @param set - The set of resources being added as a preview
    */
   public final synchronized void setResources (Advertisement set)
   {
      // Resources are ignored while the detail screen is busy.
      if (set != null && !busy)
      {
         Vector elementicons;
         ImageContent logo;

         // Image contained in the resource list
         if ((elementicons = set.getItemsByType
            (11)).isEmpty () == false &&
            (logo = (ImageContent)elementicons.firstElement ()) != null)
         {
            icon = new BitmapImage (logo.getImage ());

            // Terminate the previous service view
            if (active)
            {
               // The running callback is stopped before source is replaced, so the terminate call
               // goes to the old callback.
               deactivate ();
            }

            this.resourceSet = set;
            source = logo;

            // Store but do not activate
            StoreRegistry.getMdStore ().put (ItemKey.of (this), this);

            // Repaint the main view when a listener is bound
            if (listener != null)
            {
               ChannelManager.getInstance ().getMainView ().repaintItems ();
            }
         }
      }
   }

   /**
    * Start the service for the user
    */
   public final void activate ()
   {
      if (source != null && !active)
      {
         // The flag is set before the thread starts, so a second call cannot start it twice.
         active = true;

         runSync (source, config, false);
      }
   }


   /**
    * Finished with the service, close down the applicable callback
    */
   public final void deactivate ()
   {
      if (source != null && active)
      {
         active = false;

         runSync (source, config, true);
      }
   }

   /**
    * Run the callback on a separate thread.
    *
    * @param s - Callback to be activated
    * @param ad - The advertisement configuration to be applied to the service
    */
   private void runSync (PreviewCallback s, AdCollection ad, boolean terminate)
   {
      // The callback runs on its own thread so the UI thread does not block.
      CallbackThread t = new CallbackThread
            (this, s, terminate, ad);

      t.start ();
   }

   /**
    * Called when the user selects the service. Logs the selection, asks the
    * preview callback and opens the detail screen when needed.
    */
   public final boolean isEnabled ()
   {
      boolean disable = true;

      if (LogManager.isActive ())
      {
         EventLog event;

         if ((event = LogManager.getInstance ().getEntry
            ((String) null, false)) != null)
         {
            event.addEntry ((short) 1232, null, null, null);
            LogManager.getInstance ().storeEntry (event, false);
         }
      }

      // Notify the service of the user selection
      try
      {
         // If the check fails with either exception, disable stays true and the detail screen is
         // still opened.
         disable = source == null ? true : source.isPreviewActive (config);
      }
      catch (ConnectionNotFoundException cnfe)
      {
         // Do nothing
      }
      catch (AppException ae)
      {
         // Do nothing
      }

      if (disable && resourceSet != null)
      {
         resourceSet.getItemsByType (13);

         // Setting busy blocks setResources until the detail screen reports key code 2.
         busy = true;
         activeScreen = new SuiteDetailScreen
            (resourceSet, config, ScreenManager.getInstance ().getCurrent ());

         ScreenManager.getInstance ().pushScreen
            (activeScreen, this);
      }

      // This always returns true, whatever the preview callback said.
      return true;
   }

   /**
    * Return the root type of this object
    */
   public final short getTypeCode ()
   {
      return 28673;
   }

   // ---------------- Serialization Support Methods ---------------------

   /**
    * Read a service tree node from the input stream
    *
    * @param in - The input location
    * @throws IOException - Thrown on unrecoverable I/O failure
    */
   public final void readFrom (InputStream in) throws IOException
   {
      super.readFrom (in);
   }

   /**
    * Write a service tree node to the specified stream
    *
    * @param out - The stream to write the address to
    * @throws IOException - Thrown on unrecoverable I/O failure
    */
   public final void writeTo (OutputStream out) throws IOException
   {
      super.writeTo (out);
   }

   // MIDlet screen support methods -- These are for the listing screen not its contents

   public final void onScreenChanged (ScreenCommandHandler handler, Displayable d)
   {
      if (activeScreen != null && d == activeScreen)
      {
         activeScreen.onScreenChanged (handler, d);
      }
   }

   public final void onCommand (CommandSpec cmd, Displayable owner)
   {
      if (activeScreen != null && owner == activeScreen)
      {
         activeScreen.onCommand (cmd, owner);
      }
   }

   public final void onKey (short keyCode, Displayable owner)
   {
      // Key code 0 from the detail screen keeps it busy, and key code 2 releases it.
      if (keyCode == 0 && owner ==
         activeScreen)
      {
         busy = true;
      }
      else if (keyCode == 2 && owner ==
               activeScreen)
      {
         // Release the detail screen
         busy = false;
         activeScreen = null;
      }
   }
}

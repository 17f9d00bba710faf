import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final public class ChannelListScreen extends List
   implements StatusListener, ScreenListener
{
   /** Spacer image to preserve alignment on text items */
   private static final Image blankIcon = Image.createRGBImage (new int [] {0xffffffff}, 1, 1, false);

   /** Command to delete a service */
   private CommandSpec renameCommand = new CommandSpec(418, Command.ITEM, 19);

   /** Command to add a new service */
   private CommandSpec addCommand = new CommandSpec(33, 35, Command.SCREEN, 20);

   /** Service deletion confirmation dialog */
   private Alert2 confirmDialog = null;

   /** Dialog for entering a new service URL */
   private TextBox urlTextBox = null;

   /** Full list of services in the logical and download trees */
   private Vector items = new Vector();

   /** Parent node of selected services in the manageable/download trees */
   private Vector parentNodes = new Vector();

   /** Icon to indicate that a site is selected for navigation */
   private Image selectedIcon = null;
   private int iconWidth;
   private int iconHeight;

   /** Messages sent to user while communicating with remote service */
   private Alert2 progressDialog = null;

   /** Service data retrieval task */
   private DiscoveryRequest fetchTask = null;

   private ItemKey pendingUrl = null;

   /**
    *  Create a new management screen and populate the items.
    */
   public ChannelListScreen ()
   {
      super (Strings.get (274), List.IMPLICIT);

      Bitmap bmp;

      // Icons are sized to one character cell so they line up with the text of each list row.
      iconHeight = ScreenManager.getInstance ().getFontHeight ();
      iconWidth = ScreenManager.getInstance ().getFontWidth ();

      // The pending skin may not have this bitmap, in which case selectedIcon stays null and
      // selected rows fall back to blankIcon.
      if ((bmp = SkinManager.getInstance ().getPendingSkin ().loadImage
            ((short) 203, iconWidth, iconHeight, (short) 2)) != null)
      {
         selectedIcon = bmp.getImage ();
      }

      urlTextBox = new TextBox (Strings.get (95), "ncd3://", 200, 
         TextField.URL);
      
      // Removing the default select command means choosing a row does nothing by itself; every
      // action goes through onCommand.
      setSelectCommand(null);

      // Populate all of the services in the list
      reload (true);
   }

   /**
    * Returns the node represented by the selected menu item
    * 
    * @return The selected menu node
    */
   private TreeNode getSelectedItem ()
   {
      // With an empty list this index is -1 and elementAt throws, so callers must only use it once
      // items is non-empty.
      int i = getSelectedIndex ();

      return (TreeNode)items.elementAt (i);
   }

   /**
    * Resolve a locator to the stored node, following a proxy node to the
    * node it refers to.
    * @param key - The locator of the node to resolve.
    * @return The resolved node or null if it could not be found.
    */

   private static TreeNode resolveNode (ItemKey key)
   {
      TreeNode result;
      
      // A null key resolves to null rather than failing in the store.
      if (key == null) return null;
      
      result = StoreRegistry.getStringStore ().findEntry (key);
      
      // Type 4 nodes stand in for another node, so the proxy is followed to reach the node that
      // holds the data.
      if (result != null && result.getKind () == 4)
      {
         result = StoreRegistry.getStringStore ().resolveEntry (result);
      }
      
      return result;
   }

  /**
   * Count the number of services in the viewable set that are currently enabled.
   * 
   * @return Total number of enabled services.
   */
  private int countEnabled ()
  {
     // Enabled is taken from isFolder, the same flag setNodeSelected writes, not from isSelected.
     int enabled = 0;
     
     for (Enumeration e = items.elements (); e.hasMoreElements ();)
     {
        TreeNode node = (TreeNode)e.nextElement ();

        if (node.isFolder ()) enabled++;
     }
     
     return enabled;
  }
  
  /**
   * Update the label and icon of the item at the given index, or add the
   * item when it is not in the list yet.
   * @param index - The index in the user interface to update.
   */
  private void refreshItem (int index)
  {
     // items and parentNodes are parallel vectors, so the same index picks a node and its
     // structural parent.
     TreeNode selected = (TreeNode)items.elementAt (index);
      // The label and icon come from the resolved node, while the selected state is read from the
      // unresolved entry in items.
      TreeNode node = resolveNode (selected.toLocator ());
     ContentSpec spec = (ContentSpec)
             StoreRegistry.getMdStore ().lookup (node.getData ());
     Image icon = null;
     String label = null;
     String parentName = null;
     // Get the parent item (used for the label suffix)
     TreeNode parent = (TreeNode)parentNodes.elementAt (index);
      CachedResource  res;
  
     if (parent != null)
     {
        // Entries under the manual root get a fixed suffix string instead of the parent's title.
        if (parent.toLocator ().getId ().equals (ChannelManager.downloadRootKey.getId ()))
        {
           parentName = Strings.get (289);
        }
        else if (parent.getData () != null)
        {
            ContentSpec parentSpec = (ContentSpec)
                  StoreRegistry.getMdStore ().lookup (parent.getData ());

           if (parentSpec != null) parentName = parentSpec.getTitle ();
        }
     }
  
     // Either use the service name by itself or postfix with the attachment location
     if (parentName != null)
     {
        // With a parent name the label is formatted from two parts, the service title first and
        // the parent name second.
        label = Strings.format (276, new String [] {spec.getTitle (),
           parentName});
     }
     else
     {
        label = spec.getTitle ();
     }
  
     // Resolve the icon and then update the existing entry OR add a new one
     if (selected.isFolder ())
     {
        // Enabled entries always show selectedIcon, which may be null and is then replaced by
        // blankIcon below.
        icon = selectedIcon;
     }
     else
     {
       if (((res = spec.getResource (null, false)) != null) &&
            (res.getContent () != null))
       {
          // scale can return null when memory runs out, which would throw here on getImage.
          icon = res.getContent ().scale (iconWidth, iconHeight).getImage ();
       }
     }

     if (icon == null) icon = blankIcon; // Use blank image
     
     // With a full reload the list was emptied, so each index is appended in order; otherwise the
     // existing row is replaced.
     if (size () <= index)
     {
        append (label, icon);
     }
     else
     {
        set (index, label, icon);
     }
  }

   /**
    * This method can be used the populate the menu to make changes to
    * an existing set of data
    */
  private synchronized void reload (boolean isFullReload)
  {
     // The selection is read before deleteAll so the cursor can be put back after rebuilding.
     int selected = getSelectedIndex ();

     if (isFullReload)
     {
        // A full reload clears the UI list and both vectors together so their indexes stay
        // aligned.
        deleteAll ();

        // Reset the lists to their base state
        parentNodes.removeAllElements ();
        items.removeAllElements ();
 
        TreeNode root;
  
        // The services tree has two levels, groups then services, and each service is listed with
        // its group as parent.
        if ((root = StoreRegistry.getStringStore ().findEntry (ChannelManager.getChannelsKey ()))
              != null)
        {
           Vector groups;
  
           if ((groups = root.getChildList ()) != null &&
               !groups.isEmpty ())
           {
              for (Enumeration e = groups.elements (); e.hasMoreElements ();)
              {
                 TreeNode next = (TreeNode)e.nextElement ();
                 Vector services;
  
                 if ((services = next.getChildList ()) != null &&
                     !services.isEmpty ())
                 {
                    for (Enumeration e2 = services.elements (); e2.hasMoreElements ();)
                    {
                       addNode ((TreeNode)e2.nextElement (), next);
                    }
                 }
              }
           }
        }
  
        // Download entries sit directly under the download root, which becomes their parent.
        if ((root = StoreRegistry.getStringStore ().findEntry (ChannelManager.downloadRootKey))
              != null)
        {
           Vector topLevel;
  
           if ((topLevel = root.getChildList ()) != null )
           {
              for (Enumeration e = topLevel.elements (); e.hasMoreElements ();)
              {
                 addNode ((TreeNode)e.nextElement (), root);
              }
           }
        }
     }

     // Update all of the nodes
     for (int i = 0; i < items.size (); i++)
     {
        refreshItem (i);
     }
     
     // Set the selected index within the range of elements
     if (selected < 0 || selected >= size ())
     {
        // setSelectedIndex throws on an empty list, and that case is ignored.
        try {setSelectedIndex (0, true);}
        catch (IndexOutOfBoundsException e) { /* Empty List */ }
     }
     else
     {
        setSelectedIndex (selected, true);
     }
  }

   /**
    * Add a node to the view so that it can be selected by the user
    * @param toAdd - The mapped service node that is being added
    * @param parent - The structural parent in the manageable service tree
    */
  private void addNode (TreeNode toAdd, TreeNode parent)
  {
     ContentSpec spec = null;
     TreeNode node = resolveNode (toAdd.toLocator ());
  
     // Nodes that cannot be resolved or that carry no data are skipped.
     if (node == null || node.getData () == null) return;
  
     // A selected node is not listed itself; its children are flattened in its place under the
     // same structural parent.
     if (toAdd.isSelected ())
     {
         Vector children;
        Enumeration e;
  
        // This assumes a selected node always has a child list, since a null here would throw.
        children = node.getChildList ();
  
        for (e = children.elements (); e.hasMoreElements ();)
        {
           addNode ((TreeNode)e.nextElement (), parent);
        }
     }
     else
     {
        // Only nodes with metadata are listed, so refreshItem can rely on a non-null spec for each
        // entry.
        if ((spec = (ContentSpec)StoreRegistry.getMdStore ().
             lookup (node.getData ())) != null)
        {
           // Both vectors grow together to keep the index pairing that refreshItem and
           // setNodeSelected rely on.
           items.addElement (toAdd);
           parentNodes.addElement (parent);
        }
     }
  }

  /**
   * Modify the selection state of a specific node.
   * @param item - The selected item in the menu to be updated
   * @param enabled - The status of the item
   */
  private void setNodeSelected (TreeNode item, boolean enabled)
  {
     // A null item is refused here instead of failing later in the store.
     if (item == null) throw new IllegalArgumentException ();
     
     TreeNode parent = item.getParent ();
     
     // Update selected status
     item.setFolder (enabled);
     StoreRegistry.getStringStore ().putEntry (item);
     
     // Change folder state of the parent if the parent has no other children
     if (parent != null)
     {
        Vector children = parent.getMappedChildren (StoreRegistry.getStringStore ());
        
        // The parent's folder flag becomes true only when it has no mapped children left.
        parent.setFolder (children == null || children.isEmpty ());
        StoreRegistry.getStringStore ().putEntry (parent);
     }
     
     // The item must be in items; an index of -1 makes elementAt throw.
     int index = items.indexOf (item);
     TreeNode mdParent = (TreeNode)parentNodes.elementAt (index);
     
     if (mdParent != null)
     {
        Vector children = mdParent.getMappedChildren (StoreRegistry.getStringStore ());
        
        mdParent.setFolder (children == null || children.isEmpty ());
        StoreRegistry.getStringStore ().putEntry (mdParent);
     }
  }
  
  /**
   * Update the value of all items in the user interface. The selected state
   * is not retrieved directly but is instead assumed to have been updated
   * through calls to setNodeSelected ()
   * @param newState - The state to set the selected item to
   */
  private void setAllSelected (boolean newState)
  {
     // Each item is written to the store one by one; reload (false) afterwards redraws the labels
     // without rebuilding the list.
     for (Enumeration e = items.elements (); e.hasMoreElements ();)
     {
        TreeNode next = (TreeNode)e.nextElement ();

        setNodeSelected (next, newState);
     }
  }
  
  /**
   * Save any changes made to the records stored in the device. This is called
   * when a new site is added and the data capture is complete.
   */
  private synchronized void saveNewSite ()
  {
     // Log that a site was added
     if (LogManager.isActive ())
     {
        EventLog log;
        StpEventRecord record;
 
        // Logging is best effort and is skipped when no log entry is available.
        if ((log = LogManager.getInstance ().getEntry
               ((String) null, false)) != null)
        {
            record = log.addEntry ((short) 1210, null, null, null);
            record.putExtension ((byte) 4,
                  urlTextBox != null ? urlTextBox.getString () : null);
 
            LogManager.getInstance ().storeEntry (log, false);
         }
     }
 
      // Add the fetched site to the download tree
      TreeNode download = StoreRegistry.getStringStore ().findEntry (ChannelManager.downloadRootKey);
      // pendingUrl was set when the discovery request started; a missing node means nothing was
      // fetched.
      TreeNode node = StoreRegistry.getStringStore ().findEntry (pendingUrl);
  
      if (node != null)
      {
         Vector children;
  
         // Add a copy of the service to the download service list
         if ((children = download.getChildList ()) == null ||
             !children.contains (node))
         {
            TreeNode myCopy = node.copy ();
  
            // Set the default site candidates to selected
            if (myCopy.getId ().startsWith ("root"))
            {
                myCopy.setSelected (true);
            }
  
            download.addChild (myCopy);
            StoreRegistry.getStringStore ().putEntry (download);
         }
         
         // The list is rebuilt before the message is shown so the new site is already visible
         // behind it.
         reload (true);
         ChannelManager.getInstance ().getMainView ().invalidate ();
         ScreenManager.getInstance ().refresh (this);
  
         // Display the feedback message back to the user
         ContentSpec spec;
         String servers = null;
  
         // Single server service
         if ((spec = (ContentSpec)StoreRegistry.getMdStore ().lookup (node.getData ())) != null &&
             !node.getId ().equals ("root"))
         {
            servers = spec.getTitle ();
         }
         else
         {
            if ((children = node.getChildList ()) == null ||
                  children.isEmpty ())
            {
               // Nothing to list
            }
            else
            {
               // Multi-server service
               for (Enumeration e = children.elements (); e.hasMoreElements ();)
               {
                  TreeNode next = (TreeNode)e.nextElement ();
                  ContentSpec sp;
  
                  if (next.getData () == null ||
                      (sp = (ContentSpec)
                        StoreRegistry.getMdStore ().lookup (next.getData ())) == null)
                     continue;
  
                  // If no child has a title, servers stays null and the message is formatted with
                  // null.
                  if (servers == null)
                  {
                     servers = sp.getTitle ();
                  }
                  else
                  {
                     servers = servers + ", " + sp.getTitle ();
                  }
               }
            }
         }
  
         ScreenDialog.showError (Strings.format (92,
            new String [] {servers}));
      }
      else
      {
         ScreenDialog.showInfo (Strings.get (286));
      }
  
      // Mark operation complete
      pendingUrl = null;
  }
  
  /**
   * Update the set of commands available on the screen when it is activated.
   */
  public final void onScreenChanged (ScreenCommandHandler handler, Displayable d)
  {
     if (d == this)
     {
        // Commands are rebuilt from scratch each time the screen becomes current.
        handler.enablePolling ();
 
        handler.showCommand(MainCommands.REFRESH_ACTION);
        handler.showCommand (addCommand);
 
        // Adjust for an empty menu
        if (items.isEmpty() == false)
        {
           int index = getSelectedIndex ();
 
           // No selection yet is treated as the first row for choosing commands.
           if (index < 0) index = 0;
 
           TreeNode selected = (TreeNode)items.elementAt (index);
 
           handler.showCommand (renameCommand);
 
           // Add command to enable/disable the service from being visible
           if (selected.isFolder ())
           {
              handler.showCommand (MainCommands.PAY_ACTION);
           }
           else
           {
              handler.showCommand (MainCommands.SEND_ACTION);
           }
 
           // Output the set all functions
           if (countEnabled () > 0 && items.size () > 1)
           {
              handler.showCommand (MainCommands.NEXT_ACTION);
           }

           if (items.size () > countEnabled () && items.size () > 1)
           {
              handler.showCommand (MainCommands.PREVIOUS_ACTION);
           }
        }
     }
  }
  
   /**
    * Handle any logic triggered by a command action on the management screen.
    */
   public final void onCommand (CommandSpec cmd, Displayable owner)
   {
       if (owner == confirmDialog)
       {
           // On the confirmation dialog CANCEL_ACTION is the command that carries out the delete.
           if (cmd == MainCommands.CANCEL_ACTION)
           {
              TreeNode node = getSelectedItem ();

              // Resolve the selected item to its stored node
              TreeNode resolved = resolveNode (node.toLocator ());
              
              // Name of the service, used for deletion feedback
              String serviceName = ((ContentSpec)StoreRegistry.getMdStore ().lookup (resolved.getData ())).getTitle ();

              TreeNode mdParent;

              // Remove the node from its parents copy
              if ((mdParent = node.getParent ()) != null)
              {
                 Vector parentChildList;

                 if ((parentChildList = mdParent.getChildList ())
                       != null)
                 {
                    int nIdx;

                    if ((nIdx = parentChildList.indexOf (node))
                          != -1)
                    {
                       parentChildList.removeElementAt (nIdx);
                    }
                    // The child list is set back after editing in place so the parent is saved
                    // with the change.
                    mdParent.setChildren (parentChildList);
                 }
                 mdParent.setChecksum ("");
                 StoreRegistry.getStringStore ().putEntry (mdParent);
              }

              // Clear the tag of the parent in the list
              try
              {
                 // Failures clearing the listed parent's tag are ignored so the deletion still
                 // goes ahead.
                 int nIdx = items.indexOf (node);
                 TreeNode parent =
                     (TreeNode)parentNodes.elementAt (nIdx);
                 parent.setChecksum ("");
                 StoreRegistry.getStringStore ().putEntry (parent);
              }
              catch (Exception e)
              {
                 // Do nothing
              }

              // Clear the tag of the services root
              TreeNode dlService;

              if ((dlService = StoreRegistry.getStringStore ().findEntry (ChannelManager.getChannelsKey ()))
                    != null)
              {
                 dlService.setChecksum ("");
                 StoreRegistry.getStringStore ().putEntry (dlService);
              }

              reload (true);
              ChannelManager.getInstance ().getMainView ().invalidate ();
              ScreenManager.getInstance ().refresh (this);

              // Display the feedback message back to the user
              ScreenDialog.showError (Strings.format (93,
                 new String [] {serviceName}));
           }

           // Framework  teardown
           ScreenManager.getInstance ().remove (confirmDialog);
       }
       else if (owner == progressDialog)
       {
           if (cmd == MainCommands.SEARCH_ACTION)
           {
              // Cancel the running request
              ScreenDialog.showWaitScreen ();
              // Cancelling leads to a terminal status callback, and onStatus hides the wait
              // screen.
              fetchTask.cancel ();
           }
       }
       else if (owner == urlTextBox)
       {
           if (cmd == MainCommands.OPTIONS_ACTION)
           {
               try
               {
                   // Parse the URL and throw exception when invalid
                   ItemKey request = UrlUtil.parseServerUrl (urlTextBox.getString ());

                   // Configuration
                   if (request.getExtra () == null)
                   {
                       // A URL with no domain gets the configured default domain.
                       request.setExtra (Settings.getString ((short) 102));
                   }

                   // Cannot request the home node explicitly
                   if (request.getId ().equals( ChannelManager.HOME_KEY.getId ()))
                   {
                       // Asking for the home node is rejected the same way as a URL that does
                       // not parse.
                       throw new IllegalArgumentException ();
                   }

                   // Set the pending URL and start the discovery request
                   pendingUrl = request;
                   progressDialog = ScreenDialog.showPanelWithListener (Strings.get (131),
                         0, this);
                   fetchTask = new DiscoveryRequest (pendingUrl, this);
                   fetchTask.start ();
               }
               catch (Exception iae)
               {
                   // Any parse or setup failure shows the same message and leaves the entry box
                   // open.
                   ScreenDialog.showInfo (Strings.get (164));
               }
           }
           else if (cmd == MainCommands.REFRESH_ACTION)
           {
             ScreenManager.getInstance ().remove (urlTextBox);
           }
       }
       else if (cmd == MainCommands.REFRESH_ACTION)
     {
        ScreenManager.getInstance ().remove (this);
     }
     else if (cmd == MainCommands.SEND_ACTION ||
              cmd == MainCommands.PAY_ACTION)
     {
        // Toggle the selected state of the current item
        TreeNode item = getSelectedItem ();
  
        // The flag is toggled first, then only this row is redrawn.
        setNodeSelected (item, !item.isFolder ());
        refreshItem (getSelectedIndex ());
        
        ChannelManager.getInstance ().getMainView ().invalidate ();
        ScreenManager.getInstance ().refresh (this);
     }
     else if (cmd == MainCommands.PREVIOUS_ACTION)
     {
        setAllSelected (true);
        reload (false);
        
        ChannelManager.getInstance ().getMainView ().invalidate ();
        ScreenManager.getInstance ().refresh (this);
     }
     else if (cmd == MainCommands.NEXT_ACTION)
     {
        setAllSelected (false);
        reload (false);
        
        ChannelManager.getInstance ().getMainView ().invalidate ();
        ScreenManager.getInstance ().refresh (this);
     }
     else if (cmd == renameCommand)
     {
        String msg;
        TreeNode node = getSelectedItem ();

        // Need to find the resolved node in the device map
        node = resolveNode (node.toLocator ());

        ContentSpec spec = (ContentSpec)StoreRegistry.getMdStore ().
              lookup (node.getData ());

        // Ask the user to confirm
        msg = Strings.format (94, new String []
           {spec.getTitle ()});
            
        // The dialog reference is kept so onCommand can tell its commands apart by owner.
        confirmDialog = ScreenDialog.showResourcePanel (msg,
           ScreenDialog.CONFIRM_ACTION | ScreenDialog.CANCEL_ACTION, this);
     }
     else if (cmd == addCommand)
     {
        // Start new URL confirmation session
        urlTextBox.setString ("ncd3://");
        ScreenDialog.show (urlTextBox, ScreenDialog.REFRESH_ACTION | ScreenDialog.OPTIONS_ACTION,
           this);
     }
  }

  /**
   * The following methods represent methods that must be supported by
   * the management screen due to being marked as a status listener and
   * screen listener.
   */

  public final void onKey (short keyCode, Displayable owner)
  {
     // We do not handle key presses
  }

  /**
   * Forward the start notification to the progress dialog.
   */
  public final void onStart (long id)
  {
      // These assume progressDialog is still open; onStatus sets it to null.
      progressDialog.startProgress (id);
  }

  /**
   * Forward the end notification to the progress dialog.
   */
  public final void onEnd (long id)
  {
     progressDialog.endProgress (id);
  }

  /**
   * Handle the final status code of the discovery request
   */
  public final void onStatus (int statusCode)
  {
     try
     {
         // A terminal code saves the site and closes the URL entry; code 3 and other codes only
         // show a message.
         if (AbstractSyncHandler.isTerminalCode (statusCode))
         {
            saveNewSite ();

            // Close the URL entry screen
            ScreenManager.getInstance ().remove (urlTextBox);
         }
         else if (statusCode == 3)
         {
             ScreenDialog.showError (Strings.get (147));
         }
         else
         {
            ScreenDialog.showInfo (Strings.get (164));
         }
     }
     finally
     {
        // The dialog and wait screen are always dismissed, even if saving throws.
        ScreenManager.getInstance ().remove (progressDialog);
        progressDialog = null;

        ScreenDialog.hideWaitScreen ();
     }
  }

  /**
   * Report a failed request to the user.
   */
  public final void onFinished (boolean ok)
  {
     if (!ok)
     {
        ScreenDialog.showInfo (Strings.get (183));
     }
  }
}

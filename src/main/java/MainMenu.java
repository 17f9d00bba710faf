/*
 * Builds the implicit-choice main menu, whose entries pair a localized label with a skin icon, and
 * handles the refresh command through the screen listener callbacks. Icon size comes from the
 * display's preferred list element size minus a padding based on screen width, and the icons are
 * loaded in the constructor before the first entry is selected.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The main menu of the application.
 */
public final class MainMenu extends List implements ScreenListener {
  
  /** Parent form object */
  private Form parentForm;
  
  /**
   * Padding is 8 pixels on screens at least 240 wide and 4 otherwise; for example, a preferred
   * width of 48 on a 240-wide screen gives 40-pixel icons.
   */
  private int padding = ScreenManager.getInstance().getScreenWidth() >= 240 ? 8 : 4;
  /**
   * Icons are the preferred list element size minus the padding, so they fit inside a row. A
   * device that names no preferred size (0) gets the icons unscaled.
   */
  private int iconWidth = Math.max(0, ScreenManager.getInstance().getDisplay().getBestImageWidth(Display.LIST_ELEMENT) - padding);
  private int iconHeight = Math.max(0, ScreenManager.getInstance().getDisplay().getBestImageHeight(Display.LIST_ELEMENT) - padding);
  
  /**
   * Skin image ids, matched by index with labels and icons.
   */
  private short[] commandIds = { 204, 208, 209, 210, 232, 233 };
  private String[] labels;
  
  private Image[] icons;
  
  public MainMenu() {
    super(Strings.get(249), Choice.IMPLICIT);
    labels = new String[] { Strings.get(247), Strings.get(250), Strings.get(246), Strings.get(251), Strings.get(253), Strings.get(252) };
    icons = new Image[commandIds.length];
    loadIcons();
    setSelectedIndex(0, true);
    setFitPolicy(Choice.TEXT_WRAP_ON);
    setSelectCommand(null);
  }
  
  private void loadIcons() {
    Skin skin = SkinManager.getInstance().getActiveSkin();
    for (int i = 0; i < commandIds.length; i++) {
      Bitmap b = skin.loadImage(commandIds[i], iconWidth, iconHeight, (short) 2);
      if (b != null) {
        Image img = b.getImage();
        icons[i] = img;
        // An entry is appended only when its bitmap loads, so list positions follow the loaded
        // icons rather than commandIds.
        append(labels[i], img);
      }
    }
  } 
  
  public final void onScreenChanged(ScreenCommandHandler handler, Displayable screen) {
    if (screen == null) {
      handler.showCommand(MainCommands.REFRESH_ACTION);
    } else if (screen == this){
      handler.showCommand(MainCommands.REFRESH_ACTION);
    }
  }
  
  /**
   * With a null screen, refresh removes the manager's null screen and drops the parent form; on
   * this menu it removes the menu itself.
   */
  public final void onCommand(CommandSpec cmd, Displayable screen) {
    if (screen == null) {      
      if (cmd == MainCommands.REFRESH_ACTION) {
        ScreenManager.getInstance().remove(null);
        parentForm = null;
      }
    } else if (screen == this) {
      if (cmd == MainCommands.REFRESH_ACTION) {
        ScreenManager.getInstance().remove(this);
      }
    }
  }

  public final void onKey(short code, Displayable screen) {
  }

}

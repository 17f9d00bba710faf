import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * The stack of screens over the Display. Each screen is held by its ScreenCommandHandler, which
 * routes its commands to its listener; the top of the stack is the screen shown. A change to the
 * stack is applied by flush(): the screen that goes out of sight hears onHide, the one that comes
 * up declares its commands and hears onShow, and the display shows it.
 */
public final class ScreenManager {

    private static final Object LOCK = new Object();

    private static ScreenManager instance = null;

    private final Display display;

    /** ScreenCommandHandlers, bottom first. */
    private final Vector stack = new Vector();

    /** The handler whose screen the display was last given. */
    private ScreenCommandHandler shown = null;

    private boolean flushing = false;

    private int screenWidth = 0;
    private int screenHeight = 0;

    private ScreenManager(Display display) {
        this.display = display;
    }

    /**
     * Creates the manager over the MIDlet's display.
     */
    public static void init(Display display) {
        synchronized (LOCK) {
            instance = new ScreenManager(display);
        }
    }

    /**
     * @return the manager, or null before init
     */
    public static ScreenManager getInstance() {
        return instance;
    }

    /**
     * The lock under which screen changes and command dispatch run.
     */
    public static Object instanceObject() {
        return LOCK;
    }

    public final Display getDisplay() {
        return display;
    }

    /**
     * Shows the screen on top of the stack, its commands going to the listener. A screen already
     * on the stack is moved to the top.
     */
    public final void pushScreen(Displayable screen, ScreenListener listener) {
        if (screen == null) {
            throw new IllegalArgumentException();
        }
        synchronized (LOCK) {
            ScreenCommandHandler handler = find(screen);
            if (handler != null) {
                stack.removeElement(handler);
                handler.setListener(listener, screen);
            } else {
                handler = new ScreenCommandHandler(screen, listener);
            }
            stack.addElement(handler);
            flush();
        }
    }

    /**
     * Shows the screen on top of the stack; a screen that is itself a ScreenListener hears its
     * own commands.
     */
    public final void push(Displayable screen) {
        pushScreen(screen, (screen instanceof ScreenListener) ? (ScreenListener) screen : null);
    }

    /**
     * Places the screen just below the top one, so it comes up when the top screen is removed.
     * On an empty stack it is shown.
     */
    public final void insert(Displayable screen, ScreenListener listener) {
        if (screen == null) {
            throw new IllegalArgumentException();
        }
        synchronized (LOCK) {
            ScreenCommandHandler handler = find(screen);
            if (handler != null) {
                if (handler == top()) {
                    return;
                }
                stack.removeElement(handler);
                handler.setListener(listener, screen);
            } else {
                handler = new ScreenCommandHandler(screen, listener);
            }
            if (stack.isEmpty()) {
                stack.addElement(handler);
            } else {
                stack.insertElementAt(handler, stack.size() - 1);
            }
            flush();
        }
    }

    /**
     * Goes to the screen: one already on the stack is returned to by removing the screens above
     * it; otherwise it takes the place of the top screen.
     */
    public final void switchTo(Displayable screen, ScreenListener listener) {
        if (screen == null) {
            throw new IllegalArgumentException();
        }
        synchronized (LOCK) {
            ScreenCommandHandler handler = find(screen);
            if (handler != null) {
                while (top() != handler) {
                    dismiss(top());
                }
                handler.setListener(listener, screen);
            } else {
                if (!stack.isEmpty()) {
                    dismiss(top());
                }
                stack.addElement(new ScreenCommandHandler(screen, listener));
            }
            flush();
        }
    }

    /**
     * Takes the screen off the stack wherever it is; the screen below comes up when it was on top.
     * Null or a screen not on the stack is ignored.
     */
    public final void remove(Displayable screen) {
        if (screen == null) {
            return;
        }
        synchronized (LOCK) {
            ScreenCommandHandler handler = find(screen);
            if (handler != null) {
                dismiss(handler);
                flush();
            }
        }
    }

    /**
     * Lets the screen shown declare its commands again and repaints a canvas.
     */
    public final void refresh(Displayable screen) {
        if (screen == null) {
            return;
        }
        synchronized (LOCK) {
            flush();
            ScreenCommandHandler handler = find(screen);
            if (handler != null && handler == shown) {
                handler.notifySelected();
            }
        }
        if (screen instanceof Canvas) {
            ((Canvas) screen).repaint();
        }
    }

    /**
     * @return the screen on top of the stack, or null
     */
    public final Displayable getCurrent() {
        synchronized (LOCK) {
            ScreenCommandHandler handler = top();
            return (handler == null) ? null : handler.getScreen();
        }
    }

    /**
     * Applies the changes to the stack: the top screen is announced and shown. A listener that
     * changes the stack while it is announced is followed to the new top.
     */
    public final void flush() {
        synchronized (LOCK) {
            if (flushing) {
                return;
            }
            flushing = true;
            try {
                ScreenCommandHandler top;
                boolean changed = false;
                while ((top = top()) != shown) {
                    if (shown != null && stack.contains(shown)) {
                        shown.onHide();
                    }
                    shown = top;
                    changed = true;
                    if (top != null) {
                        top.notifySelected();
                        top.onShow();
                    }
                }
                // The display takes a new screen later, on its event thread: getCurrent may still
                // name the screen before one just given, so every change of the top is given too.
                if (shown != null && (changed || display.getCurrent() != shown.getScreen())) {
                    display.setCurrent(shown.getScreen());
                }
            } finally {
                flushing = false;
            }
        }
    }

    public final void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public final int getScreenWidth() {
        return screenWidth;
    }

    public final int getScreenHeight() {
        return screenHeight;
    }

    /** The height of a line of the default font. */
    public final int getFontHeight() {
        return Font.getDefaultFont().getHeight();
    }

    /** The width of a character cell of the default font. */
    public final int getFontWidth() {
        return Font.getDefaultFont().charWidth('W');
    }

    private ScreenCommandHandler top() {
        return stack.isEmpty() ? null : (ScreenCommandHandler) stack.lastElement();
    }

    private ScreenCommandHandler find(Displayable screen) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ScreenCommandHandler handler = (ScreenCommandHandler) stack.elementAt(i);
            if (handler.getScreen() == screen) {
                return handler;
            }
        }
        return null;
    }

    private void dismiss(ScreenCommandHandler handler) {
        stack.removeElement(handler);
        if (handler == shown) {
            shown = null;
        }
        handler.onDismiss();
    }
}

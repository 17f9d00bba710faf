/**
 * The application's main view, asked to redraw when its lists or an ad service's icon change.
 */
public interface MainView {

    void invalidate();

    void repaintItems();
}

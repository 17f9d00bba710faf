/**
 * Receives selection text and index, and is told to show or hide.
 */
public interface SelectionListener
{
	public void setText(String text);
	public void setIndex(int index);
	public void show();
	public void hide();
}

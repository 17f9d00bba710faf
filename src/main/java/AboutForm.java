/*
 * Builds an about form, or a splash form when isSplash is true, from centred text items. It shows
 * a bold monospace heading formatted from text 292 with message 294 and a small monospace body
 * from text 293. Only the non-splash form adds a line formatted from the MIDlet-Vendor and
 * MIDlet-Version properties.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

public final class AboutForm extends Form
{
	public AboutForm(boolean isSplash)
	{
		// The splash title is message 294 and the about title is message 16.
		super(isSplash ? AppStartupTask.getMessage(294) : AppStartupTask.getMessage(16));

		StringItem item = new StringItem(null, Texts.format(292, new String[] { AppStartupTask.getMessage(294) }));
		item.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		item.setLayout(Item.LAYOUT_CENTER);
		append(item);

		// LAYOUT_NEWLINE_AFTER puts the next item on its own row.
		Spacer spacer = new Spacer(10, 10);
		spacer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		append(spacer);

		item = new StringItem(null, Texts.get(293));
		item.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		item.setLayout(Item.LAYOUT_CENTER);
		append(item);

		if (!isSplash) {
			spacer = new Spacer(10, 10);
			spacer.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			append(spacer);
	
			item = new StringItem(null, Texts.format(21, new String[] { AppProperties.get("MIDlet-Vendor"), AppProperties.get("MIDlet-Version") }));
			item.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			item.setLayout(Item.LAYOUT_CENTER);
			append(item);
		}
	}
}

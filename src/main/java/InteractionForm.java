/*
 * Builds an LCDUI form from a list of FormField objects, showing only the fields that report
 * isManual. Non-optional fields go first, in their original order, followed by the optional ones,
 * and each is shown with its description, an optional image and the item it creates. After the
 * user answers, validate lists the unanswered fields in a dialog, buildFollowUpForm turns the
 * chosen answer's child fields into the next form, and resetAll locks every shown field.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InteractionForm extends Form
{
	/**
	 * Starts as the constructor argument and is cleared as soon as any non-optional field is
	 * shown.
	 */
	private boolean valid;
	private Vector items;
	/**
	 * Count of non-optional fields, used as their insertion point so they stay in order ahead of
	 * optional ones. Example: fields A optional, then B and C give the order B, C, A.
	 */
	private int leadingCount = 0;
	private boolean showImage = false;
	
	public InteractionForm (final String s, final Vector vector, boolean valid, final boolean b)
	{
		super (s);
		this.valid = valid;
		items = new Vector ();
		showImage = b;
		for (int i = 0; i < vector.size (); ++i)
		{
			final FormField formField;
			if ((formField = (FormField) vector.elementAt (i)).isManual ())
			{
				if (formField.isOptional ())
				{
					items.addElement (formField);
				}
				else
				{
					items.insertElementAt (formField, leadingCount);
					++leadingCount;
				}
			}
		}
		Bitmap bitmap;
		if (showImage && (null != (bitmap = SkinManager.getInstance ().getActiveSkin ().getImage ((short) 234))))
		{
			// Layouts 1 and 2 are LEFT and RIGHT, so the image sits on the left for right-to-left
			// locales and on the right otherwise.
			append (new ImageItem (null, bitmap.getImage (), AppStartupTask.isRightToLeft () ? 1 : 2, null));
		}
		String footer = null;
		if (leadingCount > 0)
		{
			footer = Localization.get (310);
		}
		for (int j = 0; j < items.size (); ++j)
		{
			final FormField formField2;
			if (((formField2 = (FormField) items.elementAt (j)).getDescription () != null) && !"".equals (formField2.getDescription ()))
			{
				append (new StringBuffer ().append (formField2.getDescription ()).append ("\n").toString ());
			}
			Bitmap bitmap2;
			if ((formField2.getPinImageUri () != null) && !formField2.getPinImageUri ().equals ("") && ((bitmap2 = formField2.getValidator ()) != null))
			{
				Bitmap scaled;
				// Images wider than the form are scaled to the form width with their height
				// unchanged; if scale returns null, the unscaled image is used.
				if (bitmap2.getWidth () > super.getWidth ())
				{
					scaled = bitmap2.scale (super.getWidth (), bitmap2.getHeight ());
					if (scaled != null)
					{
						bitmap2 = scaled;
					}
				}
				append (new Spacer (0, 5));
				// Layout 3 centers the image below a 5-pixel spacer.
				append (new ImageItem (null, bitmap2.getImage (), 3, null));
			}
			if (formField2.createItem () != null)
			{
				append (formField2.createItem ());
			}
			else
			{
				// A field that creates no item is shown as a localized text in its place.
				append (Localization.get (173));
			}
			if (!formField2.isOptional ())
			{
				// both the local flag and the field are cleared
				this.valid = valid = false;
			}
		}
		// Because footer is set only when a non-optional field exists, and showing such a field
		// clears valid, the footer appears exactly when at least one required field is present.
		if (!valid && (null != footer))
		{
			final StringItem stringItem = new StringItem (null, footer);
			// Face 32, style 0 and size 8 give a small, plain, monospace font.
			stringItem.setFont (Font.getFont (32, 0, 8));
			append (stringItem);
		}
	}
	
	public final boolean getValid ()
	{
		return valid;
	}
	
	public final void resetAll ()
	{
		for (int i = 0; i < items.size (); ++i)
		{
			((FormField) items.elementAt (i)).lock ();
		}
	}
	
	/**
	 * Walks the fields in order. A choice group sets the candidate children from its highest
	 * selected index, and a text field supplies its children under index -1 only when nothing was
	 * found before it. The walk stops at the first field reporting hasSelection, and no follow-up
	 * form is made then. Null is also returned when no children were found.
	 */
	public final InteractionForm buildFollowUpForm ()
	{
		Object o = null;
		Vector choices = null;
		boolean b = false;
		for (int i = 0; i < items.size (); ++i)
		{
			final FormField formField;
			Item item;
			if ((item = (formField = (FormField) items.elementAt (i)).createItem ()) instanceof ChoiceGroup)
			{
				final boolean[] array = new boolean[((ChoiceGroup) item).size ()];
				((ChoiceGroup) item).getSelectedFlags (array);
				for (int j = 0; j < array.length; ++j)
				{
					if (array [j])
					{
						choices = formField.getChildren (j);
					}
				}
			}
			else
			{
				if (item instanceof TextField)
				{
					if (choices == null)
					{
						choices = formField.getChildren (-1);
					}
				}
			}
			if (formField.hasSelection ())
			{
				b = true;
				break;
			}
		}
		if (!b && (null != choices))
		{
			// The follow-up form inherits valid and showImage and uses a newline as its title.
			return new InteractionForm ("\n", choices, valid, showImage);
		}
		return null;
	}
	
	/**
	 * Checks fields up to and including the first one reporting hasSelection; later fields are not
	 * checked.
	 */
	public final boolean validate ()
	{
		Vector vector = new Vector ();
		for (int i = 0; i < items.size (); ++i)
		{
			final FormField formField;
			formField = (FormField) items.elementAt (i);
			if (!formField.isAnswered ())
			{
				vector.addElement (formField);
			}
			if (formField.hasSelection ())
			{
				break;
			}
		}
		if (!vector.isEmpty ())
		{
			// The message is a localized heading followed by one unanswered label per line.
			String s = new StringBuffer ().append (Localization.get (174)).append ("\n").toString ();
			for (int j = 0; j < vector.size (); ++j)
			{
				s = s + ((FormField) vector.elementAt (j)).getLabel () + "\n";
			}
			ScreenDialog.showDisplayable (Localization.get (254), s, ScreenDialog.OPTIONS_ACTION, AlertDispatcher.getInstance ());
			// False after the dialog is shown; true only when every checked field is answered.
			return false;
		}
		return true;
	}
}

/*
 * A persistable form question with nine string attributes, optional choices and child questions
 * that follow it. createItem builds its LCDUI widget once: a ChoiceGroup for select types, a
 * TextField with limits set by its semantics, or nothing for automatic fields. isAnswered and
 * validate check the user's input against that widget, so createItem must run first. toXml writes
 * a bp:response element and then the responses of the follow-up questions; readFrom and writeTo
 * store values, choices and children in that order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class FormField implements Persistable {

	/**
	 * Attribute names; values[i] holds the attribute named fieldNames[i], e.g. values[1] is the
	 * type and values[2] the semantics.
	 */
	private String[] fieldNames;

	private String[] values;

	/**
	 * Choices of a select field; follow-up questions attach to the choices instead of to children.
	 */
	private Vector choices;

	/**
	 * Follow-up questions used when the field has no choices.
	 */
	private Vector children;

	/**
	 * Widget built and cached by createItem; the other methods cast it to ChoiceGroup or
	 * TextField.
	 */
	private Item item;

	/**
	 * A disabled field writes an empty value in toXml and none of its follow-up questions.
	 */
	private boolean disabled;

	/**
	 * A locked choice field writes an empty value and ignores the user's selection.
	 */
	private boolean locked;

	private Bitmap validator;

	public FormField() {
		item = null;
		disabled = false;
		locked = false;
		validator = null;
		fieldNames = (new String[] {
			"id", "type", "semantics", "optional", "label", "defaultValue", "description", "pinImageUri", "pinImageMime"
		});
		values = new String[9];
	}

	/**
	 * Keys missing from the table leave their attribute null.
	 */
	public FormField(Hashtable fields) {
		item = null;
		disabled = false;
		locked = false;
		validator = null;
		fieldNames = (new String[] {
			"id", "type", "semantics", "optional", "label", "defaultValue", "description", "pinImageUri", "pinImageMime"
		});
		values = new String[9];
		for (int i = 0; i < fieldNames.length; i++) {
			values[i] = (String) fields.get(fieldNames[i]);
		}

	}

	public final String getType() {
		return values[1];
	}

	public final String getDescription() {
		return values[6];
	}

	public final String getLabel() {
		return values[4];
	}

	public final boolean isOptional() {
		return "true".equals(values[3]);
	}

	public final boolean isManual() {
		// Anything other than exactly "automatic", including a null type, counts as manual.
		return !"automatic".equals(values[1]);
	}

	public final boolean isAnswered() {
		boolean f = true;

		if (values[1].equalsIgnoreCase("multiselect")) {
			// An optional multiselect, or one with no choices, is always answered; a required one
			// needs at least one selected flag.
			if (isOptional() || choices == null) {
				return true;
			}
			f = false;
			// The flags array is sized by choices, which match the entries appended in createItem.
			boolean[] flags = new boolean[choices.size()];
			((ChoiceGroup) item).getSelectedFlags(flags);

			for (int i = 0; i < flags.length; i++) {
				if (flags[i]) {
					return true;
				}
			}
			return f;

		} else if (values[1].equalsIgnoreCase("singleselect")) {
			// A single-select always has one entry selected, so it always counts as answered.
			return true;
		}

		return validate();
	}

	/**
	 * Checks the trimmed text against the rule for its semantics code; an empty answer passes only
	 * when the field is optional.
	 */
	private boolean validate() {
		String inputText = ((TextField) item).getString().trim();
		int fieldCode = FieldCodeTable.indexOf(values[2]);
		if (isOptional() && inputText.equals("")) {
			return true;
		}

		if (inputText.equals("")) {
			return false;
		}

		switch (fieldCode) {
			case 34:
				// e-mail address
				if (isOptional() && inputText.equals("@")) {
					return true;
				}

				if (inputText.length() < 5 || inputText.indexOf('@') == -1 || inputText.indexOf('.') == -1) {
					return false;
				}
				return true;

			case 35:
				return Encoder.isValidNumber(inputText);

			case 36:
				// year
				try {
					int enteredYear = Integer.parseInt(inputText);
					// Both bounds are exclusive, so 1901 to 2998 pass; "1900" and "abc" fail.
					if (enteredYear <= 1900 || enteredYear >= 2999) {
						return false;
					}
					return true;
				} catch (NumberFormatException numberformatexception) {
					return false;
				}

			case 37:
				// accepted with or without the prefix text
				if (inputText.equals(Strings.get(113)) ||
						inputText.equals((new StringBuffer()).append(Strings.get(112)).append(Strings.get(113)).toString())) {
					return true;
				}
				if (inputText.equals(Strings.get(117)) ||
						inputText.equals((new StringBuffer()).append(Strings.get(112)).append(Strings.get(117)).toString())) {
					return true;
				}
				if (inputText.equals(Strings.get(118)) ||
						inputText.equals((new StringBuffer()).append(Strings.get(112)).append(Strings.get(118)).toString())) {
					return true;
				}
				if (inputText.equals(Strings.get(119)) ||
						inputText.equals((new StringBuffer()).append(Strings.get(112)).append(Strings.get(119)).toString())) {
					return true;
				}
				if (inputText.equals(Strings.get(120)) ||
						inputText.equals((new StringBuffer()).append(Strings.get(112)).append(Strings.get(120)).toString())) {
					return true;
				}
				if (inputText.equals(Strings.get(121)) ||
						inputText.equals((new StringBuffer()).append(Strings.get(112)).append(Strings.get(121)).toString())) {
					return true;
				}
				if (inputText.equals(Strings.get(122)) ||
						inputText.equals((new StringBuffer()).append(Strings.get(112)).append(Strings.get(122)).toString())) {
					return true;
				}
				if (inputText.equals(Strings.get(123)) ||
						inputText.equals((new StringBuffer()).append(Strings.get(112)).append(Strings.get(123)).toString())) {
					return true;
				}
				if (inputText.equals(Strings.get(124)) ||
						inputText.equals((new StringBuffer()).append(Strings.get(112)).append(Strings.get(124)).toString())) {
					return true;
				}
				// These three entries are accepted only as they are, without the prefix.
				if (inputText.equals(Strings.get(114))) {
					return true;
				}
				if (inputText.equals(Strings.get(115))) {
					return true;
				}
				if (inputText.equals(Strings.get(116))) {
					return true;
				}
				return false;

			case 39:
				// Only lengths 3 and 4 pass: "123" passes, "12" fails.
				if (inputText.length() != 3 && inputText.length() != 4) {
					return false;
				}
				return true;
		}
		// Any other semantics code accepts any non-empty text.
		return true;
	}

	/**
	 * Finds the attribute called name and stores value; if code matches a FieldCodeTable name
	 * whose code is not -1, that localized string replaces the value. An unknown name changes
	 * nothing.
	 */
	public final void setField(String name, String code, String value) {
		for (short i = 0; i < 9; i++) {
			if (fieldNames[i].equals(name)) {
				values[i] = value;
				for (short j = 0; j < FieldCodeTable.names.length; j++) {
					if (FieldCodeTable.names[j].equals(code) && FieldCodeTable.codes[j] != -1) {
						values[i] = Strings.get(FieldCodeTable.codes[j]);
						break;
					}
				}

				break;
			}
		}

	}

	/**
	 * True only when some selected choice is a break entry; always false for text fields or when
	 * there are no choices.
	 */
	public final boolean hasSelection() {
		boolean f = false;
		if (!(item instanceof ChoiceGroup) || choices == null) {
			return f;
		}
		ChoiceGroup field = (ChoiceGroup) item;
		boolean[] flags = new boolean[choices.size()];
		field.getSelectedFlags(flags);

		for (int i = 0; i < flags.length; i++) {
			if (((PropertyEntry) choices.elementAt(i)).isBreak() && flags[i]) {
				return true;
			}
		}

		return f;
	}

	public final void disable() {
		disabled = true;
	}

	public final void lock() {
		locked = true;
	}

	/**
	 * Null entries are ignored; the vector is created on first use.
	 */
	public final void addChoice(PropertyEntry label) {
		if (label == null) {
			return;
		}

		if (choices == null) {
			choices = new Vector(3);
		}
		choices.addElement(label);
	}

	public final void setPinImage(String uri, String mime) {
		values[7] = uri;
		values[8] = mime;
	}

	public final String getPinImageUri() {
		return values[7];
	}

	public final String getPinImageMime() {
		return values[8];
	}

	public final void setValidator(Bitmap bmp) {
		validator = bmp;
	}

	public final Bitmap getValidator() {
		return validator;
	}

	/**
	 * Returns the cached widget after the first build; automatic fields get no widget, so they
	 * return null every time.
	 */
	public final Item createItem() {
		if (item != null) {
			return item;
		}

		if (values[1].equalsIgnoreCase("multiselect") ||
				values[1].equalsIgnoreCase("singleselect")) {
			String label = values[4];
			if (label == null) {
				label = "";
			}
			if (!isOptional()) {
				// A required field's label gets suffix string 311.
				label = (new StringBuffer()).append(label).append(Strings.get(311)).toString();
			}
			// 2 is ChoiceGroup.MULTIPLE and 1 is ChoiceGroup.EXCLUSIVE.
			item = new ChoiceGroup(label, values[1].equalsIgnoreCase("multiselect") ? 2 : 1);
	        for (int i = 0; choices != null && i < choices.size(); i++) {
	        	((ChoiceGroup) item).append(((PropertyEntry) choices
	        				.elementAt(i)).getName(), null);
	        }

		} else if (values[1].equals("automatic")) {
			item = null;
		} else {
			// TextField constraints: 0 ANY, 1 EMAILADDR, 2 NUMERIC, 3 PHONENUMBER, plus the
			// 0x10000 PASSWORD flag; the default size is 100 characters.
			int constraint = 0;
			String field = values[5];
			int size = 100;
			if (values[1].equals("numeric")) {
				constraint = 2;
			}
			// The FieldCodeTable indexes match the codes in validate: 35 is numeric with 16
			// characters, 34 is e-mail prefilled with "@", 36 allows 4 characters and 37 allows 2.
			if (FieldCodeTable.names[35].equals(values[2])) {
				constraint = 2;
				size = 16;
			} else if (FieldCodeTable.names[34].equals(values[2])) {
				constraint = 1;
				if (field == null) {
					field = "@";
				}
			} else if (FieldCodeTable.names[42].equals(values[2])) {
				constraint = 3;
			} else if (FieldCodeTable.names[37].equals(values[2])) {
				size = 2;
			} else if (FieldCodeTable.names[36].equals(values[2])) {
				size = 4;
			} else if (FieldCodeTable.names[39].equals(values[2])) {
				constraint = 2;
			} else if (FieldCodeTable.names[33].equals(values[2])) {
				constraint |= 0x10000;
			}
			// A "password" semantics hides the input whatever other constraint was chosen.
			if ("password".equals(values[2])) {
				constraint |= 0x10000;
			}
			String label = values[4];
			if (!isOptional()) {
				if (label == null) {
					label = "";
				}
				label = (new StringBuffer()).append(label).append(Strings.get(311)).toString();
			}
			try {
				// Text is set after the constraints, so prefilled text that does not fit them or
				// the size leaves the field empty.
				item = new TextField(label, null, size, 0);
				((TextField) item).setConstraints(constraint);
				if (field != null) {
					((TextField) item).setString(field);
				}
			} catch (IllegalArgumentException ex) {
				// prefilled text that does not fit is dropped and the field starts empty
			}
		}

		return item;
	}

	/**
	 * Appends this field's bp:response to element, then its follow-up questions as siblings of it,
	 * not inside it.
	 */
	public final void toXml(XmlElement element) {
		XmlElement node = new XmlElement("bp:response");
		node.setAttribute("id", values[0]);
		boolean foundTermSelected = false;
		Vector childFields = children;

		if (item instanceof ChoiceGroup) {
			boolean[] selection = null;
			if (choices != null) {
				selection = new boolean[choices.size()];
				((ChoiceGroup) item).getSelectedFlags(selection);
			} else {
				node.addChild(new XmlElement("bp:value", ""));
			}
			if (!disabled && !locked) {
				PropertyEntry choice = null;
				for (int i = 0; choices != null && i < choices.size(); i++) {
					// Each selected choice adds its value; the follow-up questions that get
					// written are those of the last selected choice.
					if (selection[i]) {
						choice = (PropertyEntry) choices.elementAt(i);
						node.addChild(new XmlElement("bp:value", choice
								.getValue()));
						if (!foundTermSelected) {
							// Once any selected choice is a break entry, no follow-up questions
							// are written.
							foundTermSelected = choice.isBreak();
						}
						childFields = choice.getChildren();
					}
				}

			} else {
				node.addChild(new XmlElement("bp:value", ""));
			}
		} else if (item instanceof TextField) {
			XmlElement value = new XmlElement("bp:value");
			// A disabled text field still writes a bp:value element, but with no text.
			if (!disabled) {
				value.setText(Encoder.encodeText(((TextField) item).getString()));
			}
			node.addChild(value);
		} else if ("automatic".equals(values[1])) {
			XmlElement value = new XmlElement("bp:value");
			// Of the automatic fields, only "imei" semantics gets a value, read from device
			// property 7; others write a response with no value.
			if ("imei".equalsIgnoreCase(values[2])) {
				value.setText(AppStartupTask.getDeviceProperty((short) 7));
				node.addChild(value);
			}
		}

		element.addChild(node);
		// Example: choices [A, B] with only B selected, B not a break entry and having one child:
		// this writes B's value, then the child's response.
		if (childFields != null && !disabled && !foundTermSelected) {
			for (int i = 0; i < childFields.size(); i++) {
				((FormField) childFields.elementAt(i)).toXml(element);
			}

		}
	}

	/**
	 * A negative index, or a field with no choices, returns the field's own children.
	 */
	public final Vector getChildren(int index) {
		if (choices != null && index >= 0) {
			PropertyEntry choice = (PropertyEntry) choices.elementAt(index);
			return choice.getChildren();
		} else {
			return children;
		}
	}

	/**
	 * Attaches to the most recently added choice, so each choice must be added before its
	 * follow-up questions.
	 */
	public final void addChild(FormField child) {
		if (choices != null) {
			PropertyEntry choice = (PropertyEntry) choices.elementAt(choices
					.size() - 1);
			choice.addChild(child);
		} else {
			if (children == null) {
				children = new Vector(3);
			}
			children.addElement(child);
		}
	}

	/**
	 * Must read in the same order writeTo writes: nine values, a choice count and its choices,
	 * then a child count and its children. A count of 0 leaves that vector unchanged.
	 */
	public final void readFrom(InputStream istream) throws IOException {
		DataInputStream in = new DataInputStream(istream);
		for (int i = 0; i < 9; i++) {
			values[i] = (String) ObjectCodec.readObject(in);
		}

		int numChoices;
		if ((numChoices = ((Integer) ObjectCodec.readObject(in)).intValue()) > 0) {
			choices = new Vector();
		}
		for (int i = 0; i < numChoices; i++) {
			choices.addElement((PropertyEntry) ObjectCodec.readObject(in));
		}

		int numChildren;
		if ((numChildren = ((Integer) ObjectCodec.readObject(in)).intValue()) > 0) {
			children = new Vector();
		}
		for (int i = 0; i < numChildren; i++) {
			children.addElement((FormField) ObjectCodec.readObject(in));
		}

	}

	public final void writeTo(OutputStream ostream) throws IOException {
		DataOutputStream out = new DataOutputStream(ostream);
		for (int i = 0; i < 9; i++) {
			ObjectCodec.writeObject(values[i], out);
		}

		if (choices != null && choices.size() > 0) {
			ObjectCodec.writeObject(new Integer(choices.size()), out);
			for (int i = 0; i < choices.size(); i++) {
				ObjectCodec.writeObject((PropertyEntry) choices
						.elementAt(i), out);
			}

		} else {
			ObjectCodec.writeObject(new Integer(0), out);
		}
		if (children != null && children.size() > 0) {
			ObjectCodec.writeObject(new Integer(children.size()), out);
			for (int i = 0; i < children.size(); i++) {
				ObjectCodec.writeObject((FormField) children.elementAt(i), out);
			}

		} else {
			ObjectCodec.writeObject(new Integer(0), out);
		}
	}

	/**
	 * Fixed type code, the same for every instance.
	 */
	public final short getTypeCode() {
		return (short) 20482;
	}
}

/*
 * Holds a label, a type code and an icon; the constructor loads a bundled image for types 0, 1 and
 * 2. Any other type, or a failed load, leaves the icon null, so getIcon can return null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class TransportIcon {

	private String label;

	private Image icon;

	/**
	 * 0 and 1 share the phone image, 2 uses the earth image.
	 */
	private short type;

	public TransportIcon(String label, short type, Image image) {
		icon = null;
		this.label = label;
		this.type = type;
		try {
			if (type == 0
				|| type == 1) {
				icon = Image.createImage(getClass()
						.getResourceAsStream("/graphics/28x28phone.png"));
			} else if (type == 2) {
				icon = Image.createImage(getClass()
						.getResourceAsStream("/graphics/28x28earth.png"));
			}
		} catch (IOException ioexception) {
		}
	}

	public final String getLabel() {
		return label;
	}

	public final Image getIcon() {
		return icon;
	}

	public final short getType() {
		return type;
	}
}

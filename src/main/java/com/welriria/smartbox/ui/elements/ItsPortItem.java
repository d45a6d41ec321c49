/*
 * A single disabled menu entry that shows the current port. Its text comes from the
 * "tray.menu.port" pattern, with {0} filled by the port number or, when the port is null, by the
 * "tray.menu.port.error" translation. Both setPort and reloadLabel rebuild the text.
 */
package com.welriria.smartbox.ui.elements;

import com.welriria.smartbox.ui.Localization;

import dorkbox.systemTray.MenuItem;

import java.text.MessageFormat;

public class ItsPortItem extends MenuItem {
	private static ItsPortItem instance;
	private Integer port;

	public ItsPortItem() {
		// Disabled so it is display-only; the null port shows the error text from the start.
		this.setEnabled(false);
		this.setPort(null);
	}

	public static ItsPortItem getInstance() {
		if (instance == null) {
			instance = new ItsPortItem();
		}
		return instance;
	}

	public void reloadLabel() {
		setText();
	}

	public void setPort(Integer port) {
		this.port = port;
		setText();
	}

	private void setText() {
		String translationId = "tray.menu.port";
		String errorTranslationId = "tray.menu.port.error";
		String pattern = Localization.INSTANCE.getLabelCache().get(translationId);
		String value = port != null ? String.valueOf(port) : Localization.INSTANCE.getLabelCache().get(errorTranslationId);
		// Passing a String avoids number formatting: with a pattern of "Port: {0}" and port 8080,
		// the result is "Port: 8080" rather than a grouped "8,080".
		setText(MessageFormat.format(pattern, value));
	}
}

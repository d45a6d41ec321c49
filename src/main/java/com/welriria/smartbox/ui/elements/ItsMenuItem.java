/*
 * A clickable menu item whose text is a translation from the label cache. Both constructors hand
 * the id to the superclass first and then replace the text with the cached translation.
 * reloadLabel repeats the lookup after the locale changes.
 */
package com.welriria.smartbox.ui.elements;

import com.welriria.smartbox.ui.Localization;

import dorkbox.systemTray.MenuItem;

import java.awt.event.ActionListener;

public class ItsMenuItem extends MenuItem {
	private final String translationId;

	public ItsMenuItem(String translationId) {
		super(translationId);
		this.translationId = translationId;
		setText(Localization.INSTANCE.getLabelCache().get(translationId));
	}

	public ItsMenuItem(String translationId, ActionListener callback) {
		super(translationId, callback);
		this.translationId = translationId;
		setText(Localization.INSTANCE.getLabelCache().get(translationId));
	}

	/**
	 * This reads the rebuilt cache, so it only shows new text after Localization has reloaded.
	 */
	public void reloadLabel() {
		setText(Localization.INSTANCE.getLabelCache().get(translationId));
	}
}

/*
 * A submenu whose title is read from the label cache by translation id and read again on
 * reloadLabel after a language change. It can also take a radio group and add each button as its
 * own entry.
 */
package com.welriria.smartbox.ui.elements;

import com.welriria.smartbox.ui.Localization;

import dorkbox.systemTray.Menu;

public class ItsMenu extends Menu {
	private final String translationId;

	public ItsMenu(String translationId) {
		super(translationId);
		this.translationId = translationId;
		// The id passed to super is replaced at once by the translation.
		setText(Localization.INSTANCE.getLabelCache().get(translationId));
	}

	public void reloadLabel() {
		setText(Localization.INSTANCE.getLabelCache().get(translationId));
	}

	public void add(ItsRadioGroup elements) {
		// A null group adds nothing.
		if (elements == null) {
			return;
		}
		elements.getElements().forEach(this::add);
	}
}

/*
 * A checkbox whose label is a translation from the label cache, refreshed by reloadLabel. It acts
 * as a radio button once it is added to ItsRadioGroup, which wraps its callback so that checking
 * it unchecks the others.
 */
package com.welriria.smartbox.ui.elements;

import com.welriria.smartbox.ui.Localization;

import dorkbox.systemTray.Checkbox;

import java.awt.event.ActionListener;

public class ItsRadioButton extends Checkbox {
	private final String translationId;

	public ItsRadioButton(String translationId, ActionListener callback) {
		super(translationId, callback);
		this.translationId = translationId;
		setText(Localization.INSTANCE.getLabelCache().get(translationId));
	}

	public void reloadLabel() {
		setText(Localization.INSTANCE.getLabelCache().get(translationId));
	}
}

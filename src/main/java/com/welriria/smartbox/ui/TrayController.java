/*
 * Builds and owns the tray icon and its menu, in this order: port status, language choices, log
 * actions and exit. The instance is created lazily, and its constructor creates the tray, so the
 * first getInstance call throws if the tray cannot be loaded. Choosing a language saves it through
 * Localization and then relabels the whole menu tree. setPort switches the icon and the port text,
 * and exit tells CLOSE subscribers before the tray shuts down.
 */
package com.welriria.smartbox.ui;

import com.welriria.smartbox.ui.elements.ItsMenu;
import com.welriria.smartbox.ui.elements.ItsMenuItem;
import com.welriria.smartbox.ui.elements.ItsPortItem;
import com.welriria.smartbox.ui.elements.ItsRadioButton;
import com.welriria.smartbox.ui.elements.ItsRadioGroup;
import com.welriria.smartbox.ui.publisher.Event;
import com.welriria.smartbox.ui.publisher.EventManager;

import dorkbox.desktop.Desktop;
import dorkbox.os.OS;
import dorkbox.systemTray.Entry;
import dorkbox.systemTray.Menu;
import dorkbox.systemTray.Separator;
import dorkbox.systemTray.SystemTray;
import dorkbox.util.CacheUtil;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The purpose of this Singleton is to control the system tray of the application.
 */
public class TrayController {
	private static final URL TI_WORKING = TrayController.class.getClassLoader().getResource("ti_working.png");
	private static final URL TI_FAILING = TrayController.class.getClassLoader().getResource("ti_failing.png");
	/**
	 * Created on the first getInstance call.
	 */
	private static TrayController instance;
	private final ItsPortItem portItem;
	/**
	 * Subscribers to CLOSE are notified from the exit item.
	 */
	public EventManager events = new EventManager(Event.CLOSE);
	private SystemTray systemTray;

	private TrayController() {
		// This shared item is the same object that setPort updates later.
		this.portItem = ItsPortItem.getInstance();

		initSystemTray();
	}

	public static TrayController getInstance() {
		if (instance == null) {
			instance = new TrayController();
		}
		return instance;
	}

	private void initSystemTray() {
		SystemTray.DEBUG = true;
		// Clear the tray library's cache before loading the tray
		new CacheUtil("SmartBox").clear();
		systemTray = SystemTray.get("SmartBox");
		// A null tray means none could be created, so construction fails with an exception.
		if (systemTray == null) {
			throw new RuntimeException("Unable to load SmartBox!");
		}
		systemTray.setTooltip("SmartBox");
		systemTray.setStatus("SmartBox 2.0.0");
		systemTray.setImage(TI_WORKING);

		// The order of these adds fixes the order of the entries on screen.
		Menu mainMenu = systemTray.getMenu();
		mainMenu.add(portItem);
		mainMenu.add(new Separator());
		mainMenu.add(createLanguageMenu());
		mainMenu.add(new Separator());
		mainMenu.add(createLogMenu());
		mainMenu.add(new Separator());
		systemTray.getMenu()
				.add(new ItsMenuItem("tray.menu.exit", (e) -> {
					// Notifying before shutdown lets subscribers run while the tray still exists.
					events.notify(Event.CLOSE);
					systemTray.shutdown();
				}));
	}

	private ItsMenu createLogMenu() {
		ItsMenu logMenu = new ItsMenu("tray.menu.log");
		logMenu.add(new ItsMenuItem("tray.menu.log.show", (e) -> {
			try {
				// Opens the system temp directory in the file browser.
				Desktop.browseDirectory(OS.INSTANCE.getTEMP_DIR().getAbsolutePath());
			} catch (IOException e1) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, e1.getMessage(), e1);
			}
		}));
		logMenu.add(new ItsMenuItem("tray.menu.log.send", (e) -> {
			try {
				// Opens the mail client through a mailto URL.
				Desktop.browseURL("mailto:support@service.example");
			} catch (IOException e1) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, e1.getMessage(), e1);
			}
		}));
		return logMenu;
	}

	private ItsMenu createLanguageMenu() {
		ItsMenu languageMenu = new ItsMenu("tray.menu.language");
		ItsRadioGroup languagesRg = new ItsRadioGroup();
		// Each choice saves its locale, which rebuilds the label cache, then relabels from the
		// root menu so every submenu picks up the new text.
		ItsRadioButton srbCyrlRb = new ItsRadioButton("tray.menu.language.serbian.cyrillic", (e) -> {
			Localization.INSTANCE.setLocale(Localization.LOCALE_SR_CYRL_RS);
			reloadTrayLabels(systemTray.getMenu().getEntries());
		});
		ItsRadioButton srbLatnRb = new ItsRadioButton("tray.menu.language.serbian.latin", (e) -> {
			Localization.INSTANCE.setLocale(Localization.LOCALE_SR_LATN_RS);
			reloadTrayLabels(systemTray.getMenu().getEntries());
		});
		ItsRadioButton enUsRb = new ItsRadioButton("tray.menu.language.english", (e) -> {
			Localization.INSTANCE.setLocale(Localization.LOCALE_EN_US);
			reloadTrayLabels(systemTray.getMenu().getEntries());
		});
		// Only a tag that exactly matches a constant is preselected. For example, a saved
		// "sr-Latn-RS" checks srbLatnRb, and any other locale leaves all three unchecked.
		switch (Localization.INSTANCE.getLocaleTag()) {
			case Localization.LOCALE_SR_CYRL_RS -> srbCyrlRb.setChecked(true);
			case Localization.LOCALE_SR_LATN_RS -> srbLatnRb.setChecked(true);
			case Localization.LOCALE_EN_US -> enUsRb.setChecked(true);
		}
		languagesRg.add(srbCyrlRb);
		languagesRg.add(srbLatnRb);
		languagesRg.add(enUsRb);
		// The group is not an entry itself; its buttons are added to the submenu one by one.
		languageMenu.add(languagesRg);
		return languageMenu;
	}

	public void setPort(Integer port) {
		// A null port means failure, so it shows the failing icon and the error text.
		systemTray.setImage(port != null ? TI_WORKING : TI_FAILING);
		portItem.setPort(port);
	}

	/**
	 * Each entry is tested against all four types on its own, and menus are walked recursively, so
	 * nested labels are reloaded too; separators are skipped.
	 */
	private void reloadTrayLabels(List<Entry> entries) {
		entries.forEach(entry -> {
			if (entry instanceof ItsPortItem) {
				((ItsPortItem) entry).reloadLabel();
			}
			if (entry instanceof ItsMenuItem) {
				((ItsMenuItem) entry).reloadLabel();
			}
			if (entry instanceof ItsRadioButton) {
				((ItsRadioButton) entry).reloadLabel();
			}
			if (entry instanceof ItsMenu) {
				((ItsMenu) entry).reloadLabel();
				reloadTrayLabels(((ItsMenu) entry).getEntries());
			}
		});
	}
}

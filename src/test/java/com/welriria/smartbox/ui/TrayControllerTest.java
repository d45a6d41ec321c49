/*
 * Drives the tray menu that TrayController builds on the SystemTray named "SmartBox": the port
 * label, the language radio buttons, the log submenu, a second program start, and Exit. The
 * controller singleton and Localization.INSTANCE carry over between tests, so the language chosen
 * in test 2 is still active afterwards. Each expected label is read through label(), so the checks
 * hold in whichever language is current. Tests 4 and 5 start the whole program, test 4 in child
 * JVMs and test 5 in this one.
 */
package com.welriria.smartbox.ui;

import com.welriria.smartbox.SmartBox;
import com.welriria.smartbox.data.util.NetworkingUtil;
import com.welriria.smartbox.ui.elements.ItsMenu;
import com.welriria.smartbox.ui.elements.ItsMenuItem;
import com.welriria.smartbox.ui.elements.ItsPortItem;
import com.welriria.smartbox.ui.elements.ItsRadioButton;
import com.welriria.smartbox.ui.publisher.Event;

import dorkbox.jna.linux.GtkEventDispatch;
import dorkbox.systemTray.Entry;
import dorkbox.systemTray.SystemTray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tray as the program builds it; runs under stubs/desktop.sh. Exit shuts the tray down, so it
 * comes last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrayControllerTest {
	private static final Path LOG = Paths.get(System.getProperty("java.io.tmpdir"), "smartbox.log");
	private static long logLengthBeforeTheTray;

	/**
	 * Starts GTK before AWT, as a desktop that already runs GTK would, so that AWT's X error
	 * handler, which passes over the harmless errors of a tray icon going away, is the one in
	 * force rather than GTK's, which ends the process on any X error.
	 */
	@BeforeAll
	static void startGtkBeforeAwt() throws IOException {
		// Records the log's size before GTK starts so test 3 reads only what this run appended; 0
		// when no log exists yet.
		logLengthBeforeTheTray = Files.exists(LOG) ? Files.size(LOG) : 0;
		GtkEventDispatch.startGui(false, true, false);
		GtkEventDispatch.waitForEventsToComplete();
	}

	private static List<Entry> menu() {
		// The result is unused; the call makes sure the controller exists before the tray is
		// looked up by name.
		TrayController.getInstance();
		return SystemTray.get("SmartBox").getMenu().getEntries();
	}

	private static <T> T find(List<Entry> entries, Class<T> type) {
		// Returns the first match, so for ItsMenu it is the language menu; with no match
		// orElseThrow throws NoSuchElementException.
		return entries.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
	}

	private static String label(String key) {
		return Localization.INSTANCE.getLabelCache().get(key);
	}

	@Test
	@Order(1)
	void menuShowsThePortOrTheErrorTheLanguagesAndExit() {
		List<Entry> entries = menu();
		ItsPortItem portItem = find(entries, ItsPortItem.class);
		TrayController.getInstance().setPort(19600);
		assertEquals(MessageFormat.format(label("tray.menu.port"), "19600"), portItem.getText());
		// A null port puts the error label into the same port message.
		TrayController.getInstance().setPort(null);
		assertEquals(MessageFormat.format(label("tray.menu.port"), label("tray.menu.port.error")), portItem.getText());

		List<Entry> languages = find(entries, ItsMenu.class).getEntries();
		assertEquals(3, languages.size());
		assertEquals(1, languages.stream().filter(entry -> ((ItsRadioButton) entry).getChecked()).count());
		assertEquals(label("tray.menu.exit"), ((ItsMenuItem) entries.get(entries.size() - 1)).getText());
	}

	@Test
	@Order(2)
	void choosingALanguageChecksItAloneRelabelsTheMenuAndIsKept() {
		List<Entry> entries = menu();
		List<Entry> languages = find(entries, ItsMenu.class).getEntries();
		List<String> tags = List.of(Localization.LOCALE_SR_LATN_RS, Localization.LOCALE_EN_US, Localization.LOCALE_SR_CYRL_RS);
		Map<String, String> exitLabels = Map.of(Localization.LOCALE_SR_CYRL_RS, "Излаз",
				Localization.LOCALE_SR_LATN_RS, "Izlaz", Localization.LOCALE_EN_US, "Exit");
		// positions[i] is the menu index expected to select tags[i]. For example, i = 0 clicks
		// index 1 and expects Serbian Latin, which implies the order Cyrillic, Latin, English. The
		// loop ends on Cyrillic.
		List<Integer> positions = List.of(1, 2, 0);
		for (int i = 0; i < tags.size(); i++) {
			ItsRadioButton chosen = (ItsRadioButton) languages.get(positions.get(i));
			// The callback is called directly with a null event instead of a GTK click.
			chosen.getCallback().actionPerformed(null);

			for (Entry language : languages) {
				assertEquals(language == chosen, ((ItsRadioButton) language).getChecked());
			}
			assertEquals(exitLabels.get(tags.get(i)), ((ItsMenuItem) entries.get(entries.size() - 1)).getText());
			assertEquals(label("tray.menu.language"), find(entries, ItsMenu.class).getText());
			// Dropping "{0}" leaves the text before the placeholder, so any port or error text may
			// follow it.
			assertTrue(find(entries, ItsPortItem.class).getText().startsWith(label("tray.menu.port").replace("{0}", "")));
			assertEquals(tags.get(i), Localization.INSTANCE.getLocaleTag());
		}
	}

	@Test
	@Order(3)
	void logMenuShowsItsItemsAndTheProgramsLogReachesTheTempDirectory() throws IOException {
		List<Entry> entries = menu();
		// Keeps the last ItsMenu, the log menu, because find would return the language menu.
		ItsMenu logMenu = entries.stream().filter(ItsMenu.class::isInstance).map(ItsMenu.class::cast)
				.reduce((first, second) -> second).orElseThrow();
		assertEquals(label("tray.menu.log"), logMenu.getText());
		assertEquals(List.of(label("tray.menu.log.show"), label("tray.menu.log.send")),
				logMenu.getEntries().stream().map(entry -> ((ItsMenuItem) entry).getText()).toList());

		byte[] log = Files.readAllBytes(LOG);
		String logged = new String(log, (int) logLengthBeforeTheTray, log.length - (int) logLengthBeforeTheTray);
		// The logged text is the failure message, so a failure shows what was written.
		assertTrue(logged.contains(" dorkbox.systemTray.SystemTray - "), logged);
	}

	@Test
	@Order(4)
	void secondStartExitsAtOnceAndLeavesTheFirstRunning(@TempDir Path home) throws Exception {
		// A child JVM on the same class path, with user.home in a temporary directory, so both
		// starts share a fresh home.
		List<String> command = List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), SmartBox.class.getName());
		Process first = new ProcessBuilder(command).redirectErrorStream(true).start();
		try {
			// Destroys the first process after 60 s, so a child that hangs cannot block readLine
			// forever.
			CompletableFuture.runAsync(first::destroy, CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS));
			BufferedReader output = new BufferedReader(new InputStreamReader(first.getInputStream()));
			StringBuilder seen = new StringBuilder();
			String line;
			// Reads the merged output until a line contains "listening". A null line means the
			// child ended first, and seen becomes the failure message.
			while ((line = output.readLine()) != null && !line.contains("listening")) {
				seen.append(line).append('\n');
			}
			assertNotNull(line, seen::toString);

			Process second = new ProcessBuilder(command).redirectErrorStream(true).start();
			assertTrue(second.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, second.exitValue());
			assertTrue(first.isAlive());
		} finally {
			first.destroy();
			// Waits until the child is gone before JUnit removes the temporary home.
			first.waitFor();
		}
	}

	@Test
	@Order(5)
	void exitNotifiesCloseStopsTheServerAndLetsTheProcessEnd() throws Exception {
		// Taken before the program starts; the test expects the server to bind this first free
		// port.
		int port = NetworkingUtil.getAvailablePort();
		Thread program = new Thread(() -> SmartBox.main(new String[]{"ACTION", "RUN_SERVER"}));
		program.start();
		// Polls for up to 200 × 100 ms = 20 s and returns quietly on timeout; the later socket and
		// thread checks then decide.
		waitForServer(port);
		AtomicBoolean closed = new AtomicBoolean();
		// Subscribes after the server is up and before Exit is clicked.
		TrayController.getInstance().events.subscribe(Event.CLOSE, event -> closed.set(true));

		List<Entry> entries = menu();
		((ItsMenuItem) entries.get(entries.size() - 1)).getCallback().actionPerformed(null);

		// Waits at most 30 s; the program thread still being alive after that fails the next line.
		program.join(30_000);
		assertFalse(program.isAlive());
		assertTrue(closed.get());
		// A refused connection throws IOException, showing that the server no longer listens on
		// the port.
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
		// Allows up to 300 × 100 ms = 30 s for non-daemon threads to end.
		for (int i = 0; i < 300 && !nothingElseKeepsTheJvm(); i++) {
			Thread.sleep(100);
		}
		assertTrue(nothingElseKeepsTheJvm(), "the tray and the server leave no thread that keeps the process");
	}

	private static boolean nothingElseKeepsTheJvm() {
		return Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> !thread.isDaemon() && thread != Thread.currentThread());
	}

	private static void waitForServer(int port) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			try (Socket ignored = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}
}

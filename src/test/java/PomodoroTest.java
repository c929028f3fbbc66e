/*
 * Tests the Pomodoro timer by starting the JavaFX toolkit once, then for each test hiding every
 * open window and launching a fresh program on a new Stage. Every read or action on the UI goes
 * through fx, which runs it on the FX application thread and waits for the result, so the test
 * thread never touches nodes directly. Helpers find windows by title and nodes by CSS selector,
 * and setMinutes and toggleDarkMode chain them into user actions. Timing tests sleep on the test
 * thread while the program's own countdown runs, then read the time label.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the program's own windows as a user would: buttons by id, windows by title. */
class PomodoroTest {
	/**
	 * Window titles used to find the two stages; lookups compare them exactly.
	 */
	private static final String MAIN = "ポモドーロ", SETTINGS = "設定";

	@BeforeAll
	static void startToolkit() {
		// Keeps the toolkit alive when a test hides all windows; otherwise hiding the last window
		// could end the FX thread and later runLater calls would never run.
		Platform.setImplicitExit(false);
		// Platform.startup may be called only once per JVM, hence @BeforeAll and an empty startup
		// action.
		Platform.startup(() -> {});
	}

	@BeforeEach
	void startProgram() throws Exception {
		fx(() -> {
			// Copies the list first, since hiding a window removes it from the live list being
			// iterated.
			new ArrayList<>(Window.getWindows()).forEach(Window::hide);
			new Pomodoro().start(new Stage());
			return null;
		});
	}

	static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		// A stalled FX thread throws TimeoutException after five seconds instead of hanging the
		// test; an exception inside call comes back wrapped in ExecutionException.
		return task.get(5, TimeUnit.SECONDS);
	}

	static Stage window(String title) throws Exception {
		// Returns null when no window has the title, which setMinutes uses to tell whether
		// settings is open.
		return fx(() -> Window.getWindows().stream().map(w -> (Stage) w)
				.filter(s -> title.equals(s.getTitle())).findFirst().orElse(null));
	}

	static <T extends Node> T node(String title, String selector) throws Exception {
		Scene scene = window(title).getScene();
		// Unchecked cast, so a selector matching the wrong node type fails only at the caller's
		// assignment.
		return fx(() -> (T) scene.lookup(selector));
	}

	/** The texts of the window's labels, in the order they are laid out. */
	static List<String> labels(String title) throws Exception {
		Scene scene = window(title).getScene();
		// Labels come back in scene-graph order, so list indexes follow the layout.
		return fx(() -> scene.getRoot().lookupAll(".label").stream().map(n -> ((Label) n).getText())
				.collect(Collectors.toList()));
	}

	static String time() throws Exception {
		// The second label of the main window holds the time, such as 25:00.
		return labels(MAIN).get(1);
	}

	static void press(String title, String id) throws Exception {
		Button button = node(title, "#" + id);
		fx(() -> { button.fire(); return null; });
	}

	static boolean playDisabled() throws Exception {
		return node(MAIN, "#play").isDisabled();
	}

	static void close(String title) throws Exception {
		Stage stage = window(title);
		fx(() -> { stage.close(); return null; });
	}

	/** Types the minutes into settings (opening them if needed) and presses 完了; returns the warning, or null once closed. */
	static String setMinutes(String minutes) throws Exception {
		// Opens settings only when absent, because after a rejected input the window stays open
		// and is reused.
		if (window(SETTINGS) == null) {
			press(MAIN, "setting");
		}
		TextField field = node(SETTINGS, ".text-field");
		fx(() -> { field.setText(minutes); return null; });
		press(SETTINGS, "done");
		// A closed settings window means the minutes were accepted.
		if (window(SETTINGS) == null) {
			return null;
		}
		List<String> labels = labels(SETTINGS);
		// The last label is the warning slot, which reads empty until input is rejected.
		return labels.get(labels.size() - 1);
	}

	static CheckMenuItem darkModeItem() throws Exception {
		MenuBar bar = node(SETTINGS, ".menu-bar");
		return (CheckMenuItem) bar.getMenus().get(0).getItems().get(0);
	}

	static void toggleDarkMode(boolean on) throws Exception {
		CheckMenuItem item = darkModeItem();
		// Sets the state explicitly, then fires the item's action so the program reacts as to a
		// click.
		fx(() -> { item.setSelected(on); item.fire(); return null; });
	}

	static void assertTheme(String fill, Color text, String bar, String image) throws Exception {
		assertEquals(Color.web(fill), window(MAIN).getScene().getFill());
		assertEquals(Color.web(fill), window(SETTINGS).getScene().getFill());
		assertEquals(text, ((Label) node(MAIN, ".label")).getTextFill());
		assertEquals(text, ((Label) darkModeItem().getGraphic()).getTextFill());
		assertEquals(Color.web(bar), ((MenuBar) node(SETTINGS, ".menu-bar")).getBackground().getFills().get(0).getFill());
		String url = ((ImageView) ((Button) node(MAIN, "#setting")).getGraphic()).getImage().getUrl();
		// Passes the URL as the message so a failure shows which image was loaded.
		assertTrue(url.endsWith("/" + image), url);
	}

	@Test
	void startShowsTheMainWindow() throws Exception {
		assertEquals(List.of("Pomodoro", "25:00"), labels(MAIN));
		assertEquals("PLAY", ((Button) node(MAIN, "#play")).getText());
		assertEquals("RESET", ((Button) node(MAIN, "#reset")).getText());
		assertNotNull(node(MAIN, "#setting"));
	}

	@Test
	void playCountsDownOnceASecond() throws Exception {
		press(MAIN, "play");
		assertTrue(playDisabled());
		// Sleeping 1.5 s lets one one-second tick pass with slack for scheduling, so 25:00 becomes
		// 24:59.
		Thread.sleep(1500);
		assertEquals("24:59", time());
	}

	@Test
	void resetEndsTheCountdownAtOnce() throws Exception {
		press(MAIN, "play");
		Thread.sleep(1500);
		press(MAIN, "reset");
		assertEquals("25:00", time());
		assertFalse(playDisabled());
		// Waits past where a leftover tick could land, then uses settings, which refuse changes
		// while running, to prove the timer is stopped.
		Thread.sleep(200);
		assertNull(setMinutes("1"));
		assertEquals("01:00", time());
	}

	@Test
	void playAfterResetCountsOneSecondPerSecond() throws Exception {
		press(MAIN, "play");
		Thread.sleep(500);
		press(MAIN, "reset");
		press(MAIN, "play");
		// A countdown left over from the first play would add ticks; only the new one gives 2.5 s,
		// two ticks, 24:58.
		Thread.sleep(2500);
		assertEquals("24:58", time());
	}

	@Test
	void settingsOpenModalWithTheLastMinutes() throws Exception {
		press(MAIN, "setting");
		Stage settings = window(SETTINGS);
		assertEquals(Modality.WINDOW_MODAL, settings.getModality());
		assertSame(window(MAIN), settings.getOwner());
		assertEquals("25", ((TextField) node(SETTINGS, ".text-field")).getText());
		assertEquals(List.of("タイマー時間", "mins", "", "テーマ変更", ""), labels(SETTINGS));
		assertEquals("完了", ((Button) node(SETTINGS, "#done")).getText());
		assertEquals("ダークモード", ((Label) darkModeItem().getGraphic()).getText());
	}

	@Test
	void doneSetsTheDurationAndClosesSettings() throws Exception {
		assertNull(setMinutes("1"));
		assertEquals("01:00", time());
		assertNull(setMinutes("90"));
		// At 90 minutes the display gains an hours field: 01:30:00.
		assertEquals("01:30:00", time());
		press(MAIN, "reset");
		assertEquals("01:30:00", time());
	}

	@Test
	void doneRejectsBadInputAndKeepsTheLastAcceptedMinutes() throws Exception {
		assertEquals("正の整数で入力してください", setMinutes("abc"));
		assertEquals("正の整数で入力してください", setMinutes("-5"));
		assertEquals("正の整数で入力してください", setMinutes("0"));
		assertEquals("4桁以内で入力してください", setMinutes("12345"));
		close(SETTINGS);
		press(MAIN, "play");
		// While running, settings refuse new minutes and the time stays 25:00.
		assertEquals("タイマーをリセットしてから\n設定してください", setMinutes("1"));
		assertEquals("25:00", time());
		close(SETTINGS);
		press(MAIN, "setting");
		assertEquals("25", ((TextField) node(SETTINGS, ".text-field")).getText());
	}

	@Test
	void darkModeThemesBothWindowsAndIsKept() throws Exception {
		press(MAIN, "setting");
		toggleDarkMode(true);
		assertTheme("#303030", Color.web("#ababab"), "#424242", "setting-dark.png");
		close(SETTINGS);
		press(MAIN, "setting");
		assertTrue(darkModeItem().isSelected());
		assertTheme("#303030", Color.web("#ababab"), "#424242", "setting-dark.png");
		toggleDarkMode(false);
		assertTheme("#eee", Color.BLACK, "lightgray", "setting.png");
	}

	@Test
	void timeUpChimesAndResetsTheDisplay() throws Exception {
		// The chime needs an audio mixer; checking first fails fast instead of waiting out the
		// minute.
		assertTrue(AudioSystem.getMixerInfo().length > 0, "run under stubs/asound.conf, as the README says");
		assertNull(setMinutes("1"));
		press(MAIN, "play");
		// One minute of countdown plus three seconds of slack, shared as the deadline for both
		// loops.
		long end = System.currentTimeMillis() + 63_000;
		while (!"00:00".equals(time()) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals("00:00", time());
		// After 00:00 the display must return to the set 01:00 with play enabled again.
		while ((!"01:00".equals(time()) || playDisabled()) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals("01:00", time());
		assertFalse(playDisabled());
	}
}

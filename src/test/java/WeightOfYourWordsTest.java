/*
 * Runs the sketch end to end: start() serves a temporary folder through SearchServer on a free
 * loopback port, points the searchHost and searchPort properties at it, launches the sketch and
 * waits for it to draw. Every test shares that one static sketch, types or moves the mouse by
 * dispatching AWT events on the event thread, and polls for results with waitFor. NAME_ASCENDING
 * runs gotResult... and nfstring... first, then t1 to t9, then weightRule... last. The t tests
 * build on each other: cat stays used, and the cloud stays where t8 moves it.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.AWTEvent;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import controlP5.Textfield;
import processing.core.PApplet;

// Drives the real sketch as its main starts it, under Xvfb, against SearchServer over a small folder.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeightOfYourWordsTest {
	
	static weight_of_your_words sketch;
	static int port;
	
	@BeforeClass
	public static void start() throws Exception {
		Path folder = Files.createTempDirectory("search");
		// cat occurs twice here and once in sub/b.txt, because SearchServer lowercases file text,
		// so a search for cat counts 3 and dog counts 1.
		Files.writeString(folder.resolve("a.txt"), "cat dog cat");
		Files.createDirectory(folder.resolve("sub"));
		Files.writeString(folder.resolve("sub/b.txt"), "A CAT.");
		port = freePort();
		Thread server = new Thread(() -> {
			try {
				SearchServer.main(new String[] {"" + port, folder.toString()});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// As a daemon, the server's endless accept loop does not keep the JVM alive after the
		// tests.
		server.setDaemon(true);
		server.start();
		System.setProperty("searchHost", "localhost");
		System.setProperty("searchPort", "" + port);
		// There is no handshake with the server; the pause only gives it time to bind before the
		// first search.
		Thread.sleep(500);
		sketch = new weight_of_your_words();
		PApplet.runSketch(new String[] {"--bgcolor=#FFFFFF", "weight_of_your_words"}, sketch);
		waitFor(() -> sketch.frameCount > 10, 20000);
		moveMouse(600);
	}
	
	@Test
	public void t1_startShowsHelpAndNoWeight() {
		assertTrue(sketch.help.showHelp);
		assertEquals(255, sketch.help.fader);
		assertEquals(0L, (long) sketch.weightScore);
		assertEquals(0L, (long) sketch.weightScoreMax);
	}
	
	@Test
	public void t2_termDropsAsWordWithItsCount() throws Exception {
		type("cat\n");
		waitFor(() -> sketch.words.size() == 1, 5000);
		weight_of_your_words.Word word = (weight_of_your_words.Word) sketch.words.get(0);
		assertEquals("CAT", word.theWord);
		assertEquals(3L, (long) word.resultCount);
		assertEquals("3 RESULTS ", field("text"));
		// Waits for the search to finish, so the word is falling freely before its starting height
		// is read.
		waitFor(() -> !sketch.googleScraper.scraperThread.isAlive() && !sketch.googleScraper.client.active(), 1000);
		float y = sketch.box2d.getScreenPos(word.body).y;
		// Screen y grows downwards in getScreenPos, so a drop of 50 pixels shows the word's body
		// is moving in the stepping world.
		waitFor(() -> sketch.box2d.getScreenPos(word.body).y > y + 50, 3000);
		waitFor(() -> sketch.weightScore == 3 && sketch.weightScoreMax == 3, 1000);
	}
	
	@Test
	public void t3_repeatedTermIsRefused() throws Exception {
		Object scraper = sketch.googleScraper;
		type("cat\n");
		waitFor(() -> "YOU ALREADY SAID THAT ".equals(field("text")), 2000);
		// The same scraper object means no new search was started.
		assertSame(scraper, sketch.googleScraper);
		assertEquals(1, sketch.usedWords.size());
	}
	
	@Test
	public void t4_termWithNoMatchShowsNoResults() throws Exception {
		type("zebra\n");
		waitFor(() -> "NO RESULTS ".equals(field("text")), 3000);
		assertEquals(1, sketch.words.size());
	}
	
	@Test
	public void t5_searchWithNoAnswerTimesOut() throws Exception {
		// start is taken before typing, so the 5000 ms bound below covers the whole wait.
		long start = searchWithNoAnswer("yak\n");
		waitFor(() -> "THE SEARCH TIMED OUT ".equals(field("text")), 7000);
		assertTrue(System.currentTimeMillis() - start >= 5000);
	}
	
	@Test
	public void t6_termWhileSearchingIsIgnored() throws Exception {
		searchWithNoAnswer("ant\n");
		Object scraper = sketch.googleScraper;
		type("bee\n");
		assertSame(scraper, sketch.googleScraper);
		assertFalse(sketch.usedWords.toString().contains("bee"));
		waitFor(() -> "THE SEARCH TIMED OUT ".equals(field("text")), 7000);
	}
	
	@Test
	public void t7_keyAfterMessageStartsNextWord() throws Exception {
		type("cat\n");
		waitFor(() -> "YOU ALREADY SAID THAT ".equals(field("text")), 2000);
		// The field reads hb rather than the message followed by hb, so the first key cleared the
		// message before its letter was added; it also dismisses the help, which starts fading.
		type("hb");
		assertEquals("hb", field("text"));
		assertFalse(sketch.help.showHelp);
		assertTrue(sketch.help.fader < 255);
		type("\b");
		assertEquals("h", field("text"));
		type("\b");
	}
	
	@Test
	public void t8_cloudAndFieldFollowMouse() throws Exception {
		moveMouse(1000);
		waitFor(() -> sketch.textCloud.loc.x > 850, 5000);
		assertEquals(40, sketch.textCloud.loc.y, 0);
		assertEquals(sketch.textCloud.loc.x + 10, (float) field("x"), 1);
	}
	
	@Test
	public void t9_fallenWordIsRemovedAndHeavyWeightTilts() throws Exception {
		// The cloud is right of the ledge now, so the next word falls past it.
		type("dog\n");
		waitFor(() -> sketch.words.size() == 2, 5000);
		// dog's count of 1 raises only the maximum, from 3 to 4, and the word leaves the list
		// after falling past the ledge, so the score stays 3.
		waitFor(() -> sketch.words.size() == 1 && sketch.weightScore == 3 && sketch.weightScoreMax == 4, 8000);
		paused(() -> {
			// Four words with a count of 1.2e9, which the density test shows is the heaviest, are
			// stacked 40 pixels apart at x 760, from y 540 up to 420.
			for (int i = 0; i < 4; i++) sketch.words.add(sketch.new Word("heavy", 1200000000L, 760, 540 - 40 * i));
		});
		float most = 0;
		for (int i = 0; i < 200; i++, Thread.sleep(20)) most = Math.max(most, Math.abs(sketch.platform.body.getAngle()));
		assertTrue("tilt " + most, most > 0.3f);
		// 0.2π is about 0.628 radians, so the tilt must exceed 0.3 but stay under roughly 0.668.
		assertTrue("tilt " + most, most < 0.2f * PApplet.PI + 0.04f);
	}
	
	@Test
	public void nfstringPutsCommasBetweenThousands() {
		assertEquals("1,234,567", sketch.nfstring("1234567"));
		assertEquals("123,456", sketch.nfstring("123456"));
		assertEquals("12", sketch.nfstring("12"));
		assertEquals("", sketch.nfstring(""));
	}
	
	@Test
	public void weightRuleGivesDensityOneToSeventyAndDarkerColour() throws Exception {
		long[] counts = {0L, 600000000L, 1200000000L, 5000000000L};
		float[] densities = new float[4];
		int[] colours = new int[4];
		// Bodies are made and killed within one pause, so the world never steps with them.
		paused(() -> {
			for (int i = 0; i < 4; i++) {
				weight_of_your_words.Word word = sketch.new Word("w", counts[i], 100, -2000);
				densities[i] = word.body.getFixtureList().getDensity();
				colours[i] = word.targetColor;
				word.killBody();
			}
		});
		// 5e9 gives the same 70 as 1.2e9, so density stops growing at that count.
		assertArrayEquals(new float[] {1, 35, 70, 70}, densities, 0);
		assertEquals(200, colours[0]);
		assertTrue(colours[0] > colours[1] && colours[1] > colours[2]);
	}
	
	@Test
	public void gotResultTakesLastBoldNumberElseNoResultOrTimeOut() throws Exception {
		// The page has SearchServer's form; the last bold number, 12,345, is read without its
		// comma.
		weight_of_your_words.GoogleScraper scraper = scraped("<b>1</b> - <b>10</b> of about <b>12,345</b> <h2 class=hd>");
		assertTrue(scraper.success);
		assertEquals(12345L, (long) scraper.resultCount);
		// Two bold numbers without an "of about" count are taken as no results.
		scraper = scraped("<b>1</b> - <b>10</b> <h2 class=hd>");
		assertTrue(scraper.noResults && !scraper.success);
		scraper = scraped("");
		assertTrue(scraper.timedOut && !scraper.noResults);
	}
	
	static weight_of_your_words.GoogleScraper scraped(String html) {
		weight_of_your_words.GoogleScraper scraper = sketch.new GoogleScraper(sketch);
		scraper.html = html;
		scraper.gotResult();
		return scraper;
	}
	
	static long searchWithNoAnswer(String keys) throws Exception {
		// freePort gives a port that nothing listens on, so the search gets no answer.
		System.setProperty("searchPort", "" + freePort());
		long start = System.currentTimeMillis();
		type(keys);
		// Waits until the search is under way before restoring the port, so only this search goes
		// to the dead port.
		waitFor(() -> sketch.googleScraper.fetching, 2000);
		System.setProperty("searchPort", "" + port);
		return start;
	}
	
	// Runs the change between frames, while the physics world is not stepping.
	static void paused(Runnable change) throws Exception {
		sketch.noLoop();
		// The pause lets a frame that is already drawing, and its physics step, finish first.
		Thread.sleep(200);
		change.run();
		sketch.loop();
	}
	
	static void type(String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			// Enter and Backspace need their own key codes; every other character takes the
			// extended code that AWT maps it to.
			int code = c == '\n' ? KeyEvent.VK_ENTER : c == '\b' ? KeyEvent.VK_BACK_SPACE : KeyEvent.getExtendedKeyCodeForChar(c);
			post(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
		}
	}
	
	static void moveMouse(int x) throws Exception {
		post(new MouseEvent(sketch, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, 300, 0, false));
	}
	
	// Hands the event to the sketch's listeners as the AWT does, then lets a few frames pass.
	static void post(AWTEvent event) throws Exception {
		EventQueue.invokeAndWait(() -> sketch.dispatchEvent(event));
		Thread.sleep(50);
	}
	
	static Object field(String name) throws Exception {
		java.lang.reflect.Field field = Textfield.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(sketch.textField);
	}
	
	interface Check {
		boolean holds() throws Exception;
	}
	
	static void waitFor(Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.holds()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
	
	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes on return, so the port is
		// free but not reserved.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}

/*
 * Each test builds a new Animator and drives it the way a user would: through its action commands,
 * through pressed, dragged and released mouse events on display_label, and through the modal
 * dialogs it opens. The tests then check the frames' pixels and thumbnails, display_img, fps,
 * saved and the status text. The helpers rgb, all and status read those results back. newProject,
 * create and stroke chain the steps that many tests repeat, and single-pixel strokes serve as
 * markers that later tests follow through flips, shifts and copies.
 */
import static java.awt.event.MouseEvent.BUTTON1;
import static java.awt.event.MouseEvent.BUTTON3;
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs, each through Animator as the program joins it: its commands, mouse and dialogs. */
class AnimatorTest {

	/**
	 * Full alpha is needed because getRGB on a TYPE_INT_RGB image reports every pixel as opaque
	 * ARGB, so a colour without the 0xFF top byte would never compare equal.
	 */
	static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, RED = 0xFFFF0000, BLUE = 0xFF0000FF;

	/**
	 * The scansize is the width, so pixel (x,y) lands at index y*width+x.
	 */
	static int[] rgb(BufferedImage img) {
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	static boolean all(BufferedImage img, int colour) {
		return Arrays.stream(rgb(img)).allMatch(c -> c == colour);
	}

	/**
	 * The whole label text is compared, so any change to its wording breaks these tests.
	 */
	static String status(Animator a) {
		return a.info_label.getText();
	}

	/** File > New, Create, at that resolution, frame count and rate. */
	static void newProject(Animator a, String res, int frames, int fps) {
		Ui.later(a, "New");
		create(Ui.dialog(Newproject.class), res, frames, fps);
	}

	static void create(Newproject np, String res, int frames, int fps) {
		Ui.press(np, res);
		Ui.edt(() -> {
			np.initial_frames.setValue(frames);
			np.initial_rate.setValue(fps);
		});
		Ui.press(np, "Create");
	}

	/** A pen stroke with the left button from (x1,y1) to (x2,y2). */
	static void stroke(Animator a, int x1, int y1, int x2, int y2) {
		// The pen is chosen first so that whatever tool an earlier step left selected does not
		// matter; with x1==x2 and y1==y2 the stroke is a single dot, such as the black pixel at
		// (0,0) that flipAndMirror follows.
		Ui.act(a, "pen");
		Ui.mouse(a.display_label, MOUSE_PRESSED, x1, y1, BUTTON1);
		Ui.mouse(a.display_label, MOUSE_DRAGGED, x2, y2, BUTTON1);
		Ui.mouse(a.display_label, MOUSE_RELEASED, x2, y2, BUTTON1);
	}

	@Test
	void startShowsOneWhiteFrameAndTheSplash() {
		// Windows that already existed are recorded so that the splash found is the one this
		// Animator opened, not one left over from an earlier test.
		List<Window> before = Arrays.asList(Window.getWindows());
		Animator a = new Animator();
		Intro splash = (Intro) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof Intro && !before.contains(w)).findFirst().get();
		assertTrue(a.isShowing() && splash.isShowing());
		assertEquals(1, a.frames.size());
		assertEquals(1, a.thumbpanel.getComponentCount());
		BufferedImage data = a.frames.get(0).data;
		assertEquals(320, data.getWidth());
		assertEquals(200, data.getHeight());
		assertTrue(all(data, WHITE) && all(a.display_img, WHITE) && all(a.frames.get(0).thumb, WHITE));
		assertEquals("Frame 1 / 1 @ 5 fps", status(a));
		// Intro's timer closes the splash after about three seconds, so this waits rather than
		// asserting at once.
		Ui.until(() -> !splash.isShowing(), "the splash to close");
	}

	@Test
	void newProjectAsksFirstThenCreatesBlankFrames() {
		Animator a = new Animator();
		// The stroke from (10,10) to (20,10) passes through (15,10), so black there shows that
		// answering No kept the drawing.
		stroke(a, 10, 10, 20, 10);
		Ui.later(a, "New");
		JDialog q = Ui.dialog(JDialog.class);
		Ui.press(q, "No");
		assertEquals(BLACK, a.frames.get(0).data.getRGB(15, 10));

		// The command is given in lower case here, and the test relies on it reaching the same job
		// as "New".
		Ui.later(a, "new");
		Ui.press(Ui.dialog(JDialog.class), "Yes");
		create(Ui.dialog(Newproject.class), "480 x 360", 3, 12);
		assertEquals(3, a.frames.size());
		assertEquals(3, a.thumbpanel.getComponentCount());
		for (AnimFrame f : a.frames)
			assertTrue(f.getWidth() == 480 && f.getHeight() == 360 && all(f.data, WHITE));
		assertEquals(480, a.display_img.getWidth());
		assertEquals(12, a.fps);
		// A freshly created project counts as saved.
		assertTrue(a.saved);
		assertEquals("Frames 1 / 3 @ 12 fps", status(a));
	}

	/** A 10 x 10 PNG of one colour, and a file of that name that no image reader can decode. */
	static String png(Path dir, String name, int colour) throws Exception {
		// A colour of 0 selects the text file, so that no real colour passed in can collide with
		// it.
		File f = dir.resolve(name).toFile();
		if (colour == 0)
			Files.writeString(f.toPath(), "not an image");
		else {
			BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
			int[] rgb = new int[100];
			Arrays.fill(rgb, colour);
			img.setRGB(0, 0, 10, 10, rgb, 0, 10);
			ImageIO.write(img, "png", f);
		}
		return f.getPath();
	}

	@Test
	void newProjectImportsOneFramePerImage(@TempDir Path dir) throws Exception {
		Animator a = new Animator();
		// Cancelling Import's file dialog closes New and leaves the project as it was
		Ui.later(a, "New");
		Newproject np = Ui.dialog(Newproject.class);
		SwingUtilities.invokeLater(Ui.find(np, JButton.class, "Import")::doClick);
		FileDialog fd = Ui.dialog(FileDialog.class);
		Ui.edt(() -> fd.setVisible(false));
		Ui.until(() -> !np.isDisplayable(), "New to close");
		assertEquals(1, a.frames.size());
		assertEquals("Frame 1 / 1 @ 5 fps", status(a));

		// The files as Import hands them on: one that can't be read leaves no gap between the others
		List<String> files = List.of(png(dir, "red.png", RED), png(dir, "bad.png", 0), png(dir, "blue.png", BLUE));
		Ui.later(a, "New");
		Newproject chosen = Ui.dialog(Newproject.class);
		// The dialog's result fields are set as Import would leave them, and disposing ends its
		// modal wait so that Animator acts on them.
		Ui.edt(() -> {
			chosen.filelist.addAll(files);
			chosen.width = chosen.height = 10;
			chosen.frames = 3;
			chosen.fps = 1;
			chosen.option = 2;
			chosen.dispose();
		});
		Ui.edt(() -> { });
		assertEquals(3, a.frames.size());
		assertTrue(all(a.frames.get(0).data, RED) && all(a.display_img, RED));
		assertTrue(all(a.frames.get(1).data, BLUE) && all(a.frames.get(2).data, WHITE));
		assertEquals("Frames 1 / 3 @ 1 fps", status(a));
	}

	@Test
	void importImageIntoTheCurrentFrame(@TempDir Path dir) throws Exception {
		Animator a = new Animator();
		String red = png(dir, "red.png", RED), bad = png(dir, "bad.png", 0);
		// A one-element array lets the lambda hand its result back to the test.
		boolean[] ok = new boolean[1];
		Ui.edt(() -> ok[0] = a.import_direct(red));
		assertTrue(ok[0]);
		assertEquals(RED, a.frames.get(0).data.getRGB(5, 5));
		assertEquals(RED, a.display_img.getRGB(5, 5));
		// The 10 x 10 image covers only the top-left corner, so (15,15) keeps the frame's white.
		assertEquals(WHITE, a.frames.get(0).data.getRGB(15, 15));

		// A file no reader can decode is refused, and the frame stays as it was
		Ui.edt(() -> ok[0] = a.import_direct(bad));
		assertFalse(ok[0]);
		assertEquals(RED, a.frames.get(0).data.getRGB(5, 5));
	}

	@Test
	void exitWithUnsavedChangesAnsweredNoKeepsTheWindow() {
		Animator a = new Animator();
		stroke(a, 10, 10, 20, 10);
		Ui.later(a, "Exit");
		JOptionPane question = Ui.find(Ui.dialog(JDialog.class), JOptionPane.class, null);
		assertTrue(question.getMessage().toString().contains("Changes will be lost"));
		Ui.press(question, "No");
		assertTrue(a.isDisplayable());

		// Closing the window, then closing its question unanswered, keeps the window too
		SwingUtilities.invokeLater(() -> a.windowClosing(new WindowEvent(a, WindowEvent.WINDOW_CLOSING)));
		JDialog asked = Ui.dialog(JDialog.class);
		Ui.edt(() -> asked.dispatchEvent(new WindowEvent(asked, WindowEvent.WINDOW_CLOSING)));
		Ui.edt(() -> { });
		// Closing the question unanswered must not close the window, which stays set to do nothing
		// on close.
		assertEquals(JFrame.DO_NOTHING_ON_CLOSE, a.getDefaultCloseOperation());
	}

	@Test
	void undoRestoresTheFrameBeforeTheStroke() {
		Animator a = new Animator();
		stroke(a, 10, 10, 100, 10);
		assertFalse(all(a.frames.get(0).data, WHITE));
		Ui.act(a, "Undo");
		assertTrue(all(a.frames.get(0).data, WHITE) && all(a.display_img, WHITE));
		// Undo must restore the thumbnail as well as data and display_img.
		assertTrue(all(a.frames.get(0).thumb, WHITE));
	}

	@Test
	void addInsertAndDeleteFrames() {
		Animator a = new Animator();
		AnimFrame first = a.frames.get(0);
		Ui.act(a, "Add (End)");
		AnimFrame last = a.frames.get(1);
		assertEquals("Frames 2 / 2 @ 5 fps", status(a));

		// The frame inserted before the current one (position 2) sits between first and last and
		// becomes current, so the status reads 2 / 3.
		Ui.act(a, "Insert (Before)");
		assertEquals(List.of(first, a.frames.get(1), last), a.frames);
		assertEquals("Frames 2 / 3 @ 5 fps", status(a));

		// With position 2 current, Insert (After) puts the new frame at index 2 and pushes last to
		// index 3.
		Ui.act(a, "Insert (After)");
		AnimFrame added = a.frames.get(2);
		assertSame(last, a.frames.get(3));
		assertEquals("Frames 3 / 4 @ 5 fps", status(a));

		// Delete removes the current frame, here the one just added, and the thumbnail list and
		// panel must shrink with the frame list.
		Ui.later(a, "Delete");
		Ui.press(Ui.dialog(JDialog.class), "Yes");
		assertFalse(a.frames.contains(added));
		assertEquals(3, a.thumb_label.size());
		assertEquals(3, a.thumbpanel.getComponentCount());
		assertEquals("Frames 2 / 3 @ 5 fps", status(a));
	}

	@Test
	void setRate() {
		Animator a = new Animator();
		Ui.later(a, "Set Rate");
		SetFrameRate d = Ui.dialog(SetFrameRate.class);
		// The spinner opens at the project's current rate.
		assertEquals(5, d.rate_spin.getValue());
		Ui.edt(() -> d.rate_spin.setValue(12));
		Ui.press(d, "OK");
		assertEquals(12, a.fps);
		assertFalse(a.saved);
		assertEquals("Frames 1 / 1 @ 12 fps", status(a));
	}

	@Test
	void flipAndMirror() {
		Animator a = new Animator();
		// Flip makes pixel (x,y) take old (x,199-y), so the dot at (0,0) moves to (0,199); Mirror
		// then takes old (319-x,y), moving it to (319,199).
		stroke(a, 0, 0, 0, 0);
		Ui.act(a, "Flip");
		assertEquals(BLACK, a.frames.get(0).data.getRGB(0, 199));
		assertEquals(WHITE, a.frames.get(0).data.getRGB(0, 0));
		Ui.act(a, "Mirror");
		assertEquals(BLACK, a.frames.get(0).data.getRGB(319, 199));
		assertEquals(BLACK, a.display_img.getRGB(319, 199));
		assertEquals(WHITE, a.frames.get(0).data.getRGB(0, 199));
	}

	@Test
	void shiftThenShiftAgain() {
		Animator a = new Animator();
		stroke(a, 0, 0, 0, 0);
		// A shift of (10,5) makes each pixel take old (x-10,y-5), so the dot moves to (10,5);
		// Shift Again repeats the shift, moving it to (20,10).
		Ui.later(a, "Shift ...");
		ShiftFrame d = Ui.dialog(ShiftFrame.class);
		Ui.edt(() -> {
			d.x_spin.setValue(10);
			d.y_spin.setValue(5);
		});
		Ui.press(d, "OK");
		BufferedImage data = a.frames.get(0).data;
		assertEquals(BLACK, data.getRGB(10, 5));
		assertEquals(WHITE, data.getRGB(0, 0));
		Ui.act(a, "Shift Again");
		assertEquals(BLACK, data.getRGB(20, 10));
		assertEquals(BLACK, a.display_img.getRGB(20, 10));
		assertEquals(WHITE, data.getRGB(10, 5));

		Ui.later(a, "shift");
		ShiftFrame again = Ui.dialog(ShiftFrame.class);
		// The dialog reopens with the last X, and Cancel leaves the frame untouched.
		assertEquals(10, again.x_spin.getValue());
		Ui.press(again, "Cancel");
		assertEquals(BLACK, data.getRGB(20, 10));
	}

	@Test
	void shiftOpensAfterASmallerNewProject() {
		Animator a = new Animator();
		newProject(a, "480 x 360", 1, 5);
		Ui.later(a, "Shift ...");
		ShiftFrame wide = Ui.dialog(ShiftFrame.class);
		// 400 is valid only while the width is 480; the 320-wide project that follows makes the
		// dialog start at min(400,320), which is 320.
		Ui.edt(() -> wide.x_spin.setValue(400));
		Ui.press(wide, "OK");
		newProject(a, "320 x 200", 1, 5);
		stroke(a, 0, 0, 0, 0);
		Ui.later(a, "shift");
		ShiftFrame d = Ui.dialog(ShiftFrame.class);
		assertEquals(320, d.x_spin.getValue());
		Ui.edt(() -> d.x_spin.setValue(10));
		Ui.press(d, "OK");
		assertEquals(BLACK, a.frames.get(0).data.getRGB(10, 0));
	}

	@Test
	void copyPreviousAndCopyToMany() {
		Animator a = new Animator();
		for (int i = 0; i < 4; i++)
			Ui.act(a, "add");
		// The dot is drawn on frame 0, and Copy Previous while frame 1 is current brings it over.
		Ui.click(a.thumb_label.get(0), 1, 1, BUTTON1);
		stroke(a, 5, 5, 5, 5);
		Ui.click(a.thumb_label.get(1), 1, 1, BUTTON1);
		Ui.act(a, "Copy Previous");
		assertEquals(BLACK, a.frames.get(1).data.getRGB(5, 5));

		stroke(a, 50, 50, 50, 50);
		String[] options = { "The next N frames", "All following frames", "All other frames" };
		// The rows build on one another because each pass leaves its copies: next 2 marks frames 2
		// and 3, following adds frame 4, and all other adds frame 0; frame 1 is the source
		// throughout.
		boolean[][] copied = { { false, true, true, true, false }, { false, true, true, true, true },
				{ true, true, true, true, true } };
		for (int o = 0; o < 3; o++) {
			Ui.later(a, "Copy To Many...");
			CopyToMany d = Ui.dialog(CopyToMany.class);
			Ui.press(d, options[o]);
			Ui.edt(() -> d.count_spin.setValue(2));
			Ui.press(d, "OK");
			for (int f = 0; f < 5; f++)
				assertEquals(copied[o][f], a.frames.get(f).data.getRGB(50, 50) == BLACK, options[o] + " " + f);
		}
	}

	@Test
	void clearToTheRightColour() {
		Animator a = new Animator();
		// Clear fills with the right-hand colour, not white.
		a.rightColour = Color.RED;
		stroke(a, 10, 10, 100, 10);
		Ui.act(a, "Clear");
		assertTrue(all(a.frames.get(0).data, RED) && all(a.display_img, RED));
	}

	@Test
	void drawWithPenFillAndSpray() {
		Animator a = new Animator();
		// Index 2 gives a thickness of 4, so the line along y=100 covers rows 99 and 101 but not
		// row 104.
		Ui.edt(() -> a.cb.setSelectedIndex(2));
		assertEquals(4, a.thickness);
		stroke(a, 0, 100, 319, 100);
		BufferedImage data = a.frames.get(0).data;
		assertEquals(BLACK, data.getRGB(160, 101));
		assertEquals(BLACK, a.display_img.getRGB(160, 99));
		assertEquals(WHITE, data.getRGB(160, 104));

		a.rightColour = Color.RED;
		Ui.act(a, "fill");
		// Right-click fills with red from (10,10); the full-width black line stops the fill, so
		// (300,150) below it stays white.
		Ui.click(a.display_label, 10, 10, BUTTON3);
		assertEquals(RED, data.getRGB(300, 10));
		assertEquals(WHITE, data.getRGB(300, 150));
		assertEquals(RED, a.display_img.getRGB(300, 10));
		// A fill released outside the frame fills nothing
		Ui.mouse(a.display_label, MOUSE_PRESSED, 10, 10, BUTTON1);
		// x=400 lies outside the 320-wide frame.
		Ui.mouse(a.display_label, MOUSE_RELEASED, 400, 10, BUTTON1);
		assertEquals(RED, data.getRGB(10, 10));

		Ui.act(a, "spray");
		Ui.click(a.display_label, 160, 150, BUTTON1);
		int sprayed = 0;
		// The scanned square reaches 30 pixels from the click, wider than the 20-pixel limit that
		// every sprayed pixel must keep.
		for (int y = 120; y < 180; y++)
			for (int x = 130; x < 190; x++)
				if (data.getRGB(x, y) == BLACK) {
					sprayed++;
					assertTrue(Math.abs(x - 160) <= 20 && Math.abs(y - 150) <= 20);
				}
		assertTrue(sprayed > 0);
	}

	@Test
	void chooseTheLeftColour() {
		Animator a = new Animator();
		Ui.later(a, "L");
		JDialog d = Ui.dialog(JDialog.class);
		Ui.edt(() -> Ui.find(d, JColorChooser.class, null).setColor(Color.RED));
		Ui.press(d, "OK");
		assertEquals(Color.RED, a.leftColour);
		assertEquals(Color.RED, a.side_button[0].getBackground());
	}

	@Test
	void onionShowsThePreviousFrameGrey() {
		Animator a = new Animator();
		stroke(a, 10, 10, 10, 10);
		Ui.act(a, "add");
		Ui.act(a, "onion");
		// Onion shows the previous frame's black dot as grey on the display only; the frame's own
		// data stays white, and a second onion turns it off.
		assertEquals(0xFF888888, a.display_img.getRGB(10, 10));
		assertTrue(all(a.frames.get(1).data, WHITE));
		Ui.act(a, "onion");
		assertTrue(all(a.display_img, WHITE));
	}

	@Test
	void pickAFrameByItsThumbnail() {
		Animator a = new Animator();
		stroke(a, 10, 10, 10, 10);
		Ui.act(a, "add");
		assertEquals(WHITE, a.display_img.getRGB(10, 10));
		Ui.click(a.thumb_label.get(0), 1, 1, BUTTON1);
		assertEquals("Frames 1 / 2 @ 5 fps", status(a));
		// Adding a frame makes the new white frame current; clicking thumbnail 0 brings back the
		// dot.
		assertEquals(BLACK, a.display_img.getRGB(10, 10));
	}

	@Test
	void playThenStop() throws Exception {
		Animator a = new Animator();
		Ui.act(a, "add");
		Ui.act(a, "add");
		// At 20 fps Player sleeps 1000/20 = 50 ms a frame, and the sequence 2, 3, 1 shows it
		// wrapping back to the first frame after the last.
		a.fps = 20;
		Ui.act(a, "play");
		assertFalse(a.bar_button[0].isEnabled());
		for (String s : new String[] { "Frames 2 / 3 @ 20 fps", "Frames 3 / 3 @ 20 fps", "Frames 1 / 3 @ 20 fps" })
			Ui.until(() -> status(a).equals(s), s);
		Ui.act(a, "stop");
		// Once Player has ended, the frame left on screen stays current, so a stroke must land on
		// it.
		Ui.join(Player.class);
		assertTrue(a.bar_button[0].isEnabled());
		// "Frames " is seven characters, so index 7 is the frame digit; with three frames it is a
		// single digit, and subtracting '1' gives the list index.
		int shown = status(a).charAt(7) - '1';
		stroke(a, 10, 10, 10, 10);
		assertEquals(BLACK, a.frames.get(shown).data.getRGB(10, 10));
	}

	@Test
	void debugCountsTheColoursUsed() {
		Animator a = new Animator();
		stroke(a, 10, 10, 10, 10);
		Ui.later(a, "Debug");
		JOptionPane info = Ui.find(Ui.dialog(JDialog.class), JOptionPane.class, null);
		// A single black dot on white gives two colours.
		assertTrue(info.getMessage().toString().endsWith("Colours:2"));
		Ui.press(info, "OK");
	}
}

/*
 * Round-trips animations through the FLI/FLC format. Saving runs on the event thread and is waited
 * out by joining the Savefli and PleaseWait threads. Opening runs a Flick thread into an Animator.
 * Saved files are checked byte by byte through a little-endian ByteBuffer. Hand-built files,
 * assembled one byte per Integer by bytes, word, dword, chunk, frame and file, feed every chunk
 * type the reader accepts, plus files it must reject without touching the project.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Save (Savefli with PleaseWait) and Open (Flick). */
class FlickTest {

	/**
	 * JUnit injects a fresh directory for each test, so the files written here never collide
	 * between tests.
	 */
	@TempDir
	Path dir;

	/** Saves as the Save As dialog does, and waits for saving and its Please Wait dialog to end. */
	static void save(Animator a, File f) throws Exception {
		Ui.edt(() -> a.save(f.getPath()));
		// Savefli is joined before PleaseWait because the wait dialog closes only once saving
		// reports it is done.
		Ui.join(Savefli.class);
		Ui.join(PleaseWait.class);
	}

	static Animator open(File f) throws Exception {
		Animator b = new Animator();
		open(b, f);
		return b;
	}

	/**
	 * init must come before start, and join makes the decoded frames visible to the asserts that
	 * follow.
	 */
	static void open(Animator b, File f) throws Exception {
		Flick fli = new Flick();
		fli.init(f.getPath(), b);
		fli.start();
		fli.join();
	}

	@Test
	void saveWritesEachChunkAtItsRealSizeAndTheRate() throws Exception {
		Animator a = new Animator();
		for (int i = 0; i < 3; i++)
			Ui.act(a, "add");
		AnimatorTest.stroke(a, 10, 10, 200, 150);
		a.fps = 8;
		File f = dir.resolve("four.flc").toFile();
		save(a, f);

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals((short) 0xAF12, b.getShort(4));
		assertEquals(4, b.getShort(6));
		// Speed is stored in milliseconds per frame, so 8 fps gives 1000 / 8 = 125.
		assertEquals(125, b.getInt(16));
		// Three adds give 4 frames; the extra chunk is the ring frame that follows them.
		assertEquals(5, frameChunks(b));

		// Cancel stops after a whole frame: the header counts the frames written, before the ring frame
		Animator big = new Animator();
		// With 99 frames at 480 x 360, Cancel lands while saving is still under way.
		AnimatorTest.newProject(big, "480 x 360", 99, 7);
		Ui.edt(() -> big.save(f.getPath()));
		Ui.press(Ui.dialog(JDialog.class), "Cancel");
		Ui.join(Savefli.class);
		Ui.join(PleaseWait.class);
		b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertTrue(b.getShort(6) < 99);
		// Even after a cancel the ring frame is written, so there is one more chunk than the
		// header's count.
		assertEquals(b.getShort(6) + 1, frameChunks(b));
		// This empty task flushes what the event thread queued after saving, so saved is settled
		// before it is read.
		Ui.edt(() -> { });
		assertFalse(big.saved);
	}

	/** The frame chunks after the header, each checked to end where its size says. */
	static int frameChunks(ByteBuffer b) {
		// The header's first dword must equal the real file length.
		assertEquals(b.limit(), b.getInt(0));
		int pos = 128, frames = 0;
		while (pos < b.limit()) {
			assertEquals((short) 0xF1FA, b.getShort(pos + 4));
			int end = pos + 16;
			// The subchunk count sits at offset 6, and each subchunk starts with its own size, so
			// end hops from one to the next.
			for (int s = 0; s < b.getShort(pos + 6); s++)
				end += b.getInt(end);
			assertEquals(end, pos + b.getInt(pos));
			pos = end;
			frames++;
		}
		return frames;
	}

	@Test
	void pleaseWaitIsGoneOnceSavingEndsWhicheverThreadComesFirst() throws Exception {
		Animator a = new Animator();
		PleaseWait early = new PleaseWait(a, 4, "Saving FLI file");
		// Calling done before start must still let the thread end rather than leave a dialog
		// waiting.
		early.done();
		early.start();
		early.join(10000);
		assertFalse(early.isAlive());

		PleaseWait late = new PleaseWait(a, 4, "Saving FLI file");
		late.start();
		Ui.press(Ui.dialog(JDialog.class), "Cancel");
		assertTrue(late.isCanceled());
		late.done();
		late.join(10000);
		assertFalse(late.isAlive());
	}

	@Test
	void savedProjectOpensAgainTheSame() throws Exception {
		Animator a = new Animator();
		AnimatorTest.newProject(a, "320 x 240", 3, 7);
		Graphics2D g = a.frames.get(0).data.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(10, 10, 100, 50);
		g = a.frames.get(1).data.createGraphics();
		for (int i = 0; i < 200; i++) {
			g.setColor(new Color(i, 255 - i, i / 2));
			g.drawLine(i, 0, i, 239);
		}
		g = a.frames.get(2).data.createGraphics();
		g.setColor(Color.BLUE);
		g.drawLine(0, 239, 319, 0);
		File f = dir.resolve("three.flc").toFile();
		save(a, f);

		Animator b = open(f);
		assertEquals(3, b.frames.size());
		assertEquals(3, b.thumbpanel.getComponentCount());
		assertEquals(320, b.width);
		assertEquals(240, b.height);
		assertEquals(7, b.fps);
		for (int i = 0; i < 3; i++)
			assertArrayEquals(AnimatorTest.rgb(a.frames.get(i).data), AnimatorTest.rgb(b.frames.get(i).data),
					"frame " + i);
		// After opening, the display shows frame 0.
		assertArrayEquals(AnimatorTest.rgb(a.frames.get(0).data), AnimatorTest.rgb(b.display_img));
		assertEquals("Frames 1 / 3 @ 7 fps", b.info_label.getText());
	}

	//--- Building FLI and FLC files: each int is a byte ---
	static List<Integer> bytes(Object... parts) {
		List<Integer> out = new ArrayList<>();
		for (Object p : parts) {
			if (p instanceof List)
				out.addAll((List<Integer>) p);
			else
				out.add((Integer) p);
		}
		return out;
	}

	static List<Integer> word(int v) {
		// Low byte first, as FLI stores words.
		return bytes(v & 0xFF, v >> 8 & 0xFF);
	}

	static List<Integer> dword(int v) {
		// The unsigned shift keeps a negative v from filling the high word with sign bits.
		return bytes(word(v), word(v >>> 16));
	}

	static List<Integer> chunk(int type, Object... body) {
		List<Integer> b = bytes(body);
		// The 6 counts the chunk's own 4-byte size and 2-byte type.
		return bytes(dword(6 + b.size()), word(type), b);
	}

	static List<Integer> frame(List<Integer>... subchunks) {
		List<Integer> b = bytes((Object[]) subchunks);
		// The 16-byte header is size, the F1FA type, the subchunk count and 8 reserved zero bytes.
		return bytes(dword(16 + b.size()), word(0xF1FA), word(subchunks.length), dword(0), dword(0), b);
	}

	File file(String name, int magic, int frames, int w, int h, int speed, List<Integer>... chunks)
			throws Exception {
		// The size dword is left at 0, and the header is then zero-padded to 128 bytes.
		List<Integer> b = bytes(dword(0), word(magic), word(frames), word(w), word(h), word(8), word(0),
				dword(speed));
		while (b.size() < 128)
			b.add(0);
		b.addAll(bytes((Object[]) chunks));
		byte[] out = new byte[b.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) (int) b.get(i);
		return Files.write(dir.resolve(name), out).toFile();
	}

	/** Checks a frame against palette indices, row by row. */
	static void frameIs(Animator b, int f, int[] palette, int... index) {
		int[] want = new int[index.length];
		for (int i = 0; i < index.length; i++)
			want[i] = 0xFF000000 | palette[index[i]];
		assertArrayEquals(want, AnimatorTest.rgb(b.frames.get(f).data), "frame " + f);
	}

	@Test
	void opensEachChunkTypeAndRefusesWhatItCannotRead() throws Exception {
		// FLI: COLOR_64 with BYTE_RUN, then DELTA_FLI; the ring frame is not read
		File fli = file("a.fli", 0xAF11, 2, 8, 2, 14,
				frame(chunk(11, word(1), 0, 3, 63, 0, 0, 0, 63, 0, 0, 0, 32),
						chunk(15, 2, -3 & 0xFF, 0, 1, 2, 5, 1, 1, 8, 2)),
				frame(chunk(12, word(1), word(1), 2, 1, 2, 0, 0, 1, -3 & 0xFF, 1)),
				frame(chunk(13)));
		Animator b = open(fli);
		int[] pal64 = { 0xFF0000, 0x00FF00, 0x000081 };
		assertEquals(2, b.frames.size());
		// FLI speed counts 1/70 s, so 14 gives 0.2 s per frame, which is 5 fps.
		assertEquals(5, b.fps);
		// BYTE_RUN row 1: -3 copies 0,1,2, then 5 repeats 1; row 2: 8 repeats 2.
		frameIs(b, 0, pal64, 0, 1, 2, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2);
		frameIs(b, 1, pal64, 0, 1, 2, 1, 1, 1, 1, 1, 2, 0, 0, 2, 1, 1, 1, 2);

		// FLC: a prefix chunk, COLOR_256 with COPY, DELTA_FLC, then BLACK and PSTAMP
		List<Integer> flc = bytes(chunk(0xF100, 1, 2, 3, 4),
				frame(chunk(4, word(2), 0, 2, 10, 20, 30, 200, 100, 50, 3, 1, 1, 2, 3),
						chunk(16, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 5, 5, 5, 5, 0, 0, 0, 0)),
				frame(chunk(7, word(2), word(0xFFFF), word(0x8005), word(2), 0, 1, 0, 5, 2, -1 & 0xFF, 5, 0,
						word(1), 6, 1, 1, 1)),
				frame(chunk(13), chunk(18, 9, 9, 9)));
		File good = file("b.flc", 0xAF12, 3, 8, 3, 100, flc);
		b = open(good);
		// COLOR_256 sets indices 0 and 1, skips 3 to reach index 5, then sets it to 0x010203.
		int[] pal = { 0x0A141E, 0xC86432, 0, 0, 0, 0x010203 };
		assertEquals(3, b.frames.size());
		// FLC speed is in milliseconds, so 100 gives 10 fps.
		assertEquals(10, b.fps);
		frameIs(b, 0, pal, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 5, 5, 5, 5, 0, 0, 0, 0);
		frameIs(b, 1, pal, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 1, 1, 5, 0, 1, 5, 5, 5, 5, 5, 0, 0, 1, 1);
		frameIs(b, 2, pal, new int[24]);

		// Not FLI/FLC, and a file cut short: the project stays as it was
		List<AnimFrame> before = new ArrayList<>(b.frames);
		open(b, Files.writeString(dir.resolve("c.flc"), "not an animation file at all").toFile());
		// Dropping the last 40 bytes leaves a header that still promises 3 frames.
		open(b, file("d.flc", 0xAF12, 3, 8, 3, 100, flc.subList(0, flc.size() - 40)));
		assertEquals(before, b.frames);
		assertEquals(10, b.fps);
	}
}

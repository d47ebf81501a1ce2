import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** AnimFrame's rules that Shift and Save rest on. */
class AnimFrameTest {

	static final int BLACK = 0xFF000000, RED = 0xFFFF0000, BLUE = 0xFF0000FF;

	@Test
	void shiftWithAndWithoutWrapAround() {
		AnimFrame f = new AnimFrame(4, 3);
		f.data.setRGB(0, 0, BLACK);
		f.data.setRGB(3, 2, RED);
		f.shift(1, 1, false, BLUE);
		assertEquals(BLACK, f.data.getRGB(1, 1));
		for (int i = 0; i < 3; i++)
			assertEquals(BLUE, f.data.getRGB(0, i));
		for (int i = 0; i < 4; i++)
			assertEquals(BLUE, f.data.getRGB(i, 0));
		for (int i = 0; i < 12; i++)
			assertNotEquals(RED, f.data.getRGB(i % 4, i / 4));

		f = new AnimFrame(4, 3);
		f.data.setRGB(0, 0, BLACK);
		f.data.setRGB(3, 2, RED);
		f.shift(-1, -1, true, BLUE);
		assertEquals(BLACK, f.data.getRGB(3, 2));
		assertEquals(RED, f.data.getRGB(2, 1));
		assertEquals(3, f.coloursUsed()); // white, black and red: nothing took the colour
	}

	/** The colour of pixel i's palette entry. */
	static int entry(AnimFrame f, int i) {
		int n = f.eight_bit[i] & 0xFF;
		return 0xFF000000 | f.fli_rgb_r[n] << 16 | f.fli_rgb_g[n] << 8 | f.fli_rgb_b[n];
	}

	@Test
	void paletteIsExactUpTo256ColoursAndNearestBeyond() {
		// 256 greys, each twice
		AnimFrame f = new AnimFrame(32, 16);
		for (int i = 0; i < 512; i++)
			f.data.setRGB(i % 32, i / 32, (i / 2) * 0x010101);
		f.optpalette();
		f.convert2();
		for (int i = 0; i < 512; i++)
			assertEquals(f.data.getRGB(i % 32, i / 32), entry(f, i));

		// and one more colour, used once, that is left out and takes the nearest grey
		f = new AnimFrame(32, 17);
		for (int i = 0; i < 512; i++)
			f.data.setRGB(i % 32, i / 32, (i / 2) * 0x010101);
		f.data.setRGB(0, 16, 0x7F8081);
		f.optpalette();
		f.convert2();
		for (int i = 0; i < 512; i++)
			assertEquals(f.data.getRGB(i % 32, i / 32), entry(f, i));
		assertEquals(0xFF808080, entry(f, 512));
	}
}

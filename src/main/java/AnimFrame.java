import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * One frame of the animation: its picture in data, a quarter-size thumbnail, an undo copy, and
 * the 256-colour palette and 8-bit pixels that Savefli writes.
 */
class AnimFrame {

	BufferedImage data, thumb;
	private Raster undo;
	byte[] eight_bit;
	int[] fli_rgb_r = new int[256];
	int[] fli_rgb_g = new int[256];
	int[] fli_rgb_b = new int[256];

	AnimFrame(int w, int h){
		data = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = data.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		
		thumb = new BufferedImage(Math.max(1, w/4), Math.max(1, h/4), BufferedImage.TYPE_INT_RGB);
		make_thumb();
		eight_bit = new byte[w*h];
	}
	
	public int getWidth(){
		return data.getWidth();
	}
	
	public int getHeight(){
		return data.getHeight();
	}
	
	//--- Make Thumbnail: data scaled down, which also clears the border ---
	public void make_thumb(){
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(data, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
		g.dispose();
	}
	
	//--- Thumbnail Border: marks the current frame ---
	public void thumb_border(){
		Graphics2D g = thumb.createGraphics();
		g.setColor(Color.RED);
		g.drawRect(0, 0, thumb.getWidth()-1, thumb.getHeight()-1);
		g.dispose();
	}
	
	//--- Undo ---
	public void to_undo(){
		undo = data.getData();
	}
	
	public void from_undo(){
		// Nothing to undo before the first stroke
		if(undo != null){
			data.setData(undo);
			make_thumb();
		}
	}
	
	//--- Flip, Mirror and Shift ---
	public void flip(){
		move_pixels(1, 0, -1, getHeight()-1, false, 0);
		make_thumb();
	}
	
	public void mirror(){
		move_pixels(-1, getWidth()-1, 1, 0, false, 0);
		make_thumb();
	}
	
	public void shift(int xdir, int ydir, boolean rotate, int colour){
		move_pixels(1, -xdir, 1, -ydir, rotate, colour);
	}
	
	/**
	 * Each pixel (x,y) takes the old pixel at (xs*x+xo, ys*y+yo). With rotate that point wraps
	 * round the edges; without, a point outside the picture gives colour.
	 */
	private void move_pixels(int xs, int xo, int ys, int yo, boolean rotate, int colour){
		int w = getWidth(), h = getHeight();
		int[] old = data.getRGB(0, 0, w, h, null, 0, w);
		for(int y=0; y<h; y++){
			for(int x=0; x<w; x++){
				int sx = xs*x+xo, sy = ys*y+yo;
				if(rotate){
					sx = Math.floorMod(sx, w);
					sy = Math.floorMod(sy, h);
				}
				if(sx>=0 && sx<w && sy>=0 && sy<h)
					data.setRGB(x, y, old[sy*w+sx]);
				else
					data.setRGB(x, y, colour);
			}
		}
	}
	
	//--- Colours Used ---
	public int coloursUsed(){
		HashSet<Integer> colours = new HashSet<>();
		for(int c : data.getRGB(0, 0, getWidth(), getHeight(), null, 0, getWidth()))
			colours.add(c);
		return colours.size();
	}
	
	//--- Optimised Palette: every colour up to 256, else the 256 most used ---
	public void optpalette(){
		HashMap<Integer,Integer> count = new HashMap<>();
		for(int c : data.getRGB(0, 0, getWidth(), getHeight(), null, 0, getWidth()))
			count.merge(c & 0xFFFFFF, 1, Integer::sum);
		
		ArrayList<Integer> colours = new ArrayList<>(count.keySet());
		colours.sort((a, b) -> count.get(b) - count.get(a));
		
		for(int i=0; i<256; i++){
			int c = (i < colours.size()) ? colours.get(i) : 0;
			fli_rgb_r[i] = c >> 16 & 0xFF;
			fli_rgb_g[i] = c >> 8 & 0xFF;
			fli_rgb_b[i] = c & 0xFF;
		}
	}
	
	//--- Convert to 8 bit: each pixel's palette index, the nearest entry where it is not in it ---
	public void convert2(){
		HashMap<Integer,Integer> index = new HashMap<>();
		int w = getWidth(), h = getHeight();
		for(int y=0; y<h; y++){
			for(int x=0; x<w; x++){
				int n = index.computeIfAbsent(data.getRGB(x, y) & 0xFFFFFF, this::nearest);
				eight_bit[y*w+x] = (byte)n;
			}
		}
	}
	
	private int nearest(int c){
		int best = 0, dist = Integer.MAX_VALUE;
		for(int i=0; i<256; i++){
			int r = (c >> 16 & 0xFF) - fli_rgb_r[i];
			int g = (c >> 8 & 0xFF) - fli_rgb_g[i];
			int b = (c & 0xFF) - fli_rgb_b[i];
			int d = r*r + g*g + b*b;
			if(d < dist){
				dist = d;
				best = i;
			}
		}
		return best;
	}
}

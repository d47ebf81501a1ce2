import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * Reads an FLI (magic 0xAF11) or FLC (0xAF12) animation into the project: the reading twin of
 * Savefli. All frames are decoded first, so a file that can't be read leaves the project as it
 * was. Each frame starts from the previous frame's pixels and palette.
 */
class Flick extends Thread{

	private Animator parent;
	private String filename;
	
	private ByteBuffer buf;
	private int width,height;
	private byte[] pixels;
	private int[] palette = new int[256];
	
	public void init(String filename, Animator parent){
		this.filename = filename;
		this.parent = parent;
	}
	
	public void run(){
		ArrayList<BufferedImage> images = new ArrayList<>();
		int magic,frames,speed,fps,pos;
		
		try {
			buf = ByteBuffer.wrap(Files.readAllBytes(new File(filename).toPath()));
			buf.order(ByteOrder.LITTLE_ENDIAN);
			
			magic = buf.getShort(4) & 0xFFFF;
			frames = buf.getShort(6) & 0xFFFF;
			if((magic != 0xAF11 && magic != 0xAF12) || frames == 0){
				System.out.println("Flick not an FLI/FLC file...");
				return;
			}
			width = buf.getShort(8) & 0xFFFF;
			height = buf.getShort(10) & 0xFFFF;
			
			// FLC speed is milliseconds a frame, FLI speed 1/70 s in a word
			speed = (magic == 0xAF12) ? buf.getInt(16) : buf.getShort(16) & 0xFFFF;
			fps = Math.max(1, ((magic == 0xAF12) ? 1000 : 70) / Math.max(1, speed));
			
			System.out.println("Loading");
			System.out.println("=======");
			System.out.println("Frames: "+frames);
			System.out.println("Res: "+width+" x "+height);
			System.out.println("Speed: "+speed);
			
			// Frame chunks from offset 128; the ring frame after them is not read, and any
			// other chunk, such as FLC's prefix chunk, is skipped by its size
			pixels = new byte[width*height];
			pos = 128;
			while(images.size() < frames){
				if((buf.getShort(pos+4) & 0xFFFF) == 0xF1FA){
					decode_frame(pos);
					images.add(make_image());
				}
				pos += buf.getInt(pos);
			}
			
			// The project is replaced on the event thread, where Swing wants it
			SwingUtilities.invokeAndWait(() -> replace_project(images, fps));
			System.out.println("Done "+frames+" frames");
		} catch (Exception e) {
			System.out.println("Flick could not read "+filename+"... "+e);
		}
	}
	
	private void replace_project(ArrayList<BufferedImage> images, int fps){
		parent.frames.clear();
		parent.thumb_label.clear();
		parent.thumbpanel.removeAll();
		for(BufferedImage img : images)
			parent.add_frame(img);
		parent.update_screen();
		parent.fps = fps;
		parent.set_status();
		parent.thumbpanel.revalidate();
		parent.thumbpanel.repaint();
	}
	
	//--- Frame chunk: size, magic 0xF1FA, subchunk count, 8 reserved bytes ---
	private void decode_frame(int pos){
		int subchunks = buf.getShort(pos+6) & 0xFFFF;
		
		pos += 16;
		for(int s=0; s<subchunks; s++){
			int p = pos + 6;
			switch(buf.getShort(pos+4)){
			case 4:		// COLOR_256
				colour_packets(p, false);
				break;
			case 11:	// COLOR_64
				colour_packets(p, true);
				break;
			case 15:	// BYTE_RUN
				byte_run(p);
				break;
			case 16:	// COPY
				buf.get(p, pixels);
				break;
			case 12:	// DELTA_FLI
				delta_fli(p);
				break;
			case 7:		// DELTA_FLC
				delta_flc(p);
				break;
			case 13:	// BLACK
				Arrays.fill(pixels, (byte)0);
				break;
			}
			// PSTAMP (18) and other types are skipped
			pos += buf.getInt(pos);
		}
	}
	
	private int u8(int p){
		return buf.get(p) & 0xFF;
	}
	
	//--- COLOR_256 / COLOR_64: packets of skip and count, a count of 0 meaning 256 ---
	private void colour_packets(int p, boolean six_bit){
		int packets = buf.getShort(p) & 0xFFFF;
		int idx = 0;
		
		p += 2;
		for(int k=0; k<packets; k++){
			idx += u8(p++);
			int count = u8(p++);
			if(count == 0)
				count = 256;
			for(int c=0; c<count; c++){
				palette[idx++] = level(u8(p), six_bit) << 16 | level(u8(p+1), six_bit) << 8 
						| level(u8(p+2), six_bit);
				p += 3;
			}
		}
	}
	
	private int level(int v, boolean six_bit){
		// COLOR_64 levels 0-63 scale up to 0-255
		return six_bit ? v * 255 / 63 : v;
	}
	
	//--- BYTE_RUN: each line a packet count byte, then packets until the line is full ---
	private void byte_run(int p){
		for(int y=0; y<height; y++){
			int i = y * width;
			
			// The packet count is not relied on
			p++;
			while(i < (y + 1) * width){
				int count = buf.get(p++);
				if(count > 0){
					Arrays.fill(pixels, i, i + count, buf.get(p++));
					i += count;
				}
				else{
					buf.get(p, pixels, i, -count);
					p -= count;
					i -= count;
				}
			}
		}
	}
	
	//--- DELTA_FLI: first line, line count, then each line's byte packets ---
	private void delta_fli(int p){
		int y = buf.getShort(p) & 0xFFFF;
		int lines = buf.getShort(p+2) & 0xFFFF;
		
		p += 4;
		for(int l=0; l<lines; l++, y++){
			int packets = u8(p++);
			int i = y * width;
			for(int k=0; k<packets; k++){
				i += u8(p++);
				int count = buf.get(p++);
				if(count > 0){
					buf.get(p, pixels, i, count);
					p += count;
					i += count;
				}
				else{
					Arrays.fill(pixels, i, i - count, buf.get(p++));
					i -= count;
				}
			}
		}
	}
	
	//--- DELTA_FLC: line count, then each line's option words and word packets ---
	private void delta_flc(int p){
		int lines = buf.getShort(p) & 0xFFFF;
		int y = 0, word;
		
		p += 2;
		for(int l=0; l<lines; l++, y++){
			// Option words before the packet count: 0xC000 skips lines, 0x8000 sets the
			// line's last byte
			while(((word = buf.getShort(p) & 0xFFFF) & 0xC000) != 0){
				if((word & 0xC000) == 0xC000)
					y += 0x10000 - word;
				else
					pixels[y * width + width - 1] = (byte)word;
				p += 2;
			}
			p += 2;
			
			int i = y * width;
			for(int k=0; k<word; k++){
				i += u8(p++);
				int count = buf.get(p++);
				if(count > 0){
					buf.get(p, pixels, i, 2 * count);
					p += 2 * count;
					i += 2 * count;
				}
				else{
					for(int c=0; c<-count; c++){
						pixels[i++] = buf.get(p);
						pixels[i++] = buf.get(p+1);
					}
					p += 2;
				}
			}
		}
	}
	
	private BufferedImage make_image(){
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for(int i=0; i<width*height; i++)
			img.setRGB(i % width, i / width, palette[pixels[i] & 0xFF]);
		return img;
	}
}

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * Writes the project as an FLC animation (magic 0xAF12): a 128-byte header, one frame chunk per
 * project frame, then a ring frame repeating the first frame. File size and frame count are
 * patched into the header after the stream is closed.
 */
class Savefli extends Thread{

	private Animator parent;
	private String outname;
	
	byte[] header = new byte[128]; 
	byte[] chunkhdr = new byte[6];
	byte[] framehdr = new byte[16];
	byte[] pal = new byte[772];
	private short width,height;
	private short depth = 8;
	private short frames;
    private int speed;
	
	Savefli(Animator p,String filename){
		parent = p;
		width = (short)parent.width;
		height = (short)parent.height;
		outname = filename;
        // FLC speed is in milliseconds per frame: the project's rate, 200 at 5 frames per second.
        speed = 1000 / parent.fps;
	}
	
	public void run(){
		int i,j,r,g,b,f,framesize,palsize,chunksize;
		int idx,dwsize;
		
		PleaseWait p = null;
		
		dwsize = 128;
		System.out.println("Speed: "+speed);
		try {
			File fh = new File(outname);
			FileOutputStream file = new FileOutputStream(fh);
			
			frames =(short)parent.frames.size();
			
			System.out.println("Saving");
			System.out.println("======");
			System.out.println("Frames: "+frames);
			System.out.println("Res: "+width+" x "+height);
			
			// The progress range is the frame count. Saving runs on this thread while the dialog
			// runs on its own.
			p = new PleaseWait(parent,frames,"Saving FLI file");
			p.start();
			
			setheader();
			file.write(header, 0, 128);

			// pal begins with one packet: skip 0, count 0 meaning 256 colours. Each frame rewrites
			// only the bytes from index 4 on, so palsize stays 772 (4 + 256 * 3).
			palsize = setpal256();
			framesize = width * height;
			for(f=0;f<frames;f++){

				//Get optimised Palette for frame
				parent.frames.get(f).optpalette();
				
				//Set up palette chunk
				idx = 4;
				for(i=0;i<256;i++){
					r = parent.frames.get(f).fli_rgb_r[i];
					g = parent.frames.get(f).fli_rgb_g[i];
					b = parent.frames.get(f).fli_rgb_b[i];
					
					pal[idx] = (byte)r;
					pal[idx+1] = (byte)g;
					pal[idx+2] = (byte)b;
					idx += 3;
				}
				//Convert RGB data into 8bit indexed byte data
				parent.frames.get(f).convert2();
				
				byte rle[];
				rle = new byte[framesize];
				j = encode_rle(parent.frames.get(f).eight_bit,rle,width,height);
				
				//Frame chunk intro header, its real size: 16 + both subchunks, raw or byte-run pixels
				chunksize = 16 + 6 + palsize + 6 + ((f == 0 || j==-1) ? framesize : j);
				setframechunk(chunksize);
				file.write(framehdr, 0, 16);
				dwsize += 16;
				
				// Type 4 is a 256-level colour chunk. Its size includes the 6-byte header, 778
				// here.
				setchunk(6+palsize,4);
				file.write(chunkhdr, 0, 6);
				dwsize += 6;
				file.write(pal, 0, palsize);
				dwsize += palsize;
				
				
				// The first frame is always stored raw (type 16). Later frames use byte-run chunks
				// (type 15) unless encode_rle gave up with -1.
				if(f == 0 || j==-1){
					setchunk(6+width*height,16);
					file.write(chunkhdr, 0, 6);
					dwsize += 6;
					file.write(parent.frames.get(f).eight_bit, 0, width*height);
					dwsize += width*height;
				}
				else{
					setchunk(6+j,15);
					file.write(chunkhdr, 0, 6);
					dwsize += 6;
					file.write(rle, 0, j);
					dwsize += j;
				}
				
				// Cancel is checked only after a whole frame is written, and the ring frame is
				// still appended after a cancel; the header then counts the frames written, and the
				// project, not all in the file, stays unsaved.
				if(p.isCanceled()){
					frames = (short)(f+1);
					mark_unsaved();
					break;
				}
				p.setProgress(f);
			}
			
			//ring frame / loop frame
			f=0;
			System.out.println("Ring / Loop Frame (First Frame)");
			//Get optimised Palette for frame
			parent.frames.get(f).optpalette();
			
			//Set up palette chunk
			idx = 4;
			for(i=0;i<256;i++){
				r = parent.frames.get(f).fli_rgb_r[i];
				g = parent.frames.get(f).fli_rgb_g[i];
				b = parent.frames.get(f).fli_rgb_b[i];
				
				pal[idx] = (byte)r;
				pal[idx+1] = (byte)g;
				pal[idx+2] = (byte)b;
				idx += 3;
			}
			
			//Convert RGB data into 8bit indexed byte data
			parent.frames.get(f).convert2();
			
			byte rle[];
			rle = new byte[framesize];
			j = encode_rle(parent.frames.get(f).eight_bit,rle,width,height);
			chunksize = 16 + 6 + palsize + 6 + ((j==-1) ? framesize : j);
			setframechunk(chunksize);
			file.write(framehdr, 0, 16);
			dwsize += 16;
			
			setchunk(6+palsize,4);
			file.write(chunkhdr, 0, 6);
			dwsize += 6;
			file.write(pal, 0, palsize);
			dwsize += palsize;
			
			if(j==-1){
				setchunk(6+width*height,16);
				file.write(chunkhdr, 0, 6);
				dwsize += 6;
				file.write(parent.frames.get(f).eight_bit, 0, width*height);
				dwsize += width*height;
			}
			else{
				setchunk(6+j,15);
				file.write(chunkhdr, 0, 6);
				dwsize += 6;
				file.write(rle, 0, j);
				dwsize += j;
			}
			
			file.close();
			
			// dwsize counts every byte written, starting with the 128-byte header.
			writefilesize(dwsize,frames);
			
			
			System.out.println("Done "+frames+" frames");
			p.done();
		} catch (IOException e) {
			System.out.println("Savefli file not found error...");
			if(p != null)
				p.done();
			mark_unsaved();
		}
	}
	private void mark_unsaved(){
		// save() marked the project saved when it started this thread, so this runs after it.
		SwingUtilities.invokeLater(() -> {
			parent.saved = false;
			parent.update_title();
		});
	}
	private int encode_rle(byte[] img, byte[] rle, int width, int height) {
		int x,y,rptr,iptr,col,rl;
		
		rptr = 0;
		iptr = 0;
		for(y=0;y<height;y++){
			int line_index = 0;
			int line_length = 0;
			
			//Reserve a byte for the line's packet count
			line_index = rptr;
			rptr++;
			line_length = 0;
			col = img[iptr];
			
			iptr++;
			rl = 1;
			for(x=1;x<width;x++){
				// Runs are capped at 126 so the count stays a positive signed byte, which marks a
				// repeated run. Example: a 320-pixel line of one colour becomes runs 126, 126 and
				// 68, which is three packets and seven bytes with the count byte.
				if(img[iptr] == col && rl<126) {
					rl++;

				}
				else {
					rle[rptr]=(byte)rl;
					rle[rptr+1]=(byte)col;
					rptr += 2;
					line_length++;
					col = img[iptr];
					rl = 1;
				}
				
				//Give up when the encoded data gets close to the raw size
				if(rptr>width*height-100){
					return -1;
				}
				iptr++;
			}
			// rl is at least 1 here, so every line ends with its last run.
			if(rl > 0){
				rle[rptr]=(byte)rl;
				rle[rptr+1]=(byte)col;
				rptr += 2;
				line_length++;
			}
			
			// A count over 255 does not fit the line's byte, so 0 is stored instead.
			if(line_length>255){
				line_length = 0;
			}

			//Store the line length
			rle[line_index] = (byte)line_length;
		}
		System.out.println("Encode RLE : "+width*height+" to "+rptr);
		return rptr;
	}

	public void setheader(){
		Arrays.fill(header, (byte)0);
	
		//Filesize, to be filled in later DWORD
		header[0] = 0;
		header[1] = 0;
		header[2] = 0;
		header[3] = 0;
		
		//Magic number
		//AF12
		header[4] = 0x12;
		header[5] = (byte)0xAF;
		
		//frames
		header[6] = (byte)(frames & 0xFF);
		header[7] = (byte)((frames>>8) & 0xFF);
		
		//width
		header[8] = (byte)(width & 0xFF);
		header[9] = (byte)((width>>8) & 0xFF);

		//height
		header[10] = (byte)(height & 0xFF);
		header[11] = (byte)((height>>8) & 0xFF);

		//bpp
		header[12] = (byte)depth;
		header[13] = 0;
		
		//Flags
		header[14] = 0;
		header[15] = 0;
		
		//Speed
		header[16] = (byte)(speed & 0xFF);
		header[17] = (byte)((speed>>8) & 0xFF);
		header[18] = (byte)((speed>>16) & 0xFF);
		header[19] = (byte)((speed>>24) & 0xFF);
		
	}

	public void setchunk(int chunksize,int type){
		
		chunkhdr[0] = (byte)(chunksize & 0xFF);
		chunkhdr[1] = (byte)((chunksize>>8) & 0xFF);
		chunkhdr[2] = (byte)((chunksize>>16) & 0xFF);
		chunkhdr[3] = (byte)((chunksize>>24) & 0xFF);
		chunkhdr[4] = (byte)(type & 0xFF);
		chunkhdr[5] = (byte)((type>>8) & 0xFF);
		
	}
	public void setframechunk(int chunksize){

		Arrays.fill(framehdr,(byte)0);
		
		framehdr[3] = (byte)((chunksize>>24) & 0xFF);
		framehdr[2] = (byte)((chunksize>>16) & 0xFF);
		framehdr[1] = (byte)((chunksize>>8) & 0xFF);
		framehdr[0] = (byte)((chunksize & 0xFF));
		
		
		// Every frame header announces two subchunks, palette then pixels. The magic 0xF1FA is
		// stored little-endian.
		short subchunks = 2;
		framehdr[4] = (byte)0xFA;
		framehdr[5] = (byte)0xF1;
		framehdr[6] = (byte)(subchunks);
		framehdr[7] = (byte)0;
		
	}
	public int setpal256(){
		
		int r,g,b,i;
		
		
		i = 0;
		
		pal[i++] = (byte)1;
		
		pal[i++] = (byte)0;
		pal[i++] = (byte)0;
		pal[i++] = (byte)0;

		// Filler cube of 8 red, 8 green and 4 blue levels (256 colours). Steps 36 and 85 reach 252
		// and 255. Each frame's own palette overwrites all of it before writing.
		for(r=0;r<8;r++){
			for(g=0;g<8;g++){
				for(b=0;b<4;b++){

					
					pal[i++] = (byte)(r * 36);
					pal[i++] = (byte)(g * 36);
					pal[i++] = (byte)(b * 85);
				}
			}
		}
		
		return i;
	}
	
	public void writefilesize(int filesize,int f){

		//Filesize DWORD
		System.out.println("Filesize: "+filesize);
		try {
			RandomAccessFile fr = new RandomAccessFile(outname, "rw");
			byte fm[] = new byte[4];
			fm[3] = (byte)((filesize>>24) & 0xFF);
			fm[2] = (byte)((filesize>>16) & 0xFF);
			fm[1] = (byte)((filesize>>8) & 0xFF);
			fm[0] = (byte)((filesize & 0xFF));
			fr.seek(0);
			fr.write(fm,0,4);
			
			//Frame count WORD
			// The header array is reused as a 2-byte scratch buffer. It was written to the file
			// earlier, so the file is not affected.
			header[0] = (byte)(f & 0xFF);
			header[1] = (byte)((f>>8) & 0xFF);
			fr.seek(6);
			fr.write(header,0,2);
			
			fr.close();
		} catch (IOException e) {
			System.out.println("Savefli could not write file size...");
		}
		
	}
}

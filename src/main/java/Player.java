/**
 * Plays the frames from frame 0, each for 1000 / fps milliseconds, going back to frame 0 after the
 * last, until parent.stop_playback is set. The frame on screen then stays current.
 */
class Player extends Thread{

	private Animator parent;
	
	public void init(Animator parent){
		this.parent = parent;
	}
	
	public void run(){
		int f = 0;
		System.out.println("Play");
		while(!parent.stop_playback){
			parent.gotoFrame(f);
			parent.set_status();
			try {
				sleep(1000 / parent.fps);
			} catch (InterruptedException e) {
				break;
			}
			if(parent.stop_playback)
				break;
			
			// Clear the border of the frame being left
			parent.frames.get(f).make_thumb();
			parent.thumb_label.get(f).repaint();
			f = (f + 1) % parent.frames.size();
		}
		System.out.println("Stop");
	}
}

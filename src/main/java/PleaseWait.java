/*
 * Shows a progress dialog on a thread of its own, with a message, a bar running from 0 to max, and
 * a Cancel button. A worker builds it, calls start(), reports each step through setProgress, polls
 * isCanceled() and calls done() at the end. The flags and the dialog reference are shared between
 * that worker and this thread.
 */
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Progress dialog run on its own thread. Because the dialog is modal, run() stays in setVisible
 * until done() hides it; when done() comes first, the dialog hides itself as soon as it opens.
 * The worker polls isCanceled() instead of being stopped.
 */
public class PleaseWait extends Thread implements ActionListener {

	private int max;
	private volatile boolean cancel = false;
	private volatile boolean finished = false;
	private Animator parent;
	private volatile JDialog waitui;
	private JProgressBar progress;
	private JButton cancel_button;
	private String msg;
	/**
	 * max becomes the progress bar's upper bound, and msg becomes the label shown above it.
	 */
	PleaseWait(Animator parent,int max,String msg){
		this.parent = parent;
		this.max = max;
		this.msg = msg;
	}
	
	public void run(){
		waitui = new JDialog();
		waitui.setTitle("Please Wait...");
		waitui.setLocationRelativeTo(parent);
		waitui.setModal(true);
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.PAGE_AXIS));
		JLabel j = new JLabel(msg);
		j.setAlignmentX(Component.CENTER_ALIGNMENT);
		p.add(j);
		
		progress = new JProgressBar(0,max);
		progress.setValue(0);
		progress.setStringPainted(true);
		progress.setAlignmentX(Component.CENTER_ALIGNMENT);
		p.add(progress);
		
		cancel_button = new JButton("Cancel");
		cancel_button.setAlignmentX(Component.CENTER_ALIGNMENT);
		cancel_button.addActionListener(this);
		cancel_button.setActionCommand("cancel");
		p.add(cancel_button);
		
		waitui.add(p);
		waitui.pack();
		waitui.addWindowListener(new WindowAdapter(){
			public void windowOpened(WindowEvent e){
				// finished is set before done() checks waitui, so either done() finds the dialog,
				// or this handler sees the flag once the dialog opens.
				if(finished)
					waitui.setVisible(false);
			}
		});
		waitui.setVisible(true);
		
	}
	/**
	 * Calls made before run() has built the bar are dropped, because progress is still null then.
	 */
	public void setProgress(int p){
		if(progress != null)
			progress.setValue(p);
	}
	public void done(){
		finished = true;
		if(waitui != null)
			waitui.setVisible(false);
	}
	public boolean isCanceled(){
		return cancel;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		
		String cmdstr = e.getActionCommand();
		switch(cmdstr){
		case "cancel":
			// Disabling the button makes the cancel request one-shot, since the flag is never
			// cleared afterwards.
			cancel_button.setEnabled(false);
			cancel = true;
			break;
		}
	}
}

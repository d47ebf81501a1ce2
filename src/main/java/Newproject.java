/*
 * Builds a modal "New Project" dialog that collects either a standard project's resolution, frame
 * count and frame rate, or a list of image files for a bulk import. The constructor lays out the
 * controls and ends in setVisible(true), which blocks while the application-modal dialog is open.
 * So when the constructor returns, the user has pressed Create, Import or Cancel, or has closed
 * the window. As buttons are pressed, actionPerformed updates the public fields, and it disposes
 * the dialog on the three final choices.
 */
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

public class Newproject extends JDialog implements ActionListener{

	/**
	 * The default matches the first radio button, which starts selected, so if the user never
	 * changes the choice the size is still 320 x 200.
	 */
	public int width = 320;
	public int height = 200;
	/**
	 * Both stay 0 unless Create or Import is chosen; Import sets fps to 1 and frames to the number
	 * of chosen files.
	 */
	public int frames,fps;
	
	/**
	 * 0 for Cancel, for closing the window, or for an import with no files; 1 for Create; 2 for
	 * Import.
	 */
	public int option = 0;

	JSpinner initial_frames,initial_rate;
	/**
	 * Holds the full path of each imported file as text, in the order the file dialog returned
	 * them.
	 */
	public Vector<String> filelist = new Vector<String>();
	public Newproject(Animator parent){
		super(new Frame(),"New Project");
		// Because the dialog is application-modal, the setVisible(true) call at the end of the
		// constructor does not return until the dialog is disposed.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		setResizable(false);
		JPanel outerpanel = new JPanel();
		outerpanel.setLayout(new BoxLayout(outerpanel,BoxLayout.PAGE_AXIS));

		JPanel opt_panel = new JPanel();
		opt_panel.setBorder(new TitledBorder("Standard Project"));
		opt_panel.setLayout(new BoxLayout(opt_panel,BoxLayout.PAGE_AXIS));
		
			JPanel inner_panel = new JPanel();
			inner_panel.setLayout(new GridLayout(1,2));
			
				JPanel left_side = new JPanel();
				left_side.setLayout(new BoxLayout(left_side,BoxLayout.PAGE_AXIS));
				left_side.add(new JLabel("Resolution"));
	
				ButtonGroup group = new ButtonGroup();
				
				String reslist[] = {"320 x 200","320 x 240","480 x 360"};
				int c = 0;
				// Every radio button shares this listener, and its action command is its own
				// label, which actionPerformed matches to set width and height.
				for(String res : reslist){
					JRadioButton button = new JRadioButton(res);
					button.setActionCommand(res);
					button.addActionListener(this);
					if(c == 0)
						button.setSelected(true);
					group.add(button);
					left_side.add(button);
					c++;
				}
			
				inner_panel.add(left_side);
			
				JPanel right_side = new JPanel();
				JPanel right_side_inner = new JPanel();
				right_side_inner.setLayout(new BoxLayout(right_side_inner,BoxLayout.Y_AXIS));
				
				JLabel frame_txt = new JLabel("Initial Frame Count");
				// The frame count starts at 10 and is limited to 1..99; the rate spinner below
				// starts at 7 and is limited to 1..50.
				SpinnerNumberModel frame_model = new SpinnerNumberModel(10,1,99,1);
				initial_frames = new JSpinner(frame_model);
				
				right_side_inner.add(frame_txt);
				right_side_inner.add(initial_frames);
				
				JLabel rate_text = new JLabel("Initial Frame Rate");
				SpinnerNumberModel rate_model = new SpinnerNumberModel(7,1,50,1);
				initial_rate = new JSpinner(rate_model);
				right_side_inner.add(rate_text);
				right_side_inner.add(initial_rate);
				
				right_side.add(right_side_inner);
				inner_panel.add(right_side);
			
				
			opt_panel.add(inner_panel);
			
			JPanel create_button_panel = new JPanel();
			create_button_panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			create_button_panel.setBackground(Color.WHITE);
			
				JButton create_button = new JButton("Create");
				create_button.addActionListener(this);
				create_button.setActionCommand("create");
				create_button_panel.add(create_button);
			
			opt_panel.add(create_button_panel);
			
		outerpanel.add(opt_panel);
		
		JPanel import_panel = new JPanel();
		import_panel.setBorder(new TitledBorder("Bulk Import BMP"));
		
			JLabel import_text = new JLabel("<html>Import BMP images to create a slideshow,<br> one picture per frame</html>");
			
			JButton import_button = new JButton("Import");
			import_button.addActionListener(this);
			import_button.setActionCommand("import");
			
			import_panel.add(import_text);
			import_panel.add(import_button);
			
		outerpanel.add(import_panel);
		
		JPanel button_panel = new JPanel();
		button_panel.setLayout(new FlowLayout(FlowLayout.RIGHT));

			JButton cancel_button = new JButton("Cancel");
			cancel_button.addActionListener(this);
			cancel_button.setActionCommand("cancel");
			button_panel.add(cancel_button);
			
		outerpanel.add(button_panel);
		
		add(outerpanel);
		pack();
		
		setLocationRelativeTo(parent);
		// Execution waits here until actionPerformed or the window's close button disposes the
		// dialog, so the result fields are final once this returns.
		setVisible(true);
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		
		String cmdstr = e.getActionCommand();
		
		
		// The resolution cases only store sizes and keep the dialog open; only create, cancel and
		// import end it.
		switch(cmdstr){
		case "320 x 240":
			width = 320;
			height = 240;
			break;

		case "480 x 360":
			width = 480;
			height = 360;
			break;
		case "320 x 200":
			width = 320;
			height = 200;
			break;
			

		case "create":
			// The spinner models hold Integer values, so the cast unboxes them; the models' bounds
			// keep them in range.
			frames = (int)initial_frames.getValue();
			fps = (int)initial_rate.getValue();
			
			System.out.println("Create");
			System.out.println("Res:"+width+" x "+height);
			System.out.println("Frames:"+frames);
			System.out.println("Rate:"+fps);
			
			option = 1;
			dispose();
			break;
			

		// Cancel leaves option at 0, while width and height keep whichever radio button was last
		// chosen.
		case "cancel":
			dispose();
			break;

			
		case "import":
			
			System.out.println("Import");
			

			FileDialog fd = new FileDialog(this,"Open File",FileDialog.LOAD);
			fd.setFile("*.jpg;*.png;*.bmp");
			fd.setMultipleMode(true);
			fd.setVisible(true);

			// A cancelled file dialog gives an empty array, not null.
			if(fd.getFiles().length > 0) {
				for(File f : fd.getFiles()) {
					System.out.println("F:"+f);
					
					filelist.add(""+f);
				}
				
				BufferedImage img = null;
				try {
					// For example, three chosen files give frames 3 at fps 1, so each picture is
					// shown for one second.
					frames = filelist.size();
					fps = 1;
					
					// Only the first file is read, so the project takes its width and height from
					// that image alone.
					String ff = filelist.get(0);
					img = ImageIO.read(new File(ff));
					if(img == null)
						throw new IOException("No image reader for "+ff);
					width = img.getWidth();
					height = img.getHeight();
					
				}catch(IOException ie) {
					// ImageIO.read throws, or gives null, before width and height are assigned, so on
					// failure they keep their earlier values.
					System.out.println("Ex loading first");
					System.out.println(ie);
				}
			}
			
			// With no files chosen nothing is imported, and option stays 0 as on Cancel.
			option = filelist.isEmpty() ? 0 : 2;
			dispose();
			break;
			
		}
		
	}

}

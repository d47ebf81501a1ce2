/*
 * Implements a Swing editor for frame-by-frame bitmap animation. Each AnimFrame in frames owns a
 * pixel bitmap in data and a thumbnail. The shared display_img shows the current frame, or an
 * onion-skin blend of it with the frame before. Menu and toolbar commands arrive as action strings
 * in actionPerformed, and the mouse handlers apply the pen, spray and fill tools to both the frame
 * bitmap and display_img. frames, thumb_label and the children of thumbpanel are kept
 * index-parallel, and current_frame indexes all three. Saving, loading and playback go to Savefli,
 * Flick and Player, each given a reference to this window.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class Animator extends JFrame implements ActionListener,
MouseListener, MouseMotionListener, WindowListener
{
	//============================================================================
	// Constants
	//============================================================================
	public static final String prog_name = "Animator";
	/**
	 * The name, author, version and URL constants feed update_title, the constructor's title and
	 * the About dialog.
	 */
	static final String prog_desc = "Animation Application";
	static final String prog_author = "animdev";
	static final String prog_version = "v0.2 (13/10/2022)";
	static final String prog_url = "http://animator.example";

	//============================================================================
	// Fonts
	//============================================================================
	Font myfont = new Font("Verdana", Font.PLAIN, 16);
	/**
	 * Used for toolbar buttons, colour buttons and the status label.
	 */
	Font infofont = new Font("Verdana", Font.PLAIN, 12);

	//============================================================================
	// Labels
	//============================================================================
	JLabel info_label, display_label;
	JLabel label[];

	//============================================================================
	// Menus
	//============================================================================
	JMenuBar menuBar = new JMenuBar();
	/**
	 * Slots are filled in menu order, and the index also advances past separators, so separator
	 * positions stay null. The five menus use 28 slots, so the last 7 stay null. interfaceEnabled
	 * skips null entries.
	 */
	JMenuItem item[] = new JMenuItem[35];

	//============================================================================
	// Panels
	//============================================================================
	JPanel gridpanel = new JPanel();
	/**
	 * Holds one thumbnail label per frame, in frame order, inside the horizontal scroller.
	 */
	JPanel thumbpanel = new JPanel();
	JPanel outerpanel = new JPanel();
	
	//============================================================================
	// Buttons
	//============================================================================
	JButton nxt_button, bar_button[] = new JButton[20],
			side_button[] = new JButton[5];
	/**
	 * Pen width selector: indices 0 to 4 map to thicknesses 1, 2, 4, 8 and 10 in actionPerformed.
	 */
	JComboBox<String> cb;
	
	//============================================================================
	// State Variables
	//============================================================================
	boolean mousedown=false, stop_playback=true;
	/**
	 * startx and starty hold the last pointer position of the current stroke, or -1 when no button
	 * is down. thickness is the stroke width for the pen and the scale of the spray pattern.
	 */
	int startx=-1, starty=-1, thickness=1;
	/**
	 * Supplies the random dot offsets for the spray tool.
	 */
	Random r = new Random();
	
	//============================================================================
	// Images
	//============================================================================
	BufferedImage display_img;
	/**
	 * Same length and order as frames, so a frame's thumbnail label is found at the frame's own
	 * index.
	 */
	ArrayList <JLabel> thumb_label = new ArrayList<>();
	/**
	 * Set from the pressed button so that drag and release events, which carry no reliable button,
	 * know whether to use the left or right colour. It is reset to -1 on release.
	 */
	int currentMouseButton=-1;
	
	//============================================================================
	// Animation Variables
	//============================================================================
	private int current_frame=0;
	/**
	 * Every frame of the animation, in playback order. The constructor seeds one frame so that
	 * index 0 always exists while the GUI is built.
	 */
	ArrayList <AnimFrame> frames = new ArrayList<>();
	/**
	 * The last offsets accepted in the Shift dialog. They are reused by "Shift Again" and preset
	 * the dialog the next time it opens.
	 */
	private int shift_x, shift_y;
	private boolean shift_rotate;
	
	//============================================================================
	// Properties
	//============================================================================
	int fps=5, width=320, height=200, depth=8;
	/**
	 * The primary button paints with leftColour and the secondary button with rightColour.
	 * rightColour also serves as the background for Clear and as the colour argument to shift.
	 */
	Color leftColour=Color.BLACK, rightColour=Color.WHITE;
	/**
	 * When set, each refresh of the display blends the previous frame under the current one
	 * through onion_bmp.
	 */
	boolean onion=false;
	
	//============================================================================
	// Tools
	//============================================================================
	public static enum Tools
	{
		/**
		 * NONE is selected while playback has the interface disabled, so the press and release
		 * handlers paint nothing.
		 */
		NONE, PEN, SPRAY, FILL
	}
	/**
	 * The spray tool is active until another tool is chosen.
	 */
	Tools current_tool = Tools.SPRAY;
	
	//============================================================================
	// File Handling
	//============================================================================
	String loaded_file;
	/**
	 * Cleared by any edit and set again by New, Open and save. While it is false, the title gets a
	 * "*" prefix and New, Open and Exit ask for confirmation.
	 */
	boolean saved=true;
	
	//============================================================================
	//	MAIN PROGRAM
	//============================================================================
	public Animator()
	{
		super( "Animator" );
		setSize(680, 520); 
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(true);
			
		// Create our objects
		frames.add(new AnimFrame(width, height));
		
		// The seeded frame must exist before the GUI is built, because animator_gui calls
		// add_thumb(0), which reads frames.get(0).
		animator_gui();
		setTitle("Animator " + prog_version + " by " + prog_author
				+ " (" + prog_url + ")");
		new Intro(); 
	}
	//--- Add Frame to Panel -----------------------------------------
	public void add_thumb(int f)
	{
		// Wraps frame f's thumbnail image in a new label that reports clicks to mouseReleased. The
		// label is appended, so f must equal the current size of thumb_label for get(f) to return
		// that new label.
		ImageIcon icon = new ImageIcon(frames.get(f).thumb);
		
		thumb_label.add(new JLabel(icon));
		thumb_label.get(f).addMouseListener(this);
		thumbpanel.add(thumb_label.get(f));
	}
	//--- Add Frame to Panel -----------------------------------------
	public void add_frame(BufferedImage img)
	{
		// Appends a frame sized to img, copies img's pixels into it, then adds its thumbnail label
		// and regenerates the thumbnail.
		int w = img.getWidth();
		int h = img.getHeight();
		
		frames.add(new AnimFrame(w, h));
		
		int f = frames.size()-1;
		
		copy_bmp(img, frames.get(f).data);
		
		add_thumb(f);
		
		frames.get(f).make_thumb();
		thumb_label.get(f).repaint();
		
	}
	//--- Update Screen -----------------------------------------
	public void update_screen()
	{
		// Rebuilds the display label around a fresh white image sized like frame 0. width and
		// height adopt that size, and the view goes back to frame 0.
		gridpanel.remove(display_label);
		
		int bw = frames.get(0).getWidth();
		int bh = frames.get(0).getHeight();
		
		width=bw;
		height=bh;
		display_img = new BufferedImage(bw,bh, BufferedImage.TYPE_INT_RGB);
		clear_display();
		
		// Repaint image
		ImageIcon icon = new ImageIcon(display_img);
		display_label = new JLabel(icon);
		display_label.addMouseListener(this);
		display_label.addMouseMotionListener(this);
		
		gridpanel.add(display_label);

		current_frame=0;
		
		copy_bmp(frames.get(current_frame).data, display_img);
		display_label.repaint();
		
	}
	//--- Add Blank Frame -----------------------------------------
	public void new_frame()
	{
		int f;
		
		// Regenerates the outgoing frame's thumbnail before the new frame is appended. When frames
		// is empty there is no outgoing frame, so that step is skipped. current_frame is left
		// unchanged.
		if (frames.size()>0)
		{
			frames.get(current_frame).make_thumb();
			thumb_label.get(current_frame).repaint();
		}
		
		frames.add(new AnimFrame(width, height));
		
		f = frames.size()-1;
		
		add_thumb(f);
		
		// Update Thumbnail & Panels
		frames.get(f).make_thumb();
		frames.get(f).thumb_border();
		thumb_label.get(f).repaint();
	}
	//--- Clear Color -----------------------------------------
	public void clear_color(BufferedImage img, int color)
	{
		int w, h, x, y;
		
		// The loop bounds come from display_img's size, not img's, so img is expected to be at
		// least as large as the display image.
		w = display_img.getWidth();
		h = display_img.getHeight();
	
		for (y=0; y<h; y++)
		{
			for (x=0; x<w; x++)
			{
				img.setRGB(x,y, color);
			}
		}
	}
	//--- Clear Colour -----------------------------------------
	public void clear_display()
	{
		int w, h, x, y;
		
		w = display_img.getWidth();
		h = display_img.getHeight();
	
		for (y=0; y<h; y++)
		{
			for (x=0; x<w; x++)
			{
				// Writes white to every pixel. The image is TYPE_INT_RGB, so only the low 24 bits
				// matter.
				display_img.setRGB(x,y, 0xFFFFFF );
			}
		}
	}
	//--- Copy From Previous Frame -----------------------------------------
	private void copy_from_previous()
	{
		// On the first frame there is no previous frame, and nothing happens.
		if (current_frame-1>=0)
		{
			copy_bmp(frames.get(current_frame-1).data,
					frames.get(current_frame).data);
			
			frames.get(current_frame).make_thumb();
			thumb_label.get(current_frame).repaint();
			
			copy_bmp(frames.get(current_frame).data, display_img );
			display_label.repaint();
		}
	}
	//--- Copy To All Frames ----------------------------------------------------
	private void copy_to_all(int current_frame)
	{
		System.out.println("Copying to all...");
		// Overwrites every frame except the source index with the source's pixels and refreshes
		// each thumbnail. The source frame itself is left as it is.
		for (int f=0; f<frames.size(); f++)
		{
			if (f!=current_frame)
			{
				copy_bmp( frames.get(current_frame).data, frames.get(f).data);
				frames.get(f).make_thumb();
				thumb_label.get(f).repaint();
			}
		}
	}
	//--- Copy To Following Frames ----------------------------------------------------
	private void copy_to_following(int current_frame, int count)
	{
		int f, dest=-1;
		
		// Past last frame so exit
		if (current_frame==frames.size())
			return;
		else
		{
			// Copy to all if 0
			if (count==0)
			{
				// A count of 0 means "all following". It is widened to the frame count, and the
				// loop's own frames.size() bound stops at the last frame.
				count=frames.size();
				System.out.println("Copying to ALL following...");
			}
			else
			{
				// Limit to remaining
				if (count>frames.size())
					count=frames.size();
				
				System.out.println("Copying to "+count+" following...");
			}
					
			// Example: with 6 frames, current_frame 1 and count 2, the loop copies into frames 2
			// and 3 and stops before 4.
			for (f=current_frame+1; f<current_frame+1+count && f<frames.size(); f++)
			{
				copy_bmp( frames.get(current_frame).data, frames.get(f).data);
				frames.get(f).make_thumb();
				thumb_label.get(f).repaint();
			}
		}
		
	}
	//============================================================================
	// GUI SETUP
	//============================================================================
	public void animator_gui()
	{
		// Registers the window listener so that windowClosing can ask about unsaved changes before
		// the window closes.
		addWindowListener( this );

		// File Menu
		JMenu fileMenu = new JMenu("File");
		int i=0;
		fileMenu.setMnemonic(KeyEvent.VK_F);
		// Empty strings become separators. Every other label also becomes the item's action
		// command, which is the string actionPerformed switches on.
		String file[] =
		{ "New", "", "Open...", "Save", "Save As...", "", 
				"Import Image", "", "Exit" };
		for (int h = 0; h < file.length; h++)
		{
			if (file[h].equals(""))
				fileMenu.addSeparator();
			else
			{
				item[i] = new JMenuItem(file[h]);
				item[i].addActionListener(this);
				item[i].setActionCommand(file[h]);
				
				if (file[h].equals("New"))
				{
					item[i].setMnemonic(KeyEvent.VK_N);
					item[i].setAccelerator(KeyStroke.
							getKeyStroke(KeyEvent.VK_N, Event.CTRL_MASK));
				}
				if (file[h].equals("Open..."))
				{
					item[i].setMnemonic(KeyEvent.VK_O);
					item[i].setAccelerator(KeyStroke.
							getKeyStroke(KeyEvent.VK_O, Event.CTRL_MASK));
				}
				if (file[h].equals("Save"))
				{
					item[i].setMnemonic(KeyEvent.VK_S);
					item[i].setAccelerator(KeyStroke.
							getKeyStroke(KeyEvent.VK_S, Event.CTRL_MASK));
				}
				if (file[h].equals("Save As..."))
					item[i].setMnemonic(KeyEvent.VK_A);

				if (file[h].equals("Exit"))
				{
					item[i].setMnemonic(KeyEvent.VK_X);
					item[i].setAccelerator(KeyStroke.
							getKeyStroke(KeyEvent.VK_F4, Event.ALT_MASK));
				}
				fileMenu.add(item[i]);
			}
			// i advances for separators too, so each menu item keeps a fixed slot in item[].
			i++;
		}
		
		// Edit Menu
		JMenu editMenu = new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_E);
		String ed[] =
		{ "Undo" };
		for (int h = 0; h < ed.length; h++)
		{
			if (ed[h].equals(""))
				editMenu.addSeparator();
			else
			{
				item[i] = new JMenuItem(ed[h]);
				item[i].addActionListener(this);
				item[i].setActionCommand(ed[h]);

				if (ed[h].equals("Undo"))
				{
					item[i].setMnemonic(KeyEvent.VK_U);
					item[i].setAccelerator(KeyStroke.
							getKeyStroke(KeyEvent.VK_Z, Event.CTRL_MASK));
				}
				editMenu.add(item[i]);
			}
			i++;
		}
		
		// Frame Menu
		JMenu frameMenu = new JMenu("Frame");
		frameMenu.setMnemonic(KeyEvent.VK_R);
		// These items have no accelerators and are reached only through the menu or matching
		// toolbar commands.
		String frame[] =
		{ "Add (End)", "Insert (Before)", "Insert (After)", 
				"Delete", "", "Set Rate" };
		for (int h = 0; h < frame.length; h++)
		{
			if (frame[h].equals(""))
				frameMenu.addSeparator();
			else
			{
				item[i] = new JMenuItem(frame[h]);
				item[i].addActionListener(this);
				item[i].setActionCommand(frame[h]);
				frameMenu.add(item[i]);
			}
			i++;
		}

		// Image Menu
		JMenu imageMenu = new JMenu("Image");
		imageMenu.setMnemonic(KeyEvent.VK_I);
		String image[] =
		{ "Flip", "Mirror", "", "Shift ...", "Shift Again", "", 
				"Copy Previous", "Copy To Many...", "", "Clear" };
		for (int h = 0; h < image.length; h++)
		{
			if (image[h].equals(""))
				imageMenu.addSeparator();
			else
			{
				item[i] = new JMenuItem(image[h]);
				item[i].addActionListener(this);
				item[i].setActionCommand(image[h]);
			
				if (image[h].equals("Flip"))
				{
					item[i].setAccelerator(KeyStroke.
							getKeyStroke(KeyEvent.VK_I, Event.CTRL_MASK));
				}
				if (image[h].equals("Mirror"))
				{
					item[i].setAccelerator(KeyStroke.
							getKeyStroke(KeyEvent.VK_M, Event.CTRL_MASK));
				}
				if (image[h].equals("Clear"))
				{
					item[i].setAccelerator(KeyStroke.
							getKeyStroke(KeyEvent.VK_DELETE, 0));
				}
				imageMenu.add(item[i]);
			}
			i++;
		}

		// Help Menu
		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		String help[] =
		{ "About","Debug" };
		for (int h = 0; h < help.length; h++)
		{
			item[i] = new JMenuItem(help[h]);
			item[i].addActionListener(this);
			item[i].setActionCommand(help[h]);
			if (help[h].equals("About"))
				item[i].setAccelerator(KeyStroke.
						getKeyStroke(KeyEvent.VK_F1, 0));

			helpMenu.add(item[i]);
			i++;
		}
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(frameMenu);
		menuBar.add(imageMenu);
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		// Tool Bar
		JToolBar bar = new JToolBar("Main Toolbar");
		bar.setFloatable(false);
		// Each name is both the action command and the icon resource name, gifs/<name>.gif. "|"
		// entries become toolbar separators and take no slot in bar_button.
		String tool1[] =
		{ "new", "open", "save",  "undo", "onion", "|", "add", 
				"delete", "|", "pen", "spray", "fill", "|", "copy", 
				"shift", "|", "play", "stop" };
		// Restarts at 0, so bar_button holds only the 14 real buttons, new at index 0 through stop
		// at index 13.
		i=0;
		for (String t : tool1)
		{
			if (!(t.equals("|")))
			{
				bar_button[i] = new JButton();
				bar_button[i].setFont(infofont);
				// If the icon resource is missing or unreadable, the exception is caught and the
				// button shows its name as text.
				try
				{
					BufferedImage b = ImageIO.read(getClass().getResource(
							"gifs/" + t + ".gif"));
					bar_button[i].setIcon(new ImageIcon(b));
				}
				catch (Exception e)
				{
					bar_button[i].setText(t);
				}

				switch (t)
				{
				case "new":
					bar_button[i].setToolTipText("New Project");
					break;
				case "open":
					bar_button[i].setToolTipText("Open");
					break;
				case "save":
					bar_button[i].setToolTipText("Save");
					break;
				case "undo":
					bar_button[i].setToolTipText("Undo");
					break;
				case "onion":
					bar_button[i].setToolTipText("Onion");
					break;
				case "add":
					bar_button[i].setToolTipText("Add Frame (End)");
					break;
				case "delete":
					bar_button[i].setToolTipText("Delete Frame");
					break;
				case "pen":
					bar_button[i].setToolTipText("Pen");
					break;
				case "spray":
					bar_button[i].setToolTipText("Spray");
					break;
				case "fill":
					bar_button[i].setToolTipText("Fill Area");
					break;
				case "copy":
					bar_button[i].setToolTipText("Copy Previous Frame");
					break;
				case "shift":
					bar_button[i].setToolTipText("Shift Frame");
					break;
				case "play":
					bar_button[i].setToolTipText("Play");
					break;
				case "stop":
					bar_button[i].setToolTipText("Stop");
					break;
				}
				bar_button[i].addActionListener(this);
				bar_button[i].setActionCommand(t);
				bar.add(bar_button[i]);
				i++;
			}
			else
				bar.addSeparator();
		}

		// Tool Pallette		
		JPanel panel = new JPanel();
		JPanel panel1 = new JPanel(new GridBagLayout());
		panel1.setBorder(new TitledBorder("Colours"));
		GridBagConstraints gridConstraints = new GridBagConstraints();

		i=0;
		// The entries fill a two-column grid row by row. L lands at (0,0), R at (1,0), and the pen
		// combo at (0,1) spanning both columns.
		int r=0, c=0;
		String tool2[] =
		{ "L", "R", "P" };
		for (String t : tool2)
		{
			if (t.equals("L") || t.equals("R"))
			{
				side_button[i] = new JButton();
				side_button[i].setFont(infofont);
				side_button[i].setText(t);
			
				side_button[i].addActionListener(this);
				side_button[i].setActionCommand(t);
				// String identity works here because t and the literals are the same compile-time
				// constants from the tool2 array.
				if (t == "L")
					side_button[i].setBackground(leftColour);
				if (t == "R")
					side_button[i].setBackground(rightColour);

				gridConstraints.gridx = c;
				gridConstraints.gridy = r;
				panel1.add(side_button[i], gridConstraints);
				i++;
			}
			if (t.equals("P"))
			{
				String pens[] =
				{ "PEN 1", "PEN 2", "PEN 3", "PEN 4", "PEN 5" };
			
				cb = new JComboBox<String>(pens);
				cb.addActionListener(this);
	
				gridConstraints.fill= GridBagConstraints.HORIZONTAL ;
				gridConstraints.gridx = c;
				gridConstraints.gridy = r;
				gridConstraints.gridwidth=2;
				panel1.add(cb,gridConstraints);
			}
			c++;
			if (c==2)
			{
				c=0;
				r++;
			}
		}

		panel.add(panel1);

		// Frames Panel
		gridpanel = new JPanel();
		// The starting canvas is width × height, 320 × 200 with the defaults, painted white.
		display_img = new BufferedImage(width,height, BufferedImage.TYPE_INT_RGB);
		clear_display();
		
		ImageIcon icon = new ImageIcon(display_img);
		display_label = new JLabel(icon);
		display_label.addMouseListener(this);
		display_label.addMouseMotionListener(this);
		gridpanel.add(display_label);

		// Scroller for Frames Panel
		FlowLayout thumb_layout = new FlowLayout(FlowLayout.LEADING);
		thumbpanel.setLayout(thumb_layout);
		// Creates the label for the frame seeded by the constructor.
		add_thumb(0);
		JScrollPane scroller = new JScrollPane(thumbpanel);
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		// Main Layout Panel
		FlowLayout sub_layout = new FlowLayout (FlowLayout.LEADING);
		JPanel subpanel = new JPanel();
		subpanel.setLayout(sub_layout);
		subpanel.setBackground(Color.WHITE);
		info_label = new JLabel("Frame 1 / 1 @ "+fps+" fps");
		info_label.setFont(infofont);
		subpanel.add(info_label);
		
		// Outer Panel to hold frames
		JPanel outerpanel = new JPanel();
		outerpanel.setLayout(new BoxLayout(outerpanel,
				BoxLayout.PAGE_AXIS));
		
		// The toolbar goes on top, the colour palette on the left, the canvas in the centre and
		// the frame counter at the bottom. The thumbnail scroller is stacked below the whole
		// block.
		BorderLayout b = new BorderLayout();
		JPanel mainpanel = new JPanel();
		mainpanel.setLayout(b);
		mainpanel.add(bar, BorderLayout.PAGE_START);
		mainpanel.add(panel, BorderLayout.LINE_START);
		mainpanel.add(gridpanel, BorderLayout.CENTER);
		mainpanel.add(subpanel, BorderLayout.PAGE_END);
	
		outerpanel.add(mainpanel);
		outerpanel.add(scroller);
		add(outerpanel);

		// Set Title from Constants
		update_title();

		setLocationRelativeTo(null);
		setVisible(true);
	}
	//--- Update Title Bar -----------------------------------------------------------
	public void update_title()
	{
		// The title shows the loaded file path when there is one, otherwise the program name and
		// version. Either form is prefixed with "*" while there are unsaved changes.
		String flag="";
		
		if (!(saved))
			flag="*";
		
		if (!(loaded_file==null))
		{
			setTitle(flag+loaded_file
					+" - "+prog_name);
		}
		else
		{
			setTitle(flag+prog_name
					+" "+prog_version);
		}
	}
	//--- Copy Image Bitmap -----------------------------------------------------------
	public void copy_bmp(BufferedImage src_img, BufferedImage dest_img)
	{
		int src_w, src_h, dest_w, dest_h, x, y;
		int min_w, min_h;
		
		// Copies only the region both images share, and pixels of dest outside it stay unchanged.
		// Example: a 320×200 source into a 160×100 destination copies the source's top-left
		// 160×100.
		src_w = src_img.getWidth();
		src_h = src_img.getHeight();
		dest_w = dest_img.getWidth();
		dest_h = dest_img.getHeight();

		min_w=0;
		min_h=0;
		
		if (src_w>dest_w)
			min_w=dest_w;
		else
			min_w=src_w;

		if (src_h>dest_h)
			min_h=dest_h;
		else
			min_h=src_h;

		for (y=0; y<min_h; y++)
		{
			for (x=0; x<min_w; x++)
			{
				dest_img.setRGB(x, y, src_img.getRGB(x, y));
			}
		}
	}//--- ONION BITMAP COPY ---------------------------------------------------
	/**
	 * Builds the onion view in three passes over src_img's size, so prev_src and onion_img must be
	 * at least that large. First onion_img is painted white. Next, the previous frame's pixels are
	 * shown faintly wherever the current frame is white. Last, the current frame's non-white
	 * pixels are copied over the top.
	 */
	public void onion_bmp(BufferedImage prev_src, BufferedImage src_img, 
			BufferedImage onion_img)
	{
		int src_w, src_h;
		int count_x, count_y;
		int p_colour, colour;
		int r , g , b, t;
	
		System.out.println("Onion copy!");
		src_w = src_img.getWidth();
		src_h = src_img.getHeight();
		
		// Start with solid white
		for (count_y = 0; count_y < src_h; count_y++)
		{
			for (count_x = 0; count_x < src_w; count_x++)
			{
				onion_img.setRGB(count_x, count_y, 0xFFFFFF);
			}
		}
				
		for (count_y = 0; count_y < src_h; count_y++)
		{
			for (count_x = 0; count_x < src_w; count_x++)
			{
				// getRGB returns opaque ARGB, so white reads as 0xFFFFFFFF and black as
				// 0xFF000000.
				if (src_img.getRGB(count_x, count_y) == 0xFFFFFFFF)
				{
					p_colour = prev_src.getRGB(count_x, count_y);
					
					// Pure black would stay black after the brightening below. It is first raised
					// to 0x222222, which ends up a mid grey: 0x22 is 34, times 4 is 136, so the
					// pixel becomes 136,136,136.
					if (p_colour==0xFF000000)
						p_colour=0xFF222222;
					
					if (p_colour!=0xFFFFFFFF)
					{
						r = p_colour >> 16 & 0xFF ;
						g = p_colour >> 8 & 0xFF ;
						b = p_colour & 0xFF ;
																		
						// Multiplies each channel by 4 and clamps it at 255, then averages the
						// three into a grey. Example: 0x102030 gives 64, 128 and 192, so t is 128
						// and the pixel is 0x808080. Any channel at or above 64 saturates.
						r = r<<2 ;
						g = g<<2 ;
						b = b<<2;
						
						if (r>255)
							r=255;

						if (g>255)
							g=255;

						if (b>255)
							b=255;

						t = (r + g + b) / 3;
						
						onion_img.setRGB(count_x,count_y,
								t<<16 | t<<8 | t);
						
						
					}
				}
			}
		}
		
		for (count_y = 0; count_y < src_h; count_y++)
		{
			for (count_x = 0; count_x < src_w; count_x++)
			{
				colour = src_img.getRGB(count_x, count_y);
				// Current-frame strokes are drawn last so that they always cover the ghost image.
				if (colour != 0xFFFFFFFF)
				{
					onion_img.setRGB(count_x,count_y, colour);
				}
			}
		}
	}
	//--- Save As -----------------------------------------------------------
	void save_as()
	{
		// FileDialog is modal. getFile returns null on cancel, and then nothing is saved.
		FileDialog dialog = new FileDialog(this, "Save As", FileDialog.SAVE);
		dialog.setFile("*.flc");
		dialog.setVisible(true);
		String filename;

		if (!(dialog.getFile() == null))
		{
			filename = dialog.getDirectory() + dialog.getFile();
			save(filename);
		}
	}
	//--- Save Flick -----------------------------------------------------------
	boolean save(String fli_filename)
	{
		// Marks the project saved and adopts the new filename as soon as the saver is started, and
		// always returns true without looking at any result from Savefli.
		Savefli fli = new Savefli(this, fli_filename);
		fli.start();
		
		loaded_file=fli_filename;
		saved=true;
		update_title();
		return true;
	}
	//--- Import Image -----------------------------------------------------------
	boolean import_image()
	{
		FileDialog dialog = new FileDialog(this, "Import Image",
				FileDialog.LOAD);
		// The dialog opens with this filter pattern as its file name. import_image returns true
		// whether or not a file was chosen or loaded.
		dialog.setFile("*.jpg;*.png");
		dialog.setVisible(true);
		String filename;
		if (!(dialog.getFile() == null))
		{
			filename = dialog.getDirectory() + dialog.getFile();
			import_direct(filename);
		}
		return true;
	}
	//--- Import Image Direct -----------------------------------------------------------
	boolean import_direct(String filename)
	{
		BufferedImage img = null;
		try
		{
			// ImageIO.read returns null when no reader handles the file. That case is turned into
			// an IOException so that both failures return false without changing any frame.
			img = ImageIO.read(new File(filename));
			if (img == null)
				throw new IOException("No image reader for "+filename);
			// The image is copied into the current frame over the shared region only, then
			// mirrored to the display and the thumbnail.
			copy_bmp(img, frames.get(current_frame).data);
			copy_bmp(frames.get(current_frame).data, display_img );
			frames.get(current_frame).make_thumb();
			display_label.repaint();
			thumb_label.get(current_frame).repaint();
			return true;
		} 
		catch (IOException e)
		{ 
			return false;
		}
	}
	//--- Update Frame Count -----------------------------------------------
	void set_status()
	{
		// Shows the frame number 1-based, for example "Frames 3 / 10 @ 5 fps".
		info_label.setText("Frames " + (current_frame + 1) 
				+ " / " + frames.size()+" @ "+fps+" fps");
	}
	//--- Interface Enable-Disable ------------------------------------------------------
	void interfaceEnabled(boolean state)
	{
		if (state)
		{
			// Only bar_button 0 to 11 are switched, which runs from new through shift. That leaves
			// play and stop usable during playback.
			for (int f = 0; f < 12; f++)
				bar_button[f].setEnabled(true);
	
			for (int m = 0; m < item.length; m++)
			{
				if (item[m] != null)
					item[m].setEnabled(true);
			}
	
			for (int b = 0; b < side_button.length; b++)
			{
				if (side_button[b] != null)
					side_button[b].setEnabled(true);
			}
			
			// Re-enabling always selects the pen, whatever tool was active before playback.
			current_tool=Tools.PEN;
		}
		else
		{
			for (int f = 0; f < 12; f++)
				bar_button[f].setEnabled(false);
	
			for (int m = 0; m < item.length; m++)
			{
				if (item[m] != null)
					item[m].setEnabled(false);
			}
	
			for (int b = 0; b < side_button.length; b++)
			{
				if (side_button[b] != null)
					side_button[b].setEnabled(false);
			}
			current_tool=Tools.NONE;
		}
	}
	//--- Goto Frame, Update Screen and List ---------------------------------------
	void gotoFrame(int f)
	{
		// Switches to frame f and shows its pixels directly, with no onion blend. The previous
		// frame's thumbnail is not regenerated here.
		current_frame=f;
		copy_bmp(frames.get(current_frame).data, display_img);
		display_label.repaint();
		
		// Update Thumb & Panels
		frames.get(current_frame).thumb_border();
		thumb_label.get(current_frame).repaint();
	}
	//============================================================================
	// ACTION EVENT
	//============================================================================	
	public void actionPerformed(ActionEvent e)
	{
		// Menu items and toolbar buttons share this handler, and every branch is chosen by
		// action-command string.
		String action = e.getActionCommand();

		// Comboboxes
		if (e.getSource() == cb)
		{
			if (cb.getSelectedIndex() == 0)
				thickness = 1;

			if (cb.getSelectedIndex() == 1)
				thickness = 2;

			if (cb.getSelectedIndex() == 2)
				thickness = 4;

			if (cb.getSelectedIndex() == 3)
				thickness = 8;

			if (cb.getSelectedIndex() == 4)
				thickness = 10;
		}

		switch (action)
		{
		//--- Toolbar -------------------------------------------------
		case "new":
		case "New":
			boolean continueAction=true;
			if (!(saved))
			{
				// Only an explicit No stops the action.
				if (JOptionPane.showConfirmDialog(
						this,
						"Changes will be lost! Do you really want to continue?",
						"Unsaved Changes", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
					continueAction=false;
			}
			if (continueAction)
			{
				// Options 1 and 2 both rebuild the project at the dialog's size, frame count and
				// rate. Option 2 also loads np.filelist into the new frames. Any other option ends
				// the action unchanged.
				Newproject np = new Newproject(this);
				if (np.option==1 || np.option==2)
				{
					// Clear Project
					loaded_file=null;
					update_title();
					// f is the frame count before clearing, which equals the number of thumbnail
					// children. Removing index 0 that many times empties the panel.
					int i, f = frames.size();
					frames.clear();
					thumb_label.clear();
					for (i=0; i<f; i++)
						thumbpanel.remove(0);
					thumbpanel.revalidate();
					thumbpanel.repaint();
					
					// Setup display window
					width=np.width;
					height=np.height;
					fps=np.fps;
					System.out.println("New: "+width+" x "+height);
					gridpanel.remove(display_label);
					display_img = new BufferedImage(width,height, 
							BufferedImage.TYPE_INT_RGB);
					clear_display();
					ImageIcon icon = new ImageIcon(display_img);
					display_label = new JLabel(icon);
					display_label.addMouseListener(this);
					display_label.addMouseMotionListener(this);
					gridpanel.add(display_label);
					
					// Add first new frame
					new_frame();
					
					// Add extra blank frames
					current_frame=0;
					// Adds np.frames - 1 more blank frames. current_frame tracks each new index so
					// that add_thumb appends labels in matching order.
					for (int a=0; a<np.frames-1; a++)
					{
						current_frame++;
						frames.add(new AnimFrame(width, height));
						add_thumb(current_frame);
					}
					gridpanel.revalidate();
					gridpanel.repaint();
				}
				if (np.option==1)
				{
					saved=true;
				}
				if (np.option==2)
				{
					saved=false;
					// Load the chosen images into the new frames
					current_frame=0;
					// Each readable file fills the next frame. A file that fails is logged and
					// skipped without advancing current_frame, so the next file takes that slot.
					for (String fname : np.filelist)
					{
						BufferedImage img = null;
						try
						{
							img = ImageIO.read(new File(fname));
							if (img == null)
								throw new IOException("No image reader for "+fname);
							copy_bmp(img, frames.get(current_frame).data);
							copy_bmp(frames.get(current_frame).data, display_img );
							frames.get(current_frame).make_thumb();
							display_label.repaint();
							thumb_label.get(current_frame).repaint();
							current_frame++;
						} 
						catch (IOException ex)
						{ 
							System.out.println("Ex loading "+ fname);
							System.out.println(ex);
						}
					}
				}
				// Reached when the dialog returned neither option, and leaves the current project
				// untouched.
				if (!(np.option==1) && !(np.option==2))
					break;
				
				// After either rebuild, the view returns to frame 0 and the title and status are
				// refreshed.
				current_frame=0;
				copy_bmp(frames.get(current_frame).data, display_img);
				display_label.repaint();
				// Update Thumb & Panels
				frames.get(current_frame).thumb_border();
				thumb_label.get(current_frame).repaint();
				
				set_status();
				update_title();
			}
			break;
		case "open":
		case "Open...":
			// Like New, only an explicit No in the confirmation stops the open.
			boolean cont=true;
			if (!(saved))
			{
				if (JOptionPane.showConfirmDialog(
						this,
						"Changes will be lost! Do you really want to continue?",
						"Unsaved Changes", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
					cont=false;
			}
			if (cont)
			{
				FileDialog dialog = new FileDialog(this, "Open File",
						FileDialog.LOAD);
				dialog.setFile("*.fli;*.flc");
				dialog.setVisible(true);
				String filename;
				if (!(dialog.getFile() == null))
				{
					filename = dialog.getDirectory() + dialog.getFile();
					
					// Open FLI if choice
					Flick fli = new Flick();
					// Reading is handed to Flick, and the project is marked saved under the chosen
					// name as soon as Flick is started.
					fli.init(filename, this);
					fli.start();
					
					loaded_file=filename;
					
					saved=true;
					update_title();
				}
			}
			break;
		case "save":
		case "Save":
			// With no file name yet, Save behaves like Save As.
			if (loaded_file==null)
			{
				save_as();
			}
			else
			{
				save(loaded_file);
			}
			break;
		case "Save As...":
			save_as();
			break;
		case "undo":
		case "Undo":
			// Restores the copy that mousePressed took before the last stroke, then redraws the
			// display, onion-blended when onion is on.
			frames.get(current_frame).from_undo();
			if (onion)
			{
				if (current_frame>0)
				{
					onion_bmp(frames.get(current_frame-1).data, 
						frames.get(current_frame).data, display_img);
				}
				else
					copy_bmp(frames.get(current_frame).data, display_img );
			}
			else
				copy_bmp(frames.get(current_frame).data, display_img );
			
			display_label.repaint();
			thumb_label.get(current_frame).repaint();
			break;
		case "onion":
			// Toggles onion skinning and redraws at once. The first frame has nothing before it,
			// so it is always shown plainly.
			if (!(onion))
			{
				onion = true;
				System.out.println("Onion! -On");
			}
			else
			{	
				onion = false;
				System.out.println("Onion! -Off");
			}

			if (onion)
			{
				if (current_frame>0)
				{
					onion_bmp(frames.get(current_frame-1).data, 
						frames.get(current_frame).data, display_img);
				}
				else
					copy_bmp(frames.get(current_frame).data, display_img );
			}
			else
				copy_bmp(frames.get(current_frame).data, display_img );
			
			display_label.repaint();
			break;
		case "add":
		case "Add (End)":
			// The outgoing frame's thumbnail is regenerated first. current_frame then becomes the
			// old size, which is exactly the index of the frame appended next.
			frames.get(current_frame).make_thumb();
			thumb_label.get(current_frame).repaint();
			current_frame=frames.size();
			frames.add(new AnimFrame(width, height));
			add_thumb(current_frame);
			
			// Update Thumb & Panels
			frames.get(current_frame).thumb_border();
			thumb_label.get(current_frame).repaint();
			if (onion)
			{
				if (current_frame>0)
				{
					onion_bmp(frames.get(current_frame-1).data, 
						frames.get(current_frame).data, display_img);
				}
				else
					copy_bmp(frames.get(current_frame).data, display_img );
			}
			else
				copy_bmp(frames.get(current_frame).data, display_img );
			display_label.repaint();
			set_status();
			outerpanel.repaint();
			thumbpanel.revalidate();
			thumbpanel.repaint();
			
			break;
		case "Insert (Before)":
			// Remove All Thumb Labels
			int l, fr = frames.size();
			thumb_label.clear();
			for (l=0; l<fr; l++)
				thumbpanel.remove(0);
			
			// The blank frame takes current_frame's index and the old frame moves up one, so the
			// view lands on the new blank frame. Example: with 3 frames at index 1, the new frame
			// becomes 1 and the old frame 1 becomes 2.
			frames.add(current_frame, new AnimFrame(width, height));
			int f2 = frames.size();
			for (l=0; l<f2; l++)
			{
				add_thumb(l);
				frames.get(l).make_thumb();
				thumb_label.get(l).repaint();
			}
			
			// Update Thumb & Panels
			if (onion)
			{
				if (current_frame>0)
				{
					onion_bmp(frames.get(current_frame-1).data, 
						frames.get(current_frame).data, display_img);
				}
				else
					copy_bmp(frames.get(current_frame).data, display_img );
			}
			else
				copy_bmp(frames.get(current_frame).data, display_img );
			
			frames.get(current_frame).thumb_border();
			thumb_label.get(current_frame).repaint();
			display_label.repaint();
			set_status();
			outerpanel.repaint();
			thumbpanel.revalidate();
			thumbpanel.repaint();
			
			break;
		case "Insert (After)":
			// Remove All Thumb Labels
			fr = frames.size();
			thumb_label.clear();
			for (l=0; l<fr; l++)
				thumbpanel.remove(0);
			
			// Stepping forward first places the blank frame right after the old current frame and
			// selects it.
			current_frame++;
			frames.add(current_frame, new AnimFrame(width, height));
			f2 = frames.size();
			for (l=0; l<f2; l++)
			{
				add_thumb(l);
				frames.get(l).make_thumb();
				thumb_label.get(l).repaint();
			}
			
			// Update Thumb & Panels
			if (onion)
			{
				if (current_frame>0)
				{
					onion_bmp(frames.get(current_frame-1).data, 
						frames.get(current_frame).data, display_img);
				}
				else
					copy_bmp(frames.get(current_frame).data, display_img );
			}
			else
				copy_bmp(frames.get(current_frame).data, display_img );
			
			frames.get(current_frame).thumb_border();
			thumb_label.get(current_frame).repaint();
			display_label.repaint();
			set_status();
			outerpanel.repaint();
			thumbpanel.revalidate();
			thumbpanel.repaint();
			
			break;
		case "delete":
		case "Delete":
			if (JOptionPane.showConfirmDialog(this,
					"Do you really want to delete this frame?",
					"Delete Confirmation : ", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				System.out.println("Delete:" + current_frame);
				// The same index is removed from frames, thumb_label and the panel, which keeps
				// the three aligned.
				frames.remove(current_frame);
				thumb_label.remove(current_frame);
				thumbpanel.remove(current_frame);
				
				// After a delete the view moves back one frame. When frame 0 was deleted,
				// new_frame appends a blank frame at the end and the view stays at index 0, which
				// now holds the former frame 1. Deleting the only frame leaves a single blank
				// frame.
				if (current_frame>0)
				{
					current_frame--;
					frames.get(current_frame).thumb_border();
					if (onion)
					{
						if (current_frame>0)
						{
							onion_bmp(frames.get(current_frame-1).data, 
								frames.get(current_frame).data, display_img);
						}
						else
						{
							copy_bmp(frames.get(current_frame).data, display_img );
						}
					}
					else
					{
						copy_bmp(frames.get(current_frame).data, display_img );
					}
				}
				else
				{
					new_frame();
					copy_bmp(frames.get(current_frame).data, display_img );
					frames.get(current_frame).thumb_border();
				}
				thumb_label.get(current_frame).repaint();
				display_label.repaint();
				set_status();
				outerpanel.repaint();
				thumbpanel.revalidate();
				thumbpanel.repaint();
			}
			break;
		case "copy":
		case "Copy Previous":
			copy_from_previous();
			break;
		case "play":
			// stop_playback false marks playback as running. Pressing play again or stop sets it
			// back to true and re-enables the interface.
			if (stop_playback)
			{
				// The current thumbnail is regenerated before the interface is locked and the
				// Player is started with this window.
				frames.get(current_frame).make_thumb();
				thumb_label.get(current_frame).repaint();
				interfaceEnabled(false);
				stop_playback = false;
				Player p=new Player();
				p.init(this);
				p.start(); 
			} 
			else
			{
				interfaceEnabled(true);
				stop_playback = true;
			}
			break;
		case "stop":
			if (!stop_playback)
			{
				stop_playback = true;
				interfaceEnabled(true);
			}
			break;
		case "shift":
		case "Shift ...":
			// The dialog opens preset with the last accepted shift. On accept, those values are
			// stored for "Shift Again" and applied with rightColour as the colour argument.
			ShiftFrame sf = new ShiftFrame(this, shift_x, shift_y, shift_rotate);
			if (!(sf.cancel))
			{
				shift_x=sf.xdir;
				shift_y=sf.ydir;
				shift_rotate=sf.rotate;
				frames.get(current_frame).shift(sf.xdir, sf.ydir, 
						sf.rotate, rightColour.getRGB());
				copy_bmp(frames.get(current_frame).data, display_img);
				
				// Update Thumb & Panels
				frames.get(current_frame).make_thumb();
				display_label.repaint();
				thumb_label.get(current_frame).repaint();
			}
			break;
		case "Shift Again":
			frames.get(current_frame).shift(shift_x, shift_y, 
					shift_rotate, rightColour.getRGB());
			copy_bmp(frames.get(current_frame).data, display_img);
			
			// Update Thumb & Panels
			frames.get(current_frame).make_thumb();
			display_label.repaint();
			thumb_label.get(current_frame).repaint();
			
			break;
		case "pen":
			current_tool=Tools.PEN;
			break;
		case "spray":
			current_tool=Tools.SPRAY;
			break;
		case "fill":
			current_tool=Tools.FILL;
			break;
		//--- Main Menu -------------------------------------------------
		case "Debug":
			// Reports the current project properties together with the current frame's coloursUsed
			// count.
			int uc_col = frames.get(current_frame).coloursUsed();
			JOptionPane.showMessageDialog(this,
					"Width:" + width + "\nHeight:" + height + "\nFrames:"
							+ frames.size() + "\nFPS:" + fps + "\nDepth:" + depth
							+ "\nColours:" + uc_col, "Current Project",
					JOptionPane.INFORMATION_MESSAGE);
			break;
		case "About":
			JOptionPane.showMessageDialog(this, prog_name + " by " + prog_author
					+ "\n" + "\n" + prog_version + "\n" + "\n" + prog_url, "About",
					JOptionPane.INFORMATION_MESSAGE);
			break;
		case "Exit":
			// dispose fires windowClosed, which ends the process. The confirmation appears only
			// when there are unsaved changes.
			if (!(saved))
			{
				if (JOptionPane.showConfirmDialog(
						this,
						"Changes will be lost! Do you really want to exit?",
						"Exit Confirmation : ", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					dispose();
			} 
			else
				dispose();
			break;
		case "Flip":
			frames.get(current_frame).flip();
			copy_bmp(frames.get(current_frame).data, display_img );
			display_label.repaint();
			thumb_label.get(current_frame).repaint();
			break;
		case "Mirror":
			frames.get(current_frame).mirror();
			copy_bmp(frames.get(current_frame).data, display_img );
			display_label.repaint();
			thumb_label.get(current_frame).repaint();
			break;
		case "Copy To Many...":
			// Option 0 copies the current frame to every other frame, option 1 to all following
			// frames, and option 2 to the next cm.count frames.
			CopyToMany cm = new CopyToMany(this);
			if (!(cm.cancel))
			{
				switch (cm.option)
				{
				case 0: // ALL
					copy_to_all(current_frame);
					break;
				case 1: // FOLLOWING
					copy_to_following(current_frame, 0);
					break;
				case 2: // FOLLOWING N
					copy_to_following(current_frame, cm.count);
					break;
				}
			}
			break;
		case "Set Rate":
			SetFrameRate rate = new SetFrameRate(this);
			// A rate of -1 from the dialog means no change. Any other value becomes fps and marks
			// the project unsaved.
			if (!(rate.rate == -1))
			{
				System.out.println("Frame rate:" + rate.rate);
				fps=rate.rate;
				set_status();
				saved=false;
			} 
			else
				System.out.println("FPS not changed");

			break;
		case "Import Image":
			import_image();
			break;
		case "L":
			// JColorChooser returns null on cancel, which leaves the colour and button as they
			// were.
			Color SELECTEDCOLOR_L = JColorChooser.showDialog(
					this, "Choose Left Button Colour", leftColour);
			if (!(SELECTEDCOLOR_L == null))
			{
				leftColour = SELECTEDCOLOR_L;
				side_button[0].setBackground(leftColour);
			}
			break;
		case "R":
			Color SELECTEDCOLOR_R = JColorChooser.showDialog(
					this, "Choose Right Button Colour", rightColour);
			if (!(SELECTEDCOLOR_R == null))
			{
				rightColour = SELECTEDCOLOR_R;
				side_button[1].setBackground(rightColour);
			}
			break;
		case "animdev":
			break;
		case "playasia":
			break;
		case "Clear":
			// Fills the whole current frame with rightColour and refreshes the display and
			// thumbnail. No undo copy is taken first.
			clear_color(frames.get(current_frame).data, rightColour.getRGB());
			copy_bmp(frames.get(current_frame).data, display_img );
			display_label.repaint();
			
			// Update Thumb & Panels
			frames.get(current_frame).make_thumb();
			thumb_label.get(current_frame).repaint();
			
			break;
		}
	} // End Actions
	//============================================================================
	// MOUSE PRESSED
	//============================================================================
	public void mousePressed(MouseEvent e) {
		// Only presses on the canvas start a stroke. Thumbnail presses are handled on release.
		if (e.getSource() == display_label) {
			startx = e.getX();
			starty = e.getY();
			mousedown=true;
			currentMouseButton=e.getButton();
			// Snapshots the frame before any painting, so one undo reverts one whole stroke or
			// fill.
			frames.get(current_frame).to_undo();
			
			switch (current_tool)
			{
			case PEN:
				// Draws a single thickness-wide dot at the press point, once into the frame bitmap
				// and once into display_img, so the canvas matches without a full copy.
				Graphics2D g = frames.get(current_frame).data.createGraphics();

				if (currentMouseButton==MouseEvent.BUTTON1)
					g.setColor(leftColour);

				if (currentMouseButton==MouseEvent.BUTTON3)
					g.setColor(rightColour);

				g.setStroke(new BasicStroke(thickness));
				g.drawLine(startx, starty, startx, starty);
				g.dispose();
				
				g = display_img.createGraphics();

				if (currentMouseButton==MouseEvent.BUTTON1)
					g.setColor(leftColour);

				if (currentMouseButton==MouseEvent.BUTTON3)
					g.setColor(rightColour);

				g.setStroke(new BasicStroke(thickness));
				g.drawLine(startx, starty, startx, starty);
				g.dispose();

				display_label.repaint();
				saved=false;
				update_title();
				break;
				
			case SPRAY:
				Graphics2D g2;
				int rx,ry;
				
				// Scatters 10 × thickness dots. Each offset comes from nextInt(10t) - 5t. Example:
				// thickness 2 gives 20 dots with offsets from -10 to 9 on each axis.
				for (int e_count=0; e_count<(20*thickness)/2; e_count++)
				{

					rx=r.nextInt(10*thickness)-((10*thickness)/2);
					ry=r.nextInt(10*thickness)-((10*thickness)/2);
					g2 = frames.get(current_frame).data.createGraphics();

					if (currentMouseButton==MouseEvent.BUTTON1)
						g2.setColor(leftColour);

					if (currentMouseButton==MouseEvent.BUTTON3)
						g2.setColor(rightColour);
					
					g2.drawLine(startx+rx, starty+ry, 
							startx+rx, starty+ry);
					g2.dispose();
					
					g2 = display_img.createGraphics();

					if (currentMouseButton==MouseEvent.BUTTON1)
						g2.setColor(leftColour);

					if (currentMouseButton==MouseEvent.BUTTON3)
						g2.setColor(rightColour);
					
					g2.drawLine(startx+rx, starty+ry, 
							startx+rx, starty+ry);
					g2.dispose();
					
					display_label.repaint();
				}
				saved=false;
				update_title();
				break;
				
			// Fill waits for mouseReleased.
			case FILL:
				break;
			}
		} // Current Frame Label
	}
	//============================================================================
	// FILL TOOL HANDLING
	//============================================================================
	Stack<Point> fillStack = new Stack<>();
	//--- Fill Stack Check for Valid Co-ordinates -----------------------
	public boolean validCoordinates(int x, int y)
	{
		// Accepts only pixels inside the current frame's bitmap, from 0 to width - 1 and from 0 to
		// height - 1.
		boolean valid=true;
		
		if (x>=frames.get(current_frame).data.getWidth())
				valid=false;
		
		if (x<0)
			valid=false;
		
		if (y>=frames.get(current_frame).data.getHeight())
			valid=false;
		
		if (y<0)
			valid=false;
			
		return valid;
	}
	//--- Fill Stack Entry Point -----------------------
	public void fill_area(int x, int y, int old_col, int new_col)
	{
		// Nothing to change, and filling would never terminate
		if (old_col==new_col)
			return;

		// Runs a 4-neighbour flood fill. Popped points that are off the bitmap or no longer
		// old_col are dropped. Recolouring before pushing the neighbours means no pixel matches
		// twice. Only the frame bitmap changes, so the caller refreshes the display.
		fillStack.push(new Point(x,y));

		while(!(fillStack.empty()))
		{
			Point p = fillStack.pop();
			x = p.x;
			y = p.y;
			
			// Check Coordinates and Matching colour
			if (validCoordinates(x, y) && 
					frames.get(current_frame).data.getRGB(x,y)==old_col)
			{
				frames.get(current_frame).data.setRGB(x,y, new_col);
				fillStack.push(new Point(x+1, y));
				fillStack.push(new Point(x-1,y));
				fillStack.push(new Point(x,y+1));
				fillStack.push(new Point(x,y-1));
			}
		}
	}
	//============================================================================
	// MOUSE RELEASED
	//============================================================================
	public void mouseReleased(MouseEvent e)
	{
		// The button is read and reset before anything else, so later drags without a fresh press
		// have no button colour.
		int b = currentMouseButton;
		currentMouseButton=-1;
		
		if (e.getSource() == display_label)
		{
			startx = -1;
			starty = -1;
			mousedown=false;
			
			// Fill is applied on release, not on press, and only where the release is inside the
			// frame. The undo copy was already taken in mousePressed.
			if (current_tool==Tools.FILL && validCoordinates(e.getX(), e.getY()))
			{
				int f_x=e.getX();
				int f_y=e.getY();
				int p_col, new_col=-1;
				boolean has_col=false;
				
				// The colour under the release point is the one the fill replaces, compared as
				// full ARGB values.
				p_col=frames.get(current_frame).data.getRGB(f_x,f_y);
				
				if (b==MouseEvent.BUTTON1)
				{
					new_col = leftColour.getRGB();
					has_col=true;
				}
				
				if (b==MouseEvent.BUTTON3)
				{
					new_col = rightColour.getRGB();
					has_col=true;
				}
				
				if (has_col)
				{
					fill_area(f_x, f_y, p_col, new_col);
					
					if (onion)
					{
						if (current_frame>0)
						{
							onion_bmp(frames.get(current_frame-1).data, 
								frames.get(current_frame).data, display_img);
						}
						else
							copy_bmp(frames.get(current_frame).data, display_img );
					}
					else
						copy_bmp(frames.get(current_frame).data, display_img );
					
					display_label.repaint();
				}
				else
					System.out.println("Fill - No colour!?");
				
				saved=false;
				update_title();
			}
			
			// Update JLabels
			frames.get(current_frame).make_thumb();
			frames.get(current_frame).thumb_border();
			thumb_label.get(current_frame).repaint();
		} 
		else
		{
			int count=0;
			boolean called=false;
			// Finds the clicked thumbnail's index by identity. Because the lists are parallel,
			// that index is also the frame index.
			for (JLabel l : thumb_label)
			{
				if (e.getSource()==l)
				{
					System.out.println("Frame:"+count);
					called=true;
					break;
				}
				count++;
			}
			if (called==true)
			{
				// Clicking the frame that is already current does nothing.
				if (!(current_frame==count))
				{
					frames.get(current_frame).make_thumb();
					thumb_label.get(current_frame).repaint();
					current_frame = count;
					frames.get(current_frame).thumb_border();
					thumb_label.get(current_frame).repaint();
					if (onion)
					{
						if (current_frame>0)
						{
							onion_bmp(frames.get(current_frame-1).data, 
								frames.get(current_frame).data, display_img);
						}
						else
							copy_bmp(frames.get(current_frame).data, display_img);
					}
					else
						copy_bmp(frames.get(current_frame).data, display_img);
					
					display_label.repaint();
					set_status();
					outerpanel.repaint();
					thumbpanel.repaint();
				}
			}
			else
				return;
		}
	}
	//============================================================================
	// MOUSE ENTER
	//============================================================================
	public void mouseEntered(MouseEvent e) {
		// A crosshair shows while the pointer is over the canvas.
		if (e.getSource() == display_label)
			display_label.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
	}
	//============================================================================
	// MOUSE EXIT
	//============================================================================
	public void mouseExited(MouseEvent e) {
		if (e.getSource() == display_label)
			display_label.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	//============================================================================
	// MOUSE CLICK
	//============================================================================
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == display_label)
		{
			;
		}
	}
	//============================================================================
	// MOUSE DRAGGED
	//============================================================================
	public void mouseDragged(MouseEvent e)
	{
		// Only the canvas label has a motion listener, so every drag comes from the canvas.
		int p_x=e.getX();
		int p_y=e.getY();
		Graphics2D g, g2;
		int rx,ry, e_count;
		
		switch (current_tool)
		{
		case PEN:
			g = frames.get(current_frame).data.createGraphics();

			if (currentMouseButton==MouseEvent.BUTTON1)
				g.setColor(leftColour);

			if (currentMouseButton==MouseEvent.BUTTON3)
				g.setColor(rightColour);

			g.setStroke(new BasicStroke(thickness));
			
			// Joins the previous point to the current one. Together with the update to startx and
			// starty below, successive drags form one connected line.
			g.drawLine(startx, starty, p_x, p_y);
			g.dispose();
			
			g = display_img.createGraphics();

			if (currentMouseButton==MouseEvent.BUTTON1)
				g.setColor(leftColour);

			if (currentMouseButton==MouseEvent.BUTTON3)
				g.setColor(rightColour);

			g.setStroke(new BasicStroke(thickness));
			g.drawLine(startx, starty, p_x, p_y);
			g.dispose();

			display_label.repaint();
			break;
		case SPRAY:
			for (e_count=0; e_count<(20*thickness)/2; e_count++)
			{

				rx=r.nextInt(10*thickness)-((10*thickness)/2);
				ry=r.nextInt(10*thickness)-((10*thickness)/2);
				g2 = frames.get(current_frame).data.createGraphics();

				if (currentMouseButton==MouseEvent.BUTTON1)
					g2.setColor(leftColour);

				if (currentMouseButton==MouseEvent.BUTTON3)
					g2.setColor(rightColour);
				
				// The spray centres on the previous pointer position, the same pattern
				// mousePressed uses.
				g2.drawLine(startx+rx, starty+ry, 
						startx+rx, starty+ry);
				g2.dispose();
				
				g2 = display_img.createGraphics();

				if (currentMouseButton==MouseEvent.BUTTON1)
					g2.setColor(leftColour);

				if (currentMouseButton==MouseEvent.BUTTON3)
					g2.setColor(rightColour);
				
				g2.drawLine(startx+rx, starty+ry, 
						startx+rx, starty+ry);
				g2.dispose();
				
				display_label.repaint();
			}
			break;
		default:
		}
		startx=p_x;
		starty=p_y;
		
		// Any drag marks the project unsaved, whatever tool is selected.
		saved=false;
		update_title();
	}
	//============================================================================
	// MOUSE MOVED
	//============================================================================
	public void mouseMoved(MouseEvent e) {
		;
	}

	public void windowClosed(WindowEvent we)
	{
		// Disposing the main window ends the whole process.
		System.out.println("closed Main window");
		System.exit(0);
	}

	/**
	 * Listeners run before JFrame applies its default close operation, so setting it here decides
	 * this close: Yes disposes, and No or closing the question keeps the window. When there are
	 * no unsaved changes, dispose is called directly.
	 */
	public void windowClosing(WindowEvent e)
	{
		System.out.println("closing Main window");
		if (!(saved))
		{
			int i = JOptionPane.showConfirmDialog(this,
					"Changes will be lost! Do you really want to exit?",
					"Exit Confirmation : ", JOptionPane.YES_NO_OPTION);
			if (i == JOptionPane.YES_OPTION)
			{
				this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			}
			else
				if (i == JOptionPane.NO_OPTION || i == JOptionPane.CLOSED_OPTION)
				{
					this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				}
		} 
		else
			this.dispose();
	}

	public void windowDeactivated(WindowEvent e)
	{
		;
	}

	public void windowActivated(WindowEvent e)
	{
		;
	}

	public void windowDeiconified(WindowEvent e)
	{
		;
	}

	public void windowIconified(WindowEvent e)
	{
		;
	}

	public void windowOpened(WindowEvent e)
	{
		;
	}

	public static void main(String args[])
	{
		// The constructor builds and shows the window, then opens the intro.
		new Animator();
	}
}// END

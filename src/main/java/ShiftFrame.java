import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * Modal dialog for Image > Shift. The caller reads xdir, ydir, rotate and cancel after the
 * constructor returns; cancel stays true on Cancel or close.
 */
public class ShiftFrame extends JDialog implements ActionListener{

	public int xdir, ydir;
	public boolean rotate;
	public boolean cancel = true;
	
	JSpinner x_spin, y_spin;
	JCheckBox rotate_box;
	public ShiftFrame(Animator parent, int xdir, int ydir, boolean rotate){
		super(new Frame(),"Shift Frame");
		
		JPanel opt_panel = new JPanel();
		opt_panel.setBorder(new TitledBorder("Shift (pixels)"));
		opt_panel.setLayout(new GridLayout(3,2));
		
		// The last shift may be larger than a project made since; the shown start stays in range.
		x_spin = new JSpinner(new SpinnerNumberModel(Math.max(-parent.width,Math.min(xdir,parent.width)),-parent.width,parent.width,1));
		y_spin = new JSpinner(new SpinnerNumberModel(Math.max(-parent.height,Math.min(ydir,parent.height)),-parent.height,parent.height,1));
		rotate_box = new JCheckBox("Rotate (wrap around)",rotate);
		opt_panel.add(new JLabel("X"));
		opt_panel.add(x_spin);
		opt_panel.add(new JLabel("Y"));
		opt_panel.add(y_spin);
		opt_panel.add(rotate_box);
		
		show_modal(this,opt_panel,parent);
	}
	/**
	 * Adds OK and Cancel (action commands "ok" and "cancel") under the dialog's panel, then shows
	 * it application-modal, so the constructor that calls this returns once the dialog is closed.
	 * CopyToMany and SetFrameRate are built the same way.
	 */
	static <T extends JDialog & ActionListener> void show_modal(T dialog,JPanel opt_panel,Animator parent){
		dialog.setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		dialog.setResizable(false);
		
		JPanel outerpanel = new JPanel();
		outerpanel.setLayout(new BoxLayout(outerpanel,BoxLayout.PAGE_AXIS));
		outerpanel.add(opt_panel);
		
		JPanel button_panel = new JPanel();
		button_panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		for(String b : new String[]{"OK","Cancel"}){
			JButton button = new JButton(b);
			button.addActionListener(dialog);
			button.setActionCommand(b.toLowerCase());
			button_panel.add(button);
		}
		outerpanel.add(button_panel);
		
		dialog.add(outerpanel);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		
		switch(e.getActionCommand()){
		case "ok":
			xdir = (int)x_spin.getValue();
			ydir = (int)y_spin.getValue();
			rotate = rotate_box.isSelected();
			cancel = false;
			dispose();
			break;
		case "cancel":
			dispose();
			break;
		}
	}
}

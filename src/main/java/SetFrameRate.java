import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * Modal dialog for Frame > Set Rate. The caller reads rate after the constructor returns; it stays
 * -1 on Cancel or close.
 */
public class SetFrameRate extends JDialog implements ActionListener{

	public int rate = -1;
	
	JSpinner rate_spin;
	public SetFrameRate(Animator parent){
		super(new Frame(),"Set Frame Rate");
		
		JPanel opt_panel = new JPanel();
		opt_panel.setBorder(new TitledBorder("Frame Rate"));
		opt_panel.setLayout(new GridLayout(1,2));
		opt_panel.add(new JLabel("Frames per second "));
		
		// Newproject's range; a file opened at a faster rate starts the spinner at its top
		rate_spin = new JSpinner(new SpinnerNumberModel(Math.min(parent.fps,50),1,50,1));
		opt_panel.add(rate_spin);
		
		ShiftFrame.show_modal(this,opt_panel,parent);
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		
		switch(e.getActionCommand()){
		case "ok":
			rate = (int)rate_spin.getValue();
			dispose();
			break;
		case "cancel":
			dispose();
			break;
		}
	}
}

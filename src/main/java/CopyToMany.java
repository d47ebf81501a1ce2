import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * Modal dialog for Image > Copy To Many. The caller reads option (0 all other frames, 1 all
 * following frames, 2 the next count frames), count and cancel after the constructor returns;
 * cancel stays true on Cancel or close.
 */
public class CopyToMany extends JDialog implements ActionListener{

	public int option = 0;
	public int count = 1;
	public boolean cancel = true;
	
	JRadioButton choice[] = new JRadioButton[3];
	JSpinner count_spin;
	public CopyToMany(Animator parent){
		super(new Frame(),"Copy To Many");
		
		JPanel opt_panel = new JPanel();
		opt_panel.setBorder(new TitledBorder("Copy this frame to"));
		opt_panel.setLayout(new BoxLayout(opt_panel,BoxLayout.PAGE_AXIS));
		
		ButtonGroup group = new ButtonGroup();
		String opts[] = {"All other frames","All following frames","The next N frames"};
		for(int c=0; c<opts.length; c++){
			choice[c] = new JRadioButton(opts[c], c == 0);
			group.add(choice[c]);
			opt_panel.add(choice[c]);
		}
		count_spin = new JSpinner(new SpinnerNumberModel(1,1,99,1));
		opt_panel.add(count_spin);
		
		ShiftFrame.show_modal(this,opt_panel,parent);
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		
		switch(e.getActionCommand()){
		case "ok":
			for(int c=0; c<choice.length; c++){
				if(choice[c].isSelected())
					option = c;
			}
			count = (int)count_spin.getValue();
			cancel = false;
			dispose();
			break;
		case "cancel":
			dispose();
			break;
		}
	}
}

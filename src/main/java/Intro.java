import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * The start-up splash: a small undecorated window centred on the screen with the program's name,
 * description, version and author. It closes itself after about three seconds and does not block
 * the main window.
 */
public class Intro extends JWindow {

	public Intro(){
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.PAGE_AXIS));
		p.setBackground(Color.WHITE);
		p.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.BLACK),
				BorderFactory.createEmptyBorder(20, 40, 20, 40)));
		
		JLabel name = new JLabel(Animator.prog_name);
		name.setFont(new Font("Verdana", Font.BOLD, 24));
		p.add(name);
		String lines[] = {Animator.prog_desc, Animator.prog_version, "by " + Animator.prog_author};
		for(String t : lines){
			JLabel j = new JLabel(t);
			j.setFont(new Font("Verdana", Font.PLAIN, 12));
			p.add(j);
		}
		add(p);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		
		Timer t = new Timer(3000, e -> dispose());
		t.setRepeats(false);
		t.start();
	}
}

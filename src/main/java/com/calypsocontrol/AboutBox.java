/*
 * Builds a modal About dialog with no owner frame: three centered labels and an OK button in a
 * padded vertical box, sized to fit and centered on screen. Pressing OK hides it, which ends a
 * blocking setVisible(true).
 */
package com.calypsocontrol;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal About dialog: the program's name, its version and the copyright year, with an OK button
 * that closes it.
 */
public class AboutBox
    extends JDialog
    implements ActionListener
{
	private static final long serialVersionUID = 2018112101001L;

	JButton ok;

	public AboutBox(String appName, String version, String copyrightYr) {
		super((Frame) null, "About " + appName, true);

		JPanel p0 = new JPanel(null);
		// BoxLayout needs the panel it lays out, so it is set after the panel exists.
		p0.setLayout(new BoxLayout(p0, BoxLayout.Y_AXIS));
		p0.setBorder(BorderFactory.createEmptyBorder(12, 24, 12, 24));

		ok = new JButton("OK");
		ok.addActionListener(this);

		for (JComponent c : new JComponent[] {
		        new JLabel(appName),
		        new JLabel("Version " + version),
		        new JLabel("Copyright \u00a9 " + copyrightYr),
		        ok }) {
			// Each child must be centered itself for a Y-axis BoxLayout to center the column.
			c.setAlignmentX(Component.CENTER_ALIGNMENT);
			p0.add(c);
		}

		setContentPane(p0);
		pack();
		setLocationRelativeTo(null);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == ok) {
			setVisible(false);
		}
	}
}

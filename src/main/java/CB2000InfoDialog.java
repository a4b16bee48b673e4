/*
 * Besides the OK dialog, the class holds static helpers that turn an int into fixed-width decimal
 * or lowercase hex text for table-style output.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Modal dialog with only an OK button. OK disposes it, and show builds a new instance on each
 * call.
 */
public class CB2000InfoDialog
    extends JDialog
    implements ActionListener
{
	private static final long serialVersionUID = 2011102401001L;

	static final int TBL_WIDTH = 16;

	JButton ok;

	public CB2000InfoDialog(JFrame parent, String title) {
		super(parent, title, true);

		JPanel p0 = new JPanel(null);
		p0.setLayout(new BoxLayout(p0, BoxLayout.Y_AXIS));

		ok = new JButton("OK");
		ok.addActionListener(this);
		p0.add(ok);

		setContentPane(p0);
		pack();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the OK button is registered with this listener, so any event from it closes the
		// dialog.
		if (e.getSource() == ok) {
			dispose();
		}
	}

	/**
	 * Pads with leading spaces to three characters for 0..999. For example, 7 gives "  7" and 42
	 * gives " 42", while 1000 or more comes back unpadded.
	 */
	public static String formatInt3(int n) {
		String b = "";
		if (n < 100)
			b += " ";
		if (n < 10)
			b += " ";
		b += n;
		return b;
	}

	/**
	 * Zero-pads lowercase hex to four digits for 0..0xffff. For example, 0xAB gives "00ab".
	 */
	public static String formatHexInt4(int n) {
		String b = "";
		if (n < 0x1000)
			b += "0";
		if (n < 0x100)
			b += "0";
		if (n < 0x10)
			b += "0";
		b += Integer.toHexString(n);
		return b;
	}

	/**
	 * For example, 5 gives "05" and 0x3c gives "3c".
	 */
	public static String formatHexInt2(int n) {
		String b = "";
		if (n < 0x10)
			b += "0";
		b += Integer.toHexString(n);
		return b;
	}

	public static void show(JFrame parent, String title) {
		CB2000InfoDialog l_dlg =
		    new CB2000InfoDialog(parent, title);
		l_dlg.setLocationRelativeTo(parent);
		l_dlg.setVisible(true);
	}
}

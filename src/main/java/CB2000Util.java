/*
 * Main Swing window for opening a CB-2000 .cfg file, converting its data to another version and
 * saving it. A successful open fills currentData and currentFile through CB2000Data.dataFactory
 * and enables Save, Save As and Convert. Convert replaces currentData with the result of
 * convertToVersion, and save writes currentData to a file. CB2000Prefs supplies the last load and
 * save folders and the window position, which is stored when the window closes. Menu items and the
 * Convert button all route through actionPerformed, where platform actions get the first chance at
 * each event.
 */
import com.calypsocontrol.AboutBox;
import com.calypsocontrol.platformappadapter.PlatformAdapterFrame;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

public class CB2000Util
    extends PlatformAdapterFrame
{
	// ---------- Constants:
	public static final String APP_NAME = "CB-2000 Utility";
	public static final String VERSION = "1.0.0";
	public static final String COPYRIGHT_YR = "2018";
	/**
	 * Static switch read by showMessage and the dbg helpers; main sets it for -V.
	 */
	public static boolean Verbose = false;

	private static final long serialVersionUID = 2018112101001L;

	// ---------- Members:

	private CB2000Prefs prefs = null;

	/**
	 * Non-null only after a successful open. The save and convert controls are enabled only in
	 * that state, which keeps the methods that dereference it from running without data.
	 */
	private CB2000Data currentData = null;
	private File currentFile = null;
	private boolean use332mode = true;
	/**
	 * Choices for the convert dialog; doConvert parses the target version number out of the chosen
	 * entry.
	 */
	private String[] VersionList = null;

	/*
	 * All the GUI components
	 */
	JLabel l_vers;
	JButton b_convert;
	JMenuBar jMenuBar1;
	JMenu m_File;
	JMenuItem mi_Open;
	JMenuItem mi_Save;
	JMenuItem mi_SaveAs;
	JMenuItem mi_Convert;

	AboutBox aboutBox;

	// ========================================
	public CB2000Util(boolean restore_location) {
		super(APP_NAME);

		prefs = new CB2000Prefs();

		// Negative coordinates are clamped because CB2000Prefs stores each one as unsigned 16
		// bits, so -10 would read back as 65526. The flush runs here, before EXIT_ON_CLOSE ends
		// the process.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// get screen location
				Point screenPos = getLocationOnScreen();
				// fix viewable area if window has moved off the screen
				if (screenPos.x < 0)
					screenPos.x = 0;
				if (screenPos.y < 0)
					screenPos.y = 0;

				// save screen location
				prefs.setPref(CB2000Prefs.APP_LOC_key, screenPos);
				prefs.flush();
			}
		});

		VersionList = CB2000Data.getVersionList();

		JFrame.setDefaultLookAndFeelDecorated(true);

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setResizable(false);

		// A failed layout build ends the process with status 1.
		try {
			initComponents();
		}
		catch (Exception e) {
			System.err.println("Error initializing components");
			e.printStackTrace();
			System.exit(1);
		}

		// Must follow initComponents, which creates the menu items this registers on.
		initMenuItemActions();
		
		/*
		 * Initialize About dialog, enable 'About' menu item, and
		 * attach menu bar to the platform adapter.
		 */
		aboutBox = new AboutBox(APP_NAME, VERSION, COPYRIGHT_YR);
		// aboutAction, fileMenu and shortcutKeyMask belong to the inherited adapter frame, which
		// receives the menu bar after these are set.
		aboutAction = makeAction("About");
		fileMenu = m_File;
		registerWithAdapter(jMenuBar1);

		if (restore_location) {
			// getPref returns null when no position was ever saved, and the window then keeps its
			// default location.
			Point p = (Point) prefs.getPref(CB2000Prefs.APP_LOC_key);

			if (p != null) {
				setLocation(p);
			}
		}
	}

	// ========================================
	public void start() {
		/*
		 * Use invokeLater here so that we're in the swing work thread 
		 * when we make this app visible.
		 */
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				setVisible(true);
			}
		});
	}

	// ========================================
	// Platform Adapter abstract method implementations:

	@Override
	public boolean doAbout() {
		aboutBox.setResizable(false);
		aboutBox.setVisible(true);
		return true;
	}

	// Application-specific file types:
	private class AppFileFilter extends FileFilter {
		private String[] ext = { "cfg" };

		@Override
		public String getDescription() {
			return "CB-2000 config data";
		}

		@Override
		public boolean accept(File f) {
			// Directories are accepted so the chooser can navigate. The extension match is
			// case-insensitive because getFileExtension lowercases it.
			if (f != null) {
				if (f.isDirectory()) {
					return true;
				}
				String extension = getFileExtension(f);
				if (extension != null) {
					for (int i = 0; i < ext.length; i++) {
						if (extension.equals(ext[i])) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}
	
	// ------------------------------------------------------------------
	public boolean doOpen() {
		// Falls back to user.home when no folder is stored.
		String path = (String) prefs.getPref(CB2000Prefs.LOAD_PATH_key);

		JFileChooser fc = new JFileChooser(path);
		fc.setAcceptAllFileFilterUsed(false);
		fc.setFileFilter(new AppFileFilter());

		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			return finishOpen(fc);
		}
		return false;
	}

	private boolean finishOpen(JFileChooser fc) {
		String errmsg = null;
		File f = fc.getSelectedFile();
		// The folder is remembered before reading, so even a file that fails to parse updates the
		// load folder.
		prefs.setPref(CB2000Prefs.LOAD_PATH_key, f.getParent());

		try {
			FileInputStream is = new FileInputStream(f);
			try {
				// The stream is closed in finally even when parsing throws.
				currentData = CB2000Data.dataFactory(is);
			}
			finally {
				is.close();
			}

			int vers = currentData.version();

			currentFile = f;
			setAppTitle(currentFile.getName());

			/*
			 * Enable menu items:
			 */
			mi_Save.setEnabled(true);
			mi_SaveAs.setEnabled(true);
			mi_Convert.setEnabled(true);
			b_convert.setEnabled(true);

			l_vers.setText("v " + vers);

			return true;
		}

		catch (IOException e) {
			errmsg = "Error opening file: " + f.getName();
		}

		catch (Exception e) {
			errmsg = "Error in file '" + f.getName() + "': " + e.getMessage();
		}

		showMessage(errmsg, 1);
		// On failure all state is cleared and the controls disabled, so no stale data from an
		// earlier file can be saved or converted.
		currentData = null;
		currentFile = null;
		setAppTitle(" ");

		/*
		 * Disable menu items:
		 */
		mi_Save.setEnabled(false);
		mi_SaveAs.setEnabled(false);
		mi_Convert.setEnabled(false);
		b_convert.setEnabled(false);

		return false;
	}

	// ------------------------------------------------------------------
	public boolean doSave(boolean fSaveAs) {
		JFileChooser fc = null;
		File f = null;

		// Plain Save with a known file writes straight back without a chooser.
		if (!fSaveAs && currentFile != null) {
			f = currentFile;
		}
		else {
			String path = (String) prefs.getPref(CB2000Prefs.SAVE_PATH_key);

			fc = new JFileChooser(path);
			fc.setAcceptAllFileFilterUsed(false);
			fc.setFileFilter(new AppFileFilter());
			if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				f = fc.getSelectedFile();

				String ext = getFileExtension(f);

				// Forces a .cfg name. "data.txt" becomes "data.cfg", "data" becomes "data.cfg",
				// and "data.CFG" is kept as-is because its extension compares lowercased.
				if (ext == null || !ext.equals("cfg")) {
					String path2 = f.getPath();
					if (ext != null) {
						path2 = path2.substring(0, path2.length() - ext.length() - 1);
					}
					path2 = path2 + ".cfg";
					f = new File(path2);
				}

				// Cancelling the overwrite prompt returns before the save folder pref is updated.
				if ((f.exists()) &&
				    (JOptionPane.showConfirmDialog(this, 
				                                   "The file '" + f.getPath() + "" +
				                                       "' exists.\n\n" +
				                                       "Press OK to continue and " +
				                                       "overwrite the file.",
				                                   "File Exists",
				                                   JOptionPane.OK_CANCEL_OPTION)) != JOptionPane.OK_OPTION) {
					return false;
				}

				prefs.setPref(CB2000Prefs.SAVE_PATH_key, f.getParent());
			}
		}
		// f stays null when the chooser is cancelled.
		if (f != null) {
			return finishSave(f);
		}
		return false;
	}

	private boolean finishSave(File f) {
		String errmsg = null;

		try {
			FileOutputStream os = new FileOutputStream(f);
			try {
				// currentData is non-null here because the save controls are only enabled after an
				// open.
				currentData.saveData(os);
			}
			finally {
				os.close();
			}

			currentFile = f;
			setAppTitle(currentFile.getName());

			/*
			 * Disable the Save menu item:
			 */
			mi_Save.setEnabled(false);
			return true;
		}
		catch (IOException e) {
			errmsg = "Error saving file: " + f.getName();
		}

		catch (Exception e) {
			errmsg = "Error saving file '" + f.getName() + "': " + e.getMessage();
		}

		showMessage(errmsg, 1);
		return false;
	}

	// ------------------------------------------------------------------
	// Version convert method
	// ------------------------------------------------------------------
	public boolean doConvert(int vers) {
		// show convert panel

		if (0 == vers) {
			// The default choice is the last list entry, or the first one when the data is already
			// at MAX_VERSION. With four entries, index 3 is preselected.
			int n = VersionList.length - 1;
			if (currentData.version() == CB2000Data.MAX_VERSION) {
				n = 0;
			}

			String s = (String) JOptionPane.showInputDialog(this,
			                                                "Select target version",
			                                                "Convert Dialog",
			                                                JOptionPane.PLAIN_MESSAGE,
			                                                null,
			                                                VersionList,
			                                                VersionList[n]);

			if ((s != null) && (s.length() > 0)) {
				// Captures the first digit run that follows a space after leading non-digits. For
				// example, "v 12 x" gives 12. A cancelled dialog returns null and leaves vers at
				// 0.
				Pattern pattern = Pattern.compile("\\D* (\\d+).*");
				Matcher matcher = pattern.matcher(s);
				if (matcher.matches()) {
					vers = Integer.parseInt(matcher.group(1));
				}
				else {
					System.err.println("Version match failed on:" + s);
				}
			}
		}

		// A vers of 0 means no target was chosen, and converting to the current version is
		// skipped.
		if ((0 != vers) &&
		    (vers != currentData.version())) {
			try {
				// Show any warning for this conversion before converting.
				String warning = 
					CB2000Data.getConversionWarning(currentData.version(), vers);

				// The warning dialog is modal and informational, and conversion proceeds after it
				// closes.
				if (null != warning) {
					showMessage(warning, 2);
				}

				currentData = currentData.convertToVersion(vers);
				l_vers.setText("v " + currentData.version());
			}

			catch (Exception e) {
				// A null message or one under five characters is wrapped with the exception class
				// so the dialog still says what failed.
				String errmsg = e.getMessage();
				if (null == errmsg) {
					errmsg = String.format("(%s: null)", e.getClass());
				}
				else if (errmsg.length() < 5) {
					errmsg = String.format("(%s: %s)", e.getClass(), errmsg);
				}
				showMessage(("Error converting file: " + errmsg),
				            1);
				e.printStackTrace();
			} 
		}

		// Returns false on every path.
		return false;
	}

	// ========================================
	@Override
	public void actionPerformed(ActionEvent e) {
		boolean handled = false;

		// The Convert button is handled directly. Any other source goes to platformActionPerformed
		// first, and menu items are matched only if the platform did not handle the event.
		if (e.getSource() == b_convert) {
			doConvert(0);
			handled = true;
		}
		else {
			handled = platformActionPerformed(e);
		}
		if (!handled) {
			if (e.getSource() == mi_Open) {
				handled = doOpen();
			}
			else if (e.getSource() == mi_Save) {
				handled = doSave(false);
			}
			else if (e.getSource() == mi_SaveAs) {
				handled = doSave(true);
			}
			else if (e.getSource() == mi_Convert) {
				handled = doConvert(0);
			}
		}
	}

	// ========================================
	// Private methods:
	// ----------------------------------------
	private void setAppTitle(String file) {
		String s = APP_NAME;
		if (file != null) {
			s += " (" + file + ")";
		}
		setTitle(s);
	}

	// -----------------------------------------------
	private void showMessage(String m, int level) {
		if (1 == level) {
			if (Verbose) {
				System.err.println(m);
			}
			JOptionPane.showMessageDialog(this,
			                              m,
			                              "Error",
			                              JOptionPane.ERROR_MESSAGE);
		}
		else {
			if (Verbose) {
				System.out.println(m);
			}
			if (2 == level) {
				JOptionPane.showMessageDialog(this, m,
				                              "Warning",
				                              JOptionPane.WARNING_MESSAGE);
			}
			else {
				JOptionPane.showMessageDialog(this, m);
			}
		}
	}

	// ========================================
	private void initMenuItemActions() {
		mi_Open.addActionListener(this);
		mi_Save.addActionListener(this);
		mi_SaveAs.addActionListener(this);
		mi_Convert.addActionListener(this);
	}

	// ========================================
	/*
	 * Routine to initialize all the GUI components.
	 */
	private void initComponents()
	    throws Exception
	{
		// Set up the top panel with a horizontal BoxLayout

		JPanel p0 = new JPanel(null);
		p0.setLayout(new BoxLayout(p0, BoxLayout.X_AXIS));

		b_convert = new JButton("Convert");
		b_convert.addActionListener(this);
		b_convert.setEnabled(false);
		p0.add(b_convert);

		JPanel p1 = new JPanel(null);
		p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));

		l_vers = new JLabel("v -");
		p1.add(l_vers);

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(p0);
		getContentPane().add(p1);

		jMenuBar1 = new JMenuBar();
		m_File = new JMenu();
		mi_Open = new JMenuItem();
		mi_Save = new JMenuItem();
		mi_SaveAs = new JMenuItem();
		mi_Convert = new JMenuItem();

		setJMenuBar(jMenuBar1);

		m_File.setText("File");

		mi_Open.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, 0));
		mi_Open.setText("Open..");
		// The key code from the plain keystroke above is rebuilt with the platform's shortcut
		// modifier.
		mi_Open.setAccelerator(KeyStroke.getKeyStroke(mi_Open.getAccelerator().getKeyCode(), shortcutKeyMask));
		mi_Open.setEnabled(true);
		m_File.add(mi_Open);

		mi_Save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, 0));
		mi_Save.setText("Save");
		mi_Save.setAccelerator(KeyStroke.getKeyStroke(mi_Save.getAccelerator().getKeyCode(), shortcutKeyMask));
		mi_Save.setEnabled(false);
		m_File.add(mi_Save);

		mi_SaveAs.setText("Save As..");
		mi_SaveAs.setEnabled(false);
		m_File.add(mi_SaveAs);

		mi_Convert.setText("Convert..");
		mi_Convert.setEnabled(false);
		m_File.add(mi_Convert);

		jMenuBar1.add(m_File);

		pack();
	}

	// ========================================
	// Global utility methods:
	// ----------------------------------------
	public static String getFileExtension(File f) {
		String ext = null;
		if (f != null) {
			String filename = f.getName();
			int i = filename.lastIndexOf('.');
			if (i > 0 && i < filename.length() - 1) {
				ext = filename.substring(i + 1).toLowerCase();
			}
		}
		return ext;
	}

	public static void dbgPrintln(String s) {
		if (Verbose) System.out.println(s);
	}

	public static void dbgPrint(String s) {
		if (Verbose) System.out.print(s);
	}

	/**
	 * Hex dump of 16 bytes per line: a six-wide decimal offset, the hex bytes, then ASCII, with
	 * '.' for bytes outside 32..126. Because b is a signed byte, values from 0x80 up also print
	 * '.'. count is clipped to the array end, and an offset past the end prints nothing.
	 */
	public static void dbgPrintData(byte[] data, int offset, int count) {
		if (Verbose) {
			int lineCount = 0;
			int i;
			String hexLine = null;
			String printLine = null;

			if (offset < data.length) {
				if (offset + count > data.length) {
					count = data.length - offset;
				}
				for (i = 0; i < count;) {
					if (null == hexLine) {
						hexLine = String.format("%6d:", (offset + i));
						printLine = String.format(" | ");
					}
					byte b = data[offset + i];
					hexLine += String.format(" %02x", (b & 0x0ff));
					if ((32 <= b) && (b < 127)) {
						printLine += new String(data, offset + i, 1);
					}
					else {
						printLine += ".";
					}
					++i;
					++lineCount;
					if (16 == lineCount) {
						System.out.println(hexLine + printLine);
						hexLine = null;
						printLine = null;
						lineCount = 0;
					}
				}
				// Pads a short last line by three spaces per missing byte so the ASCII column
				// lines up. With count 20, the second line has 4 bytes plus 36 spaces.
				if (lineCount > 0) {
					for (; lineCount < 16; ++lineCount) {
						hexLine += "   ";
					}
					System.out.println(hexLine + printLine);
				}
			}
		}
	}

	// =====================================================
	// =====================> MAIN <========================
	// =====================================================
	public static void main(String args[]) {
		boolean opt_restore = true;
		boolean opt_verbose = false;
		int i;

		// -p skips restoring the saved position, -V enables verbose output, and -v prints the
		// version and exits. Other arguments are ignored.
		for (i = 0; i < args.length; ++i) {
			if (args[i].equals("-p")) {
				opt_restore = false;
			}
			else if (args[i].equals("-V")) {
				opt_verbose = true;
			}
			else if (args[i].equals("-v")) {
				System.out.println(String.format("Version: %s", VERSION));
				System.exit(0);
			}
		}

		CB2000Util w = new CB2000Util(opt_restore);

		if (opt_verbose) {
			CB2000Util.Verbose = true;
		}

		// Shows the window on the event dispatch thread.
		w.start();
	}
}

package com.calypsocontrol.platformappadapter;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Frame that puts the application's About action where the platform shows it: the desktop's own
 * About handler where there is one, otherwise an "About" item in the File menu.
 */
public abstract class PlatformAdapterFrame
    extends JFrame
    implements ActionListener
{
	private static final long serialVersionUID = 2018112101001L;

	// Set by the subclass before registerWithAdapter.
	protected Action aboutAction = null;
	protected JMenu fileMenu = null;

	protected int shortcutKeyMask;

	public PlatformAdapterFrame(String title) {
		super(title);
		shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
	}

	public abstract boolean doAbout();

	// An action whose events reach this frame's actionPerformed, with the action as their source.
	protected Action makeAction(String name) {
		return new AbstractAction(name) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				PlatformAdapterFrame.this.actionPerformed(
				    new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name));
			}
		};
	}

	protected void registerWithAdapter(JMenuBar menuBar) {
		setJMenuBar(menuBar);
		if (Desktop.isDesktopSupported() &&
		    Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT)) {
			Desktop.getDesktop().setAboutHandler(e -> aboutAction.actionPerformed(
			    new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "About")));
		}
		else {
			fileMenu.add(aboutAction);
		}
	}

	// Returns true when the event was the platform's own (About) and has been handled.
	protected boolean platformActionPerformed(ActionEvent e) {
		if (e.getSource() == aboutAction) {
			doAbout();
			return true;
		}
		return false;
	}
}

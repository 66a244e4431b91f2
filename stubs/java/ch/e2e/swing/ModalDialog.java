/*
 * Small working replacement of the maker's swing library (ch.e2e.swing), with the members this plug-in calls.
 */
package ch.e2e.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A modal dialog: the internal title, the subtitle and the logo above a content area, OK and Cancel below. The
 * subclasses' {@link #setLayout(LayoutManager)}, {@link #add(Component, Object)} and {@link #remove(Component)}
 * act on the content area.
 */
public class ModalDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public static final int OK_BUTTON = 1;
	public static final int CANCEL_BUTTON = 2;

	public static final int CANCEL = 0;
	public static final int OK = 1;

	private JPanel contentArea;
	private final JLabel internalTitleLabel;
	private final JLabel subtitleLabel;
	private final JButton okButton = new JButton("OK");
	private int result = CANCEL;

	/**
	 * @param buttons the buttons shown: {@link #OK_BUTTON}, {@link #CANCEL_BUTTON} or both.
	 */
	public ModalDialog(Frame owner, String title, String internalTitle, String subtitle, Icon logo, int buttons, boolean resizable) {
		super(owner, title, true);
		setResizable(resizable);
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		JPanel header = new JPanel(new BorderLayout());
		header.setBackground(Color.WHITE);
		header.setBorder(BorderFactory.createEmptyBorder(8, 11, 8, 11));
		internalTitleLabel = new JLabel(internalTitle);
		internalTitleLabel.setFont(internalTitleLabel.getFont().deriveFont(Font.BOLD));
		subtitleLabel = new JLabel(subtitle);
		JPanel titles = new JPanel(new BorderLayout());
		titles.setOpaque(false);
		titles.add(internalTitleLabel, BorderLayout.NORTH);
		titles.add(subtitleLabel, BorderLayout.SOUTH);
		header.add(titles, BorderLayout.CENTER);
		header.add(new JLabel(logo), BorderLayout.EAST);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		if ((buttons & OK_BUTTON) != 0) {
			okButton.addActionListener(e -> close(OK));
			buttonPanel.add(okButton);
			getRootPane().setDefaultButton(okButton);
		}
		if ((buttons & CANCEL_BUTTON) != 0) {
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(e -> close(CANCEL));
			buttonPanel.add(cancelButton);
		}

		contentArea = new JPanel();
		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(contentArea, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	private void close(int result) {
		this.result = result;
		setVisible(false);
	}

	/**
	 * Shows the dialog and waits until it is closed.
	 *
	 * @return {@link #OK} if the user pressed OK, else {@link #CANCEL}.
	 */
	public int showDialog() {
		result = CANCEL;
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return result;
	}

	public void setOkButtonEnabled(boolean enabled) {
		okButton.setEnabled(enabled);
	}

	public void setInternalTitle(String internalTitle) {
		internalTitleLabel.setText(internalTitle);
	}

	public void setSubtitle(String subtitle) {
		subtitleLabel.setText(subtitle);
	}

	@Override
	public void setLayout(LayoutManager layout) {
		if (contentArea == null) {
			super.setLayout(layout);
		} else {
			contentArea.setLayout(layout);
		}
	}

	@Override
	public void add(Component component, Object constraints) {
		if (contentArea == null) {
			super.add(component, constraints);
		} else {
			contentArea.add(component, constraints);
		}
	}

	@Override
	public void remove(Component component) {
		if (contentArea == null) {
			super.remove(component);
		} else {
			contentArea.remove(component);
		}
	}
}

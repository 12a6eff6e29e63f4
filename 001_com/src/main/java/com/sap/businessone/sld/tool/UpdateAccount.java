/*
 * A small Swing window collects a database username and a password typed twice, checks them, and
 * stores them. The constructor builds the frame with absolute positioning. Each widget comes from
 * a lazy getter that creates it once and caches it in its field. A click on the update button runs
 * mouseClicked. It requires matching, non-empty input and asks for confirmation. It then tests the
 * login against the JDBC URL from ParseXML through DBConnection.isConnectDB, and passes the
 * credentials to ParseXML.encrypt only after a successful connection.
 */
package com.sap.businessone.sld.tool;

import com.sap.businessone.sld.util.DBConnection;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class UpdateAccount extends JFrame implements MouseListener 
{
	private static final long serialVersionUID = 8389047160933510047L;
	private JLabel titleLabel = null;
	private JLabel usernameLabel = null;
	private JLabel passwordLabel = null;
	private JLabel cpasswordLabel = null;
	private JTextField usernameTextField = null;
	private JPasswordField passwordTextField = null;
	private JPasswordField confirmTextField = null;
	private JButton button = null;
	
	public UpdateAccount() {
		this.setBounds(300, 300, 500, 300);
		// With a null layout, each component is placed only by the setBounds call in its getter,
		// so resizing the frame does not move them.
		this.getContentPane().setLayout(null);
		this.add(getTitleLabel(), null);
		this.add(getUsernameLabel(), null);
		this.add(getUsernameTextField(), null);
		this.add(getCpasswordLabel(), null);
		this.add(getJButton(), null);
		this.add(getPasswordLabel(), null);
		this.add(getPasswordTextField(), null);
		this.add(getConfirmTextField(), null);
		this.setTitle("Update SQL server account");
		this.setVisible(true);
	}
	
	private JLabel getTitleLabel() {
		if (titleLabel == null) {
			titleLabel = new JLabel();
			titleLabel.setBounds(30, 0, 160, 80);
			titleLabel.setText("Update SQL server account");
			titleLabel.setForeground(Color.RED);
		}
		return titleLabel;
	}
	
	private JLabel getUsernameLabel() {
		if (usernameLabel == null) {
			usernameLabel = new JLabel();
			usernameLabel.setBounds(30, 30, 80, 80);
			usernameLabel.setText("username:");
		}
		return usernameLabel;
	}
	
	private JLabel getPasswordLabel() {
		if (passwordLabel == null) {
			passwordLabel = new JLabel();
			passwordLabel.setBounds(30, 60, 80, 80);
			passwordLabel.setText("password:");
		}
		return passwordLabel;
	}
	
	private JLabel getCpasswordLabel() {
		if (cpasswordLabel == null) {
			cpasswordLabel = new JLabel();
			cpasswordLabel.setBounds(30, 90, 80, 80);
			cpasswordLabel.setText("confirm:");
		}
		return cpasswordLabel;
	}
	
	private JTextField getUsernameTextField() {
		if (usernameTextField == null) {
			usernameTextField = new JTextField();
			usernameTextField.setBounds(96, 61, 160, 20);
		}
		return usernameTextField;
	}
	
	private JPasswordField getPasswordTextField() {
		if (passwordTextField == null) {
			passwordTextField = new JPasswordField();
			passwordTextField.setBounds(96, 90, 160, 20);
		}
		return passwordTextField;
	}
	
	private JPasswordField getConfirmTextField() {
		if (confirmTextField == null) {
			confirmTextField = new JPasswordField();
			confirmTextField.setBounds(96, 120, 160, 20);
		}
		return confirmTextField;
	}
	
	private JButton getJButton() {
		if (button == null) {
			button = new JButton();
			button.setBounds(30, 160, 80, 30);
			button.setText("update");
			// The frame itself is the listener, so the update logic lives in mouseClicked and the
			// other four MouseListener methods stay empty.
			button.addMouseListener(this);
		}
		return button;
	}

	public void mouseClicked(MouseEvent e) 
	{
		// The two password fields are compared as strings, and the password, the confirmation and
		// the username must each be non-empty. For example, "abc" and "abc" with username "admin"
		// passes, while "abc" and "abd" goes to the error branch.
		if (new String(passwordTextField.getPassword()).equals(new String(confirmTextField.getPassword()))
				&& !new String(passwordTextField.getPassword()).equals("")
				&& !new String(confirmTextField.getPassword()).equals("")
				&& !usernameTextField.getText().equals("")) {
			// No, Cancel or closing the dialog leaves everything unchanged.
			int res = JOptionPane.showConfirmDialog(this, "confirm update");
			if (res == JOptionPane.YES_OPTION) {
				String url = ParseXML.getJDBCURL();
				// A successful test connection is the only proof that the credentials are valid,
				// and nothing is written unless it succeeds.
				Boolean flag = DBConnection.isConnectDB(url, usernameTextField
						.getText(), new String(passwordTextField.getPassword()));
				if (flag) {
					ParseXML.encrypt(usernameTextField.getText(),
							new String(passwordTextField.getPassword()));
					JOptionPane.showMessageDialog(this, "update account successful,please restart SLD service");
					// After the credentials are stored, all three fields are cleared, leaving an
					// empty form.
					usernameTextField.setText("");
					passwordTextField.setText("");
					confirmTextField.setText("");
				} else {
					JOptionPane.showMessageDialog(this,
							"Can not connect to database,please input vaild user name and password",
							"warning", JOptionPane.ERROR_MESSAGE);
				}
			}
		} else {
			JOptionPane.showMessageDialog(this, "invaild username and password",
					"warning", JOptionPane.ERROR_MESSAGE);
			// On rejected input only the two password fields are cleared, so the username stays
			// for another try.
			passwordTextField.setText("");
			confirmTextField.setText("");
		}
	}

	public void mousePressed(MouseEvent e) 
	{
	}

	public void mouseReleased(MouseEvent e) 
	{
	}

	public void mouseEntered(MouseEvent e) 
	{
	}

	public void mouseExited(MouseEvent e) 
	{
	}
	
	/**
	 * Constructing UpdateAccount already makes the window visible, so main needs no further call.
	 */
	public static void main(String args[]) {
		new UpdateAccount();
	}
}

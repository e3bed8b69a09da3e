package com.brivonix.gigaserver.util;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.OperatorDAO;
import com.brivonix.gigaserver.bean.OperatorBean;
import com.brivonix.gigaserver.business.CommandHandler;
import com.brivonix.gigaserver.communication.Session;
import com.brivonix.gigaserver.view.MainPanel;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.vo.Operator;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.security.SecureRandom;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * This class create a modal screen to authentication Operator user.
 */

public class LoginDialog extends JDialog
{
	
	private static final long serialVersionUID = 1L;
	private MainPanel mainPanel = null;
	private JPanel jContentPane = null;
	private JLabel nameLabel = null;
	private JLabel passwordLabel = null;
	private JLabel forgotPassLabel = null;
	private JLabel errorMensage = null;
	private JTextField nameTextField = null;
	private JPanel okCancelPanel = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private JPanel emptyPanel = null;
	private JPasswordField passwordField = null;
	/**
	 * This is static, so every LoginDialog shares one name/password pair. initialize and
	 * clearFields reset both slots to null.
	 */
	private static String[] nameAndPassword = new String[2];
	private static final int USER_INDEX = 0;
	private static final int PASSWORD_INDEX = 1;
	private JLabel imageLabel = null;
	/**
	 * Each dialog has its own Session, and a successful login stores the operator here.
	 */
	private Session _session = new Session();
	private OperatorBean _bean = new OperatorBean();
	private CommandHandler _commandHandler = null;

	/**
	 * Constructor giving the parent MainPanel; builds and shows the modal login screen.
	 * 
	 * @param mainPanel
	 *            Window to be the parent
	 */
	public LoginDialog(MainPanel mainPanel)
	{
		// The owner is a new hidden Frame, not mainPanel. mainPanel is only used as the parent of
		// message boxes.
		super(new Frame(), BundleUtil.getString("ipass.title.login"));
		setModal(true);
		this.mainPanel = mainPanel;
		_commandHandler = new CommandHandler();
		initialize();
	}
	
	/**
	 * Skips initialize, so no components exist and the dialog is never shown. Methods that touch
	 * the labels or fields, such as clearFields and closeDialog, would meet nulls on this
	 * instance.
	 */
	public LoginDialog(MainPanel mainPanel, boolean mock)
	{
		this.mainPanel = mainPanel;
		_commandHandler = new CommandHandler();
	} 
	
	/**
	 * Initial method of a userLoginScreen,The above components used in this
	 * method.
	 *
	 */
	private void initialize()
	{
		nameAndPassword[USER_INDEX] = null;
		nameAndPassword[PASSWORD_INDEX] = null;		
		setSize(451, 215);
		// Centres the dialog on screen. It must follow setSize so the centring uses the final
		// size.
		setLocationRelativeTo(null);
		setContentPane(getJContentPane());
		setResizable(false);
		// The dialog is modal, so this call blocks until the dialog is hidden. The constructor
		// returns only after a login or cancel, and the next line runs only then.
		setVisible(true); 
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

	}
	
	/**
	 * Return the JPanel object that corresponds to the contentpane screen.
	 * 
	 * @return javax.swing.JPanel, JPanel object that corresponds to the content
	 *         pane screen.
	 *         
	 */
	private JPanel getJContentPane()
	{
		if (jContentPane == null)
		{
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.gridx = 0;
			gridBagConstraints12.gridheight = 3;
			gridBagConstraints12.insets = new Insets(0, 15, 0, 0);
			gridBagConstraints12.gridy = 1;
			imageLabel = new JLabel();
			imageLabel.setText("");
			// The path is relative to the working directory.
			imageLabel.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().createImage("images/icon_login.png")));

			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.fill = GridBagConstraints.BOTH;
			gridBagConstraints21.gridy = 2;
			gridBagConstraints21.weightx = 1.0;
			gridBagConstraints21.insets = new Insets(5, 5, 5, 15);
			gridBagConstraints21.gridx = 2;
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 1;
			gridBagConstraints11.gridy = 5;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 1;
			gridBagConstraints4.gridwidth = 2;
			gridBagConstraints4.fill = GridBagConstraints.BOTH;
			gridBagConstraints4.insets = new Insets(0, 5, 0, 15);
			gridBagConstraints4.gridy = 4;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			gridBagConstraints2.gridy = 1;
			gridBagConstraints2.weightx = 1.0;
			gridBagConstraints2.insets = new Insets(5, 5, 5, 15);
			gridBagConstraints2.gridx = 2;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 1;
			gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints1.fill = GridBagConstraints.BOTH;
			gridBagConstraints1.gridy = 2;
			passwordLabel = new JLabel();
			passwordLabel.setText(BundleUtil.getString("ipass.label.password"));
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.gridy = 1;
			nameLabel = new JLabel();
			nameLabel.setText(BundleUtil.getString("ipass.label.login"));
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 1;
			gridBagConstraints6.gridy = 6;
			gridBagConstraints6.gridwidth = 2;
			gridBagConstraints6.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints6.fill = GridBagConstraints.BOTH;
			errorMensage = new JLabel();
			errorMensage.setFont(getFontErrorMensage());
			errorMensage.setForeground(Color.RED);
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.gridx = 1;
			gridBagConstraints7.gridy = 3;
			gridBagConstraints7.gridwidth = 2;
			gridBagConstraints7.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints7.fill = GridBagConstraints.BOTH;
			forgotPassLabel = new JLabel();
			forgotPassLabel.setText("<html><u>"+BundleUtil.getString("ipass.label.forget.password")+"</u></html>?");
			forgotPassLabel.setForeground(Color.BLUE.darker());
			forgotPassLabel.setToolTipText(BundleUtil.getString("ipass.label.forget.password"));
			forgotPassLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			// Only a click acts; it starts the password reset for the typed name.
			forgotPassLabel.addMouseListener(new MouseListener() { public void mouseReleased(MouseEvent arg0) {}
			public void mousePressed(MouseEvent arg0) {}
			public void mouseExited(MouseEvent arg0) {}
			public void mouseEntered(MouseEvent arg0) {}

			public void mouseClicked(MouseEvent arg0) { 
				sendNewPassword();
			}});
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(nameLabel, gridBagConstraints);
			jContentPane.add(passwordLabel, gridBagConstraints1);
			jContentPane.add(errorMensage, gridBagConstraints6);
			jContentPane.add(forgotPassLabel, gridBagConstraints7);
			jContentPane.add(getNameTextField(), gridBagConstraints2);
			jContentPane.add(getOkCancelPanel(), gridBagConstraints4);
			jContentPane.add(getEmptyPanel(), gridBagConstraints11);
			jContentPane.add(getPasswordField(), gridBagConstraints21);
			jContentPane.add(imageLabel, gridBagConstraints12);
		}

		return jContentPane;
	}
	
	/**
	 * Return the JTextField that have a name component of a Operator,
	 * and necessary to insert the name in AuthentimationOperatorScreen.
	 * 
	 * @return JTextField that have a name component of a Operator.
	 *      
	 */
	private JTextField getNameTextField()
	{
		if (nameTextField == null)
		{
			nameTextField = new JTextField();
		}
		return nameTextField;
	}

	/**
	 * Return the JPanel object that have two buttons. cancel a OK button.
	 * 
	 * @return JPanel, JPanel object that have two buttons.
	 *     
	 */
	private JPanel getOkCancelPanel()
	{
		if (okCancelPanel == null)
		{
			okCancelPanel = new JPanel();
			okCancelPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			okCancelPanel.setPreferredSize(new Dimension(200, 32));
			// Cancel is added first, so with right alignment OK sits at the far right.
			okCancelPanel.add(getCancelButton());
			okCancelPanel.add(getOkButton());
		}
		return okCancelPanel;
	}

	/**
	 * Return the JButton that execute the OkAction.
	 * 
	 * @return JButton Component that
	 *         In this object is added an ActionListener that call the method
	 *         okClick.
	 *         
	 */
	private JButton getOkButton()
	{

		if (okButton == null)
		{
			okButton = new JButton();
			okButton.setText(BundleUtil.getString("ipass.label.ok"));
			okButton.setIcon(new ImageIcon("images/btn_ok_16x16.png"));
			okButton.setPreferredSize(new Dimension(100, 25));
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					okClick();
				}
			});
		}
		return okButton;
	}

	/**
	 * Fill in a vector with the data of <b>user</b> and <b>Password</b>
	 * and call the method <i>checkUser()</i> for authentication.
	 * <p>
	 * if the Password field is empty the program will show a error mensage and
	 * insert the focus in this field.
	 * <p>
	 * if the user field is empty the program will insert the focus in
	 * this field and show a error mensage.
	 * 
	 * @see checkUser()
	 */
	private void fillVector()
	{
		// Emptiness is tested on the trimmed name, but the name is stored untrimmed. A password of
		// spaces passes, since only its length is checked.
		if (!getNameTextField().getText().trim().equals(""))
		{
			nameAndPassword[USER_INDEX] = new String(getNameTextField().getText());
			char[] password = getPasswordField().getPassword();
			if (password.length != 0) // test if  the password field is empty or not
			{
				nameAndPassword[PASSWORD_INDEX] = new String(password);
				checkUser();
			}
			else
			{
				JOptionPane.showMessageDialog(mainPanel, BundleUtil.getMsg("ipass.msg.fillFieldPassword"), BundleUtil.getString("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
				focus(getPasswordField());
			}
		}
		else
		{
			JOptionPane.showMessageDialog(mainPanel, BundleUtil.getMsg("ipass.msg.fillFieldLogin"), BundleUtil.getString("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
			focus(getNameTextField());
		}
	}

	
	/**
	 * Logs in as the "admin" Operator using the password stored in the data base.
	 * <p>
	 * On success the menu of the mainPanel is enabled and this screen is hidden,
	 * otherwise a error mensage is showed.
	 * 
	 * @see mainPanel
	 */
	public void autoLogin() {
		
		// The user name "admin" is fixed here, and the typed fields are not read.
		Operator operator = new Operator();
		OperatorDAO dao = new OperatorDAO();
		operator.setUserName("admin");
		
		try {
			// Takes the first matching operator. An empty list throws IndexOutOfBoundsException,
			// which this catch does not handle.
			Operator operatorRetrieve = (Operator)dao.list(operator).get(0);
			
			// The stored password is Base64-decoded before it is sent to login. The String is
			// built with the platform default charset.
			operator.setPassword(new String(new Base64Encoder().decode(operatorRetrieve.getPassword())));
			Package response = (Package)_bean.login(operator, _session);
			
			if (response != null && response.getType().equals(TypeResponseEnum.SUCCESS)){
				
				// The response operator is used only for its level. The session below is given the
				// operator built here.
				Operator loggedOperator = (Operator)response.getObject();
				
				// Only level id 1 enters. Any other level, or none, shows onlyAdminOperator and
				// leaves the dialog open.
				if (loggedOperator != null && loggedOperator.getLevelId() != null &&
						loggedOperator.getLevelId().equals(1)){
					//Only Adminst can access the system
	                _session.setOperator(operator);
	                setVisible(false);				
					mainPanel.enableMenu(true);
				}else{
					JOptionPane.showMessageDialog(mainPanel, BundleUtil.getMsg("ipass.msg.onlyAdminOperator"),
							BundleUtil.getString("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
				}
			}else{
 
				JOptionPane.showMessageDialog(mainPanel, BundleUtil.getMsg("ipass.msg.operatorError"),
						BundleUtil.getString("ipass.title.error"), JOptionPane.ERROR_MESSAGE);

				// A failed login empties both fields and refocuses the name field.
				clearFields();
			}
		} catch (DAOException e) {
			// A DAO failure is reported with the same message as a non-admin operator.
			JOptionPane.showMessageDialog(mainPanel, BundleUtil.getMsg("ipass.msg.onlyAdminOperator"),
					BundleUtil.getString("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/*
	 * Verify the typed name and password; only an administrator Operator may log in.
	 */
	private void checkUser()
	{
		Operator operator = new Operator();
		operator.setUserName(nameAndPassword[USER_INDEX]);
		operator.setPassword(nameAndPassword[PASSWORD_INDEX]);
		// Same rules as autoLogin: success needs a SUCCESS response and level id 1, and the
		// session keeps the operator built here.
		Package response = (Package)_bean.login(operator, _session);
		
		if (response != null && response.getType().equals(TypeResponseEnum.SUCCESS)){
			
			Operator loggedOperator = (Operator)response.getObject();
			
			if (loggedOperator != null && loggedOperator.getLevelId() != null &&
					loggedOperator.getLevelId().equals(1)){
				//Only Adminst can access the system
                _session.setOperator(operator);
                setVisible(false);				
				mainPanel.enableMenu(true);
			}else{
				JOptionPane.showMessageDialog(mainPanel, BundleUtil.getMsg("ipass.msg.onlyAdminOperator"),
						BundleUtil.getString("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
			}
		}else{

			JOptionPane.showMessageDialog(mainPanel, BundleUtil.getMsg("ipass.msg.operatorError"),
					BundleUtil.getString("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
			
			clearFields();
		}
	}
	
	/**
	 * Return the JButton that close the userLoginScreen screen and return to main screen.
	 *@return JButton Component that
	 *In this object is added an ActionListener that call the method
	 *closeDialog, which sets the property _isLogin of mainPanel to
	 *<b>false</b>
	 */
	private JButton getCancelButton()
	{
		if (cancelButton == null)
		{
			cancelButton = new JButton();
			cancelButton.setText(BundleUtil.getString("ipass.label.cancel"));
			cancelButton.setPreferredSize(new Dimension(100, 25));
			cancelButton.setIcon(new ImageIcon("images/btn_cancel_16x16.png"));
			cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					closeDialog();
				}
			});
		}
		return cancelButton;
	}
	
	private JPanel getEmptyPanel() {
		if (emptyPanel == null) {
			emptyPanel = new JPanel();
			emptyPanel.setLayout(new GridBagLayout());
		}
		return emptyPanel;
	}
	

	/*
	 * Method to execute when action the button OK
	 */
	protected void okClick() {
		// fillVector runs synchronously on this thread, message dialogs included, so the default
		// cursor returns only after it finishes.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		fillVector();
		setCursor(Cursor.getDefaultCursor());
	}

	/*
	 * Method to get out and close the current LoginDialog 
	 */
	private void closeDialog()
	{
		// Hides without disposing, so the same dialog can be shown again. Field contents are kept;
		// only the error text is cleared.
		errorMensage.setText("");
		setVisible(false);
		mainPanel._isLogin = false;
	}

	/**
	 * JDialog's constructor calls this before this class's fields are set, so it must not use
	 * them. The listeners reach them only when a key is pressed. Escape cancels and Enter triggers
	 * OK anywhere in the window.
	 */
	@Override
	protected JRootPane createRootPane()
	{
		ActionListener actionListenerEsc = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				closeDialog();
			}
		};
		
		ActionListener actionListenerOk = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				okClick();
			}
		};
		
		KeyStroke strokeEsc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		KeyStroke strokeOk = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(actionListenerEsc, strokeEsc, JComponent.WHEN_IN_FOCUSED_WINDOW);
		rootPane.registerKeyboardAction(actionListenerOk, strokeOk, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

	private JPasswordField getPasswordField() {
		if (passwordField == null) {
			passwordField = new JPasswordField();
		}
		return passwordField;
	}

	private Font getFontErrorMensage() {
		// Builds a new font on each call; it is used once when the panel is built.
		return new Font("Serif", Font.BOLD, 20);
	}

	public void clearFields()
	{	
		// Needs the components built by initialize.
		errorMensage.setText(null); 
		nameTextField.setText(null);
		passwordField.setText(null); 
		nameAndPassword[USER_INDEX] = null;
		nameAndPassword[PASSWORD_INDEX] = null;		
		nameTextField.requestFocusInWindow();
	}
	
	private void sendNewPassword() {
		
		if(validateTextFieldRequired(nameTextField)){
			forgotPassLabel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// "admin" in any letter case, even with surrounding spaces, is refused here and gets a
			// warning instead.
			if(!nameTextField.getText().trim().toLowerCase().equals("admin")){
				// Only YES proceeds; NO and CANCEL both do nothing.
				int option = JOptionPane.showConfirmDialog(this, BundleUtil.getMsg("ipass.msg.confirm.change.password"), BundleUtil.getString("ipass.title.confirm"), JOptionPane.YES_NO_CANCEL_OPTION);
				if(option == JOptionPane.YES_OPTION){
					Operator op = new Operator();
					op.setUserName(nameTextField.getText()); 
					 
					// A 12-digit numeric password; changePassword chooses the one it mails and stores itself
					SecureRandom random = new SecureRandom();
					String pass = new String(); 
					// Digits are appended as text, so leading zeros are kept and the length is
					// always 12.
					for(int i = 0; i < 12; i++)
						pass += Integer.toString(random.nextInt(10)); 
					op.setPassword(pass);
					 
					Package pkg = _commandHandler.changePassword(op);
					// Only the key "success" counts as success. The success message shows
					// pkg.getObject() as its argument.
					if(pkg.getKeyMsg().equals("success")){
						JOptionPane.showMessageDialog(this, 
							BundleUtil.getMsg("ipass.operator.passwordChange.success", new Object[] {pkg.getObject()}),
							BundleUtil.getString("ipass.title.confirm"), JOptionPane.INFORMATION_MESSAGE);
					}else
						JOptionPane.showMessageDialog(this, 
								BundleUtil.getMsg("ipass.operator.passwordChange.error"),
								BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
				}
			}else
				JOptionPane.showMessageDialog(this, 
						BundleUtil.getMsg("ipass.msg.login.admin.invalid"),
						BundleUtil.getMsg("ipass.title.warnning"), JOptionPane.WARNING_MESSAGE);}
		// This is reached on every path, including a blank name.
		forgotPassLabel.setCursor(Cursor.getDefaultCursor());
	}
	
	/**
	 * On success the field is rewritten with its trimmed text. A blank field is emptied, focused
	 * and marked red.
	 */
	public boolean validateTextFieldRequired(JTextField field ){
		String text = field.getText();
		if(field.getText() != null && !text.trim().isEmpty()){
			field.setText(text.trim());
			return true;
		}else{
			field.setText("");
			focus(field);
		}
			
		return false;
	}
	
	/**
	 * Each call adds another FocusListener, and every one of them sets the grey border when focus
	 * leaves.
	 */
	public void focus(final JComponent field){
		field.addFocusListener(new FocusListener() {
			
			public void focusLost(FocusEvent arg0) {
				field.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, new Color(171, 173, 179)));
			}
			
			@Override
			public void focusGained(FocusEvent arg0) {
			}
		});
		field.requestFocus(true);
		// The border is set after requesting focus, so the red border stays until focus leaves the
		// field.
		field.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, Color.red));
	}
}

/*
 * Builds the server's main window around one MainPanel and takes over how it closes. Pressing F1
 * opens the manual file named in the bundle, and an error dialog is shown if that fails. The close
 * button asks for confirmation, and on a yes the panel is stopped and the process exits. Closing
 * is refused with a warning while the panel reports no login on a first run.
 */
package com.brivonix.gigaserver.view;

import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;

import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class MainFrame extends JFrame {

       private static final long serialVersionUID = 5616279768464708029L;

       private MainPanel _mainPanel = null;
       
       /**
       * Creates a new main frame
       */
       public MainFrame() {
              initialize();
              // The frame is made focusable so its key listener receives the F1 press.
              requestFocus();
       }
       
      /**
       * Initializes frame
       */
       private void initialize() {
       	setFocusable(true);
              setTitle(BundleUtil.getMsg("ipass.title.server"));
              setIconImage(new ImageIcon("images/favicon.png").getImage());
              
              // Nothing happens automatically on close; the window listener below decides whether
              // to exit.
              setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
              
             getContentPane().add(getMainPanel());

              setResizable(false);
              pack();
              setLocationRelativeTo(this);
              // These UIManager keys are global, so every option pane shown afterward uses these
              // button labels.
              UIManager.put("OptionPane.yesButtonText", BundleUtil.getMsg("ipass.btn.yes"));
              UIManager.put("OptionPane.noButtonText", BundleUtil.getMsg("ipass.btn.no"));
              UIManager.put("OptionPane.cancelButtonText", BundleUtil.getMsg("ipass.btn.cancel"));
              
              //Listener responsavel por abrir o manual no atalho F1.
              addKeyListener(new KeyListener() {
            	  
            	  public void keyTyped(KeyEvent e) {
            	  }

            	  public void keyReleased(KeyEvent e) {
            	  }

            	  public void keyPressed(KeyEvent e) {
            		  if (e.getKeyCode() == KeyEvent.VK_F1) {
            			  try {
            				  Desktop.getDesktop().open(new File((BundleUtil.getString("ipass.manual.filePath"))));
            			  } catch (Exception e1) {
            				  Log.LOGGER.error("Help file not found.", e1);
            				  JOptionPane.showMessageDialog(MainFrame.this, BundleUtil.getMsg("ipass.manual.fileNotFound"), BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
            			  }
            		  }
            	  }
              });

              addWindowListener(new WindowAdapter() {
            	  
            	  public void windowClosing(WindowEvent e) {

            		  // Only the case of no login on a first run blocks exit outright; every other
            		  // case asks the user.
            		  if (!getMainPanel()._isLogin && getMainPanel()._isFirst) {
            			  JOptionPane.showMessageDialog(MainFrame.this, BundleUtil.getMsg("ipass.server.exit.not.login"), BundleUtil.getMsg("ipass.title.warnning"),
            					  JOptionPane.WARNING_MESSAGE);
            		  } else {
            			  int answer = JOptionPane.showConfirmDialog(MainFrame.this, BundleUtil.getMsg("ipass.server.exit.confirm"), BundleUtil.getMsg("ipass.title.confirm"),
            					  JOptionPane.YES_NO_OPTION);
            			  if (answer == JOptionPane.YES_OPTION) {
            				  getMainPanel().stop(true);
            				  Log.LOGGER.info("End Server : " + BundleUtil.getString("ipass.version"));
            				  System.exit(0);
            			  }
            			  // Runs when exit is declined, putting focus back on the frame so F1
            			  // keeps working.
            			  requestFocus();
            		  }
            	  }
              });
       }
       
       public MainPanel getMainPanel() {
    	   // Created on first use and reused afterward, so the content pane and the close handler
    	   // always see the same panel.
    	   if (_mainPanel == null) {
    		   _mainPanel = new MainPanel();
    	   }
    	   return _mainPanel;
       }
}

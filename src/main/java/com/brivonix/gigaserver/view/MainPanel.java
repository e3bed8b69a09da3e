/*
 * Builds the server window's Swing panel: a toolbar of login, backup, restore, DynDNS, config and
 * help buttons, a controller table above a message console, and a footer holding a start/stop
 * button. Construction lays out the panel and then, if the database connection is open, registers
 * this panel as the SocketContainer singleton's controller monitor and loads the controllers.
 * Starting runs a SocketServer on its own thread and waits up to ten seconds; only if the server
 * reports ready does it start the controllers, visit validation, DynDNS updates and the scheduled
 * backup. Stopping undoes these and closes the database connection, and login and logout enable or
 * disable the restricted controls.
 */
package com.brivonix.gigaserver.view;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.giga.connection.ConnectionFactoryException;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.communication.SocketServer;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.control.ManualBackup;
import com.brivonix.gigaserver.control.RestoreDialog;
import com.brivonix.gigaserver.control.ScheduledBackup;
import com.brivonix.gigaserver.control.ScheduledBackupRoutine;
import com.brivonix.gigaserver.control.VisitsValidate;
import com.brivonix.gigaserver.interfaces.DataBaseStatusChanged;
import com.brivonix.gigaserver.main.DynDnsUpdater;
import com.brivonix.gigaserver.util.LoginDialog;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

/**
 * Main panel of the server form.
 * 
 */
public class MainPanel extends JPanel implements DataBaseStatusChanged,
		ControllerMonitor {

	private static final long serialVersionUID = -3475370191805813942L;
	/**
	 * Static so fireTableChanged can reach it without an instance; each panel assigns it when it
	 * first builds its table, so the last panel built wins.
	 */
	private static ControllerTable _controllerTable = null;
	private JButton _btnStartAndStop = null;
	private ImageIcon _start = null;
	private ImageIcon _stop = null;
	/**
	 * Written only by changeIcon: true after a successful start, false after a stop; the
	 * start/stop button reads it to choose which action to run.
	 */
	private boolean _isRunning = false;
	/**
	 * Created by start and reused by later starts; stop sets it back to null so the next start
	 * builds a fresh server.
	 */
	private SocketServer _socketServer = null;
	private VisitsValidate _visitValidator = null;
	private JScrollPane _tablePanel = null;
	private JPanel _buttonPanel = null;
	private JPanel _centerPanel = null;
	private JScrollPane _listPanel = null;
	private JTextArea _console = null;
	private JButton _dynDNSButton = null;
	private JButton _sigmaConfigButton = null;
	private JButton _helpButton = null;
	private JButton _btnManualBkp = null;
	private JButton _btnTaskBkp = null;
	private JButton _btnRestoreDb = null;
	private JToolBar _toolBar = null;
	private DynDNSDialog _dynDNSDialog = null;
	private SigmaConfigDialog _sigmaConfigDialog = null;
	private ScheduledBackupRoutine _scheduledBackup = null;
	private ManualBackup _manualBackupForm = null;
	private ScheduledBackup _scheduledBkpDialog = null;
	private RestoreDialog _restoreDialog = null;
	private SimpleDateFormat _dateformat = null; 
	private JButton _buttonLogin = null;
	private JButton _buttonLogout = null;
	/**
	 * True while logged in; enableLogoutButton sets and clears it.
	 */
	public boolean _isLogin = false;
	/**
	 * Set on the first login and never cleared in this class.
	 */
	public boolean _isFirst = false;
	/**
	 * Created lazily by getDynDnsUpdater or startDynDnsUpdater; stopDynDnsUpdater drops it, so a
	 * later start gets a new instance.
	 */
	private DynDnsUpdater _dynDnsUpdater;

	public MainPanel() {
		// Console prefix: day/month and time to milliseconds in square brackets, followed by a
		// space.
		_dateformat = new SimpleDateFormat("[dd/MM - HH:mm:ss.SSS] ");
		initialize();
	}
	
	private void initialize() {
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(800, 600));
		// The center panel is built before the connection check, so _controllerTable and _console
		// already exist when the monitor is registered and callbacks such as updateControllerList
		// or addControllerMsg can arrive.
		add(getToolBar(), BorderLayout.NORTH);
		add(getCenterPanel(), BorderLayout.CENTER);
		add(getBottomPanel(), BorderLayout.SOUTH);
		
		try {
			if (!ConnectionFactory.getInstance().getConnection().isClosed() ) {
				// Registering before verifyVersion and loadAllControllers means any monitor
				// callbacks those calls make reach this panel.
				SocketContainer.getInstance().setControllerMonitor(this);
				
				SocketContainer.getInstance().verifyVersion();
				
				SocketContainer.getInstance().loadAllControllers();
			}
		} catch (SQLException e) {
			// A failing isClosed check is only logged, so the panel still appears, just without
			// loaded controllers.
			Log.LOGGER.warn("Exception", e);
		} catch (ConnectionFactoryException e) {
			// A connection factory failure is treated as fatal: after the error dialog the JVM
			// exits with status 1.
			JOptionPane.showMessageDialog(this, BundleUtil.getMsg("ipass.database.conn.error"),
								BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
			Log.LOGGER.warn("Exception: ", e);
			System.exit(1);
		}
	}
	
	/**
	 * Bottom Panel to images
	 * @return
	 */
	private JPanel getBottomPanel() {
		// Built once; the start/stop button starts disabled and is enabled only by
		// enableMenu(true) after login.
		if (_buttonPanel == null) {

			_btnStartAndStop = new JButton();
			_btnStartAndStop.setEnabled(false);
			_start = new ImageIcon("images/play.png");
			_stop = new ImageIcon("images/stop.png");
			_btnStartAndStop.setIcon(_start);
			_btnStartAndStop.setToolTipText(BundleUtil.getMsg("ipass.server.start"));
			_btnStartAndStop.setPreferredSize(
					new Dimension(_start.getIconWidth(),
							_start.getIconHeight()));
			_btnStartAndStop.setOpaque(false);
			// A fully transparent background with no border leaves only the icon visible.
			_btnStartAndStop.setBackground(new Color(255, 255, 255, 0));
			_btnStartAndStop.setBorder(null);

			// Runs on the event thread, so the wait cursor covers start, which can block for up to
			// ten seconds; stop(false) asks the user for confirmation first.
			_btnStartAndStop.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					//create a clockwise when press the button.
					MainPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					
					if (!_isRunning) {
						start();
					} else {
						stop(false);
					}

					//restore cursor.
					MainPanel.this.setCursor(Cursor.getDefaultCursor());
					//fire FOCUS GAINED;
					MainPanel.this.getParent().getParent().getParent().getParent().requestFocus();
				}
			});

			// The footer image is reloaded from disk on every paint and drawn 12 pixels above the
			// panel's top edge, behind the button.
			_buttonPanel = new JPanel() {
				private static final long serialVersionUID = 1L;

				@Override
				public void paintComponent(Graphics g) {
					super.paintComponent(g);
					Image image = new ImageIcon("images/FooterServerGiga.png")
							.getImage();

					g.drawImage(image, 0, -12, this);
				}
			};
			_buttonPanel.add(_btnStartAndStop);
		}
		return _buttonPanel;
	}

	/**
	 * Starts the socket server and, when it is ready, the controllers,
	 * the visit validator, the DynDNS updater and the scheduled backup.
	 */
	public synchronized void start() {
		Log.LOGGER.info("Start server.");
		
		try {
			// When the connection is already closed, start does nothing and shows no message.
			if (!ConnectionFactory.getInstance().getConnection().isClosed() ) {
				if (_socketServer==null) {
					_socketServer = new SocketServer(this);
				}
				// wait needs the monitor of this panel; the block re-enters the lock start already
				// holds. wait(10000) releases it, so the server thread or synchronized callbacks
				// can run meanwhile, and it returns after ten seconds even if nothing notifies.
				synchronized (this) {
					// A new thread is started on each start, even when the SocketServer instance
					// is reused.
					new Thread(_socketServer).start();
					try {
						wait(10000);
					} catch (InterruptedException e) {
						Log.LOGGER.warn("Exception: " + e.getMessage(), e);
					}
				}
				//check if connection was successful, otherwise, show a
				// warning message
				if (_socketServer.isReady()) {
					// Connect to all controllers.
					SocketContainer.getInstance().setIsServerConnected(true);
					// The server-connected flag is set before the controllers are started.
					SocketContainer.getInstance().startAllControllers();
					
					// Start visit validation;
					startVisitValidator();
					startDynDnsUpdater();
					// Marks the server as running and swaps in the stop icon; on the failure
					// branch below _isRunning stays false.
					changeIcon(false);
					
					// Start scheduled backup ;
					if (_scheduledBackup==null) {
						// Created once and its timer restarted on every successful start; stop
						// only stops the timer.
						_scheduledBackup = new ScheduledBackupRoutine();
					}
					_scheduledBackup.startTimer();
				} else {
					// Reached when the server is not ready when the wait ends, whether by timeout
					// or by notify; the debug log assumes the port is taken.
					JOptionPane.showMessageDialog(this, BundleUtil.getMsg("ipass.startService.error"),BundleUtil.getMsg("ipass.title.warning"), JOptionPane.INFORMATION_MESSAGE);
					Log.LOGGER.debug("Address already in use.");	
				}
			}
		} catch (SQLException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} catch (ConnectionFactoryException e) {
			JOptionPane.showMessageDialog(this, BundleUtil.getMsg("ipass.database.conn.error"),
					BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
	}
	
	/**
	 * stopVisitValidator only stops the timer, so the same validator is reused and restarted here.
	 */
	public void startVisitValidator() {
		if (_visitValidator==null) {
			_visitValidator = new VisitsValidate();
		} 
		
		_visitValidator.startTimer();
	}
	
	/**
	 * The updater is run on a new thread each call; it is reused unless stopDynDnsUpdater has
	 * dropped it.
	 */
	public void startDynDnsUpdater() {
		if (_dynDnsUpdater==null) {
			_dynDnsUpdater = new DynDnsUpdater();
		}
		new Thread(_dynDnsUpdater).start();
	}
	
	
	
	/**
	 * @param isExit true to stop without asking for confirmation
	 * 
	 */
	public void stop(boolean isExit) {
		// Does nothing unless the server is running, so repeated or exit-time calls are harmless
		// no-ops.
		if (_isRunning) {
			// -1 is not YES_OPTION, so when the dialog is skipped only isExit lets the block run.
			int answer = -1;
			if (!isExit) {
				answer = JOptionPane.showConfirmDialog(this,BundleUtil.getMsg("ipass.server.stop.confirm"),BundleUtil.getMsg("ipass.title.confirm"),JOptionPane.YES_NO_OPTION);
			}
			
			// Choosing No or closing the dialog leaves everything running.
			if ( (answer==JOptionPane.YES_OPTION) || isExit) {
				if(_socketServer!=null){
					_socketServer.stop();
				}
				// Nulling the server makes the next start create a new SocketServer.
				_socketServer=null;
				
				SocketContainer.getInstance().setIsServerConnected(false);
				// clear the synchronizing state when stopping the server.
				SessionContainer.getInstance().setSynchronizing(false);
				stopDynDnsUpdater();
				stopVisitValidator();
				// start() starts the scheduled backup's timer again.
				if (_scheduledBackup!=null) {
					_scheduledBackup.stopTimer();
				}
				
				try {
					// The database connection is closed last, after the socket server, flags and
					// background services are stopped.
					if (!ConnectionFactory.getInstance().getConnection().isClosed()) {
						ConnectionFactory.getInstance().closeConnection();
					}
				} catch (SQLException e) {
					Log.LOGGER.error("Exception: " + e.getMessage(), e);
	        	} catch (ConnectionFactoryException e) {
	        		Log.LOGGER.error("Exception: " + e.getMessage(), e);
	        	}
	            
				changeIcon(true);
				Log.LOGGER.info("Server Stopped.");
			}
		}
	}

	/**
	 * @param isStart true to show the start icon, false to show the stop icon
	 */
	public void changeIcon(boolean isStart) {
		// The only writer of _isRunning: isStart true means stopped (play icon), false means
		// running (stop icon).
		if (isStart) {
			_isRunning = false;
			_btnStartAndStop.setIcon(_start);
			_btnStartAndStop.setToolTipText(BundleUtil.getMsg("ipass.server.start"));

		} else {
			_isRunning = true;
			_btnStartAndStop.setIcon(_stop);
			_btnStartAndStop.setToolTipText(BundleUtil.getMsg("ipass.server.stop"));
		}

	}

	@Override
	public void notifyStatusChanged() {
		// Forces a stop without confirmation, then reports the database error; when the server is
		// not running, stop does nothing but the dialog still appears.
		stop(true);
		JOptionPane.showMessageDialog(this, BundleUtil.getMsg("ipass.database.conn.error"),
				BundleUtil.getMsg("ipass.title.error"), JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * @return
	 */
	private JScrollPane getControllerTablePanel() {
		if (_tablePanel==null) {
			// Also replaces the static table used by fireTableChanged.
			_controllerTable= new ControllerTable(this);
			_tablePanel = new JScrollPane(_controllerTable);
		}
		return _tablePanel;
	}
	
	private JPanel getCenterPanel() {
		if (_centerPanel==null) {
			_centerPanel = new JPanel(new BorderLayout());
			_centerPanel.add(getControllerTablePanel(), BorderLayout.CENTER);
			_centerPanel.add(getListPanel(), BorderLayout.SOUTH);
		}
		return _centerPanel;
	}
	
	private JScrollPane getListPanel() {
		if (_listPanel==null) {
			_console = new JTextArea();
			_console.setEditable(false);
			_console.setFont(new Font(null, Font.PLAIN, 12));
			_listPanel = new JScrollPane(_console);
			// The console gets a preferred height of 150 pixels under the table, which takes the
			// remaining space.
			_listPanel.setPreferredSize(new Dimension(790, 150));
		}
		return _listPanel;
	}
	 
	/** 
	 * @return The tool bar
	 */
	private JToolBar getToolBar() {
        // Built once; the login and logout buttons follow a 4-pixel leading gap, and the
        // restricted buttons start disabled.
        if (_toolBar == null) {
        	_toolBar = new JToolBar(); 
        	_toolBar.setFloatable(false);
        	_toolBar.setFocusable(false);
        	
        	// Gap 
			_toolBar.addSeparator(new Dimension(4,0));
        	
        	//BEGIN Login
        	_toolBar.add(getButtonLogin());
        	_toolBar.add(getButtonLogout());
        	
        	_toolBar.addSeparator();
			// Gap between buttons
			_toolBar.addSeparator(new Dimension(4,0));

			// Backup, add button
			_toolBar.add(getBtnManualBkp());
			_toolBar.addSeparator(new Dimension(4, 0));		
			
			// Task backup
			_toolBar.add(getBtnTaskBkp());
			_toolBar.addSeparator(new Dimension(4, 0));		
			
			// Restore database
			_toolBar.add(getBtnRestoreDb());
			_toolBar.addSeparator(new Dimension(4, 0));		
		
			
        	// Separator
        	_toolBar.addSeparator();
        	// Gap 
        	_toolBar.addSeparator(new Dimension(4,0));

			// Add button
			_toolBar.add(getButtonDynDNS());
			// Gap between buttons
			_toolBar.addSeparator(new Dimension(4,0));

			// Add button
			_toolBar.add(getButtonSigmaConfig());
			// Gap between buttons
			_toolBar.addSeparator(new Dimension(4,0));
			
			// Add button
			_toolBar.add(getButtonAbout());
			// Gap between buttons
			_toolBar.addSeparator(new Dimension(4,0));			
		
			
			// Separator
			_toolBar.addSeparator();
			
        }
        return _toolBar;
	}
	
	/**
	 * Add a Button to DynDNS Config Dialog
	 * @return
	 */
	private JButton getButtonDynDNS() {
        if (_dynDNSButton == null) {
        	_dynDNSButton = new JButton();
        	_dynDNSButton.setEnabled(false);
			ImageIcon active = new ImageIcon("images/menu_dyndns.png");
			_dynDNSButton.setToolTipText(BundleUtil.getMsg("ipass.btn.dyndns.tooltip"));
			_dynDNSButton.setIcon(active);
			_dynDNSButton.setAlignmentY(JButton.TOP_ALIGNMENT);
			_dynDNSButton.setOpaque(false);
			_dynDNSButton.setBackground(new Color(255, 255, 255, 0));
			_dynDNSButton.setBorder(null);
			
			_dynDNSButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MainPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// getDynDnsUpdater hands the dialog the same updater instance that
					// startDynDnsUpdater runs, creating it if needed; a new dialog is built on
					// every click.
					_dynDNSDialog = new DynDNSDialog(getDynDnsUpdater());
					MainPanel.this.setCursor(Cursor.getDefaultCursor());
					_dynDNSDialog.setVisible(true);
					MainPanel.this.getParent().getParent().getParent().getParent().requestFocus();
				}
			});
        }        
        return _dynDNSButton;
	}


	/**
	 * Add a Button to Sigma Config Dialog
	 * @return
	 */
	private JButton getButtonSigmaConfig() {
        if (_sigmaConfigButton == null) {
        	_sigmaConfigButton = new JButton();
        	_sigmaConfigButton.setEnabled(false);
			ImageIcon active = new ImageIcon("images/menu-sigma.png");
			_sigmaConfigButton.setToolTipText(BundleUtil.getMsg("ipass.btn.sigma.tooltip"));
			_sigmaConfigButton.setIcon(active);
			_sigmaConfigButton.setAlignmentY(JButton.TOP_ALIGNMENT);
			_sigmaConfigButton.setOpaque(false);
			_sigmaConfigButton.setBackground(new Color(255, 255, 255, 0));
			_sigmaConfigButton.setBorder(null);
			
			_sigmaConfigButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MainPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// A new dialog is constructed on every click.
					_sigmaConfigDialog = new SigmaConfigDialog();
					MainPanel.this.setCursor(Cursor.getDefaultCursor());
					_sigmaConfigDialog.setVisible(true);
					MainPanel.this.getParent().getParent().getParent().getParent().requestFocus();
				}
			});
        }        
        return _sigmaConfigButton;
	}
	
	
	/**
	 * Add a button that opens the help manual
	 * @return
	 */
	private JButton getButtonAbout() {
		// Never disabled: enableMenu does not touch it, so help works before login.
		if (_helpButton == null) {
			_helpButton = new JButton();

			ImageIcon help = new ImageIcon("images/menu_about.png");
			_helpButton.setToolTipText(BundleUtil.getMsg("ipass.btn.help.tooltip"));
			_helpButton.setIcon(help);
			_helpButton.setAlignmentY(JButton.TOP_ALIGNMENT);
			_helpButton.setOpaque(false);
			_helpButton.setBackground(new Color(255, 255, 255, 0));
			_helpButton.setBorder(null);

			_helpButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					try {
						// Any exception, such as a missing file or a desktop without open support,
						// is caught, logged and reported in a dialog.
						Desktop.getDesktop().open(new File(BundleUtil.getString("ipass.manual.filePath")));
					} catch (Exception e) {
						Log.LOGGER.error("Help file not found.", e);
						JOptionPane.showMessageDialog(MainPanel.this,BundleUtil.getMsg("ipass.manual.fileNotFound"),BundleUtil.getMsg("ipass.title.error"), 
								                       JOptionPane.ERROR_MESSAGE);						
					}					
					MainPanel.this.getParent().getParent().getParent().getParent().requestFocus();
				}
			});
		}
		return _helpButton;
	}
	
	/**
	 * Call Manual Backup dialog 
	 * @return
	 */
        private JButton getBtnManualBkp() {
            if (_btnManualBkp == null) {
            	_btnManualBkp = new JButton();
            	_btnManualBkp.setEnabled(false);
    			ImageIcon manualBkp = new ImageIcon("images/menu_backup.png");
    			_btnManualBkp.setToolTipText(BundleUtil.getString("ipass.menu.tool.manualBkp"));
    			_btnManualBkp.setIcon(manualBkp);
    			_btnManualBkp.setAlignmentY(JButton.TOP_ALIGNMENT);
    			_btnManualBkp.setOpaque(false);
    			_btnManualBkp.setBackground(new Color(255, 255, 255, 0));
    			_btnManualBkp.setBorder(null);
    			
    			_btnManualBkp.addActionListener(new ActionListener() {
    				@Override
    				public void actionPerformed(ActionEvent e) {
    					// Creates the dialog on the first click and makes it visible again on
    					// later clicks; the return value is ignored.
    					getManualBkpDialog();
						MainPanel.this.getParent().getParent().getParent().getParent().requestFocus();						
    				}
    			});
            }        
            return _btnManualBkp;
        }
	
        
		/**
         * The Task Backup button
         * @return The Button
         */
        private JButton getBtnTaskBkp() {
            if (_btnTaskBkp == null) {
            	_btnTaskBkp = new JButton();
            	_btnTaskBkp.setEnabled(false);
            	_btnTaskBkp.setToolTipText(BundleUtil.getString("ipass.menu.tool.taskBkp"));
    			ImageIcon taskBkp = new ImageIcon("images/menu_backup_schedule.png");
    			_btnTaskBkp.setIcon(taskBkp);
    			_btnTaskBkp.setAlignmentY(JButton.TOP_ALIGNMENT);
    			_btnTaskBkp.setOpaque(false);
    			_btnTaskBkp.setBackground(new Color(255, 255, 255, 0));
    			_btnTaskBkp.setBorder(null);
    			
    			_btnTaskBkp.addActionListener(new ActionListener() {
    				@Override
    				public void actionPerformed(ActionEvent e) {
    					// Same create-once, show-again pattern as the manual backup button.
    					getTaskBkpDialog();
						MainPanel.this.getParent().getParent().getParent().getParent().requestFocus();						
    				}
    			});
            }        
            return _btnTaskBkp;
        }

    
        /**
         * The Restore Database button
         * @return The Button
         */
        private JButton getBtnRestoreDb() {
            if (_btnRestoreDb == null) {
            	_btnRestoreDb = new JButton();
            	_btnRestoreDb.setEnabled(false);
            	_btnRestoreDb.setToolTipText(BundleUtil.getString("ipass.menu.tool.restoreDb"));
    			ImageIcon restoreDb = new ImageIcon("images/menu_restore.png");
    			_btnRestoreDb.setIcon(restoreDb);
    			_btnRestoreDb.setAlignmentY(JButton.TOP_ALIGNMENT);
    			_btnRestoreDb.setOpaque(false);
    			_btnRestoreDb.setBackground(new Color(255, 255, 255, 0));
    			_btnRestoreDb.setBorder(null);
    			
    			_btnRestoreDb.addActionListener(new ActionListener() {
    				@Override
    				public void actionPerformed(ActionEvent e) {
    					// Same create-once, show-again pattern; the restore dialog receives this
    					// panel.
    					getRestoreDialog();
						MainPanel.this.getParent().getParent().getParent().getParent().requestFocus();						
    				}
    			});
            }        
            return _btnRestoreDb;
        }
	
        

        
	/**
	 * Get the button Login that opens the login dialog
	 * @return
	 */
        public JButton getButtonLogin() {
            if (_buttonLogin == null) {
                _buttonLogin = new JButton();
                _buttonLogin.setIcon(new ImageIcon("images/btn_login.png"));
                _buttonLogin.setToolTipText(BundleUtil.getString("ipass.title.login"));
                _buttonLogin.setAlignmentY(JButton.TOP_ALIGNMENT);
                _buttonLogin.setOpaque(false);
                _buttonLogin.setBackground(new Color(255, 255, 255, 0));
                _buttonLogin.setBorder(null);
                
                _buttonLogin.addActionListener(new ActionListener() {
    				@Override
    				public void actionPerformed(ActionEvent event) {
                        // A new LoginDialog is constructed with this panel on each click.
                        new LoginDialog(MainPanel.this);
    				}
    			});
            }
            
			return _buttonLogin;
		}
	 
	/**
	 * Get the button Logout to disable menu
	 * @return
	 */
        public JButton getButtonLogout() {
            if (_buttonLogout == null) {
            	_buttonLogout = new JButton();
            	_buttonLogout.setIcon(new ImageIcon("images/btn_logout.png"));
            	_buttonLogout.setToolTipText(BundleUtil.getString("ipass.title.logout"));
            	_buttonLogout.setAlignmentY(JButton.TOP_ALIGNMENT);
            	_buttonLogout.setOpaque(false);
            	_buttonLogout.setBackground(new Color(255, 255, 255, 0));
            	_buttonLogout.setBorder(null);
            	// Hidden until a login calls enableLogoutButton(true).
            	_buttonLogout.setVisible(false);
            									  
            	_buttonLogout.addActionListener(new ActionListener() {
            		@Override
            		public void actionPerformed(ActionEvent event) {
                                MainPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  								// Logging out does not stop a running server; it only disables the
  								// controls.
  								logout();
                                MainPanel.this.setCursor(Cursor.getDefaultCursor());
            		}
            	});
            }
            return _buttonLogout;
		}
	        
        /**
         * Requires _btnStartAndStop and _controllerTable, which the constructor creates. True
         * enables the five restricted toolbar buttons, start/stop and the table, then swaps in the
         * logout button; false reverses all of these.
         */
        public void enableMenu(boolean enable) {
            
            if(enable) {
                getButtonSigmaConfig().setEnabled(true);
                getButtonDynDNS().setEnabled(true);
                getBtnManualBkp().setEnabled(true);
                getBtnRestoreDb().setEnabled(true);
                getBtnTaskBkp().setEnabled(true);
                _btnStartAndStop.setEnabled(true);
                _controllerTable.setEnabled(true);
                                
                enableLogoutButton(true);
								
            } else {
                getButtonSigmaConfig().setEnabled(false);
                getButtonDynDNS().setEnabled(false);
                getBtnManualBkp().setEnabled(false);
                getBtnRestoreDb().setEnabled(false);
                getBtnTaskBkp().setEnabled(false);
                _btnStartAndStop.setEnabled(false);
                _controllerTable.setEnabled(false);
                
                enableLogoutButton(false);
                
            }
            
        }
        
        /**
         * Swaps which of the two buttons is visible and shown at toolbar index 0.
         */
        private void enableLogoutButton(boolean enable) {
			getButtonLogout().setVisible(enable);
            getButtonLogin().setVisible(!enable);

			if (enable) {
				getToolBar().remove(getButtonLogin());
				// Index 0 places the button ahead of the 4-pixel leading gap, so after the first
				// swap it sits at the very left.
				getToolBar().add(getButtonLogout(), 0);
				_isLogin = true;
                _isFirst = true;
			} else {
				getToolBar().remove(getButtonLogout());
				getToolBar().add(getButtonLogin(), 0);
				_isLogin = false;
			}
			// The toolbar must be revalidated and repainted after its children change, or the
			// swapped button would not be laid out.
			getToolBar().revalidate();
			getToolBar().repaint();
        }
        
        public void logout() {
            enableMenu(false);
            enableLogoutButton(false);
        }


        /**
         * Interface Method
         * 
         * @param dispatchers
         */
		@Override
		public synchronized void updateControllerList(List<DispatcherStatus> dispatchers) {
			_controllerTable.updateControllerList(dispatchers);			
			_controllerTable.repaint();
		}
		
		/**
		 * Interface Method
		 * @param msg
		 */
		@Override
		public synchronized void addControllerMsg(String msg) {
			
			// New lines are inserted at position 0, so once the console reaches 50 lines, keeping
			// the first 600 characters keeps the newest messages.
			if (_console.getLineCount()>=50) {
				_console.setText(_console.getText().substring(0, 600));
			}
			
			String logStr = _dateformat.format( new Date(System.currentTimeMillis()) );
			// msg is used as a bundle key, and the timestamp prefix goes in front of the resolved
			// text.
			_console.insert(logStr + BundleUtil.getMsg(msg) + "\n" , 0);
		}
		
	public static void fireTableChanged() {
		// Passes a null event to the shared table; it needs a MainPanel to have built its table
		// first.
		_controllerTable.tableChanged(null);
	}

	public void stopVisitValidator() {
		// The validator is kept so startVisitValidator can restart the same instance.
		if (_visitValidator!=null) {
			_visitValidator.stopTimer();
		} 
	}
        
	public void stopDynDnsUpdater() {
		if (_dynDnsUpdater!=null) {
			// The updater is stopped and dropped, unlike the visit validator.
			_dynDnsUpdater.stop();
			_dynDnsUpdater = null;
		} 
	}

	/**
	 * Creates the updater without starting it; only startDynDnsUpdater runs it.
	 */
	public DynDnsUpdater getDynDnsUpdater() {
		if (_dynDnsUpdater==null) {
			_dynDnsUpdater = new DynDnsUpdater();
		}
		
		return _dynDnsUpdater;
	}

	/**
	 * @return the _manualBackupForm
	 */
	public ManualBackup getManualBkpDialog() {

		// The first call only constructs the dialog; later calls make the same instance visible
		// again.
		if (_manualBackupForm==null) {
			_manualBackupForm = new ManualBackup();
		} else {
			_manualBackupForm.setVisible(true);
		}
		return _manualBackupForm;
	}
        
	/**
	 * @return the _scheduledBkpDialog
	 */
	public ScheduledBackup getTaskBkpDialog() {

		if (_scheduledBkpDialog==null) {
			_scheduledBkpDialog = new ScheduledBackup();
		}  else {
			_scheduledBkpDialog.setVisible(true);
		}
		return _scheduledBkpDialog;
	}
        
	/**
	 * @return the _restoreDialog
	 */
	public RestoreDialog getRestoreDialog() {

		if (_restoreDialog==null) {
			_restoreDialog = new RestoreDialog(this);
		} else {
			_restoreDialog.setVisible(true);
		}
		return _restoreDialog;
	}
        
}

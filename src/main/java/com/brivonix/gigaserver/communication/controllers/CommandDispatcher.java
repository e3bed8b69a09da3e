/*
 * Sends commands to one controller one at a time. Callers post commands through sendCommand into a
 * CommandFifo. The run loop pops each one, stamps a copy with the next index, applies XOR,
 * encryption and a sum, and hands it to the SocketManager built in the constructor. Only one
 * request is outstanding at a time: _isWaiting stays set from sending until processResponse,
 * exhausted retries or the timer clears it. While the queue is empty, the loop polls the
 * controller for its log. Replies arrive through processResponse, and on timeout the timer resends
 * the current _fifoElement until _maxNackRetry is exceeded.
 */
package com.brivonix.gigaserver.communication.controllers;

import com.brivonix.gigaserver.business.commands.LogBI;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigaserver.control.LogHandler;
import com.brivonix.gigaserver.control.controllers.CommandBuilder;
import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.encrypt.Encrypt;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.exception.InvalidSeedException;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.SwitchDoor;
import com.brivonix.gigautil.vo.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dispatcher for sending commands to the controller.
 * 
 * 
 */
public class CommandDispatcher extends Thread {

    /**
     * Milliseconds that run sleeps on each pass of its idle loop, both while polling and while
     * waiting for a reply.
     */
    private final int          LOG_DELAY      = 500;

    /**
     * Next request index. getIndex returns it and then advances it, wrapping from 0xFFFF to 0, and
     * setIndex overwrites it with the index a controller response carries.
     */
    private int                _index         = 1;

    /**
     * Cleared by stopDispatcher, or by run itself when it sees the socket disconnected; run
     * returns as soon as it reads false.
     */
    private boolean            _keepAlive     = true;

    private CommandFifo        _commandFifo   = null;
    private SocketManager      _socketManager = null;

    /**
     * _clientResponser is whatever responser the latest processResponse call received.
     * _clientTimeoutResponser is reset on every send and gets a "timeout" package when timer
     * retries run out.
     */
    private ResponserInterface _clientResponser               = null;
    private ResponserInterface _clientTimeoutResponser        = null;

    /**
     * While true, run does not pop another queued command; it only sleeps and checks the
     * connection.
     */
    private boolean            _isWaiting     = false;
    private LogBI              _logBI         = null;
    private int                _id            = 0;
    private int                _numberController = 0;
    private Timer              _timer         = null;
    private Number             _controllerModel;
    private boolean            _isEnroll      = false;

    /**
     * Consecutive NACK replies to the current request; _countTimeout below counts timer expiries.
     * Both are compared against _maxNackRetry, and successful replies reset both.
     */
    private int                _countNACK     = 0;
    private int			       _countTimeout = 0;
    
    /**
     * Request currently awaiting a reply, kept so sendPackageAgain can resend it; it is null
     * during log polls and after a request completes or is given up.
     */
    private Fifo               _fifoElement   = null;

    /**
     * Default used when the bundle value in the constructor is not an integer.
     */
    private int                _maxNackRetry  = 3;

    private CommandBuilder _commandBuilder = null;
    /**
     * User taken from the last popped SwitchDoor package, stamped onto a later log reply of type
     * id 130 and then cleared.
     */
    private User           _user = null;
    
    /**
     * constructor of the class
     */
    public CommandDispatcher(Controller controller) {
    	setName(controller.getName());
        _commandBuilder = new CommandBuilder();
        Log.LOGGER.debug(controller.getNumberController().intValue() + " - Dispatcher Created to Host: " + controller.getIp());
        try {
        	// A non-numeric bundle value is only logged, leaving _maxNackRetry at 3.
        	_maxNackRetry = Integer.parseInt(BundleUtil.getString("ipass.max.nack.retry"));
        } catch (NumberFormatException e) {
			Log.LOGGER.error("Erro: NumberFormatException " + controller.getIp());
		}
        _commandFifo = new CommandFifo();
        _id = controller.getControllerId().intValue();
        _numberController = controller.getNumberController().intValue();
        _controllerModel = controller.getModel();      
        // A non-blank DNS name takes precedence over the IP address for the socket connection.
        if((controller.getDns()!=null)&&(controller.getDns().trim().length()>0)){
        	_socketManager = new SocketManager(controller.getDns(), controller.getIpPort().intValue(), _id, this);
        }else if((controller.getIp()!=null)&&(controller.getIp().trim().length()>0)){
        	_socketManager = new SocketManager(controller.getIp(), controller.getIpPort().intValue(), _id, this);
        }
        // The socket manager runs on its own thread; this dispatcher's loop runs only once the
        // caller invokes start().
        Thread t = new Thread(_socketManager, "SocketManager Controller: " + controller.getName());        
        t.start();
        _logBI = new LogBI();        
    }

    /**
     * keep listening to requisitions from commandFifo, and send them to the controller.
     */
    @Override
    public void run() {
        while (_keepAlive) {
            // Spins while there is nothing to send or a reply is pending; each pass sleeps
            // LOG_DELAY and rechecks the connection.
            while (_commandFifo.isEmpty() || isWaiting()) {
                if (!_keepAlive) {
                    return;
                }
                try {
                    // The log poll runs only when no reply is pending, the socket is connected, no
                    // enroll is active and no session synchronization is running. It counts as an
                    // outstanding request with a fixed 15000 ms timer.
                    if (!isWaiting() && _socketManager.isConnected() && !isEnroll() && !SessionContainer.getInstance().isSynchronizing()) {
                        setIsWaiting(true);
                        startTimer(15000);
                        _fifoElement = null;
                        // The poll has no client: a timeout reaches no earlier command's client.
                        _clientTimeoutResponser = null;
                        // If this returns null, nothing is sent, and _isWaiting is cleared only
                        // when the 15 s timer fires and sendPackageAgain finds no _fifoElement.
                        byte[] cmd = _logBI.processSendLogCommand(_numberController);
                        if (cmd != null) {
                        	// Framing sequence: index, XOR over length-3 bytes, encryption, then
                        	// the sum over length-2 bytes. The same sequence appears for queued
                        	// commands and in sendPackageAgain.
                        	_commandBuilder.processIndex((short) getIndex(), cmd);
                        	_commandBuilder.processXOR(cmd, cmd.length - 3);
                    		try {
								Encrypt.encrypt(cmd);
							} catch (InvalidSeedException e) {
								// When the seed is invalid, encryption is skipped but the sum is
								// still applied and the command is still sent.
								Log.LOGGER.error("Exception: "+e.getMessage(), e);
							}
							_commandBuilder.processSUM(cmd, cmd.length - 2);                       
							_socketManager.sendCommand(cmd, _logBI.getRetrievePackage(), null);
                            Log.LOGGER.debug("Get-last-log Command sent to controller.");
                        } else {
                            Log.LOGGER.debug("Get-last-log Command Wasn't Sent, NULL Command.");
                        }
                    }
                    Thread.sleep(LOG_DELAY);
                    // A lost connection ends this thread; reconnecting means building a new
                    // dispatcher.
                    if (!_socketManager.isConnected()) {
                        _keepAlive = false;
                    }
                } catch (InterruptedException e1) {
                	Log.LOGGER.error("Exception: "+e1.getMessage());
                }
            }
            if (!_keepAlive) {
                return;
            }
            // Reached only with a non-empty queue and no pending reply.
            _fifoElement = _commandFifo.pop();
            
            if ((_fifoElement.getPkg().getObject() != null) && (_fifoElement.getPkg().getObject() instanceof SwitchDoor)) {
                SwitchDoor switchDoor = (SwitchDoor)_fifoElement.getPkg().getObject();
                if (switchDoor != null && switchDoor.getUser() != null) {
                    _user = switchDoor.getUser();
                }
            }
            
            // Works on a copy, so the stored command keeps its unframed bytes and sendPackageAgain
            // can reframe it with a fresh index.
            byte[] command = Arrays.copyOf(_fifoElement.getCommand(), _fifoElement.getCommand().length);
            
        	_commandBuilder.processIndex((short) getIndex(), command);
        	_commandBuilder.processXOR(command, command.length - 3);
    		try {
				Encrypt.encrypt(command);
			} catch (InvalidSeedException e) {
				Log.LOGGER.error("Exception: "+e.getMessage(), e);
			}
			_commandBuilder.processSUM(command, command.length - 2);                       

            /* the responser of the response is the one posted together with the command */
            setIsWaiting(true);
            // Per-request timeout: 60000 ms by default, or 300000 ms when CommandFifo.add
            // recognised REMOVE_ALL_USERS.
            startTimer(_fifoElement.getTimeout());
            // This request's responser is the one told about a final timeout.
            _clientTimeoutResponser = _fifoElement.getResponser();
            _socketManager.sendCommand(command, _fifoElement.getPkg(), _fifoElement.getResponser());
        }
    }

    /**
     * Method for posting commands to the controllers request;
     * @param command
     * @param pkg
     * @param responser
     */
    public synchronized void sendCommand(byte[] command, Package pkg, ResponserInterface responser) {
        // Queues a private copy, so later changes by the caller to its array do not alter what is
        // sent.
        byte[] syncCommand = copyByteArray(command);
        _commandFifo.add(syncCommand, pkg, responser);
    }
    
    /**
     * Method for remove log in controller;
     */
    public synchronized void sendRemoveLogCmd() {
        Log.LOGGER.debug("Send Remove Log Command.");
        // Stopping the timer also clears _isWaiting, so run can pop the remove command, which is
        // queued behind any earlier commands.
        stopTimer(false);
        byte[] cmd = _logBI.processRemoveLogCommand(_numberController);
        if (cmd != null) {
            _commandFifo.add(cmd, _logBI.getRemovePackage(), null);
            Log.LOGGER.debug(_numberController + " - Remove Log Command Sent to controller.");
        } else {
            Log.LOGGER.debug(_numberController + " - Remove Log Command wasn't Sent, NULL Command.");
        }
    }

    /**
     * when socketManager receives a response for controller request.
     * @param responsePackage
     * @param command
     * @param clientResponser
     */
    public void processResponse(Package responsePackage, byte[] command, ResponserInterface clientResponser) {
        // Routes by response command code. Codes 6 and 7 are log replies; any other code completes
        // or retries the current request.
        boolean isNack = false;
        this._clientResponser = clientResponser;

        /* get the controller index */
        if (responsePackage.getIndexOfController() != 0) {
            // Resynchronizes the counter: a response carrying index 42 makes the next getIndex
            // return 42.
            setIndex(responsePackage.getIndexOfController());

            /* define if this response contains NACK */
            if (responsePackage.getCommand() == 99) {
                isNack = true;
            }
        }

        if (responsePackage.getCommand() == 6) {
            if (responsePackage.getType() == TypeResponseEnum.SUCCESS) {
                Log.LOGGER.debug(_numberController + " - Log Package Received and Treated.");
                // Only a log of type id 130 receives the remembered SwitchDoor user's number
                // before processing, and _user is cleared afterwards.
                if (responsePackage.getObject() != null
                    && ((com.brivonix.gigautil.vo.Log)responsePackage.getObject()).getTypeId() != null
                    && ((com.brivonix.gigautil.vo.Log)responsePackage.getObject()).getTypeId().intValue() == 130) {
                    if (_user != null) {
                        ((com.brivonix.gigautil.vo.Log)responsePackage.getObject()).setUserId(_user.getUserNumber());
                    }
                    
                    LogHandler.getInstance().processLog(responsePackage, command, this);   
                    
                    /* if there's a time out waiting for the response, one after will be recalled */
                    this.stopTimer(false);
                    _countNACK = 0;
                    _user = null;
                    
                } else {                    
                    LogHandler.getInstance().processLog(responsePackage, command, this);
                    /* if there's a time out waiting for the response, one after will be recalled */
                    this.stopTimer(false);
                    _countNACK = 0;
                }
            } else {
                // A log reply that is not SUCCESS leads to queuing a remove-log command.
                this.sendRemoveLogCmd();
            }
        } else if (responsePackage.getCommand() == 7) {
            Log.LOGGER.debug(_numberController + " - Remove Log Package Received and Treated.");
            /* if there's a time out waiting for the response, one after will be recalled. */
            this.stopTimer(false);
            _countNACK = 0;
        } else { /* As default, falls here to processResponse */
        	boolean connectionReset = false;
            // For an ordinary reply, stopTimer(true) keeps _isWaiting set, so run cannot send the
            // next command until the client has been notified and the queue cleaned.
            if (!isNack) {
                /* a response that is not a NACK */
                _countNACK = 0;
                _countTimeout = 0;
                this.stopTimer(true);
                if (responsePackage.getType() == TypeResponseEnum.ERROR) {
                     // The key "erro.connection.reset" fails every queued command after the client
                     // is told; every ERROR reply has its key replaced with
                     // "fifty.percent.success" first.
                     if (responsePackage.getKeyMsg() != null && responsePackage.getKeyMsg().equals("erro.connection.reset")) {
                          connectionReset = true;
                     }
                     responsePackage.setKeyMsg("fifty.percent.success");
                }
                if (this._clientResponser != null) {
                      this._clientResponser.processResponse(responsePackage);
                }
                if (connectionReset) {
                      this.cleanFifo();
                }
                this.setIsWaiting(false);
                _fifoElement = null;
            } else { /* NACK received, need to send the package again */
                // With _maxNackRetry 3, the first three NACKs resend and the fourth (count 4 > 3)
                // gives up. An ENROLL request gives up on its first NACK.
                _countNACK++;
                this.stopTimer(true);
                if ((_countNACK > _maxNackRetry) || (_fifoElement != null && _fifoElement.getPkg() != null && _fifoElement.getPkg().getCommand() == ByteUtil.byteArrayToLong(ControllerConstants.ENROLL))) {
                    // Giving up answers all queued requests with NACK error packages, then reports
                    // this response to the current client.
                    this.cleanFifo();
                    if(responsePackage.getType()==TypeResponseEnum.ERROR){
                        responsePackage.setKeyMsg("fifty.percent.success");
                    }
                    if (this._clientResponser != null) {
                        this._clientResponser.processResponse(responsePackage);
                    }                   
                    this.setIsWaiting(false);
                    _countNACK = 0;
                    _fifoElement = null;
                	_countTimeout = 0;
                } else {
                    sendPackageAgain();
                }
            }
        }
    }
    
    /**
     * clean the list of requests on commandFifo list
     */
    private void cleanFifo() {
        // Each queued request's responser gets an ERROR package carrying the NACK command, the
        // request's package id and object false; requests without a responser are simply dropped.
        Log.LOGGER.info("CommandFifo Size  to clear: "+_commandFifo.size());
        // Copied and cleared under the fifo's lock, so a command posted meanwhile is either
        // answered here or stays queued.
        ArrayList<Fifo> fifos;
        synchronized (_commandFifo) {
            fifos = new ArrayList<Fifo>(_commandFifo.list());
            _commandFifo.clear();
        }
        if (fifos.size() > 0) {
            Package pkg;
            // Callbacks run after the fifo lock is released.
            for (Fifo f : fifos) {
                pkg = new Package();
                pkg.setId(f.getPkg().getId());
                pkg.setCommand(ControllerConstants.getIntValue(ControllerConstants.NACK));
                pkg.setType(TypeResponseEnum.ERROR);
                pkg.setObject(false);
                if (f.getResponser() != null) {
                    f.getResponser().processResponse(pkg);
                }
            }            
        }
    }

    /**
     * send a request again, when a timeout happens.
     */
    private void sendPackageAgain() {
        // Resends the current request from its stored unframed bytes with a fresh index. With no
        // current request, such as after a log poll, it only clears _isWaiting so run can
        // continue.
        if (_fifoElement != null) {
            setIsWaiting(true);
            startTimer(_fifoElement.getTimeout());
            _clientTimeoutResponser = _fifoElement.getResponser();

            byte[] command = Arrays.copyOf(_fifoElement.getCommand(), _fifoElement.getCommand().length);
        	_commandBuilder.processIndex((short) getIndex(), command);
        	_commandBuilder.processXOR(command, command.length - 3);
    		try {
				Encrypt.encrypt(command);
			} catch (InvalidSeedException e) {
				Log.LOGGER.error("Exception: "+e.getMessage(), e);
			}
			_commandBuilder.processSUM(command, command.length - 2);                       
            _socketManager.sendCommand(command, _fifoElement.getPkg(), _fifoElement.getResponser());
        } else {
            setIsWaiting(false);
        }
    }

    /**
     * stop the command dispatcher for this controller, when it disconnects.
     */
    public synchronized void stopDispatcher() {
        // run notices the false flag on its next pass and returns; the timer is cancelled with
        // _isWaiting cleared.
        this._keepAlive = false;
        _socketManager.setConnected(false);
        _socketManager.stop();
        this.stopTimer(false);
        Log.LOGGER.debug(_numberController + " - CommandDispatcher::dispatcherStopped");
    }

    /**
     * Start a timeout for waiting a response to the controller.
     * @param timeout
     */
    private synchronized void startTimer(int timeout) {
        // The Timer is created lazily because stopTimer cancels it and drops the reference, so
        // each stop needs a new Timer.
        if (_timer == null) {
            _timer = new Timer();
        }
        Log.LOGGER.debug(_numberController + " - CommandDispatcher::startTimer");
        _timer.schedule(new TimerTask()  {
            @Override
            public void run() {
            	// With _maxNackRetry 3, expiries 1 to 3 resend and the 4th gives up; stopTimer
            	// resets the count.
            	_countTimeout++;
            	if(_countTimeout > _maxNackRetry){
                    CommandDispatcher.this.cleanFifo();
            		_countTimeout = 0;
                    _fifoElement = null;
                    CommandDispatcher.this.setIsWaiting(false);
                    Package timeoutPkg = new Package();
                    timeoutPkg.setType(TypeResponseEnum.ERROR);
                    timeoutPkg.setKeyMsg("timeout");
                    // Without a client, as during log polls, giving up marks the socket
                    // disconnected, which ends run on its next check. So a controller that never
                    // answers polls is dropped after four expiries.
                    if (_clientTimeoutResponser != null) {
                         _clientTimeoutResponser.processResponse(timeoutPkg);
                    }else if (_socketManager != null){
                    	_socketManager.setConnected(false);
                    }
            	}else{
            		CommandDispatcher.this.sendPackageAgain();
            	}
           }
        }, timeout);
    }

    /**
     * Stop the timeout
     * @param isWaiting
     */
    public synchronized void stopTimer(boolean isWaiting) {
        Log.LOGGER.debug("CommandDispatcher::stopTimer");
        // Callers pass true when they still have work to do before run may proceed; cancelling
        // discards every task scheduled on this Timer.
        this.setIsWaiting(isWaiting);
        if (_timer != null) {
            _timer.cancel();
        }
        _countTimeout = 0;
        Log.LOGGER.debug(_numberController + " - CommandDispatcher::isWaiting: " + isWaiting());
        _timer = null;
    }

    /**
     * make a copy of the say byte array passed.
     * @param command
     * @return the copied byte array.
     */
    private byte[] copyByteArray(byte[] command) {
        byte[] syncCommand = new byte[command.length];
        for (int i = 0; i < command.length; i++) {
            syncCommand[i] = command[i];
        }
        return syncCommand;
    }

    public int getControllerId() {
        return _id;
    }

    public Number getControllerModel() {
        return _controllerModel;
    }
    /**
     * enroll operation has been started on controller.
     * @param isEnroll
     */
    public synchronized void setIsEnroll(boolean isEnroll) {
        this._isEnroll = isEnroll;
    }
    /**
     * returns true if an enroll has been started. 
     * @return
     */
    public synchronized boolean isEnroll() {
        return _isEnroll;
    }
    /**
     * returns true if controller is waiting for a response.
     * @return
     */
    private synchronized boolean isWaiting() {
        return this._isWaiting;
    }

    private synchronized void setIsWaiting(boolean isWaiting) {
        this._isWaiting = isWaiting;
    }
    
    /**
     * set controller number.
     * @param number
     */
    public void setNumberController(Number number) {
    	_numberController = number.intValue();    	
    }
    
    /**
     * get next index of controller request.
     * @return
     */
    public synchronized int getIndex(){
    	// Returns the current value and then advances it: 65535 is returned once and the counter
    	// becomes 0. Callers cast it to short, which keeps the same 16 bits.
    	int response = _index;
    	if(_index >= 0xFFFF){
    		_index = 0;
    	}else{
    		_index++;
    	}
    	return response;
    }

    /**
     * set the index received on controller response.
     * @param index
     */
    public synchronized void setIndex(int index) {
    	// The next getIndex returns exactly this value.
    	_index = index;
    }
    
    /**
     * Reflects the socket manager's state, which stopDispatcher and a final timeout set to false.
     */
    public synchronized boolean isConnected() {
    	return _socketManager.isConnected();
    }
    
}

package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.business.CommandHandler;
import com.brivonix.gigaserver.communication.controllers.Command;
import com.brivonix.gigaserver.communication.controllers.CommandDispatcher;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigaserver.control.controllers.CommandBuilder;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.exception.InvalidSeedException;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base for business handlers that send commands to controllers; handler and builder are created on
 * first use and kept per instance.
 */
public abstract class CommonBI {
	private CommandHandler _commandHandler = null;
	private CommandBuilder _commandBuilder = null;
	/** Added to by the threads that send commands and removed from by those that get the replies. */
	protected List<ResponserInterface> _responserInterfaces = null;
	protected ResponserInterface _responserInterface = null;
	protected ArrayList<Controller> _controllers = null;
    protected ArrayList<Controller> _controllersWithoutCommunication = null;
    
	public CommonBI() {
		_responserInterfaces = Collections.synchronizedList(new ArrayList<ResponserInterface>());
		_controllers = new ArrayList<Controller>();
		_controllersWithoutCommunication = new ArrayList<Controller>();
	}

	public CommandHandler getCommandHandler() {
		if (_commandHandler == null) {
			_commandHandler = new CommandHandler();
		}
		return _commandHandler;
	}

	public CommandBuilder getCommandBuilder() {
		if (_commandBuilder == null) {
			_commandBuilder = new CommandBuilder();
		}
		return _commandBuilder;
	}
	
	public abstract void removeHandler(ResponserInterface responseHandler, boolean isError, Controller controller);

	/**
	 * Returns false when nothing was handed to a dispatcher: an ERROR package forwarded to the
	 * client, or no dispatcher found. It still returns true if building the command throws
	 * InvalidSeedException, so callers may register a handler that never gets a reply.
	 */
	public boolean invokeCommand(DispatcherStatus dispatcher, Command command, 
			Package pkg, ResponserInterface clientResponser) {
		
		boolean canInsert = true;
		
		/**
		 * Pacote com type ERROR eh repassado diretamente ao responser do cliente
		 * e nao eh enviado ao controlador
		 */
		if( pkg.getType().equals(TypeResponseEnum.ERROR) && clientResponser != null)  {
			
			Log.LOGGER.debug("invokeCommand received a package with TypeResponseEnum.ERROR.");
			clientResponser.processResponse(pkg);
			canInsert= false;
			
		} else {
			
			Log.LOGGER.debug("invokeCommand received a package");
			CommandDispatcher commandDispatcher = null;

			// Obtém conexão se esta não tiver sido fornecida
			if (dispatcher == null) {
				// Lookup is by the command's destination controller number, so that destination
				// must be set when no dispatcher is passed.
				commandDispatcher = SocketContainer.getInstance().getDispatcherByNumberController(command.getDestination().intValue());
			} else { // utiliza conexão fornecida
				commandDispatcher = dispatcher.getDispatcher(); 
			}
	
			if (commandDispatcher == null) {
				Log.LOGGER.debug("Dispatcher NULL: " + command.getDestination().intValue());
				canInsert = false;
			} else {
				try {
					// Cria byte array de acordo com comando fornecido
					byte[] cmd = getCommandBuilder().createCommand(command);
					// Envia comando para o controlador
					commandDispatcher.sendCommand(cmd, pkg, clientResponser);
				} catch (InvalidSeedException e) {
					Log.LOGGER.error("Exception: " + e.getMessage(), e);
				}
			}
		}
		return( canInsert );
	}

	protected Object searchObject(Object obj) {
		return getCommandHandler().list(obj);
	}
	
	/**
	 * Converte um objeto do tipo short para um array de byte sinalizado
	 * @param s short
	 * @return byte[]
	 */
	protected byte[] shortToByteArray(short s) {
		byte[] bResult = new byte[2];
		// Big-endian order: 0x1234 gives {0x12, 0x34}. Masking before the shift keeps the sign bit
		// out of the low byte.
		bResult[0] = (byte) ((s & 0xff00) >> 8); // most significant byte
		bResult[1] = (byte) (s & 0xff); // least significant byte
		return bResult;
	}

	
	/**
	 * Converte um objeto do tipo inteiro para um array de byte sinalizado
	 * @param i inteiro
	 * @return byte[]
	 */
	protected byte[] intToByteArray(int i) {
		byte[] bResult = new byte[4];
		// For a negative int the shift is arithmetic, but the cast to byte keeps only the low 8
		// bits, so the result is still correct; e.g. 0x01020304 gives {1, 2, 3, 4}.
		bResult[0] = (byte) ((i   & 0xff000000) >> 24); // most significant byte
		bResult[1] = (byte) ((i   & 0x00ff0000) >> 16);
		bResult[2] = (byte) ((i   & 0x0000ff00) >> 8);
		bResult[3] = (byte) ( i   & 0x000000ff);		// least significant byte
		return bResult;
	}
	
	/**
	 * Converte um objeto do tipo long para um array de byte (com sinal)
	 * @param l
	 * @return byte[]
	 */
	protected byte[] longToByteArray(long l) {
        byte[] bResult = new byte[8];
        
        // Filled from the last index backwards so the array is big-endian, the same as the short
        // and int versions.
        for (int i = bResult.length - 1; i >= 0; i--) {
        	bResult[i] = (byte)(l & 0xFF);
        	l >>= 8;
        }
        
        return bResult;
	}	
}

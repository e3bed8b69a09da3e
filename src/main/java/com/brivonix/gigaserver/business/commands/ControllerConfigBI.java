/*
 * Reads and writes one controller's configuration over the dispatcher given at construction.
 * retrieveSettings splits the field numbers into read requests, each with its own
 * ControllerReponseHandler held in _responserInterfaces; removeHandler drops handlers as replies
 * finish and wakes waiters on this object once the list is empty, while addSettings gathers the
 * values read. cleanAllLogs and configureControllerPayload instead block on their own handler for
 * up to 40 seconds and return its ACK.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.communication.controllers.Command;
import com.brivonix.gigaserver.communication.controllers.CommandDispatcher;
import com.brivonix.gigaserver.communication.controllers.DispatcherStatus;
import com.brivonix.gigaserver.control.controllers.ControllerConstants;
import com.brivonix.gigaserver.exception.CommandPayloadException;
import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.ControllerDefVal;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Setting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ControllerConfigBI extends CommonBI {
	
	/*
	 * Quantidade de campos de configuracao do controlador
	 */
	private final int MAX_FIELDS = 184;
	/**
	 * Filled by addSettings across read replies; null until the first add and again after an error
	 * in removeHandler.
	 */
	private List<Setting> _settings;
	private DispatcherStatus _dispatcherStatus;

	public ControllerConfigBI(DispatcherStatus dispatcherStatus) {
		_dispatcherStatus = dispatcherStatus;
	}

	/**
	 * Método responsável pelo envio das requisições para captura das
	 * configurações do controlador
	 */
	public void retrieveSettings(int model) {
		// The enroll flag is raised, after a 500 ms pause, for the whole send loop and lowered
		// only once every request is handed off, not when replies arrive.
		CommandDispatcher dispatcher = _dispatcherStatus.getDispatcher();
		dispatcher.setIsEnroll(true);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		/*
		 * Quebra a quantidade de campos a ser recuperado em pacotes
		 */
		int count = 1;
		// 184 fields in groups of 16 gives ceil(11.5) = 12 requests; the last covers fields 177 to
		// 184 and leaves slots 8 to 15 empty.
		int maxPkg = (int) Math.ceil((double) MAX_FIELDS / (double) 16);
		
		List<ControllerDefVal> defVals = ControllerDefVal.getDefaults();
		try {
			for (int i = 0; i < maxPkg; i++) {
				Command cmd = new Command();
				cmd.setCommandType(ControllerConstants.READ_CONTROLLER_CONF);
				cmd.setDestination(_dispatcherStatus.getController().getNumberController());
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ControllerReponseHandler ctrlResponseHandler = new ControllerReponseHandler(this);
				// count advances for fields 8 and 9 too, so request i always covers fields 16i+1
				// to 16i+16 and slot j maps to field 16i+j+1 in setCmdIndex.
				for (int j = 0; j < 16; j++) {
					if (count <= MAX_FIELDS) {
						/* os fields 8 e 9 nao sao requisitados */
						if (count < 8 || count > 9) {
							int index = defVals.indexOf(new ControllerDefVal("_" + count));
							// A field is requested only when its default entry's disable text
							// contains the model number as a substring; each one adds its number
							// as 2 bytes.
							if (defVals.get(index).getDisable().contains(String.valueOf(model))) {
								bytes.write(ByteUtil.intToByte(count, 2));
								ctrlResponseHandler.setCmdIndex(j, count);
							}
						}
						count++;
					}
				}
				cmd.setPayload(bytes.toByteArray());
				bytes.reset();
				// A handler is tracked only when the command was accepted, so removeHandler counts
				// down just the requests that went out.
				if ( super.invokeCommand(_dispatcherStatus, cmd, new Package(), ctrlResponseHandler) ) {
					this._responserInterfaces.add(ctrlResponseHandler);
				}
			}
		} catch (IOException e) {
			Log.LOGGER.fatal("Erro no parse das configurações.", e);
		}
		dispatcher.setIsEnroll(false);
	}

	public boolean cleanAllLogs() throws CommandPayloadException {
		CommandDispatcher dispatcher = _dispatcherStatus.getDispatcher();

		dispatcher.setIsEnroll(true);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		boolean response = true;

		Command cmd = new Command();
		cmd.setCommandType(ControllerConstants.REMOVE_ALL_LOGS);
		cmd.setDestination( _dispatcherStatus.getController().getNumberController().intValue() );

		ControllerConfigHandler handler = new ControllerConfigHandler();

		super.invokeCommand(_dispatcherStatus, cmd, new Package(), handler);

		synchronized (handler) {
			try {
				Log.LOGGER.info( "Remove All Logs in progress" );
				
				// Waits at most 40 seconds; after a timeout with no reply, isACK still returns its
				// initial false.
				handler.wait(40000);
				
				response = handler.isACK();

				Log.LOGGER.info( "Remove All Logs" );
			} catch (InterruptedException e) {
				throw new CommandPayloadException(
						BundleUtil.getMsg("ipass.controller.command.cleanAllLogs.exception"));
			}
		}

		dispatcher.setIsEnroll(false);

		return response;
	}

	public boolean configureControllerPayload(List<Setting> settings)
			throws CommandPayloadException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] code = null;
		byte[] data = null;
		boolean ok = false;
		try {
			Command cmd = new Command();
			cmd.setCommandType( ControllerConstants.CONFIGURE_CONTROLLER );
			cmd.setDestination( _dispatcherStatus.getController().getNumberController() );

			String ip[];
			List<ControllerDefVal> confs = ControllerDefVal.getDefaults();
			// Each setting adds its 2-byte field number and then its value, so the payload is a
			// run of id-value pairs in list order.
			for (Setting s : settings) 
			{
				final int id = s.getCmd().intValue();
				final int index =  confs.indexOf(new ControllerDefVal("_" + id));
				
				code = ByteUtil.intToByte(s.getCmd().intValue(), 2);
				
				/*
				 * IP, MAC e URLs chegam como texto e sao convertidos para byte[]
				 */
				switch (id) {
					case 176:
						// MAC text splits on ':' or '-' and each part is read as hex, one byte per
						// octet, so "0A-1B" gives 0x0A 0x1B.
						final String macOctets[] = s.getIpMac().split("[:-]");
						data = new byte[macOctets.length];
						for (int i = 0; i < data.length; i++)
							data[i] = (byte) Integer.parseInt(macOctets[i], 16);
						break;
					case 177:
					case 178:
					case 179:
					case 3:
						ip = s.getIpMac().split("\\.");
						data = new byte[ip.length];
						for (int i = 0; i < data.length; i++)
							data[i] = (byte) Integer.parseInt(ip[i]);
						break;
					case 182:
					case 183:
					case 184:
						// These text fields are fixed at 16 bytes padded with 0xFF; empty text, or
						// more than 16 bytes in the platform default charset, leaves the field all
						// 0xFF.
						data = new byte[16];
						byte temp[] = s.getIpMac().getBytes();
						Arrays.fill(data, (byte) -1);
						/**
						 * serverURL tem no máximo 16 bytes
						 */
						if (temp.length > 0 && temp.length <= 16) {
							for (int j = 0; j < temp.length; j++)
								data[j] = temp[j];
						}
						break;
					default: 
						// Other fields encode their numeric value in the byte width the defaults
						// table gives for that id.
						data = ByteUtil.intToByte(s.getVal().longValue(),confs.get(index).getSize());
				}
				buffer.write(code);
				buffer.write(data);
			}

			cmd.setPayload(buffer.toByteArray());
			CtrlSaveConfigResponseHandler ctrlResponseHandler = new CtrlSaveConfigResponseHandler();
			
			super.invokeCommand(_dispatcherStatus, cmd, new Package(), ctrlResponseHandler);

			synchronized (ctrlResponseHandler) {
				try {
					ctrlResponseHandler.wait(40000);
					ok = ctrlResponseHandler.isACK();
				} catch (InterruptedException e) {
					throw new CommandPayloadException( 
							BundleUtil.getString("ipass.controller.command.configpayload.exception") );
				}
			}
		} catch (IOException e) {
			throw new CommandPayloadException(
					BundleUtil.getMsg("ipass.controller.command.configpayload.error"));
		} finally {
			buffer.reset();
		}

		return ok;
	}

	@Override
	public void removeHandler(ResponserInterface controllerResponse, boolean isError, Controller controller) {
		synchronized (this) {
			// A normal reply removes only its own handler; an error drops every pending handler
			// and discards the settings read so far.
			if (!isError) {
				this._responserInterfaces.remove(controllerResponse);
			} else {
				this._responserInterfaces.clear();
				_settings = null;
			}
			// Threads waiting on this object are woken only once no handler is pending.
			if (this._responserInterfaces.size() == 0) {
				this.notifyAll();
			}
		}
	}

	public void addSettings(List<Setting> settings) {
		if (_settings != null) {
			_settings.addAll(settings);
		} else {
			_settings = new ArrayList<Setting>();
			_settings.addAll(settings);
		}
	}

	public List<Setting> getSettings() {
		return _settings;
	}

	public Controller returnController() 
	{
		return _dispatcherStatus.getController();	
	}
}

/*
 * Turns a controller's reply to a configuration read into Setting objects for ControllerConfigBI.
 * The caller first fills the command slots with setCmdIndex, in the order the values appear in the
 * reply. processResponse then walks the reply bytes slot by slot and decodes each value by its
 * command id, keeping only values that differ from the ControllerDefVal defaults. The kept
 * settings go to addSettings before removeHandler is called, so the config side has the data
 * before it learns the exchange is over.
 */
package com.brivonix.gigaserver.business.commands;

import com.brivonix.gigaserver.interfaces.ResponserInterface;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.util.ByteUtil;
import com.brivonix.gigautil.util.ControllerDefVal;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.vo.Setting;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ControllerReponseHandler implements ResponserInterface {
	/**
	 * Command ids expected in the reply, one per value in payload order; a slot never set stays 0
	 * and is looked up as "_0".
	 */
	private int[] cmdIndexes = new int[16];
	private ControllerConfigBI configBi = null;

	public ControllerReponseHandler(ControllerConfigBI configBI) {
		super();
		this.configBi = configBI;
	}

	public void setCmdIndex(int i, int val) {
		// Indexes outside 0..15 are ignored without error.
		if ((i >= 0) && (i < 16)) {
			this.cmdIndexes[i] = val;
		}
	}

	@Override
	public void processResponse(com.brivonix.gigautil.packages.Package pkg) {
		boolean isError = true;
		// Only a non-null byte array in a reply not typed ERROR is parsed; anything else skips
		// parsing and is reported as an error.
		if ((pkg != null) && (pkg.getObject() != null) && (pkg.getObject() instanceof byte[]) && (pkg.getType() != TypeResponseEnum.ERROR)) {
			parsePayload((byte[])pkg.getObject());
			isError = false;
		}
		// Runs for every reply, parsed or not, so the config side can drop this handler; no
		// controller is passed.
		this.configBi.removeHandler(this, isError, null);
		
	}
	
	private void parsePayload(byte[] payload) {
		List<Setting> settings = new ArrayList<Setting>();
		int i = 0;
		int j = 0;
		List<ControllerDefVal> defValues = ControllerDefVal.getDefaults();
		// i is the read position in payload and j the slot in cmdIndexes; j moves once per pass,
		// and a slot whose id has no default consumes no bytes.
		while((payload != null) && (i < payload.length)) {
			int index = defValues.indexOf(new ControllerDefVal("_" + this.cmdIndexes[j++]));
			if (index > -1) {
				ControllerDefVal defVal = defValues.get(index);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The numeric id is the text after the underscore, e.g. "_176" gives 176, and it
				// selects the decoding below.
				int id = Integer.parseInt(defVal.getIdField().split("_")[1]);
				switch (id) {
				case 3: 
					long ip1 = ByteUtil.byteToInt(payload[i++]);
					long ip2 = ByteUtil.byteToInt(payload[i++]);
					long ip3 = ByteUtil.byteToInt(payload[i++]);
					long ip4 = ByteUtil.byteToInt(payload[i++]);
					String ip = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
					Log.LOGGER.debug("IP Read: " + ip);
					if (!ip.equals(defVal.getDefVal())) {
						Setting set = new Setting();
						set.setCmd(id);
						set.setIpMac(ip);
						set.setModified(true);
						settings.add(set);
					}
					break;
				case 176: 
					String mac1 = String.format("%02X", (int) ByteUtil.byteToInt(payload[i++]));
					String mac2 = String.format("%02X", (int) ByteUtil.byteToInt(payload[i++]));
					String mac3 = String.format("%02X", (int) ByteUtil.byteToInt(payload[i++]));
					String mac4 = String.format("%02X", (int) ByteUtil.byteToInt(payload[i++]));
					String mac5 = String.format("%02X", (int) ByteUtil.byteToInt(payload[i++]));
					String mac6 = String.format("%02X", (int) ByteUtil.byteToInt(payload[i++]));
					String mac = mac1 + ":" + mac2 + ":" + mac3 + ":" + mac4 + ":" + mac5 + ":" + mac6;
					Log.LOGGER.debug("MAC Read: " + mac);
					if (!mac.equals(defVal.getDefVal())) {
						Setting set = new Setting();
						set.setCmd(id);
						set.setIpMac(mac);
						set.setModified(true);
						settings.add(set);
					}
					break;
				case 177: case 178: 
				case 179: 
					long ipVal1 = ByteUtil.byteToInt(payload[i++]);
					long ipVal2 = ByteUtil.byteToInt(payload[i++]);
					long ipVal3 = ByteUtil.byteToInt(payload[i++]);
					long ipVal4 = ByteUtil.byteToInt(payload[i++]);
					String value = ipVal1 + "." + ipVal2 + "." + ipVal3 + "." + ipVal4;
					Log.LOGGER.debug("IP Value Read: " + value);
					if (!value.equals(defVal.getDefVal())) {
						Setting set3 = new Setting();
						set3.setCmd(id);
						set3.setIpMac(value);
						set3.setModified(true);
						settings.add(set3);
					}
					break;
				case 182: case 183: 
				case 184: 
					// Reads getSize() bytes but drops 0xFF bytes before decoding the rest as text
					// with the platform charset.
					for (int k = 0; k < defVal.getSize(); k++) {
						byte b = payload[i++];
						if (b != -1) {
							bytes.write(b);
						}
					}
					String tempValue = bytes.toString();
					if (!tempValue.equals(defVal.getDefVal())) {
						Setting set2 = new Setting();
						set2.setCmd(id);
						set2.setIpMac(tempValue);
						set2.setModified(true);
						settings.add(set2);
					}
					break;
				default:
					for (int k = 0; k < defVal.getSize(); k++) {
						bytes.write(payload[i++]);
					}
					long val = 0L;
					long defaultValue = 0L;
					if (id == 36) {
						String dados = "";
						byte[] byteArray = bytes.toByteArray();
						for (int m = 0; m < byteArray.length; m++) {
							// Each byte's hex digits are appended without padding and the result
							// is parsed as hex, e.g. 0x1F,0x20 give "1f20" = 7968; the default is
							// read as hex too.
							dados = dados + Integer.toString(byteArray[m] & 0xFF, 16);
						}
						val = Long.parseLong(dados, 16);
						defaultValue = Long.parseLong(defVal.getDefVal(), 16);
					} else {
						if ((id >= 40) && (id <= 103)) {
							// For ids 40 to 103 the raw integer is divided by 100 with truncation,
							// e.g. 1250 becomes 12, before it is compared with the decimal
							// default.
							val = ByteUtil.byteToInt(bytes.toByteArray(), defVal.getSize()) / 100L;
						} else {
							val = ByteUtil.byteToInt(bytes.toByteArray(), defVal.getSize());
						}
						defaultValue = Long.parseLong(defVal.getDefVal());
					}
					if (val != defaultValue) {
						Setting set = new Setting();
						set.setCmd(id);
						set.setVal(val);
						set.setModified(true);
						settings.add(set);
					}
					break;
				}
				bytes.reset();
			}
		}
		// The list is passed even when empty, which happens when every value matched its default.
		this.configBi.addSettings(settings);
	}
}

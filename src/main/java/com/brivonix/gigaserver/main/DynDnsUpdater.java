package com.brivonix.gigaserver.main;

import com.brivonix.gigaserver.communication.controllers.SocketContainer;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

/**
 * Classe responsável em atualizar o IP do servidor em um provedor de DNS dinâmico.
 * A classe lê um arquivo de configuração chamado "dynDNSConfig.properties" que contém todos os dados necessários para a configuração.
 * Após a leitura dos dados do arquivo de configuração o updater obtem o IP externo a partir da url do site "checkip.dyndns.com"
 * e realiza um encode dos dados (user:pass), gerando a string Authorization obrigatória para a atualização do DDNS.
 * Caso o arquivo de configuração não exista ele é criado automaticamente, então o usuário deve entrar com todos os dados necessários:
 * -Usuário
 * -Senha
 * -Host
 * -Intervalo
 * -IP
 */

public class DynDnsUpdater implements Runnable{
	
	/**
	 * Properties.load merges into this object without clearing it, so keys removed from the file
	 * stay in effect until restart.
	 */
	private Properties _config;
	private String _filePath;
	private String[] _servers = null;
	private String[] _serversAddresses = null;
	private boolean _keepAlive = true;
	
	public DynDnsUpdater() {
		
		_servers = BundleUtil.getString("ipass.ddns.servers.org").split(";");
		_serversAddresses = BundleUtil.getString("ipass.ddns.servers.connections").split(";");
		_config = new Properties();
		_filePath = "config/dynDNSConfig.properties";
		File configFile = new File(_filePath);

		try {
			// An empty file is created for the user to fill in. updateDNS treats it as missing
			// configuration.
			if(!configFile.exists()){
				configFile.createNewFile();
			}
		} catch (IOException e) {
			Log.LOGGER.error(e);
		}		
	}
	
	@Override
	public void run() {
		Log.LOGGER.debug("Thread DynDnsUpdater started");
					
		// The flag is read only after updateDNS returns, so stop() takes effect once the current
		// wait ends or is woken.
		while(_keepAlive) {
			synchronized (this) {
				updateDNS();
				}
			if(!_keepAlive){
				break;
			}
		}
	}
	
	public void updateDNS(){
		boolean allRight = true;
		int GIGA_SERVER_INDEX = 2;
		try {
			try {
				_config.load(new FileInputStream(_filePath));
			} catch (FileNotFoundException e) {
				// Um arquivo ausente ou ilegível conta como configuração inexistente e aguarda como ela
				Log.LOGGER.error(e);
			}
			
			String externalIP = getExternalIP();
			String serverIndex = verifyServer();
										
			// Server index 2 needs email, domain and interval. Any other index needs ip, user,
			// host, pass and interval.
			if(_config.isEmpty() || serverIndex == null){
				allRight = false;
			}
			else{
				if(Integer.parseInt(serverIndex) == GIGA_SERVER_INDEX){
					allRight = !verifyFieldsDDNSGiga();
				}else{
					allRight = !verifyFields();
				}
			}
						
			if(allRight){
				// Index 2 is updated every cycle. The others are updated only when the external IP
				// differs from the stored "ip".
				if(Integer.parseInt(serverIndex) == GIGA_SERVER_INDEX){
					Log.LOGGER.debug("SERVER : Updating DDNS configuration");
					updateDDNSGiga(_config, externalIP);
				}
				else if(externalIP != null && !externalIP.equals(_config.getProperty("ip"))){
					Log.LOGGER.debug("SERVER : Updating DDNS configuration");
					updateDynDNS(_config, externalIP);
				}
				synchronized (this) {
					// The interval is in minutes. For example, 5 gives 300000 ms.
					wait(1000 * 60 * Integer.parseInt(_config.getProperty("interval")));
				}
			}else{
				Log.LOGGER.warn("Configuration DDNS is not exists or content error. See the configuration file");
				synchronized (this) {
					// With no usable configuration, the file is read again after one hour (3600000
					// ms).
					wait(1000 * 60 * 60);
				}
			}

		} catch (FileNotFoundException e) {
			Log.LOGGER.error(e);
		} catch (IOException e) {
			Log.LOGGER.error(e);
		} catch (InterruptedException e) {
			Log.LOGGER.error(e);
		}		
	}

	public String verifyServer(){
		// Returns null when the "server" key is missing or empty.
		boolean empty = _config.getProperty("server") == null ||
		_config.getProperty("server").equals("");

		if(!empty){
			return _config.getProperty("server");
		}
		else{
			return null;
		}
	}

	/**
	 * Verifica se algum campo necessário do arquivo de configuração está nulo ou vazio
	 * @return boolean true se algum campo estiver nulo ou vazio
	 */
	public boolean verifyFields(){
			boolean noExist = _config.getProperty("ip") == null        ||
			_config.getProperty("user") == null ||
			_config.getProperty("host") == null ||
			_config.getProperty("pass") == null ||
			_config.getProperty("interval") == null ;
			
			// noExist short-circuits first, so equals is never called on a null property.
			boolean empty = noExist ||
			_config.getProperty("ip").equals("")        ||
			_config.getProperty("user").equals("") ||
			_config.getProperty("host").equals("") ||
			_config.getProperty("pass").equals("") || 
			_config.getProperty("interval").equals("") ;
			
			if(empty || noExist){
				return true;
			}
			else{
				return false;
			}
	}

	/**
	 * Verifica se algum campo necessário do arquivo de configuração está nulo ou vazio
	 * @return boolean true se algum campo estiver nulo ou vazio
	 */
	public boolean verifyFieldsDDNSGiga(){
			boolean empty = true;
			boolean noExist = _config.getProperty("email") == null  ||
							_config.getProperty("domain") == null ||
							_config.getProperty("interval") == null ;
			// Emptiness is checked only when all three keys exist.
			if(!noExist)
			{
				empty  = _config.getProperty("email").equals("")        ||
				_config.getProperty("domain").equals("") ||
				_config.getProperty("interval").equals("") ;
			}
			if(empty || noExist){
					return true;
			}
			else{
					return false;
			}
	}

	/**
	 * Obtem o Ip externo atual
	 * @return String IP
	 */
	private String getExternalIP(){
		String line = "";
		
		try {
			 
			URL url = new URL("http://checkip.dyndns.com/");
			InputStreamReader in = new InputStreamReader(url.openStream());
			BufferedReader buff = new BufferedReader(in);
					
			line = buff.readLine();
			line = line.split("Address:")[1].trim();
	        line = line.split("<")[0].trim();
			
		} catch (MalformedURLException e) {
			Log.LOGGER.error(e);
		} catch (IOException e) {
			Log.LOGGER.error(e);
		} catch (RuntimeException e) {
			// Resposta sem "Address:" ou sem linha: tratada como a falha de leitura acima
			Log.LOGGER.error(e);
			line = "";
		}	
			
		// Returns "" when the lookup or parsing fails.
		return line;
	}
	

	/**
	 * Atualiza o DDNS através de uma URL montada no formato (https://servidor/nic/update?hostname=hostName&myip=ipAddress) com autenticação Basic
	 * @param config Configurações do UpdaterDDNS
	 * @param newIP IP atual
	 */
	private void updateDynDNS(Properties config, String newIP){
		try {
			 
			String host = config.getProperty("host");
			String user = config.getProperty("user");
			// The stored password is kept encrypted and is decrypted only to build this request.
			String pass = new CriptoPwdUtil().decrypt(config.getProperty("pass"));
			int optionServer = Integer.parseInt(config.getProperty("server"));			
			Base64 enc = new Base64();
			String userpassword =  user + ":" + pass;
			// The Basic authentication value is the Base64 of "user:pass".
			String encodedAuthorization = enc.encodeToString( userpassword.getBytes() );
			// The "server" value indexes the ipass.ddns.servers.connections list, so it must be a
			// valid position in it.
			String address = "https://" + _serversAddresses[optionServer] + "/nic/update?hostname=" + host + "&myip=" + newIP;
			
			Log.LOGGER.debug(address);
			URL url = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", "Auge Updater DDNS");
			connection.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
			int responseCode = connection.getResponseCode();
			System.out.println( responseCode + ":" + connection.getResponseMessage());
			 
			InputStreamReader in = new InputStreamReader((InputStream)connection.getContent());
			BufferedReader buff = new BufferedReader(in);
			String line = buff.readLine();
			
			Log.LOGGER.debug("SERVER : " + line);
			Log.LOGGER.debug("SERVER : Configuration updated");
			

			connection.disconnect();
			// The new IP is saved whatever the response code. Later cycles then skip the update
			// until the IP changes again.
			config.setProperty("ip", newIP);
			config.store(new FileOutputStream(_filePath), "");
			
		} catch (FileNotFoundException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} catch (IOException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}	
			
	}
	
	/**
	 * Atualiza o DDNS através de uma URL montada no formato (update?hostname=domain&myip=ipAddress&em=email)
	 * @param config Configurações do UpdaterDDNS
	 * @param newIP IP atual
	 */
	private void updateDDNSGiga(Properties config, String newIP){
		try {
			String email = config.getProperty("email");
			String domain = config.getProperty("domain");
			String version = BundleUtil.getString("ipass.version");
			
			//Retira o seguimento de patch da versão
			int dotIndex = version.indexOf(".");
			if(dotIndex > 0){
				// Keeps from the character before the first dot through the one after it. For
				// example, "3.2.1" becomes "3.2".
				version = version.substring(dotIndex-1, dotIndex+2);
			}
			
			String address = "https://dyn-update.example/update?hostname=" + domain +
                             "&myip=" + newIP +
                             "&em=" + email+
							 "&sn=auge.server" +
							 "&fv=" + version;

			Log.LOGGER.debug(address);
			URL url = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", "Auge Updater DDNS");
			connection.getResponseCode();
			 
			InputStreamReader in = new InputStreamReader((InputStream)connection.getContent());
			BufferedReader buff = new BufferedReader(in);
			String line = buff.readLine();	
			
			Log.LOGGER.debug("SERVER : " + line);
			
			// Any reply other than "good" is added to the controller messages.
			if(line.equals("good"))
			{
				Log.LOGGER.debug("SERVER : Configuration updated");
			}
			else
			{
				SocketContainer.getInstance().addControllerMsg("SERVER : Failure at ip update, GigaDNS server message: " + line);
				Log.LOGGER.debug("SERVER : Failure at ip update, server message: " + line);
			}
			
			connection.disconnect();
			config.setProperty("ip", newIP);
			config.store(new FileOutputStream(_filePath), "");

		} catch (FileNotFoundException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		} catch (IOException e) {
			Log.LOGGER.error("Exception: " + e.getMessage(), e);
		}
	}
	
	/**
	 * This does not interrupt a wait already in progress.
	 */
	public void stop(){
		Log.LOGGER.debug("SocketServer DynDnsUpdater");
		_keepAlive = false;
	}
}

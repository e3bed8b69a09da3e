/*
 * Loads JDBC settings from /db.properties and opens connections from them. getConnection keeps one
 * shared connection in the single instance. It decrypts the stored password and opens a new
 * connection only when the current one is null or closed; closeConnection closes that connection
 * and clears it. getConnectionOnlyServer cuts the URL back to its last slash and goes through
 * makeConnection, which builds a new connection on every call and never stores it. Each of these
 * paths reads the properties file again on every call.
 */
package com.brivonix.giga.connection;

import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory for JDBC connections.
 * Note that this is a singleton.
 *
 */
public class ConnectionFactory {

	/** Logger */
	private Logger log = java.util.logging.Logger.getLogger(ConnectionFactory.class.getPackage().getName());

	/** Constants*/
	private static final String USER_TAG = "connection.username";
	private static final String PASS_TAG = "connection.password";
        private static final String DRIVER_TAG = "connection.driver";
	private static final String URL_TAG = "connection.url";



	/**
	 * Created on first use by the synchronized getInstance; the protected constructor still lets
	 * subclasses and this package make other instances.
	 */
	private static ConnectionFactory instance = null;

	/**
	 * The shared connection handed out by getConnection, reused by every caller until it is
	 * closed.
	 */
	private Connection conn = null;

	/**
	 * Empty Constructor
	 */
	protected ConnectionFactory() {
	}

	public synchronized static ConnectionFactory getInstance(){
		if(instance == null){
			instance = new ConnectionFactory();
		}

		return instance;
	}


    public Properties getProperties(String nameFileDB) throws ConnectionFactoryException {

        Properties prop = new Properties();
        InputStream fis = null;


        try {

            // A leading slash resolves the name from the classpath root; when no such resource
            // exists, the name is then tried as a file path.
            fis = this.getClass().getResourceAsStream(nameFileDB);

            if(fis == null){
                // A missing file makes this constructor throw FileNotFoundException, which the
                // IOException catch below wraps.
                fis = new FileInputStream(nameFileDB);
            }


            if(fis == null){
                log.log(Level.SEVERE, "File: " + nameFileDB + ". Not Found.");
                throw new ConnectionFactoryException("Error when find file " + nameFileDB);
            }

            prop.load(fis);

        } catch (IOException e){
            log.log(Level.SEVERE, "Error when reading configuration: " + nameFileDB, e);
            throw new ConnectionFactoryException("Error when reading the file " + nameFileDB, e);
        } finally {
            // The stream is closed on success and on failure; a close error is only logged, so
            // properties that were already loaded are still returned.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.LOGGER.error("Exception: " + e.getMessage(), e);
                }
            }
        }
        return prop;
    }


    /**
	 * Opens a connection to the server only, with the last path part cut from the URL
	 * @return Connection
	 * @throws ConnectionFactoryException
	 */
	public Connection getConnectionOnlyServer() throws ConnectionFactoryException  {

            Properties properties =  getProperties("/db.properties");

            String editedUrl = properties.getProperty(URL_TAG);
            int index = editedUrl.lastIndexOf('/');

            // The slash stays: the driver takes no URL without it, and with no name after it the
            // server picks the database named as the user.
            properties.setProperty(URL_TAG, (String) editedUrl.subSequence(0,index + 1));
            // The stored password is encrypted; the driver needs it as getDataBasePassword gives it.
            properties.setProperty(PASS_TAG, getDataBasePassword());

            // The empty prefix makes makeConnection read the bare keys such as "connection.url".
            return makeConnection("", properties);
	}

        public String getDataBasePassword() throws ConnectionFactoryException{
            Properties properties =  getProperties("/db.properties");

            CriptoPwdUtil decrypt = new CriptoPwdUtil();
            // The decrypted text is trimmed before use, here and in getConnection.
            String pwdRecover = decrypt.decrypt(properties.getProperty(PASS_TAG));
            return pwdRecover.trim();
        }

	/**
	 * Opens a connection of its own, kept apart from the shared conn that getConnection hands to
	 * the DAOs, so a server-only connection never stands in for the database one.
	 */
	private Connection makeConnection(String conexao, Properties properties) throws ConnectionFactoryException {

		Connection conn = null;
		String user =  null;
		String pass = null;
		String url = null;
		String driver = null;

		try{
			// Se a conexão estiver fechada ou nula cria uma nova
			if(conn == null || conn.isClosed()) {

				// A prefix "x" becomes "x.", so keys are read as "x.connection.url"; an empty
				// prefix leaves the keys bare.
				String pre = conexao != null && conexao.length() > 0 ? (conexao + "."): conexao;

				// If the key is absent, getProperty gives null and trim throws; the final catch
				// then reports it as a driver registration error.
				url = properties.getProperty(pre + URL_TAG).trim();

				driver = properties.getProperty(pre + DRIVER_TAG).trim();

				Class<?> driverClass = Class.forName(driver);

				if(!properties.containsKey(pre+USER_TAG)){
					log.info("Connection without username:/db.properties");
				} else {
					user = properties.getProperty(pre + USER_TAG).trim();
				}

				if(!properties.containsKey(pre+PASS_TAG)){
					log.info("Connection without password:/db.properties");
				} else {
					pass = properties.getProperty(pre + PASS_TAG).trim();
				}

				// Registers a fresh instance of the loaded driver class with DriverManager.
				DriverManager.registerDriver((Driver)driverClass.newInstance());

				// Only when a user is set does the driver get a property set; otherwise the URL
				// alone is used.
				if(user != null){
                                        Properties connectionProperties = new Properties();
					Set<Object> keys = properties.keySet();
					if(pre != null && pre.trim().length() != 0){
                                            pre = pre+"connection";
                                        } else {
                                           pre = "connection";
                                        }

                                        Iterator<Object> iter = keys.iterator();

                                        String key;
                                        while(iter.hasNext()){
                                            key = (String)iter.next();
                                            // This matches the text anywhere in the key, not only
                                            // at its start.
                                            boolean isConnection = key.indexOf(pre)!=-1;
                                            if(isConnection){
                                                String value = properties.getProperty(key);
                                                if(key.indexOf(USER_TAG)!=-1){
                                                        // Trace with pre "connection": "connection.username"
                                                        // becomes "connection.user", and removing the first
                                                        // 11 characters leaves "user". "connection.password"
                                                        // likewise becomes "password". The url and driver
                                                        // keys are copied the same way.
                                                        key = pre+".user";
                                                }
                                                key = key.substring(pre.length()+1, key.length());
                                                connectionProperties.put(key, value);
                                            }
                                        }

                                        conn = DriverManager.getConnection(url, connectionProperties);
				} else {
					conn = DriverManager.getConnection(url);
				}
			}

		}catch (SQLException e) {
			// The password is shown only as "****" so that it does not reach the log.
			String msg = "Error when opening connection with dastabase: " + (url) + " user: " + user + " pass: " + (pass == null ? null : "****");
			log.log(Level.SEVERE, msg, e);
			throw new ConnectionFactoryException(msg, e);
		}catch (ClassNotFoundException e) {
			String msg = "Driver " + driver + " not found";
			log.log(Level.SEVERE, msg, e);
			throw new ConnectionFactoryException(msg, e);
		}catch (Exception e){
			// Catches failures from newInstance and any null or cast error from the steps above.
			throw new ConnectionFactoryException("Error when registering driver " + driver, e);
		}
		return conn;
	}

        public Connection getConnection() throws ConnectionFactoryException {

            try {
                // An SQLException from isClosed is caught by the outer catch and wrapped the same
                // way.
                if(conn == null || conn.isClosed()) {
                    try {

                    Properties properties =  getProperties("/db.properties");

                    CriptoPwdUtil decrypt = new CriptoPwdUtil();

                    String pwdRecover = decrypt.decrypt(properties.getProperty(PASS_TAG));

                    // Loads the driver class by the configured name before DriverManager looks for
                    // a driver that accepts the URL.
                    Class.forName(properties.getProperty(DRIVER_TAG));
                    conn=DriverManager
                        .getConnection(properties.getProperty(URL_TAG),
                        properties.getProperty(USER_TAG), pwdRecover.trim());
                    }
                    catch (ClassNotFoundException e) {
                     e.printStackTrace();
                     throw new ConnectionFactoryException("Error when registering driver ");
                    } catch (SQLException e) {
                     e.printStackTrace();
                     throw new ConnectionFactoryException("Error when registering driver ");
                    }

                }
            } catch (SQLException e) {
                e.printStackTrace();
                throw new ConnectionFactoryException("Error when registering driver ");
            };
            return conn;

        }

        public void closeConnection() {

            if(conn != null){
                try {
                    conn.close();
                    // Clearing the field makes the next getConnection open a new connection. If
                    // close throws, the field keeps the old object, and isClosed decides whether
                    // it is reused.
                    conn = null;
                } catch (SQLException e) {
                    e.printStackTrace();
                 }
            }
        }

}

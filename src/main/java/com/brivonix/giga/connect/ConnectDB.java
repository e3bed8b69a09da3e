/*
 * Opens a JDBC connection to the local PostgreSQL database ipass as user postgres and hands it to
 * the caller, who must close it. The password is either the argument or the connection.password
 * entry of a db.properties file, decrypted with CriptoPwdUtil. Any SQL or file error is logged and
 * turns into a null return.
 */
package com.brivonix.giga.connect;

import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Class for starts the connection to database system for verify if needed do
 * the updates
 */
public class ConnectDB {

    Connection _con = null;
    String _pass = null;
    File _file = null;

    public ConnectDB() {

    }

    public Connection connectDB(String password) {
        try {
            // A null password means reading it from disk: the two install folders under
            // ProgramFiles are tried first, then the same two under ProgramFiles(x86). Within each
            // base folder, the first folder name listed wins when its file exists.
            if (password == null) {
                CriptoPwdUtil cripto = new CriptoPwdUtil();
                if (new File(System.getenv("ProgramFiles") + "/Auge/AugeServer/db.properties").exists()) {
                    _file = new File(System.getenv("ProgramFiles") + "/Auge/AugeServer/db.properties");
                } else {
                    _file = new File(System.getenv("ProgramFiles") + "/Auge/Servidor Auge/db.properties");
                }
                // Fall back to the 32-bit program folder when nothing was found above
                if (!_file.exists()) {
                    if (new File(System.getenv("ProgramFiles(x86)") + "/Auge/AugeServer/db.properties").exists()) {
                        _file = new File(System.getenv("ProgramFiles(x86)") + "/Auge/AugeServer/db.properties");
                    } else {
                        _file = new File(System.getenv("ProgramFiles(x86)") + "/Auge/Servidor Auge/db.properties");
                    }
                }
                // If no candidate exists, _file still names the last ProgramFiles(x86) path, so
                // opening it throws FileNotFoundException and the method returns null.
                FileInputStream fis = new FileInputStream(_file);
                Properties properties = new Properties();
                properties.load(fis);
                _pass = properties.getProperty("connection.password");
                _pass = cripto.decrypt(_pass);
            } else {
                _pass = password;
            }

            _con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/ipass", "postgres",
                    _pass.trim());
            Log.LOGGER.debug("Connected Database");
            return _con;
        } catch (SQLException e) {
            Log.LOGGER.error("SQLException: " + e.getMessage(), e);
        } catch (FileNotFoundException e) {
            Log.LOGGER.error("FileNotFoundException: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.LOGGER.error("IOException: " + e.getMessage(), e);
        }
        return null;
    }
}

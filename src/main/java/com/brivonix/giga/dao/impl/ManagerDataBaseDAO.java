/*
 * Creates and drops the database and builds its schema from SQL script files, working through
 * plain JDBC statements rather than a mapped entity. createDataBase and dropDatabase go through
 * getServerConnection, which obtains the connection factory's server-only connection. createTables
 * instead uses the ordinary getConnection and runs each script in turn.
 */
package com.brivonix.giga.dao.impl;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.giga.connection.ConnectionFactoryException;
import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.gigautil.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ManagerDataBaseDAO extends AnnotationDAO {

    /**
     * Scripts run in this array order, so the function, procedure and populate scripts run after
     * the table and sequence scripts.
     */
    private String[] _sqlFiles = { "create_table.sql", "create_sequence.sql", "function_tree.sql",
													"function_usersAvailableVehicles.sql","hierarchiesFromOperator.sql","procedure.sql","populate.sql"};

    @Override
    protected Class getClassType() {
        // Returns null because this DAO maps no value-object class.
        return null;
    }

    public void createDataBase() throws DAOException {
        try {	
            Connection connection = this.getServerConnection();

            Statement statement = connection.createStatement();

            String sql = "CREATE DATABASE ipass";
            statement.executeUpdate(sql);
            // The server connection is not the shared one, so it is closed here.
            connection.close();

        } catch (SQLException e) {
            // Failures are rethrown as a DAOException that carries the SQL state alongside the
            // message.
            throw new DAOException(e.getMessage(),e.getSQLState());
        }
    }

    public void dropDatabase() throws DAOException {
        try {	
            Connection connection = this.getServerConnection();

            Statement statement = connection.createStatement();

            String sql = "DROP DATABASE IPASS";
            statement.executeUpdate(sql);
            // The server connection is not the shared one, so it is closed here.
            connection.close();

        } catch (SQLException e) {
            throw new DAOException(e.getMessage(),e.getSQLState());
        }
    }

    public void createTables() {
        try {
            Connection connection = getConnection();

            java.sql.Statement statement = connection.createStatement();

            BufferedReader br = null;

            for (int i = 0; i < _sqlFiles.length; i++) {
                // The path is relative to the process working directory, so the resources folder
                // must sit there at run time.
                br = new BufferedReader(new FileReader(new File("resources/" + _sqlFiles[i])));
                StringBuffer sql = new StringBuffer();

                String line = "";
                while ((line = br.readLine()) != null) {
                    // Each line keeps its line break, so a "--" comment ends with its line and
                    // words split across lines stay apart.
                    sql.append(line).append("\n");
                }
                br.close();
                // Each script is sent whole in a single executeUpdate call, so a file holding
                // several statements depends on the driver accepting them together.
                statement.executeUpdate(sql.toString());
            }
            statement.close();
            connection.close();
        } catch (IOException e) {
            // Any failure in these catches is only logged. The remaining scripts are skipped and
            // the caller gets no exception.
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (DAOException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        } catch (SQLException e) {
            Log.LOGGER.error("Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the server connection in the inherited conn field as well as returning it. A
     * ConnectionFactoryException is wrapped in a DAOException that carries only its message.
     */
    protected Connection getServerConnection() throws DAOException {
        try {
            super.conn = ConnectionFactory.getInstance().getConnectionOnlyServer();
        } catch (ConnectionFactoryException e) {
            Log.LOGGER.error("Exception: "+ e.getMessage(),e);
            throw new DAOException(e.getMessage());
        }

        return super.conn;
    }
}

package com.brivonix.gigaserver.control;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.ControllerDAO;
import com.brivonix.giga.dao.impl.DoorsDAO;
import com.brivonix.giga.dao.impl.FunctionDAO;
import com.brivonix.giga.dao.impl.HierarchiesControllerDAO;
import com.brivonix.giga.dao.impl.VersionDAO;
import com.brivonix.gigautil.util.CriptoPwdUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.util.ParserAdressesBytes;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.Doors;
import com.brivonix.gigautil.vo.Function;
import com.brivonix.gigautil.vo.HierarchiesController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Brings the ipass database up to date in place, choosing the steps from the stored version value
 * and from marker rows in the hierarchies table.
 */
public class UpdateDBVersion 
{
	
	/**
	 * Returns true once a branch has run, and false only when an exception escapes to the outer
	 * catch blocks. Every branch closes the connection itself before returning.
	 */
	public boolean checkDBVersion(String pass)
	{
		//Verifica se o BD precisa ser atualizado.
    	try{
    		
	    	Connection con = DriverManager.getConnection("jdbc:postgresql://localhost:5432/ipass", "postgres", pass);
			
			Log.LOGGER.debug("Validation version BD");
			
	    	String sql = "select * from hierarchies";
			Statement stmt = con.createStatement();
	        ResultSet rs = stmt.executeQuery(sql);
	        
	        VersionDAO versionDAO = new VersionDAO();
	        // This is only the starting value; the scan of hierarchies below can replace it with
	        // 112 or 113.
	        int iversion=versionDAO.last_value();
	        
	        //Verifica a versao para saber se o BD deve ser atualizado
			while (rs.next()){
				int id = rs.getInt("hierarchy_id");
				// A row with id 99999 means the 1.12 steps have already run. Version 113 is then
				// chosen only if the first function returned by the lookup is not named
				// "acess_usuarios".
				if (id == 99999){
					FunctionDAO functionDAO = new FunctionDAO();
					List<Function> list = functionDAO.list(new Function(null, "acess_usuarios"));
					if (list != null && list.size() > 0){
						if (!list.get(0).getName().equals("acess_usuarios")){
							iversion=113;
							Log.LOGGER.debug("Version 13");
						}
					}
				}else 
					if (rs.getString("name").contains("Hierarquia Livre")){
						// A row named "Hierarquia Livre" under an id other than 99999 marks a
						// database at 1.12. That row is deleted so the insert below can recreate
						// it as id 99999.
						iversion=112;
						Statement statement = con.createStatement();
						statement.execute("delete from hierarchies where name="+"'Hierarquia Livre'");
					}
			}
    		
			//versao 1.12
    		if (iversion==112){
    			
    			Log.LOGGER.debug("Software Version 1.12");

				String version="1.12";
    			
    			//Hierarquia que Comtempla todos os usuarios
    			sql = "insert into hierarchies values(99999,'Hierarquia Livre', false)";
    			Statement hierarchyStmt = con.createStatement();
				hierarchyStmt.execute(sql);
				
				//Ajusta ativacao de novas funcoes
				FunctionDAO functionDAO = new FunctionDAO();
				functionDAO.update(new Function(2, "acess_usuarios"));
				
				//passar as senhas dos usuarios cadastradas no servidor para cifrada por chave XOR
				updateUserPassword(con);
				
				//inicializa o banco de dados com os dados do script de atualizacao
				updateForScript(con, version);
				
				ControllerDAO controllerDAO = new ControllerDAO();
				if (controllerDAO.count()>0)
				{
					// The controller count is read again on each pass, and the list is fetched
					// again each time. Each controller gets a 99999 hierarchy link built from the
					// addresses of its own doors.
					for (int i=0; i<controllerDAO.count(); i++)
					{
						 List<Controller> list = controllerDAO.list(new Controller());
						 
						 Number timeZoneId = 1;
						 
						 Controller ctrl = list.get(i);
						 List<Integer> addresses = new ArrayList<Integer>();
						 DoorsDAO doorsDAO = new DoorsDAO();
						 Doors door = new Doors();
						 door.setControllerId(ctrl.getControllerId());
						 List<Doors> doors = doorsDAO.list(door);

						 for (Doors d : doors)
							 addresses.add(d.getAddress().intValue());
				   		 
						 HierarchiesControllerDAO hierarchiesControllerDAO = new HierarchiesControllerDAO();
						 hierarchiesControllerDAO.create(new HierarchiesController(99999, ctrl.getControllerId(), timeZoneId, ParserAdressesBytes.parserToBytes(addresses)));				   		 
					}
					
				}
				con.close();
				
				return true;
    		}
    		//versao 1.13
    		else if (iversion==113){
    			
    			Log.LOGGER.debug("Software Version 1.13");

    			String version="1.13";

    			// Function 2 is renamed only if a "cad_usuarios" function exists.
    			sql = "select name from functions";
    			
    			stmt = con.createStatement();
    	        rs = stmt.executeQuery(sql);
    			
    	        while (rs.next()){
    	        	String function = rs.getString("name");
    	        	if (function.equals("cad_usuarios")){
    					FunctionDAO functionDAO = new FunctionDAO();
    					functionDAO.update(new Function(2, "acess_usuarios"));
    				}
    			}
    			
    			updateForScript(con, version);
    			
				con.close();
    			
    			return true;
    		}
    		else if (iversion==200){
    			Log.LOGGER.debug("Software Version 2.0");
    			
				// Both statements are joined into one string and sent in a single execute call.
				sql = "INSERT INTO functions(function_id, name, description) VALUES (29, 'fer_rel_visitas', 'Ferramenta Relatório de Visitas');";
				sql += "INSERT INTO functions_levels(function_id, level_id) VALUES(29,1)";
				
				Statement insertStmt = con.createStatement();
				insertStmt.execute(sql);
				
				con.close();
				return true;
    		}
			else if (iversion==201){
				Log.LOGGER.debug("Software Version 2.1");
    			
    			
				String line = new String();

				StringBuffer buffer = new StringBuffer();

				try {
					FileReader reader = new FileReader(new File("config/version21to30.sql"));

					BufferedReader bufferedReader = new BufferedReader(reader);

					while ((line = bufferedReader.readLine()) != null)
					{
						buffer.append(line).append("\n");
					}

					bufferedReader.close();

					// Each line keeps its line break; statements are split only on ';' and blank
					// pieces are skipped. A ';' inside a quoted value would also split.
					String sql2 [] = buffer.toString().split(";");

					Statement insertStmt = con.createStatement();

					for (int ii = 0; ii < sql2.length; ii++){
						if (!sql2[ii].trim().equals("")){
							insertStmt.executeUpdate(sql2[ii]);
						}
					}
				}catch (Exception e){
					// A missing file or a failing statement is printed and passed on, so the
					// method returns false.
					e.printStackTrace();
					throw e;
				}

				con.close();

				return true;
    		}
    		else {
    			// Any other version value, including 3.0 and above, is treated as current.
    			Log.LOGGER.debug("Software Version 3.0");
    			con.close();
    			return true;
    		}
    		
    	}catch(DAOException e){
			Log.LOGGER.error("DAOException: "+e.getMessage(),e);
		}catch(SQLException e){
			Log.LOGGER.error("SQLException: "+e.getMessage(),e);
		}catch(Exception e){
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
    	
    	return false;
	}
	
	/**
	 * Replaces every stored password with its XORNumber form, keeping the numeric type. Rows whose
	 * id or password is not positive are left as they are.
	 */
	public void updateUserPassword(Connection con)
	{
		try {
			//passar as senhas dos usuarios cadastradas no servidor para cifrada por chave XOR
			String sql = "Select user_id, password from users";
			Statement stmt = con.createStatement();
	        ResultSet rs = stmt.executeQuery(sql);
	        
	        Statement updateStmt = con.createStatement();
	        
	        int usrId = 0;
	        int pass = 0;
	        
			while (rs.next())
			{
				usrId = rs.getInt("user_id");
				pass = rs.getInt("password");
				
				if (usrId > 0 && pass > 0)
				{
					// This is not guarded against running twice, so each call transforms the value
					// again.
					pass = CriptoPwdUtil.XORNumber(pass);
					
					sql = "UPDATE users SET password="+ pass + " WHERE user_id="+usrId;
					
					updateStmt.executeUpdate(sql);
				}
			}
			
		}catch(SQLException e){
			Log.LOGGER.error("SQLException: "+e.getMessage(),e);
		}catch(Exception e){
			Log.LOGGER.error("Exception: "+e.getMessage(),e);
		}
	}
	
	/**
	 * The version argument is ignored; this always loads config/version12.sql.
	 */
	public void updateForScript(Connection con, String version) throws IOException, SQLException {
		
		String line = new String();

		StringBuffer buffer = new StringBuffer();

		try {
			FileReader reader = new FileReader(new File("config/version12.sql"));

			BufferedReader bufferedReader = new BufferedReader(reader);

			while ((line = bufferedReader.readLine()) != null)
			{
				buffer.append(line).append("\n");
			}

			bufferedReader.close();

			// The script is split on ';' after joining the lines, each with its line break. Each
			// non-blank piece is run in order, and the first failure stops the rest.
			String sql[] = buffer.toString().split(";");

			Statement insertStmt = con.createStatement();

			for (int ii = 0; ii < sql.length; ii++){
				if (!sql[ii].trim().equals("")){
					insertStmt.executeUpdate(sql[ii]);
				}
			}

		}catch (Exception e){
			// Errors are printed and passed on, so checkDBVersion returns false.
			e.printStackTrace();
			throw e;
		}

	}
	
	
}

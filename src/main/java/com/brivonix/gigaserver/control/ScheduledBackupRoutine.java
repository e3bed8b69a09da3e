/*
 * Runs a database backup on a schedule kept in backup.properties in the working directory.
 * startTimer starts a timer task that fires every minute, beginning at once. Each tick re-reads
 * the file into the instance fields and compares them with the current time, so a schedule saved
 * by saveProperties takes effect on the next tick without a restart. Type 0 matches every day,
 * type 1 one weekday and type 2 one day of the month, each only at the stored hour and during
 * minute zero. processBackup builds a dated file name under a configured folder and hands it to
 * backup, which runs pg_dump through cmd.exe.
 */
package com.brivonix.gigaserver.control;

import com.brivonix.giga.connection.ConnectionFactory;
import com.brivonix.gigautil.exception.DatabaseException;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.util.ParserUtil;
import com.brivonix.gigautil.vo.Backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class ScheduledBackupRoutine {
	/**
	 * Period in milliseconds, one tick a minute, so minute zero of the target hour is normally
	 * seen on exactly one tick.
	 */
	private final int DELAY = 60000;
	private Timer _timer = null;
	
	/**
	 * These hold the last values parsed from the file, 0 until the first read. Parsing runs hour,
	 * weekday, month day, then type, so a failure partway keeps the new values already parsed and
	 * the old ones after it. With all four still 0, type 0 and hour 0 mean a backup at midnight.
	 */
	private int hourOfDay, dayOfWeek, dayOfMonth, type;
	Calendar currentDate;
	File file;
	
	public void startTimer() {
		// An existing timer is cancelled and replaced so that only one scheduling task runs.
		if (_timer == null) {
			_timer = new Timer();
		} else {
			_timer.cancel();
			_timer = new Timer();
		}
		//Set the schedule.
		Log.LOGGER.debug("Creating Scheduled Backup");
				
		_timer.scheduleAtFixedRate(new TimerTask(){

			@Override
			public void run() {
				
				readBackpProperties();
				currentDate = new GregorianCalendar();
				if (type == 0) {
					// With hourOfDay 2, only the tick that falls between 02:00:00 and 02:00:59
					// starts a backup.
					if (hourOfDay == currentDate.get(Calendar.HOUR_OF_DAY) && currentDate.get(Calendar.MINUTE) == 0){
						processBackup();
					}
				} else if (type == 1){
					// Calendar.DAY_OF_WEEK counts 1 for Sunday to 7 for Saturday, so the stored
					// dayOfWeek must use that range.
					if (dayOfWeek == currentDate.get(Calendar.DAY_OF_WEEK) && hourOfDay == currentDate.get(Calendar.HOUR_OF_DAY) && currentDate.get(Calendar.MINUTE) == 0) {
						processBackup();
					}
				} else if (type == 2){
					// A dayOfMonth of 31 never matches in months with fewer days.
					if (dayOfMonth == currentDate.get(Calendar.DAY_OF_MONTH)&& hourOfDay == currentDate.get(Calendar.HOUR_OF_DAY) && currentDate.get(Calendar.MINUTE) == 0) {
						processBackup();
					}	
				}
			}
		},0, DELAY);
		Log.LOGGER.debug("Scheduled Backup Created");
	}
	
	public void stopTimer() {
		if (_timer != null) {
			_timer.cancel();
		}
	}
	
	public void processBackup() {
		
		String backupPath = BundleUtil.getString("ipass.scheduledBackup.backupPath");
		// Removing one trailing separator keeps the backslash added below from doubling.
		if(backupPath.endsWith("/") || backupPath.endsWith("\\")){
			backupPath = backupPath.substring(0, backupPath.length()-1);
		}		
		
		try {
	        Log.LOGGER.info("Starting scheduled backup routine. "+backupPath);
	        
	        // Slashes in the date text become underscores so it fits in a file name, and two
	        // backups on the same day get the same name.
	        backup(backupPath+"\\"+ParserUtil.getStrDate(new Date()).replace('/', '_')+"_Auge.backup");
	        
	        Log.LOGGER.info("Scheduled backup sucessfully finished.");
		} catch (Exception ex) {
			Log.LOGGER.error("Exception: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Dumps the ipass database to the file in pg_dump's custom format; a failure throws with the
	 * first line the tool wrote to stderr.
	 */
	public static void backup(String file) throws Exception {
		ProcessBuilder pb;
		Process p = null;
		try {
			pb = new ProcessBuilder("cmd.exe", "/C" ,"pg_dump.exe -i -h localhost -p 5432 -U postgres -F c -b -f", 
    	        file, "ipass");
    	        
	        // pg_dump reads the database password from the PGPASSWORD environment variable, so it
	        // is not passed as a command-line argument.
	        pb.environment().put("PGPASSWORD", ConnectionFactory.getInstance().getDataBasePassword());
	        
	        p = pb.start();
	        
	        // This blocks the timer thread until pg_dump exits, so later ticks run only after the
	        // dump has finished.
	        p.waitFor();
	        
	        if(p.exitValue() != 0){
	        	Log.LOGGER.error("An error has ocurred during the backup process.");	
	        	BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
	        	
	        	// If pg_dump wrote nothing to stderr, readLine returns null and the exception has
	        	// no message.
	        	throw new DatabaseException(br.readLine());
	        }
	        
		} finally{
			if(p != null){
				p.destroy();
			}
		}
		
		
	}
	
	/**
	 * Overwrites backup.properties with the four keys the readers parse, and returns false if
	 * writing fails.
	 */
	public static boolean saveProperties(Backup bckp){
		boolean sucess = true;
		Properties props;
		File file = new File("backup.properties");
		
		try{
			props = new Properties();
			FileOutputStream fos = new FileOutputStream(file);
			
			props.setProperty("ipass.scheduledBackup.type", bckp.getType()+ "");
			props.setProperty("ipass.scheduledBackup.hourOfDay", bckp.getHourOfDay()+ "");
			props.setProperty("ipass.scheduledBackup.dayOfWeek", bckp.getDayOfWeek()+ "");
			props.setProperty("ipass.scheduledBackup.dayOfMonth", bckp.getDayOfMonth()+ "");
			
			props.store(fos, null);
			fos.close();	
		} catch (IOException ex){
			sucess = false;
			Log.LOGGER.error("Exception: " + ex.getMessage(), ex);
		} 
		
		return sucess;
	}

	
	public void readBackpProperties(){
		Properties props;
		file = new File("backup.properties");
		
		try{
			props = new Properties();
			FileInputStream fis = new FileInputStream(file);
			
			props.load(fis);
			
			// A missing key gives parseInt a null, which throws NumberFormatException; the last
			// catch logs it.
			this.hourOfDay 	= Integer.parseInt(props.getProperty("ipass.scheduledBackup.hourOfDay"));
			this.dayOfWeek 	= Integer.parseInt(props.getProperty("ipass.scheduledBackup.dayOfWeek"));
			this.dayOfMonth = Integer.parseInt(props.getProperty("ipass.scheduledBackup.dayOfMonth"));
			this.type 		= Integer.parseInt(props.getProperty("ipass.scheduledBackup.type"));
			
			fis.close();
			
		} catch (FileNotFoundException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
		} catch (IOException e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
		} catch (Exception e) {
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
		}
		
	}
	
	/**
	 * Returns null when the file cannot be read or a value cannot be parsed, so callers must
	 * handle null.
	 */
	public static Backup getPropertiesValues(){
		Properties props;
		File file = new File("backup.properties");
		Backup backup = new Backup();
		
		try{
			props = new Properties();
			FileInputStream fis = new FileInputStream(file);
			props.load(fis);
			
			backup.setHourOfDay(Integer.parseInt(props.getProperty("ipass.scheduledBackup.hourOfDay")));
			backup.setDayOfWeek(Integer.parseInt(props.getProperty("ipass.scheduledBackup.dayOfWeek")));
			backup.setDayOfMonth(Integer.parseInt(props.getProperty("ipass.scheduledBackup.dayOfMonth")));
			backup.setType(Integer.parseInt(props.getProperty("ipass.scheduledBackup.type")));

			fis.close();
			
			return backup;
		} catch(FileNotFoundException e){
			Log.LOGGER.error("FileNotFoundException: "+e.getMessage(), e);
		} catch (IOException e) {
			Log.LOGGER.error("IOException: "+e.getMessage(), e);
		} catch (Exception e){
			Log.LOGGER.error("Exception: "+e.getMessage(), e);
		}
		return null;
	}
}

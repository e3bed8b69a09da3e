package com.brivonix.gigaserver.main;

import com.brivonix.gigaserver.util.LoginDialog;
import com.brivonix.gigaserver.view.MainFrame;
import com.brivonix.gigautil.util.BundleUtil;
import com.brivonix.gigautil.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Entry point. It loads the ipass, msg and backup properties only to confirm they are readable
 * before showing the UI.
 */
public class RunnerServer  {
	/**
	 * When true, login and server start run whatever the autostart setting says.
	 */
	public static boolean DEV_MODE = false; 
	/**
	 * Método no qual inicializa o GigaServer
	 */
	public static void main(String[] args){
		
		// Testa se consegue ler os arquivos de properties (ipass, msg e backup)
		Properties properties = new Properties();
		
		try {
			FileInputStream file = new FileInputStream("ipass.properties");
			properties.load(file);
			
			if(!properties.isEmpty())
			{
				file = new FileInputStream("msg.properties");
				properties.load(file);
				
				if(!properties.isEmpty())
				{
					file = new FileInputStream("backup.properties");
					properties.load(file);
					
					Log.LOGGER.info("Start Server: " + BundleUtil.getString("ipass.version"));
					
					try {
						// A look-and-feel failure only prints the trace, and startup continues
						// with the default.
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (UnsupportedLookAndFeelException e) {
						e.printStackTrace();
					}
					
					MainFrame mainFrame = new MainFrame();
					mainFrame.setVisible(true);
	
					//Inicialização de todas as opções automáticas
					if(DEV_MODE || Boolean.parseBoolean(BundleUtil.getString("ipass.autostart.enable").trim()))
					{
						new LoginDialog(mainFrame.getMainPanel(), DEV_MODE).autoLogin();
						mainFrame.getMainPanel().start();
					}
				}
				
			}
			// Caso IPass seja vazio emite um ERRO
			else
			{
				JOptionPane.showMessageDialog(null, "Arquivos de Properties não encontrados ou vazios\nPor favor reinstale o aplicativo para efetuar as correções", "Erro", JOptionPane.ERROR_MESSAGE);
			}
			
		} catch (IOException e) 
		{
			// Gera novos arquivos de properties vazios no lugar dos inexistentes
			File ipassFile = new File("ipass.properties");
			File msgFile = new File("msg.properties");
			File backupFile = new File("backup.properties");
		
			// Emite um ERRO informando que o arquivo não foi encontrado ou está vazio
			try {
				// createNewFile leaves existing files untouched, so only the missing ones are
				// created, and they are empty.
				ipassFile.createNewFile();
				msgFile.createNewFile();
				backupFile.createNewFile();
				
				JOptionPane.showMessageDialog(null, "Arquivo de Properties não encontrado ou vazio\nPor favor reinstale o aplicativo para efetuar as correções", "Erro", JOptionPane.ERROR_MESSAGE);
			
			} catch (IOException e1) {
				Log.LOGGER.error("File properties not found");
			}
		}
	}

}

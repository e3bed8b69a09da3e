package com.brivonix.gigaserver.control;

import com.brivonix.giga.dao.exception.DAOException;
import com.brivonix.giga.dao.impl.FingerPrintDAO;
import com.brivonix.giga.dao.impl.VisitDAO;
import com.brivonix.gigaserver.bean.CardBean;
import com.brivonix.gigaserver.bean.ControlBean;
import com.brivonix.gigaserver.bean.UserBean;
import com.brivonix.gigaserver.bean.UsersControllerBean;
import com.brivonix.gigaserver.business.commands.UserBI;
import com.brivonix.gigaserver.business.commands.VisitResponseHandler;
import com.brivonix.gigaserver.communication.SessionContainer;
import com.brivonix.gigautil.enumerator.VisitStatusEnum;
import com.brivonix.gigautil.util.Log;
import com.brivonix.gigautil.util.TypeUserUtil;
import com.brivonix.gigautil.vo.Card;
import com.brivonix.gigautil.vo.Control;
import com.brivonix.gigautil.vo.Fingerprint;
import com.brivonix.gigautil.vo.User;
import com.brivonix.gigautil.vo.UsersController;
import com.brivonix.gigautil.vo.Visit;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs on a timer and moves visitors in and out of controllers according to each visit's preview
 * window, updating the visit status to match.
 */
public class VisitsValidate
{
    private final int MINUTE = 60000;
    private final int DELAY = MINUTE;

    private Timer	_timer;

    private VisitDAO _dao;
    private UserBean _usrBean;
    private ControlBean _ctrlBean;
    private UsersControllerBean _usrCtrlBean;
    
    /**
     * This is a field, so a failed removal keeps it false for the following visits until another
     * removal succeeds. While it is false, no status reset to PENDING takes place.
     */
    private boolean _canChangeStatus = true;

    public VisitsValidate()
    {
    	_timer = null;
    	_dao = new VisitDAO();
    	_usrBean = new UserBean();
    	_ctrlBean = new ControlBean();
    	_usrCtrlBean = new UsersControllerBean();
    }
    
    /**
     * Inicia o timer
     */
    public void startTimer()
    {
    	if (_timer==null)
    		_timer = new Timer();

    	Log.LOGGER.debug("Creating VisitValidate");

    	// The first run starts at once, then repeats every minute. With a fixed rate, a slow run,
    	// which can wait up to 2 minutes per visit, leads to catch-up runs.
    	_timer.scheduleAtFixedRate(new TimerTask() 
    	{
    		public void run() 
    		{
    			// Runs are skipped while a synchronization is in progress.
    			if(!SessionContainer.getInstance().isSynchronizing())//Se não estiver sincronizando
    			{
    				Log.LOGGER.debug("Starting Visits Validation.");
    				
    				VisitDAO visitDAO = new VisitDAO();
    				
    				try
					{
    					List<Visit> list = visitDAO.list(new Visit());
    					// Duplicate removal relies on Visit's equals/hashCode, and the order of
    					// the list is lost.
    					list = new ArrayList<Visit>(new HashSet<Visit>(list));//Garante que não sejam itens duplicados
    					
    					processVisits(list);
					} catch (DAOException e)
					{
						Log.LOGGER.error("Exception: "+e.getMessage(),e);
					}
    				
    				Log.LOGGER.debug("Ending Visits Validation.");
    			}
    		}
    	}, 0,DELAY);
    	
    	Log.LOGGER.debug("VisitValidate Created");
    }
    
    /**
     * Visits inside their window that are ACTIVATE are sent to the controller and marked INSERTED.
     * Past visits that are not PENDING are removed and then set to PENDING.
     */
    private void processVisits(List<Visit> list)
    {
    	Timestamp now = new Timestamp(System.currentTimeMillis());
    	long previewStart;
    	long previewEnd;
    	
    	UserBI userBI = new UserBI();
		com.brivonix.gigautil.packages.Package pkg;
		VisitResponseHandler handler;
    	
    	for(Visit visit : list)
    	{
    		previewStart = visit.getPreviewStart().getTime();
    		previewEnd = visit.getPreviewEnd().getTime();
    		
    		// The user is looked up for every visit, even one that will not be acted on.
    		User user = getUser(visit.getCpf());
    		
    		//Se estiver entre a data de inicio e fim de visita
    		if(previewStart <= now.getTime() && now.getTime() <= previewEnd)
    		{
    			if(user != null && visit.getStatus().intValue() == VisitStatusEnum.ACTIVATE.getValue().intValue())
    			{
    				//Inserir o usuário no controlador caso ele seja válido
    				pkg = new com.brivonix.gigautil.packages.Package();//Pacote de usuário
        			// Command 1 goes with the "0x10" handler, and command 18 goes with "0x14".
        			pkg.setCommand(1);//Comando para função de usuário
        			// Forces the first configured user type before the user is sent.
        			user.setType(TypeUserUtil.getTypes().get(0));
        			// The list marks the visit's user as a visitor, whom UserBI does not push; inside
        			// the window it goes out as an ordinary user.
        			user.setVisit(false);
        			
        			pkg.setObject(user);//Objeto usuário
        			
        			handler = new VisitResponseHandler(null, "0x10");//Handler que irá informar o sucesso ou fracasso
        			
        			// processCommand runs inside the monitor, so a notify from the handler cannot
        			// come before the wait starts.
        			synchronized(handler)
        			{
	        			userBI.processCommand(pkg, handler);
	        			
	            		try
						{
	            			// If the wait times out or is interrupted, isSuccess decides the
	            			// outcome on its own.
	            			handler.wait(120000L);//Espera 2 minutos pela resposta do controlador
						} catch (InterruptedException e)
						{
							Log.LOGGER.error("Exception: "+e.getMessage(),e);
						}
        			}
            		
            		if(handler.isSuccess())//Caso tenha sucesso
            		{
            			//Alterar o status da visita
            			visit.setStatus(VisitStatusEnum.INSERTED.getValue());//Alterar status como INSERIDO
    					try
						{
							_dao.update(visit);
						} catch (DAOException e)
						{
							Log.LOGGER.error("Exception: "+e.getMessage(),e);
						}   
						Log.LOGGER.info("Visit ID: "+visit.getVisitId() + " Inserted in controller");
            		}else{//Caso contrário informar o não funcionamento
            			Log.LOGGER.info("Visit ID: "+visit.getVisitId() + " doesn't inserted in controller");
            		}
    			}
    		}else if(user != null && now.getTime() > previewEnd && visit.getStatus().intValue() != VisitStatusEnum.PENDING.getValue().intValue()){
    			//Se já está fora do período de liberação de visita e caso o status da visita não seja pendente
    			//Removo o usuário do controlador
    			
    			pkg = new com.brivonix.gigautil.packages.Package();//Pacote de usuário
    			pkg.setCommand(18);//Comando para remover o usuário do controlador
    			
    			pkg.setObject(user);//Objeto usuário
    			
    			handler = new VisitResponseHandler(null, "0x14");//Handler que irá informar sucesso ou problema
    			
    			synchronized(handler)
    			{
	    			userBI.processCommand(pkg, handler);
	        			
	        		try
					{
	        			handler.wait(120000L);//Espera 2 minutos pela resposta do controlador
					} catch (InterruptedException e)
					{
						Log.LOGGER.error("Exception: "+e.getMessage(),e);
					}
    			}
        		
        		_canChangeStatus = handler.isSuccess();
        		
        		if(_canChangeStatus)
        			Log.LOGGER.info("Visit ID: "+visit.getVisitId() + " Removed in controller");
        		else
        			Log.LOGGER.info("Visit ID: "+visit.getVisitId() + " doesn't removed in controller");
        		
    		}
    		
    		// A visit set to INSERTED in the branch above cannot also match here, because this
    		// needs previewEnd to be in the past.
    		if(previewEnd < now.getTime() && (visit.getStatus().intValue() == VisitStatusEnum.ACTIVATE.getValue().intValue() || visit.getStatus().intValue() == VisitStatusEnum.INSERTED.getValue().intValue()) && _canChangeStatus)
    		{//Se já estiver fora da data e o status for ativa ou inserida
    			visit.setStatus(VisitStatusEnum.PENDING.getValue());//Altero o status para pendente
    			try
				{
					_dao.update(visit);
				} catch (DAOException e)
				{
					Log.LOGGER.error("Exception: "+e.getMessage(),e);
				}
    		}
    		
			Log.LOGGER.info("Visit ID: "+visit.getVisitId());
    	}
    }
    
    /**
     * Returns the one user with this cpf, or null when no single user has it.
     */
    private User getUser(String cpf)
    {
    	User usr = new User();
    	usr.setCpf(cpf);
    	
    	com.brivonix.gigautil.packages.Package pkgRetUsr = (com.brivonix.gigautil.packages.Package) _usrBean.list(usr);//Busca do usuário
    	if(pkgRetUsr.getObject() != null && ((List)pkgRetUsr.getObject()).size() == 1)//Se realmente existir o usuário
    	{
	    	// The remote controls, fingerprints, cards and user-controller links are attached so
	    	// the package holds the full user.
	    	usr = (User)((List)pkgRetUsr.getObject()).get(0);//Retorna o usuário provindo da primeira posição da lista
	    	
	    	//Procura pelos controles remotos relacionados ao usuário
	    	Control control = new Control();
	    	control.setUserId(usr.getUserId());
	    	com.brivonix.gigautil.packages.Package retRemote = (com.brivonix.gigautil.packages.Package) _ctrlBean.list(control);
	    	usr.setRemoteControl((List<Control>)retRemote.getObject());//Seta o controle remoto
	    	
	    	//Procura por impressões digitais
	    	Fingerprint fingerprint = new Fingerprint();
	    	fingerprint.setUserId(usr.getUserId());
			FingerPrintDAO fingerprintDAO = new FingerPrintDAO();
				try
				{
					usr.setFingerPrints(fingerprintDAO.list(fingerprint));//Seta impressao digital
				} catch (DAOException e)
				{
					// A fingerprint lookup failure leaves the fingerprints unset and the other
					// lookups go on.
					e.printStackTrace();
				}
				
			//Procura por cartão
			Card card = new Card();
			card.setUserId(usr.getUserId());
			
			CardBean cardBean = new CardBean();
			
			com.brivonix.gigautil.packages.Package retCards = (com.brivonix.gigautil.packages.Package) cardBean.list(card);
			usr.setCards((List<Card>)retCards.getObject());//Seta cartoes
			
			//Procura usuário-controlador
			UsersController usrCtrl = new UsersController();
			usrCtrl.setUserId(usr.getUserId());
			com.brivonix.gigautil.packages.Package retUsrCtrl = (com.brivonix.gigautil.packages.Package) _usrCtrlBean.list(usrCtrl);
			
			usr.setUsersControllers((List<UsersController>)retUsrCtrl.getObject());//Seta usuário-controlador
    	}
    	else
    	{
    		usr = null;
    	}
    	
    	return usr;
    }
    
    public void stopTimer()
    {
    	if(_timer!=null)
    		_timer.cancel();
		// A stopped Timer cannot be reused, so it is cleared here and startTimer creates a new
		// one.
		_timer = null;
    }
}

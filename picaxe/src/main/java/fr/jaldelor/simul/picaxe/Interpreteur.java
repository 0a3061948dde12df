package fr.jaldelor.simul.picaxe;

import fr.jaldelor.simul.composants.Afficheur;
import fr.jaldelor.simul.composants.Buzzer;
import fr.jaldelor.simul.maquette.Maquette;
import fr.jaldelor.simul.maquette.SelectionFichier;
import fr.jaldelor.simul.maquette.Simul;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.Timer;

/**
 * Thread interprete le programme picaxe
 *
 */
class Interpreteur implements Runnable {
	
	/**
	 * Réference au PIC 
	 */	
	private Picaxe Pic;
	/**
	 * Nom du fichier programme lu
	 */
	private String fichProgramme = "";
	/**
	 * Contient les instructions du programme sous forme de tableau
	 */
	private ArrayList<String> tableInstructions = new ArrayList<String>();
	/**
	 * Contient les labels du programme avec leurs adresses
	 */
	private Hashtable<String, Integer> tableLabels = new Hashtable<String, Integer>(); 
	/**
	 * Contient les alias et les valeurs des alias
	 */
	private Hashtable<String, String> tableSymboles = new Hashtable<String, String>(); 
	/**
	 * Pile pour le do et les appels de procèdures
	 */
	private ArrayList<Integer> tablePile = new ArrayList<Integer>();
	/**
	 * Thread contenant le programme lu
	 */	
	private volatile Thread thread;
	/**
	 * Niveau de debug par défaut = non
	 */
	private int debug = 0;
	/**
	 * Flag indiquant que le programme tourne
	 */
	private volatile boolean isRunning = false;
	/**
	 * Flag signalant que le programme s'est arrêté sur une temporisation infrain
	 */
	private volatile boolean fintempo = false;
	/**
	 * Flag signalant que le programme attend un front montant sur une entrée
	 */	
	private boolean sleep = false;
	/**
	 * Timer pour infrain[time ]
	 */
	private Timer timer = null;
	/**
	 * flag indiquant l'execution d'un next
	 */
	private boolean flagForNext = false;
	
	/**
	 * Constructeur de la classe
	 * Boîte de dialogue de saisie du nom du fichier
	 * Création de la table d'instructions
	 * Création de la table des labels
	 * Création de la table des symboles
	 * @param mc : référence au Pic	
	 */
	public Interpreteur(Picaxe mc){
		BufferedReader reader;
		Pic=mc;		
		String ligne,s[];
		File fich;
		try {			
			SelectionFichier myDialog = new SelectionFichier(Maquette.Ecran.getPath());
			myDialog.typeFichier("bas");
			fich = myDialog.Open();			
			// If the dialog is cancelled, the instruction tables stay empty and Exec ends at once.
			if(fich==null) return;			
			fichProgramme =fich.getName();			
			reader = new BufferedReader(new FileReader(fich));			
			while((ligne=reader.readLine())!=null) {
				// Strips a ' or ; comment and what follows, outside the quoted strings.
				if(!ligne.matches("\"*[';]*\"")) ligne = ligne.replaceFirst("^((\"[^\"]*\"|[^\"';])*)[';].*", "$1");
				ligne = ligne.trim();
				if(ligne.length()==0)  continue;				
				// Traitement des symboles
				if(ligne.startsWith("symbol")) {
					ligne = ligne.replaceFirst("symbol\\s*","");
					// "symbol led = B.1" stores led mapped to "B.1"; a symbol line with no = sign
					// is reported as a missing element.
					s = ligne.split("\\s*=\\s*", 2);
					if(s.length<2) throw new IllegalArgumentException("["+ligne+"] "+Simul.myLang.getString("_ERR2"));
					tableSymboles.put(s[0], s[1]);				
					continue;
				}	
				// traitement des labels
				if(ligne.matches("\\A[a-zA-Z_]\\w*:.*")) {
					s = ligne.split(":\\s*", 2);
					// A label defined twice keeps its last address.
					tableLabels.put(s[0].trim(),tableInstructions.size());
					if(s[1].equals("")) continue;
					ligne = s[1];
				}
				tableInstructions.add(ligne);
			}										
			reader.close();												
		}
		catch (IOException e) {
			Simul.Err(e.getMessage(),false);
		}
		thread = null;
		timer = null;
	}

	/**
	 * Accesseur du nom de fichier programme
	 * @return nom du fichier programme
	 */
	public String infoProg(){
		return fichProgramme;
	}

	/**
	 * Accesseur de l'état du pic
	 * @return true si le PIC est en attente de front montant
	 */
	public boolean getSleep() {
		return sleep;
	}


	/**
	 * Affichage des infos de debug
	 * @param mesg message 
	 */
	void debugPrint(String mesg){
		if (debug>1) {			
			System.out.print("["+debug+"] ");
			System.out.println(mesg);
		}
	}
	
	/**
	 * Initialisation du niveau de debug
	 * @param x niveau 
	 */
	void debugSet(int x){
		debug=x;
	}

	/**
	 * Execution pas à pas du programme lu
	 * @throws Exception si erreur de syntaxe à l'execution
	 */
	public void Exec() throws Exception {
		String param;
		flagForNext = false;  
		
		// Each handler returns the index of the instruction to run next minus one, because the
		// loop's i++ follows; a jump target t is therefore returned as t-1.
		for(int i = 0; i<tableInstructions.size(); i++) {
			String s[] = tableInstructions.get(i).split("\\s+",2);
			String mnemo = s[0];
			param = "";
			if(s.length>1) param = s[1].trim();
			switch(mnemo.toLowerCase()) {
				// mnemoniques picaxe
				case "endif" :	break; // instruction which does nothing		
				case "call" :
				// The address pushed is the gosub line itself, so return resumes at the line after
				// it once the loop increments.
				case "gosub" : i = cmd_gosub(param,i) ; break;
				case "do" : i = cmd_do(param, i) ; break;
				case "else" : i = jump("endif", i) ; break;
				case "exit" : i = cmd_exit(i) ; break;
				case "for" : i = cmd_for(param, i) ; break;
				case "goto" : i = cmd_goto(param) ; break;
				case "if" : i = cmd_if(param, i) ; break;
				case "loop" : i = cmd_loop(param, i) ; break;
				case "next" : i = cmd_next(param, i) ; break;
				case "return" : i = cmd_return() ; break;
				case "high": cmd_high(param); break;
				case "infrain" : cmd_infrain(i); break;
				case "irin" : i = cmd_irin(param,i); break;
				case "let": cmd_let(param) ; break;
				case "low" : cmd_low(param) ; break;
				case "nap" : cmd_nap(param); break;
				case "pause" : cmd_pause(param) ; break;
				case "random" : cmd_random(param); break;
				case "readadc" : cmd_readadc(param); break;
				case "readtemp" : cmd_readtemp(param); break;
				case "serout" : cmd_serout(param) ; break;
				case "sleep" : cmd_sleep(param) ; break;
				case "sound" : cmd_sound(param) ; break;
				case "stop" : cmd_stop(); break;
				case "toggle": cmd_toggle(param) ; break;
				case "wait": cmd_wait(param) ; break;

				default:
					if(isReg(mnemo)) {
						cmd_let(mnemo+" "+param);
					}
					else {
						throw new Exception(Simul.myLang.getString("_ERR8")+" : "+tableInstructions.get(i));
					}
			}
			// Tested after every instruction so that stop, or arret from the interface, ends the
			// run between steps; a run that a newer start has replaced ends too.
			if(!isRunning || thread!=Thread.currentThread()) break;
		}
		
		// Reaching the end of the program also goes through arret so the status bar shows the stop
		// state.
		if(isRunning && thread==Thread.currentThread()) arret(); 
	}

	@Override
	public void run() {
		try{
			Exec();
		}
		catch(InterruptedException e) {}
		catch (Exception e) {
			if (e.getMessage()==null) Simul.Err(e.toString(),false);
			else  Simul.Err(e.getMessage(),false) ;
		}
		if(thread==Thread.currentThread()) thread = null;			
	}
	
	/**
	 * Arrêt du processus d'interprétaion du code picaxe
	 */
	public void arret(){
		Maquette.Ecran.setEtat("_SB_STOP");
		// isRunning is cleared only when a thread exists; the thread is not interrupted, so a
		// pause or sleep in progress finishes before the loop sees the flag.
		if(thread!=null){			
			isRunning=false;
			thread = null;
		}
	}
	
	/**
	 * Lancement du processus d'interprétaion du code picaxe
	 */
	public void start(){
		// A Thread can be started only once, so each start creates a new one; a run still going
		// from an earlier start sees that it is no longer the current thread and ends.
		thread= new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		isRunning=true;
		thread.start();
	}
	
	/**
	 * retourne la valeur ou alias
	 * @param s constante, registre, broche ou alias
	 * @return valeur correspondante
	 */
	private int swapVal(String s) throws Exception {
		int r;
		String s2;
		
		s2=tableSymboles.get(s);
		if(s2==null)
			s2=s;

		try {			
			// Accepts $ or 0x hex, % binary, b/w registers, pin inputs and plain decimal; "$1F",
			// "0x1F" and "%11111" all give 31.
			if (s2.startsWith("$"))
				r = Integer.parseInt(s2.substring(1),16);
			else if (s2.startsWith("0x"))
				r = Integer.parseInt(s2.substring(2),16);
			else if (s2.startsWith("%"))
				r = Integer.parseInt(s2.substring(1),2);
			else if (s2.startsWith("b"))
				r = Pic.getReg(Integer.parseInt(s2.substring(1),10));
			else if (s2.startsWith("w"))
				r = Pic.getReg(Integer.parseInt(s2.substring(1),10));
			else if (s2.startsWith("pinB."))
				r = Pic.get("B."+s2.substring(5));
			else if (s2.startsWith("pinC."))
				r = Pic.get("C."+s2.substring(5));
			else if (s2.startsWith("pinA."))
				r = Pic.get("A."+s2.substring(5));				
			else if (s2.startsWith("pin"))
				r = Pic.get("E"+s2.substring(3));				
			else r = Integer.parseInt(s2,10);			
		}
		catch(NumberFormatException e) {
			// Only a failed number parse is reported here; an unknown register or pin is left to
			// Picaxe.
			throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR11")); 
		}
		return r;
	}
	
	
	/**
	 * retourne la variable B, W, index infra ou alias
	 * @param s registre, broche ou alias
	 * @return valeur de la variable
	 */
	private int swapVar(String s) throws Exception {
		String s2;
		
		s2=tableSymboles.get(s);
		if(s2==null)
			s2=s;

		try {
			if (s2.startsWith("b"))
				return Pic.getReg(Integer.parseInt(s2.substring(1),10));
			if (s2.startsWith("w"))
				return Pic.getReg(Integer.parseInt(s2.substring(1),10));
			if (s2.startsWith("infra"))
				return Pic.getReg(Pic.getInfra());
			if (s2.startsWith("pinC."))
				return Pic.get("C."+s2.substring(5));
			if (s2.startsWith("pinB."))
				return Pic.get("B."+s2.substring(5));
			if (s2.startsWith("pinA."))
				return Pic.get("A."+s2.substring(5));
			if (s2.startsWith("pin"))
				return Pic.get("E"+s2.substring(3));
		}
		catch(NumberFormatException e) {
		}
		throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR17")); 
	}

	
	/**
	 * retourne le registre b ou w
	 * @param s registre ou alias
	 * @return valeur du registre
	 */
	private int swapReg(String s) throws Exception {
		String s2;
		
		s2=tableSymboles.get(s);
		if(s2==null)
			s2=s;

		try {
			if (s2.startsWith("b"))
				return Pic.getReg(Integer.parseInt(s2.substring(1),10));
			if (s2.startsWith("w"))
				return Pic.getReg(Integer.parseInt(s2.substring(1),10));
		}
		catch(NumberFormatException e) {}
		throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR17")); 
	}
	
	/**
	 * retourne vrai si la variable est un registre
	 * @param s nom de la variable ou alias
	 * @return true si registre b ou w
	 */
	private boolean isReg(String s)  {
		String s2;
		
		s2=tableSymboles.get(s);
		if(s2==null)
			s2=s;
		
		if (s2.startsWith("b")) return true;
		if (s2.startsWith("w")) return true;
		return false;
	}

	
	/**
	 * retourne le numéro de reg
	 * @param s registre, infra ou alias
	 * @return numéro du registre
	 */
	private int whoIsReg(String s) throws Exception {
		String s2;
		
		s2=tableSymboles.get(s);
		if(s2==null)
			s2=s;
		
		try {
			if (s2.startsWith("b")) return Integer.parseInt(s2.substring(1),10);
			if (s2.startsWith("w")) return Integer.parseInt(s2.substring(1),10);
			if (s2.startsWith("infra")) return Pic.getInfra();
		}
		catch(NumberFormatException e) {}
		
		throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR17")); 
	}

	
	
	/**
	 * Retourne le nom de la broche pour une sortie
	 * @param pre préfixe de la broche
	 * @param s adresse registre
	 * @return préfixe suivi du numéro de broche, ou nom B./C. inchangé
	 */
	private String swapOutput(String pre, String s) throws Exception {
		String s2;
		s2=tableSymboles.get(s);
		if(s2==null)
			s2=s;

		try {
			if (s2.startsWith("$"))
				return pre+Integer.parseInt(s2.substring(1),16);
			if (s2.startsWith("0x"))
				return pre+Integer.parseInt(s2.substring(2),16);
			if (s2.startsWith("%"))
				return pre+Integer.parseInt(s2.substring(1),2);
			if (s2.startsWith("b"))
				return pre+Pic.getReg(Integer.parseInt(s2.substring(1),10));
			if (s2.startsWith("w"))
				return pre+Pic.getReg(Integer.parseInt(s2.substring(1),10));
			// Pin names already holding A., B. or C. pass through unchanged; any other value gets
			// the prefix, so high 3 gives "S3".
			if (s2.startsWith("A."))
				return s2;
			if (s2.startsWith("B."))
				return s2;
			if (s2.startsWith("C."))
				return s2;
			return pre+Integer.parseInt(s2,10);
		}
		catch(NumberFormatException e) {
			throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR9")); 
		}
	}
	
	/**
	 * Retourne la valeur correspondant à un paramètre pour une sortie
	 * @param s adresse registre
	 * @return valeur du registre
	 */
	private int swapValOut(String s) throws Exception {
		String s2;
		
		s2=tableSymboles.get(s);
		if(s2==null)
			s2=s;

		try {
			if (s2.startsWith("$"))
				return Integer.parseInt(s2.substring(1),16);
			if (s2.startsWith("0x"))
				return Integer.parseInt(s2.substring(2),16);
			if (s2.startsWith("%"))
				return Integer.parseInt(s2.substring(1),2);
			if (s2.startsWith("b"))
				return Pic.getReg(Integer.parseInt(s2.substring(1),10));
			if (s2.startsWith("w"))
				return Pic.getReg(Integer.parseInt(s2.substring(1),10));
			return Integer.parseInt(s2,10);
		}
		catch(NumberFormatException e) {
			throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR9")); 
		}
	}	
	


	/**
	 * Evaluation d'une expression complexe
	 * @param s condition
	 * @return true si condition vraie
	 */
	private boolean evalCond(String s) throws Exception {
		int gauche,droite;
 		boolean res1=true, res2=true;
		
		// Pads operators with spaces so "b1<=5" splits into three tokens; the two-character
		// operators are listed first so <= is not split into < and =.
		s = s.replaceAll("\\s*(<=|>=|<>|!=|\\b(?:AND|OR|and|or)\\b|[=<>])\\s*", " $1 ");
		String cond[] = s.split("\\s+");
		int i = 0;
		
	    while(cond.length > i) {
	    	// saute l'opérateur logique entre deux conditions
	    	if(i > 0) i++;
	    	// res1 keeps the result so far, so chained conditions combine strictly left to right
	    	// without precedence: "a and b or c" gives (a and b) or c.
	    	res1 = res2;
	    	// The left side must be a variable (swapVar) while the right side may also be a
	    	// constant (swapVal).
	    	gauche = swapVar(cond[i++]);
		    String op = cond[i++] ;
		    droite = swapVal(cond[i++]);
		    switch(op) {
		    	case "<=" : res2 = (gauche <= droite); break;
		    	case "<" : res2 = (gauche < droite); break; 
		    	case ">=" : res2 = (gauche >= droite); break;
		    	case ">" : res2 = (gauche > droite); break;
		    	case "=" :
		    	case "is" : res2 = (gauche == droite); break; 
		    	case "<>" :
		    	case "!=" : res2 = (gauche != droite); break; 
                default : 
                	throw new Exception("["+op+"] "+Simul.myLang.getString("_ERR19"));
		    }
		    // After the second condition, cond[i-4] is the and/or word placed just before it.
		    if(i > 4) {
		    	switch(cond[i-4]) {
		    		case "AND": 
		    		case "and": res2 = res1 && res2; break;
		    		case "OR": 
		    		case "or": res2 = res1 || res2; break;
		        	default:
		        		throw new Exception("["+cond[i-4]+"] "+Simul.myLang.getString("_ERR19"));
		    	}
		    }
	    }
		return res2;
	}

	/**
	 * Recherche la prochaine instruction rech en sautant les blocs if/endif, do/loop et for/next imbriqués
	 * @param rech  instruction à rechercher
	 * @param i position de départ de la recherche
	 * @return position de l'instruction trouvée
	 */
	private int jump(String rech,int i) throws Exception {
		String cmd;

		// A nested if, for or do block is skipped whole by a recursive search for its closer, so
		// only a closer at the starting depth matches.
		for(  ; i < tableInstructions.size() ; i++ ){
			String  s[] = tableInstructions.get(i).split("\\s+",2);
			cmd=s[0].toLowerCase();
			if(cmd.equals(rech)) return i ;
			switch(cmd) {
				// a one-line if, "if cond then label", has no endif
				case "if" : if(tableInstructions.get(i).split("\\s+then\\s*").length < 2) i = jump("endif",++i) ; break;
				case "for" : i = jump("next",++i) ; break;
				case "do" : i = jump("loop",++i) ; break;
				// When looking for else, an endif at this depth also ends the search, so an if
				// with no else jumps to its endif.
				case "endif" : if(rech.equals("else")) return i; break;
			}
		}	

		throw new Exception("["+rech+"] "+Simul.myLang.getString("_ERR2"));
	}


	/**
	 * Mnemonique infrain
	 * @param pos position de retour en cas d'échec
	 */
	private int cmd_infrain(int pos) throws Exception {
		Pic.isCmd("infrain");
		cmd_irin0("infrain, infra",pos);
		int infra=Pic.getInfra();
		// The received value is replaced by another code from this table; any value not listed
		// becomes 0xff.
		switch(Pic.getReg(infra)) {
			case 0x00 :  Pic.setReg(infra,1); break;
			case 0x01 :  Pic.setReg(infra,2); break;
			case 0x02 :  Pic.setReg(infra,3); break;
			case 0x03 :  Pic.setReg(infra,4); break;
			case 0x04 :  Pic.setReg(infra,5); break;
			case 0x05 :  Pic.setReg(infra,6); break;
			case 0x06 :  Pic.setReg(infra,7); break;
			case 0x07 :  Pic.setReg(infra,8); break;
			case 0x08 :  Pic.setReg(infra,9); break;
			case 0x09 :  Pic.setReg(infra,11); break;
			case 0x0b :  Pic.setReg(infra,14); break;
			case 0x10 :  Pic.setReg(infra,12); break;
			case 0x11 :  Pic.setReg(infra,15); break;
			case 0x12 :  Pic.setReg(infra,10); break;
			case 0x13 :  Pic.setReg(infra,13); break;
			case 0x15 :  Pic.setReg(infra,17); break;
			case 0x62 :  Pic.setReg(infra,16); break;
			default : Pic.setReg(infra,0xff); 
		}
		return pos;
	}
	
	/**
	 * Mnemonique irin
	 * @param s est de la forme : localisationInfra(commande infra),[entrée,[sortie]
	 * constante ou variable pour localisationInfra et sortie
	 * entrée = Csx avec x = index du bit 0 à 7
	 * @param pos position de retour en cas d'échec
	 */
	private int cmd_irin(String s, int pos) throws Exception {			
		Pic.isCmd("irin");
		return cmd_irin0(s, pos);
	}
	
	private int cmd_irin0(String s, int pos) throws Exception {			
		int reg,val=255,ret = pos;
		String x[],p[],broche;
		
		// Reset before each receive so a timeout from an earlier command is not seen here.
		fintempo = false;
		ActionListener action = new ActionListener() 
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					fintempo = true;
				}
			};

		// test de la présence d'une temporisation après laquelle la reception doit se terminer
		if(s.startsWith("[")) {
			x = s.split("\\s*]\\s*",2);
			p=x[0].split("\\s*,\\s*",2);
			int d = swapVal(p[0].substring(1));				
			timer = new Timer(d,action);
			s = x[1].split("\\s*,\\s*",2)[1];
			timer.start();			
			if(p.length>1) { 
				Integer adresse = tableLabels.get(p[1]);
				if(adresse == null)
					throw new Exception("["+p[1]+"] "+Simul.myLang.getString("_ERR10")); 				
				// The label's address is stored minus one, as the step loop adds one.
				ret = adresse - 1;
			}
		}
		
		x = s.split("\\s*,\\s*",2);
		reg=whoIsReg(x[1]);
		if(x[0].startsWith("pin")) broche=x[0];
		else if(x[0].startsWith("infrain")) broche=Pic.getPinInfra();
		else broche="pin"+x[0]; 				
		
		// Polls the pin until it reads something other than 255, the timer fires or the program
		// is stopped.
		do {
			val = swapVar(broche);
		}while((!fintempo)&&(val==255)&&isRunning&&thread==Thread.currentThread());

		if(timer != null) timer.stop();
		timer = null;

		// On timeout the return goes to the timeout label, yet the register still gets the last
		// read value, usually 255.
		if(fintempo) pos = ret;
		Pic.setReg(reg, val);
		return pos;
	}
	
	/**
	 * Mnemonique exit
	 * Sort de la boucle ou procedure en cour
	 * 
	 * @param pos position de l'instruction exit
	 */
 	private int cmd_exit(int pos) throws Exception {
 		// Pops the innermost do, for or gosub entry; for a do or for, the popped value is its line
 		// minus one, so the for or do line itself is read at that value plus one.
 		int ret = tablePile.remove(tablePile.size()-1);
 		String cmd = tableInstructions.get(ret+1); 
		// Only when that line starts with for or do does exit skip to past the loop end; otherwise
		// the popped value is used as the return address.
		if(cmd.startsWith("for")) ret=jump("next", pos+1);
		if(cmd.startsWith("do")) ret=jump("loop", pos+1);
 		return ret;
	}
	
	/**
	 * Mnemonique for
	 * Execute un paquet d'instructions xfois  n=1 step x to y+xstep 
	 * @param s paramètres de la boucle
	 * @param pos adresse de début de boucle
	 */
 	private int cmd_for(String s, int pos) throws Exception {
 		// Pushes the for line minus one, so next returns to the for line itself, where flagForNext
 		// makes it step the counter instead of re-initialising it.
 		tablePile.add(pos-1);
 		
		String cond[] = s.split("\\s+to\\s+",2);
		String cond2[] = cond[1].split("\\s+step\\s+",2);
		String let[] = cond[0].split("\\s*=\\s*",2);
		int val, tmp;

		int reg = whoIsReg(let[0]);
		// pas de 1 si step est absent
		int pas = cond2.length > 1 ? swapVal(cond2[1]) : 1;
		// flagForNext is set only by next; on first entry the counter takes its start value, and
		// on a return from next it advances by the step.
		if(!flagForNext) {
			val = swapVal(let[1]);
			Pic.setReg(reg,val);			
		}
		else {
			tmp = Pic.getReg(reg);
			Pic.setReg(reg,tmp+pas);				
		}
		
		// Cleared before the exit test so a nested for reached afterwards starts fresh instead of
		// stepping.
		flagForNext = false; 
		tmp = Pic.getReg(reg);
		int fin = swapVal(cond2[0]);
		// test de sortie de boucle
		// incrémentation
		if(pas>=0 && tmp<=fin) return pos;
		// décrémentation
		if(pas<0 && tmp>=fin)	 return pos;	
		
		tablePile.remove(tablePile.size()-1);
		
		return jump("next",pos+1);
	}
	
	/**
	 * Mnemonique next
	 * Execute un paquet d'instructions tant que b1 inferieur ou egal à y
	 * @param s indefini
	 * @param pos adresse de retour
	 */
	private int cmd_next(String s, int pos) throws Exception {
		// Pops the entry pushed by the matching for, so every for/next pass keeps the stack
		// balanced.
		int ret = tablePile.remove(tablePile.size()-1);
		// indique que le flux doit retourner au for la prochaine fois 
 		flagForNext = true; 
 		return ret;
	}

	/**
	 * Mnemonique do
	 * sauve la position de do dans la pile générale
	 * if s = "until" ou "while" exécution d'un bloc d'instruction jusqu'à la condition soit vraie
	 * @param s indefinis ou while/until <expression> 
	 * @param pos adresse de retour
	 * @return position de la prochaine instruction à exécuter
	 */
	private int cmd_do(String s, int pos) throws Exception {
	  	// The do line minus one is pushed, so a loop that pops it lands back on the do line, which
	  	// pushes it again and re-tests any while/until condition.
	  	tablePile.add(pos-1);
		if("".equals(s)) return pos;
		
		String cond[] = s.split("\\s+",2);
		
		boolean res2 = true;
		if("until".equals(cond[0]) || "while".equals(cond[0])) {
			res2 = evalCond(cond[1]);
		}
		else  throw new Exception("["+cond[0]+"] "+Simul.myLang.getString("_ERR18"));
		
		if("while".equals(cond[0]))	res2 = !res2 ;
						
		if(res2) {
			tablePile.remove(tablePile.size()-1);			
			return jump("loop",pos+1);
		}
		return pos;
	}

	/**
	 * Mnemonique loop
	 * prend en compte la condition de loop 
	 * si elle n'est pas vérifiée retourne à la dernière instruction do
	 * @param s indefinis ou while/until <expression> 
	 * @param pos adresse de retour
	 * @return position de la prochaine instruction à exécuter
	 */
	private int cmd_loop(String s, int pos) throws Exception {
		int ret = tablePile.remove(tablePile.size()-1);
		if("".equals(s)) return ret;
		
		String cond[] = s.split("\\s+",2);
		
		boolean res2 = true;
		if("until".equals(cond[0]) || "while".equals(cond[0])) {
			res2 = evalCond(cond[1]);
		}
		else  throw new Exception("["+cond[0]+"] "+Simul.myLang.getString("_ERR18"));
		
		if("while".equals(cond[0]))	res2 = !res2 ;
		
		if(res2)	return pos;
		return ret;
	}
	
	/**
	 * Mnemonique toggle
	 * pin E* picaxe08m doit être défini en sortie
	 * 
	 * @param s nom de la broche A2, B1, C1, pin6
	 */
	private void cmd_toggle(String s) throws Exception {
		String pin = swapOutput("S",s);
		int y = Pic.get(pin);
		Pic.set(pin,(y==1) ? 0 : 1);
	}
	
	/**
	 * Mnemonique high
	 * pin E* picaxe08m doit être défini en sortie
	 * 
	 * @param s nom de la broche A2, B1, C1, pin6
	 */
	private void cmd_high(String s) throws Exception {
		String pin = swapOutput("S",s);
		Pic.set(pin,1);
	}

	/**
	 * Mnemonique low
	 * pin E* picaxe08m doit être défini en sortie
	 * 
	 * @param s nom de la broche A2, B1, C1, pin6
	 */
	private void cmd_low(String s) throws Exception {
		String pin = swapOutput("S",s);
		Pic.set(pin,0);		
	}


	/**
	 * activation des broches avec une valeur
	 * 
	 * @param val valeur de 0-1023 ou 0-255 en fonction du PIC 
	 */	
	private void cmd_pins(int val) {
		int x,y;
		String[] p = Pic.Occupe("S");
		for(String p1 : p) {
			// skips the empty entry that Occupe puts at the head of the list
			if(p1.isEmpty()) continue;
			x = Integer.parseInt(p1.substring(1),10);
			// Bit x of val drives output Sx; with val 5 the outputs S0 and S2 go high and the
			// others low.
			y = (int) Math.pow(2,x) & val;
			Pic.set(p1,(y>0) ? 1:0);
		}		
	}
	
	/**
	 * jouer des notes sur le buzzer
	 * 
	 * @param s param[0] sortie S1ou E6
	 *          param[1..] {freq,durée}
	 *          freq : 31 à 30134 , durée : 1 à 25 1/100 s
	 */
	private void cmd_sound(String s) throws Exception {
		int freq,duree,nb;
		// Splits on the commas outside brackets, so each (freq,dur) note stays whole
		String[] x = s.trim().split(",(?![^(]*\\))");
		String out = swapOutput("S", x[0].trim());
		for(nb = 1; nb < x.length ;nb++ ) {
			x[nb]=x[nb].trim();
			// Each note is written as (freq,dur); the brackets are removed before the split.
			x[nb]=x[nb].substring(1, x[nb].length()-1);
			String y[] = x[nb].split(",");
			freq = swapValOut(y[0].trim());
			duree = swapValOut(y[1].trim());
			((Buzzer)Pic.Qui(out)).jouer(freq,duree);
			// Each note sounds for its duration before the next one starts
			Thread.sleep(duree);
		}
	}
		
	/**
	 * Mnemonique pause
	 * @param s durée en ms
	 */
	private void cmd_pause(String s) throws Exception{
		Thread.sleep(swapValOut(s));
	}

	/**
	 * Mnemonique wait
	 * @param s durée en s
	 */
	private void cmd_wait(String s) throws Exception{
		Thread.sleep(1000*swapValOut(s));
	}

	/**
	 * Mnemonique nap
	 * @param s durée codée
	 */
	private void cmd_nap(String s) throws Exception{
		int p;
		
		// nap n sleeps 18*(n+1) ms: nap 3 gives 72 ms.
		p=(18*(swapValOut(s)+1));
		Thread.sleep(p);
	}

	/**
	 * Mnemonique sleep
	 * @param s nombre de périodes de 2,3 s
	 */
	private void cmd_sleep(String s) throws Exception{
		int p;
		// sleep n sleeps 2300*n ms: sleep 2 gives 4.6 s.
		p=2300*swapValOut(s);
		Thread.sleep(p);
	}

	
	/**
	 * Mnemonique goto label
	 * @param label label de destination
	 */
	private int cmd_goto(String label) throws Exception{
		Integer adresse = tableLabels.get(label);
		if(adresse == null)
			throw new Exception("["+label+"] "+Simul.myLang.getString("_ERR10")); 			
		return adresse-1;
	}
	
	/**
	 * Mnemonique appel à la procédure par gosub label
	 * @param label label de la procédure
	 * @param adr adresse de retour
	 */
	private int cmd_gosub(String label, int adr) throws Exception{
		tablePile.add(adr);
		Integer adresse = tableLabels.get(label);
		if(adresse == null)
			throw new Exception("["+label+"] "+Simul.myLang.getString("_ERR10")); 			
		return adresse-1;
	}
	
	/**
	 * Mnemonique return
	 * @return adresse de retour
	 */
	private int cmd_return() {
		return tablePile.remove(tablePile.size()-1);
	}
	
	/**
	 * Mnemonique stop
	 */	
	private void cmd_stop() {
		arret();
	}


	/**
	 * Mnemonique if then
	 * @param s paramètres après le if
	 * @param adr adresse pour sauter les instructions après else
	 * @return adresse prochaine instruction ou adresse après else
	 */	
	private int cmd_if(String s, int adr) throws Exception {
		// A single-line form "if cond then label" or "then goto label" jumps directly; a block if
		// without a label moves to the line after its else or endif when false.
		String q[] = s.split("\\s+then\\s*");
		if(evalCond(q[0])) {
			if(q.length == 2){
				q[1] = q[1].replaceFirst("\\s*goto\\s*", "");
				return cmd_goto(q[1].trim());					 
			}
			else return adr;
		}	
		else {
			// In the single-line form a false condition just continues on the next line.
			if(q.length == 2) return adr;
			else return jump("else",++adr);
		}
	}

	
	/**
	 * Mnemonique random
	 * Valeur pour b ou w
	 * @param param variable b ou w à tirer au hasard
	 */
	private void cmd_random(String param) throws Exception {
		double val;
		int r;
		
		val=Math.random();		
		// Draws 0 to 65535; setReg handles any limit for a byte register.
		val=val*65536;
		r = whoIsReg(param);								
		Pic.setReg(r,(int) val);
	}
	
	/**
	 * Mnemonique let
	 * contient la gestion des registres et des pins
	 * @param s contient 
	 * 				b0=5
	 * 				b0=b1 + 15
	 */	

	private void cmd_let(String s) throws Exception {
		String x[];
		// Only the first operator is used: "b0 = b1 + 2" splits into b1, +, 2, and any further
		// terms are ignored.
		x = s.split("\\s*=\\s*");
		
		// Assigning to pins sets every output S pin at once from the bits of the value.
		if(x[0].equals("pins")){
			cmd_pins(swapVal(x[1]));
			return ;
		}			
		
		int reg = whoIsReg(x[0]);
		
		// % followed by a binary digit is a binary number, not the modulo operator
		x[1] = x[1].replaceAll("\\s*([\\+\\-\\*\\/]|%(?![01])|\\b(?:AND|OR|NAND|XOR|NOR|and|or|nand|xor|nor)\\b)\\s*"," $1 ");
		String part[] = x[1].split("\\s+");
		
		int val1 = swapVal(part[0]);
		if(part.length == 1) {
			Pic.setReg(reg,val1);
			return ;
		}
		int val2 = swapVal(part[2]);
		switch(part[1]) {
			case "+" : Pic.setReg(reg,val1+val2);break;				
			case "-" : Pic.setReg(reg,val1-val2);break;
			case "*" : Pic.setReg(reg,val1*val2);break;
			case "%" : Pic.setReg(reg,val1%val2);break;
			// A divisor of zero throws ArithmeticException, which run() reports as an error.
			case "/" : Pic.setReg(reg,val1/val2);break;
			case "NAND" : 
			// NAND and NOR use Java's 32-bit complement, so the result is negative before setReg
			// takes it.
			case "nand" : Pic.setReg(reg,~(val1&val2));break;
			case "NOR" : 
			case "nor" : Pic.setReg(reg,~(val1|val2));break; 				
			case "AND" : 
			case "and" : Pic.setReg(reg,(val1&val2));break; 				
			case "OR" : 
			case "or" : Pic.setReg(reg,(val1|val2));break; 				
			case "XOR" : 
			case "xor" : Pic.setReg(reg,(val1^val2));break;						
	    	default:
        		throw new Exception("["+part[1]+"] "+Simul.myLang.getString("_ERR19"));				
		}
	}

	/**
	 * donner la valeur de lentrée analogique
	 * 
	 * @param s contient l'entrée et la variable b* ou w*  
	 */
	private void cmd_readadc(String s) throws Exception {
		String x[] = s.trim().split(",");
		String ent = swapOutput("A", x[0].trim());
		int reg=whoIsReg(x[1].trim()); 
		Pic.setReg(reg, Pic.get(ent));
	}

	/**
	 * donner la valeur de l'entrée température
	 * 
	 * @param s contient l'entrée et la variable b* ou w*  
	 */
	private void cmd_readtemp(String s) throws Exception {
		String x[] = s.trim().split(",");
		String ent = swapOutput("E", x[0].trim());
		int reg=whoIsReg(x[1].trim()); 
		Pic.setReg(reg, Pic.get(ent));
	}

	/**
	 * envoyer une chaine sur le terminal
	 * 
	 * @param s contient la sortie, le mode et les données à envoyer
	 */
	private void cmd_serout(String s) throws Exception {
		String x[] = s.trim().split("\\s*,\\s*",3);
		String sort = swapOutput("S", x[0]);
		// Drops the opening and the closing bracket of the data part.
		String t = x[2].substring(1, x[2].length()-1);
		x = t.trim().split("\\s*,\\s*");
		t = ""; 
		for(int i = 0; i < x.length; i++) {
			// A #var item is sent as its decimal value in quotes, a quoted item as is, and
			// anything else as its number.
			if(x[i].startsWith("#")) t+= "\"" +swapValOut(x[i].substring(1)) + "\"";
			else if(x[i].startsWith("\"")) t+=x[i];
			else t+=swapValOut(x[i]);
			if(i < x.length-1) t+= ",";
		}
		((Afficheur)Pic.Qui(sort)).Ecrit(t);
	}
}

/*
 * Loads a program file picked in a dialog and interprets it against the Picaxe object passed in.
 * The constructor strips comments and splits the text into a symbol table, a label table that maps
 * each label to an instruction index, and an instruction list. start runs Exec on a new
 * low-priority thread, which walks that list by index; flow commands return the index before their
 * target because the loop then adds one, and do and gosub share one stack of such indices. Operand
 * strings pass through one symbol lookup and are then read as literals, registers or pins of the
 * Picaxe object. A run ends at the list end, on stop or arret, or when a newer start replaces its
 * thread.
 */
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

class Interpreteur implements Runnable {

	private Picaxe Pic;
	private String fichProgramme = "";
	/**
	 * Instruction text with comments, symbol lines and labels removed; its indices serve as Exec's
	 * program counter and as the values kept in tableLabels and tablePile.
	 */
	private ArrayList<String> tableInstructions = new ArrayList<>();
	/**
	 * Maps a label to the index the next kept instruction gets; a repeated label keeps the last
	 * index.
	 */
	private Hashtable<String,Integer> tableLabels = new Hashtable<>();
	/**
	 * Each swap method looks up the whole operand once, so a symbol whose value names another
	 * symbol is not followed further.
	 */
	private Hashtable<String,String> tableSymboles = new Hashtable<>();
	/**
	 * Return indices shared by gosub/return and do/loop; each pop takes the last entry, so the two
	 * kinds must nest.
	 */
	private ArrayList<Integer> tablePile = new ArrayList<>();
	/**
	 * The thread of the current run; a run compares it with Thread.currentThread to learn whether
	 * a newer start or arret has replaced it.
	 */
	private volatile Thread thread;
	private int debug = 0;
	private volatile boolean isRunning = false;
	/**
	 * Set by the Swing timer on the event thread and polled by cmd_irin0 on the run thread, hence
	 * volatile.
	 */
	private volatile boolean fintempo = false;
	private boolean sleep = false;
	private Timer timer = null;


	public Interpreteur( Picaxe mc ) {
		Pic = mc;
		try {
			// A cancelled dialog returns at once with the name and all tables empty, so Exec then
			// runs nothing and calls arret.
			SelectionFichier myDialog = new SelectionFichier(Maquette.Ecran.getPath());
			myDialog.typeFichier("bas");
			File fich = myDialog.Open();
			if( fich == null ) return;
			fichProgramme = fich.getName();
			// Reading stops at the first IOException, which is reported through Simul.Err while
			// the lines read so far stay in the tables; the IllegalArgumentException for a symbol
			// line is not caught and leaves the constructor.
			BufferedReader reader = new BufferedReader(new FileReader(fich));
			String ligne;
			while ((ligne = reader.readLine()) != null)	{
				// Keeps lines that look like a quoted string of comment characters; any other line
				// loses everything from the first ' or ; outside a quoted string onward.
				if( !ligne.matches("\"*[';]*\"")) {
					ligne = ligne.replaceFirst("^((\"[^\"]*\"|[^\"';])*)[';].*","$1");
				}
				ligne = ligne.trim();
				if( ligne.length() == 0 ) { continue; }
				if( ligne.startsWith("symbol") ) {
					ligne = ligne.replaceFirst("symbol\\s*","");
					// "symbol LED = B.1" stores LED mapped to B.1; the split stops at the first =,
					// and a repeated name keeps the last value.
					String[] s = ligne.split("\\s*=\\s*",2);
					// A symbol line without "=" is reported as a missing element.
					if( s.length < 2 ) throw new IllegalArgumentException("["+ligne+"] "+Simul.myLang.getString("_ERR2"));
					tableSymboles.put(s[0], s[1]);
					continue;
				}
				// An identifier followed by a colon is a label: "main: high 1" maps main to the
				// index "high 1" gets, while "main:" alone maps it to the next kept line.
				if( ligne.matches("\\A[a-zA-Z_]\\w*:.*") ) {
					String[] s = ligne.split(":\\s*",2);
					tableLabels.put(s[0].trim(),tableInstructions.size());
					if( s[1].equals("") ) continue;
					ligne = s[1];
				}
				tableInstructions.add(ligne);
			}
			reader.close();

		} catch (IOException e) { Simul.Err(e.getMessage(),false); }

		thread = null;
		timer = null;
	}

	public String infoProg() { return fichProgramme; }
	public boolean getSleep() { return sleep; }

	void debugPrint( String mesg ) {
		// Prints only at debug levels above 1, with the level in brackets.
		if( debug > 1 ) {
			System.out.print("["+debug+"] ");
			System.out.println(mesg);
		}
	}

	void debugSet(int x) { debug = x; }

	/**
	 * Dispatches on the first word, case-insensitively; an unknown word that isReg accepts runs as
	 * an implicit let, e.g. "b1 = 5". A run still current after the last instruction calls arret
	 * so the status shows stopped.
	 */
	public void Exec() throws Exception {
		int i;

		for( i = 0 ; i < tableInstructions.size(); i++ ) {
			String instruction, param = "";
			String[] s = tableInstructions.get(i).split("\\s+",2);
			instruction = s[0];
			if( s.length > 1 ) { param = s[1].trim(); }
			switch( instruction.toLowerCase() ) {
				// endif only marks a block end for jump and does nothing when reached.
				case "endif":
					break;
				case "goto":
					i = cmd_goto(param);
					break;
				case "gosub":
				case "call":
					i = cmd_gosub(param,i);
					break;
				case "return":
					i = cmd_return();
					break;
				case "if":
					i = cmd_if(param,i);
					break;
				case "let":
					cmd_let(param);
					break;
				// Reached only after the if branch has run; skips to the matching endif, past
				// nested blocks.
				case "else":
					i = jump("endif",i);
					break;
				case "do":
					i = cmd_do(param,i);
					break;
				case "loop":
					i = cmd_loop(param,i);
					break;
				case "toggle":
					cmd_toggle(param);
					break;
				case "high":
					cmd_high(param);
					break;
				case "low":
					cmd_low(param);
					break;
				case "pause":
					cmd_pause(param);
					break;
				case "wait":
					cmd_wait(param);
					break;
				case "nap":
					cmd_nap(param);
					break;
				case "sleep":
					cmd_sleep(param);
					break;
				case "serout":
					cmd_serout(param);
					break;
				case "stop":
					cmd_stop();
					break;
				case "readadc":
					cmd_readadc(param);
					break;
				case "readtemp":
					cmd_readtemp(param);
					break;
				// The index cmd_infrain returns is not used, so infrain never changes the flow.
				case "infrain":
					cmd_infrain(i);
					break;
				case "irin":
					i = cmd_irin(param,i);
					break;
				case "sound":
					cmd_sound(param);
					break;
				default:
					if( !isReg(instruction) )
					throw new Exception(Simul.myLang.getString("_ERR8")+" : "+tableInstructions.get(i));
					cmd_let(instruction+" "+param);
			}
			// a run that a newer start has replaced ends too
			if( !isRunning || thread != Thread.currentThread() ) { break; }
		}
		if( isRunning && thread == Thread.currentThread() ) { arret(); }
	}

	public void run() {
		// An InterruptedException from a pause or sleep ends the run silently; any other exception
		// shows its message, or its toString when the message is null. Only the current run clears
		// thread, so a replaced run cannot wipe the newer one's.
		try { Exec(); }
		catch (InterruptedException e) { }
		catch (Exception e) {
			if( e.getMessage() == null ) { Simul.Err(e.toString(),false); }
			else { Simul.Err(e.getMessage(),false); }
		}
		if( thread == Thread.currentThread() ) { thread = null; }
	}

	public void arret() {
		// The status is always set; the flags change only while a thread is recorded. Clearing
		// isRunning stops Exec and the irin wait at their next check, after any sleep in progress.
		Maquette.Ecran.setEtat("_SB_STOP");
		if( thread != null ) {
			isRunning = false;
			thread = null;
		}
	}

	/**
	 * Creates a new thread on each start, since a Thread can be started only once; a run still
	 * going from an earlier start sees that it is no longer the current thread and ends.
	 */
	public void start() {
		thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		isRunning = true;
		thread.start();
	}


	/**
	 * Resolves a read operand: $ or 0x give hex, % binary, b or w the content of the register with
	 * that decimal number, pinA./pinB./pinC. the pin value, other pin forms the E-prefixed name,
	 * anything else decimal. Example: %101 gives 5, $1F gives 31, pin3 reads E3. The dotted tests
	 * come before pin, else pinB.3 would be read as EB.3. Any NumberFormatException becomes
	 * _ERR11.
	 */
	private int swapVal(String s) throws Exception {
		int v; String a;
		a = tableSymboles.get(s);
		if( a == null ) { a = s; }
		try {
		if( a.startsWith("$") ) { v = Integer.parseInt(a.substring(1),16); return v; }
		if( a.startsWith("0x") ) { v = Integer.parseInt(a.substring(2),16); return v; }
		if( a.startsWith("%") ) { v = Integer.parseInt(a.substring(1),2); return v; }
		if( a.startsWith("b") ) {
			return Pic.getReg(Integer.parseInt(a.substring(1),10));
		}
		if( a.startsWith("w") ) {
			return Pic.getReg(Integer.parseInt(a.substring(1),10));
		}
		if( a.startsWith("pinB.") ) {
			return Pic.get("B."+a.substring(5));
		}
		if( a.startsWith("pinC.") ) {
			return Pic.get("C."+a.substring(5));
		}
		if( a.startsWith("pinA.") ) {
			return Pic.get("A."+a.substring(5));
		}
		if( a.startsWith("pin") ) {
			return Pic.get("E"+a.substring(3));
		}
		v = Integer.parseInt(a,10);
		return v;
		} catch (NumberFormatException e) {
			throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR11"));
		}
	}

	/**
	 * Like swapVal but takes variables only: registers, pins, and any name starting with infra,
	 * which reads the register whose number Pic.getInfra gives. A literal or bad number raises
	 * _ERR17, so the left side of a comparison in evalCond cannot be a constant.
	 */
	private int swapVar(String s) throws Exception {
		String a;
		a = tableSymboles.get(s);
		if( a == null ) { a = s; }
		try {
		if( a.startsWith("b") ) {
			return Pic.getReg(Integer.parseInt(a.substring(1),10));
		}
		if( a.startsWith("w") ) {
			return Pic.getReg(Integer.parseInt(a.substring(1),10));
		}
		if( a.startsWith("infra") ) {
			return Pic.getReg(Pic.getInfra());
		}
		if( a.startsWith("pinC.") ) {
			return Pic.get("C."+a.substring(5));
		}
		if( a.startsWith("pinB.") ) {
			return Pic.get("B."+a.substring(5));
		}
		if( a.startsWith("pinA.") ) {
			return Pic.get("A."+a.substring(5));
		}
		if( a.startsWith("pin") ) {
			return Pic.get("E"+a.substring(3));
		}
		} catch (NumberFormatException e) { }
		throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR17"));
	}

	/**
	 * Reads a register from a b or w name; other names and bad numbers raise _ERR17.
	 */
	private int swapReg(String s) throws Exception {
		String a;
		a = tableSymboles.get(s);
		if( a == null ) { a = s; }
		try {
		if( a.startsWith("b") ) {
			return Pic.getReg(Integer.parseInt(a.substring(1),10));
		}
		if( a.startsWith("w") ) {
			return Pic.getReg(Integer.parseInt(a.substring(1),10));
		}
		} catch (NumberFormatException e) { }
		throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR17"));
	}

	/**
	 * Tests only the first letter of the resolved name, so an unknown command such as "beep"
	 * passes, reaches cmd_let and fails there in whoIsReg with _ERR17 rather than _ERR8.
	 */
	private boolean isReg(String s) {
		String a;
		a = tableSymboles.get(s);
		if( a == null ) { a = s; }
		if( a.startsWith("b") ) {
			return true;
		}
		if( a.startsWith("w") ) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the register number, not its content, e.g. b4 gives 4, and an infra name gives
	 * Pic.getInfra(); writes use it to pick their destination.
	 */
	private int whoIsReg(String s) throws Exception {
		String a;
		a = tableSymboles.get(s);
		if( a == null ) { a = s; }
		try {
		if( a.startsWith("b") ) {
			return Integer.parseInt(a.substring(1),10);
		}
		if( a.startsWith("w") ) {
			return Integer.parseInt(a.substring(1),10);
		}
		if( a.startsWith("infra") ) {
			return Pic.getInfra();
		}
		} catch (NumberFormatException e) { }
		throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR17"));
	}

	/**
	 * Builds a pin name: numeric forms get the prefix pre, e.g. pre "S" and value 3 give "S3";
	 * names already starting with "A.", "B." or "C." pass through.
	 */
	private String swapOutput(String pre, String s) throws Exception {
		int v; String a;
		a = tableSymboles.get(s);
		if( a == null ) { a = s; }
		try {
		if( a.startsWith("$") ) {
			v = Integer.parseInt(a.substring(1),16);
			return (pre+v);
		}
		if( a.startsWith("0x") ) {
			v = Integer.parseInt(a.substring(2),16);
			return (pre+v);
		}
		if( a.startsWith("%") ) {
			v = Integer.parseInt(a.substring(1),2);
			return (pre+v);
		}
		// b and w use the register content as the number, e.g. b2 holding 3 with pre "S" gives
		// "S3".
		if( a.startsWith("b") ) {
			return (pre+Pic.getReg(Integer.parseInt(a.substring(1),10)));
		}
		if( a.startsWith("w") ) {
			return (pre+Pic.getReg(Integer.parseInt(a.substring(1),10)));
		}
		// Dotted names are returned as written; a form like "pinB.1" matches none of these and
		// ends in _ERR9.
		if( a.startsWith("A.") ) {
			return a;
		}
		if( a.startsWith("B.") ) {
			return a;
		}
		if( a.startsWith("C.") ) {
			return a;
		}
		v = Integer.parseInt(a,10);
		return (pre+v);
		} catch (NumberFormatException e) {
			throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR9"));
		}
	}

	/**
	 * Same literal and register forms as swapVal without pin reads, reporting failures as _ERR9;
	 * used for durations and sound values.
	 */
	private int swapValOut(String s) throws Exception {
		int v; String a;
		a = tableSymboles.get(s);
		if( a == null ) { a = s; }
		try {
		if( a.startsWith("$") ) {
			v = Integer.parseInt(a.substring(1),16);
			return v;
		}
		if( a.startsWith("0x") ) {
			v = Integer.parseInt(a.substring(2),16);
			return v;
		}
		if( a.startsWith("%") ) {
			v = Integer.parseInt(a.substring(1),2);
			return v;
		}
		if( a.startsWith("b") ) {
			return Pic.getReg(Integer.parseInt(a.substring(1),10));
		}
		if( a.startsWith("w") ) {
			return Pic.getReg(Integer.parseInt(a.substring(1),10));
		}
		v = Integer.parseInt(a,10);
		return v;
		} catch (NumberFormatException e) {
			throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR9"));
		}
	}

	/**
	 * Combines comparisons strictly left to right with no precedence, so "c1 or c2 and c3" is (c1
	 * or c2) and c3.
	 */
	private boolean evalCond(String s) throws Exception {
		int i = 0,a,b;
		boolean res1,res2;
		String op;

		// Pads every operator with spaces so split yields tokens in groups: var op val [AND|OR var
		// op val]... For "b1>3 and b2=0" the tokens are b1 > 3 and b2 = 0; and/or inside a name
		// is left alone.
		s = s.replaceAll("\\s*(<=|>=|<>|!=|\\b(?:AND|OR|and|or)\\b|[=<>])\\s*"," $1 ");
		String[] cond = s.split("\\s+");
		res2 = true;
		while( cond.length > i ) {
			// skips the connector between two comparisons
			if( i > 0 ) { i++; }
			res1 = res2;
			a = swapVar(cond[i++]);
			op = cond[i++];
			b = swapVal(cond[i++]);
			switch( op ) {
				// "is" gets no padding from the regex above, so it must already stand between
				// spaces.
				case "=": case "is":
					res2 = (a == b);
					break;
				case "<=":
					res2 = (a <= b);
					break;
				case ">=":
					res2 = (a >= b);
					break;
				case "!=": case "<>":
					res2 = (a != b);
					break;
				case "<":
					res2 = (a < b);
					break;
				case ">":
					res2 = (a > b);
					break;
				default:
					throw new Exception("["+op+"] "+Simul.myLang.getString("_ERR19"));
			}
			// From the second comparison on, the connector sits four tokens back: for b1 > 3 and
			// b2 = 0, i is 7 after reading b2 = 0 and cond[3] is and.
			if( i > 4 ) {
				switch( cond[i-4] ) {
					case "AND": case "and":
						res2 = (res1 && res2); break;
					case "OR": case "or":
						res2 = (res1 || res2); break;
					default:
						throw new Exception("["+cond[i-4]+"] "+Simul.myLang.getString("_ERR19"));
				}
			}
		}
		return res2;
	}

	/**
	 * Returns the index of the first line from i whose command word equals rech; Exec then adds
	 * one and resumes after it. Nested block ifs and do loops are skipped whole by recursive
	 * calls, and a search for else also stops at an endif of this level, so an if without else
	 * continues after its endif. Reaching the end raises _ERR2.
	 */
	private int jump(String rech, int i) throws Exception {
		String[] s;
		String cmd;
		while( i < tableInstructions.size() ) {
			s = tableInstructions.get(i).split("\\s+",2);
			cmd = s[0].toLowerCase();
			if( cmd.equals(rech) ) { return i; }
			switch( cmd ) {
				// a one-line if, "if cond then label", has no endif
				case "if":
					if( tableInstructions.get(i).split("\\s+then\\s*").length < 2 ) { i = jump("endif",i+1); }
					break;
				case "do":	i = jump("loop",i+1); break;
				case "endif":
					if( rech.equals("else")) { return i; }
					break;
			}
			
			i++;
		}
		throw new Exception("["+rech+"] "+Simul.myLang.getString("_ERR2"));
	}



	/**
	 * Waits without timeout on the pin named by Pic.getPinInfra, stores the code in the register
	 * from Pic.getInfra, then rewrites it: codes 0 to 8 become one higher, e.g. 4 gives 5, other
	 * listed codes map as written and any unlisted code becomes 255.
	 */
	private int cmd_infrain(int pos) throws Exception {
		int x,y;
		cmd_irin0("infrain, infra",pos);
		x = Pic.getInfra();
		y = Pic.getReg(x);
		// converts the received infrared code into the key value
		switch( y ) {
			case 0:
				Pic.setReg(x,1);
				break;
			case 1:
				Pic.setReg(x,2);
				break;
			case 2:
				Pic.setReg(x,3);
				break;
			case 3:
				Pic.setReg(x,4);
				break;
			case 4:
				Pic.setReg(x,5);
				break;
			case 5:
				Pic.setReg(x,6);
				break;
			case 6:
				Pic.setReg(x,7);
				break;
			case 7:
				Pic.setReg(x,8);
				break;
			case 8:
				Pic.setReg(x,9);
				break;
			case 9:
				Pic.setReg(x,11);
				break;
			case 11:
				Pic.setReg(x,14);
				break;
			case 16:
				Pic.setReg(x,12);
				break;
			case 17:
				Pic.setReg(x,15);
				break;
			case 18:
				Pic.setReg(x,10);
				break;
			case 19:
				Pic.setReg(x,13);
				break;
			case 21:
				Pic.setReg(x,17);
				break;
			case 98:
				Pic.setReg(x,16);
				break;
			default:
				Pic.setReg(x,255);
		}
		return pos;
	}
	
	private int cmd_irin(String s,int pos) throws Exception {
		// Calls Pic.isCmd("irin") before the shared receive code; infrain does not make that call.
		Pic.isCmd("irin");
		return cmd_irin0(s,pos);
	}
	
	/**
	 * Takes "[timeout,label], pin, var" or "pin, var". Returns pos, or the index before label when
	 * the timeout fired and a label was given, so Exec continues at that label.
	 */
	private int cmd_irin0(String s,int pos) throws Exception {

		String broche;
		String[] p;
		String[] q;
		int d,reg,ret=pos;
		int val = 0xFF;
		
		fintempo = false;
		ActionListener action = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				fintempo = true;
			}
		};

		// For "[500,lab], B.1, b2": d is 500 ms, the text after ] is ", B.1, b2", and dropping its
		// leading empty field leaves "B.1, b2".
		if( s.startsWith("[") ) {
			q = s.split("\\s*]\\s*",2);
			p = q[0].split("\\s*,\\s*",2);
			d = swapVal(p[0].substring(1));
			// The timer fires on the event thread after d ms and only sets fintempo; the wait loop
			// reads it.
			timer = new Timer(d,action);
			s = q[1].split("\\s*,\\s*",2)[1];
			timer.start();
			if( p.length > 1 ) {
				Integer aa = tableLabels.get(p[1]);
				if( aa == null ) throw new Exception("["+p[1]+"] "+Simul.myLang.getString("_ERR10"));
				ret = aa.intValue()-1;
			}
		}
		q = s.split("\\s*,\\s*",2);
		reg = whoIsReg(q[1]);
		// A bare pin such as B.1 becomes pinB.1 so swapVar reads it through Pic.get.
		if( q[0].startsWith("pin") ) {
			broche = q[0];
		} else {
			if( q[0].startsWith("infrain") ) {
				broche = Pic.getPinInfra();
			} else {
				broche = "pin"+q[0];
			}
		}

		// waits for a code on the pin or for the timeout
		do {
			val = swapVar(broche);
		} while( !fintempo && ( val == 0xFF ) && isRunning && thread == Thread.currentThread() );
		// A Swing Timer repeats until stopped, so it is stopped whichever way the wait ended.
		if( timer != null ) {
			timer.stop();
		}
		timer = null;
		// On timeout the register still receives the last value read; without a label ret equals
		// pos and flow goes on.
		if( fintempo == true ) pos = ret;
		Pic.setReg(reg,val);
		return pos;
	}
	
	/**
	 * Pushes pos-1, so a loop that pops it makes Exec land on this do again and retest. With until
	 * the block is skipped when the condition holds, with while when it fails; the entry is then
	 * dropped and control goes past the matching loop, skipping nested do blocks. Another word
	 * raises _ERR18.
	 */
	private int cmd_do(String s,int pos) throws Exception {
		String[] cond;
		boolean res;

		tablePile.add(pos-1);
		if( "".equals(s) ) { return pos; }
		cond = s.split("\\s+",2);
		if( !"until".equals(cond[0]) && !"while".equals(cond[0]) )
			throw new Exception("["+cond[0]+"] "+Simul.myLang.getString("_ERR18"));

		res = evalCond(cond[1]);

		if( "while".equals(cond[0]) ) res = !res;
		
		if( res ) {
			tablePile.remove(tablePile.size()-1);
			return jump("loop",pos+1);
		}
		return pos;
	}

	/**
	 * Pops its do's entry; a bare loop returns it, so the do runs again and pushes anew, keeping
	 * the stack balanced. Example: do at 2 pushed 1, and returning 1 lands Exec on 2. "loop until
	 * c" falls through when c holds, "loop while c" when it fails.
	 */
	private int cmd_loop(String s,int pos) throws Exception {
		String[] cond;
		boolean res;
		int ret;

		ret = tablePile.remove(tablePile.size()-1).intValue();
		if( "".equals(s) ) { return ret; }
		cond = s.split("\\s+",2);
		if( ("until".equals(cond[0]) == false) && ("while".equals(cond[0]) == false) )
			throw new Exception("["+cond[0]+"] "+Simul.myLang.getString("_ERR18"));

		res = evalCond(cond[1]);

		if( "while".equals(cond[0]) ) { res = !res; }
		
		if( res ) { return pos; }
		return ret;
	}

	private void cmd_toggle(String s) throws Exception {
		int y;
		// Any reading other than 1 sets the output to 1, so only a 1 turns it off.
		String pin = swapOutput("S",s);
		y = Pic.get(pin);
		Pic.set(pin,(y==1)?0:1);
	}

	private void cmd_high(String s) throws Exception {
		String pin = swapOutput("S",s);
		Pic.set(pin,1);
	} 

	private void cmd_low(String s) throws Exception {
		String pin = swapOutput("S",s);
		Pic.set(pin,0);
	}

	/**
	 * Sets each name from Pic.Occupe("S"), read as S plus a decimal number n, from bit n of val:
	 * val 5, binary 101, drives S0 and S2 high and S1 low.
	 */
	private void cmd_pins(int val) {
		int x,y;
		String pin;
		
		String[] p = Pic.Occupe("S");
		for( String p2:p ) {
			// skips the empty entry that Occupe puts at the head of the list
			if( p2.isEmpty() ) { continue; }
			pin = p2;
			x = Integer.parseInt(pin.substring(1),10);
			y = (int)Math.pow(2.0,x) & val;
			Pic.set(pin,(y>0)?1:0);
		}
	} 

	private void cmd_sound(String s) throws Exception {
		int nb,freq,duree;
		String out;

		// Splits on the commas outside brackets, so each (freq,duree) note stays whole
		String[] x = s.trim().split(",(?![^(]*\\))");
		// The first field names the output, e.g. "B.2" as written or "2" as "S2"; later fields are
		// notes played in order.
		out = swapOutput("S",x[0].trim());
		for( nb = 1; nb < x.length; nb++ ) {
			x[nb] = x[nb].trim();
			// Each note is written as (freq,duree); the surrounding brackets are removed.
			x[nb] = x[nb].substring(1,x[nb].length()-1);
			String[] y = x[nb].split(",");
			// The object Pic.Qui returns is cast to Buzzer, so another type raises
			// ClassCastException, which run reports.
			freq = swapValOut(y[0].trim());
			duree = swapValOut(y[1].trim());
				((Buzzer)Pic.Qui(out)).jouer(freq,duree);
		}
	}

	private void cmd_pause(String s) throws Exception {

		// Milliseconds: pause 500 blocks the run thread half a second, and a stop takes effect
		// only after it.
		Thread.sleep(swapValOut(s));
	}

	private void cmd_wait(String s) throws Exception {

		// Seconds: wait 2 sleeps 2000 ms.
		Thread.sleep(swapValOut(s)*1000);
	}

	private void cmd_nap(String s) throws Exception {
		int p;

		// nap n lasts 18*(n+1) ms: nap 2 gives 54 ms.
		p = 18 * (swapValOut(s)+1);
		Thread.sleep(p);
	}

	private void cmd_sleep(String s) throws Exception {
		int p;
		
		// sleep n lasts 2300*n ms: sleep 2 gives 4600 ms.
		p = 2300 * swapValOut(s);
		Thread.sleep(p);
	}

	/**
	 * Returns the label index minus one: a label at 5 gives 4 and Exec's increment lands on 5. An
	 * unknown label raises _ERR10.
	 */
	private int cmd_goto(String s) throws Exception {
		Integer a = tableLabels.get(s);
		if( a == null ) throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR10"));
		return a.intValue()-1;
	}

	/**
	 * Pushes the index of the gosub line itself; return pops it and Exec's increment resumes on
	 * the next line.
	 */
	private int cmd_gosub(String s,int ret) throws Exception {
		tablePile.add(ret);
		Integer a = tableLabels.get(s);
		if( a == null ) throw new Exception("["+s+"] "+Simul.myLang.getString("_ERR10"));
		return a.intValue()-1;
	}

	private int cmd_return() {
		// An empty stack makes remove throw IndexOutOfBoundsException, which ends the run through
		// run's handler.
		return tablePile.remove(tablePile.size()-1).intValue();
	}

	private void cmd_stop() {
		arret();
	}

	/**
	 * Text after then makes a one-line form: a true condition jumps to that label, dropping an
	 * optional goto word, a false one goes on at the next line. Otherwise it is a block: true
	 * enters the body, false jumps to the matching else or endif and Exec resumes after it.
	 */
	private int cmd_if(String s,int adr) throws Exception {
		String[] q = s.split("\\s+then\\s*");
		if( evalCond(q[0]) ) {
			if( q.length == 2 ) {
				q[1] = q[1].replaceFirst("\\s*goto\\s*","");
				return cmd_goto(q[1].trim());
			}
		} else {
			if( q.length == 2 ) return adr;
			return jump("else",adr+1);
		}
		return adr;
	}

	private void cmd_let(String s) throws Exception {
		int reg;
		int val1,val2;
		
		String[] x = s.split("\\s*=\\s*");
		// "pins = value" sets all S outputs from the bits of value; other targets go through
		// whoIsReg to a register number.
		if( x[0].equals("pins") ) {
			cmd_pins(swapVal(x[1]));
			return;
		}
		
		reg = whoIsReg(x[0]);
		// Only a single binary operation is evaluated: "b1 = b2 + 3" works; a third operand is
		// ignored.
		// % followed by a binary digit is a binary number, not the modulo operator
		x[1] = x[1].replaceAll("\\s*([\\+\\-\\*\\/]|%(?![01])|\\b(?:AND|OR|NAND|XOR|NOR|and|or|nand|xor|nor)\\b)\\s*"," $1 ");
		String[] part = x[1].split("\\s+");
		val1 = swapVal(part[0]);
		if( part.length == 1 ) {
			Pic.setReg(reg,val1); return;
		}
		val2 = swapVal(part[2]);
		
		switch( part[1] ) {
			case "+":
				Pic.setReg(reg,val1+val2); return;
			case "-":
				Pic.setReg(reg,val1-val2); return;
			case "*":
				Pic.setReg(reg,val1*val2); return;
			// A zero divisor makes / or % throw ArithmeticException, which run reports.
			case "/":
				Pic.setReg(reg,val1/val2); return;
			case "%":
				Pic.setReg(reg,val1%val2); return;
			case "xor": case "XOR":
				Pic.setReg(reg,val1^val2); return;
			case "nand": case "NAND":
				// nand and nor are full int complements, e.g. 0 nand 0 gives -1 before setReg
				// receives it.
				Pic.setReg(reg,~(val1&val2)); return;
			case "nor": case "NOR":
				Pic.setReg(reg,~(val1|val2)); return;
			case "and": case "AND":
				Pic.setReg(reg,val1&val2); return;
			case "or": case "OR":
				Pic.setReg(reg,val1|val2); return;
			default:
				throw new Exception("["+part[1]+"] "+Simul.myLang.getString("_ERR19"));
		}
	}

	/**
	 * Takes "channel, var": a number n reads An, a dotted name is read as written, and the value
	 * goes in var's register.
	 */
	private void cmd_readadc(String s) throws Exception {
		int reg;
		String ent;

		String[] x = s.trim().split(",");
		ent = swapOutput("A",x[0].trim());
		reg = whoIsReg(x[1].trim());

		Pic.setReg(reg,Pic.get(ent));
	}

	/**
	 * As readadc with prefix E, so "readtemp 1, b0" reads E1 into register 0.
	 */
	private void cmd_readtemp(String s) throws Exception {
		int reg;
		String ent;

		String[] x = s.trim().split(",");
		ent = swapOutput("E",x[0].trim());
		reg = whoIsReg(x[1].trim());

		Pic.setReg(reg,Pic.get(ent));
	}

	/**
	 * Drops the first and last characters of the third field, its quotes, then replaces each #b
	 * plus one digit by that register's value in quotes: "t=#b3" with register 3 holding 42
	 * becomes t="42", and #b12 reads register 1 and keeps the 2. The result goes to the object
	 * Pic.Qui returns, cast to Afficheur.
	 */
	private void cmd_serout(String s) throws Exception {
		int reg,pos;
		String sort,t,v;

		String[] x = s.trim().split("\\s*,\\s*",3);
		sort = swapOutput("S",x[0]);
		t = x[2].substring(1,x[2].length()-1);
		pos = t.indexOf("#b");
		while( pos != -1 ) {
			reg = Integer.parseInt(t.substring(pos+2,pos+3),10);
			v = "\""+String.valueOf(Pic.getReg(reg))+"\"";
			t = t.substring(0,pos)+v+t.substring(pos+3,t.length());
			pos = t.indexOf("#b");
		}
		((Afficheur)Pic.Qui(sort)).Ecrit(t);
	}

}

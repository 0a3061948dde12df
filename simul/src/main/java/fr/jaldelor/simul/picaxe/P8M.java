/*
 * Configures a 7-connection controller type with 14 variables, where one pin number may carry A, E
 * or S names depending on what that pin allows.
 */
package fr.jaldelor.simul.picaxe;

import fr.jaldelor.simul.composants.Composant;
import fr.jaldelor.simul.maquette.Simul;

public class P8M extends Picaxe {
	public P8M() {
		super();
		Connexions=new Composant[7];
		TypeConnexions=new int[]{34,7,199,17,7,8,8};
		Variables=new int[14];
	}
	@Override
	public boolean isCmd(String c) throws Exception {
		switch(c) {
		case "irin":
		case "infrain":
			throw new Exception(c + " : "+ Simul.myLang.getString("_ERR20"));
		case "infrain2":
			return true;
		default:
			return super.isCmd(c);
		}
	}
	@Override
	protected int Convert (String s) {
		switch (s) {
		// These names return -2, distinct from the -1 for unknown names, so pin 0 is reachable
		// only as S0 and pin 3 only as E3 or I3.
		case "A0":
		case "A3":
		case "S3":
		case "E0":
			return -2;
		case "A1":
		case "E1":
		case "S1":
			
			return 1;
			
		case "A2":
		case "E2":
		case "S2":
			return 2;
		case "E3":
		// nom que Libre donne a la broche infrarouge
		case "I3":
			
			return 3;
		case "A4":
		case "S4":
		case "E4":
			
			return 4;
		case "S0":
			return 0;
		case "X0":
			return 5;
		case "X1":
			return 6;
		}
		return -1;
	}

	@Override
	protected String ReverseConvert(String s,int v) {
		
		// s supplies the letter, so v 2 with s "A" gives A2.
		switch (v) {
		
		case 0:
			return s+"0";
		case 1:
			return s+"1" ;
			
		case 2:
			return s+"2";
			
		case 3:
			return s+"3";
		case 4:
			return s+"4";
		case 5:
			return "X0" ;
		case 6:
			return "X1" ;
		}
		return "";
	}
	
	

}

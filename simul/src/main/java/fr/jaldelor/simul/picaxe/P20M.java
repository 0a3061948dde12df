/*
 * Configures an 18-connection controller type with 14 variables: inputs E0 to E7 take indices 0 to
 * 7, outputs S0 to S7 take 8 to 15, and X0 and X1 take 16 and 17.
 */
package fr.jaldelor.simul.picaxe;

import fr.jaldelor.simul.composants.Composant;

public class P20M extends Picaxe {

	
	
	public P20M() {
		super();
		Connexions=new Composant[18];
		TypeConnexions=new int[]{17,5,5,5,1,1,1,5,34,2,2,2,2,2,2,2,8,8};
		Variables=new int[14];
	}
	@Override
	protected int Convert (String s) {
		switch (s) {
		// These analog names return -2, kept distinct from the -1 given to names that are not
		// recognized at all.
		case "A0":
		case "A4":
		case "A5":
		case "A6":
		
			return -2;
		case "A1":
			return 1;
		case "A2":
			return 2;
		case "A3":
			return 3;
		
		// A1 to A3 and A7 reuse the input indices of E1 to E3 and E7.
		case "A7":
			return 7;
		case "E0":
		// nom que Libre donne a la broche infrarouge
		case "I0":
			return 0;
		case "E1":
			return 1;
		case "E2":
			return 2;
		case "E3":
			return 3;
		case "E4":
			return 4;
		case "E5":
			return 5;
		case "E6":
			return 6;
		case "E7":
			return 7;
		case "S0":
			return 8;
		case "S1":
			return 9;
		case "S2":
			return 10;
		case "S3":
			return 11;
		case "S4":
			return 12;
		case "S5":
			return 13;
		case "S6":
			return 14;
		case "S7":
			return 15;
		case "X0":
			return 16;
		case "X1":
			return 17;
		}
		return -1;
	}
	@Override
	protected String ReverseConvert(String s,int v) {
		// The caller's prefix s supplies the letter, and both 2 and 10 yield the digit 2: s "S"
		// with v 10 gives S2.
		switch (v) {
		case 8:
		case 0:
			return s+"0";
		case 9:
		case 1:
			return s+"1" ;
		case 10:
		case 2:
			return s+"2";
		case 11:
		case 3:
			return s+"3";
		case 12:
		case 4:
			return s+"4";
		case 13:
		case 5:
			return s+"5";
		case 14:
		case 6:
			return s+"6";
		case 15:
		case 7:
			return s+"7";
		case 16:
			return "X0" ;
		case 17:
			return "X1" ;
		}
		return "";
	}
	
}

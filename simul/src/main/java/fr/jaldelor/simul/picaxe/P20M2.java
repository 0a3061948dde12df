/*
 * Configures an 18-connection controller type with 28 variables, naming pins by port and bit: C.0
 * to C.7 take indices 0 to 7, B.0 to B.7 take 8 to 15, and X0 and X1 take 16 and 17. Convert and
 * ReverseConvert are exact inverses over that range.
 */
package fr.jaldelor.simul.picaxe;

import fr.jaldelor.simul.composants.Composant;
import fr.jaldelor.simul.maquette.Simul;

public class P20M2 extends Picaxe {

	public P20M2() {
		super();
		Connexions = new Composant[18];
		TypeConnexions = new int[] { 3, 7, 71, 71, 3, 67, 1, 7, 7, 71, 7, 7, 7, 7, 7, 3, 8, 8 };
		Variables = new int[28];
	}

	@Override
	public boolean isCmd(String c) throws Exception {
		// Accepts irin and infrain2 but rejects infrain with the localized _ERR20 message; other
		// commands fall through to the base class.
		switch (c) {
		case "irin":
		case "infrain2":
			return true;
		case "infrain":
			throw new Exception(c + " : " + Simul.myLang.getString("_ERR20"));
		default:
			return super.isCmd(c);
		}
	}

	@Override
	protected int Convert(String s) {
		switch (s) {
		case "C.0":
			return 0;
		case "C.1":
			return 1;
		case "C.2":
			return 2;
		case "C.3":
			return 3;
		case "C.4":
			return 4;
		case "C.5":
			return 5;
		case "C.6":
			return 6;
		case "C.7":
			return 7;
		case "B.0":
			return 8;
		case "B.1":
			return 9;
		case "B.2":
			return 10;
		case "B.3":
			return 11;
		case "B.4":
			return 12;
		case "B.5":
			return 13;
		case "B.6":
			return 14;
		case "B.7":
			return 15;
		case "X0":
			return 16;
		case "X1":
			return 17;
		}
		return -1;
	}

	@Override
	protected String ReverseConvert(String s, int v) {

		// s is ignored here; an index outside 0 to 17 yields an empty string.
		switch (v) {

		case 0:
			return "C.0";
		case 1:
			return "C.1";
		case 2:
			return "C.2";
		case 3:
			return "C.3";
		case 4:
			return "C.4";
		case 5:
			return "C.5";
		case 6:
			return "C.6";
		case 7:
			return "C.7";
		case 8:
			return "B.0";
		case 9:
			return "B.1";
		case 10:
			return "B.2";
		case 11:
			return "B.3";
		case 12:
			return "B.4";
		case 13:
			return "B.5";
		case 14:
			return "B.6";
		case 15:
			return "B.7";
		case 16:
			return "X0";
		case 17:
			return "X1";
		}
		return "";
	}

}

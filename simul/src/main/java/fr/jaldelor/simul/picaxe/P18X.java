/*
 * Configures one controller type: the constructor sizes the connection and variable arrays, isCmd
 * filters infrared commands, and Convert and ReverseConvert translate pin names to the 15
 * connection indices and back. Register 15 is kept in a field of its own instead of in Variables.
 */
package fr.jaldelor.simul.picaxe;

import fr.jaldelor.simul.composants.Composant;
import fr.jaldelor.simul.maquette.Simul;

public class P18X extends Picaxe {

	/**
	 * Holds register 15, the index getInfra reports; Variables has 14 slots, 0 to 13, so index 15
	 * could not be stored there.
	 */
	private int infra;
	public P18X() {
		super();
		Connexions=new Composant[15];
		TypeConnexions=new int[]{21,5,5,1,1,2,2,2,2,2,2,2,2,8,8};
		Variables=new int[14];
	}
	@Override
	public boolean isCmd(String c) throws Exception {
		// Of the three infrared commands only irin is refused, through the localized _ERR20
		// message; any other command goes to the base class.
		switch(c) {
		case "irin":
			throw new Exception(c + " : "+ Simul.myLang.getString("_ERR20"));
		case "infrain":
		case "infrain2":
			return true;
		default:
			return super.isCmd(c);
		}
	}
	@Override
	public int getInfra() {
		return 15;
	}
	@Override
	public String getPinInfra() {
		return "pin0";
	}
	@Override
	public void setReg(int v,int i) {
		if (v==15) infra=i;
		else {
			if (v<0 ||v>=Variables.length) Simul.Err("["+v+"] "+Simul.myLang.getString("_ERR7"),true);
			Variables[v]=i;
		} 

	}
	@Override
	public int getReg(int v) {
		if (v==15) return infra;
	
		int x=0;
		if (v>=0 && v<Variables.length) x=Variables[v];
		else Simul.Err("["+v+"] "+Simul.myLang.getString("_ERR7"),true);
		return x;
	}
	@Override
	protected int Convert (String s) {
		switch (s) {
		// A0 to A2 reuse indices 0 to 2 of E0 to E2, so ReverseConvert, which ignores s, gives
		// back E0 for index 0 and never A0.
		case "A0":
			return 0;
		case "A1":
			return 1;
		case "A2":
			return 2;
		case "E0":
			return 0;
		case "E1":
			return 1;
		case "E2":
			return 2;
		case "E6":
			return 3;
		case "E7":
			return 4;
		case "S0":
			return 5;
		case "S1":
			return 6;
		case "S2":
			return 7;
		case "S3":
			return 8;
		case "S4":
			return 9;
		case "S5":
			return 10;
		case "S6":
			return 11;
		case "S7":
			return 12;
		case "X0":
			return 13;
		case "X1":
			return 14;
		}
		return -1;
	}
	@Override
	protected String ReverseConvert(String s,int v) {
		switch (v) {
		case 0:
			return "E0";
		case 1:
			return "E1";
		case 2:
			return "E2";
		case 3:
			return "E6";
		case 4:
			return "E7";
		case 5:
			return "S0";
		case 6:
			return "S1";
		case 7:
			return "S2";
		case 8:
			return "S3";
		case 9:
			return "S4";
		case 10:
			return "S5";
		case 11:
			return "S6";
		case 12:
			return "S7";
			
		case 13:
			return "X0" ;
		case 14:
			return "X1" ;
		}
		return "";
	}
	

	


}

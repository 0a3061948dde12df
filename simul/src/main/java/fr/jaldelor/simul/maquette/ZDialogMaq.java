package fr.jaldelor.simul.maquette;

/**
 * Holds maquette dialog results as strings, plus a validation flag.
 */
class ZDialogMaq {
	  public String info="", fichFond="", processeur="";
	  public boolean valide = false;

	  public ZDialogMaq() { 
		  
	  }
}

/*
 * Holds dialog results as public string fields, plus a validation flag.
 */
package fr.jaldelor.simul.maquette;

public class ZDialogInfo {
    public boolean valide = false;
	public String classe, TypCnx, pin="", nom, fichier, e1 ="", e2 ="", p2="", op1="", op2 ="";
}

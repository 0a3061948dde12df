/*
 * Output shown as a lamp that uses the _on image for state 1 and the _off image otherwise.
 */
package fr.jaldelor.simul.composants;

public class Led extends Composant {
	private static final long serialVersionUID = 1L;

	public Led() {
		sonImg = "LED_rouge";
		cnx = "S";
	}

	public void set(String qui, int e) {
		Etat = e;
		String param;
		// Any value other than 1, including 255, shows the off image.
		if (Etat == 1) param = "_on"; else param = "_off";
		Affiche("ressources/"+Fichier+param);
	}

	/**
	 * Stopping the simulation turns the LED off.
	 */
	public void Hold() {
		set(Pin, 0);
	}
}

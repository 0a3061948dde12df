/*
 * Push button that is on only while pressed and goes off when the left button is released.
 */
package fr.jaldelor.simul.composants;

import java.awt.event.MouseEvent;

public class Bouton extends Inter {

	private static final long serialVersionUID = 1L;

	public Bouton() {
		sonImg = "BOUTON";
		cnx = "E";
	}

	public void evtMP(MouseEvent e) {
		super.evtMP(e);
		// Forced to 1 after Inter's toggle, so a press always turns the button on instead of
		// flipping it.
		Etat = 1;
		Affiche("ressources/"+Fichier+"_on");
	}

	public void evtMR(MouseEvent e) {
		// Releasing any button other than the left one leaves the button pressed.
		if (e.getButton() != MouseEvent.BUTTON1)return;
		Etat = 0;
		Affiche("ressources/"+Fichier+"_off");
	}
}

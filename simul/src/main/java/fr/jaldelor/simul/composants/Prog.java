package fr.jaldelor.simul.composants;

import fr.jaldelor.simul.maquette.Maquette;

import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

/**
 * Composant PROG : Bouton poussoir pour livret et launch
 * 
 */
public class Prog extends Inter {
	private static final long serialVersionUID = 1L;

	public Prog() {
		super();
		sonImg = "PROG";
		cnx = "X";
	}

	/**
	 * Le composant Prog: pas d'option sauf la position
	 * 
	 * @param ou
	 *            position du bouton
	 * @param l
	 *            reste de la ligne
	 * @return la ligne non analysée
	 */
	public StringTokenizer Init(String ou, StringTokenizer l) {
		l = super.Init(ou, l);
		// Label is cleared so the button shows only its image.
		setText("");
		return l;
	}

	/**
	 * The user have *press* a mouse button (LEFT/MIDDLE/RIGHT) prise en compte
	 * dans la maquette
	 *
	 * @param e
	 *            la souris (bouton LEFT/MIDDLE/RIGHT)
	 */
	public void evtMP(MouseEvent e) {
		// Tells the board whether the button is pressed, after the parent class has updated Etat.
		super.evtMP(e);
		((Maquette) getParent()).setProg(Etat != 0);
	}
}

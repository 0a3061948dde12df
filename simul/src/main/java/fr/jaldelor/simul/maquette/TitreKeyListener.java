package fr.jaldelor.simul.maquette;

import fr.jaldelor.simul.composants.Telec;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Ecouteur clavier de la fenetre : transmet le code de chaque touche enfoncee
 * a la telecommande attachee, rien si aucune ne l'est
 */
public class TitreKeyListener extends KeyAdapter {
	private Telec telec = null;

	/**
	 * Attache la telecommande qui recoit les touches
	 * 
	 * @param t la telecommande, null pour la detacher
	 */
	public void Init(Telec t) {
		telec = t;
	}

	/**
	 * Only key presses are forwarded; releases and typed characters are ignored, and the key code
	 * is sent rather than the character.
	 */
	public void keyPressed(KeyEvent e) {
		if (telec != null)
			telec.add(e.getKeyCode());
	}
}

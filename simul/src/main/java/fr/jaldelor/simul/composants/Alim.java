/*
 * Power switch that toggles like an on/off switch and tells the parent board whether power is now
 * on.
 */
package fr.jaldelor.simul.composants;

import fr.jaldelor.simul.maquette.Maquette;

import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

public class Alim extends Inter {

	private static final long serialVersionUID = 1L;

	public Alim() {
		sonImg = "ALIM";
		cnx = "X";
	}

	@SuppressWarnings("resource")
	public StringTokenizer Init(String ou, StringTokenizer l) {
		l = super.Init(ou, l);
		// Clears the label text, so only the image is shown and no name is drawn beside it.
		setText("");
		return l;
	}

	public void evtMP(MouseEvent e) {
		// Inter's handler toggles Etat before the board is told the new power state.
		super.evtMP(e);
		((Maquette) getParent()).setAlim(Etat != 0);
	}
}

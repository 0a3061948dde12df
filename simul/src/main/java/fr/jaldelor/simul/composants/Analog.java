/*
 * Adjustable analog input that holds a value from 0 to 255 and shows it beside its name.
 */
package fr.jaldelor.simul.composants;

import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

public class Analog extends Composant {

	private static final long serialVersionUID = 1L;

	public Analog() {
		sonImg = "LDR";
		cnx = "A";
	}

	@SuppressWarnings("resource")
	public StringTokenizer Init(String ou, StringTokenizer l) {
		l = super.Init(ou, l);
		setText(Nom+"("+Etat+")");
		return l;
	}

	public void evtMP(MouseEvent e) {
		super.evtMP(e);
		int mod = 1;
		if (e.isShiftDown()) mod = 10;
		// Any button other than the left one raises the value and the left button lowers it, by 10
		// with Shift held; example: 250 with Shift and the right button gives 260, which is
		// clamped to 255.
		if (e.getButton() != MouseEvent.BUTTON1) { Etat += mod; if (Etat>255) Etat = 255; }
		else { Etat -= mod; if (Etat<0) Etat = 0; }
		setText(Nom+"("+Etat+")");
	}

	public void set(String qui, int x) {
		super.set(qui, x);
		setText(Nom+"("+Etat+")");
		repaint();
	}

	/**
	 * The same value is returned whatever name is asked for.
	 */
	public int get(String x) {
		return Etat;
	}
}

/*
 * Analog subclass whose constructor selects the image TMP and connection type E.
 */
package fr.jaldelor.simul.composants;

public class Num extends Analog {
	private static final long serialVersionUID = 1L;

	public Num() {
		super();
		sonImg = "TMP";
		cnx = "E";
	}
}

/*
 * Drives a two-line text display panel that is written to through comma-separated command strings.
 * Init builds two stacked labels and empties both the shown text and the saved copy. Ecrit reads
 * each token: the value 254 introduces a control code that clears, saves, restores, moves the
 * cursor or picks a line, and quoted tokens are written at the cursor. Hold blanks the display and
 * puts the cursor back at the start. The row in pos and the column in curs carry over from one
 * call to the next.
 */
package fr.jaldelor.simul.composants;

import java.util.StringTokenizer;

import javax.swing.JLabel;

public class Afficheur extends Composant {

	private static final long serialVersionUID = 1L;
	JLabel[] lignes;
	/**
	 * Current text of the top (index 0) and bottom (index 1) line, copied into the labels after
	 * each update.
	 */
	String[] texte = new String[2];
	/**
	 * Copy of both lines kept by code 8 and put back by code 12; it stays null until Init runs.
	 */
	String[] memoire;
	boolean clear = true;
	/**
	 * Line that text is written to: 0 for the top line, 1 for the bottom line.
	 */
	int pos = 0;
	/**
	 * Column at which the next text goes; writing and the right-move code both cap it at 17.
	 */
	int curs = 0;

	public Afficheur() {
		sonImg = "AFFICHEUR";
		cnx = "S";
	}

	@SuppressWarnings("resource")
	public StringTokenizer Init(String ou, StringTokenizer l) {
		l = super.Init(ou, l);
		
		texte[0] = "";
		texte[1] = "";
		lignes = new JLabel[2];
		lignes[0] = new JLabel();
		lignes[0].setSize(100, 50);
		lignes[0].setLocation(22, 3);
		lignes[0].setText(texte[0]);
		add(lignes[0]);
		lignes[1] = new JLabel();
		lignes[1].setSize(100, 50);
		lignes[1].setLocation(22, 13);
		lignes[1].setText(texte[1]);
		add(lignes[1]);
		memoire = new String[2];
		memoire[0] = "";
		memoire[1] = "";
		return l;
	}
	
	public void Hold() {
		if(lignes!= null) {
			pos = 0;
			curs = 0;
			texte[0] = "";
			texte[1] = "";
			lignes[0].setText(texte[0]);
			lignes[1].setText(texte[1]);
			repaint();
		}
	}

	/**
	 * Works on the line in pos at column curs, then refreshes both labels once after all tokens
	 * are read.
	 */
	public void Ecrit(String text) {
		// tokens are comma-separated; surrounding whitespace is trimmed below
		StringTokenizer s = new StringTokenizer(text, ",");
		while (s.hasMoreTokens()) {
			String c1 = s.nextToken().trim();
			// 254 takes the next token as its code; a 254 at the end of the string is dropped, and
			// unknown codes do nothing.
			if (c1.equals("254")) {
				if (s.hasMoreTokens()) {
					String seg = s.nextToken().trim();
					if (seg.equals("1")) {
						pos = 0; curs = 0; texte[0] = ""; texte[1] = "";
					} else if (seg.equals("8")) {
						// Saves both lines into memoire and blanks the display, so code 12 can restore
						// them later.
						memoire[0] = texte[0];
						memoire[1] = texte[1];
						texte[0] = ""; texte[1] = "";
						clear = false;
					} else if (seg.equals("12")) {
						texte[0] = memoire[0];
						texte[1] = memoire[1];
						clear = true;
					} else if (seg.equals("14")) {
						// no curs
					} else if (seg.equals("16")) {
						// curs left
						if (curs>0) curs--;
					} else if (seg.equals("20")) {
						// curs right
						if (curs<16) curs++;
					} else if (seg.equals("128")) {
						pos = 0; curs = 0;
					} else if (seg.equals("192")) {
						pos = 1; curs = 0;
					}
				}
			} else {
				// Only tokens that start with a quote are written; any other token is skipped
				// without notice.
				if (c1.startsWith("\"")) {
					String x1,x2,x3;
					if (curs<=0) x1="";
					// a cursor past the end of the line, or on a blanked display, writes after spaces
					else x1 = String.format("%-"+curs+"s", texte[pos]).substring(0,curs);
					// Drops the first and last character, which are taken to be the quotes.
					x2=c1.substring(1, c1.length()-1);
					// Keeps any old text to the right of the newly written part, so the write
					// overwrites rather than inserts.
					if (texte[pos].length()> curs+x2.length()) x3=texte[pos].substring(curs+x2.length(), texte[pos].length());
					else x3 = "";
					String x = x1+x2+x3;
					// A line already past 16 characters is cut back to 17, and the cursor stays at
					// the end.
					if (texte[pos].length()>16) {
						texte[pos] = x.substring(0, 17);
						curs = 17;
					} else {
						texte[pos] = x;
						curs += x2.length();
						if (curs>16) curs=17;
					}
				}
			}
		}
		lignes[0].setText(texte[0]);
		lignes[1].setText(texte[1]);
		repaint();
	}
}

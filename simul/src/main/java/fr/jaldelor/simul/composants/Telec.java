package fr.jaldelor.simul.composants;

import fr.jaldelor.simul.maquette.Maquette;

import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

import javax.swing.JLabel;

/**
 * 
 * Composant TELEC : telecommande (keypad)
 * 
 */
public class Telec extends Composant {
	private static final long serialVersionUID = 1L;
	// Buffer de reception
	private String Buf = "";
	// Affiche du buffer
	private JLabel afficheBuf;

	public Telec() {
		super();
		sonImg = "TELEC";
		cnx = "E";
	}

	/**
	 * Initialise le composant : un label d'affichage du buffer
	 * 
	 * @param ou
	 *            position du composant
	 * @param l
	 *            liste des donnees
	 * @return la ligne non analysee
	 * 
	 */
	public StringTokenizer Init(String ou, StringTokenizer l) {
		l = super.Init(ou, l);
		afficheBuf = new JLabel();
		afficheBuf.setSize(200, 10);
		afficheBuf.setLocation(25, 0);
		add(afficheBuf);
		return l;
	}

	/**
	 * Ajoute un caractere dans le buffer
	 * 
	 * @param x
	 *            le code de la touche
	 */
	public void add(int x) {
		char c;
		// Maps key codes to symbols kept in the buffer; any other code is ignored.
		switch (x) {
		case KeyEvent.VK_NUMPAD1:
			c = '1';
			break;
		case KeyEvent.VK_NUMPAD2:
			c = '2';
			break;
		case KeyEvent.VK_NUMPAD3:
			c = '3';
			break;
		case KeyEvent.VK_NUMPAD4:
			c = '4';
			break;
		case KeyEvent.VK_NUMPAD5:
			c = '5';
			break;
		case KeyEvent.VK_NUMPAD6:
			c = '6';
			break;
		case KeyEvent.VK_NUMPAD7:
			c = '7';
			break;
		case KeyEvent.VK_NUMPAD8:
			c = '8';
			break;
		case KeyEvent.VK_NUMPAD9:
			c = '9';
			break;
		case KeyEvent.VK_NUMPAD0:
			c = '0';
			break;
		case KeyEvent.VK_UP:
			c = '^';
			break;
		case KeyEvent.VK_DOWN:
			c = 'v';
			break;
		case KeyEvent.VK_LEFT:
			c = '<';
			break;
		case KeyEvent.VK_RIGHT:
			c = '>';
			break;
		case KeyEvent.VK_ENTER:
			c = 'E';
			break;
		case KeyEvent.VK_MULTIPLY:
			c = '*';
			break;
		case KeyEvent.VK_ADD:
			c = '+';
			break;
		case KeyEvent.VK_SUBTRACT:
			c = '-';
			break;
		case KeyEvent.VK_DIVIDE:
			c = '/';
			break;
		case KeyEvent.VK_PAGE_UP:
			c = 'U';
			break;
		case KeyEvent.VK_PAGE_DOWN:
			c = 'D';
			break;
		default:
			return;
		}
		Buf += c;
		afficheBuf.setText(Buf);
		repaint();
	}

	/**
	 * Recupere la valeur d'un pin et retire un octet du buffer
	 * 
	 * @param qui
	 *            nom du pin
	 * @return la valeur du pin (255 si buffer vide)
	 */
	public int get(String qui) {
		// La donnée A (1ers) -> pour programmer, sinon keypad
		if (qui.startsWith("A")) {
			return 255;
		}
		// On ne peut pas lire le buffer vide
		if (Buf.length() == 0) {
			return 255;
		}
		// on retire le 1er octet du buffer
		char c = Buf.charAt(0);
		Buf = Buf.substring(1);
		afficheBuf.setText(Buf);
		repaint();
		// on decode suivant la table KeyPad
		switch (c) {
		case '0':
			return 9;
		case '1':
			return 0;
		case '2':
			return 1;
		case '3':
			return 2;
		case '4':
			return 3;
		case '5':
			return 4;
		case '6':
			return 5;
		case '7':
			return 6;
		case '8':
			return 7;
		case '9':
			return 8;
		case 'D':
			return 98;
		case '*':
			return 20;
		case '+':
			return 37;
		case '-':
			return 96;
		case '/':
			return 54;
		case '^':
			return 16;
		case 'U':
			return 11;
		case 'v':
			return 17;
		case 'E':
			return 21;
		case '<':
			return 19;
		case '>':
			return 18;
		}
		// An unknown symbol is still taken off the buffer and reads as 255, the same value as an
		// empty buffer.
		return 255; // par defaut ...
	}

	/**
	 * Desactivation du composant : On peut plus recevoir directement de
	 * caracteres
	 */
	public void Hold() {
		// The keypad input is detached from this component so key presses no longer reach it.
		Maquette.Ecran.ptTelec.Init(null);
	}

	/**
	 * Activation du composant : On peut recevoir des caracteres
	 */
	public void Reset() {
		// Attaches this component to the keypad input and empties any leftover keys.
		Maquette.Ecran.ptTelec.Init(this);
		Buf = "";
		afficheBuf.setText(Buf);
		repaint();
	}
}

/*
 * Runs programs on powered boards and checks how the simulation reacts to power cuts, mouse input,
 * outputs and keys sent to the remote control. MQT links a motor on S4 to E0 and a radiator on S6
 * to E2; TELEC puts a Telec on C.0 of a 28X1. BOUCLE keeps a program running so inputs can be used
 * while the state is RUN. Keys go through java.awt.Robot, so these tests need a real screen with
 * the window able to take focus.
 */
package fr.jaldelor.simul;

import static fr.jaldelor.simul.Pilote.*;
import static org.junit.Assert.*;

import fr.jaldelor.simul.composants.Composant;
import fr.jaldelor.simul.maquette.Maquette;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * Jobs de la simulation : alimentation, programme, entrees, sorties et clavier
 */
public class SimulationTest extends Pilote {

	static final String MQT = "P=P20M\nF=fond.png\nX0, Alim, 20, 20, , \nX1, Prog, 80, 20, , \n"
			+ "E0, Inter, 20, 100, In0, , 0\nA1, Analog, 20, 200, Ldr, \nE2, Num, 20, 300, T, \nE4, Bouton, 20, 400, Bt, , 0\n"
			+ "S1, Led, 200, 100, L1, \nS2, Afficheur, 300, 200, LCD, \nS3, Buzzer, 200, 300, Bz, \n"
			+ "S4, Moteur, 200, 400, M, , E0, S5, , 4, 200\nS6, Radiateur, 400, 400, R, , E2\n";
	static final String TELEC = "P=P28X1\nF=fond.png\nX0, Alim, 20, 20, , \nX1, Prog, 80, 20, , \nC.0, Telec, 20, 100, K, \n";
	static final String BOUCLE = "boucle: pause 50\ngoto boucle\n";

	static String image(String pin) {
		return image(composant(pin));
	}

	static int valeur(String pin) {
		// Reads the simulated value of pin from the chip.
		return Maquette.myPicaxe.get(pin);
	}

	static String ligne(int i) {
		return ((JLabel) composant("S2").getComponent(i)).getText();
	}

	/** Frappe une touche au clavier, apres un clic qui donne le focus a la fenetre */
	static void touche(int code) throws Exception {
		Robot r = new Robot();
		Point p = ecran.getLocationOnScreen();
		// The click near the bottom right corner lands inside the window to give it focus before
		// the key goes out.
		r.mouseMove(p.x + ecran.getWidth() - 30, p.y + ecran.getHeight() - 15);
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		attend(() -> ecran.isFocused());
		// le focus la ou le laisse un dialogue ferme : la touche doit encore arriver
		sur(() -> ecran.getRootPane().requestFocusInWindow());
		// waitForIdle before and after lets the event queue deliver the key before the test checks
		// results.
		r.waitForIdle();
		r.keyPress(code);
		r.keyRelease(code);
		r.waitForIdle();
	}

	@Test
	public void alimentation() throws Exception {
		ouvre(MQT);
		programme("high 1\nhigh 4\nserout 2, N2400, (\"Hi\")\n" + BOUCLE);
		attend(() -> ligne(0).equals("Hi"));
		assertTrue(image("S1").endsWith("_on.png"));
		// Clicking the supply cuts power: outputs go off, the display clears and the motor icon
		// stops changing, checked over 300 ms.
		clic(composant("X0"), MouseEvent.BUTTON1, 0, 1);
		assertEquals(texte("_SB_OFF"), barre(2));
		assertTrue(image("S1").endsWith("_off.png"));
		assertEquals("", ligne(0));
		String m = image("S4");
		Thread.sleep(300);
		assertEquals(m, image("S4"));
		// remise sous tension : le programme repart
		clic(composant("X0"), MouseEvent.BUTTON1, 0, 1);
		assertEquals(texte("_SB_RUN"), barre(2));
		attend(() -> image("S1").endsWith("_on.png"));
		// coupee puis remise pendant une pause : seul le programme relance continue
		programme("pause 500\nb1 = b1 + 1\npause 500\n");
		// Two clicks cut and restore power during the first pause; b1 ending at 1 shows one
		// increment, not two.
		clic(composant("X0"), MouseEvent.BUTTON1, 0, 1);
		clic(composant("X0"), MouseEvent.BUTTON1, 0, 1);
		fin();
		assertEquals(1, Maquette.myPicaxe.getReg(1));
	}

	@Test
	public void programmerParLeBoutonProg() throws Exception {
		ouvre(MQT);
		menu("_MENU_ALIMENTER");
		assertEquals(texte("_SB_ON"), barre(2));
		// The programmer opens the same file chooser as the menu; status slot 1 then shows
		// _SB_PROG followed by the file name.
		clic(composant("X1"), MouseEvent.BUTTON1, 0, 1);
		File f = ecrit("court.bas", "pause 300\nstop\n");
		fichier(f);
		attend(() -> barre(1).equals(texte("_SB_PROG") + "court.bas"));
		assertEquals(texte("_SB_RUN"), barre(2));
		fin();
	}

	@Test
	public void entreesALaSouris() throws Exception {
		ouvre(MQT);
		programme(BOUCLE);
		clic(composant("E0"), MouseEvent.BUTTON1, 0, 1);
		// A click toggles the switch to 1; the push button reads 1 only while held.
		assertEquals(1, valeur("E0"));
		Composant b = composant("E4");
		souris(b, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 0, 1, 5, 5);
		assertEquals(1, valeur("E4"));
		souris(b, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 0, 1, 5, 5);
		assertEquals(0, valeur("E4"));
		Composant a = composant("A1");
		// Shift right, middle and left clicks bring the sensor to 10, two shift left clicks to 0,
		// and the label shows the value in parentheses.
		clic(a, MouseEvent.BUTTON3, MouseEvent.SHIFT_DOWN_MASK, 1);
		clic(a, MouseEvent.BUTTON2, 0, 1);
		clic(a, MouseEvent.BUTTON1, 0, 1);
		assertEquals(10, valeur("A1"));
		clic(a, MouseEvent.BUTTON1, MouseEvent.SHIFT_DOWN_MASK, 1);
		clic(a, MouseEvent.BUTTON1, MouseEvent.SHIFT_DOWN_MASK, 1);
		assertEquals(0, valeur("A1"));
		assertEquals("Ldr(0)", a.getText());
		// A right click on the radiator sets its label to R (20).
		clic(composant("S6"), MouseEvent.BUTTON3, 0, 1);
		assertEquals("R (20)", composant("S6").getText());
	}

	@Test
	public void sorties() throws Exception {
		ouvre(MQT);
		File f = new File("buzzer.raw");
		f.delete();
		AtomicBoolean impulsion = new AtomicBoolean();
		// The listener records any moment E0 shows an _on icon, even if it turns off again before
		// the check.
		composant("E0").addPropertyChangeListener("icon", e -> {
			if (((ImageIcon) e.getNewValue()).getDescription().endsWith("_on.png"))
				impulsion.set(true);
		});
		programme("high 1\nhigh 3\nhigh 4\nhigh 6\nserout 2, N2400, (\"Out\")\n" + BOUCLE);
		attend(() -> ligne(0).equals("Out"));
		assertTrue(image("S1").endsWith("_on.png"));
		// The buzzer on pin 3 writes buzzer.raw, the motor on pin 4 pulses its input E0, and the
		// radiator on pin 6 raises E2 above 19.
		attend(() -> f.length() > 2050);
		attend(impulsion::get);
		attend(() -> valeur("E2") > 19);
	}

	@Test
	public void clavierVersIrinEtInfrain() throws Exception {
		ouvre(TELEC);
		// Enter arrives within the 5000 ms wait and reads as 21 into b1; the second irin gets no
		// key in 200 ms, so b2 reads 255 and control jumps to rien.
		programme("irin [5000, rien], C.0, b1\nirin [200, rien], C.0, b2\nstop\nrien: b3 = 1\n");
		touche(KeyEvent.VK_ENTER);
		fin();
		assertEquals(21, Maquette.myPicaxe.getReg(1));
		assertEquals(255, Maquette.myPicaxe.getReg(2));
		assertEquals(1, Maquette.myPicaxe.getReg(3));
		ouvre("P=P18X\nF=fond.png\nX0, Alim, 20, 20, , \nX1, Prog, 80, 20, , \nE0, Telec, 20, 100, K, \n");
		// On the 18X, infrain stores the key in infra; the up arrow gives 12.
		programme("infrain\nif infra = 12 then haut\nstop\nhaut: b1 = 1\n");
		touche(KeyEvent.VK_UP);
		fin();
		assertEquals(1, Maquette.myPicaxe.getReg(1));
	}

	@Test
	public void coupureArreteUnIrinEnAttente() throws Exception {
		ouvre(TELEC);
		programme("irin C.0, b1\nb2 = b2 + 1\n");
		clic(composant("X0"), MouseEvent.BUTTON1, 0, 1);
		// Cutting and restoring power restarts the program, whose irin takes the first Enter.
		Thread.sleep(200);
		clic(composant("X0"), MouseEvent.BUTTON1, 0, 1);
		touche(KeyEvent.VK_ENTER);
		fin();
		// le programme d'avant la coupure ne lit plus le clavier : la touche reste dans le tampon
		touche(KeyEvent.VK_ENTER);
		Thread.sleep(300);
		// The Telec's first label shows E after the unread Enter.
		assertEquals("E", ((JLabel) composant("C.0").getComponent(0)).getText());
	}

	@Test
	public void irinLabelInconnu() throws Exception {
		ouvre(TELEC);
		programme("irin [1000, nulpart], C.0, b1\n");
		// An unknown timeout label in irin is reported in brackets with _ERR10.
		assertEquals("[nulpart] " + texte("_ERR10"), reponds(0));
	}
}

/*
 * Runs short PICAXE BASIC programs through the real window and checks registers, pin images,
 * display lines and error messages afterwards. Before each test the inherited setup starts the
 * application, then a fresh P20M board is opened from MQT. Each test writes a .bas file, powers
 * the board if needed and loads the file. It then either waits for the STOP state through execute,
 * or reads the first error dialog through erreur. Results come back from the chip held by Maquette
 * and from the icon file names of components found by pin.
 */
package fr.jaldelor.simul;

import static fr.jaldelor.simul.Pilote.*;
import static org.junit.Assert.*;

import fr.jaldelor.simul.composants.Composant;
import fr.jaldelor.simul.maquette.Maquette;

import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JLabel;

import org.junit.Before;
import org.junit.Test;

/**
 * L'interpreteur du module picaxe, par groupe de commandes : une maquette ouverte, alimentee, et un
 * programme charge par Programmer
 */
public class InterpreteurTest extends Pilote {

	/**
	 * Board text: a chip model line, a background line, then one line per component with its pin,
	 * kind, x, y and label; the supply sits on X0 and the programmer on X1, and outputs S0, S1 and
	 * S4 are LEDs, S2 the display and S3 the buzzer used below.
	 */
	static final String MQT = "P=P20M\nF=fond.png\nX0, Alim, 20, 20, , \nX1, Prog, 80, 20, , \n"
			+ "E0, Inter, 20, 100, In0, , 0\nA1, Analog, 20, 200, Ldr, \nE2, Num, 20, 300, T, \n"
			+ "S0, Led, 200, 20, L0, \nS1, Led, 200, 100, L1, \nS2, Afficheur, 300, 200, LCD, \n"
			+ "S3, Buzzer, 200, 300, Bz, \nS4, Led, 200, 400, L4, \n";

	/**
	 * JUnit runs the inherited setup first, so the application is already up when this board is
	 * opened.
	 */
	@Before
	public void ouvreLaMaquette() throws Exception {
		ouvre(MQT);
	}

	static int b(int r) {
		return Maquette.myPicaxe.getReg(r);
	}

	/**
	 * A LED counts as lit when its icon file name ends in _on.png; with no component on pin,
	 * composant gives null and the call fails.
	 */
	static boolean allumee(String pin) {
		return image(composant(pin)).endsWith("_on.png");
	}

	/** Lance un programme et attend sa fin */
	static void execute(String bas) throws Exception {
		// Waiting for STOP matters: without it the assertions would read registers while the
		// program still runs.
		programme(bas);
		fin();
	}

	/** Lance un programme fautif et rend le message d'erreur affiche */
	static String erreur(String bas) throws Exception {
		// Answering the option dialog with 0 also closes it, so the next step is not blocked.
		programme(bas);
		return reponds(0);
	}

	@Test
	public void affectationEtArithmetique() throws Exception {
		// Worked values: b4 = (7 + 5 - 2) * 3 = 30, so b5 = 30 / 4 = 7 by integer division and b6
		// = 30 % 4 = 2; $0C and 10 is 12 & 10 = 8, or 1 gives 9, xor $0F gives 6; nand and nor
		// negate the and and or, 5 & 3 = 1 and 5 | 3 = 7.
		execute("symbol cpt = b1 ' compteur\nlet cpt = 7 ; commentaire\nlet b2 = cpt + 5\nb3 = b2 - 2\nb4=b3*3\n"
				+ "let b5 = b4 / 4\nlet b6 = b4 % 4\nlet b7 = $0C and 10\nlet b8 = b7 or 1\nlet b9 = b8 xor 0x0F\n"
				+ "let b10 = 5 nand 3\nlet b11 = 5 nor 3\nsymbol porte = b12\nlet porte = %101\nb13 = porte + %11\n");
		assertEquals(7, b(1));
		assertEquals(12, b(2));
		assertEquals(10, b(3));
		assertEquals(30, b(4));
		assertEquals(7, b(5));
		assertEquals(2, b(6));
		assertEquals(8, b(7));
		assertEquals(9, b(8));
		assertEquals(6, b(9));
		// Compared with the Java int ~1, so the register is expected to hold that negative value,
		// not a masked byte.
		assertEquals(~1, b(10));
		assertEquals(~7, b(11));
		// %101 est un nombre binaire, et le "or" de porte n'est pas un operateur
		assertEquals(5, b(12));
		// %11 is binary 3, so b13 = 5 + 3 = 8.
		assertEquals(8, b(13));
	}

	@Test
	public void sortiesHighLowToggle() throws Exception {
		// Pin 4 is toggled three times, once through the symbol led, so it ends on; pin 1 ends off
		// after high then low.
		execute("high 0\nhigh 1\nlow 1\ntoggle 4\nsymbol led = 4\ntoggle led\ntoggle 4\n");
		assertTrue(allumee("S0"));
		assertFalse(allumee("S1"));
		assertTrue(allumee("S4"));
	}

	@Test
	public void letPins() throws Exception {
		// pins = 5 is binary 101, which sets pins 0 and 2 and clears the rest, including the pin 1
		// set just before; %10010 then lights pins 1 and 4 only.
		execute("high 1\nlet pins = 5\n");
		assertTrue(allumee("S0"));
		assertFalse(allumee("S1"));
		assertFalse(allumee("S4"));
		execute("let pins = %10010\n");
		assertFalse(allumee("S0"));
		assertTrue(allumee("S1"));
		assertTrue(allumee("S4"));
	}

	@Test
	public void ifElseEtConditions() throws Exception {
		// Trace with b1 = 3: the and condition is false so faux is not taken, the or is true since
		// 3 <> 4 so control jumps to vrai and b9 stays 0; 3 >= 4 fails giving b2 = 2, 3 <= 3 gives
		// b3 = 1, and the switch starts open so pin0 = 0 skips b4.
		execute("b1 = 3\nif b1 = 3 and b1 < 2 then faux\nif b1 > 5 or b1 <> 4 then vrai\nfaux: b9 = 1\nstop\n"
				+ "vrai: if b1 >= 4 then\nb2 = 1\nelse\nb2 = 2\nendif\nif b1<=3 then\nb3 = 1\nelse\nb3 = 2\nendif\n"
				+ "if pin0 = 0 then goto fin\nb4 = 1\nfin: b5 = 1\n");
		assertEquals(0, b(9));
		assertEquals(2, b(2));
		assertEquals(1, b(3));
		assertEquals(0, b(4));
		assertEquals(1, b(5));
		// un if d'une ligne dans un bloc if saute n'a pas de endif
		execute("symbol porte = b1\nporte = 3\nif porte = 9 then\nif porte = 3 then fin\nendif\nb6 = 1\nfin: b7 = 1\n");
		assertEquals(1, b(6));
		assertEquals(1, b(7));
	}

	@Test
	public void gotoGosubReturn() throws Exception {
		// The goto skips b1 = 99; gosub and call each run plus once and come back, so b1 goes 0,
		// 1, 2, and stop keeps plus from running a third time.
		execute("goto debut\nb1 = 99\ndebut: gosub plus\ncall plus\nb2 = b1\nstop\nplus: b1 = b1 + 1\nreturn\n");
		assertEquals(2, b(1));
		assertEquals(2, b(2));
	}

	@Test
	public void doLoop() throws Exception {
		// Four loop forms: loop while tested at the bottom (b1 reaches 4), do until tested at the
		// top (b2 reaches 3), do while false from the start so its body never runs (b4 stays 0),
		// and loop until stepping b5 by 2 up to 6.
		execute("do\nb1 = b1 + 1\nloop while b1 < 4\ndo until b2 = 3\nb2 = b2 + 1\nloop\n"
				+ "do while b3 > 0\nb4 = 1\nloop\ndo\nb5 = b5 + 2\nloop until b5 >= 6\n");
		assertEquals(4, b(1));
		assertEquals(3, b(2));
		assertEquals(0, b(4));
		assertEquals(6, b(5));
	}

	@Test
	public void forNextStepExit() throws Exception {
		// step -3 from 10 visits 10, 7, 4, 1, so the outer loop runs 4 times and the nested loop
		// adds 2 each pass, 8 in all; exit leaves the innermost for or do at once, so b7 stays 3
		// and b8 stays 4.
		execute("for b1=1 to 5\nb2 = b2 + b1\nnext\nfor b3 = 10 to 1 step -3\nb4 = b4 + 1\nfor b5 = 1 to 2\nb6 = b6 + 1\nnext\nnext\n"
				+ "for b7 = 1 to 100\nif b7 = 3 then\nexit\nendif\nnext\ndo\nb8 = b8 + 1\nif b8 = 4 then\nexit\nendif\nloop\n");
		assertEquals(15, b(2));
		assertEquals(4, b(4));
		assertEquals(8, b(6));
		assertEquals(3, b(7));
		assertEquals(4, b(8));
	}

	@Test
	public void random() throws Exception {
		execute("random w1\nrandom w2\nrandom w3\n");
		for (int r = 1; r <= 3; r++)
			assertTrue(b(r) >= 0 && b(r) < 65536);
		assertFalse(b(1) == b(2) && b(2) == b(3));
	}

	@Test
	public void pauseWaitNapSleep() throws Exception {
		long t = System.currentTimeMillis();
		execute("pause 100\nnap 1\nwait 1\nsleep 1\n");
		// Lower bound on elapsed time, one term per command in order: 100 for pause 100, 36 for
		// nap 1, 1000 for wait 1 and 2300 for sleep 1.
		assertTrue(System.currentTimeMillis() - t >= 100 + 36 + 1000 + 2300);
	}

	@Test
	public void readadcReadtemp() throws Exception {
		Composant ldr = composant("A1");
		for (int i = 0; i < 3; i++)
			clic(ldr, MouseEvent.BUTTON3, MouseEvent.SHIFT_DOWN_MASK, 1);
		execute("readadc 1, b1\nreadtemp 2, b2\nif pin0 = 0 then fin\nb3 = 1\nfin: stop\n");
		assertEquals(30, b(1));
		assertEquals(0, b(2));
		assertEquals(0, b(3));
	}

	@Test
	public void portADu28X1() throws Exception {
		ouvre("P=P28X1\nF=fond.png\nX0, Alim, 20, 20, , \nX1, Prog, 80, 20, , \nA.0, Analog, 20, 200, Ldr, \n");
		clic(composant("A.0"), MouseEvent.BUTTON3, MouseEvent.SHIFT_DOWN_MASK, 1);
		// On the 28X1 pins are named port.pin; pinA.0 yields the same analog value as readadc, 10,
		// so the jump to dix is taken.
		execute("readadc A.0, b1\nb3 = pinA.0\nif pinA.0 = 10 then dix\nstop\ndix: b2 = 1\n");
		assertEquals(10, b(1));
		assertEquals(1, b(2));
		assertEquals(10, b(3));
	}

	@Test
	public void seroutSurAfficheur() throws Exception {
		// 254 starts a display command: 192 moves to the second line, so "Compte" and the decimal
		// text of b1 land on l[1].
		execute("b1 = 42\nserout 2, N2400, (\"Hello\")\nserout 2, N2400, (254,192,\"Compte\",#b1)\n");
		JLabel[] l = lignes();
		assertEquals("Hello", l[0].getText());
		assertEquals("Compte42", l[1].getText());
		// Trace: 254,1 clears, abcd leaves the cursor at 4, two 254,16 move it back to 2 where X
		// overwrites c, 254,20 moves one right to 4 where Y is added; the second line stays empty
		// after the clear.
		execute("serout 2, N2400, (254,1,\"abcd\",254,16,254,16,\"X\",254,20,\"Y\")\n");
		assertEquals("abXdY", lignes()[0].getText());
		assertEquals("", lignes()[1].getText());
		execute("serout 2, N2400, (254,8)\n");
		assertEquals("", lignes()[0].getText());
		// After 254,8 the first line reads empty; 254,12 shows the text again and 254,128 puts the
		// cursor at its start, so Z replaces a.
		execute("serout 2, N2400, (254,12,254,128,\"Z\")\n");
		assertEquals("ZbXdY", lignes()[0].getText());
		// le curseur avance au-dela du texte : l'ecriture suit des espaces
		execute("serout 2, N2400, (254,1,254,20,254,20,\"Q\")\n");
		assertEquals("  Q", lignes()[0].getText());
	}

	static JLabel[] lignes() {
		// The display keeps its two text lines as its first two child labels.
		Composant a = composant("S2");
		return new JLabel[] { (JLabel) a.getComponent(0), (JLabel) a.getComponent(1) };
	}

	@Test
	public void soundSurLeBuzzer() throws Exception {
		File f = new File("buzzer.raw");
		f.delete();
		execute("sound 3, (440,100)\n");
		// The buzzer writes its sound to buzzer.raw in the working directory; the file was deleted
		// first, so its growth shows this note played.
		attend(() -> f.length() >= 2050);
		// les notes jouent l'une apres l'autre : la ligne suivante attend leurs 200 + 300 ms
		programme("debut: if pin0 = 0 then debut\nsound 3, (440,200), (880,300)\nb1 = 1\n");
		long t = System.currentTimeMillis();
		// The program spins on pin0 until this click closes the switch, so timing starts just
		// before the notes.
		clic(composant("E0"), MouseEvent.BUTTON1, 0, 1);
		fin();
		assertEquals(1, b(1));
		assertTrue(System.currentTimeMillis() - t >= 500);
	}

	@Test
	public void stopArreteLeProgramme() throws Exception {
		// un programme qui finit aussitot laisse STOP, pas RUN
		for (int i = 0; i < 5; i++)
			execute("b1 = 1\nstop\nb1 = 2\n");
		assertEquals(1, b(1));
	}

	@Test
	public void erreursSignalees() throws Exception {
		// Each further case reopens MQT, so every faulty program starts from a freshly opened
		// board; messages are prefixed by the offending token in brackets.
		assertTrue(erreur("b1 = 1\ntruc 3\n").startsWith(texte("_ERR8")));
		ouvre(MQT);
		assertEquals("[ailleurs] " + texte("_ERR10"), erreur("goto ailleurs\n"));
		ouvre(MQT);
		assertEquals("[12x] " + texte("_ERR11"), erreur("b1 = 12x\n"));
		ouvre(MQT);
		assertEquals("[b] " + texte("_ERR9"), erreur("high b\n"));
	}
}

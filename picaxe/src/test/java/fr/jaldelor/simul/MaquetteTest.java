/*
 * Drives the real window through its menus and dialogs to check board handling: creating, opening
 * with its error cases, saving, closing with unsaved changes, edit mode, and adding, editing,
 * removing and moving components. Each test starts with no board open and opens one from text when
 * needed. Pilote helpers click on the event thread and answer modal dialogs from the test thread.
 * Saved files are read back as lines, so edits are checked in the board file format. Some tests
 * chain save, reopen and save to compare the two outputs.
 */
package fr.jaldelor.simul;

import static fr.jaldelor.simul.Pilote.*;
import static org.junit.Assert.*;

import fr.jaldelor.simul.composants.Alim;
import fr.jaldelor.simul.composants.Composant;
import fr.jaldelor.simul.composants.Led;
import fr.jaldelor.simul.maquette.Maquette;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Jobs de la fenetre et de la maquette, par le vrai programme
 */
public class MaquetteTest extends Pilote {

	/**
	 * Lines starting with a quote are board comments, expected back at the top of the file on
	 * saving; the motor line carries extra fields after its label, among them the input E0.
	 */
	static final String MQT = "'Maquette d'essai\n'sur deux lignes\nP=P20M\nF=fond.png\n"
			+ "X0, Alim, 20, 20, , \nX1, Prog, 80, 20, , \nE0, Inter, 20, 100, Inter1, , 0\nE2, Num, 20, 300, T, \n"
			+ "S0, Led, 200, 20, L0, \nS1, Moteur, 200, 100, M, , E0, , , 4, 200\nS4, Radiateur, 300, 300, R, \n";

	/** Enregistre sous f et rend les lignes ecrites */
	static List<String> enregistreSous(String nom) throws Exception {
		// The file goes in the per-run temp folder; waiting until the status bar shows the name
		// makes sure the write is done before reading.
		File f = new File(dossier, nom);
		menu("_MENU_ENREGISTRERSOUS");
		fichier(f);
		attend(() -> barre(0).endsWith(nom));
		return Files.readAllLines(f.toPath());
	}

	static JPanel grille(JDialog d) {
		// Dialog fields are reached by their index in the central grid panel, so the indexes used
		// below follow the dialog layout.
		return (JPanel) ((BorderLayout) d.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
	}

	@SuppressWarnings("unchecked")
	static void choix(JDialog d, int i, String valeur) throws Exception {
		// Runs on the event thread because the combo box belongs to a showing dialog.
		sur(() -> ((JComboBox<String>) grille(d).getComponent(i)).setSelectedItem(valeur));
	}

	@Test
	public void demarrageMenusDuBundle() throws Exception {
		JMenuBar b = ecran.getJMenuBar();
		// Menu labels are compared with fixed French text, while title and status text come from
		// the bundle.
		assertEquals("Fichiers", b.getMenu(0).getText());
		assertEquals("Simulation", b.getMenu(1).getText());
		assertEquals("Edition", b.getMenu(2).getText());
		assertEquals("Aide", b.getMenu(3).getText());
		assertEquals(texte("_TITRE") + " " + texte("_VERSION"), ecran.getTitle());
		assertEquals(texte("_SB_MAQ"), barre(0));
	}

	@Test
	public void informations() throws Exception {
		menu("_MENU_INFO");
		assertTrue(reponds(0).startsWith(texte("_TITRE")));
	}

	@Test
	public void creerUneMaquette() throws Exception {
		menu("_MENU_CREER");
		// The creation dialog is the one holding a text area; its fields are filled on the event
		// thread.
		JDialog d = dialogue(JTextArea.class);
		sur(() -> {
			cherche(d, JComboBox.class).setSelectedItem("P18X");
			cherche(d, JTextField.class).setText("fond.png");
			cherche(d, JTextArea.class).setText("Nouvelle");
		});
		clique(d, texte("_OK"));
		// A created board opens in edit mode, shown in status slot 2.
		attend(() -> maquette() != null);
		assertEquals(texte("_SB_EDIT"), barre(2));
		assertEquals("P18X", Maquette.myPicaxe.getClass().getSimpleName());
		// un fond absent
		menu("_MENU_CREER");
		// With a board already open, a question comes before the creation dialog and is answered
		// no.
		reponds(JOptionPane.NO_OPTION);
		JDialog d2 = dialogue(JTextArea.class);
		sur(() -> cherche(d2, JTextField.class).setText("absent.png"));
		clique(d2, texte("_OK"));
		// A missing background shows its name with _ERR16, then status slot 3 shows _ERR1B and no
		// board stays open.
		assertEquals("absent.png : " + texte("_ERR16"), reponds(0));
		attend(() -> barre(3).equals(texte("_ERR1B")));
		assertNull(maquette());
	}

	@Test
	public void ouvrirAfficheLesComposants() throws Exception {
		ouvre(MQT);
		// X0, X1, E0, E2, S0, S1 and S4 make the 7 components; a board just opened is unpowered.
		assertEquals(7, maquette().getComponentCount());
		assertEquals("L0", composant("S0").getText());
		assertTrue(image(composant("S0")).endsWith("LED_rouge_off.png"));
		assertEquals(texte("_SB_OFF"), barre(2));
	}

	@Test
	public void ouvrirSignaleLesErreurs() throws Exception {
		menu("_MENU_OUVRIR");
		fichier(ecrit("puce.mqt", "P=P99\nF=fond.png\n"));
		// An unknown chip model rejects the whole file.
		assertEquals("P99 : " + texte("_ERR1"), reponds(0));
		attend(() -> barre(3).equals(texte("_ERR1A")));
		assertNull(maquette());
		charge("P=P20M\nF=fond.png\nX0, Alim, 1, 1, , \nS0, Led, 1, 1, A, \nS1, Lampe, 1, 1, B, \n");
		// An unknown component kind is reported but the rest of the board still loads, so S0
		// appears.
		assertEquals("Lampe : " + texte("_ERR3"), reponds(0));
		assertNotNull(attend(() -> composant("S0")));
		charge("P=P20M\nF=fond.png\nX0, Alim, 1, 1, , \nS0, Led, 1\n");
		// A component line with too few fields is reported with its kind.
		assertEquals("Led : " + texte("_ERR2"), reponds(0));
		// apres l'ouverture, Controle coupe l'alimentation : il faut un Alim en X0
		charge("P=P20M\nF=absent.png\n");
		assertEquals("absent.png : " + texte("_ERR16"), reponds(0));
		assertEquals("[X0] " + texte("_ERR5"), reponds(0));
	}

	@Test
	public void enregistrerPuisRouvrir() throws Exception {
		// The switch is saved in its on state and the radiator gets E2 as its linked input.
		ouvre(MQT.replace("E0, Inter, 20, 100, Inter1, , 0", "E0, Inter, 20, 100, Inter1, , 1")
				.replace("R, \n", "R, , E2\n"));
		List<String> l1 = enregistreSous("un.mqt");
		assertEquals("'Maquette d'essai", l1.get(0));
		assertEquals("'sur deux lignes", l1.get(1));
		// Each input line is written before the output that names it, so a reopened file meets E0
		// and E2 before S1 and S4.
		assertTrue(l1.indexOf("E0, Inter, 20, 100, Inter1, , 1") < l1.indexOf("S1, Moteur, 200, 100, M, , E0, , , 4, 200"));
		assertTrue(l1.indexOf("E2, Num, 20, 300, T, ") < l1.indexOf("S4, Radiateur, 300, 300, R, , E2"));
		ferme();
		menu("_MENU_OUVRIR");
		fichier(new File(dossier, "un.mqt"));
		attend(() -> maquette() != null);
		// Reopening the saved file and saving again must give exactly the same lines.
		assertEquals(l1, enregistreSous("deux.mqt"));
	}

	@Test
	public void fermerAvecModificationsAnnuler() throws Exception {
		ouvre(MQT);
		menu("_MENU_MODIFIER");
		// A drag in edit mode counts as a change, so closing asks _DIALOG_Q1.
		souris(composant("S0"), MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, 0, 0, 10, 10);
		menu("_MENU_FERMER");
		assertEquals(texte("_DIALOG_Q1"), reponds(JOptionPane.CANCEL_OPTION));
		assertNotNull(maquette());
		menu("_MENU_QUITTER");
		reponds(JOptionPane.CANCEL_OPTION);
		assertNotNull(maquette());
		// la question fermee par sa case, ou Oui puis Annuler l'enregistrement, garde la maquette
		menu("_MENU_FERMER");
		JDialog q = dialogue(JOptionPane.class);
		sur(() -> q.dispatchEvent(new WindowEvent(q, WindowEvent.WINDOW_CLOSING)));
		assertNotNull(maquette());
		menu("_MENU_FERMER");
		reponds(JOptionPane.YES_OPTION);
		// The file chooser is cancelled on the event thread; status slot 3 then shows _ERR1C and
		// the board stays.
		sur(cherche(dialogue(JFileChooser.class), JFileChooser.class)::cancelSelection);
		attend(() -> barre(3).equals(texte("_ERR1C")));
		assertNotNull(maquette());
		menu("_MENU_FERMER");
		// Answering no closes without saving.
		reponds(JOptionPane.NO_OPTION);
		attend(() -> maquette() == null);
	}

	@Test
	public void modeEdition() throws Exception {
		ouvre(MQT);
		menu("_MENU_MODIFIER");
		assertEquals(texte("_SB_EDIT"), barre(2));
		// The Simulation menu, index 1, is disabled in edit mode.
		assertFalse(ecran.getJMenuBar().getMenu(1).isEnabled());
		souris(composant("S0"), MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, 0, 0, 10, 10);
		// Leaving edit mode after a change asks for a file to save, then enables Simulation again.
		menu("_MENU_MODIFIER");
		fichier(new File(dossier, "edite.mqt"));
		attend(() -> barre(0).endsWith("edite.mqt"));
		assertTrue(new File(dossier, "edite.mqt").exists());
		assertTrue(ecran.getJMenuBar().getMenu(1).isEnabled());
	}

	@Test
	public void ajouterUnComposant() throws Exception {
		charge("P=P8M\nF=fond.png\n");
		// Opening checks for a supply on X0 and shows a dialog when there is none.
		reponds(0); // pas d'Alim en X0
		menu("_MENU_MODIFIER");
		menu("_MENU_AJOUTER");
		// Alim goes to X0; each Led then takes the next free output, here S0, S1, S2 and S4 in
		// that order.
		choisit("Alim");
		assertTrue(attend(() -> composant("X0")) instanceof Alim);
		for (String pin : new String[] { "S0", "S1", "S2", "S4" }) {
			menu("_MENU_AJOUTER");
			choisit("Led");
			assertTrue(attend(() -> composant(pin)) instanceof Led);
		}
		// plus de broche libre
		menu("_MENU_AJOUTER");
		choisit("Buzzer");
		// With no free output left, adding shows an exception message and the count stays at 5.
		assertTrue(reponds(0).contains("Exception"));
		assertEquals(5, maquette().getComponentCount());
	}

	@Test
	public void editerDesComposants() throws Exception {
		ouvre(MQT);
		menu("_MENU_MODIFIER");
		// A double click in edit mode opens the component dialog; ticking the box sets the switch
		// on and its icon follows.
		clic(composant("E0"), MouseEvent.BUTTON1, 0, 2);
		JDialog d = dialogue(JCheckBox.class);
		sur(() -> cherche(d, JCheckBox.class).setSelected(true));
		clique(d, texte("_OK"));
		assertTrue(image(composant("E0")).endsWith("INTER_on.png"));
		clic(composant("S1"), MouseEvent.BUTTON1, 0, 2);
		JDialog m = dialogue(JTextField.class);
		// Grid indexes 11 and 15 of the motor dialog end up as S3 and 8 in the saved motor line.
		choix(m, 11, "S3");
		sur(() -> ((JTextField) grille(m).getComponent(15)).setText("8"));
		clique(m, texte("_OK"));
		clic(composant("S4"), MouseEvent.BUTTON1, 0, 2);
		JDialog r = dialogue(JComboBox.class);
		// Index 9 of the radiator dialog sets its linked input to E2.
		choix(r, 9, "E2");
		clique(r, texte("_OK"));
		List<String> l = enregistreSous("edite.mqt");
		assertTrue(l.contains("E0, Inter, 20, 100, Inter1, , 1"));
		assertTrue(l.contains("S1, Moteur, 200, 100, M, , E0, S3, , 8, 200"));
		assertTrue(l.contains("S4, Radiateur, 300, 300, R, , E2"));
		// moins de pas que le compteur de sous-pas : le moteur tourne sur ses images
		clic(composant("S1"), MouseEvent.BUTTON1, 0, 2);
		JDialog m2 = dialogue(JTextField.class);
		sur(() -> ((JTextField) grille(m2).getComponent(15)).setText("1"));
		clique(m2, texte("_OK"));
		// Leaving edit mode saves over edite.mqt before the program runs.
		menu("_MENU_MODIFIER");
		fichier(new File(dossier, "edite.mqt"));
		programme("high 1\nboucle: pause 50\ngoto boucle\n");
		Thread.sleep(500);
		// With a step count of 1 the motor shows MOTEUR_0.png after half a second of running.
		assertTrue(image(composant("S1")).endsWith("MOTEUR_0.png"));
	}

	@Test
	public void supprimerUnComposant() throws Exception {
		ouvre(MQT);
		menu("_MENU_MODIFIER");
		clic(composant("S0"), MouseEvent.BUTTON1, 0, 2);
		// The _SUPR button removes the component; S0 then shows at index 1 of Libre("S"), and Save
		// becomes enabled.
		clique(dialogue(JTextField.class), texte("_SUPR"));
		attend(() -> composant("S0") == null);
		assertEquals("S0", Maquette.myPicaxe.Libre("S")[1]);
		assertTrue(article(ecran.getJMenuBar(), texte("_MENU_ENREGISTRER")).isEnabled());
	}

	@Test
	public void editerLaMaquette() throws Exception {
		ouvre(MQT);
		menu("_MENU_MODIFIER");
		clic(maquette(), MouseEvent.BUTTON1, 0, 2);
		JDialog d = dialogue(JTextArea.class);
		assertEquals("P20M", cherche(d, JComboBox.class).getSelectedItem());
		// The dialog shows the current model and the board comments without their quotes, joined
		// by newlines.
		assertEquals("Maquette d'essai\nsur deux lignes", cherche(d, JTextArea.class).getText());
		sur(() -> {
			cherche(d, JTextField.class).setText("ALIM_on.png");
			cherche(d, JTextArea.class).setText("Autre");
		});
		clique(d, texte("_OK"));
		List<String> l = enregistreSous("autre.mqt");
		assertEquals("'Autre", l.get(0));
		// The third saved line holds the new background.
		assertEquals("F=ALIM_on.png", l.get(2));
	}

	@Test
	public void deplacerUnComposant() throws Exception {
		ouvre(MQT);
		menu("_MENU_MODIFIER");
		Composant c = composant("S0");
		// Press at (5, 5) then drag to (25, 35) moves by (20, 30): S0 goes from (200, 20) to (220,
		// 50).
		souris(c, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 0, 1, 5, 5);
		souris(c, MouseEvent.MOUSE_DRAGGED, MouseEvent.BUTTON1, 0, 0, 25, 35);
		assertEquals(220, c.getX());
		assertEquals(50, c.getY());
	}

	@Test
	public void modelesDePicaxe() throws Exception {
		// Each row: chip model, expected value at index 1 of Libre("A"), and a command that chip
		// rejects with _ERR20 after the command name.
		String[][] puces = { { "P8M", "A1", "irin 1, b1" }, { "P18X", "E0", "irin 1, b1" }, { "P20M", "A1", "irin 1, b1" },
				{ "P20M2", "C.1", "infrain" }, { "P28X1", "A.0", "infrain" } };
		for (String[] p : puces) {
			ouvre("P=" + p[0] + "\nF=fond.png\nX0, Alim, 20, 20, , \nX1, Prog, 80, 20, , \n");
			// p[0] is the failure message, naming the chip.
			assertEquals(p[0], p[1], Maquette.myPicaxe.Libre("A")[1]);
			programme(p[2]);
			assertEquals(p[2].split(" ")[0] + " : " + texte("_ERR20"), reponds(0));
		}
	}
}

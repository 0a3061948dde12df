package fr.jaldelor.simul;

import static org.junit.Assert.fail;

import fr.jaldelor.simul.composants.Composant;
import fr.jaldelor.simul.maquette.Maquette;
import fr.jaldelor.simul.maquette.Simul;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;

/**
 * Pilote le vrai programme : lance Simul.main une fois, clique ses menus et repond a ses
 * dialogues modaux depuis le fil du test. Chaque test part sans maquette ouverte.
 */
public class Pilote {
	/**
	 * Simul.main runs once per JVM. Later tests reuse the same window, and each test starts by
	 * closing any maquette.
	 */
	public static Simul ecran;
	static File dossier;

	@Before
	public void lance() throws Exception {
		demarre();
	}

	@After
	public void range() throws Exception {
		ferme();
	}

	public static void demarre() throws Exception {
		if (ecran != null)
			return;
		// Every file the tests write goes into this temporary folder.
		dossier = Files.createTempDirectory("simul").toFile();
		Simul.main(new String[0]);
		ecran = attend(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof Simul && f.isShowing())
					return (Simul) f;
			return null;
		});
		// la fenetre s'affiche avant d'etre remplie : attendre la fin du constructeur
		sur(() -> {
		});
	}

	/** Attend qu'une valeur soit non nulle (ou vraie), 15 s au plus */
	public static <T> T attend(Supplier<T> s) throws Exception {
		// This waits 300 times 50 ms, 15 s at most. The value is returned, so callers can use what
		// they waited for.
		for (int i = 0; i < 300; i++) {
			T t = s.get();
			// A Supplier<Boolean> that gives false keeps waiting, as null does.
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(50);
		}
		// dit quels dialogues restent ouverts
		String d = "";
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) {
				JOptionPane p = cherche((JDialog) w, JOptionPane.class);
				d += " [" + ((JDialog) w).getTitle() + (p == null ? "" : " : " + p.getMessage()) + "]";
			}
		// The failure message lists the dialogs still shown and the state field.
		fail("attente trop longue" + d + " " + barre(2));
		return null;
	}

	public static void sur(Runnable r) throws Exception {
		// This must not be called from the event thread, where invokeAndWait throws. Exceptions
		// from r come back wrapped.
		SwingUtilities.invokeAndWait(r);
	}

	public static String texte(String cle) {
		return Simul.myLang.getString(cle);
	}

	/** Clique un article de menu sans attendre : il peut ouvrir un dialogue modal */
	public static void menu(String cle) throws Exception {
		JMenuItem m = article(ecran.getJMenuBar(), texte(cle));
		// The click is queued, not run here, so that a modal dialog cannot block the test thread.
		SwingUtilities.invokeLater(m::doClick);
		// A modal dialog keeps handling events, so this returns once the click has run or its
		// dialog is open.
		sur(() -> {
		});
	}

	public static JMenuItem article(MenuElement e, String nom) {
		// The search is depth-first through submenus and returns null if no item has that text.
		for (MenuElement s : e.getSubElements()) {
			if (s instanceof JMenuItem && ((JMenuItem) s).getText().equals(nom))
				return (JMenuItem) s;
			JMenuItem m = article(s, nom);
			if (m != null)
				return m;
		}
		return null;
	}

	public static <T extends Component> T cherche(Container c, Class<T> k) {
		return cherche(c, k, x -> true);
	}

	/** Le premier descendant de c de la classe k qui satisfait p */
	public static <T extends Component> T cherche(Container c, Class<T> k, Predicate<T> p) {
		// The search is depth-first, and the first match in component order wins.
		for (Component x : c.getComponents()) {
			if (k.isInstance(x) && p.test(k.cast(x)))
				return k.cast(x);
			if (x instanceof Container) {
				T t = cherche((Container) x, k, p);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	public static AbstractButton bouton(Container c, String nom) {
		return cherche(c, AbstractButton.class, b -> nom.equals(b.getText()));
	}

	/** Le dialogue modal ouvert qui contient un composant de la classe k */
	public static JDialog dialogue(Class<? extends Component> k) throws Exception {
		return attend(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && (k.isInstance(w) || cherche((JDialog) w, k) != null))
					return (JDialog) w;
			return null;
		});
	}

	public static void clique(Container c, String nom) throws Exception {
		AbstractButton b = bouton(c, nom);
		SwingUtilities.invokeLater(b::doClick);
		sur(() -> {
		});
	}

	public static void fichier(File f) throws Exception {
		JFileChooser fc = cherche(dialogue(JFileChooser.class), JFileChooser.class);
		sur(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	/** Repond a un JOptionPane par une valeur (JOptionPane.YES_OPTION...) ; rend son message */
	public static String reponds(Object valeur) throws Exception {
		JOptionPane p = cherche(dialogue(JOptionPane.class), JOptionPane.class);
		// The message is read before answering, because setValue closes the dialog.
		String m = String.valueOf(p.getMessage());
		sur(() -> p.setValue(valeur));
		return m;
	}

	/** Choisit dans la liste d'un dialogue de saisie puis valide */
	public static void choisit(String valeur) throws Exception {
		JOptionPane p = cherche(dialogue(JOptionPane.class), JOptionPane.class);
		sur(() -> {
			cherche(p, JComboBox.class).setSelectedItem(valeur);
			// The OK button is found by the text of the current look and feel.
			bouton(p, UIManager.getString("OptionPane.okButtonText")).doClick();
		});
	}

	public static File ecrit(String nom, String contenu) throws Exception {
		File f = new File(dossier, nom);
		Files.write(f.toPath(), contenu.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Barre d'etat : 0 maquette, 1 programme, 2 etat, 3 erreur */
	public static String barre(int i) {
		JPanel sud = (JPanel) ((BorderLayout) ecran.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
		return ((JLabel) sud.getComponent(i)).getText();
	}

	public static Maquette maquette() {
		return (Maquette) ((BorderLayout) ecran.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
	}

	/** Le composant branche sur pin, null sans lui ou sans maquette */
	public static Composant composant(String pin) {
		if (maquette() == null)
			return null;
		for (Component c : maquette().getComponents())
			if (((Composant) c).getPin().equals(pin))
				return (Composant) c;
		return null;
	}

	/** Le fichier de l'image que montre c */
	public static String image(Composant c) {
		return ((ImageIcon) c.getIcon()).getDescription();
	}

	/** Envoie un evenement souris a c sans attendre : un double clic ouvre un dialogue modal */
	public static void souris(Component c, int id, int bouton, int modif, int clics, int x, int y) throws Exception {
		SwingUtilities.invokeLater(() -> c.dispatchEvent(
				new MouseEvent(c, id, System.currentTimeMillis(), modif, x, y, clics, false, bouton)));
		sur(() -> {
		});
	}

	/** Presse, relache et clique sur c */
	public static void clic(Component c, int bouton, int modif, int clics) throws Exception {
		souris(c, MouseEvent.MOUSE_PRESSED, bouton, modif, clics, 5, 5);
		souris(c, MouseEvent.MOUSE_RELEASED, bouton, modif, clics, 5, 5);
		souris(c, MouseEvent.MOUSE_CLICKED, bouton, modif, clics, 5, 5);
	}

	/** Choisit par Ouvrir une maquette ecrite depuis son texte */
	public static void charge(String mqt) throws Exception {
		menu("_MENU_OUVRIR");
		// A name from nanoTime makes each written file new.
		fichier(ecrit("m" + System.nanoTime() + ".mqt", mqt));
	}

	public static void ouvre(String mqt) throws Exception {
		charge(mqt);
		attend(() -> maquette() != null);
	}

	/** Ferme la maquette ouverte sans l'enregistrer, et tout dialogue reste ouvert */
	public static void ferme() throws Exception {
		// Open dialogs are hidden first so that the Fermer click is not blocked behind a modal
		// dialog.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				sur(() -> w.setVisible(false));
		if (maquette() == null)
			return;
		if (maquette().isRunning())
			sur(() -> maquette().setAlim(false));
		menu("_MENU_FERMER");
		// The maquette still being open means a save question is showing, and the test answers No.
		if (maquette() != null)
			reponds(JOptionPane.NO_OPTION);
		attend(() -> maquette() == null);
	}

	/** Met la maquette sous tension, puis charge et lance un programme */
	public static void programme(String bas) throws Exception {
		// Power is asked for only when the maquette is not running.
		if (!maquette().isRunning())
			menu("_MENU_ALIMENTER");
		menu("_MENU_PROGRAMMER");
		File f = ecrit("p" + System.nanoTime() + ".bas", bas);
		fichier(f);
		// The program's file name is new each time, so an earlier program cannot meet this wait.
		attend(() -> barre(1).endsWith(f.getName()));
	}

	/** Attend la fin du programme (etat STOP) */
	public static void fin() throws Exception {
		// A program that never stops makes this fail after 15 s.
		attend(() -> barre(2).equals(texte("_SB_STOP")));
	}
}

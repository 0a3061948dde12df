/*
 * Main window of the simulator: it builds a fixed-size frame with a status bar of four labels and
 * four menus whose labels come from a resource bundle, then manages one Maquette panel at a time,
 * held in a static field. Every menu action that replaces or drops the panel first goes through
 * offMaquette, which may ask to save and clears the panel only when the user agrees. newMaquette
 * and openMaquette then put a panel in the centre and set which menu items are enabled. The flags
 * enModif and enEdition, plus the text of the state label, record pending changes, edit mode and
 * power, and the setters keep the menus in step with them.
 */
package fr.jaldelor.simul.maquette;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;

public class Simul extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Loaded as a file path relative to the working directory, not from the classpath.
	 */
	private final String _ICON = "Simul.png";
	/**
	 * Base name of the bundle that main loads for the default locale; every label, title and
	 * message is looked up through it.
	 */
	private final static String _LANG = "Lang/LangSimul";

	/**
	 * Frame size in pixels; the frame is made non-resizable, so this is final.
	 */
	private final int _WIDTH = 800;
	private final int _HIGH = 680;
	/**
	 * Set in main before the frame is built, since the constructor and Err both need it.
	 */
	public static ResourceBundle myLang;

	private JMenuBar menuBar = null;
	/**
	 * Static so the static Err can write to it; it stays null until the constructor creates it,
	 * hence the check in Err.
	 */
	private static JLabel sbErr;
	/**
	 * sbEtat also serves as state: getAlim reads the power state back from its text.
	 */
	private final JLabel sbMaq, sbProg, sbEtat;

	public TitreKeyListener ptTelec = null;
	/**
	 * Static so Err can power the model down; null means no maquette is open, which the menu
	 * handlers test after offMaquette.
	 */
	private static Maquette myMaquette = null;
	/**
	 * Last maquette file; its folder seeds the name proposals in newMaquette, openMaquette and
	 * saveMaquette.
	 */
	private File pathRef = null;
	private boolean enModif = false;
	private boolean enEdition = false;
	/**
	 * Gates the teacher-only menu items; when false the title gets the _ELEVE suffix.
	 */
	private boolean prof = true;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		Locale curentLocale = Locale.getDefault();
		// Loaded on the main thread before the window exists, so that the catch below can already
		// use Err with translated text.
		myLang = ResourceBundle.getBundle(_LANG, curentLocale);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// The constructor builds and shows the frame itself, so the reference is not
					// kept.
					new Simul();
				} catch (Exception e) {
					Err(e.toString() + "\n" + myLang.getString("_ERR0"), false);
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	private Simul() {
		setType(Window.Type.NORMAL);
		setBounds(100, 50, _WIDTH, _HIGH);
		setResizable(false);
		String c = "";
		if (!prof)
			c = myLang.getString("_ELEVE");
		setTitle(myLang.getString("_TITRE") + " " + myLang.getString("_VERSION") + c);
		Image img = Toolkit.getDefaultToolkit().getImage(_ICON);
		setIconImage(img);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setVisible(true);

		// Ajout de la barre d'état
		JPanel sp = new JPanel();
		sp.setLayout(new FlowLayout(FlowLayout.LEFT));
		sbMaq = new JLabel(myLang.getString("_SB_MAQ"));
		sbMaq.setPreferredSize(new Dimension(200, 20));
		sbMaq.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		sp.add(sbMaq);
		sbProg = new JLabel(myLang.getString("_SB_PROG"));
		sbProg.setPreferredSize(new Dimension(200, 20));
		sbProg.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		sp.add(sbProg);
		sbEtat = new JLabel("");
		sbEtat.setPreferredSize(new Dimension(50, 20));
		sbEtat.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		sp.add(sbEtat);
		sbErr = new JLabel("");
		sbErr.setFont(new Font("Tahoma", Font.PLAIN, 9));
		sbErr.setPreferredSize(new Dimension(310, 20));
		sbErr.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		sp.add(sbErr);
		// The content pane uses a border layout: the status bar goes south and a maquette goes in
		// the centre.
		getContentPane().add("South", sp);

		// Ajout de la barre de menu
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu mnFichiers = new JMenu(myLang.getString("_MENU_FICHIERS"));
		mnFichiers.setMnemonic(KeyEvent.VK_I);
		menuBar.add(mnFichiers);
		JMenuItem mntmNouveau = new JMenuItem(myLang.getString("_MENU_CREER"), KeyEvent.VK_N);
		mntmNouveau.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK));
		mntmNouveau.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// offMaquette leaves myMaquette non-null when the user cancels, so a new maquette
				// is created only once the old one is really closed.
				offMaquette();
				if (myMaquette == null)
					newMaquette();
			}
		});
		mnFichiers.add(mntmNouveau);
		JMenuItem mntmOuvrir = new JMenuItem(myLang.getString("_MENU_OUVRIR"), KeyEvent.VK_O);
		mntmOuvrir.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK));
		mntmOuvrir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				offMaquette();
				if (myMaquette == null)
					openMaquette();
			}
		});
		mnFichiers.add(mntmOuvrir);
		JMenuItem mntmEnregistrer = new JMenuItem(myLang.getString("_MENU_ENREGISTRER"), KeyEvent.VK_E);
		mntmEnregistrer.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK));
		mntmEnregistrer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// With false, Ctrl+E does nothing when no change is pending; Save As passes true
				// and always opens the dialog.
				saveMaquette(false);
			}
		});
		mnFichiers.add(mntmEnregistrer);
		JMenuItem mntmEnregistrerSous = new JMenuItem(myLang.getString("_MENU_ENREGISTRERSOUS"));
		mntmEnregistrerSous.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				saveMaquette(true);
			}
		});
		mnFichiers.add(mntmEnregistrerSous);
		JMenuItem mntmFermer = new JMenuItem(myLang.getString("_MENU_FERMER"), KeyEvent.VK_F);
		mntmFermer.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK));
		mntmFermer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				offMaquette();
			}
		});
		mnFichiers.add(mntmFermer);
		// The separator takes index 5, so Quitter is index 6; the index-based lookups in
		// menuBar.getMenu(0) rely on this order.
		mnFichiers.addSeparator();
		JMenuItem mntmQuitter = new JMenuItem(myLang.getString("_MENU_QUITTER"), KeyEvent.VK_Q);
		mntmQuitter.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK));
		mntmQuitter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				offMaquette();
				if (myMaquette == null)
					System.exit(0);
			}
		});
		mnFichiers.add(mntmQuitter);
		JMenuItem mnSimulation = new JMenu(myLang.getString("_MENU_SIMULATION"));
		menuBar.add(mnSimulation);
		JCheckBoxMenuItem mntmLancer = new JCheckBoxMenuItem(myLang.getString("_MENU_ALIMENTER"), false);
		mntmLancer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// offMaquette disables this menu; it is enabled again only by openMaquette or by
				// leaving edit mode, and both happen with a maquette present.
				myMaquette.setAlim();
			}
		});
		mnSimulation.add(mntmLancer);
		JMenuItem mntmCharger = new JMenuItem(myLang.getString("_MENU_PROGRAMMER"));
		mntmCharger.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				myMaquette.setProg();
			}
		});
		mnSimulation.add(mntmCharger);
		JMenuItem mnEdition = new JMenu(myLang.getString("_MENU_EDITION"));
		menuBar.add(mnEdition);
		JCheckBoxMenuItem mntmModifier = new JCheckBoxMenuItem(myLang.getString("_MENU_MODIFIER"), false);
		mntmModifier.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				toggleEdit();
			}
		});
		mnEdition.add(mntmModifier);
		JMenuItem mntmAjouter = new JMenuItem(myLang.getString("_MENU_AJOUTER"));
		mntmAjouter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				ajoutMaquette();
			}
		});
		mnEdition.add(mntmAjouter);
		JMenuItem mnAide = new JMenu(myLang.getString("_MENU_AIDE"));
		mnAide.setMnemonic(KeyEvent.VK_A);
		menuBar.add(mnAide);
		JMenuItem mntmInfo = new JMenuItem(myLang.getString("_MENU_INFO"));
		mntmInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				String zInfo = myLang.getString("_TITRE") + "\n\n";
				zInfo += myLang.getString("_COPY") + " " + myLang.getString("_VERSION") + "\n"
						+ myLang.getString("_AUTEUR") + "\n";
				zInfo += myLang.getString("_LICENCE") + "\n\n";
				zInfo += myLang.getString("_SB_INFO");
				JOptionPane.showMessageDialog(null, zInfo, myLang.getString("_DIALOG_INFORMATIONS"),
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
		mnAide.add(mntmInfo);
		
		// Ajoute écouteur clavier
		addKeyListener(ptTelec=new TitreKeyListener()) ;
		// Le focus reste sur la fenêtre, qui seule entend le clavier
		getRootPane().setFocusable(false);
		
		// With no maquette this call only puts the menus and status bar into their empty state.
		offMaquette();
	}

	public File getPath() {
		// Throws if called before any maquette was created or opened, because pathRef is then
		// null.
		return pathRef.getParentFile();
	}

	/**
	 * Asks for a file name and writes the maquette there; force skips the check that changes are
	 * pending.
	 */
	private void saveMaquette(boolean force) {
		File myRef = pathRef;

		if (!enModif && !force)
			return;

		// nettoie la barre d'état
		sbErr.setText("");
		// Non renseigné la première fois propose Nouvelle.mqt
		if (myRef == null) {
			myRef = new File("./Nouvelle.mqt");
		} else
		// Propose le nom du répertoire courant
		if (!myRef.exists()) {
			int i = 1;
			// The first free numbered name in the folder of the missing file, e.g. Nouvelle1.mqt.
			do {
				myRef = new File(myRef.getParent() + "/Nouvelle" + (i++) + ".mqt");
			} while (myRef.exists());
		}

		// Demande à l'utilisateur si il confirme ou prend un autre nom
		SelectionFichier myDialog = new SelectionFichier(myRef);
		myDialog.typeFichier("mqt");
		File p = myDialog.Save();

		// Enregistre la maquette dans le fichier choisi
		p = myMaquette.Save(p);

		// Si un nom de fichier a été renseigné
		if (p != null) {
			pathRef = p;
			// Clearing enModif is what offMaquette checks after a Yes save to know that the save
			// went through.
			razModif();
			sbMaq.setText(myLang.getString("_SB_MAQ") + pathRef.getName());
		} else
			sbErr.setText(myLang.getString("_ERR1C"));
		repaint();
	}

	/**
	 * Closes the current maquette if the user allows it, then resets the menus and the status bar.
	 */
	private void offMaquette() {
		if (myMaquette != null) {
			// Cancel, or closing the question, leaves the current maquette open and untouched; Yes
			// saves first, No drops the changes.
			if (enModif) {
				int reponse = JOptionPane.showConfirmDialog(this, myLang.getString("_DIALOG_Q1"),
						myLang.getString("_DIALOG_CONFIRMATION"), JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				if (reponse == JOptionPane.CANCEL_OPTION || reponse == JOptionPane.CLOSED_OPTION)
					return;
				if (reponse == JOptionPane.YES_OPTION) {
					saveMaquette(true);
					// If the save dialog is abandoned, the maquette stays open with its changes.
					if (enModif)
						return;
				}
			}
			// Removed from the frame before Destroy, then dropped, so no stale panel stays in the
			// layout.
			remove(myMaquette);
			myMaquette.Destroy();
			myMaquette = null;
		}
		razModif();
		setEdit(false);
		setAlim(false);
		// Order matters: setEdit(false) enables the Simulation menu and setAlim(false) the Edition
		// menu, and the two lines below disable them again.
		menuBar.getMenu(0).getItem(0).setEnabled(prof);
		menuBar.getMenu(0).getItem(3).setEnabled(false);
		menuBar.getMenu(0).getItem(4).setEnabled(false);
		menuBar.getMenu(1).setEnabled(false);
		menuBar.getMenu(2).setEnabled(false);
		sbErr.setText("");
		sbEtat.setText("");
		sbMaq.setText(myLang.getString("_SB_MAQ"));
		sbProg.setText(myLang.getString("_SB_PROG"));
		repaint();
	}

	/**
	 * Creates an empty maquette in edit mode and picks a free default file name for it.
	 */
	private void newMaquette() {
		sbEtat.setText("");
		myMaquette = new Maquette(this);
		// If Maquette.newMaquette refuses, nothing is installed and the error shows in the status
		// bar.
		if (!myMaquette.newMaquette()) {
			myMaquette = null;
			sbErr.setText(myLang.getString("_ERR1B"));
			return;
		}
		File myRef;
		// propose le nom du fichier maquette s'il est déja défini
		if (pathRef == null)
			myRef = new File("./Nouvelle1.mqt");
		else
			myRef = new File(pathRef.getParent() + "/Nouvelle1.mqt");

		// Example: if Nouvelle1.mqt and Nouvelle2.mqt exist, the candidates go Nouvelle1,
		// Nouvelle1, Nouvelle2, Nouvelle3, and Nouvelle3.mqt is kept.
		int i = 1;
		while (myRef.exists())
			myRef = new File(myRef.getParent() + "/Nouvelle" + (i++) + ".mqt");
		// This file does not exist yet, so saveMaquette takes its missing-file branch and works
		// out the first free number again in the same folder.
		pathRef = myRef;

		getContentPane().add("Center", myMaquette);
		// A new maquette starts dirty and in edit mode, so closing it prompts for a save.
		setModif(true);
		setEdit(true);
		menuBar.getMenu(0).getItem(0).setEnabled(prof);
		menuBar.getMenu(0).getItem(3).setEnabled(prof);
		menuBar.getMenu(0).getItem(4).setEnabled(prof);
		menuBar.getMenu(2).setEnabled(prof);
		sbMaq.setText(myLang.getString("_SB_MAQ") + pathRef.getName());
		repaint();
	}

	private void openMaquette() {
		sbEtat.setText("");
		myMaquette = new Maquette(this);
		File myRef;
		if (pathRef == null) // Non renseigné la première fois
			myRef = new File(".");
		else
			// Déja renseigné
			myRef = new File(pathRef.getPath());
		// initMaquette returns the chosen file or null; on null, pathRef is lost too, and the next
		// proposal starts from the current directory.
		pathRef = myMaquette.initMaquette(myRef);
		if (pathRef == null) {
			myMaquette = null;
			sbErr.setText(myLang.getString("_ERR1A"));
			return;
		}
		getContentPane().add("Center", myMaquette);
		myMaquette.Controle();
		razModif();
		setEdit(false);
		menuBar.getMenu(0).getItem(0).setEnabled(prof);
		menuBar.getMenu(0).getItem(3).setEnabled(prof);
		menuBar.getMenu(0).getItem(4).setEnabled(prof);
		menuBar.getMenu(2).setEnabled(prof);
		sbMaq.setText(myLang.getString("_SB_MAQ") + pathRef.getName());
		sbEtat.setText(myLang.getString("_SB_OFF"));
		repaint();
	}

	/**
	 * Updates the state label and the menus for power on or off; while powered, the Edition menu
	 * is locked.
	 */
	public void setAlim(boolean e) {
		if (e) {
			sbEtat.setText(myLang.getString("_SB_ON"));
			menuBar.getMenu(1).getItem(0).setSelected(true);
			menuBar.getMenu(1).getItem(1).setEnabled(true);
			menuBar.getMenu(2).setEnabled(false);
		} else {
			sbEtat.setText(myLang.getString("_SB_OFF"));
			menuBar.getMenu(1).getItem(0).setSelected(false);
			menuBar.getMenu(1).getItem(1).setEnabled(false);
			menuBar.getMenu(2).setEnabled(prof);
		}
		repaint();
	}

	/**
	 * Power counts as on for the _SB_ON, _SB_RUN and _SB_STOP texts; the empty, edit and off texts
	 * count as off.
	 */
	public boolean getAlim() {
		if (sbEtat.getText().equals(myLang.getString("_SB_ON")))
			return true;
		if (sbEtat.getText().equals(myLang.getString("_SB_RUN")))
			return true;
		if (sbEtat.getText().equals(myLang.getString("_SB_STOP")))
			return true;
		return false;
	}

	/**
	 * Shows the program name after the prefix and ticks the power item, without changing the state
	 * label.
	 */
	public void setProg(String nom) {
		sbProg.setText(myLang.getString("_SB_PROG") + nom);
		menuBar.getMenu(1).getItem(0).setSelected(true);
	}

	/**
	 * Takes a bundle key, not display text; a missing key makes ResourceBundle throw
	 * MissingResourceException.
	 */
	public void setEtat(String e) {
		sbEtat.setText(myLang.getString(e));
	}

	/**
	 * Edit mode and simulation exclude each other: entering it disables the Simulation menu and
	 * unticks its items.
	 */
	private void setEdit(boolean e) {
		if (e) {
			enEdition = true;
			sbEtat.setText(myLang.getString("_SB_EDIT"));
			menuBar.getMenu(1).setEnabled(false);
			menuBar.getMenu(1).getItem(0).setSelected(false);
			menuBar.getMenu(1).getItem(1).setSelected(false);
			menuBar.getMenu(2).getItem(0).setSelected(prof);
			menuBar.getMenu(2).getItem(1).setEnabled(prof);
		} else {
			enEdition = false;
			sbEtat.setText("");
			menuBar.getMenu(1).setEnabled(true);
			menuBar.getMenu(2).getItem(0).setSelected(false);
			menuBar.getMenu(2).getItem(1).setEnabled(false);
		}
	}

	/**
	 * Leaving edit mode with changes opens the save dialog, and edit mode ends even if that save
	 * is abandoned.
	 */
	private void toggleEdit() {
		if (isEdit()) {
			if (isModif())
				saveMaquette(true);
			setEdit(false);
		} else
			setEdit(true);
	}

	public boolean isEdit() {
		return enEdition;
	}

	/**
	 * Does nothing outside edit mode; after adding a component it marks the maquette modified.
	 */
	private void ajoutMaquette() {
		if (isEdit()) {
			myMaquette.ajoutComposant();
			enModif = true;
		}
	}

	private boolean isModif() {
		return enModif;
	}

	/**
	 * Marks the maquette modified and enables Enregistrer (file item 2) when prof is set.
	 */
	public void setModif(boolean e) {
		enModif = true;
		menuBar.getMenu(0).getItem(2).setEnabled(prof);
	}

	/**
	 * Clears the pending-change flag and disables Enregistrer, so Ctrl+E is inert until the next
	 * change.
	 */
	private void razModif() {
		enModif = false;
		menuBar.getMenu(0).getItem(2).setEnabled(false);
	}

	/**
	 * Static so it can run before the frame exists; real errors first cut power to the maquette,
	 * and warnings only show a dialog.
	 */
	public static void Err(String mesg, boolean warning) {
		if (!warning) {
			if (myMaquette != null)
				myMaquette.setAlim(false);
			JOptionPane.showMessageDialog(null, mesg, myLang.getString("_DIALOG_ERREUR"), JOptionPane.ERROR_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(null, mesg, myLang.getString("_DIALOG_INFORMATIONS"),
					JOptionPane.WARNING_MESSAGE);
		}
		// sbErr is null if the failure happened before the constructor created it.
		if (sbErr != null)
			sbErr.setText(mesg);
	}
}

package fr.jaldelor.simul.composants;

import fr.jaldelor.simul.maquette.Maquette;
import fr.jaldelor.simul.maquette.OptComposant;
import fr.jaldelor.simul.maquette.ZDialogInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.Timer;
import javax.swing.WindowConstants;

public class Radiateur extends Composant {
	private static final long serialVersionUID = 1L;
	// la temperature du radiateur
	protected int tmpref, tmp;
	// entree
	protected Composant Entree = null;
	// Timer
	protected Timer timer;

	public Radiateur() {
		super();
		sonImg = "RADIATEUR";
		cnx = "S";
	}

	/**
	 * Le composant Radiateur : une entree optionnelle (temperature)
	 *
	 * @param ou
	 *            position du radiateur
	 * @param l
	 *            reste de la ligne
	 * @return la ligne non analysée
	 */

	public StringTokenizer Init(String ou, StringTokenizer l) {
		l = super.Init(ou, l);
		tmpref = 19; // par defaut
		tmp = tmpref;
		setText(Nom + " (" + tmpref + ")");
		if (l.hasMoreTokens()) {// Du texte encore
			String ent = l.nextToken().trim();
			// The temperature input is pushed the starting value at once, before the first timer
			// tick.
			Entree = Maquette.myPicaxe.Qui(ent);
			Entree.set(Entree.getPin(), tmp);
		}
		timer = createTimer();
		timer.start();
		return l;
	}

	/**
	 * Creation du timer
	 */
	private Timer createTimer() {
		ActionListener action = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Radiateur allume ou temperature trop basse ?
				if (Etat == 1 || tmpref > tmp) {
					tmp += 1; // Augmenter
				} else if (tmp > tmpref) { // radiateur éteint et temperature
											// sup
					tmp -= 1; // Diminuer
				}
				// La temperature influence le montage ?
				if (Entree != null) {
					try {
						Entree.set(Entree.getPin(), tmp);
					} catch (Exception e) {
						// S'il y a une erreur on continue au prochain clock
					}
				}
			}
		};
		// One degree every 2.5 s.
		return new Timer(2500, action);
	}

	/**
	 * Etat du radiateur (allume/eteint).
	 *
	 * @param qui
	 *            necessaire ?
	 * @param e
	 *            nouvelle valeur (1 -> ON, le reste -> off)
	 */

	public void set(String qui, int e) {
		Etat = e;
		String param;
		// Any value other than 1 counts as off.
		if (Etat == 1) {
			param = "_on";
		} else {
			param = "_off";
		}
		Affiche("ressources/" + Fichier + param);
	}

	/**
	 * @param fw
	 *            flux de sortie
	 * @return vrai si c'est pour nous
	 * @throws IOException
	 */
	public boolean Decrire(FileWriter fw, String qui) throws IOException {
		if (!qui.equals(Pin)) {
			return false;
		}
		super.Decrire(fw, qui);
		if (Entree != null) {
			fw.write(", " + Entree.getPin());
		}
		return true;
	}

	/**
	 * Rend un signal de HOLD au composant Notre Radiateur s'eteind (d'ou une
	 * macro)
	 */
	public void Hold() {
		set(Pin, 0);
		repaint();
	}

	/**
	 * Rend un signal de RESET au composant (d'ou une macro)
	 */
	public void Reset() {
	}

	/**
	 * The user have *press* a mouse button (LEFT/MIDDLE/RIGHT)
	 *
	 * @param e
	 *            la souris (bouton LEFT/MIDDLE/RIGHT)
	 */

	public void evtMP(MouseEvent e) {
		super.evtMP(e);
		// A button other than the left one raises the setpoint, the left one lowers it; the
		// setpoint stays within -20 to 55.
		if (e.getButton() != MouseEvent.BUTTON1) {
			tmpref += 1;
			if (tmpref > 55) {
				tmpref = 55;
			}
		} else {
			tmpref -= 1;
			if (tmpref < -20) {
				tmpref = -20;
			}
		}
		setText(Nom + " (" + tmpref + ")");
		repaint();
	}

	/**
	 * The user have performed a click ?
	 * 
	 * @param evt
	 *            la souris
	 */

	public void evtMC(MouseEvent evt) {
		if (Maquette.Ecran.isEdit() && evt.getClickCount() == 2) {
			try {
				OptComposant dialog = new OptComposant(getClass()
						.getSimpleName());
				dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				ZDialogInfo zd = new ZDialogInfo();
				zd.pin = Pin;
				zd.TypCnx = cnx;
				zd.classe = this.getClass().getSimpleName();
				zd.nom = Nom;
				zd.fichier = Fichier;
				if (Entree != null) {
					zd.e1 = Entree.getPin();
				} else {
					zd.e1 = "E";
				}

				zd = dialog.showZDialog(zd);

				if (zd == null) {
					super.supr();
				} else if (zd.valide) {
					Nom = zd.nom;
					setText(Nom);
					Fichier = zd.fichier;
					set(Pin, Etat);
					int offset = Nom.length() * 10;
					setSize(getIcon().getIconWidth() + offset,
							getIcon().getIconHeight());
					// An empty name is passed to Qui as it stands, unlike in Moteur, where it
					// clears the input.
					Entree = Maquette.myPicaxe.Qui(zd.e1);
					// deconnecte sortie
					Maquette.myPicaxe.Deconnect(Pin);
					// nouvelle sortie
					Pin = zd.pin;
					Maquette.myPicaxe.Connect(Pin, this);
					Maquette.Ecran.setModif(true);
					repaint();
				}
			} catch (Exception e) {
				// Erreur d'execution
				e.printStackTrace();
			}
		}
	}

	/**
	 * Liste des composants Accepte les composants dits amont
	 *
	 * @return la liste des composants
	 */

	public Composant[] getCR() {
		Composant[] l;
		if (Entree != null) {
			l = new Composant[1];
			l[0] = Entree;
		} else {
			l = new Composant[0];
		}
		return l;
	}
}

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

/**
 *
 * Composant MOTEUR (moteur pas a pas a deux phases)
 *
 */
public class Moteur extends Composant {
	private static final long serialVersionUID = 1L;
	// Nom du pin de sortie 2
	protected String Pin2 = "";
	// Nombre de pas d'un tour
	protected int NbPas = 4;
	// Delai en ms pour un pas
	protected int DelPas = 200;
	// Cableage du premier pin
	protected Composant Entree1 = null;
	// Cableage du second pin
	protected Composant Entree2 = null;
	// Timer pour animer le moteur
	protected Timer timer = null;
	// Nombres de sous pas (defaut 4)
	protected int Nbsp = 4;
	// Compteur de pas en sous pas
	protected int ctrMot = (NbPas * Nbsp) / 3;
	// Etat de la seconde donnee
	protected int Etat2 = 0;

	public Moteur() {
		super();
		sonImg = "MOTEUR";
		cnx = "S";
	}

	/**
	 * Initialise le composant : entree 1, pin 2, entree 2, nombre de pas,
	 * delai par pas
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
		if (l.hasMoreTokens()) {
			String Ent = l.nextToken().trim();
			if (!Ent.contentEquals("")) {
				Entree1 = Maquette.myPicaxe.Qui(Ent);
			}
		}
		if (l.hasMoreTokens()) {
			Pin2 = l.nextToken().trim();
			if (!Pin2.contentEquals("")) {
				Maquette.myPicaxe.Connect(Pin2, this);
			}
		}
		if (l.hasMoreTokens()) {
			String Ent = l.nextToken().trim();
			if (!Ent.contentEquals("")) {
				Entree2 = Maquette.myPicaxe.Qui(Ent);
			}
		}
		if (l.hasMoreTokens()) {
			NbPas = Integer.parseInt(l.nextToken().trim(), 10);
			// At least 4 steps per turn, so NbPas * Nbsp stays at least 16 and the cable positions
			// 1 and NbPas * Nbsp - 2 are distinct.
			if (NbPas < 4) {
				NbPas = 4;
			}
		}
		if (l.hasMoreTokens()) {
			DelPas = Integer.parseInt(l.nextToken().trim(), 10);
			// At least 200 ms per step, so the sub-step delay DelPas / Nbsp is at least 50 ms.
			if (DelPas < 200) {
				DelPas = 200;
			}
		}
		// Recomputed after parsing because NbPas may have changed; the counter starts a third of a
		// turn in, e.g. 4 steps * 4 sub-steps = 16, so 16 / 3 = 5.
		ctrMot = (NbPas * Nbsp) / 3;
		// The timer is created only once the options are read, since its delay depends on DelPas;
		// until then set() falls back to redrawing directly.
		timer = createTimer();
		timer.start();
		return l;
	}

	/**
	 * Action temporisee de mise a jour
	 */
	protected void myAction() {
		// phases differentes : le moteur tourne
		if (Etat != Etat2) {
			// on change le compteur de pas
			if (Etat != 0) {
				// Only one phase active turns the motor one way, the other phase alone turns it
				// back; both active or both idle never reach here.
				ctrMot++;
			}
			if (Etat2 != 0) {
				ctrMot--;
			}
			// boucle cyclique
			if (ctrMot == -1) {
				// Wraps to the last sub-step, e.g. -1 + 16 = 15 with 4 steps of 4 sub-steps.
				ctrMot += (NbPas * Nbsp);
			}
			// also after the number of steps was lowered below the counter
			if (ctrMot >= (NbPas * Nbsp)) {
				ctrMot = 0;
			}
			// mise a jour des entrees cablees (au demi pas)
			if (ctrMot != ((NbPas * Nbsp) - 2) && Entree1 != null) {
				Entree1.set(Pin, 0);
			}
			if (ctrMot != 1 && Entree2 != null) {
				Entree2.set(Pin2, 0);
			}
			if (ctrMot == ((NbPas * Nbsp) - 2) && Entree1 != null) {
				Entree1.set(Pin, 1);
			}
			if (ctrMot == 1 && Entree2 != null) {
				Entree2.set(Pin2, 1);
			}
			// Mise a jour graphique
			Affiche("ressources/" + Fichier + "_" + (ctrMot / Nbsp));
		}
	}

	/**
	 * Creation du timer
	 */
	private Timer createTimer() {
		ActionListener action = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					myAction();
				} catch (Exception e) {
					// S'il y a une erreur on continue au prochain clock
				}
			}
		};
		// The initial delay of 1 ms is replaced below; the sub-step delay is DelPas / Nbsp, e.g.
		// 200 / 4 = 50 ms.
		Timer t = new Timer(1, action);
		// le delai entre 2 sous pas est egal au delai par pas sur le nombre
		// de sous pas
		t.setDelay(DelPas / Nbsp);
		return t;
	}

	/**
	 * Liste les composants amont
	 *
	 * @return la liste des composants
	 */
	public Composant[] getCR() {
		int nb = 0;
		if (Entree1 != null) {
			nb++;
		}
		if (Entree2 != null) {
			nb++;
		}
		Composant[] l = new Composant[nb];
		nb = 0;
		if (Entree1 != null) {
			l[nb++] = Entree1;
		}
		if (Entree2 != null) {
			l[nb++] = Entree2;
		}
		return l;
	}

	/**
	 * Defini la valeur d'un pin
	 *
	 * @param qui
	 *            nom du pin
	 * @param e
	 *            nouvelle valeur
	 */
	public void set(String qui, int e) {
		// Compares the rotation state before and after, so the motor only steps at once when it
		// starts or stops turning; steady turning is left to the timer.
		boolean old = (Etat != Etat2);
		if (qui.equals(Pin)) {
			Etat = e;
		}
		if (qui.equals(Pin2)) {
			Etat2 = e;
		}
		boolean now = (Etat != Etat2);
		if (timer == null) {
			// Si on a pas de timer il faut reflechir pour la suite
			Affiche("ressources/" + Fichier + "_" + (ctrMot / Nbsp));
		} else
		// contrairement aux autres composants, def les val
		// ne modifie pas l'image, par defaut c'est 0, i.e.
		// statique
		{
			// la gestion des transitions peut prendre du
			// temps, on isole les changements de phases
			if (old != now) {
				myAction();
			}
		}
	}

	/**
	 * @param fw
	 *            flux de sortie (fichier)
	 * @return vrai si c'est pour nous
	 * @throws IOException
	 */
	public boolean Decrire(FileWriter fw, String qui) throws IOException {
		if (!qui.equals(Pin)) {
			return false;
		}
		super.Decrire(fw, qui);
		fw.write(", ");
		if (Entree1 != null) {
			fw.write(Entree1.getPin());
		}
		fw.write(", ");
		if (!Pin2.equals("")) {
			fw.write(Pin2);
		}
		fw.write(", ");
		if (Entree2 != null) {
			fw.write(Entree2.getPin());
		}
		// Field order matches what Init reads: input 1, pin 2, input 2, steps, delay.
		fw.write(", " + NbPas);
		fw.write(", " + DelPas);
		return true;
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
				zd.op1 = String.valueOf(NbPas);
				zd.op2 = String.valueOf(DelPas);
				if (Entree1 != null) {
					zd.e1 = Entree1.getPin();
				} else {
					// "E" and "S" are the values passed to the dialog when no input or second pin
					// is wired.
					zd.e1 = "E";
				}
				if (Entree2 != null) {
					zd.e2 = Entree2.getPin();
				} else {
					zd.e2 = "E";
				}
				if (Pin2.length() > 0) {
					zd.p2 = Pin2;
				} else {
					zd.p2 = "S";
				}
				// Modification multiple du comportement
				dialog.setSize(dialog.getWidth(), dialog.getHeight() + 100);

				zd = dialog.showZDialog(zd);

				if (zd == null) {
					// A null result means the component is being deleted, so the second pin is
					// freed as well.
					Maquette.myPicaxe.Deconnect(Pin2);
					super.supr();
				} else if (zd.valide) {
					Nom = zd.nom;
					setText(Nom);
					Fichier = zd.fichier;
					set(Pin, Etat);
					int offset = Nom.length() * 10;
					setSize(getIcon().getIconWidth() + offset,
							getIcon().getIconHeight());
					// Values from the dialog are not clamped as they are in Init, and a parse
					// failure ends up in the catch below.
					NbPas = Integer.parseInt(zd.op1, 10);
					DelPas = Integer.parseInt(zd.op2, 10);
					timer.setDelay(DelPas / Nbsp);
					if (zd.e1.length() > 0) {
						Entree1 = Maquette.myPicaxe.Qui(zd.e1);
					} else {
						Entree1 = null;
					}
					if (zd.e2.length() > 0) {
						Entree2 = Maquette.myPicaxe.Qui(zd.e2);
					} else {
						Entree2 = null;
					}
					// deconnecte sortie
					Maquette.myPicaxe.Deconnect(Pin);
					// deconnecte sortie 2
					if (Pin2.length() > 0) {
						Maquette.myPicaxe.Deconnect(Pin2);
					}
					// nouvelle sortie ?
					Pin = zd.pin;
					Maquette.myPicaxe.Connect(Pin, this);
					Pin2 = zd.p2;
					if (Pin2.length() > 0) {
						Maquette.myPicaxe.Connect(Pin2, this);
					}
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
	 * Rend un signal de HOLD au composant (d'ou une macro) Stop le timer
	 */
	public void Hold() {
		if (timer != null) {
			timer.stop();
		}
		// Both phases are cleared so the motor stays still when the timer restarts.
		Etat = 0;
		Etat2 = 0;
	}

	/**
	 * Rend un signal de RESET au composant (d'ou une macro) redemarre le timer
	 */
	public void Reset() {
		if (timer != null) {
			timer.start();
		}
	}
}

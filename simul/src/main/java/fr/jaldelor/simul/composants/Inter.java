/*
 * Toggle switch input whose image can be shown reversed. Each mouse press flips the state between
 * 0 and 1. When actif_action is false, the on and off images swap. That flag is read from an
 * optional extra field in the saved line, written back by Decrire, and set in the options dialog.
 * Analog readers get 0 or 255 and digital readers get 0 or 1.
 */
package fr.jaldelor.simul.composants;

import fr.jaldelor.simul.maquette.Maquette;
import fr.jaldelor.simul.maquette.OptComposant;
import fr.jaldelor.simul.maquette.ZDialogInfo;

import java.awt.event.MouseEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JDialog;

public class Inter extends Composant {

	private static final long serialVersionUID = 1L;
	/**
	 * False means the switch shows "off" when its state is 1; it is saved and read as "1" in the
	 * extra field.
	 */
	protected boolean actif_action = true;

	public Inter() {
		sonImg = "INTER";
		cnx = "E";
	}

	public void evtMP(MouseEvent e) {
		// Records the press point, then toggles the state.
		super.evtMP(e);
		set(Pin,(Etat==0 ? 1:0));
	}

	@SuppressWarnings("resource")
	public StringTokenizer Init(String ou, StringTokenizer l) {
		l = super.Init(ou, l);
		// An optional trailing "1" reverses the images; any other value or no token keeps the
		// normal display.
		if (l.hasMoreTokens()) actif_action = !l.nextToken().trim().equals("1");
		set("",Etat);
		return l;
	}

	public void set(String qui, int e) {
		// The pin is not checked; any nonzero value becomes 1.
		Etat = (e==0 ? 0:1);
		String param;
		// The state is flipped with XOR when reversed; example: actif_action false and state 1
		// give 0, so the _off image shows.
		if ((actif_action ? Etat : Etat ^ 1) != 0) param = "_on"; else param = "_off";
		Affiche("ressources/"+Fichier+param);
		repaint();
	}

	public int get(String qui) {
		// Pins starting with A read the switch as 0 or 255.
		if (qui.startsWith("A")) return Etat*255;
		else return Etat;
	}

	public boolean Decrire(FileWriter fw, String qui) throws IOException {
		if (!qui.equals(Pin)) return false;
		super.Decrire(fw, qui);
		// Appends the reverse flag after the base fields, where Init reads it back.
		fw.write(", "+(actif_action ? "0" : "1"));
		return true;
	}

	@SuppressWarnings("resource")
	public void evtMC(MouseEvent evt) {
		if (!Maquette.Ecran.isEdit()) return;
		if (evt.getClickCount() != 2) return;
		try {
			OptComposant dialog;
			dialog = new OptComposant(getClass().getSimpleName());
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			ZDialogInfo zd = new ZDialogInfo();
			zd.pin = Pin;
			zd.TypCnx = cnx;
			zd.classe = this.getClass().getSimpleName();
			zd.nom = Nom;
			zd.fichier = Fichier;
			// Passes the reverse flag to the dialog as "0" or "1".
			zd.op1 = (actif_action ? "0" : "1");
			zd = dialog.showZDialog(zd);
			if (zd == null) { // Suppression du composant
				super.supr();
			}  else if (zd.valide) {
				Nom = zd.nom; setText(Nom);
				Fichier = zd.fichier;
				Maquette.myPicaxe.Deconnect(Pin);
				Pin = zd.pin;
				Maquette.myPicaxe.Connect(Pin,this);
				int offset = Nom.length()*10;
				// After the pin change the flag is taken from the dialog and the switch is reset
				// to off.
				actif_action = !zd.op1.equals("1");
				set(Pin,0);
				// Sized after the reset so that it uses the newly loaded image.
				setSize(getIcon().getIconWidth()+offset,getIcon().getIconHeight());
				Maquette.Ecran.setModif(true);
				repaint();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

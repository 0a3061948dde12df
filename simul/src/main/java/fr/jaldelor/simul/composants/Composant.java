/*
 * Base of every board component: a movable label that shows an image and is bound to a pin. Init
 * either places a new part or reads its position, name and image from a saved line, and Decrire
 * writes those fields back in the same order. In edit mode, dragging moves the part and a double
 * click opens an options dialog that can rename it, change its image, change its pin or delete it.
 * set stores the state and reloads the image; subclasses change how the state is shown and how the
 * mouse acts on it.
 */
package fr.jaldelor.simul.composants;

import fr.jaldelor.simul.maquette.Maquette;
import fr.jaldelor.simul.maquette.OptComposant;
import fr.jaldelor.simul.maquette.Simul;
import fr.jaldelor.simul.maquette.ZDialogInfo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Composant extends JLabel {

	private static final long serialVersionUID = 1L;

	/**
	 * Simple class names of the component kinds.
	 */
	public static final String[] Liste = {
		"Inter","Bouton","Analog","Num","Led","Buzzer","Moteur","Radiateur","Afficheur","Telec","Alim","Prog"		
	};

	/**
	 * Mouse position inside the component at press time; evtMD uses it as the drag origin.
	 */
	protected int tmpX = 0;
	protected int tmpY = 0;
	/**
	 * Connection type code handed to the options dialog; each subclass sets its own.
	 */
	protected String cnx = "E";
	protected String Pin = "";
	protected String sonImg = "COMPOSANT";
	/**
	 * Base name of the image file under ressources, without extension; it falls back to sonImg.
	 */
	protected String Fichier = "";
	protected String Nom = "";
	/**
	 * Current state; its meaning and range depend on the subclass.
	 */
	protected int Etat = 0;

	public Composant() {
		addMouseMotionListener(new MouseAdapter() {
			public void mouseDragged(MouseEvent evt) {
				evtMD(evt);
			}
		});


		addMouseListener(new MouseAdapter()  {
			public void mousePressed(MouseEvent evt) {
				evtMP(evt);
			}

			public void mouseReleased(MouseEvent evt) {
				evtMR(evt);
			}

			public void mouseClicked(MouseEvent evt) {
				evtMC(evt);
			}
		});
	}

	@SuppressWarnings("resource")
	public StringTokenizer Init(String ou, StringTokenizer l) {
		// A null tokenizer means a new part placed at 300,100 with the default image; the empty
		// tokenizer returned makes subclass checks for more tokens fail.
		if (l == null) {
			Fichier = sonImg;
			setLocation(300,100);
			Pin = ou;
			set(Pin,0);
			// The icon exists here because set, called just above, loads the image.
			setSize(getIcon().getIconWidth(),getIcon().getIconHeight());
			return new StringTokenizer("",",",false);
		} else {
			Pin = ou;
			// Saved fields after the pin and class are x, y, name and an optional image name, in
			// that order.
			int x = Integer.parseInt(l.nextToken().trim(),10);
			int y = Integer.parseInt(l.nextToken().trim(),10);
			setLocation(x,y);
			Nom = l.nextToken().trim();
			if (l.hasMoreTokens()) Fichier = l.nextToken().trim();
			if (Fichier.length() == 0) Fichier = sonImg;
			// Widens the label by 20 pixels per name character; example: a 4-character name adds
			// 80.
			int offset = Nom.length()*20;
			set(Pin,0);
			setText(Nom);
			setSize(getIcon().getIconWidth()+offset,getIcon().getIconHeight());
			return l;
		}
	}

	public void evtMR(MouseEvent evt) {	}
	public void evtMP(MouseEvent evt) { tmpX = evt.getX(); tmpY = evt.getY(); }
	public void evtMD(MouseEvent evt) {
		if (!Maquette.Ecran.isEdit()) return;
		// Moves the part by how far the mouse went from the press point, and marks the board as
		// changed.
		setLocation(getX()+evt.getX()-tmpX,getY()+evt.getY()-tmpY);
		repaint();
		Maquette.Ecran.setModif(true);
	}

	@SuppressWarnings("resource")
	public void evtMC(MouseEvent evt) {
		if (!Maquette.Ecran.isEdit()) return;
		// Only a double click in edit mode opens the dialog.
		if (evt.getClickCount() != 2) return;
		try {
			OptComposant dialog;
			dialog = new OptComposant(getClass().getSimpleName());
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			ZDialogInfo zd = new ZDialogInfo();
			zd.pin = Pin;
			zd.classe = this.getClass().getSimpleName();
			zd.nom = Nom;
			zd.TypCnx = cnx;
			zd.fichier = Fichier;
			zd = dialog.showZDialog(zd);
			if (zd == null) { // Suppression du composant
				supr();
			}  else if (zd.valide) {
				// Pins starting with X keep their name.
				if (Pin.charAt(0) != 'X') {Nom = zd.nom; setText(Nom);}
				Fichier = zd.fichier;
				set(Pin,Etat);
				int offset = Nom.length()*10;
				setSize(getIcon().getIconWidth()+offset,getIcon().getIconHeight());
				// The old pin is released before the part is connected under the new one.
				Maquette.myPicaxe.Deconnect(Pin);
				Pin = zd.pin;
				Maquette.myPicaxe.Connect(Pin,this);
				Maquette.Ecran.setModif(true);
				repaint();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void supr() {
		Maquette.myPicaxe.Deconnect(Pin);
		JPanel pere = (Maquette)getParent();
		pere.remove(this);
		pere.repaint();
		Maquette.Ecran.setModif(true);
	}

	/**
	 * Writes "pin, class, x, y, name, image" only when qui is this part's pin, leaving the image
	 * blank when it is the default; returns whether anything was written.
	 */
	public boolean Decrire(FileWriter fw, String qui) throws IOException {
		if (!qui.equals(Pin)) return false;
		fw.write(Pin+", ");
		fw.write(this.getClass().getSimpleName()+", ");
		fw.write(getX()+", ");
		fw.write(getY()+", ");
		if (Nom.length() != 0) fw.write(Nom);
		fw.write(", ");
		if (!Fichier.equals(sonImg)) fw.write(Fichier);
		return true;
	}

	public String getPin() {
		return Pin;
	}

	public Composant[] getCR() {
		// An empty array for the base component.
		return new Composant[] {};
	}

	public String getCnx() {
		return cnx;
	}

	public void Hold() {
	}

	public void Reset() {
	}

	public int get(String x) {
		return Etat;
	}

	/**
	 * Only a call for this part's own pin changes the state and reloads the image.
	 */
	public void set(String qui, int e) {
		if (qui.equals(Pin)) {
			Etat = e;
			Affiche("ressources/"+Fichier);
		}
	}

	/**
	 * Tries a .png first, then a .jpg; if neither exists an error is reported and the .jpg icon is
	 * still set.
	 */
	protected void Affiche(String img) {
		File f = new File(img+".png");
		ImageIcon myImg;
		if (!f.exists()) {
			f = new File(img+".jpg");
			if (!f.exists()) Simul.Err(img+" : "+Simul.myLang.getString("_ERR16"),true);
			myImg = new ImageIcon(img+".jpg");		
		} else {
			myImg = new ImageIcon(img+".png");
		}
		setIcon(myImg);
	}
}

package fr.jaldelor.simul.maquette;

import fr.jaldelor.simul.composants.Composant;
import fr.jaldelor.simul.picaxe.Picaxe;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class Maquette extends JPanel
{
	private static final long serialVersionUID = 1L;

	public static final String _RES_APPLI = "ressources/";

	private Image imgFond = null;
	private boolean enExecution = false;
	private boolean enProgramme = false;

	private final ZDialogMaq Info = new ZDialogMaq();
	public static Picaxe myPicaxe = null;
	public static Simul Ecran = null;

	/**
	 * Constructeur de Maquette
	 * 
	 * @param ecr Ecran ou s'installe la maquette
	 */
	public Maquette(Simul ecr)
	{
		Ecran = ecr;
		setLayout(null);
		this.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				evtMC0(evt);
			}
		});

	}

	/**
	 * Ouvrir un fichier maquette(extension  .mqt)
	 * 
	 * @param f Maquette deja ouverte 
	 * @return Nom du fichier ouvert
	 */
	public File initMaquette(File f)
	{
		SelectionFichier myDialog = new SelectionFichier(f);
		myDialog.typeFichier("mqt");
		f = myDialog.Open();
		if (f == null)
			return null;
		FileReader file;
		BufferedReader reader;
		try
		{
			file = new FileReader(f.getAbsolutePath());
			reader = new BufferedReader(file);
		} catch (FileNotFoundException e)
		{
			Simul.Err(e.getMessage(), true);
			return null;
		}

		File fm;
		Composant o = null;
		// The processor is reset so that a failure can be told apart from a success, and so no
		// processor from an earlier model is carried over.
		myPicaxe = null;
		String c = "";

		try
		{
			while (true)
			{
				String ligne = reader.readLine();
				if (ligne == null)
					break;
				if (ligne.length() == 0)
				{
					continue;
				}
				// Description lines are joined with line breaks, as Save splits them.
				if (ligne.charAt(0) == '\'')
				{
					Info.info += (Info.info.isEmpty() ? "" : "\n") + ligne.substring(1);
					continue;
				}
				StringTokenizer l = new StringTokenizer(ligne, ",", false);
				String s = l.nextToken().trim();
				if (s.startsWith("F="))
				{
					Info.fichFond = s.substring(2).trim();
					fm = new File(_RES_APPLI + Info.fichFond);
					if (!fm.exists())
					{
						reader.close();
						// Closing early and throwing leads to the background-missing message; the
						// finally block closes the reader again.
						throw (new FileNotFoundException());
					}
					imgFond = new ImageIcon(_RES_APPLI + Info.fichFond).getImage();
					continue;
				}
				if (s.startsWith("P="))
				{
					Info.processeur = s.substring(2).trim();
					Class<?> classe = Class.forName("fr.jaldelor.simul.picaxe." + Info.processeur);
					myPicaxe = (Picaxe) classe.newInstance();
					continue;
				}
				// The first token is the pin and the second is the component class name; a line
				// with only one token throws NoSuchElementException, reported with the previous
				// class name held in c.
				c = l.nextToken().trim();
				Class<?> classe = Class.forName("fr.jaldelor.simul.composants." + c);
				o = (Composant) classe.newInstance();
				o.Init(s, l);
				// A component line needs the P= line to have come earlier in the file, because the
				// component is connected to the processor created there.
				myPicaxe.Connect(s, o);
				this.add(o);
				o.repaint();
			}
		} catch (ClassNotFoundException e)
		{
			// myPicaxe still null means the class that failed was the processor, so no usable
			// model was loaded and null is returned; a missing component class keeps the file and
			// everything loaded before it.
			if (myPicaxe == null)
			{
				Simul.Err(Info.processeur + " : " + Simul.myLang.getString("_ERR1"), false);
				f = null;
			}
			else
				Simul.Err(c + " : " + Simul.myLang.getString("_ERR3"), false);
		} catch (NoSuchElementException e)
		{
			Simul.Err(c + " : " + Simul.myLang.getString("_ERR2"), false);
		} catch (FileNotFoundException e)
		{
			Simul.Err(Info.fichFond + " : " + Simul.myLang.getString("_ERR16"), false);
		} catch (Exception e)
		{
			Simul.Err(e.toString(), true);
		}
		finally
		{
			try
			{
				reader.close();
				file.close();
			} catch (IOException e)
			{
				Simul.Err(Info.fichFond + " : " + Simul.myLang.getString("_ERR16"), false);
			}
		}
		return f;
	}

	/**
	 *  Creer une nouvelle maquette avec fond de plan
	 * 
	 * @return Vrai si l'operation reussit
	 */
	public boolean newMaquette()
	{
		boolean ret = false;
		OptMaquette dialog = new OptMaquette();
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		ZDialogMaq zd = new ZDialogMaq();
		zd = dialog.showZDialog(zd);

		if (zd.valide)
		{
			try
			{
				Info.fichFond = zd.fichFond;
				File f = new File(_RES_APPLI + Info.fichFond);
				// The processor is only created once the background file exists, so a missing
				// background leaves the previous processor in place.
				if (!f.exists())
					throw (new FileNotFoundException());
				imgFond = new ImageIcon(_RES_APPLI + Info.fichFond).getImage();
				Info.processeur = zd.processeur;
				Info.info = zd.info;
				Class<?> classe = Class.forName("fr.jaldelor.simul.picaxe." + Info.processeur);
				myPicaxe = (Picaxe) classe.newInstance();
				ret = true;
			} catch (ClassNotFoundException e)
			{
				Simul.Err(Info.processeur + " : " + Simul.myLang.getString("_ERR1"), false);
			} catch (FileNotFoundException e)
			{
				Simul.Err(Info.fichFond + " : " + Simul.myLang.getString("_ERR16"), false);

			} catch (Exception e)
			{
				Simul.Err(e.toString(), true);
			}
		}
		return ret;
	}

	/**
	 * Arret du programme en cours
	 */
	public void Destroy()
	{
		if (myPicaxe != null)
			myPicaxe.Run(false);
		Ecran.setProg("");
		Ecran.setAlim(true);
		enProgramme = false;
	}

	/**
	 * Gestion de l'evenement du double clic de souris sur fond (ouvre la boite d'infos)
	 * 
	 * @param evt : Evenement associe 
	 */
	private void evtMC0(java.awt.event.MouseEvent evt)
	{ 
		if (Ecran.isEdit())
		{
			if (evt.getClickCount() == 2)
			{
				OptMaquette dialog = new OptMaquette();
				dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				ZDialogMaq zd = new ZDialogMaq();
				zd.fichFond = Info.fichFond;
				zd.processeur = Info.processeur;
				zd.info = Info.info;
				zd = dialog.showZDialog(zd);

				if (zd.valide)
				{
					Info.fichFond = zd.fichFond;
					// Unlike in newMaquette, the background file is not checked for existence
					// here, so a missing image ends up as a blank background.
					imgFond = new ImageIcon(_RES_APPLI + Info.fichFond).getImage();
					Info.processeur = zd.processeur;
					Info.info = zd.info;
					Ecran.setModif(true);
					repaint();
				}
			}
		}
	}

	/**
	 * Ajout de nouveaux composants sur la maquette
	 */
	public void ajoutComposant()
	{
		String[] l= new String[2];
		String nom = (String) JOptionPane.showInputDialog(null, Simul.myLang.getString("_DIALOG_Q2"), Simul.myLang.getString("_DIALOG_AJOUT"), JOptionPane.QUESTION_MESSAGE, null, Composant.Liste, Composant.Liste[0]);
		try
		{
			Class<?> classe = Class.forName("fr.jaldelor.simul.composants." + nom);
			Composant o = (Composant) classe.newInstance();
			switch (nom)
			{
				// The power and program buttons always use the fixed pins X0 and X1, which
				// setAlim() and setProg() toggle.
				case "Alim": l[1]="X0";
					break;
				case "Prog": l[1]="X1";
					break;
				// For other components the processor returns a free pin for the connection type,
				// taken from the first character of getCnx(); element 1 of the result is used as
				// the pin.
				default:l = myPicaxe.Libre(o.getCnx().substring(0, 1));
					break;
			}
			o.Init(l[1], null);
			myPicaxe.Connect(l[1], o);
			add(o);
			// Z order 0 puts the new component in front of those already on the panel.
			setComponentZOrder(o,0);
			o.repaint();
			Ecran.setModif(true);
		} catch (ClassNotFoundException e)
		{
			Simul.Err(nom + " : " + Simul.myLang.getString("_ERR3"), false);
		} catch (Exception e)
		{
			Simul.Err(e.toString(), true);
		}
	}

	/**
	 * Execution replique un appui sur le bouton Alim sur la maquette 
	 * 
	 * @param e : Vrai si mise sous tension
	 */
	public void setAlim(boolean e)
	{
		if (Ecran.isEdit())
			return;
		if(myPicaxe == null)return ;
		enExecution = e;
		Ecran.setAlim(e);
		if (e)
		{
			if (enProgramme) // A l'allumage, si besoin executer le programme automatiquement 
			{
				// A program is always restarted from reset when power comes back.
				myPicaxe.Reset(); // On Demarre toujours par un reset
				// RUN is shown before the start, so a program that ends at once leaves STOP
				Ecran.setEtat("_SB_RUN");
				myPicaxe.Run(true);
			}
			else
				Ecran.setEtat("_SB_ON");  // Sinon juste mettre sous tension
		}
		else
		{
			myPicaxe.Run(false);
			// Stop comes before hold, so the processor does not keep running while powered off.
			myPicaxe.Hold();
			Ecran.setEtat("_SB_OFF");
		}
	}

	/**
	 * Si execution, invertir etat PicaxeX0
	 */
	public void setAlim()
	{
		try
		{
			int e = myPicaxe.get("X0");
			// The pin value is inverted and the old value decides the direction, for example 0
			// becomes 1 and turns power on.
			if (e == 0)
				myPicaxe.set("X0", 1);
			else
				myPicaxe.set("X0", 0);
			setAlim(e == 0);
		} catch (Exception e)
		{
			Simul.Err(e.getMessage(), false);
		}
	}

	/**
	 * Execution charge puis lance le programme du processeur
	 * 
	 * @param e vrai si execution programme
	 */
	public void setProg(boolean e)
	{
		if (Ecran.isEdit())
			return;
		try
		{
			if (e)
			{
				// A program that is already running is stopped before a new one is loaded.
				if (enProgramme) Destroy();
				Ecran.setProg(myPicaxe.Load());
				enProgramme = true;
				// The program pin goes back to 0 after loading, which makes the load act like a
				// momentary press.
				myPicaxe.set("X1", 0);
				myPicaxe.Reset(); // On Demarre toujours par un reset
				Ecran.setEtat("_SB_RUN");
				myPicaxe.Run(true);
				Ecran.repaint();
			}
		} catch (Exception evt)
		{
			Simul.Err(evt.getMessage(), true);
		}
	}

	/**
	 * si execution, invertir etat PicaxeX1
	 */

	public void setProg()
	{
		try
		{
			int e = myPicaxe.get("X1");
			if (e == 0)
				myPicaxe.set("X1", 1);
			else
				myPicaxe.set("X1", 0);
			setProg(e == 0);
		} catch (Exception e)
		{
			Simul.Err(e.getMessage(), true);
		}
	}

	/**
	 * Sauvegarde de la maquette en cours
	 * @param f Fichier de sauvegarde
	 * @return Fichier de sauvegarde
	 */
	public File Save(File f)
	{
		File fichMaq = f;
		if (fichMaq != null)
		{
			try
			{
				String name = fichMaq.getAbsolutePath();
				if (!name.endsWith(".mqt"))
					fichMaq = new File(name + ".mqt");
				FileWriter fw = new FileWriter(fichMaq);
				// Each line of the description gets a leading quote, matching the loader, which
				// treats any line starting with a quote as description text and strips that first
				// character.
				String myInfo="'" + Info.info.replace("\n", "\n'");
				fw.write(myInfo);  //Creation de l'entete de description dans le fichier
				fw.write("\r\n");
				fw.write("P=" + Info.processeur + "\r\n");
				fw.write("F=" + Info.fichFond + "\r\n");
				//Reorgansiser les composants de la Maquette pour sequentialiser les pins
				int nb = getComponentCount();
				Composant liste[] = new Composant[nb];
				for (int i = 0; i < nb; i++)
					liste[i] = (Composant) getComponent(i);
				for (int i = 0; i < nb; i++)
				{
					if (liste[i] != null)
					{
						Composant lcr[] = liste[i].getCR();
						for (int j = 0; j < lcr.length; j++)
						{
							int k;
							for (k = 0; k < nb; k++)
							{
								// A component counts as already written when its pin matches a
								// connected component's pin; clearing its slot stops the final
								// loop from writing it a second time.
								if (liste[k] != null && liste[k].getPin().equals(lcr[j].getPin()))
								{
									liste[k] = null;
									break;
								}
							}
							// k below nb means a match was found, so each connected component is
							// written right after its owner, once only; a connected component
							// whose pin matches no entry in the panel is not written at all.
							if (k < nb)
							{
								lcr[j].Decrire(fw, lcr[j].getPin());
								fw.write("\r\n");
							}
						}
					}
				}
				for (int i = 0; i < nb; i++)
				{
					if (liste[i] != null)
					{
						liste[i].Decrire(fw, liste[i].getPin());
						fw.write("\r\n");
					}
				}
				fw.close();
			} catch (IOException e)
			{
				Simul.Err(e.getMessage(), true);
				fichMaq = null;
			}
		}
		return fichMaq;
	}

	/**
	 * Initialisation du simulateur apres chargement maquette
	 * 
	 * @return Resultat Operation
	 */
	public boolean Controle()
	{
		try
		{
			// Power starts off after loading; this always returns true, even when setting the pin
			// fails.
			myPicaxe.set("X0", 0);
		} catch (Exception e)
		{
			Simul.Err(e.getMessage(), false);
		}
		return true;
	}

	/**
	 * Dessine le fond d'ecran sur la maquette
	 */
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (imgFond != null)
			g.drawImage(imgFond, 0, 0, null);
	}

	/**
	 * Retourne l'etat d'un programme en cours
	 * 
	 * @return Vrai si en cours de programme
	 */
	public boolean isPrograming()
	{
		return enProgramme;
	}

	/**
	 * Indique si le programme en simulation
	 * 
	 * @return vrai si execution en cours
	 */
	public boolean isRunning()
	{
		return enExecution;
	}

}

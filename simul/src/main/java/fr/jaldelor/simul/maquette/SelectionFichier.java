/*
 * Wraps one JFileChooser for picking a file. A constructor sets the starting directory and the
 * preset file, typeFichier then sets the title and extension filter, and Open or Save shows the
 * chooser over Maquette.Ecran. Both return the selected file only when the user approves, and null
 * otherwise.
 */
package fr.jaldelor.simul.maquette;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Classe outil
 * Sélection de fichier : 
 * 		typeFichier : type de fichier dans une liste : 
 * 		maq : maquette, bas : programme, mqt : maquette compacte, img : image, 
 * 		Open : ouverture 
 * 		Save : enregistrement
 */
public class SelectionFichier {
	private File repertoireCourant = null;
	private JFileChooser dialogue = null;
	

	/**
	 * With home true the directory stays null, which makes JFileChooser start in the user's
	 * default directory.
	 */
	public SelectionFichier(boolean home) {
		this.repertoireCourant = null;
		if (!home) {
			try {
				// Resolved against the current working directory; if that fails, the directory
				// stays null and the default one is used.
				this.repertoireCourant = new File("./ressources/").getCanonicalFile();
			} catch (IOException e) {
			}
		}

	    this.dialogue = new JFileChooser(this.repertoireCourant);
	    // Programme.bas is preset as the file name, whatever type is set later.
	    this.dialogue.setSelectedFile(new File("Programme.bas"));
	}

	public SelectionFichier(File url) {
	    // The given file serves as both the starting point and the preselected file.
	    this.dialogue = new JFileChooser(url);
	    this.dialogue.setSelectedFile(url);
	}

	public void typeFichier(String type) {
		switch (type) {
			case "bas":
				  this.dialogue.setDialogTitle(Simul.myLang.getString("_D1_T1"));
				  FileNameExtensionFilter filter1 = new FileNameExtensionFilter(Simul.myLang.getString("_D1_R1"), "bas");
				  this.dialogue.setFileFilter(filter1); 				
				break;
			case "mqt":
				this.dialogue.setDialogTitle(Simul.myLang.getString("_D1_T2"));
				FileNameExtensionFilter filter2 = new FileNameExtensionFilter(Simul.myLang.getString("_D1_R2"), "mqt");
			    this.dialogue.setFileFilter(filter2); 				
				break;
			case "maq":
				this.dialogue.setDialogTitle(Simul.myLang.getString("_D1_T4A"));
				FileNameExtensionFilter filter4A = new FileNameExtensionFilter(Simul.myLang.getString("_D1_R4A"), "jpg", "png");
			    this.dialogue.setFileFilter(filter4A); 				
				break;
			case "img":
				this.dialogue.setDialogTitle(Simul.myLang.getString("_D1_T4"));
				FileNameExtensionFilter filter4 = new FileNameExtensionFilter(Simul.myLang.getString("_D1_R4"), "jpg", "png");
			    this.dialogue.setFileFilter(filter4); 				
				break;
			default:
				this.dialogue.setDialogTitle(Simul.myLang.getString("_D1_T3"));
				FileNameExtensionFilter filter3 = new FileNameExtensionFilter(Simul.myLang.getString("_T1_R3"), "*");
				// Keeps the chooser's all-files option in the list beside this filter.
				this.dialogue.setAcceptAllFileFilterUsed(true); 
				this.dialogue.setFileFilter(filter3); 				
				break;
		}
	}
	
	public File Open(){
		File fichier;
		// Only Open renames the approve button; Save keeps the chooser's default text.
		this.dialogue.setApproveButtonText(Simul.myLang.getString("_D1_C1"));
		int user_selection = this.dialogue.showOpenDialog(Maquette.Ecran);
		if(user_selection == JFileChooser.APPROVE_OPTION)
			fichier = this.dialogue.getSelectedFile();
		else fichier =null;
		return fichier;
		
	}
	
	public File Save(){
		File fichier;
		int user_selection = this.dialogue.showSaveDialog(Maquette.Ecran);
		if(user_selection == JFileChooser.APPROVE_OPTION)
			fichier = this.dialogue.getSelectedFile();
		else fichier =null;
		return fichier;       
	}

}

/*
 * Shows a modal editor for one component's settings, which come in and go out in a ZDialogInfo
 * record. The constructor lays out a two-column grid of common rows (class, name, image file, pin)
 * and adds extra rows chosen by its type argument. showZDialog fills those widgets from the record
 * and from pin lists given by Maquette.myPicaxe, then blocks while the dialog is shown. It then
 * copies the edited values back according to zd.classe. The constructor's type and zd.classe must
 * name the same class, because the first decides which widgets are on screen and the second
 * decides which ones are read. The buttons only set the sendData or supprComp flag and hide the
 * dialog; showZDialog turns those flags into its result.
 */
package fr.jaldelor.simul.maquette;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class OptComposant extends JDialog {
	
	private static final long serialVersionUID = 1L;
	private final JLabel dataComposant;	
	private final JTextField dataNom;	
	private final JTextField dataFichier;	
	private final JComboBox<String> dataPins;
	/**
	 * The type-specific widgets are created up front so the fields can be final. Only those that
	 * the constructor's switch adds are shown, and showZDialog fills and reads only those for its
	 * class.
	 */
	private final JComboBox<String> dataE1 = new JComboBox<String>();
	private final JComboBox<String> dataPin2 = new JComboBox<String>();
	private final JComboBox<String> dataE2 = new JComboBox<String>();
	private final JCheckBox dataOp1 = new JCheckBox();
	private final JTextField dataStr1 = new JTextField();
	private final JTextField dataStr2 = new JTextField();
	
	/**
	 * OK sets this flag and delete sets supprComp; together they decide what showZDialog returns,
	 * and both are cleared before each show.
	 */
	private boolean sendData=false;
	private boolean supprComp=false;

	private final JPanel contentPanel = new JPanel();
	
	/**
	 * Create the dialog.
	 */
	public OptComposant(String type) {
		// Modal, so setVisible(true) in showZDialog blocks until one of the buttons hides the
		// dialog, and the flags are read only after that.
		setModal(true);
		setTitle(Simul.myLang.getString("_D3_T0"));
		setBounds(100, 100, 374, 261);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		// Two columns, added row by row: a label, then its field.
		contentPanel.setLayout(new GridLayout(0, 2, 5, 5));
		contentPanel.applyComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

		
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		JLabel lbl1 = new JLabel(Simul.myLang.getString("_D3_T1"));
		contentPanel.add(lbl1);
		dataComposant = new JLabel("");
		dataComposant.setFont(new Font("Tahoma", Font.BOLD, 11));
		contentPanel.add(dataComposant);
		
		JLabel lbl2 = new JLabel(Simul.myLang.getString("_D3_T2"));
		contentPanel.add(lbl2);
		dataNom = new JTextField();
		contentPanel.add(dataNom);
		dataNom.setColumns(10);
		
		JButton fileButton = new JButton(Simul.myLang.getString("_D3_T3"));
		contentPanel.add(fileButton);
		
		fileButton.addActionListener(new ActionListener(){
			public void actionPerformed (ActionEvent e) {
				// The chooser starts in ./ressources/ because home is false, and "img" limits it
				// to jpg and png files.
				SelectionFichier myDialog = new SelectionFichier(false);	
				myDialog.typeFichier("img");
				File fichMaq = myDialog.Open();						
				if(fichMaq!=null) {
					// nom sans le suffixe après '_' (ou sans l'extension)
					String nf=fichMaq.getName();
					// Example: "lampe_on.png" is cut at the last '_' to give "lampe"; "lampe.png"
					// has no '_' and is cut at the dot, also giving "lampe".
					int nb=nf.lastIndexOf('_');
					if (nb<0) nb=nf.lastIndexOf('.');
					// A name with neither '_' nor '.' is kept whole.
					if (nb<0) nb=nf.length();
					nf=nf.substring(0, nb);
					dataFichier.setText(nf);				
				}
			}
		});


		
		
		// Added right after the file button so the two share one grid row; the listener above
		// reads this field only when clicked, by which time it is set.
		dataFichier = new JTextField();
		contentPanel.add(dataFichier);
		dataFichier.setColumns(10);
		
		JLabel lbl4 = new JLabel(Simul.myLang.getString("_D3_T4"));
		contentPanel.add(lbl4);
		
		dataPins = new JComboBox<String>();
		contentPanel.add(dataPins);
		
		// The type-specific rows, which showZDialog fills and reads back.
		switch (type) {
			case "Radiateur":
				JLabel lbcrr = new JLabel(Simul.myLang.getString("_D3_T5"));
				contentPanel.add(lbcrr);
				contentPanel.add(dataE1);
				break;
			
			case "Inter":
			case "Bouton":	
				JLabel lbop1 = new JLabel(Simul.myLang.getString("_D3_T8"));
				contentPanel.add(lbop1);
				contentPanel.add(dataOp1);
				break;
				
			// Moteur gets the longest form: two pin/value pairs plus two free text fields, which
			// are stored in op1 and op2.
			case "Moteur":
				JLabel lbcr1 = new JLabel(Simul.myLang.getString("_D3_T5"));
				contentPanel.add(lbcr1);
				contentPanel.add(dataE1);
				
				JLabel lbpin2 = new JLabel(Simul.myLang.getString("_D3_T6"));
				contentPanel.add(lbpin2);
				contentPanel.add(dataPin2);
				
				JLabel lbcr2 = new JLabel(Simul.myLang.getString("_D3_T7"));
				contentPanel.add(lbcr2);
				contentPanel.add(dataE2);
				
				JLabel lbpas = new JLabel(Simul.myLang.getString("_D3_T9"));
				contentPanel.add(lbpas);
				contentPanel.add(dataStr1);

				JLabel lbdel = new JLabel(Simul.myLang.getString("_D3_T10"));
				contentPanel.add(lbdel);
				contentPanel.add(dataStr2);
				break;

		}
		
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(Simul.myLang.getString("_OK"));
				buttonPane.add(okButton);
				okButton.addActionListener(new ActionListener(){
					public void actionPerformed (ActionEvent e) {
						setVisible(false);
						sendData=true;
						
					}
				});
			}
			{
				JButton cancelButton = new JButton(Simul.myLang.getString("_CANCEL"));
				buttonPane.add(cancelButton);
				cancelButton.addActionListener(new ActionListener(){
					public void actionPerformed (ActionEvent e) {
						// Cancel, like closing the window, leaves both flags false, so showZDialog
						// returns the record untouched.
						setVisible(false);						
					}
				});
			}
			{
				JButton suprButton = new JButton(Simul.myLang.getString("_SUPR"));
				buttonPane.add(suprButton);
				suprButton.addActionListener(new ActionListener(){
					public void actionPerformed (ActionEvent e) {
						// Delete takes precedence, because showZDialog checks supprComp first and
						// then returns null.
						supprComp=true;
						setVisible(false);						
					}
				});
			}
		}
	}
	
	public ZDialogInfo showZDialog(ZDialogInfo zd) {
		dataComposant.setText(zd.classe);
		dataNom.setText(zd.nom);
		dataFichier.setText(zd.fichier);
		// The first entry of the list is replaced by the component's current pin, so the list must
		// hold at least one entry. The new model selects index 0, which shows that pin.
		String[] listePins = Maquette.myPicaxe.Libre(zd.TypCnx); //Cnx
	  	listePins[0]=zd.pin;
		dataPins.setModel(new DefaultComboBoxModel<String>(listePins));	
		// A second pin longer than one character is offered as choice 1.
		if(zd.p2.length()>1) dataPins.insertItemAt(zd.p2, 1);
		
		switch (zd.classe) {
			case "Radiateur":
				String[] listeE1 = Maquette.myPicaxe.Occupe("E"); //valeurs crr1
				dataE1.setModel(new DefaultComboBoxModel<String>(listeE1));
				// Searches from the end down to index 1; on no match i stops at 0, so the first
				// entry is selected. Example: list [a, b, c] with e1 "b" selects 1, and with e1
				// "z" selects 0. An empty list gives -1, which clears the selection.
				int i=listeE1.length-1;
				while(i>0) {
					if(listeE1[i].equals(zd.e1)) break;
					i--;
				}
				dataE1.setSelectedIndex(i);
				break;
				
			case "Inter":	
			case "Bouton":
				if(zd.op1.equals("1")) {
					dataOp1.setSelected(true);
				} else {
					dataOp1.setSelected(false);
				}
				break;
				
			case "Moteur":
				String[] listeE1M = Maquette.myPicaxe.Occupe("E"); //valeurs crr1
				dataE1.setModel(new DefaultComboBoxModel<String>(listeE1M));
				i=listeE1M.length-1;
				while(i>0) {
					if(listeE1M[i].equals(zd.e1)) break;
					i--;
				}
				dataE1.setSelectedIndex(i);
				
				// Example: with Libre giving [x, y], pin P and p2 Q, the list becomes [Q, x, P, y]
				// and Q is selected; without p2 it becomes [x, P, y] and x is selected. The insert
				// at index 1 needs at least one entry.
				String[] listePin2M = Maquette.myPicaxe.Libre("S"); //Liste Pin
				dataPin2.setModel(new DefaultComboBoxModel<String>(listePin2M));
				dataPin2.insertItemAt(zd.pin, 1); //Pin1
				if(zd.p2.length()>1) 
					dataPin2.insertItemAt(zd.p2, 0); //Pin2
				dataPin2.setSelectedIndex(0);
				
				String[] listeE2M = Maquette.myPicaxe.Occupe("E"); //valeurs crr2
				dataE2.setModel(new DefaultComboBoxModel<String>(listeE2M));
				i=listeE2M.length-1;
				while(i>0) {
					if(listeE2M[i].equals(zd.e2)) break;
					i--;
				}
				dataE2.setSelectedIndex(i);

                // Moteur keeps its two free texts in op1 and op2; Inter and Bouton use op1 for a
                // "1"/"0" flag instead.
                dataStr1.setText(zd.op1);
                dataStr2.setText(zd.op2);
				break;
		}

		// Reset before every show, because the dialog is reused.
		sendData=false;
		supprComp=false;
		setVisible(true);
		// On OK the common fields are copied back before the class-specific ones; on cancel the
		// record comes back with valide unchanged.
		if (supprComp) {
			return null;
		} else if (sendData) {
			zd.valide=true;
			zd.nom=dataNom.getText();
			zd.fichier=dataFichier.getText();
			zd.pin=dataPins.getItemAt(dataPins.getSelectedIndex());
		
			switch (zd.classe) {
				case "Radiateur":	
					zd.e1=dataE1.getItemAt(dataE1.getSelectedIndex());
					break;
					
				case "Inter":	
				case "Bouton":
					if(dataOp1.isSelected()) {
						zd.op1="1";
					} else {
						zd.op1="0";						
					}
					break;
					
				case "Moteur":
					zd.e1=dataE1.getItemAt(dataE1.getSelectedIndex());
					zd.p2=dataPin2.getItemAt(dataPin2.getSelectedIndex());
					zd.e2=dataE2.getItemAt(dataE2.getSelectedIndex());
	                zd.op1=dataStr1.getText();
	                zd.op2=dataStr2.getText();
					break;
			}
			return zd;
		}
		return zd;
	}

}

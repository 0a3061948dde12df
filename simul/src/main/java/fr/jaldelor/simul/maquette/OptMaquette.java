/*
 * Shows a modal editor for a model's settings, carried by a ZDialogMaq: the processor type chosen
 * from Picaxe.Liste, the background image file name and a free info text. showZDialog loads the
 * record into the widgets and blocks while the dialog is shown. It copies the values back and sets
 * valide only if OK was pressed; otherwise the record returns as it came.
 */
package fr.jaldelor.simul.maquette;

import fr.jaldelor.simul.picaxe.Picaxe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class OptMaquette  extends JDialog {
	
	private static final long serialVersionUID = 1L;
	private final JComboBox<String> choixProcesseur;
	private final JTextField choixImgMaq;
	private final JTextArea infoText;
	
	private boolean sendData=false;

	/**
	 * Create the dialog.
	 */
	public OptMaquette() {
		setModal(true);
		setTitle(Simul.myLang.getString("_D2_T0"));
		setBounds(100, 100, 430, 300);
		JPanel contentPanel = new JPanel();
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		JPanel pan1 = new JPanel();
		// The cast holds because a new JPanel uses a FlowLayout by default.
		FlowLayout flowLayout = (FlowLayout) pan1.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		// Each row panel is 400 wide, so the content panel's flow layout cannot fit two side by
		// side and stacks them one per line.
		pan1.setPreferredSize(new Dimension(400, 30));
		
		
		JLabel lblNewLabel_1 = new JLabel(Simul.myLang.getString("_PICAXE"));
		lblNewLabel_1.setPreferredSize(new Dimension(100, 20));
		lblNewLabel_1.setSize(100, 20);
		pan1.add(lblNewLabel_1);
		
		choixProcesseur = new JComboBox<String>();
		choixProcesseur.setPreferredSize(new Dimension(100, 20));
		pan1.add(choixProcesseur);
		contentPanel.add(pan1);
		
		JPanel pan2 = new JPanel();
		FlowLayout flowLayout_1 = (FlowLayout) pan2.getLayout();
		flowLayout_1.setAlignment(FlowLayout.LEFT);
		pan2.setPreferredSize(new Dimension(400, 30));
		
		JButton fileButton = new JButton(Simul.myLang.getString("_D2_T1"));
		fileButton.setPreferredSize(new Dimension(100, 20));
		pan2.add(fileButton);
		
		fileButton.addActionListener(new ActionListener(){
			public void actionPerformed (ActionEvent e) {
				// The chooser starts in ./ressources/ with a jpg/png filter.
				SelectionFichier myDialog = new SelectionFichier(false);	
				myDialog.typeFichier("maq");
				File fichMaq = myDialog.Open();						
				if(fichMaq!=null) {
					// Only the file name is kept, extension included; the directory is dropped.
					String nf=fichMaq.getName();
					choixImgMaq.setText(nf);				
				}
			}
		});
		
		choixImgMaq = new JTextField();
		choixImgMaq.setPreferredSize(new Dimension(280, 20));
		pan2.add(choixImgMaq);
		contentPanel.add(pan2);
		
		JPanel pan3 = new JPanel();
		pan3.setPreferredSize(new Dimension(400, 150));
		contentPanel.add(pan3);
		
		JLabel lblNewLabel = new JLabel(Simul.myLang.getString("_D2_T2"));
		lblNewLabel.setPreferredSize(new Dimension(100, 20));
		pan3.add(lblNewLabel);
		
		infoText = new JTextArea();
		infoText.setPreferredSize(new Dimension(280, 140));
		infoText.setRows(3);
		pan3.add(infoText);
		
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
						setVisible(false);						
					}
				});
			}
		}

	}
	
	public ZDialogMaq showZDialog(ZDialogMaq zd) {
		// The model is rebuilt from Picaxe.Liste on each call. The loop selects the entry equal to
		// zd.processeur, or the last one if several match; with no match, the first entry stays
		// selected.
		choixProcesseur.setModel(new DefaultComboBoxModel<String>(Picaxe.Liste));
		for (int i=0;i<Picaxe.Liste.length;i++) {
			if (zd.processeur.equals(Picaxe.Liste[i])) choixProcesseur.setSelectedIndex(i);
		}
		choixImgMaq.setText(zd.fichFond);
		infoText.setText(zd.info);
		
		// Cleared before each show, because the dialog can be shown again and cancel never touches
		// the flag.
		sendData=false;
		setVisible(true);
		if (sendData) {
			zd.valide=true;
		  	// The selected index maps straight back into Picaxe.Liste, since the model was built
		  	// from that same array.
		  	zd.processeur=Picaxe.Liste[choixProcesseur.getSelectedIndex()];
		  	zd.fichFond=choixImgMaq.getText();
		  	zd.info=infoText.getText();
		}
		return zd;
	}

}

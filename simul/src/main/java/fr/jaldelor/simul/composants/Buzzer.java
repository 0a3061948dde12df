/*
 * Sounding output shown as an LED that plays a tone on a Java Sound line. set starts a tone when
 * the state goes from 0 to 1 and stops it when the state returns to 0. actionPerformed replays the
 * tone while the state stays 1, so the sound goes on until it is turned off. jouer plays a single
 * tone with a given pitch and length.
 */
package fr.jaldelor.simul.composants;

import fr.jaldelor.simul.maquette.Simul;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class Buzzer extends Led implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Tone pitch passed to Sound, changed by jouer.
	 */
	protected double freq = 800;
	/**
	 * Tone length passed to Sound, changed by jouer.
	 */
	protected int duree = 5000;
	/**
	 * The tone now playing, or null when the buzzer is silent.
	 */
	private Sound Bruit = null; 

	public Buzzer() {
		sonImg = "BUZZER";
		cnx = "S";
	}

	@SuppressWarnings("resource")
	public StringTokenizer Init(String ou, StringTokenizer l) {
		l = super.Init(ou,l);
		return l;
	}

	/**
	 * When a tone finishes it is replayed while Etat is still 1, so the buzzer sounds until set to
	 * 0. The end of a tone already replaced by another one is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		String commande = e.getActionCommand();
		if (commande.equals("SOUND_END") && e.getSource() == Bruit) {
			if (Bruit != null) Bruit.arret();
			Bruit=null;
			if (Etat == 1) play();
		}
	}

	public void set(String qui, int e) {
		// A tone starts only on a change from 0 to 1 while none is playing, so a repeated 1 does
		// not stack tones.
		if (Etat == 0 && e==1 && Bruit==null) {
			super.set(qui,e);
			play();
		} if (e==0) {
			super.set(qui,e);
			if (Bruit != null) {Bruit.arret(); Bruit=null;}
		}
	}

	public void jouer(int f, int d) {
		// Stops any tone and sets the state to 0 before playing, so actionPerformed does not
		// replay this tone when it ends.
		freq = f; duree = d;
		set(Pin, 0);
		play();
	}

	public void play() {
		float sampleRate = 20500F;
	    int    sampleSizeInBits = 8;
	    boolean bigEndian = true;
	    boolean signed = true;
	    // 8-bit, signed, mono samples at 20500 Hz.
	    AudioFormat audiofmt = new AudioFormat(sampleRate,sampleSizeInBits,1,signed,bigEndian);
		SourceDataLine line = null;
	    try {
	      line = AudioSystem.getSourceDataLine(audiofmt);
	      line.open(audiofmt);
	     } catch(LineUnavailableException lue) {
	    	// A line that cannot be opened stops the program with an Error naming the audio
	    	// format.
	    	throw(new Error(Simul.myLang.getString("_ERR15")+" : "+audiofmt));
	     }
	    line.start();
	    // Kept in Bruit so that actionPerformed can tell this tone's end event apart and set can
	    // stop it.
	    Bruit = new Sound(freq,duree,line,this);
	    Bruit.start();
	}

	/**
	 * Stopping the simulation silences the buzzer.
	 */
	public void Hold() {
		set(Pin, 0);
	}

}

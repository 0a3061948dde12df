package fr.jaldelor.simul.composants;

import fr.jaldelor.simul.maquette.Simul;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;

/**
 * 
 * Generation d'un son sinusoidal
 * 
 */
public class Sound extends Thread {
	// Jouer le son
	private volatile boolean jouer_ = false;
	// Frequence du son
	private final double freq_;
	// Duree du son
	private final long duree_;
	// Le data line pour jouer le son
	private final SourceDataLine line_;
	// Qui est notifie de la fin du son
	private final ActionListener client_;

	public Sound(double freq, long duree, SourceDataLine line,
			ActionListener client) {
		freq_ = freq;
		duree_ = duree;
		line_ = line;
		client_ = client;
	}

	public void run() {
		if (jouer_) {
			return;
		}
		jouer_ = true;
		AudioFormat fmt = line_.getFormat();
		float sampleRate = fmt.getSampleRate();
		int bufsize = line_.getBufferSize();
		int sampleSize = fmt.getSampleSizeInBits();
		int nbOctets = 0;
		int maxVal = 0;
		// Only 8 and 16 bit samples are supported; maxVal is the largest signed value, 127 or
		// 32767.
		if (sampleSize == 8) {
			nbOctets = 1;
			maxVal = ((1 << 7) - 1);
		} else if (sampleSize == 16) {
			nbOctets = 2;
			maxVal = ((1 << 15) - 1);
		} else {
			throw new Error(Simul.myLang.getString("_ERR14") + " : "
					+ sampleSize);
		}
		boolean bigEndian = fmt.isBigEndian();

		// Le buffer peut etre inferieur a la duree du son
		// donc on a plusieurs boucles

		// Nombre d'echantillons pour la duree du son
		int nbEchantillons = (int) (Math.ceil((duree_ / 1000.0) * sampleRate));
		// Le buffer audio
		byte audiosamples[] = new byte[bufsize];
		// The buffer may hold less than the whole sound, so it is filled and written in several
		// passes; arret() stops it between samples.
		for (int i = 0; jouer_ && (i < nbEchantillons);) {
			int j = 0;
			// A 16-bit sample takes two bytes, so an odd buffer size can let j go one byte past
			// the end.
			for (; jouer_ && (j < bufsize) && (i < nbEchantillons); ++i) {
				int val = (int) (maxVal * sample(i, freq_, sampleRate));
				if (nbOctets == 1){
					audiosamples[j++] = (byte) val;
				}
				else if (bigEndian) {
					audiosamples[j++] = (byte)((val & 0xff00) >> 8);
					audiosamples[j++] = (byte)(val & 0xff);
				} else {
					audiosamples[j++] = (byte)(val & 0xff);
					audiosamples[j++] = (byte)((val & 0xff00) >> 8);
				}
			}
			line_.write(audiosamples, 0, j);
		}
		// Vider le buffer
		line_.drain();
		// Notifier que le son est termine
		client_.actionPerformed(new ActionEvent(this, 0, "SOUND_END"));
	}

	public void arret() {
		jouer_ = false;
		line_.flush();
	}

	/**
	 * Time is reduced to one period before the sine is taken so the phase stays accurate on long
	 * sounds.
	 */
	public static double sample(int i, double freq, double rate) {
		// x ->  2*PI*freq*x
		// x = i/rate
		double t = Math.IEEEremainder(i / rate, 1.0 / freq);
		// IEEEremainder can return a negative result; adding one period brings it back into [0,
		// 1/freq).
		if (t < 0) {
			t += 1.0 / freq;
		}
		return Math.sin(2.0 * Math.PI * freq * t);
	}
}

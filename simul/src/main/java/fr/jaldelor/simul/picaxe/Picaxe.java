/*
 * Base class for a simulated Picaxe board: it maps pin names to slot indexes through Convert and
 * keeps the attached component for each slot in Connexions. Bit flags in TypeConnexions, which
 * runs parallel to Connexions, say which pin kinds each slot accepts, and Variables holds the
 * registers. Pin and register access, connection, description and free/used pin listings all go
 * through that index, and errors are passed to Simul.Err instead of being thrown. Load must run
 * before Run, because Run does nothing while no interpreter exists.
 */
package fr.jaldelor.simul.picaxe;

import fr.jaldelor.simul.composants.Composant;
import fr.jaldelor.simul.maquette.Simul;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/*
 * La classe mère des Picaxe
 */

public class Picaxe {

    /**
     * One entry per pin slot, indexed by the value of Convert; null marks a free slot.
     */
    protected Composant[] Connexions;
    /**
     * Per-slot bit flags, read by Libre and Occupe as 1 for E, 2 for S, 4 for A, 8 for X and 16
     * for I.
     */
    protected int[] TypeConnexions;
    /**
     * Register file; getReg and setReg accept indexes from 0 to length-1 only.
     */
    protected int[] Variables;

    private Interpreteur leInterpreteur;

    /**
     * Maps a pin name to its slot index, with -1 for an unknown name; here it returns -1 for every
     * name, so each lookup below reports an unknown pin.
     */
    protected int Convert(String p) { return -1; }

    // charger le source dans l'interpreteur
    public String Load() {
        // Each call builds a new interpreter bound to this board, replacing any earlier one.
        leInterpreteur = new Interpreteur(this);
        return leInterpreteur.infoProg();
    }
    public void Run(boolean run) {
        // Calling Run before Load is silently ignored.
        if (leInterpreteur == null) return;
        if (run) leInterpreteur.start();
        else leInterpreteur.arret();
    }

    // retourner le composant connecte à qui
    public Composant Qui(String qui) {
        Composant c = null;
        try {
            int p = Convert(qui);
            // Both checks run before any array access, so a bad name or an empty pin gives null
            // instead of an exception.
            if (p<0) throw new Exception("["+qui+"] "+Simul.myLang.getString("_ERR4"));
            if (Connexions[p]==null) throw new Exception("["+qui+"] "+Simul.myLang.getString("_ERR5"));
            c=Connexions[p];
        }
        catch (Exception e) {
            Simul.Err(e.getMessage(), true);
        }
        return c;
    }
    // connecter un composant lui à qui (Pin)
    public void Connect(String qui, Composant lui) {
        try {
            int p = Convert(qui);
            if (p<0) throw new Exception("["+qui+"] "+Simul.myLang.getString("_ERR4"));
            // An occupied pin is never overwritten; Deconnect must free it first.
            if (Connexions[p]!=null) throw new Exception("["+qui+"] "+Simul.myLang.getString("_ERR6"));
            Connexions[p]=lui;
        }
        catch (Exception e) {
            Simul.Err(e.getMessage(), true);
        }
    }
    // idem mais null pour déconnecter
    public void Deconnect(String qui) {
        try {
            int p = Convert(qui);
            if (p<0) throw new Exception("["+qui+"] "+Simul.myLang.getString("_ERR4"));
            if (Connexions[p]==null) throw new Exception("["+qui+"] "+Simul.myLang.getString("_ERR5"));
            Connexions[p]=null;
        }
        catch (Exception e) {
            Simul.Err(e.getMessage(), true);
        }
    }

    // renvoyer la valeur de la pin qui
    public int get(String qui) {
        int x = 0;
        try {
            int p = Convert(qui);
            if (p<0) throw new Exception("["+qui+"] "+Simul.myLang.getString("_ERR4"));
            if (Connexions[p]==null) throw new Exception("["+qui+"] "+Simul.myLang.getString("_ERR5"));
            // The pin name itself is passed on, so one component can serve several pins.
            x = Connexions[p].get(qui);
        }
        catch (Exception e) {
            // Read and write failures pass false to Simul.Err, unlike the connection methods; a
            // failed read returns 0.
            Simul.Err(e.getMessage(), false);
        }
        return x; // read value of qui
    }
    // ecrire la valeur v sur la pin qui
    public void set(String qui, int v) {
        try {
            int p = Convert(qui);
            if (p<0) throw new Exception("["+qui+"] "+Simul.myLang.getString("_ERR4"));
            if (Connexions[p]==null) throw new Exception("["+qui+"] "+Simul.myLang.getString("_ERR5"));
            Connexions[p].set(qui, v);
        }
        catch (Exception e) {
            Simul.Err(e.getMessage(), false);
        }
    }
    // renvoyer la valeur du registre r
    public int getReg(int r) {
        int x = 0;
        // Out of range, for example r = 5 with 5 registers, reports an error and returns 0.
        if (r>=0 && r<Variables.length) x=Variables[r];
        else Simul.Err("["+r+"] "+Simul.myLang.getString("_ERR7"), true);
        return x;
    }
    // ecrire la valeur v dans le registre r
    public void setReg(int r, int v) {
        if (r<0 || r>=Variables.length)
            Simul.Err("["+r+"] "+Simul.myLang.getString("_ERR7"), true);
        else
            Variables[r] = v; // écriture / registre r
    }
    // lecture infrarouge non supportée : lève toujours une exception
    public int getInfra() throws Exception {
        throw new Exception("infra : "+Simul.myLang.getString("_ERR7"));
    }

    public String getPinInfra() throws Exception {
        throw new Exception("infrain : "+Simul.myLang.getString("_ERR4"));
    }

    // dotter tous les composants connectés avec leur valeur actuelle
    public void Hold() {
        for (Composant Connexion : Connexions) {
            if (Connexion != null) Connexion.Hold();
        }
    }

    // vérifier que la commande cmd est reconnue
    public boolean isCmd(String cmd) throws Exception {
        // Only these three infrared commands are rejected; every other string is accepted.
        switch(cmd) {
            case "irin" :
            case "infrain" :
            case "infrain2" :
                throw new Exception(cmd+" : "+Simul.myLang.getString("_ERR20"));
        }
        return true;
    }

    // remettre tous les composants connectés à zero si besoin
    public void Reset() {
        for (Composant Connexion : Connexions) {
            if (Connexion != null) Connexion.Reset();
        }
    }

    // décrire un type de pin
    public void DecrireCat(FileWriter fw, String t) throws IOException {
        int c; int p;
        String pin;
        p=0;
        // Tries t0, t1, t2 and so on: with t = "C." it converts "C.0", "C.1" and stops at the
        // first name Convert rejects, so any gap in the numbering ends the scan.
        do {
            pin=t+String.valueOf(p++);
            c=Convert(pin);
            // p was already incremented when building the name, so p-1 is the number just
            // converted; the line break is written only when the component reports that it wrote
            // something.
            if (c>=0) if (Connexions[c]!=null) if (Connexions[c].Decrire(fw, t+String.valueOf(p-1))) {
                fw.write("\r\n");
            }
        } while (c!=-1);
    }

    // décrire le composant
    public void Decrire(FileWriter fw) throws IOException
    {
        // The order of these prefixes sets the order of the written description.
        DecrireCat(fw, "X");
        DecrireCat(fw, "E");
        DecrireCat(fw, "A");
        DecrireCat(fw, "S");
        DecrireCat(fw, "C.");
        DecrireCat(fw, "B.");
        DecrireCat(fw, "A.");
        DecrireCat(fw, "D.");
    }
    /**
     * Inverse of Convert for a given pin kind; here it returns an empty string.
     */
    protected String ReverseConvert(String typ, int p)
    {
        return "";
    }
    // renvoyer la liste des pins libres d'un type donné
    public String[] Libre(String t)
    {
        int flag = 0;

        // An unknown kind leaves flag at 0, so no slot matches and only the empty first entry is
        // returned.
        switch(t)
        {
            case "E" : flag = 1; break;
            case "I" : flag = 16; break;
            case "S" : flag = 2; break;
            case "A" : flag = 4; break;
            case "X" : flag = 8; break;
        }
        ArrayList<String> Pins = new ArrayList<>(1);
        for (int j=0; j<Connexions.length; j++)
        {
            // A slot may carry several flags; a value of 5 matches both "E" and "A".
            if ((TypeConnexions[j] & flag)>0)
            {
                if (Connexions[j]==null)
                    Pins.add(ReverseConvert(t, j));
            }
        }

        // The empty entry goes first, so the result is never empty: two free slots give {"",
        // name1, name2}.
        Pins.add(0, "");
        String[] p = new String[Pins.size()];
        for (int j=0; j<Pins.size(); j++)
            p[j]=Pins.get(j);

        return p;
    }

    // renvoyer la liste des pins occupés d'un type donné
    public String[] Occupe(String t)
    {
        // Unlike Libre there is no "I" case, so Occupe("I") returns only the empty entry.
        int flag = 0;
        switch(t)
        {
            case "E" : flag = 1; break;
            case "S" : flag = 2; break;
            case "A" : flag = 4; break;
            case "X" : flag = 8; break;
        }
        ArrayList<String> Pins = new ArrayList<>(1);
        for (int j=0; j<Connexions.length; j++)
        {
            if ((TypeConnexions[j] & flag)>0)
            {
                if (Connexions[j]!=null)
                    Pins.add(ReverseConvert(t, j));
            }
        }
        // Same leading empty entry as in Libre.
        Pins.add(0, "");
        String[] p = new String[Pins.size()];
        for (int j=0; j<Pins.size(); j++)
            p[j]=Pins.get(j);

        return p;
    }

    /**
     * Names of the Picaxe models offered.
     */
    public static final String[] Liste = {"P8M", "P18X", "P20M", "P20M2", "P28X1"};
}

/*
 * Runs one whole download. main builds a RigaComando from the arguments, shows a Video and logs in
 * through a Connettore. Unless the login set con.fatal, it fetches the positions, and
 * scriviaziende walks them in key order. For each company it selects it on the connection, reads
 * its data and the rows for the period, and appends those rows to acbl, one per line. con.fatal is
 * checked after every connection call and stops the walk. File errors are written to the outcome
 * file, and main then logs out and exits.
 */
package TsBaseInps;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import uty.Connettore;
import uty.Gerrori;
import uty.RigaComando;
import uty.TsException;
import uty.Video;

/**
 * Start of the program: downloads the sick-leave certificates of every delegated company for the
 * period asked, and writes one record a certificate to the file "acbl" of the work folder.
 */
public class GetCert
    {
    /**
     * Printed when the arguments are rejected; RigaComandoTest checks for "Utilizzo" in the
     * output.
     */
    private static String utilizzo =
          "Utilizzo: java -jar getcert.jar utente password cartella DATADAL=gg/mm/aaaa DATAAL=gg/mm/aaaa\n"
        + "          [TIPOLOGIA=profilo] [PROXY=host:porta] [TIMEOUT=ms] [SOTIMEOUT=ms] [DEBUG]\n"
        + "  cartella  direttorio esistente dove scrivere acbl, esito, i certificati e gli elenchi";

    public static void main(String[] args)
        {
        RigaComando rc = new RigaComando(args, false, GetCert.class, utilizzo);
        Video video = new Video(rc);
        video.setVisible(true);
        Connettore con = new Connettore(GetCert.class, rc, video);
        con.autentica();
        // A null map, from a failed login or from recuperaposizioni, skips writing and goes
        // straight to closing.
        HashMap<String,String> posizioni = con.fatal ? null : con.recuperaposizioni();
        if (posizioni != null)
            scriviaziende(con, rc, video, new TreeMap<String,String>(posizioni));
        video.videolog("Chiusura collegamento");
        con.spegni();
        // The exit status is 0 on failure too, so the outcome is read from whether the esito file
        // exists and what it says.
        System.exit(0);
        }

    private static void scriviaziende(Connettore con, RigaComando rc, Video video, TreeMap<String,String> posizioni)
        {
        BufferedWriter out;
        // FileWriter empties any earlier acbl, but only once positions were found. If the open
        // fails, INVALIDOPEN_ACBL goes to the outcome file and no company is read.
        try {out = new BufferedWriter(new FileWriter(rc.acbl));}
        catch (IOException io){scrivierrore(TsException.eErrori.INVALIDOPEN_ACBL, rc); return;}
        int numero = 0;
        for (String azienda : posizioni.keySet())
            {
            video.videolog("Azienda "+azienda+" "+posizioni.get(azienda));
            con.impostaazienda(azienda);
            // Breaking keeps the rows of companies already written, and the file is still closed
            // below.
            if (con.fatal)
                break;
            List<String> dati = con.recuperadatiaziendali();
            if (con.fatal)
                break;
            video.videolog("Dati aziendali: "+dati);
            List<String> righe = con.ricercaperiodo();
            if (con.fatal)
                break;
            try
                {
                for (String riga : righe)
                    {
                    out.write(riga);
                    out.newLine();
                    }
                }
            catch (IOException io){scrivierrore(TsException.eErrori.WRITEOUT, rc); break;}
            // The second argument is the percent per company. With 4 companies, each call passes
            // 25.0 and numero 1, 2, 3 and 4.
            video.avanza(++numero, 100f/posizioni.size());
            }
        // Close runs after a break too, flushing the rows still buffered.
        try {out.close();}
        catch (IOException io){scrivierrore(TsException.eErrori.CLOSEOUT, rc);}
        }

    /**
     * Wraps the code in a TsException and has Gerrori write its text over rc.esito.
     */
    private static void scrivierrore(TsException.eErrori errore, RigaComando rc)
        {
        new Gerrori(new TsException(errore), GetCert.class).scrivierrore(rc.esito);
        }
    }

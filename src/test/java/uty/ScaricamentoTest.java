/*
 * Runs the program in a fresh folder and checks the files it leaves. For an account with
 * certificates, no esito is written, acbl holds fixed-width rows pointing to saved PDFs, and each
 * company gets an XML and a PDF list. For an account with no delegation, only the outcome message
 * is written. allegatoSenzaNome calls generaget against a local HttpServer to check the file name
 * chosen when the header gives none.
 */
package uty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The download run of the program started as a process against the stand-in, and the name given
 * to a downloaded file.
 */
public class ScaricamentoTest
    {
    @BeforeClass
    public static void servizio() throws Exception
        {
        Avvio.avviaservizio();
        }

    @Test
    public void scaricaDueAziende() throws Exception
        {
        File dir = Avvio.cartella();
        Avvio.esegui(dir, "rossi.mario", "Segreta2020", "@", "DATADAL=01/03/2020", "DATAAL=31/03/2020");
        // A missing esito means success; if it exists, its text is shown as the failure message.
        assertFalse(Avvio.leggi(new File(dir, "esito")), new File(dir, "esito").exists());
        List<String> acbl = Files.readAllLines(new File(dir, "acbl").toPath());
        assertEquals(4, acbl.size());
        for (String r : acbl)
            {
            // Every row is 356 characters long. Characters 81 to 208 hold the PDF path padded with
            // blanks, hence the trim.
            assertEquals(356, r.length());
            File pdf = new File(r.substring(81, 209).trim());
            assertTrue(pdf.getPath(), Avvio.leggi(pdf).startsWith("%PDF-"));
            }
        // the second row of the same worker has a lone " as fiscal code on the page
        assertEquals("0002201705678                     BNCGRG75C12H501X07/03/202013/03/202006/03/2020C", acbl.get(1).substring(0, 81));
        // The saved file name also carries the fiscal code, filled in from the earlier row like
        // the record.
        assertTrue(acbl.get(1).contains(dir.getPath()+File.separator+"01234567890_01BNCGRG75C12H501X_201705678_2_"));
        assertEquals("0001201703456", acbl.get(3).substring(0, 13));
        for (String azienda : new String[] {"01234567890_01", "09876543210_01"})
            {
            // Each company leaves an XML list and a PDF list named with its code as a prefix.
            assertTrue(Avvio.leggi(new File(dir, azienda+"elencoCertificati.xml")).contains("<elencoCertificati"));
            assertTrue(Avvio.leggi(new File(dir, azienda+"elencoCertificati.pdf")).startsWith("%PDF-"));
            }
        }

    @Test
    public void nessunaDelega() throws Exception
        {
        File dir = Avvio.cartella();
        Avvio.esegui(dir, "bianchi.anna", "Bianchi99", "@", "DATADAL=01/03/2020", "DATAAL=31/03/2020");
        assertEquals("Elenco deleghe non trovato o nessuna delega presente", Avvio.leggi(new File(dir, "esito")).trim());
        }

    @Test
    public void allegatoSenzaNome() throws Exception
        {
        // a Content-Disposition without a filename parameter gives the name Unknown
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path gets a 3-byte body and a Content-Disposition of just "attachment".
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Disposition", "attachment");
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write("PDF".getBytes());
            ex.close();
            });
        server.start();
        try
            {
            Connettore c = Avvio.connettore("u", "p", Avvio.cartella());
            c.generaget("http://localhost:"+server.getAddress().getPort()+"/");
            // cdfn holds the name generaget took from the Content-Disposition header.
            assertEquals("Unknown", c.cdfn);
            }
        finally
            {
            // stop(0) in finally frees the port even when the assert fails.
            server.stop(0);
            }
        }
    }

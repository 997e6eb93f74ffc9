/*
 * Runs the packaged program with bad or special arguments and checks the outcome text and the
 * printed output. esito first fills acbl with old text, then asserts that the usage text was
 * printed and that acbl still exists, so each rejection must come before the output file is
 * opened. proxyTimeoutDebug puts a local socket in place of a proxy: it reads the first request
 * but never answers, which shows the tunnel request, the read timeout and the wire log.
 */
package uty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The command line checks and the connection options, on the program started as a process.
 */
public class RigaComandoTest
    {
    private String esito(String... argomenti) throws Exception
        {
        File dir = Avvio.cartella();
        // Written first, so the later check proves a rejected run leaves the old acbl in place.
        Files.write(new File(dir, "acbl").toPath(), "vecchio".getBytes());
        String stampa = Avvio.esegui(dir, argomenti);
        assertTrue(stampa, stampa.contains("Utilizzo"));
        assertTrue("il vecchio acbl resta", new File(dir, "acbl").exists());
        return Avvio.leggi(new File(dir, "esito")).trim();
        }

    @Test
    public void argomentiNonValidi() throws Exception
        {
        assertEquals("Numero di argomenti non valido", esito("utente", "password"));
        // "@/manca" becomes a subfolder of the temp folder that does not exist.
        assertEquals("Direttorio Temporaneo non valido", esito("utente", "password", "@/manca"));
        // 31/02 is rejected, not rolled over into March.
        assertEquals("Data inizio non valida", esito("u", "p", "@", "DATADAL=31/02/2020", "DATAAL=01/03/2020"));
        assertEquals("Data fine non specificata", esito("u", "p", "@", "DATADAL=01/03/2020"));
        // A port that is not a number is caught before an empty host is.
        assertEquals("Proxy Port non valida", esito("u", "p", "@", "PROXY=host:porta"));
        assertEquals("Proxy Host non valido", esito("u", "p", "@", "PROXY=:8080"));
        assertEquals("Formato timeout non valido (Intero)", esito("u", "p", "@", "SOTIMEOUT=mille"));
        // with a blank before it, DATADAL is still read: only DATAAL is missing
        assertEquals("Data fine non specificata", esito("u", "p", "@", " DATADAL=01/03/2020"));
        }

    @Test
    public void proxyTimeoutDebug() throws Exception
        {
        // Port 0 takes any free port; the socket listens on loopback only, with a backlog of 5.
        final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final List<String> richieste = Collections.synchronizedList(new ArrayList<String>());
        final List<Socket> aperti = new ArrayList<Socket>();
        new Thread(() -> {
            try {
                while (true)
                    {
                    Socket s = proxy.accept();
                    aperti.add(s);
                    byte[] b = new byte[200];
                    // Reads only the first chunk, up to 200 bytes, and never replies, so the
                    // client's read ends at SOTIMEOUT, 1000 ms. When read returns -1, Math.max
                    // keeps the string empty.
                    int n = s.getInputStream().read(b);
                    richieste.add(new String(b, 0, Math.max(n, 0)));
                    }
                }
            catch (Exception e) {}
            }).start();
        File dir = Avvio.cartella();
        String stampa = Avvio.esegui(dir, "rossi.mario", "Segreta2020", "@", "DATADAL=01/03/2020", "DATAAL=31/03/2020",
            "PROXY=127.0.0.1:"+proxy.getLocalPort(), "SOTIMEOUT=1000", "DEBUG");
        proxy.close();
        // A CONNECT to port 443 shows that HTTPS traffic goes through the proxy as a tunnel.
        assertTrue(richieste.toString(), richieste.get(0).startsWith("CONNECT serviziweb2.inps.it:443 "));
        assertEquals("java.net.SocketTimeoutException: Read timed out", Avvio.leggi(new File(dir, "esito")).trim());
        // DEBUG makes the program print the wire log of what it sends, marked ">>".
        assertTrue(stampa, stampa.contains("wire -  >> \"CONNECT serviziweb2.inps.it:443"));
        }
    }

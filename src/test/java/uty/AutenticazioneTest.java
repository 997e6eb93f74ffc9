/*
 * Checks logging in two ways. profili runs the packaged program in a fresh folder and compares the
 * outcome text, or the acbl row count when no outcome was written. captcha and sessioneAperta
 * build a Connettore in this process and drive it directly. captcha answers the dialog on the
 * Swing thread while autentica runs on its own thread. The expected captcha codes are taken from
 * the lines the service prints, which Avvio collects in registro.
 */
package uty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login branches against the stand-in; the captcha and the open session through Connettore
 * as GetCert joins it.
 */
public class AutenticazioneTest
    {
    /**
     * avviaservizio returns at once once the service is up, so each test class can call it.
     */
    @BeforeClass
    public static void servizio() throws Exception
        {
        Avvio.avviaservizio();
        }

    private String esito(String... argomenti) throws Exception
        {
        File dir = Avvio.cartella();
        Avvio.esegui(dir, argomenti);
        String esito = Avvio.leggi(new File(dir, "esito"));
        // No esito file means the run succeeded, and the result becomes the acbl row count, e.g.
        // "acbl: 1".
        return esito == null ? "acbl: "+Files.readAllLines(new File(dir, "acbl").toPath()).size() : esito.trim();
        }

    @Test
    public void profili() throws Exception
        {
        assertEquals("Autenticazione Fallita", esito("verdi.luca", "sbagliata", "@", "DATADAL=01/03/2020", "DATAAL=31/03/2020"));
        // The right password with no TIPOLOGIA, or with a profile the account lacks, ends with the
        // same message. Only TIPOLOGIA=INTERMEDIARIO logs in.
        assertEquals("Credenziali non valide per la funzione richiesta [AZIENDA, INTERMEDIARIO]",
            esito("verdi.luca", "Verdi123", "@", "DATADAL=01/03/2020", "DATAAL=31/03/2020"));
        assertEquals("Credenziali non valide per la funzione richiesta [AZIENDA, INTERMEDIARIO]",
            esito("verdi.luca", "Verdi123", "@", "DATADAL=01/03/2020", "DATAAL=31/03/2020", "TIPOLOGIA=CITTADINO"));
        assertEquals("acbl: 1", esito("verdi.luca", "Verdi123", "@", "DATADAL=01/03/2020", "DATAAL=31/03/2020", "TIPOLOGIA=INTERMEDIARIO"));
        }

    /** Waits for the captcha dialog to show with its image, and gives it. */
    private CaptchaRequest dialogo() throws Exception
        {
        // Polls 300 times, 100 ms apart, about 30 s. The icon test keeps it from answering before
        // loadimage ran.
        for (int i = 0; i < 300; i++)
            {
            for (Window w : Window.getWindows())
                if (w instanceof CaptchaRequest && w.isShowing() && ((CaptchaRequest) w).jLabel1.getIcon() != null)
                    return (CaptchaRequest) w;
            Thread.sleep(100);
            }
        throw new AssertionError("nessun captcha");
        }

    private String testocaptcha()
        {
        String ultima = "";
        // A synchronized list still needs its lock held while iterating, as
        // Collections.synchronizedList requires.
        synchronized (Avvio.registro)
            {
            for (String riga : Avvio.registro)
                if (riga.startsWith("captcha neri.paola "))
                    ultima = riga.substring(19);
            }
        return ultima;
        }

    private void premi(final CaptchaRequest cr, final Runnable azione) throws Exception
        {
        // Swing components are touched only on the event thread. The method then waits up to 100 ×
        // 50 ms, 5 s, for the dialog to hide.
        SwingUtilities.invokeAndWait(azione);
        for (int i = 0; i < 100 && cr.isShowing(); i++)
            Thread.sleep(50);
        }

    @Test
    public void captcha() throws Exception
        {
        File dir = Avvio.cartella();
        final Connettore c = Avvio.connettore("neri.paola", "Neri456", dir);
        // autentica blocks inside the modal dialog, so it runs on its own thread while this one
        // answers.
        Thread t = new Thread(() -> c.autentica());
        t.start();
        final CaptchaRequest cr = dialogo();
        String primo = testocaptcha();
        // A wrong answer makes ServizioInps draw a new code, so the dialog comes back with
        // different text.
        premi(cr, () -> {cr.jTextField1.setText("sbagliato"); cr.jButton1.doClick();});
        dialogo();
        String secondo = testocaptcha();
        assertNotEquals(primo, secondo);
        // Nuovo captcha gives status 2, which must also bring a fresh code.
        premi(cr, () -> cr.jButton2.doClick());
        dialogo();
        final String terzo = testocaptcha();
        assertNotEquals(secondo, terzo);
        premi(cr, () -> {cr.jTextField1.setText(terzo); cr.jButton1.doClick();});
        // Waits at most 30 s, then judges by fatal rather than by whether the thread ended.
        t.join(30000);
        assertFalse(c.fatal);
        assertNotNull(c.recuperaposizioni().get("04445556667/01"));
        c.spegni();
        // cancel, then closing the window, end the login
        for (final boolean chiudi : new boolean[] {false, true})
            {
            final Connettore a = Avvio.connettore("neri.paola", "Neri456", dir);
            t = new Thread(() -> a.autentica());
            t.start();
            final CaptchaRequest d = dialogo();
            // The dispatched WINDOW_CLOSING reaches the listener that calls chiudi(3), just as
            // Annulla does.
            premi(d, () -> {if (chiudi) d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)); else d.jButton3.doClick();});
            t.join(30000);
            assertTrue(a.fatal);
            assertEquals("Richiesta captcha annullata dall'operatore", Avvio.leggi(new File(dir, "esito")).trim());
            a.spegni();
            }
        }

    @Test
    public void sessioneAperta() throws Exception
        {
        File dir = Avvio.cartella();
        // This login is left open without spegni, so the next one finds an active session and must
        // take the prosegui link, as the last assert checks in registro.
        Avvio.connettore("gialli.marco", "Gialli789", dir).autentica();
        Connettore c = Avvio.connettore("gialli.marco", "Gialli789", dir);
        c.autentica();
        assertFalse(c.fatal);
        assertNotNull(c.recuperaposizioni().get("03334445556/01"));
        c.spegni();
        assertTrue(Avvio.registro.contains("GET /PassiWeb/prosegui"));
        }
    }

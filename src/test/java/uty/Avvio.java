package uty;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import TsBaseInps.GetCert;

/**
 * Test helper: starts the stand-in of the service once for the whole run, and the built program
 * as a process, as its users start it.
 */
public class Avvio
    {
    static final String JAVA = System.getProperty("java.home")+File.separator+"bin"+File.separator+"java";
    /**
     * Every line the service prints, added by the reader thread; hold its lock to iterate.
     */
    static final List<String> registro = Collections.synchronizedList(new ArrayList<String>());
    private static Process servizio;

    /**
     * Both test classes call this before their tests; only the first call starts the process.
     */
    static synchronized void avviaservizio() throws Exception
        {
        if (servizio != null)
            return;
        // The relative path needs the project's root as working directory.
        servizio = new ProcessBuilder(JAVA, "-Djava.awt.headless=true", "stubs/ServizioInps.java").redirectErrorStream(true).start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(servizio.getInputStream(), StandardCharsets.UTF_8));
        // The service ends when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> servizio.destroy()));
        new Thread(() -> {
            // The thread ends at end of stream; read errors are ignored.
            try {for (String riga; (riga = in.readLine()) != null;) registro.add(riga);}
            catch (Exception e) {}
            }).start();
        // Waits up to 600 times 100 ms, about 60 s; a process that dies first throws with its
        // output, one still silent after that returns without error.
        for (int i = 0; i < 600 && !registro.toString().contains("in ascolto"); i++)
            {
            if (!servizio.isAlive())
                throw new IllegalStateException("servizio non avviato: "+registro);
            Thread.sleep(100);
            }
        }

    static File cartella() throws Exception
        {
        return Files.createTempDirectory("getcert").toFile();
        }

    /** A Connettore for the period 01/03/2020-31/03/2020, joined as GetCert joins it. */
    static Connettore connettore(String utente, String password, File dir)
        {
        RigaComando rc = new RigaComando(new String[] {utente, password, dir.getPath(), "DATADAL=01/03/2020", "DATAAL=31/03/2020"},
            false, GetCert.class, "");
        return new Connettore(GetCert.class, rc, new Video(rc));
        }

    /** Runs the jar in the folder dir, "@" in an argument standing for dir, and gives what it printed, standard error last. */
    static String esegui(File dir, String... argomenti) throws Exception
        {
        // The hosts file makes the service's host name resolve as stubs/hosts says, and the trust
        // store accepts its certificate; target/getcert.jar must be built before the tests run.
        List<String> comando = new ArrayList<String>(Arrays.asList(JAVA,
            "-Djdk.net.hosts.file="+new File("stubs/hosts").getAbsolutePath(),
            "-Djavax.net.ssl.trustStore="+new File("stubs/inps.p12").getAbsolutePath(),
            "-Djavax.net.ssl.trustStorePassword=changeit", "-jar", new File("target/getcert.jar").getAbsolutePath()));
        for (String argomento : argomenti)
            comando.add(argomento.replace("@", dir.getPath()));
        File uscita = new File(dir, "uscita.txt"), errori = new File(dir, "errori.txt");
        // The run's working folder is dir, with its output in uscita.txt and errori.txt there.
        Process p = new ProcessBuilder(comando).directory(dir).redirectOutput(uscita).redirectError(errori).start();
        // After 120 s the process is killed; what it printed so far is still returned.
        if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly();
        // Both files are created by the redirects, so neither reads as null.
        return leggi(uscita)+leggi(errori);
        }

    /** The text of a file, or null when it does not exist. */
    static String leggi(File f) throws Exception
        {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        }
    }

package uty;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the reason of a failure to the outcome file, replacing what it held: the Italian text of
 * a TsException, the text of any other exception.
 */
public class Gerrori
    {
    private Throwable errore;
    private Class classe;
    public Gerrori(Throwable t,Class cls)
        {
        errore = t;
        classe = cls;
        }
    public void scrivierrore(String file)
        {
        // Only a TsException gives its bare message; others also give their class, as in
        // "java.net.SocketTimeoutException: Read timed out".
        String motivo = (errore instanceof TsException) ? errore.getMessage() : errore.toString();
        try
            {
            // FileOutputStream replaces the file; when it cannot be written the reason goes to
            // standard error with the class name before it.
            Writer w = new OutputStreamWriter(new FileOutputStream(file),"UTF-8");
            w.write(motivo+"\n");
            w.close();
            }
        catch (IOException io)
            {
            System.err.println(classe.getName()+": "+motivo);
            }
        }
    }

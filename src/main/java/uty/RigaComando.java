/*
 * Parses the command-line arguments of a run into public fields. User, password and a working
 * directory come first by position, and the directory fixes the paths of the dacbl, acbl, filetemp
 * and esito files. Each later argument is read as a DEBUG flag or a KEY=value option for proxy,
 * timeouts, tipologia and a date range, with dates checked by isValidDate. Checks run in order,
 * and the first failure becomes a TsException that is handed to Gerrori together with the esito
 * path before the process exits. On success the acbl, filetemp and esito files are deleted.
 */
package uty;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class RigaComando 
    {
    /**
     * Built only on the error path, from the caught exception and the caller's class.
     */
    private static Gerrori err;
    private static String FS=File.separator;
    public String utente = "";
    public String password = "";
    public String dirtemp = "";
    public String dacbl = "";
    public String acbl = "";
    public String proxyh = "";
    /**
     * Until the working directory is checked and dacbl is tested, any error is reported against
     * this bare relative name.
     */
    public String esito = "esito";
    public String filetemp = "";
    /**
     * Zero means no PROXY option was given; any value Integer.parseInt accepts, including a
     * negative one, is kept as it is.
     */
    public int proxyp = 0;
    public boolean debug = false;
    /**
     * Zero means the option was absent; the same holds for sotimeout.
     */
    public int timeout = 0;
    public int sotimeout = 0;
    /**
     * These stay null unless a valid DATADAL or DATAAL option is given, and the mandatory check
     * below relies on null meaning absent.
     */
    public String dal = null;
    public String al = null;
    public String tipologia = null;
    public RigaComando(String[] argomenti,boolean testdacbl,Class classe,String utilizzo)
        {
        try
            {
            // With fewer than three positional values, user, password or directory would stay
            // unset, so this is rejected before anything else.
            if (argomenti.length < 3)
                throw new TsException(TsException.eErrori.ARGNV);
            utente = argomenti[0];
            password = argomenti[1];
            dirtemp = argomenti[2];
            File testdir = new File(dirtemp);
            if (! testdir.isDirectory())
                throw new TsException(TsException.eErrori.INVALID_DIR);
            dacbl = dirtemp+FS+"dacbl";
            acbl = dirtemp+FS+"acbl";
            filetemp = dirtemp+FS+"filetemp";
            // Only callers passing testdacbl require dacbl to exist, and exists() accepts either a
            // file or a directory.
            if (testdacbl)
                {
                testdir = new File(dacbl);
                if (! testdir.exists())
                    throw new TsException(TsException.eErrori.INVALID_DACBL);
                }
            esito = dirtemp+FS+"esito";
            for (int k=3; k<argomenti.length;k++)
                {
                // Options are matched on the trimmed argument by case-insensitive prefix, so
                // TIMEOUT=30 and timeout=30 both set 30. An argument that matches no branch, or a
                // key without its '=' or ':', is skipped silently.
                String daprocessare = argomenti[k].trim();
                int indiceuguale = daprocessare.indexOf("=");
                int indiceduepunti = daprocessare.indexOf(":");
                if (daprocessare.equalsIgnoreCase("DEBUG"))
                    debug = true;
                else if (daprocessare.toUpperCase().startsWith("PROXY") && indiceduepunti != -1)
                    {
                    // The host is the text between '=' and the first ':', and the port is the
                    // rest. For PROXY=host:8080 the indices are 5 and 10, giving host "host" and
                    // port 8080. A bad port fails before the host is checked.
                    String sproxyhost = daprocessare.substring(indiceuguale+1,indiceduepunti);
                    String sproxyport = daprocessare.substring(indiceduepunti+1);
                    try {proxyp = Integer.parseInt(sproxyport.trim());}
                    catch (Exception t){throw new TsException(TsException.eErrori.INVALID_PPORT);}
                    if (sproxyhost.length() == 0)
                        throw new TsException(TsException.eErrori.INVALID_PHOST);
                    proxyh = sproxyhost.trim();
                    }
                else if (daprocessare.toUpperCase().startsWith("TIMEOUT") && indiceuguale != -1)
                    {
                    try {timeout = Integer.parseInt(daprocessare.substring(indiceuguale+1));}
                    catch (Exception t){throw new TsException(TsException.eErrori.TIMEOUT_NOT_NUMERIC);}
                    }
                else if (daprocessare.toUpperCase().startsWith("SOTIMEOUT") && indiceuguale != -1)
                    {
                    try {sotimeout = Integer.parseInt(daprocessare.substring(indiceuguale+1));}
                    catch (Exception t){throw new TsException(TsException.eErrori.TIMEOUT_NOT_NUMERIC);}
                    }
                else if (daprocessare.toUpperCase().startsWith("TIPOLOGIA") && indiceuguale != -1)
                    tipologia = daprocessare.substring(indiceuguale+1);                                                
                else if (daprocessare.toUpperCase().startsWith("DATADAL") && indiceuguale != -1)
                    {
                    // The stored value is the raw text after '=', while isValidDate trims its own
                    // copy before checking it.
                    if (! isValidDate(daprocessare.substring(indiceuguale+1)))
                        throw new TsException(TsException.eErrori.INVALID_DATE_DAL);
                    dal = daprocessare.substring(indiceuguale+1);
                    }
                else if (daprocessare.toUpperCase().startsWith("DATAAL") && indiceuguale != -1)
                    {
                    if (! isValidDate(daprocessare.substring(indiceuguale+1)))
                        throw new TsException(TsException.eErrori.INVALID_DATE_AL);
                    al = daprocessare.substring(indiceuguale+1);
                    }
                }
//controlli campi obbligatori
            if (classe.getCanonicalName().equals("TsBaseInps.GetCert"))
                {
                if (dal == null)
                    throw new TsException(TsException.eErrori.NO_DATE_DAL);
                if (al == null)
                    throw new TsException(TsException.eErrori.NO_DATE_AL);
                }
            // Removes output left by an earlier run; File.delete returns false without throwing
            // when the file is absent.
            testdir = new File(acbl);
            testdir.delete();
            testdir = new File(filetemp);
            testdir.delete();
            testdir = new File(esito);
            testdir.delete();
            }
        catch (TsException t)
            {
            // After the usage text is printed, the process ends with status 0, so the failure does
            // not show in the exit code.
            err = new Gerrori(t,classe);
            err.scrivierrore(esito);
            System.out.println(utilizzo);
            System.exit(0);
            }
        }
    /**
     * The trimmed text must have the pattern's 10 characters, so 1/2/2020 is refused before
     * parsing. Strict parsing then refuses impossible dates such as 31/02/2020, and a null input
     * returns false.
     */
    public boolean isValidDate(String inDate) 
        {
        if (inDate == null)
          return false;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        if (inDate.trim().length() != dateFormat.toPattern().length())
          return false;
        dateFormat.setLenient(false);
        try 
        {
          //parse the inDate parameter
          dateFormat.parse(inDate.trim());
        }
        catch (ParseException pe) 
        {
          return false;
        }
        return true;
        }
    }

/*
 * Defines the checked exception used to report failures, each raised with a constant from its
 * eErrori enum. The constructor turns that constant into a fixed Italian message kept in smotivo.
 * getMessage returns that text instead of the Throwable detail, and setMessage lets a caller
 * replace it after construction.
 */
package uty;

public class TsException extends  Exception
    {
    /**
     * Each constant names one kind of failure. RigaComando raises the argument, directory, proxy,
     * timeout and date ones while it parses the command line.
     */
    public enum eErrori {GENERICO,ARGNV,INVALID_DIR,INVALID_DACBL,INVALID_PHOST,INVALID_PPORT
                        ,AUTHFAIL,NOFORM,NOTODO,INVALIDOPEN_ACBL,WRITEOUT,CLOSEOUT,TIMEOUT_NOT_NUMERIC
                        ,INVALID_DATE_DAL,INVALID_DATE_AL,NO_DATE_DAL,NO_DATE_AL,NODELEGA
                        ,ERROR_IMPOSTAZIONE_AZIENDA,ERROR_DETERMINAZIONE_AZIENDA,INVALID_USER
                        ,NOFORMACTION,NORMALIZE_ERROR,ELEMENT_NOT_FOUND
                        ,NO_CAPTCHA_URL,NO_NEW_CAPTCHA,OPERAZIONE_ANNULLATA,NO_IMAGE_CAPTCHA
                        };
    /**
     * This field is public and mutable. It is the only source of the message, because the
     * constructor never passes text to the Exception superclass.
     */
    public String smotivo;
    public TsException(eErrori errore)
        {
        // Every constant listed in eErrori has a case here. A constant added without a case leaves
        // smotivo null, and a null argument makes the switch throw NullPointerException.
        switch (errore)
            {
            case GENERICO:
                smotivo = "Errore generico";
                break;
            case ARGNV:
                smotivo = "Numero di argomenti non valido";
                break;
            case INVALID_DIR:
                smotivo = "Direttorio Temporaneo non valido";
                break;
            // RigaComando raises this when the caller asked for the test and dacbl does not exist
            // in the working directory.
            case INVALID_DACBL:
                smotivo = "File \"dacbl\" non trovato";
                break;
            case INVALID_PHOST:
                smotivo = "Proxy Host non valido";
                break;
            case INVALID_PPORT:
                smotivo = "Proxy Port non valida";
                break;
            case AUTHFAIL:
                smotivo = "Autenticazione Fallita";
                break;
            case NOFORM:
                smotivo = "Impossibile recuperare form";
                break;    
            case NOTODO:
                smotivo = "Nessuna operazione da eseguire";
                break;
            case INVALIDOPEN_ACBL:
                smotivo = "Impossibile aprire file di uscita \"acbl\"";
                break;
            case WRITEOUT:
                smotivo = "Errore scrittura file uscita \"acbl\"";
                break;
            case CLOSEOUT:
                smotivo = "Errore Chiusura file uscita \"acbl\"";
                break;               
            // Both the TIMEOUT and SOTIMEOUT options raise this, so the message does not say which
            // of them failed.
            case TIMEOUT_NOT_NUMERIC:
                smotivo = "Formato timeout non valido (Intero)";
                break;
            case INVALID_DATE_DAL:
                smotivo = "Data inizio non valida";
                break;
            case INVALID_DATE_AL:
                smotivo = "Data fine non valida";
                break;
            // RigaComando raises these two when the caller is TsBaseInps.GetCert and the DATADAL
            // or DATAAL option is missing.
            case NO_DATE_DAL:
                smotivo = "Data inizio non specificata";
                break;
            case NO_DATE_AL:
                smotivo = "Data fine non specificata";
                break;
            case NODELEGA:
                smotivo = "Elenco deleghe non trovato o nessuna delega presente";
                break;
            case ERROR_IMPOSTAZIONE_AZIENDA:
                smotivo = "Errore in fase di impostazione azienda";
                break;
            case ERROR_DETERMINAZIONE_AZIENDA:
                smotivo = "Errore determinazione dati Aziendali";
                break;
            case INVALID_USER:
                smotivo = "Credenziali non valide per la funzione richiesta";
                break;
            case NOFORMACTION:
                smotivo = "Action non trovato";
                break;
            case NORMALIZE_ERROR:
                smotivo = "Errore normalizzazione url";
                break;
            case ELEMENT_NOT_FOUND:
                smotivo = "Elemento non trovato";
                break;
            case NO_CAPTCHA_URL:
                smotivo = "Url captcha non trovato";
                break;
            case NO_NEW_CAPTCHA:
                smotivo = "Url new captcha non trovato";
                break;
            case OPERAZIONE_ANNULLATA:
                smotivo = "Richiesta captcha annullata dall'operatore";
                break;
            case NO_IMAGE_CAPTCHA:
                smotivo = "Impossibile recuperare immagine captcha";
                break;
            }
		}
    /**
     * Overridden so that toString and printed stack traces show the text chosen from the enum, not
     * null.
     */
    @Override
    public String getMessage()
        {
        return smotivo;
        }
	/**
	 * Overwrites the text chosen by the constructor, so later getMessage calls return the new
	 * value.
	 */
	public void setMessage(String messaggio)
		{
		smotivo = messaggio;
		}
    }

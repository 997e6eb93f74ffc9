package uty;

import java.net.URI;

/**
 * Helpers on the links of the page that Connettore has just read.
 */
public class ElementUty
    {
    /**
     * Gives the absolute URL of href, resolved against the URL of the page just read.
     */
    public static String normalizzarichiesta(Connettore c,String href) throws TsException
        {
        try
            {
            // href is trimmed because blanks make URI parsing fail; any failure, a null href or
            // referer included, becomes NORMALIZE_ERROR.
            return new URI(c.referer).resolve(href.trim()).toString();
            }
        catch (Exception t)
            {
            throw new TsException(TsException.eErrori.NORMALIZE_ERROR);
            }
        }
    }

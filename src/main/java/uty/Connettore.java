/*
 * Runs a scripted session against a web portal. It logs in with a form post, gets through any
 * profile-choice and captcha pages, and selects a delegated company. It then searches certificates
 * for a date range and saves the downloaded PDF and XML files under rc.dirtemp. Every request goes
 * through generaget or generapost, which run on one shared client and context and then call
 * elaboraentity. That method records the referer and the download name from Content-Disposition.
 * It parses HTML or script bodies into s and leaves any other body in entity for scrivifile. Each
 * public step reads the page the previous request left in s, so callers must order them:
 * authentication first, then company choice, then searches, and spegni last because it shuts the
 * client down. The client, last response and request objects are static and so are shared by every
 * instance; most failures are written through Gerrori and flagged in fatal instead of being
 * thrown.
 */
package uty;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.FormControl;
import net.htmlparser.jericho.FormControlType;
import net.htmlparser.jericho.Source;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import uty.TsException.eErrori;

public class Connettore {
    /**
     * Used to join rc.dirtemp with the names of downloaded files.
     */
    public String FS=File.separator; //separatore di path
    private Class localclasse = getClass();
    /**
     * Static, so it is overwritten by every failure reported by any instance.
     */
    private static Gerrori err;
    /**
     * Set by the three-argument constructor and handed to every Gerrori created afterwards.
     */
    private static Class classe;
    /**
     * Static and rebuilt by each three-argument construction, so the most recent instance's
     * settings apply to all instances.
     */
    private static DefaultHttpClient httpclient;
    /**
     * Last response received; elaboraentity and eseguimetodopost both read it.
     */
    private static HttpResponse response;
    private static HttpGet httpget;
    private static HttpPost httppost;
    private static RigaComando rc;
    /**
     * Content-Disposition headers of the last response, examined by elaboraentity.
     */
    private static Header[] cd;
    /**
     * Per-instance context; after each execute it holds the target host and request, which
     * elaboraentity reads to rebuild the URL just fetched.
     */
    private HttpContext localContext = new BasicHttpContext();
    public HttpHost targethost ;
    public HttpUriRequest req;
    /**
     * URL of the page a public step last reached, refreshed after each request those steps make.
     */
    public String location;
    /**
     * Body of the last response only when it was not HTML or script; null when the body was parsed
     * into s or there was none.
     */
    public HttpEntity entity;
    /**
     * Parsed page from the last HTML or script response; null after a response of any other type.
     */
    public Source s;
    /**
     * Content type of the last body; empty when the header is absent and null when there is no
     * body.
     */
    public String ct;
    /**
     * Reduced file name from Content-Disposition; null when the header is absent, so a non-null
     * value marks a download.
     */
    public String cdfn;
    /**
     * Reset at the start of each public step and set to true when that step fails.
     */
    public boolean fatal;
    /**
     * Full URL of the previous request; it is sent as the Referer header on the next one.
     */
    public String referer=null;
    /**
     * Company accepted by the last successful impostaazienda. When non-null, a change of
     * delegation is requested before another selection, and it prefixes every saved file name.
     */
    public String azienda=null;
    public String xmlfile="";
    public String pdffile="";
    /**
     * Every service endpoint below is built by appending a command to this base.
     */
    public String urlbase="https://serviziweb2.inps.it/CertificatiMediciPIWWeb";
    public String autpage="https://serviziweb2.inps.it/PassiWeb/CheckLogin";
    public String impazienda=urlbase+"/attivaMain?cmd=selezionatoDelega";
    public String ricercaperiodo=urlbase+"/attivaMain?cmd=immessoPeriodo";
    public String elencoxml=urlbase+"/attivaMain?cmd=listaXML";
    public String elencopdf=urlbase+"/attivaMain?cmd=stampaLista";
    public String dettcert=urlbase+"/attivaMain?cmd=selezionatoCertificato";
    public String cambiodelega=urlbase+"/attivaMain?cmd=cambiaDelega";
    public String stampacert=urlbase+"/attivaMain?cmd=stampaCertificatoV2";
    public String logout="https://serviziweb2.inps.it/PassiWeb/jsp/logout.jsp?S=S";
    public String logoutcert=urlbase+"/attivaMain?cmd=uscita";
    /**
     * Receives progress messages through videolog.
     */
    private Video vi;

    /**
     * Sets no static state; methods using httpclient or rc depend on an earlier three-argument
     * construction.
     */
    public Connettore() {
    }
    
    /**
     * Builds the shared client with a TLSv1.2 socket factory, a retry handler, a fresh cookie
     * store, and optional timeouts and proxy taken from rc.
     */
    public Connettore(Class cls, RigaComando riga, Video video) {

        classe = cls;
        rc = riga;
        vi=video;
        // Routes commons-logging to SimpleLog and sets the org.apache.http loggers to debug level.
        if (rc.debug) {
            System.setProperty("org.apache.commons.logging.Log",
                    "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty(
                    "org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
        }
        // These params are given to both the connection manager and the client.
        HttpParams param = new BasicHttpParams();
            param.setParameter("http.protocol.allow-circular-redirects", true);
            param.setParameter("http.useragent","Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.110 Safari/537.36" );
        // Create and initialize scheme registry 
        SchemeRegistry sr = new SchemeRegistry();
        try {
            // Passing nulls to init uses the JVM default key managers, trust managers and random
            // source.
            SSLContext ctxa = SSLContext.getInstance("TLSv1.2");
          ctxa.init(null, null, null);
            SSLSocketFactory ssfa = new SSLSocketFactory(ctxa);
            sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            sr.register(new Scheme("https", ssfa, 443));
        } catch (NoSuchAlgorithmException ex) {            
            err = new Gerrori(ex, cls);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        } catch (KeyManagementException ex) {
            err = new Gerrori(ex, cls);
            err.scrivierrore(rc.esito);
            System.exit(-1);
        }
         
        // SingleClientConnManager manages a single connection, so requests run one after another
        // on the shared client.
        ClientConnectionManager ccm = new SingleClientConnManager(param, sr);
        httpclient = new DefaultHttpClient(ccm, param);
        // Retries a failed request up to three times; true also allows retrying requests that were
        // already sent.
        httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
        httpclient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
        // getParams returns the params passed to the constructor, so this replaces the agent
        // string set above.
        httpclient.getParams().setParameter("http.useragent", "Mozilla/5.0 (Windows NT 5.0; rv:12.0) Gecko/20100101 Firefox/12.0");
        httpclient.setCookieStore(new BasicCookieStore());
        // Zero or a negative value keeps the library default.
        if (rc.timeout>0) {
            settatimeout(rc.timeout);
        }
        if (rc.sotimeout>0) {
            settasotimeout(rc.sotimeout);
        }
        // A proxy is used only when the host is non-blank and the port is non-zero.
        if (!rc.proxyh.trim().equals("") && rc.proxyp !=0) {
            //Settare i parametri dell'host e porta proxy
            HttpHost hcProxyHost = new HttpHost(rc.proxyh, rc.proxyp);
            //aggiunta dell'host come proxy alla configurazione della connessione HTTP
            httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, hcProxyHost);
        }
            
     }

    /**
     * Connection timeout in milliseconds, applied to the shared client's params.
     */
    public void settatimeout(int msec) {
        HttpParams p = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(p, msec);
    }

    /**
     * Socket read timeout in milliseconds, applied to the shared client's params.
     */
    public void settasotimeout(int msec) {
        HttpParams p = httpclient.getParams();
        HttpConnectionParams.setSoTimeout(p, msec);
    }
    /**
     * True when any cookie in the shared store has the given name, compared ignoring case; an
     * empty store gives false.
     */
    private boolean trovacookie(String cookie){
    List<Cookie> cookies = httpclient.getCookieStore().getCookies();
    if (cookies.isEmpty()) {
        return false;
    } else {
        for (int i = 0; i < cookies.size(); i++) {
           if (cookies.get(i).getName().equalsIgnoreCase(cookie)){
                return true;
           }
        }
    }
        return false;
    }
    /**
     * Requests the service logout and then the portal logout. Errors are printed and ignored so
     * the shutdown still runs, and after it the shared client can send no more requests.
     */
    public void spegni(){
        try {
        generaget(this.logoutcert);
        generaget(this.logout);
            } catch (Throwable t) {
            t.printStackTrace();    }
        // When HttpClient instance is no longer needed,
        // shut down the connection manager to ensure
        // immediate deallocation of all system resources
        httpclient.getConnectionManager().shutdown();
        
    }
    /**
     * Sends the pairs as a UTF-8 form body, with the previous URL as Referer.
     */
    public void generapost(String Url, List<NameValuePair> nvps) throws IOException{
            httppost = new HttpPost(Url);
            httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
        if (referer !=  null)
            httppost.addHeader("Referer",referer);
        eseguimetodopost();
    }
    /**
     * Plain GET, sending the previous URL as Referer when one is known.
     */
    public void generaget(String Url) throws IOException{
        httpget = new HttpGet(Url);
        if (referer !=  null)
            httpget.addHeader("Referer",referer);
        eseguimetodoget();
    }
    /**
     * The query string is encoded the same way as a form body; for example, the pairs a=1 and b="x
     * y" give "?a=1&b=x+y".
     */
    public void generaget(String Url, List<NameValuePair> nvps) throws IOException{
        httpget = new HttpGet(Url+"?"+EntityUtils.toString(new UrlEncodedFormEntity(nvps, HTTP.UTF_8)));
        if (referer !=  null)
            httpget.addHeader("Referer",referer);
        eseguimetodoget();
    }
    /**
     * Follows a 302 answer to a POST with a GET to the first Location header.
     */
    private void eseguimetodopost() throws IOException {
        response = httpclient.execute(httppost,localContext);
        elaboraentity();
        if(response.getStatusLine().getStatusCode()==HttpStatus.SC_MOVED_TEMPORARILY){
            Header[] locations = response.getHeaders("Location");
                
                // The redirect body is consumed to release the connection before the follow-up GET
                // reuses it.
                if (entity!=null) {
                    entity.consumeContent();
                }
                // The follow-up GET overwrites s, entity, cdfn and referer with the redirected
                // page.
                if (locations.length>0)
                    generaget(locations[0].getValue());
                
        }
    }
    private void eseguimetodoget() throws IOException {
        response = httpclient.execute(httpget,localContext);
        elaboraentity();
    }
/**
 * @throws java.io.IOException
 */
public void elaboraentity() throws IOException {
    targethost = (HttpHost) localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
    req=(HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);
    referer=targethost.toURI()+req.getURI();
        // Cleared first so that no value from an earlier response survives into this one.
        s=null;
        ct=null;
        cdfn=null;
        cd = response.getHeaders("Content-Disposition");
        if (cd.length>0) {
            // A header value such as "attachment; filename=c.pdf" parses into element name
            // "attachment" with a null value, so the filename parameter supplies "c.pdf".
            if(cd[0].getElements()[0].getValue()!=null)
                cdfn=cd[0].getElements()[0].getValue();
            else if(cd[0].getElements()[0].getParameterByName("filename")!=null
                    && cd[0].getElements()[0].getParameterByName("filename").getValue()!=null)
                cdfn=cd[0].getElements()[0].getParameterByName("filename").getValue();
            else
                cdfn="Unknown";
            // Keeps only the last path segment, so a server-sent name cannot place the file
            // outside the target folder.
            cdfn=nomesemplice(cdfn);
        }
        entity = response.getEntity();
        if (entity!=null) {
            if (entity.getContentType()!=null)
                ct=entity.getContentType().getValue();
            else
                ct="";
            
        // Only HTML and script bodies are buffered and parsed. Setting entity to null makes
        // scrivifile write the page text from s instead.
        if (ct.startsWith("text/html")
        || (ct.startsWith("application/x-javascript"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            entity.writeTo(out);
            s = new Source(new ByteArrayInputStream(out.toByteArray()));
            out.close();
            entity=null;
        }
        }    
}
    /**
     * Returns the text after the last '/' or '\'; for example, "a/b\c.pdf" gives "c.pdf". An empty
     * result, ".", or ".." becomes "Unknown".
     */
    private static String nomesemplice(String nome){
        String n = nome.substring(Math.max(nome.lastIndexOf('/'), nome.lastIndexOf('\\')) + 1);
        if (n.equals("") || n.equals(".") || n.equals(".."))
            return "Unknown";
        return n;
    }
    /**
     * Returns the id, name, action and method attributes of the element with that id in s, or null
     * when s has no such element; a missing attribute is stored as a null value.
     */
    public TreeMap recuperaform(String idform){
        TreeMap mdiv;
        mdiv=new TreeMap();
        Element ediv= s.getElementById(idform);
        if (ediv == null )
            return null;
        mdiv.put("id",ediv.getAttributeValue("id"));
        mdiv.put("name",ediv.getAttributeValue("name"));
        mdiv.put("action",ediv.getAttributeValue("action"));
        mdiv.put("method",ediv.getAttributeValue("method"));
        return mdiv;
        }
    /**
     * Deletes any existing file at that path and then writes either the streamed entity or the
     * text of the parsed page. Any failure is written to rc.esito and ends the process with status
     * 0.
     */
    public void scrivifile(String nomefile){
        
        File delfile =new File(nomefile);
        delfile.delete();
        int count=0;
        final byte[] bytes=new byte[512];
        FileOutputStream fout=null;
        BufferedInputStream br = null;
        try {
            fout= new FileOutputStream(nomefile);
            if (entity!=null)
                entity.writeTo(fout);
            else{
                // The parsed page's text is encoded as ISO-8859-1 before being copied.
                br = new BufferedInputStream(new ByteArrayInputStream(s.toString().getBytes("ISO-8859-1")));
                count = br.read(bytes);
                // Copies in 512-byte chunks until read returns -1.
                while (count != -1 && count <= bytes.length) {
                    fout.write(bytes, 0, count);
                    count = br.read(bytes);
                }
                if (count != -1) {
                    fout.write(bytes, 0, count);
                }
                br.close();
            }
            fout.flush();
            fout.close();
            } catch (Throwable t) {
                t.printStackTrace();
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            System.exit(0);
            }

    }
    
    /**
     * Posts the credentials and handles an already-active-session page, a profile choice and
     * captcha rounds. It then requires a session cookie; any failure is written to rc.esito and
     * sets fatal instead of being thrown.
     */
    public void autentica(){
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("utente", rc.utente));
        nvps.add(new BasicNameValuePair("password", rc.password));
        nvps.add(new BasicNameValuePair("uri", urlbase+"/index.jsp?S=S"));
        nvps.add(new BasicNameValuePair("S", "S"));
        nvps.add(new BasicNameValuePair("srcPortal", "null"));
        nvps.add(new BasicNameValuePair("Submit", " Invia "));
        fatal=false;
        vi.videolog("Autenticazione in corso");
        try {
	generapost(autpage, nvps);
        location = targethost.toURI() + req.getURI();
        Element d = null;
        String u = null;
        // The link onward is looked for either in the logout_contenitorePrincipale container or,
        // when a notice says the session was closed automatically, in the first
        // login_paragrafo_secondario block.
        d = s.getElementById("logout_contenitorePrincipale");
        if (d == null) {
        List<Element> forte = s.getAllElementsByClass("feedback_box_informazione_forte_text");
            for (Element fe : forte) { 
                if (fe.getTextExtractor().toString().trim().contains("stata chiusa automaticamente")){
                    List<Element> divs = s.getAllElementsByClass("login_paragrafo_secondario");
                    d = divs.get(0);
                    break;
                }
            }
        }
            
        if(d !=null){
            vi.videolog("Rilevata sessione attiva..");
            List<Element> as=d.getAllElements("a");
            // The link text is matched ignoring case. Its href passes through
            // ElementUty.normalizzarichiesta before the GET, and without a match no request is
            // made.
            for (Element a : as) 
                if(a.getTextExtractor().toString().equalsIgnoreCase("Prosegui per il servizio richiesto")){
                    u=ElementUty.normalizzarichiesta(this, a.getAttributeValue("href"));
                    break;
                }
            if (u!=null){
            generaget(u);
            }
        }
            // The list is reused for the profile form's fields.
            nvps.clear();
            String action="";
            Element sceltaprofilo = null;
            if ((sceltaprofilo = s.getElementById("sceltaProfilo")) != null) {
                vi.videolog("Scelta profilo");
                ElementAttr ea=new ElementAttr(sceltaprofilo);
                if (!ea.haveattr("action") ) 
                    throw new TsException(eErrori.NOFORMACTION);
                action=ea.getattributo("action");
                if (!action.startsWith("http"))
                    action=targethost.toURI() + action;
                List<FormControl> fc=sceltaprofilo.getFormControls();
                List<String> tipologia = new ArrayList<String>();
                String valore="";
                for (FormControl fcc : fc) {
                        // Option values that are null, blank or CITTADINO (trimmed, case ignored)
                        // are skipped. For example, options "", "CITTADINO", "A" and "B" leave [A,
                        // B], so rc.tipologia must equal one of them or INVALID_USER lists both.
                        if (fcc.getFormControlType() == FormControlType.SELECT_SINGLE ){
                        for (Iterator i = fcc.getOptionElementIterator(); i.hasNext();) {
                            Element opt=(Element) i.next();
                            valore=opt.getAttributeValue("value");
                            if (valore != null)
                                if (!valore.trim().equals("")) //se la tipologia è impostata
                                    if (!valore.trim().equalsIgnoreCase("CITTADINO"))  //se non è il profilo cittadino
                                        tipologia.add(valore);
                        }
                        if (tipologia.isEmpty()) 
                            throw new TsException(eErrori.INVALID_USER);
                        else if (tipologia.size() > 1 ) { //più di una scelta
                            if (rc.tipologia==null) {
                                TsException ts = new TsException(eErrori.INVALID_USER);
                                ts.setMessage(ts.getMessage()+" "+
                                tipologia.toString());
                            throw ts;
                            } else if (tipologia.contains(rc.tipologia)) {
                                valore=tipologia.get(tipologia.indexOf(rc.tipologia));
                            } else {
                                TsException ts = new TsException(eErrori.INVALID_USER);
                                ts.setMessage(ts.getMessage()+" "+
                                tipologia.toString());
                                throw ts;
                            }
                        } else
                            valore=tipologia.get(0);
                        nvps.add(new BasicNameValuePair(fcc.getName(), valore));

                            
                        } else 
                            if (!fcc.getValues().isEmpty())
                                nvps.add(new BasicNameValuePair(fcc.getName(), fcc.getValues().get(0)));
                    
                }
            generapost(action, nvps);
            }
            // The profile post may answer with a captcha page that reuses the sceltaProfilo form
            // id.
            checkcaptcha();
            // Success requires at least one of the two session cookies in the store.
            if (!trovacookie("newSCCS") & !trovacookie("newSCCSPS")) {
                vi.videolog("Autenticazione Fallita.");
                throw new TsException(eErrori.AUTHFAIL);

            }
        } catch (TsException ts) {
            err = new Gerrori(ts, classe);
            err.scrivierrore(rc.esito);
            fatal = true;

        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;

         } catch (Throwable t) {
            err = new Gerrori(t, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
        } 
    }
    /**
     * Repeats while the current page has a sceltaProfilo form. Each round fetches the captcha
     * image and shows it in a CaptchaRequest. Status 1 posts the hidden fields plus the typed
     * text, 2 follows the switchprofile link for a new image, and 3 aborts the operation.
     */
    private void checkcaptcha() throws TsException, IOException{
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            String action="";
         Element sceltaprofilo = null;
         CaptchaRequest cr=new CaptchaRequest(new Frame(), true);
       while ((sceltaprofilo = s.getElementById("sceltaProfilo")) != null) {
           nvps.clear();
           vi.videolog("Scelta profilo Captcha");
                ElementAttr ea=new ElementAttr(sceltaprofilo);
                if (!ea.haveattr("action") ) 
                    throw new TsException(eErrori.NOFORMACTION);
                action=ea.getattributo("action");
                if (!action.startsWith("http"))
                    action=targethost.toURI() + action;
                List<FormControl> fc=sceltaprofilo.getFormControls();
                for (FormControl fcc : fc) {
                  // Only hidden fields are kept; the captcha answer is added separately in the
                  // status 1 branch.
                  if (fcc.getFormControlType() == FormControlType.HIDDEN)     
                        nvps.add(new BasicNameValuePair(fcc.getName(), fcc.getValues().get(0)));
                }

                    // The first img whose src contains "captcha?time" (case ignored) is the image
                    // to fetch; its relative path is made absolute with the host.
                    List<Element>  captchasrcs = sceltaprofilo.getAllElements("img");
                    String urlcaptcha = null;
                    for (Element e : captchasrcs) 
                    if (e.getAttributeValue("src") !=null )
                    if (e.getAttributeValue("src").toLowerCase().contains("captcha?time")){
                         urlcaptcha=e.getAttributeValue("src");
                         if (!urlcaptcha.startsWith("http"))
                             urlcaptcha=targethost.toURI() + urlcaptcha;
                    break; }
                    if (urlcaptcha == null)
                        throw new TsException(eErrori.NO_CAPTCHA_URL);

                    String newcaptcha=null;
                    List<Element>nce = sceltaprofilo.getAllElements("a");
                    for (Element e : nce) 
                    if (e.getAttributeValue("href") !=null )
                    if (e.getAttributeValue("href").toLowerCase().contains("switchprofile?")){
                         newcaptcha=e.getAttributeValue("href");
                         if (!newcaptcha.startsWith("http"))
                             newcaptcha=targethost.toURI() + newcaptcha;
                    break;                        
                     }
                    if (newcaptcha == null)
                        throw new TsException(eErrori.NO_NEW_CAPTCHA);

                    // An image response is not parsed, so its body stays in entity for the dialog
                    // to read.
                    generaget(urlcaptcha);
                    if (entity ==null)
                        throw new TsException(eErrori.NO_IMAGE_CAPTCHA);
                    cr.loadimage(entity.getContent());
                    // Status and text are reset so that an answer from a previous round is not
                    // reused.
                    cr.setStatus(0);
                    cr.setCaptcha("");
                    cr.setVisible(true);
                    switch(cr.getStatus()){
                        case 1:
                            nvps.add(new BasicNameValuePair("captcha", cr.getCaptcha()));
                            generapost(action, nvps);
                            break;
                        case 2:
                            generaget(newcaptcha);
                            break;
                        case 3:
                            throw new TsException(eErrori.OPERAZIONE_ANNULLATA);
                                    
                    }
                    
       }                            

    }

    /**
     * Maps each option value of the first select named DatiDelega in s to its text; on duplicate
     * values the later text wins. With no options, NODELEGA is written, fatal is set and null is
     * returned.
     */
    public HashMap<String,String> recuperaposizioni(){
        fatal=false; 
        HashMap ritorno=new HashMap();
        List<Element> Selects = s.getAllElements("select");
        List<Element> Options = new ArrayList<Element>();
        for (Element Select:Selects) 
            if ("DatiDelega".equals(Select.getAttributeValue("name")))
                {
                Options=Select.getAllElements("option");
                break;
            }
        try {
            if (Options.isEmpty()) {
                throw new TsException(eErrori.NODELEGA);
            }
            for (Element Option:Options) 
                ritorno.put(Option.getAttributeValue("value").toString(), Option.getTextExtractor().toString());
            if (ritorno.isEmpty()) 
                throw new TsException(eErrori.NODELEGA);
            
        } catch (TsException ts) {
            err = new Gerrori(ts, classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return null;
        } 

        return ritorno;}

    /**
     * When a company was already chosen, the change-delegation page is requested first. The new
     * choice is posted, and it counts as accepted only if the answer has an intestazione1 element;
     * only then is azienda updated.
     */
    public void impostaazienda(String azienda){
        if (this.azienda != null){
            try {
                generaget(cambiodelega);
                location = targethost.toURI() + req.getURI();
            } catch (IOException io) {
                err = new Gerrori(io, classe);
                err.scrivierrore(rc.esito);
                fatal = true;
                return;
            }
        }
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("DatiDelega", azienda));
        fatal=false;
        vi.videolog("Imposto dati azienda "+azienda);
        try {
            generapost(impazienda, nvps);
            location = targethost.toURI() + req.getURI();
            Element intestazione = s.getElementById("intestazione1");
            if (intestazione == null)
                throw new TsException(eErrori.ERROR_IMPOSTAZIONE_AZIENDA);
            
        } catch (TsException ts) {
            err = new Gerrori(ts, classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return;

        } catch (IOException io) {
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal=true;
            return; 
        } 
        this.azienda=azienda;
    }
    /**
     * Records the company without any request, so the next impostaazienda performs the change step
     * and saved file names use this value.
     */
    public void impostaaziendaa(String azienda) {
        this.azienda=azienda;
    }

    /**
     * Trims and parses as an int; " 12 " gives true, while "1a" or a value beyond int range gives
     * false.
     */
    private boolean isnumeric(String numero){
        try {
            Integer.parseInt(numero.trim());
        } catch (Exception t) {
            return false;
        }
        return true;
    } 


    /**
     * Posts the dal/al period and walks the first table of the elencoCertificati form. For each
     * certificate row it opens the detail, requests the print and saves any returned file, then
     * downloads the XML and PDF lists. It returns one fixed-width record per row, or an empty list
     * when the form or second table is absent.
     */
    public List<String> ricercaperiodo(){
        xmlfile="";
        pdffile="";
        List<String> ritorno=new ArrayList<String>();
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("dal", rc.dal));
        nvps.add(new BasicNameValuePair("al", rc.al));
        List<NameValuePair> nvps1 = new ArrayList<NameValuePair>();
        List<NameValuePair> nvps2 = new ArrayList<NameValuePair>();
        String dettaglio="";
        fatal=false;
        vi.videolog("Avvio ricerca periodo dal  "+rc.dal+ " al "+rc.al);
        try {
            generapost(ricercaperiodo, nvps);
        location = targethost.toURI() + req.getURI();
        Element formelencocertificati = s.getElementById("elencoCertificati");
        if (formelencocertificati ==null)
            return ritorno;
        List<Element> tables = formelencocertificati.getAllElements("table");
        if (tables.size()< 2)
            return ritorno;
        nvps = new ArrayList<NameValuePair>();
        // The list form's hidden fields form the base of every detail post and of both list
        // downloads.
        List<Element> inputs=formelencocertificati.getAllElements("input");
        for (Element input : inputs) 
            if ("hidden".equals(input.getAttributeValue("type")))
                nvps.add(new BasicNameValuePair(input.getAttributeValue("name").trim(), 
                        input.getAttributeValue("value").trim()));
        Element tabella = tables.get(0);
        List<Element> trs=tabella.getAllElements("tr");
        String oldcodfis="";
        for (Element tr : trs) {
            List<Element> tds=tr.getAllElements("td");
            // Rows with fewer than nine cells or a non-numeric first cell, such as headers, are
            // skipped.
            if (tds.size()<9) continue;
            if (!isnumeric(tds.get(0).getTextExtractor().toString())) continue;
            nvps1.clear();
            int progid = Integer.parseInt(tds.get(0).getTextExtractor().toString().trim());
            String numcert=tds.get(1).getTextExtractor().toString().trim();
            String codfis=tds.get(3).getTextExtractor().toString().trim();
            // A cell holding only a double quote repeats the previous row's code.
            if (codfis.equals("\""))
                codfis=oldcodfis;
            else
                oldcodfis=codfis;
            String inimal=tds.get(4).getTextExtractor().toString().trim();
            String finmal=tds.get(5).getTextExtractor().toString().trim();
            String rilmal=tds.get(6).getTextExtractor().toString().trim();
            String tipo=tds.get(8).getTextExtractor().toString().trim();
            // Only the first character of the type is kept.
            if (tipo.length()>1)
                tipo=tipo.substring(0, 1);
            vi.videolog("Recupero dati codice fiscale dipendente : "+codfis);
           nvps1.addAll(nvps);
           nvps1.add(new BasicNameValuePair("numcert",numcert));           
           generapost(dettcert, nvps1);
           location = targethost.toURI() + req.getURI();
            dettaglio="";
           Element formelencocertificato = s.getElementById("singoloCertificato");
           if (formelencocertificato != null) {
               nvps2 = new ArrayList<NameValuePair>();
                inputs=formelencocertificato.getAllElements("input");
                for (Element inputa : inputs) 
                 if ("hidden".equals(inputa.getAttributeValue("type")))
                  nvps2.add(new BasicNameValuePair(inputa.getAttributeValue("name").trim(), 
                        inputa.getAttributeValue("value").trim()));
            
                generapost(stampacert, nvps2);
                location = targethost.toURI() + req.getURI();
                // A file is saved only when the print answer had Content-Disposition. For example,
                // azienda "12/3", codfis "X", numcert "N1", progid 7 and cdfn "c.pdf" give
                // "12_3X_N1_7_c.pdf" in rc.dirtemp.
                if (cdfn != null) {
                    dettaglio=rc.dirtemp+FS+azienda.replaceAll("/", "_")+codfis+"_"+numcert+"_"+progid+"_"+cdfn;
                    vi.videolog("Recupero certificato pdf : "+dettaglio);
                    scrivifile(dettaglio);
                }
           }
           // Fields are padded to widths 4 (zero-filled), 30, 16, 10, 10, 10, 1, 128 and 147,
           // which is 356 characters when every value fits; longer values are not cut. dettaglio
           // stays empty when no PDF was saved.
           ritorno.add(String.format("%04d%-30s%-16s%-10s%-10s%-10s%1s%-128s%-147s",
                   progid,numcert,codfis,inimal,finmal,rilmal,tipo,dettaglio,""));
       
        }
            generapost(elencoxml, nvps);
            location = targethost.toURI() + req.getURI();
            if (cdfn != null) {
                xmlfile=rc.dirtemp+FS+azienda.replaceAll("/", "_")+cdfn;
                // Single and double quotes are removed from the XML path.
                xmlfile=xmlfile.replaceAll("'", "");
                xmlfile=xmlfile.replaceAll("\"", "");
                vi.videolog("Recupero file xml : "+xmlfile);
                scrivifile(xmlfile);
            }

            generapost(elencopdf, nvps);
            location = targethost.toURI() + req.getURI();
            if (cdfn != null) {
                pdffile=rc.dirtemp+FS+azienda.replaceAll("/", "_")+cdfn;
                vi.videolog("Recupero elenco certificati pdf : "+pdffile);
                scrivifile(pdffile);
            }
        } catch (IOException io) {
            io.printStackTrace();
            err = new Gerrori(io, classe);
            err.scrivierrore(rc.esito);
            fatal = true;
        }
    return ritorno;
    }

    /**
     * Collects the trimmed text of every td in the intestazione1 element of the current page. When
     * the element or its cells are missing, the error is written, fatal is set and an empty list
     * is returned.
     */
    public List<String> recuperadatiaziendali(){
        fatal =false;
        List<String> a = new ArrayList<String>();
        try {
        Element intestazione = s.getElementById("intestazione1");
        if (intestazione == null) 
                throw new TsException(eErrori.ERROR_DETERMINAZIONE_AZIENDA);
        List <Element> tds = intestazione.getAllElements("td");
        if (tds.isEmpty()) 
            throw new TsException(eErrori.ERROR_DETERMINAZIONE_AZIENDA);
        for (Element td:tds) {
            a.add(td.getTextExtractor().toString().trim());
        }
        if (a.isEmpty()) 
            throw new TsException(eErrori.ERROR_DETERMINAZIONE_AZIENDA);
        } catch (TsException ts) {
            err = new Gerrori(ts, classe);
            err.scrivierrore(rc.esito);
            fatal=true;
        }
            
    return  a;   
    
}
}

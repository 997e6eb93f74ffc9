// Stand-in of the INPS sick-leave certificate web service (serviziweb2.inps.it), not the real one: JDK only, data from stubs/dati.txt.
// Start from the project's root: java stubs/ServizioInps.java  (port 443 on 127.0.0.1; makes stubs/inps.p12 with keytool when missing)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServizioInps {
    static final String HOST = "https://serviziweb2.inps.it";
    static final String KEYSTORE = "stubs/inps.p12";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final DateTimeFormatter GGMMAAAA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final SecureRandom CASO = new SecureRandom();

    static class Utente {
        String nome, password;
        boolean captcha, aperta;
        List<String> profili, deleghe = new ArrayList<>();
    }

    static class Sessione {
        Utente utente;
        String uri, captcha, azienda;
    }

    static Map<String, Utente> utenti = new HashMap<>();
    static Map<String, String[]> aziende = new LinkedHashMap<>();   // code -> company, header cells
    static List<String[]> certificati = new ArrayList<>();          // code, number, name, fiscal code, start, end, issue, visit, type
    static Map<String, Sessione> sessioni = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String riga : Files.readAllLines(Paths.get("stubs/dati.txt"), StandardCharsets.UTF_8)) {
            String[] c = riga.split("\\|", -1);
            if (c[0].equals("U")) {
                Utente u = new Utente();
                u.nome = c[1];
                u.password = c[2];
                u.captcha = c[3].equals("S");
                u.profili = Arrays.asList(c[4].split(","));
                utenti.put(u.nome, u);
            } else if (c[0].equals("D")) {
                utenti.get(c[1]).deleghe.add(c[2]);
                aziende.put(c[2], (c[2] + ";" + c[3] + ";" + c[4]).split(";"));
            } else if (c[0].equals("C")) {
                certificati.add(Arrays.copyOfRange(c, 1, c.length));
            }
        }
        if (!new File(KEYSTORE).exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "inps",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=serviziweb2.inps.it",
                    "-ext", "SAN=dns:serviziweb2.inps.it", "-storetype", "PKCS12", "-keystore", KEYSTORE,
                    "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(KEYSTORE), PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ServizioInps::gestisci);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Servizio INPS in ascolto su " + server.getAddress());
    }

    static synchronized void gestisci(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = parametri(ex);
            Map<String, String> cookie = new HashMap<>();
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
                for (String c : h.split(";"))
                    if (c.contains("="))
                        cookie.put(c.substring(0, c.indexOf('=')).trim(), c.substring(c.indexOf('=') + 1).trim());
            Sessione login = sessioni.get(cookie.get("JSESSIONID"));
            Sessione servizio = sessioni.get(cookie.get("newSCCS"));   // newSCCS is set only once logged in
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            if (path.equals("/PassiWeb/CheckLogin")) {
                Utente u = utenti.get(p.get("utente"));
                if (u == null || !u.password.equals(p.get("password"))) {
                    html(ex, pagina("Accesso", "<p class=\"errore\">Codice fiscale o PIN errati</p>"));
                    return;
                }
                Sessione s = new Sessione();
                s.utente = u;
                s.uri = p.get("uri");
                String id = Long.toHexString(CASO.nextLong());
                sessioni.put(id, s);
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
                if (u.aperta)
                    html(ex, pagina("Sessione attiva", "<div id=\"logout_contenitorePrincipale\"><p>Risulta una sessione ancora attiva.</p>"
                            + "<a href=\"prosegui\">Prosegui per il servizio richiesto</a></div>"));
                else
                    html(ex, formprofilo(s));
            } else if (path.equals("/PassiWeb/prosegui") && login != null) {
                html(ex, formprofilo(login));
            } else if (path.equals("/PassiWeb/sceltaProfilo") && login != null) {
                if (login.captcha != null && !login.captcha.equals(p.get("captcha"))) {
                    html(ex, formcaptcha(login));
                } else if (login.captcha == null && !login.utente.profili.contains(p.get("profilo"))) {
                    html(ex, pagina("Accesso", "<p class=\"errore\">Profilo non abilitato</p>"));
                } else if (login.captcha == null && login.utente.captcha) {
                    html(ex, formcaptcha(login));
                } else {
                    login.utente.aperta = true;
                    ex.getResponseHeaders().add("Set-Cookie", "newSCCS=" + cookie.get("JSESSIONID") + "; Path=/");
                    ex.getResponseHeaders().add("Location", login.uri);
                    ex.sendResponseHeaders(302, -1);
                    ex.close();
                }
            } else if (path.equals("/PassiWeb/captcha") && login != null && login.captcha != null) {
                BufferedImage img = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 200, 60);
                g.setColor(Color.GRAY);
                for (int i = 0; i < 8; i++)
                    g.drawLine(CASO.nextInt(200), CASO.nextInt(60), CASO.nextInt(200), CASO.nextInt(60));
                g.setColor(Color.BLACK);
                g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 32));
                g.drawString(login.captcha, 20, 42);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                rispondi(ex, "image/png", null, png.toByteArray());
            } else if (path.equals("/PassiWeb/switchProfile") && login != null && login.captcha != null) {
                html(ex, formcaptcha(login));
            } else if (path.equals("/PassiWeb/jsp/logout.jsp")) {
                for (String nome : new String[] {"JSESSIONID", "newSCCS"}) {
                    Sessione s = sessioni.remove(cookie.get(nome));
                    if (s != null)
                        s.utente.aperta = false;
                }
                html(ex, pagina("Uscita", "<p>Sessione terminata</p>"));
            } else if (servizio == null) {
                html(ex, pagina("Accesso", "<form action=\"/PassiWeb/CheckLogin\" method=\"post\">"
                        + "<input name=\"utente\"><input type=\"password\" name=\"password\"></form>"));
            } else {
                servizio(ex, path, p, servizio);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    static void servizio(HttpExchange ex, String path, Map<String, String> p, Sessione s) throws Exception {
        String cmd = path.endsWith("/attivaMain") ? p.getOrDefault("cmd", "") : "";
        String[] azienda = aziende.get(s.azienda);
        if (cmd.equals("selezionatoDelega")) {
            azienda = s.utente.deleghe.contains(p.get("DatiDelega")) ? aziende.get(p.get("DatiDelega")) : null;
            s.azienda = azienda == null ? null : azienda[0];
            StringBuilder b = new StringBuilder();
            if (azienda != null) {
                b.append("<table id=\"intestazione1\"><tr>");
                for (String cella : azienda)
                    b.append("<td>").append(cella).append("</td>");
                b.append("</tr></table>");
            } else
                b.append("<p class=\"errore\">Delega non valida</p>");
            html(ex, pagina("Azienda", b.toString()));
        } else if (cmd.equals("uscita")) {
            sessioni.values().remove(s);
            s.utente.aperta = false;
            html(ex, pagina("Uscita", "<p>Servizio terminato</p>"));
        } else if (azienda == null || cmd.equals("cambiaDelega") || cmd.isEmpty()) {
            StringBuilder b = new StringBuilder("<form action=\"attivaMain?cmd=selezionatoDelega\" method=\"post\"><select name=\"DatiDelega\">");
            for (String codice : s.utente.deleghe)
                b.append("<option value=\"").append(codice).append("\">").append(aziende.get(codice)[1]).append("</option>");
            html(ex, pagina("Scelta delega", b.append("</select></form>").toString()));
        } else {
            List<String[]> elenco = new ArrayList<>();
            String numcert = p.get("numcert");
            LocalDate dal = LocalDate.parse(p.get("dal"), GGMMAAAA), al = LocalDate.parse(p.get("al"), GGMMAAAA);
            for (String[] c : certificati) {
                LocalDate rilascio = LocalDate.parse(c[6], GGMMAAAA);
                if (c[0].equals(s.azienda) && !rilascio.isBefore(dal) && !rilascio.isAfter(al) && (numcert == null || numcert.equals(c[1])))
                    elenco.add(c);
            }
            String nascosti = "<input type=\"hidden\" name=\"dal\" value=\"" + p.get("dal") + "\"><input type=\"hidden\" name=\"al\" value=\""
                    + p.get("al") + "\">";
            if (cmd.equals("immessoPeriodo")) {
                StringBuilder b = new StringBuilder("<form id=\"elencoCertificati\" name=\"elencoCertificati\" action=\"attivaMain\" method=\"post\">");
                b.append(nascosti).append("<table><tr><th>N.</th><th>Certificato</th><th>Nominativo</th><th>Codice fiscale</th><th>Inizio</th>"
                        + "<th>Fine</th><th>Rilascio</th><th>Visita</th><th>Tipo</th></tr>");
                String precedente = "";
                for (int i = 0; i < elenco.size(); i++) {
                    String[] c = elenco.get(i);
                    b.append("<tr><td>").append(i + 1).append("</td>");
                    for (int k = 1; k < 9; k++)
                        b.append("<td>").append(k == 3 && c[3].equals(precedente) ? "\"" : c[k]).append("</td>");
                    b.append("</tr>");
                    precedente = c[3];
                }
                b.append("</table><table><tr><td>Certificati trovati: ").append(elenco.size()).append("</td></tr></table></form>");
                html(ex, pagina("Elenco certificati", b.toString()));
            } else if (cmd.equals("selezionatoCertificato") && numcert != null && !elenco.isEmpty()) {
                html(ex, pagina("Certificato", "<form id=\"singoloCertificato\" action=\"attivaMain\" method=\"post\">" + nascosti
                        + "<input type=\"hidden\" name=\"numcert\" value=\"" + numcert + "\"></form>"));
            } else if (cmd.equals("stampaCertificatoV2") && numcert != null && !elenco.isEmpty()) {
                String[] c = elenco.get(0);
                rispondi(ex, "application/pdf", numcert + ".pdf", pdf("Certificato di malattia n. " + c[1], "Azienda: " + azienda[1] + " " + c[0],
                        "Lavoratore: " + c[2] + " " + c[3], "Prognosi dal " + c[4] + " al " + c[5], "Rilasciato il " + c[6],
                        "Visita: " + c[7] + "  Tipo: " + c[8]));
            } else if (cmd.equals("listaXML")) {
                StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<elencoCertificati azienda=\"" + s.azienda
                        + "\" dal=\"" + p.get("dal") + "\" al=\"" + p.get("al") + "\">\n");
                for (String[] c : elenco)
                    b.append(String.format("<certificato numero=\"%s\" nominativo=\"%s\" codiceFiscale=\"%s\" inizio=\"%s\" fine=\"%s\""
                            + " rilascio=\"%s\" visita=\"%s\" tipo=\"%s\"/>%n", (Object[]) Arrays.copyOfRange(c, 1, 9)));
                rispondi(ex, "text/xml", "elencoCertificati.xml", b.append("</elencoCertificati>\n").toString().getBytes(StandardCharsets.UTF_8));
            } else if (cmd.equals("stampaLista")) {
                List<String> righe = new ArrayList<>();
                righe.add("Elenco certificati " + azienda[1] + " dal " + p.get("dal") + " al " + p.get("al"));
                for (String[] c : elenco)
                    righe.add(c[1] + "  " + c[2] + "  " + c[3] + "  " + c[4] + " - " + c[5] + "  " + c[8]);
                rispondi(ex, "application/pdf", "elencoCertificati.pdf", pdf(righe.toArray(new String[0])));
            } else {
                html(ex, pagina("Errore", "<p class=\"errore\">Richiesta non valida</p>"));
            }
        }
    }

    static String formprofilo(Sessione s) {
        StringBuilder b = new StringBuilder("<form id=\"sceltaProfilo\" name=\"sceltaProfilo\" action=\"/PassiWeb/sceltaProfilo\" method=\"post\">"
                + "<select name=\"profilo\"><option value=\"\"></option><option value=\"CITTADINO\">Cittadino</option>");
        for (String profilo : s.utente.profili)
            b.append("<option value=\"").append(profilo).append("\">").append(profilo).append("</option>");
        return pagina("Scelta profilo", b.append("</select><input type=\"hidden\" name=\"S\" value=\"S\"></form>").toString());
    }

    static String formcaptcha(Sessione s) {
        String lettere = "ABCDEFGHJKLMNPRSTUVWXYZ23456789";
        StringBuilder testo = new StringBuilder();
        for (int i = 0; i < 5; i++)
            testo.append(lettere.charAt(CASO.nextInt(lettere.length())));
        s.captcha = testo.toString();
        System.out.println("captcha " + s.utente.nome + " " + s.captcha);
        long ora = System.currentTimeMillis();
        return pagina("Verifica", "<form id=\"sceltaProfilo\" name=\"sceltaProfilo\" action=\"/PassiWeb/sceltaProfilo\" method=\"post\">"
                + "<input type=\"hidden\" name=\"S\" value=\"S\"><img src=\"/PassiWeb/captcha?time=" + ora + "\">"
                + "<a href=\"/PassiWeb/switchProfile?time=" + ora + "\">Nuovo codice</a><input type=\"text\" name=\"captcha\"></form>");
    }

    static String pagina(String titolo, String corpo) {
        return "<html><head><title>" + titolo + "</title></head><body>" + corpo + "</body></html>";
    }

    static Map<String, String> parametri(HttpExchange ex) throws Exception {
        Map<String, String> p = new HashMap<>();
        String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        for (String coppia : ((query == null ? "" : query) + "&" + corpo).split("&"))
            if (coppia.contains("="))
                p.put(URLDecoder.decode(coppia.substring(0, coppia.indexOf('=')), "UTF-8"),
                        URLDecoder.decode(coppia.substring(coppia.indexOf('=') + 1), "UTF-8"));
        return p;
    }

    static void html(HttpExchange ex, String pagina) throws Exception {
        rispondi(ex, "text/html; charset=UTF-8", null, pagina.getBytes(StandardCharsets.UTF_8));
    }

    static void rispondi(HttpExchange ex, String tipo, String allegato, byte[] corpo) throws Exception {
        ex.getResponseHeaders().add("Content-Type", tipo);
        if (allegato != null)
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + allegato + "\"");
        ex.sendResponseHeaders(200, corpo.length);
        ex.getResponseBody().write(corpo);
        ex.close();
    }

    // A one-page PDF with a line of Helvetica text for each argument.
    static byte[] pdf(String... righe) {
        StringBuilder testo = new StringBuilder("BT /F1 11 Tf 50 800 Td 16 TL\n");
        for (String riga : righe)
            testo.append("(").append(riga.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        testo.append("ET");
        String[] oggetti = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + testo.length() + " >>\nstream\n" + testo + "\nendstream"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < oggetti.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(oggetti[i]).append("\nendobj\n");
        }
        int inizio = b.length();
        b.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(inizio).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}

/*
 * A small working replacement for the app's backend, used by the tests and by the README's start
 * command. It answers the requests the client (data.SearchProvider) makes; all state (sessions, users, saves, leads, branding) is kept
 * in memory, the listings, offices, agents, brands, menu and page templates come from the data
 * directory (system property backend.data, default stubs/backend/data).
 *
 * Endpoints (all GET; ";jsessionid=ID" path parameter, a "jsessionid=ID" query parameter (web page URLs)
 * or the JSESSIONID cookie picks the session):
 *   Image.action             solid-colour PNG (color, width, height, index)
 *   MainMenu.action          branding, main menu (depends on login state) and authentication actions
 *   Search.action            listing search: filters, sort, paging, buildings grouped as locations
 *   LocationView.action      the units of one building, paged
 *   Property.action          one listing in full
 *   RefineSettings.action    the refine options for an application
 *   Share.action             text / share / email texts about a listing
 *   ShareApp.action          text / share / email texts about the app
 *   Listing.action           HTML page of a listing (the shared link)
 *   App.action               HTML page about the app (the shared link)
 *   SaveSearch.action        saves the current search for the session (or its user)
 *   SaveProperty.action      saves a listing as a favourite
 *   SavedList.action         the saves of the session (or its user)
 *   BrokerEmail.action       an e-mail form to a listing's agent or the brand, with the logged-in user's details
 *   TrackLead.action         stores a lead
 *   Leads.action             lists the stored leads (for checking)
 *   Register.action          creates a user and logs the session in; answers the logged-in menu
 *   Authenticate.action      logs the session in; answers the logged-in menu
 *   WebAuthenticate.action   the same, for the web login page
 *   BrandUser.action         gives the session an agent's branding (by agent code)
 *   Page.action              HTML pages: news, login, about, account, rebrand
 *   Area.action              HTML page about a town (listing counts, median price)
 *   OfficeAgentRefine.action the office/agent search screen (towns)
 *   OfficeAgentSearch.action offices and/or agents by name or town
 *   Brokers.action           the offices serving a town
 *   Standardize.action       known addresses/towns matching a raw address
 *   Mortgage.action          mortgage figures for a listing or a town's median price
 *   /maps/api/geocode/json   geocoding replacement: splits the address text into components
 *
 * Run: java -cp <classes> backend.Backend [port]   (default port 8080)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {

    /** One client session. */
    static final class Session {
        final String id;
        volatile User user;
        volatile Data.Brand brand;
        volatile String[] widen; // {"city"|"zip", value} remembered by the last 01006 answer
        volatile List<List<Data.Listing>> found; // the places of the last search, each with its matching units
        final Saves saves = new Saves();

        Session(String id) { this.id = id; }
    }

    static final class User {
        String first, last, phone, email, password;
        final Saves saves = new Saves();
    }

    /** Saved listings (id -> {id, name, address}) and saved searches (name -> {name, searchType, application, parameters}). */
    static final class Saves {
        final Map<String, String[]> properties = new LinkedHashMap<>();
        final Map<String, String[]> searches = new LinkedHashMap<>();

        synchronized void moveTo(Saves other) {
            synchronized (other) {
                other.properties.putAll(properties);
                other.searches.putAll(searches);
            }
            properties.clear();
            searches.clear();
        }

        synchronized String toXml() {
            Xml x = new Xml().open("savedData");
            for (String[] p : properties.values()) x.empty("savedProperty", "id", p[0], "name", p[1], "address", p[2]);
            for (String[] s : searches.values()) x.empty("savedSearch", "name", s[0], "searchType", s[1], "application", s[2], "parameters", s[3]);
            return x.close("savedData").toString();
        }
    }

    /** A parsed request. */
    static final class Req {
        final Map<String, String> q = new LinkedHashMap<>();
        final List<String[]> raw = new ArrayList<>(); // {name, raw value} as received
        final Session session;
        final String base;
        final Double deviceLat, deviceLon;

        Req(String rawQuery, Session session, String base) {
            this.session = session;
            this.base = base;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : pair.substring(eq + 1);
                    raw.add(new String[] {k, v});
                    q.putIfAbsent(k, decode(v));
                }
            }
            Double lat = num("deviceLat"), lon = num("deviceLon");
            deviceLat = lat != null && lon != null ? lat : null;
            deviceLon = deviceLat != null ? lon : null;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                return s;
            }
        }

        /** The trimmed value, "" when absent. */
        String p(String k) { String v = q.get(k); return v == null ? "" : v.trim(); }

        /** The number, or null when absent, empty or not a number. */
        Double num(String k) {
            try {
                double d = Double.parseDouble(p(k).replace(",", ""));
                return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        int integer(String k, int def) { Double d = num(k); return d == null ? def : d.intValue(); }
    }

    /** An answer. */
    static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Resp xml(String inner) {
            String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + inner + "</response>";
            return new Resp(200, "text/xml; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Resp error(String code, String message) { return xml(Xml.error(code, message)); }

        static Resp message(String message) { return xml(new Xml().leaf("message", message).toString()); }

        static Resp html(int status, String html) { return new Resp(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8)); }
    }

    private static final Set<String> NOT_FILTERS = new HashSet<>(Arrays.asList(
            "name", "searchType", "application", "page", "pageSize", "deviceLat", "deviceLon", "guid", "sigId"));

    final Data data;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, User> users = new ConcurrentHashMap<>(); // lower-cased email -> user
    final List<String[]> leads = Collections.synchronizedList(new ArrayList<String[]>());
    private final Search search;
    private final Extras extras;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final SecureRandom random = new SecureRandom();

    private Backend(String host, int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        data = new Data(Paths.get(System.getProperty("backend.data", "stubs/backend/data")));
        search = new Search(data);
        extras = new Extras(this);
        server = HttpServer.create(new InetSocketAddress(host == null || host.isEmpty() ? "127.0.0.1" : host, port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static Backend start(String host, int port) {
        try {
            return new Backend(host, port);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("backend could not start: " + e.getMessage(), e);
        }
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        Backend b = start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend listening on " + b.getBaseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath(), sid = null;
            int semi = path.indexOf(';');
            if (semi >= 0) {
                for (String param : path.substring(semi + 1).split(";")) {
                    if (param.toLowerCase(Locale.ROOT).startsWith("jsessionid=")) sid = param.substring(11);
                }
                path = path.substring(0, semi);
            }
            String query = ex.getRequestURI().getRawQuery(); // a web page's "&{jsessionid}" is a query parameter
            for (String param : query == null ? new String[0] : query.split("&")) {
                if ((sid == null || sid.isEmpty()) && param.startsWith("jsessionid=")) sid = param.substring(11);
            }
            if (sid == null || sid.isEmpty()) sid = cookieSession(ex.getRequestHeaders().getFirst("Cookie"));
            Session s = sid == null ? null : sessions.get(sid);
            boolean fresh = s == null;
            if (fresh) {
                byte[] b = new byte[16];
                random.nextBytes(b);
                StringBuilder id = new StringBuilder();
                for (byte x : b) id.append(String.format("%02X", x));
                s = new Session(id.toString());
                sessions.put(s.id, s);
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            Req r = new Req(ex.getRequestURI().getRawQuery(), s, "http://" + (host == null ? "127.0.0.1:" + getPort() : host) + "/");
            Resp resp;
            try {
                resp = route(path.substring(path.lastIndexOf('/') + 1), path, r);
            } catch (RuntimeException e) {
                e.printStackTrace();
                resp = new Resp(500, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>"
                        + Xml.error("01099", "Server error: " + e) + "</response>").getBytes(StandardCharsets.UTF_8));
            }
            ex.getResponseHeaders().set("Content-Type", resp.type);
            ex.getResponseHeaders().set("jsessionid", s.id);
            if (fresh) ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/");
            boolean noBody = resp.body.length == 0 || ex.getRequestMethod().equalsIgnoreCase("HEAD");
            ex.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(resp.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    /** The JSESSIONID value of a Cookie header (which may be a whole echoed Set-Cookie value). */
    private static String cookieSession(String cookie) {
        if (cookie == null) return null;
        for (String pair : cookie.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase("JSESSIONID")) return pair.substring(eq + 1).trim();
        }
        return null;
    }

    private Resp route(String name, String path, Req r) {
        if (path.equals("/maps/api/geocode/json")) return extras.geocode(r);
        switch (name) {
            case "Image.action": return extras.image(r);
            case "MainMenu.action": return Resp.xml(mainMenu(r) + authenticate(r));
            case "Search.action": return search.search(r);
            case "LocationView.action": return search.location(r);
            case "Property.action": return search.property(r);
            case "RefineSettings.action": return search.refineSettings(r);
            case "Share.action": return extras.share(r);
            case "ShareApp.action": return extras.shareApp(r);
            case "Listing.action": return extras.listingPage(r);
            case "App.action": return extras.appPage(r);
            case "SaveSearch.action": return saveSearch(r);
            case "SaveProperty.action": return saveProperty(r);
            case "SavedList.action": return Resp.xml(saves(r.session).toXml());
            case "BrokerEmail.action": return extras.brokerEmail(r);
            case "TrackLead.action": return trackLead(r);
            case "Leads.action": return leads();
            case "Register.action": return register(r);
            case "Authenticate.action":
            case "WebAuthenticate.action": return authenticateUser(r);
            case "BrandUser.action": return brandUser(r);
            case "Page.action": return extras.page(r);
            case "Area.action": return extras.area(r);
            case "OfficeAgentRefine.action": return extras.officeAgentRefine();
            case "OfficeAgentSearch.action": return extras.officeAgentSearch(r);
            case "Brokers.action": return extras.brokers(r);
            case "Standardize.action": return extras.standardize(r);
            case "Mortgage.action": return extras.mortgage(r);
            default:
                Resp e = Resp.error("01000", "Unknown request " + name + ".");
                return new Resp(404, e.type, e.body);
        }
    }

    Data.Brand brand(Session s) { return s.brand != null ? s.brand : data.brands.get("default"); }

    /** {@code <mainMenu>}: the session's branding and the menu template for its login state. */
    String mainMenu(Req r) {
        boolean in = r.session.user != null;
        Xml x = new Xml().open("mainMenu");
        Data.Brand b = brand(r.session);
        x.open("brandingInfo", "name", b.name, "displayName", b.displayName, "phone", b.phone, "email", b.email,
                "color", b.color, "textColor", b.textColor, "headerColor", b.headerColor, "headerTextColor", b.headerTextColor,
                "highlightedColor", b.highlightedColor, "highlightedTextColor", b.highlightedTextColor,
                "gridBackgroundColor", b.gridBackgroundColor, "menuBackgroundColor", b.menuBackgroundColor,
                "splashBackgroundColor", b.splashBackgroundColor, "brandLevel", b.brandLevel);
        String header = b.headerColor.replace("#", "");
        x.empty("image", "imageURL", r.base + "Image.action?color=" + b.highlightedColor.replace("#", "") + "&label=header&width=300&height=60");
        x.empty("splashImage", "imageURL", r.base + "Image.action?color=" + header + "&label=splash&width=320&height=480",
                "timestamp", b.splashTimestamp);
        x.close("brandingInfo");
        synchronized (data.menu) {
            x.copy(data.menu, in ? "loggedIn" : "loggedOut", v -> v.replace("${base}", r.base).replace("${loggedOut}", String.valueOf(!in)));
        }
        return x.close("mainMenu").toString();
    }

    static String authenticate(Req r) {
        return new Xml().open("authenticate").open("authenticationAction")
                .empty("action", "type", "AUTHENTICATE", "url", r.base + "Authenticate.action", "parameters", "source=app")
                .empty("action", "type", "CREATE", "url", r.base + "Register.action", "parameters", "source=app")
                .close("authenticationAction").close("authenticate").toString();
    }

    /** Saves belong to the logged-in user, else to the session. */
    private static Saves saves(Session s) { User u = s.user; return u != null ? u.saves : s.saves; }

    private Resp saveSearch(Req r) {
        String name = r.p("name");
        if (name.isEmpty()) return Resp.error("01008", "Please name it.");
        StringBuilder params = new StringBuilder();
        for (String[] kv : r.raw) {
            if (NOT_FILTERS.contains(kv[0]) || kv[1].isEmpty()) continue;
            if (params.length() > 0) params.append('&');
            params.append(kv[0]).append('=').append(kv[1]);
        }
        Saves sv = saves(r.session);
        synchronized (sv) {
            sv.searches.put(name, new String[] {name, r.p("searchType"), Search.application(r), params.toString()});
        }
        return Resp.message("Your search \"" + name + "\" was saved.");
    }

    private Resp saveProperty(Req r) {
        Data.Listing l = data.listing(r.p("id"));
        if (l == null) return Resp.error("01007", "Unknown listing.");
        String name = r.p("name");
        if (name.isEmpty()) return Resp.error("01008", "Please name it.");
        Saves sv = saves(r.session);
        synchronized (sv) {
            sv.properties.put(l.id, new String[] {l.id, name, l.address()});
        }
        return Resp.message("\"" + name + "\" was saved to your favorites.");
    }

    private Resp trackLead(Req r) {
        if (r.p("email").isEmpty()) return Resp.error("01009", "An email address is required.");
        leads.add(new String[] {r.p("name"), r.p("phone"), r.p("email"), r.p("message"), r.p("propId")});
        return Resp.message("Successful");
    }

    private Resp leads() {
        Xml x = new Xml();
        synchronized (leads) {
            for (String[] l : leads) x.empty("lead", "name", l[0], "phone", l[1], "email", l[2], "message", l[3], "propId", l[4]);
        }
        return Resp.xml(x.toString());
    }

    private Resp register(Req r) {
        String email = r.p("email");
        if (email.isEmpty()) return Resp.error("01009", "An email address is required.");
        if (r.p("password").isEmpty()) return Resp.error("01014", "Please choose a password.");
        User u = new User();
        u.first = r.p("firstName"); u.last = r.p("lastName"); u.phone = r.p("phone"); u.email = email; u.password = r.p("password");
        if (users.putIfAbsent(email.toLowerCase(Locale.ROOT), u) != null) return Resp.error("01010", "That email is already registered.");
        return signIn(r, u, "Welcome, " + (u.first.isEmpty() ? email : u.first) + "! Your account was created.");
    }

    private Resp authenticateUser(Req r) {
        User u = users.get(r.p("email").toLowerCase(Locale.ROOT));
        if (u == null || !u.password.equals(r.p("password"))) return Resp.error("01011", "The email or password is incorrect.");
        return signIn(r, u, "Welcome back, " + (u.first.isEmpty() ? u.email : u.first) + "!");
    }

    /** Logs the session in (its saves become the user's) and answers the logged-in menu. */
    private Resp signIn(Req r, User u, String message) {
        r.session.user = u;
        r.session.saves.moveTo(u.saves);
        return Resp.xml(new Xml().leaf("message", message).toString() + mainMenu(r) + authenticate(r));
    }

    private Resp brandUser(Req r) {
        Data.Agent a = data.agentByCode(r.p("agentCode"));
        if (a == null || r.p("agentCode").isEmpty()) return Resp.error("01012", "Unknown agent code.");
        Data.Brand b = data.brands.get(a.id);
        r.session.brand = b != null ? b : data.brands.get("default");
        return Resp.xml(new Xml().leaf("message", "You are now connected with " + a.name + ".") + mainMenu(r));
    }
}

package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The data files, read once at start: listings, offices, agents, brands, the menu and page templates. */
final class Data {
    static final String[] TYPE_KEYS = {"SINGLE", "TOWNHOUSE", "MULTI", "CONDO", "COMMERCIAL", "LOT", "FARM"};
    static final Pattern LABEL = Pattern.compile("[?&]label=([^&]+)"); // the label parameter of an image URL
    static final String[] TYPE_LABELS = {"Single Family", "Townhouse", "Multi Family", "Condo/Coop", "Commercial", "Lot/Land", "Farm/Ranch"};

    static final class Listing {
        String id, building, application, type, street, unit, city, state, zip, lat, lon;
        String neighborhood, community, openHouse, listed, agentId, color, description;
        long price;
        int beds, sqft, lot, photos;
        double baths;
        boolean reduced, isNew;

        double latD() { return Double.parseDouble(lat); }
        double lonD() { return Double.parseDouble(lon); }
        String fullStreet() { return unit.isEmpty() ? street : street + " " + unit; }
        String address() { return fullStreet() + ", " + city + ", " + state + " " + zip; }
        String searchText() { return (fullStreet() + " " + city + " " + state + " " + zip).toLowerCase(Locale.ROOT); }
        String displayPrice() { return money(price); }
        String bathsText() { return baths == Math.rint(baths) ? String.valueOf((long) baths) : String.valueOf(baths); }
        String typeLabel() { int i = Arrays.asList(TYPE_KEYS).indexOf(type); return i < 0 ? type : TYPE_LABELS[i]; }
    }

    static final class Office {
        String id, name, city, state, zip, phone, email;
        List<String> serves;
    }

    static final class Agent {
        String id, name, officeId, city, state, phone, email, code;
    }

    static final class Brand {
        String owner, name, displayName, phone, email, color, textColor, headerColor, headerTextColor,
                highlightedColor, highlightedTextColor, gridBackgroundColor, menuBackgroundColor,
                splashBackgroundColor, brandLevel, splashTimestamp;
    }

    final List<Listing> listings = new ArrayList<>();
    final Map<String, Listing> byId = new LinkedHashMap<>();
    final Map<String, List<Listing>> buildings = new LinkedHashMap<>();
    final List<Office> offices = new ArrayList<>();
    final List<Agent> agents = new ArrayList<>();
    final Map<String, Brand> brands = new LinkedHashMap<>(); // owner ("default" or agent id) -> brand
    final Set<String> cities = new LinkedHashSet<>();
    final Set<String> zips = new LinkedHashSet<>();
    final Element menu;
    final Map<String, String> menuWords = new LinkedHashMap<>(); // the label of a menu icon -> the name of its item
    final Map<String, String> pages = new LinkedHashMap<>();

    Data(Path dir) throws Exception {
        if (!Files.isDirectory(dir)) throw new IOException("backend data directory not found: " + dir.toAbsolutePath());
        for (String[] f : rows(dir.resolve("listings.txt"), 25)) {
            Listing l = new Listing();
            int i = 0;
            l.id = f[i++]; l.building = f[i++]; l.application = f[i++]; l.type = f[i++]; l.street = f[i++]; l.unit = f[i++];
            l.city = f[i++]; l.state = f[i++]; l.zip = f[i++]; l.lat = f[i++]; l.lon = f[i++];
            l.price = Long.parseLong(f[i++]); l.beds = Integer.parseInt(f[i++]); l.baths = Double.parseDouble(f[i++]);
            l.sqft = Integer.parseInt(f[i++]); l.lot = Integer.parseInt(f[i++]);
            l.neighborhood = f[i++]; l.community = f[i++]; l.openHouse = f[i++];
            String flags = f[i++];
            l.reduced = flags.contains("R"); l.isNew = flags.contains("N");
            l.listed = f[i++]; l.agentId = f[i++]; l.photos = Integer.parseInt(f[i++]); l.color = f[i++]; l.description = f[i];
            listings.add(l);
            byId.put(l.id.toUpperCase(Locale.ROOT), l);
            if (!l.building.isEmpty()) buildings.computeIfAbsent(l.building, k -> new ArrayList<>()).add(l);
            cities.add(l.city);
            zips.add(l.zip);
        }
        for (String[] f : rows(dir.resolve("offices.txt"), 0)) {
            if (f[0].equals("OFFICE")) {
                Office o = new Office();
                o.id = f[1]; o.name = f[2]; o.city = f[3]; o.state = f[4]; o.zip = f[5]; o.phone = f[6]; o.email = f[7];
                o.serves = Arrays.asList(f[8].split("\\s*,\\s*"));
                offices.add(o);
            } else if (f[0].equals("AGENT")) {
                Agent a = new Agent();
                a.id = f[1]; a.name = f[2]; a.officeId = f[3]; a.city = f[4]; a.state = f[5]; a.phone = f[6]; a.email = f[7]; a.code = f[8];
                agents.add(a);
            } else if (f[0].equals("BRAND")) {
                Brand b = new Brand();
                int i = 1;
                b.owner = f[i++]; b.name = f[i++]; b.displayName = f[i++]; b.phone = f[i++]; b.email = f[i++];
                b.color = f[i++]; b.textColor = f[i++]; b.headerColor = f[i++]; b.headerTextColor = f[i++];
                b.highlightedColor = f[i++]; b.highlightedTextColor = f[i++]; b.gridBackgroundColor = f[i++];
                b.menuBackgroundColor = f[i++]; b.splashBackgroundColor = f[i++]; b.brandLevel = f[i++]; b.splashTimestamp = f[i];
                brands.put(b.owner, b);
            } else {
                throw new IOException("offices.txt: unknown record kind " + f[0]);
            }
        }
        if (!brands.containsKey("default")) throw new IOException("offices.txt: no BRAND|default line");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setExpandEntityReferences(false);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        menu = dbf.newDocumentBuilder().parse(dir.resolve("menu.xml").toFile()).getDocumentElement();
        NodeList images = menu.getElementsByTagName("image");
        for (int i = 0; i < images.getLength(); i++) {
            Element image = (Element) images.item(i);
            Matcher m = LABEL.matcher(image.getAttribute("imageURL"));
            if (m.find()) menuWords.put(m.group(1), ((Element) image.getParentNode()).getAttribute("name"));
        }
        Path pageDir = dir.resolve("pages");
        if (Files.isDirectory(pageDir)) {
            try (java.util.stream.Stream<Path> s = Files.list(pageDir)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    String n = p.getFileName().toString();
                    if (n.endsWith(".html")) pages.put(n.substring(0, n.length() - 5), new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                }
            }
        }
    }

    /** Pipe-separated rows; '#' lines and blank lines are skipped. {@code width} > 0 checks the column count. */
    private static List<String[]> rows(Path file, int width) throws IOException {
        List<String[]> out = new ArrayList<>();
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            if (width > 0 && f.length != width) throw new IOException(file + ":" + n + ": expected " + width + " columns, got " + f.length);
            out.add(f);
        }
        return out;
    }

    Listing listing(String id) { return id == null ? null : byId.get(id.trim().toUpperCase(Locale.ROOT)); }

    Agent agent(String id) { for (Agent a : agents) if (a.id.equals(id)) return a; return null; }

    Office office(String id) { for (Office o : offices) if (o.id.equals(id)) return o; return null; }

    Agent agentByCode(String code) { for (Agent a : agents) if (a.code.equalsIgnoreCase(code.trim())) return a; return null; }

    /** The town (canonical city name) named by a city or a zip of the data, or null. */
    String town(String city, String zip) {
        for (String c : cities) if (c.equalsIgnoreCase(city == null ? "" : city.trim())) return c;
        for (Listing l : listings) if (l.zip.equals(zip == null ? "" : zip.trim())) return l.city;
        return null;
    }

    String stateOf(String town) { for (Listing l : listings) if (l.city.equals(town)) return l.state; return ""; }

    /** Median list price of the town's FOR_SALE listings (0 when it has none). */
    long medianPrice(String town) {
        List<Long> p = new ArrayList<>();
        for (Listing l : listings) if (l.city.equals(town) && l.application.equals("FOR_SALE")) p.add(l.price);
        if (p.isEmpty()) return 0;
        Collections.sort(p);
        int m = p.size() / 2;
        return p.size() % 2 == 1 ? p.get(m) : (p.get(m - 1) + p.get(m)) / 2;
    }

    static String money(long v) { return "$" + NumberFormat.getIntegerInstance(Locale.US).format(v); }
}

package backend;

import backend.Backend.Req;
import backend.Backend.Resp;
import backend.Data.Listing;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Search.action, LocationView.action, Property.action and RefineSettings.action. */
final class Search {
    static final String SORTS = "Price (Low to High)|Price (High to Low)|Newest|Beds|Distance";
    static final String DISCLAIMER = "Listing data courtesy of the Example MLS.";
    static final Set<Integer> NEAR_TYPES = new HashSet<>(Arrays.asList(0, 10, 15, 16, 1, 8, 13, 14));
    static final Set<String> APPLICATIONS = new HashSet<>(Arrays.asList("FOR_SALE", "FOR_RENT", "RECENTLY_SOLD"));

    private final Data data;

    Search(Data data) { this.data = data; }

    static String application(Req r) {
        String a = r.p("application").toUpperCase(Locale.ROOT);
        return APPLICATIONS.contains(a) ? a : "FOR_SALE";
    }

    /** Lower-cased whitespace/comma separated tokens. */
    static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        for (String t : text.toLowerCase(Locale.ROOT).split("[\\s,]+")) if (!t.isEmpty()) out.add(t);
        return out;
    }

    /** true for a non-empty value other than false/0/N. */
    static boolean flag(String v) {
        return !v.isEmpty() && !v.equalsIgnoreCase("false") && !v.equals("0") && !v.equalsIgnoreCase("N");
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Distance from the device in miles, or null when the device location is not known. */
    static Double distance(Listing l, Req r) {
        return r.deviceLat == null ? null : miles(r.deviceLat, r.deviceLon, l.latD(), l.lonD());
    }

    private static boolean eq(String filter, String value) { return filter.isEmpty() || filter.equalsIgnoreCase(value); }

    private static boolean atLeast(Double min, double value) { return min == null || value >= min; }

    /** All the optional filters of the protocol (application always). */
    private boolean matches(Listing l, Req r, String app, boolean useAddress) {
        if (!l.application.equals(app)) return false;
        if (useAddress) for (String t : tokens(r.p("address"))) if (!l.searchText().contains(t)) return false;
        if (!eq(r.p("zip"), l.zip) || !eq(r.p("listingNumber"), l.id) || !eq(r.p("neighborhood"), l.neighborhood)
                || !eq(r.p("community"), l.community) || !eq(r.p("city"), l.city) || !eq(r.p("state"), l.state)) return false;
        Double max = r.num("maxPrice");
        if (max != null && max != 99999999d && l.price > max) return false;
        if (!atLeast(r.num("minPrice"), l.price) || !atLeast(r.num("beds"), l.beds) || !atLeast(r.num("baths"), l.baths)
                || !atLeast(r.num("homeSize"), l.sqft) || !atLeast(r.num("lotSize"), l.lot)) return false;
        List<String> types = Arrays.asList(r.p("propertyType").toUpperCase(Locale.ROOT).split("\\s*[,|]\\s*"));
        if (!r.p("propertyType").isEmpty() && !types.contains("ALL") && !types.contains(l.type)) return false;
        if (flag(r.p("openHouses")) && l.openHouse.isEmpty()) return false;
        if (flag(r.p("priceChanges")) && !l.reduced) return false;
        if (flag(r.p("newListings")) && !l.isNew) return false;
        return !flag(r.p("hotPicks")) || l.reduced || l.isNew;
    }

    Resp search(Req r) {
        int type;
        try {
            type = Integer.parseInt(r.p("searchType"));
        } catch (NumberFormatException e) {
            return Resp.error("01005", "Unknown search type.");
        }
        boolean near = NEAR_TYPES.contains(type);
        String app = application(r);
        String[] widen = r.session.widen;
        if (near) {
            if (r.deviceLat == null) return Resp.error("01002", "Your location is not known.");
        } else if (type == 2) {
            if (r.p("address").isEmpty()) return Resp.error("01003", "Please enter an address.");
        } else if (type == 5) {
            if (r.p("zip").isEmpty()) return Resp.error("01003", "Please enter a zip code.");
        } else if (type == 6) {
            if (r.p("listingNumber").isEmpty()) return Resp.error("01003", "Please enter a listing number.");
        } else if (type == 9) {
            if (widen == null) return Resp.error("01004", "Nothing to widen.");
        } else if (type != 3) {
            return Resp.error("01005", "Unknown search type.");
        }
        Double radius = r.num("radius");
        if (radius == null) radius = 50d;
        Map<Listing, Double> dist = new HashMap<>();
        List<Listing> found = new ArrayList<>();
        for (Listing l : data.listings) {
            if (!matches(l, r, app, type != 9)) continue;
            Double d = distance(l, r);
            if (near && radius > 0 && d > radius) continue;
            if (type == 9 && !(widen[0].equals("city") ? l.city.equals(widen[1]) : l.zip.equals(widen[1]))) continue;
            dist.put(l, d);
            found.add(l);
        }
        if (type == 2 && found.isEmpty()) {
            String[] area = knownArea(r.p("address"));
            if (area != null) {
                r.session.widen = area;
                return Resp.error("01006", "No listings match that address. Search the surrounding area instead?");
            }
        }
        found.sort(order(r.p("sort"), near, dist, r.deviceLat != null));

        // group units of a building into one entry, placed where its first unit is
        Map<String, List<Listing>> entries = new LinkedHashMap<>();
        for (Listing l : found) entries.computeIfAbsent(l.building.isEmpty() || type == 6 ? "#" + l.id : l.building, k -> new ArrayList<>()).add(l);
        r.session.found = new ArrayList<>(entries.values());
        List<String> keys = new ArrayList<>(entries.keySet());
        int page = Math.max(0, r.integer("page", 0));
        int size = r.integer("pageSize", 10);
        if (size < 1) size = 10;
        Xml x = new Xml().open("results", "total", keys.size(), "page", page, "pageSize", size, "searchType", type,
                "sortOptions", SORTS, "disclaimer", DISCLAIMER, "disclaimerLogo", mlsLogo(r));
        for (int i = (int) Math.min((long) page * size, keys.size()); i < Math.min((long) (page + 1) * size, keys.size()); i++) {
            String k = keys.get(i);
            if (k.startsWith("#")) x.empty("property", shortAttrs(entries.get(k).get(0), r));
            else x.empty("location", locationAttrs(k, entries.get(k), r));
        }
        return Resp.xml(x.close("results").toString());
    }

    /** The [kind, value] (zip preferred, else city) named by a token of an address, or null. */
    private String[] knownArea(String address) {
        List<String> t = tokens(address);
        for (String z : data.zips) if (t.contains(z)) return new String[] {"zip", z};
        for (String c : data.cities) if (Collections.indexOfSubList(t, tokens(c)) >= 0) return new String[] {"city", c};
        return null;
    }

    private static Comparator<Listing> order(String sort, boolean near, Map<Listing, Double> dist, boolean located) {
        Comparator<Listing> byPrice = Comparator.comparingLong(l -> l.price);
        Comparator<Listing> c;
        switch (sort) {
            case "Price (High to Low)": c = byPrice.reversed(); break;
            case "Newest": c = Comparator.comparing((Listing l) -> l.listed).reversed(); break;
            case "Beds": c = Comparator.comparingInt((Listing l) -> l.beds).reversed().thenComparing(byPrice); break;
            case "Distance": c = located ? Comparator.comparingDouble(dist::get) : byPrice; break;
            case "Price (Low to High)": c = byPrice; break;
            default: c = near ? Comparator.comparingDouble(dist::get) : byPrice;
        }
        return c.thenComparing(l -> l.id);
    }

    static String mlsLogo(Req r) { return r.base + "Image.action?color=555555&label=mls&width=60&height=30"; }

    static String thumb(Req r, String color, String label) { return r.base + "Image.action?color=" + color + "&label=" + label; }

    Map<String, String> shortAttrs(Listing l, Req r) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("id", l.id); a.put("street", l.street); a.put("unit", l.unit); a.put("city", l.city); a.put("state", l.state);
        a.put("zip", l.zip); a.put("lat", l.lat); a.put("lon", l.lon); a.put("price", String.valueOf(l.price));
        a.put("displayPrice", l.displayPrice()); a.put("beds", String.valueOf(l.beds)); a.put("baths", l.bathsText());
        a.put("sqft", String.valueOf(l.sqft)); a.put("type", l.type); a.put("thumb", thumb(r, l.color, l.id)); a.put("detail", "false");
        Double d = distance(l, r);
        if (d != null) a.put("distance", String.format(Locale.US, "%.2f", d));
        return a;
    }

    Map<String, String> locationAttrs(String building, List<Listing> units, Req r) {
        Listing f = units.get(0);
        long min = Long.MAX_VALUE, max = 0;
        for (Listing u : units) { min = Math.min(min, u.price); max = Math.max(max, u.price); }
        Map<String, String> a = new LinkedHashMap<>();
        a.put("id", building); a.put("total", String.valueOf(units.size())); a.put("street", f.street); a.put("city", f.city);
        a.put("state", f.state); a.put("zip", f.zip); a.put("lat", f.lat); a.put("lon", f.lon); a.put("thumb", thumb(r, f.color, building));
        a.put("price", min == max ? Data.money(min) : Data.money(min) + " - " + Data.money(max));
        Double d = distance(f, r);
        if (d != null) a.put("distance", String.format(Locale.US, "%.2f", d));
        return a;
    }

    Resp location(Req r) {
        String id = r.p("id").toUpperCase(Locale.ROOT);
        List<Listing> units = data.buildings.get(id);
        if (units == null) return Resp.error("01007", "Unknown location.");
        List<List<Listing>> found = r.session.found; // the units that matched, at the building's place in the last search
        int pos = r.integer("searchPos", -1);
        if (found != null && pos >= 0 && pos < found.size() && found.get(pos).get(0).building.equals(id)) units = found.get(pos);
        int page = Math.max(0, r.integer("page", 0));
        int size = r.integer("pageSize", 10);
        if (size < 1) size = 10;
        Xml x = new Xml().open("location", locationAttrs(id, units, r));
        for (int i = (int) Math.min((long) page * size, units.size()); i < Math.min((long) (page + 1) * size, units.size()); i++) {
            x.empty("property", shortAttrs(units.get(i), r));
        }
        return Resp.xml(x.close("location").toString());
    }

    Resp property(Req r) {
        Listing l = data.listing(r.p("id"));
        if (l == null) return Resp.error("01007", "Unknown listing.");
        Data.Agent agent = data.agent(l.agentId);
        Data.Office office = agent == null ? null : data.office(agent.officeId);
        Map<String, String> a = shortAttrs(l, r);
        a.put("detail", "true"); a.put("lotSize", String.valueOf(l.lot)); a.put("description", l.description);
        a.put("typeLabel", l.typeLabel()); a.put("openHouse", l.openHouse); a.put("listed", l.listed);
        a.put("disclaimer", "Listing courtesy of " + (office == null ? data.brands.get("default").name : office.name)
                + ". Information deemed reliable but not guaranteed.");
        a.put("disclaimerLogo", mlsLogo(r)); a.put("photoCount", String.valueOf(l.photos)); a.put("photoUrl", thumb(r, l.color, l.id));
        a.put("agentName", agent == null ? "" : agent.name); a.put("agentEmail", agent == null ? "" : agent.email);
        a.put("agentPhone", agent == null ? "" : agent.phone);
        a.put("application", l.application); a.put("neighborhood", l.neighborhood); a.put("community", l.community);
        a.put("priceReduced", String.valueOf(l.reduced)); a.put("newListing", String.valueOf(l.isNew));
        return Resp.xml(new Xml().empty("property", a).toString());
    }

    Resp refineSettings(Req r) {
        String app = application(r);
        boolean rent = app.equals("FOR_RENT");
        Xml x = new Xml().open("refineSettings");
        x.empty("refineOption", "type", "DATA_TYPE", "name", "application", "label", "Search For", "selected", app,
                "keys", "FOR_SALE|FOR_RENT|RECENTLY_SOLD", "values", "For Sale|For Rent|Recently Sold");
        if (rent) {
            option(x, "MIN_PRICE", "minPrice", "Min Price", "0|500|1000|1500|2000", "No Min|$500|$1,000|$1,500|$2,000");
            option(x, "MAX_PRICE", "maxPrice", "Max Price", "99999999|1000|1500|2000|3000", "No Max|$1,000|$1,500|$2,000|$3,000");
        } else {
            option(x, "MIN_PRICE", "minPrice", "Min Price", "0|100000|200000|300000|400000|500000", "No Min|$100K|$200K|$300K|$400K|$500K");
            option(x, "MAX_PRICE", "maxPrice", "Max Price", "99999999|150000|250000|350000|500000|750000", "No Max|$150K|$250K|$350K|$500K|$750K");
        }
        option(x, "BEDS", "beds", "Beds", "0|1|2|3|4", "Any|1+|2+|3+|4+");
        option(x, "BATHS", "baths", "Baths", "0|1|2|3", "Any|1+|2+|3+");
        option(x, "HOME_SIZE", "homeSize", "Home Size", "0|1000|1500|2000|3000", "Any|1,000+ sqft|1,500+ sqft|2,000+ sqft|3,000+ sqft");
        if (!app.equals("RECENTLY_SOLD")) option(x, "LOT_SIZE", "lotSize", "Lot Size", "0|5000|10000|20000", "Any|5,000+ sqft|10,000+ sqft|20,000+ sqft");
        option(x, "SEARCH_DISTANCE", "radius", "Distance", "0|1|5|10|25", "Any|1 mile|5 miles|10 miles|25 miles");
        option(x, "PROPERTY_TYPE", "propertyType", "Property Type", "ALL|" + String.join("|", Data.TYPE_KEYS), "All|" + String.join("|", Data.TYPE_LABELS));
        return Resp.xml(x.close("refineSettings").toString());
    }

    private static void option(Xml x, String type, String name, String label, String keys, String values) {
        x.empty("refineOption", "type", type, "name", name, "label", label, "keys", keys, "values", values);
    }
}

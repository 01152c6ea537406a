// Stand-in for the app's backend and Google's place search: an in-memory HTTP server on loopback, seeded from stubs/server/seed.json.
package de.melterel.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class BackendServer implements HttpHandler {
    private static final Gson gson = new GsonBuilder().serializeNulls().create();
    private static final ZoneId zone = ZoneId.of("Europe/Berlin");
    private static final DateTimeFormatter isoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final String resources = read("src/main/res/values/urls.xml");
    private static final String base = string("base_api_url"), apiKey = string("api_key");
    private static final String BAD_REQUEST = "Ungültige Anfrage.";
    private static final String[] ID_PATHS = {"/branch/", "/coupons/", "/favorites/", "/img/", "/pages/"};

    private JsonObject seed;
    private Map<Long, User> users;
    private Map<String, Long> tokens;
    private Map<String, String> links;
    private long seq;

    static class User {
        long id;
        String email, password, firstname, lastname, salutation, bdate, code;
        boolean active = true, tos, dpr;
        Boolean tracking;
        Map<String, Boolean> consents = new LinkedHashMap<>();
        List<Favorite> favorites = new ArrayList<>();
        List<Receipt> receipts = new ArrayList<>();
        List<Payout> payouts = new ArrayList<>();
        Payment payment;
        JsonObject history;
        Set<String> devices = new HashSet<>();
        List<JsonElement> events = new ArrayList<>(), requests = new ArrayList<>();
    }

    static class Favorite {
        String posId, type, timestamp;
        Integer sortOrder;
    }

    static class Receipt {
        long receipt_id, promotionId;
        String status, rejectionReason, promotionName, imageUrl, uploaded, paymentStatus, dealTitle;
        Integer value;
    }

    static class Payout {
        long id;
        int amount;
        String paymentStatus, date, iban, remittee;
    }

    static class Payment {
        String paymentType, remittee, iban, bic;
    }

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Binds the port of base_api_url once per JVM. Robolectric's sandboxes load this class anew
     * each, so the running server is found through the system properties.
     */
    public static synchronized void start() {
        if (control() != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        BackendServer server = new BackendServer();
        server.load();
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(base).getPort()), 0);
            http.createContext("/", server);
            http.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.getProperties().put(BackendServer.class.getName(), (Function<String, String>) server::control);
        System.getProperties().put(BackendServer.class.getName() + ".hold", (Consumer<Runnable>) server::answerAfter);
    }

    /** Runs the action while the server answers no request; those sent meanwhile are answered after it. */
    @SuppressWarnings("unchecked")
    public static void hold(Runnable action) {
        ((Consumer<Runnable>) System.getProperties().get(BackendServer.class.getName() + ".hold")).accept(action);
    }

    private synchronized void answerAfter(Runnable action) {
        action.run();
    }

    /** Returns all state to the seed. */
    public static void reset() {
        control().apply(null);
    }

    /** The activation link last issued to a registration of this e-mail address, or null. */
    public static String confirmLink(String email) {
        return control().apply(email);
    }

    /** The stored state of the user with this e-mail address as JSON (favourites, events, requests, tracking), or null. */
    public static String user(String email) {
        return control().apply("user " + email);
    }

    @SuppressWarnings("unchecked")
    private static Function<String, String> control() {
        return (Function<String, String>) System.getProperties().get(BackendServer.class.getName());
    }

    private synchronized String control(String email) {
        if (email == null) {
            load();
            return null;
        }
        if (email.startsWith("user ")) {
            return gson.toJson(byEmail(email.substring(5)));
        }
        return links.get(email.toLowerCase(Locale.ROOT));
    }

    private void load() {
        String text = read("stubs/server/seed.json").replace("{base}", base);
        Matcher m = Pattern.compile("\\{date([+-]\\d+)}").matcher(text);
        seed = JsonParser.parseString(m.replaceAll(r -> iso(ZonedDateTime.now(zone).plusDays(Long.parseLong(r.group(1)))))).getAsJsonObject();
        users = new HashMap<>();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = gson.fromJson(e, User.class);
            users.put(u.id, u);
        }
        tokens = new HashMap<>();
        links = new HashMap<>();
        seq = 10000;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        try {
            Object result = route(ex);
            out = result instanceof byte[] ? (byte[]) result : result == null ? null : gson.toJson(result).getBytes(StandardCharsets.UTF_8);
        } catch (Fail f) {
            status = f.status;
            out = gson.toJson(obj("status", status, "message", f.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            out = gson.toJson(obj("status", status, "message", BAD_REQUEST)).getBytes(StandardCharsets.UTF_8);
        }
        if (out != null && !ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, out == null ? -1 : out.length);
        if (out != null) {
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    private Object route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), id = null;
        for (String prefix : ID_PATHS) {
            if (path.startsWith(prefix) && path.length() > prefix.length()) {
                id = path.substring(prefix.length());
                path = prefix + "*";
            }
        }
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String call = ex.getRequestMethod() + " " + path;
        switch (call) {
            case "GET /img/*":
                return png(ex, id);
            case "GET /pixel":
                return png(ex, "pixel.png");
            case "GET /pages/*":
                return page(ex, id);
            case "GET /maps/api/place/findplacefromtext/json":
                return places(q);
        }
        if (!apiKey.equals(q.get("apiKey"))) {
            throw new Fail(403, "Ungültiger API-Schlüssel.");
        }
        return api(ex, call, id, q, body);
    }

    private Object api(HttpExchange ex, String call, String id, Map<String, String> q, String body) {
        switch (call) {
            case "GET /pos":
                return branches(q, user(ex, false));
            case "GET /branch/*":
                return fullBranch(branch(id), user(ex, false));
            case "GET /coupons/*": {
                JsonObject b = branch(id), info = pick(b, "redemptionType", "zoom", "tan", "hint");
                info.add("coupons", b.get("couponItems"));
                return info;
            }
            case "GET /retailer":
                return seed.get("retailers");
            case "GET /favorites":
                return favorites(user(ex, true));
            case "PUT /favorites/*":
                setFavorite(user(ex, true), id, need(q, "sortOrder"));
                return null;
            case "DELETE /favorites/*": {
                Favorite f = favorite(user(ex, true), id)
                        .orElseThrow(() -> new Fail(404, "Diese Filiale ist nicht unter deinen Lieblingsmärkten."));
                f.type = "delete";
                f.sortOrder = null;
                f.timestamp = iso(ZonedDateTime.now(zone));
                return null;
            }
            case "GET /history": {
                User u = user(ex, true);
                return u.history != null ? u.history : obj("total", "0,00 €", "transactions", new JsonArray());
            }
            case "GET /brochure/pages":
                return find("brochures", "id", need(q, "id"), "Diesen Prospekt gibt es nicht.").get("pages");
            case "PUT /event": {
                JsonObject event = json(body);
                if (!event.has("eventName")) {
                    throw new Fail(400, BAD_REQUEST);
                }
                log(ex, event);
                return obj("trackUuid", UUID.randomUUID().toString());
            }
            case "POST /cashback/upload-receipt":
                uploadReceipt(user(ex, true), json(body));
                return null;
            case "GET /user-data": {
                User u = user(ex, true);
                return obj("firstname", u.firstname, "lastname", u.lastname, "salutation", u.salutation, "email", u.email, "bdate", u.bdate);
            }
            case "GET /cashback/payment-information": {
                User u = user(ex, true);
                return u.payment != null ? u.payment : new Payment();
            }
            case "POST /cashback/payment-information": {
                User u = user(ex, true);
                u.payment = payment(body);
                return null;
            }
            case "POST /cashback/payout":
                payout(user(ex, true), payment(body));
                return null;
            case "GET /cashback/receipts": {
                User u = user(ex, true);
                return obj("balance", balance(u), "savedTotal", u.payouts.stream().filter(p -> "PAYED_OUT".equals(p.paymentStatus)).mapToInt(p -> p.amount).sum(),
                        "melterelUserId", u.id, "receipts", u.receipts);
            }
            case "GET /cashback/payouts":
                return user(ex, true).payouts;
            case "GET /marketing-consent": {
                JsonArray consents = new JsonArray();
                user(ex, true).consents.forEach((type, accepted) -> consents.add(obj("type", type, "accepted", accepted)));
                return consents;
            }
            case "POST /marketing-consent": {
                User u = user(ex, true);
                Map<String, Boolean> consents = new LinkedHashMap<>(u.consents);
                for (JsonElement e : json(body).getAsJsonArray("marketing_consents")) {
                    String type = e.getAsJsonObject().get("type").getAsString();
                    if (!consents.containsKey(type)) {
                        throw new Fail(400, "Unbekannte Einwilligung.");
                    }
                    consents.put(type, e.getAsJsonObject().get("accepted").getAsBoolean());
                }
                u.consents = consents;
                return null;
            }
            case "POST /register":
                register(base64Json(body));
                return null;
            case "POST /login": {
                JsonObject login = base64Json(body);
                User u = byEmail(str(login, "email"));
                if (u == null || !u.password.equals(str(login, "password"))) {
                    throw new Fail(401, "E-Mail-Adresse oder Passwort ist falsch.");
                }
                if (!u.active) {
                    throw new Fail(403, "Bitte bestätige zuerst deine E-Mail-Adresse über den Link, den wir dir geschickt haben.");
                }
                return token(u);
            }
            case "GET /user/acceptance": {
                User u = user(ex, true);
                JsonObject acceptance = seed.getAsJsonObject("acceptance").deepCopy();
                acceptance.addProperty("tos", u.tos);
                acceptance.addProperty("dpr", u.dpr);
                acceptance.addProperty("salutation", "Hallo " + u.firstname + ",");
                return acceptance;
            }
            case "POST /user/acceptance": {
                User u = user(ex, true);
                for (JsonElement e : json(body).getAsJsonArray("acceptances")) {
                    switch (e.getAsString()) {
                        case "tos" -> u.tos = true;
                        case "dpr" -> u.dpr = true;
                        default -> throw new Fail(400, "Unbekannte Zustimmung.");
                    }
                }
                return "ok";
            }
            case "POST /reset-password":
                if (byEmail(str(base64Json(body), "email")) == null) {
                    throw new Fail(404, "Zu dieser E-Mail-Adresse gibt es kein Konto.");
                }
                return null;
            case "POST /confirm": {
                User u = users.get(Long.parseLong(need(q, "u")));
                if (u == null || u.code == null || !u.code.equals(q.get("a"))) {
                    throw new Fail(400, "Der Aktivierungslink ist ungültig oder wurde schon benutzt.");
                }
                u.active = true;
                u.code = null;
                return token(u);
            }
            case "POST /tracking": {
                boolean enabled = json(body).get("enabled").getAsBoolean();
                User u = user(ex, false);
                if (u != null) {
                    u.tracking = enabled;
                }
                return null;
            }
            case "GET /start/content":
                return startPage(user(ex, false));
            case "POST /cashback/support-request":
                supportRequest(user(ex, true), json(body));
                return null;
            case "POST /cashback/track-deal-click": {
                String cashbackId = JsonParser.parseString(body).getAsString();
                find("cashbacks", "id", cashbackId, "Diese Cashback-Aktion gibt es nicht.");
                log(ex, obj("dealClick", cashbackId));
                return null;
            }
            case "POST /change-password": {
                User u = user(ex, true);
                u.password = checkPassword(str(base64Json(body), "password"));
                return null;
            }
            case "POST /delete-account": {
                User u = user(ex, true);
                users.remove(u.id);
                tokens.values().removeIf(userId -> userId == u.id);
                links.remove(u.email.toLowerCase(Locale.ROOT));
                return null;
            }
            case "POST /change-user-data": {
                User u = user(ex, true);
                LocalDate bdate = LocalDate.parse(str(base64Json(body), "bdate"));
                if (u.bdate != null) {
                    throw new Fail(409, "Dein Geburtsdatum ist bereits hinterlegt.");
                }
                u.bdate = iso(checkAge(bdate).atStartOfDay(zone));
                return null;
            }
            case "GET /cashback/bic": {
                user(ex, true);
                String iban = need(q, "iban").replace(" ", "").toUpperCase(Locale.ROOT), bic = null;
                if (!ibanValid(iban)) {
                    return obj("isValid", false, "bic", null);
                }
                for (Map.Entry<String, JsonElement> bank : seed.getAsJsonObject("banks").entrySet()) {
                    if ((iban.substring(0, 2) + iban.substring(4)).startsWith(bank.getKey())) {
                        bic = bank.getValue().getAsString();
                    }
                }
                return obj("isValid", true, "bic", bic);
            }
            case "POST /support/create-request": {
                JsonObject request = json(body);
                if (!emailValid(str(request, "email")) || str(request, "message") == null || str(request, "message").isBlank()) {
                    throw new Fail(400, "Bitte gib deine E-Mail-Adresse und deine Nachricht an.");
                }
                User u = user(ex, false);
                if (u != null) {
                    u.requests.add(request);
                }
                return obj("value", obj("success_message", "Vielen Dank für deine Nachricht! Wir melden uns so schnell wie möglich bei dir."));
            }
            default:
                throw new Fail(404, "Nicht gefunden.");
        }
    }

    private User user(HttpExchange ex, boolean required) {
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        String token = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null || token.isEmpty()) {
            if (required) {
                throw new Fail(401, "Bitte melde dich an.");
            }
            return null;
        }
        User u = users.get(tokens.get(token));
        if (u == null) {
            throw new Fail(401, "Deine Sitzung ist abgelaufen. Bitte melde dich erneut an.");
        }
        String push = ex.getRequestHeaders().getFirst("PushInstallationId");
        if (push != null && !push.isEmpty()) {
            u.devices.add(push);
        }
        return u;
    }

    private void log(HttpExchange ex, JsonElement event) {
        User u = user(ex, false);
        if (u != null) {
            u.events.add(event);
        }
    }

    private JsonObject token(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        return obj("value", obj("token", token));
    }

    private User byEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private void register(JsonObject r) {
        String first = str(r, "firstName"), last = str(r, "lastName"), email = str(r, "emailAddress");
        if (first == null || first.isBlank() || last == null || last.isBlank()) {
            throw new Fail(400, "Bitte gib deinen Vor- und Nachnamen an.");
        }
        if (!emailValid(email)) {
            throw new Fail(400, "Bitte gib eine gültige E-Mail-Adresse an.");
        }
        if (byEmail(email) != null) {
            throw new Fail(409, "Diese E-Mail-Adresse ist bereits registriert.");
        }
        JsonElement birthday = r.get("birthdayDate");
        if (birthday == null || birthday.isJsonNull()) {
            throw new Fail(400, "Bitte gib dein Geburtsdatum an.");
        }
        User u = new User();
        u.password = checkPassword(str(r, "password"));
        u.bdate = iso(checkAge(LocalDate.ofInstant(instant(birthday), zone)).atStartOfDay(zone));
        u.id = ++seq;
        u.email = email;
        u.firstname = first;
        u.lastname = last;
        u.salutation = str(r, "salutation");
        u.active = false;
        u.code = UUID.randomUUID().toString().replace("-", "");
        u.tos = u.dpr = true;
        boolean marketing = r.has("marketingConsent") && r.get("marketingConsent").getAsBoolean();
        u.consents.put("email_notification", marketing);
        u.consents.put("push_notification", marketing);
        users.put(u.id, u);
        links.put(email.toLowerCase(Locale.ROOT), base + "/app/activate/" + u.id + "/" + u.code);
    }

    private static String checkPassword(String password) {
        if (password == null || password.length() < 8 || password.matches(".*\\s.*")) {
            throw new Fail(400, "Das Passwort muss mindestens 8 Zeichen lang sein und darf keine Leerzeichen enthalten.");
        }
        return password;
    }

    private static LocalDate checkAge(LocalDate birthday) {
        if (birthday.plusYears(16).isAfter(LocalDate.now(zone))) {
            throw new Fail(400, "Du musst mindestens 16 Jahre alt sein.");
        }
        return birthday;
    }

    private static boolean emailValid(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private List<JsonObject> all(String key) {
        List<JsonObject> list = new ArrayList<>();
        seed.getAsJsonArray(key).forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    private JsonObject find(String key, String field, String value, String missing) {
        return all(key).stream().filter(o -> o.get(field).getAsString().equals(value)).findFirst().orElseThrow(() -> new Fail(404, missing));
    }

    private JsonObject branch(String posId) {
        return find("branches", "posId", posId, "Diese Filiale gibt es nicht.");
    }

    private JsonObject retailer(JsonElement id) {
        return find("retailers", "id", id.getAsString(), "Diesen Händler gibt es nicht.");
    }

    private JsonObject branchItem(JsonObject b) {
        JsonObject o = pick(b, "posId", "name", "street", "zipcode", "city", "disabled", "location");
        o.addProperty("coupons", b.getAsJsonArray("couponItems").size());
        o.add("retailer", retailer(b.get("retailer")));
        return o;
    }

    private JsonObject fullBranch(JsonObject b, User u) {
        JsonObject o = pick(b, "posId", "name", "street", "zipcode", "city", "location", "redemptionType", "zoom", "tan", "hint", "disabled", "couponItems");
        o.add("retailer", retailer(b.get("retailer")));
        JsonArray cashbacks = new JsonArray(), brochures = new JsonArray();
        b.getAsJsonArray("cashbacks").forEach(id -> cashbacks.add(cashback(find("cashbacks", "id", id.getAsString(), ""), u)));
        b.getAsJsonArray("brochures").forEach(id -> brochures.add(brochure(find("brochures", "id", id.getAsString(), ""))));
        o.add("cashbackItems", cashbacks);
        o.add("brochureItems", brochures);
        return o;
    }

    private JsonArray branches(Map<String, String> q, User u) {
        double lat = Double.parseDouble(need(q, "latitude")), lng = Double.parseDouble(need(q, "longitude"));
        Set<String> retailers = q.containsKey("retailers") ? Set.of(q.get("retailers").split(",")) : null;
        double radius = retailers == null ? Double.parseDouble(need(q, "radius")) : Double.MAX_VALUE;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject b : all("branches")) {
            JsonObject l = b.getAsJsonObject("location");
            double dLat = Math.toRadians(l.get("latitude").getAsDouble() - lat), dLng = Math.toRadians(l.get("longitude").getAsDouble() - lng);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(l.get("latitude").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
            double km = 12742 * Math.asin(Math.sqrt(h));
            if (km <= radius && (retailers == null || retailers.contains(b.get("retailer").getAsString()))) {
                JsonObject o = branchItem(b);
                o.addProperty("distance", km);
                if (u != null) {
                    favorite(u, b.get("posId").getAsString()).ifPresent(f -> o.addProperty("sortOrder", f.sortOrder));
                }
                found.add(o);
            }
        }
        found.sort(Comparator.comparingDouble(o -> o.get("distance").getAsDouble()));
        JsonArray out = new JsonArray();
        found.forEach(out::add);
        return out;
    }

    private JsonArray favorites(User u) {
        JsonArray out = new JsonArray();
        for (Favorite f : u.favorites) {
            JsonObject o = gson.toJsonTree(f).getAsJsonObject();
            if ("set".equals(f.type)) {
                JsonObject pos = branchItem(branch(f.posId));
                pos.addProperty("sortOrder", f.sortOrder);
                o.add("pos", pos);
            }
            out.add(o);
        }
        return out;
    }

    /** The user's favourite at this branch, if it is set and not deleted. */
    private static Optional<Favorite> favorite(User u, String posId) {
        return u.favorites.stream().filter(f -> "set".equals(f.type) && f.posId.equals(posId)).findFirst();
    }

    private void setFavorite(User u, String posId, String sortOrder) {
        branch(posId);
        int order = (int) Math.min(Long.parseLong(sortOrder), Integer.MAX_VALUE);
        if (u.favorites.stream().filter(f -> "set".equals(f.type) && !f.posId.equals(posId)).count() >= 10) {
            throw new Fail(400, "Du kannst höchstens 10 Lieblingsmärkte speichern.");
        }
        u.favorites.removeIf(f -> f.posId.equals(posId));
        Favorite f = new Favorite();
        f.posId = posId;
        f.type = "set";
        f.sortOrder = order;
        f.timestamp = iso(ZonedDateTime.now(zone));
        u.favorites.add(f);
    }

    private JsonObject cashback(JsonObject c, User u) {
        JsonObject o = c.deepCopy();
        o.add("brand", c.get("brand").isJsonNull() ? c.get("brand") : retailer(c.get("brand")));
        JsonArray retailers = new JsonArray();
        c.getAsJsonArray("retailers").forEach(id -> retailers.add(retailer(id)));
        o.add("retailers", retailers);
        if (u != null) {
            o.addProperty("userLimit", userLimit(c, u));
        }
        return o;
    }

    private static long userLimit(JsonObject c, User u) {
        long id = c.get("id").getAsLong();
        return c.get("userLimit").getAsLong() - u.receipts.stream().filter(r -> r.promotionId == id && !"REJECTED".equals(r.status)).count();
    }

    private JsonObject brochure(JsonObject b) {
        JsonObject r = retailer(b.get("retailer"));
        return obj("id", b.get("id"), "retailerId", r.get("id"), "trackingBugs", b.get("trackingBugs"), "logoUrl", r.get("logo"),
                "validFrom", b.get("validFrom"), "validTo", b.get("validTo"), "retailer", r, "category", obj("name", b.get("category")),
                "firstPage", b.getAsJsonArray("pages").get(0));
    }

    private static boolean current(JsonObject o, String from, String to) {
        Instant now = Instant.now();
        return !now.isBefore(instant(o.get(from))) && !now.isAfter(instant(o.get(to)));
    }

    private JsonObject startPage(User u) {
        JsonArray sections = new JsonArray();
        for (JsonElement t : seed.getAsJsonArray("sections")) {
            String type = t.getAsString();
            JsonArray items = new JsonArray();
            switch (type) {
                case "topDeals" -> sections.add(section(type, "topdealItems", seed.get("topDeals")));
                case "favoriteMarket" -> {
                    if (u != null) {
                        u.favorites.stream().filter(f -> "set".equals(f.type)).sorted(Comparator.comparing(f -> f.sortOrder)).forEach(f -> {
                            JsonObject b = branch(f.posId), full = fullBranch(b, u), store = branchItem(b), section;
                            for (String key : new String[]{"redemptionType", "zoom", "tan", "hint"}) {
                                store.add(key, b.get(key));
                            }
                            JsonArray stores = new JsonArray();
                            stores.add(store);
                            sections.add(section = section(type, "storeItems", stores));
                            for (String key : new String[]{"couponItems", "cashbackItems", "brochureItems"}) {
                                section.add(key, full.get(key));
                            }
                        });
                    }
                }
                case "moreCashbacks", "partnerOffers" -> {
                    for (JsonObject c : all("cashbacks")) {
                        if (current(c, "startDate", "endDate") && c.get("link").isJsonNull() == type.equals("moreCashbacks")) {
                            items.add(cashback(c, u));
                        }
                    }
                    sections.add(section(type, "cashbackItems", items));
                }
                case "moreBrochures" -> {
                    for (JsonObject b : all("brochures")) {
                        if (current(b, "validFrom", "validTo")) {
                            items.add(brochure(b));
                        }
                    }
                    sections.add(section(type, "brochureItems", items));
                }
            }
        }
        return obj("sections", sections);
    }

    private static JsonObject section(String type, String field, JsonElement items) {
        JsonObject s = obj("type", type, "topdealItems", null, "storeItems", null, "couponItems", null, "cashbackItems", null, "brochureItems", null);
        s.add(field, items);
        return s;
    }

    private void uploadReceipt(User u, JsonObject upload) {
        JsonObject cashback = find("cashbacks", "id", str(upload, "cashbackId"), "Diese Cashback-Aktion gibt es nicht.");
        if (!new String(Base64.getDecoder().decode(str(upload, "image")), StandardCharsets.ISO_8859_1).startsWith("%PDF")) {
            throw new Fail(400, "Bitte lade deinen Kassenbon als PDF hoch.");
        }
        if (!cashback.get("link").isJsonNull()) {
            throw new Fail(400, "Für diese Aktion ist kein Kassenbon nötig.");
        }
        if (!current(cashback, "startDate", "endDate")) {
            throw new Fail(400, "Diese Cashback-Aktion ist beendet.");
        }
        if (userLimit(cashback, u) <= 0) {
            throw new Fail(400, "Du hast für diese Aktion schon alle möglichen Kassenbons hochgeladen.");
        }
        if (cashback.get("remainingTotal").getAsLong() <= 0) {
            throw new Fail(400, "Das Kontingent dieser Aktion ist leider ausgeschöpft.");
        }
        cashback.addProperty("remainingTotal", cashback.get("remainingTotal").getAsLong() - 1);
        Receipt r = new Receipt();
        r.receipt_id = ++seq;
        r.status = "SUBMITTED";
        r.promotionId = cashback.get("id").getAsLong();
        r.promotionName = r.dealTitle = cashback.get("title").getAsString();
        r.imageUrl = cashback.get("imageUrl").getAsString();
        r.uploaded = iso(ZonedDateTime.now(zone));
        u.receipts.add(r);
    }

    private static int balance(User u) {
        return u.receipts.stream().filter(r -> "ACCEPTED".equals(r.status)).mapToInt(r -> r.value).sum();
    }

    private static Payment payment(String body) {
        Payment p = gson.fromJson(json(body), Payment.class);
        if (!"ACCOUNT".equals(p.paymentType)) {
            throw new Fail(400, "Unbekannte Zahlungsart.");
        }
        if (p.remittee == null || p.remittee.isBlank()) {
            throw new Fail(400, "Bitte gib den Namen des Kontoinhabers an.");
        }
        if (!ibanValid(p.iban)) {
            throw new Fail(400, "Die IBAN ist ungültig.");
        }
        if (p.bic == null || !p.bic.matches("[A-Z]{6}[A-Z0-9]{2}([A-Z0-9]{3})?")) {
            throw new Fail(400, "Die BIC ist ungültig.");
        }
        return p;
    }

    private static boolean ibanValid(String iban) {
        if (iban == null || !iban.matches("[A-Z]{2}\\d{2}[A-Z0-9]{11,30}")) {
            return false;
        }
        String digits = (iban.substring(4) + iban.substring(0, 4)).chars().mapToObj(ch -> String.valueOf(Character.getNumericValue(ch))).collect(Collectors.joining());
        return new BigInteger(digits).mod(BigInteger.valueOf(97)).intValue() == 1;
    }

    private void payout(User u, Payment p) {
        int balance = balance(u);
        if (balance <= 0) {
            throw new Fail(400, "Du hast derzeit kein Guthaben zum Auszahlen.");
        }
        Payout payout = new Payout();
        payout.id = ++seq;
        payout.amount = balance;
        payout.paymentStatus = "PENDING";
        payout.date = iso(ZonedDateTime.now(zone));
        payout.iban = p.iban;
        payout.remittee = p.remittee;
        u.payouts.add(payout);
        for (Receipt r : u.receipts) {
            if ("ACCEPTED".equals(r.status)) {
                r.status = "PAYOUT";
                r.paymentStatus = "PENDING";
            }
        }
    }

    private void supportRequest(User u, JsonObject r) {
        String type = str(r, "type"), text = str(r, "text");
        if (!String.valueOf(u.id).equals(str(r, "user_id"))) {
            throw new Fail(403, "Diese Anfrage gehört nicht zu deinem Konto.");
        }
        if ("RECEIPT".equals(type)) {
            String receipt = str(r, "receipt_id");
            if (u.receipts.stream().noneMatch(x -> String.valueOf(x.receipt_id).equals(receipt))) {
                throw new Fail(404, "Diesen Kassenbon gibt es in deinem Konto nicht.");
            }
        } else if ("PAYMENT".equals(type)) {
            String credit = str(r, "credit_id");
            if (credit != null && u.payouts.stream().noneMatch(x -> String.valueOf(x.id).equals(credit))) {
                throw new Fail(404, "Diese Auszahlung gibt es in deinem Konto nicht.");
            }
        } else {
            throw new Fail(400, BAD_REQUEST);
        }
        if (text == null || text.isBlank()) {
            throw new Fail(400, "Bitte beschreibe dein Anliegen.");
        }
        u.requests.add(r);
    }

    /**
     * Answers Find Place from text, but the inputtype and fields parameters are never read. Every
     * candidate carries geometry.location and name, whatever fields asks for, and none carries
     * place_id, which Google returns when fields is left out.
     */
    private JsonObject places(Map<String, String> q) {
        JsonArray candidates = new JsonArray();
        // Any non-empty key passes here, whereas Google checks that the key is valid and enabled
        // for the service and otherwise answers REQUEST_DENIED.
        if (q.getOrDefault("key", "").isEmpty()) {
            return obj("candidates", candidates, "status", "REQUEST_DENIED");
        }
        // A missing input ends in need's HTTP 400 with this server's own status and message body,
        // where Google answers HTTP 200 with status INVALID_REQUEST.
        String input = need(q, "input").toLowerCase(Locale.ROOT);
        for (JsonObject p : all("places")) {
            // Matching is a plain case-insensitive substring test on the seeded name alone, unlike
            // Google, which also matches addresses and similar wording.
            if (p.get("name").getAsString().toLowerCase(Locale.ROOT).contains(input)) {
                candidates.add(obj("geometry", obj("location", obj("lat", p.get("lat"), "lng", p.get("lng"))), "name", p.get("name")));
            }
        }
        return obj("candidates", candidates, "status", candidates.size() > 0 ? "OK" : "ZERO_RESULTS");
    }

    private byte[] png(HttpExchange ex, String file) throws IOException {
        JsonArray spec = file.endsWith(".png") ? seed.getAsJsonObject("images").getAsJsonArray(file.substring(0, file.length() - 4)) : null;
        if (spec == null) {
            throw new Fail(404, "Nicht gefunden.");
        }
        BufferedImage image = new BufferedImage(spec.get(1).getAsInt(), spec.get(2).getAsInt(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.decode(spec.get(0).getAsString()));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        return out.toByteArray();
    }

    private byte[] page(HttpExchange ex, String name) {
        JsonArray page = seed.getAsJsonObject("pages").getAsJsonArray(name);
        if (page == null) {
            throw new Fail(404, "Nicht gefunden.");
        }
        String title = page.get(0).getAsString();
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        return ("<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + page.get(1).getAsString() + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], gson.toJsonTree(keysAndValues[i + 1]));
        }
        return o;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            o.add(key, from.get(key));
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String need(Map<String, String> q, String key) {
        if (!q.containsKey(key)) {
            throw new Fail(400, "Der Parameter " + key + " fehlt.");
        }
        return q.get(key);
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static JsonObject base64Json(String body) {
        return json(new String(Base64.getDecoder().decode(body.trim()), StandardCharsets.UTF_8));
    }

    /** Dates come as ISO-8601 with an offset, as the seed and the app's JsonUtils write them. */
    private static Instant instant(JsonElement date) {
        try {
            return OffsetDateTime.parse(date.getAsString()).toInstant();
        } catch (DateTimeParseException e) {
            throw new Fail(400, "Ungültiges Datum: " + date.getAsString());
        }
    }

    private static String iso(ZonedDateTime time) {
        return time.truncatedTo(ChronoUnit.SECONDS).format(isoFormat);
    }

    private static String string(String name) {
        Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(resources);
        if (!m.find()) {
            throw new IllegalStateException(name + " missing in urls.xml");
        }
        return m.group(1);
    }

    private static String read(String file) {
        try {
            return Files.readString(Path.of(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

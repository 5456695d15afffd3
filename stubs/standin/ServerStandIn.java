/*
 * Stand-in for the app's server (the HTTP API that R.string.api_url names), on http://127.0.0.1:18080.
 * POST /api/<method> takes the app's flat JSON body and answers {"status":1,...} or
 * {"status":0,"error_message":...} from in-memory state (users, recipes, saved recipes, forum, history);
 * GET serves stored images (/images/...) and small pages (/pages/...). Seed content (recipe categories,
 * recipes, calculator tree, devices, translations, pages) is read from seed.json beside this class.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ServerStandIn {
    public static final int PORT = 18080;
    static final String BASE_URL = "http://127.0.0.1:" + PORT;
    // a JVM-wide flag: the test sandbox's class loader may load this class a second time
    private static final String STARTED_PROPERTY = "standin.server.started";
    // calculator item roles by depth, as WpsCalculatorCategoryValueItem.getType reads them
    private static final String[] CALCULATOR_LEVELS = {"Root", "Type", "Product", "Doneness", "Weight"};
    private static final Gson GSON = new Gson();

    private final JsonObject seed;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final JsonArray recipeCategories = new JsonArray();
    private final JsonArray recipes = new JsonArray();
    private final JsonArray devices = new JsonArray();
    private final JsonArray calculatorCategories = new JsonArray();
    private final JsonArray calculatorStructure = new JsonArray();
    private final Map<Integer, JsonArray> savedRecipes = new HashMap<>();
    private final JsonArray forumPosts = new JsonArray();
    private final Map<Integer, JsonArray> history = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int nextUserId = 1;
    private int nextRecipeId = 1;
    private int nextPostId = 1;
    private int nextImageId = 1;
    private int nextCalculatorId = 4000;
    private long nextHistoryId = 1;

    public static synchronized void start() {
        if (System.getProperty(STARTED_PROPERTY) != null) {
            return;
        }
        try {
            ServerStandIn standIn = new ServerStandIn();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/api/", standIn::handleApi);
            server.createContext("/", standIn::handleGet);
            server.start();
        } catch (BindException e) {
            // already bound by an earlier start in this JVM
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The flag is set even after a BindException, so every later call in this JVM returns at
        // once.
        System.setProperty(STARTED_PROPERTY, "true");
    }

    private ServerStandIn() throws IOException {
        try (Reader reader = new InputStreamReader(ServerStandIn.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement element : seed.getAsJsonArray("recipe_categories")) {
            JsonObject category = element.getAsJsonObject().deepCopy();
            category.addProperty("category_image", placeholderImage("category_" + category.get("id").getAsString(), category.remove("image_colour").getAsString()));
            recipeCategories.add(category);
        }
        for (JsonElement element : seed.getAsJsonArray("recipes")) {
            JsonObject recipe = element.getAsJsonObject().deepCopy();
            recipe.addProperty("recipe_image", placeholderImage("recipe_" + recipe.get("id").getAsString(), recipe.remove("image_colour").getAsString()));
            recipes.add(recipe);
            // Recipes added later get ids above the largest seed id.
            nextRecipeId = Math.max(nextRecipeId, recipe.get("id").getAsInt() + 1);
        }
        for (JsonElement element : seed.getAsJsonArray("devices")) {
            JsonObject device = element.getAsJsonObject().deepCopy();
            device.addProperty("image", placeholderImage("device_" + device.get("type").getAsString(), device.remove("image_colour").getAsString()));
            device.addProperty("shop_link", BASE_URL + device.get("shop_link").getAsString());
            devices.add(device);
        }
        addCalculatorItems(seed.getAsJsonArray("calculator"), "1", 0, new HashMap<>());
    }

    /** Flattens the seed's calculator tree into structure rows, one category (label) row per distinct label. */
    private void addCalculatorItems(JsonArray nodes, String parentId, int depth, Map<String, String> categoryIds) {
        int order = 0;
        for (JsonElement element : nodes) {
            JsonObject node = element.getAsJsonObject();
            String label = node.get("label").getAsString();
            String categoryId = categoryIds.get(label);
            if (categoryId == null) {
                categoryId = String.valueOf(categoryIds.size() + 1);
                categoryIds.put(label, categoryId);
                JsonObject category = new JsonObject();
                category.addProperty("id", categoryId);
                category.addProperty("value", label);
                calculatorCategories.add(category);
            }
            // Seed nodes without an id are numbered from 4000 up. Labels become categories in
            // first-seen order, e.g. labels A, B, A give categories 1, 2, 1.
            String id = node.has("id") ? node.get("id").getAsString() : String.valueOf(nextCalculatorId++);
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("parent_id", parentId);
            item.addProperty("category_id", categoryId);
            item.addProperty("name", CALCULATOR_LEVELS[depth]);
            item.addProperty("order", order++);
            if (node.has("children")) {
                calculatorStructure.add(item);
                addCalculatorItems(node.getAsJsonArray("children"), id, depth + 1, categoryIds);
            } else {
                item.addProperty("recipe_temp_celsius", node.get("temp").getAsString());
                item.addProperty("recipe_time1", node.get("time").getAsString());
                item.addProperty("instructions", node.get("instructions").getAsString());
                item.addProperty("recipe_para1", node.get("tip").getAsString());
                calculatorStructure.add(item);
            }
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        synchronized (this) {
            JsonObject json;
            try {
                // A blank body counts as an empty request. A failure becomes a status 0 answer,
                // and the HTTP code stays 200 in every case.
                json = answer(method, body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
            } catch (ApiException e) {
                json = error(e.getMessage());
            } catch (RuntimeException e) {
                json = error("Bad request: " + e);
            }
            // Error answers for get_history also carry an empty history array.
            if (method.equals("get_history") && !json.has("history")) {
                json.add("history", new JsonArray());
            }
            answer = json.toString();
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void handleGet(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] image;
        synchronized (this) {
            image = images.get(path);
        }
        JsonObject pages = seed.getAsJsonObject("pages");
        String page = path.startsWith("/pages/") ? path.substring("/pages/".length()) : "";
        if (image != null) {
            send(exchange, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", image);
        } else if (pages.has(page)) {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + pages.get(page).getAsString() + "</body></html>";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject answer(String method, JsonObject request) {
        switch (method) {
            case "register": {
                String email = required(request, "email_address").trim();
                String name = required(request, "full_name").trim();
                String password = required(request, "password");
                if (userByEmail(email) != null) {
                    throw new ApiException("An account with this e-mail address already exists.");
                }
                newUser(name, email).password = password;
                return ok("success_message", "Your account has been created. You can now log in.");
            }
            case "login":
                return login(request);
            case "forgotten_password": {
                User user = userByEmail(required(request, "email_address").trim());
                if (user == null) {
                    throw new ApiException("No account uses this e-mail address.");
                }
                // The new password is the first 8 characters of a random UUID.
                user.password = UUID.randomUUID().toString().substring(0, 8);
                user.updatedAt = now();
                // the stand-in's "mail": the new password goes to the console
                System.out.println("[server stand-in] mail to " + user.email + ": your new password is " + user.password);
                return ok("success_message", "A new password has been sent to " + user.email + ".");
            }
            case "change_password": {
                User user = user(request);
                if (!text(request, "old_password").equals(user.password)) {
                    throw new ApiException("The current password is not correct.");
                }
                user.password = required(request, "new_password");
                user.updatedAt = now();
                return ok("success_message", "Your password has been changed.");
            }
            case "user_details":
                return ok("data", user(request).toJson());
            case "add_user_image": {
                User user = user(request);
                user.image = storeImage("user_" + user.id, required(request, "image"));
                user.updatedAt = now();
                return ok();
            }
            case "confirm_app_release": {
                User user = user(request);
                user.confirmedTerms = true;
                user.updatedAt = now();
                return ok();
            }
            case "general_settings": {
                JsonObject data = new JsonObject();
                data.addProperty("support_url", BASE_URL + "/pages/support");
                data.addProperty("app_version", seed.get("app_version").getAsString());
                return ok("data", data);
            }
            case "get_translations": {
                JsonObject translations = seed.getAsJsonObject("translations");
                String lastUpdate = translations.get("last_update").getAsString();
                // A missing or unreadable client date counts as older, so the languages are sent.
                // When the date is newer or equal, an empty array goes back.
                boolean hasChanges = isBefore(text(request, "last_update"), lastUpdate);
                return ok("last_update", lastUpdate, "has_changes", hasChanges,
                        "languages", hasChanges ? translations.get("languages") : new JsonArray());
            }
            case "categories":
                return ok("data", calculatorCategories);
            case "structure":
                return ok("data", calculatorStructure);
            case "recipe_categories":
                return ok("data", recipeCategories);
            case "recipes":
                return ok("data", recipes);
            case "available_devices":
                return ok("data", devices);
            case "add_recipe":
                return addRecipe(request);
            case "add_recipe_image": {
                User user = user(request);
                JsonObject recipe = find(recipes, "id", required(request, "recipe_id"));
                if (recipe == null) {
                    throw new ApiException("Unknown recipe.");
                }
                recipe.addProperty("recipe_image", storeImage("recipe_" + recipe.get("id").getAsString() + "_u" + user.id, required(request, "image")));
                return ok();
            }
            case "saved_recipes":
                return ok("data", listOf(savedRecipes, user(request).id));
            case "save_recipe": {
                JsonArray saved = listOf(savedRecipes, user(request).id);
                JsonObject entry = new JsonObject();
                entry.addProperty("save_recipe_id", required(request, "save_recipe_id"));
                entry.addProperty("recipe_id", text(request, "recipe_id"));
                entry.addProperty("name", text(request, "name"));
                entry.addProperty("overview", text(request, "overview"));
                entry.addProperty("data", required(request, "data"));
                saved.add(entry);
                return ok();
            }
            case "remove_saved_recipes": {
                JsonArray saved = listOf(savedRecipes, user(request).id);
                // the app sends the entry's save_recipe_id under the key recipe_id
                String id = required(request, "recipe_id");
                // Every entry whose save_recipe_id or recipe_id equals the sent id is removed, not
                // just the first.
                if (!saved.asList().removeIf(e -> id.equals(e.getAsJsonObject().get("save_recipe_id").getAsString())
                        || id.equals(e.getAsJsonObject().get("recipe_id").getAsString()))) {
                    throw new ApiException("This recipe is not in your saved recipes.");
                }
                return ok();
            }
            case "forum_posts":
                return ok("data", forumPosts);
            case "add_forum_post": {
                User user = user(request);
                JsonObject post = new JsonObject();
                String postId = String.valueOf(nextPostId++);
                post.addProperty("post_id", postId);
                post.addProperty("title", required(request, "title"));
                post.addProperty("post_text", required(request, "post_content"));
                post.addProperty("image", text(request, "icon_type"));
                post.addProperty("user_name", user.name);
                post.addProperty("date", now());
                post.addProperty("likes", 0);
                post.addProperty("shares", 0);
                post.add("comments", new JsonArray());
                // New posts go to the front, so the list is newest first.
                forumPosts.asList().add(0, post);
                return ok("post_id", postId);
            }
            case "add_forum_post_comment": {
                User user = user(request);
                JsonObject comment = new JsonObject();
                comment.addProperty("user_name", user.name);
                comment.addProperty("comment_text", required(request, "post_comment"));
                comment.addProperty("user_image", user.image == null ? "" : user.image);
                post(request).getAsJsonArray("comments").add(comment);
                return ok();
            }
            case "like_forum_post":
            case "share_forum_post": {
                // The user is looked up only so that an unknown user_id is rejected.
                user(request);
                JsonObject post = post(request);
                String counter = method.equals("like_forum_post") ? "likes" : "shares";
                post.addProperty(counter, post.get(counter).getAsInt() + 1);
                return ok();
            }
            case "get_history":
                return ok("history", listOf(history, user(request).id));
            case "save_history":
                return saveHistory(request);
            case "remove_history": {
                JsonArray items = listOf(history, user(request).id);
                long id = Long.parseLong(required(request, "id"));
                if (!items.asList().removeIf(e -> e.getAsJsonObject().get("id").getAsLong() == id)) {
                    throw new ApiException("Unknown history item.");
                }
                return ok();
            }
            default:
                throw new ApiException("Unknown method: " + method);
        }
    }

    private JsonObject login(JsonObject request) {
        String email = text(request, "email_address").trim();
        String facebookId = text(request, "facebook_id");
        String twitterId = text(request, "twitter_id");
        // E-mail login answers data as one object. A Facebook or Twitter login answers it as an
        // array holding one user.
        if (facebookId.isEmpty() && twitterId.isEmpty()) {
            User user = userByEmail(email);
            if (user == null || user.password == null || !user.password.equals(text(request, "password"))) {
                throw new ApiException("Wrong e-mail address or password.");
            }
            user.lastLogin = now();
            return ok("data", user.toJson());
        }
        User user = null;
        for (User candidate : users.values()) {
            // When several users carry the same social id, the last one in creation order wins.
            if (facebookId.isEmpty() ? twitterId.equals(candidate.twitterId) : facebookId.equals(candidate.facebookId)) {
                user = candidate;
            }
        }
        if (user == null && email.contains("@")) {
            user = userByEmail(email);
        }
        if (user == null) {
            String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : facebookId.isEmpty() ? "Twitter user" : "Facebook user";
            user = newUser(name, email);
        }
        if (facebookId.isEmpty()) {
            user.twitterId = twitterId;
        } else {
            user.facebookId = facebookId;
        }
        user.lastLogin = now();
        JsonArray data = new JsonArray();
        data.add(user.toJson());
        return ok("data", data);
    }

    private JsonObject addRecipe(JsonObject request) {
        User user = user(request);
        JsonObject recipe = new JsonObject();
        String id = String.valueOf(nextRecipeId++);
        recipe.addProperty("id", id);
        recipe.addProperty("name", required(request, "name"));
        for (String key : new String[]{"prep_time", "cooking_time", "serves", "ingredients", "method", "chefs_tips"}) {
            recipe.addProperty(key, text(request, key));
        }
        String difficulty = required(request, "difficulty_level");
        if (!Arrays.asList("easy", "medium", "difficult").contains(difficulty)) {
            throw new ApiException("Unknown difficulty level: " + difficulty);
        }
        recipe.addProperty("difficulty_level", difficulty);
        try {
            recipe.addProperty("cooking_time_mins", Integer.parseInt(required(request, "cooking_time_mins")));
            recipe.addProperty("temperature", String.valueOf(Double.parseDouble(required(request, "temperature"))));
        } catch (NumberFormatException e) {
            throw new ApiException("The cooking time and temperature must be numbers.");
        }
        recipe.addProperty("category_id", required(request, "category"));
        recipe.addProperty("recipe_image", "");
        recipe.addProperty("created_at", now());
        recipe.addProperty("user_id", user.id);
        recipes.add(recipe);
        return ok("recipe_id", id);
    }

    private JsonObject saveHistory(JsonObject request) {
        JsonArray items = listOf(history, user(request).id);
        JsonObject item = new JsonObject();
        item.addProperty("id", nextHistoryId++);
        int type = Integer.parseInt(required(request, "type"));
        if (type != 1 && type != 2) {
            throw new ApiException("Unknown history type: " + type);
        }
        String name = text(request, "name");
        String data = text(request, "data");
        if (name.isEmpty() && !data.isEmpty()) {
            // Without a name, the "name" member of the data JSON is used, or "" when that member
            // is absent.
            JsonElement recipeName = JsonParser.parseString(data).getAsJsonObject().get("name");
            name = recipeName == null ? "" : recipeName.getAsString();
        }
        item.addProperty("name", name);
        item.addProperty("type", type);
        item.addProperty("cooking_temp", Float.parseFloat(required(request, "cooking_temp")));
        item.addProperty("cooking_time", Integer.parseInt(required(request, "cooking_time")));
        if (!text(request, "recipe_id").isEmpty()) {
            item.addProperty("recipe_id", text(request, "recipe_id"));
        }
        if (!data.isEmpty()) {
            item.addProperty("data", data);
        }
        items.add(item);
        return ok();
    }

    private User newUser(String name, String email) {
        User user = new User();
        user.id = nextUserId++;
        user.name = name;
        user.email = email;
        user.apiKey = UUID.randomUUID().toString().replace("-", "");
        user.createdAt = now();
        user.updatedAt = user.createdAt;
        users.put(user.id, user);
        return user;
    }

    private User userByEmail(String email) {
        for (User user : users.values()) {
            // The match ignores case, and an empty address never matches.
            if (!email.isEmpty() && email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    private User user(JsonObject request) {
        User user = users.get(Integer.valueOf(required(request, "user_id")));
        if (user == null) {
            throw new ApiException("Unknown user.");
        }
        return user;
    }

    private JsonObject post(JsonObject request) {
        JsonObject post = find(forumPosts, "post_id", required(request, "post_id"));
        if (post == null) {
            throw new ApiException("Unknown forum post.");
        }
        return post;
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement element : items) {
            if (value.equals(element.getAsJsonObject().get(key).getAsString())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray listOf(Map<Integer, JsonArray> lists, int userId) {
        return lists.computeIfAbsent(userId, id -> new JsonArray());
    }

    /** Keeps a "data:image/jpeg;base64,..." upload (Base64 with line breaks) and returns its URL. */
    private String storeImage(String name, String dataUri) {
        // Everything up to the first comma is dropped. With no comma, indexOf gives -1 and the
        // whole string is decoded.
        byte[] bytes = Base64.getDecoder().decode(dataUri.substring(dataUri.indexOf(',') + 1).replaceAll("\\s", ""));
        if (bytes.length == 0) {
            throw new ApiException("The image is empty.");
        }
        // One counter numbers all uploads, e.g. the fifth upload, for user 3, is stored at
        // /images/user_3_5.jpg.
        String path = "/images/" + name + "_" + nextImageId++ + ".jpg";
        images.put(path, bytes);
        return BASE_URL + path;
    }

    /** A plain square of one colour for seed content, which comes without pictures. */
    private String placeholderImage(String name, String colour) throws IOException {
        int size = 64;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[size * size];
        // Integer.decode reads the colour as decimal, "0x"/"#" hex or leading-zero octal.
        Arrays.fill(pixels, Integer.decode(colour));
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        String path = "/images/" + name + ".png";
        images.put(path, out.toByteArray());
        return BASE_URL + path;
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String required(JsonObject request, String key) {
        String value = text(request, key);
        if (value.isBlank()) {
            throw new ApiException("Please fill in all fields (" + key + " is missing).");
        }
        return value;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
    }

    /** Compares two "yyyy-MM-dd HH-mm-ss" dates; a missing or unreadable first date counts as older. */
    private static boolean isBefore(String date, String other) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        try {
            return format.parse(date).before(format.parse(other));
        } catch (ParseException e) {
            return true;
        }
    }

    private static JsonObject ok(Object... keysAndValues) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            // JsonElements go in as they are: Gson's tree copy would drop their null members
            answer.add((String) keysAndValues[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.addProperty("error_message", message);
        return answer;
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class ApiException extends RuntimeException {
        ApiException(String message) {
            super(message);
        }
    }

    private static class User {
        int id;
        String name;
        String email;
        String password;
        String facebookId;
        String twitterId;
        String image;
        String apiKey;
        String createdAt;
        String updatedAt;
        String lastLogin;
        boolean confirmedTerms;

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", name);
            json.addProperty("email", email);
            // Activation, guest and superuser flags are fixed values, and activated_at repeats
            // created_at.
            json.addProperty("is_activated", true);
            json.addProperty("has_confirmed_terms", confirmedTerms ? 1 : 0);
            json.addProperty("activated_at", createdAt);
            json.addProperty("last_login", lastLogin);
            json.addProperty("created_at", createdAt);
            json.addProperty("updated_at", updatedAt);
            json.addProperty("last_seen", lastLogin);
            json.addProperty("is_guest", 0);
            json.addProperty("is_superuser", 0);
            json.addProperty("api_key", apiKey);
            json.addProperty("facebook_id", facebookId);
            json.addProperty("twitter_id", twitterId);
            json.addProperty("user_image", image);
            return json;
        }
    }
}

/*
 * Stand-in for the e-book store's web API (index.php?route=account/applogin/<call>), which can't be
 * reached here. It serves the calls the app makes on 127.0.0.1 from stubs/catalogue.json: the store's
 * categories, a customer's bought products by category, the latest app version, and the PDF, test
 * and category pages that the links point to. Every answer is computed from the request.
 */
package storeapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves a local imitation of the store's API on a free loopback port from stubs/catalogue.json,
 * with each "{base}" in that file replaced by the server's own address. The constructor starts the
 * server, and stop() ends it. Requests are routed by the "route" query parameter to the category
 * list, a customer's library or the latest version, each answered as JSON. Otherwise a two-segment
 * path such as /pdf/<id>.pdf, /test/<id> or /category/<id> returns a generated one-page PDF or a
 * small HTML page. Anything else, including a request whose handling throws, gets a 404 "Not
 * found".
 */
public class StoreApiServer {

	/** The catalogue being served; a test may change it. */
	public final JSONObject catalogue;
	private final HttpServer server;
	private final String base;

	public StoreApiServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), StandardCharsets.UTF_8).replace("{base}", base));
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to store as the app's API_URL. */
	public String base() {
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		String body = null;
		String type = "application/json";
		try {
			String route = String.valueOf(query.get("route"));
			if (route.equals("account/applogin/getCategoriesList")) {
				body = categories().toString();
			} else if (route.equals("account/applogin/getLibraryByCategories")) {
				body = library(query.get("customer_id"), query.get("product_types")).toString();
			} else if (route.equals("account/applogin/getLatestVersion")) {
				body = catalogue.getJSONObject("latest_version").toString();
			} else if (path.length == 3) {
				JSONObject item = find(path[1], path[2].replace(".pdf", ""));
				if (item != null && path[1].equals("pdf")) {
					type = "application/pdf";
					body = pdf(item.getString("name"));
				} else if (item != null) {
					type = "text/html";
					body = "<html><body><h1>" + item.getString("name") + "</h1></body></html>";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONArray categories() throws Exception {
		JSONArray answer = new JSONArray();
		JSONArray categories = catalogue.getJSONArray("categories");
		for (int c = 0; c < categories.length(); c++) {
			JSONArray children = new JSONArray();
			JSONArray subCategories = categories.getJSONObject(c).getJSONArray("children");
			for (int s = 0; s < subCategories.length(); s++) {
				JSONObject subCategory = subCategories.getJSONObject(s);
				children.put(new JSONObject().put("name", subCategory.getString("name")).put("href", base + "category/" + subCategory.getString("id")));
			}
			answer.put(new JSONObject().put("name", categories.getJSONObject(c).getString("name")).put("children", children));
		}
		return answer;
	}

	/** The customer's bought products of these types, by category in the catalogue's order. */
	private JSONObject library(String customerId, String productTypes) throws Exception {
		JSONArray bought = catalogue.getJSONObject("customers").optJSONArray(String.valueOf(customerId));
		List<String> types = Arrays.asList(String.valueOf(productTypes).split("\\s*,\\s*"));
		JSONArray answer = new JSONArray();
		JSONArray categories = catalogue.getJSONArray("categories");
		JSONArray products = catalogue.getJSONArray("products");
		for (int c = 0; c < categories.length(); c++) {
			JSONArray books = new JSONArray();
			for (int p = 0; bought != null && p < products.length(); p++) {
				JSONObject product = products.getJSONObject(p);
				String id = product.getString("product_id");
				if (types.contains(product.getString("product_type")) && bought.toString().contains("\"" + id + "\"")
						&& product.getJSONArray("categories").toString().contains("\"" + categories.getJSONObject(c).getString("id") + "\"")) {
					String link = base + (product.getString("product_type").equals("ebook") ? "pdf/" + id + ".pdf" : "test/" + id);
					books.put(new JSONObject().put("product_id", id).put("name", product.getString("name"))
							.put("product_type", product.getString("product_type")).put("product_link", link));
				}
			}
			if (books.length() > 0) answer.put(new JSONObject().put("name", categories.getJSONObject(c).getString("name")).put("products", books));
		}
		return new JSONObject().put("products", answer).put("empty_details", catalogue.getJSONObject("empty_details"));
	}

	/** The product ("pdf", "test") or subcategory ("category") of that id. */
	private JSONObject find(String kind, String id) throws Exception {
		JSONArray items = catalogue.getJSONArray("products");
		if (kind.equals("category")) {
			items = new JSONArray();
			JSONArray categories = catalogue.getJSONArray("categories");
			for (int c = 0; c < categories.length(); c++) {
				JSONArray children = categories.getJSONObject(c).getJSONArray("children");
				for (int s = 0; s < children.length(); s++) items.put(children.get(s));
			}
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (id.equals(item.optString("product_id", item.optString("id")))) return item;
		}
		return null;
	}

	/** A one-page PDF that shows the book's name. */
	private static String pdf(String name) {
		String text = "BT /F1 18 Tf 40 100 Td (" + name.replaceAll("[()\\\\]", "") + ") Tj ET";
		String[] objects = {
			"<</Type/Catalog/Pages 2 0 R>>",
			"<</Type/Pages/Kids[3 0 R]/Count 1>>",
			"<</Type/Page/Parent 2 0 R/MediaBox[0 0 400 200]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
			"<</Length " + text.length() + ">>stream\n" + text + "\nendstream",
			"<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xrefOffset = pdf.length();
		return pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n").toString();
	}
}

// Stand-in for the app's web service (its PHP server can't be had): a small in-memory server on the
// JDK's HttpServer for the test JVM. It answers the methods that the app calls, serves the uploaded
// pictures with their scaled variants, and the four web pages.
package com.ta.stubs.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Users are identified by hardware_id and get a user_id here. Every answer is
 * {"method": ..., "error": "0" or "1", "result": ...}; values are strings, times UTC "yyyy-MM-dd HH:mm:ss".
 */
public class WebServiceStub
{
	/** System property holding the running server's reset, shared by every class loader of the JVM. */
	static final String KEY = "com.ta.stubs.webservice.reset";
	static final String UPLOADS = "http://webservice.example/uploads/";
	static final int[] SIZES = { 300, 100, 75 };
	static final int LATEST = 20;
	static final Map<String, List<String>> SERVICES = Map.of(
			"Service", List.of("is_registered", "reg_user", "getUserDetails", "updateMyPosition", "registerDevice",
					"getnearestUsers", "getGPSStatus", "setGPSStatus", "getVisibility", "setVisibility"),
			"Sqinsh_Webservice", List.of("updateProfile", "uploadPicOfMoment", "getLatestPictureOfMoments"),
			"Friends_Webservice", List.of("addFriend", "removeFriend", "getfriendsList"),
			"Chat_Webservice", List.of("addMessage", "getChatList", "markMessageRead"));
	static final Map<String, String> PAGES = Map.of("/about.html", "About", "/licenses.html", "Licenses",
			"/privacy_policy.html", "Privacy Policy", "/terms_of_use.html", "Terms of Use");

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Chat> chats = new LinkedHashMap<>();
	final List<Pom> poms = new ArrayList<>();
	final Map<String, byte[]> images = new HashMap<>();
	/** hardware_id to {updated_time handed out, first message id after it}. */
	final Map<String, String[]> cursors = new HashMap<>();
	int seq = 1;

	/** Starts the server on the address that the hosts file gives webservice.example, ports 80 and 443, once per JVM; later calls do nothing. */
	public static synchronized void start() throws Exception
	{
		if (System.getProperties().get(KEY) != null)
			return;
		System.setProperty("java.awt.headless", "true");
		WebServiceStub stub = new WebServiceStub();
		InetAddress address = InetAddress.getByName("webservice.example");
		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress(address, 80), 50), https })
		{
			server.createContext("/", stub::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.getProperties().put(KEY, (Runnable) stub::clear);
	}

	/** Forgets all users, chats and pictures of the running server. */
	public static void reset()
	{
		Runnable clear = (Runnable) System.getProperties().get(KEY);
		if (clear != null)
			clear.run();
	}

	static SSLContext sslContext() throws Exception
	{
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/webservice/webservice.p12")))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keys.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	synchronized void clear()
	{
		users.clear();
		chats.clear();
		poms.clear();
		images.clear();
		cursors.clear();
	}

	void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String[] parts = path.split("/");
			List<String> methods = parts.length == 4 && path.endsWith("/index.php/webservice") ? SERVICES.get(parts[1]) : null;
			byte[] image;
			if (methods != null)
			{
				Map<String, Object> p = params(exchange);
				String method = str(p, "method"), body;
				try
				{
					body = json(map("method", method, "error", "0", "result", answer(methods.contains(method) ? method : "", p)));
				}
				catch (Fail f)
				{
					body = json(map("method", method, "error", "1", "result", f.getMessage()));
				}
				send(exchange, 200, "application/json; charset=utf-8", body.getBytes(UTF_8));
			}
			else if (path.startsWith("/uploads/") && (image = image(path.substring(9))) != null)
				send(exchange, 200, "image/jpeg", image);
			else if (PAGES.containsKey(path))
			{
				String title = PAGES.get(path);
				send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>"
						+ title + "</h1><p>This is the " + title + " page.</p></body></html>").getBytes(UTF_8));
			}
			else
				send(exchange, 404, "text/plain", "Not found".getBytes(UTF_8));
		}
		finally
		{
			exchange.close();
		}
	}

	synchronized byte[] image(String name)
	{
		return images.get(name);
	}

	synchronized Object answer(String method, Map<String, Object> p) throws IOException
	{
		return switch (method)
		{
			case "is_registered" -> users.containsKey(str(p, "device_id")) ? "1" : "0";
			case "reg_user" ->
			{
				String hardwareId = str(p, "device_id"), name = name(p);
				if (hardwareId.isEmpty())
					throw new Fail("no device_id");
				User u = users.computeIfAbsent(hardwareId, h -> new User(String.valueOf(seq++), h));
				u.name = name;
				yield u.json();
			}
			case "getUserDetails" -> List.of(user(p, "hardware_id").json());
			case "updateMyPosition" ->
			{
				User u = user(p, "hardware_id");
				try
				{
					u.lat = Double.valueOf(str(p, "latitude"));
					u.lng = Double.valueOf(str(p, "longitude"));
				}
				catch (NumberFormatException e)
				{
					throw new Fail("bad position");
				}
				yield map("latitude", u.lat, "longitude", u.lng);
			}
			case "registerDevice" ->
			{
				User u = user(p, "hardware_id");
				u.token = str(p, "token");
				yield map("token", u.token);
			}
			case "getnearestUsers" -> nearest(user(p, "hardware_id"));
			case "getGPSStatus" -> map("status", user(p, "device_id").gps);
			case "setGPSStatus" -> map("status", user(p, "device_id").gps = flag(p, "status"));
			case "getVisibility" -> map("visibility", user(p, "hardware_id").vis);
			case "setVisibility" -> map("visibility", user(p, "hardware_id").vis = flag(p, "visibility"));
			case "updateProfile" ->
			{
				User u = user(p, "hardware_id");
				String name = name(p);
				if (p.get("profile") instanceof byte[] picture)
					u.pic = store(picture);
				u.name = name;
				yield u.json();
			}
			case "uploadPicOfMoment" ->
			{
				User u = user(p, "device_id");
				if (!(p.get("image") instanceof byte[] picture))
					throw new Fail("no image");
				Pom pom = new Pom(String.valueOf(seq++), store(picture), u);
				pom.caption = str(p, "caption");
				pom.location = str(p, "location");
				pom.lat = str(p, "latitude");
				pom.lng = str(p, "longitude");
				poms.add(pom);
				u.pom = pom;
				yield latest();
			}
			case "getLatestPictureOfMoments" -> latest();
			case "addFriend" ->
			{
				User u = user(p, "user_hardware_id"), friend = user(p, "friend_hardware_id");
				if (u == friend)
					throw new Fail("own device");
				u.friends.add(friend.hw);
				yield friend.json();
			}
			case "removeFriend" ->
			{
				User u = user(p, "user_hardware_id"), friend = user(p, "friend_hardware_id");
				if (!u.friends.remove(friend.hw))
					throw new Fail("not a friend");
				yield friend.json();
			}
			case "getfriendsList" ->
			{
				List<Object> list = new ArrayList<>();
				for (String h : user(p, "hardware_id").friends)
					if (users.containsKey(h))
						list.add(users.get(h).json());
				yield list;
			}
			case "addMessage" -> addMessage(user(p, "from_device_id"), user(p, "to_device_id"), str(p, "chat_id"), str(p, "message"));
			case "getChatList" -> chatList(user(p, "device_id"), str(p, "updated_time"));
			case "markMessageRead" ->
			{
				User u = user(p, "device_id");
				Chat chat = chats.get(str(p, "chat_id"));
				if (chat == null || chat.other(u) == null)
					throw new Fail("unknown chat");
				chat.read.put(u.hw, str(p, "message_id"));
				yield map("chat_id", chat.id, "message_id", str(p, "message_id"));
			}
			default -> throw new Fail("unknown method");
		};
	}

	User user(Map<String, Object> p, String key)
	{
		User u = users.get(str(p, key));
		if (u == null)
			throw new Fail("unknown user");
		return u;
	}

	static String name(Map<String, Object> p)
	{
		String name = str(p, "username");
		if (name.trim().isEmpty())
			throw new Fail("no username");
		return name;
	}

	static String flag(Map<String, Object> p, String key)
	{
		return "1".equals(str(p, key)) ? "1" : "0";
	}

	/** Other located users with tracking on whom u may see, nearest first when u has a position. */
	List<Object> nearest(User u)
	{
		List<User> found = new ArrayList<>();
		for (User o : users.values())
			if (o != u && o.lat != null && o.gps.equals("1") && (o.vis.equals("0") || o.friends.contains(u.hw)))
				found.add(o);
		if (u.lat != null)
			found.sort(Comparator.comparingDouble(o -> Math.pow(o.lat - u.lat, 2)
					+ Math.pow((o.lng - u.lng) * Math.cos(Math.toRadians(u.lat)), 2)));
		List<Object> list = new ArrayList<>();
		for (User o : found)
		{
			Map<String, Object> m = o.json();
			m.put("latitude", o.lat);
			m.put("longitude", o.lng);
			list.add(m);
		}
		return list;
	}

	List<Object> latest()
	{
		List<Object> list = new ArrayList<>();
		for (int i = poms.size() - 1; i >= 0 && list.size() < LATEST; i--)
			list.add(poms.get(i).json());
		return list;
	}

	/** chat_id "-1" continues the pair's chat, or starts one. */
	Map<String, Object> addMessage(User from, User to, String chatId, String text)
	{
		Chat chat = null;
		if (from == to)
			throw new Fail("own device");
		if (chatId.equals("-1"))
		{
			for (Chat c : chats.values())
				if (c.other(from) == to)
					chat = c;
			if (chat == null)
				chats.put((chat = new Chat(String.valueOf(seq++), from, to)).id, chat);
		}
		else if ((chat = chats.get(chatId)) == null || chat.other(from) != to)
			throw new Fail("unknown chat");
		Message message = new Message(seq++, from.hw, to.hw, text, now());
		chat.messages.add(message);
		return map("chat_id", chat.id, "message_id", String.valueOf(message.id), "message_time", message.time);
	}

	/**
	 * Chats of u with messages after updated_time, newest first. A time that this server handed out
	 * to u is exact (messages since then); another is taken from its second on; an empty one means all.
	 */
	Map<String, Object> chatList(User u, String since)
	{
		String[] cursor = cursors.get(u.hw);
		int from = cursor != null && cursor[0].equals(since) ? Integer.parseInt(cursor[1]) : -1;
		List<Object> list = new ArrayList<>();
		for (Chat chat : chats.values())
		{
			if (chat.other(u) == null)
				continue;
			List<Object> messages = new ArrayList<>();
			for (int i = chat.messages.size() - 1; i >= 0; i--)
			{
				Message m = chat.messages.get(i);
				if (from >= 0 ? m.id >= from : m.time.compareTo(since) >= 0)
					messages.add(map("message_id", String.valueOf(m.id), "from_device", m.from, "to_device", m.to,
							"message", m.text, "message_time", m.time));
			}
			User other = chat.other(u);
			if (!messages.isEmpty())
				list.add(map("chat_id", chat.id, "friends", map("friends_id", other.hw, "friends_name", other.name,
						"friends_profile_url", other.pic, "friends_user_id", other.id),
						"last_read_message_id", chat.read.getOrDefault(u.hw, ""), "chats", messages));
		}
		String now = now();
		cursors.put(u.hw, new String[] { now, String.valueOf(seq) });
		return map("updated_time", now, "chatlist", list);
	}

	/** Keeps the picture as JPEG under a new name, with square variants name_N_N.jpg; answers its URL. */
	String store(byte[] data) throws IOException
	{
		BufferedImage source;
		try
		{
			source = ImageIO.read(new ByteArrayInputStream(data));
		}
		catch (IOException e)
		{
			source = null;
		}
		if (source == null)
			throw new Fail("not an image");
		String name = "p" + seq++;
		int w = source.getWidth(), h = source.getHeight(), side = Math.min(w, h);
		images.put(name + ".jpg", jpeg(source, 0, 0, w, h, w, h));
		for (int n : SIZES)
			images.put(name + "_" + n + "_" + n + ".jpg", jpeg(source, (w - side) / 2, (h - side) / 2, side, side, n, n));
		return UPLOADS + name + ".jpg";
	}

	static byte[] jpeg(BufferedImage source, int x, int y, int w, int h, int width, int height) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, width, height, x, y, x + w, y + h, Color.WHITE, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	static String now()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/** Parameters of the query and of a url-encoded or multipart body; a file part is a byte[]. */
	static Map<String, Object> params(HttpExchange exchange) throws IOException
	{
		Map<String, Object> p = new HashMap<>();
		form(p, exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.startsWith("multipart/form-data") && boundary.find())
		{
			for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1))))
			{
				int end = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
				if (!name.find() || part.length() < end + 6)
					continue;
				byte[] data = part.substring(end + 4, part.length() - 2).getBytes(ISO_8859_1);
				p.put(name.group(1), part.substring(0, end).contains("filename=") ? data : new String(data, UTF_8));
			}
		}
		else if (type.startsWith("application/x-www-form-urlencoded"))
			form(p, new String(body, ISO_8859_1));
		return p;
	}

	static void form(Map<String, Object> p, String text)
	{
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&"))
		{
			int i = pair.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
	}

	static String str(Map<String, Object> p, String key)
	{
		return p.get(key) instanceof String value ? value : "";
	}

	static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length);
		exchange.getResponseBody().write(data);
	}

	static Map<String, Object> map(Object... keysAndValues)
	{
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	/** JSON of maps, lists and values, every value written as a string. */
	static String json(Object value)
	{
		StringJoiner joiner;
		if (value instanceof Map<?, ?> m)
		{
			joiner = new StringJoiner(",", "{", "}");
			m.forEach((k, v) -> joiner.add(json(k) + ":" + json(v)));
		}
		else if (value instanceof List<?> list)
		{
			joiner = new StringJoiner(",", "[", "]");
			list.forEach(v -> joiner.add(json(v)));
		}
		else
		{
			StringBuilder b = new StringBuilder("\"");
			for (char c : String.valueOf(value).toCharArray())
				b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			return b.append('"').toString();
		}
		return joiner.toString();
	}

	static class Fail extends RuntimeException
	{
		Fail(String message)
		{
			super(message);
		}
	}

	static class User
	{
		final String id, hw;
		String name = "", pic = "", token = "", gps = "1", vis = "0";
		Double lat, lng;
		Pom pom;
		final Set<String> friends = new LinkedHashSet<>();

		User(String id, String hw)
		{
			this.id = id;
			this.hw = hw;
		}

		Map<String, Object> json()
		{
			Map<String, Object> m = map("user_id", id, "hardware_id", hw, "username", name, "profile_pic", pic, "gps_status", gps,
					"pom_id", "", "pom_url", "");
			// The latest picture's details, which the picture details screen reads from a map user.
			if (pom != null)
				m.putAll(pom.json());
			return m;
		}
	}

	static class Pom
	{
		final String id, url, date = now();
		final User owner;
		String caption, location, lat, lng;

		Pom(String id, String url, User owner)
		{
			this.id = id;
			this.url = url;
			this.owner = owner;
		}

		Map<String, Object> json()
		{
			return map("pom_id", id, "pom_url", url, "pom_caption", caption, "pom_location", location, "pom_date", date,
					"pom_latitude", lat, "pom_longitude", lng, "hardware_id", owner.hw, "device_id", owner.hw, "user_id", owner.id,
					"username", owner.name, "profile_pic", owner.pic);
		}
	}

	static class Chat
	{
		final String id;
		final User a, b;
		final List<Message> messages = new ArrayList<>();
		/** hardware_id to the last message id that it read. */
		final Map<String, String> read = new HashMap<>();

		Chat(String id, User a, User b)
		{
			this.id = id;
			this.a = a;
			this.b = b;
		}

		User other(User u)
		{
			return u == a ? b : u == b ? a : null;
		}
	}

	record Message(int id, String from, String to, String text, String time)
	{
	}
}

package stubs;

import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.packages.PackageUtils;
import com.brivonix.gigautil.util.BundleUtil;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the client programs that talk to the server over its SSL socket. It trusts the
 * server's key store (javax.net.ssl.trustStore, as run.sh sets it), connects to
 * ipass.socketserver.port and reads lines from stdin:
 * <pre>
 * &lt;command&gt; [&lt;ValueClass&gt; name=value ...]
 * </pre>
 * For each line it sends one Package (with its own id) whose object is a new
 * com.brivonix.gigautil.vo.&lt;ValueClass&gt; with every property set through its setter (or,
 * where the class has none because the server only reads it, straight into its field), the text
 * converted to the setter's or field's type: numbers, text, true/false, [] for an empty list,
 * "yyyy-mm-dd[ hh:mm:ss]" dates, enum names, 0x-hex or a file's bytes for byte[]. A name may reach
 * into a nested object or list ({@code user.userId=3}, {@code cards[0].tagId=10}); a value naming
 * a value class makes an empty one ({@code groupedController=Controller}); where the declared type
 * says nothing (Object, map values) the value names its type: {@code filter=Group},
 * {@code filter=HashMap filter.beginDate=Date:2024-01-01}. Values with blanks go in double quotes.
 * It prints every package the server sends back or pushes: command, type, keyMsg and the object
 * (a list or set one element a line). It does no work of its own. The server keeps one connection
 * per client address, so a second client started on this machine ends the first one's connection.
 * <p>
 * Start it from the repository root with the server running: {@code ./run.sh stubs.Client}
 * (optional arguments: host, default localhost).
 */
public class Client {
	private static final Pattern TOKEN = Pattern.compile("([^\\s=]+)=(\"[^\"]*\"|\\S*)|(\\S+)");

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host,
				Integer.parseInt(BundleUtil.getString("ipass.socketserver.port")));
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		Thread reader = new Thread(() -> {
			try {
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				while (true) {
					print((Package) in.readObject());
				}
			} catch (Exception e) {
				System.out.println("-- connection closed: " + e);
			}
		});
		reader.setDaemon(true);
		reader.start();
		System.out.println("-- connected to " + host + ":" + socket.getPort());
		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = lines.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				Package pkg = parse(line);
				System.out.println(">> " + line + "   (id " + pkg.getId() + ")");
				synchronized (out) {
					out.writeObject(pkg);
					out.flush();
					out.reset();
				}
			} catch (Exception e) {
				System.out.println("-- not sent: " + e);
			}
		}
		// replies to the last lines may still be on their way
		Thread.sleep(Long.getLong("client.linger", 3000));
		socket.close();
	}

	/** One input line as a package. */
	static Package parse(String line) throws Exception {
		Matcher m = TOKEN.matcher(line);
		List<String[]> tokens = new ArrayList<String[]>();
		while (m.find()) {
			String value = m.group(2);
			if (value != null && value.startsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			tokens.add(m.group(3) != null ? new String[] {m.group(3)} : new String[] {m.group(1), value});
		}
		Package pkg = new Package();
		pkg.setId(PackageUtils.getId());
		pkg.setCommand(Integer.parseInt(tokens.get(0)[0]));
		if (tokens.size() > 1) {
			Object object = make(Class.forName("com.brivonix.gigautil.vo." + tokens.get(1)[0]));
			for (String[] t : tokens.subList(2, tokens.size())) {
				if (t.length == 1) {
					throw new IllegalArgumentException("expected name=value: " + t[0]);
				}
				set(object, t[0], t[1]);
			}
			pkg.setObject(object);
		}
		return pkg;
	}

	/** Sets the property at path (a.b[0].c) of object from text. */
	@SuppressWarnings("unchecked")
	static void set(Object object, String path, String text) throws Exception {
		int dot = path.indexOf('.');
		String head = dot < 0 ? path : path.substring(0, dot);
		String rest = dot < 0 ? null : path.substring(dot + 1);
		Integer index = null;
		if (head.endsWith("]")) {
			index = Integer.valueOf(head.substring(head.indexOf('[') + 1, head.length() - 1));
			head = head.substring(0, head.indexOf('['));
		}
		if (object instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) object;
			if (rest == null) {
				map.put(head, value(Object.class, text));
			} else {
				set(map.get(head), rest, text);
			}
			return;
		}
		Method setter = setter(object.getClass(), head);
		// fields the server only reads have no setter: the client programs fill the field itself
		Field field = setter == null ? field(object.getClass(), head) : null;
		Type type = setter != null ? setter.getGenericParameterTypes()[0] : field.getGenericType();
		Class<?> raw = setter != null ? setter.getParameterTypes()[0] : field.getType();
		Object current = setter != null ? getter(object, head) : field.get(object);
		if (index != null) {
			Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
			List<Object> list = (List<Object>) current;
			if (list == null) {
				list = new ArrayList<Object>();
				put(object, setter, field, list);
			}
			while (list.size() <= index) {
				list.add(rest == null ? null : make((Class<?>) element));
			}
			if (rest == null) {
				list.set(index, value((Class<?>) element, text));
			} else {
				set(list.get(index), rest, text);
			}
		} else if (rest == null) {
			put(object, setter, field, value(raw, text));
		} else {
			if (current == null) {
				current = make(raw);
				put(object, setter, field, current);
			}
			set(current, rest, text);
		}
	}

	private static void put(Object object, Method setter, Field field, Object value) throws Exception {
		if (setter != null) {
			setter.invoke(object, value);
		} else {
			field.set(object, value);
		}
	}

	/** The one-argument setter of the property, or null. */
	private static Method setter(Class<?> c, String name) {
		String s = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method method : c.getMethods()) {
			if (method.getName().equals(s) && method.getParameterCount() == 1) {
				return method;
			}
		}
		return null;
	}

	/** The field of that name in the class or its superclasses, made accessible. */
	private static Field field(Class<?> c, String name) {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field field = k.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException(c.getSimpleName() + " has no property " + name);
	}

	private static Object getter(Object object, String name) throws Exception {
		String n = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method method : object.getClass().getMethods()) {
			if ((method.getName().equals("get" + n) || method.getName().equals("is" + n)) && method.getParameterCount() == 0) {
				return method.invoke(object);
			}
		}
		return null;
	}

	/** The text as a value of the given type. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static Object value(Class<?> type, String text) throws Exception {
		if (text.equals("null")) {
			return null;
		}
		Class<?> named = vo(text);
		if (named != null && type != Object.class && type.isAssignableFrom(named)) {
			return make(named);
		}
		if (type == Object.class) {
			int colon = text.indexOf(':');
			String name = colon < 0 ? text : text.substring(0, colon);
			if (name.equals("HashMap") || name.equals("Map")) {
				return new HashMap<String, Object>();
			}
			for (String p : new String[] {"com.brivonix.gigautil.vo.", "java.lang.", "java.sql."}) {
				try {
					Class<?> c = Class.forName(p + name);
					return colon < 0 ? make(c) : value(c, text.substring(colon + 1));
				} catch (ClassNotFoundException e) {
					// try the next package
				}
			}
			return text;
		}
		if (type == String.class) {
			return text;
		}
		if (List.class.isAssignableFrom(type) && text.equals("[]")) {
			return new ArrayList<Object>();
		}
		if (type == Number.class || type == Integer.class || type == int.class) {
			return Integer.valueOf(text);
		}
		if (type == Long.class || type == long.class) {
			return Long.valueOf(text);
		}
		if (type == Double.class || type == double.class) {
			return Double.valueOf(text);
		}
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(text);
		}
		if (type == Timestamp.class || type == Date.class) {
			return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text.replace('T', ' '));
		}
		if (type == java.sql.Date.class) {
			return java.sql.Date.valueOf(text);
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, text);
		}
		if (type == byte[].class) {
			return text.startsWith("0x") ? HexFormat.of().parseHex(text.substring(2)) : Files.readAllBytes(Paths.get(text));
		}
		if (type == Color.class) {
			return Color.decode(text);
		}
		throw new IllegalArgumentException("cannot make a " + type.getSimpleName() + " of " + text);
	}

	/** A new object: its no-argument constructor, or its first constructor given empty values. */
	static Object make(Class<?> type) throws Exception {
		Constructor<?> constructor = type.getConstructors()[0];
		for (Constructor<?> each : type.getConstructors()) {
			if (each.getParameterCount() == 0) {
				return each.newInstance();
			}
		}
		Object[] args = new Object[constructor.getParameterCount()];
		for (int i = 0; i < args.length; i++) {
			Class<?> parameter = constructor.getParameterTypes()[i];
			args[i] = parameter.isPrimitive() ? Array.get(Array.newInstance(parameter, 1), 0) : null;
		}
		return constructor.newInstance(args);
	}

	/** The value class of that name, or null. */
	private static Class<?> vo(String name) {
		try {
			return Class.forName("com.brivonix.gigautil.vo." + name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Prints one package the server sent. */
	static synchronized void print(Package pkg) {
		Object object = pkg.getObject();
		StringBuilder sb = new StringBuilder("<< " + pkg.getCommand() + " " + pkg.getType() + " " + pkg.getKeyMsg()
				+ "   (id " + pkg.getId() + ")");
		if (object instanceof Collection) {
			sb.append(" ").append(object instanceof List ? "list" : object.getClass().getSimpleName()).append(" of ").append(((Collection<?>) object).size());
			for (Object o : (Collection<?>) object) {
				sb.append("\n     ").append(describe(o, 0));
			}
		} else if (object != null) {
			sb.append("\n     ").append(describe(object, 0));
		}
		System.out.println(sb);
	}

	/** An object as Class{field=value, ...}, leaving out empty and false fields. */
	static String describe(Object o, int depth) {
		if (o == null || o instanceof CharSequence || o instanceof Number || o instanceof Boolean || o instanceof Enum
				|| o instanceof Date || o instanceof Color || o instanceof Map && ((Map<?, ?>) o).isEmpty()) {
			return String.valueOf(o);
		}
		if (o instanceof byte[]) {
			byte[] b = (byte[]) o;
			return b.length <= 16 ? "0x" + HexFormat.of().formatHex(b) : "<" + b.length + " bytes>";
		}
		if (o instanceof Collection) {
			StringBuilder sb = new StringBuilder("[");
			for (Object e : (Collection<?>) o) {
				sb.append(sb.length() > 1 ? ", " : "").append(describe(e, depth + 1));
			}
			return sb.append("]").toString();
		}
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(describe(e.getValue(), depth + 1));
			}
			return sb.append("}").toString();
		}
		if (depth > 3 || !o.getClass().getName().startsWith("com.brivonix")) {
			return o.getClass().getSimpleName();
		}
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName() + "{");
		String sep = "";
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
					continue;
				}
				try {
					field.setAccessible(true);
					Object value = field.get(o);
					if (value == null || value instanceof List && ((List<?>) value).isEmpty() || value.equals(false)) {
						continue;
					}
					sb.append(sep).append(field.getName()).append('=').append(describe(value, depth + 1));
					sep = ", ";
				} catch (Exception e) {
					// a field that cannot be read shows nothing
				}
			}
		}
		return sb.append("}").toString();
	}
}

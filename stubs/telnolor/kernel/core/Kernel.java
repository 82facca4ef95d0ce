/* Stand-in for the host XMPP server, which can't be had: only what the plug-in calls. */
package telnolor.kernel.core;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.RegistrarBean;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.server.xmppsession.SessionManager;
import telnolor.xmpp.jid.JID;

/**
 * The bean container. Each active bean is created under its parent, under a path of bean names such as
 * <code>audit-log/memoryRepository</code>; the config map sets its fields and turns it on or off by that path.
 */
public class Kernel {

	private final Map<String, Object> config;
	private final Set<Class<?>> beanClasses = new LinkedHashSet<>();
	private final Map<String, Object> beans = new LinkedHashMap<>();

	public Kernel(Map<String, Object> config) {
		this.config = config;
		registerBeans(List.of(SessionManager.class));
	}

	public Object getInstance(String path) {
		return beans.get(path);
	}

	public void registerBeans(Collection<Class<?>> classes) {
		beanClasses.addAll(classes);
		List<Object> created = new ArrayList<>();
		for (int count = -1; count != beans.size(); ) {
			count = beans.size();
			for (Class<?> cls : beanClasses) {
				Bean bean = cls.getAnnotation(Bean.class);
				String parentPath = bean.parent() == Kernel.class ? "" : getPath(bean.parent());
				String path = parentPath + bean.name();
				if (parentPath != null && !beans.containsKey(path) && isActive(path, bean)) {
					Object instance = newInstance(cls);
					configure(path, instance);
					beans.put(path, instance);
					created.add(instance);
				}
			}
		}
		beans.forEach(this::inject);
		for (Object instance : created) {
			if (instance instanceof RegistrarBean) {
				((RegistrarBean) instance).register(this);
			}
			if (instance instanceof Initializable) {
				((Initializable) instance).initialize();
			}
		}
	}

	public void unregisterBeans(Collection<Class<?>> classes) {
		beanClasses.removeAll(classes);
		List<String> paths = new ArrayList<>(beans.keySet());
		Collections.reverse(paths);
		for (String path : paths) {
			Object instance = beans.get(path);
			if (classes.contains(instance.getClass())) {
				if (instance instanceof UnregisterAware) {
					((UnregisterAware) instance).beforeUnregister();
				}
				if (instance instanceof RegistrarBean) {
					((RegistrarBean) instance).unregister(this);
				}
				beans.remove(path);
			}
		}
		beans.forEach(this::inject);
	}

	/** The path of the bean of that class with a trailing slash, or null where there is none. */
	private String getPath(Class<?> cls) {
		for (Map.Entry<String, Object> e : beans.entrySet()) {
			if (cls.isInstance(e.getValue())) {
				return e.getKey() + "/";
			}
		}
		return null;
	}

	private boolean isActive(String path, Bean bean) {
		Object active = config.get(path + "/active");
		return active == null ? bean.active() : Boolean.parseBoolean(active.toString());
	}

	private static Object newInstance(Class<?> cls) {
		try {
			return cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Could not create bean " + cls, ex);
		}
	}

	private static List<Field> getFields(Class<?> cls) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private void configure(String path, Object instance) {
		for (Field field : getFields(instance.getClass())) {
			ConfigField configField = field.getAnnotation(ConfigField.class);
			if (configField == null) {
				continue;
			}
			String key = path + "/" + (configField.alias().isEmpty() ? field.getName() : configField.alias());
			if (config.containsKey(key)) {
				set(field, instance, convert(config.get(key), field.getType()));
			}
		}
	}

	/** Fills the @Inject fields from the bean's children: a collection gets all of its element type. */
	private void inject(String path, Object instance) {
		for (Field field : getFields(instance.getClass())) {
			Inject inject = field.getAnnotation(Inject.class);
			if (inject == null) {
				continue;
			}
			boolean many = Collection.class.isAssignableFrom(field.getType());
			Class<?> type = many
							? (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0]
							: field.getType();
			List<Object> found = new ArrayList<>();
			beans.forEach((childPath, child) -> {
				if (childPath.startsWith(path + "/") && childPath.indexOf('/', path.length() + 1) < 0 &&
						type.isInstance(child)) {
					found.add(child);
				}
			});
			Object value = many ? new CopyOnWriteArrayList<>(found) : found.isEmpty() ? null : found.get(0);
			if (value == null && !inject.nullAllowed()) {
				throw new IllegalStateException("No bean to inject into " + path + "/" + field.getName());
			}
			set(field, instance, value);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(Object value, Class<?> type) {
		if (type.isInstance(value)) {
			return value;
		}
		String text = value.toString();
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		} else if (type == String[].class) {
			return text.split(",");
		} else if (type == JID.class) {
			return JID.jidInstanceNS(text);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class) type, text);
		}
		return text;
	}

	private static void set(Field field, Object instance, Object value) {
		try {
			field.set(instance, value);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException("Could not set " + field, ex);
		}
	}
}

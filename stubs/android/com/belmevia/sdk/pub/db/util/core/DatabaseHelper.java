/* Stand-in for the VoIP SDK's DatabaseHelper, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.util.core;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Hands out one DAO per entity class. Without the SDK's SQLite layer the rows live in memory for
 * the life of the process: each table maps the entity's "id" field to the stored object, and a
 * null Long id gets the next number. The DAOs do the calls the project makes (queryForId,
 * queryForAll, queryForEq, createOrUpdate, delete, refresh); any other throws
 * UnsupportedOperationException. Nobody listens to change notifications here.
 */
public class DatabaseHelper {

	private static DatabaseHelper instance;

	private final Map<Class<?>, ObservableDao<?, ?>> daos = new HashMap<>();

	public DatabaseHelper(Class<?>[] classes, String databaseName, int version, Context context) {
	}

	public static synchronized DatabaseHelper instance(Context context) {
		if (instance == null)
			instance = new DatabaseHelper(null, null, 0, context);
		return instance;
	}

	public static <T, ID> Dao<T, ID> getDefaultDao(Class<T> entityClass) {
		return instance(null).getObservableDao(entityClass);
	}

	public static <T, ID> ObservableDao<T, ID> getObservableDao(Context context, Class<T> entityClass) {
		return instance(context).getObservableDao(entityClass);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T, ID> ObservableDao<T, ID> getObservableDao(Class<T> entityClass) {
		ObservableDao<?, ?> dao = daos.get(entityClass);
		if (dao == null) {
			dao = (ObservableDao<?, ?>) Proxy.newProxyInstance(ObservableDao.class.getClassLoader(),
					new Class<?>[] { ObservableDao.class }, new Table());
			daos.put(entityClass, dao);
		}
		return (ObservableDao<T, ID>) dao;
	}

	private static class Table implements InvocationHandler {
		private final Map<Object, Object> rows = new LinkedHashMap<>();
		private long lastId;

		@Override
		public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Exception {
			if (method.getDeclaringClass() == Object.class)
				return method.invoke(this, args);
			Object arg = args != null ? args[0] : null;
			switch (method.getName()) {
			case "enableNotification":
				return null;
			case "queryForId":
				return rows.get(arg);
			case "queryForAll":
				return new ArrayList<>(rows.values());
			case "queryForEq":
				List<Object> found = new ArrayList<>();
				for (Object row : rows.values()) {
					if (Objects.equals(field(row, (String) arg).get(row), args[1]))
						found.add(row);
				}
				return found;
			case "createOrUpdate":
				if (arg == null)
					return new Dao.CreateOrUpdateStatus(false, false, 0);
				Field id = field(arg, "id");
				if (id.get(arg) == null && id.getType() == Long.class)
					id.set(arg, ++lastId);
				boolean created = rows.put(id.get(arg), arg) == null;
				return new Dao.CreateOrUpdateStatus(created, !created, 1);
			case "delete":
				if (method.getParameterTypes()[0] == Object.class)
					return rows.remove(field(arg, "id").get(arg)) != null ? 1 : 0;
				break;
			case "refresh":
				// Rows are the stored objects themselves, so they are always up to date.
				return arg != null && rows.containsValue(arg) ? 1 : 0;
			}
			throw new UnsupportedOperationException(method.getName());
		}

		private static Field field(Object row, String name) throws NoSuchFieldException {
			Field f = row.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}
	}
}

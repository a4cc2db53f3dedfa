/*
 * Base class for cache type factories. It registers a subclass with the shared
 * HazelcastEntityCacheFactoryManager under a CacheType, and it finds the identifier field used to
 * key entities. getKeyField walks the class and its superclasses and returns the first field
 * carrying either Id annotation, opened for reflective access.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.persistence.Id;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;

public abstract class AbstractCacheTypeFactory implements CacheTypeFactory, InitializingBean {

	private HazelcastEntityCacheFactoryManager entityCacheFactoryManager;

	public void setEntityCacheFactoryManager (final HazelcastEntityCacheFactoryManager entityCacheFactoryManager) {
		this.entityCacheFactoryManager = entityCacheFactoryManager;
	}

	/**
	 * Requires setEntityCacheFactoryManager to have run first; InMemoryCacheTypeFactory calls this
	 * from afterPropertiesSet, which Spring runs after injecting properties.
	 */
	protected void registerCacheTypeFactory (final CacheType cacheType, final CacheTypeFactory cacheTypeFactory) {
		entityCacheFactoryManager.registerCacheTypeFactory(cacheType, cacheTypeFactory);
	}

	protected Field getKeyField (final Class<?> entityClass) {
		final List<Field> fields = findFields(entityClass);
		Field keyField = null;
		// The class's own fields are listed before its superclasses' fields, so an id field
		// declared in a subclass wins over an inherited one.
		for (final Field field : fields) {
			if (field.getAnnotation(Id.class) != null || field.getAnnotation(com.pb.spectrum.api.persistence.index.Id.class) != null) {
				keyField = field;
				break;
			}
		}
		if (keyField == null) {
			throw new IllegalArgumentException("Entity class ["+entityClass+"] does not have a field annotated with @Id");
		} else {
			// Making the field accessible lets the cache read private id fields reflectively in
			// put and putAndUnlock.
			keyField.setAccessible(true);
		}
		return keyField;
	}

	private List<Field> findFields (final Class<?> clazz) {
		// The recursion stops at the null superclass above Object, or at once if the entity class
		// itself is null.
		if (clazz == null) {
			return Collections.emptyList();
		}
		final List<Field> fields = new ArrayList<>();
		Collections.addAll(fields, clazz.getDeclaredFields());
		fields.addAll(findFields(clazz.getSuperclass()));
		return fields;
	}
}

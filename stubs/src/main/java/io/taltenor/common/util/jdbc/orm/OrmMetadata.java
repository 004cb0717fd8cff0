// Replacement of the maker's SQL library: table, id and property names of an entity mapped through its constructor.
package io.taltenor.common.util.jdbc.orm;

import java.beans.ConstructorProperties;
import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.DirectFieldAccessor;

/**
 * The table is the entity's simple class name unless given; the columns are the names of the
 * constructor's parameters (from {@link ConstructorProperties} where present, else the compiled
 * parameter names).
 */
public final class OrmMetadata<T> {

    private final String idProperty;
    private final String table;
    private final List<String> properties;

    private OrmMetadata(Class<T> entityClass, String idProperty, String table) {
        this.idProperty = idProperty;
        this.table = table;
        this.properties = parameterNames(constructorOf(entityClass));
        if (!properties.contains(idProperty)) {
            throw new IllegalArgumentException(entityClass.getName() + " has no constructor property " + idProperty);
        }
    }

    public static <T> OrmMetadata<T> fromConstructor(Class<T> entityClass) {
        return new OrmMetadata<>(entityClass, "id", entityClass.getSimpleName());
    }

    public static <T> OrmMetadata<T> fromConstructor(Class<T> entityClass, String idProperty, String table) {
        return new OrmMetadata<>(entityClass, idProperty, table);
    }

    public String getIdProperty() {
        return idProperty;
    }

    public String getTable() {
        return table;
    }

    public List<String> getProperties() {
        return properties;
    }

    /**
     * The id of an entity, through its getter or else its field.
     */
    public Object getId(T entity) {
        var bean = new BeanWrapperImpl(entity);
        return bean.isReadableProperty(idProperty) ? bean.getPropertyValue(idProperty)
                : new DirectFieldAccessor(entity).getPropertyValue(idProperty);
    }

    /**
     * The mapping constructor: the one with {@link ConstructorProperties}, else the one with the
     * most parameters.
     */
    @SuppressWarnings("unchecked")
    static <T> Constructor<T> constructorOf(Class<T> type) {
        Constructor<T> constructor = (Constructor<T>) Arrays.stream(type.getDeclaredConstructors())
                .filter(c -> !c.isSynthetic())
                .max(Comparator.<Constructor<?>, Boolean>comparing(c -> c.isAnnotationPresent(ConstructorProperties.class))
                        .thenComparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new IllegalArgumentException("No constructor in " + type.getName()));
        constructor.setAccessible(true);
        return constructor;
    }

    static List<String> parameterNames(Constructor<?> constructor) {
        ConstructorProperties names = constructor.getAnnotation(ConstructorProperties.class);
        if (names != null) {
            return List.of(names.value());
        }
        Parameter[] parameters = constructor.getParameters();
        if (parameters.length > 0 && !parameters[0].isNamePresent()) {
            throw new IllegalStateException("Compile " + constructor.getDeclaringClass().getName() + " with -parameters");
        }
        return Arrays.stream(parameters).map(Parameter::getName).toList();
    }
}

// Replacement of the maker's SQL library: maps a row into an entity through its constructor.
package io.taltenor.common.util.jdbc.orm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

import org.springframework.core.MethodParameter;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.ClassUtils;

/**
 * Each constructor parameter takes the column of the same name (case-insensitive); a parameter
 * with no column gets null. Values are converted to the parameter type with the given converters
 * first (each only for its own source and target types), then with Spring's defaults: text to
 * enum, timestamp to Instant, json/jsonb to the parameter type through Jackson.
 */
public final class BeanConstructorRowMapper<T> implements RowMapper<T> {

    private static final ObjectMapper JSON = JsonMapper.builder().findAndAddModules().build();

    private final Constructor<T> constructor;
    private final List<String> names;
    private final TypeDescriptor[] types;
    private final DefaultConversionService conversionService = new DefaultConversionService();

    private BeanConstructorRowMapper(Class<T> type, Converter<?, ?>... converters) {
        this.constructor = OrmMetadata.constructorOf(type);
        this.names = OrmMetadata.parameterNames(constructor);
        this.types = new TypeDescriptor[constructor.getParameterCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = new TypeDescriptor(new MethodParameter(constructor, i));
        }
        for (Converter<?, ?> converter : converters) {
            conversionService.addConverter(converter);
        }
    }

    public static <T> BeanConstructorRowMapper<T> from(Class<T> type, Converter<?, ?>... converters) {
        return new BeanConstructorRowMapper<>(type, converters);
    }

    @Override
    public T mapRow(ResultSet rs, int rowNum) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        Object[] args = new Object[types.length];
        for (int i = 0; i < args.length; i++) {
            int column = columnIndex(meta, names.get(i));
            Object value = column < 0 ? null : read(rs, meta, column, types[i]);
            if (value == null && types[i].isPrimitive()) {
                value = types[i].getType() == boolean.class ? false : conversionService.convert(0, types[i].getType());
            }
            args[i] = value;
        }
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot build " + constructor.getDeclaringClass().getName() + " from row " + rowNum, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + constructor.getDeclaringClass().getName() + " from row " + rowNum, e);
        }
    }

    private static int columnIndex(ResultSetMetaData meta, String name) throws SQLException {
        for (int c = 1; c <= meta.getColumnCount(); c++) {
            if (meta.getColumnLabel(c).equalsIgnoreCase(name)) {
                return c;
            }
        }
        return -1;
    }

    private Object read(ResultSet rs, ResultSetMetaData meta, int column, TypeDescriptor type) throws SQLException {
        String sqlType = meta.getColumnTypeName(column);
        if ("json".equalsIgnoreCase(sqlType) || "jsonb".equalsIgnoreCase(sqlType)) {
            String json = rs.getString(column);
            if (json == null) {
                return null;
            }
            try {
                Type target = type.getResolvableType().getType();
                return JSON.readValue(json, JSON.getTypeFactory().constructType(target));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read column " + meta.getColumnLabel(column) + " as " + type, e);
            }
        }
        Object value = rs.getObject(column);
        if (value == null) {
            return null;
        }
        if (value instanceof java.sql.Timestamp timestamp && ClassUtils.isAssignable(type.getType(), java.time.Instant.class)) {
            return timestamp.toInstant();
        }
        return conversionService.convert(value, TypeDescriptor.forObject(value), type);
    }
}

// Replacement of the maker's common library: reads a named property of any object.
package io.taltenor.common.util.entity;

import java.lang.reflect.Field;
import java.util.Optional;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.util.ReflectionUtils;

public final class EntityUtil {

    private EntityUtil() {
    }

    /**
     * The value of the property, read through its getter or else its field. Empty when the bean or
     * the value is null, or when the bean has no such property.
     */
    public static Optional<Object> getOptionalProperty(String property, Object bean) {
        if (bean == null || property == null) {
            return Optional.empty();
        }
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
        if (wrapper.isReadableProperty(property)) {
            return Optional.ofNullable(wrapper.getPropertyValue(property));
        }
        Field field = ReflectionUtils.findField(bean.getClass(), property);
        if (field == null) {
            return Optional.empty();
        }
        ReflectionUtils.makeAccessible(field);
        return Optional.ofNullable(ReflectionUtils.getField(field, bean));
    }
}

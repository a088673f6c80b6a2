/*
 * Stand-in for the host CMS's node-to-bean mapping: fills a new bean through its setters, from the
 * properties and child nodes of the same name.
 */
package info.magnolia.jcr.node2bean;

import info.magnolia.jcr.iterator.FilteringPropertyIterator;
import info.magnolia.jcr.predicate.JCRMgnlPropertyHidingPredicate;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;

public class Node2BeanProcessor {

    public Object toBean(Node node, Class<?> type) throws Node2BeanException, RepositoryException {
        try {
            // The given type is always instantiated here; a class property on the node does not
            // pick the bean type, as it does in the host's processor.
            Object bean = type.getDeclaredConstructor().newInstance();
            for (Method setter : type.getMethods()) {
                if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1) {
                    continue;
                }
                String name = Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4);
                Class<?> paramType = setter.getParameterTypes()[0];
                if (node.hasProperty(name)) {
                    setter.invoke(bean, convert(node.getProperty(name), paramType));
                } else if (node.hasNode(name)) {
                    setter.invoke(bean, toValue(node.getNode(name), paramType, setter.getGenericParameterTypes()[0]));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new Node2BeanException(e);
        }
    }

    private Object toValue(Node child, Class<?> type, Type genericType) throws Node2BeanException, RepositoryException {
        if (List.class.equals(type)) {
            List<Object> beans = new ArrayList<>();
            for (NodeIterator nodes = child.getNodes(); nodes.hasNext(); ) {
                beans.add(toBean(nodes.nextNode(), typeArgument(genericType, 0)));
            }
            return beans;
        }
        if (Map.class.equals(type)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (PropertyIterator properties = new FilteringPropertyIterator(child.getProperties(), new JCRMgnlPropertyHidingPredicate()); properties.hasNext(); ) {
                Property property = properties.nextProperty();
                map.put(property.getName(), convert(property, typeArgument(genericType, 1)));
            }
            return map;
        }
        return toBean(child, type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Property property, Class<?> type) throws RepositoryException {
        if (boolean.class.equals(type) || Boolean.class.equals(type)) {
            return property.getBoolean();
        }
        if (Calendar.class.equals(type)) {
            return property.getDate();
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, property.getString());
        }
        // Any other parameter type, numbers included, gets the property's string here, whereas the
        // host's processor also converts numeric properties.
        return property.getString();
    }

    private Class<?> typeArgument(Type genericType, int index) {
        Type argument = ((ParameterizedType) genericType).getActualTypeArguments()[index];
        return argument instanceof Class ? (Class<?>) argument : Object.class;
    }
}

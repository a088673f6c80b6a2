/*
 * Stand-in for the host CMS's i18n key generator: message keys are parts joined with dots.
 */
package info.magnolia.i18nsystem;

import java.beans.Introspector;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractI18nKeyGenerator<T> {

    /**
     * The keys to look the element's text up under, most specific first.
     */
    public List<String> keysFor(T object, AnnotatedElement el) {
        List<String> keys = new ArrayList<>();
        keysFor(keys, object, el);
        return keys;
    }

    protected abstract void keysFor(List<String> keys, T object, AnnotatedElement el);

    protected void addKey(List<String> keys, boolean lowerCase, String... parts) {
        String key = String.join(".", parts);
        keys.add(lowerCase ? key.toLowerCase() : key);
    }

    /**
     * A field's name, or a getter's name without get or is, such as label for getLabel.
     */
    protected String fieldOrGetterName(AnnotatedElement el) {
        if (el instanceof Field) {
            return ((Field) el).getName();
        }
        return Introspector.decapitalize(((Method) el).getName().replaceFirst("^(get|is)", ""));
    }
}

/*
 * Stand-in for the host CMS's i18n decoration: for a class marked @I18nable, a runtime subclass
 * that answers each @I18nText getter from the messages and hands every other call to the original.
 */
package info.magnolia.i18nsystem;

import java.lang.reflect.Method;
import java.util.ResourceBundle;

import lombok.SneakyThrows;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

public class I18nizer {
    private final ResourceBundle messages;

    public I18nizer(ResourceBundle messages) {
        this.messages = messages;
    }

    @SuppressWarnings("unchecked")
    @SneakyThrows(ReflectiveOperationException.class)
    public <C> C decorate(C object) {
        I18nable i18nable = object.getClass().getAnnotation(I18nable.class);
        if (i18nable == null) {
            return object;
        }
        AbstractI18nKeyGenerator<C> keyGenerator = i18nable.keyGenerator().getDeclaredConstructor().newInstance();
        return (C) new ByteBuddy()
                .subclass(object.getClass())
                .method(ElementMatchers.isPublic().and(ElementMatchers.not(ElementMatchers.isDeclaredBy(Object.class))))
                .intercept(InvocationHandlerAdapter.of((proxy, method, args) -> method.isAnnotationPresent(I18nText.class)
                        ? translate(keyGenerator, object, method)
                        : method.invoke(object, args)))
                .make()
                .load(object.getClass().getClassLoader())
                .getLoaded()
                .getDeclaredConstructor()
                .newInstance();
    }

    /**
     * The message under the first key found, else what the original getter returns.
     */
    private <C> Object translate(AbstractI18nKeyGenerator<C> keyGenerator, C object, Method getter) throws ReflectiveOperationException {
        for (String key : keyGenerator.keysFor(object, getter)) {
            if (messages.containsKey(key)) {
                return messages.getString(key);
            }
        }
        return getter.invoke(object);
    }
}

/*
 * Stand-in for the host CMS's i18n marker: a class whose @I18nText getters the I18nizer resolves.
 */
package info.magnolia.i18nsystem;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface I18nable {

    Class<? extends AbstractI18nKeyGenerator> keyGenerator();
}

/*
 * Stand-in for the host CMS's i18n marker: a getter whose text comes from the messages.
 */
package info.magnolia.i18nsystem;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface I18nText {
}

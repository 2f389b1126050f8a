/*
 * Meta-annotation that imports ForeverAutoConfiguration and binds ForeverSettings as a
 * configuration-properties bean, which that configuration reads to build the registry manager.
 */
package brivitix.boot.annotation;

import brivitix.boot.setting.ForeverSettings;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(ForeverAutoConfiguration.class)
@Documented
@EnableConfigurationProperties({ForeverSettings.class
})
public @interface EnableForever {

}

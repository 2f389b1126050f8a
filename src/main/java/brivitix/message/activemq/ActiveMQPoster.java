/*
 * Class-level poster annotation, marked with @Poster, naming the ActiveMQ destination that
 * PosterFactory sends to.
 */
package brivitix.message.activemq;

import brivitix.message.Poster;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Poster
public @interface ActiveMQPoster {
    String destination();

    /**
     * 为 true 时发往 topic, 否则发往 queue.
     */
    boolean topic() default false;
}

package com.branovex;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>Marks a class whose source should be published with the SDK.</p>
 */
@Retention(RetentionPolicy.SOURCE)
public @interface PublishedSource {
    /**
     * Optional additional files that should be copied.
     * @return an array of additional files that should be copied
     */
    String[] value() default {};
}

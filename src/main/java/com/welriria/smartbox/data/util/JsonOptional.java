/*
 * Marks a field that AnnotatedTypeAdapterFactory lets JSON input leave out; runtime retention
 * makes it visible to reflection.
 */
package com.welriria.smartbox.data.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonOptional {
}

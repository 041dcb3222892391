package com.esri.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks an API as a preview whose form may still change. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Beta {
}

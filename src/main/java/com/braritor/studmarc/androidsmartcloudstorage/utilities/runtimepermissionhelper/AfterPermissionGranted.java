package com.braritor.studmarc.androidsmartcloudstorage.utilities.runtimepermissionhelper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention is required because RuntimePermissionHelper finds these methods through
 * reflection. value() is matched against the request code.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface AfterPermissionGranted {
    // A integer constant to differentiate permission setups from each other
    int value();
}

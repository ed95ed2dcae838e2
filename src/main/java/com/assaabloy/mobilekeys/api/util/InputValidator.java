/*
 * Static argument checks that throw IllegalArgumentException naming the argument, plus a toString
 * that passes null through.
 */
package com.assaabloy.mobilekeys.api.util;

import java.util.List;

public class InputValidator {

  private InputValidator() {
    // Prevent instantiation of utility class
  }

  public static void validateNotNull(final Object value, final String name) {
    if (value == null) {
      throw new IllegalArgumentException(name + " must not be null");
    }
  }

  public static <T> void validateNotEmpty(final List<T> value, final String name) {
    // A null list throws NullPointerException here, not IllegalArgumentException.
    if (value.isEmpty()) {
      throw new IllegalArgumentException(name + " must not be empty");
    }
  }

  public static String nullSafeToString(final Object value) {
    // Returns null, not the text "null", for a null value.
    return value != null ? value.toString() : null;
  }

}

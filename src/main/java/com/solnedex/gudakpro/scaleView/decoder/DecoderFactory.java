/*
 * Generic factory whose make returns a new T and declares reflective exceptions, so
 * implementations may build instances by reflection.
 */
package com.solnedex.gudakpro.scaleView.decoder;

import java.lang.reflect.InvocationTargetException;

/**
 * Factory for creating decoder instances.
 */
public interface DecoderFactory<T> {
    T make() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
}

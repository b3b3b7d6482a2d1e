/*
 * Declares an empty type with no fields or methods of its own.
 */
package com.lordalor.models;

public class LoadMoreDS {
}

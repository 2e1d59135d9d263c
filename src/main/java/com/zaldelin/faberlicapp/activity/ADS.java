/*
 * Declares ADS as an empty public class with no fields or methods of its own.
 */
package com.zaldelin.faberlicapp.activity;

public class ADS {
}

/*
 * Public data holder; exist starts false, path null and length zero.
 */
package com.zaldelin.faberlicapp.parser;

public class Florange {
    public int length;
    public Boolean exist = false;
    public String path;
    public Florange () {};
}

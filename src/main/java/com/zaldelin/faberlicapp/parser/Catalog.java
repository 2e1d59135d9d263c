/*
 * Public data holder for one catalog; its boxed Boolean flags start null, not false.
 */
package com.zaldelin.faberlicapp.parser;

public class Catalog {
    public String id;
    public int length;
    public Boolean hasJPG;
    public Boolean isCurrent;
    public Catalog () {};
}

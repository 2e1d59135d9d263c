package com.zaldelin.faberlicapp.parser;

import java.util.List;

/**
 * Plain data holder; florange stays null until assigned.
 */
public class Country {
    public String path;
    public String title;
    public Florange florange = null;
    public List<Catalog> catalogs;
    public Country () {};

}

/*
 * Immutable holder of a detailed name, a brief name and a cc string for one city; toString quotes
 * each of the three fields.
 */
package com.elnevia.dym.reversegeocode;

public class City {

    public final String detailedName;

    public final String briefName;

    public final String cc;

    @Override
    public String toString() {
        return "City{" + "detailedName='" + detailedName + '\'' + ", briefName='" + briefName + '\'' +
                ", cc='" + cc + '\'' + '}';
    }

    public City(String detailedName, String briefName, String cc) {
        this.detailedName = detailedName;
        this.briefName = briefName;
        this.cc = cc;
    }
}

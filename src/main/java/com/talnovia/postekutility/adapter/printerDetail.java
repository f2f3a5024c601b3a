/*
 * Plain holder for one saved printer as three public strings: a connection type, a name and a
 * message, filled by the constructor or by setDetail.
 */
package com.talnovia.postekutility.adapter;

public class printerDetail {
    public String name;
    public String message;
    public String type;

    public printerDetail(String type, String name, String message) {
        this.name = name;
        this.message = message;
        this.type = type;
    }

    /**
     * All three fields stay null until setDetail is called.
     */
    public printerDetail() {
    }

    /**
     * Returns this, so a new printerDetail can be filled and used in one expression.
     */
    public printerDetail setDetail(String type, String name, String message) {
        this.name = name;
        this.message = message;
        this.type = type;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }
}

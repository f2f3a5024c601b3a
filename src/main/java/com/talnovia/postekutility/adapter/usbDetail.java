/*
 * Holds the product name and serial number of one USB device for USBprinterList, which shows both
 * values in each row.
 */
package com.talnovia.postekutility.adapter;

public class usbDetail {
    public String ProductName;
    public String SerialNumber;

    public usbDetail(String ProductName,String SerialNumber) {
        this.ProductName = ProductName;
        this.SerialNumber = SerialNumber;
    }

    public void setDetail(String pn,String sn){
        this.ProductName = pn;
        this.SerialNumber = sn;
    }

    public String getProductName(){
        return  ProductName;
    }

    public String getSerialNumber(){
        return  SerialNumber;
    }

}

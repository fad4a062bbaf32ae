/*
 * Holder for one product's id, title, price and description.
 */
package com.lanrotor.libs.purchase;

public class ProductData {

    public String productId;
    public String name;
    public String price;
    public String description;

}

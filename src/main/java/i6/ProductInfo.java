/*
 * The app id and product name that a checkout carries.
 */
package i6;

public class ProductInfo {
    public String appId;
    public String productName;
}

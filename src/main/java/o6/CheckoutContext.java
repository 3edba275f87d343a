package o6;

import i6.InitParam;
import i6.ProductInfo;

/**
 * One checkout: the product it is for and the security init param it carries, if any.
 */
public class CheckoutContext {
    public final Data data = new Data();

    public static class Data {
        public ProductInfo productInfo;
        /** Content stays null when the checkout carries no param. */
        public InitParam initParam = new InitParam();
    }
}

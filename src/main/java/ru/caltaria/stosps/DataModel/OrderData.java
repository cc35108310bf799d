/*
 * Holds only string constants: the JSON keys for an order's id and type, and the values those type
 * fields can take.
 */
package ru.caltaria.stosps.DataModel;

public class OrderData {

	public static final String TAG_ORDER_ID = "orderId";
	public static final String TAG_ORDER_TYPE = "orderType";

	public static final String CT_PURCHASE = "purchase";
	public static final String CT_SHOP_ORDER = "shop_order";
	public static final String OT_SHOP = "shop";
	public static final String OT_SP = "sp";

}

/*
 * Holds the fields of one item record read from a JSON object whose keys carry an "m" prefix. The
 * constructor is private, so parseJSON is the only way to get an instance, and toString prints
 * just the id, name and price with the currency appended directly to the price.
 */
package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents Samsung item
 */
public class MRGSSamsungItem {
	public String itemId;
	public String itemName;
	public String itemPrice;
	public String currencyUnit;
	public String itemDesc;
	public String itemImageUrl;
	public String itemDownloadUrl;
	public String reserved1;
	public String reserved2;
	public String type;

	private MRGSSamsungItem() {}

	@Override
	public String toString() {
		return "MRGSSamsungItem = {ID: "+this.itemId+";\n"
				+"name: "+this.itemName+";\n"
				+"price: "+this.itemPrice+this.currencyUnit+";\n"
				+"}\n";
	}

	/**
	 * Every key is read with getString, so one missing key throws JSONException and no partly
	 * filled item is returned; a non-string value such as a number is returned in its string form.
	 */
	public static MRGSSamsungItem parseJSON(String desc) throws JSONException {
		MRGSSamsungItem item = new MRGSSamsungItem();
		JSONObject jObject = new JSONObject(desc);
		item.itemId = jObject.getString("mItemId");
		item.itemName = jObject.getString("mItemName");
		item.itemPrice = jObject.getString("mItemPrice");
		item.currencyUnit = jObject.getString("mCurrencyUnit");
		item.itemDesc = jObject.getString("mItemDesc");
		item.itemImageUrl = jObject.getString("mItemImageUrl");
		item.itemDownloadUrl = jObject.getString("mItemDownloadUrl");
		item.reserved1 = jObject.getString("mReserved1");
		item.reserved2 = jObject.getString("mReserved2");
		item.type = jObject.getString("mType");
		return item;
	}
}
